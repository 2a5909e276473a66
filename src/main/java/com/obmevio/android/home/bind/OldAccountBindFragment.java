/*
 * Takes the account and password of an existing account and starts a bind through a BindPresenter
 * created in initViews. The request is marked not new and has no email, so the presenter starts at
 * the Old step and skips registration.
 */
package com.obmevio.android.home.bind;

import android.graphics.Typeface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.obmevio.android.R;
import com.obmevio.android.home.BaseFragment;

public class OldAccountBindFragment extends BaseFragment implements BindContract.BindViewContract {

    private EditText accountInput;
    private EditText passwordInput;
    private BindContract.BindPresenterContract presenter;

    @Override
    public void setPresenter(BindContract.BindPresenterContract presenter) {
        this.presenter = presenter;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_widget_old_account_bind;
    }

    @Override
    protected void initViews(View rootView) {
        // The presenter's constructor also sets itself on this view, so both calls leave the same
        // instance in the field.
        setPresenter(new BindPresenter(this, userContext));
        accountInput = rootView.findViewById(R.id.edittext_account);
        passwordInput = rootView.findViewById(R.id.edittext_password);
        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        Button submitButton = rootView.findViewById(R.id.button_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the input exactly as typed, with no checks. Empty fields still go to the
                // server, and any rejection comes back as the presenter's error message.
                presenter.bindAccount(new BindRequest(userContext.getAccount(), accountInput.getText().toString(), passwordInput.getText().toString(), null, false));
            }
        });
    }

    @Override
    public void showBindSuccess() {
        showMessage(getString(R.string.wgstring_account_bind_success));
    }
}
