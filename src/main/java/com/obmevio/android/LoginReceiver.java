/*
 * Turns local broadcasts into overlay actions: five action strings map to adding or replacing a
 * fragment, popping the back stack, or showing and hiding progress on the OverlayHost given at
 * construction. A fragment travels as its Class in EXTRA_FRAGMENT, with an optional Bundle in
 * EXTRA_ARGS.
 */
package com.obmevio.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.obmevio.android.widget.view.OverlayHost;

class LoginReceiver extends BroadcastReceiver {

    private OverlayHost mainScreen;
    private IntentFilter filter;

    /**
     * Keeps the receiver from being registered twice, since OverlayController registers it at
     * construction and again on every resume.
     */
    private boolean registered;

    LoginReceiver(OverlayHost screen) {
        this.mainScreen = screen;

        filter = new IntentFilter();
        filter.addAction("com.obmevio.android.action.ADD_FRAGMENT");
        filter.addAction("com.obmevio.android.action.REPLACE_FRAGMENT");
        filter.addAction("com.obmevio.android.action.POP_BACK_STACK");
        filter.addAction("com.obmevio.android.action.SHOW_PROGRESS");
        filter.addAction("com.obmevio.android.action.HIDE_PROGRESS");
    }

    void register(Activity activity) {
        if (!registered) {
            registered = true;
            LocalBroadcastManager.getInstance(activity).registerReceiver(this, filter);
        }
    }

    void unregister(Activity activity) {
        // Clears the flag so the next register call, such as on resume, registers again.
        registered = false;
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "com.obmevio.android.action.ADD_FRAGMENT":
                try {
                    // The class is instantiated reflectively, so it needs an accessible
                    // no-argument constructor; any failure, including a missing or wrong extra, is
                    // printed and the broadcast is dropped.
                    Fragment fragment = ((Class<Fragment>) intent.getSerializableExtra("EXTRA_FRAGMENT"))
                            .newInstance();
                    fragment.setArguments((Bundle) intent.getParcelableExtra("EXTRA_ARGS"));
                    mainScreen.addFragment(fragment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "com.obmevio.android.action.REPLACE_FRAGMENT":
                try {
                    Fragment fragment = ((Class<Fragment>) intent.getSerializableExtra("EXTRA_FRAGMENT"))
                            .newInstance();
                    fragment.setArguments((Bundle) intent.getParcelableExtra("EXTRA_ARGS"));
                    mainScreen.replaceFragment(fragment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "com.obmevio.android.action.POP_BACK_STACK":
                // The last three actions carry no extras and just forward to the host.
                mainScreen.popBackStack();
                break;
            case "com.obmevio.android.action.SHOW_PROGRESS":
                mainScreen.showProgress();
                break;
            case "com.obmevio.android.action.HIDE_PROGRESS":
                mainScreen.hideProgress();
                break;
        }
    }
}
