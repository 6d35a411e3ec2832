// Stand-in for Google Mobile Ads (next-gen SDK): how the stand-in ads answer. A load with a
// non-blank ad unit id succeeds, a blank one fails with a load error; a shown ad reports shown,
// impression and a paid value, then (for full-screen ads) dismissed on a later main-looper turn.
// Every callback is posted to the main looper.
package com.google.android.libraries.ads.mobile.sdk.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.function.Function;

public final class StandIn {
    /** What one shown ad earns: 0.01 USD. */
    public static final long PAID_MICROS = 10_000L;
    public static final int ERROR_CODE_NO_FILL = 3;

    private StandIn() {}

    public static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public static boolean isBlank(String adUnitId) { return adUnitId == null || adUnitId.trim().isEmpty(); }

    public static <T> void load(String adUnitId, AdLoadCallback<T> callback, Function<String, T> make) {
        Log.i("MobileAds", "load " + adUnitId);
        post(() -> {
            if (isBlank(adUnitId)) callback.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No fill: blank ad unit id"));
            else callback.onAdLoaded(make.apply(adUnitId));
        });
    }

    /** Impression and paid value of an ad put on screen. */
    public static void impression(AdEventCallback callback) {
        post(() -> {
            if (callback == null) return;
            callback.onAdImpression();
            callback.onAdPaid(new AdValue(PAID_MICROS, "USD"));
        });
    }

    /** A full-screen show: shown, impression, paid, reward (if any), then dismissed one turn later. */
    public static void showFullScreen(AdEventCallback callback, Runnable reward) {
        post(() -> {
            if (callback != null) callback.onAdShowedFullScreenContent();
            impression(callback);
            if (reward != null) post(reward);
            post(() -> post(() -> { if (callback != null) callback.onAdDismissedFullScreenContent(); }));
        });
    }
}
