// Stand-in for Google Mobile Ads (next-gen SDK): the refreshes of a banner.
package com.google.android.libraries.ads.mobile.sdk.banner;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

public interface BannerAdRefreshCallback {
    default void onAdRefreshed() {}
    default void onAdFailedToRefresh(LoadAdError error) {}
}
