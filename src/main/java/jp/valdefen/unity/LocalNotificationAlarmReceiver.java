/*
 * Shows a local notification when its broadcast arrives, taking the id, title and body from the
 * Intent extras. Tapping it opens a fixed URI through ACTION_VIEW and dismisses it. Below Lollipop
 * a large icon and ticker are added, and from Oreo on a channel id read from string resources is
 * set.
 */
package jp.valdefen.unity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import jp.valdefen.util.ResourceUtil;
import jp.valdefen.util.Util;

public class LocalNotificationAlarmReceiver extends BroadcastReceiver {

    public static final String EXTRA_ID = "id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id defaults to 0. notify replaces any shown notification with the same id, so
        // alarms sharing an id overwrite each other.
        int id = intent.getIntExtra(EXTRA_ID, 0);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String body = intent.getStringExtra(EXTRA_BODY);
        int smallIcon = ResourceUtil.getIdentifierByDrawable("ic_notification0");

        Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("REMOVED_SCHEME://REMOVED_DOMAIN"));
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
        // PendingIntent, updated rather than duplicated.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(smallIcon)
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true);

        // API Level21未満では大きいアイコンとティッカーを設定
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Bitmap imgRes = BitmapFactory.decodeResource(context.getResources(), ResourceUtil.getIdentifierByDrawable("ic_notification_large"));
            int w = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
            int h = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
            // 画像サイズが大きい場合縮小
            if (imgRes.getWidth() > w || imgRes.getHeight() > h) {
                // Scales to exactly w by h, so a 192x128 bitmap with a 64x64 limit becomes 64x64
                // and its aspect ratio changes. Images within both limits are left as is.
                imgRes = Bitmap.createScaledBitmap(imgRes, w, h, true);
            }
            nb.setLargeIcon(imgRes).setTicker(title);
        }

        // API Level26(AndroidO)以上ではChannel Idが必須
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_id = context.getString(ResourceUtil.getIdentifierByString("notification_channel_id"));
            // Without a channel id, Oreo and later do not show the notification.
            nb.setChannelId(channel_id);
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, nb.build());
        Util.dLog("Unity", "SuccessReceive");
    }
}
