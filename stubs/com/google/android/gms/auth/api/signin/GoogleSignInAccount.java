/*
 * Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInAccount: the
 * signed-in account as the sign-in screen returned it.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String displayName;
    private final String idToken;
    private final String serverAuthCode;

    GoogleSignInAccount(Intent data) {
        id = data.getStringExtra(GoogleSignInActivity.EXTRA_ID);
        email = data.getStringExtra(GoogleSignInActivity.EXTRA_EMAIL);
        displayName = data.getStringExtra(GoogleSignInActivity.EXTRA_DISPLAY_NAME);
        idToken = data.getStringExtra(GoogleSignInActivity.EXTRA_ID_TOKEN);
        serverAuthCode = data.getStringExtra(GoogleSignInActivity.EXTRA_SERVER_AUTH_CODE);
    }

    public String getId() {
        return id;
    }

    /**
     * The e-mail comes back even when the options never asked for it, while the real account gives
     * null then.
     */
    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
