/*
 * Tests of how the first start picks the portal. With location allowed and a last GPS fix, the app
 * asks the API for the active city at that fix and stores the Hong Kong or the mainland URL. With
 * no fix it stores the mainland URL without asking. When permission is refused it stores nothing.
 * Each test waits for the version check and then reads the order of requests that ApiServer
 * recorded.
 */
package co.ralravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import co.ralravio.stubs.ApiServer;
import co.ralravio.stubs.Phone;
import co.ralravio.stubs.PlayedWebView;
import co.ralravio.version.VersionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The portal is chosen by location on the first activity start, then the version is checked. */
@RunWith(RobolectricTestRunner.class)
public class PortalChoiceTest {
    /**
     * A request as ApiServer records it: the method, then the path.
     */
    private static final String VERSION_CHECK = "POST /api/system_configs/check_version";
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = ApiServer.shared();
        // The shared server's log is cleared so that index 0 is this test's first request.
        api.requests.clear();
        PlayedWebView.loaded.clear();
        VersionManager.getInstance().setVersionInfo(null);
        PlayedWebView.answering = true;
    }

    /** Starts the app with the given last GPS fix (or none), answers the location prompt, and
     * waits for the version check. */
    private void startAndAnswer(Location fix, boolean allow) throws Exception {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // A null fix leaves no last known GPS location.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Phone.launch();
        // The location prompt has to appear and be answered for the start to go on.
        assertTrue(Phone.answerPermissions(allow));
        // Polls up to 10 s, since the lookup and the check run asynchronously.
        assertTrue(Phone.idleUntil(() -> api.requests.contains(VERSION_CHECK), 10000));
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void fixInHongKongStoresHkUrlAndReloadsTheEntryPage() throws Exception {
        startAndAnswer(fix(22.28, 114.16), true);
        // The fix's latitude and longitude are sent as given in the lat and lon query parameters.
        assertEquals("GET /v3/cities/active?lat=22.28&lon=114.16", api.requests.get(0));
        assertEquals(Constants.HK_URL, RalravioApplication.getInstance().getPreferredUrl());
        // Storing the Hong Kong URL also reloads the policy page on the Hong Kong host.
        assertTrue(Phone.idleUntil(() -> PlayedWebView.loaded.contains(
                "https://m.hk-portal.example/micro/policy-message?channel=android"), 5000));
    }

    @Test
    public void fixElsewhereStoresMainlandUrl() throws Exception {
        startAndAnswer(fix(31.23, 121.47), true);
        assertEquals("GET /v3/cities/active?lat=31.23&lon=121.47", api.requests.get(0));
        assertEquals(Constants.MAINLAND_URL, RalravioApplication.getInstance().getPreferredUrl());
    }

    @Test
    public void noFixStoresMainlandUrlWithoutLookup() throws Exception {
        startAndAnswer(null, true);
        // Without a fix the version check is the first request, so no city lookup was made.
        assertEquals(VERSION_CHECK, api.requests.get(0));
        assertEquals(Constants.MAINLAND_URL, RalravioApplication.getInstance().getPreferredUrl());
    }

    @Test
    public void refusedPermissionStoresNothing() throws Exception {
        startAndAnswer(fix(22.28, 114.16), false);
        // Even with a Hong Kong fix, a refusal makes no lookup, stores no URL and loads no Hong
        // Kong page.
        assertEquals(VERSION_CHECK, api.requests.get(0));
        assertNull(RalravioApplication.getInstance().getPreferredUrl());
        assertFalse(PlayedWebView.loaded.contains(
                "https://m.hk-portal.example/micro/policy-message?channel=android"));
    }
}
