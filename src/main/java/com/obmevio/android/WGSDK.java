/*
 * Holds the one process-wide SDK object that a game creates with init and reaches with get, and
 * routes its calls to the floating overlay, the account store, the request cache and the network
 * services. The constructor checks its arguments, builds those parts, and starts an asynchronous
 * settings download whose reply later fills in the menu flags, the policy and bulletin versions,
 * the multi-role switch and the share URL. The host activity must forward onActivityResult and
 * onRequestPermissionsResult here. Screen recording, media picking and Facebook sharing all start
 * activities through the overlay's proxy fragment and finish in those callbacks. The listener
 * setters each store one callback that the click methods trigger, and release drops all of them
 * along with the timer.
 */
package com.obmevio.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.support.annotation.VisibleForTesting;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.widget.ShareDialog;
import com.obmevio.android.api.cache.RequestCache;
import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.response.CdnResponse;
import com.obmevio.android.api.response.PollData;
import com.obmevio.android.api.response.PollResponse;
import com.obmevio.android.api.services.OnRequestListener;
import com.obmevio.android.api.services.ServiceManager;
import com.obmevio.android.auth.GuestIdCallback;
import com.obmevio.android.auth.GuestLoginClickListener;
import com.obmevio.android.auth.signin.AccountStore;
import com.obmevio.android.auth.signin.LoginType;
import com.obmevio.android.billing.BeforePurchaseCallback;
import com.obmevio.android.billing.OneStoreBillingManager;
import com.obmevio.android.billing.PurchaseCallback;
import com.obmevio.android.event.AppEvent;
import com.obmevio.android.event.EventCallback;
import com.obmevio.android.event.EventError;
import com.obmevio.android.event.LoginContinueEvent;
import com.obmevio.android.home.bind.BindAccountListener;
import com.obmevio.android.home.gift.GiftClickListener;
import com.obmevio.android.home.gift.GiftResultCallback;
import com.obmevio.android.record.service.ScreenRecordService;
import com.obmevio.android.utility.FileUtils;
import com.obmevio.android.utility.ImageUtils;
import com.obmevio.android.utility.StringUtils;
import com.obmevio.android.utility.SystemUtils;

import java.io.File;
import java.util.List;

import okhttp3.Request;

/**
 * SDK 主類別，初始化這個物件後即可調用 SDK 功能
 * <p>
 * 登入成功後可多次執行 <code>addWidget</code> 及 <code>removeWidget</code>
 * 將懸浮視窗加入或移除
 *
 * @see OverlayController
 */
public class WGSDK implements GuestIdCallback, GiftResultCallback {
    public static final String TAG = WGSDK.class.getSimpleName();
    /**
     * Replaced by each init call; get throws until one of the init overloads has run.
     */
    private static WGSDK instance;
    /**
     * 懸浮視窗內按鈕的點擊事件
     */
    public interface OnClickListener {
        void onClick();
    }

    /**
     * Each listener slot holds one callback, so a later setter replaces the earlier one, and the
     * matching click method does nothing while the slot is null.
     */
    private OnClickListener cafeClickListener;
    private OnClickListener homeClickListener;
    private OnClickListener shareClickListener;
    private BindAccountListener bindAccountListener;
    private GuestLoginClickListener guestLoginClickListener;
    private GiftClickListener giftClickListener;
    /**
     * Created by setOnRequestListener; while it is null, logRequest and logResponse drop their
     * messages.
     */
    private Handler requestLogHandler;
    private EventCallback loginContinueCallback;
    private String roleId;
    private String roleName;
    /**
     * These stay empty when the test-only constructor is used, because that constructor skips the
     * argument checks.
     */
    private String gameCode = "";
    private String gameSecret = "";
    /**
     * Filled only by a successful settings download; it is null until then.
     */
    private String facebookShareUrl;
    private Context context;
    private Activity activity;
    private AccountStore userContext;
    private OverlayController overlayController;
    private SimpleTimer loginContinueTimer;
    private RequestCache requestCache;
    private CallbackManager callbackManager;
    private FacebookCallback<Sharer.Result> shareCallback;
    /**
     * Per-index on/off flags from the settings reply, read by isEnable; null until that reply
     * arrives.
     */
    private List<Integer> menu;
    /**
     * Both versions stay 0 until the settings reply sets them.
     */
    private int policyVersion;
    private int bulletinVersion;
    /**
     * Stays false unless the settings reply turns it on.
     */
    private boolean logEnabled = false;
    /**
     * Cleared when init receives iapType 1; lineEnabled is set when a channel id is given.
     */
    private boolean guestEnabled = true;
    private boolean lineEnabled;
    /**
     * Turned on by the settings reply or by useMultiRole; it decides whether toServerCode maps
     * role ids through the server.
     */
    private boolean multiRole;
    /**
     * Set by clickGiftSend just before the gift listener runs, so getGiftCode returns the code
     * that is being sent.
     */
    private String giftCode;

    //region static Factory Method

    /**
     * 初始化單例 SDK 物件
     *
     * @see #init(Activity, String, String, String, String, int, String)
     */
    public static WGSDK init(Activity activity, String gameCode, String gameSecret, String webClientId) {
        // Passes an empty channel id, iapType 0 and an empty key, so LINE stays disabled and guest
        // login stays enabled.
        return init(activity, gameCode, gameSecret, webClientId, "", 0, "");
    }

    /**
     * 初始化單例 SDK 物件
     *
     * @param activity   調用 SDK 方 activity
     * @param gameCode   遊戲的註冊代號
     * @param gameSecret 遊戲的註冊密碼
     */
    public static WGSDK init(Activity activity, String gameCode, String gameSecret, String webClientId, String channelId, int iapType, String publicKey) {
        // Releases the old instance, its overlay and timer, before the replacement is built so two
        // controllers never stay attached at once.
        if (instance != null) {
            instance.release();
        }
        instance = new WGSDK(activity, gameCode, gameSecret, webClientId, channelId, iapType, publicKey);
        return instance;
    }

    @VisibleForTesting
    public static WGSDK init(Context context) {
        // Builds only the callback manager, the context and the service manager, and starts no
        // settings download. The overlay, account store and cache stay null unless the setters
        // below supply them.
        instance = new WGSDK(context);
        return instance;
    }

    /**
     * 調用單例 SDK 物件
     *
     * @return SDK 物件
     */
    public static WGSDK get() {
        // The instance is never created lazily, since construction needs the game's activity and
        // credentials.
        if (instance == null) {
            throw new NullPointerException("WGSDK need init");
        }
        return instance;
    }

    public static boolean isInit() {
        return instance != null;
    }
    //endregion

    //region for DI
    @VisibleForTesting
    public WGSDK setRequestCache(RequestCache cache) {
        // Each of these setters replaces the part the constructor built and returns this, so calls
        // can be chained.
        this.requestCache = cache;
        return this;
    }

    @VisibleForTesting
    public WGSDK setOverlayController(OverlayController overlayController) {
        this.overlayController = overlayController;
        return this;
    }

    @VisibleForTesting
    public WGSDK setUserContext(AccountStore userContext) {
        this.userContext = userContext;
        return this;
    }

    @VisibleForTesting
    public void useMultiRole() {
        multiRole = true;
    }
    //endregion

    private WGSDK(Context context) {
        this.callbackManager = CallbackManager.Factory.create();
        this.context = context;
        ServiceManager.initialize(this.context);
    }

    private WGSDK(Activity activity, String gameCode, String gameSecret, String webClientId, String channelId, int iapType, String publicKey) {
        // Facebook sharing and the account store below both use this one manager, and
        // onActivityResult feeds results into it.
        this.callbackManager = CallbackManager.Factory.create();
        // The empty code or secret is checked before the null activity, so a call with both faults
        // reports the argument error.
        if (TextUtils.isEmpty(gameCode) || TextUtils.isEmpty(gameSecret)) {
            throw new IllegalArgumentException("WGSDK require args to run");
        }
        if (activity == null) {
            throw new NullPointerException("WGSDK require context to run");
        }

        Log.d(TAG, "version 2.4.0-master");

        this.activity = activity;
        this.gameCode = gameCode;
        this.gameSecret = gameSecret;
        // iapType is also passed to the overlay controller. Here the value 1 is the only one that
        // turns guest login off.
        this.guestEnabled = iapType != 1;
        // Example: the channelId "" sent by the short init gives lineEnabled false.
        this.lineEnabled = !TextUtils.isEmpty(channelId);
        // Services, cache and resources get the application context, while the activity field
        // above is kept for starting intents.
        this.context = activity.getApplicationContext();
        this.requestCache = new RequestCache(context);
        ServiceManager.initialize(context);
        FacebookSdk.sdkInitialize(context);
        this.overlayController = new OverlayController(activity, iapType, publicKey);
        this.userContext = new AccountStore(context, webClientId, channelId, callbackManager);
        // The end listener fires the login-continue event. startLoginContinueTimer only starts the
        // timer when the account store says today still needs one.
        this.loginContinueTimer = new SimpleTimer(600L);
        this.loginContinueTimer.setOnEndListener(new SimpleTimer.OnEndListener() {
            @Override
            public void onEnd() {
                // The date is read once, so the event and the saved marker use the same day even
                // if midnight passes during the request.
                final String todayDate = StringUtils.getTodayDate();
                // Reads serverCode at the moment the timer ends, so setRoleInfo must run before
                // then for the event to carry the role's server.
                LoginContinueEvent event = new LoginContinueEvent(serverCode, todayDate);
                event.execute(new EventCallback() {
                    @Override
                    public void onEventResponse(EventError error) {
                        // Only a successful event marks today as done. On error the marker stays
                        // unset, and a later start can try again. The host callback gets the error
                        // either way.
                        if (error == null) {
                            userContext.saveLoginContinue(todayDate);
                        }
                        if (loginContinueCallback != null) {
                            loginContinueCallback.onEventResponse(error);
                        }
                    }
                });
            }
        });

        // Runs last because its reply works on the userContext and the cache built above.
        loadSettings();
    }

    public String getGameCode() {
        return gameCode;
    }

    public String getGameSecret() {
        return gameSecret;
    }

    public AccountStore getUserContext() {
        return userContext;
    }

    /**
     * 開始登入流程，結果經由 <code>onActivityResult</code> 回傳
     */
    public void login(String backgroundImageName, int requestCode) {
        login(backgroundImageName, requestCode, "", "");
    }

    public void login(String backgroundImageName, int requestCode, String account, String md5password) {
        // The credentials travel as intent extras, and the short overload sends empty strings. The
        // result comes back to the host activity's onActivityResult with the given requestCode.
        Intent intent = new Intent(activity, WGLoginActivity.class);
        intent.putExtra("background", backgroundImageName);
        intent.putExtra("account", account);
        intent.putExtra("password", md5password);
        activity.startActivityForResult(intent, requestCode);
    }

    public void logout() {
        // Only the role name is cleared; roleId and serverCode keep their values until setRoleInfo
        // is called again.
        this.roleName = null;
        this.userContext.logout();
    }

    public void logEvent(AppEvent appEvent, EventCallback callback) {
        appEvent.execute(callback);
    }

    /**
     * 以預設比例 12 顯示懸浮視窗
     *
     * @param gravity 懸浮視窗的位置
     */
    public void addWidget(String gravity) {
        // Uses ratio 12 and puts the trash target at the bottom.
        addWidget(12, gravity, "bottom");
    }

    /**
     * 顯示懸浮視窗
     */
    public void addWidget(int ratio, String gravity, String trashGravity) {
        // Position, size and trash location are set before the button is shown, so it appears
        // already laid out.
        overlayController.moveFloatButton(gravity);
        overlayController.resizeFloatButton(ratio);
        overlayController.setFloatTrashPosition(trashGravity);

        overlayController.showFloatButton();
    }

    /**
     * 隱藏懸浮視窗
     */
    public void removeWidget() {
        overlayController.hideFloatButton();
    }

    public void setBindAccountListener(BindAccountListener listener) {
        this.bindAccountListener = listener;
    }

    public void onBindAccount(String oldId, String newId, String accessToken) {
        if (bindAccountListener != null) {
            bindAccountListener.onBindAccount(oldId, newId, accessToken);
        }
    }

    public void setShareClickListener(OnClickListener listener) {
        shareClickListener = listener;
    }

    public void setGiftClickListener(GiftClickListener listener) {
        this.giftClickListener = listener;
    }

    public void clickGiftSend(String giftCode) {
        if (giftClickListener != null) {
            // Stored before the listener is called, because the listener receives this object and
            // reads the code through getGiftCode. The progress shown here is hidden again in
            // setResult.
            this.giftCode = giftCode;
            overlayController.showProgress();
            giftClickListener.onSendClick(this);
        }
    }

    public void setGuestLoginClickListener(GuestLoginClickListener listener) {
        guestLoginClickListener = listener;
    }

    public boolean hasGuestLoginClickListener() {
        return guestLoginClickListener != null;
    }

    public void clickGuestLogin() {
        if (guestLoginClickListener != null) {
            // The listener gets this object as a GuestIdCallback and reports the id back through
            // setGuestId.
            guestLoginClickListener.onClick(this);
        }
    }

    @Override
    public void setGuestId(String guestId) {
        // A guest login is saved with an empty password.
        userContext.saveLogin(LoginType.Guest, guestId, "");
    }

    public void setHomeClickListener(OnClickListener listener) {
        homeClickListener = listener;
    }

    public void clickHome() {
        if (homeClickListener != null) {
            // The fragment stack is cleared before the host listener runs, so the overlay is back
            // to just its button.
            clearFragmentsQuickly();
            homeClickListener.onClick();
        }
    }

    public void setCafeClickListener(OnClickListener listener) {
        cafeClickListener = listener;
    }

    public void clickCafe() {
        if (cafeClickListener != null) {
            cafeClickListener.onClick();
        }
    }

    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The overlay controller looks at the result first, then the Facebook callback manager. A
        // request code that either of them claims never reaches the cases below.
        if (overlayController.handleActivityResult(requestCode, resultCode, data) || callbackManager.onActivityResult(requestCode, resultCode, data)) {
            return;
        }

        // Coming back from the overlay settings screen with request 1005 restarts the recording
        // flow only if permission is now granted. The settings screen's result code is not
        // checked.
        if (requestCode == 1005 && hasOverlayPermission()) {
            startScreenRecording();
        } else if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1006) {
                Intent recorderService = new Intent(activity, ScreenRecordService.class);
                // The chosen video format is added to the capture result. Then every extra of that
                // result, including the projection data, is copied onto the service intent.
                data.putExtra("EXTRA_VIDEO_FORMAT", videoFormat);
                recorderService.putExtras(data);
                activity.startService(recorderService);
                clearFragmentsQuickly();
                // Set only after the service has started, so the next startScreenRecording call
                // stops it.
                screenRecording = true;
                Log.d(TAG, "Start Screen Recording");
            } else if (requestCode == 1008) {
                // Several picks arrive as ClipData, while a single pick may only fill getData. A
                // missing or empty ClipData therefore falls back to that one URI.
                ClipData clipData = data.getClipData();
                if (clipData == null || clipData.getItemCount() <= 0) {
                    shareUris(new Uri[]{data.getData()}, shareCallback);
                } else {
                    Uri[] uris = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < uris.length; i++) {
                        uris[i] = clipData.getItemAt(i).getUri();
                    }
                    shareUris(uris, shareCallback);
                }
            }
        }
    }

    //region 錄影及錄音

    public void clearFragmentsQuickly() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry at once.
        // popBackStackImmediate does this synchronously, before the overlay views change.
        activity.getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        overlayController.removeMainView();
        overlayController.showFloatButton();
    }

    private boolean screenRecording;

    /**
     * 判斷 App 是否有顯示在其他應用程式上層的權限
     *
     * @return 判斷結果
     */
    private boolean hasOverlayPermission() {
        // Before Android M there is no runtime overlay check, so the result is always true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.canDrawOverlays(activity);
    }

    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // Continues the flow only for request 1004, the code that startScreenRecording passes to
        // the permission check.
        if (requestCode == 1004
                && SystemUtils.isGranted(grantResults)) {
            startScreenRecording();
        }
    }

    /**
     * 開始錄影，錄影中則停止錄影
     */
    public void startScreenRecording() {
        // The method toggles: while recording it stops; otherwise it passes three gates in order.
        if (screenRecording) {
            stopScreenRecording();
        } else {
            Fragment proxyFragment = overlayController.findProxyFragment();

            // Gate one: without overlay permission, the system settings page for this package
            // opens, and onActivityResult picks up again with 1005.
            if (!hasOverlayPermission()) {
                proxyFragment.startActivityForResult(
                        new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName())),
                        1005);
            } else if (SystemUtils.checkPermission(activity, proxyFragment, 1004)) {
                // Gate three: MediaProjection exists from Lollipop on. Its consent screen answers
                // with 1006, which starts the recording service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    proxyFragment.startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 1006);
                } else {
                    Toast.makeText(activity, "SDK version doesn't support!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * 停止錄影
     */
    private void stopScreenRecording() {
        // Stopping the service by its class needs no extras. The flag is cleared at once, without
        // waiting for the service to end.
        Intent recorderService = new Intent(activity, ScreenRecordService.class);
        activity.stopService(recorderService);
        screenRecording = false;
    }

    /**
     * Passed unchanged to the recording service as EXTRA_VIDEO_FORMAT; it stays 0 unless
     * setVideoFormat is called before recording starts.
     */
    private int videoFormat = 0;

    public void setVideoFormat(int videoFormat) {
        this.videoFormat = videoFormat;
    }
    //endregion

    //region 登入續領

    public void startLoginContinueTimer() {
        // Does not start when today's login-continue is already recorded, so a saved marker
        // prevents a second event on the same day.
        if (userContext.needsLoginContinueToday()) {
            loginContinueTimer.start();
        }
    }

    public void stopLoginContinueTimer() {
        loginContinueTimer.stop();
    }

    public void setLoginContinue(long finishSeconds) {
        loginContinueTimer.setFinishSeconds(finishSeconds);
    }

    public void setOnTickListener(SimpleTimer.OnTickListener listener) {
        loginContinueTimer.setOnTickListener(listener);
    }

    public void setLoginContinueCallback(EventCallback callback) {
        this.loginContinueCallback = callback;
    }

    public void setOnRequestListener(OnRequestListener listener) {
        // The no-argument Handler binds to the calling thread's Looper. This must therefore be
        // called on a thread that has one, and the listener then runs on that thread, whichever
        // thread logs the message.
        requestLogHandler = new LogHandler(listener);
    }

    public void logRequest(String message) {
        if (requestLogHandler != null) {
            // What 0 marks a request, which LogHandler passes to onRequest.
            requestLogHandler.sendMessage(requestLogHandler.obtainMessage(0, message));
        }
    }

    public void logResponse(String message) {
        if (requestLogHandler != null) {
            // What 1 marks a response, which LogHandler passes to onResponse.
            requestLogHandler.sendMessage(requestLogHandler.obtainMessage(1, message));
        }
    }
    //endregion

    //region 分享功能

    public String getFacebookShareUrl() {
        return facebookShareUrl;
    }

    public void shareOfWidget() {
        // The host listener is told first, and the share dialog opens whether or not a listener is
        // set.
        if (shareClickListener != null) {
            shareClickListener.onClick();
        }
        // Shares the URL from the settings reply as link content.
        ShareDialog dialog = new ShareDialog(overlayController.findProxyFragment());
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(facebookShareUrl))
                .build();
        dialog.show(content);
    }

    public void share(ShareContent content, FacebookCallback<Sharer.Result> callback) {
        // A null content means the user picks the media. The callback waits in shareCallback until
        // the picker answers with 1008.
        if (content == null) {
            shareCallback = callback;
            openImagePicker();
        } else {
            ShareDialog dialog = new ShareDialog(overlayController.findProxyFragment());
            // The callback is registered on the shared callback manager, which onActivityResult
            // feeds, so the dialog's result can reach it.
            dialog.registerCallback(callbackManager, callback);
            dialog.show(content);
        }
    }

    private void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        // Started from the proxy fragment with code 1008, which onActivityResult handles.
        overlayController.findProxyFragment().startActivityForResult(Intent.createChooser(intent, null), 1008);
    }

    public void shareLink(Uri url, FacebookCallback<Sharer.Result> callback) {
        share(new ShareLinkContent.Builder().setContentUrl(url).build(), callback);
    }

    public void shareMedia(String[] items, FacebookCallback<Sharer.Result> callback) {
        if (items == null || items.length == 0) {
            shareCallback = callback;
            openImagePicker();
            return;
        }

        ShareMediaContent.Builder builder = new ShareMediaContent.Builder();
        for (String s : items) {
            File file = new File(s);
            Uri uri = file.exists() ? Uri.fromFile(file) : Uri.parse(s);
            if (uri.getScheme() == null) {
                // 沒有 scheme 時視為 Base64 編碼的圖片
                byte[] byteArray = Base64.decode(s, Base64.NO_WRAP);
                // The decoded bytes become an in-memory bitmap photo instead of a URL item.
                Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                builder.addMedium(new SharePhoto.Builder().setBitmap(bitmap).build());
            } else {
                addMediaFromUri(builder, uri);
            }
        }
        share(builder.build(), callback);
    }

    /**
     * Items of unknown type are skipped inside addMediaFromUri, so the shared content may hold
     * fewer items than were picked.
     */
    private void shareUris(Uri[] uris, FacebookCallback<Sharer.Result> callback) {
        ShareMediaContent.Builder builder = new ShareMediaContent.Builder();
        for (Uri uri : uris) {
            addMediaFromUri(builder, uri);
        }

        share(builder.build(), callback);
    }

    private void addMediaFromUri(ShareMediaContent.Builder builder, Uri uri) {
        String type = null;
        // file URIs have no content-provider type, so the MIME type comes from the file extension;
        // other schemes ask the content resolver.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String extension = FileUtils.getExtension(uri.getLastPathSegment());
            type = mime.getMimeTypeFromExtension(extension);
        } else {
            type = activity.getContentResolver().getType(uri);
        }
        if (type == null) {
            Log.e(TAG, "choose media type failed");
        } else if (type.contains("video")) {
            builder.addMedium(new ShareVideo.Builder().setLocalUrl(uri).build());
        } else if (type.contains("image")) {
            builder.addMedium(new SharePhoto.Builder().setImageUrl(uri).build());
        } else {
            Log.e(TAG, "choose media type failed: " + type);
        }
    }

    //region line

    public void lineShareMessage(String message) {
        final Fragment fragment = overlayController.findProxyFragment();
        // The message is appended to the LINE URI encoded, so characters such as # and % stay text.
        fragment.startActivity(
                new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("line://msg/text/?" + Uri.encode(message))));
    }

    public void lineSharePhoto(String image) {
        try {
            // The explicit component targets LINE's chat-selection screen. If no such activity
            // exists, startActivity throws, and the catch below only logs it.
            ComponentName comp = new ComponentName("jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity");
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            File file = new File(image);
            Uri uri = file.exists() ? Uri.fromFile(file) : Uri.parse(image);
            // A path or URI is sent as it is. Text with no scheme is treated as Base64 image
            // bytes, written to the cache by ImageUtils, and that result is sent instead.
            intent.putExtra(Intent.EXTRA_STREAM, uri.getScheme() == null ? ImageUtils.saveBitmapToCache(context, Base64.decode(image, Base64.NO_WRAP)) : uri);
            intent.setComponent(comp);
            final Fragment fragment = overlayController.findProxyFragment();
            fragment.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
    //endregion
    //endregion

    //region 儲值功能

    public void setBeforePurchaseCallback(BeforePurchaseCallback callback) {
        overlayController.setBeforePurchaseCallback(callback);
    }

    public void setPurchaseCallback(PurchaseCallback callback) {
        overlayController.setPurchaseCallback(callback);
    }

    /**
     * 開始購買流程
     */
    public void initialPurchaseFlow(String serverCode, String roleId, String roleName, String skuId) {
        // Sets the billing type to "inapp" by default.
        initialPurchaseFlow(serverCode, roleId, roleName, skuId, "inapp");
    }

    /**
     * 開始購買流程
     */
    public void initialPurchaseFlow(String serverCode, String roleId, String roleName, String skuId, String billingType) {
        // The overlay controller runs the whole purchase, including the before and after callbacks
        // set above.
        overlayController.purchaseProduct(serverCode, roleId, roleName, skuId, billingType);
    }

    //endregion

    //region 快取功能

    public void storeCache(final Request request) {
        requestCache.store(request);
    }

    public void deleteCache(Object tag) {
        requestCache.remove(tag);
    }

    public void loadCache() {
        // Asks the cache to schedule its pending requests; hasPurchaseCache reports whether any
        // are still pending.
        requestCache.schedule();
    }

    public void clearCache() {
        requestCache.clear();
    }

    public void toServerCode(final String serverGroup, final String roleId, final ApiCallback<String> callback) {
        // Without multi-role or a role id, the server group itself is the server code and is
        // returned synchronously.
        if (multiRole && !TextUtils.isEmpty(roleId)) {
            final Pair<String, String> key = new Pair<>(serverGroup, roleId);
            // A known (group, role) pair is answered from the account store without a request,
            // also synchronously.
            if (userContext.getRoleIdMap().containsKey(key)) {
                Log.d(TAG, "toServerCode containsKey");
                callback.onSuccess(userContext.getRoleIdMap().get(key));
            } else {
                ApiCallback responseCallback = new ApiCallback<ApiResponse>() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        // A transport success with a failed body is reported through onFailed with
                        // the server's message. Only a successful lookup is cached.
                        if (response.isSuccess()) {
                            String serverCode = response.getData().getServerCode();
                            userContext.putRoleId(key, serverCode);
                            Log.d(TAG, "toServerCode getKey");
                            callback.onSuccess(serverCode);
                        } else {
                            callback.onFailed(new EventError(response.getMessage()));
                        }
                    }

                    @Override
                    public void onFailed(EventError error) {
                        callback.onFailed(error);
                    }
                };
                // Guest and member accounts use different endpoints with the same arguments.
                if (userContext.isGuest()) {
                    ServiceManager.getInstance().getApiService().getGuestServerCode("", serverGroup, roleId).enqueue(responseCallback);
                } else {
                    ServiceManager.getInstance().getApiService().getMemberServerCode("", serverGroup, roleId).enqueue(responseCallback);
                }
            }
        } else {
            callback.onSuccess(serverGroup);
        }
    }
    //endregion

    public boolean isEnableLog() {
        return logEnabled;
    }

    private void loadSettings() {
        // Fetched once per construction. Until the reply lands the defaults stand, and on failure
        // they stay: every menu item enabled, logging off, versions 0, no share URL.
        ServiceManager.getInstance().getCdnService().getVersion(gameCode, "2.4.0").enqueue(new ApiCallback<CdnResponse>() {
            @Override
            public void onSuccess(CdnResponse response) {
                menu = response.getMenu();
                // Debug mode turns on only when env equals the MD5 built in isSettingsValid from
                // the game secret.
                if (response.getEnv() != null && isSettingsValid(response.getEnv())) {
                    ServiceManager.getInstance().enableDebugMode();
                }

                // Role id mappings that the reply marks as stale are dropped from the store before
                // multiRole is refreshed below.
                userContext.clearStaleRoleIds(response.getCache().getRoleIdMap());
                // A server purchase time newer than the last stored one clears the whole request
                // cache.
                if (response.getCache().getPurchase() > userContext.getLastPurchaseTime()) {
                    clearCache();
                }

                logEnabled = response.isLog();
                policyVersion = response.getPolicyVersion();
                bulletinVersion = response.getBulletinVersion();
                multiRole = response.isMultiRole();
                facebookShareUrl = response.getFacebookShareUrl();
            }

            @Override
            public void onFailed(EventError error) {
                Log.e(TAG, "Settings of gameCode not found.");
            }
        });
    }

    private boolean isSettingsValid(String env) {
        // The hash input is "2.4.0." followed by the secret and ".dev". Any other env value, or a
        // different secret, fails the check.
        return StringUtils.md5("2.4.0." + gameSecret + ".dev").equals(env);
    }

    public boolean isEnable(int index) {
        // A missing or short menu counts as enabled. Example: menu [1, 0] gives index 0 true,
        // index 1 false and index 5 true.
        return menu == null || menu.size() <= index || menu.get(index) == 1;
    }

    public int getPolicyVersion() {
        return policyVersion;
    }

    public int getBulletinVersion() {
        return bulletinVersion;
    }

    public OneStoreBillingManager getOneStoreIapManager() {
        // The cast throws ClassCastException when the overlay's billing service is not a
        // OneStoreBillingManager.
        return (OneStoreBillingManager) overlayController.getBillingService();
    }

    public String getString(@StringRes int resId) {
        // Uses the application context kept by the constructor.
        return context.getString(resId);
    }

    public boolean hasPurchaseCache() {
        return requestCache.hasPending();
    }

    public void setHalfEnable(boolean enable) {
        overlayController.setFloatAutoHide(enable);
    }

    public boolean isEnableGuest() {
        return guestEnabled;
    }

    public boolean isEnableLine() {
        return lineEnabled;
    }

    public void showQuestionnaire(final String triggerCode) {
        // The poll-list fetch is wrapped so it can run either at once or after the polled-id list
        // arrives.
        final Runnable action = new Runnable() {
            @Override
            public void run() {
                ServiceManager.getInstance().getPollService().getPollUpload(gameCode).enqueue(new ApiCallback<PollResponse>() {
                    @Override
                    public void onSuccess(PollResponse response) {
                        showPoll(response, triggerCode);
                    }

                    @Override
                    public void onFailed(EventError error) {
                        Log.d(TAG, error.getMessage());
                    }
                });
            }
        };

        // 尚未取得已填寫的問卷清單時，先向伺服器查詢
        if (userContext.getPolledIds() == null) {
            ServiceManager.getInstance().getApiService().getPolledIds("", "").enqueue(new ApiCallback<ApiResponse>() {
                @Override
                public void onSuccess(ApiResponse response) {
                    // Saved before the action runs so that showPoll can check the ids. If this
                    // fetch fails, no poll is shown.
                    userContext.savePolledIds(response.getData().getPolledIds());
                    action.run();
                }

                @Override
                public void onFailed(EventError error) {
                    Log.d(TAG, error.getMessage());
                }
            });
        } else {
            action.run();
        }
    }

    private void showPoll(PollResponse response, String triggerCode) {
        // Only the first poll whose trigger code matches is looked at; later matches are never
        // checked.
        if (response.getData() != null) {
            for (PollData data : response.getData().values()) {
                if (data.getTriggerCode().equals(triggerCode)) {
                    if (userContext.getPolledIds().contains(data.getId())) {
                        Log.w(TAG, "poll is done.");
                        return;
                    }
                    // Times are compared in whole seconds. Example: with start 100 and end 200,
                    // the poll shows at 100 and at 200 but not at 99 or 201.
                    long currentTime = System.currentTimeMillis() / 1000;
                    if (currentTime < data.getStartDate() || currentTime > data.getEndDate()) {
                        Log.w(TAG, "poll is closed.");
                        return;
                    }
                    // Shown only after both the already-done check and the time-window check pass.
                    overlayController.showPoll(data);
                    return;
                }
            }
            Log.w(TAG, "poll is undefine.");
        } else {
            Log.w(TAG, "polls is empty.");
        }
    }

    public void setRoleInfo(String serverCode, String roleId, String roleName) {
        // The stored serverCode is the one the login-continue event sends.
        this.serverCode = serverCode;
        this.roleId = roleId;
        this.roleName = roleName;
    }

    /**
     * Starts empty, so the event has a non-null code even before setRoleInfo runs.
     */
    private String serverCode = "";

    @Override
    public String getServerCode() {
        return serverCode;
    }

    @Override
    public String getRoleId() {
        return roleId;
    }

    @Override
    public String getRoleName() {
        return roleName;
    }

    @Override
    public String getGiftCode() {
        return giftCode;
    }

    @Override
    public void setResult(String result) {
        // Ends the progress that clickGiftSend showed and displays the listener's result text.
        overlayController.hideProgress();
        overlayController.showMessage(result);
    }

    /**
     * The timer is stopped, and it and the listeners dropped; later calls that use them fail until
     * init runs again.
     */
    public void release() {
        // The overlay is released first, then the references are dropped. The null checks let
        // release run on an instance from the test-only init, which has no timer.
        if (overlayController != null) {
            overlayController.release();
        }
        activity = null;
        callbackManager = null;
        bindAccountListener = null;
        giftClickListener = null;
        guestLoginClickListener = null;
        shareClickListener = null;
        homeClickListener = null;
        cafeClickListener = null;
        loginContinueCallback = null;
        if (loginContinueTimer != null) {
            loginContinueTimer.stop();
        }
        loginContinueTimer = null;
        shareCallback = null;
        requestLogHandler = null;
    }

    /**
     * Static and holding only the listener, so queued messages keep no reference to the SDK
     * object.
     */
    private static class LogHandler extends Handler {
        private OnRequestListener listener;

        LogHandler(OnRequestListener requestListener) {
            listener = requestListener;
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes other than 0 and 1 are ignored.
            switch (msg.what) {
                case 0:
                    listener.onRequest((String) msg.obj);
                    break;
                case 1:
                    listener.onResponse((String) msg.obj);
                    break;
            }
        }
    }
}
