/*
 * Creates, loads and reloads LevelPlay banner views in numbered slots, and reports each load
 * result as a key such as "LP_BANNER:2" plus a success flag. A caller marks slots as scheduled,
 * then calls load, which creates the view on the first call and later reloads it only once its
 * previous load has finished. The SDK listener moves a slot into ready or failed and then fires
 * the callback. trimToSize and destroy release views and keep the four collections consistent.
 * Revenue from displayed banners goes to the reporter.
 */
package ads.banner;

import ads.utils.ActivityChecks;

import android.app.Activity;
import android.view.ViewGroup;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayAdSize;
import com.unity3d.mediation.banner.LevelPlayBannerAdView;
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Per-slot state keyed by index. views holds created banners, ready holds the slots whose last
 * load succeeded, and scheduledForLoad holds slots queued for a later load call. A view that is
 * present but neither ready nor failed counts as in flight.
 */
public final class LevelPlayBannerLoader {

    public interface Callback {
        void onFinished(String adKey, boolean success);
    }

    private final Activity activity;
    private final BannerRevenueReporter revenue;
    private final Callback cb;

    private final Set<Integer> ready = new HashSet<>();
    private final Map<Integer, LevelPlayBannerAdView> views = new HashMap<>();
    private final Set<Integer> scheduledForLoad = new HashSet<>();
    /**
     * Slots whose last load attempt failed. In practice a slot is in ready or in failed, never
     * both: each update removes it from one set before adding it to the other.
     */
    private final Set<Integer> failed = new HashSet<>();

    public LevelPlayBannerLoader(Activity activity, BannerRevenueReporter revenue, Callback cb) {
        this.activity = activity;
        this.revenue = revenue;
        this.cb = cb;
    }

    public void destroy() {
        for (LevelPlayBannerAdView v : views.values()) {
            try { v.destroy(); } catch (Throwable ignored) {}
        }
        views.clear();
        ready.clear();
        scheduledForLoad.clear();
        failed.clear();
    }

    public void clearScheduled() {
        scheduledForLoad.clear();
    }

    /**
     * Drops every slot with index at or above size. For example, size 2 keeps slots 0 and 1 and
     * destroys the views at 2, 3 and so on.
     */
    public void trimToSize(int size) {
        views.entrySet().removeIf(e -> {
            if (e.getKey() >= size) {
                try { if (e.getValue() != null) e.getValue().destroy(); } catch (Throwable ignored) {}
                ready.remove(e.getKey());
                return true;
            }
            return false;
        });
        ready.removeIf(i -> i >= size);
        scheduledForLoad.removeIf(i -> i >= size);
        failed.removeIf(i -> i >= size);
    }

    public boolean hasAnyReady() { return !ready.isEmpty(); }
    public boolean isReady(int idx) { return ready.contains(idx); }
    /**
     * Example: the view for slot 1 exists, but 1 is in neither ready nor failed, so the load is
     * still running and this returns true.
     */
    public boolean isLoadingOrScheduled(int idx) {
        return scheduledForLoad.contains(idx)
                || (views.get(idx) != null && !ready.contains(idx) && !failed.contains(idx));
    }

    /**
     * The view may still be loading, so callers should check isReady before showing it.
     */
    public LevelPlayBannerAdView get(int idx) { return views.get(idx); }
    /**
     * Copies only the map: callers can iterate it while slots are added or removed, but they share
     * the view objects themselves.
     */
    public Map<Integer, LevelPlayBannerAdView> snapshot() { return new HashMap<>(views); }

    public void markScheduled(int idx) { scheduledForLoad.add(idx); }

    public void load(int index, String adUnit) {
        if (!ActivityChecks.isAlive(activity)) return;

        // The slot is taken off the schedule even when this call only skips an in-flight view.
        scheduledForLoad.remove(index);

        LevelPlayBannerAdView existing = views.get(index);
        if (existing != null) {

            // Reload only a slot whose last load finished, successfully or not. Any other view is
            // in flight and is left alone so loadAd is never called twice on it.
            if (ready.contains(index) || failed.remove(index)) {
                BannerLogger.i("LOAD LP_BANNER reload idx=" + index);
                ready.remove(index);
                try {
                    existing.loadAd();
                } catch (Throwable t) {
                    BannerLogger.w("LOAD LP_BANNER reload loadAd failed idx=" + index);
                    ready.remove(index);
                    failed.add(index);
                    cb.onFinished(key(index), false);
                }
            } else {
                BannerLogger.i("LOAD LP_BANNER reload skip (in-flight) idx=" + index);
            }
            return;
        }

        BannerLogger.i("LOAD LP_BANNER create idx=" + index);
        LevelPlayBannerAdView created;
        try {
            // The adaptive size is computed from the activity each time a view is created, so
            // reloading an existing view keeps its original size.
            LevelPlayAdSize size =
                    LevelPlayAdSize.createAdaptiveAdSize(activity);

            LevelPlayBannerAdView.Config config =
                    new LevelPlayBannerAdView.Config.Builder()
                            .setAdSize(size)
                            .build();

            created = new LevelPlayBannerAdView(activity, adUnit, config);
            created.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

        } catch (Throwable t) {
            // Nothing is recorded for the slot, so the next load for this index tries to create
            // the view again.
            BannerLogger.w("LOAD LP_BANNER create failed idx=" + index + " (will retry via triggerLevelPlayReload)");
            return;
        }

        // The view is stored before loadAd so the slot already counts as in flight if
        // isLoadingOrScheduled is asked during the load.
        views.put(index, created);

        created.setBannerListener(new LevelPlayBannerAdViewListener() {
            @Override
            public void onAdLoaded(LevelPlayAdInfo info) {
                // When the activity is gone, the event is dropped without touching ready or
                // failed, and the callback does not fire.
                if (!ActivityChecks.isAlive(activity)) return;
                failed.remove(index);
                ready.add(index);
                BannerLogger.i("LOAD LP_BANNER OK idx=" + index);
                cb.onFinished(key(index), true);
            }

            @Override
            public void onAdLoadFailed(LevelPlayAdError error) {
                if (!ActivityChecks.isAlive(activity)) return;
                ready.remove(index);
                failed.add(index);
                BannerLogger.w("LOAD LP_BANNER FAIL idx=" + index + " code=" + error.getErrorCode());
                cb.onFinished(key(index), false);
            }

            @Override public void onAdClicked(LevelPlayAdInfo info) {}
            @Override public void onAdLeftApplication(LevelPlayAdInfo info) {}
            @Override public void onAdExpanded(LevelPlayAdInfo info) {}
            @Override public void onAdCollapsed(LevelPlayAdInfo info) {}

            @Override
            public void onAdDisplayed(LevelPlayAdInfo info) {

                try {
                    double rev = info.getRevenue();
                    // Only positive revenue is reported, always with the fixed currency string
                    // "USD".
                    if (rev > 0) revenue.report("LevelPlay", "USD", rev);
                } catch (Throwable ignored) {}
            }

            @Override
            public void onAdDisplayFailed(LevelPlayAdInfo info, LevelPlayAdError error) {
                BannerLogger.w("LP_BANNER displayFailed idx=" + index + " code=" + error.getErrorCode());
            }
        });

        try {
            created.loadAd();
        } catch (Throwable t) {
            BannerLogger.w("LOAD LP_BANNER loadAd exception idx=" + index);
            // The view is removed and destroyed, not added to failed, so the next load for this
            // index creates a new view.
            views.remove(index);
            try { created.destroy(); } catch (Throwable ignored) {}
            ready.remove(index);
            cb.onFinished(key(index), false);
        }
    }

    /**
     * The key format is "LP_BANNER:" plus the slot, for example "LP_BANNER:3".
     */
    private static String key(int idx) { return "LP_BANNER:" + idx; }
}
