/*
 * Exercises the floating ball and its menu through helpers inherited from OverlayTestBase. Each
 * test adds or clicks the ball, opens a menu item, then checks the page shown, the ball window's
 * visibility, the dialog text or the messages sent to Unity. Touch and key input go straight to
 * the views and the activity, followed by idle() so posted main-looper work runs before the next
 * assertion. While a menu page is open the ball window is expected to be GONE. Before a test opens
 * a second menu item, it calls clearFragmentsQuickly on sdk.
 */
package com.obmevio.android;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.obmevio.android.api.services.ServiceManager;
import com.obmevio.android.auth.signin.LoginType;
import com.obmevio.android.home.WidgetListFragment;
import com.obmevio.android.home.account.AccountInfoFragment;
import com.obmevio.android.home.bind.BindChoiceFragment;
import com.obmevio.unity.ObmeVio;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WidgetMenuTest extends OverlayTestBase {

    @Test
    public void addWidgetShowsBallHalfHidesAtEdgeAndRemoveHides() throws Exception {
        ObmeVio.SetHalfEnable("True");
        // AddWidget takes its options as JSON: a ratio, the ball's gravity and the trash-can's
        // gravity.
        ObmeVio.AddWidget("{\"ratio\":10,\"gravity\":\"left_top\",\"trashGravity\":\"top\"}");
        assertEquals(View.VISIBLE, ballWindow().getVisibility());
        // Moves the main looper's clock 2100 ms ahead without real waiting, so delayed work that
        // AddWidget posted within that span runs; the ball is then expected to carry an animation.
        shadowOf(Looper.getMainLooper()).idleFor(2100, TimeUnit.MILLISECONDS);
        assertTrue(ball().getAnimation() != null);
        ObmeVio.RemoveWidget("");
        assertEquals(View.GONE, ballWindow().getVisibility());
    }

    @Test
    public void ballDroppedOnTheTrashAndShownAgainStaysOnAPress() throws Exception {
        sdk.addWidget("left_center");
        idle();
        // Each array gets a {x, y} screen position, and the drag offset is trash minus ball.
        // Example: a ball at (0, 300) and a trash at (200, 0) give dx 200 and dy -300. The touch
        // then goes to (210, -290) in the ball's frame, which is screen (210, 10), 10 px inside
        // the trash's corner.
        int[] ball = new int[2], trash = new int[2];
        ball().getLocationOnScreen(ball);
        overlayView(R.id.imageview_trash).getLocationOnScreen(trash);
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        for (int action : new int[]{MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            touch(action, trash[0] - ball[0], trash[1] - ball[1]);   // dragged onto the trash-can
        }
        assertEquals(View.GONE, ballWindow().getVisibility());
        // A ball that the trash hid must come back with addWidget, and a press without movement
        // must not remove it again.
        sdk.addWidget("left_center");
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        Thread.sleep(600);                      // held, not dragged
        touch(MotionEvent.ACTION_UP, 0, 0);
        assertEquals(View.VISIBLE, ballWindow().getVisibility());
    }

    /**
     * Builds an event at (10 + dx, 10 + dy) in the ball's own coordinates and dispatches it
     * directly to the ball view, then idles; an offset of 0, 0 touches 10 px in from the ball's
     * corner.
     */
    private void touch(int action, int dx, int dy) {
        ball().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10 + dx, 10 + dy, 0));
        idle();
    }

    @Test
    public void menuShowsOnlyItemsTheSettingsEnable() throws Exception {
        // Eight menu flags for game g1, with 1 only at indexes 0 and 7; the pager is later
        // expected to hold exactly 2 pages, one per 1.
        server.settings("g1").put("menu", new int[]{1, 0, 0, 0, 0, 0, 0, 1});
        ObmeVio.Init("{\"wggc\":\"g1\",\"wggs\":\"s1\"}");
        sdk = WGSDK.get();
        // The ball is clicked only once isEnable(1) reads false, which matches the 0 at index 1,
        // so the menu is built from these settings.
        waitFor(() -> !sdk.isEnable(1));
        ball().performClick();
        idle();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void backClosesPageByPageThenBringsBallBack() throws Exception {
        loginMember("back1");
        sdk.addWidget("left_center");
        openMenuItem(R.string.wgstring_account_info);
        assertTrue(page() instanceof AccountInfoFragment);
        assertEquals(View.GONE, ballWindow().getVisibility());
        pressBack();
        assertTrue(page() instanceof WidgetListFragment);
        // The second back closes the menu itself: the container view is gone and the ball shows
        // again.
        pressBack();
        assertNull(activity.findViewById(R.id.container));
        assertEquals(View.VISIBLE, ballWindow().getVisibility());
    }

    /**
     * Sends a back key down and then up through the activity's key dispatch, as a hardware key
     * arrives, and idles so the page change has run before the caller checks it.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void notLoggedInAndGuestAreStopped() throws Exception {
        openMenuItem(R.string.wgstring_account_info);
        assertEquals(activity.getString(R.string.wgstring_not_login), dialogMessage());
        // A guest login passes the login check, but pay details then refuses guests with its own
        // message.
        sdk.getUserContext().saveLogin(LoginType.Guest, "G-gate", "p-gate");
        openMenuItem(R.string.wgstring_pay_details);
        assertEquals(activity.getString(R.string.wgstring_guest_permission_not_allow), dialogMessage());
    }

    @Test
    public void accountInfoShowsTheLoggedInAccount() throws Exception {
        loginMember("info1");
        openMenuItem(R.string.wgstring_account_info);
        assertEquals(activity.getString(R.string.wgstring_account_type) + "：ObmeVio", text(R.id.textview_account_type));
        assertEquals("ID：info1", text(R.id.textview_id));
        // For a member, button_bind is INVISIBLE and keeps its layout space; a guest's page is
        // instead expected to hide button_member.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_bind).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_member).getVisibility());
    }

    @Test
    public void guestAccountInfoOffersBind() throws Exception {
        sdk.getUserContext().saveLogin(LoginType.Guest, "G-info", "p-info");
        openMenuItem(R.string.wgstring_account_info);
        assertEquals(View.GONE, activity.findViewById(R.id.button_member).getVisibility());
        tap(R.id.button_bind);
        idle();
        assertTrue(page() instanceof BindChoiceFragment);
    }

    @Test
    public void paymentListShowsRecordsOrEmptyView() throws Exception {
        loginMember("pay1");
        // Records a payment of 30 for pay1 through the payment service, with execute() blocking,
        // so the list has one record when it opens.
        ServiceManager.getInstance().getPaymentService().payGoogle("", "101", "Hero", "",
                "{\"orderId\":\"GPA.1\",\"productId\":\"gem\",\"price\":\"30\"}", "sig").execute();
        openMenuItem(R.string.wgstring_pay_details);
        final RecyclerView list = activity.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.textview_empty).getVisibility());

        list.setAdapter(list.getAdapter());   // set again: one observer, no error
        assertEquals(View.GONE, activity.findViewById(R.id.textview_empty).getVisibility());

        // pay2 has no payments, so the reopened list should show the empty view.
        loginMember("pay2");
        sdk.clearFragmentsQuickly();
        openMenuItem(R.string.wgstring_pay_details);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textview_empty).getVisibility());
    }

    @Test
    public void giftSendsCodeToUnityAndShowsResult() throws Exception {
        loginMember("gift1");
        openMenuItem(R.string.wgstring_gift_exchange);
        assertEquals(activity.getString(R.string.wgstring_empty_role_name), dialogMessage());
        sdk.setRoleInfo("101", "r1", "Hero");
        ObmeVio.SetGiftClickCallback("g-cb");
        sdk.clearFragmentsQuickly();
        openMenuItem(R.string.wgstring_gift_exchange);
        assertEquals("Role: Hero", text(R.id.textview_role_name));
        type(R.id.edittext_input, "CODE42");
        tap(R.id.button_submit);
        // The typed code is expected in the payload sent to OnWGSDKGiftCallback; SetGiftResult's
        // text then appears verbatim in a dialog.
        assertTrue(unity("OnWGSDKGiftCallback").contains("CODE42"));
        ObmeVio.SetGiftResult("Gift sent to Hero");
        idle();
        assertEquals("Gift sent to Hero", dialogMessage());
    }

    @Test
    public void cafeHomeAndShareTellUnity() throws Exception {
        ObmeVio.SetCafeClickListener("cafe-cb");
        openMenuItem(R.string.wgstring_cafe);
        assertTrue(unity("OnWGSDKSimpleCallback").contains("cafe-cb"));
        ObmeVio.SetShareClickCallback("share-cb");
        sdk.clearFragmentsQuickly();
        openMenuItem(R.string.wgstring_share_facebook);
        assertTrue(unity("OnWGSDKSimpleCallback").contains("share-cb"));
        ObmeVio.SetHomeClickListener("home-cb");
        // clickHome tells Unity through the home listener and also closes the menu, so the
        // container is gone afterwards.
        sdk.clickHome();
        assertTrue(unity("OnWGSDKSimpleCallback").contains("home-cb"));
        assertNull(activity.findViewById(R.id.container));
    }

    @Test
    public void activityListShowsItsRows() throws Exception {
        openMenuItem(R.string.wgstring_activity);
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }
}
