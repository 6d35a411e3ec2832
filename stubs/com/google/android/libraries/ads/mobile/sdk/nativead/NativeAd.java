// Stand-in for Google Mobile Ads (next-gen SDK): a loaded native ad. Headline, body, call to
// action and advertiser are made from the ad unit id; it has no icon, price, store or rating.
// Registering it on a NativeAdView reports its impression and paid value.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.libraries.ads.mobile.sdk.common.StandIn;

public class NativeAd {
    public enum NativeAdType { NATIVE }

    /** An image asset of the ad. */
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    private final String adUnitId;
    private NativeAdEventCallback callback;
    private boolean impressed;

    NativeAd(String adUnitId) { this.adUnitId = adUnitId; }

    public String getHeadline() { return "Ad " + adUnitId; }
    public String getBody() { return "Sponsored content for " + adUnitId; }
    public String getCallToAction() { return "Open " + adUnitId; }
    public String getAdvertiser() { return "Advertiser of " + adUnitId; }
    public Image getIcon() { return null; }
    public String getPrice() { return null; }
    public String getStore() { return null; }
    public Double getStarRating() { return null; }

    public void setAdEventCallback(NativeAdEventCallback callback) { this.callback = callback; }

    void recordImpression() {
        if (impressed) return;
        impressed = true;
        StandIn.impression(callback);
    }

    public void destroy() { callback = null; }
}
