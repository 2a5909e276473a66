/*
 * Extends the quick login page with the remembered account: its display name, a picture and a
 * badge for its login type. Tapping the name or the picture starts account switching. The parent's
 * initViews runs first so the inherited login views exist. In simple mode, read from the "simple"
 * argument, those views are made invisible and only the remembered account stays usable.
 */
package com.obmevio.android.auth.login;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obmevio.android.R;
import com.obmevio.android.widget.view.CircleImageTarget;

public class LoginFragment extends QuickLoginFragment {

    /**
     * True only when the arguments carry "simple" set to true; stays false when the fragment has
     * no arguments.
     */
    private boolean simpleMode;

    /**
     * Shared by the picture and the name so a tap on either hands control to the auth listener to
     * switch account.
     */
    private View.OnClickListener switchAccountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            authListener.switchAccount();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_auth_login;
    }

    @Override
    protected void initViews(View root) {
        // Must come first: it fills guestLoginView and the other inherited fields that simple mode
        // hides below.
        super.initViews(root);

        if (getArguments() != null) {
            simpleMode = getArguments().getBoolean("simple");
        }

        ImageView pictureView = (ImageView) root.findViewById(R.id.imageview_user_picture);
        ImageView typeView = (ImageView) root.findViewById(R.id.imageview_sub_picture);
        TextView typeText = (TextView) root.findViewById(R.id.textview_account_type);
        TextView nameText = (TextView) root.findViewById(R.id.textview_name);

        pictureView.setOnClickListener(switchAccountClickListener);
        nameText.setOnClickListener(switchAccountClickListener);

        // getDisplayName falls back to the account when no user name was stored.
        nameText.setText(accountStore.getDisplayName());

        // Third-party accounts load their profile picture with the provider icon as placeholder
        // and badge; Guest and ObmeVio use a fixed image and hide the badge.
        switch (accountStore.getLoginType()) {
            // Guest and ObmeVio show a fixed image and hide the badge view.
            case Guest:
                pictureView.setImageResource(R.drawable.ic_googleplay_gamecenter);
                typeView.setVisibility(View.GONE);
                break;
            case Google:
                // The provider icon is the placeholder until the picture URL loads, and the loaded
                // bitmap goes to a CircleImageTarget wrapping pictureView.
                Glide.with(this)
                        .load(accountStore.getPicture())
                        .asBitmap()
                        .centerCrop()
                        .placeholder(R.drawable.btn_circle_google)
                        .into(new CircleImageTarget(pictureView));
                typeView.setImageResource(R.drawable.btn_circle_google);
                break;
            case Facebook:
                Glide.with(this)
                        .load(accountStore.getPicture())
                        .asBitmap()
                        .centerCrop()
                        .placeholder(R.drawable.ic_bottonin_facebook)
                        .into(new CircleImageTarget(pictureView));
                typeView.setImageResource(R.drawable.ic_bottonin_facebook);
                break;
            case Line:
                Glide.with(this)
                        .load(accountStore.getPicture())
                        .asBitmap()
                        .centerCrop()
                        .placeholder(R.drawable.ic_bottonin_line)
                        .into(new CircleImageTarget(pictureView));
                typeView.setImageResource(R.drawable.ic_bottonin_line);
                break;
            case ObmeVio:
                pictureView.setImageResource(R.drawable.btn_circle_obmevio);
                typeView.setVisibility(View.GONE);
                break;
            // Unknow changes nothing, so the picture and badge keep whatever the layout defines.
            case Unknow:
                break;
        }

        // 隱藏其他帳號登入
        if (simpleMode) {
            // INVISIBLE rather than GONE keeps the hidden views' space in the layout while they
            // can no longer be seen or tapped.
            guestLoginView.setVisibility(View.INVISIBLE);
            googleLoginView.setVisibility(View.INVISIBLE);
            facebookLoginView.setVisibility(View.INVISIBLE);
            lineLoginView.setVisibility(View.INVISIBLE);
            obmevioLoginView.setVisibility(View.INVISIBLE);
            policyView.setVisibility(View.INVISIBLE);
            bulletinView.setVisibility(View.INVISIBLE);
        }
    }
}
