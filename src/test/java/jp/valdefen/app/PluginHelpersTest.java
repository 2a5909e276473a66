/*
 * Calls the static helpers that Unity uses on AppHelper, HttpHelper, both ShareHelper classes,
 * CheatAppsChecker and WebViewActivity, each against a StartActivity built fresh for the test.
 * Results are read back from the activities the app started, the latest dialog, the latest wake
 * lock, shared preferences and UnityPlayer.messages.
 */
package jp.valdefen.app;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.apache.http.client.utils.DateUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import jp.valdefen.Wait;
import platformserver.PlatformServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The plugin's helpers as Unity calls them, and the rules under AppHelper. */
@RunWith(RobolectricTestRunner.class)
public class PluginHelpersTest {
    private StartActivity activity;

    @Before
    public void start() {
        // Setting up StartActivity stores it as AppHelper.activity, which the static helpers below
        // act on.
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private Intent started() {
        // The next activity the app started, or null when none was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void screenLockModeAndInvitationMail() {
        AppHelper.setScreenLockMode("true");
        assertEquals("true", AppHelper.getScreenLockMode());
        // Mode true leaves the wake lock released, and mode false holds it.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        AppHelper.setScreenLockMode("false");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        AppHelper.ShowInvitationCodeView("Invite", "Your code", "ABC123");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, so the mail chooser has been started.
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent is a chooser whose EXTRA_INTENT holds the mail.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Join me in Valdefen", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("ABC123"));
    }

    @Test
    public void invitationDialogShowsAgainAfterBackKey() {
        AppHelper.ShowInvitationCodeView("Invite", "Your code", "ABC123");
        AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Back dismisses the first dialog; the second call must build a new one rather than reuse
        // it.
        first.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AppHelper.ShowInvitationCodeView("Invite", "Your code", "ABC123");
        AlertDialog second = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(first, second);
        // Dismisses the second dialog too, so none stays open.
        second.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void referrerPairWithBadEscapeIsSkipped() {
        activity.getSharedPreferences("jp.valdefen.config.Config", Context.MODE_PRIVATE).edit()
                .putString("REFERRER_AT_INSTALLED", "a=%zz&p=2&c=4100").commit();
        // The pair with a malformed percent escape does not stop the check: it still returns true
        // and opens the cnt_dpuzzle page for c=4100.
        assertTrue(AppHelper.CheckReferrerSendToAppBrowser());
        assertTrue(started().getDataString().contains("/cnt_dpuzzle.php?referrer="));
    }

    @Test
    public void referrerCodeInRangeOpensAffiliatePageOnce() {
        activity.getSharedPreferences("jp.valdefen.config.Config", Context.MODE_PRIVATE).edit()
                .putString("REFERRER_AT_INSTALLED", "a=1&p=2&c=6100").commit();
        assertTrue(AppHelper.CheckReferrerSendToAppBrowser());
        // The whole stored referrer is URL-encoded into the query, so a=1&p=2&c=6100 becomes
        // a%3D1%26p%3D2%26c%3D6100 on the cnt2 page.
        assertTrue(started().getDataString().endsWith("cnt2_dpuzzle.php?referrer=a%3D1%26p%3D2%26c%3D6100"));
        // A second call returns false, so the page opens only once.
        assertFalse(AppHelper.CheckReferrerSendToAppBrowser());
    }

    @Test
    public void installedToolSetsItsBitAndListEntry() {
        PackageInfo tool = new PackageInfo();
        tool.packageName = "com.cih.game_cih";
        tool.applicationInfo = new ApplicationInfo();
        tool.applicationInfo.packageName = tool.packageName;
        shadowOf(activity.getPackageManager()).installPackage(tool);
        // init runs after the install so that it can see the fake package.
        CheatAppsChecker.init(activity);
        int mask = CheatAppsChecker.checkRooted();
        // Masking to just the two tool bits checks that the installed tool's bit is set and the
        // other one is clear.
        assertEquals(CheatAppsChecker.MASK_HAS_GAMECIH, mask & (CheatAppsChecker.MASK_HAS_GAMECIH | CheatAppsChecker.MASK_HAS_MEMSPECTOR));
        // Detected names are kept as a comma-terminated list.
        assertTrue(CheatAppsChecker.getDetectedList().contains("GameCIH,"));
    }

    @Test
    public void dailyCheckerStoresServerDate() throws Exception {
        PlatformServer server = PlatformServer.start(0);
        // Points the helper at the local server; the property is cleared in finally so later tests
        // are not affected.
        System.setProperty("obmevio.server", server.baseUrl());
        try {
            // Truncated to whole seconds because an HTTP date has second resolution, so 12345 ms
            // becomes 12000.
            long before = System.currentTimeMillis() / 1000 * 1000;
            HttpHelper.runDailyPresentChecker();
            // Wait polls, idling the main looper, until the boot time is non-empty.
            Wait.until(() -> !AppHelper.getApplicationBootTime().isEmpty());
            long date = DateUtils.parseDate(AppHelper.getApplicationBootTime()).getTime();
            assertTrue(date >= before && date <= System.currentTimeMillis());
        } finally {
            System.clearProperty("obmevio.server");
            server.stop();
        }
    }

    @Test
    public void bothShareHelpersStartChooser() {
        ShareHelper.share("Play", "http://u.example/", null);
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        // The static helper joins title and URL with a tab.
        assertEquals("Play\thttp://u.example/", send.getStringExtra(Intent.EXTRA_TEXT));

        new jp.valdefen.share.ShareHelper().share(activity, "Play", "http://u.example/", "/sdcard/a.png");
        send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Play" + System.lineSeparator() + "http://u.example/"));
    }

    @Test
    public void shareWithEveryTargetExcludedStartsNothing() throws Exception {
        ComponentName messaging = new ComponentName("com.android.messaging", "com.android.messaging.ShareActivity");
        // Registers one activity that accepts ACTION_SEND of any type, whose package is then
        // excluded, leaving no target.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(messaging);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("*/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(messaging, send);
        jp.valdefen.share.ShareHelper share = new jp.valdefen.share.ShareHelper();
        share.addExcludePackage("com.android.messaging");
        share.share(activity, "Play", "http://u.example/", null);
        // With every target excluded nothing is started, not even an empty chooser.
        assertNull(started());
    }

    /** A WebViewActivity started for this url and cookie. */
    private WebViewActivity startWebView(String url, String cookie) {
        // Extras the activity reads: the url to load, the cookie, and the Unity game object that
        // receives JS calls.
        Intent intent = new Intent(activity, WebViewActivity.class).putExtra("url", url)
                .putExtra("cookie", cookie).putExtra("gameobject", "WebViewObject");
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void webViewTakesUrlWithOnlySchemeAndHost() {
        // mWebView is private, so it is read by reflection.
        WebView view = ReflectionHelpers.getField(startWebView("http://game.example", "sid=1"), "mWebView");
        // A URL with only scheme and host is loaded exactly as given, with no path added.
        assertEquals("http://game.example", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void webViewLoadsUrlAndJsCallReachesUnity() {
        WebViewActivity web = startWebView("http://game.example/news/1", "sid=1;lang=ja");
        WebView view = ReflectionHelpers.getField(web, "mWebView");
        assertEquals("http://game.example/news/1", shadowOf(view).getLastLoadedUrl());

        ((WebViewPluginInterface) shadowOf(view).getJavascriptInterface("Unity")).call("hello");
        // A JS call through the interface named Unity sends CallFromJS with its argument to the
        // game object from the intent.
        assertArrayEquals(new String[]{"WebViewObject", "CallFromJS", "hello"}, UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back sends closewindow to Unity and finishes the activity.
        assertEquals("closewindow", UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2]);
        assertTrue(web.isFinishing());
    }
}
