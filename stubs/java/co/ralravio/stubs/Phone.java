/*
 * Stand-in for the phone's user under Robolectric: runs the main looper while background work goes
 * on, and answers the app's permission prompt as a user tapping Allow or Deny would.
 */
package co.ralravio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import co.ralravio.RalravioApplication;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowActivity;

public class Phone {
    private static Object lastAnswered;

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
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }
}
