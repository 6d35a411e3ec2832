// Stand-in for Google Mobile Ads (next-gen SDK): a loaded app-open ad. show() reports shown,
// impression and paid value, then dismissed on a later main-looper turn.
package com.google.android.libraries.ads.mobile.sdk.appopen;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.StandIn;

public class AppOpenAd {
    private final String adUnitId;
    private AppOpenAdEventCallback callback;

    private AppOpenAd(String adUnitId) { this.adUnitId = adUnitId; }

    public static void load(AdRequest request, AdLoadCallback<AppOpenAd> callback) {
        StandIn.load(request.getAdUnitId(), callback, AppOpenAd::new);
    }

    public String getAdUnitId() { return adUnitId; }

    public void setAdEventCallback(AppOpenAdEventCallback callback) { this.callback = callback; }

    public void show(Activity activity) { StandIn.showFullScreen(callback, null); }
}
