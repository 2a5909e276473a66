package com.obmevio.android;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.auth.signin.LoginType;

/**
 * Contract between the login screen view and its presenter.
 */
public interface ActivityContract {

    interface ActivityView extends BaseView<ActivityPresenter> {
        Activity getActivity();

        void finishWithResponse(ApiResponse apiResponse);

        void showMessage(String title, String msg);

        void showProgress();

        void hideProgress();

        void finish();

        void startActivityForResult(Intent intent, int requestCode);

        void showPlayGamesSignIn();

        void onGuestDeleted();

        void onAccountReady(String accountName, String displayName);
    }

    interface ActivityPresenter extends BasePresenter {
        void handleGoogleSignInResult(Intent data);

        void selectLoginType(LoginType loginType);

        void login(String account, String password);

        /**
         * email may be null.
         */
        void register(String account, String password, @Nullable String email);

        void guestLogin();

        void handlePlayGamesSignInResult(Intent data);

        /**
         * login and saveLogin are separate calls, so both should be kept in the same order.
         */
        void saveLogin(String account, String password);

        void loginWithSavedAccount();

        void handleLineLoginResult(Intent data);

        boolean isLoggedIn();

        void startPlayGamesSignIn();

        /**
         * True when the server's policy version is newer than the one the user agreed to.
         */
        boolean isPolicyDue();

        boolean isBulletinDue();

        void cancel();
    }
}
