/*
 * Fixed default settings for interstitials; the private constructor prevents instances. Both
 * cooldowns are 20,000 ms, warm-up is 3,000 ms, and the cursor mode is RESTART_EACH_SHOW.
 */
package ads.interstitial;

import java.util.Arrays;
import java.util.List;

public final class InterstitialConfigDefaults {
    private InterstitialConfigDefaults() {}

    public static final long COOLDOWN_FIRST_SESSION_MS = 20_000L;
    public static final long COOLDOWN_NEXT_SESSIONS_MS = 20_000L;
    public static final long WARMUP_MS = 3_000L;

    public static final boolean CROSS_MODE_ENABLED   = true;
    public static final int     CROSS_MAX_SHOWS      = 99;
    public static final int     CROSS_MIN_REAL_ADS   = 0;

    /**
     * Arrays.asList returns a fixed-size list, so adding or removing entries throws.
     */
    public static final List<String> CROSS_BLOCKED_COUNTRIES =
            Arrays.asList("GB", "RS", "CY", "SI", "UK");

    public static final InterstitialManager.CursorMode CURSOR_MODE =
            InterstitialManager.CursorMode.RESTART_EACH_SHOW;

    public static final boolean ALLOW_LEVELPLAY = true;
    public static final boolean ALLOW_STANDARD  = true;
}
