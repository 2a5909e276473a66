package jp.valdefen.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import jp.valdefen.config.Config;
import jp.valdefen.util.ResourceUtil;

/**
 * アプリケーション：リソース参照・定数のコンテキスト・設定を用意する。
 * Push messages and alarms can start the process without StartActivity, so what they need is set up
 * here.
 */
public class ValdefenApplication extends Application {
    private Config config;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up first because the channel below looks up its strings through ResourceUtil.
        ResourceUtil.setup(this);
        AppConsts.appContext = this;
        config = new Config(this);

        // Android O 以降は通知チャンネルが必要
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists only updates its name and description, so
            // this can run on every start.
            NotificationChannel channel = new NotificationChannel(getString(ResourceUtil.getIdentifierByString("notification_channel_id")),
                    getString(ResourceUtil.getIdentifierByString("notification_title")), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    public Config getConfig() {
        return config;
    }
}
