/*
 * Covers binding a guest or a third-party login to an account name from the account info page. The
 * path is the bind choice, the old or new account form and submit. Checks then cover the
 * AccountStore, the Unity bind message and the dialog. bindStateMachine instead steps
 * BindRequest's states directly, without the UI.
 */
package com.obmevio.android.home.bind;

import com.obmevio.android.OverlayTestBase;
import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.api.response.ResponseData;
import com.obmevio.android.api.services.ServiceManager;
import com.obmevio.android.auth.GuestIdCallback;
import com.obmevio.android.auth.GuestLoginClickListener;
import com.obmevio.android.auth.signin.AccountStore;
import com.obmevio.android.auth.signin.LoginType;
import com.obmevio.android.utility.StringUtils;
import com.obmevio.unity.ObmeVio;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BindTest extends OverlayTestBase {

    /**
     * Saves a guest login whose game-play id is "player-" plus the guest id, then taps account
     * info, bind and the chosen button.
     */
    private void openBind(String guestId, int choice) {
        sdk.getUserContext().saveLogin(LoginType.Guest, guestId, "player-" + guestId);
        openMenuItem(R.string.wgstring_account_info);
        tap(R.id.button_bind);
        tap(choice);
    }

    @Test
    public void guestBindsOldAccountAndUnityIsTold() throws Exception {
        // loginMember runs before openBind switches to a guest, so old1 is known to the server;
        // its returned uid must appear in the Unity message next to the guest id.
        String uid = loginMember("old1");
        ObmeVio.SetBindAccountListener("bind-cb");
        openBind("G-old1", R.id.button_bind_old_account);
        type(R.id.edittext_account, "old1");
        type(R.id.edittext_password, "pwold1");
        tap(R.id.button_submit);
        waitFor(() -> unity("OnWGSDKBindAccountComplete") != null);
        String message = unity("OnWGSDKBindAccountComplete");
        assertTrue(message, message.contains("G-old1") && message.contains(uid));
        AccountStore store = sdk.getUserContext();
        assertEquals(LoginType.ObmeVio, store.getLoginType());
        assertEquals("old1", store.getAccount());
        // The guest's game play, stored under player-G-old1, is expected to be marked deleted.
        assertTrue(store.getGamePlay("player-G-old1").isDeleted());
        assertEquals(activity.getString(R.string.wgstring_account_bind_success), dialogMessage());
    }

    @Test
    public void guestWithGuestListenerBindsNewAccount() throws Exception {
        // A guest listener that does nothing; the test only needs one to be set.
        sdk.setGuestLoginClickListener(new GuestLoginClickListener() {
            @Override
            public void onClick(GuestIdCallback callback) {
            }
        });
        ObmeVio.SetBindAccountListener("bind-new");
        openBind("G-new1", R.id.button_bind_new_account);
        type(R.id.edittext_account, "newacct1");
        type(R.id.edittext_password, "pwnewacct1");
        type(R.id.edittext_email, "newacct1@example.com");
        ((android.widget.CheckBox) activity.findViewById(R.id.checkbox_register)).setChecked(true);
        tap(R.id.button_submit);
        waitFor(() -> unity("OnWGSDKBindAccountComplete") != null);
        assertEquals("newacct1", sdk.getUserContext().getAccount());
        assertTrue(!sdk.getUserContext().getAccessToken().isEmpty());
        // The register request must carry the email form-encoded, with @ sent as %40.
        assertTrue(requests.stream().anyMatch(r -> r.contains("platform/register") && r.contains("wg_email=newacct1%40example.com")));
    }

    @Test
    public void wrongPasswordShowsTheServerMessage() throws Exception {
        loginMember("old2");
        openBind("G-old2", R.id.button_bind_old_account);
        type(R.id.edittext_account, "old2");
        type(R.id.edittext_password, "wrong99");
        tap(R.id.button_submit);
        waitFor(() -> "Wrong account or password.".equals(dialogMessage()));
        assertEquals(LoginType.Guest, sdk.getUserContext().getLoginType());
    }

    @Test
    public void thirdPartyAccountBindsAnAccountName() throws Exception {
        // Registers a facebook account through the API service and stores its tokens and login, so
        // the page opens for a third-party login.
        ResponseData data = ServiceManager.getInstance().getApiService()
                .registerThirdParty("facebook", "fb-1", "fb-1", "test", "").execute().getData();
        AccountStore store = sdk.getUserContext();
        store.saveTokens(data.getAccessToken(), data.getRefreshToken(), data.getAccessTokenExpired());
        store.saveLogin(LoginType.Facebook, "fb-1", "");
        openMenuItem(R.string.wgstring_account_info);
        tap(R.id.button_bind);
        tap(R.id.button_bind_old_account);
        type(R.id.edittext_account, "fbname1");
        type(R.id.edittext_password, "pwfb12");
        tap(R.id.button_submit);
        waitFor(() -> store.getLoginType() == LoginType.ObmeVio);
        assertEquals("fbname1", store.getAccount());
        // The stored password is the MD5 of the typed one, as StringUtils.md5 gives it.
        assertEquals(StringUtils.md5("pwfb12"), store.getPassword());
    }

    @Test
    public void bindStateMachine() {
        BindRequest fresh = new BindRequest("G1", "a", "p", "e", true);
        assertEquals(BindRequest.BindState.New, fresh.getState());
        fresh.advanceState();
        assertEquals(BindRequest.BindState.Old, fresh.getState());
        fresh.advanceState();
        assertEquals(BindRequest.BindState.Freeze, fresh.getState());
        fresh.advanceState();
        assertEquals(BindRequest.BindState.Done, fresh.getState());
        WGSDK.get().setGuestLoginClickListener(new GuestLoginClickListener() {
            @Override
            public void onClick(GuestIdCallback callback) {
            }
        });
        BindRequest withListener = new BindRequest("G1", "a", "p", "e", false);
        withListener.advanceState();
        assertEquals(BindRequest.BindState.Done, withListener.getState());
    }
}
