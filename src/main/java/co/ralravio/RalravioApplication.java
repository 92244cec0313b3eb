/*
 * Keeps process-wide state: a static handle to itself, a main-thread Handler, the "default"
 * preferences file and a weak reference to the most recently started activity. The first activity
 * start runs a one-time region check. When no preferred URL is stored yet, that check uses
 * location permission and a city lookup to store either the HK or the mainland portal URL. Every
 * branch of the check ends by fetching version info for VersionManager. Other code reads the
 * stored URL to build the entry URL, and gets a lazily built upload manager that uses layered DNS
 * resolvers.
 */
package co.ralravio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import co.ralravio.activities.MainActivity;
import co.ralravio.api.ApiManager;
import co.ralravio.permission.PermissionsManager;
import co.ralravio.utils.LogManager;
import co.ralravio.utils.PackageUtils;
import co.ralravio.version.VersionManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.dns.DnsManager;
import com.qiniu.android.dns.IResolver;
import com.qiniu.android.dns.NetworkInfo;
import com.qiniu.android.dns.local.AndroidDnsServer;
import com.qiniu.android.dns.local.Resolver;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.tencent.bugly.Bugly;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * getInstance returns null until onCreate has run. The class registers itself for its own activity
 * lifecycle callbacks, and only onActivityStarted does any work.
 */
public class RalravioApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private final static String TAG = "RalravioApplication";

    /**
     * Assigned in onCreate and static, so code without a Context can reach the application through
     * getInstance.
     */
    private static RalravioApplication singleton;
    /**
     * Both flags test the same literal. It ends with "app_with_debug_cert" but not with
     * "uninstall_app_with_debug_cert", so APP_WITH_DEBUG_CERT is true and
     * UNINSTALL_APP_WITH_DEBUG_CERT is false.
     */
    public final static boolean APP_WITH_DEBUG_CERT = "yyb_app_with_debug_cert".endsWith("app_with_debug_cert") && !"yyb_app_with_debug_cert".endsWith("uninstall_app_with_debug_cert");
    public final static boolean UNINSTALL_APP_WITH_DEBUG_CERT = "yyb_app_with_debug_cert".endsWith("uninstall_app_with_debug_cert");

    /**
     * Opened in onCreate and holds the keys last_time_show_version_dialog and preferred_url. Both
     * setters synchronize on this object.
     */
    private SharedPreferences defaultSharedPreferences;
    /**
     * Held weakly so an activity can still be collected after it is destroyed. It is overwritten
     * on every start and never cleared, so it can point at an activity that has already stopped.
     */
    private WeakReference<Activity> currentStartedActivity;
    private boolean splashScreenDisappeared = false;
    /**
     * Cleared by the first onActivityStarted, which makes the region check run once per process.
     */
    private boolean firstActivityStarted = true;


    private Handler handler;
    /**
     * Null until the first getUploadManager call builds it.
     */
    private UploadManager uploadManager;

    public static RalravioApplication getInstance() {
        return singleton;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The singleton is set first so that the code initialized below, and any callback, can
        // already reach getInstance.
        singleton = this;
        LogManager.init(false);
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        registerActivityLifecycleCallbacks(this);
        // The no-argument Handler binds to the current thread's looper, and onCreate runs on the
        // main thread, so every post to it runs on the UI thread.
        handler = new Handler();
        defaultSharedPreferences = getSharedPreferences("default", Context.MODE_MULTI_PROCESS);
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Each start replaces the reference, so getCurrentStartedActivity returns whichever
        // activity started last.
        currentStartedActivity = new WeakReference<>(activity);
        if (firstActivityStarted) {
            firstActivityStarted = false;
            checkPreferredUrl();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public SharedPreferences getDefaultSharedPreferences() {
        return defaultSharedPreferences;
    }

    public boolean isSplashScreenDisappeared() {
        return splashScreenDisappeared;
    }

    /**
     * Marks the splash as gone and asks VersionManager to show its dialog. checkVersion also calls
     * showDialog once version info arrives, so the request can come from either side.
     */
    public void onSplashScreenDisappear() {
        splashScreenDisappeared = true;
        VersionManager.getInstance().showDialog();
        // The user is asked to remove the named package only when the uninstall flag is set and
        // that package is installed. The dialog cannot be cancelled.
        if (UNINSTALL_APP_WITH_DEBUG_CERT) {
            final String packageName = "com.tcv.ralravio";
            if (PackageUtils.isPackageExisted(packageName)) {
                new AlertDialog.Builder(getCurrentStartedActivity())
                        .setMessage(R.string.uninstall_old_app)
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // ACTION_DELETE with a package: URI opens the system uninstall
                                // screen for that package. The activity is looked up again at
                                // click time because it may have changed since the dialog was
                                // built.
                                Intent intent = new Intent(Intent.ACTION_DELETE);
                                intent.setData(Uri.parse("package:" + packageName));
                                if (getCurrentStartedActivity() != null) {
                                    getCurrentStartedActivity().startActivity(intent);
                                }
                            }
                        })
                        .show();
            }
        }
    }

    public Activity getCurrentStartedActivity() {
        // Null before any activity has started, or after the last started one has been collected.
        return currentStartedActivity != null ? currentStartedActivity.get() : null;
    }

    public void setLastTimeShowVersionDialog(long lastTimeShowVersionDialog) {
        // The lock serializes edits made from different threads, and apply writes the change to
        // disk asynchronously.
        synchronized (defaultSharedPreferences) {
            SharedPreferences.Editor editor = defaultSharedPreferences.edit();
            editor.putLong("last_time_show_version_dialog", lastTimeShowVersionDialog);
            editor.apply();
        }
    }

    public long getLastTimeShowVersionDialog() {
        // A value of 0 means no time has been recorded.
        return defaultSharedPreferences.getLong("last_time_show_version_dialog", 0);
    }

    public void setPreferredUrl(String url) {
        synchronized (defaultSharedPreferences) {
            SharedPreferences.Editor editor = defaultSharedPreferences.edit();
            editor.putString("preferred_url", url);
            editor.apply();
        }
    }

    public String getPreferredUrl() {
        // Null when never stored. checkPreferredUrl treats null or blank as unset.
        return defaultSharedPreferences.getString("preferred_url", null);
    }


    /**
     * Only runs the lookup when no URL is stored yet. A URL is stored only when location is
     * unavailable or the city lookup succeeds. Permission refusal and failed or unsuccessful
     * lookups store nothing, so the check runs again on the next process start. Every path ends in
     * checkVersion.
     */
    private void checkPreferredUrl() {
        String url = getPreferredUrl();
        if (url == null || url.trim().length() == 0) { // 需要获取优先地址
            final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            final String[] permissions = {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
            PermissionsManager.getInstance().checkAndRequestPermissions(permissions, new PermissionsManager.Callback() {
                @SuppressLint("MissingPermission")
                @Override
                public void onResult(String[] allowedPermissions, String[] rejectPermissions) {
                    // Location is read only if neither permission is rejected. Any rejection skips
                    // straight to checkVersion.
                    if (rejectPermissions.length == 0) {
                        // The cached GPS fix is preferred, with the network fix as a fallback.
                        // Neither call requests a fresh fix, so a device with nothing cached gets
                        // the mainland portal.
                        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location == null) {
                            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }
                        if (location == null) {
                            setPreferredUrl(Constants.MAINLAND_URL);
                            checkVersion();
                        } else {
                            ApiManager.getInstance().getRegionsService().getActiveCities(location.getLatitude(), location.getLongitude())
                                    .enqueue(new Callback<JsonObject>() {
                                        @Override
                                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                            // A non-2xx response stores nothing, but checkVersion
                                            // below still runs.
                                            if (response.isSuccessful()) {
                                                JsonObject json = response.body();

                                                String url = Constants.MAINLAND_URL;
                                                JsonElement currentCity = json.get("current_city");
                                                if (!currentCity.isJsonNull()) {
                                                    JsonElement abbr = currentCity.getAsJsonObject().get("abbr");
                                                    // The abbr is lowercased before the comparison, so
                                                    // "HK" or "hk" selects the HK portal. Any other
                                                    // abbr, or a JSON-null city or abbr, keeps the
                                                    // mainland URL.
                                                    if (!abbr.isJsonNull() && abbr.getAsString().toLowerCase().equals("hk")) {
                                                        url = Constants.HK_URL;

                                                        String finalUrl = url;
                                                        // Posting makes sure the reload runs on the main
                                                        // thread. The launch URL is reloaded only if the
                                                        // current activity is a MainActivity; otherwise only
                                                        // the stored value changes.
                                                        getHandler().post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Activity activity = getCurrentStartedActivity();
                                                                if (activity instanceof MainActivity) {
                                                                    MainActivity mainActivity = (MainActivity) activity;
                                                                    mainActivity.loadLaunchUrl(finalUrl);
                                                                }
                                                            }
                                                        });
                                                    }
                                                }

                                                // The mainland URL is stored too when the city is
                                                // unknown, so the lookup does not repeat.
                                                setPreferredUrl(url);

                                            }
                                            // Runs after both successful and unsuccessful
                                            // responses.
                                            checkVersion();
                                        }

                                        @Override
                                        public void onFailure(Call<JsonObject> call, Throwable t) {
                                            // A network failure stores no URL and still moves on
                                            // to the version check.
                                            LogManager.e(TAG, Log.getStackTraceString(t));
                                            checkVersion();
                                        }
                                    });
                        }
                    } else {
                        checkVersion();
                    }
                }
            });
        } else {
            checkVersion();
        }
    }

    private void checkVersion() {
        // Hands a successful response body to VersionManager and asks it to show its dialog.
        // Failures are only logged.
        ApiManager.getInstance().getSystemConfigsService().checkVersion().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    VersionManager vm = VersionManager.getInstance();
                    vm.setVersionInfo(response.body());
                    vm.showDialog();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                LogManager.e(TAG, Log.getStackTraceString(t));
            }
        });
    }

    // 自定义 DnsManager
    public DnsManager buildDnsManager() {
        // The capacity of 3 matches the three resolver layers below. Each layer is added only if
        // its construction does not throw.
        ArrayList<IResolver> resolverList = new ArrayList<>(3);

        // 第一层是 udp 解析, 尽量指定好 dns 以最快的速度解决问题
        try {
            // The argument is an IP literal, so getByName parses it without doing a DNS lookup.
            IResolver resolver = new Resolver(InetAddress.getByName("119.29.29.29"));
            resolverList.add(resolver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 第二层也可以用 udp, 但可指定备用 dns
        try {
            IResolver resolver = new Resolver(InetAddress.getByName("114.114.114.114"));
            resolverList.add(resolver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 第三层依赖 android 系默认的解析, 选择上面都解析错误后地方案
        try {
            IResolver resolver = AndroidDnsServer.defaultResolver();
            resolverList.add(resolver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null when all three layers threw. getUploadManager passes the result straight into its
        // configuration.
        if (resolverList.size() == 0) {
            return null;
        }
        // The resolvers keep the order they were added in: the first fixed address, then the
        // second, then the system default.
        return new DnsManager(NetworkInfo.normal, resolverList.toArray(new IResolver[resolverList.size()]));
    }

    /**
     * Built lazily on first use with the custom DNS and zone0, then reused. The system property
     * ralravio.upload.url, when set, names the upload host in place of zone0.
     */
    public UploadManager getUploadManager() {
        if (uploadManager == null) {
            String uploadUrl = System.getProperty("ralravio.upload.url");
            Configuration config = new Configuration.Builder()
                    .dns(buildDnsManager())
                    .zone(uploadUrl == null ? Zone.zone0
                            : new FixedZone(new ServiceAddress(uploadUrl), new ServiceAddress(uploadUrl)))
                    .build();
            uploadManager = new UploadManager(config);
        }

        return uploadManager;
    }

    public String buildEntryUrl(String baseUrl) {
        // A base B becomes B/micro/index, and then B/micro/index?channel=android once the
        // parameter is appended.
        String url = baseUrl + "/micro/index";
        url = appendParamsToEntryUrl(url);
        return url;
    }

    private String appendParamsToEntryUrl(String url) {
        Uri uri = Uri.parse(url);
        // appendQueryParameter encodes the value and joins it with "&" if the URL already has a
        // query.
        uri = uri.buildUpon().appendQueryParameter("channel", "android").build();
        return uri.toString();
    }
}
