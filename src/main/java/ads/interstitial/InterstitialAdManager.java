/*
 * Public entry point for interstitial ads that forwards every operation to an
 * InterstitialAdOrchestrator built in the constructor and keeps no state of its own. Alongside it
 * are the types callers use to describe the show pattern: InterstitialStep pairs an ad type with
 * an optional position, and CursorMode is handed unchanged to the orchestrator. Debug methods let
 * a caller show or inspect a specific type and position through the same orchestrator.
 */
package ads.interstitial;

import ads.AdIds;
import ads.crosspromo.CrossPromoInterstitialManager;
import ads.interfaces.IAds;
import ads.model.InterstitialType;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class InterstitialAdManager {

    public enum CursorMode {
        RESTART_EACH_SHOW,
        ROUND_ROBIN
    }

    /**
     * Immutable pair read by the orchestrator's pattern; any() and of() are shorthands for the
     * null and fixed-position cases.
     */
    public static final class InterstitialStep {
        public final InterstitialType type;
        public final Integer index; // null => any index of this type

        public InterstitialStep(InterstitialType type, Integer index) {
            this.type = type;
            this.index = index;
        }

        public static InterstitialStep any(InterstitialType type) {
            return new InterstitialStep(type, null);
        }

        public static InterstitialStep of(InterstitialType type, int index) {
            return new InterstitialStep(type, index);
        }

        @Override
        public String toString() {
            // Renders the type followed by ":2" for of(type, 2) or ":*" for any(type).
            return type + (index == null ? ":*" : ":" + index);
        }
    }

    /**
     * Holds all behaviour and state; every public method here is a one-line delegate to it.
     */
    private final InterstitialAdOrchestrator core;

    public InterstitialAdManager(
            Activity activity,
            AdIds adIds,
            IAds adManager,
            boolean isDebug,
            boolean showRealAdsForDebugging
    ) {
        // All five arguments go to the orchestrator unchanged; setup beyond construction happens
        // in init.
        this.core = new InterstitialAdOrchestrator(activity, adIds, adManager, isDebug, showRealAdsForDebugging);
    }

    /* ----------------------- Delegates ----------------------- */

    public void setLoadingOverlayCallbacks(Runnable show, Runnable hide) { core.setLoadingOverlayCallbacks(show, hide); }
    public void setCrossPromo(CrossPromoInterstitialManager cross) { core.setCrossPromo(cross); }
    public void onRemoteConfigUpdated() { core.onRemoteConfigUpdated(); }

    public void setCursorMode(CursorMode mode) {
        core.setCursorMode(mode);
    }

    public void init() { core.init(); }
    public void destroy() { core.destroy(); }

    /**
     * levelPlayChanged is passed through unchanged; what it triggers is decided by the
     * orchestrator.
     */
    public void updateAdIds(AdIds newAdIds, boolean levelPlayChanged) {
        core.updateAdIds(newAdIds, levelPlayChanged);
    }

    public void showInterstitial(boolean respectCooldown) { core.showInterstitial(respectCooldown); }
    public void showInterstitialFromResume(boolean respectCooldown) { core.showInterstitialFromResume(respectCooldown); }
    public void showWithCallbacks(boolean respectCooldown, Runnable onShown, Runnable onDismissed) {
        core.showWithCallbacks(respectCooldown, onShown, onDismissed);
    }

    public boolean isInterstitialAdAvailable() { return core.isInterstitialAdAvailable(); }
    public boolean isShowing() { return core.isShowing(); }

    public void extendCooldown(long extraMs) { core.extendCooldown(extraMs); }
    public void triggerLevelPlayReload() { core.triggerLevelPlayReload(); }

    public List<InterstitialStep> getPatternList() {
        // Wrapping in a new ArrayList gives callers their own list, so changes to it do not reach
        // the list core returned.
        return new ArrayList<>(core.getPatternList());
    }

    /**
     * This activity argument is separate from the one given to the constructor and is forwarded as
     * is.
     */
    public void showDebugSpecific(InterstitialType type, Integer index, Activity activity, Runnable onShown, Runnable onDismissed, Runnable onFailed) {
        core.showDebugSpecific(type, index, activity, onShown, onDismissed, onFailed);
    }

    public boolean debugIsAdLoaded(InterstitialType type, Integer index) {
        return core.debugIsAdLoaded(type, index);
    }

}
