/*
 * Loads AdMob native ads, one per slot index, and keeps the latest loaded NativeAd for each slot
 * in a map. load builds a native-only request with video starting muted and hands it to
 * NativeAdLoader. On the UI thread it stores the result, destroying any ad it replaces, then
 * reports through the callback with a key such as ADMOB_NATIVE:1. No per-request check is made, so
 * whichever answer for a slot arrives last is the one kept. trimToSize and destroy release stored
 * ads.
 */
package ads.banner;

import ads.utils.ActivityChecks;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.VideoOptions;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Loader dành riêng cho Native Advanced.
 * - Giữ NativeAd theo index.
 * - Callback trên UI thread và báo key {@code ADMOB_NATIVE:<index>}.
 */
public final class AdmobNativeLoader {

    /**
     * Called with the key and the outcome: synchronously from load when building or starting the
     * request throws, otherwise through runOnUiThread. It is not called when the activity check
     * fails first.
     */
    public interface Callback {
        void onFinished(String key, boolean success);
    }

    private final Activity activity;
    private final BannerRevenueReporter revenue;
    private final Callback cb;

    /**
     * Maps a slot index to the most recent NativeAd that loaded for it; a failed load leaves any
     * earlier ad in place.
     */
    private final Map<Integer, NativeAd> pool = new HashMap<>();

    public AdmobNativeLoader(@NonNull Activity activity,
                             @Nullable BannerRevenueReporter revenue,
                             @NonNull Callback cb) {
        this.activity = activity;
        this.revenue = revenue;
        this.cb = cb;
    }

    /**
     * Destroys each stored ad, swallowing exceptions so one failure does not stop the rest, then
     * empties the map.
     */
    public void destroy() {
        for (NativeAd ad : pool.values()) {
            try { ad.destroy(); } catch (Throwable ignore) {}
        }
        pool.clear();
    }

    /**
     * Destroys and removes every ad whose index is at least size; a size of 0 empties the pool.
     */
    public void trimToSize(int size) {
        pool.entrySet().removeIf(e -> {
            if (e.getKey() >= size) {
                try { if (e.getValue() != null) e.getValue().destroy(); } catch (Throwable ignore) {}
                return true;
            }
            return false;
        });
    }

    /**
     * Also true when the only ads present predate a later failed load for their slot.
     */
    public boolean hasAny() { return !pool.isEmpty(); }
    @Nullable public NativeAd get(int idx) { return pool.get(idx); }

    /** Trả về snapshot hiện có (index → NativeAd). */
    @NonNull public Map<Integer, NativeAd> snapshot() { return new HashMap<>(pool); }

    /** Load Native Advanced theo slot index. Kết quả từ SDK được post lên UI thread. */
    public void load(final int index, @NonNull final String unitId) {
        // Returns without calling back when the activity check fails.
        if (!ActivityChecks.isAlive(activity)) return;
        BannerLogger.i("LOAD AdMob NATIVE start idx=" + index);

        NativeAdRequest request;
        try {
            // The request asks only for the NATIVE format, and its video assets start muted.
            request = new NativeAdRequest.Builder(unitId, Collections.singletonList(NativeAd.NativeAdType.NATIVE))
                    .setVideoOptions(new VideoOptions.Builder()
                            .setStartMuted(true)
                            .build())
                    .build();
        } catch (Error oom) {
            BannerLogger.w("LOAD AdMob NATIVE OOM builder idx=" + index);
            cb.onFinished(key(index), false);
            return;
        } catch (Throwable t) {
            BannerLogger.w("LOAD AdMob NATIVE ERR builder idx=" + index);
            cb.onFinished(key(index), false);
            return;
        }

        try {
            NativeAdLoader.load(request, new NativeAdLoaderCallback() {
                @Override
                public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {
                    // The map and the callback are reached only through runOnUiThread here, since
                    // the map has no synchronization.
                    activity.runOnUiThread(() -> {
                        if (!ActivityChecks.isAlive(activity)) {
                            // Activity đã đóng -> dọn dẹp
                            try { nativeAd.destroy(); } catch (Throwable ignore) {}
                            return;
                        }
                        // Thay thế cũ nếu có
                        NativeAd old = pool.put(index, nativeAd);
                        // The replaced ad is destroyed only after the new one is stored, so the
                        // slot is never empty in between.
                        if (old != null) { try { old.destroy(); } catch (Throwable ignore) {} }

                        // Đăng ký callback sự kiện (impression/click)
                        nativeAd.setAdEventCallback(new NativeAdEventCallback() {
                            @Override public void onAdImpression() {
                                BannerLogger.d("AdMob NATIVE impression idx=" + index);
                            }
                            @Override public void onAdClicked() {
                                BannerLogger.d("AdMob NATIVE clicked idx=" + index);
                            }
                            @Override public void onAdDismissedFullScreenContent() { /* no-op */ }
                            @Override public void onAdShowedFullScreenContent() { /* no-op */ }
                        });

                        BannerLogger.i("LOAD AdMob NATIVE OK idx=" + index);
                        cb.onFinished(key(index), true);
                    });
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError e) {
                    activity.runOnUiThread(() -> {
                        // Failure leaves the slot's existing ad in the map, so get can still
                        // return an older ad after a failed reload.
                        if (!ActivityChecks.isAlive(activity)) return;
                        BannerLogger.w("LOAD AdMob NATIVE FAIL idx=" + index + " code=" + e.getCode());
                        cb.onFinished(key(index), false);
                    });
                }
            });
        } catch (Error oom) {
            // NativeAdLoader.load threw synchronously, so no SDK callback follows and failure is
            // reported here.
            BannerLogger.w("LOAD AdMob NATIVE OOM loadAd idx=" + index);
            cb.onFinished(key(index), false);
        } catch (Throwable t) {
            BannerLogger.w("LOAD AdMob NATIVE EX loadAd idx=" + index);
            cb.onFinished(key(index), false);
        }
    }

    @NonNull
    private static String key(int idx) { return "ADMOB_NATIVE:" + idx; }
}
