/*
 * A thin front for a BannerOrchestrator created in the constructor: every public method forwards
 * to it, and the configuration setters return this so that calls can be chained. It also defines
 * types shared with the orchestrator: BannerStep (a banner type with an optional slot index),
 * CursorMode and BannerVisibilityListener. The class keeps no state besides the orchestrator
 * reference, so any ordering between calls is decided there.
 */
package ads.banner;

import ads.AdIds;
import ads.crosspromo.CrossPromoBannerManager;
import ads.interfaces.IAds;
import ads.model.BannerType;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Facade đơn giản cho {@link BannerOrchestrator}.
 * Ủy quyền mọi lời gọi đến core orchestrator.
 */
public final class BannerManager {

    /**
     * The only delegate; it is final and never replaced, so updateAdIds and every setter act on
     * the same instance.
     */
    private final BannerOrchestrator core;

    public BannerManager(@NonNull Activity activity,
                         @NonNull AdIds adIds,
                         @NonNull IAds iAds,
                         boolean buildAllowLevelPlay,
                         boolean buildAllowStandard) {
        // Both build flags are passed straight through to the orchestrator.
        this.core = new BannerOrchestrator(activity, adIds, iAds, buildAllowLevelPlay, buildAllowStandard);
    }

    /**
     * A single-method interface, so a lambda can be passed to setVisibilityListener; null is
     * forwarded as given.
     */
    public interface BannerVisibilityListener { void onBannerVisibilityChanged(boolean visible); }

    public void setVisibilityListener(@Nullable BannerVisibilityListener l) { core.setVisibilityListener(l); }

    public void setCrossPromo(@Nullable CrossPromoBannerManager manager) { core.setCrossPromo(manager); }

    /**
     * Returns this so that calls chain, e.g. new
     * BannerManager(...).setTestMode(true).setAutoShowEnabled(false).
     */
    public BannerManager setAutoShowEnabled(boolean enabled) {
        core.setAutoShowEnabled(enabled);
        return this;
    }

    public BannerManager setTestMode(boolean enabled) {
        core.setTestMode(enabled);
        return this;
    }

    public BannerManager setDebugForcedFirst(@Nullable BannerStep s) {
        core.setDebugForcedFirst(s);
        return this;
    }

    public BannerManager setDebugForcePersistent(boolean persistent) {
        core.setDebugForcePersistent(persistent);
        return this;
    }

    public BannerManager preferNextShow(@Nullable BannerStep s) {
        core.preferNextShow(s);
        return this;
    }

    public BannerManager setTestSimulateMissingHigher(boolean v) {
        core.setTestSimulateMissingHigher(v);
        return this;
    }

    /**
     * A pattern entry: a BannerType plus a slot index, where a null index means any slot of that
     * type. toString gives STANDARD:2 for a fixed slot and NATIVE:* for any slot.
     */
    public static final class BannerStep {
        public final BannerType type; public final Integer index;
        public BannerStep(BannerType t, Integer i) { type = t; index = i; }
        /**
         * of boxes the int, so it never yields the any-slot form; any produces that form.
         */
        public static BannerStep of(BannerType t, int idx) { return new BannerStep(t, idx); }
        public static BannerStep any(BannerType t) { return new BannerStep(t, null); }
        @Override public String toString() { return type.name() + ":" + (index == null ? "*" : String.valueOf(index)); }
    }

    /** Gọi khi Remote Config được cập nhật. */
    public void onRemoteConfigUpdated() { core.onRemoteConfigUpdated(); }
    /** Set danh sách quốc gia bị chặn Cross Promo. */
    public BannerManager setCrossPromoBlockedCountries(@Nullable String[] cc) {
        // A null array is forwarded unchanged.
        core.setCrossPromoBlockedCountries(cc);
        return this;
    }
    /** Thiết lập thời gian tự reload banner. */
    public BannerManager setRefreshAfterMs(long refreshAfterMs) {
        core.setRefreshAfterMs(refreshAfterMs);
        return this;
    }
    public BannerManager setEnableCrossPromo(boolean v) {
        core.setEnableCrossPromo(v);
        return this;
    }
    public BannerManager setEnablePattern(boolean v) {
        core.setEnablePattern(v);
        return this;
    }
    public BannerManager setUseStandardBanners(boolean v) {
        core.setUseStandardBanners(v);
        return this;
    }
    public BannerManager setUseLevelPlay(boolean v) {
        core.setUseLevelPlay(v);
        return this;
    }
    public BannerManager setForceCross(boolean v) {
        core.setForceCross(v);
        return this;
    }
    /** Khởi tạo. */
    public void init() { core.init(); }
    /** Kích hoạt reload LevelPlay. */
    public void triggerLevelPlayReload() { core.triggerLevelPlayReload(); }
    /** Hiển thị banner. */
    public void showBanner(@Nullable String tag) { core.showBanner(tag); }
    /** Ẩn banner. */
    public void hideBanner() { core.hideBanner(); }


    /** Ẩn mọi slot banner. */
    public void hideAllSlots() { core.hideAllSlots(); }
    /** Giải phóng tài nguyên quảng cáo. */
    public void destroy() { core.destroy(); }
    /**
     * andReinit is forwarded unchanged.
     */
    public void updateAdIds(@NonNull AdIds next, boolean andReinit) { core.updateAdIds(next, andReinit); }

    // ================== Debug passthroughs ==================
    public List<BannerStep> getPatternList() { return core.debugGetPatternList(); }
    /**
     * Debug passthroughs keep the orchestrator's arguments and results. BannerStep values can come
     * from getPatternList or BannerPattern.parse.
     */
    public boolean debugIsLoaded(BannerStep s) { return core.debugIsLoaded(s); }
    public void debugForceLoad(BannerStep s) { core.debugForceLoad(s); }
    public void debugSetForcedNext(BannerStep s) { core.debugSetForcedNext(s); }
    public boolean debugIsAnyBannerVisible() { return core.debugIsAnyBannerVisible(); }
    public String debugLoadedSummary() { return core.debugLoadedSummary(); }
    public boolean debugForceShowStep(BannerStep s) { return core.debugForceShowStep(s); }
    public View debugGetViewForStep(BannerStep s) { return core.debugGetViewForStep(s); }
    public String debugCurrentShownKey() { return core.debugCurrentShownKey(); }
    public String debugCurrentNetwork() { return core.debugCurrentNetwork(); }
    public String debugCurrentFormat() { return core.debugCurrentFormat(); }
    public String debugCurrentUnitId() { return core.debugCurrentUnitId(); }

    /**
     * The default is BannerConfigDefaults.CURSOR_MODE.
     */
    public enum CursorMode { RESTART_EACH_SHOW, ROUND_ROBIN }
}
