/*
 * Reads facts about this app's own package, and about installed packages, through the application
 * context's PackageManager. The version name, version code and package name getters all go through
 * getPackageInfo. When it finds nothing they fall back to an empty string, or null for the code.
 */
package co.ralravio.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import co.ralravio.RalravioApplication;

import java.util.List;

public class PackageUtils {

    public static String getVersionName() {
        String versionName = "";
        PackageInfo packageInfo = getPackageInfo();
        if (packageInfo != null) {
            versionName = packageInfo.versionName;
        }
        return versionName;
    }

    /**
     * Returns Integer rather than int so that a missing package info can yield null; the int
     * versionCode field is autoboxed.
     */
    public static Integer getVersionCode() {
        Integer versionCode = null;
        PackageInfo packageInfo = getPackageInfo();
        if (packageInfo != null) {
            versionCode = packageInfo.versionCode;
        }
        return versionCode;
    }

    public static String getPackageName() {
        String packageName = "";
        PackageInfo packageInfo = getPackageInfo();
        if (packageInfo != null) {
            packageName = packageInfo.packageName;
        }
        return packageName;
    }

    /**
     * Looks up the running app's own package with flags 0. A NameNotFoundException is swallowed,
     * and null is returned instead.
     */
    public static PackageInfo getPackageInfo() {
        PackageInfo packageInfo = null;
        Context context = RalravioApplication.getInstance().getApplicationContext();
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return packageInfo;
    }

    /**
     * Scans the installed applications in order, comparing names exactly and case-sensitively, and
     * stops at the first match.
     */
    public static boolean isPackageExisted(String pkgName) {
        boolean result = false;
        final PackageManager packageManager = RalravioApplication.getInstance().getApplicationContext().getPackageManager();
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(pkgName)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static boolean canRequestPackageInstalls() {
        PackageManager packageManager = RalravioApplication.getInstance().getApplicationContext().getPackageManager();

        // Below Android O, PackageManager has no per-app check for installing packages, so true is
        // returned; from O on, the system's answer for this app is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return packageManager.canRequestPackageInstalls();
        } else {
            return true;
        }
    }
}
