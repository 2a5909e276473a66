package com.obmevio.android.api.response;

import java.io.Serializable;

/**
 * A question type; content is the text the question form starts with.
 */
public class QuestionTypeData implements Serializable {
    private String id;
    private String name;
    private String content;

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        // Widgets that print items through toString show the name.
        return name;
    }
}
