/*
 * Gson model of a question category. id and name come from parsing, while types is filled later
 * through setTypes. toString returns the name, so adapters that call toString show the category
 * name.
 */
package com.obmevio.android.api.response;

import java.util.Map;

/**
 * A question category; its types are attached afterwards from {@link ResponseData#getTypes()}.
 */
public class QuestionCategoryData {
    private String id;
    private String name;
    private Map<String, QuestionTypeData> types;

    public String getId() {
        return id;
    }

    public Map<String, QuestionTypeData> getTypes() {
        return types;
    }

    public void setTypes(Map<String, QuestionTypeData> types) {
        this.types = types;
    }

    @Override
    public String toString() {
        return name;
    }
}
