/*
 * Keeps at most one ready AdMob interstitial per slot index, where a slot is a position in
 * adIds.standardInterstitials. loadIfNeeded starts loads behind several gates: enabled, a live
 * activity, the deferral flag, a per-slot minimum interval and a per-slot in-flight marker.
 * Results hop to the UI thread before landing in loadedAds. show takes the requested slot, or else
 * the first non-null entry in map iteration order, and attaches an event callback that drops the
 * ad, forwards the outcome to onShown/onClosed/onFailed and reloads the slot at once after a
 * dismissal or failure. The debug methods skip most gates and never reload; trimToSize and destroy
 * discard state.
 */
package ads.interstitial;

import ads.AdIds;
import ads.model.InterstitialType;
import ads.utils.ActivityChecks;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AdMob interstitial provider a slot-alapú AdIds konfigurációval.
 * - Betöltés slotonként, minimális időközzel.
 * - Megjelenítéskor a kért (vagy az első betöltött) slottal próbál.
 * - A betöltési callbackek a UI-szálon futnak.
 */
final class AdmobInterstitialProvider {
    /**
     * Shared by the shown, closed and failed outcomes; this class always passes STANDARD with the
     * slot the ad came from.
     */
    interface Callback2 {
        void call(InterstitialType type, Integer slotIndex);
    }

    /**
     * Read on every call, so a flag change takes effect at once without rebuilding the provider.
     */
    interface BoolSupplier {
        boolean get();
    }

    /**
     * Receives a source label, an ISO currency code and an amount already converted from micros to
     * whole currency units.
     */
    interface RevenueReporter {
        void report(String source, String currency, double amount);
    }

    private final Activity activity;
    private final AdIds adIds;
    /**
     * Gates canAttempt, show and every non-debug load, and also discards ads that finish loading
     * after it turns false.
     */
    private final BoolSupplier enabled;
    /**
     * Checked only on entry to loadIfNeeded; the reloads after a dismissal or a show failure call
     * loadOneIfNeeded directly, so they do not consult it.
     */
    private final BoolSupplier shouldDeferLoads; // ha igaz, a betöltést elhalasztjuk

    private final Callback2 onShown;
    private final Callback2 onClosed;
    private final Callback2 onFailed;

    private final RevenueReporter revenue;

    /**
     * Slot index to a ready ad; the entry is removed when the ad reports shown, dismissed or
     * failed, and when a load fails.
     */
    private final Map<Integer, InterstitialAd> loadedAds = new ConcurrentHashMap<>();
    /**
     * Slots with a load in progress; Set.add returning false is how a second concurrent load for
     * the same slot is refused.
     */
    private final Set<Integer> inflight = ConcurrentHashMap.newKeySet();
    /**
     * Wall-clock milliseconds at which the last load for each slot was started, not finished; the
     * minimum-interval check uses it.
     */
    private final Map<Integer, Long> lastLoad = new ConcurrentHashMap<>();

    AdmobInterstitialProvider(Activity activity, AdIds adIds,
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

    // ------------------------------------------------------------
    // Állapot
    // ------------------------------------------------------------
    boolean canAttempt(Integer slotIndex) {
        if (!enabled.get()) return false;
        if (slotIndex != null) return loadedAds.get(slotIndex) != null;
        // Iterates a snapshot copy so concurrent puts or removes from load callbacks cannot
        // disturb the loop.
        for (Object v : new java.util.ArrayList<Object>(loadedAds.values())) if (v != null) return true;
        return false;
    }

    // ------------------------------------------------------------
    // Megjelenítés
    // ------------------------------------------------------------
    boolean show(Integer requestedIndex) {
        if (!enabled.get() || loadedAds.isEmpty()) return false;

        Map.Entry<Integer, InterstitialAd> pick = null;
        // The requested slot is preferred, but if it has nothing loaded the code falls back to any
        // loaded slot, so asking for slot 2 may show slot 0.
        if (requestedIndex != null) {
            InterstitialAd chosen = loadedAds.get(requestedIndex);
            if (chosen != null) {
                pick = new AbstractMap.SimpleEntry<Integer, InterstitialAd>(requestedIndex, chosen);
            }
        }
        if (pick == null) {
            for (final Map.Entry<Integer, InterstitialAd> entry : new java.util.ArrayList<java.util.Map.Entry<Integer, InterstitialAd>>(loadedAds.entrySet())) {
                if (entry.getValue() != null) { pick = entry; break; }
            }
        }
        if (pick == null) return false;

        // Copied into final locals so the event callback below can refer to the picked slot and
        // ad.
        final int slotIndex = pick.getKey();
        final InterstitialAd ad = pick.getValue();

        // Installed before show, so the showed, dismissed and failed events of this particular ad
        // reach this provider.
        ad.setAdEventCallback(new com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // Removing the ad on show keeps canAttempt and show from offering it again while
                // it is on screen.
                loadedAds.remove(Integer.valueOf(slotIndex));
                try { onShown.call(InterstitialType.STANDARD, slotIndex); } catch (Throwable ignore) {}
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                loadedAds.remove(Integer.valueOf(slotIndex));
                try { onClosed.call(InterstitialType.STANDARD, slotIndex); } catch (Throwable ignore) {}
                // Reloads only slots still inside the configured list; an interval of 0 lets the
                // reload start right away unless a load is already in flight.
                if (slotIndex < adIds.standardInterstitials.size()) {
                    loadOneIfNeeded(slotIndex, 0L);
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(FullScreenContentError error) {
                loadedAds.remove(Integer.valueOf(slotIndex));
                try { onFailed.call(InterstitialType.STANDARD, slotIndex); } catch (Throwable ignore) {}
                if (slotIndex < adIds.standardInterstitials.size()) {
                    loadOneIfNeeded(slotIndex, 0L);
                }
            }

            @Override
            public void onAdImpression() { /* no-op */ }

            @Override
            public void onAdClicked() { /* no-op */ }

            @Override
            public void onAdPaid(AdValue adValue) {
                try {
                    // For example, 1_500_000 micros gives 1.5; zero or negative values are not
                    // reported.
                    double value = adValue.getValueMicros() / 1_000_000.0;
                    String currency = adValue.getCurrencyCode();
                    if (value > 0) revenue.report("AdMob", currency, value);
                } catch (Throwable ignore) { }
            }
        });

        try {
            // When the activity is gone the ad stays in loadedAds with its callback attached, so a
            // later show can still use it.
            if (!ActivityChecks.isAlive(activity)) {
                return false;
            }
            ad.show(activity);
            return true;
        } catch (Throwable t) {
            // A synchronous throw from show gets the same handling as an asynchronous failure:
            // drop the ad, notify, and reload the slot.
            loadedAds.remove(Integer.valueOf(slotIndex));
            try { onFailed.call(InterstitialType.STANDARD, slotIndex); } catch (Throwable ignore) {}
            if (slotIndex < adIds.standardInterstitials.size()) {
                loadOneIfNeeded(slotIndex, 0L);
            }
            return false;
        }
    }

    /**
     * Same test as canAttempt(null) but without the enabled gate.
     */
    boolean hasAnyLoaded() {
        for (Object v : new java.util.ArrayList<Object>(loadedAds.values())) if (v != null) return true;
        return false;
    }

    // ------------------------------------------------------------
    // Opportunista betöltés
    // ------------------------------------------------------------
    void loadIfNeeded(Integer slotIndex, long minIntervalMs) {
        if (!enabled.get()) return;
        if (!ActivityChecks.isAlive(activity)) return;
        if (shouldDeferLoads.get()) return;

        // With a null slot, every configured slot is tried, and each one passes its own gates on
        // its own.
        if (slotIndex == null) {
            for (int i = 0; i < adIds.standardInterstitials.size(); i++) {
                loadOneIfNeeded(i, minIntervalMs);
            }
        } else {
            loadOneIfNeeded(slotIndex, minIntervalMs);
        }
    }

    private void loadOneIfNeeded(final int slotIndex, long minIntervalMs) {
        if (!enabled.get()) return;
        // Out-of-range indices are ignored, which also covers slots left over after the list
        // shrinks.
        if (slotIndex < 0 || slotIndex >= adIds.standardInterstitials.size()) return;

        String id = adIds.standardInterstitials.get(slotIndex);
        if (id == null || id.isEmpty()) return;

        // An already loaded slot is not loaded again, so each slot holds at most one ad.
        if (loadedAds.get(Integer.valueOf(slotIndex)) != null) return;

        long now = System.currentTimeMillis();
        // A slot never loaded counts as last loaded at 0, so any realistic interval passes.
        // Example: interval 30000, last load at 100000, now 120000 gives 20000 < 30000, so the
        // load is skipped.
        long last = lastLoad.get(Integer.valueOf(slotIndex)) == null ? 0L : lastLoad.get(Integer.valueOf(slotIndex)).longValue();
        if (now - last < minIntervalMs) return;
        // The in-flight claim comes after the interval check, so a skipped attempt leaves no
        // marker; the timestamp is written only once the claim succeeds.
        if (!inflight.add(Integer.valueOf(slotIndex))) return;
        lastLoad.put(Integer.valueOf(slotIndex), Long.valueOf(now));

        try {
            InterstitialAd.load(new AdRequest.Builder(id).build(), new AdLoadCallback<InterstitialAd>() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    // Load callbacks are moved to the UI thread, which is where the shown and
                    // dismissed handlers also update loadedAds.
                    activity.runOnUiThread(() -> {
                        // The marker is cleared before the enabled check so that a discarded ad
                        // does not leave the slot blocked for future loads.
                        inflight.remove(Integer.valueOf(slotIndex));
                        if (!enabled.get() || !ActivityChecks.isAlive(activity)) return;
                        loadedAds.put(Integer.valueOf(slotIndex), interstitialAd);
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Load failures call the same onFailed used for show failures, with the same
                    // arguments, so a listener cannot tell them apart from the call alone.
                    activity.runOnUiThread(() -> {
                        inflight.remove(Integer.valueOf(slotIndex));
                        loadedAds.remove(Integer.valueOf(slotIndex));
                        try { onFailed.call(InterstitialType.STANDARD, slotIndex); } catch (Throwable ignore) {}
                    });
                }
            });
        } catch (Throwable t) {
            // If load throws synchronously, only the in-flight marker and any stored ad are
            // cleared; lastLoad stays set, so the minimum interval still applies to the retry.
            inflight.remove(Integer.valueOf(slotIndex));
            loadedAds.remove(Integer.valueOf(slotIndex));
        }
    }

    // ------------------------------------------------------------
    // Debug segédek
    // ------------------------------------------------------------
    void debugLoad(Integer slotIndex /* nullable */) {
        // Debug loading checks only that the activity is alive; it ignores enabled, the deferral
        // flag and the minimum interval.
        if (!ActivityChecks.isAlive(activity)) return;
        if (slotIndex != null) {
            debugLoadOne(slotIndex);
        } else {
            for (int i = 0; i < adIds.standardInterstitials.size(); i++) {
                debugLoadOne(i);
            }
        }
    }

    /**
     * Like loadOneIfNeeded, but a finished ad is stored even while disabled, and a failure does
     * not call onFailed. It still stamps lastLoad, so a later loadIfNeeded counts its interval
     * from this debug load.
     */
    private void debugLoadOne(final int slotIndex) {
        if (slotIndex < 0 || slotIndex >= adIds.standardInterstitials.size()) return;
        String id = adIds.standardInterstitials.get(slotIndex);
        if (id == null || id.isEmpty()) return;
        if (loadedAds.get(Integer.valueOf(slotIndex)) != null) return;
        if (inflight.contains(Integer.valueOf(slotIndex))) return;
        if (!inflight.add(Integer.valueOf(slotIndex))) return;
        lastLoad.put(Integer.valueOf(slotIndex), Long.valueOf(System.currentTimeMillis()));

        try {
            InterstitialAd.load(new AdRequest.Builder(id).build(), new AdLoadCallback<InterstitialAd>() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    activity.runOnUiThread(() -> {
                        inflight.remove(Integer.valueOf(slotIndex));
                        loadedAds.put(Integer.valueOf(slotIndex), interstitialAd);
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    activity.runOnUiThread(() -> {
                        inflight.remove(Integer.valueOf(slotIndex));
                        loadedAds.remove(Integer.valueOf(slotIndex));
                    });
                }
            });
        } catch (Throwable t) {
            // Only the in-flight marker is cleared here; lastLoad keeps the debug timestamp.
            inflight.remove(Integer.valueOf(slotIndex));
        }
    }

    /**
     * Same as canAttempt without the enabled gate.
     */
    boolean debugCanAttempt(Integer slotIndex) {
        if (slotIndex != null) return loadedAds.get(slotIndex) != null;
        for (Object v : new java.util.ArrayList<Object>(loadedAds.values())) if (v != null) return true;
        return false;
    }

    /**
     * Unlike show, there is no enabled gate, and a requested slot that is not loaded returns false
     * instead of falling back to another slot.
     */
    boolean debugShow(Integer slotIndex) {
        if (loadedAds.isEmpty()) return false;
        Map.Entry<Integer, InterstitialAd> pick = null;
        if (slotIndex == null) {
            for (final Map.Entry<Integer, InterstitialAd> entry : new java.util.ArrayList<java.util.Map.Entry<Integer, InterstitialAd>>(loadedAds.entrySet())) {
                if (entry.getValue() != null) { pick = entry; break; }
            }
        } else {
            InterstitialAd chosen = loadedAds.get(slotIndex);
            if (chosen == null) return false;
            pick = new AbstractMap.SimpleEntry<Integer, InterstitialAd>(slotIndex, chosen);
        }
        if (pick == null) return false;
        final int pickSlot = pick.getKey();
        InterstitialAd ad = pick.getValue();
        try {
            // The debug callback does not reload after a close or failure and does not override
            // onAdPaid, so no revenue is reported. A throw while attaching it is ignored and show
            // is still attempted.
            ad.setAdEventCallback(new InterstitialAdEventCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    loadedAds.remove(Integer.valueOf(pickSlot));
                    try { onShown.call(InterstitialType.STANDARD, pickSlot); } catch (Throwable ignore) {}
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    loadedAds.remove(Integer.valueOf(pickSlot));
                    try { onClosed.call(InterstitialType.STANDARD, pickSlot); } catch (Throwable ignore) {}
                }

                @Override
                public void onAdFailedToShowFullScreenContent(FullScreenContentError adError) {
                    loadedAds.remove(Integer.valueOf(pickSlot));
                    try { onFailed.call(InterstitialType.STANDARD, pickSlot); } catch (Throwable ignore) {}
                }

                @Override
                public void onAdImpression() { }

                @Override
                public void onAdClicked() { }
            });
        } catch (Throwable ignore) {}
        try {
            if (!ActivityChecks.isAlive(activity)) return false;
            ad.show(activity);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // ------------------------------------------------------------
    void trimToSize(int newSize) {
        // Drops every slot index at or above newSize from all three collections; for example,
        // newSize 2 removes slots 2, 3 and up. Each removal is guarded separately so that one
        // failure does not stop the others.
        try { loadedAds.keySet().removeIf(k -> k >= newSize); } catch (Throwable ignore) {}
        try { lastLoad.keySet().removeIf(k -> k >= newSize); } catch (Throwable ignore) {}
        try { inflight.removeIf(k -> k >= newSize); } catch (Throwable ignore) {}
    }

    /**
     * Clears the ready ads, the in-flight markers and the load timestamps.
     */
    void destroy() {
        loadedAds.clear();
        inflight.clear();
        lastLoad.clear();
    }
}
