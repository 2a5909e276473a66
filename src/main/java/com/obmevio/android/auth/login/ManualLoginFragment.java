/*
 * Builds the manual login page. The submit button passes the typed account and password to the
 * auth listener. Other entries open registration, the forgot-password web page, or a Facebook,
 * Google or Line login, and the Line entry appears only when the SDK enables Line.
 */
package com.obmevio.android.auth.login;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.api.services.ServiceManager;
import com.obmevio.android.auth.AuthFragment;
import com.obmevio.android.auth.register.RegisterFragment;
import com.obmevio.android.auth.signin.LoginType;

public class ManualLoginFragment extends AuthFragment {

    private EditText accountEdit, passwordEdit;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_auth_manual_login;
    }

    @Override
    protected void initViews(View root) {
        accountEdit = (EditText) root.findViewById(R.id.edittext_account);
        passwordEdit = (EditText) root.findViewById(R.id.edittext_password);

        // Forces the default typeface on the password field, and the keyboard's action key becomes
        // Done.
        passwordEdit.setTypeface(Typeface.DEFAULT);
        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        root.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both texts are read at click time and passed exactly as typed, with no trimming
                // or empty check here.
                authListener.login(accountEdit.getText().toString(),
                        passwordEdit.getText().toString());
            }
        });
        root.findViewById(R.id.textview_register_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPage(RegisterFragment.class);
            }
        });
        root.findViewById(R.id.textview_forget_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the forgot-password URL from ServiceManager in whichever app handles
                // ACTION_VIEW for it.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(ServiceManager.getInstance().getForgotPasswordUrl())));
            }
        });

        root.findViewById(R.id.view_fb_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authListener.login(LoginType.Facebook);
            }
        });
        root.findViewById(R.id.view_google_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authListener.login(LoginType.Google);
            }
        });
        View lineLogin = root.findViewById(R.id.view_line_login);
        lineLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authListener.login(LoginType.Line);
            }
        });

        // When Line is disabled the entry is removed from the layout, so its listener is attached
        // but can never be tapped.
        lineLogin.setVisibility(WGSDK.get().isEnableLine() ? View.VISIBLE : View.GONE);
    }
}
