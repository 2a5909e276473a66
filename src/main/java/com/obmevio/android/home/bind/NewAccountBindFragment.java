/*
 * Collects an account, password and email for a new account and starts a bind through a
 * BindPresenter created in initViews. The submit click checks the input and only then builds a
 * BindRequest marked new, using the currently stored account as the old id. The presenter reports
 * back through showBindSuccess and the inherited message and navigation methods.
 */
package com.obmevio.android.home.bind;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obmevio.android.R;
import com.obmevio.android.auth.policy.PolicyFragment;
import com.obmevio.android.home.BaseFragment;
import com.obmevio.android.utility.StringUtils;

public class NewAccountBindFragment extends BaseFragment implements BindContract.BindViewContract {

    private EditText accountInput;
    private EditText passwordInput;
    private EditText emailInput;
    private CheckBox termsCheckBox;
    private BindContract.BindPresenterContract presenter;

    @Override
    public void setPresenter(BindContract.BindPresenterContract presenter) {
        this.presenter = presenter;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_widget_new_account_bind;
    }

    @Override
    protected void initViews(View rootView) {
        // The presenter's constructor already calls setPresenter on this fragment, so the field is
        // set twice to the same instance.
        setPresenter(new BindPresenter(this, userContext));
        accountInput = rootView.findViewById(R.id.edittext_account);
        passwordInput = rootView.findViewById(R.id.edittext_password);
        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        emailInput = rootView.findViewById(R.id.edittext_email);
        Button submitButton = rootView.findViewById(R.id.button_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = accountInput.getText().toString();
                String password = passwordInput.getText().toString();
                String email = emailInput.getText().toString();
                // Checks run in this order and stop at the first failure, showing one message:
                // terms accepted, account format, password format, then account different from
                // password. If the account and password are the same text that passes both format
                // checks, the last check still rejects it.
                if (!termsCheckBox.isChecked()) {
                    showMessage(getString(R.string.wgstring_terms_of_service_warning));
                } else if (!StringUtils.validAccount(account)) {
                    showMessage(getString(R.string.wgstring_account_error));
                } else if (!StringUtils.validPassword(password)) {
                    showMessage(getString(R.string.wgstring_password_error));
                } else if (account.equals(password)) {
                    showMessage(getString(R.string.wgstring_password_error2));
                } else {
                    presenter.bindAccount(new BindRequest(userContext.getAccount(), account, password, email, true));
                }
            }
        });
        // This is assigned after the click listener is set. That works because the listener reads
        // the field only when clicked, after initViews has finished.
        termsCheckBox = rootView.findViewById(R.id.checkbox_register);
        rootView.findViewById(R.id.textview_register_hint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Opens the policy screen with the view-only flag set.
                bundle.putBoolean("EXTRA_VIEW_ONLY", true);
                replaceFragment(PolicyFragment.class, bundle);
            }
        });
    }

    @Override
    public void showBindSuccess() {
        showMessage(getString(R.string.wgstring_account_bind_success));
    }
}
