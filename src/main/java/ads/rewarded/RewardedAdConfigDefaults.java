/*
 * Compile-time defaults for rewarded ads: which ad sources are allowed, whether cross-promo is on,
 * its show cap of 99 and two blocked country codes, and the cursor mode.
 */
package ads.rewarded;

import java.util.Arrays;
import java.util.List;

public final class RewardedAdConfigDefaults {

    private RewardedAdConfigDefaults() {}

    public static final boolean ALLOW_ADMOB = true;
    public static final boolean ALLOW_LEVELPLAY = true;
    public static final boolean ALLOW_NATIVE = true;

    public static final boolean CROSS_MODE_ENABLED = true;
    public static final int CROSS_MAX_SHOWS = 99;
    public static final List<String> CROSS_BLOCKED_COUNTRIES = Arrays.asList("RS", "SI");

    public static final RewardedAdManager.CursorMode CURSOR_MODE =
            RewardedAdManager.CursorMode.RESTART_EACH_SHOW;
}
