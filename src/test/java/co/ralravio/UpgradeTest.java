/*
 * Exercises the upgrade flow against ApiServer, with version.json as the check_version reply. A
 * newer version shows a non-cancelable offer. Accepting it leads to a permission prompt, a
 * download shown as a percentage, the saved APK, and then a request to allow installs.
 * TcvPackageManager.install either starts the installer at once or goes through the
 * unknown-sources settings with request 1001 first. A version code of 1 shows no offer, and a
 * missing file ends in a download-failed toast.
 */
package co.ralravio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import co.ralravio.stubs.ApiServer;
import co.ralravio.stubs.Phone;
import co.ralravio.stubs.PlayedWebView;
import co.ralravio.version.VersionManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The version check, the upgrade dialog, the download and the install. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private ApiServer api;
    private byte[] apk;
    private File saved;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        api = ApiServer.shared();
        api.versionInfo = ApiServer.read("version.json").getAsJsonObject();
        apk = new byte[300000];
        // Seed 1 gives the same 300,000 bytes on every run; they are written where the server
        // serves downloads.
        new Random(1).nextBytes(apk);
        Files.write(new File(api.downloads, "tcv_android-1.1.0.apk").toPath(), apk);
        VersionManager.getInstance().setVersionInfo(null);
        PlayedWebView.answering = true;
        // Installs start out disallowed, so the install step first asks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        // The location where the app is expected to save the downloaded APK.
        saved = new File(Phone.sharedStorage(), "tcv_android-1.1.0.apk");
        // The portal is already chosen, so the start goes straight to the version check.
        RalravioApplication.getInstance().setPreferredUrl(Constants.MAINLAND_URL);
    }

    private void start() {
        activity = Phone.launch();
    }

    /**
     * Polls up to 10 s for a showing dialog whose title matches (null accepts any) and whose
     * message matches the given resource (0 accepts any).
     */
    private static AlertDialog waitForDialog(final CharSequence title, final int message) throws Exception {
        final String text = message == 0 ? null : RuntimeEnvironment.getApplication().getString(message);
        assertTrue(Phone.idleUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing()
                    && (title == null || title.equals(shadowOf(dialog).getTitle()))
                    && (text == null || text.equals(shadowOf(dialog).getMessage()));
        }, 10000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The installer intent has to carry the APK MIME type, a FileProvider content URI for the
     * saved file and a read grant.
     */
    private void assertInstallIntent(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        Uri uri = intent.getData();
        assertEquals("content", uri.getScheme());
        assertEquals(Constants.FILE_PROVIDER_AUTHORITY, uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/tcv_android-1.1.0.apk"));
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndHandedToInstall() throws Exception {
        start();
        // The offer's title carries the new version name, 1.1.0.
        AlertDialog offer = waitForDialog("New version 1.1.0 available", 0);
        assertEquals("Faster start and bug fixes.", shadowOf(offer).getMessage());
        assertFalse(shadowOf(offer).isCancelable());

        Phone.tap(offer, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Phone.answerPermissions(true));
        AlertDialog download = waitForDialog(activity.getString(R.string.downloading), 0);
        final TextView percent = download.findViewById(R.id.tv_percent);
        final List<String> shown = new ArrayList<>();
        // Records each distinct percentage text until it reads 100%; more than two values means
        // progress was shown in between, not only at the start and the end.
        assertTrue(Phone.idleUntil(() -> {
            String text = percent.getText().toString();
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text)) {
                shown.add(text);
            }
            return text.equals("100%");
        }, 10000));
        assertTrue(shown.size() > 2);

        // With installs disallowed, the install request follows the download, the download dialog
        // is closed, and the saved file matches the served bytes.
        waitForDialog(null, R.string.request_package_install);
        assertFalse(download.isShowing());
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void installGoesThroughUnknownSourcesSettings() throws Exception {
        // A version code of 1 suppresses the offer, so install is called directly on a file the
        // test writes itself.
        api.versionInfo.getAsJsonObject("app_with_debug_cert").addProperty("versionCode", 1);
        start();
        Files.write(saved.toPath(), apk);
        TcvPackageManager.getInstance().install(saved);
        Phone.tap(waitForDialog(null, R.string.request_package_install), DialogInterface.BUTTON_POSITIVE);

        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.intent.getAction());
        // The settings screen is started for result with request code 1001.
        assertEquals(1001, settings.requestCode);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The result code does not matter: once installs are allowed, any result for 1001 leads to
        // the installer intent.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertInstallIntent(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installStartsAtOnceWhenAllowed() throws Exception {
        api.versionInfo.getAsJsonObject("app_with_debug_cert").addProperty("versionCode", 1);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        start();
        Files.write(saved.toPath(), apk);
        TcvPackageManager.getInstance().install(saved);
        // The condition is never true, so this only lets pending work run for 100 ms.
        Phone.idleUntil(() -> false, 100);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertInstallIntent(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void versionNotNewerShowsNothing() throws Exception {
        api.versionInfo.getAsJsonObject("app_with_debug_cert").addProperty("versionCode", 1);
        start();
        assertTrue(Phone.idleUntil(() -> api.requests.contains("POST /api/system_configs/check_version"), 10000));
        // A further 300 ms gives any offer time to appear before checking that none did.
        Phone.idleUntil(() -> false, 300);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedDownloadShowsToast() throws Exception {
        // Points the download at a file the server does not have.
        api.versionInfo.getAsJsonObject("app_with_debug_cert").addProperty("url", "/downloads/missing.apk");
        start();
        Phone.tap(waitForDialog("New version 1.1.0 available", 0), DialogInterface.BUTTON_POSITIVE);
        assertTrue(Phone.answerPermissions(true));
        assertTrue(Phone.idleUntil(() -> ShadowToast.showedToast(activity.getString(R.string.download_failed)), 10000));
    }
}
