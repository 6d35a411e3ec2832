/*
 * Reads and writes boolean flags in the "app_prefs" SharedPreferences file; writes use apply(), so
 * they reach disk asynchronously but later get calls in the same process see them at once.
 */
package ads.utils;

import android.content.Context;

public final class Prefs {
    private Prefs() {}

    public static boolean get(Context ctx, String key, boolean def) {
        return ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean(key, def);
    }

    public static void put(Context ctx, String key, boolean value) {
        ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
