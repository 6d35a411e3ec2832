/*
 * Public front for the banner system. The constructor builds one BannerAdOrchestrator from the
 * activity, ad ids, ads interface and the two debug flags, and every other method forwards to it.
 * The configuration setters return this, so calls can be chained, while show, hide, reload and
 * debug queries pass straight through and return the orchestrator's results. BannerStep is the
 * value type callers use to name a banner type and, optionally, a slot index when they steer or
 * inspect the orchestrator.
 */
package ads.banner;

import ads.AdIds;
import ads.crosspromo.CrossPromoBannerManager;
import ads.interfaces.IAds;
import ads.model.BannerType;

import android.app.Activity;
import android.view.View;

import java.util.List;

public final class BannerAdManager {

    /**
     * The two cursor modes accepted by the orchestrator; BannerAdConfigDefaults picks
     * RESTART_EACH_SHOW.
     */
    public enum CursorMode {RESTART_EACH_SHOW, ROUND_ROBIN}

    /**
     * Registered through setVisibilityListener and handed straight to the orchestrator, which
     * decides when to call it.
     */
    public interface BannerVisibilityListener {
        void onBannerVisibilityChanged(boolean visible);
    }

    /**
     * Immutable pair of a banner type and an optional slot index; any() leaves the index null,
     * meaning no specific slot.
     */
    public static final class BannerStep {
        public final BannerType type;
        /**
         * Boxed so that null can stand for no specific slot; of() autoboxes its int argument.
         */
        public final Integer index;

        public BannerStep(BannerType t, Integer idx) {
            this.type = t;
            this.index = idx;
        }

        public static BannerStep of(BannerType t, int idx) {
            return new BannerStep(t, idx);
        }

        public static BannerStep any(BannerType t) {
            return new BannerStep(t, null);
        }

        @Override
        public String toString() {
            // Prints the type name and index, for example NAME:2 from of(t, 2) or NAME:* from
            // any(t).
            return type.name() + ":" + (index == null ? "*" : String.valueOf(index));
        }
    }

    /**
     * Holds all banner state; this class keeps none of its own, so each call behaves exactly as
     * the orchestrator method it forwards to.
     */
    private final BannerAdOrchestrator core;

    public BannerAdManager(Activity activity,
                           AdIds ids,
                           IAds ads,
                           boolean debug,
                           boolean releaseLikeDebug) {
        core = new BannerAdOrchestrator(activity, ids, ads, debug, releaseLikeDebug);
    }

    public void setVisibilityListener(BannerVisibilityListener l) {
        core.setVisibilityListener(l);
    }

    public void setCrossPromo(CrossPromoBannerManager m) {
        core.setCrossPromo(m);
    }

    public void onRemoteConfigUpdated() {
        core.onRemoteConfigUpdated();
    }

    /**
     * Each setter from here to setForceCross passes its value on and returns this, so several can
     * be chained in one expression.
     */
    public BannerAdManager setAutoShowEnabled(boolean v) {
        core.setAutoShowEnabled(v);
        return this;
    }

    public BannerAdManager setUseBannerBilling(boolean v) {
        core.setUseBannerBilling(v);
        return this;
    }

    public BannerAdManager setTestMode(boolean v) {
        core.setTestMode(v);
        return this;
    }

    public BannerAdManager setDebugForcedFirst(BannerStep preferred) {
        core.setDebugForcedFirst(preferred);
        return this;
    }

    public BannerAdManager setDebugForcePersistent(boolean v) {
        core.setDebugForcePersistent(v);
        return this;
    }

    public BannerAdManager preferNextShow(BannerStep step) {
        core.preferNextShow(step);
        return this;
    }

    public BannerAdManager setTestSimulateMissingHigher(boolean v) {
        core.setTestSimulateMissingHigher(v);
        return this;
    }

    public BannerAdManager setCrossPromoBlockedCountries(String[] arr) {
        core.setCrossPromoBlockedCountries(arr);
        return this;
    }

    public BannerAdManager setRefreshAfterMs(long v) {
        core.setRefreshAfterMs(v);
        return this;
    }

    public BannerAdManager setEnableCrossPromo(boolean enable) {
        core.setEnableCrossPromo(enable);
        return this;
    }

    public BannerAdManager setEnablePattern(boolean v) {
        core.setEnablePattern(v);
        return this;
    }

    public BannerAdManager setUseStandardBanners(boolean v) {
        core.setUseStandardBanners(v);
        return this;
    }

    public BannerAdManager setUseLevelPlay(boolean v) {
        core.setUseLevelPlay(v);
        return this;
    }

    public BannerAdManager setForceCross(boolean v) {
        core.setForceCross(v);
        return this;
    }

    public void init() {
        core.init();
    }

    public void destroy() {
        core.destroy();
    }

    public void updateAdIds(AdIds newIds, boolean adReviewModeEnabled) {
        core.updateAdIds(newIds, adReviewModeEnabled);
    }

    public void triggerLevelPlayReload() {
        core.triggerLevelPlayReload();
    }

    public void showBanner(String containerTag) {
        core.showBanner(containerTag);
    }

    public void hideBanner() {
        core.hideBanner();
    }

    public void hideAllSlots() {
        core.hideAllSlots();
    }

    /**
     * The list comes from the orchestrator's debugGetPatternList, whose name differs from this
     * public one.
     */
    public List<BannerStep> getPatternList() {
        return core.debugGetPatternList();
    }

    public boolean debugIsLoaded(BannerStep step) {
        return core.debugIsLoaded(step);
    }

    public void debugForceLoad(BannerStep step) {
        core.debugForceLoad(step);
    }

    public void debugSetForcedNext(BannerStep step) {
        core.debugSetForcedNext(step);
    }

    public boolean debugIsAnyBannerVisible() {
        return core.debugIsAnyBannerVisible();
    }

    public String debugLoadedSummary() {
        return core.debugLoadedSummary();
    }

    // --- Hooks qui délèguent à l'orchestrator ---
    public boolean debugForceShowStep(BannerStep step) {
        return core.debugForceShowStep(step);
    }

    public View debugGetViewForStep(BannerStep step) {
        return core.debugGetViewForStep(step);
    }

    public String debugCurrentShownKey() {
        return core.debugCurrentShownKey();
    }

    public String debugCurrentNetwork() {
        return core.debugCurrentNetwork();
    }

    public String debugCurrentFormat() {
        return core.debugCurrentFormat();
    }

    public String debugCurrentUnitId() {
        return core.debugCurrentUnitId();
    }
}
