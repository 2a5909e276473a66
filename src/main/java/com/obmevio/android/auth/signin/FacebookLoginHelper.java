/*
 * Wraps Facebook login and profile lookup behind a three-method listener. The constructor
 * registers one callback with the LoginManager for the given CallbackManager. login keeps the
 * listener weakly, then fetches the profile at once when an access token is active, or starts the
 * read-permission login, whose success also leads to the profile fetch. The Graph "me" request
 * hands id, business token, name, picture URL and optional email to the listener.
 */
package com.obmevio.android.auth.signin;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.lang.ref.WeakReference;
import java.util.Collections;

import org.json.JSONObject;

public class FacebookLoginHelper {

    public interface FacebookLoginListener {
        void onSuccess(String openId, String userToken, String displayName, String avatarUrl, String email);

        void onCancel();

        void onError(Exception e);
    }

    /**
     * Weak so the helper does not keep the listener alive; onCancel, onError and the profile
     * callback do nothing once it has been cleared.
     */
    private WeakReference<FacebookLoginListener> callbackRef;

    /**
     * Created by AccountStore with the CallbackManager it receives.
     */
    FacebookLoginHelper(CallbackManager callbackManager) {
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                handleLoginResult(loginResult);
            }

            // The LoginResult itself is unused; requestUserInfo reads the current access token,
            // which the SDK holds after a successful login.
            public void handleLoginResult(LoginResult loginResult) {
                requestUserInfo();
            }

            @Override
            public void onCancel() {
                if (callbackRef.get() != null) {
                    callbackRef.get().onCancel();
                }
            }

            @Override
            public void onError(FacebookException exception) {
                if (callbackRef.get() != null) {
                    callbackRef.get().onError(exception);
                }
            }
        });
    }

    public void login(Activity activity, FacebookLoginListener listener) {
        callbackRef = new WeakReference<>(listener);

        // Skips the login dialog when the SDK already holds a non-expired token.
        if (AccessToken.isCurrentAccessTokenActive()) {
            requestUserInfo();
        } else {
            LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList("public_profile,email"));
        }
    }

    private void requestUserInfo() {

        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {

                        if (callbackRef.get() != null) {
                            // A Graph error is passed to onError with the request's own exception.
                            if (response.getError() != null) {
                                callbackRef.get().onError(response.getError().getException());
                            } else {
                                // id, token_for_business, name and picture.data.url are required,
                                // and a missing one throws and goes to onError. email uses
                                // optString and becomes empty when absent.
                                try {
                                    String userId = object.getString("id");
                                    String userToken = object.getString("token_for_business");
                                    String name = object.getString("name");
                                    String picture = object.getJSONObject("picture").getJSONObject("data").getString("url");
                                    String email = object.optString("email");
                                    callbackRef.get().onSuccess(userId, userToken, name, picture, email);
                                } catch (Exception e) {
                                    callbackRef.get().onError(e);
                                }
                            }
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Names the fields the response must contain; the Graph API returns id without it being
        // listed.
        parameters.putString("fields", "token_for_business,name,picture,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public void logout() {
        LoginManager.getInstance().logOut();
    }
}
