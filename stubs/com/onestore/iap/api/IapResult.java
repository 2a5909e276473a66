// Stand-in for OneStore IAP IapResult: a result code with its description.
package com.onestore.iap.api;

public enum IapResult {
    RESULT_OK(0, "Success"),
    RESULT_USER_CANCELED(1, "User canceled"),
    RESULT_ITEM_NOT_OWNED(8, "Item not owned"),
    RESULT_NEED_LOGIN(10, "Need login");

    private final int code;
    private final String description;

    IapResult(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
