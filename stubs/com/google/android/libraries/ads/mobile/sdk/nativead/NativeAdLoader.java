// Stand-in for Google Mobile Ads (next-gen SDK): loads native ads.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.StandIn;

public final class NativeAdLoader {
    private NativeAdLoader() {}

    /**
     * Any non-blank ad unit id loads here; the real SDK can fail.
     */
    public static void load(NativeAdRequest request, NativeAdLoaderCallback callback) {
        StandIn.load(request.getAdUnitId(), new AdLoadCallback<NativeAd>() {
            @Override public void onAdLoaded(NativeAd ad) { callback.onNativeAdLoaded(ad); }
            @Override public void onAdFailedToLoad(LoadAdError error) { callback.onAdFailedToLoad(error); }
        }, NativeAd::new);
    }
}
