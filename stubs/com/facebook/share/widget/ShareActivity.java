/*
 * Stand-in for Facebook's share screen. Lists what is to be shared; Post ends with RESULT_OK and a
 * post id, or with the error when the dialog found the content unshareable; Cancel (or the back
 * key) ends with RESULT_CANCELED.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obmevio.android.R;

import java.util.UUID;

public class ShareActivity extends Activity {
    static final String EXTRA_LINES = "lines";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_POST_ID = "post_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fb_stub_share);
        final String error = getIntent().getStringExtra(EXTRA_ERROR);
        ((TextView) findViewById(R.id.fb_share_content)).setText(
                TextUtils.join("\n", getIntent().getStringArrayListExtra(EXTRA_LINES)));
        ((TextView) findViewById(R.id.fb_share_error)).setText(error == null ? "" : error);
        findViewById(R.id.fb_share_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                if (error != null) {
                    data.putExtra(EXTRA_ERROR, error);
                } else {
                    data.putExtra(EXTRA_POST_ID, UUID.randomUUID().toString());
                }
                setResult(RESULT_OK, data);
                finish();
            }
        });
        findViewById(R.id.fb_share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
