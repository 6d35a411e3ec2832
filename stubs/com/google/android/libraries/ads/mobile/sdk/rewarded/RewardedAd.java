// Stand-in for Google Mobile Ads (next-gen SDK): a loaded rewarded ad. show() reports shown,
// impression, paid value and the reward, then dismissed on a later main-looper turn.
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.StandIn;

public class RewardedAd {
    private final String adUnitId;
    private RewardedAdEventCallback callback;

    private RewardedAd(String adUnitId) { this.adUnitId = adUnitId; }

    public static void load(AdRequest request, AdLoadCallback<RewardedAd> callback) {
        StandIn.load(request.getAdUnitId(), callback, RewardedAd::new);
    }

    public String getAdUnitId() { return adUnitId; }

    public void setAdEventCallback(RewardedAdEventCallback callback) { this.callback = callback; }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        StandIn.showFullScreen(callback, () -> listener.onUserEarnedReward(new RewardItem("reward", 1)));
    }
}
