/*
 * Serializable form state carried between question steps in fragment arguments.
 */
package com.obmevio.android.home.questioninfo;

import com.obmevio.android.api.response.QuestionTypeData;

import java.io.Serializable;

public class QuestionInfo implements Serializable {

    public String serverId;

    public int categoryId;

    public QuestionTypeData type;
}
