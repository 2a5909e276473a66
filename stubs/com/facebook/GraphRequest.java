/*
 * Stand-in for com.facebook.GraphRequest: only the "me" request. No Graph server is asked; the
 * answer is computed from the access token (the profile typed on the stand-in login screen) and
 * holds the id plus the fields listed in the "fields" parameter. Answers on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = execute();
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    private GraphResponse execute() {
        if (accessToken == null || accessToken.isExpired()) {
            return new GraphResponse(null, new FacebookRequestError("An active access token must be used to query information about the current user."));
        }
        try {
            JSONObject me = new JSONObject().put("id", accessToken.getUserId());
            // With no fields parameter only the id is returned here, whereas the Graph API's /me
            // also returns the name by default.
            String fields = parameters.getString("fields", "");
            for (String field : TextUtils.split(fields, ",")) {
                switch (field.trim()) {
                    case "name":
                        me.put("name", accessToken.name);
                        break;
                    case "email":
                        if (!TextUtils.isEmpty(accessToken.email)) {
                            me.put("email", accessToken.email);
                        }
                        break;
                    case "token_for_business":
                        // A UUID derived from the user id, so it stays the same for each user but
                        // is not the value that Facebook's servers would issue.
                        me.put("token_for_business", UUID.nameUUIDFromBytes(("business:" + accessToken.getUserId()).getBytes("UTF-8")).toString());
                        break;
                    case "picture":
                        me.put("picture", new JSONObject().put("data", new JSONObject().put("url", pictureUrl(accessToken.getUserId()))));
                        break;
                    default:
                        return new GraphResponse(null, new FacebookRequestError("(#100) Tried accessing nonexisting field (" + field + ")"));
                }
            }
            return new GraphResponse(me, null);
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            return new GraphResponse(null, new FacebookRequestError(e.toString()));
        }
    }

    /** The picture address, pointed at the server stand-in when obmevio.server is set. */
    private static String pictureUrl(String userId) {
        String server = System.getProperty("obmevio.server");
        String path = "graph.facebook.com/" + userId + "/picture";
        return TextUtils.isEmpty(server) ? "https://" + path : server + "/" + path;
    }
}
