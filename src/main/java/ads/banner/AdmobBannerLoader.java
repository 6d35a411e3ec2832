/*
 * Loads AdMob large anchored adaptive banners into numbered slots. For each slot index it keeps
 * the AdView that issued the latest request, the BannerAd that request produced, and a ready flag.
 * load replaces whatever the slot held, sizes the request from the container width (deferring once
 * through post when that width is 0), and reports through the callback with a key such as
 * ADMOB_STD:3. SDK answers are handled through runOnUiThread and are dropped when the slot has
 * since been reloaded or removed. trimToSize and destroy release views and ads, detaching each
 * view from its parent first.
 */
package ads.banner;

import ads.utils.ActivityChecks;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRefreshCallback;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Loader dùng cho admob adaptive banner.
 * - pool AdView theo index: Map<Integer, AdView>
 * - pool BannerAd theo index: Map<Integer, BannerAd>
 * - callback đăng trên UI thread và báo {@code ADMOB_STD:<index>}
 * - adaptive size: LARGE_ANCHORED (tràn rộng container)
 */
public final class AdmobBannerLoader {

    /**
     * Receives each reported outcome of load as a key of the form ADMOB_STD:<index> plus a success
     * flag. It fires synchronously from load when view creation, request building or loadAd
     * throws, and later through runOnUiThread when the SDK answers a current request.
     */
    public interface Callback {
        void onFinished(String key, boolean success);
    }

    private final Activity activity;
    private final BannerRevenueReporter revenue;
    private final Callback cb;

    /**
     * Maps each slot index to the AdView that made the latest request for it. The load callbacks
     * compare against this entry to tell whether an SDK answer is still current.
     */
    private final Map<Integer, AdView> pool = new HashMap<>();
    /**
     * Filled only in onAdLoaded, so a slot can have a view in pool but no ad here while its load
     * is pending or after it failed.
     */
    private final Map<Integer, BannerAd> bannerAds = new HashMap<>();
    /**
     * Holds the indices whose latest load succeeded. An index leaves it when its slot is reloaded,
     * fails to load, is trimmed or is destroyed.
     */
    private final Set<Integer> ready = new HashSet<>();

    public AdmobBannerLoader(@NonNull Activity activity,
                             @Nullable BannerRevenueReporter revenue,
                             @NonNull Callback cb) {
        this.activity = activity;
        this.revenue = revenue;
        this.cb = cb;
    }

    /**
     * Releases every ad and view and empties all three collections, so any later SDK answer fails
     * the pool identity check in load and its ad is destroyed. Each release sits in its own try,
     * so one throwing ad does not stop the rest.
     */
    public void destroy() {
        // destroy BannerAd trước
        for (BannerAd ad : bannerAds.values()) {
            try {
                // gỡ AdView tương ứng khỏi view cha trước khi destroy
                AdView v = pool.get(getIndexForAd(ad));
                if (v != null && v.getParent() instanceof ViewGroup) {
                    ((ViewGroup) v.getParent()).removeView(v);
                }
                ad.destroy();
            } catch (Throwable ignore) {}
        }
        // sau đó destroy AdView holder (để an toàn)
        for (AdView v : pool.values()) {
            try { v.destroy(); } catch (Throwable ignore) {}
        }
        pool.clear();
        bannerAds.clear();
        ready.clear();
    }

    /**
     * Drops every slot whose index is at least size; for example, size 2 keeps slots 0 and 1 and
     * releases 2, 3 and up. Entries are deleted through the entry-set removeIf of pool, which
     * allows removal during iteration.
     */
    public void trimToSize(int size) {
        pool.entrySet().removeIf(e -> {
            if (e.getKey() >= size) {
                // The ad for the same index is taken out of bannerAds here so that it is destroyed
                // before its view.
                BannerAd ad = bannerAds.remove(e.getKey());
                if (ad != null) {
                    try {
                        // cố gắng gỡ khỏi parent trước khi destroy
                        AdView v = e.getValue();
                        if (v != null && v.getParent() instanceof ViewGroup) {
                            ((ViewGroup) v.getParent()).removeView(v);
                        }
                        ad.destroy();
                    } catch (Throwable ignore) {}
                }
                // The view is detached again before destroy because the first detach only runs
                // when an ad existed for the slot.
                try {
                    AdView av = e.getValue();
                    if (av != null && av.getParent() instanceof ViewGroup) {
                        ((ViewGroup) av.getParent()).removeView(av);
                    }
                    if (av != null) av.destroy();
                } catch (Throwable ignore) {}
                return true;
            }
            return false;
        });
        // ready is pruned with the same bound, so isReady and hasAnyReady stop reporting trimmed
        // slots.
        ready.removeIf(i -> i >= size);
    }

    /**
     * True when at least one slot's latest load succeeded and that slot has not been trimmed,
     * reloaded or destroyed since.
     */
    public boolean hasAnyReady() {
        return !ready.isEmpty();
    }

    @Nullable
    public AdView get(int index) {
        // Returns the slot's view whether or not its load has finished; isReady tells whether it
        // holds a loaded ad.
        return pool.get(index);
    }

    @Nullable
    public BannerAd getBannerAd(int index) {
        return bannerAds.get(index);
    }

    public boolean isReady(int index) {
        return ready.contains(index);
    }

    /**
     * Starts a fresh load for one slot. container is read only for its width; the new AdView is
     * not added to it here. When ActivityChecks.isAlive reports false, nothing changes and no
     * callback fires.
     */
    public void load(final int index, final String unitId, @Nullable final ViewGroup container) {
        if (!ActivityChecks.isAlive(activity)) return;
        BannerLogger.i("LOAD AdMob LARGE_ANCHORED start idx=" + index);

        final AdView adView;
        try {
            adView = new AdView(activity);
        } catch (Error oom) {
            // Error is caught apart from other throwables only to log a distinct message. Both
            // paths report failure and leave the slot's previous view and ad untouched, since they
            // return before pool is changed.
            BannerLogger.w("LOAD AdMob LARGE_ANCHORED OOM creating view idx=" + index);
            cb.onFinished(key(index), false);
            return;
        } catch (Throwable t) {
            BannerLogger.w("LOAD AdMob LARGE_ANCHORED ERR creating view idx=" + index);
            cb.onFinished(key(index), false);
            return;
        }

        // thay thế holder cũ (nếu có)
        AdView old = pool.put(index, adView);
        // The new view is registered before any request is sent. Because of that, an answer still
        // pending for the old view fails the pool identity check and is discarded.
        if (old != null) {
            try {
                if (old.getParent() instanceof ViewGroup) {
                    ((ViewGroup) old.getParent()).removeView(old);
                }
                old.destroy();
            } catch (Throwable ignore) {}
        }
        // dọn BannerAd cũ
        BannerAd oldAd = bannerAds.remove(index);
        if (oldAd != null) {
            try { oldAd.destroy(); } catch (Throwable ignore) {}
        }
        // The slot stays not-ready from here until this request's onAdLoaded passes its guard.
        ready.remove(index);

        // tính adaptive size khi container đã có width
        Runnable prepare = () -> {
            // Rechecked because prepare may run later from container.post, when the activity can
            // be gone.
            if (!ActivityChecks.isAlive(activity)) return;

            // Computed at run time, so a deferred run sees the width the container has by then.
            final AdSize adSize = getLargeAnchoredAdaptiveSize(container);
            BannerAdRequest request;
            try {
                request = new BannerAdRequest.Builder(unitId, adSize).build();
            } catch (Throwable e) {
                BannerLogger.w("LOAD AdMob LARGE_ANCHORED ERR building request idx=" + index);
                cb.onFinished(key(index), false);
                return;
            }

            try {
                adView.loadAd(request, new AdLoadCallback<BannerAd>() {
                    @Override
                    public void onAdLoaded(@NonNull BannerAd bannerAd) {
                        activity.runOnUiThread(() -> {
                            // Identity check against pool. If load ran again for this index, or
                            // trimToSize or destroy removed the slot, this ad belongs to a dead
                            // request: it is destroyed without touching state or calling back.
                            if (!ActivityChecks.isAlive(activity) || pool.get(index) != adView) {
                                try { bannerAd.destroy(); } catch (Throwable ignore) {}
                                return;
                            }
                            // lưu ad và đăng ký callback sự kiện
                            bannerAds.put(index, bannerAd);
                            ready.add(index);

                            // Event and refresh callbacks only log; ready is left as it is when a
                            // refresh fails.
                            bannerAd.setAdEventCallback(new BannerAdEventCallback() {
                                @Override
                                public void onAdImpression() {
                                    BannerLogger.d("AdMob LARGE_ANCHORED impression idx=" + index);
                                }

                                @Override
                                public void onAdClicked() {
                                    BannerLogger.d("AdMob LARGE_ANCHORED clicked idx=" + index);
                                }

                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // banner không full-screen, nhưng giữ nguyên cho tương thích
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // banner không full-screen, nhưng giữ nguyên cho tương thích
                                }
                            });

                            // refresh callback
                            bannerAd.setBannerAdRefreshCallback(new BannerAdRefreshCallback() {
                                @Override
                                public void onAdRefreshed() {
                                    BannerLogger.d("AdMob LARGE_ANCHORED refreshed idx=" + index);
                                }

                                @Override
                                public void onAdFailedToRefresh(@NonNull LoadAdError adError) {
                                    BannerLogger.w("AdMob LARGE_ANCHORED refresh failed idx=" + index + " code=" + adError.getCode());
                                }
                            });

                            BannerLogger.i("LOAD AdMob LARGE_ANCHORED OK idx=" + index);
                            cb.onFinished(key(index), true);
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError error) {
                        activity.runOnUiThread(() -> {
                            // A stale failure is ignored without a callback. For a current one the
                            // slot is reported failed, while its AdView stays in pool.
                            if (!ActivityChecks.isAlive(activity) || pool.get(index) != adView) return;
                            ready.remove(index);
                            BannerLogger.w("LOAD AdMob LARGE_ANCHORED FAIL idx=" + index + " code=" + error.getCode());
                            cb.onFinished(key(index), false);
                        });
                    }
                });
            } catch (Error oom) {
                // loadAd threw synchronously, so no SDK callback will follow for it. Failure is
                // reported here, and the new view remains in pool.
                BannerLogger.w("LOAD AdMob LARGE_ANCHORED OOM loadAd idx=" + index);
                ready.remove(index);
                cb.onFinished(key(index), false);
            } catch (Throwable t) {
                BannerLogger.w("LOAD AdMob LARGE_ANCHORED EX loadAd idx=" + index);
                ready.remove(index);
                cb.onFinished(key(index), false);
            }
        };

        if (container != null) {
            // With a zero width, sizing waits for the view's message queue, for example behind a
            // pending layout pass. If the width is still 0 then, the size falls back to the screen
            // width.
            if (container.getWidth() == 0) {
                container.post(() -> {
                    if (!ActivityChecks.isAlive(activity)) return;
                    prepare.run();
                });
            } else {
                prepare.run();
            }
        } else {
            prepare.run();
        }
    }

    /** Lấy adaptive size LARGE_ANCHORED để tràn rộng; nếu không có container thì dùng chiều rộng màn hình. */
    @NonNull
    private AdSize getLargeAnchoredAdaptiveSize(@Nullable ViewGroup container) {
        // Converts pixels to dp and truncates, for example 1080 px at density 2.75 gives 392 dp.
        // Math.max keeps the result at least 1 dp.
        float density = activity.getResources().getDisplayMetrics().density;
        int adWidthPx = (container != null && container.getWidth() > 0)
                ? container.getWidth()
                : activity.getResources().getDisplayMetrics().widthPixels;
        int adWidthDp = Math.max(1, (int) (adWidthPx / density));
        return AdSize.getLargeAnchoredAdaptiveBannerAdSize(activity, adWidthDp);
    }

    /** Tìm index của BannerAd trong pool; -1 nếu không có. */
    private int getIndexForAd(@NonNull BannerAd ad) {
        // Linear search by reference identity; returns -1 when the ad is not stored.
        for (Map.Entry<Integer, BannerAd> e : bannerAds.entrySet()) {
            if (e.getValue() == ad) return e.getKey();
        }
        return -1;
    }

    @NonNull
    private static String key(int idx) {
        return "ADMOB_STD:" + idx;
    }
}
