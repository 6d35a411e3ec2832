/*
 * Manages one LevelPlay interstitial ad per unit id in adIds.levelPlayInterstitials, addressed by
 * list position, and tracks which positions are loaded, which have a load outstanding and when
 * each last started loading. Loads go through loadOneIfNeeded, which creates and wires an ad
 * object on first use, and the SDK listener then moves positions into and out of the ready set.
 * show takes a ready position out of that set before displaying, and the close and display-failure
 * callbacks immediately start the next load for that position. The enabled supplier gates the
 * non-debug load and show paths, and the shown, closed and failed callbacks report events by type
 * and position. State lives in concurrent maps and sets because caller threads and SDK callbacks
 * both touch it.
 */
package ads.interstitial;

import ads.AdIds;
import ads.model.InterstitialType;
import ads.utils.ActivityChecks;

import android.app.Activity;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LevelPlay interstitial provider.
 * Each index maps to one LevelPlay interstitial ad unit.
 */
final class InterstitialAdLevelPlayProvider {

    /**
     * Receives the ad type and the position; every call in this provider passes
     * InterstitialType.LEVELPLAY.
     */
    interface Callback2 { void call(InterstitialType t, Integer idx); }
    interface BoolSupplier { boolean get(); }
    /**
     * Called with the network label, currency code and amount; onAdDisplayed passes "LevelPlay"
     * and "USD".
     */
    interface RevenueReporter { void report(String network, String currency, double value); }

    private final Activity activity;
    private final AdIds adIds;
    private final BoolSupplier enabled;
    /**
     * Checked only by loadIfNeeded; reloads started from callbacks or failed shows go through
     * loadOneIfNeeded directly and ignore it.
     */
    private final BoolSupplier shouldDeferLoads;

    private final Callback2 onShown, onClosed, onFailed;
    private final RevenueReporter revenue;

    // Keyed by AdIds.levelPlayInterstitials index (0..size-1)
    private final Map<Integer, LevelPlayInterstitialAd> ads = new ConcurrentHashMap<>();
    /**
     * Positions whose ad reported loaded and has not since been shown, closed or failed; an entry
     * can outlive the ad's readiness, so most paths also check isAdReady.
     */
    private final Set<Integer> ready = ConcurrentHashMap.newKeySet();
    /**
     * Positions with a loadAd call outstanding; add returning false is what blocks a duplicate
     * load, and entries leave on load success, load failure or a throwing loadAd.
     */
    private final Set<Integer> inflight = ConcurrentHashMap.newKeySet();
    /**
     * Wall-clock start time of each position's last load, used for throttling; a missing entry
     * reads as 0, so the first load always passes the interval check.
     */
    private final Map<Integer, Long> lastLoad = new ConcurrentHashMap<>();

    InterstitialAdLevelPlayProvider(Activity activity,
                                    AdIds adIds,
                                    BoolSupplier enabled,
                                    BoolSupplier shouldDeferLoads,
                                    Callback2 onShown,
                                    Callback2 onClosed,
                                    Callback2 onFailed,
                                    RevenueReporter revenue) {
        this.activity = activity;
        this.adIds = adIds;
        this.enabled = enabled;
        this.shouldDeferLoads = shouldDeferLoads;
        this.onShown = onShown;
        this.onClosed = onClosed;
        this.onFailed = onFailed;
        this.revenue = revenue;
    }

    /**
     * Looks only at ready-set membership, not isAdReady; with a null index the null filter never
     * matches anything, because a ConcurrentHashMap key set cannot hold null, so this means "set
     * not empty".
     */
    boolean canAttempt(Integer idx) {
        if (!enabled.get()) return false;
        return idx != null ? ready.contains(idx) : ready.stream().anyMatch(i -> i != null);
    }

    boolean show(Integer idx) {
        if (!enabled.get()) return false;

        LevelPlayInterstitialAd ad = null;

        // Scans a snapshot of ads in map iteration order, which need not be position order, and
        // takes the first entry that is both in ready and isAdReady.
        if (idx == null) {
            // pick any ready
            for (Map.Entry<Integer, LevelPlayInterstitialAd> e : new ArrayList<>(ads.entrySet())) {
                if (ready.contains(e.getKey()) && e.getValue() != null && e.getValue().isAdReady()) {
                    idx = e.getKey();
                    ad = e.getValue();
                    break;
                }
            }
            if (ad == null) return false;
        } else {
            if (!ready.contains(idx)) return false;
            ad = ads.get(idx);
            if (ad == null || !ad.isAdReady()) return false;
        }

        try {
            // The position leaves ready before showAd so a second show cannot reuse it; if the
            // activity is not alive the method returns false and leaves ready untouched.
            if (ActivityChecks.isAlive(activity) && ad.isAdReady()) {
                ready.remove(idx);
                ad.showAd(activity);
                return true;
            }
        } catch (Throwable t) {
            // A throwing show is reported as a failure and a reload starts at once with interval
            // 0, bypassing the throttle.
            ready.remove(idx);
            try { onFailed.call(InterstitialType.LEVELPLAY, idx); } catch (Throwable ignored) {}
            if (idx < adIds.levelPlayInterstitials.size()) loadOneIfNeeded(idx, 0);
            return false;
        }
        return false;
    }

    /**
     * Stricter than canAttempt: a ready entry counts only if its ad still reports isAdReady.
     */
    boolean hasAnyLoaded() {
        if (!enabled.get()) return false;
        for (Integer idx : ready) {
            LevelPlayInterstitialAd a = ads.get(idx);
            if (a != null && a.isAdReady()) return true;
        }
        return false;
    }

    /**
     * A null index loads every configured position; minIntervalMs throttles each position
     * separately.
     */
    void loadIfNeeded(Integer onlyIdx, long minIntervalMs) {
        if (!enabled.get() || !ActivityChecks.isAlive(activity)) return;
        if (shouldDeferLoads.get()) return;

        if (onlyIdx == null) {
            for (int i = 0; i < adIds.levelPlayInterstitials.size(); i++) {
                loadOneIfNeeded(i, minIntervalMs);
            }
        } else {
            loadOneIfNeeded(onlyIdx, minIntervalMs);
        }
    }

    /**
     * Drops all state for positions at or beyond newSize, so newSize 2 keeps only 0 and 1; each
     * removal is guarded separately so one failing does not stop the rest.
     */
    void trimToSize(int newSize) {
        try { ads.keySet().removeIf(k -> k >= newSize); } catch (Throwable ignored) {}
        try { ready.removeIf(k -> k >= newSize); } catch (Throwable ignored) {}
        try { inflight.removeIf(k -> k >= newSize); } catch (Throwable ignored) {}
        try { lastLoad.keySet().removeIf(k -> k >= newSize); } catch (Throwable ignored) {}
    }

    void destroy() {
        // Listeners are detached before the maps are cleared so late SDK callbacks from these ads
        // no longer update state; a later load creates fresh ad objects.
        for (LevelPlayInterstitialAd a : new ArrayList<>(ads.values())) {
            try { a.setListener(null); } catch (Throwable ignored) {}
        }
        ads.clear();
        ready.clear();
        inflight.clear();
        lastLoad.clear();
    }

    /**
     * Same question as canAttempt but ignores the enabled flag.
     */
    boolean debugCanAttempt(Integer idx) {
        return idx != null ? ready.contains(idx) : !ready.isEmpty();
    }

    /**
     * Ignores enabled and shouldDeferLoads; only requires a live activity.
     */
    void debugLoad(Integer idx) {
        if (!ActivityChecks.isAlive(activity)) return;
        if (idx != null) debugLoadOne(idx);
        else for (int i = 0; i < adIds.levelPlayInterstitials.size(); i++) debugLoadOne(i);
    }

    /**
     * Like loadOneIfNeeded without the throttle, and any ready entry skips the load even if its ad
     * is no longer isAdReady; it still records lastLoad, so a later throttled load counts this
     * one.
     */
    private void debugLoadOne(int idx) {
        if (idx < 0 || idx >= adIds.levelPlayInterstitials.size()) return;
        String unitId = adIds.levelPlayInterstitials.get(idx);
        if (unitId == null || unitId.isEmpty()) return;
        if (ready.contains(idx)) return;
        if (!inflight.add(idx)) return;

        lastLoad.put(idx, System.currentTimeMillis());
        LevelPlayInterstitialAd ad = ads.get(idx);
        if (ad == null) {
            ad = new LevelPlayInterstitialAd(unitId);
            ads.put(idx, ad);
            wireListener(ad, idx, unitId);
        }
        try { ad.loadAd(); } catch (Throwable t) { inflight.remove(idx); ready.remove(idx); }
    }

    boolean debugShow(Integer idx) {
        // ignores the enabled flag; still triggers callbacks for tracking
        LevelPlayInterstitialAd ad = null;

        // With a null index the first ready position whose ad isAdReady is used; the activity's
        // liveness is not checked on this path.
        if (idx == null) {
            for (Integer k : ready) {
                LevelPlayInterstitialAd a = ads.get(k);
                if (a != null && a.isAdReady()) { idx = k; ad = a; break; }
            }
        } else {
            if (!ready.contains(idx)) return false;
            ad = ads.get(idx);
        }

        if (ad == null || idx == null || !ad.isAdReady()) return false;
        try {
            ready.remove(idx);
            ad.showAd(activity);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void loadOneIfNeeded(int idx, long minIntervalMs) {
        if (!enabled.get()) return;
        if (idx < 0 || idx >= adIds.levelPlayInterstitials.size()) return;

        String unitId = adIds.levelPlayInterstitials.get(idx);
        if (unitId == null || unitId.isEmpty()) return;

        // A position in ready whose ad no longer reports isAdReady falls through and is reloaded.
        if (ready.contains(idx)) {
            LevelPlayInterstitialAd a = ads.get(idx);
            if (a != null && a.isAdReady()) return;
        }

        long now = System.currentTimeMillis();
        long last = lastLoad.getOrDefault(idx, 0L);
        // Example: minIntervalMs 30000, last load at t, call at t+10000 gives 10000 < 30000, so
        // the load is skipped.
        if (now - last < minIntervalMs) return;
        if (!inflight.add(idx)) return;

        lastLoad.put(idx, now);

        // The existing ad object for a position is reused; a new one is made only on first load or
        // after trimToSize or destroy removed it.
        LevelPlayInterstitialAd ad = ads.get(idx);
        if (ad == null) {
            ad = new LevelPlayInterstitialAd(unitId);
            final LevelPlayInterstitialAd adRef = ad;
            ads.put(idx, adRef);
            wireListener(adRef, idx, unitId);
        }

        // Clearing inflight when loadAd throws lets a later call retry this position.
        try { ad.loadAd(); } catch (Throwable t) { inflight.remove(idx); ready.remove(idx); }
    }

    /**
     * Each callback captures its position and ad object; comparing ads.get(idx) with adRef lets a
     * callback from an ad that has since been replaced leave state alone.
     */
    private void wireListener(final LevelPlayInterstitialAd adRef, final int idx, final String unitId) {
        adRef.setListener(new LevelPlayInterstitialAdListener() {
            @Override public void onAdLoaded(LevelPlayAdInfo adInfo) {
                // inflight is cleared before the enabled check so a disabled or backgrounded
                // provider can still start a new load later.
                inflight.remove(idx);
                if (!enabled.get() || !ActivityChecks.isAlive(activity)) return;
                LevelPlayInterstitialAd current = ads.get(idx);
                if (current == adRef) ready.add(idx);
            }

            @Override public void onAdLoadFailed(LevelPlayAdError e) {
                inflight.remove(idx);
                ready.remove(idx);

                // If replaced, ignore
                if (ads.get(idx) != adRef) return;
                try { onFailed.call(InterstitialType.LEVELPLAY, idx); } catch (Throwable ignored) {}
            }

            // Revenue is reported only when positive, and a throwing reporter is swallowed so it
            // cannot affect display handling.
            @Override public void onAdDisplayed(LevelPlayAdInfo adInfo) {
                ready.remove(idx);
                try { onShown.call(InterstitialType.LEVELPLAY, idx); } catch (Throwable ignored) {}

                // Revenue (best-effort)
                try {
                    if (revenue != null && adInfo != null) {
                        Double rev = adInfo.getRevenue();
                        if (rev != null && rev > 0) revenue.report("LevelPlay", "USD", rev);
                    }
                } catch (Throwable ignored) {}
            }

            // Display failure and close both reload at once with interval 0; the reload still
            // needs enabled but does not consult shouldDeferLoads.
            @Override public void onAdDisplayFailed(LevelPlayAdError e, LevelPlayAdInfo adInfo) {
                ready.remove(idx);
                try { onFailed.call(InterstitialType.LEVELPLAY, idx); } catch (Throwable ignored) {}
                if (idx < adIds.levelPlayInterstitials.size()) loadOneIfNeeded(idx, 0);
            }

            @Override public void onAdClicked(LevelPlayAdInfo adInfo) {}
            @Override public void onAdClosed(LevelPlayAdInfo adInfo) {
                ready.remove(idx);
                try { onClosed.call(InterstitialType.LEVELPLAY, idx); } catch (Throwable ignored) {}
                if (idx < adIds.levelPlayInterstitials.size()) loadOneIfNeeded(idx, 0);
            }
            // Re-adds the position to ready whenever the SDK reports changed ad info.
            @Override public void onAdInfoChanged(LevelPlayAdInfo adInfo) {
                ready.add(idx);
            }
        });
    }
}
