/*
 * Describes the active network as value=<type number>;desc=<type name>, taken from
 * ConnectivityManager's active network info.
 */
package co.ralravio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.ralravio.RalravioApplication;

public class NetworkUtils {

    public static String getNetworkType() {
        String networkType = "";

        ConnectivityManager manager = (ConnectivityManager) RalravioApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // Null when no network is active, which leaves the result empty.
        if (networkInfo != null) {
            networkType = "value=" + networkInfo.getType() + ";desc=" + networkInfo.getTypeName();
        }

        return networkType;
    }
}
