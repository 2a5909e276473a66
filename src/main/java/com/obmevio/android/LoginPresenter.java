/*
 * Drives the login screen: it turns user actions from the view into sign-in flows for a platform
 * account, Google, Facebook, Line or a Play Games guest, and reports the outcome back to the view.
 * Each flow first records the login kind and identity fields (loginType, currentType, userId,
 * password, userName, picture), then enqueues an API request whose callback reads those same
 * fields, so they must be set before the request is sent. All flows share these fields. Most
 * third-party listeners end in loginCallback, which stores tokens and the account and finishes the
 * view. showProgress and hideProgress keep the busy flag in step with the view's spinner.
 */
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

    /**
     * Device model sent with platform login and third-party registration requests.
     */
    private final String deviceModel = Build.MODEL;

    private AccountStore authManager;
    private ActivityContract.ActivityView view;
    private ObmevioLoginHelper googleAuth;
    private GoogleLoginHelper playGamesAuth;
    private LineLoginHelper lineAuth;

    /**
     * Account kind of the flow in progress; loginCallback saves the login under it and writes its
     * name into the response type.
     */
    private LoginType currentType;

    /**
     * 1 for a platform login, 0 for a registration or third-party sign-in; loginCallback marks a
     * response as a first login only for ObmeVio with 0.
     */
    private int loginType;
    /**
     * Identity captured by the current flow and handed to authManager.saveLogin on success;
     * third-party flows leave password empty, and the Play Games flow puts the player uid in it.
     */
    private String userId;
    private String password;
    private String userName;
    private String picture;

    /**
     * True from showProgress until hideProgress; guestLogin and loginWithSavedAccount return early
     * while it is set, so a second tap cannot start a parallel flow.
     */
    private boolean busy;

    /**
     * Takes the helpers from authManager once and registers itself with the view, so the view can
     * call back into it as soon as construction ends.
     */
    LoginPresenter(ActivityContract.ActivityView view, AccountStore authManager) {
        this.view = view;
        this.authManager = authManager;

        this.playGamesAuth = authManager.getGoogleHelper();
        this.googleAuth = authManager.getObmevioHelper();
        this.lineAuth = authManager.getLineHelper();

        view.setPresenter(this);
    }

    @Override
    public void start() {
    }

    @Override
    public void cancel() {
        // Closing the screen is reported to the caller as a failed response with the code
        // POLICY_CANCEL and -1, not just a finish.
        view.finishWithResponse(ApiResponse.fail("POLICY_CANCEL", -1));
    }

    @Override
    public void saveLogin(String account, String password) {
        authManager.saveLogin(LoginType.ObmeVio, account, password);
    }

    @Override
    public boolean isLoggedIn() {
        return authManager.isLoggedIn();
    }

    @Override
    public void handleGoogleSignInResult(Intent data) {
        // googleAuth is the ObmevioLoginHelper started by selectLoginType(Google) with request
        // code 1002; its result goes to googleSignInListener.
        googleAuth.handleSignInResult(data, googleSignInListener);
    }

    @Override
    public void handlePlayGamesSignInResult(Intent data) {
        playGamesAuth.handleSignInResult(data, playGamesLoginListener);
    }

    @Override
    public void handleLineLoginResult(Intent data) {
        lineAuth.handleLoginResult(data, lineLoginListener);
    }

    @Override
    public void startPlayGamesSignIn() {
        // Started with request code 1003; handlePlayGamesSignInResult hands the returned data to
        // playGamesLoginListener.
        view.startActivityForResult(playGamesAuth.getSignInIntent(), 1003);
    }

    @Override
    public void guestLogin() {
        if (busy) {
            return;
        }

        // With a host guest-login click handler, the tap is forwarded to it and the login screen
        // closes; otherwise the view is asked to show the Play Games sign-in.
        if (WGSDK.get().hasGuestLoginClickListener()) {
            WGSDK.get().clickGuestLogin();
            view.finish();
        } else {
            view.showPlayGamesSignIn();
        }
    }

    @Override
    public void loginWithSavedAccount() {
        if (busy) {
            return;
        }
        // Sets busy before branching; the Guest branch without a handler lowers it itself, the
        // other branches leave it to their request or listener callbacks.
        showProgress();

        switch (authManager.getLoginType()) {
            case Guest:
                if (WGSDK.get().hasGuestLoginClickListener()) {
                    WGSDK.get().clickGuestLogin();
                    view.finish();
                } else {
                    hideProgress();
                    view.showPlayGamesSignIn();
                }
                break;
            case ObmeVio:
                // The stored password is sent as is, without the MD5 step of login();
                // loginCallback stores the password field, which a platform login has already
                // hashed.
                this.loginType = 1;
                this.currentType = LoginType.ObmeVio;
                this.userId = authManager.getAccount();
                this.password = authManager.getPassword();
                this.userName = "";
                this.picture = "";
                ServiceManager.getInstance().getApiService()
                        .loginPlatform(userId, password, deviceModel, "")
                        .enqueue(loginCallback);
                break;
            // Social accounts are not replayed from storage; the provider's sign-in runs again.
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
    public boolean isPolicyDue() {
        // Due when the SDK's policy version is newer than the one the user agreed to, e.g. 3
        // against 2; equal versions are not due.
        return WGSDK.get().getPolicyVersion() > authManager.getAgreedPolicyVersion();
    }

    @Override
    public boolean isBulletinDue() {
        // Due when the bulletin version is newer than the one last shown, or when the store itself
        // flags a bulletin as due.
        return WGSDK.get().getBulletinVersion() > authManager.getShownBulletinVersion() || authManager.isBulletinDue();
    }

    @Override
    public void selectLoginType(LoginType type) {
        // Only the three social types start a flow; any other LoginType matches no case and does
        // nothing.
        switch (type) {
            case Google:
                view.startActivityForResult(googleAuth.getSignInIntent(), 1002);
                break;
            case Facebook:
                authManager.getFacebookHelper().login(view.getActivity(), facebookLoginListener);
                break;
            case Line:
                view.startActivityForResult(lineAuth.getLoginIntent(view.getActivity()), 1007);
                break;
        }
    }

    @Override
    public void login(String account, String password) {
        showProgress();

        this.loginType = 1;
        this.currentType = LoginType.ObmeVio;
        this.userId = account;
        // Only the MD5 hash is kept and sent; loginCallback later saves this hash, which is what
        // loginWithSavedAccount replays.
        this.password = StringUtils.md5(password);
        this.userName = "";
        this.picture = "";

        ServiceManager.getInstance().getApiService()
                .loginPlatform(userId, this.password, deviceModel, "")
                .enqueue(loginCallback);
    }

    @Override
    public void register(String account, String password, @Nullable String email) {
        showProgress();

        // 0 marks a registration, so when the follow-up login succeeds loginCallback flags the
        // response as a first login.
        this.loginType = 0;
        this.currentType = LoginType.ObmeVio;
        this.userId = account;
        this.password = StringUtils.md5(password);
        this.userName = "";
        this.picture = "";

        ServiceManager.getInstance().getApiService()
                .registerPlatform(account, this.password, email)
                .enqueue(registerCallback);
    }

    /**
     * On success, registration is followed at once by a platform login with the same userId and
     * hashed password, so the account ends in loginCallback like a normal login; the register
     * response body is not read.
     */
    private ApiCallback<ApiResponse> registerCallback = new ApiCallback<ApiResponse>() {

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
        public void onFailed(EventError error) {
            hideProgress();
            view.showMessage(null, error.getMessage());
        }
    };

    private ObmevioLoginHelper.GoogleSignInListener googleSignInListener = new ObmevioLoginHelper.GoogleSignInListener() {

        // Exchanges the Google ID token with the backend through registerThirdParty; email is kept
        // as userName and displayName as picture.
        @Override
        public void onSuccess(String uid, String idToken, String email, String displayName) {
            showProgress();

            loginType = 0;
            currentType = LoginType.Google;

            userId = uid;
            password = "";
            userName = email;
            picture = displayName;

            ServiceManager.getInstance().getApiService()
                    .registerThirdParty("google", idToken, uid, deviceModel, email)
                    .enqueue(loginCallback);
        }

        @Override
        public void onError(ApiException error) {
            hideProgress();

            // A sign-in the user cancelled only lowers the spinner; any other status is shown by
            // its CommonStatusCodes name.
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
            userName = displayName;
            picture =  pictureUrl;

            ServiceManager.getInstance().getApiService()
                    .registerThirdParty("line", authenticationToken, lineUserId, deviceModel, "")
                    .enqueue(loginCallback);
        }

        @Override
        public void onCancel() {
            // A cancelled Line login only lowers the spinner and shows no message.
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
        public void onSuccess(String id, String authenticationToken, String displayName, String avatarUrl, String email) {
            showProgress();

            loginType = 0;
            currentType = LoginType.Facebook;

            userId = id;
            password = "";
            userName = displayName;
            picture = avatarUrl;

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

    private GoogleLoginHelper.GoogleLoginListener playGamesLoginListener = new GoogleLoginHelper.GoogleLoginListener() {

        @Override
        public void onSuccess(String uid, String authenticationToken, String displayName) {
            currentType = LoginType.Guest;

            password = uid;
            userName = displayName;
            picture = "";

            GamePlayInfo gamePlay = authManager.getGamePlay(uid);

            //check guest cache in 8 hours
            if (gamePlay != null) {
                Log.d("WgCache", gamePlay.toString());
                // The cached guest id is saved as the current login before either check below.
                authManager.saveLogin(LoginType.Guest, gamePlay.getGuestId(), password, userName, picture);

                // A guest marked deleted stops here, and the view handles it instead of finishing.
                if (gamePlay.isDeleted()) {
                    view.onGuestDeleted();
                    return;
                }

                // Expiry is an absolute time in milliseconds; while it lies in the future the
                // response is built locally, with the guest id as platform uid and the uid as
                // access token. An expired or missing entry falls through to registerGuest.
                if (gamePlay.getCacheExpiry() > System.currentTimeMillis()) {
                    Log.d("WgCache", "Guest cache in 8 hours.");

                    view.finishWithResponse(ApiResponse.success(new ResponseData.Builder()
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

            // The guest service takes the player id and auth code as one JSON string.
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
                            // Saves no tokens, unlike loginCallback; it stores the guest, records
                            // the uid's guest id for the cache check above, and counts the guest
                            // as having played unless the server reports a first login.
                            authManager.saveLogin(LoginType.Guest, response.getData().getGuestId(), password, userName, picture);

                            response.getData().setPlayedGame(!response.getData().isFirstLogin());
                            response.getData().setPlatformUid(response.getData().getGuestId());
                            response.getData().setAccessToken(password);
                            response.getData().setType(currentType.toString());

                            authManager.setGamePlayValue(uid, response.getData().getGuestId());
                            view.finishWithResponse(response);
                            view.onAccountReady(authManager.getAccountTypeName(), authManager.getDisplayName());
                        }

                        @Override
                        public void onFailed(EventError error) {
                            hideProgress();

                            // Error code 1159 marks the uid as played in authManager and goes to
                            // the deleted-guest handling instead of a message.
                            if (error.getErrorCode() == 1159) {
                                authManager.markGamePlayed(uid);
                                view.onGuestDeleted();
                            } else {
                                view.showMessage(null, error.getMessage());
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
            // Stores the tokens, then the account under currentType, using the fields set by
            // whichever flow enqueued this callback.
            authManager.saveTokens(response.getData().getAccessToken(), response.getData().getRefreshToken(),
                    response.getData().getAccessTokenExpired());
            authManager.saveLogin(currentType, userId, password, userName, picture);

            // Guest responses get the stored account and password as platform uid and access
            // token; a platform registration (ObmeVio with loginType 0) is marked as a first login
            // that has not played. A platform login with loginType 1 keeps the server's flags.
            if (currentType == LoginType.Guest) {
                response.getData().setPlayedGame(true);
                response.getData().setPlatformUid(authManager.getAccount());
                response.getData().setAccessToken(authManager.getPassword());
            } else if (currentType == LoginType.ObmeVio && loginType == 0) {
                response.getData().setPlayedGame(false);
                response.getData().setFirstLogin(true);
            }

            response.getData().setType(currentType.toString());

            // Starts the SDK login-continue timer, which OverlayController also restarts on resume
            // and stops on pause.
            WGSDK.get().startLoginContinueTimer();
            view.finishWithResponse(response);
            view.onAccountReady(authManager.getAccountTypeName(), authManager.getDisplayName());
        }

        @Override
        public void onFailed(EventError error) {
            hideProgress();
            view.showMessage(null, error.getMessage());
        }
    };

    /**
     * busy is only ever changed here and in hideProgress, always together with the view's spinner.
     */
    private void showProgress() {
        busy = true;
        view.showProgress();
    }

    private void hideProgress() {
        busy = false;
        view.hideProgress();
    }
}
