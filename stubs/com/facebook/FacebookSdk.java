/*
 * Stand-in for the Facebook SDK's entry point (com.facebook.FacebookSdk): keeps the application
 * context; there is no Facebook server behind it.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
