/*
 * Stand-in for Google's sign-in screen. Shows what the app asks for; the person types the e-mail
 * of a Google account and taps Continue (RESULT_OK with the account: its id, name, id token and
 * server auth code are computed from the e-mail and the asked client ids; an empty e-mail returns
 * SIGN_IN_FAILED) or Cancel (RESULT_CANCELED, as is the back key).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obmevio.android.R;

import java.nio.charset.Charset;

public class GoogleSignInActivity extends Activity {
    static final String EXTRA_GAMES = "games";
    static final String EXTRA_ID_TOKEN_CLIENT = "id_token_client";
    static final String EXTRA_SERVER_AUTH_CLIENT = "server_auth_client";
    static final String EXTRA_REQUEST_EMAIL = "request_email";
    static final String EXTRA_ID = "id";
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_DISPLAY_NAME = "display_name";
    static final String EXTRA_ID_TOKEN = "id_token";
    static final String EXTRA_SERVER_AUTH_CODE = "server_auth_code";
    static final String EXTRA_STATUS = "status";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gms_stub_signin);
        final Intent request = getIntent();
        ((TextView) findViewById(R.id.gms_signin_request)).setText(
                (request.getBooleanExtra(EXTRA_GAMES, false) ? "Play Games" : "Google")
                        + (request.getBooleanExtra(EXTRA_REQUEST_EMAIL, false) ? ", email" : "")
                        + (request.getStringExtra(EXTRA_ID_TOKEN_CLIENT) != null ? ", id token" : "")
                        + (request.getStringExtra(EXTRA_SERVER_AUTH_CLIENT) != null ? ", server auth code" : ""));
        findViewById(R.id.gms_signin_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = ((EditText) findViewById(R.id.gms_signin_email)).getText().toString().trim();
                if (email.isEmpty()) {
                    setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_STATUS, GoogleSignInStatusCodes.SIGN_IN_FAILED));
                } else {
                    GoogleSignIn.prefs(GoogleSignInActivity.this).edit().putString(EXTRA_EMAIL, email).apply();
                    setResult(RESULT_OK, accountIntent(email, request.getStringExtra(EXTRA_ID_TOKEN_CLIENT),
                            request.getStringExtra(EXTRA_SERVER_AUTH_CLIENT)));
                }
                finish();
            }
        });
        findViewById(R.id.gms_signin_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_STATUS, GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
                finish();
            }
        });
    }

    /**
     * The account of an e-mail: a stable numeric id, the name before '@', and an id token or
     * server auth code only for the client ids asked.
     */
    static Intent accountIntent(String email, String idTokenClient, String serverAuthClient) {
        String id = String.valueOf(100000000000000000L + (email.toLowerCase().hashCode() & 0xffffffffL));
        Intent data = new Intent()
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_EMAIL, email)
                .putExtra(EXTRA_DISPLAY_NAME, email.split("@")[0]);
        if (idTokenClient != null) {
            // Unlike Google's, this id token is an unsigned payload after "stub.", not a signed
            // JWT, so token verifiers reject it.
            String payload = "{\"aud\":\"" + idTokenClient + "\",\"sub\":\"" + id + "\",\"email\":\"" + email + "\"}";
            data.putExtra(EXTRA_ID_TOKEN, "stub." + Base64.encodeToString(payload.getBytes(Charset.forName("UTF-8")),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        }
        if (serverAuthClient != null) {
            // Google's token endpoint will not exchange this code. It is only a hash of the client
            // id and the account id.
            data.putExtra(EXTRA_SERVER_AUTH_CODE, "4/" + Integer.toHexString((serverAuthClient + ":" + id).hashCode()));
        }
        return data;
    }
}
