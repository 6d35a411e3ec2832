/*
 * Adapts a fullscreen native-ad loader to the rewarded provider contract. Each request first
 * checks the enabled flag and a live activity, then goes to the loader with the native ad unit
 * list from AdIds. The display listener is registered once in the constructor. It relays
 * displayed, closed and loaded events to the caller's callbacks, swallowing anything they throw,
 * and records a success analytics event on display. The debug pair checks or shows on a
 * caller-supplied host activity and skips the enabled check.
 */
package ads.rewarded;

import ads.AdIds;
import ads.model.RewardedType;
import ads.utils.ActivityChecks;

import android.app.Activity;
import android.util.Log;

import com.gameanalytics.sdk.GameAnalytics;
import com.singular.sdk.Singular;

import java.util.List;

final class NativeRewardedProvider implements RewardedProvider {

    interface CallbackShown { void onShown(); }
    interface CallbackClosed { void onClosed(); }
    interface CallbackReady { void onReady(); }

    private final Activity activity;
    private final AdIds adIds;
    /**
     * Volatile so a change made through setEnabled is seen by readers on other threads, since
     * every gate reads this flag.
     */
    private volatile boolean enabled;
    private final CallbackShown onShown;
    private final CallbackClosed onClosed;
    private final CallbackReady onReady;

    private final FullscreenRewardedNativeLoader nativeLoader;

    NativeRewardedProvider(
            Activity activity,
            AdIds adIds,
            boolean enabled,
            CallbackShown onShown,
            CallbackClosed onClosed,
            RewardedPaidReporter paidReporter,
            CallbackReady onReady
    ) {
        this.activity = activity;
        this.adIds = adIds;
        this.enabled = enabled;
        this.onShown = onShown;
        this.onClosed = onClosed;
        this.onReady = onReady;

        // The listener is attached right after construction, so events from any later load or show
        // reach the callbacks below.
        this.nativeLoader = new FullscreenRewardedNativeLoader(activity, paidReporter);
        this.nativeLoader.setAdDisplayListener(new FullscreenRewardedNativeLoader.AdDisplayListener() {
            @Override public void onAdDisplayed(String id) {
                // A throwing callback is swallowed here so the analytics event on the next line
                // still fires.
                try { onShown.onShown(); } catch (Throwable ignored) {}
                sendAnalytics("RewardedShowSuccefuly", "Native");
            }

            @Override public void onAdClosed(String id) {
                try { onClosed.onClosed(); } catch (Throwable ignored) {}
            }

            @Override public void onAdLoaded(String id, int index) {
                // onReady is optional; a null callback is simply skipped on each load.
                try { if (onReady != null) onReady.onReady(); } catch (Throwable ignored) {}
            }
        });
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Same readiness test as canAttempt but without the enabled and activity gate, so debug tools
     * can inspect a disabled provider.
     */
    boolean debugCanAttempt(Integer index) {
        if (index != null) return nativeLoader.hasLoadedIndex(index);
        return nativeLoader.hasAnyAdLoaded();
    }

    /**
     * The requested index is used only if that slot is loaded; otherwise it falls back to the
     * first loaded ad in the order of the native id list. For example, index 2 unloaded with slot
     * 0 loaded shows slot 0. The method returns false for a dead host, when nothing is loaded, or
     * when the loader throws.
     */
    boolean debugShow(Integer index, Activity host) {
        if (!ActivityChecks.isAlive(host)) return false;
        try {
            if (index != null && nativeLoader.hasLoadedIndex(index)) {
                return nativeLoader.showByIndexOnActivity(index, host);
            }
            if (nativeLoader.hasAnyAdLoaded()) {
                return nativeLoader.showFirstAvailableOnActivity(adIds.nativeRewarded, host);
            }
        } catch (Throwable ignored) {}
        return false;
    }

    @Override public RewardedType type() { return RewardedType.NATIVE; }

    @Override public boolean isEnabled() { return enabled; }

    /**
     * A null index means any slot, so the answer comes from whether any ad is loaded.
     */
    @Override public boolean canAttempt(Integer index) {
        if (!enabled || !ActivityChecks.isAlive(activity)) return false;
        if (index != null) return nativeLoader.hasLoadedIndex(index);
        return nativeLoader.hasAnyAdLoaded();
    }

    @Override public boolean hasAnyReady() {
        return canAttempt(null);
    }

    @Override public boolean show(Integer index, long showToken) {
        if (!enabled || !ActivityChecks.isAlive(activity)) return false;

        // With an index only that slot is tried; without one the loader walks the native id list
        // in order.
        if (index != null) return nativeLoader.showByIndex(index);
        return nativeLoader.showFirstAvailableAdInOrder(adIds.nativeRewarded);
    }

    @Override public void loadIfNeeded(Integer index) {
        if (!enabled || !ActivityChecks.isAlive(activity)) return;

        if (index != null) {
            int i = index;
            // An index outside the id list is ignored without loading. With two ids, index 3 or -1
            // loads nothing.
            if (i >= 0 && i < adIds.nativeRewarded.size()) {
                nativeLoader.loadAdByIndex(i, adIds.nativeRewarded.get(i));
            }
        } else {
            nativeLoader.loadAds(adIds.nativeRewarded);
        }
    }

    @Override public void loadAllIfNeeded(List<String> adUnitIds) {
        if (!enabled || !ActivityChecks.isAlive(activity)) return;

        // A null list falls back to the native ids from AdIds.
        List<String> ids = (adUnitIds == null) ? adIds.nativeRewarded : adUnitIds;
        nativeLoader.loadAds(ids);
    }

    @Override public void destroy() {
        nativeLoader.destroyAll();
    }

    /**
     * The event name is joined to the network with an underscore, so "RewardedShowSuccefuly" with
     * "Native" becomes "RewardedShowSuccefuly_Native". A null or empty network keeps the bare
     * name. Each SDK call has its own try so a failure in one still lets the other send.
     */
    private void sendAnalytics(String eventName, String adNetwork) {
        String fullEventName = eventName;
        if (adNetwork != null && !adNetwork.isEmpty()) fullEventName = eventName + "_" + adNetwork;

        try { GameAnalytics.addDesignEvent(fullEventName); }
        catch (Throwable t) { Log.w("AdManagerAnalytics", "GA event error: " + t); }

        try { Singular.event(fullEventName); }
        catch (Throwable t) { Log.w("AdManagerAnalytics", "Singular event error: " + t); }

        Log.e("AdManagerAnalytics", "Rewarded: " + fullEventName);
    }
}
