/*
 * Receives Firebase Cloud Messaging messages, forwards their title, body and data to
 * ValdefenFCMHelper, which turns them into JSON for the Unity side, and then posts a system
 * notification that opens StartActivity. The title falls back to the app_name string when the
 * message carries none. A second builder, sendNotificationWithOption, reads a JSON option string
 * to pick a layout with a downloaded large icon or a padded big picture, and its tap opens the
 * given URL with a timestamp parameter. Resource ids are looked up by name through ResourceUtil or
 * Resources.getIdentifier.
 */
package jp.valdefen.libs.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import jp.valdefen.app.StartActivity;
import jp.valdefen.util.ResourceUtil;
import jp.valdefen.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ValdefenFirebaseMessagingService extends FirebaseMessagingService {
	private static final String TAG = "ValdefenFirebaseMessagingService";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "From: " + remoteMessage.getFrom());

		// Title and body are taken only from the notification part, and only when getData()
		// returned a map; otherwise they stay empty strings.
		String title = "";
		String body = "";
		Map<String, String> data = remoteMessage.getData();
		if (data != null) {
			RemoteMessage.Notification notification = remoteMessage.getNotification();
			if (notification != null) {
				title = notification.getTitle();
				body = notification.getBody();
			}
		}

		// getTitle() gives null when the notification part has no title, so the app name is used;
		// a null body is passed on unchanged.
		if (title == null) {
			title = getString(ResourceUtil.getIdentifierByString("app_name"));
		}

		if (data != null) {
			// String.valueOf writes the text "null" for a missing id or sender. The notification
			// below is posted only after Unity was notified, and only when a data map exists.
			data.put("google.sent_time", String.valueOf(remoteMessage.getSentTime()));
			data.put("google.message_id", String.valueOf(remoteMessage.getMessageId()));
			data.put("from", String.valueOf(remoteMessage.getFrom()));

			ValdefenFCMHelper.onMessageReceived(title, body, data);
			sendNotification(title, body);
		}
	}

	/**
	 * Create and show a simple notification containing the received message.
	 *
	 * @param messageBody FCM message body received.
	 */
	private void sendNotification(String title, String messageBody) {
		Intent intent = new Intent(this, StartActivity.class);
		// CLEAR_TOP finishes activities above an existing StartActivity in its task; FLAG_ONE_SHOT
		// lets the pending intent fire only once.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(
				this,
				0, /* Request code */
				intent,
				PendingIntent.FLAG_ONE_SHOT);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(ResourceUtil.getIdentifierByDrawable("ic_notification0"))
				.setContentTitle(title)
				.setContentText(messageBody)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);

		// notification channel for Android O and later
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From Android O a notification needs a channel; its id comes from the
			// notification_channel_id string resource.
			String channel_id = getString(ResourceUtil.getIdentifierByString("notification_channel_id"));
			notificationBuilder.setChannelId(channel_id);
		}

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// With the fixed id 0, each new notification replaces the one still showing.
		notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
	}

	private void sendNotificationWithOption(Context context, String subject, String message, String url, String option) {
		Util.dLog(TAG, "sendNotification: subject = " + subject + ", message = " + message + ", url = " + url + ", option = " + option);
		// Without an option, layout stays 0 and the default branch uses the resource title, the
		// message argument and the ic_notification_large icon.
		int layout = 0;
		String notificationTag = "";
		int smallIconResourceId = ResourceUtil.getIdentifierByDrawable("ic_notification0");
		Bitmap largeIcon = null;
		Bitmap bigPicture = null;

		String stringTitle = getString(ResourceUtil.getIdentifierByString("notification_title"));
		String stringMessage = message;
		String stringImage = "";

		JSONObject jsonOption = null;
		if (option != null) {
			try {
				jsonOption = new JSONObject(option);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jsonOption != null) {
				layout = jsonOption.optInt("layout", 0);
				notificationTag = jsonOption.optString("tag", "");
				// optInt gives -1 when "icon" is absent; icon 2 asks for ic_notification2. When no
				// drawable by that name exists, getIdentifier returns 0 and the check below falls
				// back.
				smallIconResourceId = getIdentifier(context, "ic_notification" + jsonOption.optInt("icon", -1), "drawable");

				if (smallIconResourceId == 0) {
					smallIconResourceId = ResourceUtil.getIdentifierByDrawable("ic_notification0");
				}
			}
		}

		// Layout 1 or 2 takes title, message and a large icon from "img"; 3 takes title and
		// message and makes "img" a big picture; 4 or 5 keep the resource title and message
		// argument but add the big picture. A nonzero layout is only set from jsonOption, so it is
		// non-null here.
		if (1 == layout || 2 == layout) {
			// Text + Small Icon
			stringTitle = jsonOption.optString("title", "");
			stringMessage = jsonOption.optString("message", "");
			stringImage = jsonOption.optString("img", "");
			if (!stringImage.equals("")) {
				largeIcon = getImage(stringImage);
			}
			// getImage gives null when the download or decoding fails, so the bundled large icon
			// is used instead.
			if (null == largeIcon) {
				largeIcon = BitmapFactory.decodeResource(getResources(), ResourceUtil.getIdentifierByDrawable("ic_notification_large"));
			}
		} else if (3 == layout) {
			// Text + BigPicture
			stringTitle = jsonOption.optString("title", "");
			stringMessage = jsonOption.optString("message", "");
			largeIcon = BitmapFactory.decodeResource(getResources(), ResourceUtil.getIdentifierByDrawable("ic_notification_large"));
			stringImage = jsonOption.optString("img", "");
			if (!stringImage.equals("")) {
				Bitmap bitmap = getImage(stringImage);
				bigPicture = convertBigPicture(bitmap);
			}
		} else if (4 == layout || 5 == layout) {
			// Text + Small Icon + BigPicture
			largeIcon = BitmapFactory.decodeResource(getResources(), ResourceUtil.getIdentifierByDrawable("ic_notification_large"));
			stringImage = jsonOption.optString("img", "");
			if (!stringImage.equals("")) {
				Bitmap bitmap = getImage(stringImage);
				bigPicture = convertBigPicture(bitmap);
			}
		} else {
			// default: large icon from resources
			largeIcon = BitmapFactory.decodeResource(getResources(), ResourceUtil.getIdentifierByDrawable("ic_notification_large"));
		}

		NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
				// 通知バーに表示されるテキスト
				.setTicker(stringTitle)
				// 通知ドロワーに表示されるタイトルのテキスト
				.setContentTitle(stringTitle)
				// 通知ドロワーに表示される本文のテキスト
				.setContentText(stringMessage)
				// 通知をクリックした時に開く画面を設定
				.setContentIntent(this.createPendingIntent(url, notificationTag))
				.setDefaults(Notification.DEFAULT_SOUND)
				.setAutoCancel(true);

		if (null != bigPicture) {
			nb.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPicture));
		}

		// The large icon is attached only below Lollipop; from Lollipop on, the bitmap prepared
		// above is not used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			nb.setSmallIcon(smallIconResourceId).setLargeIcon(largeIcon); // 通知ドロワーに表示される左のアイコン
		} else {
			nb.setSmallIcon(smallIconResourceId);
		}

		// notification channel for Android O and later
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channel_id = getString(ResourceUtil.getIdentifierByString("notification_channel_id"));
			nb.setChannelId(channel_id);
		}

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is the app_name resource id, so with the same tag each call removes and replaces
		// the earlier notification, while different tags coexist.
		nm.cancel(notificationTag, ResourceUtil.getIdentifierByString("app_name"));
		nm.notify(notificationTag, ResourceUtil.getIdentifierByString("app_name"), nb.build());
	}

	private int getIdentifier(Context context, String name, String defType) {
		return context.getResources().getIdentifier(name, defType, context.getPackageName());
	}

	/**
	 * Notificatonをクリックした際の処理（PendingIntent生成処理）を行う
	 * @param callToAction
	 * @param notificationTag
	 * @return PendingIntent
	 */
	private PendingIntent createPendingIntent(String callToAction, String notificationTag) {
		// http スキームの文字列を置き換える
		String schemeRemoved = callToAction.replaceFirst("http://", "REMOVED_SCHEME://");

		// 現在の時刻をパラメータに付けてインテントを作る
		long rt = System.currentTimeMillis();
		// callToAction must be non-null. A URL without "?" gets "?rt=<millis>", one with a query
		// gets "&rt=<millis>", so each intent carries different data.
		String uriString = schemeRemoved  + (schemeRemoved.contains("?") ? "&" : "?") + "rt=" + rt;

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
		intent.putExtra("notifyid", ResourceUtil.getIdentifierByString("app_name"));
		intent.putExtra("notifytag", notificationTag);
		// Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent and swaps in the latest
		// extras.
		return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * 指定したURLから画像を取得する
	 * @param urlString
	 * @return bmImg
	 */
	private Bitmap getImage(String urlString) {
		// Stays null when the URL is malformed (MalformedURLException is an IOException), the
		// connection fails or the stream cannot be decoded.
		Bitmap bmImg = null;
		HttpURLConnection urlCon = null;

		try {
			URL url = new URL(urlString);
			urlCon = (HttpURLConnection) url.openConnection();
			urlCon.setDoInput(true);
			urlCon.connect();

			InputStream imgIs = urlCon.getInputStream();
			bmImg = BitmapFactory.decodeStream(imgIs);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Disconnecting releases the connection, and its stream, on success and on error.
			if (urlCon != null) {
				urlCon.disconnect();
			}
		}
		return bmImg;
	}

	/**
	 * 横幅 = 縦高さ*1.8 となるように長方形に成型する
	 * @param originalBitmap
	 * @return specificBitmap
	 */
	private Bitmap convertBigPicture(Bitmap originalBitmap) {
		Bitmap specificBitmap = null;

		if (null == originalBitmap)
			return null;
		// 成型する前の画像のサイズを取得
		int originalHeight = originalBitmap.getHeight();
		int originalWidth = originalBitmap.getWidth();

		// 元画像のConfigを取得
		Bitmap.Config config = originalBitmap.getConfig();

		// The whole image is copied once so it can be written into the larger bitmap without
		// scaling.
		int[] pixels = new int[originalWidth * originalHeight];

		originalBitmap.getPixels(pixels, 0, originalWidth, 0, 0, originalWidth, originalHeight);

		// 元画像の幅  > 元画像の高さ*1.8 の場合
		if ( originalWidth > (float)originalHeight*1.8f) {
			// Example: a 900x300 image is wider than 540, so a 900x500 bitmap is made and the
			// image drawn at y = 100, centred vertically.
			specificBitmap = Bitmap.createBitmap(originalWidth, (int)((float)originalWidth/1.8f), config);
			specificBitmap.setPixels(pixels, 0, originalWidth, 0, (specificBitmap.getHeight() - originalHeight) / 2, originalWidth, originalHeight);
		} else {
			// Example: a 400x300 image is not wider than 540, so a 540x300 bitmap is made and the
			// image drawn at x = 70, centred horizontally.
			specificBitmap = Bitmap.createBitmap((int)((float)originalHeight*1.8f), originalHeight, config);
			specificBitmap.setPixels(pixels, 0, originalWidth, (specificBitmap.getWidth() - originalWidth) / 2, 0, originalWidth, originalHeight);
		}
		return specificBitmap;
	}
}
