/*
 * Stand-in for the LINE SDK's com.linecorp.linesdk.auth.LineLoginApi: the login screen intent and
 * the reading of its result.
 */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

public final class LineLoginApi {

    public static Intent getLoginIntent(Context context, String channelId) {
        return new Intent(context, LineLoginActivity.class).putExtra(LineLoginActivity.EXTRA_CHANNEL_ID, channelId);
    }

    /**
     * No data (back key) reads as CANCEL.
     */
    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        if (data == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, null, new LineApiError("cancelled"));
        }
        LineApiResponseCode code = LineApiResponseCode.valueOf(data.getStringExtra(LineLoginActivity.EXTRA_RESPONSE_CODE));
        if (code != LineApiResponseCode.SUCCESS) {
            return new LineLoginResult(code, null, null, new LineApiError(data.getStringExtra(LineLoginActivity.EXTRA_ERROR)));
        }
        // The profile never has a picture URL here, unlike a real LINE profile that has one.
        return new LineLoginResult(code,
                new LineProfile(data.getStringExtra(LineLoginActivity.EXTRA_USER_ID),
                        data.getStringExtra(LineLoginActivity.EXTRA_DISPLAY_NAME), null),
                new LineCredential(new LineAccessToken(data.getStringExtra(LineLoginActivity.EXTRA_ACCESS_TOKEN))),
                null);
    }
}
