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

        void showApiResponse(ApiResponse apiResponse);

        void showMessage(String title, String msg);

        void showProgress();

        void hideProgress();

        void finish();

        void startActivityForResult(Intent intent, int requestCode);

        void showLoginOptions();

        void onGuestDeleted();

        void onAccountReady(String accountName, String displayName);
    }

    interface ActivityPresenter extends BasePresenter {
        void startIntent(Intent intent);

        void selectLoginType(LoginType loginType);

        void saveCredentials(String userId, String password);

        /**
         * message may be null.
         */
        void handleLogin(String loginId, String passwd, @Nullable String message);

        void finishLogin();

        void startIntentForResult(Intent intent);

        /**
         * saveCredentials and saveSession are separate calls, so both should be kept in the same
         * order.
         */
        void saveSession(String userId, String password);

        void clearSession();

        void startServiceIntent(Intent intent);

        boolean isLoggedIn();

        void onResume();

        /**
         * Lets the view hide guest login when it is not allowed.
         */
        boolean isGuestAllowed();

        boolean isHalfEnabled();

        void onDestroy();
    }
}
