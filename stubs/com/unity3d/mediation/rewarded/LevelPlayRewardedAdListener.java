// Stand-in for Unity LevelPlay mediation: the events of a rewarded ad.
package com.unity3d.mediation.rewarded;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

/**
 * Each event, onAdRewarded included, defaults to an empty body here.
 */
public interface LevelPlayRewardedAdListener {
    default void onAdLoaded(LevelPlayAdInfo info) {}
    default void onAdLoadFailed(LevelPlayAdError error) {}
    default void onAdDisplayed(LevelPlayAdInfo info) {}
    default void onAdDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo info) {}
    default void onAdRewarded(LevelPlayReward reward, LevelPlayAdInfo info) {}
    default void onAdClicked(LevelPlayAdInfo info) {}
    default void onAdClosed(LevelPlayAdInfo info) {}
    default void onAdInfoChanged(LevelPlayAdInfo info) {}
}
