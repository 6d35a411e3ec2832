package ads.interstitial;

import ads.AdIds;

import android.app.Activity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * InterstitialAdNativeProvider
 *
 * Purpose
 * - Thin provider around InterstitialAdNativeLoader.
 * - Encapsulates cache states and emits callbacks.
 *
 * Responsibilities
 * - Load/prime native ads by index or top list (interval protected).
 * - Provide show(index) and canAttempt(index).
 * - Bridge loader callbacks → ready set and external listeners.
 * - Offer debugging shims (isLoaded, debugShow).
 */
final class InterstitialAdNativeProvider {

    interface NativeCbShown  { void call(Integer idx, String unitId); }
    interface NativeCbFailed { void call(Integer idx, String unitId); }
    interface NativeCbClosed { void call(Integer idx, String unitId); }

    // tiny functional helpers
    interface BoolSupplier { boolean get(); }
    /**
     * This is a separate interface from the loader's RevenueReporter; the constructor adapts one
     * to the other.
     */
    interface RevenueReporter { void report(String adNetwork, String currencyCode, double value); }

    // wiring
    private final Activity activity;
    private final AdIds adIds;
    private final InterstitialAdNativeLoader loader;

    // external cache + guards
    private final Set<Integer> nativeReady;
    /**
     * While this returns true, loadIfNeeded does nothing.
     */
    private final BoolSupplier shouldDeferLoads;

    // external callbacks
    private final NativeCbShown  onShown;
    private final NativeCbFailed onFailed;
    private final NativeCbClosed onClosed;

    // loader throttles
    private final ConcurrentHashMap<Integer, Long> lastLoadNative = new ConcurrentHashMap<>();
    /**
     * Stamped only after loadAds returns normally, so a top-level load that throws can be retried
     * without waiting.
     */
    private volatile long lastTopNativeMs = 0L;

    InterstitialAdNativeProvider(
            Activity activity,
            AdIds adIds,
            Set<Integer> nativeReady,
            BoolSupplier shouldDeferLoads,
            NativeCbShown onShown,
            NativeCbClosed onClosed,
            NativeCbFailed onFailed,
            RevenueReporter reporter
    ) {
        this.activity = activity;
        this.adIds = adIds;
        // The set belongs to the caller and is changed here from loader callbacks; destroy clears
        // it.
        this.nativeReady = nativeReady;
        this.shouldDeferLoads = shouldDeferLoads;
        this.onShown = onShown;
        this.onClosed = onClosed;
        this.onFailed = onFailed;

        // Anything the reporter throws, including the NPE from a null reporter, is swallowed so
        // reporting never interrupts a show.
        this.loader = new InterstitialAdNativeLoader(activity, (network, currency, value) -> {
            try { reporter.report(network, currency, value); } catch (Throwable ignore) {}
        });
        this.loader.setAdDisplayListener(new InterstitialAdNativeLoader.AdDisplayListener() {
            @Override public void onAdDisplayed(String unitId) {
                // The loader reports only the unit id, so the index comes from its unit→index map.
                // An unknown unit yields null, which is passed on as is.
                Integer idx = loader.resolveIndexForUnitId(unitId);
                if (idx != null) nativeReady.remove(idx);
                try { InterstitialAdNativeProvider.this.onShown.call(idx, unitId); } catch (Throwable ignore) {}
            }

            @Override public void onAdClosed(String unitId) {
                Integer idx = loader.resolveIndexForUnitId(unitId);
                if (idx != null) nativeReady.remove(idx);
                try { InterstitialAdNativeProvider.this.onClosed.call(idx, unitId); } catch (Throwable ignore) {}
            }

            // Not forwarded externally; only the ready set changes.
            @Override public void onAdLoaded(String unitId, int index) {
                // track which concrete indices are loaded
                nativeReady.add(index);
            }

            @Override public void onAdFailedToLoad(String unitId, int index) {
                nativeReady.remove(index);
                try { InterstitialAdNativeProvider.this.onFailed.call(index, unitId); } catch (Throwable ignore) {}
            }
        });
    }

    // ------------------------------------------------------------------------
    // Show-path / availability
    // ------------------------------------------------------------------------

    /** Can we attempt a show right now for this index? */
    boolean canAttempt(Integer index) {
        // A given index is judged by the ready set. A null index falls back to the loader's own
        // state.
        if (index != null) return nativeReady.contains(index);
        // top-level path: rely on loader having at least one loaded
        return loader.hasAnyAdLoaded();
    }

    /** Try to show. If index==null, show according to top-level preference order */
    boolean show(Integer index) {
        try {
            if (index != null) {
                if (!nativeReady.contains(index)) return false;
                boolean ok = loader.showByIndex(index);
                // Also removed in onAdDisplayed; removing twice has no further effect.
                if (ok) nativeReady.remove(index);
                return ok;
            } else {
                if (!loader.hasAnyAdLoaded()) return false;
                // Uses the configured unit order, then falls back to the lowest loaded index.
                return loader.showFirstAvailableAdInOrder(adIds.nativeInterstitials);
            }
        } catch (Throwable ignore) { return false; }
    }

    /** True if loader has at least one native ad prepared. */
    boolean hasAnyLoaded() { return loader.hasAnyAdLoaded(); }

    // ------------------------------------------------------------------------
    // Load
    // ------------------------------------------------------------------------

    /**
     * Preload for the current home index (if provided) or perform a top-level prefetch.
     * Respects shouldDeferLoads, per-index throttles and global top-level throttle.
     */
    void loadIfNeeded(Integer currentHomeIndex, long globalThrottleMs, long perIndexThrottleMs) {
        if (shouldDeferLoads.get()) return;

        if (currentHomeIndex != null) {
            loadNativeIndexIfNeeded(currentHomeIndex, perIndexThrottleMs);
            return;
        }

        long now = System.currentTimeMillis();
        // Example: with a 60_000 ms throttle and lastTopNativeMs at 100_000, calls before now =
        // 160_000 return early. The initial 0 lets the first call through.
        if (now - lastTopNativeMs < globalThrottleMs) return;
        if (adIds.nativeInterstitials.isEmpty()) return;

        try {
            loader.loadAds(adIds.nativeInterstitials);
            lastTopNativeMs = now;
        } catch (Throwable ignore) {}
    }

    private void loadNativeIndexIfNeeded(int homeIndex, long perIndexThrottleMs) {
        // An out-of-range index is ignored, with no failure callback.
        if (homeIndex < 0 || homeIndex >= adIds.nativeInterstitials.size()) return;

        long now = System.currentTimeMillis();
        long last = lastLoadNative.getOrDefault(homeIndex, 0L);
        if (now - last < perIndexThrottleMs) return;

        String unitId = adIds.nativeInterstitials.get(homeIndex);
        if (unitId == null || unitId.isEmpty()) return;

        // Stamped before the attempt, so a load that throws or is refused by the loader still
        // waits out the per-index throttle.
        lastLoadNative.put(homeIndex, now);
        try { loader.loadAdByIndex(homeIndex, unitId); } catch (Throwable ignore) {}
    }

    // ------------------------------------------------------------------------
    // Lifecycle / cleanup
    // ------------------------------------------------------------------------

    void destroy() {
        // Detached first, so a dialog still open at this point closes without onClosed reaching
        // this provider.
        try { loader.setAdDisplayListener(null); } catch (Throwable ignore) {}
        try { loader.destroyAllAds(); } catch (Throwable ignore) {}
        nativeReady.clear();
        lastLoadNative.clear();
    }

    // ------------------------------------------------------------------------
    // Debug shims
    // ------------------------------------------------------------------------

    /** Quick view: loaded if loader has that index or the cached ready set includes it. */
    boolean debugIsLoaded(Integer home) {
        return (home != null)
                ? (loader.hasLoadedIndex(home) || nativeReady.contains(home))
                : loader.hasAnyAdLoaded();
    }

    /** Present the given index (or the lowest loaded index) on the given activity, ignoring the ready set. */
    boolean debugShow(Integer home, Activity owner) {
        try {
            // Bypasses the ready set and may present on an activity other than the loader's.
            if (home != null && loader.hasLoadedIndex(home)) {
                return loader.showByIndexOnActivity(home, owner);
            }
            if (loader.hasAnyAdLoaded()) {
                // Scans only indices within the configured list size.
                for (int i = 0; i < adIds.nativeInterstitials.size(); i++) {
                    if (loader.hasLoadedIndex(i)) return loader.showByIndexOnActivity(i, owner);
                }
            }
        } catch (Throwable ignore) {}
        return false;
    }
}
