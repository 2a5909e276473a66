/*
 * Stand-in for com.facebook.FacebookException: the error a Facebook callback receives.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
