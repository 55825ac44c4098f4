/*
 * The launcher activity: a WebView showing the bundled update document, with AppUpdateManager behind
 * it. The document receives each state snapshot through its receiveState function and sends its two
 * calls through the AppUpdate bridge object; a new page load revokes the consent given to the old one.
 */
package com.drasaren.portuguesecoach;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public final class MainActivity extends Activity implements AppUpdateManager.Host {
    static final String DOCUMENT = "file:///android_asset/app/index.html";

    private WebView webView;
    private AppUpdateManager updates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        updates = new AppUpdateManager(this, this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                updates.onDocumentRevoked();
            }
        });
        webView.addJavascriptInterface(new Bridge(), "AppUpdate");
        setContentView(webView);
        webView.loadUrl(DOCUMENT);
    }

    @Override
    public boolean isTrustedDocument() {
        return DOCUMENT.equals(webView.getUrl());
    }

    @Override
    public void stateChanged(JSONObject state) {
        webView.evaluateJavascript("receiveState(" + state + ")", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updates.onResume();
    }

    @Override
    protected void onDestroy() {
        updates.destroy();
        super.onDestroy();
    }

    /**
     * Bridge calls arrive on a WebView thread, so each is posted to the main thread.
     */
    final class Bridge {
        @JavascriptInterface
        public void command(String action) {
            runOnUiThread(() -> updates.command(action));
        }

        @JavascriptInterface
        public void setLanguage(String value) {
            runOnUiThread(() -> updates.setLanguage(value));
        }
    }
}
