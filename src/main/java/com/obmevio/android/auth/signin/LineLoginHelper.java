/*
 * Wraps the LINE SDK for one channel id. getLoginIntent builds the intent the caller starts for a
 * result. handleLoginResult reads the returned intent and reports success, cancel or error to a
 * LineLoginListener. The LineApiClient built in the constructor is used only by logout.
 */
package com.obmevio.android.auth.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

/**
 * LINE login for one channel, giving the LINE user id, access token and profile.
 */
public class LineLoginHelper {

    public interface LineLoginListener {
        void onSuccess(String lineUserId, String authenticationToken, String displayName, String pictureUrl);

        void onCancel();

        void onError(LineApiError error);
    }

    private String channelId;
    private LineApiClient client;

    /**
     * Package-private, so only classes in this package create a helper.
     */
    LineLoginHelper(Context context, String channelId) {
        this.channelId = channelId;
        client = new LineApiClientBuilder(context, channelId).build();
    }

    public Intent getLoginIntent(Activity activity) {
        return LineLoginApi.getLoginIntent(activity, channelId);
    }

    public void handleLoginResult(Intent data, LineLoginListener listener) {
        // data is the intent delivered to onActivityResult for the intent from getLoginIntent.
        LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
        // Every response code other than SUCCESS and CANCEL goes to onError with the SDK's error
        // data.
        switch (result.getResponseCode()) {
            case SUCCESS:
                // The access token's string is what is passed on as authenticationToken, next to
                // the LINE user id.
                LineProfile profile = result.getLineProfile();
                // A user without a picture gets an empty picture url.
                listener.onSuccess(profile.getUserId(), result.getLineCredential().getAccessToken().getTokenString(),
                        profile.getDisplayName(), profile.getPictureUrl() == null ? "" : profile.getPictureUrl().toString());
                break;
            case CANCEL:
                listener.onCancel();
                break;
            default:
                listener.onError(result.getErrorData());
                break;
        }
    }

    public void logout() {
        client.logout();
    }
}
