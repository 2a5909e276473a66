/*
 * Checked error handed to event callbacks; built from an API response it keeps that response's
 * message and error code, otherwise the code stays zero.
 */
package com.obmevio.android.event;

import com.obmevio.android.api.response.ApiResponse;

public class EventError extends Exception {

    private int errorCode;

    public EventError(String message) {
        super(message);
    }

    public EventError(Throwable throwable) {
        super(throwable);
    }

    public EventError(ApiResponse response) {
        super(response.getMessage());
        errorCode = response.getErrorCode();
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return getErrorCode() + ": " + getMessage();
    }

}
