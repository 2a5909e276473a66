/*
 * Stand-in for the LINE login screen. Shows the channel id; the person types a LINE display name
 * and taps Continue (RESULT_OK with a user id and an access token computed from the channel and
 * the name; an empty name returns AUTHENTICATION_AGENT_ERROR) or Cancel (CANCEL; the back key
 * returns no data, which also reads as CANCEL).
 */
package com.linecorp.linesdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.linecorp.linesdk.LineApiResponseCode;
import com.obmevio.android.R;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;

public class LineLoginActivity extends Activity {
    static final String EXTRA_CHANNEL_ID = "channel_id";
    static final String EXTRA_RESPONSE_CODE = "response_code";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_DISPLAY_NAME = "display_name";
    static final String EXTRA_ACCESS_TOKEN = "access_token";
    static final String EXTRA_ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.line_stub_login);
        final String channelId = getIntent().getStringExtra(EXTRA_CHANNEL_ID);
        ((TextView) findViewById(R.id.line_login_channel)).setText(channelId);
        findViewById(R.id.line_login_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = ((EditText) findViewById(R.id.line_login_name)).getText().toString().trim();
                if (name.isEmpty()) {
                    setResult(RESULT_CANCELED, new Intent()
                            .putExtra(EXTRA_RESPONSE_CODE, LineApiResponseCode.AUTHENTICATION_AGENT_ERROR.name())
                            .putExtra(EXTRA_ERROR, "no LINE account entered"));
                } else {
                    // Unlike LINE login, no server is asked: the user id is a hash of the typed
                    // name, so the same name always gives the same id, while the token also hashes
                    // the channel and the current time, so each login gives a new one.
                    String userId = "U" + md5(name);
                    String token = md5(channelId + ":" + userId + ":" + System.currentTimeMillis());
                    // The token is kept under "line_stub" only so that LineApiClient.logout has
                    // something to clear.
                    getSharedPreferences("line_stub", MODE_PRIVATE).edit().putString(EXTRA_ACCESS_TOKEN, token).apply();
                    setResult(RESULT_OK, new Intent()
                            .putExtra(EXTRA_RESPONSE_CODE, LineApiResponseCode.SUCCESS.name())
                            .putExtra(EXTRA_USER_ID, userId)
                            .putExtra(EXTRA_DISPLAY_NAME, name)
                            .putExtra(EXTRA_ACCESS_TOKEN, token));
                }
                finish();
            }
        });
        findViewById(R.id.line_login_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, new Intent()
                        .putExtra(EXTRA_RESPONSE_CODE, LineApiResponseCode.CANCEL.name())
                        .putExtra(EXTRA_ERROR, "cancelled"));
                finish();
            }
        });
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
