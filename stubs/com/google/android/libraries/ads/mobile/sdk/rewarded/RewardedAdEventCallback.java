// Stand-in for Google Mobile Ads (next-gen SDK): the events of a rewarded ad.
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import com.google.android.libraries.ads.mobile.sdk.common.AdEventCallback;

public interface RewardedAdEventCallback extends AdEventCallback {}
