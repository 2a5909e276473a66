/*
 * Stand-in for the LINE SDK's com.linecorp.linesdk.api.LineApiClient: logout revokes the access
 * token that the login screen left on this device.
 */
package com.linecorp.linesdk.api;

import android.content.Context;

public class LineApiClient {
    private final Context context;

    LineApiClient(Context context) {
        this.context = context;
    }

    /**
     * Returns nothing here, unlike the LINE SDK.
     */
    public void logout() {
        context.getSharedPreferences("line_stub", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
