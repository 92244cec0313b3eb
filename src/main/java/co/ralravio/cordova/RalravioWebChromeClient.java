/*
 * Forwards Chrome-side WebView events, load progress and page title, to the owning engine's
 * optional callback once Cordova's base client has handled them.
 */
package co.ralravio.cordova;

import android.webkit.WebView;

import co.ralravio.utils.LogManager;

import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class RalravioWebChromeClient extends SystemWebChromeClient {

    private static final String TAG = "RalravioWebChromeClient";

    private RalravioWebViewEngine engine;

    /**
     * The engine passed in must be a RalravioWebViewEngine, or the cast throws ClassCastException.
     * The callback is looked up again on every event, so one set after construction still receives
     * events.
     */
    public RalravioWebChromeClient(SystemWebViewEngine parentEngine) {
        super(parentEngine);
        this.engine = (RalravioWebViewEngine) parentEngine;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        LogManager.d(TAG, "newProgress: " + newProgress);

        // The callback is optional; when none is set, the event only gets the base handling and
        // the log line.
        if (engine.getCallback() != null) {
            engine.getCallback().onProgressChanged(view, newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (engine.getCallback() != null) {
            engine.getCallback().onReceivedTitle(view, title);
        }
    }
}
