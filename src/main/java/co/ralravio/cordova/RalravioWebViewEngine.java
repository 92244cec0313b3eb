/*
 * Cordova engine that builds its WebView as a RalravioWebView and holds one optional callback that
 * the custom web and chrome clients read on every page event. The constructor hands a new
 * RalravioWebView to the base engine, reads it back from the inherited webView field, and attaches
 * this engine so that the view installs clients bound to it.
 */
package co.ralravio.cordova;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebViewEngine;

public class RalravioWebViewEngine extends SystemWebViewEngine {

    private RalravioWebView ralravioWebView;

    /**
     * A single listener, null until set and replaced by each setCallback; while it is null, events
     * are not relayed.
     */
    private RalravioWebViewCallback callback;

    public RalravioWebViewEngine(Context context, CordovaPreferences preferences) {
        super(new RalravioWebView(context), preferences);
        // webView is the inherited field the base constructor filled from the argument above, so
        // this cast always holds.
        ralravioWebView = (RalravioWebView) webView;
        ralravioWebView.setWebViewEngine(this);
    }

    @Override
    public void init(CordovaWebView parentWebView, CordovaInterface cordova, Client client,
                     CordovaResourceApi resourceApi, PluginManager pluginManager,
                     NativeToJsMessageQueue nativeToJsMessageQueue) {
        super.init(parentWebView, cordova, client, resourceApi, pluginManager, nativeToJsMessageQueue);
        // Cordova's init turns file-origin universal access back on; pages here come from the portal.
        ralravioWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    }

    public RalravioWebViewCallback getCallback() {
        return callback;
    }

    public void setCallback(RalravioWebViewCallback callback) {
        this.callback = callback;
    }

    /**
     * Implementers receive every event the two clients relay, each one after Cordova's own
     * handling of it.
     */
    public interface RalravioWebViewCallback {

        void onProgressChanged(WebView webView, int newProgress);

        void onReceivedTitle(WebView webView, String title);

        void onPageStarted(WebView view, String url, Bitmap favicon);

        void onPageFinished(WebView webView, String url);

        void onPageCommitVisible(WebView view, String url);

        void onLoadResource(WebView view, String url);
    }
}
