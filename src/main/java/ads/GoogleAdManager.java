/*
 * Coordinates all of the app's ad formats through one process-wide singleton. createAds builds the
 * interstitial, banner and rewarded managers once, starts LevelPlay, sets up exit and cross-promo
 * ads, and registers a default-network callback. Manager initialization is triggered by LevelPlay
 * init success and by onNetworkValidated. onNetworkValidated runs only when hasInternet reports a
 * validated network, and at most once per connection, through the havingValidatedOnce gate.
 * Manager callbacks pass through a proxy IAds, which forwards them to whichever external listener
 * is currently attached, on the UI thread. A sessionId counter is bumped on each Activity change
 * and in onDestroy, so posted work from an older session drops itself; onDestroy also resets every
 * AtomicBoolean flag so createAds can run in full again.
 */
package ads;

import ads.appopen.AppOpenAdManager;
import ads.banner.BannerManager;
import ads.crosspromo.CrossPromoBannerManager;
import ads.crosspromo.CrossPromoInterstitialManager;
import ads.crosspromo.CrossPromoRewardedManager;
import ads.exitdialog.ExitAdsManager;
import ads.interfaces.IAds;
import ads.interstitial.InterstitialManager;
import ads.nativelist.NativeListParallelLoader;
import ads.odeeo.OdeeoAdsManager;
import ads.rewarded.RewardedManager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardavan.gunsweaponsimulator.R;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * GoogleAdManager — orquestador único
 *
 * ✅ Primera instalación:
 * - NO inicializa los ads si no hay internet.
 * - Espera NetworkCallback.onCapabilitiesChanged + validated, y entonces inicializa 1 sola vez.
 */
public final class GoogleAdManager {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile GoogleAdManager INSTANCE;
    private static final String TAG = "LoggingAdManager";

    /**
     * After a show request, the loading overlay is force-hidden after 4000 ms if no hide call
     * arrives first.
     */
    private static final long OVERLAY_FAILSAFE_MS = 4000;
    /**
     * showInterstitialStartWithCallbacks completes on its own after 6500 ms if the interstitial
     * manager has not reported done by then.
     */
    private static final long INTERSTITIAL_WARMUP_TIMEOUT_MS = 6500;
    /**
     * Delay between network validation and replaying a banner that was requested while offline.
     */
    private static final long PENDING_BANNER_DELAY_MS = 10000;

    /**
     * Cached by hasInternet or registerNetworkCallback, and cleared in onDestroy so the next
     * lookup fetches it again.
     */
    private ConnectivityManager connectivityManager;
    /**
     * Default-network callback created by registerNetworkCallback; unregisterNetworkCallback
     * unregisters it and nulls it.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Every delayed runnable here (warmup fallback, overlay failsafe, pending banner, banner
     * stage, SDK start) goes through this main-looper handler, so one
     * removeCallbacksAndMessages(null) in onDestroy clears them all.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private BannerManager bannerManager;
    private InterstitialManager interstitialManager;
    private AppOpenAdManager appOpenAdManager;
    private ExitAdsManager exitAdsManager;
    private RewardedManager rewardedManager;
    private NativeListParallelLoader nativeListManager;

    private CrossPromoBannerManager crossBanner;
    private CrossPromoInterstitialManager crossInt;
    private CrossPromoRewardedManager crossRewarded;

    /**
     * Weak so the singleton does not keep a finished Activity reachable; always read through
     * getSafeActivity.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Application context used by hasInternet and registerNetworkCallback, so those work without
     * asking a possibly dead Activity.
     */
    private Context appContext;

    /**
     * Listener supplied by the caller, replaced on each attachActivity; the proxy reads it at call
     * time, so events reach the latest one.
     */
    private IAds externalIAds;
    /**
     * Single proxy handed to each manager at construction; managers keep this stable reference
     * while externalIAds changes underneath.
     */
    private IAds proxyIAds;
    /**
     * Read once from AdUnitsProvider during the first createAds; ensureNativeListInited also reads
     * it later.
     */
    private AdIds savedAdIds;

    /**
     * Looked up from the attached Activity's layout; null when that layout has no such view.
     */
    private View blackScreenOverlay;
    private ImageView loadingGifView;

    /**
     * Kept so a newer show or hide can cancel the pending failsafe before arming another.
     */
    private Runnable overlayFailsafe;
    /**
     * Kept so a new start request, a real completion or onDestroy can cancel the pending timeout.
     */
    private Runnable warmupFallback;

    /**
     * True after the first full createAds; later calls only re-attach, retry network registration
     * and recheck connectivity.
     */
    private final AtomicBoolean coreCreatedOnce = new AtomicBoolean(false);

    private final AtomicBoolean levelPlayInitOnce = new AtomicBoolean(false);
    private final AtomicBoolean netCallbackRegistered = new AtomicBoolean(false);

    /**
     * Guards the whole banner stage in triggerBannerInitIfNeeded; bannerInitOnce guards only
     * bannerManager.init().
     */
    private final AtomicBoolean bannersInitOnce = new AtomicBoolean(false);
    /**
     * Set once the banner stage actually runs; onResume and the visibility listener resume the
     * cross-promo banner only after this.
     */
    private volatile boolean bannersInitTriggered = false;

    private final AtomicBoolean interstitialInitOnce = new AtomicBoolean(false);
    private final AtomicBoolean bannerInitOnce = new AtomicBoolean(false);
    private final AtomicBoolean rewardedInitOnce = new AtomicBoolean(false);
    private final AtomicBoolean nativeInitOnce = new AtomicBoolean(false);
    private final AtomicBoolean odeeoInitOnce = new AtomicBoolean(false);

    /**
     * Set synchronously by setFullscreenOverlay and cleared by its failsafe; it counts as
     * fullscreen even before the overlay view update has landed.
     */
    private final AtomicBoolean overlayActive = new AtomicBoolean(false);

    /**
     * Session counter. Posted runnables capture it and quit if it has moved: a runnable captures
     * 3, the Activity changes and the counter becomes 4, and the runnable returns without acting.
     */
    private final AtomicLong sessionId = new AtomicLong(0);

    /**
     * Written by the banner visibility listener; the cross-promo banner's show gate reads it so it
     * shows only while the network banner is hidden.
     */
    private volatile boolean networkBannerVisible = false;

    /**
     * True once SDK start has been scheduled for the current connection; cleared by onLost, by a
     * missing live Activity at run time, and by onDestroy.
     */
    private final AtomicBoolean havingValidatedOnce = new AtomicBoolean(false);

    /**
     * Counts native interstitial opens on the UI thread; a close seen at 3 or more requests an
     * audio ad and resets it.
     */
    private int audioAdsCounter = 0;

    // ========= Pending banner when offline =========
    private final AtomicBoolean pendingBannerRequested = new AtomicBoolean(false);
    /**
     * Latest position requested while offline (earlier ones are overwritten); onNetworkValidated
     * replays it.
     */
    private volatile String pendingBannerPosition = null;
    private Runnable pendingBannerRunnable; // Runnable para mostrar el banner pendiente

    /**
     * The unsynchronized check is the fast path; the second check under the class lock stops two
     * racing threads from both constructing.
     */
    public static GoogleAdManager getInstance() {
        if (INSTANCE == null) {
            synchronized (GoogleAdManager.class) {
                if (INSTANCE == null) INSTANCE = new GoogleAdManager();
            }
        }
        return INSTANCE;
    }

    /**
     * Private so getInstance is the only way to obtain the manager.
     */
    private GoogleAdManager() {}

    // ====================== LIFECYCLE ======================

    public void createAds(@NonNull Activity activity, @Nullable IAds listener) {

        // ✅ Guard rápido: si no hay Activity válida, NO tocamos contexto ni infra
        if (!isAlive(activity)) {
            Log.e(TAG, "createAds aborted — invalid activity");
            return;
        }

        // Attaching first means repeat calls still update the Activity and listener before
        // returning early.
        attachActivity(activity, listener);

        // Repeat call: no managers are rebuilt, but network registration is retried if an earlier
        // attempt failed, and SDK start is rechecked.
        if (!coreCreatedOnce.compareAndSet(false, true)) {
            registerNetworkCallback();
            maybeStartAdsSdkIfHasInternet();
            return;
        }

        // The proxy must exist before the manager constructors below receive it.
        ensureProxyIAds();

        // Re-read through the weak reference that attachActivity just set.
        Activity a = getSafeActivity();
        if (!isAlive(a)) return; // ❗️No usar a.getApplicationContext() si a es null

        savedAdIds = AdUnitsProvider.getIds();

        // Each manager is built in its own try, so one failure leaves the others intact. A failed
        // manager stays null, and every later call null-checks it.
        try {
            interstitialManager = new InterstitialManager(a, savedAdIds, proxyIAds, true, true);
            // The interstitial manager drives the black loading overlay through these two
            // callbacks.
            interstitialManager.setLoadingOverlayCallbacks(
                    () -> setFullscreenOverlay(true),
                    () -> setFullscreenOverlay(false)
            );
        } catch (Throwable t) { Log.e(TAG, "InterstitialManager init failed", t); }

        try {
            bannerManager = new BannerManager(a, savedAdIds, proxyIAds, true, true);
        } catch (Throwable t) { Log.e(TAG, "BannerManager init failed", t); }

        try {
            rewardedManager = new RewardedManager(a, savedAdIds, proxyIAds, true, true, true);
        } catch (Throwable t) { Log.e(TAG, "RewardedManager init failed", t); }

        // LevelPlay init is attempted once; the guard is cleared on failure or exception so the
        // block can try again after onDestroy resets coreCreatedOnce.
        if (levelPlayInitOnce.compareAndSet(false, true)) {
            try {
                LevelPlayInitRequest req =
                        new LevelPlayInitRequest.Builder("YOUR_LEVELPLAY_APP_KEY").build();
                LevelPlay.init(a, req, new LevelPlayInitListener() {
                    @Override public void onInitSuccess(LevelPlayConfiguration cfg) {
                        // On success the three managers are initialized on the current Activity's
                        // UI thread; this is dropped if no live Activity is attached.
                        safeRunOnUiThread(() -> {
                            ensureInterstitialInited();
                            ensureRewardedInited();
                            ensureBannerInited();
                        });

                        // Posted to the main looper. If the callback is already on the main
                        // thread, the inits above run first, immediately. If it is on another
                        // thread, both are queued in order. Either way the inits come first, and
                        // the reloads run even without a live Activity; null managers are skipped.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (interstitialManager != null) interstitialManager.triggerLevelPlayReload();
                            if (rewardedManager != null) rewardedManager.triggerLevelPlayReload();
                            if (bannerManager != null) bannerManager.triggerLevelPlayReload();
                        });
                    }

                    @Override public void onInitFailed(LevelPlayInitError error) {
                        // Clearing the guard after a failed init lets a later full createAds retry
                        // it.
                        levelPlayInitOnce.set(false);
                    }
                });
            } catch (Throwable t) {
                levelPlayInitOnce.set(false);
            }
        }

        // Exit and cross-promo setups are each isolated so a failure cannot stop network
        // registration below.
        try { initExitDialogAd(a, savedAdIds); } catch (Throwable ignored) {}
        try { initCrossPromoInterstitial(a); } catch (Throwable ignored) {}
        try { initCrossPromoRewarded(a); } catch (Throwable ignored) {}

        // Registered after the managers exist so callback-driven initialization finds them.
        registerNetworkCallback();

        // Checks the current connection directly instead of waiting for a callback.
        maybeStartAdsSdkIfHasInternet();
    }

    /** Llamar en cada cambio de Activity (onStart/onResume si cambia). Rehidrata el proxy sin recrear infra. */
    public void attachActivity(@Nullable Activity activity, @Nullable IAds listener) {
        // A null, finishing or destroyed Activity is ignored, keeping the last good attachment.
        if (!isAlive(activity)) return;

        Activity prev = getSafeActivity();
        // A new session starts only when the Activity actually changes, so work queued for the old
        // one drops itself, while re-attaching the same Activity keeps it.
        if (prev == null || prev != activity) sessionId.incrementAndGet();

        activityRef = new WeakReference<>(activity);
        // Replaced even with null, which silences forwarding until a listener is attached again.
        externalIAds = listener;

        // ✅ Si necesitas contexto, sácalo ya validado
        try { appContext = activity.getApplicationContext(); } catch (Throwable ignored) {}

        // Looked up per Activity; null when the view is absent or the lookup throws.
        try { blackScreenOverlay = activity.findViewById(R.id.blackScreenOverlay); }
        catch (Throwable ignore) { blackScreenOverlay = null; }

        loadingGifView = null;
    }

    /**
     * Builds the forwarding IAds once; it survives Activity changes, and only onDestroy nulls it.
     */
    private void ensureProxyIAds() {
        if (proxyIAds != null) return;

        // Each callback reads externalIAds when it runs, not when the proxy was built.
        proxyIAds = new IAds() {
            @Override public void onVideoRewarded() {
                safeRunOnUiThread(() -> { if (externalIAds != null) externalIAds.onVideoRewarded(); });
                // After a reward, the interstitial manager is asked to extend its cooldown by
                // 15000 ms.
                extendInterstitialCooldown(15000);
            }
            @Override public void onNativeInterstitialOpen() {
                safeRunOnUiThread(() -> {
                    // Incremented inside the UI-thread post, together with forwarding the open
                    // event.
                    audioAdsCounter++;
                    if (externalIAds != null) externalIAds.onNativeInterstitialOpen();
                });
            }
            @Override public void onNativeInterstitialClose() {
                safeRunOnUiThread(() -> {
                    if (externalIAds != null) externalIAds.onNativeInterstitialClose();
                });

                // Checked when the close arrives. For example, a third open brings the counter to
                // 3, so this close asks the OdeeoAdsManager singleton to show when available and
                // resets the counter to 0.
                if (audioAdsCounter >= 3) {
                    try { OdeeoAdsManager.getInstance().showWhenAvailable("xxx"); } catch (Throwable ignored) {}
                    audioAdsCounter = 0;
                }
            }

            @Override public void onAudioAdShowed() {
                safeRunOnUiThread(() -> { if (externalIAds != null) externalIAds.onAudioAdShowed(); });
            }
            @Override public void onAudioAdClosed() {
                safeRunOnUiThread(() -> { if (externalIAds != null) externalIAds.onAudioAdClosed(); });
            }

            @Override public void onCloseBannerClicked() {
                safeRunOnUiThread(() -> { if (externalIAds != null) externalIAds.onCloseBannerClicked(); });
            }

            @Override public void onNoFullscreenToShow() {
                // No fullscreen ad to show means the banner stage may start now.
                safeRunOnUiThread(() -> triggerBannerInitIfNeeded());
            }

            // Cross-promo open and close events are not forwarded.
            @Override public void onCrossPromoOpen() { }
            @Override public void onCrossPromoClose() { }
        };
    }

    // ====================== PUBLIC MANAGER GETTERS ======================

    public InterstitialManager getInterstitialManager() { return interstitialManager; }
    public RewardedManager getRewardedManager() { return rewardedManager; }
    public BannerManager getBannerManager() { return bannerManager; }
    public AdIds getAdIds() { return savedAdIds; }

    /**
     * True when the overlay flag is set, or when the overlay view is attached, visible and has
     * alpha above 0.01. Any exception counts as not showing.
     */
    public boolean isFullscreenOverlayActive() {
        try {
            if (overlayActive.get()) return true;
            View v = blackScreenOverlay;
            if (v == null) return false;
            if (!v.isAttachedToWindow()) return false;
            return v.getVisibility() == View.VISIBLE && v.getAlpha() > 0.01f;
        } catch (Throwable ignored) { return false; }
    }

    public boolean isRewardedShowing() {
        return rewardedManager != null && rewardedManager.isShowing();
    }

    // ====================== BANNERS / CROSS PROMO ======================

    private void initCrossPromoInterstitial(@NonNull Activity activity) {
        // Built from the shared cross-promo config and dialog layout, then handed to the
        // interstitial manager if one exists.
        crossInt = new CrossPromoInterstitialManager(activity)
                .withConfig(R.xml.cross_promo)
                .withLayout(R.layout.dialog_cross_promo)
                .load();

        if (interstitialManager != null) interstitialManager.setCrossPromo(crossInt);
    }

    private void initCrossPromoBanner(@NonNull Activity activity) {
        // Rotates every 35000 ms, and its show gate allows it only while the network banner is
        // hidden.
        crossBanner = new CrossPromoBannerManager(activity)
                .withConfig(R.xml.cross_promo)
                .attachContainer(R.id.cross_promo_banner_bottom)
                .setIntervalMs(35_000)
                .setShowGate(() -> !networkBannerVisible)
                .load();

        if (bannerManager != null) bannerManager.setCrossPromo(crossBanner);
    }

    private void initCrossPromoRewarded(@NonNull Activity activity) {
        crossRewarded = new CrossPromoRewardedManager(activity)
                .withConfig(R.xml.cross_promo)
                .withLayout(R.layout.cross_rewarded_fullscreen)
                .load();

        if (rewardedManager != null) rewardedManager.setCrossRewarded(crossRewarded);
    }

    /**
     * Keeps the cross-promo banner opposite to the network banner: paused when the network banner
     * appears, resumed when it hides, but only after the banner stage ran.
     */
    private void wireBannerVisibilityListener() {
        if (bannerManager == null) return;

        bannerManager.setVisibilityListener(isVisible -> {
            networkBannerVisible = isVisible;

            if (isVisible) {
                if (crossBanner != null) crossBanner.onBackground();
            } else {
                if (bannersInitTriggered && crossBanner != null) {
                    crossBanner.onForeground();
                }
            }
        });
    }

    /**
     * Runs the banner stage once per session on the main thread: cross-promo banner, native list,
     * auto-show banner manager and audio ads.
     */
    public void triggerBannerInitIfNeeded() {
        // The flag is claimed first; every bail-out below clears it so a later call can retry.
        if (!bannersInitOnce.compareAndSet(false, true)) return;

        // If the Activity changes before the post runs, the stage is abandoned and the flag reset
        // for the new session.
        final long sess = sessionId.get();
        main.post(() -> {
            if (sess != sessionId.get()) { bannersInitOnce.set(false); return; }

            Activity a = getSafeActivity();
            if (!isAlive(a)) { bannersInitOnce.set(false); return; }

            try {
                // Set before the inits so onResume and the visibility listener can resume the
                // cross-promo banner.
                bannersInitTriggered = true;

                initCrossPromoBanner(a);
                initNativeListFromBanner(a);

                if (bannerManager != null) {
                    bannerManager.setAutoShowEnabled(true);
                    wireBannerVisibilityListener();
                    ensureBannerInited();
                }

                // Audio ad setup rides along with the banner stage.
                ensureOdeeoInited(a);

            } catch (Throwable t) {
                bannersInitOnce.set(false);
                Log.e(TAG, "Banner init failed", t);
            }
        });
    }

    private void initNativeListFromBanner(@NonNull Activity a) { ensureNativeListInited(a); }

    // ====================== APP OPEN ======================

    public void initAppOpen(@NonNull Application app, @Nullable String adUnitIdOrNull) {
        // A null or blank id creates no app-open manager, so every app-open call stays a no-op.
        if (adUnitIdOrNull == null || adUnitIdOrNull.trim().isEmpty()) return;

        appOpenAdManager = new AppOpenAdManager(app, adUnitIdOrNull);
        // isAnyFullscreenShowing is passed as the app-open manager's blocker check.
        appOpenAdManager.setFullscreenBlocker(this::isAnyFullscreenShowing);

        try { appOpenAdManager.prefetch(); } catch (Throwable ignored) {}
    }

    // ====================== PUBLIC ADS CALLS ======================

    public void showBanner(@Nullable String position) {
        // A null position is treated as an empty string.
        if (position == null) position = "";

        // Offline: remember the position and cancel any scheduled replay; the next
        // onNetworkValidated schedules a fresh one.
        if (!hasInternet()) {
            pendingBannerPosition = position;
            pendingBannerRequested.set(true);

            if (pendingBannerRunnable != null) main.removeCallbacks(pendingBannerRunnable);
            pendingBannerRunnable = null;
            return;
        }

        // Online: clear the pending request so an already scheduled replay cannot show the banner
        // a second time.
        pendingBannerRequested.set(false);
        pendingBannerPosition = null;

        if (pendingBannerRunnable != null) {
            main.removeCallbacks(pendingBannerRunnable);
            pendingBannerRunnable = null;
        }

        // Both calls are guarded by their flags, so repeating them on every showBanner only does
        // work the first time.
        triggerBannerInitIfNeeded();
        ensureBannerInited();

        if (bannerManager != null) {
            bannerManager.showBanner(position);
        }
    }

    /**
     * Hiding also drops any offline request, so a later validation will not bring the banner back.
     */
    public void hideBanner() {
        if (pendingBannerRunnable != null) {
            main.removeCallbacks(pendingBannerRunnable);
            pendingBannerRunnable = null;
        }
        pendingBannerRequested.set(false);
        pendingBannerPosition = null;

        if (bannerManager != null) {
            bannerManager.hideBanner();
        }
        if (crossBanner != null) {
            crossBanner.onBackground();
        }
    }

    public void showInterstitial(boolean canSkip) {
        // Offline: the proxy reports no fullscreen (which itself starts the banner stage) and the
        // direct call is absorbed by bannersInitOnce.
        if (!hasInternet()) {
            safeRunOnUiThread(() -> {
                if (proxyIAds != null) proxyIAds.onNoFullscreenToShow();
                triggerBannerInitIfNeeded();
            });
            return;
        }

        ensureInterstitialInited();
        if (interstitialManager != null) interstitialManager.showInterstitial(canSkip);
    }

    public void showInterstitialWithCallbacks(boolean canSkip, @Nullable Runnable onShown, @Nullable Runnable onDone) {
        // Guarantees onDone fires at most once, however many paths call safeDone.
        final AtomicBoolean doneFired = new AtomicBoolean(false);
        final Runnable safeDone = () -> {
            if (doneFired.compareAndSet(false, true)) {
                safeRunOnUiThread(onDone);
            }
        };

        if (!hasInternet()) {
            safeRunOnUiThread(() -> {
                if (proxyIAds != null) proxyIAds.onNoFullscreenToShow();
                triggerBannerInitIfNeeded();
                safeDone.run();
            });
            return;
        }

        ensureInterstitialInited();
        if (interstitialManager != null) {
            interstitialManager.showWithCallbacks(
                    canSkip,
                    () -> safeRunOnUiThread(onShown),
                    safeDone
            );
        } else {
            // With no interstitial manager the caller is released at once instead of waiting.
            safeDone.run();
        }
    }

    public void showInterstitialOnResume(boolean canSkip) {
        if (!hasInternet()) {
            safeRunOnUiThread(() -> {
                if (proxyIAds != null) proxyIAds.onNoFullscreenToShow();
                triggerBannerInitIfNeeded();
            });
            return;
        }

        ensureInterstitialInited();
        if (interstitialManager != null) interstitialManager.showInterstitialFromResume(canSkip);
    }

    public void showInterstitialStart(boolean canSkip) {
        showInterstitialStartWithCallbacks(canSkip, null, null);
    }

    public void showInterstitialStartWithCallbacks(boolean canSkip, @Nullable Runnable onShown, @Nullable Runnable onDone) {

        // One completion flag and one session snapshot are shared by the fallback, the offline
        // path and the manager callbacks.
        final AtomicBoolean done = new AtomicBoolean(false);
        final long sess = sessionId.get();

        // Completion runs at most once, on the UI thread, is skipped if the session changed, and
        // starts the banner stage before calling onDone.
        final Runnable runDone = () -> {
            if (done.compareAndSet(false, true)) {
                safeRunOnUiThread(() -> {
                    if (sess != sessionId.get()) return;
                    triggerBannerInitIfNeeded();
                    if (onDone != null) onDone.run();
                });
            }
        };

        // Offline: report no fullscreen and complete immediately.
        if (!hasInternet()) {
            safeRunOnUiThread(() -> { if (proxyIAds != null) proxyIAds.onNoFullscreenToShow(); });
            runDone.run();
            return;
        }
        // If an app-open ad was just shown, the interstitial is skipped and completion fires at
        // once.
        boolean justDismissedOpen = appOpenAdManager != null && appOpenAdManager.wasJustShown();
        if (justDismissedOpen) {
            runDone.run();
            return;
        }

        // Any earlier fallback is cancelled. The new one completes after 6500 ms, for example when
        // the ad is still loading at that point. A real done arriving later is then ignored by the
        // done flag.
        if (warmupFallback != null) main.removeCallbacks(warmupFallback);
        warmupFallback = () -> {
            if (sess != sessionId.get()) return;
            runDone.run();
            warmupFallback = null;
        };
        main.postDelayed(warmupFallback, INTERSTITIAL_WARMUP_TIMEOUT_MS);

        ensureInterstitialInited();

        if (interstitialManager != null) {
            interstitialManager.showWithCallbacks(
                    canSkip,
                    () -> safeRunOnUiThread(() -> {
                        if (sess != sessionId.get()) return;
                        if (onShown != null) onShown.run();
                    }),
                    () -> {
                        // A real completion cancels the timeout before finishing.
                        if (warmupFallback != null) main.removeCallbacks(warmupFallback);
                        warmupFallback = null;
                        runDone.run();
                    }
            );
        } else {
            if (warmupFallback != null) main.removeCallbacks(warmupFallback);
            warmupFallback = null;
            runDone.run();
        }
    }

    public boolean isInterstitialAdAvailable() {
        return interstitialManager != null && interstitialManager.isInterstitialAdAvailable();
    }

    /**
     * Never null: an empty new list is returned when the native loader was not created.
     */
    @NonNull
    public List<NativeAd> getNativeAdsList() {
        if (nativeListManager != null) return nativeListManager.getNativeAdsList();
        return new ArrayList<>();
    }

    public void notifyFullscreenClosed() {
        if (appOpenAdManager != null) appOpenAdManager.notifyFullscreenClosed();
    }

    /**
     * True if the interstitial or rewarded ad is showing, or the loading overlay is up.
     */
    public boolean isAnyFullscreenShowing() {
        boolean show = interstitialManager != null && interstitialManager.isShowing();
        boolean rs = rewardedManager != null && rewardedManager.isShowing();
        boolean ov = isFullscreenOverlayActive();
        return show || rs || ov;
    }

    public boolean wasAppOpenJustShown() {
        return appOpenAdManager != null && appOpenAdManager.wasJustShown();
    }

    /**
     * Offline, the only effect is the no-fullscreen event.
     */
    public void showRewarded() {
        if (!hasInternet()) {
            safeRunOnUiThread(() -> { if (proxyIAds != null) proxyIAds.onNoFullscreenToShow(); });
            return;
        }

        ensureRewardedInited();
        if (rewardedManager != null) rewardedManager.showRewarded();
    }

    public boolean isRewardedAdAvailable() {
        // Asking for availability also initializes the rewarded manager on first use.
        ensureRewardedInited();
        return rewardedManager != null && rewardedManager.isRewardedAdAvailable();
    }

    public void extendInterstitialCooldown(long extraMillis) {
        if (interstitialManager != null) interstitialManager.extendCooldown(extraMillis);
    }

    public void showExitDialog() { showExitAds(); }

    private void showExitAds() {
        if (exitAdsManager != null) exitAdsManager.showExit();
    }

    public boolean haveExitAd() { return exitAdsManager != null && exitAdsManager.hasLoadedExitAd(); }
    public boolean isExitNativeVisible() { return exitAdsManager != null && exitAdsManager.isNativeExitVisible(); }
    /**
     * Same path as showExitDialog.
     */
    public void showNoAdExitDialog() { showExitDialog(); }

    /**
     * False when there is no exit manager, leaving back handling to the caller.
     */
    public boolean onBackPressed() { return exitAdsManager != null && exitAdsManager.onBackPressed(); }

    public void onStart(@NonNull Activity activity) {
        if (!isAlive(activity)) return;
        // Keeps the current listener; only the Activity reference is refreshed.
        attachActivity(activity, externalIAds);

        // The app-open ad is attempted only with a validated connection.
        if (appOpenAdManager != null && hasInternet()) {
            try { appOpenAdManager.showIfAvailable(activity); } catch (Throwable ignored) {}
        }
    }

    public void onResume(@NonNull Activity activity) {
        if (!isAlive(activity)) return;
        attachActivity(activity, externalIAds);

        // Reconciles the cross-promo banner with the network banner after returning to the
        // foreground.
        if (bannersInitTriggered && crossBanner != null) {
            if (networkBannerVisible) crossBanner.onBackground();
            else crossBanner.onForeground();
        }

        try { OdeeoAdsManager.getInstance().onResume(); } catch (Throwable ignored) {}

        // Returning to the foreground rechecks the network in case validation was missed while
        // paused.
        maybeStartAdsSdkIfHasInternet();
    }

    public void onPause(@NonNull Activity activity) {
        if (!isAlive(activity)) return;

        // The cross-promo banner is paused regardless of banner stage state.
        if (crossBanner != null) crossBanner.onBackground();

        try { OdeeoAdsManager.getInstance().onPause(); } catch (Throwable ignored) {}
    }

    public void onStop() { }

    public void onDestroy() {
        // Unregistered first so no network callback can start initialization during teardown.
        unregisterNetworkCallback();

        // Bumping the session makes UI-thread work already queued through runOnUiThread drop
        // itself.
        sessionId.incrementAndGet();

        if (pendingBannerRunnable != null) main.removeCallbacks(pendingBannerRunnable);
        pendingBannerRunnable = null;
        pendingBannerRequested.set(false);
        pendingBannerPosition = null;

        if (overlayFailsafe != null) main.removeCallbacks(overlayFailsafe);
        overlayFailsafe = null;

        if (warmupFallback != null) main.removeCallbacks(warmupFallback);
        warmupFallback = null;

        // Clears all remaining main-handler work, including a queued banner stage or SDK start.
        main.removeCallbacksAndMessages(null);

        try { if (interstitialManager != null) interstitialManager.destroy(); } catch (Throwable ignored) {}
        interstitialManager = null;

        try { if (bannerManager != null) bannerManager.destroy(); } catch (Throwable ignored) {}
        bannerManager = null;

        try { if (rewardedManager != null) rewardedManager.destroy(); } catch (Throwable ignored) {}
        rewardedManager = null;

        try { if (nativeListManager != null) nativeListManager.destroy(); } catch (Throwable ignored) {}
        nativeListManager = null;

        try { if (appOpenAdManager != null) appOpenAdManager.destroy(); } catch (Throwable ignored) {}
        appOpenAdManager = null;

        // These managers are only dropped; no destroy call is made on them.
        exitAdsManager = null;
        crossRewarded = null;
        crossBanner = null;
        crossInt = null;

        externalIAds = null;
        proxyIAds = null;

        if (activityRef != null) activityRef.clear();
        activityRef = null;

        bannersInitTriggered = false;

        // Resetting the flags makes the next createAds perform the full setup again.
        coreCreatedOnce.set(false);

        levelPlayInitOnce.set(false);
        netCallbackRegistered.set(false);

        bannersInitOnce.set(false);

        interstitialInitOnce.set(false);
        bannerInitOnce.set(false);
        rewardedInitOnce.set(false);
        nativeInitOnce.set(false);
        odeeoInitOnce.set(false);

        havingValidatedOnce.set(false);

        overlayActive.set(false);

        blackScreenOverlay = null;
        loadingGifView = null;

        appContext = null;
        // Cleared so hasInternet and registerNetworkCallback fetch the service afresh.
        connectivityManager = null;
        networkCallback = null;
    }

    // ====================== INTERNAL ENSURE INIT ======================

    private void initExitDialogAd(@NonNull Activity activity, AdIds ids) {
        exitAdsManager = new ExitAdsManager(activity);
        exitAdsManager.init(ids);
    }

    /**
     * Returns early without touching the flag while the manager is null. The flag is set before
     * init and cleared if init throws, allowing a retry.
     */
    private void ensureInterstitialInited() {
        if (interstitialManager == null) return;
        if (interstitialInitOnce.compareAndSet(false, true)) {
            try { interstitialManager.init(); }
            catch (Throwable t) { interstitialInitOnce.set(false); }
        }
    }

    private void ensureBannerInited() {
        if (bannerManager == null) return;
        if (bannerInitOnce.compareAndSet(false, true)) {
            try { bannerManager.init(); }
            catch (Throwable t) { bannerInitOnce.set(false); }
        }
    }

    private void ensureRewardedInited() {
        if (rewardedManager == null) return;
        if (rewardedInitOnce.compareAndSet(false, true)) {
            try { rewardedManager.init(); }
            catch (Throwable t) { rewardedInitOnce.set(false); }
        }
    }

    private void ensureNativeListInited(@NonNull Activity activity) {
        // Needs at least one native id; only the first one is used.
        if (savedAdIds == null || savedAdIds.nativeListAds.isEmpty()) return;
        if (nativeInitOnce.compareAndSet(false, true)) {
            try {
                nativeListManager = new NativeListParallelLoader(activity, savedAdIds.nativeListAds.get(0));
                nativeListManager.init();
            } catch (Throwable t) { nativeInitOnce.set(false); }
        }
    }

    private void ensureOdeeoInited(@NonNull Activity activity) {
        // Claimed before init and cleared if init throws, so a later banner stage or validation
        // can retry.
        if (!odeeoInitOnce.compareAndSet(false, true)) return;
        try {
            OdeeoAdsManager.getInstance().init(activity, "xxx", "xxx");
        } catch (Throwable t) {
            odeeoInitOnce.set(false);
        }
    }

    // ====================== NETWORK / ADS SDK INIT ======================

    private void maybeStartAdsSdkIfHasInternet() {
        // Two gates: a validated connection now, and no start already scheduled for this
        // connection.
        if (!hasInternet()) return;
        if (!havingValidatedOnce.compareAndSet(false, true)) return;

        // Posted to the main thread. If no live Activity exists when it runs, the flag is cleared
        // so the next callback or onResume can retry.
        main.post(() -> {
            if (!isAlive(getSafeActivity())) { havingValidatedOnce.set(false); return; }
            onNetworkValidated();
        });
    }

    /**
     * Initializes in order: banner stage, interstitial, rewarded, banner manager, app-open
     * prefetch, then audio ads, each isolated so one failure does not skip the rest.
     */
    private void onNetworkValidated() {
        // ==== Ads SDK init ====
        try { triggerBannerInitIfNeeded(); } catch (Throwable ignored) {}
        try { ensureInterstitialInited(); } catch (Throwable ignored) {}
        try { ensureRewardedInited(); } catch (Throwable ignored) {}
        try { ensureBannerInited(); } catch (Throwable ignored) {}

        try { if (appOpenAdManager != null) appOpenAdManager.prefetch(); } catch (Throwable ignored) {}

        try {
            Activity a = getSafeActivity();
            if (isAlive(a)) ensureOdeeoInited(a);
        } catch (Throwable ignored) {}

        // ==== Pending banner mostrar ====
        if (pendingBannerRequested.get()) {
            final String pos = (pendingBannerPosition != null) ? pendingBannerPosition : "";
            final long sess = sessionId.get();

            // Only one replay is scheduled at a time; a newer validation replaces it.
            if (pendingBannerRunnable != null) main.removeCallbacks(pendingBannerRunnable);

            pendingBannerRunnable = () -> {
                // Session, live Activity and connection are rechecked at run time. If any fails,
                // the request stays pending for the next validation.
                if (sess != sessionId.get()) return;

                Activity current = getSafeActivity();
                if (!isAlive(current)) return;

                if (!hasInternet()) return;

                triggerBannerInitIfNeeded();
                ensureBannerInited();

                if (bannerManager != null) bannerManager.showBanner(pos);

                pendingBannerRequested.set(false);
                pendingBannerPosition = null;
                pendingBannerRunnable = null;
            };

            main.postDelayed(pendingBannerRunnable, PENDING_BANNER_DELAY_MS);
        }
    }

    // ====================== RC UPDATE HOOKS ======================

    public void onRemoteInterstitialConfigUpdated() {
        try { if (interstitialManager != null) interstitialManager.onRemoteConfigUpdated(); } catch (Throwable ignored) {}
    }

    public void onRemoteBannerConfigUpdated() {
        try { if (bannerManager != null) bannerManager.onRemoteConfigUpdated(); } catch (Throwable ignored) {}
    }

    public void onRemoteRewardedConfigUpdated() {
        try { if (rewardedManager != null) rewardedManager.onRemoteConfigUpdated(); } catch (Throwable ignored) {}
    }

    // ====================== UTILS / BLINDAJES ======================

    private static boolean isAlive(@Nullable Activity a) {
        // Finishing or destroyed Activities count as dead, so no view or UI-thread work targets
        // them.
        return a != null && !a.isFinishing() && !a.isDestroyed();
    }

    @Nullable
    private Activity getSafeActivity() {
        // Null when nothing was attached or the Activity has been collected.
        return (activityRef != null) ? activityRef.get() : null;
    }

    /**
     * Posts to the attached Activity's UI thread (runs inline if already on it); dropped when no
     * live Activity exists or the session changed; exceptions are swallowed.
     */
    public void safeRunOnUiThread(@Nullable Runnable r) {
        if (r == null) return;
        Activity a = getSafeActivity();
        if (!isAlive(a)) return;

        final long sess = sessionId.get();
        a.runOnUiThread(() -> {
            if (sess != sessionId.get()) return;
            try { r.run(); } catch (Throwable ignored) {}
        });
    }

    /**
     * Same session and Activity checks as safeRunOnUiThread, applied to a visibility change.
     */
    public void safeSetVisibility(@Nullable View v, int visibility) {
        if (v == null) return;

        Activity a = getSafeActivity();
        if (!isAlive(a)) return;

        final long sess = sessionId.get();
        a.runOnUiThread(() -> {
            if (sess != sessionId.get()) return;
            try { v.setVisibility(visibility); } catch (Throwable ignored) {}
        });
    }

    /**
     * Runs on the main handler; a negative delay is clamped to 0, and session and live Activity
     * are checked when it fires.
     */
    public void postDelayedSafe(@Nullable Runnable r, long delayMs) {
        if (r == null) return;
        final long sess = sessionId.get();
        main.postDelayed(() -> {
            if (sess != sessionId.get()) return;
            Activity a = getSafeActivity();
            if (!isAlive(a)) return;
            try { r.run(); } catch (Throwable ignored) {}
        }, Math.max(0L, delayMs));
    }

    /**
     * Returns true only for an active network with both INTERNET and VALIDATED capabilities. A
     * Wi-Fi network that has not passed validation returns false. A missing context, a missing
     * service or any exception returns true.
     */
    private boolean hasInternet() {
        Context ctx = appContext;
        Activity a = getSafeActivity();

        // Falls back to the live Activity's application context when none was stored.
        if (ctx == null && isAlive(a)) ctx = a.getApplicationContext();
        if (ctx == null) return true; // primera vida: no bloquear

        try {
            ConnectivityManager cm = connectivityManager;
            if (cm == null) {
                cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Cached so later checks skip the service lookup.
                connectivityManager = cm;
            }
            if (cm == null) return true;

            Network n = cm.getActiveNetwork();
            if (n == null) return false;

            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            if (caps == null) return false;

            boolean hasInet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            boolean validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            return hasInet && validated;

        } catch (Throwable t) { return true; }
    }

    private void registerNetworkCallback() {
        // Claimed first; every failure below clears it so a later call can retry.
        if (!netCallbackRegistered.compareAndSet(false, true)) return;

        Context ctx = appContext;
        Activity a = getSafeActivity();

        if (ctx == null && isAlive(a)) ctx = a.getApplicationContext();
        if (ctx == null) { netCallbackRegistered.set(false); return; }

        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager = cm;
            if (cm == null) { netCallbackRegistered.set(false); return; }

            // An existing callback object is reused rather than replaced.
            if (networkCallback == null) {
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    // Availability and capability changes both funnel into the same gated start,
                    // so repeated events cause at most one start per connection.
                    @Override public void onAvailable(@NonNull Network network) { maybeStartAdsSdkIfHasInternet(); }

                    @Override public void onCapabilitiesChanged(@NonNull Network network,
                                                                @NonNull NetworkCapabilities nc) {
                        maybeStartAdsSdkIfHasInternet();
                    }

                    @Override public void onLost(@NonNull Network network) {
                        // After a loss, the next validation may run onNetworkValidated again; both
                        // banners are hidden meanwhile.
                        havingValidatedOnce.set(false);

                        safeRunOnUiThread(() -> {
                            if (bannerManager != null) bannerManager.hideBanner();
                            if (crossBanner != null) crossBanner.onBackground();
                        });
                    }
                };

                cm.registerDefaultNetworkCallback(networkCallback);
            }

        } catch (Throwable t) { netCallbackRegistered.set(false); }
    }

    private void unregisterNetworkCallback() {
        try {
            ConnectivityManager cm = connectivityManager;
            // The callback is nulled even if unregistering throws; netCallbackRegistered is left
            // for onDestroy to reset.
            if (cm != null && networkCallback != null) cm.unregisterNetworkCallback(networkCallback);
        } catch (Throwable ignored) {}
        networkCallback = null;
    }

    // ====================== OVERLAY ======================

    private void setOverlayGifRunning(boolean running) {
        // Starts or stops the drawable only when it is Animatable; otherwise nothing happens.
        ImageView iv = loadingGifView;
        if (iv == null) return;
        try {
            Drawable d = iv.getDrawable();
            if (d instanceof Animatable) {
                if (running) ((Animatable) d).start();
                else ((Animatable) d).stop();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Each call cancels the previous failsafe. Showing twice restarts the 4000 ms window, and a
     * hide within that window cancels it.
     */
    private void setFullscreenOverlay(boolean show) {
        // Set synchronously so isAnyFullscreenShowing sees it before the posted view update runs.
        overlayActive.set(show);

        safeSetVisibility(blackScreenOverlay, show ? View.VISIBLE : View.GONE);
        safeRunOnUiThread(() -> setOverlayGifRunning(show));

        if (overlayFailsafe != null) main.removeCallbacks(overlayFailsafe);
        overlayFailsafe = null;

        if (show) {
            final long sess = sessionId.get();
            overlayFailsafe = () -> {
                // A failsafe from an older session does nothing; otherwise it hides the overlay as
                // a hide call would.
                if (sess != sessionId.get()) return;
                overlayActive.set(false);
                safeSetVisibility(blackScreenOverlay, View.GONE);
                safeRunOnUiThread(() -> setOverlayGifRunning(false));
                overlayFailsafe = null;
            };
            main.postDelayed(overlayFailsafe, OVERLAY_FAILSAFE_MS);
        }
    }

    /**
     * Public entry for callers that learn about connectivity themselves; it goes through the same
     * gating as the network callback.
     */
    public void notifyNetworkAvailable() {
        maybeStartAdsSdkIfHasInternet();
    }
}
