/*
 * Relays page lifecycle events (start, finish, commit, resource loads) from the WebView to the
 * engine's optional callback, and decides where each navigation goes. Non-web schemes and links to
 * .pdf or .apk files go to Cordova's base routing. The entry paths of the two listed hosts load
 * inside this WebView, update the application's preferred URL and reset the main screen. Other
 * http or https pages open in BrowserActivity when MainActivity is the started activity.
 */
package co.ralravio.cordova;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;

import co.ralravio.RalravioApplication;
import co.ralravio.activities.BrowserActivity;
import co.ralravio.activities.MainActivity;
import co.ralravio.utils.LogManager;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class RalravioWebViewClient extends SystemWebViewClient {

    private static final String TAG = "RalravioWebViewClient";

    private RalravioWebViewEngine engine;

    public RalravioWebViewClient(SystemWebViewEngine parentEngine) {
        super(parentEngine);
        this.engine = (RalravioWebViewEngine) parentEngine;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        LogManager.d(TAG, "onPageStarted");

        // Every relay in this class runs the base handler first, then calls the callback only if
        // one is set.
        if (engine.getCallback() != null) {
            engine.getCallback().onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (engine.getCallback() != null) {
            engine.getCallback().onPageFinished(view, url);
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);

        if (engine.getCallback() != null) {
            engine.getCallback().onPageCommitVisible(view, url);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);

        if (engine.getCallback() != null) {
            engine.getCallback().onLoadResource(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        boolean result = false;
        Uri uri = Uri.parse(url);

        // Lowercased so that HTTP and http compare alike; the host is lowercased below for the
        // same reason.
        String scheme = uri.getScheme().toLowerCase();
        String path = uri.getPath();
        LogManager.i("WebView", path);

        // Base handling gets every non-http(s) url and also web links whose path ends in .pdf or
        // .apk. That suffix check is case-sensitive, so a path ending in .PDF does not match.
        if (!(scheme.equals("http") || scheme.equals("https")) ||
                (path != null && (path.endsWith(".pdf") || path.endsWith(".apk")))) {
            result = super.shouldOverrideUrlLoading(view, url);
        } else {
            String host = uri.getHost().toLowerCase();
            if ((host.equals("m.app-one.example") || host.equals("m.app-two.example")) &&
                    isEntryPath(uri.getPath())) {
                // Only the scheme and host are kept; the path and query are dropped.
                RalravioApplication.getInstance().setPreferredUrl(uri.getScheme() + "://" + host);

                Activity activity = RalravioApplication.getInstance().getCurrentStartedActivity();
                if (activity != null && activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    mainActivity.getWebView().clearHistory();
                    mainActivity.showProgressDialog();
                }
            } else {
                // Other pages open in a separate browser activity
                Activity activity = RalravioApplication.getInstance().getCurrentStartedActivity();
                // If any activity other than MainActivity is started, result stays false and the
                // link loads inside this WebView instead.
                if (activity instanceof MainActivity) {
                    Intent intent = new Intent(activity, BrowserActivity.class);
                    intent.putExtra("url", url);
                    activity.startActivity(intent);
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Matches exactly, so /micro/ with a trailing slash or /micro/index.html is not an entry path.
     */
    private boolean isEntryPath(String path) {
        return "/micro".equals(path) || "/micro/index".equals(path);
    }
}
