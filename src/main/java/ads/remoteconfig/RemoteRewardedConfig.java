/*
 * Loads rewarded ad settings from Firebase Remote Config into static volatile fields that the ads
 * layer reads through getters. init follows the same sequence as the interstitial loader: a single
 * guarded run registers xml defaults, applies them at once, then applies again when
 * fetchAndActivate completes, bumping a version counter and running the optional callback after
 * each apply. applyFrom reads three provider flags, the cross-promotion settings and REW_PATTERN,
 * parses that pattern with a fallback chosen by the specific key, and enforces tail constraints
 * before publishing it.
 */
package ads.remoteconfig;

import ads.rewarded.RewardedConfigDefaults;
import ads.rewarded.RewardedManager;
import ads.rewarded.RewardedPattern;

import android.content.Context;
import android.util.Log;

import com.gardavan.gunsweaponsimulator.R;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * RemoteRewardedConfig
 *
 * Ensures xml defaults are present at startup, then fetches remote values (best-effort).
 * Exposes cached getters for Ads layer.
 */
public final class RemoteRewardedConfig {

    private static final String TAG = "RC_REW";

    // ---- Init/versioning ----
    private static final AtomicBoolean inited = new AtomicBoolean(false);
    private static final AtomicLong version = new AtomicLong(0L);
    /**
     * Written by the first init call that passes both guards; volatile so bumpVersionAndNotify
     * reads that write.
     */
    private static volatile Runnable onUpdated;

    // ---- Cached ----
    private static volatile boolean allowAdmob = true;
    private static volatile boolean allowLevelPlay = true;
    /**
     * Loaded from REW_ENABLED rather than from a provider-named key.
     */
    private static volatile boolean allowNative = true;

    /**
     * Rebuilt as a new list on each apply; readers keep whatever reference they already fetched.
     */
    private static volatile java.util.List<String> crossBlockedCountries = new java.util.ArrayList<>(RewardedConfigDefaults.CROSS_BLOCKED_COUNTRIES);
    private static volatile boolean crossModeEnabled = true;
    private static volatile int crossMaxShows = RewardedConfigDefaults.CROSS_MAX_SHOWS;

    /**
     * applyFrom always resets this to the compiled default; no remote key changes it.
     */
    private static volatile RewardedManager.CursorMode cursorMode = RewardedConfigDefaults.CURSOR_MODE;
    /**
     * Starts empty, so getPattern returns an empty list until the first apply publishes a parsed
     * or fallback pattern.
     */
    private static volatile java.util.List<RewardedManager.RewardedStep> pattern = new java.util.ArrayList<>();

    private RemoteRewardedConfig() { }

    /**
     * Initialize Remote Config and load all values for the given specific ad key.
     *
     * @param appContext        application/android context
     * @param specificKey       specific ad key used for the fallback pattern
     * @param onUpdatedCallback optional callback invoked after config apply (first from defaults, then from remote)
     */
    public static void init(Context appContext, String specificKey, Runnable onUpdatedCallback) {
        if (appContext == null) return;
        // Only the first call with a non-null context gets past this; repeat calls keep the
        // original key and callback.
        if (!inited.compareAndSet(false, true)) return;

        onUpdated = onUpdatedCallback;

        // Firebase init
        try { FirebaseApp.initializeApp(appContext); } catch (Throwable ignored) { }

        // Obtained only after initializeApp has been attempted, whose failures were swallowed
        // above.
        final FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
        // A 3600-second minimum interval makes a fetch within an hour of the last one use cached
        // values.
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        try { rc.setConfigSettingsAsync(settings); } catch (Throwable ignored) { }

        // XML defaults
        try {
            rc.setDefaultsAsync(R.xml.remote_config_defaults);
        } catch (Throwable t) {
            Log.w(TAG, "setDefaultsAsync(xml) failed", t);
        }

        // Fast path: apply defaults immediately for responsiveness
        try {
            // Runs on the caller's thread, so the callback fires once before init returns and
            // getters are populated immediately.
            applyFrom(rc, specificKey);
            bumpVersionAndNotify();
        } catch (Throwable t) {
            Log.w(TAG, "applyFrom(defaults) failed", t);
        }

        // Best-effort fetch & apply again
        rc.fetchAndActivate()
                .addOnCompleteListener(task -> {
                    try {
                        Log.i(TAG, "fetchAndActivate done ok=" + task.isSuccessful());
                        // Re-applies on both success and failure, so the version reaches 2 even if
                        // the fetch activated nothing new.
                        applyFrom(rc, specificKey);
                        bumpVersionAndNotify();
                    } catch (Throwable t) {
                        Log.w(TAG, "applyFrom(remote) failed", t);
                    }
                });
    }

    private static void bumpVersionAndNotify() {
        // Increment happens before the callback, so a callback reading getVersion sees the updated
        // count.
        long ver = version.incrementAndGet();
        Runnable r = onUpdated;
        // A throwing callback is swallowed so the log line and later applies are unaffected.
        if (r != null) try { r.run(); } catch (Throwable ignored) { }
        Log.i(TAG, "config updated v=" + ver);
    }

    /** Monotonic config version; increments after xml defaults and after remote fetch/apply. */
    public static long getVersion() { return version.get(); }

    private static void applyFrom(FirebaseRemoteConfig rc, String specificKey) {
        // Providers (ON/OFF). Defaults: STD=true, LP=true, Native=true
        allowAdmob = safeBool(rc, "REW_ALLOW_STANDARD", true);
        // Each provider flag defaults to true only when both getBoolean and the string retry in
        // safeBool fail to give a value.
        allowLevelPlay = safeBool(rc, "REW_ALLOW_LEVELPLAY", true);
        allowNative = safeBool(rc, "REW_ENABLED", true);

        // Cross promo / re-ask
        crossBlockedCountries = splitCsvOrDefault(rc.getString("REW_CROSS_PROMO_BLOCKED_COUNTRIES"),
                RewardedConfigDefaults.CROSS_BLOCKED_COUNTRIES);
        crossModeEnabled = safeBool(rc, "REW_CROSS_MODE_ENABLED", true);
        // The long is cast to int, keeping only its low 32 bits, before the sign check below.
        crossMaxShows  = (int) safeLong(rc, "REW_CROSS_MAX_SHOWS", RewardedConfigDefaults.CROSS_MAX_SHOWS);
        // Negative values become 0, e.g. -1 gives 0, so this getter never returns a negative
        // count.
        if (crossMaxShows < 0) crossMaxShows = 0;

        // Timeline
        cursorMode = RewardedConfigDefaults.CURSOR_MODE;

        // ---- Pattern (raw) ----
        final String patRaw = rc.getString("REW_PATTERN");

        // 1) Parse remote/xml pattern
        java.util.List<RewardedManager.RewardedStep> parsed =
                RewardedPattern.parse(patRaw);

        // 2) If invalid/empty, fall back by specific key
        if (parsed == null || parsed.isEmpty()) {
            // Used when REW_PATTERN parses to null or nothing; a null specificKey is passed as an
            // empty string.
            parsed = RewardedPattern.fallbackForSpecific(safeStr(specificKey));
        }

        // 3) Enforce tail constraints
        RewardedPattern.enforceTailConstraints(parsed, crossModeEnabled);

        // 4) Publish base timeline
        pattern = parsed;

        // rawLen reads 0 for a null string; parsed reads -1 only if the published list is null.
        Log.i(TAG, "applyFrom rawLen=" + (patRaw != null ? patRaw.length() : 0)
                + " parsed=" + (pattern == null ? -1 : pattern.size())
                + " allowAdmob=" + allowAdmob
                + " allowLP=" + allowLevelPlay
                + " allowNative=" + allowNative
                + " cross=" + crossModeEnabled
                + " crossMax=" + crossMaxShows);
    }

    private static String safeStr(String s) { return s == null ? "" : s.trim(); }

    private static long safeLong(FirebaseRemoteConfig rc, String key, long def) {
        try { return rc.getLong(key); } catch (Throwable ignored) { return def; }
    }

    private static boolean safeBool(FirebaseRemoteConfig rc, String key, boolean def) {
        // Falls back to the string value when getBoolean throws: trimmed, lower-cased "true" or
        // "false" decide, anything else yields def.
        try { return rc.getBoolean(key); } catch (Throwable ignored) {
            try {
                String v = rc.getString(key);
                if (v != null) {
                    v = v.trim().toLowerCase(Locale.US);
                    if ("true".equals(v)) return true;
                    if ("false".equals(v)) return false;
                }
            } catch (Throwable ignored2) { }
            return def;
        }
    }

    private static java.util.List<String> splitCsvOrDefault(String csv, java.util.List<String> def) {
        java.util.List<String> out = splitCsv(csv);
        // An empty parse is replaced by a copy of the defaults, so edits to the returned list do
        // not touch the defaults list.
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
            // Tokens are trimmed and upper-cased with Locale.US, and empty ones skipped: "fr,, it
            // " gives [FR, IT].
            String norm = (t == null ? "" : t.trim().toUpperCase(Locale.US));
            if (!norm.isEmpty()) out.add(norm);
        }
        return out;
    }

    private static RewardedManager.CursorMode parseCursorMode(String s) {
        if (s == null) return RewardedConfigDefaults.CURSOR_MODE;
        s = s.trim();
        if ("ROUND_ROBIN".equalsIgnoreCase(s)) return RewardedManager.CursorMode.ROUND_ROBIN;
        return RewardedManager.CursorMode.RESTART_EACH_SHOW;
    }

    public static void dump() {
        // Swallows any throwable from logging so the caller is never interrupted.
        try {
            Log.i(TAG, "allowAdmob=" + allowAdmob + " allowLevelPlay=" + allowLevelPlay + " allowNative=" + allowNative);
            Log.i(TAG, "crossModeEnabled=" + crossModeEnabled + " crossBlockedCountries=" + crossBlockedCountries + " crossMaxShows=" + crossMaxShows);
            Log.i(TAG, "cursorMode=" + cursorMode + " pattern=" + pattern);
        } catch (Throwable ignored) { }
    }

    // ===== Getters =====
    public static boolean isAllowAdmob() { return allowAdmob; }
    public static boolean isAllowLevelPlay() { return allowLevelPlay; }
    public static boolean isAllowNative() { return allowNative; }

    /**
     * Returns the live reference from the last apply rather than a copy.
     */
    public static java.util.List<String> getCrossBlockedCountries() { return crossBlockedCountries; }
    public static boolean isCrossModeEnabledRemote() { return crossModeEnabled; }
    public static int getCrossMaxShows() { return crossMaxShows; }

    public static RewardedManager.CursorMode getCursorMode() { return cursorMode; }
    /**
     * Holds the pattern after tail enforcement; each apply publishes a new list instead of
     * altering this one.
     */
    public static java.util.List<RewardedManager.RewardedStep> getPattern() { return pattern; }
}
