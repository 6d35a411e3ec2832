/*
 * Loads AdMob native ads into numbered slots, storing a NativeAd in pool only after it has
 * arrived. load builds an AdLoader with two handlers: the native-ad handler swaps the new ad into
 * its slot and destroys the previous one, and the listener reports failures. Both report through
 * Callback.onFinished with a key such as ADMOB_NATIVE:3. A failed load leaves any earlier ad in
 * its slot, so get and snapshot can still return it.
 */
package ads.banner;

import ads.utils.ActivityChecks;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.HashMap;
import java.util.Map;

public final class BannerAdAdmobNativeLoader {

    public interface Callback {
        void onFinished(String key, boolean success);
    }

    private final Activity activity;
    private final BannerAdRevenueReporter revenue;
    private final Callback cb;

    /**
     * Holds only delivered ads, so hasAny means at least one slot has received an ad.
     */
    private final Map<Integer, NativeAd> pool = new HashMap<>();

    public BannerAdAdmobNativeLoader(Activity activity,
                                     BannerAdRevenueReporter revenue,
                                     Callback cb) {
        this.activity = activity;
        this.revenue = revenue;
        this.cb = cb;
    }

    /**
     * Destroys every ad, ignoring the errors of each one, then empties the pool.
     */
    public void destroy() {
        for (NativeAd a : pool.values()) {
            try {
                a.destroy();
            } catch (Throwable ignored) {
            }
        }
        pool.clear();
    }

    /**
     * Removes and destroys the ads at index size or above; with size 1 only index 0 stays.
     */
    public void trimToSize(int size) {
        pool.entrySet().removeIf(e -> {
            if (e.getKey() >= size) {
                try {
                    if (e.getValue() != null) e.getValue().destroy();
                } catch (Throwable ig1) {
                }
                return true;
            }
            return false;
        });
    }

    public boolean hasAny() {
        return !pool.isEmpty();
    }

    public NativeAd get(int idx) {
        return pool.get(idx);
    }

    /**
     * Returns a new map, so the caller can iterate while loads add or replace entries; the
     * NativeAd objects inside are shared, not copied.
     */
    public Map<Integer, NativeAd> snapshot() {
        return new HashMap<>(pool);
    }

    public void load(int idx, String adUnitId) {
        // Does nothing once the activity is not alive, and no callback fires.
        if (!ActivityChecks.isAlive(activity)) return;
        BannerAdLogger.i("LOAD AdMob NATIVE start idx=" + idx);
        AdLoader.Builder builder;
        try {
            builder = new AdLoader.Builder(activity, adUnitId);
        } catch (Error t) {
            BannerAdLogger.w("LOAD AdMob NATIVE OOM builder idx=" + idx);
            cb.onFinished(key(idx), false);
            return;
        } catch (Throwable t) {
            BannerAdLogger.w("LOAD AdMob NATIVE ERR builder idx=" + idx);
            cb.onFinished(key(idx), false);
            return;
        }
        builder.forNativeAd(ad -> {
            // An ad delivered after the activity died is destroyed at once and never pooled, so no
            // success is reported.
            if (!ActivityChecks.isAlive(activity)) {
                try {
                    ad.destroy();
                } catch (Throwable ig) {
                }
                return;
            }
            // put returns the ad this index held before; that ad is destroyed only after the new
            // one has taken its place.
            NativeAd old = pool.put(idx, ad);
            if (old != null) {
                try {
                    old.destroy();
                } catch (Throwable ig) {
                }
            }
            BannerAdLogger.i("LOAD AdMob NATIVE OK idx=" + idx);
            cb.onFinished(key(idx), true);
        });
        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError e) {
                if (!ActivityChecks.isAlive(activity)) return;
                BannerAdLogger.w("LOAD AdMob NATIVE FAIL idx=" + idx + " code=" + (e != null ? e.getCode() : -1));
                cb.onFinished(key(idx), false);
            }
        });

        // Video creatives inside native ads start muted.
        NativeAdOptions opts = new NativeAdOptions.Builder()
                .setVideoOptions(new VideoOptions.Builder()
                        .setStartMuted(true)
                        .build())
                .build();
        builder.withNativeAdOptions(opts);
        try {
            // Exceptions thrown by build or loadAd are reported here as a failure; failures that
            // come later arrive through onAdFailedToLoad instead.
            builder.build().loadAd(new AdRequest.Builder().build());
        } catch (Error t) {
            BannerAdLogger.w("LOAD AdMob NATIVE OOM loadAd idx=" + idx);
            cb.onFinished(key(idx), false);
        } catch (Throwable t) {
            BannerAdLogger.w("LOAD AdMob NATIVE EX loadAd idx=" + idx);
            cb.onFinished(key(idx), false);
        }
    }

    /**
     * The prefix keeps native keys apart from the standard-banner and LevelPlay keys for the same
     * index.
     */
    static String key(int idx) {
        return "ADMOB_NATIVE:" + idx;
    }
}
