package ads.banner;

import androidx.annotation.NonNull;

/**
 * Revenue logging đơn giản cho banner.
 */
public interface BannerRevenueReporter {
    /**
     * Both strings are non-null. value is in currency units and is passed through as a double.
     */
    void report(@NonNull String network, @NonNull String currency, double value);
}
