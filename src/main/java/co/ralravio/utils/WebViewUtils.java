package co.ralravio.utils;

import android.webkit.WebView;

public class WebViewUtils {

    /**
     * May be called from any thread, such as the JS bridge's; the script runs on the web view's
     * thread.
     */
    public static void evaluateJavaScript(final WebView webView, final String script) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }
}
