// Stand-in for Google Mobile Ads (next-gen SDK): a loaded banner. Its view is a plain coloured
// panel naming the ad unit; the first time the view is taken for the screen, the banner reports
// its impression and paid value.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.StandIn;

public class BannerAd {
    private final String adUnitId;
    private final AdSize adSize;
    private BannerAdEventCallback callback;
    private TextView view;
    private boolean impressed;

    BannerAd(String adUnitId, AdSize adSize) {
        this.adUnitId = adUnitId;
        this.adSize = adSize;
    }

    public static void load(BannerAdRequest request, AdLoadCallback<BannerAd> callback) {
        StandIn.load(request.getAdUnitId(), callback, id -> new BannerAd(id, request.getAdSize()));
    }

    public String getAdUnitId() { return adUnitId; }

    public void setAdEventCallback(BannerAdEventCallback callback) { this.callback = callback; }

    public void setBannerAdRefreshCallback(BannerAdRefreshCallback callback) {}

    /** The view made with the first context given, or else with the application's. */
    public View getView() {
        if (view == null) view = makeView(ActivityThread.currentApplication());
        return view;
    }

    public View getView(Activity activity) {
        if (view == null) view = makeView(activity);
        if (!impressed) {
            impressed = true;
            StandIn.impression(callback);
        }
        return view;
    }

    private TextView makeView(Context context) {
        TextView v = new TextView(context);
        v.setText("Ad: " + adUnitId);
        v.setGravity(Gravity.CENTER);
        v.setBackgroundColor(Color.rgb(0x1E, 0x63, 0xB5));
        v.setTextColor(Color.WHITE);
        float density = context.getResources().getDisplayMetrics().density;
        v.setMinHeight((int) (adSize.getHeight() * density));
        return v;
    }

    public void destroy() { callback = null; }
}
