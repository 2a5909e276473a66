/*
 * Shows the signed-in user's account card: a picture chosen by login type, three labelled text
 * lines, and two buttons whose visibility depends on the account state. getLayoutId supplies the
 * layout, and initViews fills it once, reading every value from the inherited userContext. The
 * bind button hands off to the bind-choice screen through replaceFragment. The member button
 * leaves the app through a view intent for a web page.
 */
package com.obmevio.android.home.account;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obmevio.android.R;
import com.obmevio.android.home.BaseFragment;
import com.obmevio.android.home.bind.BindChoiceFragment;
import com.obmevio.android.widget.view.CircleImageTarget;

public class AccountInfoFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_widget_account_info;
    }

    @Override
    protected void initViews(View rootView) {

        ImageView userPictureView = (ImageView) rootView.findViewById(R.id.imageview_user_picture);

        // Guests and the next login type get a fixed drawable. The three social logins load the
        // stored picture through Glide, which shows a login-specific placeholder until the
        // center-cropped bitmap reaches CircleImageTarget. Any other login type leaves the view
        // with whatever the layout set.
        switch (userContext.getLoginType()) {
            case Guest:
                userPictureView.setImageResource(R.drawable.ic_googleplay_gamecenter);
                break;
            case ObmeVio:
                userPictureView.setImageResource(R.drawable.btn_circle_obmevio);
                break;
            case Google:
                Glide.with(this)
                        .load(userContext.getPicture())
                        .asBitmap()
                        .centerCrop()
                        .placeholder(R.drawable.btn_circle_google)
                        .into(new CircleImageTarget(userPictureView));
                break;
            case Facebook:
                Glide.with(this)
                        .load(userContext.getPicture())
                        .asBitmap()
                        .centerCrop()
                        .placeholder(R.drawable.btn_circle_facebook)
                        .into(new CircleImageTarget(userPictureView));
                break;
            case Line:
                Glide.with(this)
                        .load(userContext.getPicture())
                        .asBitmap()
                        .centerCrop()
                        .placeholder(R.drawable.btn_circle_line)
                        .into(new CircleImageTarget(userPictureView));
                break;
        }

        TextView labelView = (TextView) rootView.findViewById(R.id.textview_account_type);
        // Each label is built as resource text, a full-width colon, then the value; the ID line
        // below uses a literal prefix instead of a string resource.
        labelView.setText(getString(R.string.wgstring_account_type) + "：" + userContext.getAccountTypeName());

        labelView = (TextView) rootView.findViewById(R.id.textview_name);
        labelView.setText(getString(R.string.wgstring_alias) + "：" + userContext.getDisplayName());

        labelView = (TextView) rootView.findViewById(R.id.textview_id);
        labelView.setText("ID：" + userContext.getAccount());

        Button bindButton = (Button) rootView.findViewById(R.id.button_bind);
        // INVISIBLE keeps the button's space in the layout, whereas the member button below uses
        // GONE and collapses it.
        bindButton.setVisibility((userContext.isGuest() || userContext.isThirdParty()) ? View.VISIBLE : View.INVISIBLE);
        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(BindChoiceFragment.class);
            }
        });

        Button memberButton = (Button) rootView.findViewById(R.id.button_member);
        // Shown only for registered users.
        memberButton.setVisibility(!userContext.isRegistered() ? View.GONE : View.VISIBLE);
        memberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Needs an installed activity that can view a web address; startActivity throws
                // ActivityNotFoundException when none exists.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://members.example/")));
            }
        });
    }
}
