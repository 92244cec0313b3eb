/*
 * Stand-in for the phone's web engine in runs under Robolectric, whose WebView loads nothing.
 * Each URL the app loads, and each reload, is played as a loaded page reports itself through the
 * web view's clients: page started, progress, its title, progress 100, page finished. callBridge
 * calls the page's JS bridge the way the page's script does, on a thread of its own.
 */
package co.ralravio.stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PlayedWebView extends ShadowWebView {
    /** When false, loads report nothing, as pages that never arrive. */
    public static volatile boolean answering = true;
    /** Every URL loaded, in order. */
    public static final List<String> loaded = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        loaded.add(url);
        answer(url);
    }

    @Implementation
    @Override
    protected void reload() {
        super.reload();
        answer(getLastLoadedUrl());
    }

    private void answer(final String url) {
        if (answering) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    playPage((WebView) realView, url);
                }
            });
        }
    }

    /** The page at url reports itself; its title is the last part of its path. */
    public static void playPage(WebView view, String url) {
        ShadowWebView shadow = Shadow.extract(view);
        shadow.getWebViewClient().onPageStarted(view, url, null);
        shadow.getWebChromeClient().onProgressChanged(view, 50);
        shadow.getWebChromeClient().onReceivedTitle(view, Uri.parse(url).getLastPathSegment());
        shadow.getWebChromeClient().onProgressChanged(view, 100);
        shadow.getWebViewClient().onPageFinished(view, url);
    }

    /** The page's script calls tcvJSBridge.method() and waits for it to return. */
    public static void callBridge(WebView view, String method) throws Exception {
        final Object bridge = ((ShadowWebView) Shadow.extract(view)).getJavascriptInterface("tcvJSBridge");
        final Method m = bridge.getClass().getMethod(method);
        m.setAccessible(true);
        final Exception[] failure = new Exception[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    m.invoke(bridge);
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        }, "JavaBridge");
        thread.start();
        thread.join();
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
