// Stand-in for Google Mobile Ads (next-gen SDK): the events of a shown ad. Every method has an
// empty default, as the SDK's callbacks do.
package com.google.android.libraries.ads.mobile.sdk.common;

public interface AdEventCallback {
    default void onAdShowedFullScreenContent() {}
    default void onAdDismissedFullScreenContent() {}
    default void onAdFailedToShowFullScreenContent(FullScreenContentError error) {}
    default void onAdImpression() {}
    default void onAdClicked() {}
    default void onAdPaid(AdValue value) {}
}
