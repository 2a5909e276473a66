/*
 * Builds the quick login page. Guest, Google, Facebook and Line entries call the auth listener
 * directly, the ObmeVio entry switches to the manual login page, and the policy and bulletin
 * entries open those pages. The guest and Line entries follow the SDK's enable flags. The views
 * are kept in protected fields so a subclass such as LoginFragment can change them after calling
 * this initViews.
 */
package com.obmevio.android.auth.login;

import android.os.Bundle;
import android.view.View;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.auth.AuthFragment;
import com.obmevio.android.auth.bulletin.BulletinFragment;
import com.obmevio.android.auth.policy.PolicyFragment;
import com.obmevio.android.auth.signin.LoginType;

public class QuickLoginFragment extends AuthFragment {

    /**
     * Assigned only in initViews, so these are null until it has run.
     */
    protected View  guestLoginView, googleLoginView, facebookLoginView, lineLoginView,
                    obmevioLoginView, policyView, bulletinView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_auth_login_quickly;
    }

    @Override
    protected void initViews(View root) {
        guestLoginView = root.findViewById(R.id.textview_guest_login);
        guestLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authListener.guestLogin();
            }
        });
        // Guest login is removed from the layout unless the SDK enables it.
        guestLoginView.setVisibility(WGSDK.get().isEnableGuest() ? View.VISIBLE : View.GONE);

        googleLoginView = root.findViewById(R.id.view_google_login);
        googleLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authListener.login(LoginType.Google);
            }
        });
        facebookLoginView = root.findViewById(R.id.view_fb_login);
        facebookLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authListener.login(LoginType.Facebook);
            }
        });

        lineLoginView = root.findViewById(R.id.view_line_login);
        lineLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authListener.login(LoginType.Line);
            }
        });

        // Same rule as the guest entry: Line is GONE unless the SDK enables it.
        lineLoginView.setVisibility(!WGSDK.get().isEnableLine() ? View.GONE : View.VISIBLE);
        obmevioLoginView = root.findViewById(R.id.view_obmevio_login);
        obmevioLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPage(ManualLoginFragment.class);
            }
        });
        policyView = root.findViewById(R.id.textview_user_policy);
        policyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                // The policy page receives EXTRA_VIEW_ONLY as true in its argument bundle.
                data.putBoolean("EXTRA_VIEW_ONLY", true);
                showPage(PolicyFragment.class, data);
            }
        });
        bulletinView = root.findViewById(R.id.textview_bulletin);
        bulletinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(BulletinFragment.class);
            }
        });
    }
}
