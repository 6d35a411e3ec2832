// Stand-in for Google Mobile Ads (next-gen SDK): a loaded interstitial. show() reports shown,
// impression and paid value, then dismissed on a later main-looper turn.
package com.google.android.libraries.ads.mobile.sdk.interstitial;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.StandIn;

public class InterstitialAd {
    private final String adUnitId;
    private InterstitialAdEventCallback callback;

    private InterstitialAd(String adUnitId) { this.adUnitId = adUnitId; }

    public static void load(AdRequest request, AdLoadCallback<InterstitialAd> callback) {
        StandIn.load(request.getAdUnitId(), callback, InterstitialAd::new);
    }

    public String getAdUnitId() { return adUnitId; }

    public void setAdEventCallback(InterstitialAdEventCallback callback) { this.callback = callback; }

    public void show(Activity activity) { StandIn.showFullScreen(callback, null); }
}
