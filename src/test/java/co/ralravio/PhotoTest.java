/*
 * End-to-end tests of takePhoto driven through the page's JS bridge, with a local ApiServer
 * issuing upload tokens. Phone.camera answers the camera request by writing bytes into the URI the
 * activity handed over. The test then waits for the TcvJSBridgeCallbacks script that the activity
 * evaluates in the web view. Success requires that the returned URL serves back the same bytes. A
 * cancelled camera and an upload made with a token of negative lifetime both must end in
 * onTakePhotoCancelled.
 */
package co.ralravio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import co.ralravio.activities.MainActivity;
import co.ralravio.stubs.ApiServer;
import co.ralravio.stubs.Http;
import co.ralravio.stubs.Phone;
import co.ralravio.stubs.PlayedWebView;
import co.ralravio.version.VersionManager;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** takePhoto: camera, upload token, upload, and the URL back to the page. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    private ApiServer api;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        api = ApiServer.shared();
        // Tokens are valid for an hour, 3600 seconds.
        api.uploadTokenLifetime = 3600;
        VersionManager.getInstance().setVersionInfo(null);
        PlayedWebView.answering = true;
        // With a portal already chosen, the start does not go through the location choice.
        RalravioApplication.getInstance().setPreferredUrl(Constants.MAINLAND_URL);
        Phone.sharedStorage();
        activity = Phone.launch();
        webView = (WebView) activity.getWebView().getView();
    }

    /** The page calls takePhoto; the camera writes photo (or nothing) to the file it was handed
     * and returns resultCode; returns the script the page then receives. */
    private String takePhoto(byte[] photo, int resultCode) throws Exception {
        // Cleared so the wait below cannot match a script left by an earlier call.
        ReflectionHelpers.setField(shadowOf(webView), "lastEvaluatedJavascript", null);
        PlayedWebView.callBridge(webView, "takePhoto");
        // Waits up to 5 s for the camera intent to be started.
        Phone.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5000);
        Uri output = Phone.camera(activity, photo, resultCode);
        // The camera must receive a FileProvider content URI, not a file path.
        assertEquals(Constants.FILE_PROVIDER_AUTHORITY, output.getAuthority());
        // The token fetch and the upload run asynchronously, so this polls up to 10 s for the
        // callback script.
        assertTrue(Phone.idleUntil(() -> {
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            return script != null && script.startsWith("TcvJSBridgeCallbacks.");
        }, 10000));
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void photoIsUploadedAndItsUrlHandedToThePage() throws Exception {
        byte[] photo = new byte[20000];
        // A fixed seed gives the same 20,000 bytes on every run.
        new Random(2).nextBytes(photo);
        String script = takePhoto(photo, Activity.RESULT_OK);

        String prefix = "TcvJSBridgeCallbacks.afterTakePhoto(\"";
        assertTrue(script, script.startsWith(prefix) && script.endsWith("\");"));
        // Strips the prefix and the trailing three characters \"); to leave the URL.
        String url = script.substring(prefix.length(), script.length() - 3);
        assertTrue(url, url.startsWith(System.getProperty("ralravio.upload.url") + "/"));
        // Downloading the URL returns exactly the bytes the camera wrote.
        assertArrayEquals(photo, Http.get(url));
    }

    @Test
    public void cancelledCameraAndRefusedUploadEndLikeACancel() throws Exception {
        // A cancelled camera that wrote nothing ends in the cancel callback.
        assertEquals("TcvJSBridgeCallbacks.onTakePhotoCancelled();", takePhoto(null, Activity.RESULT_CANCELED));

        // A lifetime of -60 issues a token that expired a minute ago, so the upload is refused and
        // also ends in a cancel.
        api.uploadTokenLifetime = -60;
        assertEquals("TcvJSBridgeCallbacks.onTakePhotoCancelled();", takePhoto(new byte[]{1, 2, 3}, Activity.RESULT_OK));
    }
}
