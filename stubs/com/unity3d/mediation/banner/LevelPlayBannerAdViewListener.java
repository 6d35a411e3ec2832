// Stand-in for Unity LevelPlay mediation: the events of a banner view.
package com.unity3d.mediation.banner;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

/**
 * Every event defaults to an empty body; override only those needed.
 */
public interface LevelPlayBannerAdViewListener {
    default void onAdLoaded(LevelPlayAdInfo info) {}
    default void onAdLoadFailed(LevelPlayAdError error) {}
    default void onAdDisplayed(LevelPlayAdInfo info) {}
    default void onAdDisplayFailed(LevelPlayAdInfo info, LevelPlayAdError error) {}
    default void onAdClicked(LevelPlayAdInfo info) {}
    default void onAdExpanded(LevelPlayAdInfo info) {}
    default void onAdCollapsed(LevelPlayAdInfo info) {}
    default void onAdLeftApplication(LevelPlayAdInfo info) {}
}
