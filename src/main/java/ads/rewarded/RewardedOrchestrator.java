/*
 * Coordinates rewarded ad attempts across four providers (LevelPlay, AdMob, a native provider and
 * a cross-promo provider) and reports each outcome to an optional IAds sink. Remote config is
 * pulled only when its version changes and is combined with build flags and country checks to
 * enable providers and to load a step pattern. A show walks that pattern from a cursor to the
 * first operable step. Provider callbacks run through the UI gate's runOnMain and an atomic winner
 * field, so only the first side to claim an attempt can close it or grant its single reward. Loads
 * are primed in staggered delayed posts that are skipped while showing or muted, and paid events
 * are forwarded to Singular and Firebase.
 */
package ads.rewarded;

import ads.AdIds;
import ads.crosspromo.CrossPromoRewardedManager;
import ads.interfaces.IAds;
import ads.model.RewardedType;
import ads.remoteconfig.RemoteRewardedConfig;
import ads.utils.ActivityChecks;
import ads.utils.FirebaseRevenueReporter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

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

import util.CountryChecker;

/**
 * Passed as the paid reporter to the LevelPlay, AdMob and native providers, which can report
 * revenue back through onPaid.
 */
final class RewardedOrchestrator implements RewardedPaidReporter {

    /**
     * Held weakly so the orchestrator does not keep the Activity alive; most entry points check
     * ActivityChecks.isAlive and drop out when the Activity is gone.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * Carries the staggered load posts; destroy removes all of its callbacks, so pending primes
     * never run after teardown.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final AdIds adIds;
    @Nullable private final IAds iAds;

    /**
     * Build flags are ANDed with the remote flags in refreshProvidersEnabled, so remote config can
     * never enable a provider that the build excluded.
     */
    private final boolean buildAllowLevelPlay;
    private final boolean buildAllowAdmob;
    private final boolean buildAllowNative;

    private final RewardedUiGate ui;

    private final LevelPlayRewardedProvider levelPlay;
    private final AdmobRewardedProvider admob;
    private final NativeRewardedProvider nativeP;
    private final CrossPromoRewardedProvider cross;

    private volatile CrossPromoRewardedManager crossMgr;

    /**
     * Both values are handed to RewardedUiGate; the open guard aborts an attempt that no provider
     * claims in time.
     */
    private static final long LOAD_MUTE_EXTRA_MS = 1200L;
    private static final long OPEN_GUARD_MS = 12000L;

    /**
     * Which side claimed the current attempt; it is reset to NONE at the start of every show and
     * set at most once per attempt by tryWin.
     */
    private enum AttemptWin { NONE, REAL, CROSS }

    private final AtomicBoolean inited = new AtomicBoolean(false);
    /**
     * True from the start of a show until its close, failure or abort; it blocks a second
     * concurrent show and makes shouldDeferLoads skip loads.
     */
    private final AtomicBoolean showing = new AtomicBoolean(false);
    /**
     * Makes sure onVideoRewarded fires at most once per attempt, even if a provider reports the
     * reward twice.
     */
    private final AtomicBoolean rewardGranted = new AtomicBoolean(false);
    private final AtomicReference<AttemptWin> winner = new AtomicReference<>(AttemptWin.NONE);

    /**
     * Copy-on-write so show and prime code can take snapshots while a config sync replaces the
     * contents.
     */
    private final CopyOnWriteArrayList<RewardedManager.RewardedStep> patternList = new CopyOnWriteArrayList<>();
    /**
     * Used only in ROUND_ROBIN mode; reset to 0 whenever the pattern or the ad ids change, because
     * old indexes may no longer match.
     */
    private volatile int patternCursor = 0;

    private volatile RewardedManager.CursorMode cursorMode = RewardedConfigDefaults.CURSOR_MODE;

    /**
     * Compared with RemoteRewardedConfig.getVersion(); onRemoteConfigUpdated resets it to -1 so
     * the next sync reapplies the config.
     */
    private volatile long lastSeenRemoteVersion = -1;
    private volatile boolean rcAllowLevelPlay = true;
    private volatile boolean rcAllowAdmob = true;
    private volatile boolean rcAllowNative = true;

    private volatile boolean rcCrossEnabled = true;
    /**
     * Per-session cap on cross-promo shows; a value of 0 disables cross promo entirely.
     */
    private volatile int rcCrossMaxShows = RewardedConfigDefaults.CROSS_MAX_SHOWS;

    /**
     * Country codes kept trimmed and uppercased so they can be matched by CountryChecker.
     */
    private volatile String[] crossBlockedCountries = toCountries(RewardedConfigDefaults.CROSS_BLOCKED_COUNTRIES);
    private volatile boolean crossBlockedByCountry = false;

    /**
     * Not atomic; it is only read or changed inside runOnMain tasks and the constructor.
     */
    private int sessionCrossShownCount = 0;

    /**
     * Spacing added after each provider's load when priming, so loads are spread out in pattern
     * order rather than fired together.
     */
    private static final long PRIME_DELAY_LEVELPLAY_MS = 500L;
    private static final long PRIME_DELAY_ADMOB_MS = 1000L;
    private static final long PRIME_DELAY_NATIVE_MS = 500L;

    /**
     * Cached result of the last availability computation; off-main callers re-request it at most
     * once per AVAIL_RECOMPUTE_MIN_MS.
     */
    private final AtomicBoolean availSnapshot = new AtomicBoolean(false);
    private final AtomicLong lastAvailComputeUptime = new AtomicLong(0L);
    private static final long AVAIL_RECOMPUTE_MIN_MS = 900L;

    /**
     * Remote config is re-synced during availability checks at most once every RC_SYNC_MIN_MS
     * unless the caller forces it.
     */
    private volatile long lastRcSyncUptime = 0L;
    private static final long RC_SYNC_MIN_MS = 10_000L;

    /**
     * Set when CountryChecker places the user in "RU"; AdMob and native are then disabled, their
     * id lists cleared and their steps removed from the pattern.
     */
    private volatile boolean ruHardGate = false;

    /**
     * One-shot callback set by the debug path and consumed by the first REAL shown callback, so
     * onShown runs at most once.
     */
    private volatile Runnable debugPendingOnShown = null;

    RewardedOrchestrator(@NonNull Activity activity,
                         @NonNull AdIds adIds,
                         @Nullable IAds iAds,
                         boolean buildAllowLevelPlay,
                         boolean buildAllowAdmob,
                         boolean buildAllowNative) {
        this.activityRef = new WeakReference<>(activity);
        this.adIds = adIds;
        this.iAds = iAds;

        this.buildAllowLevelPlay = buildAllowLevelPlay;
        this.buildAllowAdmob = buildAllowAdmob;
        this.buildAllowNative = buildAllowNative;

        // The gate owns the show token, the open guard and the load mute window used by the rest
        // of this class.
        this.ui = new RewardedUiGate(activity, OPEN_GUARD_MS, LOAD_MUTE_EXTRA_MS);

        this.levelPlay = new LevelPlayRewardedProvider(activity, false,
                this::onShownReal,
                this::onClosedReal,
                this::onFailedReal,
                () -> this.onRewardReal("LevelPlay"),
                this);

        this.admob = new AdmobRewardedProvider(activity, adIds, false,
                this::onShownReal,
                this::onClosedReal,
                this::onFailedReal,
                () -> this.onRewardReal("AdMob"),
                this,
                this::onAdReady);

        // The native provider has no separate close callback; its completion reports the reward
        // first and then the close, so the winner check and grant come ahead of the close
        // handling.
        this.nativeP = new NativeRewardedProvider(activity, adIds, false,
                this::onShownReal,
                () -> {
                    this.onRewardReal("NativeFake");
                    this.onClosedReal();
                },
                this,
                this::onAdReady);

        // Cross promo reports reward and close together; the reward is only routed when the flag
        // is true, and the close is always routed.
        this.cross = new CrossPromoRewardedProvider(activity, false,
                this::onShownCross,
                (rewarded) -> {
                    if (rewarded) onRewardCross();
                    onClosedCross();
                });

        // The country gate is applied before the fallback pattern is built, so
        // buildFallbackPattern can strip the AdMob steps under the gate.
        applyCountryHardGates();

        buildFallbackPattern();
    }

    // Может быть вызвано до init()
    void setCrossRewarded(@Nullable CrossPromoRewardedManager mgr) {
        // isCrossAllowed needs a non-null manager, so cross promo stays disabled until this has
        // run; the country gate is refreshed with it.
        ui.runOnMain(() -> {
            crossMgr = mgr;
            cross.setManager(mgr);
            updateCrossCountryGate();
            refreshCrossEnabled();
        });
    }

    void onRemoteConfigUpdated() {
        // Forces the next ensureRemoteConfigSynced to reread everything, since the stored version
        // no longer matches.
        lastSeenRemoteVersion = -1;
    }

    void triggerLevelPlayReload() {
        // Reloads every LevelPlay slot using the current LevelPlay id list.
        ui.runOnMain(() -> levelPlay.forceReloadAllSlots(adIds.levelPlayRewarded));
    }

    void init() {
        ui.runOnMain(this::initInternal);
    }

    /**
     * Runs only once until destroy resets inited, and does nothing if the Activity is already
     * gone. Order matters: the country gate and config decide the enable flags, which must be set
     * before loads are primed and availability is computed.
     */
    private void initInternal() {
        if (!ActivityChecks.isAlive(activityRef.get())) return;
        if (!inited.compareAndSet(false, true)) return;

        // Each init starts a new session for the cross-promo show cap.
        sessionCrossShownCount = 0;

        applyCountryHardGates();
        ensureRemoteConfigSynced();

        updateCrossCountryGate();
        refreshProvidersEnabled();

        primeLoadsStaggered();

        recomputeAvailability(SystemClock.uptimeMillis(), true);
    }

    /**
     * Modifies the shared AdIds lists in place rather than replacing the object, so the AdMob and
     * native providers, which were built with this same object, see the new ids. Exceptions while
     * copying are swallowed and leave the lists partly updated.
     */
    void updateAdIds(@NonNull AdIds newIds, boolean reloadNow) {
        Activity a = activityRef.get();
        if (!ActivityChecks.isAlive(a)) return;

        ui.runOnMain(() -> {
            try {
                adIds.levelPlayRewarded.clear();
                adIds.levelPlayRewarded.addAll(newIds.levelPlayRewarded);

                adIds.standardRewarded.clear();
                adIds.standardRewarded.addAll(newIds.standardRewarded);

                adIds.nativeRewarded.clear();
                adIds.nativeRewarded.addAll(newIds.nativeRewarded);
            } catch (Throwable ignored) { }

            // Reapplies the country gate, because the new ids would otherwise restore AdMob and
            // native units.
            if (ruHardGate) {
                try { adIds.standardRewarded.clear(); } catch (Throwable ignored) { }
                try { adIds.nativeRewarded.clear(); } catch (Throwable ignored) { }
            }

            patternCursor = 0;

            // Without reloadNow, new ids are only loaded the next time something primes loads.
            if (reloadNow) primeLoadsStaggered();

            recomputeAvailability(SystemClock.uptimeMillis(), true);
        });
    }

    boolean isShowing() {
        return showing.get();
    }

    /**
     * On the main thread it recomputes and returns the fresh snapshot. On other threads it reads
     * provider state directly and, at most every 900 ms, posts a recompute; for example, with the
     * last compute at 1000 ms, a call at 1500 posts nothing and a call at 2000 posts one.
     */
    boolean isRewardedAdAvailable() {
        Activity a = activityRef.get();
        if (!ActivityChecks.isAlive(a)) return false;

        final boolean mainThread = (Looper.myLooper() == Looper.getMainLooper());

        if (mainThread) {
            recomputeAvailability(SystemClock.uptimeMillis(), false);
            return availSnapshot.get();
        }

        long now = SystemClock.uptimeMillis();
        long last = lastAvailComputeUptime.get();
        if (now - last >= AVAIL_RECOMPUTE_MIN_MS) {
            ui.runOnMain(() -> recomputeAvailability(SystemClock.uptimeMillis(), false));
        }

        boolean lp = levelPlay.isEnabled() && levelPlay.hasAnyReady();
        boolean ab = !ruHardGate && admob.isEnabled() && admob.hasAnyReady();
        boolean nt = !ruHardGate && nativeP.isEnabled() && nativeP.hasAnyReady();
        boolean cp = cross.isEnabled() && cross.hasAnyReady();
        return lp || ab || nt || cp;
    }

    /**
     * A dead Activity reports unavailable. The config sync is throttled: after a sync at 20000 ms,
     * a call at 25000 skips it and a call at 30000 re-syncs. Availability is true if any enabled
     * provider, or enabled cross promo, has something ready.
     */
    private void recomputeAvailability(long now, boolean forceSync) {
        Activity a = activityRef.get();
        if (!ActivityChecks.isAlive(a)) {
            availSnapshot.set(false);
            lastAvailComputeUptime.set(now);
            return;
        }

        if (forceSync || (now - lastRcSyncUptime) >= RC_SYNC_MIN_MS) {
            lastRcSyncUptime = now;

            ensureRemoteConfigSynced();
            updateCrossCountryGate();
            refreshProvidersEnabled();
        }

        boolean lp = levelPlay.isEnabled() && levelPlay.hasAnyReady();
        boolean ab = !ruHardGate && admob.isEnabled() && admob.hasAnyReady();
        boolean nt = !ruHardGate && nativeP.isEnabled() && nativeP.hasAnyReady();
        boolean cp = cross.isEnabled() && cross.hasAnyReady();

        availSnapshot.set(lp || ab || nt || cp);
        lastAvailComputeUptime.set(now);
    }

    void showRewarded() {
        ui.runOnMain(this::showRewardedInternal);
    }

    /**
     * Config is synced before the showing flag is taken, so the enable flags and pattern reflect
     * the latest remote values for this attempt.
     */
    private void showRewardedInternal() {
        if (!ActivityChecks.isAlive(activityRef.get())) return;

        // Синхронизация RC на старте показа
        ensureRemoteConfigSynced();
        updateCrossCountryGate();
        refreshProvidersEnabled();

        // Only one attempt may run at a time; a second call while showing is ignored without
        // notifying the sink.
        if (!showing.compareAndSet(false, true)) return;

        // Per-attempt state is cleared before any provider can call back for this attempt.
        winner.set(AttemptWin.NONE);
        rewardGranted.set(false);

        cross.bumpGen();

        ui.armShowWindow();

        sendAnalytics("RewardedShowAttempt");

        // Forced recompute, so availability includes the sync just done.
        recomputeAvailability(SystemClock.uptimeMillis(), true);
        boolean available = availSnapshot.get();

        // Nothing ready: the attempt is ended, loads are primed for next time, and the sink gets
        // onNoFullscreenToShow.
        if (!available) {
            showing.set(false);
            ui.clearMute();
            primeLoadsStaggered();
            IAds sink = iAds;
            if (sink != null) sink.onNoFullscreenToShow();
            return;
        }

        // Armed before any provider is asked to show, so an attempt that no provider claims is
        // aborted through onAbort, which does nothing once a winner exists.
        ui.armOpenGuard(() -> onAbort("open-guard"));

        boolean started = tryShowByPattern();
        // No step could start, so the attempt is aborted at once instead of waiting for the guard.
        if (!started) onAbort("not-shown");
    }

    void destroy() {
        // Tears down each provider and the gate independently, so one failure does not stop the
        // rest. It then clears pending loads and resets state so init can run again.
        ui.runOnMain(() -> {
            try { levelPlay.destroy(); } catch (Throwable ignored) { }
            try { admob.destroy(); } catch (Throwable ignored) { }
            try { nativeP.destroy(); } catch (Throwable ignored) { }
            try { cross.destroy(); } catch (Throwable ignored) { }
            try { ui.destroy(); } catch (Throwable ignored) { }

            mainHandler.removeCallbacksAndMessages(null);

            showing.set(false);
            rewardGranted.set(false);
            inited.set(false);
            winner.set(AttemptWin.NONE);

            sessionCrossShownCount = 0;

            availSnapshot.set(false);
            lastAvailComputeUptime.set(0L);

            lastRcSyncUptime = 0L;
        });
    }

    @UiThread
    private void onAdReady() {
        // Ready events refresh availability without forcing a config sync.
        ui.runOnMain(() -> recomputeAvailability(SystemClock.uptimeMillis(), false));
    }

    @UiThread
    private void onShownReal() {
        ui.runOnMain(() -> {
            // Only the first claimant of the attempt goes on; a shown event after cross promo has
            // won is ignored.
            if (!tryWin(AttemptWin.REAL)) return;

            cross.bumpGen();
            ui.cancelOpenGuard();

            Runnable r = debugPendingOnShown;
            debugPendingOnShown = null;
            // Runs the debug onShown hook once and clears it, so later attempts do not repeat it.
            debugSafeRun(r);
        });
    }

    @UiThread
    private void onShownCross() {
        ui.runOnMain(() -> {
            if (!tryWin(AttemptWin.CROSS)) return;
            // Counts toward the session cap; incCrossShownSession also refreshes the cross enable
            // flag, so the cap takes effect before the next attempt.
            incCrossShownSession();
            ui.cancelOpenGuard();
        });
    }

    @UiThread
    private void onClosedReal() {
        ui.runOnMain(() -> {
            // A close from a side that did not win is ignored, so it cannot end the winner's
            // attempt.
            if (!isWinner(AttemptWin.REAL)) return;

            ui.cancelOpenGuard();
            showing.set(false);
            ui.clearMute();
            // After close, the next ads are primed; showing is already false here, so
            // shouldDeferLoads can allow them.
            primeLoadsStaggered();

            recomputeAvailability(SystemClock.uptimeMillis(), false);
        });
    }

    @UiThread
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

    @UiThread
    private void onFailedReal() {
        ui.runOnMain(() -> {
            // Unlike close, failure does not require a REAL winner: it ends any running attempt
            // unless cross promo has claimed it, and reports that nothing could be shown.
            if (!showing.get()) return;
            if (isWinner(AttemptWin.CROSS)) return;

            ui.cancelOpenGuard();
            showing.set(false);
            ui.clearMute();
            primeLoadsStaggered();

            recomputeAvailability(SystemClock.uptimeMillis(), false);

            IAds sink = iAds;
            if (sink != null) sink.onNoFullscreenToShow();
        });
    }

    @UiThread
    private void onRewardReal(@NonNull String from) {
        ui.runOnMain(() -> {
            // A reward may come before the shown callback, so it can claim an unclaimed attempt
            // for REAL; it is dropped if cross promo already won.
            if (isWinner(AttemptWin.CROSS)) return;
            if (winner.get() == AttemptWin.NONE) tryWin(AttemptWin.REAL);
            if (!isWinner(AttemptWin.REAL)) return;

            if (rewardGranted.compareAndSet(false, true)) {
                try {
                    IAds sink = iAds;
                    if (sink != null) sink.onVideoRewarded();
                } catch (Throwable ignored) { }
            }
        });
    }

    @UiThread
    private void onRewardCross() {
        ui.runOnMain(() -> {
            // Same claim-then-grant rule as onRewardReal, for the cross-promo side.
            if (winner.get() == AttemptWin.NONE) tryWin(AttemptWin.CROSS);
            if (!isWinner(AttemptWin.CROSS)) return;

            if (rewardGranted.compareAndSet(false, true)) {
                try {
                    IAds sink = iAds;
                    if (sink != null) sink.onVideoRewarded();
                } catch (Throwable ignored) { }
            }
        });
    }

    @UiThread
    private void onAbort(@NonNull String why) {
        ui.runOnMain(() -> {
            // Once either side has claimed the attempt, its own close or failure ends it, so the
            // guard or a failed start does nothing.
            if (winner.get() != AttemptWin.NONE) return;

            ui.cancelOpenGuard();
            showing.set(false);
            ui.clearMute();
            primeLoadsStaggered();

            recomputeAvailability(SystemClock.uptimeMillis(), false);

            IAds sink = iAds;
            if (sink != null) sink.onNoFullscreenToShow();
        });
    }

    /**
     * Works on a snapshot so a concurrent config sync cannot change the list mid-walk. In
     * ROUND_ROBIN mode, with 3 steps and cursor 2, it tries indexes 2, 0, 1; if index 0 starts,
     * the cursor becomes 1. In other modes it always starts at 0. The modulo keeps a cursor valid
     * after the pattern shrinks.
     */
    private boolean tryShowByPattern() {
        List<RewardedManager.RewardedStep> snapshot = new ArrayList<>(patternList);
        if (snapshot.isEmpty()) return false;

        int size = snapshot.size();
        int start = (cursorMode == RewardedManager.CursorMode.ROUND_ROBIN) ? (patternCursor % size) : 0;

        for (int k = 0; k < size; k++) {
            int idx = (start + k) % size;
            RewardedManager.RewardedStep step = snapshot.get(idx);
            if (!isStepOperable(step)) continue;

            if (showStep(step)) {
                if (cursorMode == RewardedManager.CursorMode.ROUND_ROBIN) {
                    patternCursor = (idx + 1) % size;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A null index means any slot and uses hasAnyReady; a specific index must lie within that
     * provider's id list and pass canAttempt. Under the RU gate, VIDEO and NATIVE steps are never
     * operable, and cross promo ignores the index.
     */
    private boolean isStepOperable(@Nullable RewardedManager.RewardedStep step) {
        if (step == null) return false;

        switch (step.type) {
            case LEVELPLAY:
                if (!levelPlay.isEnabled()) return false;
                if (step.index == null) return levelPlay.hasAnyReady();

                int li = step.index;
                return li >= 0 && li < adIds.levelPlayRewarded.size() && levelPlay.canAttempt(step.index);

            case VIDEO:
                if (ruHardGate) return false;
                if (!admob.isEnabled()) return false;

                if (step.index == null) return admob.hasAnyReady();

                int ai = step.index;
                return ai >= 0 && ai < adIds.standardRewarded.size() && admob.canAttempt(step.index);

            case NATIVE:
                if (ruHardGate) return false;
                if (!nativeP.isEnabled()) return false;

                if (step.index == null) return nativeP.hasAnyReady();

                int ni = step.index;
                return ni >= 0 && ni < adIds.nativeRewarded.size() && nativeP.canAttempt(step.index);

            case CROSS_PROMO:
                return cross.isEnabled() && cross.hasAnyReady();
        }
        return false;
    }

    private boolean showStep(@NonNull RewardedManager.RewardedStep step) {
        // Each show is tagged with the gate's current token, which armShowWindow sets up at the
        // start of the attempt.
        long showToken = ui.getShowToken();

        switch (step.type) {
            case LEVELPLAY: return levelPlay.show(step.index, showToken);
            case VIDEO: return admob.show(step.index, showToken);
            case NATIVE: return nativeP.show(step.index, showToken);
            case CROSS_PROMO: return cross.show(null, showToken);
        }
        return false;
    }

    /**
     * Does nothing while showing or muted. An empty pattern falls back to fixed delays. Duplicate
     * steps are skipped through the seen keys: LevelPlay collapses to a single load-all, and VIDEO
     * or NATIVE are keyed by index or "*". For LEVELPLAY, VIDEO 0, VIDEO 0, NATIVE, loads are
     * posted at 0, 500 and 1500 ms. Cross promo loads at once and is not counted in the delay.
     */
    private void primeLoadsStaggered() {
        Activity a = activityRef.get();
        if (!ActivityChecks.isAlive(a)) return;
        if (shouldDeferLoads()) return;

        refreshProvidersEnabled();

        List<RewardedManager.RewardedStep> src = new ArrayList<>(patternList);
        if (src.isEmpty()) {
            primeFallbackDirect();
            return;
        }

        long acc = 0L;
        Set<String> seen = new HashSet<>();

        for (RewardedManager.RewardedStep step : src) {
            if (step == null || step.type == null) continue;

            switch (step.type) {
                case LEVELPLAY:
                    if (!levelPlay.isEnabled()) break;
                    if (!seen.add("LP:ALL")) break;

                    mainHandler.postDelayed(() -> {
                        // Rechecked when the post runs, because a show may have started during the
                        // delay.
                        if (shouldDeferLoads()) return;
                        levelPlay.loadAllIfNeeded(adIds.levelPlayRewarded);
                    }, acc);

                    acc += PRIME_DELAY_LEVELPLAY_MS;
                    break;

                case VIDEO:
                    if (ruHardGate) break;
                    if (!admob.isEnabled()) break;
                    String ak = (step.index == null) ? "VID:*" : ("VID:" + step.index);
                    if (!seen.add(ak)) break;

                    Integer aIdx = step.index;
                    mainHandler.postDelayed(() -> {
                        if (shouldDeferLoads()) return;
                        admob.loadIfNeeded(aIdx);
                    }, acc);

                    acc += PRIME_DELAY_ADMOB_MS;
                    break;

                case NATIVE:
                    if (ruHardGate) break;
                    if (!nativeP.isEnabled()) break;
                    String nk = (step.index == null) ? "NAT:*" : ("NAT:" + step.index);
                    if (!seen.add(nk)) break;

                    Integer nIdx = step.index;
                    mainHandler.postDelayed(() -> {
                        if (shouldDeferLoads()) return;
                        nativeP.loadIfNeeded(nIdx);
                    }, acc);

                    acc += PRIME_DELAY_NATIVE_MS;
                    break;

                case CROSS_PROMO:
                    if (!cross.isEnabled()) break;
                    cross.loadIfNeeded(null);
                    break;
            }
        }
    }

    private void primeFallbackDirect() {
        // Fixed 0, 500 and 1500 ms spacing; enablement and the RU gate are checked when each post
        // runs, not when it is scheduled.
        mainHandler.postDelayed(() -> {
            if (shouldDeferLoads()) return;
            if (levelPlay.isEnabled()) levelPlay.loadAllIfNeeded(adIds.levelPlayRewarded);
        }, 0L);

        mainHandler.postDelayed(() -> {
            if (shouldDeferLoads()) return;
            if (!ruHardGate && admob.isEnabled()) admob.loadIfNeeded(null);
        }, 500L);

        mainHandler.postDelayed(() -> {
            if (shouldDeferLoads()) return;
            if (!ruHardGate && nativeP.isEnabled()) nativeP.loadIfNeeded(null);
        }, 1500L);

        // Cross promo is loaded at once, without the deferral check.
        if (cross.isEnabled()) cross.loadIfNeeded(null);
    }

    private boolean shouldDeferLoads() {
        // The mute deadline is compared with wall-clock time, not uptime, so the gate's value must
        // be in wall-clock milliseconds.
        return showing.get() || System.currentTimeMillis() < ui.getLoadMuteUntil();
    }

    private void applyCountryHardGates() {
        Activity a = activityRef.get();
        if (!ActivityChecks.isAlive(a)) return;

        boolean ru = false;
        // If the country lookup throws, the user is treated as outside "RU".
        try { ru = CountryChecker.isUserInAnyOf(a, "RU"); } catch (Throwable ignored) { }
        ruHardGate = ru;

        if (ruHardGate) {
            try { adIds.standardRewarded.clear(); } catch (Throwable ignored) { }
            try { adIds.nativeRewarded.clear(); } catch (Throwable ignored) { }
        }
    }

    private void ensureRemoteConfigSynced() {
        try {
            long v = RemoteRewardedConfig.getVersion();
            // Does nothing while the version is unchanged. The version is recorded before the
            // fields are read, and any exception skips all remaining updates.
            if (v == lastSeenRemoteVersion) return;
            lastSeenRemoteVersion = v;

            rcAllowLevelPlay = RemoteRewardedConfig.isAllowLevelPlay();
            rcAllowAdmob = RemoteRewardedConfig.isAllowAdmob();
            rcAllowNative = RemoteRewardedConfig.isAllowNative();

            List<String> bc = RemoteRewardedConfig.getCrossBlockedCountries();
            // A missing or empty remote list falls back to the default blocked countries rather
            // than blocking none.
            crossBlockedCountries = (bc == null || bc.isEmpty()) ? toCountries(RewardedConfigDefaults.CROSS_BLOCKED_COUNTRIES) : toCountries(bc);

            rcCrossEnabled = RemoteRewardedConfig.isCrossModeEnabledRemote();
            rcCrossMaxShows = RemoteRewardedConfig.getCrossMaxShows();
            // Negative caps are clamped to 0, which disables cross promo.
            if (rcCrossMaxShows < 0) rcCrossMaxShows = 0;

            RewardedManager.CursorMode cm = RemoteRewardedConfig.getCursorMode();
            cursorMode = (cm == null) ? RewardedConfigDefaults.CURSOR_MODE : cm;

            List<RewardedManager.RewardedStep> rc = RemoteRewardedConfig.getPattern();

            // The pattern is replaced wholesale, and an empty remote pattern falls back to the
            // built-in one for a fixed key.
            patternList.clear();
            if (rc == null || rc.isEmpty()) {
                patternList.addAll(RewardedPattern.fallbackForSpecific(safeStr("gunweaponsim")));

                StringBuilder sb = new StringBuilder("RWD RC_PATTERN source=fallback steps=");
                for (RewardedManager.RewardedStep s : patternList) sb.append(s).append(" ");
                Log.i("RWD", sb.toString());
            } else {
                patternList.addAll(rc);

                StringBuilder sb = new StringBuilder("RWD RC_PATTERN source=remote steps=");
                for (RewardedManager.RewardedStep s : patternList) sb.append(s).append(" ");
                Log.i("RWD", sb.toString());
            }

            updateCrossCountryGate();
            refreshProvidersEnabled();

            // Applied after the new pattern is loaded, so a remote pattern cannot bring back AdMob
            // steps under the RU gate.
            if (ruHardGate) RewardedPattern.removeAdmobSteps(patternList);

            patternCursor = 0;
        } catch (Throwable ignored) { }
    }

    private void refreshProvidersEnabled() {
        // Each provider is enabled only when the build flag and the remote flag both allow it;
        // AdMob and native also need the RU gate to be off.
        levelPlay.setEnabled(buildAllowLevelPlay && rcAllowLevelPlay);
        admob.setEnabled(!ruHardGate && buildAllowAdmob && rcAllowAdmob);
        nativeP.setEnabled(!ruHardGate && buildAllowNative && rcAllowNative);
        cross.setEnabled(isCrossAllowed());
    }

    /**
     * Updates only cross promo, for changes that affect just the manager or the show count.
     */
    private void refreshCrossEnabled() {
        cross.setEnabled(isCrossAllowed());
    }

    private void updateCrossCountryGate() {
        Activity a = activityRef.get();
        if (!ActivityChecks.isAlive(a)) return;

        boolean blocked = false;
        // A failed lookup is treated as not blocked.
        try { blocked = CountryChecker.isUserInAnyOf(a, crossBlockedCountries); } catch (Throwable ignored) { }
        crossBlockedByCountry = blocked;
    }

    private boolean isCrossAllowed() {
        // All four conditions must hold: a manager is set, remote enables cross promo, the country
        // is not blocked, and the session cap has room.
        return (crossMgr != null) && rcCrossEnabled && !crossBlockedByCountry && isUnderCrossMaxLimit();
    }

    private boolean isUnderCrossMaxLimit() {
        // With a cap of 3, counts 0, 1 and 2 allow a show; after the third show the count is 3 and
        // cross promo is disabled. A cap of 0 always disallows.
        if (rcCrossMaxShows <= 0) return false;
        return sessionCrossShownCount < rcCrossMaxShows;
    }

    private void incCrossShownSession() {
        int v = sessionCrossShownCount + 1;
        // Saturates at Integer.MAX_VALUE instead of wrapping negative, which would reopen the cap.
        sessionCrossShownCount = (v < 0) ? Integer.MAX_VALUE : v;
        refreshCrossEnabled();
    }

    /**
     * Gives the constructor a usable pattern before any remote config has been read; the AdMob
     * steps are removed under the RU gate.
     */
    private void buildFallbackPattern() {
        patternList.clear();
        patternList.addAll(RewardedPattern.fallbackForSpecific(safeStr("gunweaponsim")));
        if (ruHardGate) RewardedPattern.removeAdmobSteps(patternList);
        patternCursor = 0;
    }

    private boolean tryWin(@Nullable AttemptWin who) {
        if (who == null || who == AttemptWin.NONE) return false;
        // Only the first claim after the reset to NONE succeeds; NONE or null is never accepted as
        // a claim.
        return winner.compareAndSet(AttemptWin.NONE, who);
    }

    private boolean isWinner(@NonNull AttemptWin who) {
        return winner.get() == who;
    }

    @Override
    public void onPaid(@Nullable String sourceTag,
                       @Nullable String currencyIso4217,
                       double revenueValue,
                       @Nullable String adUnitIdOrSlot) {

        // Zero or negative revenue is dropped before any reporting.
        if (revenueValue <= 0.0) return;

        // Missing source or currency default to "unknown" and "USD". Singular gets every event,
        // while Firebase reporting needs a live Activity for its application context.
        String src = (sourceTag != null && !sourceTag.isEmpty()) ? sourceTag : "unknown";
        String currency = (currencyIso4217 != null && !currencyIso4217.isEmpty()) ? currencyIso4217 : "USD";

        // Singular
        try {
            Singular.adRevenue(new SingularAdData(src, currency, revenueValue));
        } catch (Throwable ignored) { }

        // Firebase
        Activity a = activityRef.get();
        if (ActivityChecks.isAlive(a)) {
            try {
                String platform = resolvePlatformName(src); // "AdMob"/"ironSource"/"unknown"
                FirebaseRevenueReporter.reportAdImpression(
                        a.getApplicationContext(),
                        platform,
                        src,
                        "REWARDED",
                        adUnitIdOrSlot,
                        currency,
                        revenueValue
                );
            } catch (Throwable ignored) { }
        }
    }

    @NonNull
    private static String resolvePlatformName(@Nullable String source) {
        // Case-insensitive substring match; for example "LevelPlay_rv" resolves to "ironSource"
        // and "google_rv" to "AdMob".
        if (source == null) return "unknown";
        String s = source.toLowerCase(Locale.US);
        if (s.contains("admob") || s.contains("google")) return "AdMob";
        if (s.contains("levelplay") || s.contains("ironsource")) return "ironSource";
        return "unknown";
    }

    // ===== DEBUG =====
    void showDebugSpecific(@NonNull RewardedType type,
                           @Nullable Integer specificIndex,
                           @Nullable Activity callerActivity,
                           @Nullable final Runnable onStartLoading,
                           @Nullable final Runnable onShown,
                           @Nullable final Runnable onEarnedReward,
                           @Nullable final Runnable onDismissed) {

        // Debug-only path that shows one chosen provider. It polls every 400 ms for up to 15 s for
        // a load and retries loads at intervals above 2 s. It then waits for any running attempt
        // to end, shows the ad, and polls every 200 ms until showing clears so it can report the
        // reward and dismissal.
        ui.runOnMain(() -> {
            Activity a = activityRef.get();
            // A dead Activity still gets onDismissed, so callers always receive a final callback.
            if (!ActivityChecks.isAlive(a)) {
                debugSafeRun(onDismissed);
                return;
            }

            switch (type) {
                case LEVELPLAY:
                    // Enables the chosen provider directly, bypassing build, remote and country
                    // flags.
                    levelPlay.setEnabled(true);
                    levelPlay.loadAllIfNeeded(adIds.levelPlayRewarded);
                    break;

                case VIDEO:
                    admob.setEnabled(true);
                    admob.debugLoadIfNeeded(specificIndex);
                    break;

                case NATIVE:
                    nativeP.setEnabled(true);
                    nativeP.loadIfNeeded(specificIndex);
                    break;

                case CROSS_PROMO:
                    // не поддерживается
                    break;
            }

            debugSafeRun(onStartLoading);

            final long debugExtraDeadline = System.currentTimeMillis() + 15_000L;
            // Single-element arrays act as mutable locals captured by the nested runnables.
            final boolean[] showAttempted = { false };
            final long[] lastLoadAttemptAt = { System.currentTimeMillis() };
            final Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Stops stray reposts once the run has either shown or given up.
                    if (showAttempted[0]) return;

                    boolean loaded = debugIsAdLoaded(type, specificIndex);

                    // Not loaded yet and still before the deadline: load again only if more than 2
                    // s passed since the last try, then poll again in 400 ms.
                    if (!loaded && System.currentTimeMillis() < debugExtraDeadline) {
                        if (System.currentTimeMillis() - lastLoadAttemptAt[0] > 2000L) {
                            lastLoadAttemptAt[0] = System.currentTimeMillis();
                            switch (type) {
                                case LEVELPLAY:
                                    levelPlay.loadAllIfNeeded(adIds.levelPlayRewarded);
                                    break;

                                case VIDEO:
                                    admob.debugLoadIfNeeded(specificIndex);
                                    break;

                                case NATIVE:
                                    nativeP.setEnabled(true);
                                    nativeP.loadIfNeeded(specificIndex);
                                    break;

                                case CROSS_PROMO:
                                    break;
                            }
                        }
                        handler.postDelayed(this, 400L);
                        return;
                    }

                    if (!loaded) {
                        showAttempted[0] = true;
                        debugSafeRun(onDismissed);
                        return;
                    }

                    // Another attempt is running; waits in 500 ms steps until the deadline, then
                    // reports dismissed.
                    if (!showing.compareAndSet(false, true)) {
                        if (System.currentTimeMillis() < debugExtraDeadline) {
                            handler.postDelayed(this, 500L);
                            return;
                        }
                        showAttempted[0] = true;
                        debugSafeRun(onDismissed);
                        return;
                    }

                    showAttempted[0] = true;

                    // Same per-attempt reset as the regular show path.
                    winner.set(AttemptWin.NONE);
                    rewardGranted.set(false);
                    cross.bumpGen();
                    ui.armShowWindow();

                    // Consumed by onShownReal when REAL wins; the native branch runs it itself.
                    debugPendingOnShown = () -> debugSafeRun(onShown);

                    final long showToken = ui.getShowToken();

                    boolean started = false;
                    switch (type) {
                        case LEVELPLAY:
                            started = levelPlay.debugCanAttempt(specificIndex) && levelPlay.show(specificIndex, showToken);
                            break;

                        case VIDEO:
                            started = admob.debugCanAttempt(specificIndex) && admob.debugShow(specificIndex, showToken);
                            break;

                        case NATIVE:
                            if (!nativeP.debugCanAttempt(specificIndex)) {
                                started = false;
                                break;
                            }

                            // The native debug show uses the caller's Activity and claims the
                            // attempt directly, firing onShown after 400 ms instead of waiting for
                            // a provider callback.
                            started = nativeP.debugShow(specificIndex, callerActivity);
                            if (started) {
                                tryWin(AttemptWin.REAL);
                                ui.cancelOpenGuard();
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    Runnable r = debugPendingOnShown;
                                    debugPendingOnShown = null;
                                    debugSafeRun(r);
                                }, 400L);
                            }
                            break;

                        case CROSS_PROMO:
                            started = false;
                            break;
                    }

                    // On a failed start the showing flag is released and the debug hook cleared,
                    // so the next regular show is not blocked.
                    if (!started) {
                        debugPendingOnShown = null;
                        showing.set(false);
                        ui.clearMute();
                        debugSafeRun(onDismissed);
                        return;
                    }

                    // Shared by the guard and the dismiss poll, so onDismissed fires only once
                    // between them.
                    final boolean[] didFinish = { false };
                    // If the guard fires before any side has claimed the attempt, the debug
                    // attempt is torn down and reported as dismissed.
                    ui.armOpenGuard(() -> {
                        if (winner.get() != AttemptWin.NONE || didFinish[0]) return;
                        didFinish[0] = true;
                        debugPendingOnShown = null;
                        showing.set(false);
                        ui.clearMute();
                        debugSafeRun(onDismissed);
                    });

                    final Handler dismissHandler = new Handler(Looper.getMainLooper());
                    // The poll treats showing turning false as the end of the ad; the reward
                    // callback runs first, and only if a grant happened during this attempt.
                    dismissHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (didFinish[0]) return;

                            boolean stillShowing = showing.get();
                            if (!stillShowing) {
                                didFinish[0] = true;
                                debugPendingOnShown = null;

                                if (rewardGranted.get() && onEarnedReward != null) debugSafeRun(onEarnedReward);
                                debugSafeRun(onDismissed);
                                return;
                            }

                            dismissHandler.postDelayed(this, 200L);
                        }
                    }, 200L);
                }
            });
        });
    }

    /**
     * Reports whether the chosen provider can attempt a show now; cross promo is never reported as
     * loaded, and any exception counts as not loaded.
     */
    boolean debugIsAdLoaded(@NonNull RewardedType type, @Nullable Integer specificIndex) {
        try {
            switch (type) {
                case LEVELPLAY: return levelPlay.debugCanAttempt(specificIndex);
                case VIDEO: return admob.debugCanAttempt(specificIndex);
                case NATIVE: return nativeP.debugCanAttempt(specificIndex);
                case CROSS_PROMO: return false;
            }
        } catch (Throwable ignored) { }
        return false;
    }

    List<RewardedManager.RewardedStep> getPatternList() {
        // Returns a copy, so callers cannot change the live pattern.
        return new ArrayList<>(patternList);
    }

    private static void debugSafeRun(@Nullable Runnable r) {
        if (r == null) return;
        // Callback exceptions are swallowed so a failing hook cannot break the show flow.
        try { r.run(); } catch (Throwable ignored) { }
    }

    private void sendAnalytics(@NonNull String eventName) {
        sendAnalytics(eventName, null);
    }

    private void sendAnalytics(@NonNull String eventName, @Nullable String suffix) {
        String event = eventName;
        // A non-empty suffix is joined with an underscore, for example "RewardedShowAttempt_x".
        // Each analytics SDK is called in its own try block, so one failure does not stop the
        // other.
        if (suffix != null && !suffix.isEmpty()) event = eventName + "_" + suffix;

        try { GameAnalytics.addDesignEvent(event); }
        catch (Throwable t) { Log.w("AdManagerAnalytics", "GA: " + t); }

        try { Singular.event(event); }
        catch (Throwable t) { Log.w("AdManagerAnalytics", "Singular: " + t); }

        Log.e("AdManagerAnalytics", "Rewarded: " + event);
    }

    @NonNull
    private static String safeStr(@Nullable String s) { return s == null ? "" : s.trim(); }

    @NonNull
    private static String[] toCountries(@Nullable List<String> src) {
        // Null items and blank items are dropped, and the rest are trimmed and uppercased; [" ru
        // ", null, ""] becomes ["RU"].
        if (src == null) return new String[0];
        ArrayList<String> out = new ArrayList<>();
        for (String s : src) {
            if (s == null) continue;
            String t = s.trim().toUpperCase(Locale.US);
            if (!t.isEmpty()) out.add(t);
        }
        return out.toArray(new String[0]);
    }
}
