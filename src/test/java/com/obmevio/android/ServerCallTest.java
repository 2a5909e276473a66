/*
 * Checks the SDK's server-call layer through ObmeVio and WGSDK against a PlatformServer started
 * fresh for each test on port 0. setUp points the SDK at it through the "obmevio.server" property,
 * gives UnityPlayer a new Activity and clears its messages; tearDown stops the server and clears
 * the property. Each test runs init with a chosen secret, optionally logs in a member, triggers
 * calls, and polls with await. Results are read from the last Unity message, from the results list
 * fed by recorder, or from listener and callback lists.
 */
package com.obmevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.util.Pair;

import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.response.PaymentResponse;
import com.obmevio.android.api.response.ResponseData;
import com.obmevio.android.api.services.ApiService;
import com.obmevio.android.api.services.OnRequestListener;
import com.obmevio.android.api.services.ServiceManager;
import com.obmevio.android.auth.signin.AccountStore;
import com.obmevio.android.auth.signin.LoginType;
import com.obmevio.android.event.EventCallback;
import com.obmevio.android.event.EventError;
import com.obmevio.unity.ObmeVio;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import platformserver.PlatformServer;

/**
 * The server-call layer (settings, events, request cache, timer, request log, server codes)
 * driven through ObmeVio and WGSDK against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallTest {
    /**
     * Per test; the restart test replaces it, so tearDown stops whichever server is current.
     */
    private PlatformServer server;
    /**
     * Holds String.valueOf of each EventError, so "null" records a callback with no error.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        server = PlatformServer.start(0);
        System.setProperty("obmevio.server", server.baseUrl());
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("obmevio.server");
    }

    private static void init(String secret) throws Exception {
        // Only the secret varies between tests; the game code is always g1 and iapType 0.
        ObmeVio.Init("{\"wggc\":\"g1\",\"wggs\":\"" + secret + "\",\"iapType\":0}");
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 250 rounds of sleeping 20 ms and then idling the main looper, about five seconds,
        // before the final assertion.
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /** Registers and logs in a member through the SDK's own API, as the login screen would. */
    private static void loginMember(String name) throws Exception {
        ApiService api = ServiceManager.getInstance().getApiService();
        // The register result is not checked, and the password is the plain "pw" for every name.
        api.registerPlatform(name, "pw", "").execute();
        ResponseData data = api.loginPlatform(name, "pw", "", "").execute().getData();
        AccountStore store = WGSDK.get().getUserContext();
        store.saveLogin(LoginType.ObmeVio, name, "pw");
        store.saveTokens(data.getAccessToken(), data.getRefreshToken(), data.getAccessTokenExpired());
    }

    private String lastUnityMessage() {
        // Returns "" when no message has arrived yet, so contains checks read false instead of
        // throwing.
        return UnityPlayer.messages.isEmpty() ? "" : UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2];
    }

    private EventCallback recorder() {
        return new EventCallback() {
            @Override
            public void onEventResponse(EventError error) {
                results.add(String.valueOf(error));
            }
        };
    }

    @Test
    public void initLoadsTheGameSettings() throws Exception {
        server.settings("g1").put("policy_version", 7);
        // Flags {1, 0} leave entry 1 off; the policy version of 7 is what await waits on as the
        // sign that the settings have loaded.
        server.settings("g1").put("menu", new int[]{1, 0});
        init("s1");
        await(() -> WGSDK.get().getPolicyVersion() == 7);
        assertFalse(WGSDK.get().isEnable(1));
        assertEquals("https://sdk.gameplatform.example/share/g1.html", WGSDK.get().getFacebookShareUrl());
    }

    @Test
    public void logEventReportsALevelUp() throws Exception {
        init("s1");
        loginMember("member1");
        ObmeVio.LogEvent("{\"modelName\":\"WGSDKLevelUpEvent\",\"serverCode\":\"101\",\"value\":\"5\"}", "cb1");
        // The callback id "cb1" appears in the Unity message once the event's answer returns;
        // "error" must be absent from it.
        await(() -> lastUnityMessage().contains("cb1"));
        assertFalse(lastUnityMessage().contains("error"));
    }

    // a pay request kept while the server is unreachable is resent after a restart and dropped
    @Test
    public void cachedPayRequestIsResentAfterRestart() throws Exception {
        init("s1");
        loginMember("payer");
        int port = Integer.parseInt(server.baseUrl().replaceAll(".*:", ""));
        server.stop();
        String purchase = "{\"orderId\":\"GPA.1\",\"productId\":\"gem\"}";
        // The purchase JSON is quoted as a string value inside the event JSON.
        ObmeVio.LogEvent("{\"modelName\":\"WGSDKPayEvent\",\"serverCode\":\"101\",\"purchaseData\":"
                + org.json.JSONObject.quote(purchase) + ",\"signature\":\"sig\"}", "pay");
        // The "pay" callback still reaches Unity while the server is down, and the request must
        // then be held in the purchase cache.
        await(() -> lastUnityMessage().contains("\"callbackId\":\"pay\""));
        assertTrue(ObmeVio.HasPurchaseCache());

        server = PlatformServer.start(port);
        init("s1");
        loginMember("payer");
        // The cache survives a second Init and login; only loadCache sends it, and it is cleared
        // once the restarted server has taken it.
        assertTrue(ObmeVio.HasPurchaseCache());
        WGSDK.get().loadCache();
        await(() -> !ObmeVio.HasPurchaseCache());
        PaymentResponse list = ServiceManager.getInstance().getApiService().getPaymentList("", "101").execute();
        // The resent order is now listed by the server under server code 101.
        assertEquals("GPA.1", list.getData().get(0).getOrderPayId());
    }

    // fires once a day, only for registered users
    @Test
    public void loginContinueTimerFiresOnceADayForMembers() throws Exception {
        init("s1");
        WGSDK sdk = WGSDK.get();
        sdk.setLoginContinue(3);
        sdk.setRoleInfo("101", "r1", "hero");
        sdk.setLoginContinueCallback(recorder());
        sdk.setGuestId("G-timer");
        sdk.startLoginContinueTimer();
        // idleFor advances the main looper's clock by four seconds, running every delayed post due
        // by then; with only a guest id set, nothing is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(results.isEmpty());

        loginMember("daily");
        sdk.startLoginContinueTimer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // After a member login the timer reports once with no error and marks today as done.
        await(() -> results.size() == 1);
        assertEquals("null", results.get(0));
        assertFalse(sdk.getUserContext().needsLoginContinueToday());

        sdk.startLoginContinueTimer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The sleep and idle give any stray background answer time to post before the count is
        // checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
    }

    // "skip" requests go out unsigned
    @Test
    public void requestLogShowsSignedAndUnsignedRequests() throws Exception {
        // Logging must be on for the request listener to be used, so await waits until isEnableLog
        // reads true.
        server.settings("g1").put("log", true);
        init("s1");
        await(() -> WGSDK.get().isEnableLog());
        final List<String> requests = new ArrayList<>();
        WGSDK.get().setOnRequestListener(new OnRequestListener() {
            @Override
            public void onRequest(String message) {
                requests.add(message);
            }

            @Override
            public void onResponse(String message) {
                requests.add(message);
            }
        });
        ServiceManager.getInstance().getCdnService().getPopupNews("g1").execute();
        ServiceManager.getInstance().getApiService().loginPlatform("nobody", "pw", "", "").execute();
        // Both calls report a request and a response, in order, so two calls give four entries.
        await(() -> requests.size() == 4);
        // The CDN call carries no wg_sig, while the API login carries a signature and the
        // username.
        assertTrue(requests.get(0).contains("popup/g1/news.txt") && !requests.get(0).contains("wg_sig"));
        assertTrue(requests.get(1).startsWith("Response 200"));
        assertTrue(requests.get(2).contains("wg_sig=") && requests.get(2).contains("wg_username=nobody"));
        // An unknown member's login comes back with error_code 1102.
        assertTrue(requests.get(3).contains("\"error_code\":1102"));
    }

    // the multi-role mapping is asked once and then answered from the cache
    @Test
    public void toServerCodeCachesTheMultiRoleMapping() throws Exception {
        server.settings("g1").put("multi_role", true);
        init("s1");
        await(() -> WGSDK.get().getFacebookShareUrl() != null);
        loginMember("roles");
        final List<String> codes = new ArrayList<>();
        ApiCallback<String> callback = new ApiCallback<String>() {
            @Override
            public void onSuccess(String response) {
                codes.add(response);
            }

            @Override
            public void onFailed(EventError error) {
                codes.add(error.toString());
            }
        };
        WGSDK.get().toServerCode("1", "r1", callback);
        await(() -> codes.size() == 1);
        assertEquals("101", codes.get(0));
        // The answer is stored under the pair (server id, role id).
        assertEquals("101", WGSDK.get().getUserContext().getRoleIdMap().get(new Pair<>("1", "r1")));

        WGSDK.get().toServerCode("1", "r1", callback);
        // Checked with no await, so the second answer comes from the stored map during the call
        // itself.
        assertEquals("101", codes.get(1));
    }

    // signature rule: the game secret is part of every signature
    @Test
    public void aWrongSecretIsRefused() throws Exception {
        init("not-the-secret");
        // A guest id is set so the event has a user to send for; the wrong secret makes the server
        // answer errCode 1001.
        WGSDK.get().setGuestId("G-sig");
        ObmeVio.LogEvent("{\"modelName\":\"WGSDKSetRoleEvent\",\"serverCode\":\"101\",\"roleName\":\"r\"}", "sig");
        await(() -> lastUnityMessage().contains("sig"));
        assertTrue(lastUnityMessage().contains("\"errCode\":1001"));
    }

    // an expired access token is refreshed before the call goes out
    @Test
    public void anExpiredTokenIsRefreshedFirst() throws Exception {
        init("s1");
        loginMember("expired");
        AccountStore store = WGSDK.get().getUserContext();
        String oldToken = store.getAccessToken();
        // An expiry of -10 marks the token expired, so logEvent must refresh it before sending.
        store.saveTokens(oldToken, store.getRefreshToken(), -10);
        WGSDK.get().logEvent(new com.obmevio.android.event.LevelUpEvent("101", "6"), recorder());
        await(() -> results.size() == 1);
        assertEquals("null", results.get(0));
        assertNotEquals(oldToken, store.getAccessToken());
        assertFalse(store.isAccessTokenExpired());
    }

    // an error answer reaches onFailed with its code
    @Test
    public void anErrorAnswerReachesOnFailedWithItsCode() throws Exception {
        init("s1");
        final List<EventError> errors = new ArrayList<>();
        // enqueue delivers the same 1102 answer to onFailed as an EventError carrying that code.
        ServiceManager.getInstance().getApiService().loginPlatform("nobody", "pw", "", "")
                .enqueue(new ApiCallback<ApiResponse>() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                    }

                    @Override
                    public void onFailed(EventError error) {
                        errors.add(error);
                    }
                });
        await(() -> errors.size() == 1);
        assertEquals(1102, errors.get(0).getErrorCode());
    }
}
