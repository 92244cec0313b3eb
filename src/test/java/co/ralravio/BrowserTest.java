/*
 * Robolectric tests of BrowserActivity opened with a "url" extra. They check that the page loads
 * into the web view with id 100 and that the action bar title follows the finished page. They
 * check that the progress bar shows while loading and hides at the end, that the up button
 * finishes the activity, that pull-to-refresh reloads and stops its spinner, and that links stay
 * in the same web view. Each test gets a fully started activity from setUp.
 */
package co.ralravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import co.ralravio.activities.BrowserActivity;
import co.ralravio.stubs.PlayedWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The browser screen. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * Its last path segment, "article", is what the first test expects as the title.
     */
    private static final String URL = "https://news.example/today/article";
    private BrowserActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        // With answering off, loads do not finish on their own, so a test ends a page with
        // playPage or turns answering on.
        PlayedWebView.answering = false;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("url", URL);
        activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        // 100 is the id under which the activity's web view is found.
        webView = activity.findViewById(100);
        // The first activity start asks for location; that prompt is not this screen's.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /**
     * Depth-first search of the view tree for the first ImageButton, which on this screen is the
     * toolbar's up button; returns null when there is none.
     */
    private static ImageButton upButton(View view) {
        if (view instanceof ImageButton) {
            return (ImageButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageButton found = upButton(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void loadsUrlWithTitleAndProgressInTheBarAndUpGoesBack() {
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        // The title starts empty, before any page has finished.
        assertEquals("", activity.getSupportActionBar().getTitle().toString());
        View progress = activity.findViewById(R.id.progress_view);

        // A progress report of 40% makes the bar visible.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        PlayedWebView.playPage(webView, URL);
        // Once the page finishes, the title becomes the URL's last path segment and the bar is
        // hidden.
        assertEquals("article", activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, progress.getVisibility());

        // Up finishes the activity rather than stepping back through web history.
        upButton(activity.getWindow().getDecorView()).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pullToRefreshReloadsAndStopsWhenThePageFinishes() {
        PlayedWebView.answering = true;
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // What the layout does at the end of a pull: the spinner, then its listener.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // Idling runs the reload and, with answering on, the page finish that stops the spinner.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void linksInsideStayInside() {
        // A false answer keeps the link in this web view, and no other activity is started.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://news.example/next"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
