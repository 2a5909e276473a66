/*
 * Stand-in for com.facebook.AccessToken: the token the stand-in login screen grants, with the
 * profile the person typed there (the stand-in Graph "me" request answers from it). Kept in memory.
 */
package com.facebook;

import java.util.Date;

public final class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final Date expires;
    final String name;
    final String email;

    public AccessToken(String token, String userId, Date expires, String name, String email) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
        this.name = name;
        this.email = email;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public static boolean isCurrentAccessTokenActive() {
        return currentAccessToken != null && !currentAccessToken.isExpired();
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
