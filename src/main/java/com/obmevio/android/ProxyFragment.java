package com.obmevio.android;

import android.app.Fragment;
import android.content.Intent;

/**
 * View-less fragment added under the tag "proxy"; starts activities for WGSDK and hands their
 * results and permission answers back to it.
 */
public class ProxyFragment extends Fragment {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on with its request code; this fragment filters nothing.
        WGSDK.get().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code and grant results go on; the permission names are dropped.
        WGSDK.get().onRequestPermissionsResult(requestCode, grantResults);
    }
}
