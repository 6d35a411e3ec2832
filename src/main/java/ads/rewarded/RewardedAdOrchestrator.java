/*
 * Orchestrates rewarded ads by choosing, per show request, the first usable step of an ordered
 * pattern and handing it to one of four providers: LevelPlay, AdMob, a native source or
 * cross-promo. Remote config, build flags and country checks decide which providers are enabled,
 * and they are re-read before each attempt and at most every 10 s during availability checks. One
 * attempt runs at a time, held by the showing flag. The provider that first reports shown or
 * rewarded becomes the attempt's winner, and only its callbacks close the attempt or grant the
 * reward. After each attempt ends, loads are primed again with staggered delays, and paid events
 * are forwarded to Singular and Firebase.
 */
package ads.rewarded;

import ads.AdIds;
import ads.crosspromo.CrossPromoRewardedManager;
import ads.interfaces.IAds;
import ads.model.RewardedType;
import ads.remoteconfig.RemoteRewardedConfig;
import ads.utils.ActivityChecks;
import ads.utils.CountryChecker;
import ads.utils.FirebaseRevenueReporter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.gameanalytics.sdk.GameAnalytics;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Also receives paid-impression callbacks from every provider, because the constructor passes
 * itself to each of them as the revenue reporter.
 */
final class RewardedAdOrchestrator implements RewardedAdPaidReporter {

    private static final String TAG = "RwdAd";

    /**
     * Handed to the UI gate along with the next value; how the gate uses them is decided there.
     */
    private static final long OPEN_GUARD_MS = 12_000;
    private static final long LOAD_MUTE_EXTRA_MS = 1_200;
    /**
     * Minimum gap between remote-config and gate refreshes in non-forced availability recomputes.
     */
    private static final long RC_SYNC_MIN_MS = 10_000;
    /**
     * Off the main thread, a recompute is posted only when the snapshot is at least this old.
     */
    private static final long AVAIL_RECOMPUTE_MIN_MS = 900;
    /**
     * Delay added per LevelPlay slot while staggering loads in primeLoadsStaggered; the AdMob and
     * native values are added once per distinct step.
     */
    private static final long PRIME_DELAY_LEVELPLAY_MS = 500L;
    private static final long PRIME_DELAY_ADMOB_MS     = 1_000L;
    private static final long PRIME_DELAY_NATIVE_MS = 500L;

    /**
     * Weak, so the Activity can still be collected; each entry point checks that it is alive
     * before doing work.
     */
    private final WeakReference<Activity> actRef;
    private final AdIds adIds;
    private final IAds iAds;
    private final RewardedAdUiGate ui;

    private final RewardedAdLevelPlayProvider levelPlay;
    private final RewardedAdAdmobProvider admob;
    private final RewardedAdNativeProvider nativeP;
    /**
     * Stays null until setCrossRewarded runs, and isCrossAllowed requires it, so cross-promo is
     * off until then.
     */
    private volatile CrossPromoRewardedManager crossMgr;
    private final RewardedAdCrossPromoProvider cross;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final AtomicBoolean inited = new AtomicBoolean(false);
    private final AtomicBoolean showing = new AtomicBoolean(false);
    private final AtomicBoolean rewardGranted = new AtomicBoolean(false);
    /**
     * Which side claimed the current attempt; it is reset to NONE only when an attempt starts or
     * on destroy, and set only through tryWin's compare-and-set.
     */
    private final AtomicReference<AttemptWin> winner = new AtomicReference<>(AttemptWin.NONE);

    /**
     * REAL covers the three ad-network providers, CROSS covers cross-promo.
     */
    private enum AttemptWin { NONE, REAL, CROSS }

    /**
     * Copy-on-write so readers can take snapshots while ensureRemoteConfigSynced replaces the
     * contents.
     */
    private final CopyOnWriteArrayList<RewardedAdManager.RewardedStep> patternList =
            new CopyOnWriteArrayList<>();
    /**
     * Next pattern index in ROUND_ROBIN mode; it is reset to 0 whenever the pattern or the ad ids
     * change.
     */
    private volatile int patternCursor = 0;
    private volatile RewardedAdManager.CursorMode cursorMode =
            RewardedAdConfigDefaults.CURSOR_MODE;

    /**
     * Build-time switches; a provider can only be enabled when its switch is true, whatever remote
     * config says.
     */
    private final boolean buildAllowLevelPlay;
    private final boolean buildAllowAdmob;
    private final boolean buildAllowNative;

    /**
     * -1 forces the next ensureRemoteConfigSynced to re-read everything.
     */
    private volatile long lastSeenRemoteVersion = -1L;
    private volatile boolean rcAllowLevelPlay = true;
    private volatile boolean rcAllowAdmob = true;
    private volatile boolean rcAllowNative = true;
    private volatile boolean rcCrossEnabled = true;
    /**
     * Cross-promo shows allowed per session; 0 or less turns cross-promo off entirely.
     */
    private volatile int rcCrossMaxShows = 99;
    private volatile String[] crossBlockedCountries =
            toCountries(RewardedAdConfigDefaults.CROSS_BLOCKED_COUNTRIES);
    private volatile boolean crossBlockedByCountry = false;
    /**
     * Plain int, not atomic; it is written in init, destroy and the cross shown handler, all of
     * which run through ui.runOnMain.
     */
    private int sessionCrossShownCount = 0;

    private final AtomicBoolean availSnapshot = new AtomicBoolean(false);
    private final AtomicLong lastAvailComputeUptime = new AtomicLong(0);

    private volatile long lastRcSyncUptime = 0;

    /**
     * True when CountryChecker places the user in "RU"; it strips the AdMob and native ids,
     * pattern steps and providers.
     */
    private volatile boolean ruHardGate = false;
    /**
     * Set only by showDebugSpecific and run once by onShownReal or the native debug path, then
     * cleared.
     */
    private volatile Runnable debugPendingOnShown = null;

    RewardedAdOrchestrator(Activity activity,
                           AdIds adIds,
                           IAds iAds,
                           boolean buildAllowLevelPlay,
                           boolean buildAllowAdmob,
                           boolean buildAllowNative) {
        this.actRef = new WeakReference<>(activity);
        this.adIds = adIds;
        this.iAds = iAds;
        this.buildAllowLevelPlay = buildAllowLevelPlay;
        this.buildAllowAdmob = buildAllowAdmob;
        this.buildAllowNative = buildAllowNative;

        // Passes the open-guard and extra load-mute durations to the gate that owns show tokens,
        // guards and mute timing.
        this.ui = new RewardedAdUiGate(OPEN_GUARD_MS, LOAD_MUTE_EXTRA_MS);

        // Every provider reports shown, closed, failed and reward through the handlers below,
        // which arbitrate the winner.
        this.levelPlay = new RewardedAdLevelPlayProvider(
                activity, false,
                this::onShownReal,
                this::onClosedReal,
                this::onFailedReal,
                () -> onRewardReal("LevelPlay"),
                this);

        this.admob = new RewardedAdAdmobProvider(
                activity, adIds, false,
                this::onShownReal,
                this::onClosedReal,
                this::onFailedReal,
                () -> onRewardReal("AdMob"),
                this,
                this::onAdReady);

        // The native provider has no separate close callback: its completion grants the reward and
        // then closes, in that order.
        this.nativeP = new RewardedAdNativeProvider(
                activity, adIds, false,
                this::onShownReal,
                () -> { onRewardReal("NativeFake"); onClosedReal(); },
                this,
                this::onAdReady);

        // Cross-promo reports one close with a rewarded flag; the reward is queued before the
        // close so it is checked while CROSS is still the winner.
        this.cross = new RewardedAdCrossPromoProvider(
                activity, false,
                this::onShownCross,
                rewarded -> {
                    if (rewarded) onRewardCross();
                    onClosedCross();
                });

        // The country gate must be set before the fallback pattern is built, so that AdMob steps
        // are stripped under it.
        applyCountryHardGates();
        buildFallbackPattern();
    }


    /**
     * Hands the manager to the cross provider and re-evaluates the country gate and cross
     * eligibility, because isCrossAllowed is false while crossMgr is null.
     */
    void setCrossRewarded(CrossPromoRewardedManager mgr) {
        ui.runOnMain(() -> {
            crossMgr = mgr;
            cross.setManager(mgr);
            updateCrossCountryGate();
            refreshCrossEnabled();
        });
    }

    /**
     * Only invalidates the cached version; the new values are applied lazily by the next sync.
     */
    void onRemoteConfigUpdated() {
        lastSeenRemoteVersion = -1L;
    }

    void init() {
        ui.runOnMain(this::initInternal);
    }

    /**
     * The compare-and-set lets only the first call after construction or destroy proceed; later
     * calls return without doing anything.
     */
    private void initInternal() {
        if (!ActivityChecks.isAlive(actRef.get())) return;
        if (!inited.compareAndSet(false, true)) return;

        // Gates and remote config come first so that the enable flags and the pattern are current
        // before loads are primed and availability is computed.
        sessionCrossShownCount = 0;
        applyCountryHardGates();
        ensureRemoteConfigSynced();
        updateCrossCountryGate();
        refreshProvidersEnabled();
        primeLoadsStaggered();
        recomputeAvailability(SystemClock.uptimeMillis(), true);
    }

    /**
     * Copies the new ids into the existing AdIds lists in place, because the AdMob and native
     * providers received this same object at construction.
     */
    void updateAdIds(AdIds newIds, boolean primeNow) {
        if (!ActivityChecks.isAlive(actRef.get())) return;
        ui.runOnMain(() -> {

            try {
                adIds.levelPlayRewarded.clear();
                adIds.levelPlayRewarded.addAll(newIds.levelPlayRewarded);
                adIds.standardRewarded.clear();
                adIds.standardRewarded.addAll(newIds.standardRewarded);
                adIds.nativeRewarded.clear();
                adIds.nativeRewarded.addAll(newIds.nativeRewarded);
            } catch (Throwable ignored) {}

            // Re-applies the country gate, because the copy above may have brought back AdMob and
            // native ids.
            if (ruHardGate) {
                try { adIds.standardRewarded.clear(); } catch (Throwable ignored) {}
                try { adIds.nativeRewarded.clear(); } catch (Throwable ignored) {}
            }

            // Indexes in the pattern may now point at different slots, so the rotation restarts.
            patternCursor = 0;

            // LevelPlay is loaded right away even when primeNow is false; the other providers wait
            // for priming.
            if (levelPlay.isEnabled() && !adIds.levelPlayRewarded.isEmpty())
                levelPlay.loadAllIfNeeded(adIds.levelPlayRewarded);
            if (primeNow) primeLoadsStaggered();
            recomputeAvailability(SystemClock.uptimeMillis(), true);
        });
    }

    boolean isShowing() { return showing.get(); }

    void triggerLevelPlayReload() {
        ui.runOnMain(() -> {
            if (!ActivityChecks.isAlive(actRef.get())) return;
            if (levelPlay.isEnabled()) {
                levelPlay.forceReloadAllSlots(adIds.levelPlayRewarded);
            }
        });
    }

    /**
     * On the main thread this recomputes (throttled) and returns the snapshot; on other threads it
     * queries the providers directly and only schedules a recompute when the snapshot is 900 ms
     * old or older.
     */
    boolean isRewardedAdAvailable() {
        if (!ActivityChecks.isAlive(actRef.get())) return false;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            recomputeAvailability(SystemClock.uptimeMillis(), false);
            return availSnapshot.get();
        }
        long now = SystemClock.uptimeMillis();
        long age = now - lastAvailComputeUptime.get();
        if (age >= AVAIL_RECOMPUTE_MIN_MS) {
            ui.runOnMain(() -> recomputeAvailability(SystemClock.uptimeMillis(), false));
        }

        // The same rule as in recomputeAvailability: an enabled provider with a ready ad, where
        // AdMob and native also require the country gate to be off.
        return (levelPlay.isEnabled() && levelPlay.hasAnyReady())
                || (!ruHardGate && admob.isEnabled()  && admob.hasAnyReady())
                || (!ruHardGate && nativeP.isEnabled() && nativeP.hasAnyReady())
                || (cross.isEnabled() && cross.hasAnyReady());
    }

    /**
     * Force skips the 10 s throttle. Example: with lastRcSyncUptime at 5,000 and now at 12,000, a
     * non-forced call skips the refresh; at 15,000 it refreshes.
     */
    private void recomputeAvailability(long nowUptime, boolean force) {
        if (!ActivityChecks.isAlive(actRef.get())) {
            availSnapshot.set(false);
            lastAvailComputeUptime.set(nowUptime);
            return;
        }

        if (force || (nowUptime - lastRcSyncUptime) >= RC_SYNC_MIN_MS) {
            lastRcSyncUptime = nowUptime;
            ensureRemoteConfigSynced();
            updateCrossCountryGate();
            refreshProvidersEnabled();
        }

        boolean available =
                (levelPlay.isEnabled()  && levelPlay.hasAnyReady())
                        || (!ruHardGate && admob.isEnabled()  && admob.hasAnyReady())
                        || (!ruHardGate && nativeP.isEnabled() && nativeP.hasAnyReady())
                        || (cross.isEnabled() && cross.hasAnyReady());
        availSnapshot.set(available);
        lastAvailComputeUptime.set(nowUptime);
    }

    void showRewarded() { ui.runOnMain(this::showRewardedInternal); }

    /**
     * Config and gates are refreshed before the showing check, so even a call that is refused
     * because an attempt is running still applies new remote values.
     */
    private void showRewardedInternal() {
        if (!ActivityChecks.isAlive(actRef.get())) return;

        ensureRemoteConfigSynced();
        updateCrossCountryGate();
        refreshProvidersEnabled();

        if (!showing.compareAndSet(false, true)) return;

        // Per-attempt state is reset only after this call has won the showing flag.
        winner.set(AttemptWin.NONE);
        rewardGranted.set(false);
        cross.bumpGen();

        ui.armShowWindow();

        sendAnalytics("RewardedShowAttempt");
        // Forced so that availability reflects the config just synced.
        recomputeAvailability(SystemClock.uptimeMillis(), true);

        // Nothing ready: the attempt is released, loads are restarted for next time, and the host
        // is told nothing can be shown.
        if (!availSnapshot.get()) {
            showing.set(false);
            ui.clearMute();
            primeLoadsStaggered();
            if (iAds != null) iAds.onNoFullscreenToShow();
            return;
        }

        // Armed before the show so that a provider that never reports back still ends the attempt
        // through onAbort.
        ui.armOpenGuard(() -> onAbort("open-guard"));

        if (!tryShowByPattern()) {
            onAbort("not-shown");
        }
    }

    /**
     * Each teardown runs in its own try so that one failure does not skip the rest; clearing
     * inited lets a later init run in full again.
     */
    void destroy() {
        ui.runOnMain(() -> {
            try { levelPlay.destroy(); } catch (Throwable ignored) {}
            try { admob.destroy(); } catch (Throwable ignored) {}
            try { nativeP.destroy(); } catch (Throwable ignored) {}
            try { cross.destroy(); } catch (Throwable ignored) {}
            try { ui.destroy(); } catch (Throwable ignored) {}

            // Drops staggered loads queued by priming; the debug flow posts on its own handlers,
            // which this call does not clear.
            mainHandler.removeCallbacksAndMessages(null);
            showing.set(false); rewardGranted.set(false); inited.set(false);
            winner.set(AttemptWin.NONE);
            sessionCrossShownCount = 0;
            availSnapshot.set(false); lastAvailComputeUptime.set(0);
            lastRcSyncUptime = 0;
        });
    }

    private void onAdReady() {
        ui.runOnMain(() -> recomputeAvailability(SystemClock.uptimeMillis(), false));
    }

    /**
     * The first shown report claims the attempt; if cross already won, this returns early and
     * nothing runs.
     */
    private void onShownReal() {
        ui.runOnMain(() -> {
            if (!tryWin(AttemptWin.REAL)) return;
            cross.bumpGen();
            ui.cancelOpenGuard();

            Runnable pendingShown = debugPendingOnShown;
            debugPendingOnShown = null;
            safeRun(pendingShown);

        });
    }

    /**
     * Only a cross show that wins counts toward the session limit, and the count may then disable
     * cross-promo.
     */
    private void onShownCross() {
        ui.runOnMain(() -> {
            if (!tryWin(AttemptWin.CROSS)) return;
            incCrossShownSession();
            ui.cancelOpenGuard();

        });
    }

    /**
     * Ignored unless the real side won, so a late close from a losing provider cannot end another
     * provider's attempt.
     */
    private void onClosedReal() {
        ui.runOnMain(() -> {
            if (!isWinner(AttemptWin.REAL)) return;
            ui.cancelOpenGuard();
            showing.set(false);
            ui.clearMute();
            primeLoadsStaggered();
            recomputeAvailability(SystemClock.uptimeMillis(), false);
        });
    }

    private void onClosedCross() {
        ui.runOnMain(() -> {
            if (!isWinner(AttemptWin.CROSS)) return;
            ui.cancelOpenGuard();
            showing.set(false);
            ui.clearMute();
            primeLoadsStaggered();
            recomputeAvailability(SystemClock.uptimeMillis(), false);
        });
    }

    /**
     * Unlike close, this does not require REAL to have won; it ends any attempt that cross has not
     * claimed, including one where no provider reported shown yet.
     */
    private void onFailedReal() {
        ui.runOnMain(() -> {
            if (!showing.get()) return;
            if (isWinner(AttemptWin.CROSS)) return;
            ui.cancelOpenGuard();
            showing.set(false);
            ui.clearMute();
            primeLoadsStaggered();
            recomputeAvailability(SystemClock.uptimeMillis(), false);
            if (iAds != null) iAds.onNoFullscreenToShow();
        });
    }

    /**
     * A reward that arrives before any shown report can claim the attempt for REAL; rewardGranted
     * keeps it to one onVideoRewarded call per attempt.
     */
    private void onRewardReal(String source) {
        ui.runOnMain(() -> {
            if (isWinner(AttemptWin.CROSS)) return;
            if (winner.get() == AttemptWin.NONE) tryWin(AttemptWin.REAL);
            if (!isWinner(AttemptWin.REAL)) return;
            if (rewardGranted.compareAndSet(false, true)) {
                try { if (iAds != null) iAds.onVideoRewarded(); } catch (Throwable ignored) {}
            }
        });
    }

    private void onRewardCross() {
        ui.runOnMain(() -> {
            if (winner.get() == AttemptWin.NONE) tryWin(AttemptWin.CROSS);
            if (!isWinner(AttemptWin.CROSS)) return;
            if (rewardGranted.compareAndSet(false, true)) {
                try { if (iAds != null) iAds.onVideoRewarded(); } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Ignored once any side has won, so the open guard and the not-shown path only end attempts
     * where nothing has appeared yet.
     */
    private void onAbort(String reason) {
        ui.runOnMain(() -> {
            if (winner.get() != AttemptWin.NONE) return;
            ui.cancelOpenGuard();
            showing.set(false);
            ui.clearMute();
            primeLoadsStaggered();
            recomputeAvailability(SystemClock.uptimeMillis(), false);
            if (iAds != null) iAds.onNoFullscreenToShow();
        });
    }

    /**
     * Tries each step once, in order from a start point that wraps around. Example: with n = 3 in
     * ROUND_ROBIN mode and cursor 5, the start is 2 and the order is 2, 0, 1; if step 0 shows, the
     * cursor becomes 1.
     */
    private boolean tryShowByPattern() {
        List<RewardedAdManager.RewardedStep> snapshot = new ArrayList<>(patternList);
        if (snapshot.isEmpty()) return false;

        int n = snapshot.size();
        int start = (cursorMode == RewardedAdManager.CursorMode.ROUND_ROBIN)
                ? (patternCursor % n) : 0;

        for (int k = 0; k < n; k++) {
            int idx = (start + k) % n;
            RewardedAdManager.RewardedStep step = snapshot.get(idx);
            // Steps that cannot run now are skipped, and a step whose show call returns false
            // falls through to the next one.
            if (!isStepOperable(step)) continue;
            if (showStep(step)) {
                if (cursorMode == RewardedAdManager.CursorMode.ROUND_ROBIN)
                    patternCursor = (idx + 1) % n;
                return true;
            }
        }
        return false;
    }

    /**
     * A null index means any ready slot of that provider; an explicit index must be inside that
     * provider's id list and pass canAttempt.
     */
    private boolean isStepOperable(RewardedAdManager.RewardedStep step) {
        if (step == null) return false;
        switch (step.type) {
            case LEVELPLAY:
                if (!levelPlay.isEnabled()) return false;
                if (step.index == null) return levelPlay.hasAnyReady();
                return step.index >= 0
                        && step.index < adIds.levelPlayRewarded.size()
                        && levelPlay.canAttempt(step.index);
            case VIDEO:
                if (ruHardGate || !admob.isEnabled()) return false;
                if (step.index == null) return admob.hasAnyReady();
                return step.index >= 0
                        && step.index < adIds.standardRewarded.size()
                        && admob.canAttempt(step.index);
            case NATIVE:
                if (ruHardGate || !nativeP.isEnabled()) return false;
                if (step.index == null) return nativeP.hasAnyReady();
                return step.index >= 0
                        && step.index < adIds.nativeRewarded.size()
                        && nativeP.canAttempt(step.index);
            case CROSS_PROMO:
                return cross.isEnabled() && cross.hasAnyReady();
            default:
                return false;
        }
    }

    private boolean showStep(RewardedAdManager.RewardedStep step) {
        // The current show token from the gate goes with every show call; the step's index is
        // passed as is and may be null.
        long token = ui.getShowToken();
        switch (step.type) {
            case LEVELPLAY:  return levelPlay.show(step.index, token);
            case VIDEO:      return admob.show(step.index, token);
            case NATIVE:     return nativeP.show(step.index, token);
            case CROSS_PROMO: return cross.show(null, token);
            default: return false;
        }
    }

    /**
     * Queues one load per distinct provider target, with delays that add up. Example: steps
     * LEVELPLAY, VIDEO 0, VIDEO 0 and NATIVE with two LevelPlay ids schedule LevelPlay at 0 ms,
     * VIDEO 0 at 1,000 ms and native at 2,000 ms; the second VIDEO 0 is skipped.
     */
    private void primeLoadsStaggered() {
        if (!ActivityChecks.isAlive(actRef.get()) || shouldDeferLoads()) return;
        refreshProvidersEnabled();

        List<RewardedAdManager.RewardedStep> snapshot = new ArrayList<>(patternList);
        // With an empty pattern, loads fall back to fixed delays that do not depend on the
        // pattern.
        if (snapshot.isEmpty()) { primeFallbackDirect(); return; }

        long delaySum = 0L;
        // Keys such as "VID:0" or "VID:*" drop duplicate steps so that each target is loaded once
        // per priming.
        Set<String> seen = new HashSet<>();

        for (RewardedAdManager.RewardedStep step : snapshot) {
            if (step == null || step.type == null) continue;
            switch (step.type) {
                case LEVELPLAY: {
                    if (!levelPlay.isEnabled()) break;
                    if (!seen.add("LP:ALL")) break;
                    mainHandler.postDelayed(() -> {
                        // Deferral is checked again when the post runs, because an attempt may
                        // have started during the delay.
                        if (!shouldDeferLoads()) levelPlay.loadAllIfNeeded(adIds.levelPlayRewarded);
                    }, delaySum);
                    // At least one delay unit is added even when there are no LevelPlay ids.
                    int count = Math.max(1, adIds.levelPlayRewarded.size());
                    delaySum += PRIME_DELAY_LEVELPLAY_MS * count;
                    break;
                }
                case VIDEO: {
                    if (ruHardGate || !admob.isEnabled()) break;
                    String token = step.index != null ? "VID:" + step.index : "VID:*";
                    if (!seen.add(token)) break;
                    final Integer idx = step.index;
                    mainHandler.postDelayed(() -> {
                        if (!shouldDeferLoads()) admob.loadIfNeeded(idx);
                    }, delaySum);
                    delaySum += PRIME_DELAY_ADMOB_MS;
                    break;
                }
                case NATIVE: {
                    if (ruHardGate || !nativeP.isEnabled()) break;
                    String token = step.index != null ? "NAT:" + step.index : "NAT:*";
                    if (!seen.add(token)) break;
                    final Integer idx = step.index;
                    mainHandler.postDelayed(() -> {
                        if (!shouldDeferLoads()) nativeP.loadIfNeeded(idx);
                    }, delaySum);
                    delaySum += PRIME_DELAY_NATIVE_MS;
                    break;
                }
                // Cross-promo is loaded at once and adds no delay.
                case CROSS_PROMO:
                    if (cross.isEnabled()) cross.loadIfNeeded(null);
                    break;
                default: break;
            }
        }
    }

    private void primeFallbackDirect() {
        if (levelPlay.isEnabled()) levelPlay.loadAllIfNeeded(adIds.levelPlayRewarded);
        mainHandler.postDelayed(() -> {
            if (!shouldDeferLoads() && !ruHardGate && admob.isEnabled())
                admob.loadIfNeeded(null);
        }, 500);
        mainHandler.postDelayed(() -> {
            if (!shouldDeferLoads() && !ruHardGate && nativeP.isEnabled())
                nativeP.loadIfNeeded(null);
        }, 1_500);
        if (cross.isEnabled()) cross.loadIfNeeded(null);
    }

    /**
     * Loads wait while an attempt is running or until the gate's mute time passes; the check uses
     * wall-clock time, not uptime.
     */
    private boolean shouldDeferLoads() {
        return showing.get() || System.currentTimeMillis() < ui.getLoadMuteUntil();
    }

    /**
     * If the country lookup throws, the gate is treated as off.
     */
    private void applyCountryHardGates() {
        Activity a = actRef.get();
        if (!ActivityChecks.isAlive(a)) return;
        boolean isRU;
        try { isRU = CountryChecker.isUserInAnyOf(a, "RU"); }
        catch (Throwable ignored) { isRU = false; }
        ruHardGate = isRU;

        if (ruHardGate) {
            try { adIds.standardRewarded.clear(); } catch (Throwable ignored) {}
            try { adIds.nativeRewarded.clear(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Does nothing while the remote version is unchanged; otherwise it re-reads every remote
     * value, and a throw part way through leaves the values read so far in place.
     */
    private void ensureRemoteConfigSynced() {
        try {
            long v = RemoteRewardedConfig.getVersion();
            if (v == lastSeenRemoteVersion) return;
            lastSeenRemoteVersion = v;

            rcAllowAdmob = RemoteRewardedConfig.isAllowAdmob();
            rcAllowLevelPlay = RemoteRewardedConfig.isAllowLevelPlay();
            rcAllowNative = RemoteRewardedConfig.isAllowNative();

            List<String> blocked = RemoteRewardedConfig.getCrossBlockedCountries();
            // A null or empty remote list falls back to the default blocked countries instead of
            // blocking none.
            crossBlockedCountries = (blocked == null || blocked.isEmpty())
                    ? toCountries(RewardedAdConfigDefaults.CROSS_BLOCKED_COUNTRIES)
                    : toCountries(blocked);

            rcCrossEnabled = RemoteRewardedConfig.isCrossModeEnabledRemote();
            rcCrossMaxShows = Math.max(0, RemoteRewardedConfig.getCrossMaxShows());

            RewardedAdManager.CursorMode m = RemoteRewardedConfig.getCursorMode();
            cursorMode = (m != null) ? m : RewardedAdConfigDefaults.CURSOR_MODE;

            List<RewardedAdManager.RewardedStep> remote = RemoteRewardedConfig.getPattern();
            patternList.clear();

            // A missing or empty remote pattern uses the built-in fallback for a fixed key.
            if (remote == null || remote.isEmpty()) {
                patternList.addAll(RewardedAdPattern.fallbackForSpecific(safeStr("gunweaponsim")));
                Log.i(TAG, "RC_PATTERN source=fallback steps=" + stepsToString(patternList));
            } else {
                patternList.addAll(remote);
                Log.i(TAG, "RC_PATTERN source=remote steps=" + stepsToString(patternList));
            }

            updateCrossCountryGate();
            refreshProvidersEnabled();
            // Runs after the pattern is replaced, so remote steps are stripped too while the
            // country gate is on.
            if (ruHardGate) RewardedAdPattern.removeAdmobSteps(patternList);
            patternCursor = 0;
        } catch (Throwable ignored) {}
    }

    private void refreshProvidersEnabled() {
        // Under the country gate LevelPlay stays on even if remote config disallows it, since it
        // is the only network left; the build flag still applies.
        levelPlay.setEnabled(buildAllowLevelPlay && (rcAllowLevelPlay || ruHardGate));
        admob.setEnabled(!ruHardGate && buildAllowAdmob && rcAllowAdmob);
        nativeP.setEnabled(!ruHardGate && buildAllowNative && rcAllowNative);
        cross.setEnabled(isCrossAllowed());
    }

    private void refreshCrossEnabled() { cross.setEnabled(isCrossAllowed()); }

    /**
     * A lookup failure leaves cross-promo unblocked.
     */
    private void updateCrossCountryGate() {
        Activity a = actRef.get();
        if (!ActivityChecks.isAlive(a)) return;
        boolean blocked = false;
        try { blocked = CountryChecker.isUserInAnyOf(a, crossBlockedCountries); }
        catch (Throwable ignored) {}
        crossBlockedByCountry = blocked;
    }

    private boolean isCrossAllowed() {
        return crossMgr != null && rcCrossEnabled && !crossBlockedByCountry && isUnderCrossMaxLimit();
    }

    private boolean isUnderCrossMaxLimit() {
        return rcCrossMaxShows > 0 && sessionCrossShownCount < rcCrossMaxShows;
    }

    /**
     * Saturates at Integer.MAX_VALUE instead of wrapping negative, which would reopen the limit.
     */
    private void incCrossShownSession() {
        int n = sessionCrossShownCount + 1;
        sessionCrossShownCount = (n < 0) ? Integer.MAX_VALUE : n;
        refreshCrossEnabled();
    }

    private void buildFallbackPattern() {
        patternList.clear();
        patternList.addAll(RewardedAdPattern.fallbackForSpecific(safeStr("gunweaponsim")));
        if (ruHardGate) RewardedAdPattern.removeAdmobSteps(patternList);
        patternCursor = 0;
    }

    /**
     * Only the first claim in an attempt succeeds; NONE and null are never accepted as a claim.
     */
    private boolean tryWin(AttemptWin w) {
        if (w == null || w == AttemptWin.NONE) return false;
        return winner.compareAndSet(AttemptWin.NONE, w);
    }

    private boolean isWinner(AttemptWin w) { return winner.get() == w; }

    private static String safeStr(String s) { return s == null ? "" : s.trim(); }

    /**
     * Trims, upper-cases with Locale.US and drops null or blank entries; for example [" de ",
     * null, ""] becomes ["DE"].
     */
    private static String[] toCountries(List<String> list) {
        if (list == null) return new String[0];
        List<String> out = new ArrayList<>();
        for (String s : list) {
            if (s == null) continue;
            s = s.trim().toUpperCase(Locale.US);
            if (!s.isEmpty()) out.add(s);
        }
        return out.toArray(new String[0]);
    }

    private static String stepsToString(List<RewardedAdManager.RewardedStep> steps) {
        StringBuilder sb = new StringBuilder();
        for (RewardedAdManager.RewardedStep s : steps) sb.append(s).append(' ');
        return sb.toString().trim();
    }

    /**
     * Impressions with a value of zero or less are not reported; a missing network becomes
     * "unknown" and a missing currency becomes "USD".
     */
    @Override
    public void onPaid(String adapterClassName, String currency, double valueMicros,
                       String adUnitId) {
        if (valueMicros <= 0) return;
        String network = (adapterClassName == null || adapterClassName.isEmpty())
                ? "unknown" : adapterClassName;
        String cur = (currency == null || currency.isEmpty()) ? "USD" : currency;

        // Each reporter sits in its own try, so a Singular failure does not block the Firebase
        // report.
        try { Singular.adRevenue(new SingularAdData(network, cur, valueMicros)); }
        catch (Throwable ignored) {}

        Activity a = actRef.get();
        if (ActivityChecks.isAlive(a)) {
            try {
                FirebaseRevenueReporter.reportAdImpression(
                        a.getApplicationContext(),
                        resolvePlatformName(network),
                        network, "REWARDED",
                        adUnitId, cur, valueMicros);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Matching is by substring, case-insensitive: "IronSourceAdapter" gives "LevelPlay", any name
     * containing "google" gives "AdMob", and other names pass through unchanged.
     */
    private static String resolvePlatformName(String adapterClassName) {
        if (adapterClassName == null) return "unknown";
        String lower = adapterClassName.toLowerCase(Locale.US);
        if (lower.contains("levelplay") || lower.contains("ironsource")
                || lower.contains("iron_source")) return "LevelPlay";
        if (lower.contains("admob") || lower.contains("google")) return "AdMob";
        return adapterClassName;
    }

    /**
     * Shows one chosen provider and slot, bypassing the pattern and the remote and country gates
     * by force-enabling that provider. It polls for a load for up to 15 s, then reports start,
     * shown, reward and dismiss through the given callbacks.
     */
    void showDebugSpecific(RewardedType type, Integer index,
                           Activity debugActivity,
                           Runnable onRequested, Runnable onShown,
                           Runnable onRewarded, Runnable onDismissed) {
        ui.runOnMain(() -> {
            // The caller always gets onDismissed, even when nothing is attempted.
            if (!ActivityChecks.isAlive(actRef.get())) { safeRun(onDismissed); return; }

            // Other types start no load; their readiness check is false, so the loop ends in
            // onDismissed at the deadline.
            switch (type) {
                case LEVELPLAY:
                    levelPlay.setEnabled(true);
                    levelPlay.forceReloadAllSlots(adIds.levelPlayRewarded);
                    break;
                case VIDEO:
                    admob.setEnabled(true);
                    admob.debugLoadIfNeeded(index);
                    break;
                case NATIVE:
                    nativeP.setEnabled(true);
                    nativeP.loadIfNeeded(index);
                    break;
            }

            safeRun(onRequested);

            final long deadline = System.currentTimeMillis() + 15_000L;
            final boolean[] alreadyDone = {false};
            final Handler h = new Handler(Looper.getMainLooper());
            final long[] lastRetry = {System.currentTimeMillis()};

            // Held in an array so the anonymous Runnable can repost itself.
            final Runnable[] loopRef = new Runnable[1];
            loopRef[0] = new Runnable() {
                @Override
                public void run() {
                    if (alreadyDone[0]) return;

                    boolean ready = debugIsAdLoaded(type, index);

                    // Polls every 400 ms until the deadline and retries the load when more than 2
                    // s have passed since the last try.
                    if (!ready && System.currentTimeMillis() < deadline) {
                        if (System.currentTimeMillis() - lastRetry[0] > 2_000L) {
                            lastRetry[0] = System.currentTimeMillis();
                            switch (type) {
                                case LEVELPLAY:
                                    levelPlay.setEnabled(true);
                                    levelPlay.forceReloadAllSlots(adIds.levelPlayRewarded);
                                    break;
                                case VIDEO:
                                    admob.debugLoadIfNeeded(index);
                                    break;
                                case NATIVE:
                                    nativeP.setEnabled(true);
                                    nativeP.loadIfNeeded(index);
                                    break;
                            }
                        }
                        h.postDelayed(this, 400L);
                        return;
                    }

                    if (!ready) {

                        alreadyDone[0] = true;
                        safeRun(onDismissed);
                        return;
                    }

                    // Waits in 500 ms steps for a running attempt to finish rather than
                    // interrupting it.
                    if (!showing.compareAndSet(false, true)) {

                        if (System.currentTimeMillis() < deadline) {
                            h.postDelayed(this, 500L);
                        } else {
                            alreadyDone[0] = true;
                            safeRun(onDismissed);
                        }
                        return;
                    }

                    // Marked done before launching, so a stray repost cannot start a second show.
                    alreadyDone[0] = true;
                    winner.set(AttemptWin.NONE);
                    rewardGranted.set(false);
                    cross.bumpGen();
                    ui.armShowWindow();

                    // Run by onShownReal, so the caller hears about the show only once the
                    // provider confirms it.
                    debugPendingOnShown = () -> safeRun(onShown);

                    long token = ui.getShowToken();
                    boolean launched = false;

                    switch (type) {
                        case LEVELPLAY:
                            if (levelPlay.debugCanAttempt(index)) {
                                launched = levelPlay.show(index, token);
                            }
                            break;
                        case VIDEO:
                            if (admob.debugCanAttempt(index)) {
                                launched = admob.debugShow(index, token);
                            }
                            break;
                        // The native debug show does not report through onShownReal, so the win,
                        // guard cancel and delayed onShown are handled here.
                        case NATIVE:
                            if (nativeP.debugCanAttempt(index)) {
                                launched = nativeP.debugShow(index, debugActivity);
                                if (launched) {
                                    tryWin(AttemptWin.REAL);
                                    ui.cancelOpenGuard();

                                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                        Runnable p = debugPendingOnShown;
                                        debugPendingOnShown = null;
                                        safeRun(p);
                                    }, 400L);
                                }
                            }
                            break;
                    }

                    // A failed launch releases the attempt at once and reports dismissal.
                    if (!launched) {
                        debugPendingOnShown = null;
                        showing.set(false);
                        ui.clearMute();
                        safeRun(onDismissed);
                        return;
                    }

                    // Shared by the guard and the close poller so that only one of them reports
                    // dismissal.
                    final boolean[] closeFired = {false};
                    ui.armOpenGuard(() -> {
                        if (winner.get() != AttemptWin.NONE || closeFired[0]) return;
                        closeFired[0] = true;
                        debugPendingOnShown = null;
                        showing.set(false);
                        ui.clearMute();
                        safeRun(onDismissed);
                    });

                    // Polls every 200 ms until showing goes false, then reports the reward if one
                    // was granted, followed by onDismissed.
                    Handler closeH = new Handler(Looper.getMainLooper());
                    closeH.postDelayed(new Runnable() {
                        @Override public void run() {
                            if (closeFired[0]) return;
                            if (!showing.get()) {
                                closeFired[0] = true;
                                debugPendingOnShown = null;
                                if (rewardGranted.get()) safeRun(onRewarded);
                                safeRun(onDismissed);
                            } else {
                                closeH.postDelayed(this, 200L);
                            }
                        }
                    }, 200L);
                }
            };

            h.post(loopRef[0]);
        });
    }


    /**
     * Any throw from a provider counts as not loaded.
     */
    boolean debugIsAdLoaded(RewardedType type, Integer index) {
        try {
            switch (type) {
                case LEVELPLAY: return levelPlay.debugCanAttempt(index);
                case VIDEO:     return admob.debugCanAttempt(index);
                case NATIVE:    return nativeP.debugCanAttempt(index);
                default:        return false;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A copy, so callers cannot change the live pattern.
     */
    List<RewardedAdManager.RewardedStep> getPatternList() {
        return new ArrayList<>(patternList);
    }

    private void sendAnalytics(String event) { sendAnalytics(event, null); }

    /**
     * Adds an optional suffix, so ("RewardedShowAttempt", "AdMob") sends
     * "RewardedShowAttempt_AdMob"; each SDK failure is logged separately and the event is always
     * logged.
     */
    private void sendAnalytics(String event, String platform) {
        String full = (platform != null && !platform.isEmpty())
                ? event + "_" + platform : event;
        try { GameAnalytics.addDesignEvent(full); }
        catch (Throwable e) { Log.w(TAG, "GA: " + e); }
        try { Singular.event(full); }
        catch (Throwable e) { Log.w(TAG, "Singular: " + e); }
        Log.e("AdManagerAnalytics", "Rewarded: " + full);
    }

    /**
     * Null is allowed and anything thrown is swallowed, so callback errors cannot break the show
     * flow.
     */
    private static void safeRun(Runnable r) {
        if (r != null) { try { r.run(); } catch (Throwable ignored) {} }
    }
}
