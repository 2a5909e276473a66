/*
 * Quick-registration form with account, password and email fields plus a terms checkbox. Submit
 * checks the input in a fixed order and stops at the first failure with one message. Only input
 * that passes reaches a confirmation dialog, whose positive button passes the values to
 * authListener.register. The hint text opens the policy page in view-only mode.
 */
package com.obmevio.android.auth.register;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obmevio.android.R;
import com.obmevio.android.auth.AuthFragment;
import com.obmevio.android.auth.policy.PolicyFragment;
import com.obmevio.android.utility.DialogHelper;
import com.obmevio.android.utility.StringUtils;

/**
 * Quick register
 */
public class RegisterFragment extends AuthFragment {
    private EditText accountInput, passwordInput, emailInput;
    private CheckBox termsCheckBox;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_auth_quick_register;
    }

    @Override
    protected void initViews(View view) {
        accountInput = view.findViewById(R.id.edittext_account);

        passwordInput = view.findViewById(R.id.edittext_password);
        // Resets the typeface so the password field uses the default font rather than one its
        // input type may apply.
        passwordInput.setTypeface(Typeface.DEFAULT);
        // Shows a Done action on the soft keyboard for the last credential field.
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

        emailInput = view.findViewById(R.id.edittext_email);

        view.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String account = accountInput.getText().toString();
                final String pwd = passwordInput.getText().toString();
                // The email is not validated here and is passed through exactly as entered.
                String email = emailInput.getText().toString();
                // Order: terms, account format, password format, then password differing from
                // account; for example, account "player1" with password "player1" passes both
                // format checks if each is valid on its own, but fails the last one.
                if (!termsCheckBox.isChecked()) {
                    showMessage(R.string.wgstring_terms_of_service_warning);
                } else if (!StringUtils.validAccount(account)) {
                    showMessage(R.string.wgstring_account_error);
                } else if (!StringUtils.validPassword(pwd)) {
                    showMessage(R.string.wgstring_password_error);
                } else if (account.equals(pwd)) {
                    showMessage(R.string.wgstring_password_error2);
                } else {
                    // The dialog repeats the account for a second look; the cancel button has no
                    // listener and only closes it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.wgstring_check_again_title)
                            .setMessage(getString(R.string.wgstring_check_again_message, account))
                            .setPositiveButton(R.string.wgstring_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    authListener.register(account, pwd, email);
                                }
                            })
                            .setNegativeButton(R.string.wgstring_cancel, null);
                    DialogHelper.showDialog(builder);
                }
            }
        });

        // Assigned after the submit listener is set, which works because the checkbox is read only
        // when the button is clicked.
        termsCheckBox = view.findViewById(R.id.checkbox_register);
        view.findViewById(R.id.textview_register_hint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The key must match the one PolicyFragment reads; with true it uses its register
                // layout and skips the policy-updated alert.
                bundle.putBoolean("EXTRA_VIEW_ONLY", true);
                showPage(PolicyFragment.class, bundle);
            }
        });
    }
}
