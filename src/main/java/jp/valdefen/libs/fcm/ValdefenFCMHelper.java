package jp.valdefen.libs.fcm;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import jp.valdefen.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge between Firebase messaging and the Unity side. Every method that reads preferences
 * needs init() to have been called first, or activity is null.
 */
public class ValdefenFCMHelper {
	// define
	private static final String TAG = "ValdefenFCMHelper";
	private static final String PREF_KEY_FCM_SAVED_MESSAGE = "PREF_KEY_FCM_SAVED_MESSAGE";
	private static final String PREF_KEY_FCM_SAVED_KEY_URL = "PREF_KEY_FCM_SAVED_KEY_URL";
	
	// for use subscribe
	private static final String TOPIC_OSHIRASE = "android.oshirase";
	private static final String TOPIC_OSHIRASE_SANDBOX = "sandbox.android.oshirase";
	private static final String PREF_KEY_FCM_IS_SANDBOX = "PREF_KEY_FIREBASE_IS_SANDBOX";
	
	// active activity
	private static Activity activity = null;
	
	/**
	 * activity setter
	 * @param activity_ :
	 */
	public static void init(Activity activity_) {
		// Keeps the Activity in a static field and replaces any earlier one. Only its application
		// context and itself (for the Play Services check) are used.
		activity = activity_;
	}
	
	/**
	 * get firebase cloud message id
	 * @param isSANDBOX
	 * @return token
	 */
	public static String getToken(boolean isSANDBOX) {
		// save is SANDBOX
		SharedPreferences packagePrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		// The sandbox flag is saved before the availability check, so it is stored even when no
		// token is returned. subscribeOshirase() and unsubscribeOshirase() read it later.
		SharedPreferences.Editor editor = packagePrefs.edit();
		editor.putBoolean(PREF_KEY_FCM_IS_SANDBOX, isSANDBOX);
		editor.commit();
		
		// check google play services availability
		GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
		int result = gaa.isGooglePlayServicesAvailable(activity);
		// Returns null without subscribing when Google Play Services is missing or not usable.
		if (result != ConnectionResult.SUCCESS) {
			return null;
		}

		String token = null;
		if ( FirebaseInstanceId.getInstance() != null ) {
			// get token from google cloud message
			token = FirebaseInstanceId.getInstance().getToken();
			// Subscribes only once a token exists. A null token means there is no subscription
			// yet.
			if ( token != null ) {
				subscribeOshirase();
			}
		}

		return token;
	}

	/**
	 * subscribe topic of action : oshirase
	 */
	public static void subscribeOshirase() {
		SharedPreferences packagePrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		// Defaults to production when getToken() has never stored the flag.
		boolean isSANDBOX = packagePrefs.getBoolean(PREF_KEY_FCM_IS_SANDBOX, false);
		if ( isSANDBOX ) {
			FirebaseMessaging.getInstance().subscribeToTopic( TOPIC_OSHIRASE_SANDBOX );
			Util.dLog(TAG, "subscribe TOPIC OSHIRASE for SANDBOX");
		}
		else {
			FirebaseMessaging.getInstance().subscribeToTopic( TOPIC_OSHIRASE );
			Util.dLog(TAG, "subscribe TOPIC OSHIRASE for Production");
		}
	}

	/**
	 * unsubscribe topic of action : oshirase
	 */
	public static void unsubscribeOshirase() {
		// Reads the same stored flag as subscribeOshirase(), so a subscription is undone on the
		// same topic only if the flag has not changed in between.
		SharedPreferences packagePrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		boolean isSANDBOX = packagePrefs.getBoolean(PREF_KEY_FCM_IS_SANDBOX, false);
		if ( isSANDBOX ) {
			FirebaseMessaging.getInstance().unsubscribeFromTopic( TOPIC_OSHIRASE_SANDBOX );
		}
		else {
			FirebaseMessaging.getInstance().unsubscribeFromTopic( TOPIC_OSHIRASE );
		}
	}

	/**
	 * get saved message if available
	 */
	public static String getSavedMessage() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		// Read-once: the stored value is overwritten with "" right after reading, so a second call
		// returns "".
		String message = pref.getString(PREF_KEY_FCM_SAVED_MESSAGE, "");
		// remove
		pref.edit().putString(PREF_KEY_FCM_SAVED_MESSAGE, "").commit();
		return message;
	}
	
	public static String getSavedUrl() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		// Read-once like getSavedMessage(): the URL is cleared after it is read.
		String url = pref.getString(PREF_KEY_FCM_SAVED_KEY_URL, "");
		// remove
		pref.edit().putString(PREF_KEY_FCM_SAVED_KEY_URL, "").commit();
		return url;
	}
	
	/**
	 * Called when token refresh.
	 * @param token
	 */
	public static void onTokenRefresh(String token) {		
		// Notify UnitySDK
		Util.dLog(TAG, "onTokenRefresh token=" + token);
		// Passes the token as-is to the Unity object "NativeReceiver", null included.
		UnityPlayer.UnitySendMessage("NativeReceiver", "setGCMRegistrationId", token);
	}
	
	/**
	 * Called when message data received.
	 * @param title
	 * @param body
	 * @param data
	 */
	public static void onMessageReceived(String title, String body, Map<String, String> data) {
		String message = convertMessageToJson(title, body, data);
		Util.dLog(TAG, "onMessageReceived(title, body, data) message=" + message);
		// Notify UnitySDK
		UnityPlayer.UnitySendMessage("NativeReceiver", "OnFcmMessageReceived", message);
	}
	
	/**
	 * action handle for bundle (pushnotification, from FCM)
	 * @param bundle
	 */
	public static void handleReceivedMessage(Bundle bundle) {
		// extract
		String message = extractMessageFromBundle(bundle);
		// Only logs the extracted JSON. Nothing is stored or forwarded.
		Util.dLog(TAG, "onMessageReceived(bundle) message=" + message);
	}
	
	/**
	 * save message from bundle and save, if available.
	 * @param bundle
	 */
	public static void saveFcmMessageIfAvailable(Bundle bundle) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		String message = extractMessageFromBundle(bundle);
		// A bundle without an FCM message clears only the URL and leaves any saved message in
		// place.
		if (message == null) {
			// clear url data
			pref.edit().putString(PREF_KEY_FCM_SAVED_KEY_URL, "").commit();
		} else {
			String url = bundle.getString("url", "");
			pref.edit().putString(PREF_KEY_FCM_SAVED_MESSAGE, message).commit();
			// The message and URL are saved in two separate commits.
			pref.edit().putString(PREF_KEY_FCM_SAVED_KEY_URL, url).commit();
			Util.dLog(TAG, "onMessageReceived message=" + message);
		}
	}
	
	/**
	 * Extract message from bundle
	 * @param bundle
	 * @return message
	 */
	private static String extractMessageFromBundle(Bundle bundle) {
		// Only bundles carrying "google.message_id" count as FCM messages. Any other bundle gives
		// null.
		if (bundle == null) return null;
		
		String message = null;
		if (bundle.containsKey("google.message_id")) {
			Map<String,String> data = new HashMap<String, String>();
			for (String key : bundle.keySet()) {
				// Each extra is turned into a string, so a null value here throws
				// NullPointerException.
				data.put(key, bundle.get(key).toString());
			}
			message = convertMessageToJson(null, null, data);
		}
		return message;
	}
	
	/**
	 * JSON : exchange message before saving
	 * @param title
	 * @param body
	 * @param data
	 * @return {"title":"title", "body":"body", "key":"key", "action":"action", "actionargs":"actionargs"}
	 */
	private static String convertMessageToJson(String title, String body, Map<String, String> data) {
		// set body for object : data field is higher priority 
		if (data.containsKey("title")) {
			// Values from the data map override the notification title and body. Example:
			// notification title "A" with data title "B" gives "B".
			title = data.get("title");
		}
		if (data.containsKey("body")) {
			body = data.get("body");
		}
		
		// exchange message to json from data
		JSONObject json = new JSONObject();
		try {
			json.put("title", title);
			json.put("body", body);

			// The null check comes after the containsKey calls above, so a null map has already
			// thrown by this point.
			if (data != null) {
				if (data.containsKey("key")) {
					json.put("key", data.get("key"));
				}
				// "actionargs" is copied only when "action" is present as well.
				if (data.containsKey("action")) {
					json.put("action", data.get("action"));
					if (data.containsKey("actionargs")) {
						json.put("actionargs", data.get("actionargs"));
					}
				}
			}
			return json.toString();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns null only when the JSON put fails.
		return null;
	}
}
