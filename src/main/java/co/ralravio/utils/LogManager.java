package co.ralravio.utils;

import android.util.Log;

/**
 * Logs through android.util.Log; debug and info messages only after init(true). A null message is
 * logged as "null".
 */
public class LogManager {

    private static boolean debug;

    public static void init(boolean debug) {
        LogManager.debug = debug;
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (debug) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
