/*
 * Compile-time defaults for the rewarded flow: cross-promo on with a blocked-country list and a
 * show cap, the pattern cursor mode, and allow flags per ad source.
 */
package ads.rewarded;

import java.util.Arrays;
import java.util.List;

public final class RewardedConfigDefaults {

    private RewardedConfigDefaults() {}

    public static final boolean CROSS_MODE_ENABLED = true;

    public static final List<String> CROSS_BLOCKED_COUNTRIES = Arrays.asList("GB", "RS", "CY", "SI", "UK");

    public static final int CROSS_MAX_SHOWS = 99;

    public static final RewardedManager.CursorMode CURSOR_MODE = RewardedManager.CursorMode.RESTART_EACH_SHOW;

    public static final boolean ALLOW_ADMOB_STANDARD = true;

    public static final boolean ALLOW_LEVELPLAY = true;
    public static final boolean ALLOW_NATIVE = true;
}
