/*
 * Routes messages to android.util.Log under TAG at info, warning or debug level; setting the
 * public ENABLED flag to false silences every later call.
 */
package ads.banner;

import android.util.Log;

public final class BannerAdLogger {

    public static boolean ENABLED = true;
    public static String TAG = "BNR";

    private BannerAdLogger() {
    }

    public static void i(String msg) {
        if (ENABLED) Log.i(TAG, msg);
    }

    public static void w(String msg) {
        if (ENABLED) Log.w(TAG, msg);
    }

    public static void w(String msg, Throwable t) {
        if (ENABLED) Log.w(TAG, msg, t);
    }

    public static void d(String msg) {
        if (ENABLED) Log.d(TAG, msg);
    }
}
