/*
 * Runs interstitial ad attempts for one Activity. showInterstitial walks an ordered pattern of
 * steps (LevelPlay, standard, native, cross-promo) starting from a cursor, schedules the first
 * showable step through its provider, and falls through to later steps or to cross-promo when a
 * step cannot show. Provider and cross-promo callbacks race through attemptWinner, so only the
 * first of shown, failed or guard-timeout ends an attempt, and attemptToken makes delayed
 * runnables from older attempts do nothing. The showing flag, the cooldown policy and the
 * overlay's load-mute deadline gate new attempts and preloads. Remote config, country gates and
 * session counters reshape the pattern and cross-promo eligibility, and init also schedules the
 * first staggered preload.
 */
package ads.interstitial;

import ads.AdIds;
import ads.crosspromo.CrossPromoInterstitialManager;
import ads.interfaces.IAds;
import ads.model.InterstitialType;
import ads.remoteconfig.RemoteInterstitialConfig;
import ads.utils.ActivityChecks;
import ads.utils.CountryChecker;
import ads.utils.FirebaseRevenueReporter;
import ads.utils.GARevenueReporter;
import ads.utils.NetworkMonitor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.gameanalytics.sdk.GameAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Fields that provider callbacks and posted runnables read or write are volatile or atomic. The
 * class works with the overlay controller, the cooldown policy and three providers built in its
 * constructor.
 */
final class InterstitialAdOrchestrator {

    private static final String TAG = "IntAd";
    /**
     * Delay between scheduling a provider step and calling its show. The delayed runnable
     * re-checks the attempt token and the winner before it shows anything.
     */
    private static final long LOADING_LEAD_MS = 1500L;
    private static final long OVERLAY_HIDE_AFTER_SHOW_MS = 40L;
    private static final long OPEN_GUARD_MS = 6000L;
    private static final long OVERLAY_TIMEOUT_MS = 4000L;
    /**
     * 6000 + 800 = 6800 ms. A showing flag armed longer ago than this, with no winner, is treated
     * as hung by showInterstitial.
     */
    private static final long STUCK_SHOWING_BREAK_MS = OPEN_GUARD_MS + 800L;
    /**
     * Gaps between successive loads in primeAllInitialStaggered, picked per step type by
     * microDelayFor. For example, a LevelPlay step pushes the next load 500 ms later.
     */
    private static final long PRIME_DELAY_LEVELPLAY_MS = 500L;
    private static final long PRIME_DELAY_NATIVE_MS = 500L;
    private static final long PRIME_DELAY_STANDARD_MS = 1000L;
    private static final long PRIME_DELAY_XP_MS = 80L;
    /**
     * Throttle values passed to the providers' loadIfNeeded by loadStepIfNeeded. Native steps
     * receive both a type-level value and an index-level value.
     */
    private static final long TOPUP_THROTTLE_MS = 4000L;
    private static final long NATIVE_TOPUP_THROTTLE_MS = 2500L;
    private static final long NATIVE_INDEX_THROTTLE_MS = 2500L;
    /**
     * Backoff that backoffFor returns for null steps and for any type other than LevelPlay,
     * standard or native.
     */
    private static final int STRONGER_BACKOFF_MS_DEFAULT = 2000;

    /**
     * Persists whether a real interstitial has ever been shown. The stored flag selects the FIRST
     * or NEXT cooldown mode in later sessions.
     */
    private static final String PREFS_NAME = "interstitial_mgr_prefs";
    private static final String KEY_FIRST_ENTRY = "first_entry_done";
    private static final String EV_INT_SHOWN = "IntShowSuccessfully";
    private static final String EV_XPROMO_SHOWN = "CrossInterstitialShownSuccessfully";
    private static final String EV_CROSS_INT_SHOWN = "CrossIntShownSuccessfully";
    private static final String EV_XPROMO_CLOSED = "InterstitialClosedCross";

    /**
     * The two build flags are ANDed with the remote flags in isAllowLevelPlayEffective and
     * isAllowStandardEffective.
     */
    private final Activity activity;
    private final AdIds adIds;
    private final IAds iAds;
    private final boolean buildAllowLevelPlay;
    private final boolean buildAllowStandard;

    private final SharedPreferences prefs;
    /**
     * Besides showing the loading overlay, the controller provides postUI/runOnMain scheduling,
     * the load-mute deadline, the open guard and the last arm timestamp that are used throughout.
     */
    private final InterstitialAdOverlayController overlay;
    private final InterstitialAdCooldownPolicy cooldown;
    private final InterstitialAdLevelPlayProvider levelPlayProvider;
    private final InterstitialAdAdmobProvider admobProvider;
    private final InterstitialAdNativeProvider nativeProvider;

    /**
     * Kept alongside the copies handed to the overlay. destroy nulls them.
     */
    private Runnable showOverlayCb;
    private Runnable hideOverlayCb;

    private CrossPromoInterstitialManager crossPromo;

    /**
     * Remote provider switches. They stay true until the first sync applies the remote values.
     */
    private volatile boolean rcAllowLevelPlay = true;
    private volatile boolean rcAllowStandard = true;

    /**
     * Replaced on every remote sync. Readers copy it before iterating, so indices stay stable
     * within one loop even if a sync runs concurrently.
     */
    private final CopyOnWriteArrayList<InterstitialAdManager.InterstitialStep> patternList = new CopyOnWriteArrayList<>();
    /**
     * Start index for the next attempt in ROUND_ROBIN mode. It is set one past a scheduled step
     * and reset to 0 by a sync or by updateAdIds.
     */
    private final AtomicInteger patternCursor = new AtomicInteger(0);
    private volatile InterstitialAdManager.CursorMode cursorMode = InterstitialAdConfigDefaults.CURSOR_MODE;

    /**
     * Set by the compare-and-set in showInterstitial and cleared by every end path. While set, it
     * also defers all preloads.
     */
    private final AtomicBoolean showing = new AtomicBoolean(false);
    /**
     * Stops a second cross-promo show from starting while callbacks from an earlier one are still
     * registered.
     */
    private final AtomicBoolean crossInFlight = new AtomicBoolean(false);
    /**
     * Incremented once per started attempt. Posted runnables capture the value and act only while
     * it still matches and showing is set.
     */
    private final AtomicLong attemptToken = new AtomicLong(0L);
    /**
     * NONE until the first tryWin in an attempt claims REAL or CROSS. It is reset to NONE only at
     * the start of an attempt and in destroy.
     */
    private final AtomicReference<AttemptWin> attemptWinner = new AtomicReference<>(AttemptWin.NONE);

    /**
     * Upper-case country codes that block cross-promo. They start from the defaults and are
     * replaced on each remote sync, and crossPromoBlockedByCountry caches the result of checking
     * the user against them.
     */
    private String[] crossPromoBlockedCountries = parseCountryList(joinCountries(InterstitialAdConfigDefaults.CROSS_BLOCKED_COUNTRIES));
    private volatile boolean crossPromoBlockedByCountry = false;

    /**
     * showInterstitialFromResume sets nextAttemptSource, and consumeAttemptSource moves it into
     * currentAttemptSource at attempt start. The current source picks the OnResume event suffix
     * and the cross-promo origin.
     */
    private volatile InterstitialAdOrchestrator.AttemptSource nextAttemptSource = InterstitialAdOrchestrator.AttemptSource.DEFAULT;
    private volatile InterstitialAdOrchestrator.AttemptSource currentAttemptSource = InterstitialAdOrchestrator.AttemptSource.DEFAULT;

    /**
     * Origin used for the success event in onRealShown. It is DEFAULT when the attempt's first
     * step is cross-promo, and it is reset after use.
     */
    private volatile InterstitialAdOrchestrator.AttemptSource pendingSuccessSource = InterstitialAdOrchestrator.AttemptSource.DEFAULT;

    /**
     * One-shot callbacks from showWithCallbacks. The fire methods null them before running, so
     * each fires at most once.
     */
    private volatile Runnable tempOnShown;
    private volatile Runnable tempOnDismissed;

    /**
     * Base for the session_time values in analytics events. It is also handed to the cooldown
     * policy.
     */
    private final long sessionStartMs = System.currentTimeMillis();
    /**
     * Counts tracked attempts in this session. Failed or non-shown attempts start a cooldown only
     * once it exceeds 3, and the value is reported as ad_index.
     */
    private volatile int sessionAdAttemptIndex = 0;

    /**
     * Real ads shown this session. It is compared against rcCrossMinRealAds before cross-promo may
     * run.
     */
    private volatile int sessionRealAdsShown = 0;

    /**
     * Cross-promo shows this session, capped by rcCrossMaxShows. init and destroy reset it.
     */
    private volatile int sessionCrossShownCount = 0;

    /**
     * Together these let exactly one result event go out per tracked attempt. Clearing
     * attemptActive after the result also makes later onRealFailed calls return early.
     */
    private final AtomicBoolean attemptActive = new AtomicBoolean(false);
    private final AtomicBoolean attemptResultSent = new AtomicBoolean(false);

    /**
     * Makes ensureCooldownModeInitialized do its work once per instance.
     */
    private final AtomicBoolean firstEntryHandled = new AtomicBoolean(false);

    /**
     * Cross-promo gates from remote config. The defaults allow cross mode with no minimum of real
     * ads and up to 99 shows.
     */
    private volatile boolean rcCrossModeEnabled = true;
    private volatile int rcCrossMinRealAds = 0;
    private volatile int rcCrossMaxShows = 99;

    /**
     * -1 means no version has been applied yet, so the next ensureRemoteConfigSynced reapplies
     * everything.
     */
    private volatile long lastSeenRemoteVersion = -1L;

    /**
     * Native indices known to be ready. The set is shared with nativeProvider, which receives it
     * in the constructor, and isNativeReadyForShow consults it before asking the provider.
     */
    private final Set<Integer> nativeReady = ConcurrentHashMap.newKeySet();

    /**
     * True when CountryChecker places the user in "RU". It empties the native and standard id
     * lists, removes AdMob steps from the pattern and excludes those types from availability.
     */
    private volatile boolean ruHardGate = false;

    /**
     * Country gates are applied before the providers are built, so the providers start with id
     * lists that are already cleared. Each provider receives method references for gating, load
     * deferral, shown/closed/failed callbacks and revenue.
     */
    InterstitialAdOrchestrator(Activity activity,
                               AdIds adIds,
                               IAds iAds,
                               boolean buildAllowLevelPlay,
                               boolean buildAllowStandard) {
        this.activity = activity;
        this.adIds = adIds;
        this.iAds = iAds;
        this.buildAllowLevelPlay = buildAllowLevelPlay;
        this.buildAllowStandard = buildAllowStandard;

        // The application context is used, so the preferences do not depend on this Activity
        // instance.
        this.prefs = activity.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        this.overlay = new InterstitialAdOverlayController(
                OPEN_GUARD_MS,
                OVERLAY_TIMEOUT_MS,
                OVERLAY_HIDE_AFTER_SHOW_MS
        );

        this.cooldown = new InterstitialAdCooldownPolicy(
                sessionStartMs,
                3000L,
                5000L,
                5000L
        );

        applyCountryHardGates();

        this.levelPlayProvider = new InterstitialAdLevelPlayProvider(
                activity,
                adIds,
                this::isAllowLevelPlayEffective,
                this::shouldDeferLoads,
                this::onRealShown,
                this::onRealClosed,
                this::onRealFailed,
                this::reportRevenue
        );

        this.admobProvider = new InterstitialAdAdmobProvider(
                activity,
                adIds,
                this::isAllowStandardEffective,
                this::shouldDeferLoads,
                this::onRealShown,
                this::onRealClosed,
                this::onRealFailed,
                this::reportRevenue
        );

        // The native provider gets the shared nativeReady set instead of an allow predicate. In
        // this class only ruHardGate restricts native steps.
        this.nativeProvider = new InterstitialAdNativeProvider(
                activity,
                adIds,
                nativeReady,
                this::shouldDeferLoads,
                this::onNativeShown,
                this::onNativeClosed,
                this::onNativeFailed,
                this::reportRevenue
        );
    }

    /**
     * The overlay receives the same runnables. Passing null clears them.
     */
    void setLoadingOverlayCallbacks(Runnable showOverlay, Runnable hideOverlay) {
        this.showOverlayCb = showOverlay;
        this.hideOverlayCb = hideOverlay;
        overlay.setCallbacks(showOverlay, hideOverlay);
    }

    /**
     * Re-evaluates the country gate against the current list. If cross-promo is blocked, any
     * in-flight flag is dropped so it cannot block later checks.
     */
    void setCrossPromo(CrossPromoInterstitialManager manager) {
        this.crossPromo = manager;
        updateCrossCountryGate();
        if (crossPromoBlockedByCountry) {
            crossInFlight.set(false);
        }
    }

    /**
     * Resets the seen version so the posted ensureRemoteConfigSynced reapplies the whole config,
     * unless getVersion itself returns -1.
     */
    void onRemoteConfigUpdated() {
        lastSeenRemoteVersion = -1L;
        overlay.runOnMain(() -> {
            try {
                ensureRemoteConfigSynced();
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Returns a copy, so callers cannot change the live pattern.
     */
    List<InterstitialAdManager.InterstitialStep> getPatternList() {
        return new ArrayList<>(patternList);
    }

    /**
     * A null mode falls back to the default. The next remote sync overwrites whatever is set here.
     */
    void setCursorMode(InterstitialAdManager.CursorMode mode) {
        this.cursorMode = (mode == null) ? InterstitialAdConfigDefaults.CURSOR_MODE : mode;
    }

    /**
     * Does nothing if the Activity is no longer alive. The order matters: the country gate must be
     * set before the config sync, because the sync removes AdMob steps only when ruHardGate is
     * already true, and preloading waits 800 ms after setup.
     */
    void init() {
        if (!ActivityChecks.isAlive(activity)) return;

        sessionCrossShownCount = 0;

        applyCountryHardGates();

        ensureRemoteConfigSynced();

        ensureCooldownModeInitialized();

        updateCrossCountryGate();

        overlay.postUI(800L, this::primeAllInitialStaggered);
    }

    /**
     * Replaces the contents of the shared AdIds lists in place, so providers holding the same
     * object see the new ids. The RU gate is then reapplied, because the copy would otherwise
     * restore the native and standard ids.
     */
    void updateAdIds(AdIds newAdIds, boolean reloadNow) {
        overlay.runOnMain(() -> {
            try {
                adIds.levelPlayInterstitials.clear();
                adIds.levelPlayInterstitials.addAll(newAdIds.levelPlayInterstitials);

                adIds.nativeInterstitials.clear();
                adIds.nativeInterstitials.addAll(newAdIds.nativeInterstitials);

                adIds.standardInterstitials.clear();
                adIds.standardInterstitials.addAll(newAdIds.standardInterstitials);
            } catch (Throwable ignored) {
            }

            if (ruHardGate) {
                try {
                    adIds.nativeInterstitials.clear();
                } catch (Throwable ignored) {
                }
                try {
                    adIds.standardInterstitials.clear();
                } catch (Throwable ignored) {
                }
            }

            // Providers drop slots beyond the new list sizes. Each trim is isolated, so a failure
            // in one does not skip the other.
            try {
                levelPlayProvider.trimToSize(adIds.levelPlayInterstitials.size());
            } catch (Throwable ignored) {
            }
            try {
                admobProvider.trimToSize(adIds.standardInterstitials.size());
            } catch (Throwable ignored) {
            }

            // Resets the cursor because existing pattern indices may now point at different ids.
            patternCursor.set(0);
        });
    }

    /**
     * Marks the attempt as ON_RESUME, which only affects event names and the cross-promo origin.
     * The boolean still decides whether the cooldown and load-mute checks are skipped.
     */
    void showInterstitialFromResume(boolean isFromResumeAlt) {
        nextAttemptSource = InterstitialAdOrchestrator.AttemptSource.ON_RESUME;
        showInterstitial(isFromResumeAlt);
    }

    /**
     * Runs on the overlay's runOnMain queue and stores the one-shot callbacks before starting the
     * attempt.
     */
    void showWithCallbacks(boolean isFromResumeAlt, Runnable onShown, Runnable onDismissed) {
        overlay.runOnMain(() -> {
            tempOnShown = onShown;
            tempOnDismissed = onDismissed;
            showInterstitial(isFromResumeAlt);
            // When showInterstitial returns without an attempt in progress, whether it was gated
            // or ended synchronously, onDismissed fires now. Paths that already fired it have
            // nulled the field, so it cannot fire twice.
            if (!showing.get()) fireTempOnDismissed();
        });
    }

    /**
     * Gates are checked in order: activity alive, showing flag, load mute, warmup, connectivity,
     * cooldown, then the compare-and-set on showing. A passing call schedules the first showable
     * step, and the result arrives later through provider callbacks or guards.
     */
    void showInterstitial(boolean isFromResumeAlt) {
        if (!ActivityChecks.isAlive(activity)) return;

        ensureCooldownModeInitialized();

        updateCrossCountryGate();

        // A showing flag older than STUCK_SHOWING_BREAK_MS, with no ad shown yet, counts as hung
        // and is reset. This call still shows nothing, and the next call can proceed.
        if (showing.get()) {
            long stuckFor = System.currentTimeMillis() - overlay.getLastShowArmTs();
            if (stuckFor > STUCK_SHOWING_BREAK_MS && attemptWinner.get() == AttemptWin.NONE) {
                forceResetShowing("stuck " + stuckFor + "ms");
                return;
            }
            return;
        }

        // Unless the call is resume-driven, an active load-mute window from the overlay suppresses
        // the attempt.
        if (!isFromResumeAlt && System.currentTimeMillis() < overlay.getLoadMuteUntil()) return;

        ensureRemoteConfigSynced();

        // During warmup no attempt is made, even a resume-driven one. Returning here sends no
        // attempt event.
        if (isWarmupActive()) return;

        if (!hasInternetNow()) return;

        // Resume-driven calls bypass the cooldown. Other calls return while msUntilAllowed is
        // positive.
        if (!isFromResumeAlt && cooldown.msUntilAllowed() > 0L) return;

        // Only one caller can move showing from false to true, so concurrent calls cannot start
        // two attempts.
        if (!showing.compareAndSet(false, true)) return;

        // Clears any state left by the previous attempt: the winner, the cross-promo flag and
        // callbacks, and the overlay guards and timeout.
        attemptWinner.set(AttemptWin.NONE);
        crossInFlight.set(false);
        cancelCrossCallbacksSilent();

        overlay.unmuteLoadsAndCancelGuards();
        overlay.cancelOpenGuard();
        overlay.clearOverlayTimeout();

        // Runnables posted below capture this token. A later attempt increments it and makes them
        // no-ops.
        final long myToken = attemptToken.incrementAndGet();

        final List<InterstitialAdManager.InterstitialStep> steps = new ArrayList<>(patternList);
        // This check comes before beginTrackedAttempt, so an empty pattern sends no attempt or
        // result events.
        if (steps.isEmpty()) {
            abortAttemptNow("pattern empty");
            return;
        }

        beginTrackedAttempt();

        currentAttemptSource = consumeAttemptSource();

        // In ROUND_ROBIN mode the search starts at the cursor, otherwise at 0. -1 means no step is
        // currently enabled.
        final int firstIdx = findFirstEnabledStepIndex(steps);
        if (firstIdx == -1) {
            // The attempt ends at once with a classified outcome such as NO_INTERNET or NOT_READY,
            // and resetShowingAndNotify schedules a preload.
            AttemptOutcome outcome = resolveFinalOutcomeWhenNoneShown();
            trySendResultOnce(outcome);
            maybeStartCooldownForNonShownAttempt(outcome);
            resetShowingAndNotify();
            return;
        }

        final InterstitialAdManager.InterstitialStep firstStep = steps.get(firstIdx);
        // A cross-promo first step skips the InterstitialShowAttempt event and leaves the success
        // source at DEFAULT.
        if (firstStep.type != InterstitialType.CROSS_PROMO) {
            sendAnalytics(withOrigin("InterstitialShowAttempt", currentAttemptSource));
            pendingSuccessSource = currentAttemptSource;
        } else {
            pendingSuccessSource = InterstitialAdOrchestrator.AttemptSource.DEFAULT;
        }

        // If nothing wins before the overlay times out, onShowAbort tries the remaining steps.
        // Scheduling a provider step clears this timeout.
        overlay.overlayShowWithTimeout(() -> {
            if (!isAttemptAlive(myToken) || attemptWinner.get() != AttemptWin.NONE) return;
            onShowAbort("overlay-timeout");
        });

        // Wraps around from firstIdx; for example, with firstIdx 2 and 4 steps the order is 2, 3,
        // 0, 1. tryShowStep returning true means a show was scheduled, not that an ad appeared.
        for (int attempts = 0; attempts < steps.size(); attempts++) {
            int idx = (firstIdx + attempts) % steps.size();
            InterstitialAdManager.InterstitialStep step = steps.get(idx);
            if (!isStepEnabled(step)) continue;

            if (tryShowStep(step, idx, myToken)) {
                // In ROUND_ROBIN mode the next attempt starts after the scheduled step; for
                // example, idx 3 of 4 gives cursor 0.
                if (cursorMode == InterstitialAdManager.CursorMode.ROUND_ROBIN) {
                    patternCursor.set((idx + 1) % steps.size());
                }
                return;
            }
        }

        // Cross-promo outside the pattern is the last resort when no pattern step could be
        // scheduled.
        if (isCrossModeEnabled() && isCrossPromoEligible() && !crossPromoBlockedByCountry && canShowCrossPromoByLimit()) {
            if (tryShowCrossPromo(true, myToken)) {
                return;
            } else {
                abortAttemptNoFill(myToken);
            }
            return;
        }

        abortAttemptNoFill(myToken);
    }

    /**
     * Real providers count when they report any loaded ad. Cross-promo counts whenever it is
     * allowed, without asking the cross-promo manager whether it has content.
     */
    boolean isInterstitialAdAvailable() {
        boolean levelPlayAvailable = levelPlayProvider.hasAnyLoaded();
        boolean admobAvailable = !ruHardGate && admobProvider.hasAnyLoaded();
        boolean nativeAvailable = !ruHardGate && nativeProvider.hasAnyLoaded();
        boolean crossAvailable;
        try {
            crossAvailable = isCrossPromoAllowed();
        } catch (Throwable t) {
            crossAvailable = false;
        }
        return levelPlayAvailable || admobAvailable || nativeAvailable || crossAvailable;
    }

    void extendCooldown(long ms) {
        cooldown.extendCooldown(ms);
    }

    /**
     * Calls loadIfNeeded with a null index and a 0 throttle, so the provider chooses the slot and
     * no throttle value is imposed.
     */
    void triggerLevelPlayReload() {
        overlay.runOnMain(() -> {
            if (!ActivityChecks.isAlive(activity)) return;
            if (!isAllowLevelPlayEffective()) return;
            levelPlayProvider.loadIfNeeded(null, 0L);
        });
    }

    boolean isShowing() {
        return showing.get();
    }

    /**
     * Shows one provider slot directly, bypassing the pattern, the showing flag, cooldown and
     * result events. onBlocked always runs first, and a CROSS_PROMO type leaves ok false, so
     * onNotShown runs.
     */
    void showDebugSpecific(InterstitialType type, Integer index, Activity requester, Runnable onBlocked, Runnable onShown, Runnable onNotShown) {
        overlay.runOnMain(() -> {
            if (onBlocked != null) {
                try {
                    onBlocked.run();
                } catch (Throwable ignored) {
                }
            }
            boolean ok = false;
            switch (type) {
                case LEVELPLAY:
                    ok = levelPlayProvider.debugShow(index);
                    break;
                case STANDARD:
                    ok = admobProvider.debugShow(index);
                    break;
                case NATIVE:
                    ok = nativeProvider.debugShow(index, requester);
                    break;
            }
            if (onShown != null && ok) {
                try {
                    onShown.run();
                } catch (Throwable ignored) {
                }
            }
            if (onNotShown != null && !ok) {
                try {
                    onNotShown.run();
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * LevelPlay and standard report whether an attempt could be made, while native reports whether
     * the slot is loaded. Any other type returns false.
     */
    boolean debugIsAdLoaded(InterstitialType type, Integer index) {
        switch (type) {
            case LEVELPLAY:
                return levelPlayProvider.debugCanAttempt(index);
            case STANDARD:
                return admobProvider.debugCanAttempt(index);
            case NATIVE:
                return nativeProvider.debugIsLoaded(index);
        }
        return false;
    }

    /**
     * Tears everything down on the runOnMain queue. Guards go first, so no timeout fires during
     * teardown, and then each provider and the overlay are destroyed independently, so one failure
     * does not stop the others.
     */
    void destroy() {
        overlay.runOnMain(() -> {
            overlay.cancelOpenGuard();
            overlay.clearOverlayTimeout();
            overlay.unmuteLoadsAndCancelGuards();

            try {
                nativeProvider.destroy();
            } catch (Throwable ignored) {
            }
            try {
                levelPlayProvider.destroy();
            } catch (Throwable ignored) {
            }
            try {
                admobProvider.destroy();
            } catch (Throwable ignored) {
            }
            try {
                overlay.destroy();
            } catch (Throwable ignored) {
            }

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

    /**
     * If the country check throws, the gate stays false. A false result never restores ids that an
     * earlier true result cleared.
     */
    private void applyCountryHardGates() {
        boolean ru = false;
        try {
            ru = CountryChecker.isUserInAnyOf(activity, "RU");
        } catch (Throwable ignored) {
        }
        ruHardGate = ru;
        if (ruHardGate) {
            try {
                adIds.nativeInterstitials.clear();
            } catch (Throwable ignored) {
            }
            try {
                adIds.standardInterstitials.clear();
            } catch (Throwable ignored) {
            }
            try {
                nativeReady.clear();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The result is cached in crossPromoBlockedByCountry. A throwing check counts as not blocked.
     */
    private void updateCrossCountryGate() {
        boolean blocked = false;
        try {
            blocked = CountryChecker.isUserInAnyOf(activity, crossPromoBlockedCountries);
        } catch (Throwable ignored) {
        }
        crossPromoBlockedByCountry = blocked;
    }

    private boolean isAllowLevelPlayEffective() {
        return buildAllowLevelPlay && rcAllowLevelPlay;
    }

    private boolean isAllowStandardEffective() {
        return !ruHardGate && buildAllowStandard && rcAllowStandard;
    }

    /**
     * Loads wait while an attempt is showing or the overlay's load-mute deadline has not passed.
     * Providers receive this same predicate.
     */
    private boolean shouldDeferLoads() {
        return showing.get() || (System.currentTimeMillis() < overlay.getLoadMuteUntil());
    }

    /**
     * Both conditions are required: a reset showing flag or a newer token makes posted work from
     * this attempt stale.
     */
    private boolean isAttemptAlive(long token) {
        return showing.get() && attemptToken.get() == token;
    }

    /**
     * Reads and resets in one step, so a resume mark applies to exactly one attempt.
     */
    private InterstitialAdOrchestrator.AttemptSource consumeAttemptSource() {
        InterstitialAdOrchestrator.AttemptSource s = nextAttemptSource;
        nextAttemptSource = InterstitialAdOrchestrator.AttemptSource.DEFAULT;
        return s;
    }

    /**
     * For example, "InterstitialShowAttempt" becomes "InterstitialShowAttemptOnResume" for
     * resume-driven attempts.
     */
    private String withOrigin(String baseEvent, InterstitialAdOrchestrator.AttemptSource src) {
        return src == InterstitialAdOrchestrator.AttemptSource.ON_RESUME ? (baseEvent + "OnResume") : baseEvent;
    }

    /**
     * Applies remote settings only when the version differs from the last one applied. The version
     * is recorded first, so if a later step throws, the remaining settings keep their old values
     * until the version changes or onRemoteConfigUpdated runs.
     */
    private void ensureRemoteConfigSynced() {
        try {
            long v = RemoteInterstitialConfig.getVersion();
            if (v == lastSeenRemoteVersion) return;
            lastSeenRemoteVersion = v;

            cooldown.updateWarmup(RemoteInterstitialConfig.getWarmupMs());
            cooldown.updateCooldowns(RemoteInterstitialConfig.getCooldownFirstMs(), RemoteInterstitialConfig.getCooldownNextMs());
            // Runs after the cooldown values are updated, so the FIRST/NEXT mode is chosen against
            // the new durations.
            recomputeCooldownMsFromSessionType();

            List<String> remoteCross = RemoteInterstitialConfig.getCrossBlockedCountries();
            // An empty or missing remote list falls back to the default blocked countries. Both
            // paths normalise through joinCountries and parseCountryList.
            crossPromoBlockedCountries = (remoteCross == null || remoteCross.isEmpty())
                    ? parseCountryList(joinCountries(InterstitialAdConfigDefaults.CROSS_BLOCKED_COUNTRIES))
                    : parseCountryList(joinCountries(remoteCross));
            updateCrossCountryGate();

            rcCrossModeEnabled = RemoteInterstitialConfig.isCrossModeEnabledRemote();
            rcCrossMinRealAds = RemoteInterstitialConfig.getCrossMinRealAds();
            rcCrossMaxShows = RemoteInterstitialConfig.getCrossMaxShows();

            rcAllowLevelPlay = RemoteInterstitialConfig.isAllowLevelPlayRemote();
            rcAllowStandard = RemoteInterstitialConfig.isAllowStandardRemote();

            InterstitialAdManager.CursorMode mode = RemoteInterstitialConfig.getCursorMode();
            cursorMode = (mode == null) ? InterstitialAdConfigDefaults.CURSOR_MODE : mode;

            // The pattern is cleared and refilled. An empty remote pattern uses
            // InterstitialAdPattern.fallbackForSpecific with the trimmed key shown.
            List<InterstitialAdManager.InterstitialStep> remote = RemoteInterstitialConfig.getPattern();
            patternList.clear();
            if (remote == null || remote.isEmpty()) {
                List<InterstitialAdManager.InterstitialStep> fb = InterstitialAdPattern.fallbackForSpecific(safeStr("gunweaponsim"));
                patternList.addAll(fb);
                Log.i(TAG, "RC_PATTERN source=fallback steps=" + stepsToString(fb));
            } else {
                patternList.addAll(remote);
                Log.i(TAG, "RC_PATTERN source=remote steps=" + stepsToString(remote));
            }

            // Under the RU gate, AdMob steps are removed from the new pattern.
            if (ruHardGate) {
                InterstitialAdPattern.removeAdmobSteps(patternList);
            }

            // The cursor restarts because the indices now refer to a different pattern.
            patternCursor.set(0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Picks the mode from the persisted first-entry flag on every sync. A read failure falls back
     * to FIRST.
     */
    private void recomputeCooldownMsFromSessionType() {
        boolean nextSessions;
        try {
            nextSessions = prefs.getBoolean(KEY_FIRST_ENTRY, false);
        } catch (Throwable ignored) {
            nextSessions = false;
        }
        cooldown.setCooldownMode(
                nextSessions
                        ? InterstitialAdCooldownPolicy.Mode.NEXT
                        : InterstitialAdCooldownPolicy.Mode.FIRST
        );
    }

    private boolean isWarmupActive() {
        return cooldown.isWarmupActive();
    }

    /**
     * Runs its body once per instance. Later calls return immediately, and later mode changes come
     * from syncs or markFirstEntryDone.
     */
    private void ensureCooldownModeInitialized() {
        if (!firstEntryHandled.compareAndSet(false, true)) return;
        boolean done;
        try {
            done = prefs.getBoolean(KEY_FIRST_ENTRY, false);
        } catch (Throwable ignored) {
            done = false;
        }
        cooldown.setCooldownMode(
                done
                        ? InterstitialAdCooldownPolicy.Mode.NEXT
                        : InterstitialAdCooldownPolicy.Mode.FIRST
        );
    }

    /**
     * Writes the flag only the first time a real ad is shown, then switches to NEXT. After that,
     * sessions start in NEXT mode.
     */
    private void markFirstEntryDone() {
        try {
            if (!prefs.getBoolean(KEY_FIRST_ENTRY, false)) {
                prefs.edit().putBoolean(KEY_FIRST_ENTRY, true).apply();
                cooldown.setCooldownMode(InterstitialAdCooldownPolicy.Mode.NEXT);
            }
        } catch (Throwable ignored) {
        }
    }

    private boolean isCrossModeEnabled() {
        return rcCrossModeEnabled;
    }

    /**
     * A negative minimum disables cross-promo entirely. With a minimum of 2, cross-promo waits
     * until two real ads have been shown this session.
     */
    private boolean isCrossPromoEligible() {
        return (rcCrossMinRealAds >= 0) && (sessionRealAdsShown >= rcCrossMinRealAds);
    }

    /**
     * A negative maximum is clamped to 0, which blocks every cross-promo show.
     */
    private boolean canShowCrossPromoByLimit() {
        int max = Math.max(0, rcCrossMaxShows);
        return sessionCrossShownCount < max;
    }

    private void markCrossShown() {
        sessionCrossShownCount++;
    }

    private boolean isCrossPromoAllowed() {
        return crossPromo != null
                && isCrossModeEnabled()
                && isCrossPromoEligible()
                && !crossPromoBlockedByCountry
                && canShowCrossPromoByLimit();
    }

    /**
     * In ROUND_ROBIN mode the cursor is taken modulo n; for example, cursor 5 with 3 steps starts
     * at index 2 and tries 2, 0, 1.
     */
    private int findFirstEnabledStepIndex(List<InterstitialAdManager.InterstitialStep> steps) {
        int n = steps.size();
        if (n == 0) return -1;
        int start = (cursorMode == InterstitialAdManager.CursorMode.ROUND_ROBIN) ? (patternCursor.get() % n) : 0;
        for (int i = 0; i < n; i++) {
            int idx = (start + i) % n;
            InterstitialAdManager.InterstitialStep st = steps.get(idx);
            if (isStepEnabled(st)) return idx;
        }
        return -1;
    }

    /**
     * Tries the steps after failedIdx and never retries failedIdx itself; for example, failedIdx 2
     * of 4 tries 3, 0, 1. It returns false if the attempt is stale, already won, or the pattern
     * has one step or none.
     */
    private boolean continuePatternFrom(int failedIdx, long myToken) {
        if (!isAttemptAlive(myToken) || attemptWinner.get() != AttemptWin.NONE) return false;
        List<InterstitialAdManager.InterstitialStep> steps = new ArrayList<>(patternList);
        int n = steps.size();
        if (n <= 1) return false;
        for (int attempts = 1; attempts < n; attempts++) {
            int idx = (failedIdx + attempts) % n;
            InterstitialAdManager.InterstitialStep st = steps.get(idx);
            if (!isStepEnabled(st)) continue;

            if (tryShowStep(st, idx, myToken)) {
                if (cursorMode == InterstitialAdManager.CursorMode.ROUND_ROBIN) patternCursor.set((idx + 1) % n);
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers an exact type-and-index match. Otherwise it takes a same-type step with a null
     * index, but only for a non-null index; for example, (NATIVE, 2) against [NATIVE(null),
     * STANDARD(1)] returns 0, and no match returns -1.
     */
    private int findPatternIndexOf(InterstitialType type, Integer index) {
        List<InterstitialAdManager.InterstitialStep> snap = new ArrayList<>(patternList);
        for (int i = 0; i < snap.size(); i++) {
            InterstitialAdManager.InterstitialStep s = snap.get(i);
            if (s == null || s.type != type) continue;
            if (s.index == null && index == null) return i;
            if (s.index != null && index != null && s.index.equals(index)) return i;
        }
        for (int i = 0; i < snap.size(); i++) {
            InterstitialAdManager.InterstitialStep s = snap.get(i);
            if (s != null && s.type == type && s.index == null && index != null) return i;
        }
        return -1;
    }

    /**
     * Checks only configuration and gates, not readiness. Cross-promo steps are never loadable.
     */
    private boolean isStepLoadable(InterstitialAdManager.InterstitialStep step) {
        if (step == null) return false;
        switch (step.type) {
            case LEVELPLAY:
                return isAllowLevelPlayEffective() && !adIds.levelPlayInterstitials.isEmpty();
            case NATIVE:
                return !ruHardGate && !adIds.nativeInterstitials.isEmpty();
            case STANDARD:
                return !ruHardGate && isAllowStandardEffective() && !adIds.standardInterstitials.isEmpty();
            default:
                return false;
        }
    }

    /**
     * A null index needs any loaded native ad. An explicit index must be in range and is then
     * ready if it is in nativeReady or the provider can attempt it.
     */
    private boolean isNativeReadyForShow(Integer idx) {
        if (ruHardGate) return false;
        if (idx == null) return !adIds.nativeInterstitials.isEmpty() && nativeProvider.hasAnyLoaded();
        if (idx < 0 || idx >= adIds.nativeInterstitials.size()) return false;
        if (nativeReady.contains(idx)) return true;
        try {
            return nativeProvider.canAttempt(idx);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * An indexed LevelPlay or standard step must lie within its id list. A null index needs a
     * non-empty list, and cross-promo steps defer to isCrossPromoAllowed.
     */
    private boolean isStepEnabled(InterstitialAdManager.InterstitialStep step) {
        if (step == null) return false;
        switch (step.type) {
            case LEVELPLAY:
                if (!isAllowLevelPlayEffective()) return false;
                return (step.index == null) ? !adIds.levelPlayInterstitials.isEmpty() : (step.index >= 0 && step.index < adIds.levelPlayInterstitials.size());
            case STANDARD:
                if (!isAllowStandardEffective()) return false;
                return (step.index == null) ? !adIds.standardInterstitials.isEmpty() : (step.index >= 0 && step.index < adIds.standardInterstitials.size());
            case NATIVE:
                return isNativeReadyForShow(step.index);
            case CROSS_PROMO:
                return isCrossPromoAllowed();
            default:
                return false;
        }
    }

    /**
     * For real providers, true means a show was scheduled after LOADING_LEAD_MS. For cross-promo,
     * true means showNext accepted the request.
     */
    private boolean tryShowStep(InterstitialAdManager.InterstitialStep step, int stepIdx, long myToken) {
        if (step == null) return false;
        switch (step.type) {
            case LEVELPLAY:
                return tryShowLevelPlay(step, stepIdx, myToken);
            case STANDARD:
                return tryShowStandard(step, stepIdx, myToken);
            case NATIVE:
                return tryShowNative(step, stepIdx, myToken);
            case CROSS_PROMO:
                return tryShowCrossPromo(false, myToken);
        }
        return false;
    }

    /**
     * Returns false at once if the provider cannot attempt this slot, so the caller moves on.
     * Otherwise the overlay timeout is replaced by the delayed show, and later by the open guard.
     */
    private boolean tryShowLevelPlay(InterstitialAdManager.InterstitialStep step, int patternIdx, long myToken) {
        if (!levelPlayProvider.canAttempt(step.index)) return false;
        overlay.clearOverlayTimeout();
        overlay.postUI(LOADING_LEAD_MS, () -> {
            if (!isAttemptAlive(myToken) || attemptWinner.get() != AttemptWin.NONE) return;
            if (!ActivityChecks.isAlive(activity)) {
                onShowAbortFrom(patternIdx, "Activity dead LP");
                return;
            }

            if (levelPlayProvider.show(step.index)) {
                overlay.armOpenGuard(() -> {
                    if (isAttemptAlive(myToken) && attemptWinner.get() == AttemptWin.NONE) onOpenGuardTimeout("LevelPlay");
                });
            } else {
                // If the provider refuses at show time, the remaining steps are tried, and only
                // when none can be scheduled does the attempt abort from this index.
                if (!continuePatternFrom(patternIdx, myToken)) onShowAbortFrom(patternIdx, "LP not ready at show");
            }
        });
        return true;
    }

    /**
     * Follows the same flow as tryShowLevelPlay, with an RU gate check first.
     */
    private boolean tryShowStandard(InterstitialAdManager.InterstitialStep step, int patternIdx, long myToken) {
        if (ruHardGate) return false;
        if (!admobProvider.canAttempt(step.index)) return false;
        overlay.clearOverlayTimeout();
        overlay.postUI(LOADING_LEAD_MS, () -> {
            if (!isAttemptAlive(myToken) || attemptWinner.get() != AttemptWin.NONE) return;
            if (!ActivityChecks.isAlive(activity)) {
                onShowAbortFrom(patternIdx, "Activity dead AdMob");
                return;
            }

            if (admobProvider.show(step.index)) {
                overlay.armOpenGuard(() -> {
                    if (isAttemptAlive(myToken) && attemptWinner.get() == AttemptWin.NONE) onOpenGuardTimeout("AdMob");
                });
            } else {
                if (!continuePatternFrom(patternIdx, myToken)) onShowAbortFrom(patternIdx, "AdMob not ready at show");
            }
        });
        return true;
    }

    /**
     * Follows the same flow as tryShowLevelPlay for the native provider, also blocked by the RU
     * gate.
     */
    private boolean tryShowNative(InterstitialAdManager.InterstitialStep step, int patternIdx, long myToken) {
        if (ruHardGate) return false;

        if (!nativeProvider.canAttempt(step.index)) return false;
        overlay.clearOverlayTimeout();
        overlay.postUI(LOADING_LEAD_MS, () -> {
            if (!isAttemptAlive(myToken) || attemptWinner.get() != AttemptWin.NONE) return;
            if (!ActivityChecks.isAlive(activity)) {
                onShowAbortFrom(patternIdx, "Activity dead Native");
                return;
            }

            if (nativeProvider.show(step.index)) {
                overlay.armOpenGuard(() -> {
                    if (isAttemptAlive(myToken) && attemptWinner.get() == AttemptWin.NONE) onOpenGuardTimeout("Native");
                });
            } else {
                if (!continuePatternFrom(patternIdx, myToken)) onShowAbortFrom(patternIdx, "Native lost availability");
            }
        });
        return true;
    }

    /**
     * Re-checks every cross gate, including a fresh country check, right before showing.
     * crossInFlight then makes the show exclusive.
     */
    private boolean tryShowCrossPromo(boolean startedFromCrossStep, long myToken) {
        if (!isAttemptAlive(myToken) || attemptWinner.get() != AttemptWin.NONE) return false;
        updateCrossCountryGate();
        if (crossPromoBlockedByCountry) return false;
        if (!isCrossModeEnabled() || !isCrossPromoEligible() || !canShowCrossPromoByLimit()) return false;
        if (crossPromo == null) return false;

        if (!crossInFlight.compareAndSet(false, true)) return false;

        try {
            try {
                crossPromo.setOriginForNext(currentAttemptSource == InterstitialAdOrchestrator.AttemptSource.ON_RESUME
                        ? CrossPromoInterstitialManager.Origin.ON_RESUME
                        : CrossPromoInterstitialManager.Origin.DEFAULT);
            } catch (Throwable ignored) {
            }

            // The first callback runs when the cross ad opens and claims the CROSS win. The second
            // runs on close, ends the attempt and starts the cooldown.
            crossPromo.setCallbacks(
                    () -> overlay.runOnMain(() -> {
                        // A stale or lost race only clears the in-flight flag, so no events or
                        // result are sent.
                        if (!isAttemptAlive(myToken)) {
                            crossInFlight.set(false);
                            return;
                        }
                        if (!tryWin(AttemptWin.CROSS)) {
                            crossInFlight.set(false);
                            return;
                        }

                        overlay.cancelOpenGuard();

                        sendAnalytics(withOrigin(EV_XPROMO_SHOWN, currentAttemptSource));
                        sendAnalytics(EV_CROSS_INT_SHOWN);

                        markCrossShown();
                        overlay.hideOverlaySmooth();

                        trySendResultOnce(AttemptOutcome.CROSS_PROMO);
                        fireTempOnShown();

                        if (iAds != null) iAds.onNativeInterstitialOpen();
                    }),
                    () -> overlay.runOnMain(() -> {
                        // If a real ad won the attempt, the cross close only clears its flag and
                        // leaves the attempt to the real ad's callbacks.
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

                        sendAnalytics(withOrigin(EV_XPROMO_CLOSED, currentAttemptSource));
                    })
            );

            overlay.clearOverlayTimeout();
            // The open guard is armed before showNext, so an open callback that never arrives ends
            // the attempt as FAILED through onOpenGuardTimeout.
            overlay.armOpenGuard(() -> {
                if (isAttemptAlive(myToken) && attemptWinner.get() == AttemptWin.NONE) onOpenGuardTimeout("CrossPromo");
            });

            boolean ok = false;
            try {
                ok = crossPromo.showNext();
            } catch (Throwable ignored) {
            }

            // On refusal or exception the guard, the flag and the registered callbacks are all
            // undone, so a later cross show starts clean.
            if (!ok) {
                overlay.cancelOpenGuard();
                crossInFlight.set(false);
                cancelCrossCallbacksSilent();
                return false;
            }
            return true;
        } catch (Throwable t) {
            overlay.cancelOpenGuard();
            crossInFlight.set(false);
            cancelCrossCallbacksSilent();
            return false;
        }
    }

    /**
     * Claims REAL so late shown or cross callbacks for this attempt cannot win. If something
     * already won, nothing happens.
     */
    private void onOpenGuardTimeout(String which) {
        Log.w(TAG, "openGuardTimeout tag=" + which);
        if (!tryWin(AttemptWin.REAL)) return;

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
     * Takes the failed step to be the one before the cursor; for example, cursor 0 with 4 steps
     * gives index 3. An empty pattern gives 0.
     */
    private void onShowAbort(String tag) {
        int patternSize = patternList.size();
        int failedIdx = (patternSize == 0) ? 0 : ((patternCursor.get() - 1 + patternSize) % patternSize);
        onShowAbortFrom(failedIdx, tag);
    }

    /**
     * Ignored once the attempt has a winner. Before giving up, the remaining steps are tried with
     * the current token.
     */
    private void onShowAbortFrom(int patternIdx, String reason) {
        if (attemptWinner.get() != AttemptWin.NONE) return;

        overlay.cancelOpenGuard();
        overlay.clearOverlayTimeout();

        boolean crossShown = false;
        try {
            crossShown = continuePatternFrom(patternIdx, attemptToken.get());
        } catch (Throwable ignored) {
        }

        if (crossShown) return;

        AttemptOutcome outcome = resolveFinalOutcomeWhenNoneShown();

        trySendResultOnce(outcome);

        maybeStartCooldownForNonShownAttempt(outcome);

        overlay.overlayHide();
        showing.set(false);

        fireTempOnDismissed();

        overlay.unmuteLoadsAndCancelGuards();

        if (iAds != null) iAds.onNoFullscreenToShow();

        overlay.postUI(800L, this::primeAllInitialStaggered);
    }

    /**
     * Reached synchronously from showInterstitial. It does not fire onDismissed itself;
     * showWithCallbacks fires it afterwards when showing is false.
     */
    private void abortAttemptNoFill(long myToken) {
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
     * Used only before beginTrackedAttempt, so there is no result event to send and no cooldown to
     * start.
     */
    private void abortAttemptNow(String reason) {
        Log.d(TAG, "abortAttemptNow reason=" + reason);
        showing.set(false);
        overlay.overlayHide();
        fireTempOnDismissed();
        if (iAds != null) iAds.onNoFullscreenToShow();
    }

    /**
     * Ends a hung attempt as FAILED. The tryWin result is ignored so the attempt counts as decided
     * either way, and the preload follows after 250 ms instead of 800.
     */
    private void forceResetShowing(String reason) {
        Log.w(TAG, "forceResetShowing reason=" + reason);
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

    /**
     * Ends an attempt that had no enabled step. The result was already sent by the caller.
     */
    private void resetShowingAndNotify() {
        overlay.overlayHide();
        showing.set(false);
        overlay.unmuteLoadsAndCancelGuards();
        fireTempOnDismissed();
        if (iAds != null) iAds.onNoFullscreenToShow();
        overlay.postUI(800L, this::primeAllInitialStaggered);
    }

    /**
     * All real providers report here, posted to runOnMain. Winning REAL cancels any cross-promo in
     * flight, and the result is SHOWN.
     */
    private void onRealShown(InterstitialType type, Integer index) {
        overlay.runOnMain(() -> {
            if (!tryWin(AttemptWin.REAL)) return;

            cancelCrossInFlight();
            overlay.cancelOpenGuard();

            sendAnalytics(withOrigin("InterstitialShowSuccessfully", pendingSuccessSource));
            sendAnalytics(EV_INT_SHOWN);
            pendingSuccessSource = InterstitialAdOrchestrator.AttemptSource.DEFAULT;

            overlay.hideOverlaySmooth();

            if (iAds != null) iAds.onNativeInterstitialOpen();

            // This count gates cross-promo eligibility through rcCrossMinRealAds.
            sessionRealAdsShown++;

            markFirstEntryDone();
            trySendResultOnce(AttemptOutcome.SHOWN);

            fireTempOnShown();
        });
    }

    /**
     * Acts only when a real ad won this attempt. Closing starts the cooldown and schedules loads
     * around the closed step's pattern position.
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

            int failedIdx = findPatternIndexOf(type, index);
            topUpStrongerByPattern(failedIdx);

            fireTempOnDismissed();
        });
    }

    /**
     * Acts only while a tracked attempt is active and nothing has won. Once the result is sent,
     * attemptActive is false and later failures are ignored.
     */
    private void onRealFailed(InterstitialType type, Integer index) {
        overlay.runOnMain(() -> {
            if (!attemptActive.get() || isWinner(AttemptWin.CROSS) || isWinner(AttemptWin.REAL)) return;

            overlay.cancelOpenGuard();

            trySendResultOnce(AttemptOutcome.FAILED);

            maybeStartCooldownForFailedAttempt();

            overlay.overlayHide();
            showing.set(false);
            overlay.unmuteLoadsAndCancelGuards();

            // A step missing from the pattern gives -1, which makes topUpStrongerByPattern fall
            // back to a full staggered preload.
            int failedIdx = findPatternIndexOf(type, index);
            topUpStrongerByPattern(failedIdx);

            fireTempOnDismissed();

            if (iAds != null) iAds.onNoFullscreenToShow();
        });
    }

    /**
     * The slot is removed from nativeReady after onRealShown only queues its work, so the ready
     * set no longer offers a shown ad.
     */
    private void onNativeShown(Integer index, String id) {
        onRealShown(InterstitialType.NATIVE, index);
        if (index != null) nativeReady.remove(index);
    }

    private void onNativeClosed(Integer index, String id) {
        if (index != null) nativeReady.remove(index);
        onRealClosed(InterstitialType.NATIVE, index);
    }

    private void onNativeFailed(Integer index, String id) {
        if (index != null) nativeReady.remove(index);
        onRealFailed(InterstitialType.NATIVE, index);
    }

    /**
     * Reports one impression to three sinks, each isolated so a failure does not skip the others.
     * Only the Singular call substitutes "USD" for a null or empty currency.
     */
    private void reportRevenue(String networkName, String currency, double value) {
        try {
            GARevenueReporter.reportRevenueInt(activity, currency, value);
        } catch (Throwable ignored) {
        }
        try {
            String cur = (currency != null && !currency.isEmpty()) ? currency : "USD";
            Singular.adRevenue(new SingularAdData(networkName, cur, value));
        } catch (Throwable ignored) {
        }
        try {
            String platform = resolvePlatformName(networkName);
            String format = "INTERSTITIAL";
            FirebaseRevenueReporter.reportAdImpression(
                    activity.getApplicationContext(),
                    platform,
                    networkName,
                    format,
                    null,
                    currency,
                    value
            );
        } catch (Throwable ignored) {
        }
    }

    /**
     * Matches case-insensitively. Null gives "unknown", names containing admob or google give
     * "AdMob", and anything unmatched gives "LevelPlay".
     */
    private static String resolvePlatformName(String networkName) {
        if (networkName == null) return "unknown";
        String n = networkName.toLowerCase(java.util.Locale.US);
        if (n.contains("levelplay") || n.contains("ironsource") || n.contains("iron_source")) {
            return "LevelPlay";
        }
        if (n.contains("admob") || n.contains("google")) {
            return "AdMob";
        }
        return "LevelPlay";
    }

    /**
     * Schedules each loadable step with growing delays. For example, [LEVELPLAY, STANDARD,
     * CROSS_PROMO, NATIVE] loads at 0, 500, 1520 ms, because the non-loadable cross step adds only
     * 20 ms. Each load re-checks the deferral.
     */
    private void primeAllInitialStaggered() {
        if (shouldDeferLoads()) return;

        long accumulatedDelay = 0;

        List<InterstitialAdManager.InterstitialStep> steps = new ArrayList<>(patternList);
        for (InterstitialAdManager.InterstitialStep step : steps) {
            if (!isStepLoadable(step)) {
                accumulatedDelay += 20;
                continue;
            }

            final long scheduledDelay = accumulatedDelay;
            final InterstitialAdManager.InterstitialStep st = step;

            overlay.postUI(scheduledDelay, () -> {
                if (shouldDeferLoads()) return;
                try {
                    loadStepIfNeeded(st);
                } catch (Throwable ignored) {
                }
            });

            accumulatedDelay += microDelayFor(st);
        }
    }

    /**
     * A negative index means a full preload. For example, with failedIdx 2 in [LP, NATIVE,
     * STANDARD, LP], all loadable, the failed step loads at min(160, 2000) = 160 ms, steps 0 and 1
     * load at 0 and 4000 ms, and step 3 loads at max(6500, 4000) = 6500 ms.
     */
    private void topUpStrongerByPattern(int failedIdx) {
        if (!ActivityChecks.isAlive(activity)) return;

        if (failedIdx < 0) {
            primeAllInitialStaggered();
            return;
        }

        List<InterstitialAdManager.InterstitialStep> steps = new ArrayList<>(patternList);
        int n = steps.size();
        int upto = Math.min(failedIdx, n - 1);

        try {
            if (upto >= 0) {
                final InterstitialAdManager.InterstitialStep failedStep = steps.get(upto);
                if (isStepLoadable(failedStep)) {
                    int failedDelay = Math.min(160, backoffFor(failedStep) / 2);
                    overlay.postUI(failedDelay, () -> {
                        try {
                            if (!shouldDeferLoads()) loadStepIfNeeded(failedStep);
                        } catch (Throwable ignored) {
                        }
                    });
                }
            }

            long acc = 0L;

            for (int i = 0; i < upto && i < n; i++) {
                final InterstitialAdManager.InterstitialStep prev = steps.get(i);
                if (!isStepLoadable(prev)) continue;

                final long scheduled = acc;
                overlay.postUI(scheduled, () -> {
                    try {
                        if (!shouldDeferLoads()) loadStepIfNeeded(prev);
                    } catch (Throwable ignored) {
                    }
                });

                acc += backoffFor(prev);
            }

            int nextIdx = failedIdx + 1;
            if (nextIdx < n) {
                final InterstitialAdManager.InterstitialStep nxt = steps.get(nextIdx);
                if (isStepLoadable(nxt)) {
                    int stepBackoff = backoffFor(nxt);
                    long scheduled = Math.max(acc, stepBackoff);
                    overlay.postUI(scheduled, () -> {
                        try {
                            if (!shouldDeferLoads()) loadStepIfNeeded(nxt);
                        } catch (Throwable ignored) {
                        }
                    });
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Re-checks the deferral and the gates at run time, because it often runs from delayed posts.
     * Each provider applies its own throttles.
     */
    private void loadStepIfNeeded(InterstitialAdManager.InterstitialStep step) {
        if (step == null) return;
        if (shouldDeferLoads()) return;

        switch (step.type) {
            case LEVELPLAY:
                if (!isAllowLevelPlayEffective()) return;
                levelPlayProvider.loadIfNeeded(step.index, TOPUP_THROTTLE_MS);
                return;
            case NATIVE:
                if (ruHardGate) return;
                nativeProvider.loadIfNeeded(step.index, NATIVE_TOPUP_THROTTLE_MS, NATIVE_INDEX_THROTTLE_MS);
                return;
            case STANDARD:
                if (ruHardGate) return;
                if (!isAllowStandardEffective()) return;
                admobProvider.loadIfNeeded(step.index, TOPUP_THROTTLE_MS);
                return;
            default:
                return;
        }
    }

    private long microDelayFor(InterstitialAdManager.InterstitialStep st) {
        if (st == null) return 150;
        switch (st.type) {
            case LEVELPLAY:
                return PRIME_DELAY_LEVELPLAY_MS;
            case NATIVE:
                return PRIME_DELAY_NATIVE_MS;
            case STANDARD:
                return PRIME_DELAY_STANDARD_MS;
            case CROSS_PROMO:
                return PRIME_DELAY_XP_MS;
            default:
                return 150;
        }
    }

    /**
     * LevelPlay and standard steps use 4000 ms and native steps 2500 ms. These values set the
     * spacing in topUpStrongerByPattern.
     */
    private int backoffFor(InterstitialAdManager.InterstitialStep step) {
        if (step == null) return STRONGER_BACKOFF_MS_DEFAULT;
        switch (step.type) {
            case LEVELPLAY:
            case STANDARD:
                return 4000;
            case NATIVE:
                return 2500;
            default:
                return STRONGER_BACKOFF_MS_DEFAULT;
        }
    }

    /**
     * Any exception from the network check counts as offline.
     */
    private boolean hasInternetNow() {
        try {
            return NetworkMonitor.isOnline(activity);
        } catch (Throwable ignore) {
            return false;
        }
    }

    private float sessionSecondsNow() {
        return (System.currentTimeMillis() - sessionStartMs) / 1000f;
    }

    /**
     * Considers only ids and gates, not whether anything has loaded.
     */
    private boolean isAnyAdConfigured() {
        boolean lpDefined = !adIds.levelPlayInterstitials.isEmpty() && isAllowLevelPlayEffective();
        boolean admobDefined = !ruHardGate && !adIds.standardInterstitials.isEmpty() && isAllowStandardEffective();
        boolean nativeDefined = !ruHardGate && !adIds.nativeInterstitials.isEmpty();
        return lpDefined || admobDefined || nativeDefined;
    }

    /**
     * Native counts as ready either through the provider or through a non-empty nativeReady set.
     */
    private boolean isAnyRealAdReadyNow() {
        boolean lp = levelPlayProvider.hasAnyLoaded();
        boolean admob = !ruHardGate && admobProvider.hasAnyLoaded();
        boolean nat = !ruHardGate && (nativeProvider.hasAnyLoaded() || !nativeReady.isEmpty());
        return lp || admob || nat;
    }

    /**
     * Checks run in order: offline gives NO_INTERNET, nothing configured gives NO_FILL, something
     * loaded but not shown gives FAILED, and everything else gives NOT_READY.
     */
    private AttemptOutcome resolveFinalOutcomeWhenNoneShown() {
        if (!hasInternetNow()) return AttemptOutcome.NO_INTERNET;
        if (!isAnyAdConfigured()) return AttemptOutcome.NO_FILL;
        if (isAnyRealAdReadyNow()) return AttemptOutcome.FAILED;
        return AttemptOutcome.NOT_READY;
    }

    /**
     * Only the first outcome of an active attempt is sent. It then clears attemptActive, so later
     * calls for the same attempt do nothing.
     */
    private void trySendResultOnce(AttemptOutcome outcome) {
        if (!attemptActive.get()) return;
        if (attemptResultSent.compareAndSet(false, true)) {
            sendResultEvent(outcome);
            attemptActive.set(false);
        }
    }

    /**
     * Only from the fourth tracked attempt of the session onward does a failure start the
     * cooldown.
     */
    private void maybeStartCooldownForFailedAttempt() {
        if (sessionAdAttemptIndex > 3) {
            cooldown.startCooldownNow();
        }
    }

    /**
     * Outcomes that showed something return here, because their close paths start the cooldown.
     */
    private void maybeStartCooldownForNonShownAttempt(AttemptOutcome outcome) {
        if (outcome == AttemptOutcome.SHOWN || outcome == AttemptOutcome.CROSS_PROMO) return;
        if (sessionAdAttemptIndex > 3) {
            cooldown.startCooldownNow();
        }
    }

    /**
     * Opens a tracked attempt. The attempt index increments before the event, so the first attempt
     * reports ad_index 1.
     */
    private void beginTrackedAttempt() {
        attemptActive.set(true);
        attemptResultSent.set(false);
        sessionAdAttemptIndex++;
        sendAttemptEvent();
    }

    /**
     * For example, this sends "interstitial_attempt:ad_index:4" and
     * "interstitial_attempt:has_internet:true" as separate design events.
     */
    private void sendAttemptEvent() {
        try {
            GameAnalytics.addDesignEvent("interstitial_attempt:ad_index:" + sessionAdAttemptIndex);
        } catch (Throwable ignore) {
        }
        try {
            GameAnalytics.addDesignEvent("interstitial_attempt:session_time:" + sessionSecondsNow());
        } catch (Throwable ignore) {
        }
        try {
            GameAnalytics.addDesignEvent("interstitial_attempt:has_internet:" + hasInternetNow());
        } catch (Throwable ignore) {
        }
    }

    /**
     * For example, a NO_FILL result on attempt 4 sends "interstitial_result:no_fill:ad_index:4",
     * followed by session time, connectivity and a cross_promo true/false event.
     */
    private void sendResultEvent(AttemptOutcome outcome) {
        String key = mapOutcomeToKey(outcome);
        try {
            GameAnalytics.addDesignEvent("interstitial_result:" + key + ":ad_index:" + sessionAdAttemptIndex);
        } catch (Throwable ignore) {
        }
        try {
            GameAnalytics.addDesignEvent("interstitial_result:" + key + ":session_time:" + sessionSecondsNow());
        } catch (Throwable ignore) {
        }
        try {
            GameAnalytics.addDesignEvent("interstitial_result:" + key + ":has_internet:" + hasInternetNow());
        } catch (Throwable ignore) {
        }
        try {
            GameAnalytics.addDesignEvent("interstitial_result:cross_promo:" + (outcome == AttemptOutcome.CROSS_PROMO));
        } catch (Throwable ignore) {
        }
    }

    /**
     * Sends the same event name to GameAnalytics, Singular and Firebase Analytics, each isolated
     * from the others' failures.
     */
    private void sendAnalytics(String eventName) {
        try {
            GameAnalytics.addDesignEvent(eventName);
        } catch (Throwable ignore) {
        }
        try {
            Singular.event(eventName);
        } catch (Throwable ignore) {
        }
        try {
            if (activity != null) {
                FirebaseAnalytics.getInstance(activity).logEvent(eventName, new Bundle());
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * A null outcome maps to "not_ready", and FAILED or any unlisted value maps to "failed".
     */
    private String mapOutcomeToKey(AttemptOutcome outcome) {
        if (outcome == null) return "not_ready";
        switch (outcome) {
            case SHOWN:
                return "shown";
            case CROSS_PROMO:
                return "cross_promo";
            case NO_INTERNET:
                return "no_internet";
            case NO_FILL:
                return "no_fill";
            case NOT_READY:
                return "not_ready";
            case FAILED:
            default:
                return "failed";
        }
    }

    /**
     * Clears the field before running, so a callback that triggers another fire cannot run twice.
     * Exceptions from the callback are swallowed.
     */
    private void fireTempOnShown() {
        Runnable r = tempOnShown;
        tempOnShown = null;
        if (r != null) {
            try {
                r.run();
            } catch (Throwable ignored) {
            }
        }
    }

    private void fireTempOnDismissed() {
        Runnable r = tempOnDismissed;
        tempOnDismissed = null;
        if (r != null) {
            try {
                r.run();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * A compare-and-set from NONE. Exactly one caller per attempt gets true, and NONE or null can
     * never win.
     */
    private boolean tryWin(AttemptWin win) {
        if (win == null || win == AttemptWin.NONE) return false;
        return attemptWinner.compareAndSet(AttemptWin.NONE, win);
    }

    private boolean isWinner(AttemptWin w) {
        return attemptWinner.get() == w;
    }

    /**
     * Clears the flag and unregisters callbacks, so a cross-promo that opens later reports
     * nothing.
     */
    private void cancelCrossInFlight() {
        crossInFlight.set(false);
        cancelCrossCallbacksSilent();
    }

    /**
     * Passes null callbacks to the cross-promo manager, if one is set. Exceptions are swallowed.
     */
    private void cancelCrossCallbacksSilent() {
        try {
            if (crossPromo != null) crossPromo.setCallbacks(null, null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Null becomes an empty string. Other strings are trimmed.
     */
    private static String safeStr(String s) {
        return (s == null) ? "" : s.trim();
    }

    /**
     * Skips null entries; for example, ["DE", null, "FR"] becomes "DE,FR".
     */
    private static String joinCountries(List<String> list) {
        if (list == null || list.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            if (s == null) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Accepts comma, semicolon or pipe separators, trims and upper-cases each entry, and drops
     * empty ones; for example, " de; fr|it ," becomes ["DE", "FR", "IT"].
     */
    private static String[] parseCountryList(String raw) {
        if (raw == null) return new String[0];
        String s = raw.replace(";", ",").replace("|", ",");
        String[] parts = s.split(",");
        List<String> out = new ArrayList<>();
        for (String p : parts) {
            if (p == null) continue;
            String v = p.trim().toUpperCase(java.util.Locale.US);
            if (!v.isEmpty()) out.add(v);
        }
        return out.toArray(new String[0]);
    }

    /**
     * Space-separated toString values of the steps, used only in the pattern log lines.
     */
    private static String stepsToString(List<InterstitialAdManager.InterstitialStep> steps) {
        StringBuilder sb = new StringBuilder();
        for (InterstitialAdManager.InterstitialStep st : steps) sb.append(st).append(' ');
        return sb.toString().trim();
    }

    /**
     * Result categories for analytics. mapOutcomeToKey turns each into the key used in result
     * events.
     */
    private enum AttemptOutcome {SHOWN, NO_FILL, NOT_READY, NO_INTERNET, CROSS_PROMO, FAILED}

    /**
     * Winner of an attempt. NONE until tryWin succeeds.
     */
    private enum AttemptWin {NONE, REAL, CROSS}

    /**
     * Origin of an attempt. ON_RESUME adds the OnResume suffix to events and sets the cross-promo
     * origin.
     */
    private enum AttemptSource {DEFAULT, ON_RESUME}
}
