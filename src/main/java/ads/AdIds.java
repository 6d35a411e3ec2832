/*
 * Holds twelve lists of ad unit id strings. The constructor fills all of them once, so each field
 * always refers to a list. Each list belongs to this holder, and a null argument becomes an empty
 * list. Callers such as AdUnitsProvider.getIds pass the lists by position. Code that reads a field
 * can iterate it or check its size without testing for null.
 */
package ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each field is final, so its list reference never changes after construction. The list contents
 * are whatever the constructor copied in.
 */
public class AdIds {
    @NonNull public final List<String> nativeInterstitials;
    @NonNull public final List<String> standardInterstitials;
    @NonNull public final List<String> levelPlayInterstitials;

    @NonNull public final List<String> nativeBanners;
    @NonNull public final List<String> standardBanners;
    @NonNull public final List<String> levelPlayBanners;

    @NonNull public final List<String> nativeRewarded;
    @NonNull public final List<String> standardRewarded;
    @NonNull public final List<String> levelPlayRewarded;

    @NonNull public final List<String> nativeListAds;
    @NonNull public final List<String> nativeExitAds;
    @NonNull public final List<String> bannerExitAds;

    /**
     * Parameters are positional and all are Strings, so swapping two arguments still compiles but
     * files ids under the wrong field. The order is three interstitial lists, three banner lists,
     * three rewarded lists, then list, native exit and banner exit.
     */
    public AdIds(@Nullable List<String> nativeInterstitials,
                 @Nullable List<String> standardInterstitials,
                 @Nullable List<String> levelPlayInterstitials,
                 @Nullable List<String> nativeBanners,
                 @Nullable List<String> standardBanners,
                 @Nullable List<String> levelPlayBanners,
                 @Nullable List<String> nativeRewarded,
                 @Nullable List<String> standardRewarded,
                 @Nullable List<String> levelPlayRewarded,
                 @Nullable List<String> nativeListAds,
                 @Nullable List<String> nativeExitAds,
                 @Nullable List<String> bannerExitAds) {

        // Each line copies into a new ArrayList, so later changes to the caller's list do not
        // reach this one. For example, a null argument gives an empty list with size 0. A three-id
        // list gives a separate three-id list in the same order.
        this.nativeInterstitials = new ArrayList<>(nativeInterstitials != null ? nativeInterstitials : Collections.emptyList());
        this.standardInterstitials = new ArrayList<>(standardInterstitials != null ? standardInterstitials : Collections.emptyList());
        this.levelPlayInterstitials = new ArrayList<>(levelPlayInterstitials != null ? levelPlayInterstitials : Collections.emptyList());

        this.nativeBanners = new ArrayList<>(nativeBanners != null ? nativeBanners : Collections.emptyList());
        this.standardBanners = new ArrayList<>(standardBanners != null ? standardBanners : Collections.emptyList());
        this.levelPlayBanners = new ArrayList<>(levelPlayBanners != null ? levelPlayBanners : Collections.emptyList());

        this.nativeRewarded = new ArrayList<>(nativeRewarded != null ? nativeRewarded : Collections.emptyList());
        this.standardRewarded = new ArrayList<>(standardRewarded != null ? standardRewarded : Collections.emptyList());
        this.levelPlayRewarded = new ArrayList<>(levelPlayRewarded != null ? levelPlayRewarded : Collections.emptyList());

        this.nativeListAds = new ArrayList<>(nativeListAds != null ? nativeListAds : Collections.emptyList());
        this.nativeExitAds = new ArrayList<>(nativeExitAds != null ? nativeExitAds : Collections.emptyList());
        this.bannerExitAds = new ArrayList<>(bannerExitAds != null ? bannerExitAds : Collections.emptyList());
    }
}
