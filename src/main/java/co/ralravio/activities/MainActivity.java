/*
 * Hosts the main web app behind a splash fragment and switches hosts when loading stalls. onCreate
 * applies window settings from preferences and picks a launch URL: the stored preferred URL, or
 * else a built-in host. It puts the remaining hosts into candidateUrls, loads the entry page and
 * starts a 20-second timer. When the engine reports a title or full progress, the container is
 * shown and the splash is hidden. If the timer fires while the container is still hidden, the next
 * candidate is loaded and the timer is rearmed. When no candidates are left, a blocking dialog
 * ends the process.
 */
package co.ralravio.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import co.ralravio.RalravioApplication;
import co.ralravio.R;
import co.ralravio.cordova.RalravioWebViewEngine;
import co.ralravio.utils.LogManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.LOG;

public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";
    /**
     * Milliseconds each host gets to show content, so 20000 means 20 seconds.
     */
    private static final long SPLASH_SCREEN_TIMEOUT = 20000;

    private Handler handler = new Handler();
    private Timer timer = new Timer();

    private RalravioWebViewEngine engine;
    private FrameLayout containerMain;
    private Fragment splashFragment;

    /**
     * Hosts not yet tried, which the timer task takes from the front.
     */
    private List<String> candidateUrls = new ArrayList<>();

    private SplashScreenTimerTask splashScreenTimerTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide the title bar unless ShowTitle is set
        if (!preferences.getBoolean("ShowTitle", false)) {
            // requestFeature has to run before setContentView, which is why these window settings
            // come first.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Map the deprecated SetFullscreen setting to Fullscreen
        if (preferences.getBoolean("SetFullscreen", false)) {
            LOG.d(TAG, "The SetFullscreen configuration is deprecated in favor of Fullscreen, and will be removed in a future version.");
            // Rewritten into Fullscreen, so the check below handles both settings.
            preferences.set("Fullscreen", true);
        }

        // Check if the app is setting full screen mode
        if (preferences.getBoolean("Fullscreen", false)) {
            // Use immersive mode where available, otherwise plain fullscreen
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && !preferences.getBoolean("FullscreenNotImmersive", false)) {
                // Only a flag is set here, and no window flags are set on this path.
                immersiveMode = true;
            } else {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }

        setContentView(R.layout.activity_main);
        splashFragment = getFragmentManager().findFragmentById(R.id.fragment_splash);
        // The splash shows first, and showMainContainer hides it once content appears.
        setSplashFragmentVisible(true);

        containerMain = findViewById(R.id.container_main);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getBoolean("cdvStartInBackground", false)) {
            // A launch with cdvStartInBackground sends the task to the back at once, but loading
            // and the timer below still run.
            moveTaskToBack(true);
        }

        String preferredUrl = RalravioApplication.getInstance().getPreferredUrl();
        if (preferredUrl != null && preferredUrl.trim().length() > 0) {
            launchUrl = preferredUrl;
        } else {
            if ("yyb_app_with_debug_cert".equals("google")) {
                launchUrl = "https://m.secondary.example";
            } else {
                launchUrl = "https://m.primary.example";
            }
        }

        // Example: if launchUrl is the primary host, the list ends up holding only the secondary
        // host. A preferred URL that matches neither host leaves both in the list, and they are
        // tried in this order.
        candidateUrls.add("https://m.primary.example");
        candidateUrls.add("https://m.secondary.example");
        removeCandidateUrl(launchUrl);

        loadLaunchUrl();

        splashScreenTimerTask = new SplashScreenTimerTask();
        // Runs on the Timer's own thread, not on the UI thread.
        timer.schedule(splashScreenTimerTask, SPLASH_SCREEN_TIMEOUT);
    }

    @Override
    protected void createViews() {
        appView.getView().setId(100);
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        containerMain.addView(appView.getView());
    }

    @Override
    protected CordovaWebViewEngine makeWebViewEngine() {
        if (engine == null) {
            engine = new RalravioWebViewEngine(this, preferences);
            engine.setCallback(new RalravioWebViewEngine.RalravioWebViewCallback() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {}

                @Override
                public void onPageFinished(WebView view, String url) {}

                @Override
                public void onPageCommitVisible(WebView view, String url) {}

                @Override
                public void onReceivedTitle(WebView view, final String title) {
                    // Any title is taken as a sign that content has arrived, and the work is
                    // posted through the handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showMainContainer();
                            dismissProgressDialog();
                        }
                    });
                }

                @Override
                public void onLoadResource(WebView view, String url) {}

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Only a value of 100 counts, and values in between are ignored.
                    if (newProgress == 100) {
                        showMainContainer();
                        dismissProgressDialog();
                    }
                }
                
                private void showMainContainer() {
                    // Both the title and the progress callbacks call this. The guard makes the
                    // splash hide and the application notice happen only when the container goes
                    // from hidden to visible.
                    if (containerMain.getVisibility() != View.VISIBLE) {
                        containerMain.setVisibility(View.VISIBLE);
                        setSplashFragmentVisible(false);
                        RalravioApplication.getInstance().onSplashScreenDisappear();
                    }
                }
            });
        }

        return engine;
    }

    private void setSplashFragmentVisible(boolean visible) {
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();

        if (visible) {
            transaction.show(splashFragment);
        } else {
            transaction.hide(splashFragment);
        }

        // commitAllowingStateLoss lets the change go through after the activity's state has been
        // saved, where commit would throw.
        transaction.commitAllowingStateLoss();
    }

    public CordovaWebView getWebView() {
        return appView;
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {

    }

    /**
     * Removes only the first match, and a URL that is not in the list leaves it unchanged.
     */
    private void removeCandidateUrl (String url) {
        Iterator<String> iterator = candidateUrls.iterator();
        while (iterator.hasNext()) {
            String candidateUrl = iterator.next();
            if (candidateUrl.equals(url)) {
                iterator.remove();
                break;
            }
        }
    }

    public void loadLaunchUrl () {
        LogManager.d(TAG, "load launch url: " + launchUrl);

        if (getWebView() != null) {
            // Clears navigation history before every load, so pages from an earlier attempt are
            // dropped.
            getWebView().clearHistory();
        }

        // The local launchUrl shadows the field. The field is read through MainActivity.this and
        // expanded by buildEntryUrl.
        String launchUrl = RalravioApplication.getInstance().buildEntryUrl
                (MainActivity.this.launchUrl);

        if ("yyb_app_with_debug_cert".equals("google")) {
            loadUrl(launchUrl);
        } else {
            // Until the policy_accepted preference is true, every "/index" in the entry URL
            // becomes "/policy-message". For example, a URL ending in /app/index becomes
            // /app/policy-message, and a URL without /index loads unchanged.
            if (RalravioApplication.getInstance().getDefaultSharedPreferences().getBoolean("policy_accepted", false)) {
                loadUrl(launchUrl);
            } else {
                loadUrl(launchUrl.replace("/index", "/policy-message"));
            }
        }
    }

    public void loadLaunchUrl(String launchUrl) {
        // A null URL or the current URL does nothing, so repeating a request does not restart
        // loading.
        if (launchUrl == null || launchUrl.equals(this.launchUrl)) {
            return;
        }

        this.launchUrl = launchUrl;
        loadLaunchUrl();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key sends the app to the background instead of finishing the activity, and
            // every other key goes to the superclass.
            moveTaskToBack(true);
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public void onDestroy() {
        // Pending timeouts must not load URLs or show the dialog for a destroyed activity.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Each run that finds the content still hidden schedules a fresh task. With one candidate, the
     * dialog appears after about 40 seconds: 20 for the first host and 20 for the second.
     */
    private class SplashScreenTimerTask extends TimerTask {
        @Override
        public void run() {
            if (containerMain.getVisibility() != View.VISIBLE) {
                if (candidateUrls.size() == 0) {
                    // View work is posted to the UI thread because this task runs on the Timer
                    // thread.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setCancelable(false)
                                    .setMessage(R.string.load_resources_timeout)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // The dialog cannot be cancelled, and pressing OK ends
                                            // the whole process.
                                            System.exit(0);
                                        }
                                    })
                                    .show();
                        }
                    });
                } else {
                    // Clears the stored preferred URL before moving on to the next host.
                    RalravioApplication.getInstance().setPreferredUrl("");
                    // Takes the next host from the front of the list and makes it the launch URL
                    // that loadLaunchUrl reads.
                    launchUrl = candidateUrls.remove(0);

                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadLaunchUrl();
                        }
                    });

                    // A new task is needed because a TimerTask instance cannot be scheduled twice.
                    timer.schedule(new SplashScreenTimerTask(), SPLASH_SCREEN_TIMEOUT);
                }
            }
        }
    }
}
