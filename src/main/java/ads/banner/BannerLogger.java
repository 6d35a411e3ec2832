package ads.banner;

import android.util.Log;

/**
 * Helper log tiện debug.
 * Đặt {@link #TAG} và bật/tắt bằng {@link #ENABLED}.
 */
public final class BannerLogger {

    /**
     * Both fields are mutable statics. Changing them affects every later log call, in every
     * loader.
     */
    public static String TAG = "BNR";
    public static boolean ENABLED = true;

    private BannerLogger() {}

    public static void d(String msg) { if (ENABLED) Log.d(TAG, msg); }
    public static void i(String msg) { if (ENABLED) Log.i(TAG, msg); }
    public static void w(String msg) { if (ENABLED) Log.w(TAG, msg); }
    public static void w(String msg, Throwable t) { if (ENABLED) Log.w(TAG, msg, t); }
}
