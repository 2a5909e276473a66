/*
 * Base for SDK screens that inflate a layout, wire an optional back header and then hand the view
 * to subclasses. Navigation and progress are not handled here. Each action is sent as a local
 * broadcast with an action string. Fragment changes also carry the fragment class and an optional
 * argument bundle. Whatever registered receiver handles those intents performs the change.
 */
package com.obmevio.android.home;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.auth.signin.AccountStore;
import com.obmevio.android.utility.DialogHelper;
import com.obmevio.android.widget.view.FloatingBallListener;

public abstract class BaseFragment extends Fragment implements FloatingBallListener {

    /**
     * Set in onCreateView only when the SDK is initialized; otherwise it stays null.
     */
    protected AccountStore userContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @LayoutRes
    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view itself.
        View view = inflater.inflate(getLayoutId(), container, false);

        // Only layouts that contain a button_header view get a back action.
        View headerView = view.findViewById(R.id.button_header);
        if (headerView != null) {
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popBackStack();
                }
            });
        }

        // Without an initialized SDK the fragment returns no view, and neither userContext nor
        // initViews is set up.
        if (!WGSDK.isInit()) {

            view = null;
        } else {

            userContext = WGSDK.get().getUserContext();
            // Runs after userContext is assigned, so subclasses may use it inside initViews.
            initViews(view);
        }

        return view;
    }

    protected abstract void initViews(View view);

    protected void startFragment(Class<?> clazz) {
        startFragment(clazz, null);
    }

    protected void startFragment(Class<?> clazz, Bundle args) {
        // The class travels as a Serializable extra; args is null when called through the
        // one-argument overload.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                new Intent("com.obmevio.android.action.ADD_FRAGMENT")
                        .putExtra("EXTRA_FRAGMENT", clazz)
                        .putExtra("EXTRA_ARGS", args));
    }

    protected void replaceFragment(Class<?> clazz) {
        replaceFragment(clazz, null);
    }

    protected void replaceFragment(Class<?> clazz, Bundle args) {
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                new Intent("com.obmevio.android.action.REPLACE_FRAGMENT")
                        .putExtra("EXTRA_FRAGMENT", clazz)
                        .putExtra("EXTRA_ARGS", args)
        );
    }

    @Override
    public void popBackStack() {
        LocalBroadcastManager.getInstance(getActivity())
                .sendBroadcast(new Intent("com.obmevio.android.action.POP_BACK_STACK"));
    }

    @Override
    public void showProgress() {
        LocalBroadcastManager.getInstance(getActivity())
                .sendBroadcast(new Intent("com.obmevio.android.action.SHOW_PROGRESS"));
    }

    @Override
    public void hideProgress() {
        LocalBroadcastManager.getInstance(getActivity())
                .sendBroadcast(new Intent("com.obmevio.android.action.HIDE_PROGRESS"));
    }

    /**
     * Shows a string resource through the same path as showMessage, hiding progress first.
     */
    public void showMessageResId(int resId) {
        showMessage(getString(resId));
    }

    @Override
    public void showMessage(String message) {
        // Sends the hide-progress broadcast before opening the dialog, so any running progress is
        // dismissed when a message appears.
        hideProgress();
        DialogHelper.showMessage(getActivity(), message);
    }


}
