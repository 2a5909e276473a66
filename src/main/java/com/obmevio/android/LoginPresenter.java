package com.obmevio.android;

import android.content.Intent;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.linecorp.linesdk.LineApiError;
import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.model.GamePlayInfo;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.response.ResponseData;
import com.obmevio.android.api.services.ServiceManager;
import com.obmevio.android.auth.signin.AccountStore;
import com.obmevio.android.auth.signin.FacebookLoginHelper;
import com.obmevio.android.auth.signin.GoogleLoginHelper;
import com.obmevio.android.auth.signin.ObmevioLoginHelper;
import com.obmevio.android.auth.signin.LineLoginHelper;
import com.obmevio.android.auth.signin.LoginType;
import com.obmevio.android.event.EventError;
import com.obmevio.android.json.GsonUtils;
import com.obmevio.android.utility.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class LoginPresenter implements ActivityContract.ActivityPresenter {

    private final String deviceModel = Build.MODEL;

    private AccountStore authManager;
    private ActivityContract.ActivityView view;
    private ObmevioLoginHelper googleAuth;
    private GoogleLoginHelper lineAuth;
    private LineLoginHelper facebookAuth;

    private LoginType currentType;

    private int loginType;
    private String userId;
    private String password;
    private String extraA;
    private String extraB;

    private boolean busy;

    LoginPresenter(ActivityContract.ActivityView view, AccountStore authManager) {
        this.view = view;
        this.authManager = authManager;

        this.lineAuth = authManager.getGoogleHelper();
        this.googleAuth = authManager.getObmevioHelper();
        this.facebookAuth = authManager.getLineHelper();

        view.setPresenter(this);
    }

    @Override
    public void start() {
    }

    @Override
    public void onDestroy() {
        view.showApiResponse(ApiResponse.fail("POLICY_CANCEL", -1));
    }

    @Override
    public void saveSession(String username, String password) {
        authManager.saveLogin(LoginType.ObmeVio, username, password);
    }

    @Override
    public boolean isLoggedIn() {
        return authManager.isLoggedIn();
    }

    @Override
    public void startIntent(Intent intent) {
        googleAuth.handleSignInResult(intent, googleSignInListener);
    }

    @Override
    public void startIntentForResult(Intent intent) {
        lineAuth.handleSignInResult(intent, googleLoginListener);
    }

    @Override
    public void startServiceIntent(Intent intent) {
        facebookAuth.handleLoginResult(intent, lineLoginListener);
    }

    @Override
    public void onResume() {
        view.startActivityForResult(lineAuth.getSignInIntent(), 1003);
    }

    @Override
    public void finishLogin() {
        if (busy) {
            return;
        }

        if (WGSDK.get().hasGuestLoginClickListener()) {
            WGSDK.get().clickGuestLogin();
            view.finish();
        } else {
            view.showLoginOptions();
        }
    }

    @Override
    public void clearSession() {
        if (busy) {
            return;
        }
        showProgress();

        switch (authManager.getLoginType()) {
            case Guest:
                if (WGSDK.get().hasGuestLoginClickListener()) {
                    WGSDK.get().clickGuestLogin();
                    view.finish();
                } else {
                    hideProgress();
                    view.showLoginOptions();
                }
                break;
            case ObmeVio:
                this.loginType = 1;
                this.currentType = LoginType.ObmeVio;
                this.userId = authManager.getAccount();
                this.password = authManager.getPassword();
                this.extraA = "";
                this.extraB = "";
                ServiceManager.getInstance().getApiService()
                        .loginPlatform(userId, password, deviceModel, "")
                        .enqueue(loginCallback);
                break;
            case Google:
                selectLoginType(LoginType.Google);
                break;
            case Facebook:
                selectLoginType(LoginType.Facebook);
                break;
            case Line:
                selectLoginType(LoginType.Line);
                break;
        }
    }

    @Override
    public boolean isGuestAllowed() {
        return WGSDK.get().getPolicyVersion() > authManager.getAgreedPolicyVersion();
    }

    @Override
    public boolean isHalfEnabled() {
        return WGSDK.get().getBulletinVersion() > authManager.getShownBulletinVersion() || authManager.isBulletinDue();
    }

    @Override
    public void selectLoginType(LoginType type) {
        switch (type) {
            case Google:
                view.startActivityForResult(googleAuth.getSignInIntent(), 1002);
                break;
            case Facebook:
                authManager.getFacebookHelper().login(view.getActivity(), facebookLoginListener);
                break;
            case Line:
                view.startActivityForResult(facebookAuth.getLoginIntent(view.getActivity()), 1007);
                break;
        }
    }

    @Override
    public void saveCredentials(String account, String password) {
        showProgress();

        this.loginType = 1;
        this.currentType = LoginType.ObmeVio;
        this.userId = account;
        this.password = StringUtils.md5(password);
        this.extraA = "";
        this.extraB = "";

        ServiceManager.getInstance().getApiService()
                .loginPlatform(userId, this.password, deviceModel, "")
                .enqueue(loginCallback);
    }

    @Override
    public void handleLogin(String account, String password, @Nullable String key) {
        showProgress();

        this.loginType = 0;
        this.currentType = LoginType.ObmeVio;
        this.userId = account;
        this.password = StringUtils.md5(password);
        this.extraA = "";
        this.extraB = "";

        ServiceManager.getInstance().getApiService()
                .registerPlatform(account, this.password, key)
                .enqueue(verifyCallback);
    }

    private ApiCallback<ApiResponse> verifyCallback = new ApiCallback<ApiResponse>() {

        @Override
        public void onSuccess(ApiResponse response) {
            handleResponse(response);
        }

        public void handleResponse(ApiResponse response) {
            ServiceManager.getInstance().getApiService()
                    .loginPlatform(userId, password, deviceModel, "")
                    .enqueue(loginCallback);
        }

        @Override
        public void onFailed(EventError t) {
            hideProgress();
            view.showMessage(null, t.getMessage());
        }
    };

    private ObmevioLoginHelper.GoogleSignInListener googleSignInListener = new ObmevioLoginHelper.GoogleSignInListener() {

        @Override
        public void onSuccess(String uid, String idToken, String email, String displayName) {
            showProgress();

            loginType = 0;
            currentType = LoginType.Google;

            userId = uid;
            password = "";
            extraA = email;
            extraB = displayName;

            ServiceManager.getInstance().getApiService()
                    .registerThirdParty("google", idToken, uid, deviceModel, email)
                    .enqueue(loginCallback);
        }

        @Override
        public void onError(ApiException error) {
            hideProgress();

            if (error.getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                view.showMessage(null, CommonStatusCodes.getStatusCodeString(error.getStatusCode()));
            }
        }
    };

    private LineLoginHelper.LineLoginListener lineLoginListener = new LineLoginHelper.LineLoginListener() {

        @Override
        public void onSuccess(String lineUserId, String authenticationToken, String displayName, String pictureUrl) {
            loginType = 0;
            currentType = LoginType.Line;

            userId = lineUserId;
            password = "";
            extraA = displayName;
            extraB =  pictureUrl;

            ServiceManager.getInstance().getApiService()
                    .registerThirdParty("line", authenticationToken, lineUserId, deviceModel, "")
                    .enqueue(loginCallback);
        }

        @Override
        public void onCancel() {
            hideProgress();
        }

        @Override
        public void onError(LineApiError error) {
            hideProgress();
            view.showMessage(null, error.getMessage());
        }
    };

    private FacebookLoginHelper.FacebookLoginListener facebookLoginListener = new FacebookLoginHelper.FacebookLoginListener() {

        @Override
        public void onSuccess(String id, String authenticationToken, String first_name, String last_name, String email) {
            showProgress();

            loginType = 0;
            currentType = LoginType.Facebook;

            userId = id;
            password = "";
            extraA = first_name;
            extraB = last_name;

            ServiceManager.getInstance().getApiService()
                    .registerThirdParty("facebook", authenticationToken, id, deviceModel, email)
                    .enqueue(loginCallback);
        }

        @Override
        public void onCancel() {
            hideProgress();
        }

        @Override
        public void onError(Exception error) {
            hideProgress();
            view.showMessage(null, error.getMessage());
        }
    };

    private GoogleLoginHelper.GoogleLoginListener googleLoginListener = new GoogleLoginHelper.GoogleLoginListener() {

        @Override
        public void onSuccess(String uid, String authenticationToken, String displayName) {
            currentType = LoginType.Guest;

            password = uid;
            extraA = displayName;
            extraB = "";

            GamePlayInfo gamePlay = authManager.getGamePlay(uid);

            //check guest cache in 8 hours
            if (gamePlay != null) {
                Log.d("WgCache", gamePlay.toString());
                authManager.saveLogin(LoginType.Guest, gamePlay.getGuestId(), password, extraA, extraB);

                if (gamePlay.isDeleted()) {
                    view.onGuestDeleted();
                    return;
                }

                if (gamePlay.getCacheExpiry() > System.currentTimeMillis()) {
                    Log.d("WgCache", "Guest cache in 8 hours.");

                    view.showApiResponse(ApiResponse.success(new ResponseData.Builder()
                            .setType(currentType.toString())
                            .setGuestId(gamePlay.getGuestId())
                            .setPlatformUid(gamePlay.getGuestId())
                            .setPassword(password)
                            .setAccessToken(password)
                            .setPlayedGame(true)
                            .build()));

                    view.onAccountReady(authManager.getAccountTypeName(), authManager.getDisplayName());
                    return;
                }
            }

            showProgress();

            Map<String, String> data = new HashMap<>();
            data.put("playerId", uid);
            data.put("authCode", authenticationToken);

            ServiceManager.getInstance().getGuestService()
                    .registerGuest("google", GsonUtils.gson.toJson(data))
                    .enqueue(new ApiCallback<ApiResponse>() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            handleResponse(response);
                        }

                        public void handleResponse(ApiResponse response) {
                            authManager.saveLogin(LoginType.Guest, response.getData().getGuestId(), password, extraA, extraB);

                            response.getData().setPlayedGame(!response.getData().isFirstLogin());
                            response.getData().setPlatformUid(response.getData().getGuestId());
                            response.getData().setAccessToken(password);
                            response.getData().setType(currentType.toString());

                            authManager.setGamePlayValue(uid, response.getData().getGuestId());
                            view.showApiResponse(response);
                            view.onAccountReady(authManager.getAccountTypeName(), authManager.getDisplayName());
                        }

                        @Override
                        public void onFailed(EventError t) {
                            hideProgress();

                            if (t.getErrorCode() == 1159) {
                                authManager.markGamePlayed(uid);
                                view.onGuestDeleted();
                            } else {
                                view.showMessage(null, t.getMessage());
                            }
                        }
                    });
        }

        @Override
        public void onError(ApiException error) {
            hideProgress();

            if (error.getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                view.showMessage(null, CommonStatusCodes.getStatusCodeString(error.getStatusCode()));
            }
        }
    };

    private ApiCallback<ApiResponse> loginCallback = new ApiCallback<ApiResponse>() {

        @Override
        public void onSuccess(ApiResponse response) {
            handleResponse(response);
        }

        public void handleResponse(ApiResponse response) {
            authManager.saveTokens(response.getData().getAccessToken(), response.getData().getRefreshToken(),
                    response.getData().getAccessTokenExpired());
            authManager.saveLogin(currentType, userId, password, extraA, extraB);

            if (currentType == LoginType.Guest) {
                response.getData().setPlayedGame(true);
                response.getData().setPlatformUid(authManager.getAccount());
                response.getData().setAccessToken(authManager.getPassword());
            } else if (currentType == LoginType.ObmeVio && loginType == 0) {
                response.getData().setPlayedGame(false);
                response.getData().setFirstLogin(true);
            }

            response.getData().setType(currentType.toString());

            WGSDK.get().startLoginContinueTimer();
            view.showApiResponse(response);
            view.onAccountReady(authManager.getAccountTypeName(), authManager.getDisplayName());
        }

        @Override
        public void onFailed(EventError t) {
            hideProgress();
            view.showMessage(null, t.getMessage());
        }
    };

    private void showProgress() {
        busy = true;
        view.showProgress();
    }

    private void hideProgress() {
        busy = false;
        view.hideProgress();
    }
}
