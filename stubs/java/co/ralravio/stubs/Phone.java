/*
 * Stand-in for the phone and its user under Robolectric: gives the phone one shared storage, runs
 * the main looper while background work goes on, taps dialog buttons, answers the app's
 * permission prompt as a user tapping Allow or Deny would, plays the camera app, and sees the app
 * end the process.
 */
package co.ralravio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import co.ralravio.RalravioApplication;
import co.ralravio.activities.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class Phone {
    private static Object lastAnswered;
    private static File sdcard;

    /**
     * As on a device, one external storage directory for the process, with Downloads inside it;
     * returns Downloads. Call it before the app starts.
     */
    public static File sharedStorage() throws IOException {
        if (sdcard == null) {
            sdcard = Files.createTempDirectory("sdcard").toFile();
        }
        // Robolectric gives each test new app folders in one process: FileProvider's cached roots
        // are dropped, as a new app process starts without them.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.toPath());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        return downloads;
    }

    /**
     * The camera app: takes the activity's pending ACTION_IMAGE_CAPTURE request, writes photo (if
     * any) through the content URI it was handed, and returns resultCode. Returns that URI, or
     * null when no camera was asked for.
     */
    public static Uri camera(Activity activity, byte[] photo, int resultCode) throws IOException {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) {
            return null;
        }
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (photo != null) {
            ProviderInfo provider = activity.getPackageManager()
                    .resolveContentProvider(output.getAuthority(), PackageManager.GET_META_DATA);
            Robolectric.buildContentProvider(FileProvider.class).create(provider);
            OutputStream out = activity.getContentResolver().openOutputStream(output);
            out.write(photo);
            out.close();
        }
        shadowOf(activity).receiveResult(request.intent, resultCode, null);
        return output;
    }

    /** The user taps the app's launcher icon: MainActivity starts from its launcher intent. */
    public static MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("co.ralravio");
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Taps the dialog's button; its listener runs from the main looper. */
    public static void tap(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each status the app ended the process with; see trapExit. */
    public static final List<Integer> exits = new CopyOnWriteArrayList<>();

    /** The next System.exit throws a SecurityException and records its status in exits, so that
     * the run goes on and sees the app end; later ones end the process again. */
    public static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                System.setSecurityManager(null);
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
    }

    /** Runs the main looper until done is true or timeoutMillis pass; returns done. */
    public static boolean idleUntil(Callable<Boolean> done, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /** Answers the current activity's unanswered permission prompt; false if there is none. */
    public static boolean answerPermissions(boolean allow) {
        Activity activity = RalravioApplication.getInstance().getCurrentStartedActivity();
        ShadowActivity.PermissionsRequest request = activity == null ? null
                : shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == lastAnswered) {
            return false;
        }
        lastAnswered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            shadowOf(RalravioApplication.getInstance()).grantPermissions(request.requestedPermissions);
        }
        // The permission screen's answer, handed back the way the system hands it to the activity.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
        return true;
    }
}
