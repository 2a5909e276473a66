package com.obmevio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.obmevio.android.api.response.ResponseData;
import com.obmevio.android.api.services.ApiService;
import com.obmevio.android.api.services.ServiceManager;
import com.obmevio.android.auth.signin.AccountStore;
import com.obmevio.android.auth.signin.LoginType;
import com.obmevio.unity.ObmeVio;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import platformserver.PlatformServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up for the question, poll and record tests: server stand-in, Init, a member, menu taps. */
public final class OverlayRig {
    public static PlatformServer server;

    public static Activity boot() throws Exception {
        if (server == null) {
            server = PlatformServer.start(0);
            System.setProperty("obmevio.server", server.baseUrl());
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        ObmeVio.Init("{\"wggc\":\"g1\",\"wggs\":\"s1\",\"webClientId\":\"web\",\"channelId\":\"\",\"iapType\":0,\"publicKey\":\"\"}");
        settle(300);
        return activity;
    }

    /** Registers a member on the stand-in and keeps what a login keeps. */
    public static AccountStore loginMember(String user) throws Exception {
        ApiService api = ServiceManager.getInstance().getApiService();
        api.registerPlatform(user, "secret1", user + "@mail.example").execute();
        ResponseData data = api.loginPlatform(user, "secret1", "device", "").execute().getData();
        AccountStore account = WGSDK.get().getUserContext();
        account.saveLogin(LoginType.ObmeVio, user, "secret1");
        account.saveTokens(data.getAccessToken(), data.getRefreshToken(), data.getAccessTokenExpired());
        return account;
    }

    /** Taps the floating ball, pages the menu to the item titled titleRes and presses its button. */
    public static void openMenuItem(Activity activity, int titleRes) throws Exception {
        findWindowView(R.id.imageview_ball, false).performClick();
        settle(100);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        String title = activity.getString(titleRes);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            settle(50);
            for (int c = 0; c < pager.getChildCount(); c++) {
                View page = pager.getChildAt(c);
                if (Integer.valueOf(i).equals(page.findViewById(R.id.imageview_icon).getTag())
                        && title.equals(((TextView) page.findViewById(R.id.textview_title)).getText().toString())) {
                    activity.findViewById(R.id.button_submit).performClick();
                    settle(100);
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The view with this id in an overlay window; timerBall picks the recording ball. */
    public static View findWindowView(int id, boolean timerBall) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.findViewById(id) != null && (root.findViewById(R.id.textview_timer) != null) == timerBall) {
                return root.findViewById(id);
            }
        }
        return null;
    }

    public static String lastMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    public static void until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            settle(20);
        }
    }

    /** Lets the main looper and the server calls run for a while. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
