/*
 * Reads and writes app settings in one private SharedPreferences file: the screen lock mode, the
 * ad flag, and two last-boot time strings, one by device clock and one by server clock. Writes use
 * apply, so they return before the disk write ends.
 */
package jp.valdefen.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アプリ設定（プリファレンスに保持）
 */
public class Config {
	/** 課金種別 (0: Google Play) */
	public static final int APP_PURCHASE_TYPE = 0;

	/**
	 * The preference file name; another name would read a different, empty file.
	 */
	private static final String PREF_NAME = "jp.valdefen.app.Config";
	private static final String KEY_SCREEN_LOCK_MODE = "SCREEN_LOCK_MODE";
	private static final String KEY_ENABLE_AD_VIEW = "ENABLE_AD_VIEW";
	private static final String KEY_LAST_BOOT_TIME_LOCAL = "LAST_BOOT_TIME_LOCAL";
	private static final String KEY_LAST_BOOT_TIME_SERVER = "LAST_BOOT_TIME_SERVER";

	private SharedPreferences pref;

	public Config(Context context) {
		pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * スクリーンロックモード (true: 画面消灯を許す)
	 */
	public boolean getScreenLockMode() {
		// Defaults to false, so StartActivity keeps the screen on until the mode is set.
		return pref.getBoolean(KEY_SCREEN_LOCK_MODE, false);
	}

	public void setScreenLockMode(boolean lock) {
		pref.edit().putBoolean(KEY_SCREEN_LOCK_MODE, lock).apply();
	}

	/**
	 * 広告表示フラグ (広告削除前は true)
	 */
	public boolean getEnableAdView() {
		// No setter here, so this is true until the key is written elsewhere.
		return pref.getBoolean(KEY_ENABLE_AD_VIEW, true);
	}

	/**
	 * 最終起動時刻 (local: 端末時刻、それ以外: サーバー時刻)
	 */
	public String getLastBootTime(boolean local) {
		// The boolean picks one of the two keys; "" means that time was never stored.
		return pref.getString(local ? KEY_LAST_BOOT_TIME_LOCAL : KEY_LAST_BOOT_TIME_SERVER, "");
	}

	public void setLastBootTime(boolean local, String time) {
		pref.edit().putString(local ? KEY_LAST_BOOT_TIME_LOCAL : KEY_LAST_BOOT_TIME_SERVER, time).apply();
	}
}
