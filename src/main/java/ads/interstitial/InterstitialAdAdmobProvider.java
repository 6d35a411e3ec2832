/*
 * Keeps at most one ready interstitial per slot index of adIds.standardInterstitials, loads each
 * slot with InterstitialAd.load, and shows one when asked. The parent manager supplies the enable
 * switch, the load-deferral check, the shown/closed/failed hooks and the revenue hook. Three
 * concurrent collections are keyed by slot index: inflight blocks a second request while one is
 * pending, lastLoad throttles requests by a minimum interval, and ads holds the ready ads. An ad
 * leaves ads the moment it displays, and a dismissal or a failed show reloads that slot with no
 * interval. The debug methods skip the enable switch and the automatic reload.
 */
package ads.interstitial;

import ads.AdIds;
import ads.model.InterstitialType;
import ads.utils.ActivityChecks;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Proveedor dedicado a AdMob para InterstitialAdManager. */
final class InterstitialAdAdmobProvider {

    /**
     * Receives the network label, the currency code and the value in whole currency units, that
     * is, micros divided by one million.
     */
    interface RevenueReporter { void report(String network, String currency, double value); }
    /**
     * get is called on every check, so the parent's current state is read at call time.
     */
    interface BoolSupplier { boolean get(); }
    /**
     * Receives the interstitial type, which every call in this class passes as STANDARD, and the
     * slot index.
     */
    interface Callback2 { void call(InterstitialType type, Integer idx); }

    // ===== Estado AdMob =====
    private final Map<Integer, InterstitialAd> ads = new ConcurrentHashMap<>();
    /**
     * Holds the time each slot's last request started. It is set before the request runs, so
     * failed requests also count toward the throttle.
     */
    private final Map<Integer, Long> lastLoad = new ConcurrentHashMap<>();
    /**
     * Marks slots with a pending request. A false return from add is what rejects a duplicate
     * request.
     */
    private final Set<Integer> inflight = ConcurrentHashMap.newKeySet();

    // Dependencias del manager padre
    private final Activity activity;
    private final AdIds adIds;
    private final BoolSupplier enabled;
    private final BoolSupplier shouldDeferLoads;
    private final Callback2 onShown;
    private final Callback2 onClosed;
    private final Callback2 onFailed;
    private final RevenueReporter revenue;

    InterstitialAdAdmobProvider(Activity activity,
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

    // ===== API =====

    boolean canAttempt(Integer hintId) {
        if (!enabled.get()) return false;
        // With a hint, only that slot counts and there is no fallback. show, in contrast, falls
        // back to any ready slot.
        if (hintId != null) return ads.get(hintId) != null;
        for (InterstitialAd it : new ArrayList<>(ads.values())) if (it != null) return true;
        return false;
    }

    boolean show(Integer hintId) {
        if (!enabled.get() || ads.isEmpty()) return false;

        Map.Entry<Integer, InterstitialAd> chosen = null;
        InterstitialAd it;
        if (hintId != null && (it = ads.get(hintId)) != null) {
            chosen = new AbstractMap.SimpleEntry<>(hintId, it);
        }
        // The fallback takes whichever ready entry the map yields first, which is not necessarily
        // the lowest index. For example, with hint 2 empty and slots 0 and 3 ready, either one may
        // be chosen.
        if (chosen == null) {
            for (Map.Entry<Integer, InterstitialAd> e : new ArrayList<>(ads.entrySet())) {
                if (e.getValue() != null) { chosen = e; break; }
            }
        }
        if (chosen == null) return false;

        final int key = chosen.getKey();
        final InterstitialAd ad = chosen.getValue();

        try{
            // The callback is set before show so that display, dismissal and failure all report
            // this slot. Removing the ad on display makes canAttempt false while it is on screen
            // and keeps the same object from being shown twice.
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override public void onAdShowedFullScreenContent() {
                    ads.remove(key);
                    try{ onShown.call(InterstitialType.STANDARD, key);}catch(Throwable ignored){}
                }
                @Override public void onAdDismissedFullScreenContent() {
                    ads.remove(key);
                    try{ onClosed.call(InterstitialType.STANDARD, key);}catch(Throwable ignored){}
                    // The reload runs only if the slot still exists after trimToSize has shortened
                    // the list. An interval of 0 bypasses the throttle.
                    if (key < adIds.standardInterstitials.size()) loadOneIfNeeded(key, 0L);
                }
                @Override public void onAdFailedToShowFullScreenContent(AdError adError) {
                    ads.remove(key);
                    try{ onFailed.call(InterstitialType.STANDARD, key);}catch(Throwable ignored){}
                    if (key < adIds.standardInterstitials.size()) loadOneIfNeeded(key, 0L);
                }
            });
        } catch(Throwable ignored){}

        try {
            // A dead activity returns false without removing the ad, so the ad stays ready for a
            // later call.
            if (!ActivityChecks.isAlive(activity)) return false;
            ad.show(activity);
            return true;
        } catch(Throwable e){
            ads.remove(key);
            try{ onFailed.call(InterstitialType.STANDARD, key);}catch(Throwable ignored){}
            if (key < adIds.standardInterstitials.size()) loadOneIfNeeded(key, 0L);
            return false;
        }
    }

    boolean hasAnyLoaded() {
        for (InterstitialAd it : new ArrayList<>(ads.values())) if (it != null) return true;
        return false;
    }

    /**
     * A null idx loads every configured slot, each through loadOneIfNeeded's own checks. Deferral
     * gates only this entry point; the reloads after a show call loadOneIfNeeded directly.
     */
    void loadIfNeeded(Integer idx, long minIntervalMs) {
        if (!enabled.get()) return;
        if (!ActivityChecks.isAlive(activity)) return;
        if (shouldDeferLoads.get()) return;

        if (idx == null) {
            for (int i = 0; i < adIds.standardInterstitials.size(); i++) {
                loadOneIfNeeded(i, minIntervalMs);
            }
        } else {
            loadOneIfNeeded(idx, minIntervalMs);
        }
    }

    /**
     * Drops all state for indices at or above size. For example, size 2 removes keys 2, 3 and up,
     * so stale slots are neither shown nor left marked in flight.
     */
    void trimToSize(int size) {
        try { ads.keySet().removeIf(k -> k >= size); } catch (Throwable ignored){}
        try { lastLoad.keySet().removeIf(k -> k >= size); } catch (Throwable ignored){}
        try { inflight.removeIf(k -> k >= size); } catch (Throwable ignored){}
    }

    /**
     * A request still in flight can complete afterwards and put an ad back if the provider is
     * enabled and the activity is alive.
     */
    void destroy() {
        ads.clear();
        inflight.clear();
        lastLoad.clear();
    }

    // ===== Debug =====
    boolean debugCanAttempt(Integer idx) {
        // Same lookup as canAttempt but ignores the enable switch.
        if (idx != null) return ads.get(idx) != null;
        for (InterstitialAd it : new ArrayList<>(ads.values())) if (it != null) return true;
        return false;
    }
    void debugLoad(Integer idx) {
        // Ignores the enable switch, deferral and the interval throttle.
        if (!ActivityChecks.isAlive(activity)) return;
        if (idx != null) debugLoadOne(idx);
        else for (int i = 0; i < adIds.standardInterstitials.size(); i++) debugLoadOne(i);
    }
    boolean debugShow(Integer idx) {
        if (ads.isEmpty()) return false;

        Map.Entry<Integer, InterstitialAd> entry = null;
        // With an idx given there is no fallback to other slots. The callbacks below remove the ad
        // and notify but never reload.
        if (idx == null) {
            for (Map.Entry<Integer, InterstitialAd> e : new ArrayList<>(ads.entrySet())) {
                if (e.getValue() != null) { entry = e; break; }
            }
        } else {
            InterstitialAd it = ads.get(idx);
            if (it == null) return false;
            entry = new AbstractMap.SimpleEntry<>(idx, it);
        }
        if (entry == null) return false;

        final int key = entry.getKey();
        final InterstitialAd ad = entry.getValue();

        try {
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override public void onAdShowedFullScreenContent() {
                    ads.remove(key);
                    try{ onShown.call(InterstitialType.STANDARD, key);}catch(Throwable ignored){}
                }
                @Override public void onAdDismissedFullScreenContent() {
                    ads.remove(key);
                    try{ onClosed.call(InterstitialType.STANDARD, key);}catch(Throwable ignored){}
                }
                @Override public void onAdFailedToShowFullScreenContent(AdError adError) {
                    ads.remove(key);
                    try{ onFailed.call(InterstitialType.STANDARD, key);}catch(Throwable ignored){}
                }
            });
        } catch (Throwable ignored){}

        try {
            if (!ActivityChecks.isAlive(activity)) return false;
            ad.show(activity);
            return true;
        } catch (Throwable e) {
            // Unlike show, a throw here leaves the ad in ads.
            return false;
        }
    }

    // ===== Internos =====

    private void loadOneIfNeeded(int index, long minIntervalMs) {
        if (!enabled.get()) return;
        if (!ActivityChecks.isAlive(activity)) return;
        if (index < 0 || index >= adIds.standardInterstitials.size()) return;

        String id = adIds.standardInterstitials.get(index);
        if (id == null || id.isEmpty()) return;
        if (ads.get(index) != null) return;

        // Throttle example: minIntervalMs 30000, last request at 100000, now 120000. The gap of
        // 20000 is under 30000, so the call returns. A slot never requested defaults to 0 and
        // passes.
        long now = System.currentTimeMillis();
        long last = lastLoad.getOrDefault(index, 0L);
        if (now - last < minIntervalMs) return;
        // The slot is marked in flight only after the throttle check, so a throttled call never
        // marks it.
        if (!inflight.add(index)) return;

        lastLoad.put(index, now);

        try {
            InterstitialAd.load(activity, id, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override public void onAdLoaded(InterstitialAd ad) {
                    inflight.remove(index);
                    // If the provider was disabled or the activity died during the load, the ad is
                    // discarded. inflight is already cleared, so a later call can request again.
                    if (!enabled.get() || !ActivityChecks.isAlive(activity)) return;
                    ads.put(index, ad);
                    try {
                        ad.setOnPaidEventListener(v -> {
                            // For example, 1500 micros is reported as 0.0015.
                            try { revenue.report("AdMob", v.getCurrencyCode(), v.getValueMicros() / 1_000_000.0); } catch (Throwable ignored) {}
                        });
                    } catch (Throwable ignored) {}
                }
                @Override public void onAdFailedToLoad(LoadAdError e) {
                    inflight.remove(index);
                    // A failed load notifies onFailed, the same hook a failed show uses, but does
                    // not retry. The next attempt waits for a later loadIfNeeded or show.
                    ads.remove(index);
                    try{ onFailed.call(InterstitialType.STANDARD, index);}catch(Throwable ignored){}
                }
            });
        } catch (Throwable e){
            // A synchronous throw clears inflight so the slot is not stuck. lastLoad stays set, so
            // the throttle still applies.
            inflight.remove(index);
            ads.remove(index);
        }
    }

    /**
     * Checks neither the enable switch nor the activity, attaches no revenue listener, and never
     * calls onFailed.
     */
    private void debugLoadOne(int index) {
        if (index < 0 || index >= adIds.standardInterstitials.size()) return;
        String id = adIds.standardInterstitials.get(index);
        if (id == null || id.isEmpty()) return;
        if (ads.get(index) != null) return;
        if (inflight.contains(index)) return;
        if (!inflight.add(index)) return;

        lastLoad.put(index, System.currentTimeMillis());
        try {
            InterstitialAd.load(activity, id, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override public void onAdLoaded(InterstitialAd ad) {
                    inflight.remove(index);
                    ads.put(index, ad);
                }
                @Override public void onAdFailedToLoad(LoadAdError e) {
                    inflight.remove(index);
                    ads.remove(index);
                }
            });
        } catch (Throwable e){
            inflight.remove(index);
        }
    }
}
