/*
 * Google sign-in that asks for an ID token and the e-mail. The constructor configures the client,
 * getSignInIntent gives the intent to start for a result, and handleSignInResult turns the
 * returned intent into the account's id, token, e-mail and name, or into an ApiException.
 */
package com.obmevio.android.auth.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.obmevio.android.R;

/**
 * Google sign-in with an id token and the e-mail, for a Google account login.
 */
public class ObmevioLoginHelper {

    public interface GoogleSignInListener {
        void onSuccess(String uid, String idToken, String email, String displayName);

        void onError(ApiException error);
    }

    private GoogleSignInClient client;

    ObmevioLoginHelper(Context context) {
        // The web client id comes from string resources. Without requestIdToken,
        // account.getIdToken() would be null; without requestEmail, getEmail() would be null.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        client = GoogleSignIn.getClient(context, options);
    }

    public Intent getSignInIntent() {
        return client.getSignInIntent();
    }

    public void handleSignInResult(Intent data, GoogleSignInListener listener) {
        try {
            // getResult(ApiException.class) throws the task's ApiException when sign-in failed or
            // the user backed out, so a cancel also reaches onError.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            // The Google account id is passed on as uid.
            listener.onSuccess(account.getId(), account.getIdToken(), account.getEmail(), account.getDisplayName());
        } catch (ApiException e) {
            listener.onError(e);
        }
    }

    public void logout() {
        // signOut returns a Task that is not waited for here.
        client.signOut();
    }
}
