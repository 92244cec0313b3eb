/*
 * Shows one page, taken from the launching intent's "url" extra, in a web view placed inside a
 * pull-to-refresh container. The custom engine's callback drives the screen: a finished page stops
 * the refresh spinner, the page title becomes the activity title, and progress values move a
 * progress bar. Each callback posts its view changes with runOnUiThread. The action bar's up arrow
 * acts like the back key.
 */
package co.ralravio.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import co.ralravio.R;
import co.ralravio.cordova.RalravioWebViewEngine;
import co.ralravio.view.ProgressView;

import org.apache.cordova.CordovaWebViewEngine;

public class BrowserActivity extends BaseActivity {
    /**
     * Parent of the web view: createViews adds the view here, so this must be assigned in onCreate
     * before any call that builds the views.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private RalravioWebViewEngine engine;
    private ProgressView progressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Left empty until a page title arrives through onReceivedTitle.
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_browser);

        swipeRefreshLayout = findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling down reloads the current page, and the spinner keeps turning until
                // onPageFinished clears it.
                WebView webView = (WebView) appView.getView();
                webView.reload();
            }
        });

        progressView = findViewById(R.id.progress_view);

        // If the extra is missing, the value is null and is passed to loadUrl as is.
        String url = getIntent().getStringExtra("url");
        loadUrl(url);
    }

    @Override
    protected void createViews() {
        appView.getView().setId(100);
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        swipeRefreshLayout.addView(appView.getView());
    }

    @Override
    protected CordovaWebViewEngine makeWebViewEngine() {
        // Created once and then reused, so repeated calls return the same engine with the same
        // callback.
        if (engine== null) {
            engine= new RalravioWebViewEngine(this, preferences);
            engine.setCallback(new RalravioWebViewEngine.RalravioWebViewCallback() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Posted to the UI thread because view state may only be changed there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }

                @Override
                public void onPageCommitVisible(WebView view, String url) {

                }

                @Override
                public void onReceivedTitle(WebView view, final String title) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setTitle(title);
                        }
                    });
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                }

                @Override
                public void onProgressChanged(WebView view, final int newProgress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Example: 45 shows the bar at 45, and 100 hides it until a later
                            // value below 100 shows it again.
                            if (newProgress == 100) {
                                progressView.setVisibility(View.GONE);
                            } else {
                                progressView.setVisibility(View.VISIBLE);
                                progressView.setProgress(newProgress);
                            }
                        }
                    });
                }
            });
        }
        return engine;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result= true;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives as android.R.id.home and is handled as a
            // back press. Other items go to the superclass, whose result is returned.
            case android.R.id.home:
                onBack();
                break;

            default:
                result= super.onOptionsItemSelected(item);
        }
        return result;
    }

    protected void onBack() {
        onBackPressed();
    }
}
