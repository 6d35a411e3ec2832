/*
 * Runs one interstitial attempt at a time. showInterstitial passes its gates, claims the showing
 * flag and bumps attemptToken, then walks the step pattern from a cursor, handing each step to a
 * LevelPlay, standard, native or cross-promo path that shows after a delay. Provider callbacks and
 * guard timers race through attemptWinner, which moves from NONE to REAL or CROSS once per
 * attempt, so only the first outcome hides the overlay, starts cooldown and fires the one-shot
 * callbacks. Remote config is applied lazily, keyed by version, into the pattern, cursor mode,
 * gates and cooldowns. Each tracked attempt emits one attempt event and at most one result event,
 * and every ending re-primes loads through staggered overlay.postUI calls.
 */
package ads.interstitial;

import ads.AdIds;
import ads.crosspromo.CrossPromoInterstitialManager;
import ads.interfaces.IAds;
import ads.interstitial.InterstitialManager.InterstitialStep;
import ads.model.InterstitialType;
import ads.remoteconfig.RemoteInterstitialConfig;
import ads.utils.ActivityChecks;
import ads.utils.FirebaseRevenueReporter;
import ads.utils.GARevenueReporter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.gameanalytics.sdk.GameAnalytics;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import util.CountryChecker;
import util.NetworkMonitor;

/**
 * InterstitialOrchestrator
 * ======================
 * Package-private orchestration core for InterstitialManager.
 * Holds the pattern, cooldown, first-entry and attempt state machine.
 */
final class InterstitialOrchestrator {

    private static final String EV_INT_SHOWN    = "IntShowSuccessfully";
    private static final String EV_CROSS_INT_SHOWN  = "CrossIntShownSuccessfully";
    private static final String EV_XPROMO_CLOSED    = "InterstitialClosedCross";

    /**
     * Passed to OverlayController with the overlay timeout and the post-show hide delay.
     * Open-guard callbacks armed through the overlay end the attempt via onOpenGuardTimeout.
     */
    private static final long OPEN_GUARD_MS = 6_000L;

    /**
     * While showing, a new showInterstitial call force-resets the attempt only when the time since
     * overlay.getLastShowArmTs() exceeds this and no winner exists. For example, armed at t=0 and
     * called at t=7000 gives 7000 > 6800, so the attempt is reset.
     */
    private static final long STUCK_SHOWING_BREAK_MS = 6_800L;

    /**
     * Delay between accepting a real-ad step and calling the provider's show. Each deferred
     * runnable rechecks the token and the winner, because the attempt may have ended in the
     * meantime.
     */
    private static final long LOADING_LEAD_MS = 1_500L;

    /**
     * Throttle passed to the LevelPlay and standard loadIfNeeded calls. It is also the backoffFor
     * spacing for those two types when the pattern is topped up.
     */
    private static final long TOPUP_THROTTLE_MS        = 4_000L;
    /**
     * Backoff for a null step or for types without their own throttle, such as cross promo.
     */
    private static final int  STRONGER_BACKOFF_MS_DEFAULT = 2_000;
    private static final long OVERLAY_HIDE_AFTER_SHOW_MS = 40L;

    /**
     * Per-type increments that primeAllInitialStaggered adds after scheduling a load. For the
     * pattern [NATIVE, LEVELPLAY, STANDARD], loads are posted at 0, 500 and 1000 ms.
     */
    private static final long PRIME_DELAY_LEVELPLAY_MS = 500L;
    private static final long PRIME_DELAY_STANDARD_MS  = 1_000L;
    private static final long PRIME_DELAY_NATIVE_MS    = 500L;
    private static final long PRIME_DELAY_XP_MS        = 80L;

    /**
     * Given to the overlay. The callback registered through overlayShowWithTimeout aborts the
     * attempt via onShowAbort unless a winner already exists.
     */
    private static final long OVERLAY_TIMEOUT_MS = 4_000L;

    /**
     * isCrossPromoAllowed requires sessionCrossShownCount to be below this. With 1, cross promo
     * stays blocked after one marked show until init or destroy resets the count.
     */
    private static final int  CROSS_PROMO_MAX_PER_SESSION  = 1;

    /**
     * The file is read and written through the application context, so the first-entry flag
     * outlives this instance and the activity.
     */
    private static final String PREFS_NAME_GLOBAL  = "interstitial_mgr_prefs";
    /**
     * Becomes true after the first real ad is shown. false selects cooldown Mode.FIRST, and true
     * selects Mode.NEXT.
     */
    private static final String KEY_FIRST_ENTRY_DONE = "first_entry_done";

    /**
     * Cross promo stays disallowed until this many milliseconds have passed since sessionStartMs,
     * which is when this object was created.
     */
    private static final long CROSS_PROMO_NO_ADS_DELAY_MS = 180_000L;

    /**
     * Native load throttles passed to NativeInterstitialProvider.loadIfNeeded. The top-up value
     * also serves as the native backoff in backoffFor.
     */
    private static final long NATIVE_TOPUP_THROTTLE_MS  = 2_500L;
    private static final long NATIVE_INDEX_THROTTLE_MS  = 2_500L;

    /**
     * The source travels in three hops: nextAttemptSource is set by showInterstitialFromResume and
     * consumed into currentAttemptSource when a tracked attempt starts. It then feeds
     * pendingSuccessSource, which decides whether the success event gets the "OnResume" suffix. If
     * the gates reject a call early, nextAttemptSource stays ON_RESUME until some attempt gets
     * past them.
     */
    private enum AttemptSource { DEFAULT, ON_RESUME }
    private volatile AttemptSource nextAttemptSource      = AttemptSource.DEFAULT;
    private volatile AttemptSource currentAttemptSource   = AttemptSource.DEFAULT;
    private volatile AttemptSource pendingSuccessSource   = AttemptSource.DEFAULT;

    /**
     * Each outcome maps to an analytics key in mapOutcomeToKey. At most one outcome is sent per
     * tracked attempt.
     */
    private enum AttemptOutcome {
        SHOWN, NO_FILL, NOT_READY, NO_INTERNET, CROSS_PROMO, FAILED
    }
    /**
     * Reset to NONE at the start of every attempt and claimed through tryWin. Later callbacks
     * compare against it to decide whether they still own the attempt.
     */
    private enum AttemptWin { NONE, REAL, CROSS }

    // ===== Context =====
    private final Activity activity;
    /**
     * Shared with the providers and mutated in place by updateAdIds and the country gate, so the
     * providers see the same lists.
     */
    private final AdIds     adIds;
    /**
     * May be null, and every call through it is null-checked.
     */
    private final IAds      iAds;

    // ===== Flags (build-time gates) =====
    private final boolean buildAllowLevelPlay;
    private final boolean buildAllowStandard;
    private volatile boolean rcAllowLevelPlay = true;
    private volatile boolean rcAllowStandard  = true;

    // ===== Persistence =====
    private final SharedPreferences prefs;

    // ===== Pattern/cursor/cursorMode =====
    private final CopyOnWriteArrayList<InterstitialStep> patternList = new CopyOnWriteArrayList<>();
    /**
     * In ROUND_ROBIN mode this is where the next attempt begins, and it moves to the slot after
     * the step that fired. Config sync and updateAdIds reset it to 0.
     */
    private final AtomicInteger patternCursor = new AtomicInteger(0);
    private volatile InterstitialManager.CursorMode cursorMode = InterstitialConfigDefaults.CURSOR_MODE;

    // ===== Sync flags UI =====
    private final AtomicBoolean showing       = new AtomicBoolean(false);
    /**
     * Set by compare-and-set in tryShowCrossPromo so that only one cross promo show is pending.
     * Every cross exit path and the real-ad shown path clear it.
     */
    private final AtomicBoolean crossInFlight = new AtomicBoolean(false);

    // ===== Logic token / invalidation =====
    private final AtomicLong attemptToken = new AtomicLong(0L);
    private final AtomicReference<AttemptWin> attemptWinner = new AtomicReference<>(AttemptWin.NONE);

    // ===== Cross promo =====
    private CrossPromoInterstitialManager crossPromo;
    /**
     * Stored as trimmed upper-case codes produced by parseCountryList. It starts from the defaults
     * and is replaced on each config sync.
     */
    private String[] crossPromoBlockedCountries = parseCountryList(
            joinCountries(InterstitialConfigDefaults.CROSS_BLOCKED_COUNTRIES)
    );
    private volatile boolean crossPromoBlockedByCountry = false;

    // ===== Session/attempt tracking =====
    private final long sessionStartMs = System.currentTimeMillis();
    /**
     * Incremented in beginTrackedAttempt. Once it exceeds 3, failed or non-shown attempts also
     * start a cooldown.
     */
    private volatile int sessionAdAttemptIndex = 0;
    /**
     * Compared with rcCrossMinRealAds in isCrossPromoEligible.
     */
    private volatile int sessionRealAdsShown   = 0;
    private volatile int sessionCrossShownCount = 0;

    /**
     * attemptActive marks a tracked attempt with no result sent yet. attemptResultSent makes
     * trySendResultOnce fire at most once per attempt, and sending a result clears attemptActive.
     */
    private final AtomicBoolean attemptActive = new AtomicBoolean(false);
    private final AtomicBoolean attemptResultSent = new AtomicBoolean(false);

    // ===== Remote config cache =====
    private volatile boolean rcCrossModeEnabled = true;
    private volatile int     rcCrossMinRealAds  = InterstitialConfigDefaults.CROSS_MIN_REAL_ADS;
    private volatile int     rcCrossMaxShows    = InterstitialConfigDefaults.CROSS_MAX_SHOWS;
    /**
     * -1 forces the next ensureRemoteConfigSynced to reapply everything, unless
     * RemoteInterstitialConfig itself reports -1.
     */
    private volatile long    lastSeenRemoteVersion = -1L;

    // RU hard gate
    private volatile boolean ruHardGate = false;

    // Native readiness store (index)
    private final Set<Integer> nativeReady = ConcurrentHashMap.newKeySet();

    // Components
    private final OverlayController overlay;
    private final CooldownPolicy cooldown;

    // Providers
    private final LevelPlayProvider levelPlayProvider;
    private final AdmobInterstitialProvider admobInterstitialProvider;
    private final NativeInterstitialProvider nativeInterstitialProvider;

    // Cooldown mode is resolved from the first-entry flag only once
    private final AtomicBoolean firstEntryHandled = new AtomicBoolean(false);

    // эти поля храним здесь (для temp callbacks)
    private volatile Runnable tempOnShown;
    private volatile Runnable tempOnDismissed;

    // Overlay callbacks
    private Runnable showOverlayCb;
    private Runnable hideOverlayCb;

    /**
     * applyCountryHardGates runs before the providers are built, so they start from the already
     * gated id lists. Each provider gets method references for its allow check, load deferral,
     * lifecycle callbacks and revenue reporting. The native provider takes the nativeReady set
     * instead of an allow predicate.
     */
    InterstitialOrchestrator(Activity activity,
                             AdIds adIds,
                             IAds iAds,
                             boolean buildAllowLevelPlay,
                             boolean buildAllowStandard) {
        this.activity = activity;
        this.adIds = adIds;
        this.iAds = iAds;
        this.buildAllowLevelPlay = buildAllowLevelPlay;
        this.buildAllowStandard  = buildAllowStandard;

        this.prefs = activity.getApplicationContext()
                .getSharedPreferences(PREFS_NAME_GLOBAL, Context.MODE_PRIVATE);

        this.overlay = new OverlayController(
                OPEN_GUARD_MS, OVERLAY_TIMEOUT_MS, OVERLAY_HIDE_AFTER_SHOW_MS);

        this.cooldown = new CooldownPolicy(sessionStartMs, InterstitialConfigDefaults.WARMUP_MS,
                InterstitialConfigDefaults.COOLDOWN_FIRST_SESSION_MS, InterstitialConfigDefaults.COOLDOWN_NEXT_SESSIONS_MS);

        applyCountryHardGates();

        this.levelPlayProvider = new LevelPlayProvider(
                activity, adIds,
                this::isAllowLevelPlayEffective,
                this::shouldDeferLoads,
                this::onRealShown, this::onRealClosed, this::onRealFailed,
                this::reportRevenue
        );

        this.admobInterstitialProvider = new AdmobInterstitialProvider(
                activity, adIds,
                this::isAllowStandardEffective,
                this::shouldDeferLoads,
                this::onRealShown, this::onRealClosed, this::onRealFailed,
                this::reportRevenue
        );

        this.nativeInterstitialProvider = new NativeInterstitialProvider(
                activity, adIds,
                nativeReady,
                this::shouldDeferLoads,
                this::onNativeShown, this::onNativeClosed, this::onNativeFailed,
                this::reportRevenue
        );
    }

    // ===== API passthrough =====

    void setLoadingOverlayCallbacks(Runnable show, Runnable hide) {
        this.showOverlayCb = show;
        this.hideOverlayCb = hide;
        overlay.setCallbacks(show, hide);
    }

    /**
     * The country gate is recomputed for the new instance, and a block clears any stale in-flight
     * cross flag.
     */
    void setCrossPromo(CrossPromoInterstitialManager promo) {
        this.crossPromo = promo;
        updateCrossCountryGate();
        if (crossPromoBlockedByCountry) {
            try { crossInFlight.set(false); } catch (Throwable ignored) {}
        }
    }

    /**
     * Resetting the version forces a full reapply, which runs on the main thread through the
     * overlay.
     */
    void onRemoteConfigUpdated() {
        lastSeenRemoteVersion = -1L;
        overlay.runOnMain(() -> {
            try { ensureRemoteConfigSynced(); } catch (Throwable ignored) {}
        });
    }

    /**
     * Returns a copy, so callers cannot change the live pattern.
     */
    List<InterstitialStep> getPatternList() {
        return new ArrayList<>(patternList);
    }

    /**
     * A null mode falls back to the default. The next config version change overwrites this value
     * with the remote cursor mode.
     */
    void setCursorMode(InterstitialManager.CursorMode mode) {
        this.cursorMode = (mode != null) ? mode : InterstitialConfigDefaults.CURSOR_MODE;
    }

    /**
     * Returns silently if the activity is not alive. Otherwise it resets the per-session cross
     * count, re-reads the country gate, syncs config, fixes the cooldown mode and primes loads 800
     * ms later.
     */
    void init() {
        if (!ActivityChecks.isAlive(activity)) {
            return;
        }

        sessionCrossShownCount = 0;

        applyCountryHardGates();

        ensureRemoteConfigSynced();
        ensureCooldownModeInitialized();
        updateCrossCountryGate();

        overlay.postUI(800L, this::primeAllInitialStaggered);
    }

    /**
     * Runs on the main thread and replaces list contents in place, so the providers holding the
     * same AdIds see the new ids. The hard gate is applied again, LevelPlay and standard providers
     * are trimmed to the new list sizes and the pattern cursor restarts at 0.
     */
    void updateAdIds(AdIds newIds, boolean forceReloadIfChanged) {
        overlay.runOnMain(() -> {
            try {
                adIds.levelPlayInterstitials.clear();
                adIds.levelPlayInterstitials.addAll(newIds.levelPlayInterstitials);

                adIds.nativeInterstitials.clear();
                adIds.nativeInterstitials.addAll(newIds.nativeInterstitials);

                adIds.standardInterstitials.clear();
                adIds.standardInterstitials.addAll(newIds.standardInterstitials);
            } catch (Throwable ignored) {}

            if (ruHardGate) {
                try { adIds.nativeInterstitials.clear(); } catch (Throwable ignored) {}
                try { adIds.standardInterstitials.clear(); } catch (Throwable ignored) {}
            }

            try { levelPlayProvider.trimToSize(adIds.levelPlayInterstitials.size()); } catch (Throwable ignored) {}
            try { admobInterstitialProvider.trimToSize(adIds.standardInterstitials.size()); } catch (Throwable ignored) {}

            patternCursor.set(0);
        });
    }

    void showInterstitialFromResume(boolean force) {
        // Consumed only when a tracked attempt starts.
        nextAttemptSource = AttemptSource.ON_RESUME;
        showInterstitial(force);
    }

    /**
     * If an attempt is already showing, the new callbacks are not stored and onDismissed runs at
     * once. Otherwise they are stored, and if showInterstitial did not keep the showing flag,
     * onDismissed fires immediately. For example, a call during cooldown returns without showing,
     * so onDismissed runs at once.
     */
    void showWithCallbacks(boolean force, Runnable onShown, Runnable onDismissed) {
        overlay.runOnMain(() -> {
            if (showing.get()) {
                showInterstitial(force);
                if (onDismissed != null) {
                    try { onDismissed.run(); } catch (Throwable ignored) {}
                }
                return;
            }
            this.tempOnShown = onShown;
            this.tempOnDismissed = onDismissed;
            showInterstitial(force);
            if (!showing.get()) fireTempOnDismissed();
        });
    }

    /**
     * force skips only the load-mute and cooldown checks. A live activity, finished warmup and
     * internet are always required.
     */
    void showInterstitial(boolean force) {
        if (!ActivityChecks.isAlive(activity)) {
            return;
        }

        ensureCooldownModeInitialized();
        updateCrossCountryGate();

        if (showing.get()) {
            long shownFor = System.currentTimeMillis() - overlay.getLastShowArmTs();
            // A stuck attempt is only cleared here, and this call does not start a new one. The
            // caller must try again.
            if (shownFor > STUCK_SHOWING_BREAK_MS && attemptWinner.get() == AttemptWin.NONE) {
                forceResetShowing("stuck > " + shownFor + "ms");
                return;
            }
            return;
        }

        if (!force && System.currentTimeMillis() < overlay.getLoadMuteUntil()) {
            return;
        }

        ensureRemoteConfigSynced();

        if (isWarmupActive()) {
            return;
        }

        if (!hasInternetNow()) {
            return;
        }

        long remaining = cooldown.msUntilAllowed();
        if (!force && remaining > 0L) {
            return;
        }

        // Compare-and-set makes concurrent callers fail quietly, so only one attempt owns the
        // showing flag.
        if (!showing.compareAndSet(false, true)) {
            return;
        }

        // Per-attempt state and leftover cross promo callbacks are reset before the new token, so
        // callbacks from a previous attempt cannot claim this one.
        attemptWinner.set(AttemptWin.NONE);
        crossInFlight.set(false);

        cancelCrossCallbacksSilent();

        overlay.unmuteLoadsAndCancelGuards();
        overlay.cancelOpenGuard();
        overlay.clearOverlayTimeout();

        final long myToken = attemptToken.incrementAndGet();

        final List<InterstitialStep> steps = new ArrayList<>(patternList);
        // An empty pattern ends before beginTrackedAttempt, so no attempt or result analytics are
        // sent.
        if (steps.isEmpty()) {
            showing.set(false);
            overlay.overlayHide();
            fireTempOnDismissed();
            if (iAds != null) iAds.onNoFullscreenToShow();
            return;
        }

        // From here on the attempt is tracked, and every exit path must send exactly one result
        // through trySendResultOnce.
        beginTrackedAttempt();

        currentAttemptSource = consumeAttemptSource();

        final int firstIdx = findFirstEnabledStepIndex(steps);
        if (firstIdx == -1) {
            // No enabled step exists, so the outcome is derived from current network and load
            // state, and priming is retried after 300 ms.
            AttemptOutcome outcome = resolveFinalOutcomeWhenNoneShown();
            trySendResultOnce(outcome);
            maybeStartCooldownForNonShownAttempt(outcome);

            showing.set(false);
            overlay.overlayHide();
            overlay.unmuteLoadsAndCancelGuards();
            fireTempOnDismissed();
            if (iAds != null) iAds.onNoFullscreenToShow();
            overlay.postUI(300L, this::primeAllInitialStaggered);
            return;
        }
        // If the first enabled step is cross promo, a resume origin is not carried into a later
        // real-ad success event.
        if (steps.get(firstIdx).type != InterstitialType.CROSS_PROMO) {
            pendingSuccessSource = currentAttemptSource;
        } else {
            pendingSuccessSource = AttemptSource.DEFAULT;
        }

        overlay.overlayShowWithTimeout(() -> {
            if (!isAttemptAlive(myToken)) return;
            if (attemptWinner.get() != AttemptWin.NONE) return;
            onShowAbort("overlay-timeout");
        });

        // The walk wraps around the snapshot. With 4 steps and firstIdx 2 it visits 2, 3, 0, 1. It
        // stops at the first step that accepts, which means its show was scheduled, not yet
        // completed.
        for (int i = 0; i < steps.size(); i++) {
            int idx = (firstIdx + i) % steps.size();
            InterstitialStep s = steps.get(idx);

            if (!isStepEnabled(s)) continue;

            if (tryShowStep(s, idx, myToken)) {
                // Points the cursor past the accepted step. For example, accepting index 3 of 4
                // sets the cursor to 0.
                if (cursorMode == InterstitialManager.CursorMode.ROUND_ROBIN) {
                    patternCursor.set((idx + 1) % steps.size());
                }
                return;
            }
        }

        // When no pattern step accepted, cross promo is tried once outside the pattern before the
        // attempt ends as not shown.
        if (!isCrossPromoAllowed()) {
            abortAttemptNoFill(myToken);
            return;
        }

        boolean fired = tryShowCrossPromo(true, myToken);
        if (!fired) {
            abortAttemptNoFill(myToken);
        }
    }

    /**
     * Real types count only when their provider reports a loaded ad. Cross promo counts whenever
     * it is allowed, without a load check.
     */
    boolean isInterstitialAdAvailable() {
        boolean nativeAvail   = !ruHardGate && nativeInterstitialProvider.hasAnyLoaded();
        boolean standardAvail = isAllowStandardEffective() && admobInterstitialProvider.hasAnyLoaded();
        boolean levelPlayAvail = levelPlayProvider.hasAnyLoaded();

        boolean crossAvail = false;
        try {
            crossAvail = isCrossPromoAllowed();
        } catch (Throwable ignored) {}

        return nativeAvail || standardAvail || levelPlayAvail || crossAvail;
    }

    void extendCooldown(long extraMs) {
        cooldown.extendCooldown(extraMs);
    }

    /**
     * Posts a LevelPlay load with no index and a zero throttle, skipping it if the activity is
     * dead or LevelPlay is disallowed.
     */
    void triggerLevelPlayReload() {
        overlay.runOnMain(() -> {
            if (!ActivityChecks.isAlive(activity)) {
                return;
            }

            if (!isAllowLevelPlayEffective()) {
                return;
            }

            levelPlayProvider.loadIfNeeded(null, 0L);
        });
    }

    boolean isShowing() {
        return showing.get();
    }

    // ===== Debug (dispatch -> provider) =====

    void showDebugSpecific(InterstitialType type,
                           Integer index,
                           Activity hostActivity,
                           Runnable beforeShow,
                           Runnable onShownHit,
                           Runnable onShownMiss) {
        overlay.runOnMain(() -> {
            if (beforeShow != null) {
                try { beforeShow.run(); } catch (Throwable ignored) {}
            }

            boolean ok = false;
            switch (type) {
                case LEVELPLAY:
                    ok = levelPlayProvider.debugShow(index);
                    break;
                case STANDARD:
                    ok = admobInterstitialProvider.debugShow(index);
                    break;
                case NATIVE:
                    ok = nativeInterstitialProvider.debugShow(index, hostActivity);
                    break;
                default:
                    ok = false;
                    break;
            }

            if (onShownHit != null && ok) {
                try { onShownHit.run(); } catch (Throwable ignored) {}
            }
            if (onShownMiss != null && !ok) {
                try { onShownMiss.run(); } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * LevelPlay and standard report through debugCanAttempt, and native through debugIsLoaded. Any
     * other type gives false.
     */
    boolean debugIsAdLoaded(InterstitialType type, Integer index) {
        switch (type) {
            case LEVELPLAY: return levelPlayProvider.debugCanAttempt(index);
            case STANDARD:  return admobInterstitialProvider.debugCanAttempt(index);
            case NATIVE:    return nativeInterstitialProvider.debugIsLoaded(index);
            default:        return false;
        }
    }

    /**
     * On the main thread, timers and guards are cancelled before the providers and the overlay are
     * destroyed. All attempt state, the one-shot callbacks and the cross callbacks are then
     * cleared, leaving no pending work tied to this instance.
     */
    void destroy() {
        overlay.runOnMain(() -> {
            try { overlay.cancelOpenGuard(); } catch (Throwable ignored) {}
            try { overlay.clearOverlayTimeout(); } catch (Throwable ignored) {}
            try { overlay.unmuteLoadsAndCancelGuards(); } catch (Throwable ignored) {}

            try { nativeInterstitialProvider.destroy(); } catch (Throwable ignored) {}
            try { levelPlayProvider.destroy(); } catch (Throwable ignored) {}
            try { admobInterstitialProvider.destroy(); } catch (Throwable ignored) {}

            try { overlay.destroy(); } catch (Throwable ignored) {}

            showing.set(false);
            crossInFlight.set(false);

            nativeReady.clear();

            attemptActive.set(false);
            attemptResultSent.set(false);

            tempOnShown = null;
            tempOnDismissed = null;
            showOverlayCb = null;
            hideOverlayCb = null;

            attemptWinner.set(AttemptWin.NONE);

            sessionCrossShownCount = 0;
            cancelCrossCallbacksSilent();
        });
    }

    // ===== Internal helpers =====

    private void applyCountryHardGates() {
        // A failing country lookup counts as not in the listed country, leaving the gate off.
        boolean ruPresent = false;
        try {
            ruPresent = CountryChecker.isUserInAnyOf(activity, "RU");
        } catch (Throwable ignored) {}
        ruHardGate = ruPresent;

        if (ruHardGate) {
            try { adIds.nativeInterstitials.clear(); } catch (Throwable ignored) {}
            try { adIds.standardInterstitials.clear(); } catch (Throwable ignored) {}
            try { nativeReady.clear(); } catch (Throwable ignored) {}
        }
    }

    private boolean isAllowLevelPlayEffective() {
        // Both the build gate and the remote flag must allow LevelPlay.
        return buildAllowLevelPlay && rcAllowLevelPlay;
    }

    private boolean isAllowStandardEffective() {
        // Standard ads need all three: no hard gate, the build flag and the remote flag.
        return (!ruHardGate) && buildAllowStandard && rcAllowStandard;
    }

    private boolean isAttemptAlive(long token) {
        // An attempt is alive only while showing and while no newer attempt has bumped the token.
        return showing.get() && attemptToken.get() == token;
    }

    private AttemptSource consumeAttemptSource() {
        AttemptSource s = nextAttemptSource;
        nextAttemptSource = AttemptSource.DEFAULT;
        return s;
    }

    /**
     * For example, "InterstitialShowSuccessfully" becomes "InterstitialShowSuccessfullyOnResume"
     * for resume-origin attempts.
     */
    private String withOrigin(String baseEvent, AttemptSource s) {
        if (s == AttemptSource.ON_RESUME) {
            return baseEvent + "OnResume";
        }
        return baseEvent;
    }

    /**
     * Applies nothing unless the version changed. Cooldowns come first so the session-based mode
     * can be recomputed, then blocked countries and their gate, cross limits, allow flags, cursor
     * mode and finally the pattern. Because the version is recorded before the rest is applied, a
     * throw part-way leaves the later fields as they were until the version changes again.
     */
    private void ensureRemoteConfigSynced() {
        try {
            long v = RemoteInterstitialConfig.getVersion();
            if (v == lastSeenRemoteVersion) return;
            lastSeenRemoteVersion = v;

            cooldown.updateWarmup(RemoteInterstitialConfig.getWarmupMs());
            cooldown.updateCooldowns(
                    RemoteInterstitialConfig.getCooldownFirstMs(),
                    RemoteInterstitialConfig.getCooldownNextMs()
            );
            recomputeCooldownMsFromSessionType();

            List<String> rc = RemoteInterstitialConfig.getCrossBlockedCountries();
            if (rc != null && !rc.isEmpty()) {
                crossPromoBlockedCountries = parseCountryList(joinCountries(rc));
            } else {
                crossPromoBlockedCountries = parseCountryList(joinCountries(InterstitialConfigDefaults.CROSS_BLOCKED_COUNTRIES));
            }
            updateCrossCountryGate();

            rcCrossModeEnabled = RemoteInterstitialConfig.isCrossModeEnabledRemote();
            rcCrossMinRealAds  = RemoteInterstitialConfig.getCrossMinRealAds();
            rcCrossMaxShows    = RemoteInterstitialConfig.getCrossMaxShows();

            rcAllowLevelPlay = RemoteInterstitialConfig.isAllowLevelPlayRemote();
            rcAllowStandard  = RemoteInterstitialConfig.isAllowStandardRemote();

            InterstitialManager.CursorMode rcCursor = RemoteInterstitialConfig.getCursorMode();
            this.cursorMode = (rcCursor != null) ? rcCursor : InterstitialConfigDefaults.CURSOR_MODE;

            List<InterstitialStep> rcPattern = RemoteInterstitialConfig.getPattern();
            patternList.clear();
            if (rcPattern != null && !rcPattern.isEmpty()) {
                patternList.addAll(rcPattern);
                StringBuilder sb = new StringBuilder("INT RC_PATTERN source=remote steps=");
                for (InterstitialStep step : patternList) sb.append(step).append(" ");
                Log.i("INT", sb.toString());
            } else {
                // An empty or missing remote pattern falls back to
                // InterstitialPattern.fallbackForSpecific for the trimmed literal.
                patternList.addAll(InterstitialPattern.fallbackForSpecific(safeStr("gunweaponsim")));
                StringBuilder sb = new StringBuilder("INT RC_PATTERN source=fallback steps=");
                for (InterstitialStep step : patternList) sb.append(step).append(" ");
                Log.i("INT", sb.toString());
            }

            // AdMob steps are stripped from whichever pattern was loaded while the hard gate is
            // on.
            if (ruHardGate) {
                InterstitialPattern.removeAdmobSteps(patternList);
            }
            patternCursor.set(0);
        } catch (Throwable ignored) {}
    }

    /**
     * Unlike ensureCooldownModeInitialized, this reruns on every config version change, so new
     * cooldown values get the right mode.
     */
    private void recomputeCooldownMsFromSessionType() {
        boolean seen = false;
        try {
            seen = prefs.getBoolean(KEY_FIRST_ENTRY_DONE, false);
        } catch (Throwable ignored) {}

        cooldown.setCooldownMode(seen
                ? CooldownPolicy.Mode.NEXT
                : CooldownPolicy.Mode.FIRST);
    }

    private void updateCrossCountryGate() {
        boolean blocked = false;
        try {
            blocked = CountryChecker.isUserInAnyOf(activity, crossPromoBlockedCountries);
        } catch (Throwable ignored) {}
        crossPromoBlockedByCountry = blocked;
    }

    private boolean isCrossModeEnabled() {
        return rcCrossModeEnabled;
    }

    /**
     * A negative minimum disables cross promo entirely. For example, with a minimum of 2 and 1
     * real ad shown this session, the result is false.
     */
    private boolean isCrossPromoEligible() {
        return rcCrossMinRealAds >= 0 && sessionRealAdsShown >= rcCrossMinRealAds;
    }

    /**
     * A negative remote maximum is clamped to 0, which blocks cross promo through
     * canShowCrossPromoByLimit.
     */
    private int  getCrossMaxAllowed() {
        return Math.max(0, rcCrossMaxShows);
    }

    private boolean canShowCrossPromoByLimit() {
        return sessionCrossShownCount < getCrossMaxAllowed();
    }

    private void markCrossShown() {
        sessionCrossShownCount++;
    }

    /**
     * This is a coarse check used for step enabling and availability. tryShowCrossPromo adds the
     * real-ad minimum and the remote show limit on top of it.
     */
    private boolean isCrossPromoAllowed() {
        return crossPromo != null
                && isCrossModeEnabled()
                && !crossPromoBlockedByCountry
                && isCrossPromoSessionTimeOk()
                && sessionCrossShownCount < CROSS_PROMO_MAX_PER_SESSION;
    }

    private boolean isCrossPromoSessionTimeOk() {
        return (System.currentTimeMillis() - sessionStartMs) >= CROSS_PROMO_NO_ADS_DELAY_MS;
    }

    private boolean shouldDeferLoads() {
        // Loads wait while an attempt is showing or while the overlay's load-mute window is still
        // open.
        return showing.get()
                || (System.currentTimeMillis() < overlay.getLoadMuteUntil());
    }

    /**
     * Returns a stagger increment per step type. A null step or an unknown type gets 150 ms.
     */
    private long microDelayFor(InterstitialStep step) {
        if (step == null) return 150L;
        switch (step.type) {
            case NATIVE:    return PRIME_DELAY_NATIVE_MS;
            case LEVELPLAY: return PRIME_DELAY_LEVELPLAY_MS;
            case STANDARD:  return PRIME_DELAY_STANDARD_MS;
            case CROSS_PROMO: return PRIME_DELAY_XP_MS;
            default:        return 150L;
        }
    }

    /**
     * Returns the spacing used between top-up loads. Casting the throttle constants to int is safe
     * because they are small.
     */
    private int backoffFor(InterstitialStep step) {
        if (step == null) return STRONGER_BACKOFF_MS_DEFAULT;
        switch (step.type) {
            case NATIVE:    return (int) NATIVE_TOPUP_THROTTLE_MS;
            case LEVELPLAY:
            case STANDARD:  return (int) TOPUP_THROTTLE_MS;
            default:        return STRONGER_BACKOFF_MS_DEFAULT;
        }
    }

    /**
     * Only the first caller reads the stored flag. Later mode changes come from markFirstEntryDone
     * or a config resync.
     */
    private void ensureCooldownModeInitialized() {
        if (!firstEntryHandled.compareAndSet(false, true)) return;

        boolean seen = false;
        try { seen = prefs.getBoolean(KEY_FIRST_ENTRY_DONE, false); } catch (Throwable ignored) {}

        cooldown.setCooldownMode(seen
                ? CooldownPolicy.Mode.NEXT
                : CooldownPolicy.Mode.FIRST);
    }

    /**
     * Writes the flag only on the first real show ever, and switches the cooldown to NEXT in the
     * same step.
     */
    private void markFirstEntryDone() {
        try {
            boolean seen = prefs.getBoolean(KEY_FIRST_ENTRY_DONE, false);
            if (!seen) {
                prefs.edit().putBoolean(KEY_FIRST_ENTRY_DONE, true).apply();
                cooldown.setCooldownMode(CooldownPolicy.Mode.NEXT);
            }
        } catch (Throwable ignored) {}
    }

    private boolean isWarmupActive() {
        return cooldown.isWarmupActive();
    }

    /**
     * ROUND_ROBIN starts from the cursor modulo the pattern size. For example, cursor 5 with 3
     * steps starts at index 2. FIXED mode always starts at 0. Returns -1 when no step is enabled.
     */
    private int findFirstEnabledStepIndex(List<InterstitialStep> steps) {
        int n = steps.size();
        if (n == 0) return -1;
        int base = (cursorMode == InterstitialManager.CursorMode.ROUND_ROBIN)
                ? (patternCursor.get() % n) : 0;
        for (int i = 0; i < n; i++) {
            int idx = (base + i) % n;
            if (isStepEnabled(steps.get(idx))) return idx;
        }
        return -1;
    }

    /**
     * Decides whether priming should issue a load. It needs a configured id list and the type's
     * allow gates. Cross promo is never loaded here.
     */
    private boolean isStepLoadable(InterstitialStep step) {
        if (step == null) return false;
        switch (step.type) {
            case LEVELPLAY:
                return isAllowLevelPlayEffective() && !adIds.levelPlayInterstitials.isEmpty();
            case STANDARD:
                return (!ruHardGate) && isAllowStandardEffective() && !adIds.standardInterstitials.isEmpty();
            case NATIVE:
                return (!ruHardGate) && !adIds.nativeInterstitials.isEmpty();
            case CROSS_PROMO:
            default:
                return false;
        }
    }

    /**
     * A null index is ready if any native ad is loaded. A specific index must be within the id
     * list and either be marked in nativeReady or pass provider.canAttempt.
     */
    private boolean isNativeReadyForShow(Integer idx) {
        if (ruHardGate) return false;

        if (idx == null) {
            return !adIds.nativeInterstitials.isEmpty()
                    && nativeInterstitialProvider.hasAnyLoaded();
        }
        if (idx < 0 || idx >= adIds.nativeInterstitials.size()) return false;

        if (nativeReady.contains(idx)) return true;

        try {
            return nativeInterstitialProvider.canAttempt(idx);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * For LevelPlay and standard this checks only the gates and index range. Whether an ad is
     * actually loaded is decided later by canAttempt in the matching tryShow method.
     */
    private boolean isStepEnabled(InterstitialStep step) {
        if (step == null) return false;
        switch (step.type) {
            case LEVELPLAY:
                if (!isAllowLevelPlayEffective()) return false;
                if (step.index == null) return !adIds.levelPlayInterstitials.isEmpty();
                return step.index >= 0 && step.index < adIds.levelPlayInterstitials.size();
            case STANDARD:
                if (!isAllowStandardEffective()) return false;
                if (step.index == null) return !adIds.standardInterstitials.isEmpty();
                return step.index >= 0 && step.index < adIds.standardInterstitials.size();
            case NATIVE:
                return isNativeReadyForShow(step.index);
            case CROSS_PROMO:
                return isCrossPromoAllowed();
            default:
                return false;
        }
    }

    private boolean tryShowStep(InterstitialStep step, int patternIndex, long myToken) {
        if (step == null) return false;

        switch (step.type) {
            case LEVELPLAY:
                return tryShowLevelPlay(step, patternIndex, myToken);

            case STANDARD:
                return tryShowStandard(step, patternIndex, myToken);

            case NATIVE:
                return tryShowNative(step, patternIndex, myToken);

            case CROSS_PROMO:
                return tryShowCrossPromo(false, myToken);

            default:
                return false;
        }
    }

    /**
     * Returns true as soon as the show is scheduled. The overlay timeout is cleared because the
     * open guard armed after show takes over. If the provider cannot show at that point, the
     * pattern continues past this index before the attempt is aborted.
     */
    private boolean tryShowLevelPlay(InterstitialStep step, int patternIndex, long myToken) {
        if (!levelPlayProvider.canAttempt(step.index)) return false;

        overlay.clearOverlayTimeout();

        overlay.postUI(LOADING_LEAD_MS, () -> {
            if (!isAttemptAlive(myToken)) return;
            if (attemptWinner.get() != AttemptWin.NONE) return;

            if (!ActivityChecks.isAlive(activity)) {
                onShowAbortFrom(patternIndex, "Activity dead at LevelPlay show time");
                return;
            }

            boolean shown = levelPlayProvider.show(step.index);
            if (shown) {
                overlay.armOpenGuard(() -> {
                    if (!isAttemptAlive(myToken)) return;
                    if (attemptWinner.get() != AttemptWin.NONE) return;
                    onOpenGuardTimeout("LevelPlay");
                });
            } else {
                if (!continuePatternFrom(patternIndex, myToken)) {
                    onShowAbortFrom(patternIndex, "LevelPlay not ready at show time");
                }
            }
        });

        return true;
    }

    /**
     * Same flow as tryShowLevelPlay, with the hard gate checked first.
     */
    private boolean tryShowStandard(InterstitialStep step, int patternIndex, long myToken) {
        if (ruHardGate) return false;
        if (!admobInterstitialProvider.canAttempt(step.index)) return false;

        overlay.clearOverlayTimeout();

        overlay.postUI(LOADING_LEAD_MS, () -> {
            if (!isAttemptAlive(myToken)) return;
            if (attemptWinner.get() != AttemptWin.NONE) return;

            if (!ActivityChecks.isAlive(activity)) {
                onShowAbortFrom(patternIndex, "Activity dead at AdMob show time");
                return;
            }

            boolean shown = admobInterstitialProvider.show(step.index);
            if (shown) {
                overlay.armOpenGuard(() -> {
                    if (!isAttemptAlive(myToken)) return;
                    if (attemptWinner.get() != AttemptWin.NONE) return;
                    onOpenGuardTimeout("AdMob");
                });
            } else {
                if (!continuePatternFrom(patternIndex, myToken)) {
                    onShowAbortFrom(patternIndex, "AdMob not ready at show time");
                }
            }
        });

        return true;
    }

    /**
     * Same flow as tryShowLevelPlay. The open-guard tag only records whether the step had an
     * index.
     */
    private boolean tryShowNative(InterstitialStep step, int patternIndex, long myToken) {
        if (ruHardGate) return false;
        if (!nativeInterstitialProvider.canAttempt(step.index)) return false;

        overlay.clearOverlayTimeout();

        overlay.postUI(LOADING_LEAD_MS, () -> {
            if (!isAttemptAlive(myToken)) return;
            if (attemptWinner.get() != AttemptWin.NONE) return;

            if (!ActivityChecks.isAlive(activity)) {
                onShowAbortFrom(patternIndex, "Activity dead at Native show time");
                return;
            }

            boolean shown = nativeInterstitialProvider.show(step.index);
            if (shown) {
                overlay.armOpenGuard(() -> {
                    if (!isAttemptAlive(myToken)) return;
                    if (attemptWinner.get() != AttemptWin.NONE) return;
                    onOpenGuardTimeout(step.index == null ? "Native" : "NativeIdx");
                });
            } else {
                if (!continuePatternFrom(patternIndex, myToken)) {
                    onShowAbortFrom(patternIndex, "Native lost availability, no fallback");
                }
            }
        });

        return true;
    }

    /**
     * Claiming REAL makes later shown callbacks for this attempt lose tryWin. If another outcome
     * already won, nothing happens.
     */
    private void onOpenGuardTimeout(String tag) {
        boolean won = tryWin(AttemptWin.REAL);
        if (!won) return;

        trySendResultOnce(AttemptOutcome.FAILED);
        maybeStartCooldownForFailedAttempt();

        overlay.overlayHide();
        showing.set(false);
        overlay.unmuteLoadsAndCancelGuards();
        fireTempOnDismissed();

        if (iAds != null) iAds.onNoFullscreenToShow();

        overlay.postUI(800L, this::primeAllInitialStaggered);
    }

    /**
     * Tries at most n-1 other steps and never retries the failed one. For example, with n=4 and
     * index 1 failed, it tries 2, 3 and 0. A single-step pattern returns false immediately.
     * Success moves the ROUND_ROBIN cursor exactly as showInterstitial does.
     */
    private boolean continuePatternFrom(int patternIndexJustFailed, long myToken) {
        if (!isAttemptAlive(myToken)) return false;
        if (attemptWinner.get() != AttemptWin.NONE) return false;

        List<InterstitialStep> steps = new ArrayList<>(patternList);
        int n = steps.size();
        if (n == 0) return false;

        int tried = 0;
        int maxAttempts = n - 1;
        if (maxAttempts <= 0) return false;

        int next = (patternIndexJustFailed + 1) % n;
        while (tried < maxAttempts) {
            InterstitialStep s = steps.get(next);

            if (isStepEnabled(s)) {
                if (tryShowStep(s, next, myToken)) {
                    if (cursorMode == InterstitialManager.CursorMode.ROUND_ROBIN) {
                        patternCursor.set((next + 1) % n);
                    }
                    return true;
                }
            }

            tried++;
            next = (next + 1) % n;
        }
        return false;
    }

    /**
     * An exact type and index match wins. Otherwise a null-index step of the same type is accepted
     * for an indexed ad. For example, with [NATIVE(null), NATIVE(1)], index 1 maps to 1 and index
     * 3 maps to 0. -1 means no match, and the top-up then re-primes everything.
     */
    private int findPatternIndexOf(InterstitialType type, Integer index) {
        List<InterstitialStep> s = new ArrayList<>(patternList);
        for (int i = 0; i < s.size(); i++) {
            InterstitialStep x = s.get(i);
            if (x == null) continue;
            if (x.type != type) continue;

            if (x.index == null && index == null) return i;
            if (x.index != null && index != null && x.index.equals(index)) return i;
        }

        for (int i = 0; i < s.size(); i++) {
            InterstitialStep x = s.get(i);
            if (x != null && x.type == type && x.index == null && index != null) return i;
        }
        return -1;
    }

    /**
     * Skipped steps still add 20 ms. For example, [CROSS_PROMO, NATIVE, LEVELPLAY] posts the
     * native load at 20 ms and the LevelPlay load at 520 ms. Each posted task checks deferral
     * again before loading.
     */
    private void primeAllInitialStaggered() {
        if (shouldDeferLoads()) return;

        long delay = 0L;
        List<InterstitialStep> steps = new ArrayList<>(patternList);
        for (InterstitialStep s : steps) {
            if (!isStepLoadable(s)) {
                delay += 20L;
                continue;
            }
            overlay.postUI(delay, () -> {
                if (shouldDeferLoads()) return;
                try { loadStepIfNeeded(s); } catch (Throwable ignored) {}
            });

            delay += microDelayFor(s);
        }
    }

    /**
     * Reloads the step that just finished after min(160, backoff/2) ms. It then reloads earlier
     * steps spaced by their backoffs, and finally the following step at max(accumulated delay, its
     * backoff). For example, [LP, NATIVE, STANDARD, LP] with index 2 gives STANDARD at 160, LP at
     * 0, NATIVE at 4000 and the last LP at 6500 ms. An empty pattern clamps the index to -1 and
     * schedules nothing.
     */
    private void topUpStrongerByPattern(int patternIndexJustFinished) {
        if (!ActivityChecks.isAlive(activity)) {
            return;
        }
        if (patternIndexJustFinished < 0) {
            primeAllInitialStaggered();
            return;
        }

        final List<InterstitialStep> steps = new ArrayList<>(patternList);
        final int n = steps.size();

        final int justIdx = Math.min(patternIndexJustFinished, n - 1);

        try {
            if (justIdx >= 0) {
                InterstitialStep justStep = steps.get(justIdx);
                if (isStepLoadable(justStep)) {
                    int b = Math.min(160, backoffFor(justStep) / 2);
                    overlay.postUI(b, () -> {
                        try { if (!shouldDeferLoads()) loadStepIfNeeded(justStep); } catch (Throwable ignored) {}
                    });
                }
            }

            long cursorDelay = 0L;
            for (int i = 0; i < justIdx && i < n; i++) {
                InterstitialStep s = steps.get(i);
                if (!isStepLoadable(s)) continue;

                long back = backoffFor(s);
                overlay.postUI(cursorDelay, () -> {
                    try { if (!shouldDeferLoads()) loadStepIfNeeded(s); } catch (Throwable ignored) {}
                });
                cursorDelay += back;
            }

            int cursor = justIdx + 1;
            if (cursor < n) {
                InterstitialStep cursorStep = steps.get(cursor);
                if (isStepLoadable(cursorStep)) {
                    long b = Math.max(cursorDelay, backoffFor(cursorStep));
                    overlay.postUI(b, () -> {
                        try { if (!shouldDeferLoads()) loadStepIfNeeded(cursorStep); } catch (Throwable ignored) {}
                    });
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Each real type loads only when its gates allow it and loads are not deferred. Cross promo
     * never loads here.
     */
    private void loadStepIfNeeded(InterstitialStep step) {
        if (step == null) return;
        if (shouldDeferLoads()) return;

        switch (step.type) {
            case LEVELPLAY:
                if (isAllowLevelPlayEffective()) {
                    levelPlayProvider.loadIfNeeded(step.index, TOPUP_THROTTLE_MS);
                }
                return;

            case STANDARD:
                if (!ruHardGate && isAllowStandardEffective()) {
                    admobInterstitialProvider.loadIfNeeded(step.index, TOPUP_THROTTLE_MS);
                }
                return;

            case NATIVE:
                if (!ruHardGate) {
                    nativeInterstitialProvider.loadIfNeeded(step.index, NATIVE_TOPUP_THROTTLE_MS, NATIVE_INDEX_THROTTLE_MS);
                }
                return;

            case CROSS_PROMO:
            default:
                return;
        }
    }

    /**
     * Treats the slot before the cursor as the failed one. For example, cursor 0 with 3 steps
     * gives index 2. In FIXED mode the cursor stays 0, so this is always the last slot.
     */
    private void onShowAbort(String why) {
        int sz = patternList.size();
        int fallbackIndex = (sz == 0) ? 0 : ((patternCursor.get() - 1 + sz) % sz);
        onShowAbortFrom(fallbackIndex, why);
    }

    /**
     * Continues with the current token rather than a captured one. If no other step accepts, it
     * resolves the outcome, sends the result, may start cooldown, hides the overlay, clears
     * showing and re-primes after 800 ms.
     */
    private void onShowAbortFrom(int patternIndex, String why) {
        if (attemptWinner.get() != AttemptWin.NONE) {
            return;
        }

        overlay.cancelOpenGuard();
        overlay.clearOverlayTimeout();

        boolean advanced = false;
        try {
            advanced = continuePatternFrom(patternIndex, attemptToken.get());
        } catch (Throwable ignored) {}

        if (!advanced) {
            AttemptOutcome outcome = resolveFinalOutcomeWhenNoneShown();
            trySendResultOnce(outcome);
            maybeStartCooldownForNonShownAttempt(outcome);

            overlay.overlayHide();
            showing.set(false);

            fireTempOnDismissed();
            overlay.unmuteLoadsAndCancelGuards();
            if (iAds != null) iAds.onNoFullscreenToShow();
            overlay.postUI(800L, this::primeAllInitialStaggered);
            return;
        }
    }

    /**
     * The result of tryWin is ignored here. The failure is sent only if the attempt is still
     * tracked, and priming resumes sooner, after 250 ms.
     */
    private void forceResetShowing(String why) {
        overlay.cancelOpenGuard();
        overlay.clearOverlayTimeout();

        tryWin(AttemptWin.REAL);
        trySendResultOnce(AttemptOutcome.FAILED);
        maybeStartCooldownForFailedAttempt();

        overlay.overlayHide();
        showing.set(false);

        fireTempOnDismissed();
        overlay.unmuteLoadsAndCancelGuards();
        overlay.postUI(250L, this::primeAllInitialStaggered);
    }

    private void abortAttemptNoFill(long token) {
        // The outcome is derived from state at this moment, so an offline device reports
        // NO_INTERNET rather than a fill problem.
        AttemptOutcome outcome = resolveFinalOutcomeWhenNoneShown();
        trySendResultOnce(outcome);
        maybeStartCooldownForNonShownAttempt(outcome);

        overlay.overlayHide();
        showing.set(false);

        overlay.unmuteLoadsAndCancelGuards();
        if (iAds != null) iAds.onNoFullscreenToShow();
        overlay.postUI(800L, this::primeAllInitialStaggered);
    }

    /**
     * All cross gates are rechecked after claiming crossInFlight, and each rejection releases the
     * flag. The callbacks capture the token, and the open guard covers a show that never opens.
     * When showNext returns false or throws, the guard and callbacks are removed before returning
     * false.
     */
    private boolean tryShowCrossPromo(boolean fromPattern, long myToken) {
        if (!isAttemptAlive(myToken)) return false;
        if (attemptWinner.get() != AttemptWin.NONE) return false;

        if (!isCrossPromoAllowed()) return false;
        if (!crossInFlight.compareAndSet(false, true)) return false;

        updateCrossCountryGate();
        if (crossPromoBlockedByCountry) {
            crossInFlight.set(false);
            return false;
        }
        if (!isCrossModeEnabled()) {
            crossInFlight.set(false);
            return false;
        }
        if (!isCrossPromoEligible()) {
            crossInFlight.set(false);
            return false;
        }
        if (!canShowCrossPromoByLimit()) {
            crossInFlight.set(false);
            return false;
        }
        if (crossPromo == null) {
            crossInFlight.set(false);
            return false;
        }

        try {
            crossPromo.setOriginForNext(
                    (currentAttemptSource == AttemptSource.ON_RESUME)
                            ? CrossPromoInterstitialManager.Origin.ON_RESUME
                            : CrossPromoInterstitialManager.Origin.DEFAULT
            );
        } catch (Throwable ignored) {}

        boolean fired = false;
        try {
            crossPromo.setCallbacks(
                    () -> overlay.runOnMain(() -> {
                        if (!isAttemptAlive(myToken)) {
                            crossInFlight.set(false);
                            return;
                        }

                        boolean won = tryWin(AttemptWin.CROSS);
                        if (!won) {
                            crossInFlight.set(false);
                            return;
                        }

                        overlay.cancelOpenGuard();

                        markCrossShown();

                        overlay.hideOverlaySmooth();
                        trySendResultOnce(AttemptOutcome.CROSS_PROMO);
                        fireTempOnShown();

                        if (iAds != null) iAds.onNativeInterstitialOpen();
                    }),
                    () -> overlay.runOnMain(() -> {
                        if (attemptWinner.get() == AttemptWin.REAL) {
                            crossInFlight.set(false);
                            return;
                        }

                        overlay.cancelOpenGuard();

                        overlay.overlayHide();
                        showing.set(false);

                        cooldown.startCooldownNow();
                        overlay.unmuteLoadsAndCancelGuards();

                        trySendResultOnce(AttemptOutcome.CROSS_PROMO);
                        fireTempOnDismissed();

                        if (iAds != null) iAds.onNativeInterstitialClose();
                        overlay.postUI(800L, this::primeAllInitialStaggered);

                        crossInFlight.set(false);
                    })
            );

            overlay.clearOverlayTimeout();
            overlay.armOpenGuard(() -> {
                if (!isAttemptAlive(myToken)) return;
                if (attemptWinner.get() != AttemptWin.NONE) return;
                onOpenGuardTimeout("CrossPromo");
            });

            fired = crossPromo.showNext();

        } catch (Throwable t) {
            overlay.cancelOpenGuard();
            crossInFlight.set(false);
            cancelCrossCallbacksSilent();
            fired = false;
        }

        if (!fired) {
            overlay.cancelOpenGuard();
            crossInFlight.set(false);
            cancelCrossCallbacksSilent();
            return false;
        }
        return true;
    }

    /**
     * Runs on the main thread. Only the first REAL claim proceeds, and it cancels any pending
     * cross promo so it cannot claim the attempt. It also counts the real show, marks first entry
     * done and sends SHOWN.
     */
    private void onRealShown(InterstitialType type, Integer index) {
        overlay.runOnMain(() -> {
            boolean won = tryWin(AttemptWin.REAL);
            if (!won) return;

            cancelCrossInFlight();

            overlay.cancelOpenGuard();

            sendAnalytics(withOrigin("InterstitialShowSuccessfully", pendingSuccessSource));
            pendingSuccessSource = AttemptSource.DEFAULT;

            overlay.hideOverlaySmooth();

            if (iAds != null) iAds.onNativeInterstitialOpen();

            sessionRealAdsShown++;
            markFirstEntryDone();

            trySendResultOnce(AttemptOutcome.SHOWN);
            fireTempOnShown();
        });
    }

    /**
     * Acts only when REAL owns the attempt. The closed ad's pattern slot decides the top-up order
     * through findPatternIndexOf.
     */
    private void onRealClosed(InterstitialType type, Integer index) {
        overlay.runOnMain(() -> {
            if (!isWinner(AttemptWin.REAL)) return;

            overlay.cancelOpenGuard();

            if (iAds != null) iAds.onNativeInterstitialClose();

            overlay.overlayHide();
            showing.set(false);

            cooldown.startCooldownNow();
            overlay.unmuteLoadsAndCancelGuards();

            int idx = findPatternIndexOf(type, index);
            topUpStrongerByPattern(idx);

            fireTempOnDismissed();
        });
    }

    /**
     * Ignored once a result was sent, because attemptActive is cleared on sending, or when any
     * winner exists. Otherwise it reports FAILED and tops up from the failed slot.
     */
    private void onRealFailed(InterstitialType type, Integer index) {
        overlay.runOnMain(() -> {
            if (!attemptActive.get()) return;

            if (isWinner(AttemptWin.CROSS)) return;
            if (isWinner(AttemptWin.REAL)) return;

            overlay.cancelOpenGuard();

            trySendResultOnce(AttemptOutcome.FAILED);
            maybeStartCooldownForFailedAttempt();

            overlay.overlayHide();
            showing.set(false);
            overlay.unmuteLoadsAndCancelGuards();

            int idx = findPatternIndexOf(type, index);
            topUpStrongerByPattern(idx);

            fireTempOnDismissed();
            if (iAds != null) iAds.onNoFullscreenToShow();
        });
    }

    /**
     * The index leaves nativeReady after shown handling is queued, and before closed or failed
     * handling.
     */
    private void onNativeShown(Integer idx, String adId) {
        onRealShown(InterstitialType.NATIVE, idx);
        if (idx != null) nativeReady.remove(idx);
    }

    private void onNativeClosed(Integer idx, String adId) {
        if (idx != null) nativeReady.remove(idx);
        onRealClosed(InterstitialType.NATIVE, idx);
    }

    private void onNativeFailed(Integer idx, String adId) {
        if (idx != null) nativeReady.remove(idx);
        onRealFailed(InterstitialType.NATIVE, idx);
    }

    /**
     * Each reporter is isolated, so one throwing does not skip the others. Only the Singular call
     * substitutes "USD" for a missing currency.
     */
    private void reportRevenue(String network, String currency, double revenue) {
        try {
            GARevenueReporter.reportRevenueInt(activity, currency, revenue);
        } catch (Throwable ignored) {}

        try {
            String cur = (currency != null && !currency.isEmpty()) ? currency : "USD";
            Singular.adRevenue(
                    new SingularAdData(network, cur, revenue));
        } catch (Throwable ignored) {}

        try {
            String platform = resolvePlatformName(network);
            FirebaseRevenueReporter.reportAdImpression(
                    activity.getApplicationContext(),
                    platform, network, "INTERSTITIAL",
                    null, currency, revenue);
        } catch (Throwable ignored) {}
    }

    /**
     * Matching ignores case. null gives "unknown", "AdMob_native" gives "AdMob", and any
     * unrecognised name falls back to "LevelPlay".
     */
    private static String resolvePlatformName(String network) {
        if (network == null) return "unknown";
        String lower = network.toLowerCase(Locale.US);
        if (lower.contains("levelplay") || lower.contains("ironsource") || lower.contains("iron_source")) {
            return "LevelPlay";
        }
        if (lower.contains("admob") || lower.contains("google")) {
            return "AdMob";
        }
        return "LevelPlay";
    }

    private boolean hasInternetNow() {
        try {
            return NetworkMonitor.isOnline(activity);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * For example, 90500 ms after creation gives 90.5.
     */
    private float sessionSecondsNow() {
        return (System.currentTimeMillis() - sessionStartMs) / 1000f;
    }

    /**
     * Checks configured ids under the current gates, not loaded ads.
     */
    private boolean isAnyAdConfigured() {
        boolean hasLevelPlayList = !adIds.levelPlayInterstitials.isEmpty();
        boolean hasStandardList  = !adIds.standardInterstitials.isEmpty();
        boolean hasNativeList    = !adIds.nativeInterstitials.isEmpty();

        boolean lp = hasLevelPlayList && isAllowLevelPlayEffective();
        boolean am = (!ruHardGate) && hasStandardList && isAllowStandardEffective();
        boolean nt = (!ruHardGate) && hasNativeList;

        return lp || am || nt;
    }

    private boolean isAnyRealAdReadyNow() {
        boolean lp = levelPlayProvider.hasAnyLoaded();
        boolean sa = (!ruHardGate) && admobInterstitialProvider.hasAnyLoaded();
        boolean na = (!ruHardGate) && (nativeInterstitialProvider.hasAnyLoaded() || !nativeReady.isEmpty());
        return lp || sa || na;
    }

    /**
     * Order matters: offline wins first, then nothing configured gives NO_FILL, then something
     * loaded but not shown gives FAILED, and otherwise NOT_READY.
     */
    private AttemptOutcome resolveFinalOutcomeWhenNoneShown() {
        if (!hasInternetNow()) return AttemptOutcome.NO_INTERNET;
        if (!isAnyAdConfigured()) return AttemptOutcome.NO_FILL;
        if (isAnyRealAdReadyNow()) return AttemptOutcome.FAILED;
        return AttemptOutcome.NOT_READY;
    }

    /**
     * Sends nothing outside a tracked attempt and never sends twice. Clearing attemptActive makes
     * later failure callbacks ignore this attempt.
     */
    private void trySendResultOnce(AttemptOutcome out) {
        if (!attemptActive.get()) return;
        if (!attemptResultSent.compareAndSet(false, true)) return;

        sendResultEvent(out);
        attemptActive.set(false);
    }

    /**
     * The first three tracked attempts of a session never start a cooldown on failure. From the
     * fourth on, for example sessionAdAttemptIndex 4, they do.
     */
    private void maybeStartCooldownForFailedAttempt() {
        if (sessionAdAttemptIndex > 3) {
            cooldown.startCooldownNow();
        }
    }

    private void maybeStartCooldownForNonShownAttempt(AttemptOutcome out) {
        // Only failure-type outcomes reach the attempt-count check.
        if (out == AttemptOutcome.SHOWN || out == AttemptOutcome.CROSS_PROMO) return;
        if (sessionAdAttemptIndex > 3) {
            cooldown.startCooldownNow();
        }
    }

    /**
     * The flags are reset before the counter increments, so the attempt event carries the new
     * index.
     */
    private void beginTrackedAttempt() {
        attemptActive.set(true);
        attemptResultSent.set(false);
        sessionAdAttemptIndex++;
        sendAttemptEvent();
    }

    /**
     * Sends three design events that share the current attempt index, for example
     * "interstitial_attempt:ad_index:4".
     */
    private void sendAttemptEvent() {
        String hasInternetStr = String.valueOf(hasInternetNow());

        try {
            GameAnalytics.addDesignEvent(
                    "interstitial_attempt:ad_index:" + sessionAdAttemptIndex);
        } catch (Throwable ignored) {}

        try {
            GameAnalytics.addDesignEvent(
                    "interstitial_attempt:session_time:" + sessionSecondsNow());
        } catch (Throwable ignored) {}

        try {
            GameAnalytics.addDesignEvent(
                    "interstitial_attempt:has_internet:" + hasInternetStr);
        } catch (Throwable ignored) {}
    }

    /**
     * Sends four design events, for example "interstitial_result:no_fill:ad_index:4", plus a
     * cross_promo true/false flag.
     */
    private void sendResultEvent(AttemptOutcome out) {
        String key = mapOutcomeToKey(out);
        String hasInternetStr = String.valueOf(hasInternetNow());
        String crossPromoBool = String.valueOf(out == AttemptOutcome.CROSS_PROMO);

        try {
            GameAnalytics.addDesignEvent(
                    "interstitial_result:" + key + ":ad_index:" + sessionAdAttemptIndex);
        } catch (Throwable ignored) {}

        try {
            GameAnalytics.addDesignEvent(
                    "interstitial_result:" + key + ":session_time:" + sessionSecondsNow());
        } catch (Throwable ignored) {}

        try {
            GameAnalytics.addDesignEvent(
                    "interstitial_result:" + key + ":has_internet:" + hasInternetStr);
        } catch (Throwable ignored) {}

        try {
            GameAnalytics.addDesignEvent(
                    "interstitial_result:cross_promo:" + crossPromoBool);
        } catch (Throwable ignored) {}
    }

    /**
     * The event goes to GameAnalytics and Singular, each failure ignored on its own.
     */
    private void sendAnalytics(String event) {
        try {
            GameAnalytics.addDesignEvent(event);
        } catch (Throwable ignored) {}
        try {
            Singular.event(event);
        } catch (Throwable ignored) {}
    }

    private String mapOutcomeToKey(AttemptOutcome out) {
        if (out == null) return "not_ready";
        switch (out) {
            case SHOWN:       return "shown";
            case NO_FILL:     return "no_fill";
            case NOT_READY:   return "not_ready";
            case NO_INTERNET: return "no_internet";
            case CROSS_PROMO: return "cross_promo";
            case FAILED:
            default:          return "failed";
        }
    }

    // ===== Temp callbacks =====
    private void fireTempOnShown() {
        // Cleared in finally, so a throwing callback still never runs twice.
        try {
            if (tempOnShown != null) tempOnShown.run();
        } catch (Throwable ignored) {
        } finally {
            tempOnShown = null;
        }
    }

    /**
     * Safe to call repeatedly, because only the first call after showWithCallbacks runs anything.
     */
    private void fireTempOnDismissed() {
        try {
            if (tempOnDismissed != null) tempOnDismissed.run();
        } catch (Throwable ignored) {
        } finally {
            tempOnDismissed = null;
        }
    }

    // ===== Winner/cancel helpers =====
    private boolean tryWin(AttemptWin who) {
        // NONE can never be claimed. Only the first compare-and-set from NONE succeeds per
        // attempt.
        if (who == null || who == AttemptWin.NONE) return false;
        return attemptWinner.compareAndSet(AttemptWin.NONE, who);
    }

    private boolean isWinner(AttemptWin who) {
        return attemptWinner.get() == who;
    }

    /**
     * Releases the in-flight flag and detaches cross callbacks so a pending cross promo cannot
     * report back.
     */
    private void cancelCrossInFlight() {
        try { crossInFlight.set(false); } catch (Throwable ignored) {}
        cancelCrossCallbacksSilent();
    }

    /**
     * Setting both callbacks to null detaches any lambdas from an earlier cross promo show.
     */
    private void cancelCrossCallbacksSilent() {
        try {
            if (crossPromo != null) {
                crossPromo.setCallbacks(null, null);
            }
        } catch (Throwable ignored) {}
    }

    // ===== tiny utils =====
    private static String safeStr(String s) { return (s == null) ? "" : s.trim(); }

    /**
     * Null entries are skipped. For example, ["DE", null, "FR"] gives "DE,FR", and a null or empty
     * list gives "".
     */
    private static String joinCountries(List<String> list) {
        if (list == null || list.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String c : list) {
            if (c == null) continue;
            if (sb.length() > 0) sb.append(",");
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Accepts ',', ';' and '|' as separators, and trims and upper-cases each code. For example, "
     * de;fr|,it " gives ["DE","FR","IT"]. Empty pieces are dropped.
     */
    private static String[] parseCountryList(String raw) {
        if (raw == null) return new String[0];
        String s = raw.replace(";", ",").replace("|", ",");
        String[] parts = s.split(",");
        List<String> out = new ArrayList<>();
        for (String p : parts) {
            if (p == null) continue;
            p = p.trim().toUpperCase(Locale.US);
            if (p.isEmpty()) continue;
            out.add(p);
        }
        return out.toArray(new String[0]);
    }
}
