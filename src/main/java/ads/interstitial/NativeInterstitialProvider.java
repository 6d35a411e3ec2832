/*
 * Adapts FullscreenNativeInterstitialLoader to a canAttempt/show/load shape for native fullscreen
 * interstitials keyed by position in adIds.nativeInterstitials. The nativeReady set comes from the
 * caller, so readiness is shared with whoever holds it; the display listener installed in the
 * constructor adds to it on load and removes from it on display, close and load failure. Loads run
 * per index under a per-index interval, or as one batch of all unit ids under a separate interval.
 */
package ads.interstitial;

import ads.AdIds;

import android.app.Activity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class NativeInterstitialProvider {

    interface BoolSupplier { boolean get(); }

    /**
     * The index is null when the loader cannot map the unit id to an index; the callback still
     * runs.
     */
    interface NativeCbShown { void call(Integer idxOrNull, String nativeId); }
    interface NativeCbFailed { void call(Integer idxOrNull, String nativeId); }
    interface NativeCbClosed { void call(Integer idxOrNull, String nativeId); }

    interface RevenueReporter { void report(String network, String currency, double value); }

    private final Activity activity;
    private final AdIds adIds;

    private final FullscreenNativeInterstitialLoader loader;
    private final Set<Integer> nativeReady;

    private final BoolSupplier shouldDeferLoads;

    /**
     * Per-index time of the last single-index load request.
     */
    private final ConcurrentHashMap<Integer, Long> lastLoadNative = new ConcurrentHashMap<>();
    /**
     * Time of the last batch load that returned without throwing.
     */
    private volatile long lastTopNativeMs = 0L;

    private final NativeCbShown onShown;
    private final NativeCbClosed onClosed;
    private final NativeCbFailed onFailed;

    NativeInterstitialProvider(Activity activity,
                               AdIds adIds,
                               Set<Integer> nativeReady,
                               BoolSupplier shouldDeferLoads,
                               NativeCbShown onShown,
                               NativeCbClosed onClosed,
                               NativeCbFailed onFailed,
                               RevenueReporter revenue) {
        this.activity = activity;
        this.adIds = adIds;
        this.nativeReady = nativeReady;
        this.shouldDeferLoads = shouldDeferLoads;
        this.onShown = onShown;
        this.onClosed = onClosed;
        this.onFailed = onFailed;

        // Exceptions from the reporter are swallowed so they never reach the loader.
        this.loader = new FullscreenNativeInterstitialLoader(activity, (n, cur, val) -> {
            try { revenue.report(n, cur, val); } catch (Throwable ignored) {}
        });

        this.loader.setAdDisplayListener(new FullscreenNativeInterstitialLoader.AdDisplayListener() {
            @Override public void onAdDisplayed(String nativeId) {
                // Display and close carry only a unit id, so the index is looked up; the callbacks
                // still run if it is null.
                Integer idx = loader.resolveIndexForUnitId(nativeId);
                if (idx != null) nativeReady.remove(idx);
                try { onShown.call(idx, nativeId); } catch (Throwable ignored) {}
            }

            @Override public void onAdClosed(String nativeId) {
                Integer idx = loader.resolveIndexForUnitId(nativeId);
                if (idx != null) nativeReady.remove(idx);
                try { onClosed.call(idx, nativeId); } catch (Throwable ignored) {}
            }

            @Override public void onAdLoaded(String nativeId, int index) {
                nativeReady.add(index);
            }

            @Override public void onAdFailedToLoad(String nativeId, int index) {
                nativeReady.remove(index);
                try { onFailed.call(index, nativeId); } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * With an index it trusts the shared set; without one it asks the loader.
     */
    boolean canAttempt(Integer requestedIndexOrNull) {
        if (requestedIndexOrNull != null) return nativeReady.contains(requestedIndexOrNull);
        return loader.hasAnyAdLoaded();
    }

    /**
     * A given index leaves nativeReady only if the loader reports it shown; with no index the
     * loader picks the first loaded ad in list order, and nativeReady is updated only by the
     * onAdDisplayed callback. Any throw returns false.
     */
    boolean show(Integer requestedIndexOrNull) {
        try {
            if (requestedIndexOrNull != null) {
                if (!nativeReady.contains(requestedIndexOrNull)) return false;
                boolean shown = loader.showByIndex(requestedIndexOrNull);
                if (shown) nativeReady.remove(requestedIndexOrNull);
                return shown;
            } else {
                if (!loader.hasAnyAdLoaded()) return false;
                return loader.showFirstAvailableAdInOrder(adIds.nativeInterstitials);
            }
        } catch (Throwable t) {
            return false;
        }
    }

    boolean hasAnyLoaded() {
        return loader.hasAnyAdLoaded();
    }

    // Debug APIs
    boolean debugShow(Integer expectedIndex, Activity actOrNull) {
        // Prefers the expected index if the loader has it, else the first loaded index in list
        // order; shows on the given activity and leaves nativeReady unchanged.
        try {
            if (expectedIndex != null && loader.hasLoadedIndex(expectedIndex)) {
                return loader.showByIndexOnActivity(expectedIndex, actOrNull);
            }
            if (loader.hasAnyAdLoaded()) {
                for (int i = 0; i < adIds.nativeInterstitials.size(); i++) {
                    if (loader.hasLoadedIndex(i)) return loader.showByIndexOnActivity(i, actOrNull);
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    boolean debugIsLoaded(Integer expectedIndex) {
        // Either the loader or the shared set saying loaded is enough.
        if (expectedIndex != null) return loader.hasLoadedIndex(expectedIndex) || nativeReady.contains(expectedIndex);
        return loader.hasAnyAdLoaded();
    }

    void loadIfNeeded(Integer requestedIndexOrNull, long topNativeLoadMinIntervalMs, long loadNativeIndexMinIntervalMs) {
        // Deferral blocks both the single-index and the batch path.
        if (shouldDeferLoads.get()) return;

        if (requestedIndexOrNull != null) {
            loadNativeIndexIfNeeded(requestedIndexOrNull, loadNativeIndexMinIntervalMs);
            return;
        }

        long now = System.currentTimeMillis();
        // Example: interval 60000, last batch at 10000, call at 50000 gives 40000 < 60000, so it
        // returns.
        if (now - lastTopNativeMs < topNativeLoadMinIntervalMs) return;
        if (adIds.nativeInterstitials.isEmpty()) return;

        try {
            loader.loadAds(adIds.nativeInterstitials);
            // The time is stored only after loadAds returns, so a throwing batch can be retried at
            // once.
            lastTopNativeMs = now;
        } catch (Throwable ignored) {}
    }

    private void loadNativeIndexIfNeeded(int index, long minIntervalMs) {
        if (index < 0 || index >= adIds.nativeInterstitials.size()) return;

        long now = System.currentTimeMillis();
        long last = lastLoadNative.getOrDefault(index, 0L);
        if (now - last < minIntervalMs) return;

        String unitId = adIds.nativeInterstitials.get(index);
        if (unitId == null || unitId.isEmpty()) return;

        // The time is recorded before the load call, so even a throwing load is throttled.
        lastLoadNative.put(index, now);

        try {
            loader.loadAdByIndex(index, unitId);
        } catch (Throwable ignored) {}
    }

    void destroy() {
        // The listener is detached before the ads are destroyed, then the shared set is cleared,
        // which also empties it for any other holder.
        try { loader.setAdDisplayListener(null); } catch (Throwable ignored) {}
        try { loader.destroyAllAds(); } catch (Throwable ignored) {}
        nativeReady.clear();
        lastLoadNative.clear();
    }
}
