package ads.banner;

import androidx.annotation.NonNull;

/**
 * Revenue logging đơn giản cho banner.
 */
public interface BannerRevenueReporter {
    /**
     * Both strings are non-null. valueMicros is passed through as a double.
     */
    void report(@NonNull String adUnitId, @NonNull String source, double valueMicros);
}
