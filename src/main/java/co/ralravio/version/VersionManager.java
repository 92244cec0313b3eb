/*
 * Checks stored version info against the installed version code and, when a newer build exists,
 * shows an upgrade dialog on the current activity. Choosing to upgrade requests storage
 * permissions, shows a progress dialog, downloads the APK, writes it to the public Downloads
 * folder on a background task, and hands the file to the package installer. setVersionInfo must
 * supply the info first; showDialog also waits until the splash screen has disappeared, so it does
 * nothing until both hold and can be called again later. Dialog work is posted to the application
 * handler because some callbacks, such as the file write, report from a background thread.
 */
package co.ralravio.version;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.ralravio.RalravioApplication;
import co.ralravio.R;
import co.ralravio.TcvPackageManager;
import co.ralravio.api.ApiManager;
import co.ralravio.api.ProgressListener;
import co.ralravio.permission.PermissionsManager;
import co.ralravio.utils.LogManager;
import co.ralravio.utils.PackageUtils;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VersionManager {
    private static final String TAG = "VersionManager";
    /**
     * Created lazily by getInstance and shared for the life of the process.
     */
    private static VersionManager singleton;
    /**
     * Raw version info; null until setVersionInfo runs, and while it is null showDialog does
     * nothing.
     */
    private JsonObject versionInfo;

    private VersionManager() {
    }

    /**
     * Synchronized on the class so two threads calling at once cannot each create an instance.
     */
    public synchronized static VersionManager getInstance() {
        if (singleton == null) {
            singleton = new VersionManager();
        }
        return singleton;
    }

    /**
     * Only stores the info; nothing is shown until showDialog is called.
     */
    public void setVersionInfo(JsonObject versionInfo) {
        this.versionInfo = versionInfo;
    }

    /**
     * Decides whether to prompt from the version code, the force flag and the time of the last
     * deferral, then builds the dialog on the handler. Synchronized so concurrent callers evaluate
     * the info one at a time.
     */
    public synchronized void showDialog() {
        if (versionInfo != null && RalravioApplication.getInstance().isSplashScreenDisappeared()) {
            // Builds signed with the debug certificate read their own nested "app_with_debug_cert"
            // object instead of the top-level info.
            final JsonObject versionInfo = RalravioApplication.APP_WITH_DEBUG_CERT ? this.versionInfo.getAsJsonObject("app_with_debug_cert") : this.versionInfo;
            boolean hasNewVersion = false;
            boolean forceUpdate = false;
            // Info without a "versionCode" never produces a dialog.
            if (versionInfo.has("versionCode")) {
                Integer versionCode = PackageUtils.getVersionCode();
                // An unknown installed version code counts as no update. Example: installed 41 and
                // server 42 means a new version; 42 against 42 does not.
                if (versionCode != null && versionCode < versionInfo.get("versionCode").getAsInt()) {
                    hasNewVersion = true;
                    // Debug-cert builds are always forced, whatever "force_upgrade" says.
                    forceUpdate = (versionInfo.has("force_upgrade") && versionInfo.get("force_upgrade")
                            .getAsBoolean()) || RalravioApplication.APP_WITH_DEBUG_CERT;
                }
            }

            if (hasNewVersion) {
                // The window is 1000 × 60 × 60 × 24 = 86,400,000 ms. If the user deferred at time
                // T, the optional dialog returns only once the current time reaches T +
                // 86,400,000. Forced updates skip this check.
                final long lastTimeShowVersionDialog = RalravioApplication.getInstance()
                        .getLastTimeShowVersionDialog();
                // Optional upgrades are offered at most once a day
                if (forceUpdate || lastTimeShowVersionDialog + (1000 * 60 * 60 * 24) <= System
                        .currentTimeMillis()) {
                    final Activity activity = RalravioApplication.getInstance()
                            .getCurrentStartedActivity();
                    // With no started activity nothing is shown and no time is recorded, so a
                    // later call can still prompt.
                    if (activity != null) {
                        final boolean finalForceUpgrade = forceUpdate;
                        // Posted to the application handler so the dialog is built on that
                        // handler's thread rather than the caller's.
                        RalravioApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                final String versionName = versionInfo.get("version").getAsString();
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                        .setCancelable(false);
                                builder.setTitle(String.format(activity.getString(R.string.new_version_available), versionName));
                                builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String[] permissions = new String[]{
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        };
                                        // Both storage permissions are requested because the APK
                                        // is written to the public Downloads directory.
                                        PermissionsManager.getInstance().checkAndRequestPermissions(permissions, new PermissionsManager.Callback() {
                                            @Override
                                            public void onResult(String[] allowedPermissions, String[] rejectedPermissions) {
                                                // If either permission is rejected, the flow ends
                                                // quietly; the upgrade dialog has already closed.
                                                if (rejectedPermissions.length == 0) {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                                    builder.setTitle(R.string.downloading);
                                                    LayoutInflater layoutInflater = activity.getLayoutInflater();
                                                    View view = layoutInflater.inflate(R.layout.view_download_progress, null);
                                                    final ProgressBar progressBar = view.findViewById(R.id.progress_bar);
                                                    final TextView tvPercent = view.findViewById(R.id.tv_percent);
                                                    tvPercent.setText("0%");
                                                    builder.setView(view);
                                                    // Not cancelable, so the progress dialog stays until
                                                    // dismissDialog closes it on success or failure.
                                                    final AlertDialog dialog = builder.setCancelable(false).show();
                                                    ProgressListener progressListener = new ProgressListener() {
                                                        @Override
                                                        public void onProgress(final int progress) {
                                                            // Posted through the view so updates run on the UI
                                                            // thread, whichever thread reports progress.
                                                            progressBar.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    progressBar.setProgress(progress);
                                                                    tvPercent.setText(progress + "%");
                                                                }
                                                            });
                                                        }
                                                    };
                                                    // The listener passed to the download service feeds
                                                    // the progress bar. The URL comes from the same info
                                                    // object as the version name.
                                                    ApiManager.getInstance().getDownloadService(progressListener).downloadApp(versionInfo.get("url").getAsString()).enqueue(new Callback<ResponseBody>() {
                                                        @Override
                                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                            if (response.isSuccessful()) {
                                                                // The file name comes from the version name, so
                                                                // version "2.3.1" becomes tcv_android-2.3.1.apk. A
                                                                // second download of the same version overwrites it.
                                                                File downloadApp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "tcv_android-" + versionName + ".apk");
                                                                // onComplete runs on the task's background thread.
                                                                // Dismissal is therefore posted, while install is
                                                                // called directly after a successful write.
                                                                final WriteAsyncTask task = new WriteAsyncTask(response.body(), downloadApp, new WriteAsyncTask.Listener() {
                                                                    @Override
                                                                    public void onComplete(boolean success) {
                                                                        dismissDialog(success);
                                                                        if (success) {
                                                                            TcvPackageManager.getInstance().install(downloadApp);
                                                                        }
                                                                    }
                                                                });
                                                                task.execute();
                                                            } else {
                                                                // A non-successful HTTP response is treated like a
                                                                // network failure.
                                                                dismissDialog(false);
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                            LogManager.e(TAG, Log.getStackTraceString(t));
                                                            dismissDialog(false);
                                                        }

                                                        // Posts to the application handler so the toast and
                                                        // the dismissal run there, since callers include the
                                                        // background write task.
                                                        private void dismissDialog(final boolean success) {
                                                            RalravioApplication.getInstance().getHandler().post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (!success) {
                                                                        Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_LONG).show();
                                                                    }
                                                                    dialog.dismiss();
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                });
                                // Only optional upgrades offer "later". That is the only path that
                                // records a deferral time.
                                if (!finalForceUpgrade) {
                                    builder.setNegativeButton(R.string.upgrade_later, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The time is recorded only when the user defers,
                                            // which starts the one-day wait checked above.
                                            // Pressing upgrade records nothing.
                                            RalravioApplication.getInstance().setLastTimeShowVersionDialog(System.currentTimeMillis());
                                        }
                                    });
                                }
                                // The changelog is looked up by language code, with English as the
                                // fallback. For example, "fr" missing falls back to "en"; if "en"
                                // is also missing, the dialog has no message.
                                String language = Locale.getDefault().getLanguage();
                                LogManager.d(TAG, "language: " + language);
                                JsonObject changeLog = versionInfo.getAsJsonObject("changeLog");
                                if (!changeLog.has(language)) {
                                    language = "en";
                                }

                                if (changeLog.has(language)) {
                                    builder.setMessage(changeLog.get(language).getAsString());
                                }
                                builder.show();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Copies the downloaded body to the target file off the main thread, then reports success or
     * failure through its listener.
     */
    private static class WriteAsyncTask extends AsyncTask<Void, Void, Void> {
        private ResponseBody responseBody;
        private File file;
        private Listener listener;

        WriteAsyncTask(ResponseBody responseBody, File file, Listener listener) {
            this.responseBody = responseBody;
            this.file = file;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                // Streams the body in 4096-byte chunks, so the whole APK never sits in memory at
                // once.
                byte[] buffer = new byte[4096];
                inputStream = responseBody.byteStream();
                outputStream = new FileOutputStream(file);

                while (true) {
                    int read = inputStream.read(buffer);

                    // read returns -1 only at end of stream, which is the sole exit from the loop.
                    if (read == -1) {
                        break;
                    }

                    outputStream.write(buffer, 0, read);
                }

                // Flushed before success is reported, so the listener sees the full content
                // written.
                outputStream.flush();

                // The listener is optional. When present, it hears true only after every chunk has
                // been copied.
                if (listener != null) {
                    listener.onComplete(true);
                }
            } catch (IOException e) {
                // Any IOException, whether reading from the network or writing to disk, is
                // reported as a failure.
                if (listener != null) {
                    listener.onComplete(false);
                }
            } finally {
                // Close errors are ignored because the outcome has already been reported to the
                // listener.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignore) {

                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ignore) {

                    }
                }
            }
            return null;
        }

        /**
         * Called once per run: with true after a complete copy, or with false after an
         * IOException.
         */
        public interface Listener {
            void onComplete(boolean success);
        }

    }
}
