// Stand-in for Unity LevelPlay mediation: a banner view. loadAd fills it with a plain coloured
// panel naming the ad unit; once loaded and on screen it reports displayed, with its revenue.
package com.unity3d.mediation.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayAdSize;
import com.unity3d.mediation.StandIn;

/**
 * Unlike the real view, which loads network ads, loadAd here succeeds for any non-blank ad unit
 * id, shows a green text panel once, and fails for a blank one. Clicks, expansion and display
 * failures never fire.
 */
public class LevelPlayBannerAdView extends FrameLayout {
    private final String adUnitId;
    private final Config config;
    private LevelPlayBannerAdViewListener listener;
    private boolean loaded;
    private boolean displayed;

    public LevelPlayBannerAdView(Context context, String adUnitId, Config config) {
        super(context);
        this.adUnitId = adUnitId;
        this.config = config;
    }

    public void setBannerListener(LevelPlayBannerAdViewListener listener) { this.listener = listener; }

    public void loadAd() {
        StandIn.post(() -> {
            LevelPlayBannerAdViewListener l = listener;
            if (StandIn.isBlank(adUnitId)) {
                if (l != null) l.onAdLoadFailed(StandIn.noFill());
                return;
            }
            if (!loaded) {
                TextView v = new TextView(getContext());
                v.setText("LevelPlay ad: " + adUnitId);
                v.setGravity(Gravity.CENTER);
                v.setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32));
                v.setTextColor(Color.WHITE);
                int h = config.adSize == null ? 50 : config.adSize.getHeight();
                v.setMinHeight((int) (h * getResources().getDisplayMetrics().density));
                addView(v);
                loaded = true;
            }
            if (l != null) l.onAdLoaded(new LevelPlayAdInfo(adUnitId, StandIn.REVENUE_USD));
            if (isAttachedToWindow()) reportDisplayed();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) StandIn.post(this::reportDisplayed);
    }

    private void reportDisplayed() {
        if (displayed || listener == null) return;
        displayed = true;
        listener.onAdDisplayed(new LevelPlayAdInfo(adUnitId, StandIn.REVENUE_USD));
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }

    public static class Config {
        private final LevelPlayAdSize adSize;

        private Config(LevelPlayAdSize adSize) { this.adSize = adSize; }

        public static class Builder {
            private LevelPlayAdSize adSize;

            public Builder setAdSize(LevelPlayAdSize adSize) {
                this.adSize = adSize;
                return this;
            }

            public Config build() { return new Config(adSize); }
        }
    }
}
