/*
 * Chooses and shows one bottom banner at a time from LevelPlay, AdMob native and AdMob standard
 * ads, ranked by an ordered list of steps from remote config or a built-in fallback, with a
 * cross-promotion view standing in when no network ad is ready. Callers drive it through init,
 * showBanner, hideBanner and destroy. Loaders report completions through onFinished, which posts
 * them to a main-looper Handler where the show logic runs. An initial load phase counts distinct
 * completions, or is ended early by a first-show timeout, and then shows the highest-ranked ready
 * step. The same Handler runs a periodic refresh, a no-ads reload whose interval backs off after
 * repeated empty rounds, and staggered top-up loads for steps ranked above the one shown; build
 * flags, remote flags and country checks decide which networks and whether cross promo may be
 * used, and paid events go through report to Singular and Firebase.
 */
package ads.banner;

import ads.AdIds;
import ads.crosspromo.CrossPromoBannerManager;
import ads.interfaces.IAds;
import ads.model.BannerType;
import ads.remoteconfig.RemoteBannerConfig;
import ads.utils.ActivityChecks;
import ads.utils.FirebaseRevenueReporter;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardavan.gunsweaponsimulator.R;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;
import com.unity3d.mediation.banner.LevelPlayBannerAdView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import util.CountryChecker;

/**
 * Implements the loader callbacks, so each loader reports completion to onFinished and revenue to
 * report. The posts in onFinished, updateAdIds and onRemoteConfigUpdated move that work onto the
 * main looper, where the rest of the state is changed.
 */
final class BannerOrchestrator implements
        BannerRevenueReporter,
        AdmobBannerLoader.Callback,
        AdmobNativeLoader.Callback,
        LevelPlayBannerLoader.Callback {

    private static final long INIT_STAGGER_MS = 0L;
    /**
     * Delay applied to every standard-banner load posted by kickoffLoadsFromPattern; LevelPlay and
     * native loads there are posted with no delay.
     */
    private static final long STANDARD_INIT_DELAY_MS = 3000L;
    /**
     * Minimum gap between two visible swaps, checked by beginSwapWindow; a show asked for inside
     * the gap is re-posted after this same delay rather than dropped.
     */
    private static final long SWAP_GUARD_MS = 450L;

    /**
     * Spacing between successive top-up loads: the first goes at 0 ms, the second at 5 500 ms, the
     * third at 11 000 ms, counting only steps that actually got a load posted.
     */
    private static final long TOPUP_STAGGER_MS = 5_500L;

    /**
     * Design event names sent through GameAnalytics; the FIRST names go out at most once per
     * instance, the REFRESH names whenever the matching refresh flag is set at show time.
     */
    private static final String EV_BANNER_FIRST = "BannerShownSuccessfully";
    private static final String EV_BANNER_REFRESH = "BannerShownAfterRefresh";
    private static final String EV_CROSS_FIRST = "CrossBannerShownSuccessfully";
    private static final String EV_CROSS_REFRESH = "CrossBannerShownAfterRefresh";

    /**
     * Shortest spacing between two accepted heartbeat ticks in onCrossHeartbeat.
     */
    private static final long HEARTBEAT_SWAP_DEBOUNCE_MS = 2000L;
    /**
     * Shortest time the cross view stays up before a ready network ad replaces it; a swap that
     * comes earlier waits for the remainder, so at 800 ms of dwell it is posted 1 400 ms later.
     */
    private static final long CROSS_MIN_DWELL_MS = 2_200L;

    /**
     * Window in which a repeated showBanner call is ignored once loads have started; a call 10 s
     * after the previous attempt does nothing, one 18 s or more later proceeds.
     */
    private static final long SHOW_DEBOUNCE_MS = 18_000L;

    /**
     * Wait before a no-ads reload round; it rises to the raised value after three consecutive
     * empty rounds and returns to the base on any successful show.
     */
    private static final long NOADS_INTERVAL_BASE_MS = 60_000L;
    private static final long NOADS_INTERVAL_RAISED_MS = 100_000L;

    private final Activity activity;
    /**
     * Its unit lists are changed in place by applyCountryHardGates and updateAdIds, so any other
     * code holding the same AdIds instance sees those changes.
     */
    private AdIds adIds;
    private final IAds iAds;
    private final Handler main = new Handler(Looper.getMainLooper());
    // Token shared by all scheduled loads so they can be cancelled together.
    private final Object loadToken = new Object();
    private BannerManager.BannerVisibilityListener visListener;

    /**
     * Build-time or setter-provided permission for each network; applyEffectiveNetworkFlags
     * combines these with the remote flags into useLevelPlay and useStandardBanners, which the
     * rest of the class reads.
     */
    private boolean buildAllowLevelPlay;
    private boolean buildAllowStandard;
    /**
     * Remote permission for each network, written only by ensureRemoteConfigSynced; they start
     * true, so the build flag alone decides until the first sync.
     */
    private volatile boolean rcAllowLevelPlay = true;
    private volatile boolean rcAllowStandard = true;
    private boolean useLevelPlay;
    private boolean useStandardBanners;
    private final BannerViewBindings views;
    private final AdmobNativeLoader admobNative;
    private final AdmobBannerLoader admobBanner;
    private final LevelPlayBannerLoader levelPlay;
    private final CrossPromoController cross;

    /**
     * Ordered steps that rank the sources: earlier steps win in showBestNetworkNow and become
     * top-up targets. recomputeActivePattern and ensureRemoteConfigSynced rebuild it, each bumping
     * patternGen.
     */
    private final List<BannerManager.BannerStep> patternList = new ArrayList<>();
    private BannerManager.CursorMode cursorMode = BannerConfigDefaults.CURSOR_MODE;

    /**
     * anyNetworkBannerVisible is true while a network slot shows an ad, crossPrimaryOnScreen while
     * the cross view stands in; each show path sets one and clears the other.
     */
    private boolean anyNetworkBannerVisible = false;
    private boolean crossPrimaryOnScreen = false;
    /**
     * While forceCross is true, slot hiding before a show passes false for closeBtnAlso;
     * updateCrossCountryGate clears it whenever cross promo is not allowed. forceCrossArmed is set
     * by the first counted showBanner call and gates the immediate cross show in setForceCross.
     */
    private boolean forceCross = true;
    private boolean forceCrossArmed = false;

    /**
     * Uptime stamps for heartbeat debouncing and for when the cross view was last shown, used to
     * compute its dwell.
     */
    private long lastHeartbeatSwapTs = 0L;
    private long crossShownAt = 0L;

    /**
     * Once-per-instance flags for the first-show analytics events; only destroy clears them.
     */
    private boolean hasEverShownNetworkBanner = false;
    private boolean hasEverShownCrossBanner = false;

    /**
     * Set before a show that comes from a refresh or a direct re-show, so
     * trySendBannerAnalyticsOnShow sends the refresh event; cleared after every show of that kind.
     */
    private boolean markNextShowAsRefreshNetwork = false;
    private boolean markNextShowAsRefreshCross = false;

    /**
     * Mirrors whether refreshRunnable is posted; ensureRemoteConfigSynced uses it to decide
     * whether to re-post with a new interval.
     */
    private boolean refreshScheduled = false;

    /**
     * No-ads backoff state: whether a round is queued, how many rounds in a row ended empty and
     * how long the next round waits.
     */
    private boolean noAdsReloadScheduled = false;
    private int noAdsConsecutiveReloadFails = 0;
    private long noAdsCurrentIntervalMs = NOADS_INTERVAL_BASE_MS;
    /**
     * Posted when an initial load phase starts from showBanner or kickoffReloadAfterCross; it ends
     * the phase after firstShowMaxWaitMs even if some loads never report, and is removed when all
     * of them report first.
     */
    private Runnable firstShowTimeout = null;

    /**
     * Uptime of the last counted showBanner attempt, used for the SHOW_DEBOUNCE_MS window; init,
     * hideBanner and debugSetForcedNext zero it so the next call is not debounced.
     */
    private long lastShowAttemptUptime = 0L;

    private boolean autoShowEnabled = false;
    private boolean testMode = false;

    /**
     * Initial-load bookkeeping: totalInitialLoads is how many completions are expected,
     * completedInitialLoads counts distinct finished keys, and finishedKeys stops a key that
     * reports twice from counting twice. autoShowPending lets a later completion show an ad when
     * nothing is on screen.
     */
    private boolean loadsStarted = false;
    private boolean autoShowPending = false;
    private boolean initialLoadPhase = false;
    private boolean initialLoadsDone = false;
    private int totalInitialLoads = 0;
    private int completedInitialLoads = 0;
    private final Set<String> finishedKeys = new HashSet<>();

    /**
     * Last step actually shown; top-ups after the initial phase aim at steps ranked above it.
     */
    private BannerManager.BannerStep lastShownStep = null;

    /**
     * Test hooks: a step to show ahead of the pattern and whether it survives being used once;
     * preferNextShow below is a one-shot step for the next showBanner call.
     */
    private BannerManager.BannerStep debugForcedFirst = null;
    private boolean debugForcePersistent = false;

    private BannerManager.BannerStep preferNextShow = null;

    /**
     * Together with testMode and debugForcedFirst, makes computeExpectedInitialLoads leave out
     * steps ranked above the forced one.
     */
    private boolean testSimulateMissingHigher = false;
    /**
     * Starts from the built-in defaults, normalized to trimmed upper-case codes; remote sync and
     * setCrossPromoBlockedCountries replace it.
     */
    private String[] crossPromoBlockedCountries =
            parseCountryList(joinCountries(BannerConfigDefaults.CROSS_BLOCKED_COUNTRIES));
    private boolean crossPromoBlockedByCountry = false;

    /**
     * Setters and remote config accept only values of at least 1 000 ms, so a configured 500 keeps
     * the current value.
     */
    private long refreshAfterMs = BannerConfigDefaults.REFRESH_AFTER_MS;
    private long firstShowMaxWaitMs = BannerConfigDefaults.FIRST_SHOW_MAX_WAIT_MS;
    /**
     * Local switch for cross promo; rcCrossModeEnabled is the remote one, and isCrossAllowed needs
     * both true.
     */
    private boolean enableCrossPromo = true;
    private volatile boolean rcCrossModeEnabled = true;
    /**
     * When false, the remote pattern is ignored and the built-in fallback pattern is used.
     */
    private boolean enablePattern = true;

    /**
     * Describes what is on screen; report reads these fields when a paid event arrives, so revenue
     * is tagged with whatever is shown at that moment.
     */
    private View currentShownView = null;
    private String currentShownKey = null;
    private String currentShownAdFormat = null;
    private String currentShownNetwork = null;
    private String currentShownAdUnitId = null;

    /**
     * Keys of the form patternGen|step for top-up loads already posted, so a step is topped up at
     * most once per pattern generation; the remote sync clears the set when it rebuilds the
     * pattern.
     */
    private final Set<String> topupScheduledKeys = new HashSet<>();

    /**
     * Remote config version last applied; -1 makes the next ensureRemoteConfigSynced apply
     * everything.
     */
    private volatile long lastSeenRemoteVersion = -1L;

    /**
     * Generation counter bumped on each pattern rebuild and used in top-up keys.
     */
    private long patternGen = 0L;

    /**
     * Master switch for automatic showing: set by init with auto-show, by showBanner and by
     * debugSetForcedNext, cleared by hideBanner, destroy and lost connectivity. The scheduled
     * runnables check it and return when it is false.
     */
    private volatile boolean allowAutoShowFlow = false;

    /**
     * Set in the constructor from the country check; while true, the native and standard AdMob
     * paths are refused and their pattern steps are removed.
     */
    private volatile boolean ruHardGate = false;

    /**
     * Periodic tick re-posted by scheduleRefreshIfNeeded. It clears refreshScheduled first so a
     * nested scheduling call sets it again. With no validated connection, or with auto-show off,
     * it only re-posts itself; otherwise it re-shows a ready network ad, then tries cross promo,
     * then falls back to the no-ads reload.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override public void run() {
            logRefreshTick();
            refreshScheduled = false;
            // A dead activity ends the chain, since nothing re-posts the tick on this path.
            if (!ActivityChecks.isAlive(activity)) return;

            if (!hasInternetValidated()) {
                scheduleRefreshIfNeeded();
                return;
            }

            if (!allowAutoShowFlow) {
                scheduleRefreshIfNeeded();
                return;
            }

            // Synced first so the choice below uses the latest pattern, flags and blocked
            // countries.
            ensureRemoteConfigSynced();
            updateCrossCountryGate();

            if (isAnyAdPrepared()) {
                // Marks the coming network show as a refresh for analytics.
                markNextShowAsRefreshNetwork = true;
                showBestNetworkNow("refresh");
                return;
            }

            if (isCrossAllowed() && enableCrossPromo) {
                markNextShowAsRefreshCross = true;
                showCrossViewOnly("refresh");
                return;
            }

            scheduleNoAdsCentralReload();
            scheduleRefreshIfNeeded();
        }
    };

    /**
     * The no-ads round currently posted, kept so cancelNoAdsReload can remove it.
     */
    private Runnable noAdsReloadRunnable = null;

    /**
     * Uptime of the last granted swap window; resetting it to 0 lets the next swap through at
     * once.
     */
    private long lastSwapUptime = 0L;

    /**
     * Wires the loaders and the cross controller, applies the country gate, syncs remote config
     * and builds the first pattern, in that order.
     */
    BannerOrchestrator(
            Activity activity,
            AdIds adIds,
            IAds iAds,
            boolean buildAllowLevelPlay,
            boolean buildAllowStandard
    ) {
        this.activity = activity;
        this.adIds = adIds;
        this.iAds = iAds;

        this.buildAllowLevelPlay = buildAllowLevelPlay;
        this.buildAllowStandard = buildAllowStandard;

        this.views = new BannerViewBindings(activity);

        // Each loader gets this instance twice, as its revenue reporter and as its completion
        // callback.
        this.admobNative = new AdmobNativeLoader(activity, this, this);
        this.admobBanner = new AdmobBannerLoader(activity, this, this);
        this.levelPlay = new LevelPlayBannerLoader(activity, this, this);

        this.cross = new CrossPromoController(activity, views);
        // Heartbeat ticks from the cross controller drive onCrossHeartbeat, which swaps to a
        // network ad after the minimum dwell.
        this.cross.setHeartbeat(this::onCrossHeartbeat);

        // Must run before ensureRemoteConfigSynced, which reads ruHardGate to drop AdMob steps
        // from the pattern.
        applyCountryHardGates();
        ensureRemoteConfigSynced();
        updateCrossCountryGate();
        recomputeActivePattern();
    }

    void setVisibilityListener(BannerManager.BannerVisibilityListener l) {
        this.visListener = l;
    }
    /**
     * Attaching a manager can change isCrossAllowed, so the gate is re-evaluated and the cross
     * view stopped when it is not allowed.
     */
    void setCrossPromo(CrossPromoBannerManager manager) {
        cross.setManager(manager);
        updateCrossCountryGate();
        if (!isCrossAllowed()) {
            try { cross.hideOnly(); } catch (Throwable ignored) {}
            cross.stop();
        }
    }

    /**
     * Read only by init; changing it later starts or stops nothing until init runs again.
     */
    void setAutoShowEnabled(boolean autoShowEnabled) {
        this.autoShowEnabled = autoShowEnabled;
    }

    /**
     * Enables the test hooks in tryShowByPattern and shouldSkipInitialLoadForTest.
     */
    void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    void setDebugForcedFirst(BannerManager.BannerStep first) {
        this.debugForcedFirst = first;
    }
    void setDebugForcePersistent(boolean persistent) {
        this.debugForcePersistent = persistent;
    }
    void preferNextShow(BannerManager.BannerStep step) {
        this.preferNextShow = step;
    }
    void setTestSimulateMissingHigher(boolean simulate) {
        this.testSimulateMissingHigher = simulate;
    }

    /**
     * Resetting the stored version makes the posted sync reapply everything even if the version
     * number has not changed.
     */
    void onRemoteConfigUpdated() {
        lastSeenRemoteVersion = -1L;
        main.post(this::ensureRemoteConfigSynced);
    }

    /**
     * Null or empty input keeps the current list. Non-empty codes are stored as given, without the
     * trimming and upper-casing of parseCountryList, and the next remote sync replaces them.
     */
    BannerOrchestrator setCrossPromoBlockedCountries(String[] codes) {
        if (codes != null && codes.length > 0) {
            crossPromoBlockedCountries = codes;
        }
        updateCrossCountryGate();
        return this;
    }

    /**
     * Values under 1 000 ms are ignored; a later remote sync with a valid value overrides this
     * one.
     */
    BannerOrchestrator setRefreshAfterMs(long ms) {
        if (ms >= 1_000L) refreshAfterMs = ms;
        return this;
    }

    /**
     * Disabling also clears forceCross and stops and hides the cross view at once; re-enabling
     * takes effect on the next show.
     */
    BannerOrchestrator setEnableCrossPromo(boolean enable) {
        this.enableCrossPromo = enable;
        updateCrossCountryGate();
        if (!enable) {
            forceCross = false;
            forceCrossArmed = false;
            cross.stop();
            cross.hideOnly();
        }
        return this;
    }

    /**
     * Rebuilds the pattern at once; later remote syncs also check this flag.
     */
    BannerOrchestrator setEnablePattern(boolean enable) {
        this.enablePattern = enable;
        recomputeActivePattern();
        return this;
    }

    /**
     * Changes only the build permission; standard banners are used only if the remote flag also
     * allows them and the country gate is off.
     */
    BannerOrchestrator setUseStandardBanners(boolean use) {
        this.buildAllowStandard = use;
        recomputeActivePattern();
        return this;
    }

    BannerOrchestrator setUseLevelPlay(boolean enable) {
        this.buildAllowLevelPlay = enable;
        recomputeActivePattern();
        return this;
    }

    /**
     * forceCross can become true only while cross promo is allowed. The immediate cross show also
     * needs showBanner to have armed it, no ready network ad and no network banner shown before in
     * this instance.
     */
    BannerOrchestrator setForceCross(boolean force) {
        updateCrossCountryGate();
        this.forceCross = force && isCrossAllowed();
        if (forceCrossArmed && forceCross && isCrossAllowed() && !isAnyAdPrepared() && !hasEverShownNetworkBanner) {
            showCrossViewOnly("forceCross");
        }
        return this;
    }

    /**
     * Resets the show state, cancels pending loads and timers, and hides all slots. Without a
     * validated connection it stops there with auto-show off. With autoShowEnabled it counts the
     * loads it expects and starts them; otherwise a later showBanner starts the flow.
     */
    void init() {
        if (!ActivityChecks.isAlive(activity)) return;

        // Removes only the loads posted with loadToken; clearScheduled drops LevelPlay's own
        // scheduled marks so the same indices can be posted again.
        main.removeCallbacksAndMessages(loadToken);
        levelPlay.clearScheduled();

        ensureRemoteConfigSynced();
        updateCrossCountryGate();

        forceCrossArmed = false;

        anyNetworkBannerVisible = false;
        crossPrimaryOnScreen = false;
        notifyVisible(false);

        completedInitialLoads = 0;
        totalInitialLoads = 0;
        initialLoadPhase = false;
        initialLoadsDone = false;
        refreshScheduled = false;
        finishedKeys.clear();
        loadsStarted = false;
        autoShowPending = false;
        lastShownStep = null;

        lastSwapUptime = 0L;
        lastShowAttemptUptime = 0L;

        topupScheduledKeys.clear();

        noAdsConsecutiveReloadFails = 0;
        noAdsCurrentIntervalMs = NOADS_INTERVAL_BASE_MS;
        cancelRefresh();
        cancelNoAdsReload();

        View bottom = views.bottomBannerContainer();
        if (bottom != null) bottom.setVisibility(View.GONE);

        try { cross.hideOnly(); } catch (Throwable ignored) {}
        hideAllSlotsInternal(true);

        if (!hasInternetValidated()) {
            allowAutoShowFlow = false;
            loadsStarted = false;
            autoShowPending = false;

            return;
        }
        if (autoShowEnabled) {
            allowAutoShowFlow = true;
            autoShowPending = true;

            // Example: two LevelPlay units, one native unit and standard banners off give 3
            // expected loads; zero expected means the phase is already done.
            totalInitialLoads = computeExpectedInitialLoads();
            initialLoadPhase = totalInitialLoads > 0;
            initialLoadsDone = (totalInitialLoads == 0);

            loadsStarted = true;
            kickoffLoads();
        } else {
            allowAutoShowFlow = false;
            loadsStarted = false;
        }

        BannerLogger.i("INIT autoShow=" + autoShowEnabled + " expectedLoads=" + totalInitialLoads);
    }

    /**
     * Grants a swap when at least SWAP_GUARD_MS have passed since the last granted one and records
     * the new time. Example: last grant at 10 000 ms and now 10 300 ms gives 300 < 450, so it
     * refuses and the caller re-posts.
     */
    private boolean beginSwapWindow() {
        long now = SystemClock.uptimeMillis();
        if (now - lastSwapUptime < SWAP_GUARD_MS) return false;
        lastSwapUptime = now;
        return true;
    }

    /**
     * Entry point for showing. Without a validated connection it tears down loads, timers and
     * phase counters. A pending preferNextShow step is tried first and bypasses the debounce.
     * Otherwise it shows a ready network ad, or starts the loads with a first-show timeout if none
     * were started, then covers the wait with cross promo or walks the pattern.
     */
    void showBanner(String reason) {
        if (!ActivityChecks.isAlive(activity)) return;
        if (!hasInternetValidated()) {
            allowAutoShowFlow = false;

            // Removing the timeout keeps it from ending a phase that has just been torn down.
            if (firstShowTimeout != null) {
                main.removeCallbacks(firstShowTimeout);
                firstShowTimeout = null;
            }
            main.removeCallbacksAndMessages(loadToken);
            levelPlay.clearScheduled();
            cancelRefresh();
            cancelNoAdsReload();

            autoShowPending = false;
            loadsStarted = false;
            initialLoadPhase = false;
            initialLoadsDone = false;
            completedInitialLoads = 0;
            totalInitialLoads = 0;
            finishedKeys.clear();
            return;
        }

        allowAutoShowFlow = true;

        ensureRemoteConfigSynced();
        updateCrossCountryGate();

        // The one-shot step is consumed even if showing it fails; loads are started with the
        // initial phase marked done, so completions are handled one by one instead of being
        // counted.
        if (preferNextShow != null) {
            BannerManager.BannerStep next = preferNextShow;
            preferNextShow = null;

            lastShowAttemptUptime = SystemClock.uptimeMillis();

            if (!loadsStarted) {
                loadsStarted = true;
                initialLoadsDone = true;
                initialLoadPhase = false;
                kickoffLoads();
            }

            if (showStepNow(next, "forcedNext")) {
                lastShownStep = next;
                scheduleRefreshIfNeeded();
                return;
            }
        }

        long now = SystemClock.uptimeMillis();
        // The debounce applies only once loads have started; before that every call proceeds so
        // the first one can start them.
        if ((now - lastShowAttemptUptime) < SHOW_DEBOUNCE_MS && loadsStarted) {
            return;
        }
        lastShowAttemptUptime = now;

        // Arms setForceCross so a later forceCross request can show cross promo at once.
        if (!forceCrossArmed) forceCrossArmed = true;

        if (isAnyAdPrepared()) {
            markNextShowAsRefreshNetwork = true;
            showBestNetworkNow("direct");
            return;
        }

        // Starts a fresh initial phase: cancels older posted loads, recounts expected loads and
        // clears keys so completions from the new round are counted from zero.
        if (!loadsStarted) {
            main.removeCallbacksAndMessages(loadToken);
            levelPlay.clearScheduled();

            autoShowPending = true;
            completedInitialLoads = 0;

            totalInitialLoads = computeExpectedInitialLoads();
            initialLoadPhase = totalInitialLoads > 0;
            initialLoadsDone = (totalInitialLoads == 0);

            finishedKeys.clear();
            loadsStarted = true;

            if (!initialLoadsDone) {
                if (firstShowTimeout != null) main.removeCallbacks(firstShowTimeout);
                // When the wait runs out the phase is closed as if all loads had reported; if no
                // network ad shows, cross promo covers the slot and the no-ads reload and refresh
                // are queued.
                firstShowTimeout = () -> {
                    if (!allowAutoShowFlow || !hasInternetValidated()) return;

                    initialLoadPhase = false;
                    initialLoadsDone = true;

                    boolean shownNet = showBestNetworkNow("timeout");
                    if (!shownNet) {
                        if (isCrossAllowed() && enableCrossPromo) {
                            showCrossViewOnly("timeout");
                        }
                        scheduleNoAdsCentralReload();
                        scheduleRefreshIfNeeded();
                    }
                };
                main.postDelayed(firstShowTimeout, firstShowMaxWaitMs);
            }

            kickoffLoads();
        }

        // Reached whenever nothing has been shown, including right after loads start, so cross
        // promo fills the slot while loads are in flight; showCrossViewOnly itself refuses if a
        // network ad is ready.
        if (isCrossAllowed() && enableCrossPromo) {
            showCrossViewOnly("fallback");
            return;
        }

        // With cross promo unavailable, the pattern walk is tried, or with patterns off only the
        // reload and refresh are queued.
        if (enablePattern) {
            tryShowByPattern("pattern");
        } else {
            scheduleNoAdsCentralReload();
            scheduleRefreshIfNeeded();
        }
    }

    /**
     * Stops automatic showing and every pending timer and load, then hides all slots and the cross
     * view. Loaders are not destroyed, so a later showBanner can show an ad that is already ready
     * without reloading.
     */
    void hideBanner() {
        allowAutoShowFlow = false;
        logHide("hideBanner()", currentShownKey);

        if (firstShowTimeout != null) {
            main.removeCallbacks(firstShowTimeout);
            firstShowTimeout = null;
        }
        main.removeCallbacksAndMessages(loadToken);
        levelPlay.clearScheduled();
        cancelRefresh();
        cancelNoAdsReload();

        autoShowPending = false;

        lastHeartbeatSwapTs = 0L;
        // Zeroing these lets the next showBanner and heartbeat pass their debounce checks.
        lastShowAttemptUptime = 0L;

        hideAllSlotsInternal(true);

        anyNetworkBannerVisible = false;
        crossPrimaryOnScreen = false;
        notifyVisible(false);

        cross.stop();
    }

    void hideAllSlots() {
        hideAllSlotsInternal(true);
    }

    /**
     * Final teardown: detaches the cross controller, destroys the three loaders and resets state,
     * including the once-per-instance analytics flags and the no-ads backoff.
     */
    void destroy() {
        allowAutoShowFlow = false;

        cross.detach();
        main.removeCallbacksAndMessages(loadToken);
        levelPlay.clearScheduled();
        cancelRefresh();
        cancelNoAdsReload();

        levelPlay.destroy();
        admobNative.destroy();
        admobBanner.destroy();

        hideAllSlotsInternal(true);

        // Null removes every callback and message on this handler, including refresh, no-ads and
        // delayed swap retries that carry no token.
        main.removeCallbacksAndMessages(null);

        if (firstShowTimeout != null) {
            main.removeCallbacks(firstShowTimeout);
            firstShowTimeout = null;
        }
        autoShowPending = false;
        loadsStarted = false;
        totalInitialLoads = 0;
        completedInitialLoads = 0;
        finishedKeys.clear();

        hasEverShownNetworkBanner = false;
        hasEverShownCrossBanner = false;
        markNextShowAsRefreshNetwork = false;
        markNextShowAsRefreshCross = false;
        topupScheduledKeys.clear();
        anyNetworkBannerVisible = false;
        crossPrimaryOnScreen = false;
        forceCrossArmed = false;
        notifyVisible(false);
        resetNoAdsCentralReloadState();
        BannerLogger.i("DESTROY done");
    }

    /**
     * Runs on the main looper. Each non-null list replaces the contents of the existing list in
     * place; a null list leaves that network unchanged. Loaders are trimmed to the new sizes, then
     * the pattern and cross gate are recomputed and, if asked, init restarts the flow.
     */
    void updateAdIds(AdIds newIds, boolean andReinit) {
        if (newIds == null) return;
        main.post(() -> {
            try {
                if (newIds.levelPlayBanners != null) { adIds.levelPlayBanners.clear(); adIds.levelPlayBanners.addAll(newIds.levelPlayBanners); }
                if (newIds.nativeBanners != null) { adIds.nativeBanners.clear(); adIds.nativeBanners.addAll(newIds.nativeBanners); }
                if (newIds.standardBanners != null) { adIds.standardBanners.clear(); adIds.standardBanners.addAll(newIds.standardBanners); }
            } catch (Throwable ignored) {}
            try { levelPlay.trimToSize(adIds.levelPlayBanners.size()); } catch (Throwable ignored) {}
            try { admobNative.trimToSize(adIds.nativeBanners.size()); } catch (Throwable ignored) {}
            try { admobBanner.trimToSize(adIds.standardBanners.size()); } catch (Throwable ignored) {}

            recomputeActivePattern();
            updateCrossCountryGate();
            if (andReinit) {
                init();
            }
        });
    }

    /**
     * Applies remote config only when its version differs from the last one applied, so repeated
     * calls cost little. It rebuilds the pattern, network flags and blocked countries, re-posts
     * the refresh and no-ads timers so new intervals apply, and swaps from cross promo to a ready
     * network ad. Any error is logged; fields set before it keep their new values.
     */
    private void ensureRemoteConfigSynced() {
        try {
            long v = RemoteBannerConfig.getVersion();
            if (v == lastSeenRemoteVersion) return;

            // Stored before applying, so a failure later in this block is not retried until the
            // version changes or onRemoteConfigUpdated resets it.
            lastSeenRemoteVersion = v;

            long first = RemoteBannerConfig.getFirstShowMaxWaitMs();
            long refresh = RemoteBannerConfig.getRefreshAfterMs();
            if (first >= 1_000L) firstShowMaxWaitMs = first;
            if (refresh >= 1_000L) refreshAfterMs = refresh;

            rcCrossModeEnabled = RemoteBannerConfig.isCrossModeEnabledRemote();
            List<String> blockedCountries = RemoteBannerConfig.getCrossBlockedCountries();
            // An empty or missing remote list falls back to the built-in defaults rather than
            // leaving no country blocked.
            if (blockedCountries != null && !blockedCountries.isEmpty()) {
                crossPromoBlockedCountries = parseCountryList(joinCountries(blockedCountries));
            } else {
                crossPromoBlockedCountries = parseCountryList(joinCountries(BannerConfigDefaults.CROSS_BLOCKED_COUNTRIES));
            }

            rcAllowLevelPlay = RemoteBannerConfig.isAllowLevelPlayRemote();
            rcAllowStandard  = RemoteBannerConfig.isAllowStandardRemote();

            BannerManager.CursorMode mode = RemoteBannerConfig.getCursorMode();
            cursorMode = (mode != null) ? mode : BannerConfigDefaults.CURSOR_MODE;

            List<BannerManager.BannerStep> p = RemoteBannerConfig.getPattern();
            // A new generation with cleared top-up keys lets steps of the new pattern be topped up
            // again.
            patternGen++;
            topupScheduledKeys.clear();
            patternList.clear();

            if (enablePattern && p != null && !p.isEmpty()) {
                patternList.addAll(p);
                StringBuilder sb = new StringBuilder();
                sb.append("RC_PATTERN source=remote steps=");
                for (BannerManager.BannerStep s : p) sb.append(s).append(" ");
                BannerLogger.i(sb.toString());
            } else {
                patternList.addAll(BannerPattern.fallbackForSpecific(safeStr("gunweaponsim")));
                StringBuilder sb = new StringBuilder();
                sb.append("RC_PATTERN source=fallback steps=");
                for (BannerManager.BannerStep s : patternList) sb.append(s).append(" ");
                BannerLogger.i(sb.toString());
            }
            // Network flags are recomputed before AdMob steps are removed under the country gate.
            applyEffectiveNetworkFlags();
            if (ruHardGate) {
                BannerPattern.removeAdmobSteps(patternList);
            }

            updateCrossCountryGate();
            // Cancelling and re-posting restarts the refresh countdown with the possibly new
            // refreshAfterMs.
            if (anyNetworkBannerVisible || crossPrimaryOnScreen || refreshScheduled) {
                cancelRefresh();
                scheduleRefreshIfNeeded();
            }
            if (noAdsReloadScheduled) {
                cancelNoAdsReload();
                scheduleNoAdsCentralReload();
            }

            // Swaps from cross promo to a ready network ad after the rest of CROSS_MIN_DWELL_MS;
            // after 1 000 ms of dwell the swap is posted 1 200 ms later.
            if (crossPrimaryOnScreen && isAnyAdPrepared()) {
                long dwell = SystemClock.uptimeMillis() - crossShownAt;
                if (dwell < CROSS_MIN_DWELL_MS) {
                    main.postDelayed(() -> showBestNetworkNow("rc_swap"), CROSS_MIN_DWELL_MS - dwell);
                } else {
                    showBestNetworkNow("rc_swap");
                }
            } else if (anyNetworkBannerVisible) {
                scheduleRefreshIfNeeded();
            }

            BannerLogger.i("RC synced v=" + v +
                    " firstShowMaxWaitMs=" + firstShowMaxWaitMs +
                    " refreshAfterMs=" + refreshAfterMs +
                    " cross=" + rcCrossModeEnabled +
                    " std=" + useStandardBanners +
                    " lp=" + useLevelPlay +
                    " cursor=" + cursorMode +
                    " patternSize=" + patternList.size());

        } catch (Throwable t) {
            BannerLogger.w("ensureRemoteConfigSynced failed", t);
        }
    }
    /**
     * Overwrites useLevelPlay and useStandardBanners on every call. A network is used only when
     * both the build flag, or the value its setter gave, and the remote flag allow it. The hard
     * gate always turns standard banners off.
     */
    private void applyEffectiveNetworkFlags() {
        this.useLevelPlay = this.buildAllowLevelPlay && this.rcAllowLevelPlay;
        this.useStandardBanners = this.buildAllowStandard && this.rcAllowStandard;
        if (this.ruHardGate) {
            this.useStandardBanners = false;
        }

        BannerLogger.i("FLAGS buildLP=" + buildAllowLevelPlay + " buildStd=" + buildAllowStandard +
                " rcLP=" + rcAllowLevelPlay + " rcStd=" + rcAllowStandard +
                " -> useLP=" + useLevelPlay + " useStd=" + useStandardBanners +
                " ruGate=" + ruHardGate);
    }
    /**
     * Posts one load per unit the pattern names; a step with a null index means every unit of that
     * network. inFlight dedups keys such as LP:0 within one call, so LP:* followed by LP:0 with
     * two units posts LP:0 and LP:1 once each. LevelPlay slots already loading or scheduled are
     * skipped, and native loads are gated only by the country gate, not by a use flag.
     */
    private void kickoffLoadsFromPattern() {
        if (!ActivityChecks.isAlive(activity)) return;
        if (!hasInternetValidated()) return;
        if (!allowAutoShowFlow) return;

        java.util.Set<String> inFlight = new HashSet<>();
        for (int si = 0; si < patternList.size(); si++) {
            BannerManager.BannerStep s = patternList.get(si);
            if (s == null || s.type == BannerType.CROSS_PROMO) continue;

            if (s.type == BannerType.LEVELPLAY) {
                if (!useLevelPlay) continue;

                if (s.index == null) {
                    for (int i = 0; i < adIds.levelPlayBanners.size(); i++) {
                        String k = "LP:" + i;
                        // Checked before inFlight.add, so a slot already loading does not count
                        // toward this call's loads.
                        if (levelPlay.isLoadingOrScheduled(i)) continue;
                        if (!inFlight.add(k)) continue;

                        String unit = adIds.levelPlayBanners.get(i);
                        scheduleLevelPlayLoad(i, unit, 0L);
                    }
                } else {
                    int idx = s.index;
                    if (idx < 0 || idx >= adIds.levelPlayBanners.size()) continue;

                    String k = "LP:" + idx;
                    if (levelPlay.isLoadingOrScheduled(idx)) continue;
                    if (!inFlight.add(k)) continue;

                    String unit = adIds.levelPlayBanners.get(idx);
                    scheduleLevelPlayLoad(idx, unit, 0L);
                }
                continue;
            }

            if (s.type == BannerType.STANDARD) {
                if (ruHardGate) continue;
                if (!useStandardBanners) continue;

                if (s.index == null) {
                    for (int i = 0; i < adIds.standardBanners.size(); i++) {
                        String k = "STD:" + i;
                        if (!inFlight.add(k)) continue;

                        int idx = i;
                        String unit = adIds.standardBanners.get(i);
                        // Standard loads wait STANDARD_INIT_DELAY_MS and render into the shared
                        // AdMob banner container.
                        scheduleLoad(() -> admobBanner.load(idx, unit, views.admobBannerView()), STANDARD_INIT_DELAY_MS);
                    }
                } else {
                    int idx = s.index;
                    if (idx < 0 || idx >= adIds.standardBanners.size()) continue;

                    String k = "STD:" + idx;
                    if (!inFlight.add(k)) continue;

                    String unit = adIds.standardBanners.get(idx);
                    scheduleLoad(() -> admobBanner.load(idx, unit, views.admobBannerView()), STANDARD_INIT_DELAY_MS);
                }
                continue;
            }

            if (s.type == BannerType.NATIVE) {
                if (ruHardGate) continue;
                if (s.index == null) {
                    for (int i = 0; i < adIds.nativeBanners.size(); i++) {
                        String k = "NAT:" + i;
                        if (!inFlight.add(k)) continue;

                        int idx = i;
                        String unit = adIds.nativeBanners.get(i);
                        scheduleLoad(() -> admobNative.load(idx, unit), 0L);
                    }
                } else {
                    int idx = s.index;
                    if (idx < 0 || idx >= adIds.nativeBanners.size()) continue;

                    String k = "NAT:" + idx;
                    if (!inFlight.add(k)) continue;

                    String unit = adIds.nativeBanners.get(idx);
                    scheduleLoad(() -> admobNative.load(idx, unit), 0L);
                }
            }
        }

        // Only the loads posted here, which inFlight holds, can end the initial phase.
        if (initialLoadPhase && inFlight.size() < totalInitialLoads) {
            // Example: 4 expected but the pattern names only 2 units gives a total of 2; if both
            // have already finished, the phase ends here.
            totalInitialLoads = inFlight.size();
            if (completedInitialLoads >= totalInitialLoads) { initialLoadPhase = false; initialLoadsDone = true; }
        }
        BannerLogger.i("kickoffLoadsFromPattern done");
    }
    /**
     * Posts with loadToken so removeCallbacksAndMessages(loadToken) cancels every pending load at
     * once; a negative delay is clamped to now.
     */
    private void scheduleLoad(Runnable r, long delayMs) {
        long when = SystemClock.uptimeMillis() + Math.max(0L, delayMs);
        main.postAtTime(r, loadToken, when);
    }
    /**
     * Marks the slot scheduled before posting so the next kickoff skips it through
     * isLoadingOrScheduled; clearScheduled drops the mark.
     */
    private void scheduleLevelPlayLoad(int idx, String unit, long delayMs) {
        levelPlay.markScheduled(idx);
        scheduleLoad(() -> levelPlay.load(idx, unit), delayMs);
    }
    /**
     * Free heap headroom is the maximum heap minus the part in use. Example: 256 MB max with 250
     * MB used leaves 6 MB, under the 8 MB threshold, so top-ups are skipped. Errors count as not
     * critical.
     */
    private boolean isMemoryCritical() {
        try {
            Runtime rt = Runtime.getRuntime();
            long available = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
            return available < 8 * 1024 * 1024L;
        } catch (Throwable ignored) { return false; }
    }
    private void kickoffLoads() {
        kickoffLoadsFromPattern();
    }
    /**
     * Loads every non-empty LevelPlay unit at once, skipping slots already loading or scheduled.
     * These loads go straight to the loader, not through loadToken, so the token cancellations do
     * not reach them.
     */
    void triggerLevelPlayReload() {
        if (!ActivityChecks.isAlive(activity)) return;
        if (!useLevelPlay) return;
        if (!hasInternetValidated()) return;

        for (int i = 0; i < adIds.levelPlayBanners.size(); i++) {
            String unit = adIds.levelPlayBanners.get(i);
            if (unit == null || unit.isEmpty()) continue;
            if (!levelPlay.isLoadingOrScheduled(i)) {
                levelPlay.load(i, unit);
            } else {
                BannerLogger.i("triggerLevelPlayReload skip in-flight/scheduled idx=" + i);
            }
        }
        BannerLogger.i("triggerLevelPlayReload done slots=" + adIds.levelPlayBanners.size());
    }
    /**
     * Rebuilds the pattern from the remote list, or from the fallback when patterns are off or the
     * list is empty or unreadable, using the remote network flags from the last sync. The bumped
     * generation makes earlier top-up keys stale even though the set is kept.
     */
    private void recomputeActivePattern() {
        patternGen++;
        patternList.clear();

        List<BannerManager.BannerStep> remote = null;
        try { remote = RemoteBannerConfig.getPattern(); } catch (Throwable ignored) {}

        if (enablePattern && remote != null && !remote.isEmpty()) {
            patternList.addAll(remote);
        } else {
            patternList.addAll(BannerPattern.fallbackForSpecific(safeStr("gunweaponsim")));
        }
        applyEffectiveNetworkFlags();
        if (ruHardGate) {
            BannerPattern.removeAdmobSteps(patternList);
        }
        BannerLogger.i("PATTERN gen=" + patternGen + " size=" + patternList.size() + " enabled=" + enablePattern);
    }
    /**
     * Runs once, in the constructor. A failed country lookup counts as outside the gate; inside
     * it, the native and standard unit lists of adIds are emptied in place.
     */
    private void applyCountryHardGates() {
        boolean ru;
        try {
            ru = CountryChecker.isUserInAnyOf(activity, "RU");
        } catch (Throwable t) {
            ru = false;
        }
        this.ruHardGate = ru;
        if (!ruHardGate) return;
        adIds.nativeBanners.clear();
        adIds.standardBanners.clear();
        useStandardBanners = false;
    }
    /**
     * A failed lookup counts as not blocked. When cross promo is off locally or remotely, or the
     * country is blocked, forceCross is cleared and the cross view stopped and hidden; nothing
     * here shows it again when the gate opens.
     */
    private void updateCrossCountryGate() {
        boolean blocked;
        try {
            blocked = CountryChecker.isUserInAnyOf(activity, crossPromoBlockedCountries);
        } catch (Throwable t) {
            blocked = false;
        }
        crossPromoBlockedByCountry = blocked;
        if (!enableCrossPromo || !rcCrossModeEnabled || crossPromoBlockedByCountry) {
            forceCross = false;
            forceCrossArmed = false;
            cross.stop();
            cross.hideOnly();
        }
    }
    private boolean isCrossAllowed() {
        return cross.isAttached() && enableCrossPromo && rcCrossModeEnabled && !crossPromoBlockedByCountry;
    }
    /**
     * An exception thrown by the listener is swallowed so it cannot break the show flow.
     */
    private void notifyVisible(boolean vis) {
        if (visListener != null) {
            try { visListener.onBannerVisibilityChanged(vis); } catch (Throwable ignored) {}
        }
    }
    /**
     * Counts units per network rather than pattern steps; kickoffLoadsFromPattern lowers the total
     * when the pattern posts fewer loads. Native units count whenever the country gate is off,
     * standard units only while standard banners are in use.
     */
    private int computeExpectedInitialLoads() {
        int c = 0;

        if (useLevelPlay) {
            for (int i = 0; i < adIds.levelPlayBanners.size(); i++) {
                if (!shouldSkipInitialLoadForTest(BannerType.LEVELPLAY, i)) c++;
            }
        }
        if (!ruHardGate) {
            for (int i = 0; i < adIds.nativeBanners.size(); i++) {
                if (!shouldSkipInitialLoadForTest(BannerType.NATIVE, i)) c++;
            }
        }
        if (!ruHardGate && useStandardBanners) {
            for (int i = 0; i < adIds.standardBanners.size(); i++) {
                if (!shouldSkipInitialLoadForTest(BannerType.STANDARD, i)) c++;
            }
        }

        return c;
    }
    /**
     * A null index matches only a step with a null index, and an index only the same index; with
     * steps LP:*, LP:0 the lookup of LP:0 returns 1, not 0.
     */
    private int firstIndexOfInPattern(BannerType type, Integer index) {
        for (int i = 0; i < patternList.size(); i++) {
            BannerManager.BannerStep s = patternList.get(i);
            if (s == null || s.type != type) continue;
            if ((s.index == null && index == null) ||
                    (s.index != null && index != null && s.index.intValue() == index.intValue())) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Example: pattern LP:0, NAT:0, STD:0 with target STD:0 gives 0 < 2 for LP:0, so it ranks
     * above; a step missing from the pattern never ranks above.
     */
    private boolean isAboveInPattern(BannerType type, Integer index, BannerManager.BannerStep target) {
        int a = firstIndexOfInPattern(type, index);
        int t = firstIndexOfInPattern(target.type, target.index);
        return a >= 0 && t >= 0 && a < t;
    }
    /**
     * Skips a load only in test mode with the simulation flag and a forced first step set, and
     * only for steps ranked above that step.
     */
    private boolean shouldSkipInitialLoadForTest(BannerType type, Integer index) {
        if (!testMode) return false;
        if (!testSimulateMissingHigher) return false;
        if (debugForcedFirst == null) return false;

        return isAboveInPattern(type, index, debugForcedFirst);
    }
    /**
     * Ready means a LevelPlay slot reports ready, any native ad is held, or a standard banner is
     * ready; the AdMob sources count only while the country gate is off.
     */
    private boolean isAnyAdPrepared() {
        if (useLevelPlay && levelPlay.hasAnyReady()) return true;
        if (!ruHardGate && admobNative.hasAny()) return true;
        if (!ruHardGate && useStandardBanners && admobBanner.hasAnyReady()) return true;
        return false;
    }

    /**
     * Runs on the main looper for each loader completion. It first schedules a swap away from
     * cross promo if an ad became ready. Outside the initial phase each completion either shows a
     * ready ad when a show is pending or falls back to cross and the no-ads reload. Inside the
     * phase it counts distinct keys and, on the last one, shows the best ready ad or counts an
     * empty round.
     */
    private void onOneLoadFinished(String key, boolean success) {
        // Null keys share one placeholder, so they count as a single completion in the initial
        // phase.
        if (key == null) key = "_unknown_";

        BannerLogger.i("LOAD_DONE key=" + key
                + " success=" + success
                + " phase=" + initialLoadPhase
                + " done=" + initialLoadsDone
                + " completed=" + completedInitialLoads + "/" + totalInitialLoads
                + " anyPrepared=" + isAnyAdPrepared()
                + " allowFlow=" + allowAutoShowFlow);

        if (!allowAutoShowFlow) return;
        if (!hasInternetValidated()) return;
        // The swap is posted and re-checked after the minimum cross dwell; it happens only once
        // the initial phase is done, so completions inside the phase leave the cross view up.
        if (crossPrimaryOnScreen && isAnyAdPrepared()) {
            main.post(() -> {
                if (!allowAutoShowFlow || !hasInternetValidated()) return;
                long dwell = SystemClock.uptimeMillis() - crossShownAt;
                if (dwell < CROSS_MIN_DWELL_MS) {
                    main.postDelayed(() -> {
                        if (!allowAutoShowFlow || !hasInternetValidated()) return;
                        if (isAnyAdPrepared() && initialLoadsDone) {
                            showBestNetworkNow("cross_swap");
                        }
                    }, CROSS_MIN_DWELL_MS - dwell);
                } else if (initialLoadsDone) {
                    showBestNetworkNow("cross_swap");
                }
            });
        }
        // After the phase, each completion decides on its own, and a ready ad resets the no-ads
        // backoff.
        if (!initialLoadPhase) {
            if (!isAnyAdPrepared()) {
                if (isCrossAllowed() && enableCrossPromo) showCrossViewOnly("noPrepared");
                scheduleNoAdsCentralReload();
                scheduleRefreshIfNeeded();
                return;
            }
            resetNoAdsCentralReloadState();
            if (autoShowPending && !anyNetworkBannerVisible && !crossPrimaryOnScreen) {
                showBestNetworkNow("load_ready");
            }
            scheduleRefreshIfNeeded();
            return;
        }

        // Example: 3 expected, completions LP:0, NAT:0, LP:0 again, then STD:0; the repeat is
        // ignored and STD:0 brings the count to 3, ending the phase.
        if (!finishedKeys.add(key)) return;

        completedInitialLoads++;
        if (completedInitialLoads >= totalInitialLoads) {
            initialLoadPhase = false;
            initialLoadsDone = true;

            if (firstShowTimeout != null) {
                main.removeCallbacks(firstShowTimeout);
                firstShowTimeout = null;
            }

            if (isAnyAdPrepared()) {
                showBestNetworkNow("initial_done");
                resetNoAdsCentralReloadState();
                scheduleRefreshIfNeeded();
                // Top-up aims at steps ranked above the one just shown that have nothing ready.
                scheduleTopupTowardsStronger(lastShownStep);
                return;
            }

            if (isCrossAllowed() && enableCrossPromo) {
                showCrossViewOnly("initial_done");
            }

            // A phase that ends with nothing ready is one empty round for the backoff; the third
            // in a row raises the no-ads interval to 100 s.
            noAdsConsecutiveReloadFails++;
            if (noAdsConsecutiveReloadFails >= 3) {
                noAdsCurrentIntervalMs = NOADS_INTERVAL_RAISED_MS;
            }
            scheduleNoAdsCentralReload();
            scheduleRefreshIfNeeded();
        }
    }

    /**
     * Walks the pattern in order and shows the first enabled network step. The cross banner is
     * hidden once a step has shown. If nothing shows, it falls back to cross promo when allowed.
     */
    private boolean showBestNetworkNow(String reason) {
        if (!ActivityChecks.isAlive(activity)) return false;

        if (!hasInternetValidated()) return false;
        if (!allowAutoShowFlow) return false;
        if (!isAnyAdPrepared()) return false;

        // Inside the swap guard a retry is posted and true is returned because a show is queued;
        // the retry re-checks the gates before trying again.
        if (!beginSwapWindow()) {
            main.postDelayed(() -> {
                if (!ActivityChecks.isAlive(activity)) return;
                if (!allowAutoShowFlow || !hasInternetValidated() || !isAnyAdPrepared()) return;
                showBestNetworkNow(reason + "_retry");
            }, SWAP_GUARD_MS);
            return true;
        }

        // A forced step is tried before the pattern; unless persistent it is consumed even when
        // showing it fails.
        if (debugForcedFirst != null) {
            BannerManager.BannerStep step = debugForcedFirst;
            if (!debugForcePersistent) debugForcedFirst = null;
            if (showStepNow(step, reason + "_forced")) {
                cross.hideOnly();
                lastShownStep = step;
                scheduleRefreshIfNeeded();
                return true;
            }
        }

        BannerLogger.i("BEST_NETWORK patternSize=" + patternList.size()
                + " lp_ready=" + levelPlay.hasAnyReady()
                + " admobN_hasAny=" + admobNative.hasAny()
                + " admobB_hasAny=" + admobBanner.hasAnyReady()
                + " useLP=" + useLevelPlay);

        // Cross promo steps are skipped here and handled by the fallback below.
        for (int i = 0; i < patternList.size(); i++) {
            BannerManager.BannerStep s = patternList.get(i);
            if (s.type == BannerType.CROSS_PROMO) continue;
            boolean enabled = isStepEnabled(s);
            BannerLogger.d("BEST_STEP[" + i + "] " + s + " enabled=" + enabled);
            if (!enabled) continue;
            boolean shown = showStepNow(s, reason);
            if (shown) {
                cross.hideOnly();
                lastShownStep = s;
                scheduleRefreshIfNeeded();
                return true;
            }
        }
        // Falls back to cross promo when no enabled step shows; false tells callers no network ad
        // is on screen.
        if (isCrossAllowed() && enableCrossPromo) {
            showCrossViewOnly("fallback_after_best");
            scheduleNoAdsCentralReload();
            scheduleRefreshIfNeeded();
            return false;
        }

        return false;
    }
    /**
     * Used by showBanner when no ad is ready and cross promo is unavailable. It hands off to
     * showBestNetworkNow if an ad has become ready, then tries the one-shot and test-forced steps,
     * then walks the pattern. When nothing shows it posts top-up loads for every step with nothing
     * ready and queues the no-ads reload and refresh.
     */
    private void tryShowByPattern(String reason) {
        if (!ActivityChecks.isAlive(activity)) return;
        if (!hasInternetValidated()) return;
        if (!allowAutoShowFlow) return;
        if (patternList.isEmpty()) return;

        if (isAnyAdPrepared()) {
            showBestNetworkNow(reason);
            return;
        }

        if (preferNextShow != null) {
            BannerManager.BannerStep step = preferNextShow;
            preferNextShow = null;

            if (isStepEnabled(step) && showStepNow(step, "preferNext")) {
                lastShownStep = step;
                if (testMode) scheduleTopupTowardsStronger(step);
                scheduleRefreshIfNeeded();
                return;
            }
        }

        if (testMode && debugForcedFirst != null) {
            BannerManager.BannerStep first = debugForcedFirst;
            if (isStepEnabled(first)) {
                if (showStepNow(first, "debugForced")) {
                    lastShownStep = first;
                    if (!debugForcePersistent) debugForcedFirst = null;
                    scheduleTopupTowardsStronger(first);
                    scheduleRefreshIfNeeded();
                    return;
                } else {
                    if (!debugForcePersistent) debugForcedFirst = null;
                }
            } else {
                if (!debugForcePersistent) debugForcedFirst = null;
            }
        }

        final int n = patternList.size();
        int tries = 0;
        boolean shown = false;
        int cursor = 0;

        // cursor starts at 0 on every call and advances modulo n, so the n tries check each step
        // once in pattern order; a CROSS_PROMO step counts as enabled only while no network ad is
        // ready.
        while (tries < n && !shown) {
            BannerManager.BannerStep s = patternList.get(cursor);
            cursor = (cursor + 1) % n;
            tries++;

            if (!isStepEnabled(s)) continue;
            shown = showStepNow(s, "patternLoop");
            if (shown) lastShownStep = s;
        }

        if (!shown) {
            if (isCrossAllowed() && enableCrossPromo) {
                showCrossViewOnly("pattern_miss");
            }
            scheduleTopupFromGround();
            scheduleNoAdsCentralReload();
            scheduleRefreshIfNeeded();
        }
    }
    /**
     * Maps a step to its network's show method; a null index lets that method pick any ready slot.
     */
    private boolean showStepNow(BannerManager.BannerStep step, String reason) {
        switch (step.type) {
            case LEVELPLAY:
                return tryShowLevelPlayBanner(step.index, reason);
            case NATIVE:
                return tryShowAdmobNative(step.index, reason);
            case STANDARD:
                return tryShowAdmobBanner(step.index, reason);
            case CROSS_PROMO:
                return tryShowCrossPromo(reason);
            default:
                return false;
        }
    }
    /**
     * A step is enabled when its network is allowed and the named slot, or any slot for a null
     * index, holds a ready ad. Out-of-range indices are disabled; NAT:5 with two native units is
     * never enabled.
     */
    private boolean isStepEnabled(BannerManager.BannerStep s) {
        if (s == null) return false;
        switch (s.type) {
            case LEVELPLAY:
                if (!useLevelPlay) return false;
                return (s.index == null)
                        ? (!adIds.levelPlayBanners.isEmpty() && levelPlay.hasAnyReady())
                        : (s.index >= 0 && s.index < adIds.levelPlayBanners.size() && levelPlay.isReady(s.index));
            case NATIVE:
                if (ruHardGate) return false;
                return (s.index == null)
                        ? (!adIds.nativeBanners.isEmpty() && admobNative.hasAny())
                        : (s.index >= 0 && s.index < adIds.nativeBanners.size() && admobNative.get(s.index) != null);
            case STANDARD:
                if (ruHardGate) return false;
                if (!useStandardBanners) return false;
                return (s.index == null)
                        ? (!adIds.standardBanners.isEmpty() && admobBanner.hasAnyReady())
                        : (s.index >= 0 && s.index < adIds.standardBanners.size()
                        && admobBanner.get(s.index) != null
                        && admobBanner.isReady(s.index));
            case CROSS_PROMO:
                return isCrossAllowed() && enableCrossPromo && !isAnyAdPrepared();
        }
        return false;
    }
    private void cancelRefresh() {
        refreshScheduled = false;
        main.removeCallbacks(refreshRunnable);
    }
    /**
     * Removes any queued tick first, so at most one refresh is pending and its countdown restarts
     * from now.
     */
    private void scheduleRefreshIfNeeded() {
        main.removeCallbacks(refreshRunnable);
        refreshScheduled = true;
        main.postDelayed(refreshRunnable, refreshAfterMs);
        BannerLogger.d("REFRESH scheduled in " + refreshAfterMs + "ms");
    }
    /**
     * Clears the flag even when nothing was posted, so a stale true cannot block later scheduling.
     */
    private void cancelNoAdsReload() {
        if (noAdsReloadRunnable != null) {
            main.removeCallbacks(noAdsReloadRunnable);
            noAdsReloadRunnable = null;
        }
        noAdsReloadScheduled = false;
    }

    /**
     * Queues one reload round after noAdsCurrentIntervalMs, only while auto-show is on, connected,
     * nothing is ready and no round is already queued; returns whether it queued. The round
     * re-syncs config, restarts the initial-load bookkeeping and posts the loads, showing cross
     * promo meanwhile.
     */
    private boolean scheduleNoAdsCentralReload() {
        if (!allowAutoShowFlow) return false;
        if (!hasInternetValidated()) return false;
        if (isAnyAdPrepared()) return false;
        if (noAdsReloadScheduled) return false;

        cancelNoAdsReload();
        noAdsReloadScheduled = true;

        // Captured now; a later change to noAdsCurrentIntervalMs affects only later rounds.
        final long interval = noAdsCurrentIntervalMs;

        noAdsReloadRunnable = () -> {
            // Cleared first so the scheduling calls made during this round are not refused as
            // duplicates.
            noAdsReloadScheduled = false;
            noAdsReloadRunnable = null;
            if (!ActivityChecks.isAlive(activity)) return;
            if (!allowAutoShowFlow) return;

            if (!hasInternetValidated()) {
                scheduleNoAdsCentralReload();
                return;
            }
            ensureRemoteConfigSynced();
            updateCrossCountryGate();

            if (isAnyAdPrepared()) {
                resetNoAdsCentralReloadState();
                showBestNetworkNow("noads_reload_hit");
                scheduleRefreshIfNeeded();
                return;
            }
            completedInitialLoads = 0;
            totalInitialLoads = computeExpectedInitialLoads();
            initialLoadPhase = totalInitialLoads > 0;
            initialLoadsDone = (totalInitialLoads == 0);
            finishedKeys.clear();
            autoShowPending = true;

            if (isCrossAllowed() && enableCrossPromo) {
                showCrossViewOnly("noads_reload");
            }

            kickoffLoads();

            if (isAnyAdPrepared()) {
                resetNoAdsCentralReloadState();
                showBestNetworkNow("noads_reload_ok");
                scheduleRefreshIfNeeded();
            } else {
                // After 3 consecutive empty rounds the interval rises from 60 s to 100 s. Any
                // successful show resets it through resetNoAdsCentralReloadState. A round with
                // loads pending is counted when its initial phase ends.
                if (!initialLoadPhase) noAdsConsecutiveReloadFails++;
                if (noAdsConsecutiveReloadFails >= 3) {
                    noAdsCurrentIntervalMs = NOADS_INTERVAL_RAISED_MS;
                }
                // Re-checks after another interval and queues a new round only if none was queued
                // meanwhile by completing loads and still nothing is ready.
                main.postDelayed(() -> {
                    if (!allowAutoShowFlow) return;
                    if (!ActivityChecks.isAlive(activity)) return;
                    if (!noAdsReloadScheduled && !isAnyAdPrepared()) {
                        scheduleNoAdsCentralReload();
                    }
                }, noAdsCurrentIntervalMs);
            }
        };

        main.postDelayed(noAdsReloadRunnable, interval);
        return true;
    }

    /**
     * Called on every successful show: the backoff returns to 60 s with zero failures and any
     * queued round is dropped.
     */
    private void resetNoAdsCentralReloadState() {
        noAdsConsecutiveReloadFails = 0;
        noAdsCurrentIntervalMs = NOADS_INTERVAL_BASE_MS;
        noAdsReloadScheduled = false;
        cancelNoAdsReload();
    }
    /**
     * For each step ranked above the shown one with nothing ready, posts a staggered load once per
     * pattern generation. Only indexed steps get loads; null-index and cross promo steps use no
     * stagger slot. Example: shown at position 3 with positions 0 and 2 not ready gives loads at 0
     * ms and 5 500 ms.
     */
    private void scheduleTopupTowardsStronger(BannerManager.BannerStep actuallyShown) {
        if (isMemoryCritical()) {
            BannerLogger.w("scheduleTopupTowardsStronger skipped — memory critical");
            return;
        }
        if (actuallyShown == null) return;

        int shownIdx = firstIndexOfInPattern(actuallyShown.type, actuallyShown.index);
        // Nothing to do when the shown step is first in the pattern or not in it.
        if (shownIdx <= 0) return;

        int staggerIdx = 0;
        for (int i = 0; i < shownIdx; i++) {
            BannerManager.BannerStep s = patternList.get(i);
            if (isStepEnabled(s)) continue;

            // Keyed by generation so a rebuilt pattern can top up the same step again.
            String key = patternGen + "|" + s.toString();
            if (topupScheduledKeys.contains(key)) continue;
            topupScheduledKeys.add(key);

            long delay = (long) staggerIdx * TOPUP_STAGGER_MS;
            switch (s.type) {
                case LEVELPLAY:
                    if (useLevelPlay && s.index != null && s.index < adIds.levelPlayBanners.size()) {
                        int idx = s.index;
                        String unit = adIds.levelPlayBanners.get(idx);
                        scheduleLoad(() -> levelPlay.load(idx, unit), delay);
                    } else continue;
                    break;
                case NATIVE:
                    if (ruHardGate) continue;
                    if (s.index != null && s.index < adIds.nativeBanners.size()) {
                        int idx = s.index;
                        String unit = adIds.nativeBanners.get(idx);
                        scheduleLoad(() -> admobNative.load(idx, unit), delay);
                    } else continue;
                    break;
                case STANDARD:
                    if (ruHardGate) continue;
                    if (!useStandardBanners) continue;
                    if (s.index != null && s.index < adIds.standardBanners.size()) {
                        int idx = s.index;
                        String unit = adIds.standardBanners.get(idx);
                        scheduleLoad(() -> admobBanner.load(idx, unit, views.admobBannerView()), delay);
                    } else continue;
                    break;
                default:
                    continue;
            }
            staggerIdx++;
        }
    }
    /**
     * Posts staggered loads for every indexed step with nothing ready across the whole pattern. It
     * keeps no record of what it posted, so each call posts the loads again.
     */
    private void scheduleTopupFromGround() {
        if (isMemoryCritical()) {
            BannerLogger.w("scheduleTopupFromGround skipped — memory critical");
            return;
        }
        int staggerIdx = 0;

        for (int i = 0; i < patternList.size(); i++) {
            BannerManager.BannerStep s = patternList.get(i);
            if (s.type == BannerType.CROSS_PROMO) continue;
            if (isStepEnabled(s)) continue;

            long delay = (long) staggerIdx * TOPUP_STAGGER_MS;

            switch (s.type) {
                case LEVELPLAY:
                    if (useLevelPlay && s.index != null && s.index < adIds.levelPlayBanners.size()) {
                        int idx = s.index;
                        String unit = adIds.levelPlayBanners.get(idx);
                        scheduleLoad(() -> levelPlay.load(idx, unit), delay);
                    } else continue;
                    break;
                case NATIVE:
                    if (ruHardGate) continue;
                    if (s.index != null && s.index < adIds.nativeBanners.size()) {
                        int idx = s.index;
                        String unit = adIds.nativeBanners.get(idx);
                        scheduleLoad(() -> admobNative.load(idx, unit), delay);
                    } else continue;
                    break;
                case STANDARD:
                    if (ruHardGate) continue;
                    if (!useStandardBanners) continue;
                    if (s.index != null && s.index < adIds.standardBanners.size()) {
                        int idx = s.index;
                        String unit = adIds.standardBanners.get(idx);
                        scheduleLoad(() -> admobBanner.load(idx, unit, views.admobBannerView()), delay);
                    } else continue;
                    break;
                default:
                    continue;
            }
            staggerIdx++;
        }
    }
    /**
     * The refresh flag wins over the first-show event; the first event goes out at most once per
     * instance, and a show that is neither sends nothing. The refresh flag is cleared after each
     * show.
     */
    private void trySendBannerAnalyticsOnShow(boolean isCross) {
        if (isCross) {
            if (markNextShowAsRefreshCross) {
                sendAnalytics(EV_CROSS_REFRESH);
            } else if (!hasEverShownCrossBanner) {
                sendAnalytics(EV_CROSS_FIRST);
                hasEverShownCrossBanner = true;
            }
            markNextShowAsRefreshCross = false;
            return;
        }
        if (markNextShowAsRefreshNetwork) {
            sendAnalytics(EV_BANNER_REFRESH);
        } else if (!hasEverShownNetworkBanner) {
            sendAnalytics(EV_BANNER_FIRST);
            hasEverShownNetworkBanner = true;
        }
        markNextShowAsRefreshNetwork = false;
    }
    /**
     * Trims each value; null stays null.
     */
    private void setCurrentShownMeta(String adFormat, String network, String adUnitId) {
        this.currentShownAdFormat = (adFormat == null) ? null : adFormat.trim();
        this.currentShownNetwork   = (network == null) ? null : network.trim();
        this.currentShownAdUnitId  = (adUnitId != null) ? adUnitId.trim() : null;
    }
    /**
     * Shows the cross view in place of the network slots, only while cross promo is allowed,
     * auto-show is on and no network ad is ready. Inside the swap guard it re-posts itself with a
     * _retry suffix. It resets the no-ads backoff and restarts the refresh countdown.
     */
    private void showCrossViewOnly(String reason) {
        if (!isCrossAllowed()) return;
        if (!ActivityChecks.isAlive(activity)) return;
        if (!allowAutoShowFlow) return;
        if (isAnyAdPrepared()) return;

        if (!beginSwapWindow()) {
            main.postDelayed(() -> showCrossViewOnly(reason + "_retry"), SWAP_GUARD_MS);
            return;
        }

        anyNetworkBannerVisible = false;
        crossPrimaryOnScreen = true;
        // Start of the dwell that the heartbeat and swap code measure.
        crossShownAt = SystemClock.uptimeMillis();
        notifyVisible(true);
        resetNoAdsCentralReloadState();
        scheduleRefreshIfNeeded();

        trySendBannerAnalyticsOnShow(true);
        setCurrentShownMeta("banner", "CrossPromo", null);
        hideAllSlotsInternal(!forceCross);

        cross.startAndShow();
        closeBanner(true);
    }
    /**
     * Called by the cross controller; swaps to a ready network ad once the cross view has been up
     * for CROSS_MIN_DWELL_MS. Example: a tick accepted at 1.0 s of dwell is too early but still
     * sets the stamp, so a tick at 2.5 s is debounced and the swap waits for a tick at 3.0 s or
     * later.
     */
    private void onCrossHeartbeat() {
        if (!ActivityChecks.isAlive(activity)) return;
        if (!isCrossAllowed()) return;
        if (!crossPrimaryOnScreen) return;
        if (!allowAutoShowFlow) return;
        long now = SystemClock.uptimeMillis();
        if (now - lastHeartbeatSwapTs < HEARTBEAT_SWAP_DEBOUNCE_MS) return;
        lastHeartbeatSwapTs = now;
        long dwell = SystemClock.uptimeMillis() - crossShownAt;
        if (dwell >= CROSS_MIN_DWELL_MS && isAnyAdPrepared()) {
            showBestNetworkNow("cross_heartbeat");
        }
    }
    /**
     * Handler for CROSS_PROMO steps. If the cross view is already active it rotates to the next
     * item and shows it again, marking that as a refresh once a cross banner has been shown
     * before. Otherwise it shows cross promo and starts a new round of loads with a first-show
     * timeout.
     */
    private boolean tryShowCrossPromo(String reason) {
        if (!isCrossAllowed()) return false;
        if (!enableCrossPromo) return false;
        if (!allowAutoShowFlow) return false;
        if (isAnyAdPrepared()) return false;

        if (SystemClock.uptimeMillis() - lastSwapUptime < SWAP_GUARD_MS) return true;
        if (cross.isActive()) {
            if (!markNextShowAsRefreshCross && hasEverShownCrossBanner) {
                markNextShowAsRefreshCross = true;
            }
            cross.rotateNow();
            showCrossViewOnly("cross_active:" + reason);
            return true;
        }
        showCrossViewOnly("cross_start:" + reason);
        kickoffReloadAfterCross();
        scheduleRefreshIfNeeded();
        logShow(reason, new BannerManager.BannerStep(BannerType.CROSS_PROMO, null));
        return true;
    }
    /**
     * Same bookkeeping reset as a fresh showBanner round; this timeout does not fall back to cross
     * promo, which is already up.
     */
    private void kickoffReloadAfterCross() {
        completedInitialLoads = 0;
        totalInitialLoads = computeExpectedInitialLoads();
        initialLoadPhase = totalInitialLoads > 0;
        initialLoadsDone = (totalInitialLoads == 0);
        finishedKeys.clear();

        if (!initialLoadsDone) {
            if (firstShowTimeout != null) main.removeCallbacks(firstShowTimeout);
            firstShowTimeout = () -> {
                if (!allowAutoShowFlow || !hasInternetValidated()) return;
                initialLoadPhase = false;
                initialLoadsDone = true;
                boolean shown = showBestNetworkNow("cross_reload_timeout");
                if (!shown) {
                    scheduleNoAdsCentralReload();
                    scheduleRefreshIfNeeded();
                }
            };
            main.postDelayed(firstShowTimeout, firstShowMaxWaitMs);
        }

        kickoffLoads();
    }
    /**
     * The AdMob containers are emptied, but the LevelPlay view is only hidden and stays attached,
     * so showing it again skips re-parenting. The bottom container is left as it is.
     */
    private void hideAllSlotsInternal(boolean closeBtnAlso) {
        if (currentShownKey != null) logHide("hideAllSlotsInternal(" + closeBtnAlso + ")", currentShownKey);

        ViewGroup ironSrc = views.ironSourceBannerView();
        if (ironSrc != null) ironSrc.setVisibility(View.GONE);

        ViewGroup ad = views.admobBannerView();
        if (ad != null) { ad.removeAllViews(); ad.setVisibility(View.GONE); }

        ViewGroup nat = views.nativeBanner();
        if (nat != null) { nat.removeAllViews(); nat.setVisibility(View.GONE); }

        View ad_divider = views.dividerAdmob();
        if (ad_divider != null) ad_divider.setVisibility(View.GONE);

        View nat_divider = views.dividerNativeAdmob();
        if (nat_divider != null) nat_divider.setVisibility(View.GONE);

        View l_divider = views.dividerIronSource();
        if (l_divider != null) l_divider.setVisibility(View.GONE);

        if (closeBtnAlso) closeBanner(false);

        currentShownView = null;
        currentShownKey = null;
        setCurrentShownMeta(null, null, null);

        anyNetworkBannerVisible = false;
        notifyVisible(false);
    }
    /**
     * Uses the requested slot when ready, else the first ready slot in the snapshot's iteration
     * order. The view is moved into the LevelPlay container if it sits elsewhere; a missing
     * container returns false before anything is hidden.
     */
    private boolean tryShowLevelPlayBanner(Integer requestedIndex, String reason) {
        if (!useLevelPlay) return false;
        if (adIds.levelPlayBanners.isEmpty()) return false;

        LevelPlayBannerAdView chosen = null;
        Integer chosenIdx = null;

        if (requestedIndex != null && levelPlay.isReady(requestedIndex)) {
            chosenIdx = requestedIndex;
            chosen = levelPlay.get(requestedIndex);
        }

        if (chosen == null) {
            for (Map.Entry<Integer, LevelPlayBannerAdView> e : levelPlay.snapshot().entrySet()) {
                int i = e.getKey();
                if (levelPlay.isReady(i) && e.getValue() != null) {
                    chosen = e.getValue();
                    chosenIdx = i;
                    break;
                }
            }
        }

        if (chosen == null || chosenIdx == null) return false;

        ViewGroup banner = views.ironSourceBannerView();
        ViewGroup wrap = views.bottomBannerContainer();
        if (banner == null) return false;

        // hideAllSlotsInternal clears the visible flag and notifies false, so the flags and the
        // notification below must come after it.
        hideAllSlotsInternal(!forceCross);
        View l_divider = views.dividerIronSource();
        if (l_divider != null) l_divider.setVisibility(View.VISIBLE);

        if (chosen.getParent() != banner) {
            if (chosen.getParent() instanceof ViewGroup) {
                ((ViewGroup) chosen.getParent()).removeView(chosen);
            }
            banner.addView(chosen);
        }

        if (wrap != null) wrap.setVisibility(View.VISIBLE);
        banner.setVisibility(View.VISIBLE);

        trySendBannerAnalyticsOnShow(false);
        anyNetworkBannerVisible = true;
        crossPrimaryOnScreen = false;
        notifyVisible(true);
        resetNoAdsCentralReloadState();

        currentShownView = chosen;
        currentShownKey = "LP_BANNER:" + chosenIdx;
        setCurrentShownMeta("banner", "LevelPlay",
                (chosenIdx >= 0 && chosenIdx < adIds.levelPlayBanners.size()) ? adIds.levelPlayBanners.get(chosenIdx) : null);
        cross.stop();
        closeBanner(true);

        logShow(reason, new BannerManager.BannerStep(BannerType.LEVELPLAY, chosenIdx));
        return true;
    }
    /**
     * Picks the requested native ad if held, else the first held one in snapshot order, and
     * inflates a fresh view for it on each show. An inflate Error is caught separately and returns
     * false so the pattern loop can try the next step.
     */
    private boolean tryShowAdmobNative(Integer requestedIndex, String reason) {
        if (ruHardGate) return false;
        if (adIds.nativeBanners.isEmpty()) return false;

        NativeAd chosen = null;
        Integer chosenIdx = null;

        if (requestedIndex != null) {
            NativeAd ready = admobNative.get(requestedIndex);
            if (ready != null) { chosen = ready; chosenIdx = requestedIndex; }
        }
        if (chosen == null) {
            for (Map.Entry<Integer, NativeAd> e : admobNative.snapshot().entrySet()) {
                if (e.getValue() != null) { chosen = e.getValue(); chosenIdx = e.getKey(); break; }
            }
        }
        if (chosen == null) return false;

        NativeAdView adView;
        try {
            adView = (NativeAdView) activity.getLayoutInflater().inflate(R.layout.admob_native_banner, null);
        } catch (Error oom) {
            BannerLogger.w("tryShowAdmobNative OOM inflate — skipping to next pattern step");
            return false;
        } catch (Throwable t) {
            BannerLogger.w("tryShowAdmobNative inflate err: " + t.getMessage());
            return false;
        }

        final String unit = (chosenIdx != null && chosenIdx >= 0 && chosenIdx < adIds.nativeBanners.size())
                ? adIds.nativeBanners.get(chosenIdx) : null;

        try {
            // Set before display so paid events reach report; micros are divided by 1 000 000, so
            // 1 250 000 micros reports 1.25, and zero values are dropped.
            chosen.setAdEventCallback(new NativeAdEventCallback() {
                @Override public void onAdShowedFullScreenContent() {}
                @Override public void onAdDismissedFullScreenContent() {}
                @Override public void onAdImpression() {}
                @Override public void onAdClicked() {}
                @Override public void onAdPaid(AdValue adValue) {
                    try {
                        double v = adValue.getValueMicros() / 1_000_000.0;
                        String cur = adValue.getCurrencyCode();
                        if (v > 0) report("AdMob", cur, v);
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}

        try { NativeAdViewPopulator.populate(chosen, adView); } catch (Throwable ignored) {}

        ViewGroup wrap = views.nativeBanner();
        ViewGroup bottomContainer = views.bottomBannerContainer();
        // A missing native container returns false after the view was inflated and populated but
        // before any slot was touched.
        if (wrap == null) return false;

        hideAllSlotsInternal(!forceCross);
        View nat_divider = views.dividerNativeAdmob();
        if (nat_divider != null) nat_divider.setVisibility(View.VISIBLE);
        try { wrap.addView(adView); } catch (Throwable ignored) {}
        if (bottomContainer != null) bottomContainer.setVisibility(View.VISIBLE);
        wrap.setVisibility(View.VISIBLE);

        trySendBannerAnalyticsOnShow(false);
        anyNetworkBannerVisible = true;
        crossPrimaryOnScreen = false;
        notifyVisible(true);
        resetNoAdsCentralReloadState();

        currentShownView = adView;
        currentShownKey = "ADMOB_NATIVE";
        setCurrentShownMeta("native_banner", "AdMob", unit);
        cross.stop();
        closeBanner(true);

        logShow(reason, new BannerManager.BannerStep(BannerType.NATIVE, chosenIdx));
        return true;
    }
    /**
     * Uses the requested index when ready, else scans units in index order for the first ready
     * one. A getView error returns false so the pattern moves on.
     */
    private boolean tryShowAdmobBanner(Integer requestedIndex, String reason) {
        if (ruHardGate) return false;
        if (!useStandardBanners) return false;
        if (adIds.standardBanners.isEmpty()) return false;

        Integer idx = null;
        if (requestedIndex != null && admobBanner.isReady(requestedIndex)) idx = requestedIndex;
        if (idx == null) {
            for (int i = 0; i < adIds.standardBanners.size(); i++) {
                if (admobBanner.isReady(i)) { idx = i; break; }
            }
        }
        if (idx == null) return false;

        BannerAd loaded = admobBanner.getBannerAd(idx);
        if (loaded == null) return false;

        View view;
        try {
            view = loaded.getView(activity);
        } catch (Throwable t) {
            BannerLogger.w("tryShowAdmobBanner getView failed: " + t);
            return false;
        }
        if (view == null) return false;

        final int usedIdx = idx.intValue();
        try {
            loaded.setAdEventCallback(new BannerAdEventCallback() {
                @Override public void onAdShowedFullScreenContent() {}
                @Override public void onAdDismissedFullScreenContent() {}
                @Override public void onAdImpression() {}
                @Override public void onAdClicked() {}

                @Override
                public void onAdPaid(AdValue adValue) {
                    try {
                        double v = adValue.getValueMicros() / 1_000_000.0;
                        String cur = adValue.getCurrencyCode();
                        if (v > 0) {
                            report("AdMob", cur, v);
                        }
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}

        ViewGroup wrap = views.admobBannerView();
        ViewGroup bottomContainer = views.bottomBannerContainer();
        if (wrap == null) return false;

        hideAllSlotsInternal(!forceCross);
        View ad_divider = views.dividerAdmob();
        if (ad_divider != null) ad_divider.setVisibility(View.VISIBLE);
        // Detaching first lets the same view be added again after an earlier show.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        wrap.addView(view);
        if (bottomContainer != null) bottomContainer.setVisibility(View.VISIBLE);
        wrap.setVisibility(View.VISIBLE);

        trySendBannerAnalyticsOnShow(false);
        anyNetworkBannerVisible = true;
        crossPrimaryOnScreen = false;
        notifyVisible(true);
        resetNoAdsCentralReloadState();

        currentShownView = view;
        currentShownKey = "ADMOB_STD:" + usedIdx;
        setCurrentShownMeta("banner", "AdMob",
                (usedIdx >= 0 && usedIdx < adIds.standardBanners.size()) ? adIds.standardBanners.get(usedIdx) : null);
        cross.stop();
        closeBanner(true);

        logShow(reason, new BannerManager.BannerStep(BannerType.STANDARD, usedIdx));
        return true;
    }
    /**
     * Sends revenue to Singular, then Firebase, each in its own try so one failing does not stop
     * the other. Non-positive values are dropped and a missing currency becomes USD. The format is
     * the shown format upper-cased, native_banner becoming NATIVE_BANNER, or BANNER when none is
     * set.
     */
    @Override
    public void report(String network, String currency, double value) {
        if (value <= 0) return;
        String cur = (currency == null || currency.isEmpty()) ? "USD" : currency;

        try { Singular.adRevenue(new SingularAdData(network, cur, value)); } catch (Throwable ignored) {}

        try {
            String unit = currentShownAdUnitId;
            String format = (currentShownAdFormat != null && !currentShownAdFormat.isEmpty())
                    ? currentShownAdFormat.toUpperCase(Locale.US) : "BANNER";
            String platform = resolvePlatformName(network);
            FirebaseRevenueReporter.reportAdImpression(
                    activity.getApplicationContext(),
                    platform,
                    network,
                    format,
                    unit,
                    cur,
                    value
            );
        } catch (Throwable ignored) {}
    }
    /**
     * Case-insensitive substring match: ironSource_bidding maps to LevelPlay, names with admob or
     * google map to AdMob, anything else comes back unchanged and null gives unknown.
     */
    private static String resolvePlatformName(String network) {
        if (network == null) return "unknown";
        String n = network.toLowerCase(Locale.US);
        if (n.contains("levelplay") || n.contains("ironsource") || n.contains("iron_source")) return "LevelPlay";
        if (n.contains("admob") || n.contains("google")) return "AdMob";
        return network;
    }
    private void sendAnalytics(String event) {
        GameAnalytics.addDesignEvent(event);
        BannerLogger.i("Analytics " + event);
    }

    /**
     * The post moves completion handling onto the main looper, whatever thread delivered the
     * callback.
     */
    @Override
    public void onFinished(String key, boolean success) {
        BannerLogger.d("LOAD cb RECV key=" + key + " success=" + success);
        main.post(() -> onOneLoadFinished(key, success));
    }

    /**
     * Formats a step as its type followed by :index, or :* for a null index.
     */
    private static String stepStr(BannerManager.BannerStep s) {
        if (s == null) return "null";
        return s.type + (s.index != null ? (":" + s.index) : ":*");
    }

    /**
     * Reads the current shown fields, so callers set them before logging.
     */
    private void logShow(String reason, BannerManager.BannerStep step) {
        BannerLogger.i("SHOW reason=" + reason
                + " step=" + stepStr(step)
                + " key=" + currentShownKey
                + " fmt=" + currentShownAdFormat
                + " net=" + currentShownNetwork
                + " unit=" + currentShownAdUnitId);
    }

    private void logHide(String where, String key) {
        BannerLogger.i("HIDE where=" + where + " prev=" + (key == null ? "null" : key));
    }

    private void logRefreshTick() {
        BannerLogger.i("REFRESH tick prepared=" + isAnyAdPrepared()
                + " crossAllowed=" + (isCrossAllowed() && enableCrossPromo)
                + " current=" + (currentShownKey == null ? "null" : currentShownKey));
    }

    /**
     * Needs the active network to report both the internet and validated capabilities. A missing
     * ConnectivityManager or a thrown error counts as connected, while a missing network or
     * missing capabilities counts as offline.
     */
    private boolean hasInternetValidated() {
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            Network net = cm.getActiveNetwork();
            if (net == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps == null) return false;
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false;
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return false;
            return true;
        } catch (Throwable t) {
            return true;
        }
    }
    private static String safeStr(String s) { return (s == null) ? "" : s.trim(); }
    /**
     * Null entries are skipped, so AA, null, BB gives AA,BB.
     */
    private static String joinCountries(List<String> codes) {
        if (codes == null || codes.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String c : codes) {
            if (c == null) continue;
            if (sb.length() > 0) sb.append(",");
            sb.append(c);
        }
        return sb.toString();
    }
    /**
     * Accepts semicolons and bars as well as commas; " aa; bb|cc " gives AA, BB and CC, and blank
     * parts are dropped.
     */
    private static String[] parseCountryList(String raw) {
        if (raw == null) return new String[0];
        String normalized = raw.replace(";", ",").replace("|", ",");
        String[] parts = normalized.split(",");
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String p : parts) {
            if (p == null) continue;
            String code = p.trim().toUpperCase(Locale.US);
            if (code.length() == 0) continue;
            out.add(code);
        }
        return out.toArray(new String[0]);
    }
    /**
     * Returns a copy, so callers cannot change the live pattern.
     */
    java.util.List<BannerManager.BannerStep> debugGetPatternList() {
        return new java.util.ArrayList<>(patternList);
    }

    /**
     * Reports raw loader state, without the use flags and country gate that isStepEnabled applies.
     */
    boolean debugIsLoaded(BannerManager.BannerStep s) {
        if (s == null) return false;
        try {
            switch (s.type) {
                case LEVELPLAY:
                    return s.index == null
                            ? levelPlay.hasAnyReady()
                            : levelPlay.isReady(s.index);
                case NATIVE:
                    return s.index == null
                            ? admobNative.hasAny()
                            : admobNative.get(s.index) != null;
                case STANDARD:
                    return s.index == null
                            ? admobBanner.hasAnyReady()
                            : admobBanner.isReady(s.index);
                default:
                    return false;
            }
        } catch (Throwable ignored) { return false; }
    }
    /**
     * Posts loads straight to the loaders, bypassing the use flags, the country gate, loadToken
     * and the schedule marks; a null index loads every unit of that network.
     */
    void debugForceLoad(BannerManager.BannerStep s) {
        if (s == null) return;
        if (!ActivityChecks.isAlive(activity)) return;
        main.post(() -> {
            try {
                switch (s.type) {
                    case LEVELPLAY:
                        if (s.index == null) {
                            for (int i = 0; i < adIds.levelPlayBanners.size(); i++)
                                levelPlay.load(i, adIds.levelPlayBanners.get(i));
                        } else if (s.index < adIds.levelPlayBanners.size()) {
                            levelPlay.load(s.index, adIds.levelPlayBanners.get(s.index));
                        } else {
                            BannerLogger.w("debugForceLoad: LEVELPLAY index=" + s.index
                                    + " out of range size=" + adIds.levelPlayBanners.size());
                        }
                        break;
                    case NATIVE:
                        if (s.index == null) {
                            for (int i = 0; i < adIds.nativeBanners.size(); i++)
                                admobNative.load(i, adIds.nativeBanners.get(i));
                        } else if (s.index < adIds.nativeBanners.size()) {
                            admobNative.load(s.index, adIds.nativeBanners.get(s.index));
                        } else {
                            BannerLogger.w("debugForceLoad: NATIVE index=" + s.index + " out of range");
                        }
                        break;
                    case STANDARD:
                        if (s.index == null) {
                            for (int i = 0; i < adIds.standardBanners.size(); i++)
                                admobBanner.load(i, adIds.standardBanners.get(i), views.admobBannerView());
                        } else if (s.index < adIds.standardBanners.size()) {
                            admobBanner.load(s.index, adIds.standardBanners.get(s.index), views.admobBannerView());
                        } else {
                            BannerLogger.w("debugForceLoad: STANDARD index=" + s.index + " out of range");
                        }
                        break;
                    default:
                        break;
                }
            } catch (Throwable ignored) {}
        });
    }

    /** Purely synchronous. Must be called on the main thread. Returns true on success. */
    boolean debugForceShowStep(BannerManager.BannerStep s) {
        if (s == null) return false;
        if (!ActivityChecks.isAlive(activity)) return false;
        try {
            // Clears every slot and the cross view first, and a null index means slot 0. Unlike
            // the normal show paths it sends no analytics and leaves the no-ads backoff alone.
            hideAllSlotsInternal(true);
            cross.hideOnly();
            cross.stop();
            crossPrimaryOnScreen = false;

            switch (s.type) {
                case LEVELPLAY: {
                    int idx = (s.index != null) ? s.index : 0;
                    if (!levelPlay.isReady(idx)) return false;
                    LevelPlayBannerAdView adView = levelPlay.get(idx);
                    if (adView == null) return false;
                    ViewGroup band = views.ironSourceBannerView();
                    ViewGroup wrap = views.bottomBannerContainer();
                    if (band == null) return false;
                    if (adView.getParent() != band) {
                        if (adView.getParent() instanceof ViewGroup)
                            ((ViewGroup) adView.getParent()).removeView(adView);
                        band.addView(adView);
                    }
                    band.setVisibility(View.VISIBLE);
                    if (wrap != null) wrap.setVisibility(View.VISIBLE);
                    currentShownView = adView;
                    currentShownKey = "LP_BANNER:" + idx;
                    setCurrentShownMeta("banner", "LevelPlay",
                            idx < adIds.levelPlayBanners.size() ? adIds.levelPlayBanners.get(idx) : null);
                    anyNetworkBannerVisible = true;
                    notifyVisible(true);
                    closeBanner(true);
                    logShow("debugForce", s);
                    return true;
                }
                case NATIVE: {
                    int idx = (s.index != null) ? s.index : 0;
                    NativeAd nativeAd = admobNative.get(idx);
                    if (nativeAd == null) return false;
                    NativeAdView adView;
                    try {
                        adView = (NativeAdView) activity.getLayoutInflater()
                                .inflate(R.layout.admob_native_banner, null);
                    } catch (Error oom) {
                        BannerLogger.w("debugForceShowStep NATIVE OOM inflate"); return false;
                    } catch (Throwable t) { return false; }
                    try { NativeAdViewPopulator.populate(nativeAd, adView); } catch (Throwable ignored) {}
                    ViewGroup natWrap = views.nativeBanner();
                    ViewGroup wrap = views.bottomBannerContainer();
                    if (natWrap == null) return false;
                    natWrap.addView(adView);
                    natWrap.setVisibility(View.VISIBLE);
                    if (wrap != null) wrap.setVisibility(View.VISIBLE);
                    currentShownView = adView;
                    currentShownKey = "ADMOB_NATIVE:" + idx;
                    setCurrentShownMeta("native_banner", "AdMob",
                            idx < adIds.nativeBanners.size() ? adIds.nativeBanners.get(idx) : null);
                    anyNetworkBannerVisible = true;
                    notifyVisible(true);
                    closeBanner(true);
                    logShow("debugForce", s);
                    return true;
                }
                case STANDARD: {
                    int idx = (s.index != null) ? s.index : 0;
                    if (!admobBanner.isReady(idx)) return false;
                    BannerAd bAd = admobBanner.getBannerAd(idx);
                    if (bAd == null) return false;
                    View v;
                    try { v = bAd.getView(activity); }
                    catch (Throwable t) { return false; }
                    if (v == null) return false;
                    ViewGroup adWrap = views.admobBannerView();
                    ViewGroup wrap = views.bottomBannerContainer();
                    if (adWrap == null) return false;
                    if (v.getParent() instanceof ViewGroup)
                        ((ViewGroup) v.getParent()).removeView(v);
                    adWrap.addView(v);
                    adWrap.setVisibility(View.VISIBLE);
                    if (wrap != null) wrap.setVisibility(View.VISIBLE);
                    currentShownView = v;
                    currentShownKey = "ADMOB_STD:" + idx;
                    setCurrentShownMeta("banner", "AdMob",
                            idx < adIds.standardBanners.size() ? adIds.standardBanners.get(idx) : null);
                    anyNetworkBannerVisible = true;
                    notifyVisible(true);
                    closeBanner(true);
                    logShow("debugForce", s);
                    return true;
                }
                default:
                    return false;
            }
        } catch (Throwable t) {
            BannerLogger.w("debugForceShowStep error", t); return false;
        }
    }
    /**
     * Sets the step as both the one-shot and the forced-first step, enables auto-show and clears
     * the debounce. It then tries to show the step at once and, if it is not loaded yet, retries
     * every 500 ms up to 24 times, about 12 s.
     */
    void debugSetForcedNext(BannerManager.BannerStep s) {
        if (s == null) return;
        preferNextShow = s;
        debugForcedFirst = s;
        debugForcePersistent = false;
        allowAutoShowFlow = true;
        lastShowAttemptUptime = 0L;

        main.post(() -> {
            if (!ActivityChecks.isAlive(activity)) return;
            if (debugForceShowStep(s)) return;

            final int MAX_RETRIES = 24;
            final int[] retry = {0};
            final Runnable[] holder = new Runnable[1];
            holder[0] = () -> {
                if (!ActivityChecks.isAlive(activity)) return;
                retry[0]++;
                if (!debugForceShowStep(s) && retry[0] < MAX_RETRIES) {
                    main.postDelayed(holder[0], 500L);
                }
            };
            main.postDelayed(holder[0], 500L);
        });
    }
    boolean debugIsAnyBannerVisible() { return anyNetworkBannerVisible || crossPrimaryOnScreen; }
    String debugCurrentShownKey() { return currentShownKey; }
    String debugCurrentNetwork() { return currentShownNetwork; }
    String debugCurrentFormat() { return currentShownAdFormat; }
    String debugCurrentUnitId() { return currentShownAdUnitId; }
    /**
     * A null index means slot 0. The LevelPlay view returned is the live one, possibly attached to
     * a container, while each native call inflates and populates a new view.
     */
    View debugGetViewForStep(BannerManager.BannerStep s) {
        if (s == null) return null;
        try {
            switch (s.type) {
                case LEVELPLAY: {
                    int idx = (s.index != null) ? s.index : 0;
                    return levelPlay.get(idx);
                }
                case NATIVE: {
                    int idx = (s.index != null) ? s.index : 0;
                    NativeAd na = admobNative.get(idx);
                    if (na == null) return null;
                    try {
                        NativeAdView adView = (NativeAdView) LayoutInflater.from(activity)
                                .inflate(R.layout.admob_native_banner, null, false);
                        NativeAdViewPopulator.populate(na, adView);
                        return adView;
                    } catch (Error oom) {
                        BannerLogger.w("debugGetViewForStep NATIVE OOM inflate"); return null;
                    } catch (Throwable t) { return null; }
                }
                case STANDARD: {
                    int idx = (s.index != null) ? s.index : 0;
                    BannerAd banner = admobBanner.getBannerAd(idx);
                    if (banner == null) return null;
                    try { return banner.getView(activity); }
                    catch (Throwable t) { return null; }
                }
                default:
                    return null;
            }
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Lists the networks with something ready, such as LevelPlay AdMobBanner, or none.
     */
    String debugLoadedSummary() {
        StringBuilder sb = new StringBuilder();
        if (levelPlay.hasAnyReady()) sb.append("LevelPlay ");
        if (admobNative.hasAny()) sb.append("AdMobNative ");
        if (admobBanner.hasAnyReady()) sb.append("AdMobBanner ");
        return sb.length() > 0 ? sb.toString().trim() : "none";
    }

    private void closeBanner(boolean hide) {
    }
}
