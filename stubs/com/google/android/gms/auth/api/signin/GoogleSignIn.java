/*
 * Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignIn. The last
 * signed-in account is kept in the app's preferences, as the sign-in screen left it.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /**
     * A result without an account (cancel, back key) fails with the status the screen gave, or
     * SIGN_IN_CANCELLED when it gave none.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(GoogleSignInActivity.EXTRA_ID) == null) {
            int status = data == null ? GoogleSignInStatusCodes.SIGN_IN_CANCELLED
                    : data.getIntExtra(GoogleSignInActivity.EXTRA_STATUS, GoogleSignInStatusCodes.SIGN_IN_CANCELLED);
            return new Task<>(null, new ApiException(status));
        }
        return new Task<>(new GoogleSignInAccount(data), null);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = prefs(context).getString(GoogleSignInActivity.EXTRA_EMAIL, null);
        if (email == null) {
            return null;
        }
        // The id token is always null here, unlike Google's stored account, which keeps the last
        // one.
        return new GoogleSignInAccount(GoogleSignInActivity.accountIntent(email, null, null));
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("gms_stub_signin", Context.MODE_PRIVATE);
    }
}
