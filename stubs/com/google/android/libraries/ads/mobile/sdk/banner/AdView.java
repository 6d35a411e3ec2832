// Stand-in for Google Mobile Ads (next-gen SDK): the holder view that a banner is loaded through.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;

public class AdView extends FrameLayout {
    public AdView(Context context) { super(context); }

    public void loadAd(BannerAdRequest request, AdLoadCallback<BannerAd> callback) {
        BannerAd.load(request, callback);
    }

    public void destroy() { removeAllViews(); }
}
