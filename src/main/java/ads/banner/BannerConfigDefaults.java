package ads.banner;

import java.util.Arrays;
import java.util.List;

/** Các "giá trị mặc định cứng" cho banner. */
public final class BannerConfigDefaults {
    /**
     * Constants only; the private constructor prevents instances. REFRESH_AFTER_MS is 60 s and
     * FIRST_SHOW_MAX_WAIT_MS is 15 s.
     */
    private BannerConfigDefaults() {}

    /** Danh sách quốc gia bị chặn Cross Promo. */
    public static final List<String> CROSS_BLOCKED_COUNTRIES = Arrays.asList("GB","RS","CY","SI","UK");
    /** Bật chế độ Cross Promo. */
    public static final boolean CROSS_MODE_ENABLED = true;
    /** Sau bao lâu tự reload. */
    public static final long REFRESH_AFTER_MS = 60_000L; // 60s
    /** Thời gian chờ tối đa cho lần hiển thị đầu tiên. */
    public static final long FIRST_SHOW_MAX_WAIT_MS = 15_000L; // 15s
    /** Mặc định: mỗi lần show() bắt đầu lại pattern (RESTART_EACH_SHOW). */
    public static final BannerManager.CursorMode CURSOR_MODE = BannerManager.CursorMode.RESTART_EACH_SHOW;
    /** Cho phép sử dụng AdMob banner tiêu chuẩn. */
    public static final boolean ALLOW_STANDARD = true;

    /** Cho phép sử dụng LevelPlay banner. */
    public static final boolean ALLOW_LEVELPLAY = true;

}
