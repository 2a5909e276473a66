package jp.valdefen.libs;

import android.content.Context;

/**
 * アセットダウンロードの通知用情報
 * Keeps the context that AssetService's (native) asset download uses for its notification.
 */
public class AssetInfo {
	public static Context context;

	public AssetInfo(Context cont) {
		// Each new instance replaces the shared static context.
		context = cont;
	}
}
