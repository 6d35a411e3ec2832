/*
 * Presents the native loader as the NATIVE rewarded provider, where a step is an index into
 * adIds.nativeRewarded. Loader events are forwarded to the shown, closed and ready callbacks, and
 * a display also sends an analytics event. Every public action except destroy first checks the
 * enabled flag and that the activity is alive; the debug methods skip the enabled check.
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

final class RewardedAdNativeProvider implements RewardedAdProvider {

    interface CallbackShown  { void onShown(); }
    interface CallbackClosed { void onClosed(); }
    interface CallbackReady  { void onReady();  }

    private static final String TAG = "RwdNative";

    private final Activity activity;
    private final AdIds adIds;
    private final RewardedAdNativeLoader loader;

    /**
     * Volatile so setEnabled can take effect for reads on another thread.
     */
    private volatile boolean enabled;

    private final CallbackShown onShown;
    private final CallbackClosed onClosed;
    private final CallbackReady onReady;

    RewardedAdNativeProvider(Activity activity,
                             AdIds adIds,
                             boolean enabled,
                             CallbackShown onShown,
                             CallbackClosed onClosed,
                             RewardedAdPaidReporter paidReporterOrNull,
                             CallbackReady onReady) {
        this.activity = activity;
        this.adIds = adIds;
        this.enabled = enabled;
        this.onShown = onShown;
        this.onClosed = onClosed;
        this.onReady = onReady;
        this.loader = new RewardedAdNativeLoader(activity, paidReporterOrNull);

        // Each callback runs inside try/catch so a failing callback does not propagate into the
        // loader's show or dismiss code.
        loader.setAdDisplayListener(new RewardedAdNativeLoader.AdDisplayListener() {
            @Override public void onAdDisplayed(String unit) {
                try { onShown.onShown(); } catch (Throwable ignored) {}
                sendAnalytics("RewardedShowSuccefuly", "Native");
            }
            @Override public void onAdClosed(String unit) {
                try { onClosed.onClosed(); } catch (Throwable ignored) {}
            }
            @Override public void onAdLoaded(String unit, int idx) {
                try {
                    if (onReady != null) onReady.onReady();
                } catch (Throwable ignored) {}
            }
        });
    }

    void setEnabled(boolean enabled) { this.enabled = enabled; }

    @Override public RewardedType type() { return RewardedType.NATIVE; }
    @Override public boolean isEnabled() { return enabled; }

    /**
     * A non-null step asks about that exact slot; null accepts any loaded slot.
     */
    @Override
    public boolean canAttempt(Integer step) {
        if (!enabled || !ActivityChecks.isAlive(activity)) return false;
        if (step != null) return loader.hasLoadedIndex(step);
        return loader.hasAnyAdLoaded();
    }

    @Override
    public boolean hasAnyReady() {
        return canAttempt(null);
    }

    @Override
    public boolean show(Integer step, long hintTimeoutMs) {
        if (!enabled || !ActivityChecks.isAlive(activity)) return false;

        // A step shows only that slot; null follows the configured unit order with the loader's
        // fallback to any loaded slot.
        if (step != null) {
            return loader.showByIndex(step);
        } else {
            return loader.showFirstAvailableAdInOrder(adIds.nativeRewarded);
        }
    }

    @Override
    public void loadIfNeeded(Integer step) {
        if (!enabled || !ActivityChecks.isAlive(activity)) return;
        if (step != null) {
            // Out-of-range steps are ignored instead of reaching the loader.
            if (step >= 0 && step < adIds.nativeRewarded.size()) {
                loader.loadAdByIndex(step, adIds.nativeRewarded.get(step));
            }
        } else {
            loader.loadAds(adIds.nativeRewarded);
        }
    }

    @Override
    public void loadAllIfNeeded(List<String> units) {
        if (!enabled || !ActivityChecks.isAlive(activity)) return;
        // Slot indexes are positions in whichever list is passed, so a list other than
        // adIds.nativeRewarded assigns indexes by its own order.
        loader.loadAds(units != null ? units : adIds.nativeRewarded);
    }

    @Override
    public void destroy() { loader.destroyAll(); }

    // ===== Debug visibility =====
    boolean debugCanAttempt(Integer step) {
        // Unlike canAttempt, ignores the enabled flag and activity state.
        return (step != null) ? loader.hasLoadedIndex(step) : loader.hasAnyAdLoaded();
    }
    /**
     * Shows on the given activity; the parameter shadows the provider's own activity field.
     */
    boolean debugShow(Integer step, Activity activity) {
        if (!ActivityChecks.isAlive(activity)) return false;
        try {
            if (step != null && loader.hasLoadedIndex(step)) {
                return loader.showByIndexOnActivity(step, activity);
            }
            if (loader.hasAnyAdLoaded()) {
                return loader.showFirstAvailableOnActivity(adIds.nativeRewarded, activity);
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    private void sendAnalytics(String eventName, String adType) {
        // Appends the ad type with an underscore, e.g. "RewardedShowSuccefuly" and "Native" give
        // "RewardedShowSuccefuly_Native".
        String fullEventName = (adType != null && !adType.isEmpty())
                ? eventName + "_" + adType
                : eventName;

        // Each sink has its own try/catch so a failure in one does not stop the other.
        try { GameAnalytics.addDesignEvent(fullEventName); } catch (Throwable t) { Log.w(TAG, "GA: " + t); }
        try { Singular.event(fullEventName); } catch (Throwable t) { Log.w(TAG, "Singular: " + t); }

        Log.e("AdManagerAnalytics", "Rewarded: " + fullEventName);
    }
}
