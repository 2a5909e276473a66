/*
 * Stand-in for Facebook's login screen. Shows the asked permissions; the person types a name and
 * an e-mail and taps Continue (RESULT_OK with them; an empty name is returned as an error) or
 * Cancel (RESULT_CANCELED, as is the back key).
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obmevio.android.R;

public class LoginActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_NAME = "name";
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fb_stub_login);
        ((TextView) findViewById(R.id.fb_login_permissions)).setText(
                TextUtils.join(", ", getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS)));
        findViewById(R.id.fb_login_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = ((EditText) findViewById(R.id.fb_login_name)).getText().toString().trim();
                String email = ((EditText) findViewById(R.id.fb_login_email)).getText().toString().trim();
                Intent data = new Intent();
                if (name.isEmpty()) {
                    data.putExtra(EXTRA_ERROR, "Facebook login failed: no name given");
                } else {
                    data.putExtra(EXTRA_NAME, name);
                    data.putExtra(EXTRA_EMAIL, email);
                }
                setResult(RESULT_OK, data);
                finish();
            }
        });
        findViewById(R.id.fb_login_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
