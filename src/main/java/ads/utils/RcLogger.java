/*
 * Fetches and activates Firebase Remote Config, then writes the current interstitial-related
 * parameter values to the debug log under one tag.
 */
package ads.utils;

import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public final class RcLogger {
    private static final String TAG = "RCLogoviiiii";

    private RcLogger() {}

    /** Загружает и активирует Remote Config, затем логирует параметры. */
    public static void fetchActivateAndLog() {
        // The zero minimum fetch interval set below makes every fetch ask the server instead of
        // reusing values cached from an earlier fetch.
        FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();

        // Минимальный интервал загрузки — 0 секунд
        rc.setConfigSettingsAsync(
                new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(0L)
                        .build()
        );

        rc.fetchAndActivate().addOnCompleteListener(task -> {
            // "ok" is true only when the task succeeded and its result is true, meaning newly
            // fetched values were activated; an unchanged config logs false.
            Log.d(TAG, "fetchAndActivate ok=" + (task.isSuccessful() && Boolean.TRUE.equals(task.getResult())));
            // Runs whether or not the fetch succeeded, so on failure the log shows the previously
            // activated or default values.
            logParams(rc);
        });
    }

    /** Только логирование уже активированных или default значений. */
    public static void logParams(FirebaseRemoteConfig rc) {
        // Keys with no active or default value read as 0, false or an empty string.
        long warmup   = rc.getLong("interstitial_warmup_ms");
        long coldFirst= rc.getLong("interstitial_cooldown_first_session_ms");
        long coldNext = rc.getLong("interstitial_cooldown_next_session_ms");
        boolean cross = rc.getBoolean("interstitial_cross_mode_enabled");
        long xPromoMin= rc.getLong("interstitial_xpromo_min_real_ads_shown");
        String cursor = rc.getString("interstitial_cursor_mode");
        String pattern= rc.getString("interstitial_pattern_steps");

        Log.d(TAG, "warmup_ms="                       + warmup);
        Log.d(TAG, "cooldown_first_session_ms="       + coldFirst);
        Log.d(TAG, "cooldown_next_session_ms="        + coldNext);
        Log.d(TAG, "cross_mode_enabled="              + cross);
        Log.d(TAG, "xpromo_min_real_ads_shown="       + xPromoMin);
        Log.d(TAG, "cursor_mode="                     + cursor);
        Log.d(TAG, "pattern_steps="                   + pattern);
    }
}
