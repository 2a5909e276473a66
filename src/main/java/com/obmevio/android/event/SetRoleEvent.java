/*
 * Registers the chosen game role with the backend. execute first stores the role info in the SDK,
 * then resolves the server code. It sends the role through one of two services, depending on
 * whether the current user is a guest. Both results and a resolve failure end in a single
 * onEventResponse call.
 */
package com.obmevio.android.event;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ServiceManager;

public class SetRoleEvent implements ApiCallback<ApiResponse>, AppEvent {

    private String roleId;
    private String serverCode;
    private String roleName;
    private String gameUid;
    private EventCallback callback;

    public SetRoleEvent(String serverCode, String roleName, String gameUid) {
        this(serverCode, roleName, gameUid, "");
    }

    public SetRoleEvent(String serverCode, String roleName, String gameUid, String roleId) {
        this.serverCode = serverCode;
        this.roleName = roleName;
        this.gameUid = gameUid;
        this.roleId = roleId;
    }

    @Override
    public void execute(EventCallback callback) {

        this.callback = callback;
        // Stored before and regardless of the network calls, so the SDK keeps the new role info
        // even when resolution or the request fails.
        WGSDK.get().setRoleInfo(serverCode,roleId,roleName);
        WGSDK.get().toServerCode(serverCode, roleId, new ApiCallback<String>() {
            @Override
            public void onSuccess(String serverCode) {

                // Guests send the role id, while members send the game uid instead; both use the
                // resolved server code from the parameter.
                if (WGSDK.get().getUserContext().isGuest()) {
                    ServiceManager.getInstance()
                            .getGuestService()
                            .setGuestRole("", serverCode, roleId, roleName).enqueue(SetRoleEvent.this);
                } else {
                    ServiceManager.getInstance()
                            .getApiService()
                            .setMemberRole("", serverCode, roleName, gameUid)
                            .enqueue(SetRoleEvent.this);
                }
            }

            @Override
            public void onFailed(EventError t) {
                SetRoleEvent.this.onFailed(t);
            }
        });
    }

    @Override
    public void onSuccess(ApiResponse response) {
        callback.onEventResponse(null);
    }

    @Override
    public void onFailed(EventError t) {
        callback.onEventResponse(t);
    }

}
