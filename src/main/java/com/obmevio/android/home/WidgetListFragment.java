/*
 * Shows the SDK's feature menu as a horizontal pager of icon cards with a submit button. initViews
 * builds the item list, keeping only the features the SDK reports as enabled. The adapter renders
 * that list, and the page listener tracks the item id of the card in view. Submit passes that id
 * to handleItemClick. It checks login, guest and other state, then replaces the screen, starts a
 * share or cafe action, or shows a message.
 */
package com.obmevio.android.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.home.account.AccountInfoFragment;
import com.obmevio.android.home.activity.ActivityFragment;
import com.obmevio.android.home.bind.BindChoiceFragment;
import com.obmevio.android.home.gift.GiftFragment;
import com.obmevio.android.home.payment.PaymentFragment;
import com.obmevio.android.home.question.QuestionFragment;
import com.obmevio.android.home.questioninfo.HomeItem;
import com.obmevio.android.record.ScreenRecordFragment;
import com.obmevio.android.utility.DialogHelper;

import java.util.ArrayList;
import java.util.List;

public class WidgetListFragment extends BaseFragment {

    /**
     * Filled once in initViews; the adapter and the page listener both index it by pager position,
     * so positions map one-to-one to these items.
     */
    private List<HomeItem> items;
    /**
     * Holds the item id of the card in view, not its position. With an empty list it keeps its
     * default 0, which handleItemClick treats as the account entry.
     */
    private int selectedItemId;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_widget_list_home;
    }

    @Override
    protected void initViews(final View view) {

        items = new ArrayList<>();

        // The first argument is the feature id checked by isEnable. handleItemClick switches on
        // the item id inside HomeItem, and the two differ: feature 1 carries item id 2.
        addItem(0, new HomeItem(R.drawable.ic_account, R.string.wgstring_account_info, 0));
        addItem(1, new HomeItem(R.drawable.ic_list_detail, R.string.wgstring_pay_details, 2));
        addItem(2, new HomeItem(R.drawable.ic_question, R.string.wgstring_request_question, -1));
        // The share card needs a non-empty share URL from the SDK, and feature 3 must also be
        // enabled.
        if (!TextUtils.isEmpty(WGSDK.get().getFacebookShareUrl())) {
            addItem(3, new HomeItem(R.drawable.ic_firendshare, R.string.wgstring_share_facebook, 1));
        }
        addItem(4, new HomeItem(R.drawable.ic_camera, R.string.wgstring_screen_record, -2));

        addItem(5, new HomeItem(R.drawable.ic_gift, R.string.wgstring_gift_exchange, 3));
        addItem(6, new HomeItem(R.drawable.ic_question, R.string.wgstring_activity, 4));
        addItem(7, new HomeItem(R.drawable.ic_question, R.string.wgstring_cafe, 5));

        Button close = (Button) view.findViewById(R.id.button_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack();
            }
        });

        ViewPager mContentPager = (ViewPager) view.findViewById(R.id.viewpager);
        mContentPager.setAdapter(new WidgetPagerAdapter());
        mContentPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.list_page_margin));
        // Keeps up to four pages on each side alive, so with at most eight cards few pages are
        // re-inflated while swiping.
        mContentPager.setOffscreenPageLimit(4);
        mContentPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Pages half a width or more from center get alpha 0.2 and scale 0.6. The middle
                // branch reaches the same values at 0.5, so the fade is continuous; position 0.25
                // gives alpha 0.6 and scale 0.8.
                if (Math.abs(position) >= 0.5) {
                    page.setAlpha(0.2f);
                    page.setScaleX(0.6f);
                    page.setScaleY(0.6f);
                } else if (position == 0) {
                    page.setAlpha(1f);
                    page.setScaleX(1f);
                    page.setScaleY(1f);
                } else {
                    page.setAlpha(1f - Math.abs(position) * 1.6f);
                    page.setScaleX(1f - Math.abs(position) * 0.8f);
                    page.setScaleY(1f - Math.abs(position) * 0.8f);
                }
            }
        });
        mContentPager.addOnPageChangeListener(pageChangeListener);
        // The initial selection is read from the list rather than left to the page listener; with
        // an empty list it stays at its default.
        mContentPager.setCurrentItem(0);
        if (!items.isEmpty()) {
            selectedItemId = items.get(0).getItemId();
        }

        view.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WidgetListFragment.this.handleItemClick(WidgetListFragment.this.selectedItemId);
            }
        });

    }

    /**
     * Checks are made in call order, so pager order follows the addItem calls, with disabled
     * features skipped.
     */
    private void addItem(int featureId, HomeItem item) {
        if (WGSDK.get().isEnable(featureId)) {
            items.add(item);
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            HomeItem item = items.get(position);
            selectedItemId = item.getItemId();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private class WidgetPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with a null parent and added to the container by hand, which destroyItem
            // undoes.
            View view = getActivity().getLayoutInflater().inflate(
                    R.layout.item_content, null);
            HomeItem item = items.get(position);
            ImageView icon = ((ImageView) view.findViewById(R.id.imageview_icon));
            icon.setImageResource(item.getIconResId());
            icon.setTag(position);
            TextView title = ((TextView) view.findViewById(R.id.textview_title));
            title.setText(getString(item.getTitleResId()));

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Switches on HomeItem item ids, not feature ids; an id with no case does nothing.
     */
    private void handleItemClick(int itemId) {

        switch (itemId) {
            case 0:  // 帳號資訊
                if (userContext.isLoggedIn()) {
                    replaceFragment(AccountInfoFragment.class);
                } else {
                    showMessage(getString(R.string.wgstring_not_login));
                }
                break;
            case 2:  // 帳單查詢
                if (userContext.isLoggedIn()) {
                    // Guests get the binding dialog instead of the bill screen, and users who are
                    // not logged in get a message.
                    if (userContext.isGuest()) {
                        showBindDialog();
                    } else {
                        replaceFragment(PaymentFragment.class);
                    }
                } else {
                    showMessage(getString(R.string.wgstring_not_login));
                }

                break;

            case -1: // 遊戲問題回報
                if (userContext.isLoggedIn()) {
                    if (userContext.isGuest()) {
                        showBindDialog();
                    } else {

                        // The unfreeze time is multiplied by 1000 to compare with the millisecond
                        // clock, so it is held in seconds; a value of 1,700 allows access once the
                        // clock passes 1,700,000.
                        if (System.currentTimeMillis() > userContext.getUnfreezeTime() * 1000L) {
                            replaceFragment(QuestionFragment.class);
                        } else {
                            showMessage(getString(R.string.wgstring_freeze_question_action));
                        }

                    }
                } else {
                    showMessage(getString(R.string.wgstring_not_login));
                }
                break;

            case 1: // Facebook 好友分享
                // Unlike the account entries, sharing runs without any login or guest check.
                WGSDK.get().shareOfWidget();
                break;

            case -2: // 螢幕錄製
                replaceFragment(ScreenRecordFragment.class);
                break;
            case 3: // 禮包兌換
                if (userContext.isLoggedIn()) {
                    if (userContext.isGuest()) {
                        showBindDialog();
                    } else {
                        // Gift exchange also needs a role name set in the SDK; a null name shows a
                        // message instead.
                        if (WGSDK.get().getRoleName() == null) {
                            showMessageResId(R.string.wgstring_empty_role_name);
                        } else {
                            replaceFragment(GiftFragment.class);
                        }

                    }
                } else {
                    showMessage(getString(R.string.wgstring_not_login));
                }
                break;

            case 4: // 活動資訊
                replaceFragment(ActivityFragment.class);
                break;

            case 5: // 粉絲團
                WGSDK.get().clickCafe();
                break;

        }


    }

    /**
     * Offers guests who are blocked from a feature a way to bind their account.
     */
    private void showBindDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(R.string.wgstring_guest_permission_not_allow)
                .setPositiveButton(R.string.wgstring_account_bind, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Two replace broadcasts go out in order, account info first and then the
                        // bind choice; the receiver handling them decides whether the first one
                        // remains beneath the second.
                        replaceFragment(AccountInfoFragment.class);
                        replaceFragment(BindChoiceFragment.class);
                    }
                });

        DialogHelper.showDialog(builder);
    }


}
