// Stand-in for Google Mobile Ads (next-gen SDK): hears the reward of a rewarded ad.
package com.google.android.libraries.ads.mobile.sdk.rewarded;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem reward);
}
