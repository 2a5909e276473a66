/*
 * Runs the native asset routine from the library loaded in the static block, on the IntentService
 * worker thread. It runs when the intent's asset extra is start, or when no run has happened yet
 * in this process.
 */
package jp.valdefen.libs;

import android.app.IntentService;
import android.content.Intent;

public class AssetService extends IntentService {
	static
	{
		System.loadLibrary("asset");
	}

	private static boolean assetLoaded = false;

	public AssetService(String name)
	{
		super(name);
	}

	public AssetService()
	{
		super("AssetService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String param = intent.getStringExtra("asset");

		// "start"指定時、またはまだ一度も実行していなければネイティブのアセット処理を実行する
		if(param.equals("start") || ! assetLoaded)
		{
			asset();
			assetLoaded = true;
		}
	}

	// ネイティブのアセット処理
	public native void asset(); 
}
