/*
 * Tracks runtime permission requests, with at most one pending request per permission.
 * checkPermission returns a request object at once. If the permission is already held, that object
 * is already finished. Otherwise callers share the pending request for that permission, and the
 * system dialog is shown unless a rationale is due and alwaysShow is false. The host activity must
 * forward its permission results to onRequestPermissionsResult, which finishes the matching
 * requests and then relays the raw result to registered listeners.
 */
package jp.valdefen.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * RuntimePermissionのリクエスト管理
 * ・permission毎に一意なRequestを管理する
 * ・リクエストは許可結果が出る or キャンセルされるまで終わらない
 * ・Request毎に説明が必要か判断できるようにする
 **/
public final class RuntimePermissionManager {
	public interface IPermissionResultListener {
		void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	}

	/**
	 * Listeners get every permission result passed in, including ones with other request codes.
	 */
	private static ArrayList<IPermissionResultListener> listeners = new ArrayList<IPermissionResultListener>();

	// まだ許可されていないpermission関連のRequestを管理
	private static HashMap<String, RuntimePermissionRequest> requestHashMap = new HashMap<String, RuntimePermissionRequest>();

	/**
	 * Fixed request code that marks results as coming from requestPermission.
	 */
	private static final int REQUEST_RUNTIME_PERMISSION = 20000;

	/**
	 * Guards requestHashMap only.
	 */
	private static final Object syncObj = new Object();

	private RuntimePermissionManager() { }

	/**
	 * リスナを登録する
	 * @param listener
	 */
	public static void addListener(@NonNull IPermissionResultListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	/**
	 * リスナを削除する
	 * @param listener
	 */
	public static void removeListener(@NonNull IPermissionResultListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Opens this app's system details screen, where permissions can be changed by hand.
	 */
	public static void openApplicationDetailsSettings(Context context) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", context.getPackageName(), null);
		intent.setData(uri);
		context.startActivity(intent);
	}

	/**
	 * 指定したPermissionが使用許可されているかどうか
	 * @param activity
	 * @param permission
	 * @return
	 */
	public static boolean hasPermission(Activity activity, String permission) {
		// Below Android M permissions are granted at install time, so this is always true there.
		return (
			Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
			(ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
		);
	}

	/**
	 * RuntimePermissionのリクエストの結果を後で受け取る。
	 * @param activity
	 * @param permission
	 * @return
	 */
	public static RuntimePermissionRequest checkPermission(Activity activity, String permission) {
		return checkPermission(activity, permission, true);
	}

	/**
	 * RuntimePermissionのリクエストの結果を後で受け取る。
	 * @param activity
	 * @param permission
	 * @param alwaysShow 説明が必要と判定された場合も権限取得ダイアログを表示する
	 * @return
	 */
	public static RuntimePermissionRequest checkPermission(Activity activity, String permission, boolean alwaysShow) {
		// If the permission is already held, this fresh request is returned finished and never
		// enters the map.
		RuntimePermissionRequest request =new RuntimePermissionRequest(permission);
		if (hasPermission(activity, permission)) {
			// パーミッションの使用許可が成されている
			request.finish(true);
		} else {
			// 開いていたリクエストがあれば取得する。
			synchronized (syncObj) {
				// A second call for the same pending permission gets the first call's request
				// object, so both callers see the same result.
				if (requestHashMap.containsKey(permission)) {
					request = requestHashMap.get(permission);
				} else {
					requestHashMap.put(permission, request);
				}
			}

			// True when the user has refused before without blocking further prompts. With
			// alwaysShow false, the request stays pending and marked as needing an explanation,
			// and no dialog is shown.
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				if (alwaysShow) {
					requestPermission(activity, request);
				} else {
					// 「説明が必要と判定された」という結果を返す
					request.shouldShowExplanation();
				}
			} else {
				requestPermission(activity, request);
			}
		}

		return request;
	}

	/**
	 * Finishes the pending request for this permission as denied and drops it from the map, so the
	 * next checkPermission starts a new one; a request that has already finished is left alone.
	 */
	public static void cancelRequest(RuntimePermissionRequest request) {
		if (!request.isFinished()) {
			RuntimePermissionRequest hashRequest = null;
			synchronized (syncObj) {
				hashRequest = requestHashMap.remove(request.getPermission());
			}
			if (hashRequest != null) {
				hashRequest.finish(false);
			}
		}
	}

	public static void requestPermission(Activity activity, RuntimePermissionRequest request) {
			if (!request.isFinished()) {
				String[] permissions = {request.getPermission()};
				// Results arrive later in onRequestPermissionsResult under this code.
				ActivityCompat.requestPermissions(activity, permissions, REQUEST_RUNTIME_PERMISSION);
			}
	}

	/**
	 * 許可結果を該当するRequestへ反映し、登録されたリスナへ通知する。
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each permission in the result finishes its pending request, granted only on
		// PERMISSION_GRANTED. An empty result array, as from an interrupted dialog, finishes
		// nothing, and the requests stay pending.
		if (requestCode == REQUEST_RUNTIME_PERMISSION && grantResults.length > 0) {
			for (int i = 0; i < grantResults.length; ++i) {
				RuntimePermissionRequest request = null;
				synchronized (syncObj) {
					request = requestHashMap.remove(permissions[i]);
				}
				if (request != null) request.finish(grantResults[i] == PackageManager.PERMISSION_GRANTED);
			}
		}
		// Listeners are told after the requests are finished, for any request code.
		for (IPermissionResultListener listener: listeners) {
			listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
