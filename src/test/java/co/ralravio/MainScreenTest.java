/*
 * Each test starts MainActivity through Phone.launch. The activity's private Timer is swapped by
 * reflection, so the 20-second load timeouts run on demand and each delay is checked. Timeouts
 * walk through the candidate hosts: the preferred one, then primary, then secondary, and then a
 * dialog whose button exits with status 0. Link tests read shouldOverrideUrlLoading directly.
 * setUp resets the version info, the answering flag and the loaded-page log, which are shared
 * across tests.
 */
package co.ralravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.ralravio.activities.BrowserActivity;
import co.ralravio.activities.MainActivity;
import co.ralravio.stubs.Phone;
import co.ralravio.stubs.PlayedWebView;
import co.ralravio.version.VersionManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity: load timeout, link routing, exitApp and onPolicyAccepted, the back key. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainActivity activity;
    private WebView webView;
    /** The timeouts MainActivity schedules, caught instead of waiting 20 s for each. */
    private final List<TimerTask> timeouts = new ArrayList<>();

    @Before
    public void setUp() {
        // Shared singleton state is reset so an earlier test's version info does not carry over.
        VersionManager.getInstance().setVersionInfo(null);
        PlayedWebView.answering = true;
        // Cleared so that counts of loaded pages cover only this test.
        PlayedWebView.loaded.clear();
    }

    private void start() {
        activity = Phone.launch();
        webView = (WebView) activity.getWebView().getView();
        // Idling runs the work posted during launch, so the first load has happened before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The 20 s after the first load have passed: runs the timeout that onCreate scheduled, and
     * catches those it schedules next. */
    private void firstTimeoutPasses() throws Exception {
        ((Timer) ReflectionHelpers.getField(activity, "timer")).cancel();
        // The real timer is cancelled first so the task scheduled in onCreate never fires by
        // itself; the replacement records each task instead of running it and checks that every
        // delay is 20000 ms.
        ReflectionHelpers.setField(activity, "timer", new Timer() {
            @Override
            public void schedule(TimerTask task, long delay) {
                assertEquals(20000, delay);
                timeouts.add(task);
            }
        });
        // SplashScreenTimerTask is an inner class whose constructor takes the enclosing
        // MainActivity, so reflection builds one that does what the scheduled task would.
        Constructor<?> timeout = Class.forName(MainActivity.class.getName() + "$SplashScreenTimerTask")
                .getDeclaredConstructor(MainActivity.class);
        timeout.setAccessible(true);
        ((TimerTask) timeout.newInstance(activity)).run();
        // Runs what the timeout posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True means the app handled the URL itself; false means the web view loads it.
     */
    private boolean link(String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void silentPagesFallBackToNextCandidateThenTimeoutDialogEndsApp() throws Exception {
        PlayedWebView.answering = false;
        RalravioApplication.getInstance().setPreferredUrl("https://m.app-one.example");
        start();
        // The policy page is loaded under the preferred host with channel=android.
        assertEquals("https://m.app-one.example/micro/policy-message?channel=android", shadowOf(webView).getLastLoadedUrl());

        firstTimeoutPasses();
        // After a timeout the preferred URL is reset to an empty string and the primary host is
        // tried.
        assertEquals("", RalravioApplication.getInstance().getPreferredUrl());
        assertEquals("https://m.primary.example/micro/policy-message?channel=android", shadowOf(webView).getLastLoadedUrl());
        // The next caught timeout moves on to the secondary host.
        timeouts.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://m.secondary.example/micro/policy-message?channel=android", shadowOf(webView).getLastLoadedUrl());

        // A timeout on the last candidate schedules nothing more and shows a non-cancelable
        // timeout dialog.
        timeouts.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.load_resources_timeout), shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(timeouts.isEmpty());
        // trapExit records the exit status and throws a SecurityException instead of ending the
        // process, so the test continues after the button's exit.
        Phone.trapExit();
        try {
            Phone.tap(dialog, DialogInterface.BUTTON_POSITIVE);
        } catch (SecurityException expected) {
        }
        assertEquals(0, (int) Phone.exits.remove(0));
    }

    @Test
    public void pageShownInTimeStopsTheFallback() throws Exception {
        start();
        firstTimeoutPasses();
        // With answering on, the page finished in time, so the timeout loaded nothing more,
        // scheduled nothing and showed no dialog.
        assertEquals(1, PlayedWebView.loaded.size());
        assertTrue(timeouts.isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void entryLinkIsStoredAsPreferredWithHistoryClearedAndProgressShown() {
        start();
        // Reset so that the assertion below sees only a clearHistory call made by this link.
        ReflectionHelpers.setField(shadowOf(webView), "clearHistoryCalled", false);
        String url = "https://m.app-one.example/micro/index";

        assertFalse(link(url));
        assertEquals("https://m.app-one.example", RalravioApplication.getInstance().getPreferredUrl());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        Dialog progress = ShadowDialog.getLatestDialog();
        // A progress dialog shows until the page finishes, and the finish hides it.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        PlayedWebView.playPage(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
    }

    @Test
    public void otherPagesOpenBrowserScreenAndOtherLinksGoOutside() {
        start();
        // Any other web page opens BrowserActivity with the URL in its "url" extra.
        assertTrue(link("https://news.example/article"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://news.example/article", browser.getStringExtra("url"));

        // A tel: link, a .pdf and an .apk all leave the app as ACTION_VIEW with the same URL.
        for (String url : new String[]{"tel:10086", "https://files.example/guide.pdf", "https://files.example/app.apk"}) {
            assertTrue(url, link(url));
            Intent outside = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals(url, outside.getDataString());
        }
        // None of these links stores a preferred URL.
        assertNull(RalravioApplication.getInstance().getPreferredUrl());
    }

    @Test
    public void policyAcceptedFromThePageLoadsTheEntryPage() throws Exception {
        start();
        // callBridge invokes the bridge method as the page would.
        PlayedWebView.callBridge(webView, "onPolicyAccepted");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RalravioApplication.getInstance().getDefaultSharedPreferences().getBoolean("policy_accepted", false));
        // The acceptance is stored, and then the entry page of the primary host loads with
        // channel=android.
        assertEquals("https://m.primary.example/micro/index?channel=android", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void exitAppEndsTheProcessAndBackKeyMovesTheAppToTheBackground() throws Exception {
        start();
        // The back key moves the task to the background and does not finish the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        Phone.trapExit();
        try {
            // The trapped exit may reach this call wrapped in another exception, so any Exception
            // is caught.
            PlayedWebView.callBridge(webView, "exitApp");
        } catch (Exception expected) {
        }
        assertEquals(0, (int) Phone.exits.remove(0));
    }
}
