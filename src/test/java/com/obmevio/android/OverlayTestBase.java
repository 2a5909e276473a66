/*
 * Boots the SDK through ObmeVio.Init for Robolectric tests that drive the overlay ball and menu.
 * Before each test, boot points the SDK at a local PlatformServer through the "obmevio.server"
 * system property and turns on all eight menu entries and logging for game g1. It then shows an
 * Activity, hands it to UnityPlayer, runs Init and waits for the game settings. The helpers below
 * pump the main looper, find views in the windows the window manager holds, step through the menu
 * pager, and read dialogs and Unity messages.
 */
package com.obmevio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.obmevio.android.api.response.ResponseData;
import com.obmevio.android.api.services.OnRequestListener;
import com.obmevio.android.api.services.ServiceManager;
import com.obmevio.android.auth.signin.LoginType;
import com.obmevio.android.utility.StringUtils;
import com.obmevio.unity.ObmeVio;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import platformserver.PlatformServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Boots the SDK through ObmeVio.Init against the server stand-in; taps the ball and menu. */
@RunWith(RobolectricTestRunner.class)
public abstract class OverlayTestBase {
    /**
     * Static and started by the first boot only; nothing here stops it, so every test in the JVM
     * shares one server.
     */
    protected static PlatformServer server;
    protected Activity activity;
    protected WGSDK sdk;
    /** The requests sent since boot, each with its body. */
    protected final List<String> requests = new ArrayList<>();

    @Before
    public void boot() throws Exception {
        if (server == null) server = PlatformServer.start(0);
        System.setProperty("obmevio.server", server.baseUrl());
        // All eight menu flags are 1, so openMenuItem can find any page; settings are rewritten on
        // each boot because the server outlives the test.
        server.settings("g1").put("menu", new int[]{1, 1, 1, 1, 1, 1, 1, 1});
        server.settings("g1").put("log", true);
        activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        UnityPlayer.currentActivity = activity;
        // Cleared before Init so unity() sees only messages sent since this boot.
        UnityPlayer.messages.clear();
        ObmeVio.Init("{\"wggc\":\"g1\",\"wggs\":\"s1\"}");
        sdk = WGSDK.get();
        // A non-null share URL is the sign that Init's settings answer has been applied.
        waitFor(() -> sdk.getFacebookShareUrl() != null);
        // Installed only after the settings wait, so calls made during Init before this point are
        // not in requests.
        sdk.setOnRequestListener(new OnRequestListener() {
            @Override
            public void onRequest(String message) {
                requests.add(message);
            }

            @Override
            public void onResponse(String message) {
            }
        });
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds, then
        // fails with "timed out" if the condition still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Lets the main looper and the server calls run for a while. */
    protected static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // do-while gives at least one idle and sleep even for millis of 0; the final idle runs
        // whatever background calls posted during the last sleep.
        do {
            idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String loginMember(String user) throws Exception {
        // The register result is not checked; login then uses the same md5("pw" + user) password,
        // and the tokens and login are stored in the user context as a login screen would.
        ServiceManager.getInstance().getApiService().registerPlatform(user, StringUtils.md5("pw" + user), "").execute();
        ResponseData data = ServiceManager.getInstance().getApiService()
                .loginPlatform(user, StringUtils.md5("pw" + user), "test", "").execute().getData();
        sdk.getUserContext().saveTokens(data.getAccessToken(), data.getRefreshToken(), data.getAccessTokenExpired());
        sdk.getUserContext().saveLogin(LoginType.ObmeVio, user, StringUtils.md5("pw" + user));
        return data.getPlatformUid();
    }

    /** The ball of the latest Init (a released controller leaves its hidden window behind). */
    protected View ball() {
        return overlayView(R.id.imageview_ball);
    }

    /** The view with this id in the latest window that has one. */
    protected View overlayView(int id) {
        View view = null;
        // Windows are visited in the order the shadow window manager lists them, and each match
        // overwrites the last, so the last window holding the id wins.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            View found = v.findViewById(id);
            if (found != null) view = found;
        }
        return view;
    }

    protected View ballWindow() {
        return (View) ball().getParent();
    }

    /** A tap on the ball, a swipe to the page titled titleRes, a tap on its button. */
    protected void openMenuItem(int titleRes) {
        // The ball tap opens the menu; each page index is then selected without animation and
        // idled so its page view exists.
        ball().performClick();
        idle();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        String title = activity.getString(titleRes);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            idle();
            for (int c = 0; c < pager.getChildCount(); c++) {
                View page = pager.getChildAt(c);
                // The pager holds more than one page as children, so the icon tag must equal the
                // index as well as the title matching, e.g. page 2 matches only a child whose icon
                // tag is 2.
                if (Integer.valueOf(i).equals(page.findViewById(R.id.imageview_icon).getTag())
                        && title.equals(((TextView) page.findViewById(R.id.textview_title)).getText().toString())) {
                    tap(R.id.button_submit);
                    return;
                }
            }
        }
        // Reached when no page index yields a matching title.
        throw new AssertionError("no menu item " + title);
    }

    protected void tap(int id) {
        // Idles after the click so the handlers the click posts have run before the caller checks
        // the screen.
        activity.findViewById(id).performClick();
        idle();
    }

    protected void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected Fragment page() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    protected String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown; a null message becomes the text "null".
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The last message Unity got for method, or null. */
    protected String unity(String method) {
        String last = null;
        // Each entry holds the method at index 1 and the payload at index 2; later entries
        // overwrite earlier ones, so the last one wins.
        for (String[] m : UnityPlayer.messages) {
            if (m[1].equals(method)) last = m[2];
        }
        return last;
    }
}
