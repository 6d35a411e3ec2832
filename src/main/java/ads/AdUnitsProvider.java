package ads;

import androidx.annotation.NonNull;

import java.util.Arrays;

/**
 * Static source of ad unit ids. The private constructor keeps it from being instantiated.
 */
public final class AdUnitsProvider {

    private AdUnitsProvider() {}

    @NonNull
    public static AdIds getIds() {
        // Builds a fresh AdIds on every call, so callers never share lists. Arguments are
        // positional and must follow the AdIds constructor order: interstitials, banners,
        // rewarded, each as native, standard, LevelPlay, then list, native exit and banner exit
        // ads. Moving a block hands its ids to the wrong slot. The LevelPlay lists hold four ids
        // where the others hold three; the exit lists hold two, one for each step of its kind in
        // ExitAdsManager's pattern.
        return new AdIds(

                Arrays.asList(
                        "ADMOB_NATIVE_INTERSTITIAL_UNIT_ID_1",
                        "ADMOB_NATIVE_INTERSTITIAL_UNIT_ID_2",
                        "ADMOB_NATIVE_INTERSTITIAL_UNIT_ID_3"
                ),

                Arrays.asList(
                        "ADMOB_STANDARD_INTERSTITIAL_UNIT_ID_1",
                        "ADMOB_STANDARD_INTERSTITIAL_UNIT_ID_2",
                        "ADMOB_STANDARD_INTERSTITIAL_UNIT_ID_3"
                ),

                Arrays.asList(
                        "LEVELPLAY_INTERSTITIAL_UNIT_ID_1",
                        "LEVELPLAY_INTERSTITIAL_UNIT_ID_2",
                        "LEVELPLAY_INTERSTITIAL_UNIT_ID_3",
                        "LEVELPLAY_INTERSTITIAL_UNIT_ID_4"
                ),

                Arrays.asList(
                        "ADMOB_NATIVE_BANNER_UNIT_ID_1",
                        "ADMOB_NATIVE_BANNER_UNIT_ID_2",
                        "ADMOB_NATIVE_BANNER_UNIT_ID_3"
                ),

                Arrays.asList(
                        "ADMOB_STANDARD_BANNER_UNIT_ID_1",
                        "ADMOB_STANDARD_BANNER_UNIT_ID_2",
                        "ADMOB_STANDARD_BANNER_UNIT_ID_3"
                ),

                Arrays.asList(
                        "LEVELPLAY_BANNER_UNIT_ID_1",
                        "LEVELPLAY_BANNER_UNIT_ID_2",
                        "LEVELPLAY_BANNER_UNIT_ID_3",
                        "LEVELPLAY_BANNER_UNIT_ID_4"
                ),

                Arrays.asList(
                        "ADMOB_NATIVE_REWARDED_UNIT_ID_1",
                        "ADMOB_NATIVE_REWARDED_UNIT_ID_2",
                        "ADMOB_NATIVE_REWARDED_UNIT_ID_3"
                ),

                Arrays.asList(
                        "ADMOB_STANDARD_REWARDED_UNIT_ID_1",
                        "ADMOB_STANDARD_REWARDED_UNIT_ID_2",
                        "ADMOB_STANDARD_REWARDED_UNIT_ID_3"
                ),

                Arrays.asList(
                        "LEVELPLAY_REWARDED_UNIT_ID_1",
                        "LEVELPLAY_REWARDED_UNIT_ID_2",
                        "LEVELPLAY_REWARDED_UNIT_ID_3",
                        "LEVELPLAY_REWARDED_UNIT_ID_4"
                ),


                Arrays.asList(
                        "ADMOB_NATIVE_LIST_UNIT_ID_1",
                        "ADMOB_NATIVE_LIST_UNIT_ID_2",
                        "ADMOB_NATIVE_LIST_UNIT_ID_3"
                ),

                Arrays.asList(
                        "ADMOB_NATIVE_EXIT_UNIT_ID_1",
                        "ADMOB_NATIVE_EXIT_UNIT_ID_2"
                ),
                Arrays.asList(
                        "ADMOB_BANNER_EXIT_UNIT_ID_1",
                        "ADMOB_BANNER_EXIT_UNIT_ID_2"
                )
        );
    }
}
