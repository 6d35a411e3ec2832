/*
 * Loads interstitial ad settings from Firebase Remote Config into static volatile fields that the
 * ads layer reads through plain getters. init does its work only once per process: it registers
 * the bundled xml defaults, applies values at once through applyFrom, then applies again when
 * fetchAndActivate completes, whether or not the fetch succeeded. After each apply,
 * bumpVersionAndNotify increments a version counter and runs the caller's callback, so readers can
 * poll getVersion or react to the callback. applyFrom reads each key through tolerant helpers that
 * fall back to compiled defaults, then rebuilds the step list by parsing INT_PATTERN, falling back
 * by specific key and enforcing tail constraints.
 */
package ads.remoteconfig;

import ads.interstitial.InterstitialConfigDefaults;
import ads.interstitial.InterstitialManager;
import ads.interstitial.InterstitialPattern;

import android.content.Context;
import android.util.Log;

import com.gardavan.gunsweaponsimulator.R;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * RemoteInterstitialConfig
 *
 * Holds remote config values for interstitial behavior and builds the INTERSTITIAL pattern
 * from INT_PATTERN (falling back to a pattern chosen by the specific key).
 *
 * Notes:
 * - Applies xml defaults immediately, then applies again after fetch & activate.
 * - Triggers an onUpdated callback after each apply.
 */
public final class RemoteInterstitialConfig {

    private static final String TAG = "RC_INT";

    // ---- Init/versioning ----
    private static final AtomicBoolean inited = new AtomicBoolean(false);
    /**
     * Stays 0 until something is applied, becomes 1 after the first apply inside init and 2 after
     * the fetch listener's apply; an apply that throws skips its increment because the bump sits
     * in the same try.
     */
    private static final AtomicLong version = new AtomicLong(0L);
    /**
     * Written once by the first init call that gets past the guards; volatile so the read in
     * bumpVersionAndNotify sees that write.
     */
    private static volatile Runnable onUpdated;

    // ---- Cached values ----
    private static volatile long warmupMs = InterstitialConfigDefaults.WARMUP_MS;
    private static volatile long cooldownFirstMs = InterstitialConfigDefaults.COOLDOWN_FIRST_SESSION_MS;
    private static volatile long cooldownNextMs = InterstitialConfigDefaults.COOLDOWN_NEXT_SESSIONS_MS;

    /**
     * Replaced as a whole on each apply rather than mutated, so a reader holding an earlier
     * reference keeps that list as it was; entries are trimmed, upper-cased tokens.
     */
    private static volatile java.util.List<String> crossBlockedCountries = new java.util.ArrayList<>(InterstitialConfigDefaults.CROSS_BLOCKED_COUNTRIES);
    /**
     * Also passed into the pattern's tail enforcement, so this flag shapes the published pattern
     * as well as its own getter.
     */
    private static volatile boolean crossModeEnabled = true;
    private static volatile int crossMinRealAds = InterstitialConfigDefaults.CROSS_MIN_REAL_ADS;
    private static volatile int crossMaxShows = InterstitialConfigDefaults.CROSS_MAX_SHOWS;

    private static volatile boolean allowLevelPlay = true;
    private static volatile boolean allowStandard = true;

    /**
     * Not read from any remote key; applyFrom resets it to the compiled default on every apply.
     */
    private static volatile InterstitialManager.CursorMode cursorMode = InterstitialConfigDefaults.CURSOR_MODE;
    // The base timeline comes directly from INT_PATTERN.
    private static volatile java.util.List<InterstitialManager.InterstitialStep> pattern = new java.util.ArrayList<>();

    private RemoteInterstitialConfig() { }

    /**
     * Initialize Remote Config and load interstitial values for the given specific ad key.
     *
     * @param appContext application/android context
     * @param specificKey specific ad key used for the fallback pattern
     * @param onUpdatedCallback optional callback invoked after each config apply (first from defaults, then after fetch)
     */
    public static void init(Context appContext, String specificKey, Runnable onUpdatedCallback) {
        // A null context returns before the flag is set, so a later call with a real context can
        // still initialize.
        if (appContext == null) return;
        // compareAndSet lets only the first call past the null check proceed; later calls, even
        // with another specificKey or callback, change nothing.
        if (!inited.compareAndSet(false, true)) return; // already inited

        onUpdated = onUpdatedCallback;

        // Ensure FirebaseApp exists
        try {
            // Any throwable is swallowed so that getInstance below is still attempted.
            FirebaseApp.initializeApp(appContext);
        } catch (Throwable ignored) { }

        final FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
        // With a 3600-second minimum interval, a fetch within an hour of the previous one is
        // answered from cached values instead of the network.
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        try { rc.setConfigSettingsAsync(settings); } catch (Throwable ignored) { }

        // XML defaults
        try {
            // Registers the bundled xml as in-app defaults so keys have values before any fetch
            // succeeds.
            rc.setDefaultsAsync(R.xml.remote_config_defaults);
        } catch (Throwable t) {
            Log.w(TAG, "setDefaultsAsync(xml) failed", t);
        }

        try {
            // The first apply runs synchronously, so getters hold values as soon as init returns
            // and the callback runs on the caller's thread before init returns.
            applyFrom(rc, specificKey);
            bumpVersionAndNotify();
        } catch (Throwable t) {
            Log.w(TAG, "applyFrom(defaults) failed", t);
        }

        // fetch & activate (best-effort)
        rc.fetchAndActivate()
          .addOnCompleteListener(task -> {
              try {
                  Log.i(TAG, "fetchAndActivate done ok=" + task.isSuccessful());
                  // Runs whether or not the fetch succeeded, so the version and callback advance
                  // even when no new values were activated.
                  applyFrom(rc, specificKey);
                  bumpVersionAndNotify();
              } catch (Throwable t) {
                  Log.w(TAG, "applyFrom(remote) failed", t);
              }
          });
    }

    /**
     * Increments before running the callback, so a callback calling getVersion sees the new
     * number; a callback that throws is swallowed and the log line still runs.
     */
    private static void bumpVersionAndNotify() {
        long ver = version.incrementAndGet();
        // Copies the volatile field to a local so the null check and the run use the same
        // reference.
        Runnable r = onUpdated;
        if (r != null) {
            try { r.run(); } catch (Throwable ignored) { }
        }
        Log.i(TAG, "config updated v=" + ver);
    }

    /** Monotonic config version; increments after xml defaults and after remote fetch/apply. */
    public static long getVersion() { return version.get(); }

    // ---- Parsing ----
    private static void applyFrom(FirebaseRemoteConfig rc, String specificKey) {
        // Timers
        warmupMs = safeLong(rc, "INT_WARMUP_MS", InterstitialConfigDefaults.WARMUP_MS);
        // Each timer falls back to its compiled default only when getLong throws; any value it
        // returns, including 0 or a negative number, is stored as is.
        cooldownFirstMs = safeLong(rc, "INT_COOLDOWN_FIRST_SESSION_MS", InterstitialConfigDefaults.COOLDOWN_FIRST_SESSION_MS);
        cooldownNextMs  = safeLong(rc, "INT_COOLDOWN_NEXT_SESSIONS_MS", InterstitialConfigDefaults.COOLDOWN_NEXT_SESSIONS_MS);

        // Cross promo / re-ask
        crossBlockedCountries = splitCsvOrDefault(rc.getString("INT_CROSS_PROMO_BLOCKED_COUNTRIES"),
                InterstitialConfigDefaults.CROSS_BLOCKED_COUNTRIES);
        // Read before the pattern step so the same value reaches enforceTailConstraints below.
        crossModeEnabled = safeBool(rc, "INT_CROSS_MODE_ENABLED", true);
        // The int cast keeps only the low 32 bits, e.g. 2147483648 becomes -2147483648; unlike
        // crossMaxShows, no lower clamp follows.
        crossMinRealAds = (int) safeLong(rc, "INT_CROSS_MIN_REAL_ADS", InterstitialConfigDefaults.CROSS_MIN_REAL_ADS);
        crossMaxShows  = (int) safeLong(rc, "INT_CROSS_MAX_SHOWS", InterstitialConfigDefaults.CROSS_MAX_SHOWS);
        // Negative results, including a wrapped cast, clamp to 0, e.g. -3 becomes 0.
        if (crossMaxShows < 0) crossMaxShows = 0;

        // Provider gating
        boolean lpReq = safeBool(rc, "INT_ALLOW_LEVELPLAY", true);
        boolean alovReq = safeBool(rc, "INT_ALLOW_APPLOVIN", true);
        // Stays true unless both request flags are false: true/false gives true, false/false gives
        // false.
        allowLevelPlay = lpReq || alovReq;        // LevelPlay family enabled if any flag is true
        allowStandard = safeBool(rc, "INT_ALLOW_STANDARD", true);

        // Cursor mode + pattern
        cursorMode = InterstitialConfigDefaults.CURSOR_MODE;

        // Pattern (raw)
        String patRaw = rc.getString("INT_PATTERN");

        // 1) Parse remote/xml pattern
        java.util.List<InterstitialManager.InterstitialStep> parsed =
                InterstitialPattern.parse(patRaw);

        // 2) If invalid/empty, fall back by specific key
        if (parsed == null || parsed.isEmpty()) {
            // Taken when parse yields null or an empty list; safeStr turns a null key into an
            // empty string and trims any other before the lookup.
            parsed = InterstitialPattern.fallbackForSpecific(safeStr(specificKey));
        }

        // 3) Enforce tail constraints
        InterstitialPattern.enforceTailConstraints(parsed, crossModeEnabled);

        // 4) Publish base timeline
        pattern = parsed;

        // Reports a raw length of 0 when the string is null, and -1 for the size only if the
        // published list is null.
        Log.i(TAG, "applyFrom rawLen=" + (patRaw != null ? patRaw.length() : 0)
                + " parsed=" + (pattern == null ? -1 : pattern.size())
                + " allowLP=" + allowLevelPlay
                + " allowSTD=" + allowStandard
                + " cross=" + crossModeEnabled
                + " crossMaxShows=" + crossMaxShows);

    }

    private static String safeStr(String s) { return s == null ? "" : s.trim(); }

    private static long safeLong(FirebaseRemoteConfig rc, String key, long def) {
        try { return rc.getLong(key); } catch (Throwable ignored) { return def; }
    }

    private static boolean safeBool(FirebaseRemoteConfig rc, String key, boolean def) {
        // When getBoolean throws, the raw string is retried trimmed and lower-cased, so " TRUE "
        // gives true, while "1", "yes" or any other text returns def.
        try { return rc.getBoolean(key); } catch (Throwable ignored) {
            try {
                String v = rc.getString(key);
                if (v != null) {
                    v = v.trim().toLowerCase();
                    if ("true".equals(v)) return true;
                    if ("false".equals(v)) return false;
                }
            } catch (Throwable ignored2) { }
            return def;
        }
    }

    private static java.util.List<String> splitCsvOrDefault(String csv, java.util.List<String> def) {
        java.util.List<String> out = splitCsv(csv);
        // An empty result, from null, blank or comma-only input such as " , ,", is replaced by a
        // fresh copy of the defaults, so the published list is never the defaults instance itself.
        if (out.isEmpty() && def != null) return new java.util.ArrayList<>(def);
        return out;
    }

    private static java.util.List<String> splitCsv(String s) {
        if (s == null) return new java.util.ArrayList<>();
        s = s.trim();
        if (s.isEmpty()) return new java.util.ArrayList<>();

        String[] tok = s.split(",");
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String t : tok) {
            // Trims and upper-cases each token with Locale.US and drops empty ones: " us, ,De "
            // gives [US, DE].
            String norm = (t == null ? "" : t.trim().toUpperCase(java.util.Locale.US));
            if (!norm.isEmpty()) out.add(norm);
        }
        return out;
    }

    /** Dev helper: prints current cached config. */
    public static void dump() {
        // Any throwable while building or writing the log lines is swallowed, so calling dump
        // cannot break the caller.
        try {
            Log.i(TAG, "warmupMs=" + warmupMs + " cooldownFirstMs=" + cooldownFirstMs + " cooldownNextMs=" + cooldownNextMs);
            Log.i(TAG, "crossModeEnabled=" + crossModeEnabled + " crossMinRealAds=" + crossMinRealAds + " crossMaxShows=" + crossMaxShows + " crossBlockedCountries=" + crossBlockedCountries);
            Log.i(TAG, "allowLevelPlay=" + allowLevelPlay + " allowStandard=" + allowStandard);
            Log.i(TAG, "cursorMode=" + cursorMode + " pattern=" + pattern);
        } catch (Throwable ignored) { }
    }

    // ===== Getters =====
    public static long getWarmupMs() { return warmupMs; }
    public static long getCooldownFirstMs() { return cooldownFirstMs; }
    public static long getCooldownNextMs() { return cooldownNextMs; }

    /**
     * Returns the reference published by the last apply, not a copy.
     */
    public static java.util.List<String> getCrossBlockedCountries() { return crossBlockedCountries; }
    public static boolean isCrossModeEnabledRemote() { return crossModeEnabled; }
    public static int getCrossMinRealAds() { return crossMinRealAds; }
    public static int getCrossMaxShows() { return crossMaxShows; }

    public static boolean isAllowLevelPlayRemote() { return allowLevelPlay; }
    public static boolean isAllowStandardRemote() { return allowStandard; }

    public static InterstitialManager.CursorMode getCursorMode() { return cursorMode; }
    /**
     * Returns the list as published after tail enforcement; a later apply swaps in a new list
     * rather than editing this one.
     */
    public static java.util.List<InterstitialManager.InterstitialStep> getPattern() { return pattern; }
}
