/*
 * Static bridge between the Unity game and the Android activity. init stores the StartActivity,
 * and most methods then use that field to show dialogs, start intents, query packages and
 * directories, or set window flags. Results go back to Unity either as return values or through
 * UnityPlayer.UnitySendMessage. All state lives in static fields, so init must run before any
 * method that touches activity, and setConfig must run before any method that reads config. UI
 * work is posted with runOnUiThread, so the dialog, clipboard and screen-on methods can be called
 * from other threads. Permission checks and the photo save answer later with a string message to
 * the NativeReceiver object instead of a return value.
 */
package jp.valdefen.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.List;

import jp.valdefen.adid.AdidHelper;
import jp.valdefen.common.RuntimePermissionManager;
import jp.valdefen.common.RuntimePermissionRequest;
import jp.valdefen.libs.AssetInfo;
import jp.valdefen.libs.AssetService;
import jp.valdefen.util.ResourceUtil;
import jp.valdefen.util.Util;

public class AppHelper {
    private static boolean shopMode = false;
    /**
     * Guards ShowInvitationCodeView so that only one invitation dialog is queued or open at a
     * time; it starts as false.
     */
    private static boolean isShowingDialog;
    private static Handler handler;
    /**
     * Set by setConfig. getScreenLockMode, setScreenLockMode, isAdsRemoved and
     * getApplicationBootTime dereference it without a check, so calling them before setConfig
     * throws NullPointerException.
     */
    private static Config config;
    /**
     * Assigned by init and read by most methods without a null check.
     */
    public static StartActivity activity;
    public static int soundResume;
    /**
     * Set when quit queues its dialog and cleared by either button or the back key, so repeated
     * quit calls while the dialog is pending or shown do nothing.
     */
    public static boolean isQuitDialogOpened = false;

    /**
     * Stores the activity and caches versionName in AppConsts.versionName. If the package lookup
     * fails, it stays an empty string rather than null. The Handler is created on the calling
     * thread, so init belongs on the main thread.
     */
    public static void init(Activity act) {
        activity = (StartActivity)act;
        AppConsts.versionName = "";
        try {
            PackageManager pm = act.getPackageManager();
            PackageInfo info = pm.getPackageInfo(act.getPackageName(), PackageManager.GET_META_DATA);

            AppConsts.versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        handler = new Handler();
    }

    /**
     * ショップモードのセット
     */
    public static void setShopMode(boolean flag) {
        shopMode = flag;
    }

    /**
     * ショップモードの取得
     */
    public static boolean getShopMode() {
        return shopMode;
    }

    /**
     * Replaces the shared Config; the config-backed methods below read whichever instance was set
     * last.
     */
    public static void setConfig(Config newConfig){
        config = newConfig;
    }

    /**
     * スクリーンロックの設定を取得
     */
    public static String getScreenLockMode() {
        // Converted to the literal string "true" or "false", the same format setScreenLockMode
        // parses.
        return config.getScreenLockMode() ? "true" : "false";
    }

    /**
     * スクリーンロックの解除、セット
     */
    public static void setScreenLockMode(String flag) {
        // Only the exact lowercase "true" turns the lock on; any other text, such as "True" or "",
        // turns it off, and a null flag throws NullPointerException. Turning the lock on releases
        // the wake lock, and turning it off acquires one.
        boolean lock = flag.equals("true");
        config.setScreenLockMode(lock);
        StartActivity current = activity;
        if(lock) {
            current.ReleaseWakeLock();
        } else {
            current.AcquireWakeLock();
        }
    }

    /**
     * サウンド再開
     */
    public static int getSoundResume(){
        return soundResume;
    }

    /**
     * 広告削除済みかの取得
     * @return 0:広告表示 1:広告削除済み
     */
    public static int isAdsRemoved() {
        // Starts at 1 (removed) and drops to 0 only when the ad view is enabled, matching the 0/1
        // contract in the javadoc.
        int ret = 1;
        if(config.getEnableAdView()) {
            ret = 0;
        }
        return ret;
    }

    /**
     * Application 起動時刻の取得
     */
    public static String getApplicationBootTime() {
        return config.getLastBootTime(false);
    }

    /**
     * 終了
     */
    public static void quit() {
        // The flag is checked and set on the calling thread before posting. A second quit that
        // arrives before the UI thread has built the dialog is therefore still ignored.
        if(!isQuitDialogOpened) {
            isQuitDialogOpened = true;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                    // Each string is looked up by resource name through ResourceUtil, then
                    // resolved to text with getString.
                    alertBuilder.setTitle(activity.getString(ResourceUtil.getIdentifierByString("dialog_title_quit_fullname")));
                    alertBuilder.setMessage(activity.getString(ResourceUtil.getIdentifierByString("dialog_message_quit")));
                    alertBuilder.setPositiveButton(activity.getString(ResourceUtil.getIdentifierByString("dialog_button_quit")),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    isQuitDialogOpened = false;
                                    // Kills the whole process at once; unlike ProcessKillCommit,
                                    // it does not call finish on the activity first.
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            });
                    alertBuilder.setNegativeButton(activity.getString(ResourceUtil.getIdentifierByString("dialog_button_cancel")),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Util.dLog(null, "Cancel");
                                    isQuitDialogOpened = false;
                                }
                            });
                    // The back key dismisses the dialog without either button, so this listener is
                    // needed to clear the flag; without it, quit would never open the dialog
                    // again.
                    alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Util.dLog(null, "Back key Cancel");
                            isQuitDialogOpened = false;
                        }
                    });
                    AlertDialog alertDialog = alertBuilder.create();
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * 戦友招待ダイアログ表示
     */
    public static void ShowInvitationCodeView(final String Title,
                                              final String Description,
                                              final String ShowText) {
        // Same single-dialog guard as quit. Every button handler and the back key reset
        // isShowingDialog.
        if (!isShowingDialog) {
            isShowingDialog = true;
            activity.runOnUiThread(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    // setKeyListener(null) stops typing while the code stays visible in the field.
                    EditText editText = new EditText(activity);
                    editText.setText(ShowText);
                    editText.setKeyListener(null);

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                    alertBuilder.setTitle(Title);
                    alertBuilder.setMessage(Description);
                    alertBuilder.setView(editText);
                    // This builder overload takes the string resource id directly, while quit
                    // resolves its text with getString first.
                    alertBuilder.setNegativeButton(ResourceUtil.getIdentifierByString("dialog_button_cancel"),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    isShowingDialog = false;
                                }
                            });
                    alertBuilder.setNeutralButton(ResourceUtil.getIdentifierByString("dialog_button_copy"),
                            new DialogInterface.OnClickListener()
                            {
                                @SuppressLint("NewApi") public void onClick(DialogInterface dialog, int whichButton) {
                                    ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                    // The copied text is ShowText itself, under the clip label
                                    // "InvitationCode".
                                    ClipData clip = ClipData.newPlainText("InvitationCode", ShowText);
                                    clipboard.setPrimaryClip(clip);
                                    isShowingDialog = false;
                                    Toast.makeText(activity.getApplicationContext(), ResourceUtil.getIdentifierByString("copy_to_clipboard"), Toast.LENGTH_SHORT).show();
                                }
                            });
                    alertBuilder.setPositiveButton(ResourceUtil.getIdentifierByString("invite_mail_button"),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    emailIntent.setType("text/plain");
                                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(ResourceUtil.getIdentifierByString("invite_mail_title")));
                                    // invite_mail_body is used as a format string, with ShowText
                                    // filling its placeholder.
                                    String mailBody = String.format(activity.getString(ResourceUtil.getIdentifierByString("invite_mail_body")), ShowText);
                                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailBody);
                                    // A chooser lets the user pick the sending app; the flag is
                                    // cleared only after the chooser has been started.
                                    activity.startActivity(Intent.createChooser(emailIntent, "Mail"));
                                    isShowingDialog = false;
                                }

                            });
                    // The back key dismisses without pressing a button, so it resets the flag too.
                    alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            isShowingDialog = false;
                        }
                    });
                    AlertDialog alertDialog = alertBuilder.create();
                    // Touching outside cannot dismiss the dialog.
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * Only notifies the Unity object PlayerStatus with ApplicationTerminate; this method does not
     * end the process, ProcessKillCommit does.
     */
    public static void PrepareKillProcess() {
        UnityPlayer.UnitySendMessage("PlayerStatus", "ApplicationTerminate", "");
    }

    public static void ProcessKillCommit() {
        // finish is called before the process is killed.
        activity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static String getLocale(){
        // Returns the country code of the current configuration locale, for example "JP", or ""
        // when the locale has no country.
        String country = activity.getResources().getConfiguration().locale.getCountry();
        Util.dLog("CLIENT LOCALE", country);
        return country;
    }

    public static String GetInstallReferrerAtInstall() {
        // Reads from the application-wide config held by ValdefenApplication, which is the
        // jp.valdefen.config.Config type, not the static config field of this class.
        jp.valdefen.config.Config config = ((ValdefenApplication)activity.getApplicationContext()).getConfig();
        return config.getReferrerAtInstalled();
    }

    /**
     * Parses the install referrer as an &-separated query string and keeps the decoded values of
     * keys a, p and c. It then opens the affiliate page when c is an integer in 4000–4999 or
     * 6000–6999. Returns true only when BootAffiliateBrowser actually started a browser.
     */
    public static boolean CheckReferrerSendToAppBrowser() {
        String referrer = GetInstallReferrerAtInstall();
        Util.dLog("REFERRER - CHECKSTATE : " , referrer);

        // promotionコードの切り出し
        String promotionA = "";
        String promotionP = "";
        String promotionC = "";
        // Example: "a=1&p=2&c=4500" yields A "1", P "2" and C "4500". A repeated key overwrites
        // the earlier value, and other keys are ignored. An empty referrer gives one empty pair
        // that matches no key.
        String[] promotionDataList = referrer.split("&");
        for (String data : promotionDataList) {
            // A pair without '=' has length 1 and keeps val empty. A pair like "c=4=5" splits into
            // three parts, and only "4" is used.
            String[] keyAndValue = data.split("=");
            try {
                // A bad percent escape makes URLDecoder throw IllegalArgumentException; that pair
                // is skipped like one that cannot be decoded.
                String key = URLDecoder.decode(keyAndValue[0], "UTF-8");
                String val = "";
                if (keyAndValue.length > 1) {
                    val = URLDecoder.decode(keyAndValue[1], "UTF-8");
                    try {
                        Integer.valueOf(val);
                    }
                    catch (NumberFormatException e) {
                    }
                }
                switch (key) {
                    case "a": promotionA = val; break;
                    case "p": promotionP = val; break;
                    case "c": promotionC = val; break;
                }
            }
            catch (UnsupportedEncodingException | IllegalArgumentException e) {
            }
        }

        //アプリ側では数字のチェックのみ
        String uniquePromotionCode = String.format("%s:%s:%s", promotionA, promotionP, promotionC);
        // The combined a:p:c string, for example "1:2:4500", is only logged here.
        Util.dLog("UserManager", String.format("SetPromotionCode %s", uniquePromotionCode));

        try {
            // Examples: c "4500" calls BootAffiliateBrowser(false), and "6123" calls
            // BootAffiliateBrowser(true). "5000" returns false with no browser. A missing or
            // non-numeric c throws NumberFormatException and also ends at false.
            final int cValue = Integer.valueOf(promotionC);
            if (4000 <= cValue && cValue <= 4999) {
                return BootAffiliateBrowser(false);
            }
            else if (6000 <= cValue && cValue <= 6999){
                return BootAffiliateBrowser(true);
            }
        }
        catch (NumberFormatException e) {
        }

        return false;
    }

    /**
     * Opens the referrer page at most once per install. The ALREADY_REFERRER_SENT preference is
     * checked, then set before the browser starts, so any later call returns false even if the
     * first launch threw. is6000 selects which of the two page names goes into the URL.
     */
    public static boolean BootAffiliateBrowser( boolean is6000 ){
        boolean ret = false;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        boolean isAlreadySend = pref.getBoolean("ALREADY_REFERRER_SENT", false);
        if( !isAlreadySend ){
            String referrer = GetInstallReferrerAtInstall();

            String urlEncoded = "";
            try{
                // The whole raw referrer is encoded again as a single query value; on
                // UnsupportedEncodingException the parameter stays empty.
                urlEncoded = URLEncoder.encode(referrer, "utf-8");
            }
            catch (UnsupportedEncodingException e) {
            }

            String url = "http://REMOVED_DOMAIN/ad/"
                    + (true==is6000? "cnt2_dpuzzle.php" : "cnt_dpuzzle.php")
                    + "?referrer=" + urlEncoded;

            SharedPreferences.Editor editor = pref.edit();
            // apply writes to disk asynchronously, but the in-memory preference updates at once,
            // so an immediate second call already reads true.
            editor.putBoolean("ALREADY_REFERRER_SENT", true).apply();

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Launched with startActivityForResult, so any result comes back through the
            // activity's onActivityResult with this request code.
            activity.startActivityForResult( intent, 556677 );
            ret = true;
        }

        return ret;
    }

    /**
     * Opens url in whatever app handles ACTION_VIEW; if no app can handle it, startActivity throws
     * ActivityNotFoundException.
     */
    public static void OpenURL(String url){
        Intent intent = new Intent( Intent.ACTION_VIEW,  Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * Identical to OpenURL, including the exception when no app handles the url.
     */
    public static void BootBrowserIntent(String url){
        Intent intent = new Intent( Intent.ACTION_VIEW,  Uri.parse(url));
        activity.startActivity(intent);
    }


    /**
     * アプリのインストール確認
     * return 0:未インストール
     *        1:インストール済み
     */
    public static int checkInstallPackage(String package_name){
        // Returns 1 only for a non-system package with exactly this name; a system app with that
        // name still yields 0.
        int isInstall = 0;
        // インストールしているアプリのListを取得
        List<ApplicationInfo> app_list = activity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo info : app_list) {
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {  // システムではない
                if(package_name.equals(info.packageName)){
                    isInstall = 1;
                    break;
                }
            }
        }

        return isInstall;
    }

    public static int getPurchaseType() {
        return Config.APP_PURCHASE_TYPE;
    }

    /**
     * FLAG_KEEP_SCREEN_ON is a window flag, so it is changed on the UI thread; ClearKeepScreenOn
     * removes it the same way.
     */
    public static void SetKeepScreenOn(){
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Util.dLog("AppHelper","SetKeepScreenOn Add");
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public static void ClearKeepScreenOn(){
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Util.dLog("AppHelper","SetKeepScreenOn Clear");
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public static String getGameServicePlayerId(){
        return activity.getPlayerId();
    }

    public static void sendAdidWithUid(String uid, boolean isTestBuild) {
        // isTestBuild selects BuildMode.DEBUG or RELEASE, and the Application object is passed
        // rather than the activity.
        AdidHelper.sendAdidWithUid(activity.getApplication(), uid, isTestBuild ? AdidHelper.BuildMode.DEBUG : AdidHelper.BuildMode.RELEASE);
    }

    /**
     * Returns the activity's stored value; after ResetStartParams, both getters return "" until
     * the activity sets a new value.
     */
    public static String GetStartParam(){
        return activity.mStartParam;
    }
    public static String GetNotificationStartParam(){
        return activity.mNotificationStartParam;
    }

    public static void ResetStartParams(){
        activity.mStartParam = "";
        activity.mNotificationStartParam = "";
    }

    public static void GoMyselfMarket(){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        activity.startActivity(browserIntent);
    }
    
    /**
     * アセットダウンロードリスト画面表示
     * return 0 : 正常
     */
    public static int showList(String comment){
        // Uses AppConsts.appContext rather than activity and passes comment to AssetService as the
        // "asset" extra. It returns 0 regardless of what startService does.
        Intent intent = new Intent(AppConsts.appContext, AssetService.class);
        intent.putExtra("asset", comment);

        //notification用のイスタンス化
        new AssetInfo(AppConsts.appContext);
        //Service呼び出し
        AppConsts.appContext.startService(intent);

        return 0;
    }

    public static void copyToClipboard(final String copyText) {
    	 // The copy happens when the posted runnable runs on the UI thread, not by the time this
    	 // method returns.
    	 activity.runOnUiThread(new Runnable() {
             @Override
             public void run() {
             	ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        		ClipData clip = ClipData.newPlainText("CopyText", copyText);
        		clipboard.setPrimaryClip(clip);
             }
         });
    }

    public static boolean RequestStoreReview(final boolean isAppQuit) {
        // Opens the store page only when isAppQuit is true and returns that same flag, so the
        // result tells whether the store was opened.
        if(isAppQuit) {
            GoMyselfMarket();
        }
        return isAppQuit;
    }


    // =================================================================
    // Application内の内部データディレクトリを取得

    public static String getInternalFilesDir() {
        return activity.getFilesDir().getAbsolutePath();
    }


    // =================================================================
    // Application内の外部データディレクトリを取得
    // (アプリ固有のSDCARDディレクトリ / 主に非共有場所の保存先)
    // ※uninstallで削除されますが、getCacheDir()と違いアプリ起動中は消されません。
    //   取得できない場合は内部データディレクトリの値を返します。

    public static String getExternalFilesDir() {
        File file = activity.getExternalFilesDir(null);
        if(file == null) {
            file = activity.getFilesDir();
        }
        return file.getAbsolutePath();
    }


    // =================================================================
    // Application内のキャッシュ系データディレクトリを取得
    // ※このディレクトリ内のデータは、アプリ容量などを判断して自動的に消される事もあります。

    public static String getInternalCacheDir() {
        return activity.getCacheDir().getAbsolutePath();
    }


    // =================================================================
    // Application内のキャッシュ用外部データディレクトリを取得
    // (アプリ固有のSDCARDディレクトリ / 主に非共有場所の保存先)
    //   取得できない場合は内部キャッシュ用ディレクトリの値を返します。

    public static String getExternalCacheDir() {
        File file = activity.getExternalCacheDir();
        if(file == null) {
            file = activity.getCacheDir();
        }
        return file.getAbsolutePath();
    }

    /**
     * フォトライブラリー アクセス権限の確認
     */
    public static void checkAccessPhotoLibraryPermission() {
        // Reports to NativeReceiver.OnCheckAccessPhotoLibrary in one of three ways. It sends
        // "true" when the permission is granted, at once if it is already held. It sends "false"
        // when denied while a rationale may still be shown. It sends "" when denied with no
        // rationale to show.
        if (RuntimePermissionManager.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            UnityPlayer.UnitySendMessage("NativeReceiver", "OnCheckAccessPhotoLibrary", "true");
        } else {
            RuntimePermissionManager.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .addOnFinishedListener(new RuntimePermissionRequest.OnFinishedListener() {
                @Override
                public void onFinished(RuntimePermissionRequest requestedPermission) {
                    if (requestedPermission.isGranted() || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        String ret = requestedPermission.isGranted() ? "true" : "false";
                        UnityPlayer.UnitySendMessage("NativeReceiver", "OnCheckAccessPhotoLibrary", ret);
                    } else {
                        UnityPlayer.UnitySendMessage("NativeReceiver", "OnCheckAccessPhotoLibrary", "");
                    }
                }
            });
        }
    }

    /**
     * フォトライブラリー 読み込み権限の確認
     */
    public static void checkReadPhotoLibraryPermission() {
        // Same three-way reply as checkAccessPhotoLibraryPermission, for read access, sent to
        // OnCheckReadPhotoLibrary.
        if (RuntimePermissionManager.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            UnityPlayer.UnitySendMessage("NativeReceiver", "OnCheckReadPhotoLibrary", "true");
        } else {
            RuntimePermissionManager.checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .addOnFinishedListener(new RuntimePermissionRequest.OnFinishedListener() {
                        @Override
                        public void onFinished(RuntimePermissionRequest requestedPermission) {
                            if (requestedPermission.isGranted() || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                String ret = requestedPermission.isGranted() ? "true" : "false";
                                UnityPlayer.UnitySendMessage("NativeReceiver", "OnCheckReadPhotoLibrary", ret);
                            } else {
                                UnityPlayer.UnitySendMessage("NativeReceiver", "OnCheckReadPhotoLibrary", "");
                            }
                        }
                    });
        }
    }

    public static void checkCameraPermission() {
        // Same three-way reply as the photo checks, for the camera, sent to
        // OnCheckCameraPermission.
        if (RuntimePermissionManager.hasPermission(activity, Manifest.permission.CAMERA)) {
            UnityPlayer.UnitySendMessage("NativeReceiver", "OnCheckCameraPermission", "true");
        } else {
            RuntimePermissionManager.checkPermission(activity, Manifest.permission.CAMERA)
                    .addOnFinishedListener(new RuntimePermissionRequest.OnFinishedListener() {
                        @Override
                        public void onFinished(RuntimePermissionRequest requestedPermission) {
                            if (requestedPermission.isGranted() || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                                String ret = requestedPermission.isGranted() ? "true" : "false";
                                UnityPlayer.UnitySendMessage("NativeReceiver", "OnCheckCameraPermission", ret);
                            } else {
                                UnityPlayer.UnitySendMessage("NativeReceiver", "OnCheckCameraPermission", "");
                            }
                        }
                    });
        }
    }

    /**
     * フォトライブラリーに保存
     */
    public static void saveToPhotoLibrary(String src, String saveName) {
        // Copies src into a folder named ss under the public DCIM directory, then asks the media
        // scanner to index the copy. Unity receives "false" if the folder or the copy fails;
        // otherwise it receives the scan outcome.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File dir = new File(dcim, "ss");
        if(!dir.exists()){
            // mkdir creates only the last path level, so DCIM itself must already exist.
            if(!dir.mkdir()) {
                UnityPlayer.UnitySendMessage("NativeReceiver", "OnSavePhotoLibrary", "false");
                return;
            }
        }
        File inputFile = new File(src);
        // The output takes saveName, and an existing file with that name is overwritten.
        File outputFile = new File(dir, saveName);

        FileChannel input = null;
        FileChannel output = null;
        try {
            input = new FileInputStream(inputFile).getChannel();
            output = new FileOutputStream(outputFile).getChannel();
            // Copies from position 0 for the full source size in a single transferTo call.
            input.transferTo(0, input.size(), output);
        } catch (IOException e) {
            // The finally block still runs and closes whichever channels were opened before this
            // return takes effect.
            UnityPlayer.UnitySendMessage("NativeReceiver", "OnSavePhotoLibrary", "false");
            return;
        }finally{
            // Either channel may be null if opening its stream failed, so each is closed only when
            // set, and close errors are ignored.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
            if(output != null){
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
        }
        MediaScannerConnection.scanFile(activity, new String[]{outputFile.getPath()}, null, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {}
            @Override
            public void onScanCompleted(String path, Uri uri) {
                // A null uri means the scanner did not index the file, which is reported as
                // "false".
                UnityPlayer.UnitySendMessage("NativeReceiver", "OnSavePhotoLibrary", uri != null ? "true" : "false");
            }
        });
    }


    /**
     * 設定画面の表示
     */
    public static void OpenSetting() {
        // Opens the system application details screen for this app's own package.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

}
