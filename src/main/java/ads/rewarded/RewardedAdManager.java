/*
 * Public entry point for rewarded ads that forwards every call to a RewardedAdOrchestrator built
 * in the constructor from the activity, ad ids, callbacks and the three source switches. It also
 * defines the cursor modes and RewardedStep, a provider type paired with an optional slot index,
 * which getPatternList returns. Call init before other methods that rely on the orchestrator's
 * setup, and destroy when the activity is done.
 */
package ads.rewarded;

import ads.AdIds;
import ads.crosspromo.CrossPromoRewardedManager;
import ads.interfaces.IAds;
import ads.model.RewardedType;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class RewardedAdManager {

    public enum CursorMode {
        RESTART_EACH_SHOW,
        ROUND_ROBIN
    }

    /**
     * Pairs a provider type with a slot index; any leaves the index null, while of fixes a
     * specific slot.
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
            // Prints the type followed by :2 for index 2, or :* when the index is null.
            return type + (index == null ? ":*" : (":" + index));
        }
    }

    private final RewardedAdOrchestrator core;

    public RewardedAdManager(
            Activity activity,
            AdIds ids,
            IAds callbacks,
            boolean allowAdmob,
            boolean allowLevelPlay,
            boolean allowNative
    ) {
        this.core = new RewardedAdOrchestrator(activity, ids, callbacks, allowAdmob, allowLevelPlay, allowNative);
    }

    public void init() { core.init(); }
    public void destroy() { core.destroy(); }

    public void onRemoteConfigUpdated() { core.onRemoteConfigUpdated(); }

    public void setCrossRewarded(CrossPromoRewardedManager rewardedCross) { core.setCrossRewarded(rewardedCross); }

    public void updateAdIds(AdIds newIds, boolean isTest) { core.updateAdIds(newIds, isTest); }

    public void triggerLevelPlayReload() { core.triggerLevelPlayReload(); }

    public void showRewarded() { core.showRewarded(); }

    public boolean isRewardedAdAvailable() { return core.isRewardedAdAvailable(); }
    public boolean isShowing() { return core.isShowing(); }

    /**
     * Returns a copy so callers cannot change the orchestrator's list through it.
     */
    public List<RewardedStep> getPatternList() { return new ArrayList<>(core.getPatternList()); }

    public void showDebugSpecific(
            RewardedType type,
            Integer index,
            Activity activity,
            Runnable onShown,
            Runnable onClosed,
            Runnable onFailed,
            Runnable onReward
    ) {
        core.showDebugSpecific(type, index, activity, onShown, onClosed, onFailed, onReward);
    }

    public boolean debugIsAdLoaded(RewardedType type, Integer index) {
        return core.debugIsAdLoaded(type, index);
    }
}
