// Stand-in for Unity LevelPlay mediation: a rewarded ad. showAd reports displayed (with its
// revenue) and the reward, then closed on a later main-looper turn; load again after a show.
package com.unity3d.mediation.rewarded;

import android.app.Activity;

import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.StandIn;

public class LevelPlayRewardedAd {
    private final String adUnitId;
    private LevelPlayRewardedAdListener listener;
    private boolean ready;

    public LevelPlayRewardedAd(String adUnitId) { this.adUnitId = adUnitId; }

    public void setListener(LevelPlayRewardedAdListener listener) { this.listener = listener; }

    public boolean isAdReady() { return ready; }

    public void loadAd() {
        StandIn.post(() -> {
            ready = !StandIn.isBlank(adUnitId);
            LevelPlayRewardedAdListener l = listener;
            if (l == null) return;
            if (ready) l.onAdLoaded(new LevelPlayAdInfo(adUnitId, StandIn.REVENUE_USD));
            else l.onAdLoadFailed(StandIn.noFill());
        });
    }

    public void showAd(Activity activity) {
        if (!ready) return;
        ready = false;
        LevelPlayAdInfo info = new LevelPlayAdInfo(adUnitId, StandIn.REVENUE_USD);
        StandIn.post(() -> {
            if (listener != null) listener.onAdDisplayed(info);
            StandIn.post(() -> {
                if (listener != null) listener.onAdRewarded(new LevelPlayReward("reward", 1), info);
                StandIn.post(() -> { if (listener != null) listener.onAdClosed(info); });
            });
        });
    }
}
