/*
 * Static Android helpers. checkPermission requests the screen recording permissions, and isGranted
 * reads the grant results that come back in onRequestPermissionsResult. hideKeyboard closes the
 * soft keyboard for the focused view.
 */
package com.obmevio.android.utility;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SystemUtils {

    private static final String[] RECORD_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Checks the screen recording permissions; when one is missing they are requested through the
     * fragment under requestCode and false is returned.
     */
    public static boolean checkPermission(Activity activity, Fragment fragment, int requestCode) {
        // Before API 23, permissions are granted at install time, so nothing is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : RECORD_PERMISSIONS) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Requests every listed permission, not only the missing one. The answer arrives
                // later in the fragment's onRequestPermissionsResult with this requestCode.
                fragment.requestPermissions(RECORD_PERMISSIONS, requestCode);
                return false;
            }
        }
        return true;
    }

    public static boolean isGranted(int[] grantResults) {
        // An empty results array is returned when the request is interrupted, so it counts as
        // denied.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // Without a focused view there is no window token to close the keyboard for.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
