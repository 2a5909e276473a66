/*
 * Robolectric tests that drive the login flow end to end against a local PlatformServer. Each test
 * opens the login the way Unity does: ObmeVio.Login starts the relay activity, which starts
 * WGLoginActivity. The tests then tap views, play the sign-in screens that the login screen
 * starts, and check the Unity message, the account store and the logged requests. setUp resets the
 * state each test needs, while the server runs once per class. The helpers idle the main looper so
 * that posted work and network callbacks are delivered.
 */
package com.obmevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.OnRequestListener;
import com.obmevio.android.api.services.ServiceManager;
import com.obmevio.android.auth.signin.AccountStore;
import com.obmevio.android.auth.signin.LoginType;
import com.obmevio.android.utility.StringUtils;
import com.obmevio.unity.ObmeVio;
import com.obmevio.unity.WGUnityLoginActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import platformserver.PlatformServer;

/** Login routed through Unity, Logout, the game's own guest click, WGSDK.login, and LoginPresenter's rules. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Shared by all tests; started once before the class and stopped after it.
     */
    private static PlatformServer server;
    private Activity unity, relay, login;
    private Intent loginRequest;
    /**
     * Request log texts collected by the listener set in setUp; sent() searches them.
     */
    private final List<String> requests = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        // Port 0 lets the system pick a free port, and baseUrl reports where the server listens.
        server = PlatformServer.start(0);
        // Set before any Init call, so the SDK talks to this server.
        System.setProperty("obmevio.server", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // UnityPlayer.messages is static, so it is cleared to keep earlier tests' messages out of
        // the assertions.
        UnityPlayer.messages.clear();
        server.settings("g1").put("policy_version", 1);
        // Server-side logging must be on for the OnRequestListener below to receive the request
        // texts.
        server.settings("g1").put("log", true);
        // Init loads the server settings asynchronously, so the test waits until policy version 1
        // has arrived.
        ObmeVio.Init("{\"wggc\":\"g1\",\"wggs\":\"s1\",\"webClientId\":\"web1\",\"channelId\":\"line1\"}");
        await(() -> WGSDK.get().getPolicyVersion() == 1);
        // Records every request text so a test can check the form fields that were sent.
        WGSDK.get().setOnRequestListener(new OnRequestListener() {
            @Override
            public void onRequest(String message) {
                requests.add(message);
            }

            @Override
            public void onResponse(String message) {
            }
        });
        // A stored agreement and a shown bulletin let the login open past those steps.
        // policyCancelThenAgree clears the timestamp to reach the policy step again.
        store().saveAgreeTimestamp("2024-01-01 00:00:00");
        store().recordBulletinShown();
    }

    @Test
    public void accountAndPasswordWrongThenRight() throws Exception {
        // The account is registered directly through the API, with the password as its MD5 hex.
        ServiceManager.getInstance().getApiService().registerPlatform("member01", StringUtils.md5("secret1"), "").execute();
        startLogin();
        tap(R.id.view_obmevio_login);
        manualLogin("member01", "wrong99");
        // A wrong password shows this dialog and keeps the login screen open for another try.
        await(() -> "Wrong account or password.".equals(dialogMessage()));
        assertFalse(login.isFinishing());
        manualLogin("member01", "secret1");
        JSONObject result = result();
        assertEquals("ObmeVio", result.getString("type"));
        assertFalse(result.getString("uid").isEmpty());
        assertFalse(result.getString("accessToken").isEmpty());
        // Only one Unity message was sent, so the failed attempt sent nothing to Unity.
        assertEquals(1, UnityPlayer.messages.size());
    }

    @Test
    public void registerThenLogin() throws Exception {
        startLogin();
        tap(R.id.view_obmevio_login);
        tap(R.id.textview_register_account);
        type(R.id.edittext_account, "newbie01");
        type(R.id.edittext_password, "secret1");
        type(R.id.edittext_email, "n@example.com");
        ((CheckBox) login.findViewById(R.id.checkbox_register)).setChecked(true);
        tap(R.id.button_submit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject result = result();
        // A freshly registered account is reported as a first login and stored as the current
        // account.
        assertTrue(result.getBoolean("firstLogin"));
        assertEquals("newbie01", store().getAccount());
        // The body is form encoded, so the '@' of the e-mail is sent as %40.
        assertTrue(sent("platform/register").contains("wg_email=n%40example.com"));
    }

    @Test
    public void guestByPlayGamesThenCachedWithin8Hours() throws Exception {
        startLogin();
        tap(R.id.textview_guest_login);
        signIn(R.id.gms_signin_email, "g@example.com", R.id.gms_signin_continue);
        JSONObject first = result();
        assertEquals("Guest", first.getString("type"));

        // frozen on the server: only the cache can still answer this guest
        ServiceManager.getInstance().getGuestService().freezeGuest(first.getString("uid"), "x").execute();
        // Logging out makes the second guest tap go through Play Games sign-in again.
        ObmeVio.Logout("");
        startLogin();
        tap(R.id.textview_guest_login);
        signIn(R.id.gms_signin_email, "g@example.com", R.id.gms_signin_continue);
        JSONObject cached = result();
        // The same uid comes back even though the server froze the guest, so the answer came from
        // the cached guest login.
        assertEquals(first.getString("uid"), cached.getString("uid"));
        assertTrue(cached.getBoolean("existThisGame"));
    }

    @Test
    public void deletedGuestError1159MarksTheGuestDeleted() throws Exception {
        // Signs in to Play Games outside the login screen to learn the player id that the guest
        // login will see.
        Intent signedIn = shadowOf(runScreen(GoogleSignIn.getClient(unity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).getSignInIntent(),
                R.id.gms_signin_email, "d@example.com", R.id.gms_signin_continue)).getResultIntent();
        String playerId = Games.getPlayersClient(unity, GoogleSignIn.getSignedInAccountFromIntent(signedIn).getResult())
                .getCurrentPlayer().getResult().getPlayerId();
        // A guest is registered for that player id and frozen beforehand, so the login's guest
        // lookup meets a deleted guest.
        ApiResponse guest = ServiceManager.getInstance().getGuestService()
                .registerGuest("google", "{\"playerId\":\"" + playerId + "\"}").execute();
        ServiceManager.getInstance().getGuestService().freezeGuest(guest.getData().getGuestId(), "x").execute();

        startLogin();
        tap(R.id.textview_guest_login);
        signIn(R.id.gms_signin_email, "d@example.com", R.id.gms_signin_continue);
        // The store's game-play record for the player id appears asynchronously and is marked
        // deleted.
        await(() -> store().getGamePlay(playerId) != null);
        assertTrue(store().getGamePlay(playerId).isDeleted());
        assertEquals(login.getString(R.string.wgstring_guest_deleted), dialogMessage());
        // No Unity message, because a deleted guest does not finish the login.
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void gameOwnGuestLoginAndSetGuestId() throws Exception {
        // With a game guest listener set under cb1, a guest tap closes the login screen and sends
        // Unity that callback id instead of starting a sign-in.
        ObmeVio.SetGuestLoginClickListener("cb1");
        startLogin();
        tap(R.id.textview_guest_login);
        assertTrue(login.isFinishing());
        assertEquals("{\"callbackId\":\"cb1\"}", UnityPlayer.messages.get(0)[2]);
        // SetGuestId stores a guest login with the given id as its account.
        ObmeVio.SetGuestId("guest-7");
        assertEquals(LoginType.Guest, store().getLoginType());
        assertEquals("guest-7", store().getAccount());
    }

    @Test
    public void googleCancelKeepsTheScreenThenSignIn() throws Exception {
        startLogin();
        tap(R.id.view_google_login);
        // Cancelling with an empty e-mail keeps the screen open without an error dialog, and a
        // later tap can still sign in.
        signIn(R.id.gms_signin_email, "", R.id.gms_signin_cancel);
        assertFalse(login.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        tap(R.id.view_google_login);
        signIn(R.id.gms_signin_email, "google@example.com", R.id.gms_signin_continue);
        assertEquals("Google", result().getString("type"));
        // After a Google login the stored display name is the e-mail.
        assertEquals("google@example.com", store().getDisplayName());
    }

    @Test
    public void facebook() throws Exception {
        startLogin();
        tap(R.id.view_fb_login);
        signIn(R.id.fb_login_name, "Fb User", R.id.fb_login_continue);
        assertEquals("Facebook", result().getString("type"));
    }

    @Test
    public void line() throws Exception {
        startLogin();
        tap(R.id.view_line_login);
        signIn(R.id.line_login_name, "Line User", R.id.line_login_continue);
        assertEquals("Line", result().getString("type"));
        assertEquals("Line User", store().getDisplayName());
        // The token that the LINE sign-in screen saved in line_stub must be sent as wg_unique_id;
        // the trailing '&' checks the whole value.
        String token = login.getSharedPreferences("line_stub", Context.MODE_PRIVATE).getString("access_token", "");
        assertTrue(sent("third-party/register").contains("wg_unique_id=" + token + "&"));
    }

    @Test
    public void lineCancelOnTheSavedAccountLetsItBeTappedAgain() throws Exception {
        // A saved LINE login shows on the quick login page, where tapping the picture starts LINE
        // sign-in.
        store().saveLogin(LoginType.Line, "U-line", "");
        startLogin();
        tap(R.id.imageview_user_picture);
        signIn(R.id.line_login_name, "", R.id.line_login_cancel);
        tap(R.id.imageview_user_picture);
        // After a cancel, a second tap starts a sign-in again.
        assertNotNull(shadowOf(login).getNextStartedActivityForResult());
    }

    @Test
    public void relayWithoutLoginParametersStillOpensLogin() {
        relay = Robolectric.buildActivity(WGUnityLoginActivity.class).setup().get();
        // Even without login parameters, the relay starts WGLoginActivity for a result.
        assertEquals(WGLoginActivity.class.getName(), shadowOf(relay).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void quickReLoginOfTheAccountGivenToWgsdkLogin() throws Exception {
        ServiceManager.getInstance().getApiService().registerPlatform("member02", StringUtils.md5("secret2"), "").execute();
        // WGSDK.login starts the login screen from the Unity activity with request code 5. The
        // quick login page then shows the given account.
        WGSDK.get().login("", 5, "member02", StringUtils.md5("secret2"));
        ShadowActivity.IntentForResult started = shadowOf(unity).getNextStartedActivityForResult();
        assertEquals(5, started.requestCode);
        login = Robolectric.buildActivity(WGLoginActivity.class, started.intent).setup().get();
        assertEquals("member02", ((TextView) login.findViewById(R.id.textview_name)).getText().toString());
        tap(R.id.imageview_user_picture);
        await(login::isFinishing);
        // Here the result intent carries the ApiResponse under "response"; this test never hands
        // it to the relay.
        ApiResponse response = shadowOf(login).getResultIntent().getParcelableExtra("response");
        assertEquals("ObmeVio", response.getData().getType());
    }

    @Test
    public void busyGuardIgnoresAGuestTapWhileLoggingIn() throws Exception {
        ServiceManager.getInstance().getApiService().registerPlatform("member03", StringUtils.md5("secret3"), "").execute();
        store().saveLogin(LoginType.ObmeVio, "member03", StringUtils.md5("secret3"));
        startLogin();
        // Both clicks happen without idling, so the guest tap arrives while the quick login is
        // still running.
        login.findViewById(R.id.imageview_user_picture).performClick();
        login.findViewById(R.id.textview_guest_login).performClick();
        // The guest tap started no sign-in screen, and the quick login still completes.
        assertNull(shadowOf(login).getNextStartedActivityForResult());
        assertEquals("ObmeVio", result().getString("type"));
    }

    @Test
    public void switchAccount() throws Exception {
        ServiceManager.getInstance().getApiService().registerPlatform("member04", StringUtils.md5("secret4"), "").execute();
        // The saved guest login is replaced by the account logged in through the form.
        store().saveLogin(LoginType.Guest, "old-guest", "");
        startLogin();
        tap(R.id.view_obmevio_login);
        manualLogin("member04", "secret4");
        assertEquals("ObmeVio", result().getString("type"));
        assertEquals("member04", store().getAccount());
    }

    @Test
    public void policyCancelThenAgree() throws Exception {
        // Clearing the agreement and raising the policy version to 2 make the login open on the
        // policy page.
        store().saveAgreeTimestamp("");
        server.settings("g1").put("policy_version", 2);
        // Init runs again so that the SDK loads version 2.
        ObmeVio.Init("{\"wggc\":\"g1\",\"wggs\":\"s1\"}");
        await(() -> WGSDK.get().getPolicyVersion() == 2);
        startLogin();
        tap(R.id.button_cancel);
        // Cancelling the policy finishes the login with error POLICY_CANCEL.
        assertEquals("POLICY_CANCEL", result().getString("error"));

        startLogin();
        // The confirm button is enabled asynchronously, so the test waits before ticking both
        // boxes.
        await(() -> login.findViewById(R.id.button_confirm).isEnabled());
        ((CheckBox) login.findViewById(R.id.checkbox_agreement)).setChecked(true);
        ((CheckBox) login.findViewById(R.id.checkbox_policy)).setChecked(true);
        tap(R.id.button_confirm);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Agreeing stores a timestamp and the policy version, and the screen moves on to the login
        // choices.
        assertFalse(store().getAgreeTimestamp().isEmpty());
        assertEquals(2, store().getAgreedPolicyVersion());
        assertTrue(login.findViewById(R.id.textview_guest_login).isShown());
    }

    @Test
    public void logoutThenQuickLoginPage() throws Exception {
        store().saveLogin(LoginType.ObmeVio, "member05", "x");
        ObmeVio.Logout("");
        // Logout sends OnWGSDKLogoutComplete to Unity and clears the stored login.
        assertEquals("OnWGSDKLogoutComplete", UnityPlayer.messages.get(0)[1]);
        assertFalse(store().isLoggedIn());
        startLogin();
        // Without a saved login, the quick login name view is absent and the guest choice shows.
        assertNull(login.findViewById(R.id.textview_name));
        assertTrue(login.findViewById(R.id.textview_guest_login).isShown());
    }

    private static AccountStore store() {
        // The same store that AuthFragment pages take from WGSDK in onAttach.
        return WGSDK.get().getUserContext();
    }

    private void startLogin() {
        ObmeVio.Login("{\"callbackId\":\"c1\"}");
        // ObmeVio.Login started the relay from the Unity activity. The relay starts
        // WGLoginActivity for a result, and that activity is built from the same intent.
        relay = Robolectric.buildActivity(WGUnityLoginActivity.class, shadowOf(unity).getNextStartedActivity()).setup().get();
        loginRequest = shadowOf(relay).getNextStartedActivityForResult().intent;
        login = Robolectric.buildActivity(WGLoginActivity.class, loginRequest).setup().get();
        // Reset so that dialogMessage sees only dialogs from this login.
        ShadowAlertDialog.reset();
        // Drains the activities started so far, so signIn takes the one that the next tap starts.
        while (shadowOf(login).getNextStartedActivityForResult() != null) {
            // only what the login screen starts from here on is looked at
        }
    }

    /** The logged request to the path, with its body. */
    private String sent(String path) {
        for (String request : requests) {
            // Returns the first matching request in send order; "" when there is none, so contains
            // checks fail.
            if (request.contains(path)) return request;
        }
        return "";
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // null when no dialog has been shown since the last reset.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private void manualLogin(String account, String password) {
        type(R.id.edittext_account, account);
        type(R.id.edittext_password, password);
        tap(R.id.button_submit);
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private void tap(int id) {
        login.findViewById(id).performClick();
        // Idling runs the main-looper work that the click posted.
        idle();
    }

    /** Runs the sign-in screen the login screen started and hands its result back. */
    private void signIn(int field, String text, int button) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        ShadowActivity screen = shadowOf(runScreen(started.intent, field, text, button));
        // Delivers the screen's result to the login activity, as onActivityResult would.
        shadowOf(login).receiveResult(started.intent, screen.getResultCode(), screen.getResultIntent());
        idle();
    }

    /** Types into a stand-in screen and taps one button. */
    private static Activity runScreen(Intent intent, int field, String text, int button) throws Exception {
        // Builds the activity class named in the intent's component, with that intent.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        ((EditText) screen.findViewById(field)).setText(text);
        screen.findViewById(button).performClick();
        return screen;
    }

    /** Waits for the login screen to finish, hands its result to the relay, answers the Unity message. */
    private JSONObject result() throws Exception {
        // The login screen reports by finishing. Its result then goes to the relay, which sends
        // the Unity message.
        await(login::isFinishing);
        shadowOf(relay).receiveResult(loginRequest, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // The last message is the one for this login.
        String[] message = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertEquals("OnWGSDKLoginComplete", message[1]);
        JSONObject json = new JSONObject(message[2]);
        // c1 is the callback id that startLogin passes to ObmeVio.Login.
        assertEquals("c1", json.getString("callbackId"));
        return json;
    }

    private static void idle() {
        // The main looper is paused under Robolectric, so posted tasks run only when idle is
        // called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 250 times, 20 ms apart, about five seconds in all. Each round idles the
        // looper so callbacks from network threads run. The final assertion fails the test on
        // timeout.
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.call());
    }
}
