/*
 * Default banner settings: LevelPlay and standard banners both allowed, a 60-second refresh, the
 * RESTART_EACH_SHOW cursor, cross mode enabled with two blocked country codes, and a 15-second
 * first-show wait.
 */
package ads.banner;

import java.util.Arrays;
import java.util.List;

public final class BannerAdConfigDefaults {
    public static final boolean ALLOW_LEVELPLAY = true;
    public static final boolean ALLOW_STANDARD = true;
    public static final long REFRESH_AFTER_MS = 60_000L;
    public static final BannerAdManager.CursorMode CURSOR_MODE =
            BannerAdManager.CursorMode.RESTART_EACH_SHOW;
    public static final boolean CROSS_MODE_ENABLED = true;
    public static final List<String> CROSS_BLOCKED_COUNTRIES =
            Arrays.asList("RS", "SI");
    public static final long FIRST_SHOW_MAX_WAIT_MS = 15_000L;

    private BannerAdConfigDefaults() {
    }
}
