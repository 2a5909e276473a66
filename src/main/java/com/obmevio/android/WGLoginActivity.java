/*
 * Login screen that creates a LoginPresenter, routes user actions from its pages to that presenter
 * and shows the presenter's outcomes. All pages are swapped into one container. Sign-in results
 * for request codes 1002, 1003 and 1007 go to the presenter, and any other code goes to WGSDK.
 * When the presenter reports a finished login, the response is returned to the caller as the
 * activity result.
 */
package com.obmevio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.auth.AuthFragment;
import com.obmevio.android.auth.bulletin.BulletinFragment;
import com.obmevio.android.auth.login.LoginFragment;
import com.obmevio.android.auth.login.QuickLoginFragment;
import com.obmevio.android.auth.policy.PolicyFragment;
import com.obmevio.android.auth.signin.LoginType;
import com.obmevio.android.utility.DialogHelper;
import com.obmevio.android.utility.ImageUtils;

/**
 * Hosts the login pages and hands the login result back as the "response" extra.
 */
public class WGLoginActivity extends Activity implements ActivityContract.ActivityView, AuthFragment.AuthListener {
    private static final String TAG = WGLoginActivity.class.getSimpleName();

    /**
     * Assigned only in setPresenter, and every user action below goes through it, so it must be
     * set before any page can call in.
     */
    private ActivityContract.ActivityPresenter presenter;
    private DialogHelper dialogHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wg_login);
        dialogHelper = new DialogHelper(this);

        ImageView background = (ImageView) findViewById(R.id.imageview_background);
        // The image to load comes from the launching intent's "background" extra.
        background.setImageBitmap(ImageUtils.loadBitmap(this, getIntent().getStringExtra("background")));

        // The new instance is not kept here. The presenter field is only set through setPresenter,
        // so this constructor has to call it; otherwise start() on the next line meets a null
        // field.
        new LoginPresenter(this, WGSDK.get().getUserContext());
        presenter.start();

        // An account handed in (its password already MD5) is saved and offered alone.
        String account = getIntent().getStringExtra("account");
        // A null or empty account extra means nothing was handed in, and the login page then gets
        // simple=false.
        boolean simple = !TextUtils.isEmpty(account);
        if (simple) {
            presenter.saveLogin(account, getIntent().getStringExtra("password"));
        }

        // The login page goes first; bulletin and policy, when due, are stacked over it.
        Fragment page;
        // When the presenter already has a login, the full login page opens with the simple flag;
        // otherwise the quick login page opens.
        if (presenter.isLoggedIn()) {
            Bundle args = new Bundle();
            args.putBoolean("simple", simple);
            page = Fragment.instantiate(this, LoginFragment.class.getName(), args);
        } else {
            page = new QuickLoginFragment();
        }
        // The first page is not put on the back stack, so popping the stacked pages returns to it
        // and never to an empty container.
        getFragmentManager().beginTransaction().replace(R.id.layout_container, page).commit();
        if (presenter.isBulletinDue()) {
            stackPage(new BulletinFragment());
        }
        if (presenter.isPolicyDue()) {
            // Policy is stacked after the bulletin, so it shows first, and popping it reveals the
            // bulletin, then the login page.
            stackPage(new PolicyFragment());
        }
    }

    private void stackPage(Fragment page) {
        getFragmentManager().beginTransaction().replace(R.id.layout_container, page).addToBackStack(null).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
        // Results not claimed by the three sign-in codes go on to WGSDK, so other flows started
        // from this activity still get their answers.
        switch (requestCode) {
            case 1002:
                presenter.handleGoogleSignInResult(data);
                break;
            case 1003:
                presenter.handlePlayGamesSignInResult(data);
                break;
            case 1007:
                presenter.handleLineLoginResult(data);
                break;
            default:
                WGSDK.get().onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void setPresenter(ActivityContract.ActivityPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void finishWithResponse(ApiResponse apiResponse) {
        hideProgress();
        // The loading dialog is closed before finishing. The ApiResponse is Parcelable, so it
        // travels in the result intent as the "response" extra.
        setResult(RESULT_OK, new Intent().putExtra("response", apiResponse));
        finish();
    }

    @Override
    public void showMessage(String title, String msg) {
        // A null title, as onGuestDeleted passes, gives a message-only dialog; the confirm button
        // only dismisses it.
        DialogHelper.showDialog(new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.wgstring_confirm, null));
    }

    @Override
    public void showProgress() {
        dialogHelper.showLoading();
    }

    @Override
    public void hideProgress() {
        dialogHelper.hideLoading();
    }

    /**
     * The Play Games account choice for a guest login.
     */
    @Override
    public void showPlayGamesSignIn() {
        presenter.startPlayGamesSignIn();
    }

    @Override
    public void onGuestDeleted() {
        showMessage(null, getString(R.string.wgstring_guest_deleted));
    }

    @Override
    public void onAccountReady(String accountName, String displayName) {
        // The welcome string takes the account name and then the display name as its two format
        // arguments.
        Toast.makeText(this, getString(R.string.wgstring_login_welcome, accountName, displayName), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void guestLogin() {
        presenter.guestLogin();
    }

    @Override
    public void login(LoginType loginType) {
        presenter.selectLoginType(loginType);
    }

    @Override
    public void login(String account, String password) {
        presenter.login(account, password);
    }

    /**
     * Logs in again with the saved account.
     */
    @Override
    public void switchAccount() {
        presenter.loginWithSavedAccount();
    }

    @Override
    public void register(String account, String password, String email) {
        presenter.register(account, password, email);
    }

    @Override
    public void cancel() {
        // Leaving the flow is up to the presenter; this activity does not finish itself here.
        presenter.cancel();
    }
}
