/*
 * Process-wide singleton that checks runtime permissions, asks the system for those not yet
 * granted, and reports the granted and missing ones to a callback. It tracks only one request at a
 * time, in currentRequest. The activity that receives the system result must forward it to
 * onRequestPermissionsResult so the stored request can complete, and the request is cleared after
 * its result is reported.
 */
package co.ralravio.permission;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import co.ralravio.RalravioApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PermissionsManager {

    private static PermissionsManager singleton;

    private Request currentRequest;

    private PermissionsManager() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized PermissionsManager getInstance() {
        if (singleton == null) {
            singleton = new PermissionsManager();
        }
        return singleton;
    }

    public void checkAndRequestPermission(String permission, Callback callback) {
        checkAndRequestPermissions(new String[]{permission}, callback);
    }

    /**
     * Permissions already granted skip the dialog. If all are granted, the callback runs
     * synchronously before this returns; otherwise only the missing ones are requested from the
     * started activity with request code 1000. Example: CAMERA granted and STORAGE not means only
     * STORAGE is requested.
     */
    public void checkAndRequestPermissions(String[] permissions, Callback callback) {
        RalravioApplication application = RalravioApplication.getInstance();

        List<String> allowedPermissions = new ArrayList<>();
        List<String> notAllowedPermissions = new ArrayList<>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(application, permission)
                    == PackageManager.PERMISSION_GRANTED) {
                allowedPermissions.add(permission);
            } else {
                notAllowedPermissions.add(permission);
            }
        }

        // Because the request is stored before asking, a second call made before the result
        // arrives replaces it, and the first callback never fires.
        currentRequest = new Request(callback, allowedPermissions, notAllowedPermissions);

        if (notAllowedPermissions.size() != 0) {
            String[] notAllowedArray = new String[notAllowedPermissions.size()];
            ActivityCompat.requestPermissions(application.getCurrentStartedActivity(),
                    notAllowedPermissions.toArray(notAllowedArray), 1000);
        } else {
            onResult();
        }
    }

    /**
     * Results are matched by name, so their order does not matter, and permissions absent from the
     * arrays stay not allowed. Example: a request for CAMERA and STORAGE answered GRANTED, DENIED
     * moves CAMERA to allowed and leaves STORAGE not allowed.
     */
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        Iterator<String> iterator = currentRequest.notAllowedPermissions.iterator();
        while (iterator.hasNext()) {
            String permission = iterator.next();
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(permission) &&
                        grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // Removing through the iterator avoids ConcurrentModificationException while
                    // the entry moves to the allowed list.
                    iterator.remove();
                    currentRequest.allowedPermissions.add(permission);
                }
            }
        }

        onResult();
    }

    private void onResult() {
        // A null callback is accepted; the request is cleared either way.
        if (currentRequest.callback != null) {
            String[] allowedArray = new String[currentRequest.allowedPermissions.size()];
            String[] notAllowedArray = new String[currentRequest.notAllowedPermissions.size()];
            currentRequest.callback.onResult(currentRequest.allowedPermissions.toArray(allowedArray),
                    currentRequest.notAllowedPermissions.toArray(notAllowedArray));
        }
        currentRequest = null;
    }

    public interface Callback {

        void onResult(String[] allowedPermissions, String[] notAllowedPermissions);
    }

    private static class Request {

        public Callback callback;

        public List<String> allowedPermissions, notAllowedPermissions;

        public Request(Callback callback, List<String> allowedPermissions, List<String> notAllowedPermissions) {
            this.callback = callback;
            this.allowedPermissions = allowedPermissions;
            this.notAllowedPermissions = notAllowedPermissions;
        }
    }
}
