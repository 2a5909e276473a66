/*
 * Acts as an invisible relay between Unity and the SDK login screen. It reads the login parameters
 * passed in by ObmeVio, starts WGLoginActivity for a result, turns a successful response into an
 * OnWGSDKLoginComplete message for Unity, and finishes itself.
 */
package com.obmevio.unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.obmevio.android.WGLoginActivity;
import com.obmevio.android.api.response.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the SDK login screen with the parameters passed from Unity and reports the result back to Unity.
 */
public class WGUnityLoginActivity extends Activity {

    private String callbackId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        JSONObject params;
        String json = getIntent().getStringExtra("login_params");
        try {
            // A missing or malformed extra becomes an empty object, so every optString below
            // yields an empty string.
            params = json == null ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            params = new JSONObject();
        }

        // Read again on each onCreate, so a recreated relay still has callbackId when the result
        // arrives.
        callbackId = params.optString("callbackId");
        Intent intent = new Intent(this, WGLoginActivity.class);
        intent.putExtra("background", params.optString("wgbr"));
        intent.putExtra("account", params.optString("wga"));
        intent.putExtra("password", params.optString("wgp"));
        // The request code 1001 must match the check in onActivityResult, or the result is
        // ignored. A recreated relay finds the login screen it started still open.
        if (savedInstanceState == null) {
            startActivityForResult(intent, 1001);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result reaches Unity; a canceled login sends nothing.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            ApiResponse response = data.getParcelableExtra("response");
            // The whole response is serialized with Gson first, then the explicit keys are added
            // on top and overwrite any Gson fields with the same names.
            UnityMessage message = UnityMessage.newMessageFromJson("OnWGSDKLoginComplete", new Gson().toJson(response))
                    .put("error", response.getMessage())
                    .put("callbackId", callbackId);
            if (response.getData() != null) {
                message
                        .put("uid", response.getData().getPlatformUid())
                        .put("type", response.getData().getType())
                        .put("existThisGame", response.getData().isPlayedGame())
                        .put("firstLogin", response.getData().isFirstLogin())
                        .put("accessToken", response.getData().getAccessToken());
            }
            message.send();
        }
        // Runs on every result, successful or not, so the relay never stays on screen.
        finish();
    }
}
