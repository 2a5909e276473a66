/*
 * Runs the SDK's in-game overlay on one host Activity: a floating ball that opens a full-screen
 * fragment container, a progress dialog, billing, and a LoginReceiver that lets broadcasts drive
 * the fragments. Lifecycle callbacks on the Application, filtered to the host, query purchases on
 * start, register the receiver and restart the login timer on resume, undo that on pause, and tear
 * down the ball and billing on destroy. Tapping the ball inflates the main view and shows the
 * widget list; back presses walk the fragment back stack until it is empty, then remove the view
 * and bring the ball back.
 */
package com.obmevio.android;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.obmevio.android.api.response.PollData;
import com.obmevio.android.billing.BeforePurchaseCallback;
import com.obmevio.android.billing.BillingService;
import com.obmevio.android.billing.BillingManager;
import com.obmevio.android.billing.OneStoreBillingManager;
import com.obmevio.android.billing.PurchaseCallback;
import com.obmevio.android.home.WidgetListFragment;
import com.obmevio.android.home.poll.PollFragment;
import com.obmevio.android.utility.DialogHelper;
import com.obmevio.android.utility.SystemUtils;
import com.obmevio.android.widget.view.FloatingBall;
import com.obmevio.android.widget.view.OverlayHost;

public final class OverlayController implements View.OnTouchListener, View.OnKeyListener, OverlayHost {

    private FloatingBall floatButton;
    private BillingService billingClient;
    private LoginReceiver receiver;

    private Activity activity;
    private View rootView;
    private DialogHelper progressDialog;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    OverlayController(Activity screen, int billingType, String key) {
        this.activity = screen;
        // Application callbacks fire for every activity, so each handler first compares against
        // the host activity.
        this.activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (OverlayController.this.activity == activity && billingClient != null) {
                    billingClient.queryPurchases();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (OverlayController.this.activity == activity && WGSDK.isInit()) {
                    if (receiver != null) receiver.register(activity);
                    WGSDK.get().startLoginContinueTimer();
                    WGSDK.get().loadCache();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (OverlayController.this.activity == activity && WGSDK.isInit()) {
                    if (receiver != null) receiver.unregister(activity);
                    WGSDK.get().stopLoginContinueTimer();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (OverlayController.this.activity == activity) {
                    if (floatButton != null) floatButton.remove();
                    if (billingClient != null) billingClient.destroy();
                    // The callbacks remove themselves when the host is destroyed, so later
                    // activities no longer reach this controller.
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });

        // The ball is a TYPE_APPLICATION window built from its own layout and stays hidden until
        // showFloatButton is called.
        floatButton = new FloatingBall(this.activity.getLayoutInflater()
                .inflate(R.layout.layout_float_button, null), WindowManager.LayoutParams.TYPE_APPLICATION);
        floatButton.setOnBallClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (findPollFragment() == null) { //if poll is displayed, ignore click
                    hideFloatButton();
                    addMainView();

                    // The widget list gets no back-stack entry, so the first back press sees zero
                    // entries and closes the overlay.
                    showFragment(new WidgetListFragment(), false);
                }
            }
        });
        floatButton.hide();

        progressDialog = new DialogHelper(activity);

        // billingType 0 selects BillingManager and 1 OneStoreBillingManager; each is built only if
        // its library class loads, and any other value or a missing library leaves billingClient
        // null.
        if (billingType == 0) {
            try {
                Class.forName("com.android.billingclient.api.BillingClient");

                billingClient = new BillingManager(activity, key);
            } catch (ClassNotFoundException e) {
                Log.e(WGSDK.TAG, "Not support Billing Client.");
            }
        } else if (billingType == 1) {
            try {
                Class.forName("com.onestore.iap.api.PurchaseClient");

                billingClient = new OneStoreBillingManager(activity, key, this);
            } catch (ClassNotFoundException e) {
                Log.e(WGSDK.TAG, "Not support Billing Client.");
            }
        }

        // Adds a headless fragment tagged proxy to the host, where findProxyFragment looks it up
        // later.
        this.activity.getFragmentManager().beginTransaction()
                .add(new ProxyFragment(), "proxy")
                .commit();

        receiver = new LoginReceiver(this);
        // Registered at once so broadcasts work before the first resume; the receiver's flag makes
        // the register call in onActivityResumed a no-op then.
        receiver.register(this.activity);
    }

    //<editor-fold desc="Float Button">

    void moveFloatButton(String position) {
        floatButton.moveToPosition(position);
    }

    void resizeFloatButton(int ratio) {
        // Zero or negative ratios fall back to 12.
        if (ratio <= 0) {
            ratio = 12;
        }

        floatButton.resize(ratio);
    }

    void showFloatButton() {
        floatButton.show();
    }

    void hideFloatButton() {
        if (floatButton != null) {
            floatButton.hide();
        }
    }

    //</editor-fold>

    private void addMainView() {
        // A fresh root view is inflated each time; it takes focus so its key listener receives the
        // back key, and its touch listener swallows touches.
        rootView = activity.getLayoutInflater()
                .inflate(R.layout.layout_main, null);
        rootView.setOnKeyListener(this);
        rootView.setOnTouchListener(this);
        rootView.requestFocus();

        activity.addContentView(rootView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void removeMainView() {
        if (rootView != null && rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        // Cleared even when it was never attached, so a second call does nothing.
        rootView = null;
    }

    void setFloatAutoHide(boolean autoHide) {
        floatButton.setAutoHide(autoHide);
    }

    void setFloatTrashPosition(String position) {
        floatButton.setTrashPosition(position);
    }

    void setBeforePurchaseCallback(BeforePurchaseCallback callback) {
        billingClient.setBeforePurchaseCallback(callback);
    }

    void setPurchaseCallback(PurchaseCallback callback) {
        billingClient.setPurchaseCallback(callback);
    }

    void purchaseProduct(String serverCode, String roleId, String roleName, String productId, String skuType) {
        billingClient.launchPurchase(serverCode, roleId, roleName, productId, skuType);
    }

    BillingService getBillingService() {
        return billingClient;
    }

    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return billingClient.onActivityResult(requestCode, resultCode, data);
    }

    //<editor-fold desc="Fragment">

    @Override
    public void addFragment(Fragment fragment) {
        // Adds over the container without a back-stack entry, unlike replaceFragment.
        activity.getFragmentManager().beginTransaction()
                .add(R.id.container, fragment)
                .commit();
    }

    @Override
    public void replaceFragment(Fragment fragment) {
        showFragment(fragment, true);
    }

    private void showFragment(Fragment fragment, boolean addToBackStack) {
        showFragment(fragment, addToBackStack, null);
    }

    private void showFragment(Fragment fragment, boolean addToBackStack, String tag) {
        // Does nothing when no view with id container is currently attached to the activity.
        if (activity.findViewById(R.id.container) != null) {
            FragmentTransaction transaction = this.activity.getFragmentManager().beginTransaction();
            transaction.replace(R.id.container, fragment, tag);

            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        }
    }

    Fragment findProxyFragment() {
        return activity.getFragmentManager().findFragmentByTag("proxy");
    }

    private Fragment findPollFragment() {
        return activity.getFragmentManager().findFragmentByTag("poll");
    }

    //</editor-fold>

    //<editor-fold desc="Touch & Key Listeners">

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the ACTION_UP of the back key is consumed, so the down event and all other keys
        // pass through.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            popBackStack();
            return true;
        }

        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch on the overlay, so none reaches the game views
        // beneath it.
        return true;
    }

    //</editor-fold>

    //<editor-fold desc="Progress">

    @Override
    public void showProgress() {
        // Posted to the UI thread so callers on other threads can use it; the null check covers
        // calls after release has cleared the dialog.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.showLoading();
                }
            }
        });
    }

    @Override
    public void hideProgress() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.hideLoading();
                }
            }
        });
    }

    //</editor-fold>

    @Override
    public void popBackStack() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SystemUtils.hideKeyboard(activity);

                // Three cases: an empty back stack closes the overlay and shows the ball again; a
                // present poll fragment is popped at once and the overlay removed without showing
                // the ball; anything else pops one entry asynchronously.
                if (activity.getFragmentManager().getBackStackEntryCount() == 0) {
                    removeMainView();
                    showFloatButton();
                } else if (findPollFragment() != null) { // if last fragment is poll
                    activity.getFragmentManager().popBackStackImmediate();
                    removeMainView();
                } else {
                    activity.getFragmentManager().popBackStack();
                }
            }
        });
    }

    @Override
    public void showMessage(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any loading spinner is hidden before the message dialog appears.
                progressDialog.hideLoading();
                DialogHelper.showMessage(activity, message);
            }
        });
    }

    void showPoll(PollData pollData) {
        // The poll gets its own main view, is tagged poll so ball clicks are ignored and back
        // removes the overlay, and goes on the back stack so back pops it.
        addMainView();
        Fragment pollFragment = new PollFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("EXTRA_POLL", pollData);
        pollFragment.setArguments(bundle);

        showFragment(pollFragment, true, "poll");
    }

    void release() {
        // The receiver and lifecycle callbacks are unregistered before activity is cleared,
        // because both calls need it.
        if (receiver != null) receiver.unregister(activity);
        if (activity != null) activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);

        activity = null;
        progressDialog = null;

        if (billingClient != null) billingClient.destroy();
        billingClient = null;

        removeMainView();

        if (floatButton != null) floatButton.hide();
        floatButton = null;
    }
}
