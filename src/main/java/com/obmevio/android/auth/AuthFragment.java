/*
 * Base class for the login screen's pages. onAttach casts the hosting activity to AuthListener and
 * takes the account store from WGSDK. onCreateView then inflates the subclass's layout and hands
 * the root to initViews. Subclasses move between pages with switchPage, showPage and skip, which
 * all run fragment transactions in the container this fragment occupies. They report the user's
 * choice through authListener.
 */
package com.obmevio.android.auth;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obmevio.android.WGSDK;
import com.obmevio.android.auth.signin.AccountStore;
import com.obmevio.android.auth.signin.LoginType;
import com.obmevio.android.utility.DialogHelper;

/**
 * One page of the login screen; the hosting activity is the listener that carries out the
 * chosen login.
 */
public abstract class AuthFragment extends Fragment {

    /**
     * The hosting activity must implement this interface, because onAttach casts it without a
     * check. Any other activity fails there with a ClassCastException.
     */
    public interface AuthListener {
        void guestLogin();

        void login(LoginType loginType);

        void login(String account, String password);

        void switchAccount();

        void register(String account, String password, String email);

        void cancel();
    }

    /**
     * Both fields are set in onAttach, so they are null until the fragment is attached. initViews
     * can use them because onCreateView always runs after onAttach.
     */
    protected AuthListener authListener;
    protected AccountStore accountStore;

    protected abstract int getLayoutId();

    protected abstract void initViews(View root);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        authListener = (AuthListener) activity;
        accountStore = WGSDK.get().getUserContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(getLayoutId(), container, false);
        initViews(root);
        return root;
    }

    /**
     * Replaces this page; back does not return to it.
     */
    protected void switchPage(Class<? extends AuthFragment> page) {
        // getId() is the id of the container this fragment was added to, so the new page takes
        // this page's place there.
        getFragmentManager().beginTransaction()
                .replace(getId(), Fragment.instantiate(getActivity(), page.getName()))
                .commit();
    }

    protected void showPage(Class<? extends AuthFragment> page) {
        showPage(page, null);
    }

    /**
     * Shows the page over this one; back or skip returns here.
     */
    protected void showPage(Class<? extends AuthFragment> page, Bundle args) {
        getFragmentManager().beginTransaction()
                .replace(getId(), Fragment.instantiate(getActivity(), page.getName(), args))
                .addToBackStack(null)
                .commit();
    }

    protected void showMessage(int resId) {
        showMessage(getString(resId));
    }

    protected void showMessage(String message) {
        DialogHelper.showMessage(getActivity(), message);
    }

    /**
     * Leaves this page for the one under it.
     */
    protected void skip() {
        // Pops the last transaction that showPage added; popBackStack runs asynchronously. If
        // nothing is on the back stack, nothing changes.
        getFragmentManager().popBackStack();
    }
}
