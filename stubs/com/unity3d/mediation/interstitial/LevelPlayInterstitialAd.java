// Stand-in for Unity LevelPlay mediation: an interstitial. showAd reports displayed (with its
// revenue), then closed on a later main-looper turn; the ad must be loaded again after a show.
package com.unity3d.mediation.interstitial;

import android.app.Activity;

import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.StandIn;

public class LevelPlayInterstitialAd {
    private final String adUnitId;
    private LevelPlayInterstitialAdListener listener;
    private boolean ready;

    public LevelPlayInterstitialAd(String adUnitId) { this.adUnitId = adUnitId; }

    public void setListener(LevelPlayInterstitialAdListener listener) { this.listener = listener; }

    public boolean isAdReady() { return ready; }

    public void loadAd() {
        StandIn.post(() -> {
            ready = !StandIn.isBlank(adUnitId);
            LevelPlayInterstitialAdListener l = listener;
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
            StandIn.post(() -> { if (listener != null) listener.onAdClosed(info); });
        });
    }
}
