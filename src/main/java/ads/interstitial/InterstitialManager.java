/*
 * A thin public facade over InterstitialOrchestrator. The constructor builds the orchestrator, and
 * every other method passes its arguments to it unchanged. getPatternList is the one method that
 * copies the result. The class also defines InterstitialStep, an ad type with an optional index
 * that is the element of a show pattern, and CursorMode.
 */
package ads.interstitial;

import ads.AdIds;
import ads.crosspromo.CrossPromoInterstitialManager;
import ads.interfaces.IAds;
import ads.model.InterstitialType;

import android.app.Activity;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class InterstitialManager {

    /**
     * An immutable pattern entry in which a null index means any index of the type. toString gives
     * forms such as NATIVE:2 or LEVELPLAY:*, which InterstitialPattern.parse reads back into equal
     * steps.
     */
    public static final class InterstitialStep {
        public final InterstitialType type;
        public final Integer index;
        public InterstitialStep(InterstitialType type, Integer index) { this.type = type; this.index = index; }
        public static InterstitialStep any(InterstitialType t) { return new InterstitialStep(t, null); }
        public static InterstitialStep of(InterstitialType t, int idx) { return new InterstitialStep(t, idx); }
        @Override public String toString() { return type + (index == null ? ":*" : (":" + index)); }
    }

    /**
     * Chooses how the orchestrator moves through the pattern. InterstitialConfigDefaults sets
     * RESTART_EACH_SHOW as the default.
     */
    public enum CursorMode { RESTART_EACH_SHOW, ROUND_ROBIN }

    private final InterstitialOrchestrator core;

    public InterstitialManager(Activity activity,
                               AdIds admobIds,
                               IAds adapter,
                               boolean enableLevelPlay,
                               boolean enableStandardAdmob) {
        core = new InterstitialOrchestrator(activity, admobIds, adapter, enableLevelPlay, enableStandardAdmob);
    }

    public void setLoadingOverlayCallbacks(Runnable show, Runnable hide) {
        core.setLoadingOverlayCallbacks(show, hide);
    }
    public void setCrossPromo(CrossPromoInterstitialManager m) { core.setCrossPromo(m); }

    public void onRemoteConfigUpdated() { core.onRemoteConfigUpdated(); }

    /**
     * Returns a new ArrayList, so changes the caller makes do not reach the list the orchestrator
     * returned.
     */
    public List<InterstitialStep> getPatternList() { return new ArrayList<>(core.getPatternList()); }

    public void setCursorMode(CursorMode mode) { core.setCursorMode(mode); }

    public void init() { core.init(); }
    public void updateAdIds(AdIds alt, boolean reload) { core.updateAdIds(alt, reload); }

    public void showInterstitial(boolean force) { core.showInterstitial(force); }
    public void showInterstitialFromResume(boolean force) { core.showInterstitialFromResume(force); }
    public void showWithCallbacks(boolean force, Runnable onShown, Runnable onDismissed) {
        core.showWithCallbacks(force, onShown, onDismissed);
    }

    public boolean isInterstitialAdAvailable() { return core.isInterstitialAdAvailable(); }
    public void extendCooldown(long ms) { core.extendCooldown(ms); }
    public boolean isShowing() { return core.isShowing(); }

    public void showDebugSpecific(InterstitialType type, Integer index,
                                  @Nullable Activity activity,
                                  Runnable beforeShow, Runnable onShownHit, Runnable onShownMiss) {
        core.showDebugSpecific(type, index, activity, beforeShow, onShownHit, onShownMiss);
    }

    public boolean debugIsAdLoaded(InterstitialType type, Integer index) {
        return core.debugIsAdLoaded(type, index);
    }

    public void destroy() { core.destroy(); }
    public void triggerLevelPlayReload() { core.triggerLevelPlayReload(); }
}
