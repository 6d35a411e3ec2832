/*
 * Holds banner settings in static volatile fields filled from Firebase Remote Config. init runs
 * once: it sets a one-hour minimum fetch interval and registers the XML defaults. It then applies
 * the values straight away, and applies them again when fetchAndActivate completes. Each apply
 * increments a version counter and runs the onUpdated callback. applyFrom reads every key through
 * helpers that fall back to defaults, and gets the banner pattern from BannerPattern, using a
 * fallback keyed on the last standard banner id when parsing yields nothing.
 */
package ads.remoteconfig;

import ads.banner.BannerConfigDefaults;
import ads.banner.BannerManager;
import ads.banner.BannerPattern;

import android.content.Context;
import android.util.Log;

import com.gardavan.gunsweaponsimulator.R;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class RemoteBannerConfig {
    private static final String TAG = "RC_BAN";

    private RemoteBannerConfig() {}

    /**
     * compareAndSet lets only the first call with a non-null context proceed. Later calls, and
     * their callbacks, are ignored.
     */
    private static final AtomicBoolean inited = new AtomicBoolean(false);
    /**
     * Starts at 0 and is incremented once per apply, so 0 means nothing has been applied yet.
     */
    private static final AtomicLong version = new AtomicLong(0);
    private static volatile Runnable onUpdated;

    private static volatile long firstShowMaxWaitMs = BannerConfigDefaults.FIRST_SHOW_MAX_WAIT_MS;
    private static volatile long refreshAfterMs = BannerConfigDefaults.REFRESH_AFTER_MS;

    /**
     * Begins as a copy of the defaults. applyFrom replaces the list rather than changing it, so a
     * reference from the getter never changes underneath its holder.
     */
    private static volatile List<String> crossBlockedCountries = new ArrayList<>(BannerConfigDefaults.CROSS_BLOCKED_COUNTRIES);
    private static volatile boolean crossModeEnabled = true;

    private static volatile boolean allowLevelPlay = true;
    private static volatile boolean allowStandard = true;

    private static volatile BannerManager.CursorMode cursorMode = BannerConfigDefaults.CURSOR_MODE;
    /**
     * Stays empty until the first applyFrom.
     */
    private static volatile List<BannerManager.BannerStep> pattern = new ArrayList<>();

    public static void init(Context ctx, String lastStdBannerId, Runnable onUpdated) {
        if (ctx == null) return;
        if (!inited.compareAndSet(false, true)) return;

        RemoteBannerConfig.onUpdated = onUpdated;

        // Errors here are swallowed, so init still goes on to getInstance.
        try { FirebaseApp.initializeApp(ctx); } catch (Throwable ignored) {}

        FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        try { rc.setConfigSettingsAsync(settings); } catch (Throwable ignored) {}

        try {
            rc.setDefaultsAsync(R.xml.remote_config_defaults);
        } catch (Throwable t) {
            Log.w(TAG, "setDefaultsAsync(xml) failed", t);
        }

        try {
            // The first apply fills the getters from local values before any network fetch
            // finishes.
            applyFrom(rc, lastStdBannerId);
            bumpVersionAndNotify();
        } catch (Throwable t) {
            Log.w(TAG, "applyFrom(defaults) failed", t);
        }

        // Applies and notifies whether or not the fetch succeeded; the result is only logged.
        rc.fetchAndActivate().addOnCompleteListener(t -> {
            try {
                Log.i(TAG, "fetchAndActivate done ok=" + t.isSuccessful());
                applyFrom(rc, lastStdBannerId);
                bumpVersionAndNotify();
            } catch (Throwable e) {
                Log.w(TAG, "applyFrom(remote) failed", e);
            }
        });
    }

    private static void bumpVersionAndNotify() {
        // The version is incremented before the callback runs, so the callback sees the new
        // getVersion. Exceptions thrown by the callback are swallowed.
        long v = version.incrementAndGet();
        Runnable cb = RemoteBannerConfig.onUpdated;
        if (cb != null) {
            try { cb.run(); } catch (Throwable ignored) {}
        }
        Log.i(TAG, "config updated v=" + v);
    }

    public static long getVersion() {
        return version.get();
    }

    private static void applyFrom(FirebaseRemoteConfig rc, String lastStdBannerId) {
        firstShowMaxWaitMs = safeLong(rc, "BAN_FIRST_SHOW_MAX_WAIT_MS", BannerConfigDefaults.FIRST_SHOW_MAX_WAIT_MS);
        refreshAfterMs = safeLong(rc, "BAN_REFRESH_AFTER_MS", BannerConfigDefaults.REFRESH_AFTER_MS);

        crossBlockedCountries = splitCsvOrDefault(
                rc.getString("BAN_CROSS_PROMO_BLOCKED_COUNTRIES"),
                BannerConfigDefaults.CROSS_BLOCKED_COUNTRIES
        );

        crossModeEnabled = safeBool(rc, "BAN_CROSS_MODE_ENABLED", true);

        // BAN_ALLOW_LEVELPLAY wins whenever it holds "true" or "false". The older key is consulted
        // only when it is blank or holds anything else.
        allowLevelPlay = safeBoolWithFallbackKey(rc, "BAN_ALLOW_LEVELPLAY", "BAN_ALLOW_APPLOVIN", true);
        allowStandard = safeBool(rc, "BAN_ALLOW_STANDARD", true);

        // The cursor mode is always reset to the built-in default and is not read from Remote
        // Config.
        cursorMode = BannerConfigDefaults.CURSOR_MODE;

        String raw = rc.getString("BAN_PATTERN");
        List<BannerManager.BannerStep> parsed = BannerPattern.parse(raw);
        // A null or empty parse result falls back to a pattern built from the trimmed last
        // standard banner id, with "" for null.
        if (parsed == null || parsed.isEmpty()) {
            parsed = BannerPattern.fallbackForSpecific(safeStr(lastStdBannerId));
        }

        // Runs on the parsed list, using crossModeEnabled, before the list is published to
        // pattern.
        BannerPattern.enforceTailConstraints(parsed, crossModeEnabled);
        pattern = parsed;


        Log.i(TAG, "applyFrom rawLen=" + (raw == null ? 0 : raw.length()) +
                " parsed=" + (pattern == null ? -1 : pattern.size()) +
                " allowLP=" + allowLevelPlay + " allowSTD=" + allowStandard +
                " cross=" + crossModeEnabled);
    }

    private static String safeStr(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Returns def only if getLong throws.
     */
    private static long safeLong(FirebaseRemoteConfig rc, String k, long def) {
        try {
            return rc.getLong(k);
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * Tries getBoolean first. If that throws, it accepts the string "true" or "false" in any case
     * after trimming; otherwise it returns def.
     */
    private static boolean safeBool(FirebaseRemoteConfig rc, String k, boolean def) {
        try {
            return rc.getBoolean(k);
        } catch (Throwable t) {
        }
        try {
            String vs = rc.getString(k);
            if (vs != null) {
                vs = vs.trim().toLowerCase();
                if ("true".equals(vs)) return true;
                if ("false".equals(vs)) return false;
            }
        } catch (Throwable ignored) {
        }
        return def;
    }

    private static boolean safeBoolWithFallbackKey(FirebaseRemoteConfig rc, String primaryKey, String fallbackKey, boolean def) {
        try {
            // Example: " TRUE " yields true, while "" or "yes" falls through to the fallback key
            // through safeBool.
            String vs = rc.getString(primaryKey);
            if (vs != null && !vs.trim().isEmpty()) {
                vs = vs.trim().toLowerCase();
                if ("true".equals(vs)) return true;
                if ("false".equals(vs)) return false;
            }
        } catch (Throwable ignored) {
        }
        return safeBool(rc, fallbackKey, def);
    }

    /**
     * An empty split result yields a copy of def, or the empty list when def is null.
     */
    private static List<String> splitCsvOrDefault(String csv, List<String> def) {
        List<String> out = splitCsv(csv);
        if (out.isEmpty() && def != null) return new ArrayList<>(def);
        return out;
    }

    /**
     * Example: " us, gb,,fr " becomes [US, GB, FR]. Blank entries are dropped, and Locale.US keeps
     * the upper-casing independent of the device locale.
     */
    private static List<String> splitCsv(String csv) {
        if (csv == null) return new ArrayList<>();
        csv = csv.trim();
        if (csv.isEmpty()) return new ArrayList<>();
        String[] parts = csv.split(",");
        List<String> out = new ArrayList<>();
        for (String p : parts) {
            String v = (p == null) ? "" : p.trim().toUpperCase(Locale.US);
            if (!v.isEmpty()) out.add(v);
        }
        return out;
    }

    /**
     * Null gives the default. "ROUND_ROBIN" in any case gives ROUND_ROBIN, and any other text,
     * including empty, gives RESTART_EACH_SHOW.
     */
    private static BannerManager.CursorMode parseCursorMode(String v) {
        if (v == null) return BannerConfigDefaults.CURSOR_MODE;
        v = v.trim();
        if ("ROUND_ROBIN".equalsIgnoreCase(v)) return BannerManager.CursorMode.ROUND_ROBIN;
        return BannerManager.CursorMode.RESTART_EACH_SHOW;
    }

    /**
     * Logs every current value, and swallows any exception.
     */
    public static void dump() {
        try {
            Log.i(TAG, "firstShowMaxWaitMs=" + firstShowMaxWaitMs + " refreshAfterMs=" + refreshAfterMs);
            Log.i(TAG, "crossModeEnabled=" + crossModeEnabled + " crossBlockedCountries=" + crossBlockedCountries);
            Log.i(TAG, "allowLevelPlay=" + allowLevelPlay + " allowStandard=" + allowStandard);
            Log.i(TAG, "cursorMode=" + cursorMode + " pattern=" + pattern);
        } catch (Throwable ignored) {}
    }

    public static long getFirstShowMaxWaitMs() { return firstShowMaxWaitMs; }
    public static long getRefreshAfterMs() { return refreshAfterMs; }

    public static List<String> getCrossBlockedCountries() { return crossBlockedCountries; }
    public static boolean isCrossModeEnabledRemote() { return crossModeEnabled; }
    public static boolean isAllowLevelPlayRemote() { return allowLevelPlay; }
    public static boolean isAllowStandardRemote() { return allowStandard; }

    public static BannerManager.CursorMode getCursorMode() { return cursorMode; }
    public static List<BannerManager.BannerStep> getPattern() { return pattern; }
}
