/*
 * Manages LevelPlay interstitial ads as slots keyed by position in adIds.levelPlayInterstitials,
 * loading, tracking and showing each one. Four concurrent structures are shared between callers
 * and SDK listener callbacks: the ad object per index, the indexes believed ready, the indexes
 * with a load running, and when each load last started. Loads create the ad and its listener once
 * per index; the listener moves indexes into and out of ready and forwards display, close and
 * failure to the injected callbacks. Showing removes the index from ready first, and a close or
 * display failure reloads that index with no interval limit.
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

final class LevelPlayProvider {

    /**
     * Polled on every call, so enabling or deferring takes effect on the next call without
     * rebuilding the provider.
     */
    interface BoolSupplier { boolean get(); }
    interface Callback2 { void call(InterstitialType type, Integer index); }
    interface RevenueReporter { void report(String network, String currency, double revenue); }

    private final Activity activity;
    private final AdIds adIds;
    private final BoolSupplier enabled;
    private final BoolSupplier shouldDeferLoads;
    private final Callback2 onShown;
    private final Callback2 onClosed;
    private final Callback2 onFailed;
    private final RevenueReporter revenue;

    /**
     * One ad per slot index, created on first load and reused for later loads, so its listener is
     * bound only once.
     */
    private final Map<Integer, LevelPlayInterstitialAd> adsByIndex = new ConcurrentHashMap<>();
    /**
     * Indexes whose last load succeeded and that have not yet been shown; show paths also ask the
     * SDK through isAdReady, because this set can lag behind it.
     */
    private final Set<Integer> ready = ConcurrentHashMap.newKeySet();
    /**
     * Indexes with a load running; a false return from add means another load already holds the
     * index.
     */
    private final Set<Integer> inflight = ConcurrentHashMap.newKeySet();
    /**
     * Start time of the latest load per index, compared against the caller's minimum interval.
     */
    private final Map<Integer, Long> lastLoad = new ConcurrentHashMap<>();

    LevelPlayProvider(Activity activity,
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
     * Answers from the ready set alone, without asking the SDK; with no index it is true when any
     * index is ready.
     */
    boolean canAttempt(Integer requestedIndexOrNull) {
        if (!enabled.get()) return false;
        if (requestedIndexOrNull != null) return ready.contains(requestedIndexOrNull);
        for (Integer i : ready) if (i != null) return true;
        return false;
    }

    /**
     * With no index it takes the first entry of a snapshot of adsByIndex that is both in ready and
     * reported ready by the SDK; a given index must pass the same two checks.
     */
    boolean show(Integer requestedIndexOrNull) {
        if (!enabled.get()) return false;
        Integer idx = requestedIndexOrNull;
        LevelPlayInterstitialAd ad;

        if (idx == null) {
            ad = null;
            for (Map.Entry<Integer, LevelPlayInterstitialAd> e : new ArrayList<>(adsByIndex.entrySet())) {
                int i = e.getKey();
                LevelPlayInterstitialAd a = e.getValue();
                if (ready.contains(i) && a != null && a.isAdReady()) { idx = i; ad = a; break; }
            }
            if (ad == null) return false;
        } else {
            if (!ready.contains(idx)) return false;
            ad = adsByIndex.get(idx);
            if (ad == null || !ad.isAdReady()) return false;
        }

        try {
            // Activity liveness and SDK readiness are checked again right before showing.
            if (!ActivityChecks.isAlive(activity)) return false;
            if (!ad.isAdReady()) return false;

            // Removing the index before showAd keeps a second show call from picking the same ad
            // while it opens.
            ready.remove(idx);
            ad.showAd(activity);
            return true;
        } catch (Throwable t) {
            // A throw counts as a failure: it is reported and the index reloads at once with
            // interval 0, a path that skips the activity and defer checks of loadIfNeeded.
            ready.remove(idx);
            try { onFailed.call(InterstitialType.LEVELPLAY, idx); } catch (Throwable ignored) {}
            if (idx != null && idx < adIds.levelPlayInterstitials.size()) loadOneIfNeeded(idx, 0L);
            return false;
        }
    }

    /**
     * Unlike canAttempt, this asks the SDK, so a ready index whose ad has expired does not count.
     */
    boolean hasAnyLoaded() {
        if (!enabled.get()) return false;
        for (Integer i : ready) {
            LevelPlayInterstitialAd ad = adsByIndex.get(i);
            if (ad != null && ad.isAdReady()) return true;
        }
        return false;
    }

    /**
     * With no index every configured index 0..size-1 is tried; each one still goes through its own
     * throttle and in-flight checks.
     */
    void loadIfNeeded(Integer requestedIndexOrNull, long loadMinIntervalMs) {
        if (!enabled.get()) return;
        if (!ActivityChecks.isAlive(activity)) return;
        if (shouldDeferLoads.get()) return;

        if (requestedIndexOrNull != null) loadOneIfNeeded(requestedIndexOrNull, loadMinIntervalMs);
        else for (int i = 0; i < adIds.levelPlayInterstitials.size(); i++) loadOneIfNeeded(i, loadMinIntervalMs);
    }

    private void loadOneIfNeeded(int index, long loadMinIntervalMs) {
        if (!enabled.get()) return;
        if (index < 0 || index >= adIds.levelPlayInterstitials.size()) return;

        String unitId = adIds.levelPlayInterstitials.get(index);
        if (unitId == null || unitId.isEmpty()) return;

        // An index marked ready whose ad the SDK no longer reports ready falls through and is
        // reloaded.
        if (ready.contains(index)) {
            LevelPlayInterstitialAd a = adsByIndex.get(index);
            if (a != null && a.isAdReady()) return;
        }

        // Example: interval 30000, last load at 1000, now 20000 gives 19000 < 30000, so it
        // returns; an index never loaded has last 0 and passes.
        long now = System.currentTimeMillis();
        long last = lastLoad.getOrDefault(index, 0L);
        if (now - last < loadMinIntervalMs) return;
        // The in-flight claim comes before lastLoad is written, so a rejected call leaves the
        // recorded time unchanged.
        if (!inflight.add(index)) return;
        lastLoad.put(index, now);

        LevelPlayInterstitialAd ad = adsByIndex.get(index);
        if (ad == null) {
            ad = new LevelPlayInterstitialAd(unitId);
            adsByIndex.put(index, ad);
            // Callbacks compare adRef with the current map entry, so an ad removed by trimToSize
            // or destroy does not mark its index ready again.
            final LevelPlayInterstitialAd adRef = ad;

            ad.setListener(new LevelPlayInterstitialAdListener() {
                @Override public void onAdLoaded(LevelPlayAdInfo adInfo) {
                    // In-flight is cleared before any other check so a later load of this index is
                    // never blocked.
                    inflight.remove(index);
                    if (!enabled.get() || !ActivityChecks.isAlive(activity)) return;
                    if (adsByIndex.get(index) != adRef) return;
                    ready.add(index);
                }

                @Override public void onAdLoadFailed(LevelPlayAdError error) {
                    inflight.remove(index);
                    ready.remove(index);
                    // Failure is reported only for the ad still stored at this index.
                    if (adsByIndex.get(index) == adRef) {
                        try { onFailed.call(InterstitialType.LEVELPLAY, index); } catch (Throwable ignored) {}
                    }
                }

                @Override public void onAdDisplayed(LevelPlayAdInfo adInfo) {
                    ready.remove(index);
                    try { onShown.call(InterstitialType.LEVELPLAY, index); } catch (Throwable ignored) {}

                    try {
                        if (revenue != null && adInfo != null) {
                            Double adRevenue = adInfo.getRevenue();
                            // Only positive revenue is reported, always under the network name
                            // "LevelPlay" and currency "USD".
                            if (adRevenue != null && adRevenue > 0.0) revenue.report("LevelPlay", "USD", adRevenue);
                        }
                    } catch (Throwable ignored) {}
                }

                @Override public void onAdDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo adInfo) {
                    ready.remove(index);
                    try { onFailed.call(InterstitialType.LEVELPLAY, index); } catch (Throwable ignored) {}
                    // Display failure and close both reload at once with interval 0, so the slot
                    // is refilled for the next show.
                    if (index < adIds.levelPlayInterstitials.size()) loadOneIfNeeded(index, 0L);
                }

                @Override public void onAdClosed(LevelPlayAdInfo adInfo) {
                    ready.remove(index);
                    try { onClosed.call(InterstitialType.LEVELPLAY, index); } catch (Throwable ignored) {}
                    if (index < adIds.levelPlayInterstitials.size()) loadOneIfNeeded(index, 0L);
                }

                @Override public void onAdInfoChanged(LevelPlayAdInfo adInfo) {
                    // Re-marks the index ready when the SDK reports the ad ready after an info
                    // change.
                    if (adsByIndex.get(index) == adRef && adRef.isAdReady()) ready.add(index);
                }
                @Override public void onAdClicked(LevelPlayAdInfo adInfo) {}
            });
        }

        // A throwing loadAd frees the in-flight claim, while lastLoad keeps its time so the
        // throttle still applies.
        try { ad.loadAd(); } catch (Throwable t) { inflight.remove(index); ready.remove(index); }
    }

    /**
     * Checks only that the activity is alive, skipping the enabled and defer checks.
     */
    void debugLoad(Integer requestedIndexOrNull) {
        if (!ActivityChecks.isAlive(activity)) return;
        if (requestedIndexOrNull != null) debugLoadOne(requestedIndexOrNull);
        else for (int i = 0; i < adIds.levelPlayInterstitials.size(); i++) debugLoadOne(i);
    }

    /**
     * Skips any index in ready without asking the SDK and has no interval check, yet records
     * lastLoad so normal loads stay throttled. Whichever of this method or loadOneIfNeeded first
     * creates the ad for an index fixes its listener for all later loads; this listener does not
     * check enabled or activity on load and never reloads after close or failure.
     */
    private void debugLoadOne(int index) {
        if (index < 0 || index >= adIds.levelPlayInterstitials.size()) return;
        String unitId = adIds.levelPlayInterstitials.get(index);
        if (unitId == null || unitId.isEmpty()) return;
        if (ready.contains(index)) return;
        if (!inflight.add(index)) return;

        long now = System.currentTimeMillis();
        lastLoad.put(index, now);

        LevelPlayInterstitialAd ad = adsByIndex.get(index);
        if (ad == null) {
            ad = new LevelPlayInterstitialAd(unitId);
            adsByIndex.put(index, ad);
            final LevelPlayInterstitialAd adRef = ad;

            ad.setListener(new LevelPlayInterstitialAdListener() {
                @Override public void onAdLoaded(LevelPlayAdInfo adInfo) {
                    inflight.remove(index);
                    if (adsByIndex.get(index) != adRef) return;
                    ready.add(index);
                }
                @Override public void onAdLoadFailed(LevelPlayAdError error) { inflight.remove(index); ready.remove(index); }
                @Override public void onAdDisplayed(LevelPlayAdInfo adInfo) { ready.remove(index); try { onShown.call(InterstitialType.LEVELPLAY, index); } catch (Throwable ignored) {} }
                @Override public void onAdDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo adInfo) { ready.remove(index); try { onFailed.call(InterstitialType.LEVELPLAY, index); } catch (Throwable ignored) {} }
                @Override public void onAdClosed(LevelPlayAdInfo adInfo) { ready.remove(index); try { onClosed.call(InterstitialType.LEVELPLAY, index); } catch (Throwable ignored) {} }
                @Override public void onAdInfoChanged(LevelPlayAdInfo adInfo) {
                    if (adsByIndex.get(index) == adRef && adRef.isAdReady()) ready.add(index);
                }
                @Override public void onAdClicked(LevelPlayAdInfo adInfo) {}
            });
        }

        try { ad.loadAd(); } catch (Throwable t) { inflight.remove(index); ready.remove(index); }
    }

    /**
     * True when ready has any member, without asking the SDK or checking enabled.
     */
    boolean debugCanAttempt(Integer requestedIndexOrNull) {
        if (requestedIndexOrNull != null) return ready.contains(requestedIndexOrNull);
        return !ready.isEmpty();
    }

    /**
     * Skips the enabled and activity checks; a throw from showAd returns false without reporting
     * failure or reloading.
     */
    boolean debugShow(Integer requestedIndexOrNull) {
        Integer idx = requestedIndexOrNull;
        LevelPlayInterstitialAd ad = null;

        if (idx == null) {
            for (Integer i : ready) {
                LevelPlayInterstitialAd a = adsByIndex.get(i);
                if (a != null && a.isAdReady()) { idx = i; ad = a; break; }
            }
        } else {
            if (!ready.contains(idx)) return false;
            ad = adsByIndex.get(idx);
        }

        if (ad == null || idx == null || !ad.isAdReady()) return false;

        try { ready.remove(idx); ad.showAd(activity); return true; }
        catch (Throwable t) { return false; }
    }

    /**
     * Example: size 2 drops state for indexes 2, 3 and above. Each structure is trimmed in its own
     * try, so one failure does not stop the rest.
     */
    void trimToSize(int size) {
        try { adsByIndex.keySet().removeIf(k -> k >= size); } catch (Throwable ignored) {}
        try { ready.removeIf(i -> i >= size); } catch (Throwable ignored) {}
        try { inflight.removeIf(i -> i >= size); } catch (Throwable ignored) {}
        try { lastLoad.keySet().removeIf(k -> k >= size); } catch (Throwable ignored) {}
    }

    void destroy() {
        // Listeners are detached from a snapshot before the maps are cleared, so callbacks from
        // these ads no longer reach this provider's state.
        for (LevelPlayInterstitialAd a : new ArrayList<>(adsByIndex.values())) {
            try { a.setListener(null); } catch (Throwable ignored) {}
        }
        adsByIndex.clear();
        ready.clear();
        inflight.clear();
        lastLoad.clear();
    }
}
