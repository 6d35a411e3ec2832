/*
 * Public facade that forwards every call to a RewardedOrchestrator built in the constructor. It
 * also defines the step type describing one entry of a rewarded pattern. A step pairs an ad source
 * type with an optional slot index, where null means any slot of that source.
 */
package ads.rewarded;

import ads.AdIds;
import ads.crosspromo.CrossPromoRewardedManager;
import ads.interfaces.IAds;
import ads.model.RewardedType;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class RewardedManager {

    /**
     * Selects how the orchestrator walks the pattern between shows; the defaults use
     * RESTART_EACH_SHOW.
     */
    public enum CursorMode {
        RESTART_EACH_SHOW,
        ROUND_ROBIN
    }

    /**
     * Immutable pattern entry; use any() for an unspecified slot and of() for a fixed one.
     */
    public static final class RewardedStep {
        public final RewardedType type;
        public final Integer index;

        public RewardedStep(RewardedType type, Integer index) {
            this.type = type;
            this.index = index;
        }

        public static RewardedStep any(RewardedType type) {
            return new RewardedStep(type, null);
        }

        public static RewardedStep of(RewardedType type, int index) {
            return new RewardedStep(type, index);
        }

        @Override
        public String toString() {
            // Produces "NATIVE:*" for any slot or "VIDEO:2" for slot 2, the same text form
            // RewardedPattern.parse reads back.
            return type + (index == null ? ":*" : (":" + index));
        }
    }

    private final RewardedOrchestrator core;

    public RewardedManager(
            Activity activity,
            AdIds adIds,
            IAds iAds,
            boolean buildAllowLevelPlay,
            boolean buildAllowAdmob,
            boolean buildAllowNative
    ) {
        // The three build flags are passed through unchanged.
        this.core = new RewardedOrchestrator(activity, adIds, iAds, buildAllowLevelPlay, buildAllowAdmob, buildAllowNative);
    }

    public void init() { core.init(); }

    public void onRemoteConfigUpdated() { core.onRemoteConfigUpdated(); }

    public void setCrossRewarded(CrossPromoRewardedManager crossRewarded) { core.setCrossRewarded(crossRewarded); }

    public void updateAdIds(AdIds newIds, boolean preload) { core.updateAdIds(newIds, preload); }

    public void showRewarded() { core.showRewarded(); }

    public boolean isRewardedAdAvailable() { return core.isRewardedAdAvailable(); }

    public boolean isShowing() { return core.isShowing(); }

    public void triggerLevelPlayReload() { core.triggerLevelPlayReload(); }

    public void destroy() { core.destroy(); }

    public List<RewardedManager.RewardedStep> getPattern() {
        // Returns a copy, so callers can edit the result without touching the orchestrator's list.
        return new ArrayList<>(core.getPatternList());
    }

    /**
     * Debug path for one source and index. The runnables report loading start, shown, reward
     * earned and dismissal.
     */
    public void showDebugSpecific(
            RewardedType type,
            Integer index,
            Activity activity,
            Runnable onStartLoading,
            Runnable onShown,
            Runnable onEarnedReward,
            Runnable onDismissed
    ) {
        core.showDebugSpecific(type, index, activity, onStartLoading, onShown, onEarnedReward, onDismissed);
    }

    public boolean debugIsAdLoaded(RewardedType type, Integer index) {
        return core.debugIsAdLoaded(type, index);
    }

    /**
     * Returns the orchestrator's list as given, without the copy getPattern makes.
     */
    public List<RewardedStep> getPatternList() { return core.getPatternList(); }
}
