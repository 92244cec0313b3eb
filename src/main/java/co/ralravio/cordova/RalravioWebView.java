/*
 * WebView subclass used by the engine: it exposes a JavaScript object named tcvJSBridge to pages
 * and, once given its engine, installs the client classes that relay page events to that engine.
 * Bridge methods run on a WebView background thread, not the UI thread, so work that touches an
 * activity's views is posted to that activity's UI thread. The results of an asynchronous native
 * action, such as taking a photo, go back to the page by evaluating calls on a global
 * TcvJSBridgeCallbacks object.
 */
package co.ralravio.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import co.ralravio.RalravioApplication;
import co.ralravio.activities.BaseActivity;
import co.ralravio.activities.MainActivity;
import co.ralravio.utils.WebViewUtils;

import org.apache.cordova.engine.SystemWebView;

public class RalravioWebView extends SystemWebView {

    public RalravioWebView(Context context) {
        super(context);
        // Registered in the constructor, before any page loads, so the bridge object is present
        // from the first page on.
        addJavascriptInterface(new JSBridge(this), "tcvJSBridge");
    }

    /**
     * Called from the engine's constructor, before Cordova's init runs, so init can still override
     * these settings; the engine therefore sets universal file access again after init.
     */
    public void setWebViewEngine(RalravioWebViewEngine engine) {
        this.setWebViewClient(new RalravioWebViewClient(engine));
        this.setWebChromeClient(new RalravioWebChromeClient(engine));

        this.getSettings().setAllowUniversalAccessFromFileURLs(false);
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    }

    private static class JSBridge {

        private WebView webView;

        public JSBridge(WebView webView) {
            this.webView = webView;
        }

        /**
         * Ends the whole process at once with status 0, without finishing activities.
         */
        @JavascriptInterface
        public void exitApp() {
            System.exit(0);
        }

        @JavascriptInterface
        public void onPolicyAccepted() {
            SharedPreferences.Editor editor = RalravioApplication.getInstance().getDefaultSharedPreferences().edit();
            editor.putBoolean("policy_accepted", true);
            editor.apply();

            Activity activity = RalravioApplication.getInstance().getCurrentStartedActivity();
            if (activity instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity) activity;
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainActivity.loadLaunchUrl();
                    }
                });
            }
        }

        @JavascriptInterface
        public void takePhoto() {
            BaseActivity baseActivity = (BaseActivity) RalravioApplication.getInstance().getCurrentStartedActivity();
            baseActivity.takePhoto(new BaseActivity.TakePhotoCallback() {

                @Override
                public void afterTakePhoto(String url) {
                    WebViewUtils.evaluateJavaScript(webView, "TcvJSBridgeCallbacks.afterTakePhoto(\"" + url + "\");");
                }

                @Override
                public void onTakePhotoCancelled() {
                    WebViewUtils.evaluateJavaScript(webView, "TcvJSBridgeCallbacks.onTakePhotoCancelled();");
                }
            });
        }
    }
}
