/*
 * Object exposed to a WebView's JavaScript. Each call(message) is forwarded as a message to the
 * CallFromJS method of the Unity game object named at construction.
 */
package jp.valdefen.app;

import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

/**
 * WebView の JavaScript ("Unity" オブジェクト) から Unity へメッセージを送る
 */
public class WebViewPluginInterface {
    private final String gameObject;

    public WebViewPluginInterface(final String gameObject) {
        this.gameObject = gameObject;
    }

    @JavascriptInterface
    public void call(final String message) {
        UnityPlayer.UnitySendMessage(gameObject, "CallFromJS", message);
    }
}
