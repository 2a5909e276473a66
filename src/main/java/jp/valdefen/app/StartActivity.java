/*
 * Unity's launch activity. onCreate sets up the config and the helper modules. Both the launch
 * intent and later intents go through setStartParams, which stores the intent's URL as either the
 * notification or the deep-link parameter. onResume takes a screen wake lock unless screen lock
 * mode is on, and onPause releases it, so the lock is held only while the activity is in front.
 * Activity results and permission results are forwarded to the shared manager classes.
 */
package jp.valdefen.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayerActivity;

import jp.valdefen.common.ActivityResultListenerManager;
import jp.valdefen.common.RuntimePermissionManager;
import jp.valdefen.libs.fcm.ValdefenFCMHelper;

/**
 * 起動 Activity：プラグインを初期化し、起動パラメータ・Activity 結果・権限結果・WakeLock を扱う。
 */
public class StartActivity extends UnityPlayerActivity {
    /**
     * Also used as the wake lock's tag.
     */
    private static final String TAG = "StartActivity";

    /** ディープリンクで起動した URL */
    public String mStartParam = "";
    /** 通知から起動した URL */
    public String mNotificationStartParam = "";

    private Config config;
    private PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Config is created first because AppHelper and HttpHelper receive it.
        config = new Config(this);
        AppHelper.init(this);
        AppHelper.setConfig(config);
        HttpHelper.init(this, config);
        ValdefenFCMHelper.init(this);
        CheatAppsChecker.init(getApplicationContext());
        // Handles the launch intent; onNewIntent handles the intents that arrive later.
        setStartParams(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this intent rather than the launch
        // intent.
        setIntent(intent);
        setStartParams(intent);
    }

    /**
     * A notification's intent carries "notifyid" (see ValdefenFirebaseMessagingService); any other
     * URL is a deep link. A message from FCM's own notification is saved for ValdefenFCMHelper.
     */
    private void setStartParams(Intent intent) {
        ValdefenFCMHelper.saveFcmMessageIfAvailable(intent.getExtras());
        Uri uri = intent.getData();
        // An intent without data leaves both fields unchanged; they are never cleared, only
        // overwritten.
        if (uri != null) {
            if (intent.hasExtra("notifyid")) {
                mNotificationStartParam = uri.toString();
            } else {
                mStartParam = uri.toString();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // スクリーンロックモードでなければ画面を点けたままにする
        if (!config.getScreenLockMode()) {
            AcquireWakeLock();
        }
    }

    @Override
    protected void onPause() {
        // Released before super.onPause, so the screen is no longer held on once the activity
        // leaves the front.
        ReleaseWakeLock();
        super.onPause();
    }

    public synchronized void AcquireWakeLock() {
        // The null check keeps a repeated onResume from taking a second lock. ReleaseWakeLock sets
        // the field back to null, so the next resume takes a new one.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
            wakeLock.acquire();
        }
    }

    /**
     * Synchronized together with AcquireWakeLock, so the checks and assignments of wakeLock cannot
     * interleave across threads.
     */
    public synchronized void ReleaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Play Games のプレイヤー ID (未サインインなら "")
     */
    public String getPlayerId() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account == null) {
            return "";
        }
        // getCurrentPlayer returns a Task that is not waited for. isSuccessful is true only if it
        // has already completed, so a pending or failed task gives "".
        Task<Player> task = Games.getPlayersClient(this, account).getCurrentPlayer();
        return task.isSuccessful() ? task.getResult().getPlayerId() : "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the shared manager after the superclass has handled it.
        ActivityResultListenerManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        RuntimePermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
