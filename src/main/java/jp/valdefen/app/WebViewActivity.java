/*
 * Shows one web page in a full-screen activity, inside margins given by the launching intent.
 * Before loading, it copies a cookie string into the WebView cookie store for the URL's host. A
 * transparent button fills the screen behind the WebView, so a tap in the margin closes the
 * activity, as does the back key; both paths first send "closewindow" through the plugin
 * interface. Loading most URLs also finishes the activity. Pages can reach WebViewPluginInterface
 * from JavaScript under the name "Unity".
 */
package jp.valdefen.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

public class WebViewActivity extends Activity  {
    private WebView mWebView;
    private FrameLayout layout = null;
    private WebViewPluginInterface webviewPluginInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        // Callers must supply both the "cookie" and "url" extras; both are used directly below.
        final String cookie = intent.getStringExtra("cookie");
        final String url = intent.getStringExtra("url");

        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        // Each ";"-separated piece is set as its own cookie, so "a=1;b=2" gives "a=1" and "b=2".
        String[] cookies = cookie.split(";");
        // A URL with no path after its host is all host.
        int hostEnd = url.indexOf("/", 10);
        String cookieHost = (hostEnd < 0 ? url : url.substring(0, hostEnd)).replace("http://", "").replace("https://", "");
        for (String cookiePair : cookies) {
            cookieManager.setCookie(cookieHost, cookiePair);
        }
        // Flushes the cookies to storage before the page loads.
        CookieSyncManager.getInstance().sync();

        // WebViewインスタンス取得
        mWebView = new WebView(this);
        mWebView.setVisibility(View.VISIBLE);
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        if(layout == null) {
            layout = new FrameLayout(this);
            layout.setFocusable(true);
            layout.setFocusableInTouchMode(true);
        }
        // These params are replaced below by the margin-bearing ones set through setLayoutParams.
        layout.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY));

        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY);
        // Margins come from the intent extras and default to 0; with all four at 0 the WebView
        // fills the frame and leaves no strip for the close button.
        layoutParams.setMargins(
                intent.getIntExtra("margin_left", 0),
                intent.getIntExtra("margin_top", 0),
                intent.getIntExtra("margin_right", 0),
                intent.getIntExtra("margin_bottom", 0));
        mWebView.setLayoutParams(layoutParams);

        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient() {
            boolean isFinishUrl(String url)
            {
                //共通パーツ・window用静的ファイル・ご意見用のURL以外なら閉じる
                return( url.indexOf("/img/") < 0
                    && url.indexOf("/static/") < 0
                    && url.indexOf("help/opinion") < 0
                );
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // ページ移動が開始される時に呼ばれる
                boolean result = false;
                // Returning true stops the WebView from loading the URL while the activity
                // finishes.
                if(isFinishUrl(url))
                {
                    WebViewActivity.this.finish();
                    result = true;
                }

				return result;
            }
            // Resource loads are checked too, so a page that pulls in any resource URL without
            // those fragments closes the activity.
            @Override
            public void onLoadResource(WebView view, String url) {
                // リソースがロードされたタイミングで呼ばれる
                if(isFinishUrl(url))
                {
                    WebViewActivity.this.finish();
                }
                else
                {
                    super.onLoadResource(view, url);
                }
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // ページの読み込みが開始されたタイミングで呼ばれる
                if(isFinishUrl(url))
                {
                    WebViewActivity.this.finish();
                }
                else
                {
                    super.onPageStarted(view, url, favicon);
                }
            }
        });

        // The "gameobject" extra is handed to the plugin interface, which closeWebView also uses.
        webviewPluginInterface = new WebViewPluginInterface(intent.getStringExtra("gameobject"));
        mWebView.addJavascriptInterface(webviewPluginInterface, "Unity");

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        // JavaScript must stay on for pages to call the "Unity" interface.
        webSettings.setPluginState(WebSettings.PluginState.ON);

        mWebView.loadUrl(url);

        RelativeLayout root = new RelativeLayout(this);

        // WebViewの外側をタップすると閉じる透明ボタン
        FrameLayout buttonLayout = new FrameLayout(this);
        // Sits behind the web frame and fills the screen, so only taps in the margin strip reach
        // it.
        Button button = new Button(this);
        button.setBackgroundColor(Color.argb(0, 0, 0, 0));
        button.setAlpha(0f);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWebView();
            }
        });
        buttonLayout.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY));
        root.addView(buttonLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // Added after the button, so the web frame draws on top and takes touches that land on the
        // WebView.
        buttonLayout.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        setContentView(root);
        // Focus goes to the frame and then to the WebView, so key input reaches the page.
        layout.requestFocus();
        mWebView.requestFocus();
        super.onCreate(savedInstanceState);
    }

    /**
     * Closing through here notifies the plugin interface first; closes triggered by isFinishUrl
     * skip that call.
     */
    void closeWebView ()
    {
        webviewPluginInterface.call("closewindow");

        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes through closeWebView, and the event is still passed on to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeWebView();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }


    /**
     * Forwards the change to the Unity player held by the current activity, which must be a
     * StartActivity or the cast throws.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        ((StartActivity) UnityPlayer.currentActivity).mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * getIntent then returns the new intent, but the page set up in onCreate is not rebuilt from
     * it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
