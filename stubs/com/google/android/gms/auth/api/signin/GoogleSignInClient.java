/*
 * Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInClient.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Only the sign-in intent and sign-out are offered; the real client also has silentSignIn and
 * revokeAccess.
 */
public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /**
     * The sign-in screen, to be started for a result.
     */
    public Intent getSignInIntent() {
        return new Intent(context, GoogleSignInActivity.class)
                .putExtra(GoogleSignInActivity.EXTRA_GAMES, options.games)
                .putExtra(GoogleSignInActivity.EXTRA_ID_TOKEN_CLIENT, options.idTokenClientId)
                .putExtra(GoogleSignInActivity.EXTRA_SERVER_AUTH_CLIENT, options.serverAuthClientId)
                .putExtra(GoogleSignInActivity.EXTRA_REQUEST_EMAIL, options.requestEmail);
    }

    public Task<Void> signOut() {
        GoogleSignIn.prefs(context).edit().clear().apply();
        return new Task<>(null, null);
    }
}
