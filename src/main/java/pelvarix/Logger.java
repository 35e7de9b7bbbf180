/*
 * Static wrappers over android.util.Log, with a short and a long name for each level writing the
 * same record. String.valueOf turns a null message into the text "null" before it reaches Log.
 */
package pelvarix;

import android.util.Log;

/**
 * Second log wrapper used by the interstitial, VAST and JS-bridge code; same sink as AdLog.
 */
public final class Logger {

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * The throwable goes to Log.e, which adds its stack trace to the entry.
     */
    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
