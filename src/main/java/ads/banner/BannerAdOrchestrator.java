/*
 * Decides which banner ad fills the bottom slot. It chooses among LevelPlay banners, AdMob native
 * ads and AdMob standard banners, and falls back to a cross-promotion view. An ordered step
 * pattern, taken from remote config or a fallback, sets both the order in which loads are posted
 * and the order in which ready ads are picked when showing. Loaders report completions through
 * onFinished, which posts them to the main handler to advance the initial-load count and trigger
 * shows. Most show paths (load completion, refresh tick, no-ads reload, cross heartbeat) end in
 * showBestNetworkNow. A debounce, a swap guard, a cross minimum dwell, a refresh timer and a
 * backing-off reload timer pace the swaps. init starts the flow and destroy tears down loaders and
 * every posted task.
 */
package ads.banner;

import ads.AdIds;
import ads.crosspromo.CrossPromoBannerManager;
import ads.interfaces.IAds;
import ads.model.BannerType;
import ads.remoteconfig.RemoteBannerConfig;
import ads.utils.ActivityChecks;
import ads.utils.CountryChecker;
import ads.utils.FirebaseRevenueReporter;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.gardavan.gunsweaponsimulator.R;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;
import com.unity3d.mediation.banner.LevelPlayBannerAdView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Acts as revenue reporter and as load callback for all three loaders. The constructor passes
 * itself to each of them twice, so revenue and load completions all come back into this instance.
 */
final class BannerAdOrchestrator
        implements BannerAdRevenueReporter,
        BannerAdAdmobBannerLoader.Callback,
        BannerAdAdmobNativeLoader.Callback,
        BannerAdLevelPlayLoader.Callback {

    /**
     * Debounce for showBanner. A repeat call within 18 s is dropped only while loads have started
     * and a network banner is visible. For example, calls at t=0 and t=10 s with a banner up: the
     * second returns early. A call at t=20 s proceeds.
     */
    private static final long SHOW_DEBOUNCE_MS = 18_000L;
    /**
     * Minimum gap between two swaps triggered by the cross heartbeat, so a fast heartbeat cannot
     * force a network swap more often than every 2 s.
     */
    private static final long HEARTBEAT_SWAP_DEBOUNCE_MS = 2_000L;
    /**
     * Minimum gap between two view swaps, checked by beginSwapWindow. Callers that hit it repost
     * their attempt after this same delay instead of dropping it.
     */
    private static final long SWAP_GUARD_MS = 1_500L;
    /**
     * Spacing for LevelPlay loads posted by one kickoff. Three slots are posted at 0, 500 and 1000
     * ms.
     */
    private static final long LP_STAGGER_MS = 500L;
    /**
     * Spacing for AdMob loads. Native and standard loads share one counter, so native 0, native 1
     * and standard 0 are posted at 0, 1500 and 3000 ms.
     */
    private static final long ADMOB_STAGGER_MS = 1_500L;
    /**
     * Spacing for top-up loads of stronger steps. Two missing steps are posted at 0 and 2000 ms.
     */
    private static final long TOPUP_STAGGER_MS = 2_000L;
    /**
     * Time the cross view stays up before a network ad may replace it. If cross appeared 800 ms
     * ago, the swap is posted 1400 ms later.
     */
    private static final long CROSS_MIN_DWELL_MS = 2_200L;

    /**
     * GameAnalytics design event names. The first-show events go out once per instance until
     * destroy. The refresh events go out on each show that a refresh marked.
     */
    private static final String EV_BANNER_FIRST = "BannerShownSuccessfully";
    private static final String EV_BANNER_REFRESH = "BannerShownAfterRefresh";
    private static final String EV_CROSS_FIRST = "CrossBannerShownSuccessfully";
    private static final String EV_CROSS_REFRESH = "CrossBannerShownAfterRefresh";

    private final Activity activity;
    private final IAds iAds;
    /**
     * Main-looper handler. Load completions, posted loads, the refresh tick, reload timers and
     * retries all run on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Token attached to every pattern and top-up load posted by scheduleLoad.
     * removeCallbacksAndMessages(loadToken) can then cancel pending loads without touching the
     * refresh or reload timers.
     */
    private final Object loadToken = new Object();
    private final BannerAdViewBindings views;
    private final BannerAdAdmobNativeLoader admobNative;
    private final BannerAdAdmobBannerLoader admobBanner;
    private final BannerAdLevelPlayLoader levelPlay;
    private final BannerAdCrossPromoController cross;
    /**
     * Build-level permission for LevelPlay. setUseLevelPlay overwrites it, and
     * applyEffectiveNetworkFlags ANDs it with the remote flag into useLevelPlay.
     */
    private boolean buildAllowLevelPlay;
    private boolean buildAllowStandard;
    private BannerAdManager.BannerVisibilityListener visListener;
    /**
     * Remote permissions, written by ensureRemoteConfigSynced. They are volatile because remote
     * updates may be observed from another thread before the synced post runs.
     */
    private volatile boolean rcAllowLevelPlay = true;
    private volatile boolean rcAllowStandard = true;
    /**
     * Active step order. An earlier step is preferred both when loading and when showing.
     * ensureRemoteConfigSynced and recomputeActivePattern rebuild it, and each rebuild bumps
     * patternGen.
     */
    private final List<BannerAdManager.BannerStep> patternList = new ArrayList<>();
    private AdIds adIds;
    private BannerAdManager.CursorMode cursorMode = BannerAdConfigDefaults.CURSOR_MODE;
    /**
     * True while an AdMob or LevelPlay view occupies a slot. hideAllSlotsInternal resets it, and
     * every network show path sets it.
     */
    private boolean anyNetworkBannerVisible = false;
    /**
     * True while the cross view is the visible banner. crossShownAt holds when that started, which
     * the dwell checks use.
     */
    private boolean crossPrimaryOnScreen = false;
    /**
     * Raised only for the hideAllSlotsInternal call inside a network show. showCrossViewOnly
     * refuses while it is set, so cross cannot slip in mid-swap.
     */
    private boolean networkBannerSwapInProgress = false;
    /**
     * When true, network shows pass closeBilling=false to hideAllSlotsInternal, so the billing
     * container is not hidden during the swap. It is cleared whenever cross becomes disallowed.
     */
    private boolean forceCross = true;
    /**
     * Set by the first showBanner call. setForceCross shows cross immediately only once this is
     * armed, and init and cross disabling reset it.
     */
    private boolean forceCrossArmed = false;
    /**
     * These three timestamps use SystemClock.uptimeMillis, so they do not move with wall-clock
     * changes.
     */
    private long lastHeartbeatSwapTs = 0L;
    private long crossShownAt = 0L;
    private long lastSwapUptime = 0L;
    /**
     * Latch the first-show analytics so each first-show event fires once until destroy resets
     * them.
     */
    private boolean hasEverShownNetworkBanner = false;
    private boolean hasEverShownCrossBanner = false;
    /**
     * Set just before a refresh-driven show, so trySendBannerAnalyticsOnShow sends the refresh
     * event. Every show then clears it.
     */
    private boolean markNextShowAsRefreshNetwork = false;
    private boolean markNextShowAsRefreshCross = false;
    private boolean refreshScheduled = false;
    private boolean noAdsReloadScheduled = false;
    private int noAdsConsecutiveReloadFails = 0;
    /**
     * Delay of the next no-ads reload. It starts at the base value, moves to the raised value
     * after three consecutive misses, and resetNoAdsCentralReloadState restores it.
     */
    private long noAdsCurrentIntervalMs = NOADS_INTERVAL_BASE_MS;
    /**
     * The base reload interval is 60 s. After three failed reloads in a row the interval becomes
     * 100 s, until a show resets it.
     */
    private static final long NOADS_INTERVAL_BASE_MS = 60_000L;
    private static final long NOADS_INTERVAL_RAISED_MS = 100_000L;
    /**
     * Pending timeout that ends the initial-load phase after firstShowMaxWaitMs. Only
     * kickoffReloadAfterCross arms it.
     */
    private Runnable firstShowTimeout = null;
    private Runnable noAdsReloadRunnable = null;
    /**
     * Time of the last showBanner attempt that passed the debounce. hideBanner and
     * debugSetForcedNext zero it, so the next call always proceeds.
     */
    private long lastShowAttemptUptime = 0L;
    private boolean autoShowEnabled = false;
    private boolean useBannerBilling = false;
    private boolean testMode = false;
    private boolean loadsStarted = false;
    /**
     * When set, the first load completion that finds a prepared ad shows it right away, with no
     * wait for the refresh timer.
     */
    private boolean autoShowPending = false;
    /**
     * The initial-load phase runs from kickoff until completedInitialLoads reaches
     * totalInitialLoads. While it runs, a completion with nothing prepared does not yet fall back
     * to cross or schedule a reload.
     */
    private boolean initialLoadPhase = false;
    private boolean initialLoadsDone = false;
    private int totalInitialLoads = 0;
    private int completedInitialLoads = 0;
    /**
     * Keys already counted in the current phase. A slot that reports twice is counted once, so the
     * phase cannot end early.
     */
    private final Set<String> finishedKeys = new HashSet<>();
    @Nullable
    private BannerAdManager.BannerStep lastShownStep = null;
    /**
     * Debug step tried before the pattern. It is consumed on use unless debugForcePersistent is
     * set.
     */
    @Nullable
    private BannerAdManager.BannerStep debugForcedFirst = null;
    private boolean debugForcePersistent = false;
    /**
     * One-shot step that showBanner and tryShowByPattern try first. It is cleared as soon as it is
     * read, whether or not it shows.
     */
    @Nullable
    private BannerAdManager.BannerStep preferNextShow = null;
    /**
     * With test mode and a forced first step, this makes computeExpectedInitialLoads skip steps
     * ranked above the forced one, as if they were unavailable.
     */
    private boolean testSimulateMissingHigher = false;
    /**
     * Uppercase country codes that block cross promo. They start from the defaults, and remote
     * config or setCrossPromoBlockedCountries replace them.
     */
    private String[] crossPromoBlockedCountries =
            parseCountryList(joinCountries(BannerAdConfigDefaults.CROSS_BLOCKED_COUNTRIES));
    private boolean crossPromoBlockedByCountry = false;
    /**
     * Refresh period and the first-show timeout. Both setters and remote config accept only values
     * of at least 1000 ms, so smaller values keep the current ones.
     */
    private long refreshAfterMs = 60_000L;
    private long firstShowMaxWaitMs = 15_000L;
    private boolean enableCrossPromo = true;
    /**
     * Remote switch for cross promo. It is combined with enableCrossPromo and the country gate in
     * isCrossAllowed.
     */
    private volatile boolean rcCrossModeEnabled = true;
    private boolean enablePattern = true;
    private boolean useStandardBanners;
    private boolean useLevelPlay;
    @Nullable
    private View currentShownView = null;
    @Nullable
    private String currentShownKey = null;
    @Nullable
    private String currentShownAdFormat = null;
    @Nullable
    private String currentShownNetwork = null;
    @Nullable
    private String currentShownAdUnitId = null;
    /**
     * Top-up keys of the form "generation|step". Each stronger step is top-up loaded at most once
     * per pattern generation.
     */
    private final Set<String> topupScheduledKeys = new HashSet<>();
    /**
     * The last remote-config version applied. -1 forces the next ensureRemoteConfigSynced to
     * reapply everything.
     */
    private volatile long lastSeenRemoteVersion = -1L;
    private long patternGen = 0L;
    /**
     * Master gate for automatic showing. showBanner, init with auto-show, and debugSetForcedNext
     * open it. hideBanner, destroy and an offline showBanner close it.
     */
    private volatile boolean allowAutoShowFlow = false;
    // Set when the user is in RU: AdMob formats are disabled entirely.
    private volatile boolean ruHardGate = false;
    /**
     * Periodic refresh tick. If a network ad is ready it swaps it in as a refresh show, and
     * showBestNetworkNow re-arms the tick itself. Otherwise it shows cross when allowed. Failing
     * both, it arms the no-ads reload and re-arms the tick.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            logRefreshTick();
            // Cleared first so the flag reflects that this post has fired. Each branch below that
            // re-arms sets it again.
            refreshScheduled = false;
            if (!ActivityChecks.isAlive(activity)) {
                return;
            }
            if (!allowAutoShowFlow) {
                return;
            }
            // Offline: only re-arm the tick. No show, load or reload is attempted until a
            // validated network appears.
            if (!hasInternetValidated()) {
                scheduleRefreshIfNeeded();
                return;
            }
            // Config and country gate are refreshed before deciding, so a changed pattern or
            // blocked country applies to this tick.
            ensureRemoteConfigSynced();
            updateCrossCountryGate();
            if (isAnyAdPrepared()) {
                markNextShowAsRefreshNetwork = true;
                showBestNetworkNow("refresh");
            } else if (isCrossAllowed() && enableCrossPromo && !anyNetworkBannerVisible) {
                markNextShowAsRefreshCross = true;
                showCrossViewOnly("refresh");
            } else {
                scheduleNoAdsCentralReload();
                scheduleRefreshIfNeeded();
            }
        }
    };

    /**
     * Each loader gets this instance twice, as revenue reporter and as load callback. The cross
     * controller gets the heartbeat hook that lets a cross banner hand over to a network ad.
     */
    BannerAdOrchestrator(Activity activity, AdIds adIds, IAds iAds, boolean buildAllowLevelPlay, boolean buildAllowStandard) {
        this.activity = activity;
        this.adIds = adIds;
        this.iAds = iAds;
        this.buildAllowLevelPlay = buildAllowLevelPlay;
        this.buildAllowStandard = buildAllowStandard;
        this.views = new BannerAdViewBindings(activity);
        this.admobNative = new BannerAdAdmobNativeLoader(activity, this, this);
        this.admobBanner = new BannerAdAdmobBannerLoader(activity, this, this);
        this.levelPlay = new BannerAdLevelPlayLoader(activity, this, this);
        this.cross = new BannerAdCrossPromoController(activity, views);
        this.cross.setHeartbeat(this::onCrossHeartbeat);

        // The country gate runs first so ruHardGate is already set when the config sync computes
        // network flags and strips AdMob steps. lastSeenRemoteVersion starts at -1, so this first
        // sync applies unless the config reports -1.
        applyCountryHardGates();
        ensureRemoteConfigSynced();
        updateCrossCountryGate();
        // Rebuilds the pattern and flags from the values just gathered. This also covers the case
        // where the sync above returned early.
        recomputeActivePattern();
    }

    void setVisibilityListener(BannerAdManager.BannerVisibilityListener visListener) {
        this.visListener = visListener;
    }

    /**
     * Attaches the cross manager, then re-evaluates the gate. A country block or a disabled switch
     * takes effect right away: the view is hidden and the controller stopped.
     */
    void setCrossPromo(CrossPromoBannerManager manager) {
        this.cross.setManager(manager);
        updateCrossCountryGate();
        if (!isCrossAllowed()) {
            try {
                cross.hideOnly();
            } catch (Throwable ignored) {
            }
            cross.stop();
        }
    }

    void setAutoShowEnabled(boolean autoShowEnabled) {
        this.autoShowEnabled = autoShowEnabled;
    }

    void setUseBannerBilling(boolean useBannerBilling) {
        this.useBannerBilling = useBannerBilling;
    }

    void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    void setDebugForcedFirst(@Nullable BannerAdManager.BannerStep debugForcedFirst) {
        this.debugForcedFirst = debugForcedFirst;
    }

    void setDebugForcePersistent(boolean debugForcePersistent) {
        this.debugForcePersistent = debugForcePersistent;
    }

    void preferNextShow(@Nullable BannerAdManager.BannerStep preferNextShow) {
        this.preferNextShow = preferNextShow;
    }

    void setTestSimulateMissingHigher(boolean testSimulateMissingHigher) {
        this.testSimulateMissingHigher = testSimulateMissingHigher;
    }

    /**
     * Resetting the version makes the next sync reapply even if the version number did not move.
     * The sync is posted so it runs on the main thread.
     */
    void onRemoteConfigUpdated() {
        lastSeenRemoteVersion = -1L;
        main.post(this::ensureRemoteConfigSynced);
    }

    /**
     * A null or empty array keeps the current list. A given array is stored as passed, without the
     * trimming and uppercasing that parseCountryList applies to remote values.
     */
    void setCrossPromoBlockedCountries(String[] countries) {
        if (countries != null && countries.length > 0) {
            crossPromoBlockedCountries = countries;
        }
        updateCrossCountryGate();
    }

    /**
     * Values under one second are ignored. A later remote-config sync with a valid value
     * overwrites this one.
     */
    void setRefreshAfterMs(long refreshAfterMs) {
        if (refreshAfterMs >= 1000L) {
            this.refreshAfterMs = refreshAfterMs;
        }
    }

    /**
     * Turning cross off stops and hides it and disarms forcing. updateCrossCountryGate does the
     * same, so the outcome holds whichever runs first.
     */
    void setEnableCrossPromo(boolean enableCrossPromo) {
        this.enableCrossPromo = enableCrossPromo;
        updateCrossCountryGate();
        if (!enableCrossPromo) {
            forceCross = false;
            forceCrossArmed = false;
            cross.stop();
            cross.hideOnly();
        }
    }

    /**
     * Pattern enablement only changes which source the pattern comes from. When disabled, the
     * fallback pattern is used instead of the remote one.
     */
    void setEnablePattern(boolean enablePattern) {
        this.enablePattern = enablePattern;
        recomputeActivePattern();
    }

    /**
     * Writes the build-level flag, not the effective one. recomputeActivePattern then ANDs it with
     * the remote flag and applies the country gate.
     */
    void setUseStandardBanners(boolean useStandardBanners) {
        this.buildAllowStandard = useStandardBanners;
        recomputeActivePattern();
    }

    void setUseLevelPlay(boolean useLevelPlay) {
        this.buildAllowLevelPlay = useLevelPlay;
        recomputeActivePattern();
    }

    /**
     * Forcing sticks only while cross is allowed. The immediate cross show also needs showBanner
     * to have armed forcing, no prepared ad, and no network banner ever shown.
     */
    void setForceCross(boolean force) {
        updateCrossCountryGate();
        forceCross = force && isCrossAllowed();
        if (forceCrossArmed && forceCross && isCrossAllowed() && !isAnyAdPrepared() && !hasEverShownNetworkBanner) {
            showCrossViewOnly("forceCross");
        }
    }

    /**
     * Returns the orchestrator to a clean state. It cancels queued loads and timers, hides every
     * slot and the cross view, and clears counters. Without validated internet it stays idle with
     * the flow closed. Otherwise it computes the expected initial loads, opens the flow only if
     * auto-show is enabled, and posts the pattern loads.
     */
    void init() {
        if (!ActivityChecks.isAlive(activity)) {
            return;
        }
        // Only loads posted with loadToken are removed here. The refresh and reload timers are
        // cancelled separately just below.
        main.removeCallbacksAndMessages(loadToken);
        levelPlay.clearScheduled();
        ensureRemoteConfigSynced();
        updateCrossCountryGate();
        forceCrossArmed = false;
        anyNetworkBannerVisible = false;
        crossPrimaryOnScreen = false;
        // Listeners hear "not visible" before the views are hidden, so they never see a stale
        // visible state during the reset.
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
        View container = views.bottomBannerContainer();
        if (container != null) {
            container.setVisibility(View.GONE);
        }
        try {
            cross.hideOnly();
        } catch (Throwable ignored) {
        }
        // Passing true also hides the billing container and the outer bottom wrapper through
        // closeBanner(false).
        hideAllSlotsInternal(true);
        if (!hasInternetValidated()) {
            allowAutoShowFlow = false;
            loadsStarted = false;
            autoShowPending = false;
            return;
        }
        // For example, with two LevelPlay units enabled, one native unit and standard banners
        // disabled, three loads are expected. The phase ends when three distinct keys have
        // finished.
        totalInitialLoads = computeExpectedInitialLoads();
        initialLoadPhase = totalInitialLoads > 0;
        initialLoadsDone = totalInitialLoads == 0;
        loadsStarted = true;
        // With auto-show on, the first completion that finds a ready ad shows it. With it off,
        // loads still run but nothing shows until showBanner opens the flow.
        if (autoShowEnabled) {
            allowAutoShowFlow = true;
            autoShowPending = true;
        } else {
            allowAutoShowFlow = false;
            autoShowPending = false;
        }
        kickoffLoads();
        BannerAdLogger.i("INIT autoShow=" + autoShowEnabled + " expectedLoads=" + totalInitialLoads);
    }

    /**
     * Public show entry. Offline, it cancels all pending work and resets load counters, but leaves
     * views as they are. Online, it opens the flow and tries a one-shot preferred step first. A
     * repeat within the debounce is then dropped, and loads start if needed. It shows the best
     * ready network ad, or falls back to cross or the refresh timer when nothing is ready.
     */
    void showBanner(@Nullable String reason) {
        if (!ActivityChecks.isAlive(activity)) {
            return;
        }
        // Offline: every timer and queued load is dropped, so no work runs until a later call
        // finds a network.
        if (!hasInternetValidated()) {
            allowAutoShowFlow = false;
            clearFirstShowTimeout();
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
        // The preferred step is consumed before the attempt. A failure falls through to the normal
        // path, and the debounce stamp is refreshed either way.
        if (preferNextShow != null) {
            BannerAdManager.BannerStep forced = preferNextShow;
            preferNextShow = null;
            lastShowAttemptUptime = SystemClock.uptimeMillis();
            // Loads started from here skip the initial-phase counting, since a banner is already
            // being shown.
            if (!loadsStarted) {
                loadsStarted = true;
                initialLoadsDone = true;
                initialLoadPhase = false;
                kickoffLoads();
            }
            if (showStepNow(forced, "forcedNext")) {
                lastShownStep = forced;
                scheduleRefreshIfNeeded();
                return;
            }
        }
        long now = SystemClock.uptimeMillis();
        // Example: the last attempt was at t=5 s, now is t=15 s, loads have started and a banner
        // is visible. 10 s is under 18 s, so the call returns.
        if (now - lastShowAttemptUptime < SHOW_DEBOUNCE_MS && loadsStarted && anyNetworkBannerVisible) {
            return;
        }
        lastShowAttemptUptime = now;
        if (!forceCrossArmed) {
            forceCrossArmed = true;
        }
        // Nothing ready yet. Loads start if they have not, and autoShowPending makes the first
        // successful completion show the ad.
        if (!isAnyAdPrepared()) {
            if (!loadsStarted) {
                main.removeCallbacksAndMessages(loadToken);
                levelPlay.clearScheduled();
                autoShowPending = true;
                completedInitialLoads = 0;
                // This restarts phase counting from zero with freshly counted expected loads.
                // Queued loads from an earlier kickoff were removed just above.
                totalInitialLoads = computeExpectedInitialLoads();
                initialLoadPhase = totalInitialLoads > 0;
                initialLoadsDone = totalInitialLoads == 0;
                finishedKeys.clear();
                loadsStarted = true;
                kickoffLoads();
            } else {
                autoShowPending = true;
            }
            // Cross covers the wait only when allowed and no network banner is up. Otherwise the
            // refresh timer will retry later.
            if (isCrossAllowed() && enableCrossPromo && !anyNetworkBannerVisible) {
                showCrossViewOnly("fallback");
            } else {
                scheduleRefreshIfNeeded();
            }
            return;
        }
        // Loads start after the show when not yet started, so a ready ad appears first and further
        // loads fill in behind it.
        showBestNetworkNow("direct");
        if (!loadsStarted) {
            loadsStarted = true;
            initialLoadsDone = true;
            initialLoadPhase = false;
            kickoffLoads();
        }
    }

    /**
     * Stops automatic showing and clears every pending load, refresh and reload. It hides all
     * slots, including billing, and stops cross. Loaded ads stay in the loaders, which are not
     * destroyed here, so a later showBanner can show them without reloading.
     */
    void hideBanner() {
        allowAutoShowFlow = false;
        logHide("hideBanner()", currentShownKey);
        clearFirstShowTimeout();
        main.removeCallbacksAndMessages(loadToken);
        levelPlay.clearScheduled();
        cancelRefresh();
        cancelNoAdsReload();
        autoShowPending = false;
        // Zeroing these lets the next showBanner and the next heartbeat act at once, without
        // waiting out their debounces.
        lastHeartbeatSwapTs = 0L;
        lastShowAttemptUptime = 0L;
        hideAllSlotsInternal(true);
        anyNetworkBannerVisible = false;
        crossPrimaryOnScreen = false;
        networkBannerSwapInProgress = false;
        notifyVisible(false);
        cross.stop();
    }

    /**
     * Hides the network slots and billing but leaves the cross view and the flow state untouched.
     */
    void hideAllSlots() {
        hideAllSlotsInternal(true);
    }

    /**
     * Full teardown. The cross view is detached and the loaders destroyed, every message on the
     * main handler is removed, and counters and analytics latches are reset. After this a new init
     * starts from scratch.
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
        // A null token removes every post on the main handler, including refresh, reload, retry
        // and dwell-delay posts, not only token-tagged loads.
        main.removeCallbacksAndMessages(null);
        clearFirstShowTimeout();
        autoShowPending = false;
        loadsStarted = false;
        totalInitialLoads = 0;
        completedInitialLoads = 0;
        finishedKeys.clear();
        // Resetting the first-show latches means a later show on this instance reports the
        // first-show events again.
        hasEverShownNetworkBanner = false;
        hasEverShownCrossBanner = false;
        markNextShowAsRefreshNetwork = false;
        markNextShowAsRefreshCross = false;
        topupScheduledKeys.clear();
        anyNetworkBannerVisible = false;
        crossPrimaryOnScreen = false;
        forceCrossArmed = false;
        networkBannerSwapInProgress = false;
        notifyVisible(false);
        resetNoAdsCentralReloadState();
        BannerAdLogger.i("DESTROY done");
    }

    /**
     * Replaces unit id lists in place on the main thread and trims each loader to the new list
     * sizes. It then rebuilds the pattern and optionally reinitialises. Lists that are null in the
     * argument keep their current contents.
     */
    void updateAdIds(AdIds adIds, boolean reinit) {
        if (adIds == null) {
            return;
        }
        main.post(() -> {
            try {
                if (adIds.levelPlayBanners != null) {
                    // The lists held by this.adIds are refilled rather than swapped. Every slot
                    // lookup reads these same lists, and the AdMob lists cleared by the country
                    // gate can be filled again here. ruHardGate still blocks AdMob in the pattern
                    // load and show paths.
                    this.adIds.levelPlayBanners.clear();
                    this.adIds.levelPlayBanners.addAll(adIds.levelPlayBanners);
                }
                if (adIds.nativeBanners != null) {
                    this.adIds.nativeBanners.clear();
                    this.adIds.nativeBanners.addAll(adIds.nativeBanners);
                }
                if (adIds.standardBanners != null) {
                    this.adIds.standardBanners.clear();
                    this.adIds.standardBanners.addAll(adIds.standardBanners);
                }
            } catch (Throwable ignored) {
            }
            try {
                // Trimming uses the new sizes, so loaders drop ads for slots that no longer have a
                // unit id. Each trim is isolated so one failure does not skip the others.
                levelPlay.trimToSize(this.adIds.levelPlayBanners.size());
            } catch (Throwable ignored) {
            }
            try {
                admobNative.trimToSize(this.adIds.nativeBanners.size());
            } catch (Throwable ignored) {
            }
            try {
                admobBanner.trimToSize(this.adIds.standardBanners.size());
            } catch (Throwable ignored) {
            }
            recomputeActivePattern();
            updateCrossCountryGate();
            if (reinit) {
                init();
            }
        });
    }

    /**
     * Immediately loads every configured LevelPlay slot with a non-empty unit id. There is no
     * stagger. A slot already loading or scheduled is skipped so it is not loaded twice.
     */
    void triggerLevelPlayReload() {
        if (!ActivityChecks.isAlive(activity)) {
            return;
        }
        if (!useLevelPlay) {
            return;
        }
        if (!hasInternetValidated()) {
            return;
        }
        for (int slot = 0; slot < adIds.levelPlayBanners.size(); slot++) {
            String unitId = adIds.levelPlayBanners.get(slot);
            if (unitId == null || unitId.isEmpty()) {
                continue;
            }
            if (levelPlay.isLoadingOrScheduled(slot)) {
                BannerAdLogger.i("triggerLevelPlayReload skip in-flight idx=" + slot);
                continue;
            }
            levelPlay.load(slot, unitId);
        }
        BannerAdLogger.i("triggerLevelPlayReload done slots=" + adIds.levelPlayBanners.size());
    }

    /**
     * Applies remote config only when its version changed. It copies timings, cross flags, blocked
     * countries, network flags and the pattern, then re-arms the refresh and no-ads timers so new
     * intervals apply. If cross is up and an ad is ready, it swaps to the network ad, respecting
     * the dwell. Any exception is logged and earlier values stay.
     */
    private void ensureRemoteConfigSynced() {
        try {
            long version = RemoteBannerConfig.getVersion();
            if (version == lastSeenRemoteVersion) {
                return;
            }
            lastSeenRemoteVersion = version;
            long rcFirstShowMax = RemoteBannerConfig.getFirstShowMaxWaitMs();
            long rcRefreshMs = RemoteBannerConfig.getRefreshAfterMs();
            // Remote values below one second keep the previous timing, the same rule the setters
            // use.
            if (rcFirstShowMax >= 1000L) {
                firstShowMaxWaitMs = rcFirstShowMax;
            }
            if (rcRefreshMs >= 1000L) {
                refreshAfterMs = rcRefreshMs;
            }
            rcCrossModeEnabled = RemoteBannerConfig.isCrossModeEnabledRemote();
            List<String> rcCross = RemoteBannerConfig.getCrossBlockedCountries();
            if (rcCross != null && !rcCross.isEmpty()) {
                // Joining then parsing normalises entries. ["de", " fr;it"] joins to "de, fr;it"
                // and parses to DE, FR, IT.
                crossPromoBlockedCountries = parseCountryList(joinCountries(rcCross));
            } else {
                crossPromoBlockedCountries = parseCountryList(joinCountries(BannerAdConfigDefaults.CROSS_BLOCKED_COUNTRIES));
            }
            rcAllowLevelPlay = RemoteBannerConfig.isAllowLevelPlayRemote();
            rcAllowStandard = RemoteBannerConfig.isAllowStandardRemote();
            cursorMode = RemoteBannerConfig.getCursorMode();
            if (cursorMode == null) {
                cursorMode = BannerAdConfigDefaults.CURSOR_MODE;
            }
            List<BannerAdManager.BannerStep> rcPattern = RemoteBannerConfig.getPattern();
            // A new generation makes old top-up keys stale. The set is also cleared so it does not
            // grow across syncs.
            patternGen++;
            topupScheduledKeys.clear();
            patternList.clear();
            // A disabled pattern or an empty remote pattern falls back to the fixed fallback
            // pattern.
            if (enablePattern && rcPattern != null && !rcPattern.isEmpty()) {
                patternList.addAll(rcPattern);
                BannerAdLogger.i("RC_PATTERN source=remote steps=" + stepsToString(patternList));
            } else {
                patternList.addAll(BannerAdPattern.fallbackForSpecific(safeStr("gunweaponsim")));
                BannerAdLogger.i("RC_PATTERN source=fallback steps=" + stepsToString(patternList));
            }
            applyEffectiveNetworkFlags();
            // Under the country gate, AdMob steps are removed from the pattern so neither loads
            // nor shows walk them.
            if (ruHardGate) {
                BannerAdPattern.removeAdmobSteps(patternList);
            }
            updateCrossCountryGate();
            // A timer armed under the old interval is reposted with the new refreshAfterMs,
            // counted from now.
            if (anyNetworkBannerVisible || crossPrimaryOnScreen || refreshScheduled) {
                cancelRefresh();
                scheduleRefreshIfNeeded();
            }
            // A pending reload is re-armed so it uses the current interval state.
            if (noAdsReloadScheduled) {
                cancelNoAdsReload();
                scheduleNoAdsCentralReload();
            }
            // Example: cross has been up 1000 ms and an ad is ready. The swap is posted 1200 ms
            // later. After 2200 ms or more, it swaps now.
            if (crossPrimaryOnScreen && isAnyAdPrepared()) {
                long sinceShown = SystemClock.uptimeMillis() - crossShownAt;
                if (sinceShown < CROSS_MIN_DWELL_MS) {
                    main.postDelayed(() -> showBestNetworkNow("rc_swap"),
                            CROSS_MIN_DWELL_MS - sinceShown);
                } else {
                    showBestNetworkNow("rc_swap");
                }
            } else if (anyNetworkBannerVisible) {
                scheduleRefreshIfNeeded();
            }
            BannerAdLogger.i("RC synced v=" + version + " firstWait=" + firstShowMaxWaitMs
                    + " refresh=" + refreshAfterMs + " cross=" + rcCrossModeEnabled
                    + " std=" + useStandardBanners + " lp=" + useLevelPlay
                    + " cursor=" + cursorMode + " pattern=" + patternList.size());
        } catch (Throwable throwable) {
            BannerAdLogger.w("ensureRemoteConfigSynced failed", throwable);
        }
    }

    /**
     * The effective flag is the build flag, or the value set through setUseLevelPlay or
     * setUseStandardBanners, AND the remote flag. The RU gate turns standard banners off in all
     * cases.
     */
    private void applyEffectiveNetworkFlags() {
        useLevelPlay = buildAllowLevelPlay && rcAllowLevelPlay;
        useStandardBanners = buildAllowStandard && rcAllowStandard;
        if (ruHardGate) {
            useStandardBanners = false;
        }
        BannerAdLogger.i("FLAGS useLP=" + useLevelPlay
                + " useStd=" + useStandardBanners
                + " ruGate=" + ruHardGate);
    }

    /**
     * Same pattern choice as the sync above, but with no version check, timer re-arming or cross
     * swap. Setters call it when a local flag changes. A failing remote read falls back to the
     * fixed pattern.
     */
    private void recomputeActivePattern() {
        patternGen++;
        patternList.clear();
        List<BannerAdManager.BannerStep> rcPattern = null;
        try {
            rcPattern = RemoteBannerConfig.getPattern();
        } catch (Throwable ignored) {
        }
        if (enablePattern && rcPattern != null && !rcPattern.isEmpty()) {
            patternList.addAll(rcPattern);
        } else {
            patternList.addAll(BannerAdPattern.fallbackForSpecific(safeStr("gunweaponsim")));
        }
        applyEffectiveNetworkFlags();
        if (ruHardGate) {
            BannerAdPattern.removeAdmobSteps(patternList);
        }
        BannerAdLogger.i("PATTERN gen=" + patternGen + " size=" + patternList.size() + " enabled=" + enablePattern);
    }

    /**
     * Sets the country gate once. A lookup failure counts as outside the country. Inside it, the
     * AdMob unit lists are emptied and standard banners disabled, so AdMob slots count as zero.
     */
    private void applyCountryHardGates() {
        boolean isRu;
        try {
            isRu = CountryChecker.isUserInAnyOf(activity, "RU");
        } catch (Throwable ignored) {
            isRu = false;
        }
        ruHardGate = isRu;
        if (!ruHardGate) {
            return;
        }
        adIds.nativeBanners.clear();
        adIds.standardBanners.clear();
        useStandardBanners = false;
    }

    /**
     * Re-evaluates the country block on every call, so a changed country list or location applies
     * at the next entry point. When any cross switch is off, the cross view is stopped and hidden
     * and forcing is disarmed.
     */
    private void updateCrossCountryGate() {
        try {
            crossPromoBlockedByCountry = CountryChecker.isUserInAnyOf(activity, crossPromoBlockedCountries);
        } catch (Throwable ignored) {
            crossPromoBlockedByCountry = false;
        }
        if (!enableCrossPromo || !rcCrossModeEnabled || crossPromoBlockedByCountry) {
            forceCross = false;
            forceCrossArmed = false;
            cross.stop();
            cross.hideOnly();
        }
    }

    /**
     * Cross counts as allowed only with a manager attached, both switches on, and the country not
     * blocked.
     */
    private boolean isCrossAllowed() {
        return cross.isAttached()
                && enableCrossPromo
                && rcCrossModeEnabled
                && !crossPromoBlockedByCountry;
    }

    private void kickoffLoads() {
        kickoffLoadsFromPattern();
    }

    /**
     * Walks the pattern and posts one load per slot that each non-cross step names, with every
     * slot posted for a null index. Keys like "LP:0" dedupe within one call. Example: pattern
     * [LP#0, NAT, LP#0, STD#1] with two native and two standard units posts LP:0 at 0 ms, NAT:0 at
     * 0, NAT:1 at 1500 and STD:1 at 3000 ms.
     */
    private void kickoffLoadsFromPattern() {
        if (!ActivityChecks.isAlive(activity)) {
            return;
        }
        if (!hasInternetValidated()) {
            return;
        }
        // The dedupe set lives only for this call. A second kickoff can post the same AdMob slot
        // again, because only LevelPlay is checked for in-flight loads.
        Set<String> scheduled = new HashSet<>();
        long lpSlot = 0L;
        long admobSlot = 0L;
        for (BannerAdManager.BannerStep step : patternList) {
            if (step == null || step.type == BannerType.CROSS_PROMO) {
                continue;
            }
            switch (step.type) {
                case LEVELPLAY: {
                    if (!useLevelPlay) {
                        break;
                    }
                    // A null index means every configured slot of that network. An index outside
                    // the unit list is ignored.
                    if (step.index == null) {
                        for (int slot = 0; slot < adIds.levelPlayBanners.size(); slot++) {
                            String dedupeKey = "LP:" + slot;
                            if (scheduled.add(dedupeKey) && !levelPlay.isLoadingOrScheduled(slot)) {
                                scheduleLevelPlayLoad(slot, adIds.levelPlayBanners.get(slot), lpSlot * LP_STAGGER_MS);
                                lpSlot++;
                            }
                        }
                    } else if (step.index >= 0 && step.index < adIds.levelPlayBanners.size()) {
                        String dedupeKey = "LP:" + step.index;
                        if (scheduled.add(dedupeKey) && !levelPlay.isLoadingOrScheduled(step.index)) {
                            scheduleLevelPlayLoad(step.index, adIds.levelPlayBanners.get(step.index), lpSlot * LP_STAGGER_MS);
                            lpSlot++;
                        }
                    }
                    break;
                }
                case STANDARD: {
                    if (ruHardGate || !useStandardBanners) {
                        break;
                    }
                    if (step.index == null) {
                        for (int slot = 0; slot < adIds.standardBanners.size(); slot++) {
                            String dedupeKey = "STD:" + slot;
                            if (scheduled.add(dedupeKey)) {
                                String unitId = adIds.standardBanners.get(slot);
                                int slotFinal = slot;
                                // The container is looked up when the posted load runs, not when
                                // it is scheduled.
                                scheduleLoad(() -> admobBanner.load(slotFinal, unitId, views.admobBannerView()),
                                        admobSlot * ADMOB_STAGGER_MS);
                                admobSlot++;
                            }
                        }
                    } else if (step.index >= 0 && step.index < adIds.standardBanners.size()) {
                        String dedupeKey = "STD:" + step.index;
                        if (scheduled.add(dedupeKey)) {
                            String unitId = adIds.standardBanners.get(step.index);
                            int slotFinal = step.index;
                            scheduleLoad(() -> admobBanner.load(slotFinal, unitId, views.admobBannerView()),
                                    admobSlot * ADMOB_STAGGER_MS);
                            admobSlot++;
                        }
                    }
                    break;
                }
                case NATIVE: {
                    if (ruHardGate) {
                        break;
                    }
                    if (step.index == null) {
                        for (int slot = 0; slot < adIds.nativeBanners.size(); slot++) {
                            String dedupeKey = "NAT:" + slot;
                            if (scheduled.add(dedupeKey)) {
                                String unitId = adIds.nativeBanners.get(slot);
                                int slotFinal = slot;
                                scheduleLoad(() -> admobNative.load(slotFinal, unitId),
                                        admobSlot * ADMOB_STAGGER_MS);
                                admobSlot++;
                            }
                        }
                    } else if (step.index >= 0 && step.index < adIds.nativeBanners.size()) {
                        String dedupeKey = "NAT:" + step.index;
                        if (scheduled.add(dedupeKey)) {
                            String unitId = adIds.nativeBanners.get(step.index);
                            int slotFinal = step.index;
                            scheduleLoad(() -> admobNative.load(slotFinal, unitId),
                                    admobSlot * ADMOB_STAGGER_MS);
                            admobSlot++;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Slots the pattern does not name, or that are already loading, get no load here, so the
        // expected count is lowered to the loads actually posted.
        if (initialLoadPhase) {
            // Example: five loads were expected, but the pattern named only three slots. The total
            // drops to three, and if three completions were already counted, the phase ends here.
            totalInitialLoads = Math.min(totalInitialLoads, (int) (lpSlot + admobSlot));
            if (completedInitialLoads >= totalInitialLoads) {
                initialLoadPhase = false;
                initialLoadsDone = true;
            }
        }
        BannerAdLogger.i("kickoffLoads done lp=" + lpSlot + " admob=" + admobSlot);
    }

    /**
     * Loads are tagged with loadToken so they can be cancelled as a group. A negative delay is
     * clamped to zero.
     */
    private void scheduleLoad(Runnable runnable, long delayMs) {
        main.postAtTime(runnable, loadToken, SystemClock.uptimeMillis() + Math.max(0L, delayMs));
    }

    /**
     * The slot is marked scheduled before posting, so a kickoff or reload before the load starts
     * sees it as in flight and skips it.
     */
    private void scheduleLevelPlayLoad(int index, String unitId, long delayMs) {
        levelPlay.markScheduled(index);
        scheduleLoad(() -> levelPlay.load(index, unitId), delayMs);
    }

    /**
     * Loader callback, possibly off the main thread. A null key is replaced by a placeholder so it
     * is still counted once. All handling is posted to the main handler.
     */
    @Override
    public void onFinished(String key, boolean success) {
        BannerAdLogger.d("LOAD cb RECV key=" + key + " success=" + success);
        String safeKey = key != null ? key : "_unknown_";
        main.post(() -> onOneLoadFinished(safeKey, success));
    }

    /**
     * Offline completions are ignored and not counted. In the initial phase it counts distinct
     * keys and ends the phase when all are in. With the flow open, a pending show fires when an ad
     * is ready, a visible banner just gets its refresh re-armed, and after the phase a miss falls
     * back to cross and the no-ads reload. Finally it tops up stronger steps.
     */
    private void onOneLoadFinished(String key, boolean success) {
        BannerAdLogger.i("LOAD_DONE key=" + key
                + " ok=" + success
                + " phase=" + initialLoadPhase
                + " done=" + initialLoadsDone
                + " completed=" + completedInitialLoads + "/" + totalInitialLoads
                + " anyPrepared=" + isAnyAdPrepared()
                + " allowFlow=" + allowAutoShowFlow);
        if (!hasInternetValidated()) {
            return;
        }
        // Example: three loads are expected and keys A, B, A, C arrive. The counts go 1, 2,
        // (duplicate skipped), 3, and the phase ends on C.
        if (initialLoadPhase && finishedKeys.add(key)) {
            completedInitialLoads++;
            if (completedInitialLoads >= totalInitialLoads) {
                initialLoadPhase = false;
                initialLoadsDone = true;
                clearFirstShowTimeout();
                BannerAdLogger.i("LOAD_PHASE done — all initial loads finished");
            }
        }
        if (!allowAutoShowFlow) {
            return;
        }
        if (isAnyAdPrepared() && autoShowPending && !anyNetworkBannerVisible) {
            autoShowPending = false;
            resetNoAdsCentralReloadState();
            if (crossPrimaryOnScreen) {
                long sinceShown = SystemClock.uptimeMillis() - crossShownAt;
                if (sinceShown < CROSS_MIN_DWELL_MS) {
                    // Conditions are checked again when the delayed post runs, because the flow,
                    // the network or the ready ads may have changed during the dwell.
                    main.postDelayed(() -> {
                        if (allowAutoShowFlow && hasInternetValidated() && isAnyAdPrepared()) {
                            showBestNetworkNow("load_ready_cross_swap");
                        }
                    }, CROSS_MIN_DWELL_MS - sinceShown);
                } else {
                    showBestNetworkNow("load_ready");
                }
            } else {
                showBestNetworkNow("load_ready");
            }
            scheduleRefreshIfNeeded();
        } else if (anyNetworkBannerVisible && isAnyAdPrepared()) {
            // scheduleRefreshIfNeeded reposts the timer, so each completion while a banner is up
            // moves the next refresh a full interval out.
            scheduleRefreshIfNeeded();
        } else if (!isAnyAdPrepared() && !anyNetworkBannerVisible && !initialLoadPhase) {
            if (isCrossAllowed() && enableCrossPromo && !anyNetworkBannerVisible) {
                showCrossViewOnly("noPrepared");
            }
            scheduleNoAdsCentralReload();
            scheduleRefreshIfNeeded();
        }
        // Once loading has settled and a banner has shown, steps ranked above it that are not
        // ready get another load attempt.
        if (!initialLoadPhase && initialLoadsDone && isAnyAdPrepared() && lastShownStep != null) {
            scheduleTopupTowardsStronger(lastShownStep);
        }
    }

    /**
     * Grants a swap only if the guard has elapsed since the last granted one, and stamps the time
     * on success. Last grant at 1000 ms: a call at 2000 ms is refused and one at 2600 ms is
     * granted.
     */
    private boolean beginSwapWindow() {
        long now = SystemClock.uptimeMillis();
        if (now - lastSwapUptime < SWAP_GUARD_MS) {
            return false;
        }
        lastSwapUptime = now;
        return true;
    }

    /**
     * Native ads count whenever the country gate is off. LevelPlay and standard banners also need
     * their effective flags.
     */
    private boolean isAnyAdPrepared() {
        return (useLevelPlay && levelPlay.hasAnyReady())
                || (!ruHardGate && admobNative.hasAny())
                || (!ruHardGate && useStandardBanners && admobBanner.hasAnyReady());
    }

    /**
     * Returns true when a network ad was shown or a retry was queued behind the swap guard. It
     * returns false when gated out, nothing is ready, or the walk showed nothing. In that last
     * case it puts the cross view up directly when allowed, because showCrossViewOnly refuses
     * while an ad counts as prepared.
     */
    private boolean showBestNetworkNow(String reason) {
        if (!ActivityChecks.isAlive(activity)) {
            return false;
        }
        if (!hasInternetValidated()) {
            return false;
        }
        if (!allowAutoShowFlow) {
            return false;
        }
        if (!isAnyAdPrepared()) {
            return false;
        }
        if (!beginSwapWindow()) {
            // The retry rechecks liveness, flow, network and readiness when it fires. The caller
            // gets true, as the swap is still pending.
            main.postDelayed(() -> {
                if (ActivityChecks.isAlive(activity) && allowAutoShowFlow && hasInternetValidated() && isAnyAdPrepared()) {
                    showBestNetworkNow(reason + "_retry");
                }
            }, SWAP_GUARD_MS);
            return true;
        }
        // Cross is hidden once a step has shown, and each network show also stops it. A walk that
        // shows nothing leaves the cross view in place.
        // A debug-forced step is consumed here unless it is persistent. If it cannot be shown, the
        // normal pattern walk below still runs.
        if (debugForcedFirst != null) {
            BannerAdManager.BannerStep forced = debugForcedFirst;
            if (!debugForcePersistent) {
                debugForcedFirst = null;
            }
            if (showStepNow(forced, reason + "_forced")) {
                cross.hideOnly();
                lastShownStep = forced;
                scheduleRefreshIfNeeded();
                return true;
            }
        }
        BannerAdLogger.i("BEST_NETWORK patternSize=" + patternList.size()
                + " lp_ready=" + levelPlay.hasAnyReady()
                + " admobN=" + admobNative.hasAny()
                + " admobB=" + admobBanner.hasAnyReady()
                + " useLP=" + useLevelPlay);
        // The pattern order is the priority: the first enabled step that shows successfully wins,
        // and later steps are not tried.
        for (BannerAdManager.BannerStep step : patternList) {
            if (step.type == BannerType.CROSS_PROMO) {
                continue;
            }
            boolean stepEnabled = isStepEnabled(step);
            BannerAdLogger.d("BEST_STEP " + step + " enabled=" + stepEnabled);
            if (stepEnabled && showStepNow(step, reason)) {
                cross.hideOnly();
                lastShownStep = step;
                scheduleRefreshIfNeeded();
                return true;
            }
        }
        if (isCrossAllowed() && enableCrossPromo && !anyNetworkBannerVisible) {
            if (!crossPrimaryOnScreen) {
                // showCrossViewOnly refuses while an ad counts as prepared, so cross is put up here.
                crossPrimaryOnScreen = true;
                crossShownAt = SystemClock.uptimeMillis();
                trySendBannerAnalyticsOnShow(true);
                setCurrentShownMeta("banner", "CrossPromo", null);
                cross.startAndShow();
                // The billing container is shown with the cross view, as with network shows.
                closeBanner(true);
            }
            // Cross is only a placeholder here, so a reload and a refresh are armed to bring back
            // a network ad.
            scheduleNoAdsCentralReload();
            scheduleRefreshIfNeeded();
        }
        return false;
    }

    /**
     * Pattern-driven show used when nothing is known to be ready. A prepared ad goes to
     * showBestNetworkNow. Otherwise it tries the preferred step, then the debug-forced step in
     * test mode, then each enabled pattern step in order. On a miss it shows cross, tops up from
     * the bottom of the pattern, and arms reload and refresh.
     */
    private void tryShowByPattern(String reason) {
        if (!ActivityChecks.isAlive(activity)) {
            return;
        }
        if (!hasInternetValidated()) {
            return;
        }
        if (!allowAutoShowFlow) {
            return;
        }
        if (patternList.isEmpty()) {
            return;
        }
        if (isAnyAdPrepared()) {
            showBestNetworkNow(reason);
            return;
        }
        BannerAdManager.BannerStep step;
        if (preferNextShow != null) {
            step = preferNextShow;
            preferNextShow = null;
            if (isStepEnabled(step) && showStepNow(step, "preferNext")) {
                lastShownStep = step;
                if (testMode) {
                    scheduleTopupTowardsStronger(step);
                }
                scheduleRefreshIfNeeded();
                return;
            }
        }
        // In test mode the forced step is consumed whether or not it showed, unless marked
        // persistent.
        if (testMode && debugForcedFirst != null) {
            step = debugForcedFirst;
            if (isStepEnabled(step) && showStepNow(step, "debugForced")) {
                lastShownStep = step;
                if (!debugForcePersistent) {
                    debugForcedFirst = null;
                }
                scheduleTopupTowardsStronger(step);
                scheduleRefreshIfNeeded();
                return;
            }
            if (!debugForcePersistent) {
                debugForcedFirst = null;
            }
        }
        boolean shown = false;
        for (int i = 0; i < patternList.size() && !shown; i++) {
            step = patternList.get(i);
            if (!isStepEnabled(step)) {
                continue;
            }
            shown = showStepNow(step, "patternLoop");
            if (shown) {
                lastShownStep = step;
            }
        }
        if (!shown) {
            if (isCrossAllowed() && enableCrossPromo && !anyNetworkBannerVisible) {
                showCrossViewOnly("pattern_miss");
            }
            scheduleTopupFromGround();
            scheduleNoAdsCentralReload();
            scheduleRefreshIfNeeded();
        }
    }

    /**
     * Dispatches a step to the show routine for its network. Each routine returns true only when
     * its view was actually placed, except that the cross step can return true without showing.
     */
    private boolean showStepNow(BannerAdManager.BannerStep step, String reason) {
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
     * A step is enabled only when its network is allowed and an ad for it is ready. With a
     * specific index the slot must be in range and ready; with a null index any ready slot counts.
     * Example: LevelPlay index 3 with two units gives false. Cross is enabled only while no
     * network ad is prepared.
     */
    private boolean isStepEnabled(BannerAdManager.BannerStep step) {
        if (step == null) {
            return false;
        }
        switch (step.type) {
            case LEVELPLAY:
                if (!useLevelPlay) {
                    return false;
                }
                if (step.index == null) {
                    return !adIds.levelPlayBanners.isEmpty() && levelPlay.hasAnyReady();
                }
                return step.index >= 0 && step.index < adIds.levelPlayBanners.size()
                        && levelPlay.isReady(step.index);
            case NATIVE:
                if (ruHardGate) {
                    return false;
                }
                if (step.index == null) {
                    return !adIds.nativeBanners.isEmpty() && admobNative.hasAny();
                }
                return step.index >= 0 && step.index < adIds.nativeBanners.size()
                        && admobNative.get(step.index) != null;
            case STANDARD:
                if (ruHardGate || !useStandardBanners) {
                    return false;
                }
                if (step.index == null) {
                    return !adIds.standardBanners.isEmpty() && admobBanner.hasAnyReady();
                }
                return step.index >= 0 && step.index < adIds.standardBanners.size()
                        && admobBanner.get(step.index) != null
                        && admobBanner.isReady(step.index);
            case CROSS_PROMO:
                return isCrossAllowed() && enableCrossPromo && !isAnyAdPrepared();
            default:
                return false;
        }
    }

    /**
     * Uses the requested slot if ready, else the first ready entry in the loader's snapshot. It
     * hides every slot, moves the banner into the LevelPlay container, updates visibility state
     * and metadata, and stops cross. It returns false, without touching views, when no banner or
     * container is available.
     */
    private boolean tryShowLevelPlayBanner(@Nullable Integer index, @Nullable String reason) {
        if (!useLevelPlay) {
            return false;
        }
        if (adIds.levelPlayBanners.isEmpty()) {
            return false;
        }
        LevelPlayBannerAdView banner = null;
        Integer slot = null;
        if (index != null && levelPlay.isReady(index)) {
            banner = levelPlay.get(index);
            slot = banner != null ? index : null;
        }
        if (banner == null) {
            for (Map.Entry<Integer, LevelPlayBannerAdView> entry : levelPlay.snapshot().entrySet()) {
                if (levelPlay.isReady(entry.getKey()) && entry.getValue() != null) {
                    banner = entry.getValue();
                    slot = entry.getKey();
                    break;
                }
            }
        }
        if (banner == null || slot == null) {
            return false;
        }
        ViewGroup irs = views.ironSourceBannerView();
        ViewGroup bottom = views.bottomBannerContainer();
        if (irs == null) {
            return false;
        }
        // Raised around the hide, so a cross show reached during it is refused. An example is a
        // call through the visibility listener that hideAllSlotsInternal notifies.
        networkBannerSwapInProgress = true;
        // With forceCross set, the billing container is left alone here, and closeBanner(true)
        // below shows it either way.
        hideAllSlotsInternal(!forceCross);
        networkBannerSwapInProgress = false;
        View divider = views.dividerIronSource();
        if (divider != null) {
            divider.setVisibility(View.VISIBLE);
        }
        // hideAllSlotsInternal only hides the LevelPlay container and does not empty it, so a
        // banner already inside stays attached and is not re-added.
        if (banner.getParent() != irs) {
            if (banner.getParent() instanceof ViewGroup) {
                ((ViewGroup) banner.getParent()).removeView(banner);
            }
            irs.addView(banner);
        }
        if (bottom != null) {
            bottom.setVisibility(View.VISIBLE);
        }
        irs.setVisibility(View.VISIBLE);
        trySendBannerAnalyticsOnShow(false);
        anyNetworkBannerVisible = true;
        crossPrimaryOnScreen = false;
        notifyVisible(true);
        // A successful show clears the reload backoff, so a later empty spell starts again at the
        // base interval.
        resetNoAdsCentralReloadState();
        currentShownView = banner;
        currentShownKey = BannerAdLevelPlayLoader.key(slot);
        // The slot is bounds-checked against the current list, which updateAdIds may have
        // shortened.
        String unitId = (slot < adIds.levelPlayBanners.size()) ? adIds.levelPlayBanners.get(slot) : null;
        setCurrentShownMeta("banner", "LevelPlay", unitId);
        cross.stop();
        closeBanner(true);
        logShow(reason, new BannerAdManager.BannerStep(BannerType.LEVELPLAY, slot));
        return true;
    }

    /**
     * Uses the requested slot if loaded, else the first non-null ad in the snapshot. It inflates a
     * fresh native view for each show and populates it, then swaps it into the native container.
     * An Error during inflation, such as running out of memory, returns false so the pattern walk
     * moves on.
     */
    private boolean tryShowAdmobNative(@Nullable Integer index, @Nullable String reason) {
        if (ruHardGate) {
            return false;
        }
        if (adIds.nativeBanners.isEmpty()) {
            return false;
        }
        NativeAd ad = null;
        Integer slot = null;
        if (index != null) {
            ad = admobNative.get(index);
            slot = ad != null ? index : null;
        }
        if (ad == null) {
            for (Map.Entry<Integer, NativeAd> entry : admobNative.snapshot().entrySet()) {
                if (entry.getValue() != null) {
                    ad = entry.getValue();
                    slot = entry.getKey();
                    break;
                }
            }
        }
        if (ad == null) {
            return false;
        }
        NativeAdView adView;
        try {
            adView = (NativeAdView) activity.getLayoutInflater().inflate(R.layout.admob_native_banner, null);
        } catch (Error error) {
            BannerAdLogger.w("tryShowAdmobNative OOM inflate — skipping to next pattern step");
            return false;
        } catch (Throwable err) {
            BannerAdLogger.w("tryShowAdmobNative inflate err: " + err.getMessage());
            return false;
        }
        String unitId = (slot != null && slot < adIds.nativeBanners.size()) ? adIds.nativeBanners.get(slot) : null;
        try {
            // The paid event gives micros. 1,250,000 micros report as 1.25, and report drops zero
            // or negative values.
            ad.setOnPaidEventListener(adValue -> {
                try {
                    report("AdMob", adValue.getCurrencyCode(), adValue.getValueMicros() / 1e6);
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable ignored) {
        }
        // A populate failure is ignored, and the view is still shown with whatever it holds.
        try {
            BannerAdNativePopulator.populate(ad, adView);
        } catch (Throwable ignored) {
        }
        ViewGroup container = views.nativeBanner();
        ViewGroup bottom = views.bottomBannerContainer();
        if (container == null) {
            return false;
        }
        // Hiding comes after inflation and population, so a failed inflate leaves the current
        // banner on screen.
        networkBannerSwapInProgress = true;
        hideAllSlotsInternal(!forceCross);
        networkBannerSwapInProgress = false;
        View divider = views.dividerNativeAdmob();
        if (divider != null) {
            divider.setVisibility(View.VISIBLE);
        }
        try {
            // The native container was emptied by the hide just above, so this view is its only
            // child.
            container.addView(adView);
        } catch (Throwable ignored) {
        }
        if (bottom != null) {
            bottom.setVisibility(View.VISIBLE);
        }
        container.setVisibility(View.VISIBLE);
        trySendBannerAnalyticsOnShow(false);
        anyNetworkBannerVisible = true;
        crossPrimaryOnScreen = false;
        notifyVisible(true);
        resetNoAdsCentralReloadState();
        currentShownView = adView;
        currentShownKey = BannerAdAdmobNativeLoader.key(slot);
        setCurrentShownMeta("native_banner", "AdMob", unitId);
        cross.stop();
        closeBanner(true);
        logShow(reason, new BannerAdManager.BannerStep(BannerType.NATIVE, slot));
        return true;
    }

    /**
     * Takes the requested slot only if ready. If that gives no view, it scans units from index 0
     * for the first ready, non-null view. It needs standard banners enabled and no country gate,
     * then moves the view into the AdMob container.
     */
    private boolean tryShowAdmobBanner(@Nullable Integer index, @Nullable String reason) {
        if (ruHardGate) {
            return false;
        }
        if (!useStandardBanners) {
            return false;
        }
        if (adIds.standardBanners.isEmpty()) {
            return false;
        }
        AdView adView = null;
        Integer slot = null;
        if (index != null && admobBanner.isReady(index)) {
            adView = admobBanner.get(index);
            slot = index;
        }
        if (adView == null) {
            for (int i = 0; i < adIds.standardBanners.size(); i++) {
                if (!admobBanner.isReady(i)) {
                    continue;
                }
                AdView candidate = admobBanner.get(i);
                if (candidate != null) {
                    adView = candidate;
                    slot = i;
                    break;
                }
            }
        }
        if (adView == null || slot == null) {
            return false;
        }
        String unitId = (slot < adIds.standardBanners.size()) ? adIds.standardBanners.get(slot) : null;
        try {
            // Zero-value events are skipped here, and report would drop them anyway.
            adView.setOnPaidEventListener(adValue -> {
                try {
                    double valueUsd = adValue.getValueMicros() / 1e6;
                    String currency = adValue.getCurrencyCode();
                    if (valueUsd > 0) {
                        report("AdMob", currency, valueUsd);
                    }
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable ignored) {
        }
        ViewGroup container = views.admobBannerView();
        ViewGroup bottom = views.bottomBannerContainer();
        if (container == null) {
            return false;
        }
        networkBannerSwapInProgress = true;
        hideAllSlotsInternal(!forceCross);
        networkBannerSwapInProgress = false;
        View divider = views.dividerAdmob();
        if (divider != null) {
            divider.setVisibility(View.VISIBLE);
        }
        // The view is detached from any earlier parent before being added, since a view can have
        // only one parent.
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.addView(adView);
        if (bottom != null) {
            bottom.setVisibility(View.VISIBLE);
        }
        container.setVisibility(View.VISIBLE);
        trySendBannerAnalyticsOnShow(false);
        anyNetworkBannerVisible = true;
        crossPrimaryOnScreen = false;
        notifyVisible(true);
        resetNoAdsCentralReloadState();
        currentShownView = adView;
        currentShownKey = BannerAdAdmobBannerLoader.key(slot);
        setCurrentShownMeta("banner", "AdMob", unitId);
        cross.stop();
        closeBanner(true);
        logShow(reason, new BannerAdManager.BannerStep(BannerType.STANDARD, slot));
        return true;
    }

    /**
     * Shows cross only when allowed, the activity is alive, the flow is open, nothing is prepared,
     * and no network banner is visible or mid-swap. A swap-guard hit reposts one retry with the
     * same checks. On success it marks cross as on screen, arms refresh, sends analytics, hides
     * network slots, and starts cross and billing.
     */
    private void showCrossViewOnly(String reason) {
        BannerAdLogger.w("CROSS_ATTEMPT reason=" + reason
                + " anyNetVisible=" + anyNetworkBannerVisible
                + " swapInProgress=" + networkBannerSwapInProgress
                + " isAnyPrepared=" + isAnyAdPrepared()
                + " crossOnScreen=" + crossPrimaryOnScreen);
        if (!isCrossAllowed()) {
            return;
        }
        if (!ActivityChecks.isAlive(activity)) {
            return;
        }
        if (!allowAutoShowFlow) {
            return;
        }
        if (isAnyAdPrepared()) {
            return;
        }
        if (anyNetworkBannerVisible || networkBannerSwapInProgress) {
            return;
        }
        if (!beginSwapWindow()) {
            main.postDelayed(() -> {
                if (!isCrossAllowed()) {
                    return;
                }
                if (!ActivityChecks.isAlive(activity)) {
                    return;
                }
                if (!allowAutoShowFlow) {
                    return;
                }
                if (!isAnyAdPrepared() && !anyNetworkBannerVisible) {
                    showCrossViewOnly(reason + "_retry");
                }
            }, SWAP_GUARD_MS);
            return;
        }
        // Cross replaces any network banner, so the network flag is cleared and the dwell clock
        // starts now.
        anyNetworkBannerVisible = false;
        crossPrimaryOnScreen = true;
        crossShownAt = SystemClock.uptimeMillis();
        notifyVisible(true);
        resetNoAdsCentralReloadState();
        // Refresh is armed so a later tick can replace cross with a network ad.
        scheduleRefreshIfNeeded();
        trySendBannerAnalyticsOnShow(true);
        setCurrentShownMeta("banner", "CrossPromo", null);
        hideAllSlotsInternal(!forceCross);
        BannerAdLogger.w("CROSS_ACTUALLY_SHOWING reason=" + reason
                + " stack=" + Log.getStackTraceString(new Throwable()));
        cross.startAndShow();
        closeBanner(true);
    }

    /**
     * Called by the cross controller while cross shows. After the dwell it swaps to a ready
     * network ad, at most once per heartbeat debounce. Example: at 1000 ms since shown nothing
     * happens, while at 2500 ms with an ad ready the swap runs.
     */
    private void onCrossHeartbeat() {
        if (!ActivityChecks.isAlive(activity)) {
            return;
        }
        if (!isCrossAllowed()) {
            return;
        }
        if (!crossPrimaryOnScreen) {
            return;
        }
        if (!allowAutoShowFlow) {
            return;
        }
        if (networkBannerSwapInProgress) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // The debounce stamp updates before the dwell check, so a heartbeat inside the dwell still
        // uses up the 2 s window.
        if (now - lastHeartbeatSwapTs < HEARTBEAT_SWAP_DEBOUNCE_MS) {
            return;
        }
        lastHeartbeatSwapTs = now;
        long sinceShown = SystemClock.uptimeMillis() - crossShownAt;
        if (sinceShown >= CROSS_MIN_DWELL_MS && isAnyAdPrepared()) {
            showBestNetworkNow("cross_heartbeat");
        }
    }

    /**
     * Runs when a pattern step names cross. It refuses while cross is disallowed, the flow is
     * closed, an ad is ready, or a swap is in progress. An active cross is rotated to its next
     * item. Otherwise cross is shown and a fresh load round starts, with a timeout.
     */
    private boolean tryShowCrossPromo(String reason) {
        if (!isCrossAllowed() || !enableCrossPromo) {
            return false;
        }
        if (!allowAutoShowFlow) {
            return false;
        }
        if (isAnyAdPrepared()) {
            return false;
        }
        if (networkBannerSwapInProgress) {
            return false;
        }
        if (SystemClock.uptimeMillis() - lastSwapUptime < SWAP_GUARD_MS) {
            return true;
        }
        if (cross.isActive()) {
            // Rotations after the first cross show are reported as refresh shows. The first one
            // keeps its first-show event.
            if (!markNextShowAsRefreshCross && hasEverShownCrossBanner) {
                markNextShowAsRefreshCross = true;
            }
            cross.rotateNow();
            showCrossViewOnly("cross_active:" + reason);
            return true;
        } else {
            showCrossViewOnly("cross_start:" + reason);
            kickoffReloadAfterCross();
            scheduleRefreshIfNeeded();
        }
        logShow(reason, new BannerAdManager.BannerStep(BannerType.CROSS_PROMO, null));
        return true;
    }

    /**
     * Restarts initial-phase counting with freshly counted expected loads and posts the loads. If
     * any loads are expected, a timeout ends the phase after firstShowMaxWaitMs (15 s by default)
     * and tries a network show. If that fails, it arms the reload and refresh.
     */
    private void kickoffReloadAfterCross() {
        completedInitialLoads = 0;
        totalInitialLoads = computeExpectedInitialLoads();
        initialLoadPhase = totalInitialLoads > 0;
        initialLoadsDone = totalInitialLoads == 0;
        finishedKeys.clear();
        if (!initialLoadsDone) {
            clearFirstShowTimeout();
            firstShowTimeout = () -> {
                if (!allowAutoShowFlow || !hasInternetValidated()) {
                    return;
                }
                initialLoadPhase = false;
                initialLoadsDone = true;
                if (!showBestNetworkNow("cross_reload_timeout")) {
                    scheduleNoAdsCentralReload();
                    scheduleRefreshIfNeeded();
                }
            };
            main.postDelayed(firstShowTimeout, firstShowMaxWaitMs);
        }
        kickoffLoads();
    }

    /**
     * Loads steps ranked above the shown one that are not ready, each once per pattern generation
     * and spaced by the top-up stagger. Example: pattern [LP#0, NAT#0, STD#0] with STD#0 shown,
     * LP#0 not ready and NAT#0 ready. Only LP#0 is posted, at 0 ms.
     */
    private void scheduleTopupTowardsStronger(BannerAdManager.BannerStep loadedStep) {
        if (isMemoryCritical()) {
            BannerAdLogger.w("scheduleTopupTowardsStronger skipped — memory critical");
            return;
        }
        if (loadedStep == null) {
            return;
        }
        int loadedIdx = firstIndexOfInPattern(loadedStep.type, loadedStep.index);
        // An index of 0 means the shown step is already the strongest. -1 means it is not in the
        // pattern. Neither has stronger steps to load.
        if (loadedIdx <= 0) {
            return;
        }
        long slot = 0;
        for (int i = 0; i < loadedIdx; i++) {
            BannerAdManager.BannerStep cand = patternList.get(i);
            if (isStepEnabled(cand)) {
                continue;
            }
            String key = patternGen + "|" + cand;
            if (topupScheduledKeys.add(key)) {
                scheduleTopupStep(cand, slot * TOPUP_STAGGER_MS);
                slot++;
            }
        }
    }

    /**
     * Posts loads for every non-cross step that is not ready, in pattern order and spaced by the
     * stagger. Unlike the stronger top-up, this keeps no dedupe keys, so repeated calls post
     * again.
     */
    private void scheduleTopupFromGround() {
        if (isMemoryCritical()) {
            BannerAdLogger.w("scheduleTopupFromGround skipped — memory critical");
            return;
        }
        long slot = 0;
        for (BannerAdManager.BannerStep s : patternList) {
            if (s.type == BannerType.CROSS_PROMO) {
                continue;
            }
            if (isStepEnabled(s)) {
                continue;
            }
            scheduleTopupStep(s, slot * TOPUP_STAGGER_MS);
            slot++;
        }
    }

    /**
     * Loads only steps with a specific in-range index. Null-index steps and disabled networks post
     * nothing.
     */
    private void scheduleTopupStep(BannerAdManager.BannerStep step, long delayMs) {
        switch (step.type) {
            case LEVELPLAY:
                if (!useLevelPlay) {
                    break;
                }
                if (step.index != null && step.index < adIds.levelPlayBanners.size()) {
                    int idx = step.index;
                    String unit = adIds.levelPlayBanners.get(idx);
                    scheduleLoad(() -> levelPlay.load(idx, unit), delayMs);
                }
                break;
            case NATIVE:
                if (ruHardGate) {
                    break;
                }
                if (step.index != null && step.index < adIds.nativeBanners.size()) {
                    int idx = step.index;
                    String unit = adIds.nativeBanners.get(idx);
                    scheduleLoad(() -> admobNative.load(idx, unit), delayMs);
                }
                break;
            case STANDARD:
                if (ruHardGate || !useStandardBanners) {
                    break;
                }
                if (step.index != null && step.index < adIds.standardBanners.size()) {
                    int idx = step.index;
                    String unit = adIds.standardBanners.get(idx);
                    scheduleLoad(() -> admobBanner.load(idx, unit, views.admobBannerView()), delayMs);
                }
                break;
            default:
                break;
        }
    }

    private void cancelRefresh() {
        refreshScheduled = false;
        main.removeCallbacks(refreshRunnable);
    }

    /**
     * The timer is always reposted, so each call restarts the full interval. With a 60 s period, a
     * call at t=50 s moves the tick to t=110 s.
     */
    private void scheduleRefreshIfNeeded() {
        main.removeCallbacks(refreshRunnable);
        refreshScheduled = true;
        main.postDelayed(refreshRunnable, refreshAfterMs);
        BannerAdLogger.d("REFRESH scheduled in " + refreshAfterMs + "ms");
    }

    private void cancelNoAdsReload() {
        if (noAdsReloadRunnable != null) {
            main.removeCallbacks(noAdsReloadRunnable);
            noAdsReloadRunnable = null;
        }
        noAdsReloadScheduled = false;
    }

    /**
     * Returns true only when a reload was armed. It refuses while the flow is closed, the network
     * is down, an ad is ready, or a reload is already pending. The delay is read now, so a later
     * backoff change affects only the next reload.
     */
    private boolean scheduleNoAdsCentralReload() {
        if (!allowAutoShowFlow) {
            return false;
        }
        if (!hasInternetValidated()) {
            return false;
        }
        if (isAnyAdPrepared()) {
            return false;
        }
        if (noAdsReloadScheduled) {
            return false;
        }
        cancelNoAdsReload();
        noAdsReloadScheduled = true;
        long delay = noAdsCurrentIntervalMs;
        // When fired, it shows a ready ad at once. Otherwise it restarts phase counting and posts
        // loads, covering the gap with cross. Loads are only posted, so the readiness check after
        // kickoff sees only ads that were ready before. A miss bumps the failure count and posts a
        // follow-up reload.
        noAdsReloadRunnable = () -> {
            noAdsReloadScheduled = false;
            noAdsReloadRunnable = null;
            if (!ActivityChecks.isAlive(activity)) {
                return;
            }
            if (!allowAutoShowFlow) {
                return;
            }
            if (!hasInternetValidated()) {
                // Offline: it simply tries to arm again, and that attempt itself refuses while
                // offline.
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
            initialLoadsDone = totalInitialLoads == 0;
            finishedKeys.clear();
            autoShowPending = true;
            if (isCrossAllowed() && enableCrossPromo && !anyNetworkBannerVisible && !networkBannerSwapInProgress) {
                showCrossViewOnly("noads_reload");
            }
            kickoffLoads();
            if (isAnyAdPrepared()) {
                resetNoAdsCentralReloadState();
                showBestNetworkNow("noads_reload_ok");
                scheduleRefreshIfNeeded();
            } else {
                // After three consecutive misses, back off to the longer interval.
                noAdsConsecutiveReloadFails++;
                // Misses one and two keep 60 s. The third consecutive miss raises the interval to
                // 100 s.
                if (noAdsConsecutiveReloadFails >= 3) {
                    noAdsCurrentIntervalMs = NOADS_INTERVAL_RAISED_MS;
                }
                // The follow-up arms only if nothing else armed a reload in the meantime and still
                // no ad is ready.
                main.postDelayed(() -> {
                    if (allowAutoShowFlow && ActivityChecks.isAlive(activity)
                            && !noAdsReloadScheduled && !isAnyAdPrepared()) {
                        scheduleNoAdsCentralReload();
                    }
                }, noAdsCurrentIntervalMs);
            }
        };
        main.postDelayed(noAdsReloadRunnable, delay);
        return true;
    }

    /**
     * Clears the miss count and the backoff and cancels any pending reload. Every successful
     * network or cross show calls this.
     */
    private void resetNoAdsCentralReloadState() {
        noAdsConsecutiveReloadFails = 0;
        noAdsCurrentIntervalMs = NOADS_INTERVAL_BASE_MS;
        noAdsReloadScheduled = false;
        cancelNoAdsReload();
    }

    /**
     * Hides every network slot and divider and clears the current-banner metadata and visibility.
     * AdMob containers are emptied, but the LevelPlay container is only hidden, so its banner
     * stays attached. closeBilling also hides the billing container and the bottom wrapper.
     */
    private void hideAllSlotsInternal(boolean closeBilling) {
        if (currentShownKey != null) {
            logHide("hideAllSlotsInternal(" + closeBilling + ")", currentShownKey);
        }
        ViewGroup irs = views.ironSourceBannerView();
        ViewGroup admob = views.admobBannerView();
        ViewGroup nativeContainer = views.nativeBanner();
        if (irs != null) {
            irs.setVisibility(View.GONE);
        }
        if (admob != null) {
            admob.removeAllViews();
            admob.setVisibility(View.GONE);
        }
        if (nativeContainer != null) {
            nativeContainer.removeAllViews();
            nativeContainer.setVisibility(View.GONE);
        }
        View dividerAdmob = views.dividerAdmob();
        if (dividerAdmob != null) {
            dividerAdmob.setVisibility(View.GONE);
        }
        View dividerNative = views.dividerNativeAdmob();
        if (dividerNative != null) {
            dividerNative.setVisibility(View.GONE);
        }
        View dividerIris = views.dividerIronSource();
        if (dividerIris != null) {
            dividerIris.setVisibility(View.GONE);
        }
        if (closeBilling) {
            closeBanner(false);
        }
        currentShownView = null;
        currentShownKey = null;
        setCurrentShownMeta(null, null, null);
        anyNetworkBannerVisible = false;
        notifyVisible(false);
    }

    /**
     * Does nothing unless billing mode is on and the billing container exists. Showing makes it
     * visible and wires the close button to iAds. Hiding first hides the outer bottom container
     * found by id, then the billing container.
     */
    private void closeBanner(boolean show) {
        if (!useBannerBilling) {
            return;
        }
        ViewGroup billing = views.bannerBillingContainer();
        if (billing == null) {
            return;
        }
        if (show) {
            billing.setVisibility(View.VISIBLE);
            try {
                ImageView closeView = activity.findViewById(R.id.banner_close);
                if (closeView != null && iAds != null) {
                    closeView.setOnClickListener(v -> iAds.onCloseBannerClicked());
                }
            } catch (Throwable ignored) {
            }
        } else {
            try {
                View wrap = activity.findViewById(R.id.bottom_banner_container);
                if (wrap != null) {
                    wrap.setVisibility(View.GONE);
                }
            } catch (Throwable ignored) {
            }
            billing.setVisibility(View.GONE);
        }
    }

    /**
     * Drops non-positive amounts and defaults a missing currency to USD. It forwards to Singular,
     * then to Firebase tagged with the current format, which defaults to BANNER and is uppercased,
     * so "native_banner" becomes NATIVE_BANNER. Each sink has its own try, so a failure in one
     * does not skip the other.
     */
    @Override
    public void report(String source, String currency, double valueUsd) {
        if (valueUsd <= 0.0) {
            return;
        }
        String safeCurrency = (currency == null || currency.isEmpty()) ? "USD" : currency;
        try {
            Singular.adRevenue(new SingularAdData(source, safeCurrency, valueUsd));
        } catch (Throwable ignored) {
        }
        try {
            String fmt = (currentShownAdFormat == null || currentShownAdFormat.isEmpty())
                    ? "BANNER"
                    : currentShownAdFormat.toUpperCase(Locale.US);
            String norm = resolvePlatformName(source);
            FirebaseRevenueReporter.reportAdImpression(activity.getApplicationContext(),
                    norm, source, fmt, currentShownAdUnitId, safeCurrency, valueUsd);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Case-insensitive substring match. "IronSource_X" maps to LevelPlay and "google" maps to
     * AdMob. Anything else is returned unchanged, and null gives "unknown".
     */
    private static String resolvePlatformName(String source) {
        if (source == null) {
            return "unknown";
        }
        String lower = source.toLowerCase(Locale.US);
        if (lower.contains("levelplay") || lower.contains("ironsource") || lower.contains("iron_source")) {
            return "LevelPlay";
        }
        if (lower.contains("admob") || lower.contains("google")) {
            return "AdMob";
        }
        return source;
    }

    /**
     * A pending refresh mark takes priority over the first-show event. The first-show event fires
     * only once, and later unmarked shows send nothing. The refresh mark for that kind is cleared
     * after every show.
     */
    private void trySendBannerAnalyticsOnShow(boolean isCrossNetwork) {
        if (isCrossNetwork) {
            if (markNextShowAsRefreshCross) {
                sendAnalytics(EV_CROSS_REFRESH);
            } else if (!hasEverShownCrossBanner) {
                sendAnalytics(EV_CROSS_FIRST);
                hasEverShownCrossBanner = true;
            }
            markNextShowAsRefreshCross = false;
        } else {
            if (markNextShowAsRefreshNetwork) {
                sendAnalytics(EV_BANNER_REFRESH);
            } else if (!hasEverShownNetworkBanner) {
                sendAnalytics(EV_BANNER_FIRST);
                hasEverShownNetworkBanner = true;
            }
            markNextShowAsRefreshNetwork = false;
        }
    }

    private void sendAnalytics(String event) {
        GameAnalytics.addDesignEvent(event);
        BannerAdLogger.i("Analytics " + event);
    }

    /**
     * Listener exceptions are swallowed, so a failing listener cannot interrupt a show or hide.
     */
    private void notifyVisible(boolean visible) {
        if (visListener != null) {
            try {
                visListener.onBannerVisibilityChanged(visible);
            } catch (Throwable ignored) {
            }
        }
    }

    private void setCurrentShownMeta(@Nullable String format, @Nullable String network, @Nullable String unitId) {
        this.currentShownAdFormat = format != null ? format.trim() : null;
        this.currentShownNetwork = network != null ? network.trim() : null;
        this.currentShownAdUnitId = unitId != null ? unitId.trim() : null;
    }

    /**
     * Counts configured units per allowed network, minus those skipped by the test rule. Native
     * units count whenever the country gate is off. Example: two LevelPlay units enabled, one
     * native unit and standard banners disabled give 3.
     */
    private int computeExpectedInitialLoads() {
        int count = 0;
        if (useLevelPlay) {
            for (int i = 0; i < adIds.levelPlayBanners.size(); i++) {
                if (shouldSkipInitialLoadForTest(BannerType.LEVELPLAY, i)) {
                    continue;
                }
                count++;
            }
        }
        if (!ruHardGate) {
            for (int i = 0; i < adIds.nativeBanners.size(); i++) {
                if (shouldSkipInitialLoadForTest(BannerType.NATIVE, i)) {
                    continue;
                }
                count++;
            }
        }
        if (!ruHardGate && useStandardBanners) {
            for (int i = 0; i < adIds.standardBanners.size(); i++) {
                if (shouldSkipInitialLoadForTest(BannerType.STANDARD, i)) {
                    continue;
                }
                count++;
            }
        }
        return count;
    }

    // In test mode, steps ranked above the forced first step are treated as missing.
    private boolean shouldSkipInitialLoadForTest(BannerType type, @Nullable Integer index) {
        return testMode && testSimulateMissingHigher && debugForcedFirst != null
                && isAboveInPattern(type, index, debugForcedFirst);
    }

    /**
     * Finds the first step with the same type and index. A null index matches only a null index.
     * In [LP(null), LP#1], looking up LP#1 gives 1, LP#2 gives -1, and a null-index LP gives 0.
     */
    private int firstIndexOfInPattern(BannerType type, @Nullable Integer index) {
        for (int i = 0; i < patternList.size(); i++) {
            BannerAdManager.BannerStep s = patternList.get(i);
            if (s == null) {
                continue;
            }
            if (s.type != type) {
                continue;
            }
            if (s.index == null && index == null) {
                return i;
            }
            if (s.index != null && index != null && s.index.intValue() == index.intValue()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A step missing from the pattern, or a forced step missing from it, never counts as above.
     */
    private boolean isAboveInPattern(BannerType type, @Nullable Integer index,
                                     BannerAdManager.BannerStep forcedStep) {
        int theIdx = firstIndexOfInPattern(type, index);
        int forcedIdx = firstIndexOfInPattern(forcedStep.type, forcedStep.index);
        if (theIdx < 0 || forcedIdx < 0) {
            return false;
        }
        return theIdx < forcedIdx;
    }

    /**
     * Free heap is max minus used. Example: max 256 MiB and used 250 MiB leave 6 MiB, under the 8
     * MiB limit, so top-ups are skipped. A failure reading memory counts as not critical.
     */
    private boolean isMemoryCritical() {
        try {
            Runtime rt = Runtime.getRuntime();
            long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
            return free < 8L * 1024 * 1024;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The active network must report both INTERNET and VALIDATED. No active network or no
     * capabilities counts as offline, while a missing service or an exception counts as online.
     */
    private boolean hasInternetValidated() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return true;
            }
            Network net = cm.getActiveNetwork();
            if (net == null) {
                return false;
            }
            NetworkCapabilities nc = cm.getNetworkCapabilities(net);
            if (nc == null) {
                return false;
            }
            return nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Removes the pending first-show timeout, if any, and forgets it, so a later clear or a new
     * arm does not act on a stale runnable.
     */
    private void clearFirstShowTimeout() {
        if (firstShowTimeout != null) {
            main.removeCallbacks(firstShowTimeout);
            firstShowTimeout = null;
        }
    }

    private static String safeStr(@Nullable String string) {
        return string == null ? "" : string.trim();
    }

    /**
     * Joins non-null entries with commas. ["DE", null, "FR"] gives "DE,FR", and null or empty
     * input gives an empty string.
     */
    private static String joinCountries(@Nullable List<String> list) {
        if (list == null || list.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String c : list) {
            if (c == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Treats ';' and '|' like commas, then trims, uppercases and drops blanks. "de; fr||it"
     * becomes "de, fr,,it" and yields DE, FR, IT.
     */
    private static String[] parseCountryList(@Nullable String s) {
        if (s == null) {
            return new String[0];
        }
        String cleaned = s.replace(";", ",").replace("|", ",");
        String[] parts = cleaned.split(",");
        List<String> out = new ArrayList<>();
        for (String p : parts) {
            if (p == null) {
                continue;
            }
            String t = p.trim().toUpperCase(Locale.US);
            if (!t.isEmpty()) {
                out.add(t);
            }
        }
        return out.toArray(new String[0]);
    }

    private static String stepsToString(List<BannerAdManager.BannerStep> sequence) {
        StringBuilder sb = new StringBuilder();
        for (BannerAdManager.BannerStep s : sequence) {
            sb.append(s).append(' ');
        }
        return sb.toString().trim();
    }

    private void logShow(@Nullable String reason, BannerAdManager.BannerStep step) {
        BannerAdLogger.i("SHOW reason=" + reason
                + " step=" + step
                + " key=" + currentShownKey
                + " fmt=" + currentShownAdFormat
                + " net=" + currentShownNetwork
                + " unit=" + currentShownAdUnitId);
    }

    private void logHide(String where, @Nullable String key) {
        BannerAdLogger.i("HIDE where=" + where + " prev=" + (key == null ? "null" : key));
    }

    private void logRefreshTick() {
        BannerAdLogger.i("REFRESH tick prepared=" + isAnyAdPrepared()
                + " crossAllowed=" + (isCrossAllowed() && enableCrossPromo)
                + " current=" + (currentShownKey == null ? "null" : currentShownKey));
    }

    /**
     * Returns a copy, so callers cannot change the live pattern.
     */
    List<BannerAdManager.BannerStep> debugGetPatternList() {
        return new ArrayList<>(patternList);
    }

    /**
     * Reports readiness only, ignoring the network flags and the country gate that isStepEnabled
     * applies.
     */
    boolean debugIsLoaded(@Nullable BannerAdManager.BannerStep step) {
        if (step == null) {
            return false;
        }
        try {
            switch (step.type) {
                case LEVELPLAY:
                    if (step.index == null) {
                        return levelPlay.hasAnyReady();
                    }
                    return levelPlay.isReady(step.index);
                case STANDARD:
                    if (step.index == null) {
                        return admobBanner.hasAnyReady();
                    }
                    return admobBanner.isReady(step.index);
                case NATIVE:
                    if (step.index == null) {
                        return admobNative.hasAny();
                    }
                    return admobNative.get(step.index) != null;
                default:
                    return false;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Posts immediate loads for one slot, or for every slot when the index is null, on the main
     * thread. There is no stagger, in-flight check or gate. These posts carry no loadToken, so
     * only destroy's full clear removes them before they run.
     */
    void debugForceLoad(@Nullable BannerAdManager.BannerStep step) {
        if (step == null || !ActivityChecks.isAlive(activity)) {
            return;
        }
        main.post(() -> {
            try {
                switch (step.type) {
                    case LEVELPLAY:
                        if (step.index != null) {
                            if (step.index < adIds.levelPlayBanners.size()) {
                                String unit = adIds.levelPlayBanners.get(step.index);
                                levelPlay.load(step.index, unit);
                            }
                        } else {
                            for (int i = 0; i < adIds.levelPlayBanners.size(); i++) {
                                levelPlay.load(i, adIds.levelPlayBanners.get(i));
                            }
                        }
                        break;
                    case STANDARD:
                        if (step.index != null) {
                            if (step.index < adIds.standardBanners.size()) {
                                String unit = adIds.standardBanners.get(step.index);
                                admobBanner.load(step.index, unit, views.admobBannerView());
                            }
                        } else {
                            for (int i = 0; i < adIds.standardBanners.size(); i++) {
                                admobBanner.load(i, adIds.standardBanners.get(i), views.admobBannerView());
                            }
                        }
                        break;
                    case NATIVE:
                        if (step.index != null) {
                            if (step.index < adIds.nativeBanners.size()) {
                                String unit = adIds.nativeBanners.get(step.index);
                                admobNative.load(step.index, unit);
                            }
                        } else {
                            for (int i = 0; i < adIds.nativeBanners.size(); i++) {
                                admobNative.load(i, adIds.nativeBanners.get(i));
                            }
                        }
                        break;
                    default:
                        break;
                }
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Hides all network slots and the cross view, then shows one specific slot, slot 0 when the
     * index is null. It bypasses the flow gate, swap guard, analytics and refresh. If the slot is
     * not ready it returns false, and the earlier banner is already hidden by then.
     */
    boolean debugForceShowStep(@Nullable BannerAdManager.BannerStep step) {
        if (step == null || !ActivityChecks.isAlive(activity)) {
            return false;
        }
        try {
            hideAllSlotsInternal(true);
            cross.hideOnly();
            cross.stop();
            crossPrimaryOnScreen = false;
            switch (step.type) {
                case LEVELPLAY: {
                    int slot = (step.index != null) ? step.index : 0;
                    if (!levelPlay.isReady(slot)) {
                        return false;
                    }
                    LevelPlayBannerAdView banner = levelPlay.get(slot);
                    if (banner == null) {
                        return false;
                    }
                    ViewGroup irs = views.ironSourceBannerView();
                    ViewGroup bottom = views.bottomBannerContainer();
                    if (irs == null) {
                        return false;
                    }
                    if (banner.getParent() != irs) {
                        if (banner.getParent() instanceof ViewGroup) {
                            ((ViewGroup) banner.getParent()).removeView(banner);
                        }
                        irs.addView(banner);
                    }
                    irs.setVisibility(View.VISIBLE);
                    if (bottom != null) {
                        bottom.setVisibility(View.VISIBLE);
                    }
                    currentShownView = banner;
                    currentShownKey = BannerAdLevelPlayLoader.key(slot);
                    String unitId = (slot < adIds.levelPlayBanners.size()) ? adIds.levelPlayBanners.get(slot) : null;
                    setCurrentShownMeta("banner", "LevelPlay", unitId);
                    anyNetworkBannerVisible = true;
                    notifyVisible(true);
                    closeBanner(true);
                    logShow("debugForce", step);
                    return true;
                }
                case STANDARD: {
                    int slot = (step.index != null) ? step.index : 0;
                    AdView adView = admobBanner.get(slot);
                    if (adView == null || !admobBanner.isReady(slot)) {
                        return false;
                    }
                    ViewGroup container = views.admobBannerView();
                    ViewGroup bottom = views.bottomBannerContainer();
                    if (container == null) {
                        return false;
                    }
                    if (adView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }
                    container.addView(adView);
                    container.setVisibility(View.VISIBLE);
                    if (bottom != null) {
                        bottom.setVisibility(View.VISIBLE);
                    }
                    currentShownView = adView;
                    currentShownKey = BannerAdAdmobBannerLoader.key(slot);
                    String unitId = (slot < adIds.standardBanners.size()) ? adIds.standardBanners.get(slot) : null;
                    setCurrentShownMeta("banner", "AdMob", unitId);
                    anyNetworkBannerVisible = true;
                    notifyVisible(true);
                    closeBanner(true);
                    logShow("debugForce", step);
                    return true;
                }
                case NATIVE: {
                    int slot = (step.index != null) ? step.index : 0;
                    NativeAd ad = admobNative.get(slot);
                    if (ad == null) {
                        return false;
                    }
                    NativeAdView adView;
                    try {
                        adView = (NativeAdView) activity.getLayoutInflater()
                                .inflate(R.layout.admob_native_banner, null);
                    } catch (Error error) {
                        BannerAdLogger.w("debugForceShowStep NATIVE OOM inflate");
                        return false;
                    } catch (Throwable ignored) {
                        return false;
                    }
                    try {
                        BannerAdNativePopulator.populate(ad, adView);
                    } catch (Throwable ignored) {
                    }
                    ViewGroup container = views.nativeBanner();
                    ViewGroup bottom = views.bottomBannerContainer();
                    if (container == null) {
                        return false;
                    }
                    // The native container was emptied by the hide at the start of this method.
                    container.addView(adView);
                    container.setVisibility(View.VISIBLE);
                    if (bottom != null) {
                        bottom.setVisibility(View.VISIBLE);
                    }
                    currentShownView = adView;
                    currentShownKey = BannerAdAdmobNativeLoader.key(slot);
                    String unitId = (slot < adIds.nativeBanners.size()) ? adIds.nativeBanners.get(slot) : null;
                    setCurrentShownMeta("native_banner", "AdMob", unitId);
                    anyNetworkBannerVisible = true;
                    notifyVisible(true);
                    closeBanner(true);
                    logShow("debugForce", step);
                    return true;
                }
                default:
                    return false;
            }
        } catch (Throwable throwable) {
            BannerAdLogger.w("debugForceShowStep error", throwable);
            return false;
        }
    }

    /**
     * Queues the step both as preferred next show and as a one-time forced first step, opens the
     * flow and clears the show debounce. It then tries a direct show; if the ad is not ready yet,
     * it retries every 500 ms, up to 24 times, about 12 s after the first attempt.
     */
    void debugSetForcedNext(@Nullable BannerAdManager.BannerStep step) {
        if (step == null) {
            return;
        }
        this.preferNextShow = step;
        this.debugForcedFirst = step;
        this.debugForcePersistent = false;
        this.allowAutoShowFlow = true;
        this.lastShowAttemptUptime = 0L;
        main.post(() -> {
            if (!ActivityChecks.isAlive(activity)) {
                return;
            }
            if (!debugForceShowStep(step)) {
                // Single-element arrays let the lambda update its attempt count and repost itself.
                final int[] attempts = {0};
                final Runnable[] retry = new Runnable[1];
                retry[0] = () -> {
                    if (!ActivityChecks.isAlive(activity)) {
                        return;
                    }
                    attempts[0]++;
                    if (!debugForceShowStep(step) && attempts[0] < 24) {
                        main.postDelayed(retry[0], 500L);
                    }
                };
                main.postDelayed(retry[0], 500L);
            }
        });
    }

    /**
     * Counts cross as a visible banner, unlike anyNetworkBannerVisible alone.
     */
    boolean debugIsAnyBannerVisible() {
        return anyNetworkBannerVisible || crossPrimaryOnScreen;
    }

    @Nullable
    String debugCurrentShownKey() {
        return currentShownKey;
    }

    @Nullable
    String debugCurrentNetwork() {
        return currentShownNetwork;
    }

    @Nullable
    String debugCurrentFormat() {
        return currentShownAdFormat;
    }

    @Nullable
    String debugCurrentUnitId() {
        return currentShownAdUnitId;
    }

    /**
     * Lists each network with at least one ready ad, ignoring flags and gates, or "none".
     */
    String debugLoadedSummary() {
        StringBuilder sb = new StringBuilder();
        if (levelPlay.hasAnyReady()) {
            sb.append("LevelPlay ");
        }
        if (admobNative.hasAny()) {
            sb.append("AdMobNative ");
        }
        if (admobBanner.hasAnyReady()) {
            sb.append("AdMobBanner ");
        }
        return sb.length() > 0 ? sb.toString().trim() : "none";
    }

    /**
     * Returns the loader's view for the slot, slot 0 for a null index. For native it inflates and
     * populates a new, unattached view on each call, and returns null on any failure.
     */
    @Nullable
    View debugGetViewForStep(@Nullable BannerAdManager.BannerStep step) {
        if (step == null) {
            return null;
        }
        try {
            switch (step.type) {
                case LEVELPLAY: {
                    int idx = (step.index != null) ? step.index : 0;
                    return levelPlay.get(idx);
                }
                case STANDARD: {
                    int idx = (step.index != null) ? step.index : 0;
                    return admobBanner.get(idx);
                }
                case NATIVE: {
                    int idx = (step.index != null) ? step.index : 0;
                    NativeAd ad = admobNative.get(idx);
                    if (ad == null) {
                        return null;
                    }
                    try {
                        NativeAdView adView = (NativeAdView)
                                LayoutInflater.from(activity)
                                        .inflate(R.layout.admob_native_banner, null, false);
                        BannerAdNativePopulator.populate(ad, adView);
                        return adView;
                    } catch (Error error) {
                        BannerAdLogger.w("debugGetViewForStep NATIVE OOM inflate");
                        return null;
                    } catch (Throwable ignored) {
                        return null;
                    }
                }
                default:
                    return null;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
