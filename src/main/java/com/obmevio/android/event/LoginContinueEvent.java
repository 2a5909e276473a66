/*
 * Reports a daily consecutive-login value for a date as a "login_continue" task. execute first
 * asks the user context whether this date still needs reporting. If not, it fails at once without
 * any network call. Otherwise it resolves the server code and enqueues the task request with this
 * object as callback.
 */
package com.obmevio.android.event;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ServiceManager;

public class LoginContinueEvent implements ApiCallback<ApiResponse>, AppEvent {

    private String roleId;
    private String serverCode;
    private String date;
    private EventCallback callback;

    public LoginContinueEvent(String serverCode, String date) {
        this(serverCode, date, "");
    }

    public LoginContinueEvent(String serverCode, String date, String roleId) {
        this.serverCode = serverCode;
        this.date = date;
        this.roleId = roleId;
    }

    @Override
    public void execute(final EventCallback callback) {
        this.callback = callback;

        // A refused date produces an EventError with the fixed message below, and no request is
        // sent.
        if( !WGSDK.get().getUserContext().needsLoginContinue(date)){
            onFailed(new EventError("Login continue only request once a day."));
        } else {
            WGSDK.get().toServerCode(serverCode, roleId, new ApiCallback<String>() {
                @Override
                public void onSuccess(String value) {
                    ServiceManager.getInstance().getTaskService()
                            .addTaskValue("", value, "login_continue", date)
                            .enqueue(LoginContinueEvent.this);
                }

                @Override
                public void onFailed(EventError t) {
                    LoginContinueEvent.this.onFailed(t);
                }
            });
        }

    }

    @Override
    public void onSuccess(ApiResponse response) {
        // Both result methods skip delivery when no callback was stored, so execute(null) runs
        // without notifying anyone.
        if( callback != null) {
            callback.onEventResponse(null);
        }
    }

    @Override
    public void onFailed(EventError t) {
        if( callback != null ) {
            callback.onEventResponse(t);
        }
    }

}
