/*
 * Read-only access to the install referrer, kept in its own private preferences file, separate
 * from the file of jp.valdefen.app.Config.
 */
package jp.valdefen.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アプリケーション設定（インストール時のリファラをプリファレンスに保持）
 */
public class Config {
	private static final String PREF_NAME = "jp.valdefen.config.Config";
	private static final String KEY_REFERRER_AT_INSTALLED = "REFERRER_AT_INSTALLED";

	private SharedPreferences pref;

	public Config(Context context) {
		pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * インストール時のリファラ (無ければ "")
	 */
	public String getReferrerAtInstalled() {
		// Gives "" when no referrer was stored.
		return pref.getString(KEY_REFERRER_AT_INSTALLED, "");
	}
}
