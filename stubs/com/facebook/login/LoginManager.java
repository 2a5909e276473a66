/*
 * Stand-in for com.facebook.login.LoginManager: opens the stand-in login screen (LoginActivity)
 * for a result; the host hands the result to the CallbackManager, which grants the token and tells
 * the registered callback (success, cancel or error).
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

public class LoginManager {
    public static final int REQUEST_CODE = 0xFB01;
    private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;
    private static LoginManager instance;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                } else if (data.hasExtra(LoginActivity.EXTRA_ERROR)) {
                    callback.onError(new FacebookException(data.getStringExtra(LoginActivity.EXTRA_ERROR)));
                } else {
                    String name = data.getStringExtra(LoginActivity.EXTRA_NAME);
                    String email = data.getStringExtra(LoginActivity.EXTRA_EMAIL);
                    // The user id hashes the e-mail, or the name when the e-mail is empty, and the
                    // token and its 60-day expiry are made here; the real SDK gets all of these
                    // from Facebook's servers.
                    String key = email == null || email.isEmpty() ? name : email;
                    String userId = String.valueOf(Math.abs(UUID.nameUUIDFromBytes(key.getBytes()).getMostSignificantBits() % 1000000000000000L));
                    AccessToken token = new AccessToken(UUID.randomUUID().toString(), userId, new Date(System.currentTimeMillis() + TOKEN_LIFETIME), name, email);
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putStringArrayListExtra(LoginActivity.EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
