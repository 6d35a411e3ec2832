/*
 * Loads LevelPlay banners into numbered slots and tracks each slot across views, ready, failed and
 * scheduledForLoad. Callers mark a slot with markScheduled, then load creates or reloads its view.
 * The listener then moves the slot to ready or failed before calling Callback.onFinished with a
 * key such as LP_BANNER:2. Display events report positive revenue to the BannerAdRevenueReporter.
 * trimToSize, clearScheduled and destroy shrink or reset this state.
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
 * Keeps one LevelPlay banner view per slot index. A slot is ready after onAdLoaded and loading
 * while it has a view that is neither ready nor failed. It is scheduled from markScheduled until
 * load runs.
 */
public final class BannerAdLevelPlayLoader {

    /**
     * Receives the slot key and outcome when a load ends; when a request throws, it is called at
     * once with false.
     */
    public interface Callback {
        void onFinished(String key, boolean success);
    }

    private final Activity activity;
    private final BannerAdRevenueReporter revenue;
    private final Callback cb;

    /**
     * ready and failed exclude each other: every path here that adds an index to one of them
     * removes it from the other.
     */
    private final Set<Integer> ready = new HashSet<>();
    private final Map<Integer, LevelPlayBannerAdView> views = new HashMap<>();
    /**
     * Lets a caller see a slot as busy between markScheduled and the load call, before any view
     * exists.
     */
    private final Set<Integer> scheduledForLoad = new HashSet<>();
    private final Set<Integer> failed = new HashSet<>();

    public BannerAdLevelPlayLoader(Activity activity,
                                   BannerAdRevenueReporter revenue,
                                   Callback cb) {
        this.activity = activity;
        this.revenue = revenue;
        this.cb = cb;
    }

    /**
     * Destroys every view, ignoring errors from each, and clears all four collections, so no slot
     * is left ready, failed or scheduled.
     */
    public void destroy() {
        for (LevelPlayBannerAdView w : views.values()) {
            try {
                w.destroy();
            } catch (Throwable ignored) {
            }
        }
        views.clear();
        ready.clear();
        failed.clear();
        scheduledForLoad.clear();
    }

    /**
     * Forgets pending schedules only; views and their ready or failed state stay.
     */
    public void clearScheduled() {
        scheduledForLoad.clear();
    }

    /**
     * Slots at index size or above lose their view, which is destroyed, and their entries in all
     * three sets; with size 3, indices 0 to 2 survive.
     */
    public void trimToSize(int size) {
        views.entrySet().removeIf(e -> {
            if (e.getKey() >= size) {
                try {
                    if (e.getValue() != null) e.getValue().destroy();
                } catch (Throwable ignored) {
                }
                ready.remove(e.getKey());
                return true;
            }
            return false;
        });
        ready.removeIf(i -> i >= size);
        failed.removeIf(i -> i >= size);
        scheduledForLoad.removeIf(i -> i >= size);
    }

    public boolean hasAnyReady() {
        return !ready.isEmpty();
    }

    public boolean isReady(int idx) {
        return ready.contains(idx);
    }

    /**
     * Example: a slot whose view is neither ready nor failed counts as loading; once it fails this
     * returns false, and the next load reloads that view.
     */
    public boolean isLoadingOrScheduled(int idx) {
        return scheduledForLoad.contains(idx)
                || (views.get(idx) != null && !ready.contains(idx) && !failed.contains(idx));
    }

    public LevelPlayBannerAdView get(int idx) {
        return views.get(idx);
    }

    /**
     * A copy of the index-to-view map; the views inside are the same objects.
     */
    public Map<Integer, LevelPlayBannerAdView> snapshot() {
        return new HashMap<>(views);
    }

    public void markScheduled(int idx) {
        scheduledForLoad.add(idx);
    }

    /**
     * The first call for a slot creates its view; later calls reuse it. A ready or failed view is reloaded
     * in place, while one still loading is left alone so two requests never overlap on the same
     * view.
     */
    public void load(int idx, String adUnitId) {
        // A dead activity ends the call before the schedule flag is cleared, so the slot keeps
        // counting as scheduled.
        if (!ActivityChecks.isAlive(activity)) return;
        scheduledForLoad.remove(idx);
        LevelPlayBannerAdView existing = views.get(idx);
        if (existing != null) {
            if (ready.contains(idx) || failed.contains(idx)) {
                BannerAdLogger.i("LOAD LP_BANNER reload idx=" + idx);
                // Ready and failed are cleared before the reload starts, so isLoadingOrScheduled
                // reports the slot as loading until onAdLoaded.
                ready.remove(idx);
                failed.remove(idx);
                try {
                    existing.loadAd();
                } catch (Throwable t) {
                    BannerAdLogger.w("LOAD LP_BANNER reload loadAd failed idx=" + idx);
                    // Marking the slot failed, rather than leaving it looking in-flight, lets the
                    // next load call retry on this same view.
                    ready.remove(idx);
                    failed.add(idx);
                    cb.onFinished(key(idx), false);
                }
            } else {
                // A view still in flight keeps its outstanding request, and no callback fires for
                // this call.
                BannerAdLogger.i("LOAD LP_BANNER reload skip (in-flight) idx=" + idx);
            }
            return;
        }
        BannerAdLogger.i("LOAD LP_BANNER create idx=" + idx);
        final LevelPlayBannerAdView view;
        try {
            // The adaptive size is computed from the activity, and the view takes its parent's
            // full width with wrap-content height.
            LevelPlayAdSize size = LevelPlayAdSize.createAdaptiveAdSize(activity);
            LevelPlayBannerAdView.Config cfg = new LevelPlayBannerAdView.Config
                    .Builder()
                    .setAdSize(size)
                    .build();
            view = new LevelPlayBannerAdView(activity, adUnitId, cfg);
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Throwable t) {
            BannerAdLogger.w("LOAD LP_BANNER create failed idx=" + idx
                    + " (will retry via triggerLevelPlayReload)");
            return;
        }
        // The view is stored before the listener and loadAd are set up, so isLoadingOrScheduled
        // reports the slot as loading from this point on.
        views.put(idx, view);
        view.setBannerListener(new LevelPlayBannerAdViewListener() {
            @Override
            public void onAdLoaded(LevelPlayAdInfo info) {
                if (!ActivityChecks.isAlive(activity)) return;
                ready.add(idx);
                failed.remove(idx);
                BannerAdLogger.i("LOAD LP_BANNER OK idx=" + idx);
                cb.onFinished(key(idx), true);
            }

            @Override
            public void onAdLoadFailed(LevelPlayAdError e) {
                if (!ActivityChecks.isAlive(activity)) return;
                ready.remove(idx);
                failed.add(idx);
                BannerAdLogger.w("LOAD LP_BANNER FAIL idx=" + idx + " code=" + e.getErrorCode());
                cb.onFinished(key(idx), false);
            }

            @Override
            public void onAdDisplayed(LevelPlayAdInfo info) {
                try {
                    // Only a positive revenue is reported, labelled LevelPlay in USD; any
                    // throwable from reading or reporting it is swallowed.
                    double rev = info.getRevenue();
                    if (rev > 0) {
                        revenue.report("LevelPlay", "USD", rev);
                    }
                } catch (Throwable ignored) {
                }
            }

            @Override
            public void onAdDisplayFailed(LevelPlayAdInfo info, LevelPlayAdError e) {
                // Display failures are only logged; ready and failed keep their values.
                BannerAdLogger.w("LP_BANNER displayFailed idx=" + idx + " code=" + e.getErrorCode());
            }

            // Click, collapse, expand and leave-application events are not handled here.
            @Override
            public void onAdClicked(LevelPlayAdInfo info) {
            }

            @Override
            public void onAdCollapsed(LevelPlayAdInfo info) {
            }

            @Override
            public void onAdExpanded(LevelPlayAdInfo info) {
            }

            @Override
            public void onAdLeftApplication(LevelPlayAdInfo info) {
            }
        });
        try {
            view.loadAd();
        } catch (Throwable t) {
            BannerAdLogger.w("LOAD LP_BANNER loadAd exception idx=" + idx);
            // A view whose first loadAd threw is destroyed and dropped, so the next load creates a
            // fresh one.
            views.remove(idx);
            try {
                view.destroy();
            } catch (Throwable ignored) {
            }
            ready.remove(idx);
            cb.onFinished(key(idx), false);
        }
    }

    /**
     * The prefix keeps LevelPlay keys apart from the AdMob loaders' keys for the same index.
     */
    static String key(int idx) {
        return "LP_BANNER:" + idx;
    }
}
