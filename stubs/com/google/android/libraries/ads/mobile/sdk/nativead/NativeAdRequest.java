// Stand-in for Google Mobile Ads (next-gen SDK): a native request, an ad unit and the ad types.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.VideoOptions;

import java.util.List;

public class NativeAdRequest extends AdRequest {
    private NativeAdRequest(String adUnitId) { super(adUnitId); }

    public static class Builder {
        private final String adUnitId;

        public Builder(String adUnitId, List<NativeAd.NativeAdType> types) { this.adUnitId = adUnitId; }

        public Builder setVideoOptions(VideoOptions options) { return this; }

        public NativeAdRequest build() { return new NativeAdRequest(adUnitId); }
    }
}
