// Stand-in for Google Mobile Ads (next-gen SDK): the result of a load.
package com.google.android.libraries.ads.mobile.sdk.common;

public interface AdLoadCallback<T> {
    default void onAdLoaded(T ad) {}
    default void onAdFailedToLoad(LoadAdError error) {}
}
