/*
 * Looks up an installed package by name and returns its PackageInfo, or null when no such package
 * is installed.
 */
package jp.valdefen.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class Utility {
	/**
	 * 指定した名前のパッケージがインストールされているか判定する。
	 * インストールされている場合、パッケージ情報を返す。
	 * @param context
	 * @param name
	 * @return
	 */
	public static PackageInfo findPackageInfo(Context context, String name) {
		PackageInfo packageInfo = null;

		PackageManager pm = context.getPackageManager();
		try {
			// Flags of 0 fetch only the basic package fields.
			packageInfo = pm.getPackageInfo(name, 0);
		} catch (PackageManager.NameNotFoundException e) {
			// パッケージが見つからない場合はnullを返す
		}

		return packageInfo;
	}
}
