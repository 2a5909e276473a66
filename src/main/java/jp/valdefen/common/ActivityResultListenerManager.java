/*
 * A static registry that fans activity results out to listeners. The host must call
 * onActivityResult with each result, and every registered listener then gets it in registration
 * order. Adding the same listener twice keeps a single entry.
 */
package jp.valdefen.common;

import android.content.Intent;
import android.support.annotation.NonNull;

import java.util.ArrayList;

public final class ActivityResultListenerManager {
	public interface IActivityResultListener {
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * Shared across the process; entries are held until removeListener is called.
	 */
	private static ArrayList<IActivityResultListener> listeners = new ArrayList<IActivityResultListener>();

	private ActivityResultListenerManager() { }

	/**
	 * リスナを登録する
	 * 
	 * @param listener
	 */
	public static void addListener(@NonNull IActivityResultListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	/**
	 * リスナを削除する
	 * 
	 * @param listener
	 */
	public static void removeListener(@NonNull IActivityResultListener listener) {
		listeners.remove(listener);
	}

	/**
	 * 登録されたリスナへ結果を通知する。
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (IActivityResultListener listener: listeners) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}
}
