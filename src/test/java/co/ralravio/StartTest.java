/*
 * Checks a launcher start of MainActivity. The policy page is requested on the primary host and
 * universal access from file URLs is off. The main container stays invisible under the splash
 * fragment until the web view reports a page title. After that the container shows, the splash
 * hides and the application records that the splash is gone.
 */
package co.ralravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import co.ralravio.activities.MainActivity;
import co.ralravio.stubs.Phone;
import co.ralravio.stubs.PlayedWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartLoadsPolicyPageAndHidesSplashOnceTitleArrives() {
        // Pages never finish here, so only the title event can end the splash.
        PlayedWebView.answering = false;
        MainActivity activity = Phone.launch();
        WebView webView = (WebView) activity.getWebView().getView();

        assertEquals("https://m.primary.example/micro/policy-message?channel=android",
                shadowOf(webView).getLastLoadedUrl());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        View container = activity.findViewById(R.id.container_main);
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertFalse(activity.getFragmentManager().findFragmentById(R.id.fragment_splash).isHidden());

        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Policy");
        // Runs the UI change that the title event posts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_splash).isHidden());
        assertTrue(RalravioApplication.getInstance().isSplashScreenDisappeared());
    }
}
