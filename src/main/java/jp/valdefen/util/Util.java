package jp.valdefen.util;

import android.util.Log;

/**
 * 共通ユーティリティ
 */
public class Util
{
    private static final String TAG = "Util";

    /**
     * デバッグログ出力
     * A null tag logs under this class's tag, and a null message logs as "null".
     *
     * @param tag タグ
     * @param msg メッセージ
     */
    public static void dLog(String tag, String msg)
    {
        // String.valueOf is used because Log.d does not accept a null message.
        Log.d(tag == null ? TAG : tag, String.valueOf(msg));
    }
}
