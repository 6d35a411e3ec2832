/*
 * Loads and shows a single app-open ad. prefetch requests one ad at a time, guarded by a
 * two-second throttle and a loading flag, and stores the result on the main thread with its load
 * time. showIfAvailable passes a series of gates in order: activity alive, show throttle,
 * recent-show cooldown, another fullscreen active, recent fullscreen close, ad fresh, not already
 * showing. Only then does it attach event callbacks and show. Every end of a show (dismissed,
 * failed, or an exception) clears the ad, records a fullscreen close and calls prefetch again.
 * Paid events are converted from micros and reported to Singular.
 */
package ads.appopen;

import ads.utils.ActivityChecks;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAd;
import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class AppOpenAdManager {

    private static final String TAG = "AppOpen";

    /**
     * A prefetch attempt within 2 s of the last accepted attempt returns at once, before any other
     * check.
     */
    private static final long LOAD_THROTTLE_MS = 2_000L;
    private static final long SHOW_THROTTLE_MS = 2_000L;
    /**
     * Measured from lastAnyFullscreenClosedAtMs. A close at t=10 000 ms blocks shows until t=13
     * 000 ms.
     */
    private static final long POST_ANY_FULLSCREEN_COOLDOWN_MS = 3_000L;

    /**
     * An ad loaded at t=0 can be shown up to t=239 999 ms. From 240 000 ms isAdAvailable is false,
     * and showIfAvailable calls prefetch instead of showing.
     */
    private static final long AD_EXPIRY_MS = 240_000L;

    /**
     * Window used by wasJustShown. It counts from both the shown and the dismissed callbacks.
     */
    private static final long START_CHAIN_COOLDOWN_MS = 6_000L;

    private final Application app;
    private final String adUnitId;

    /**
     * Written by the posted load result, by failure and dismiss callbacks, and by destroy.
     * Volatile so each thread reads the latest value.
     */
    private volatile AppOpenAd appOpenAd;
    private volatile long loadTimeMs = 0L;

    private final AtomicBoolean showing = new AtomicBoolean(false);
    private final AtomicBoolean loading = new AtomicBoolean(false);

    private final AtomicLong lastLoadAttemptAtMs = new AtomicLong(0L);
    private final AtomicLong lastShowAttemptAtMs = new AtomicLong(0L);

    /**
     * Optional. While null, showIfAvailable skips the other-fullscreen check.
     */
    private volatile FullscreenBlocker fullscreenBlocker;
    /**
     * Starts at 0, so with current epoch time the post-fullscreen cooldown passes until the first
     * close is recorded.
     */
    private volatile long lastAnyFullscreenClosedAtMs = 0L;
    private volatile long lastShownAtMs = 0L;

    public interface FullscreenBlocker {
        boolean isAnyFullscreenShowing();
    }

    public AppOpenAdManager(@NonNull Application app, @NonNull String adUnitId) {
        this.app = app;
        this.adUnitId = adUnitId;
    }

    public void setFullscreenBlocker(@Nullable FullscreenBlocker blocker) {
        this.fullscreenBlocker = blocker;
    }

    /**
     * Called here whenever this manager's own ad ends, and open to callers for other fullscreen
     * content.
     */
    public void notifyFullscreenClosed() {
        lastAnyFullscreenClosedAtMs = System.currentTimeMillis();
    }

    /**
     * Returns false until a first show, because lastShownAtMs starts at 0.
     */
    public boolean wasJustShown() {
        return (System.currentTimeMillis() - lastShownAtMs) < START_CHAIN_COOLDOWN_MS;
    }

    public boolean isShowing() { return showing.get(); }

    /**
     * The throttle stamp is claimed before the availability and loading checks. So even an attempt
     * that ends up doing nothing uses up the 2 s window. compareAndSet lets only one of several
     * racing callers past.
     */
    public void prefetch() {
        if (adUnitId == null || adUnitId.isEmpty()) return;

        final long now = System.currentTimeMillis();
        final long lastLoad = lastLoadAttemptAtMs.get();
        if ((now - lastLoad) < LOAD_THROTTLE_MS) return;
        if (!lastLoadAttemptAtMs.compareAndSet(lastLoad, now)) return;
        if (isAdAvailable()) return;
        // Stays true until the posted success runnable runs or a failure resets it. This keeps at
        // most one load in flight.
        if (!loading.compareAndSet(false, true)) return;

        try {
            AdRequest req = new AdRequest.Builder(adUnitId).build();

            AppOpenAd.load(req, new AdLoadCallback<AppOpenAd>() {
                @Override
                public void onAdLoaded(@NonNull AppOpenAd ad) {
                    // The ad, its load time and the loading flag are set together on the main
                    // looper. isAdAvailable therefore sees a non-null ad only once loadTimeMs is
                    // set.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        appOpenAd = ad;
                        loadTimeMs = System.currentTimeMillis();
                        loading.set(false);

                        try {
                            // Gives the loaded ad a revenue-only callback. showIfAvailable
                            // replaces it with a full callback before showing.
                            ad.setAdEventCallback(new AppOpenAdEventCallback() {
                                @Override public void onAdImpression() { }
                                @Override public void onAdClicked() { }
                                @Override public void onAdDismissedFullScreenContent() { }
                                @Override public void onAdShowedFullScreenContent() { }

                                @Override
                                public void onAdPaid(@NonNull AdValue adValue) {
                                    try {
                                        // Example: 1 250 000 micros gives 1.25 in the ad's
                                        // currency.
                                        double valueDouble = adValue.getValueMicros() / 1_000_000d;
                                        String currencyCode = adValue.getCurrencyCode();
                                        reportRevenue("AdMob", currencyCode, valueDouble);
                                    } catch (Throwable t) {
                                        Log.w(TAG, "PaidEvent error: " + t);
                                    }
                                }
                            });
                        } catch (Throwable t) {
                            Log.w(TAG, "setAdEventCallback error: " + t);
                        }

                        Log.d(TAG, "Loaded");
                    });
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError error) {
                    // Runs on the SDK's callback thread rather than being posted. It clears any ad
                    // state so the next prefetch can start a new load.
                    loading.set(false);
                    appOpenAd = null;
                    loadTimeMs = 0L;
                    Log.w(TAG, "Load failed: " + error);
                }
            });
        } catch (Throwable t) {
            loading.set(false);
            appOpenAd = null;
            loadTimeMs = 0L;
            Log.w(TAG, "Load threw: " + t);
        }
    }

    /**
     * Each early return leaves the loaded ad in place. Only the availability gate starts a
     * prefetch, and that prefetch is still subject to its own throttle.
     */
    public void showIfAvailable(@Nullable Activity activity) {
        if (!ActivityChecks.isAlive(activity)) return;

        final long now = System.currentTimeMillis();
        final long last = lastShowAttemptAtMs.get();
        if ((now - last) < SHOW_THROTTLE_MS) return;
        // As in prefetch, the stamp is taken before the remaining gates, so a call blocked by a
        // cooldown still delays the next attempt by 2 s.
        if (!lastShowAttemptAtMs.compareAndSet(last, now)) return;

        if (wasJustShown()) {
            Log.d(TAG, "Skip: chain cooldown");
            return;
        }

        final FullscreenBlocker blocker = fullscreenBlocker;
        if (blocker != null && blocker.isAnyFullscreenShowing()) {
            Log.d(TAG, "Skip: other fullscreen active");
            return;
        }
        if ((now - lastAnyFullscreenClosedAtMs) < POST_ANY_FULLSCREEN_COOLDOWN_MS) {
            Log.d(TAG, "Skip: post-fullscreen cooldown");
            return;
        }

        if (!isAdAvailable()) {
            prefetch();
            return;
        }
        // Claims the showing flag. Every path below either reaches show or resets the flag and
        // prefetches.
        if (!showing.compareAndSet(false, true)) {
            Log.d(TAG, "Already showing");
            return;
        }

        // Read once into a local so the steps below all use the same ad even if the field is
        // cleared meanwhile.
        final AppOpenAd toShow = appOpenAd;
        if (toShow == null) {
            showing.set(false);
            prefetch();
            return;
        }

        try {
            toShow.setAdEventCallback(new AppOpenAdEventCallback() {
                @Override public void onAdImpression() { }
                @Override public void onAdClicked() { }

                @Override
                public void onAdShowedFullScreenContent() {
                    lastShownAtMs = System.currentTimeMillis();
                    Log.d(TAG, "Shown");
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Stamping again on dismiss makes the 6 s chain cooldown count from the close,
                    // not from when the ad appeared.
                    lastShownAtMs = System.currentTimeMillis();
                    appOpenAd = null;
                    loadTimeMs = 0L;
                    showing.set(false);
                    notifyFullscreenClosed();
                    prefetch();
                    Log.d(TAG, "Dismissed");
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull FullScreenContentError fullScreenContentError) {
                    // A failed show does not touch lastShownAtMs, so the chain cooldown does not
                    // apply. The 3 s post-fullscreen cooldown still does.
                    appOpenAd = null;
                    loadTimeMs = 0L;
                    showing.set(false);
                    notifyFullscreenClosed();
                    prefetch();
                    Log.w(TAG, "Show failed: " + fullScreenContentError);
                }

                @Override
                public void onAdPaid(@NonNull AdValue adValue) {
                    try {
                        double valueDouble = adValue.getValueMicros() / 1_000_000d;
                        String currencyCode = adValue.getCurrencyCode();
                        reportRevenue("AdMob", currencyCode, valueDouble);
                    } catch (Throwable t) {
                        Log.w(TAG, "PaidEvent error: " + t);
                    }
                }
            });
        } catch (Throwable t) {
            appOpenAd = null;
            loadTimeMs = 0L;
            showing.set(false);
            notifyFullscreenClosed();
            prefetch();
            Log.w(TAG, "Callback set threw: " + t);
            return;
        }

        try {
            // The flag set above stays true until the dismissed or failed callback runs, unless
            // show itself throws.
            toShow.show(activity);
        } catch (Throwable t) {
            appOpenAd = null;
            loadTimeMs = 0L;
            showing.set(false);
            notifyFullscreenClosed();
            prefetch();
            Log.w(TAG, "Show threw: " + t);
        }
    }

    private void reportRevenue(@NonNull String adNetwork, @Nullable String currencyCode, double valueDouble) {
        try {
            // A null or empty currency code is reported as USD.
            String cur = (currencyCode == null || currencyCode.isEmpty()) ? "USD" : currencyCode;

            Singular.adRevenue(new SingularAdData(adNetwork, cur, valueDouble));

            Log.d("reportRevenue",
                    "AppOpenRevenue -> net=" + adNetwork + ", cur=" + cur + ", rev=" + valueDouble);
        } catch (Throwable t) {
            Log.w("reportRevenue", "AppOpen revenue report error: " + t);
        }
    }

    /**
     * Freshness is measured from loadTimeMs, which is set in the same main-thread step as
     * appOpenAd.
     */
    private boolean isAdAvailable() {
        if (appOpenAd == null) return false;
        long now = System.currentTimeMillis();
        return (now - loadTimeMs) < AD_EXPIRY_MS;
    }

    /**
     * Clears the ad, the loading and showing flags, and both throttle stamps, so the next prefetch
     * or show is not delayed. The blocker, lastShownAtMs and lastAnyFullscreenClosedAtMs are left
     * as they are.
     */
    public void destroy() {
        appOpenAd = null;
        loadTimeMs = 0L;
        showing.set(false);
        loading.set(false);
        lastLoadAttemptAtMs.set(0L);
        lastShowAttemptAtMs.set(0L);
    }
}
