// Stand-in for Google Mobile Ads (next-gen SDK): the result of a native load.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

public interface NativeAdLoaderCallback {
    default void onNativeAdLoaded(NativeAd nativeAd) {}
    default void onAdFailedToLoad(LoadAdError error) {}
}
