/*
 * Reports a player's level to the task service as a "level_up" value. execute stores the callback
 * and resolves the server code through the SDK. It then enqueues the task request with this object
 * as its callback. A resolve failure and the request result both end in one onEventResponse call:
 * null on success, the error otherwise.
 */
package com.obmevio.android.event;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ServiceManager;

public class LevelUpEvent implements ApiCallback<ApiResponse>, AppEvent {

    private String roleId;
    private String serverCode;
    private String level;
    private EventCallback callback;

    public LevelUpEvent(String serverCode, String level) {
        // The two-argument form passes an empty role id.
        this(serverCode, level, "");
    }

    public LevelUpEvent(String serverCode, String level, String roleId) {
        this.serverCode = serverCode;
        this.level = level;
        this.roleId = roleId;
    }

    @Override
    public void execute(final EventCallback callback) {
        this.callback = callback;

        WGSDK.get().toServerCode(serverCode, roleId, new ApiCallback<String>() {
            @Override
            public void onSuccess(String value) {
                ServiceManager.getInstance().getTaskService()
                        .addTaskValue("", value, "level_up", level)
                        .enqueue(LevelUpEvent.this);
            }

            @Override
            public void onFailed(EventError t) {
                LevelUpEvent.this.onFailed(t);
            }
        });

    }

    @Override
    public void onSuccess(ApiResponse response) {
        // A null argument tells the listener the request succeeded.
        callback.onEventResponse(null);
    }

    @Override
    public void onFailed(EventError t) {
        callback.onEventResponse(t);
    }

}
