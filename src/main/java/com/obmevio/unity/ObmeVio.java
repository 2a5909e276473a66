/*
 * Exposes static entry points that Unity calls by name to drive one shared WGSDK instance. Init
 * creates and stores that instance, and every other entry point except HasPurchaseCache, Login,
 * SetGiftResult and SetGuestId dereferences it, so Init must run first. Requests arrive as JSON or
 * plain strings. Results go back asynchronously as UnityMessage events that echo the caller's
 * callbackId, so Unity can match each reply to its request. The gift and guest flows take two
 * steps: an SDK click hands over a callback that is kept in a static field, Unity is notified, and
 * a later SetGiftResult or SetGuestId call completes it.
 */
package com.obmevio.unity;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.obmevio.android.WGSDK;
import com.obmevio.android.auth.GuestIdCallback;
import com.obmevio.android.auth.GuestLoginClickListener;
import com.obmevio.android.billing.BeforePurchaseCallback;
import com.obmevio.android.billing.PurchaseCallback;
import com.obmevio.android.billing.PurchaseEx;
import com.obmevio.android.event.AppEvent;
import com.obmevio.android.event.EventCallback;
import com.obmevio.android.event.EventError;
import com.obmevio.android.event.LevelUpEvent;
import com.obmevio.android.event.LoginContinueEvent;
import com.obmevio.android.event.PayEvent;
import com.obmevio.android.event.SetRoleEvent;
import com.obmevio.android.home.bind.BindAccountListener;
import com.obmevio.android.home.gift.GiftClickListener;
import com.obmevio.android.home.gift.GiftResultCallback;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge called from Unity by method name; each entry point takes JSON or plain strings and
 * replies through UnityMessage events on the "ObmeVio" object.
 */
public class ObmeVio {
    /**
     * Shared log tag; UnityBridge and UnityMessage also log under it.
     */
    public static final String TAG = ObmeVio.class.getSimpleName();

    /**
     * Assigned only by Init; a second Init call replaces it with a new instance.
     */
    private static WGSDK sdk;
    /**
     * Handed over by the SDK on each gift send click and kept until the next click overwrites it,
     * so SetGiftResult always answers the most recent click.
     */
    private static GiftResultCallback giftResultCallback;
    /**
     * Same lifecycle as giftResultCallback, for the guest login click and SetGuestId.
     */
    private static GuestIdCallback guestIdCallback;

    public static void AddWidget(String args) throws JSONException {
        Log.d(TAG, "add widget: " + args);
        JSONObject params = new JSONObject(args);
        // Missing keys do not throw: ratio becomes 0 and the gravities become empty strings; only
        // malformed JSON in args throws.
        sdk.addWidget(params.optInt("ratio"), params.optString("gravity"), params.optString("trashGravity"));
    }

    public static boolean HasPurchaseCache() {
        // The null check lets Unity ask this before Init and get false instead of an exception.
        return sdk != null && sdk.hasPurchaseCache();
    }

    public static void Init(String args) throws JSONException {
        Log.d(TAG, "Init: " + args);
        JSONObject params = new JSONObject(args);
        // Missing keys become empty strings, or 0 for iapType. The activity comes from
        // UnityBridge, which returns null when Unity's current activity cannot be read.
        sdk = WGSDK.init(
                UnityBridge.getCurrentActivity(),
                params.optString("wggc"),
                params.optString("wggs"),
                params.optString("webClientId"),
                params.optString("channelId"),
                params.optInt("iapType"),
                params.optString("publicKey"));
    }

    public static void InitialPurchaseFlow(String productIds, String productType, String userId, String orderId, String developerPayload) {
        // Passed through unchanged; productIds is forwarded as the raw string Unity sent.
        sdk.initialPurchaseFlow(productIds, productType, userId, orderId, developerPayload);
    }

    public static void LineShareMessage(String args) {
        sdk.lineShareMessage(args);
    }

    public static void LineSharePhoto(String args) {
        sdk.lineSharePhoto(args);
    }

    public static void LogEvent(String args, String callbackId) throws JSONException {
        Log.d(TAG, "log event: " + args + " " + callbackId);
        JSONObject params = new JSONObject(args);
        String modelName = params.optString("modelName");
        AppEvent event;
        // Only these four model names build an event; any other name, including a missing one,
        // returns without logging and sends no reply for callbackId.
        switch (modelName) {
            case "WGSDKPayEvent":
                event = new PayEvent(
                        params.optString("serverCode"),
                        params.optString("roleName"),
                        params.optString("purchaseData"),
                        params.optString("signature"),
                        params.optString("roleId"));
                break;
            case "WGSDKSetRoleEvent":
                event = new SetRoleEvent(
                        params.optString("serverCode"),
                        params.optString("roleName"),
                        params.optString("gameUid"),
                        params.optString("roleId"));
                break;
            case "WGSDKLevelUpEvent":
                event = new LevelUpEvent(
                        params.optString("serverCode"),
                        params.optString("value"),
                        params.optString("roleId"));
                break;
            case "WGSDKLoginContinueEvent":
                event = new LoginContinueEvent(
                        params.optString("serverCode"),
                        params.optString("value"),
                        params.optString("roleId"));
                break;
            default:
                return;
        }
        sdk.logEvent(event, new EventCallback() {
            @Override
            public void onEventResponse(EventError error) {
                UnityMessage message = UnityMessage.newMessage("OnWGSDKLogEventComplete");
                // On success the reply carries only callbackId; on failure, error and message both
                // hold the error text, status is "0", and errCode is added.
                if (error != null) {
                    message
                            .put("error", error.getMessage())
                            .put("status", "0")
                            .put("message", error.getMessage())
                            .put("errCode", error.getErrorCode());
                }
                message.put("callbackId", callbackId).send();
            }
        });
    }

    public static void Login(String args) {
        // the login parameters carry the account password, so they are not logged
        Log.d(TAG, "login");
        // Login runs in a separate relay activity so its result can come back through
        // onActivityResult; args travels whole in the login_params extra and is parsed there.
        Intent intent = new Intent(UnityBridge.getCurrentActivity(), WGUnityLoginActivity.class);
        intent.putExtra("login_params", args);
        UnityBridge.getCurrentActivity().startActivity(intent);
    }

    public static void Logout(String args) {
        Log.d(TAG, "logout: " + args);
        sdk.logout();
        // Sent as soon as sdk.logout returns, with empty params and no callbackId.
        UnityMessage.newMessage("OnWGSDKLogoutComplete").send();
    }

    public static void RemoveWidget(String args) {
        Log.d(TAG, "remove widget: " + args);
        sdk.removeWidget();
    }

    public static void SetBeforePurchaseCallback(final String callbackId) {
        Log.d(TAG, "set before purchase callback: " + callbackId);
        sdk.setBeforePurchaseCallback(new BeforePurchaseCallback() {
            @Override
            public void onPurchasesUpdated(int responseCode, @Nullable List<PurchaseEx> purchases) {
                // Updates report only nonzero codes, so a code 0 update sends nothing; code 1, for
                // example, sends error USER_CANCELED.
                if (responseCode != 0) {
                    UnityMessage.newMessage("OnWGSDKBeforePurchaseCallback")
                            .put("error", billingCodeName(responseCode))
                            .put("callbackId", callbackId)
                            .send();
                }
            }

            @Override
            public void onConsumeFinished(int responseCode, PurchaseEx purchase) {
                // Unlike onPurchasesUpdated, this reports every outcome, so code 0 is sent with an
                // empty error.
                UnityMessage.newMessage("OnWGSDKBeforePurchaseCallback")
                        .put("error", billingCodeName(responseCode))
                        .put("orderId", purchase.getOrderId())
                        .put("productId", purchase.getProductId())
                        .put("purchaseTime", String.valueOf(purchase.getPurchaseTime() / 1000))
                        .put("callbackId", callbackId)
                        .send();
            }
        });
    }

    private static String billingCodeName(int code) {
        // Any code not listed, 0 included, maps to the empty string.
        switch (code) {
            case 1:
                return "USER_CANCELED";
            case 2:
                return "SERVICE_UNAVAILABLE";
            case 3:
                return "BILLING_UNAVAILABLE";
            case 4:
                return "ITEM_UNAVAILABLE";
            case 5:
                return "DEVELOPER_ERROR";
            case 6:
                return "ERROR";
            case 7:
                return "ITEM_ALREADY_OWNED";
            case 8:
                return "ITEM_NOT_OWNED";
            case -1:
                return "SERVICE_DISCONNECTED";
            default:
                return "";
        }
    }

    public static void SetBindAccountListener(final String callbackId) {
        Log.d(TAG, "add bind account callback: " + callbackId);
        // Forwards the old id, the new id and the access token exactly as the SDK supplies them.
        sdk.setBindAccountListener(new BindAccountListener() {
            @Override
            public void onBindAccount(String oldAccount, String newAccount, String accessToken) {
                UnityMessage.newMessage("OnWGSDKBindAccountComplete")
                        .put("oldId", oldAccount)
                        .put("newId", newAccount)
                        .put("accessToken", accessToken)
                        .put("callbackId", callbackId)
                        .send();
            }
        });
    }

    public static void SetCafeClickListener(final String callbackId) {
        Log.d(TAG, "set cafe click listener: " + callbackId);
        // The cafe, home and share click listeners all send the same OnWGSDKSimpleCallback with
        // only callbackId, so Unity can tell them apart only by the id registered for each.
        sdk.setCafeClickListener(new WGSDK.OnClickListener() {
            @Override
            public void onClick() {
                UnityMessage.newMessage("OnWGSDKSimpleCallback").put("callbackId", callbackId).send();
            }
        });
    }

    public static void SetGiftClickCallback(final String callbackId) {
        Log.d(TAG, "set gift click listener: " + callbackId);
        sdk.setGiftClickListener(new GiftClickListener() {
            @Override
            public void onSendClick(GiftResultCallback callback) {
                // Stored before the message goes out, so a SetGiftResult made from Unity's handler
                // finds this callback. The four values are read from the SDK at click time.
                giftResultCallback = callback;
                UnityMessage.newMessage("OnWGSDKGiftCallback")
                        .put("serverCode", sdk.getServerCode())
                        .put("roleId", sdk.getRoleId())
                        .put("roleName", sdk.getRoleName())
                        .put("giftCode", sdk.getGiftCode())
                        .put("callbackId", callbackId)
                        .send();
            }
        });
    }

    public static void SetGiftResult(String args) {
        Log.d(TAG, "set gift result: " + args);
        // A result that arrives before any gift click is dropped without notice.
        if (giftResultCallback != null) {
            giftResultCallback.setResult(args);
        }
    }

    public static void SetGuestId(String args) {
        Log.d(TAG, "set guest id: " + args);
        // A guest id that arrives before any guest login click is dropped without notice.
        if (guestIdCallback != null) {
            guestIdCallback.setGuestId(args);
        }
    }

    public static void SetGuestLoginClickListener(final String callbackId) {
        Log.d(TAG, "set guest login click listener: " + callbackId);
        sdk.setGuestLoginClickListener(new GuestLoginClickListener() {
            @Override
            public void onClick(GuestIdCallback callback) {
                // Stored before Unity is notified, so SetGuestId can answer this click.
                guestIdCallback = callback;
                UnityMessage.newMessage("OnWGSDKGuestCallback")
                        .put("callbackId", callbackId)
                        .send();
            }
        });
    }

    public static void SetHalfEnable(String args) {
        // Only the exact string "True" enables it; "true", "1" or null all pass false.
        sdk.setHalfEnable("True".equals(args));
    }

    public static void SetHomeClickListener(final String callbackId) {
        Log.d(TAG, "set home click listener: " + callbackId);
        sdk.setHomeClickListener(new WGSDK.OnClickListener() {
            @Override
            public void onClick() {
                UnityMessage.newMessage("OnWGSDKSimpleCallback").put("callbackId", callbackId).send();
            }
        });
    }

    public static void SetPurchaseCallback(final String callbackId) {
        Log.d(TAG, "set purchase callback: " + callbackId);
        sdk.setPurchaseCallback(new PurchaseCallback() {
            @Override
            public void onLogPurchase(EventError eventError, PurchaseEx purchase) {
                UnityMessage.newMessage("OnWGSDKPurchaseCallback")
                        .put("error", eventError != null ? eventError.toString() : "")
                        .put("orderId", purchase.getOrderId())
                        .put("productId", purchase.getProductId())
                        .put("purchaseTime", String.valueOf(purchase.getPurchaseTime() / 1000))
                        .put("callbackId", callbackId)
                        .send();
            }
        });
    }

    public static void SetShareClickCallback(final String callbackId) {
        Log.d(TAG, "set share click callback: " + callbackId);
        // Sends the same message as the cafe and home listeners, distinguished only by callbackId.
        sdk.setShareClickListener(new WGSDK.OnClickListener() {
            @Override
            public void onClick() {
                UnityMessage.newMessage("OnWGSDKSimpleCallback").put("callbackId", callbackId).send();
            }
        });
    }

    public static void Share(String args, String callbackId) throws JSONException {
        Log.d(TAG, "share: " + args + " " + callbackId);
        JSONObject params = new JSONObject(args);
        String modelName = params.optString("modelName");
        ShareContent<?, ?> shareContent = null;
        // Any model name other than these four leaves shareContent null, and it is still handed to
        // sdk.share below.
        switch (modelName) {
            case "WGSDKShareLink":
                shareContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(params.optString("contentUrl")))
                        .build();
                break;
            case "WGSDKSharePhoto":
                SharePhotoContent.Builder photoContentBuilder = new SharePhotoContent.Builder();
                // getJSONArray throws if content is missing or not an array, which ends the call
                // before anything is sent, so Unity gets no reply. Photos are added in array
                // order.
                JSONArray photoArray = params.getJSONArray("content");
                for (int i = 0; i < photoArray.length(); i++) {
                    JSONObject item = photoArray.getJSONObject(i);
                    SharePhoto photo = new SharePhoto.Builder()
                            .setImageUrl(Uri.parse(item.optString("imageUrl")))
                            .build();
                    photoContentBuilder.addPhoto(photo);
                }
                shareContent = photoContentBuilder.build();
                break;
            case "WGSDKShareVideo":
                // Both video and preview must be JSON objects, or the call throws before sharing;
                // a missing localUrl or imageUrl becomes an empty Uri instead.
                JSONObject videoObject = params.getJSONObject("video");
                ShareVideo video = new ShareVideo.Builder()
                        .setLocalUrl(Uri.parse(videoObject.optString("localUrl")))
                        .build();
                JSONObject previewObject = params.getJSONObject("preview");
                SharePhoto previewPhoto = new SharePhoto.Builder()
                        .setImageUrl(Uri.parse(previewObject.optString("imageUrl")))
                        .build();
                shareContent = new ShareVideoContent.Builder()
                        .setContentTitle(params.optString("contentTitle"))
                        .setContentDescription(params.optString("contentDescription"))
                        .setPreviewPhoto(previewPhoto)
                        .setVideo(video)
                        .build();
                break;
            case "WGSDKShareMedia":
                ShareMediaContent.Builder mediaContentBuilder = new ShareMediaContent.Builder();
                JSONArray mediaArray = params.getJSONArray("content");
                for (int i = 0; i < mediaArray.length(); i++) {
                    JSONObject item = mediaArray.getJSONObject(i);
                    String type = item.optString("type");
                    // Items whose type is neither photo nor video, or is missing, are skipped
                    // without error.
                    if ("photo".equals(type)) {
                        SharePhoto photo = new SharePhoto.Builder()
                                .setImageUrl(Uri.parse(item.optString("imageUrl")))
                                .build();
                        mediaContentBuilder.addMedium(photo);
                    } else if ("video".equals(type)) {
                        ShareVideo mediaVideo = new ShareVideo.Builder()
                                .setLocalUrl(Uri.parse(item.optString("localUrl")))
                                .build();
                        mediaContentBuilder.addMedium(mediaVideo);
                    }
                }
                shareContent = mediaContentBuilder.build();
                break;
        }
        // The ShareCallback sends Unity's reply once the SDK reports success, cancellation or an
        // error.
        sdk.share(shareContent, new ShareCallback(callbackId));
    }

    public static void ShareLink(String args, String callbackId) {
        Log.d(TAG, "share link: " + args + " " + callbackId);
        // Unlike Share, args here is the raw link string, not JSON.
        sdk.shareLink(Uri.parse(args), new ShareCallback(callbackId));
    }

    public static void ShareMedia(String args, String callbackId) throws JSONException {
        Log.d(TAG, "share media: " + args + " " + callbackId);
        // args is a JSON array of paths kept in order; ["a.mp4","b.jpg"] becomes a two-element
        // array with a.mp4 first.
        JSONArray array = new JSONArray(args);
        String[] paths = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            paths[i] = array.getString(i);
        }
        sdk.shareMedia(paths, new ShareCallback(callbackId));
    }

    public static void ShowQuestionnaire(String args) {
        Log.d(TAG, "show questionnaire " + args);
        sdk.showQuestionnaire(args);
    }

    /**
     * Turns each share outcome into one OnWGSDKSimpleCallback that carries the stored callbackId.
     * Success adds no error key, cancellation sends error USER_CANCELED, and a failure sends the
     * exception text.
     */
    static class ShareCallback implements FacebookCallback<Sharer.Result> {
        private final String callbackId;

        ShareCallback(String callbackId) {
            this.callbackId = callbackId;
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            handleResult(result);
        }

        @Override
        public void onCancel() {
            UnityMessage.newMessage("OnWGSDKSimpleCallback")
                    .put("error", "USER_CANCELED")
                    .put("callbackId", callbackId)
                    .send();
        }

        @Override
        public void onError(FacebookException error) {
            Log.e(ObmeVio.TAG, "facebook share failed: " + error.toString());
            UnityMessage.newMessage("OnWGSDKSimpleCallback")
                    .put("error", error.toString())
                    .put("callbackId", callbackId)
                    .send();
        }

        public void handleResult(Sharer.Result result) {
            // The Sharer.Result contents are not forwarded; Unity learns only that the share
            // succeeded.
            UnityMessage.newMessage("OnWGSDKSimpleCallback").put("callbackId", callbackId).send();
        }
    }
}
