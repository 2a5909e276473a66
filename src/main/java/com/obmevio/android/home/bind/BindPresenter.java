/*
 * Runs an account bind as a chain of network calls driven by the state held in a BindRequest.
 * bindAccount stores the request and then either makes one third-party bind call or calls
 * requestBind, which sends the call for the current state. On each success, stateCallback advances
 * the state and calls requestBind again until the state reaches Done. On Done it saves the tokens
 * and login, notifies the SDK with the old and new ids, shows success and pops screens. A failure
 * only shows the error message, and the chain stops there.
 */
package com.obmevio.android.home.bind;

import android.util.Log;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.response.ResponseData;
import com.obmevio.android.api.services.ServiceManager;
import com.obmevio.android.auth.signin.AccountStore;
import com.obmevio.android.auth.signin.LoginType;
import com.obmevio.android.event.EventError;
import com.obmevio.android.utility.StringUtils;

public class BindPresenter implements BindContract.BindPresenterContract {

    private BindContract.BindViewContract view;
    private AccountStore accountManager;

    /**
     * The request being processed. bindAccount sets it and both callbacks read it, so no response
     * can be handled before bindAccount has run.
     */
    private BindRequest info;
    private ApiResponse pendingResponse;

    /**
     * The presenter registers itself with the view during construction, so the view holds it
     * before any click can reach it.
     */
    BindPresenter(BindContract.BindViewContract view, AccountStore accountManager) {
        this.view = view;
        this.accountManager = accountManager;
        view.setPresenter(this);
    }

    /**
     * Used only for third-party accounts: a single call, then a success message, a saved login and
     * three back-stack pops.
     */
    private ApiCallback<ApiResponse> bindCallback = new ApiCallback<ApiResponse>() {
        @Override
        public void onSuccess(ApiResponse data) {
            onBindResponse(data);
        }

        public void onBindResponse(ApiResponse data) {
            view.showBindSuccess();
            accountManager.saveLogin(LoginType.ObmeVio, info.getAccount(), info.getPasswordMd5());
            view.popBackStack();
            view.popBackStack();
            view.popBackStack();
        }

        @Override
        public void onFailed(EventError t) {
            view.showMessage(t.getMessage());
        }
    };

    private ApiCallback<ApiResponse> stateCallback = new ApiCallback<ApiResponse>() {

        @Override
        public void onSuccess(ApiResponse data) {
            onStateResponse(data);
        }

        public void onStateResponse(ApiResponse data) {
            info.advanceState();
            switch (info.getState()) {
                case Done: {
                    // Uses the response kept at the Freeze step if there is one. For Old → Freeze
                    // → Done, the tokens come from the bindGuestAccount reply, not from the
                    // freezeGuest reply.
                    ResponseData responseData = (pendingResponse != null ? pendingResponse : data).getData();
                    Log.d(WGSDK.TAG, "notify account success with old id: " + info.getOldUid() + " and new id: " + responseData.getPlatformUid());
                    accountManager.markGamePlayed(accountManager.getPassword());
                    accountManager.saveTokens(responseData.getAccessToken(), responseData.getRefreshToken(), responseData.getAccessTokenExpired());
                    accountManager.saveLogin(LoginType.ObmeVio, info.getAccount(), info.getPasswordMd5());
                    WGSDK.get().onBindAccount(info.getOldUid(), responseData.getPlatformUid(), responseData.getAccessToken());
                    view.showBindSuccess();
                    view.popBackStack();
                    view.popBackStack();
                    return;
                }
                case Freeze: {
                    // keep this response for the Done step, then send the next request
                    pendingResponse = data;
                }
                // Reached for Old after New succeeded, and by fall-through for Freeze; Done has
                // already returned above.
                default: {
                    requestBind();
                }
            }
        }

        @Override
        public void onFailed(EventError t) {
            view.showMessage(t.getMessage());
        }
    };

    @Override
    public void start() {
    }

    @Override
    public void bindAccount(BindRequest request) {
        info = request;
        view.showProgress();
        if (accountManager.isThirdParty()) {
            ServiceManager.getInstance().getApiService()
                    .bindThirdPartyAccount("", request.getAccount(), request.getPasswordMd5(), accountManager.getZone(), accountManager.getPhone())
                    .enqueue(bindCallback);
        } else {
            requestBind();
        }
    }

    private void requestBind() {
        // Done has no case, so calling this in the Done state sends nothing.
        switch (info.getState()) {
            case New: {
                ServiceManager.getInstance().getApiService()
                        .registerPlatform(info.getAccount(), info.getPasswordMd5(), info.getEmail())
                        .enqueue(stateCallback);
                break;
            }
            case Old: {
                ServiceManager.getInstance().getGuestService()
                        .bindGuestAccount(info.getOldUid(), info.getAccount(), info.getPasswordMd5())
                        .enqueue(stateCallback);
                break;
            }
            case Freeze: {
                ServiceManager.getInstance().getGuestService()
                        .freezeGuest(info.getOldUid(), StringUtils.md5(accountManager.getPassword()))
                        .enqueue(stateCallback);
                break;
            }
        }
    }
}
