/*
 * The start: runs the app under Robolectric the way Android starts it (the application from the
 * manifest, then MainActivity from its launcher intent) against the API stand-in, and plays the
 * phone: a last GPS fix in Hong Kong, pages through PlayedWebView, the user through Phone (Allow at
 * each prompt, the positive button of each dialog, unknown sources allowed in the settings), then
 * the page's bridge calls (onPolicyAccepted, takePhoto with the camera and the upload stand-in)
 * and the user's links, the browser screen, the back key and exitApp.
 * With -Dstart.pages=silent no page ever shows, so the load timeouts run their course (40 s).
 * It prints what happens as it happens and ends by itself. Run it with README's start command.
 */
package co.ralravio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import co.ralravio.R;
import co.ralravio.RalravioApplication;
import co.ralravio.activities.BrowserActivity;
import co.ralravio.activities.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private int urlsSeen;
    private boolean splashHidden;
    private final Set<Dialog> dialogsShowing = new HashSet<>();
    private TextView percent;
    private String percentSeen = "";
    private int toastsSeen;
    private boolean installStarted;
    private BrowserActivity browser;
    private CharSequence browserTitle;

    @Test
    public void start() throws Exception {
        ApiServer api = ApiServer.shared();
        say("API stand-in at " + api.url());
        byte[] apk = new byte[512 * 1024];
        new Random().nextBytes(apk);
        Files.write(new File(api.downloads, "tcv_android-1.1.0.apk").toPath(), apk);
        Phone.sharedStorage();
        Phone.trapExit();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.28);
        fix.setLongitude(114.16);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        PlayedWebView.answering = !"silent".equals(System.getProperty("start.pages"));

        MainActivity main = Phone.launch();
        say("started from the launcher intent: " + main.getIntent());
        if (!PlayedWebView.answering) {
            say("pages never show; waiting for the load timeouts");
            watch(50000);
            return;
        }
        watch(20000);
        WebView webView = (WebView) main.getWebView().getView();

        say("page calls tcvJSBridge.onPolicyAccepted()");
        PlayedWebView.callBridge(webView, "onPolicyAccepted");
        watch(500);
        say("page calls tcvJSBridge.takePhoto()");
        PlayedWebView.callBridge(webView, "takePhoto");
        watch(300);
        byte[] photo = new byte[30000];
        new Random().nextBytes(photo);
        say("camera writes a " + photo.length + "-byte photo to " + Phone.camera(main, photo, Activity.RESULT_OK));
        watch(3000);
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        say("page receives: " + script);
        String url = script.substring(script.indexOf('"') + 1, script.lastIndexOf('"'));
        say("that URL serves the photo: " + Arrays.equals(photo, Http.get(url)));
        for (String link : new String[]{"https://m.app-one.example/micro/index", "https://news.example/today",
                "tel:10086", "https://files.example/guide.pdf"}) {
            say("user taps a link to " + link);
            boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
            observe();
            if (!handled) {
                webView.loadUrl(link);
            }
            watch(500);
        }

        say("user presses the back key");
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        say("app moved to the background: " + shadowOf(main).isTaskMovedToBack());
        say("page calls tcvJSBridge.exitApp()");
        try {
            PlayedWebView.callBridge(webView, "exitApp");
        } catch (Exception exit) {
            say("app ends the process: System.exit(" + Phone.exits.get(0) + ")");
        }
    }

    /** Runs the phone for millis, or until the app ends, answering as a user would and printing
     * what shows. */
    private void watch(long millis) throws Exception {
        Phone.idleUntil(() -> {
            observe();
            return !Phone.exits.isEmpty() || (millis == 20000 && installStarted);
        }, millis);
    }

    private void observe() throws Exception {
        while (urlsSeen < PlayedWebView.loaded.size()) {
            say("web view loads " + PlayedWebView.loaded.get(urlsSeen++));
        }
        if (!splashHidden && RalravioApplication.getInstance().isSplashScreenDisappeared()) {
            splashHidden = true;
            say("splash hidden");
        }
        if (Phone.answerPermissions(true)) {
            say("permission prompt: Allow");
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing() && dialogsShowing.remove(dialog)) {
                say("dialog dismissed");
            } else if (dialog.isShowing() && dialogsShowing.add(dialog)) {
                ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
                say("dialog: title=" + shadow.getTitle() + " message=" + shadow.getMessage()
                        + " buttons=" + text(dialog, DialogInterface.BUTTON_POSITIVE)
                        + text(dialog, DialogInterface.BUTTON_NEGATIVE));
                if (dialog.findViewById(R.id.tv_percent) != null) {
                    percent = dialog.findViewById(R.id.tv_percent);
                }
                if (!text(dialog, DialogInterface.BUTTON_POSITIVE).isEmpty()) {
                    say("user taps " + text(dialog, DialogInterface.BUTTON_POSITIVE));
                    try {
                        Phone.tap((AlertDialog) dialog, DialogInterface.BUTTON_POSITIVE);
                    } catch (SecurityException exit) {
                        say("app ends the process: " + exit.getMessage());
                    }
                }
            }
        }
        if (percent != null && !percent.getText().toString().equals(percentSeen)) {
            percentSeen = percent.getText().toString();
            say("download " + percentSeen);
        }
        while (toastsSeen < ShadowToast.shownToastCount()) {
            toastsSeen++;
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (browser != null && !browser.getSupportActionBar().getTitle().equals(browserTitle)) {
            browserTitle = browser.getSupportActionBar().getTitle();
            say("browser screen's action bar title: \"" + browserTitle + "\"");
        }
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            say("starts activity: " + started + (started.getData() == null ? "" : " data=" + started.getData()));
            installStarted |= "application/vnd.android.package-archive".equals(started.getType());
            if ("android.settings.MANAGE_UNKNOWN_APP_SOURCES".equals(started.getAction())) {
                say("user allows installs from this app and goes back");
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
                Activity activity = RalravioApplication.getInstance().getCurrentStartedActivity();
                shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
            } else if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(BrowserActivity.class.getName())) {
                useBrowser(started);
            }
        }
    }

    /** The browser screen as a user uses it: pull to refresh, then the up arrow. */
    private void useBrowser(Intent intent) throws Exception {
        browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        WebView webView = browser.findViewById(100);
        watch(300);
        say("user pulls to refresh");
        SwipeRefreshLayout swipe = browser.findViewById(R.id.swipe_container);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        say("web view reloads: " + shadowOf(webView).getReloadInvocations() + " time(s)");
        watch(300);
        say("refresh spinner showing: " + swipe.isRefreshing());
        say("user taps the up arrow");
        browser.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        say("browser screen finishing: " + browser.isFinishing());
        browser = null;
    }

    private static String text(Dialog dialog, int which) {
        Button button = ((AlertDialog) dialog).getButton(which);
        return button == null || button.getText().length() == 0 ? "" : "[" + button.getText() + "]";
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
