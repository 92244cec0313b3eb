/*
 * Hands a downloaded APK to the system package installer. If the app may not yet request installs,
 * it first sends the user to the unknown-sources settings screen. install records the file as the
 * single pending request on the main thread, doInstall consumes it, and onActivityResult resumes
 * the flow after the user returns from settings. A second install before the first finishes
 * replaces the pending file.
 */
package co.ralravio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import co.ralravio.utils.PackageUtils;

import java.io.File;

public class TcvPackageManager {
    private static final String TAG = "TcvPackageManager";

    private static TcvPackageManager singleton;
    /**
     * Set by install and cleared by doInstall. doInstall reads its file, so it must be set first.
     */
    private Request currentRequest;

    private TcvPackageManager() {
    }

    /**
     * Synchronized so concurrent first calls share one instance.
     */
    public static synchronized TcvPackageManager getInstance() {
        if (singleton == null) {
            singleton = new TcvPackageManager();
        }
        return singleton;
    }

    public void install(final File file) {
        RalravioApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                currentRequest = new Request();
                currentRequest.file = file;

                if (!PackageUtils.canRequestPackageInstalls()) {
                    new AlertDialog.Builder(RalravioApplication.getInstance().getCurrentStartedActivity())
                            .setMessage(R.string.request_package_install)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
                                    // Request code 1001 lets the started activity recognize the
                                    // return from settings and call onActivityResult.
                                    RalravioApplication.getInstance().getCurrentStartedActivity().startActivityForResult(intent, 1001);
                                }
                            })
                            .setCancelable(false)
                            .show();
                } else {
                    doInstall();
                }
            }
        });
    }

    /**
     * Installs only if permission was granted in settings. Otherwise the request stays pending
     * until a later install replaces it.
     */
    public void onActivityResult() {
        if (PackageUtils.canRequestPackageInstalls()) {
            doInstall();
        }
    }

    private void doInstall() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri uri = null;
        // From Android N on, the installer gets a content URI from FileProvider with a temporary
        // read grant. Older versions take a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(RalravioApplication.getInstance(), Constants.FILE_PROVIDER_AUTHORITY, currentRequest.file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(currentRequest.file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }

        RalravioApplication.getInstance().getCurrentStartedActivity().startActivity(intent);
        // Cleared after launch so the same request cannot be installed twice.
        currentRequest = null;
    }


    private static class Request {
        public File file;
    }
}
