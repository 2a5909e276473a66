/*
 * Stand-in for com.facebook.FacebookRequestError: why a stand-in Graph request failed.
 */
package com.facebook;

public final class FacebookRequestError {
    private final FacebookException exception;

    FacebookRequestError(String message) {
        this.exception = new FacebookException(message);
    }

    public FacebookException getException() {
        return exception;
    }
}
