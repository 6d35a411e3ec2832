package ads.exitdialog;

import ads.utils.Constants;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardavan.gunsweaponsimulator.R;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.VideoOptions;
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;

import java.lang.ref.WeakReference;
import java.util.Collections;

/**
 * AdMobNativeExitDialog
 * ---------------------
 * A wrapper that loads an AdMob Native ad and renders it
 * inside a full-screen exit overlay.
 *
 * Caching & Expiration policy
 * - We keep at most one `NativeAd` in memory.
 * - The cached ad is invalidated 3540s after it is populated or shown.
 *
 * Lifecycle & Threading
 * - Bind with `bind(Activity)`; we store a `WeakReference` to avoid leaks.
 * - Loading, showing and closing are wrapped by `runOnUi(...)`.
 *
 * UI
 * - `MediaView` for video/image, headline/body/cta/icon mapped to corresponding views.
 * - Three buttons: “Cancel” (dismiss), “Exit” (finishes the host Activity) and “More” (opens the store page).
 *
 * Analytics (Singular)
 * - On paid event, we emit `SingularAdData` with network + currency + value.
 *
 * Edge cases
 * - If loading fails, we callback `onInterstitialFailedToLoad()`.
 * - If you call `showInterstitial()` before a load completes, we do nothing (log only).
 * - If Activity is null when “Exit” is tapped, we still close dialog to avoid dead end.
 * - After `invalidateAfterMs`, the cached ad is considered stale and ignored.
 */
public class AdMobNativeExitDialog extends RelativeLayout {

    // ---------------------------------------------------------------------------------------------
    // Constants & fields
    // ---------------------------------------------------------------------------------------------

    private static final String TAG = "AdMobNativeExitDialog";

    private WeakReference<Activity> activityRef;
    /**
     * At most one ad is held. A new load or onDestroy destroys the previous one first.
     */
    private NativeAd               nativeAd;

    // Root / layout containers
    private View  mainWrapper;
    private NativeAdView nativeAdView;

    // Native ad assets
    private TextView  adHeadline;
    private TextView  adBody;
    private TextView  adCta;
    private ImageView adIcon;
    private MediaView mediaView; // Video/Image renderer

    // “Tap to continue” hint that closes the overlay
    private View closeTapLabel;

    // Callbacks to host/app
    private AdMobNativeFullScreenInterface callbacks;

    // State
    private boolean adLoaded = false;
    private boolean shown    = false;

    // Main-thread carrier for invalidation timer and UI tasks
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ---------------------------------------------------------------------------------------------
    // Ad cache / invalidation
    // ---------------------------------------------------------------------------------------------

    private Runnable invalidateRunnable; // Runnable that flips adLoaded=false after the grace period
    /**
     * 3,540,000 ms is 59 × 60 × 1000, which is 59 minutes. The timer restarts on populate and
     * again on show, so the window runs from the later of the two.
     */
    private long     invalidateAfterMs = 3_540_000L; // 59 minutes

    // ---------------------------------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------------------------------

    public AdMobNativeExitDialog(Context context) {
        super(context);
        init(context);
    }

    public AdMobNativeExitDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdMobNativeExitDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /** Bind current Activity to this overlay. */
    public void bind(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /** Attach host callbacks to receive lifecycle signals for this overlay. */
    public void setAdMobNativeFullScreenInterface(AdMobNativeFullScreenInterface callbacks) {
        this.callbacks = callbacks;
    }

    // ---------------------------------------------------------------------------------------------
    // Ad loading
    // ---------------------------------------------------------------------------------------------

    /**
     * Loads a Native ad and prepares the view. The work runs on the main thread.
     * If this succeeds, the ad remains cached until swapped or invalidated.
     */
    public void loadNativeAd(Activity activity, String adUnitId) {
        // The reference is replaced on every load, so the Activity passed here is the one Exit
        // finishes and the one checked when the ad arrives.
        bind(activity); // keep a weak ref while we work

        // All UI + ad SDK touches must be on main thread
        runOnUi(() -> {
            // Drop any previous cached ad before starting a new load
            clearAdInternal(true);
            // This flag is already cleared by clearAdInternal. It becomes true only in
            // populateNativeAdView.
            adLoaded = false;

            // Build request with video settings (start muted)
            NativeAdRequest req;
            try {
                // If the request cannot be built, failure is reported synchronously on the UI
                // thread and no load starts.
                req = new NativeAdRequest.Builder(
                        adUnitId,
                        Collections.singletonList(NativeAd.NativeAdType.NATIVE)
                )
						.setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build())
						.build();
            } catch (Throwable t) {
                Log.w(TAG, "Failed to build NativeAdRequest: " + t);
                if (callbacks != null) callbacks.onInterstitialFailedToLoad();
                return;
            }

            NativeAdLoader.load(req, new NativeAdLoaderCallback() {
                @Override
                public void onNativeAdLoaded(NativeAd ad) {
                    // SDK callback may be off main thread → hop to UI
                    mainHandler.post(() -> {
                        // If the host is gone, finishing, or cleared by onDestroy when the ad
                        // arrives, the ad is destroyed and neither the loaded nor the failed
                        // callback runs.
                        final Activity act = (activityRef != null) ? activityRef.get() : null;
                        if (act == null || act.isFinishing()) {
                            // Host no longer valid → release ad immediately
                            try { ad.destroy(); } catch (Throwable ignored) {}
                            return;
                        }

                        // Cache the loaded ad, releasing any earlier one still held
                        if (nativeAd != null && nativeAd != ad) {
                            try { nativeAd.destroy(); } catch (Throwable ignored) {}
                        }
                        nativeAd = ad;

                        // Revenue tracking with Singular
                        try {
                            // An error while attaching the revenue callback is only logged. The ad
                            // is still rendered and marked loaded.
                            nativeAd.setAdEventCallback(new NativeAdEventCallback() {
                                @Override public void onAdPaid(AdValue adValue) {
                                    try {
                                        // The value arrives in micros: 2,500,000 micros is
                                        // reported as 2.5 in the given currency.
                                        SingularAdData adData =
                                                new SingularAdData("AdMob", adValue.getCurrencyCode(),
                                                        adValue.getValueMicros() / 1_000_000d);
                                        Singular.adRevenue(adData);
                                        Log.d(TAG, "adRevenue NativeExit: " + adData);
                                    } catch (Throwable t) {
                                        Log.w(TAG, "adRevenue error: " + t);
                                    }
                                }

                                @Override public void onAdClicked() { }
                                @Override public void onAdDismissedFullScreenContent() { }
                                @Override public void onAdImpression() { }
                                @Override public void onAdShowedFullScreenContent() { }
                            });
                        } catch (Throwable t) {
                            Log.w(TAG, "setAdEventCallback error: " + t);
                        }

                        // Render UI
                        populateNativeAdView();
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    // Propagate failure to UI on main thread
                    mainHandler.post(() -> {
                        Log.w(TAG, "Native load failed: " + adError);
                        if (callbacks != null) callbacks.onInterstitialFailedToLoad();
                    });
                }
            });

            // Cancel any pending invalidation while the new ad loads
            stopInvalidationTimer();
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Visibility / interactions
    // ---------------------------------------------------------------------------------------------

    /** Show the overlay if an ad is loaded. */
    public void showInterstitial() {
        runOnUi(() -> {
            // Once the age timer fires, adLoaded is false, so a stale ad is never shown even
            // though the view still holds it.
            if (!adLoaded) {
                Log.d(TAG, "showInterstitial: not loaded");
                return;
            }
            closeTapLabel.setVisibility(VISIBLE);
            // The host is notified before the overlay becomes visible, so isVisible() is still
            // false inside the callback.
            if (callbacks != null) callbacks.onInterstitalShown();
            setVisibility(VISIBLE);
            shown = true;
            startInvalidationTimer();
        });
    }

    /** Hide the overlay (keeps host Activity alive). */
    public void closeInterstitial() {
        runOnUi(() -> {
            // Closing keeps the age timer running while an ad is loaded, and adLoaded keeps its
            // value until the next load, populate, destroy or expiry.
            if (!adLoaded) stopInvalidationTimer();
            closeTapLabel.setVisibility(GONE);
            // onInterstitialClosed fires on every close call, even when the overlay was already
            // hidden.
            if (callbacks != null) callbacks.onInterstitialClosed();
            setVisibility(GONE);
            shown = false;
        });
    }

    /**
     * Reports only this view's own visibility flag, not whether its parents are visible.
     */
    public boolean isVisible()        { return getVisibility() == VISIBLE; }
    public boolean isNativeAdLoaded() { return adLoaded; }

    // ---------------------------------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------------------------------

    /** Call from host (e.g., Activity.onDestroy) to release resources. */
    public void onDestroy() {
        // When called off the UI thread this is posted, so release may happen after onDestroy
        // returns.
        runOnUi(() -> {
            stopInvalidationTimer();
            clearAdInternal(true);
            callbacks   = null;
            // With activityRef null, a load result that arrives later destroys its ad instead of
            // caching it.
            activityRef = null;
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Internal helpers
    // ---------------------------------------------------------------------------------------------

    private void init(Context ctx) {
        // Inflated with this view as parent, so the layout's views become children of this
        // RelativeLayout.
        View root = View.inflate(ctx, R.layout.admob_native_exit_dialog, this);

        mainWrapper   = root.findViewById(R.id.main_view_wrapper);
        // Consume all touches so taps don’t leak to underlying UI.
        mainWrapper.setOnTouchListener((v, e) -> true);

        // Native ad container and asset views
        nativeAdView  = root.findViewById(R.id.native_unified_ad_wrap);
        adHeadline    = root.findViewById(R.id.ad_headline);
        adBody        = root.findViewById(R.id.ad_body);
        adCta         = root.findViewById(R.id.ad_call_to_action);
        adIcon        = root.findViewById(R.id.ad_icon);
        mediaView     = root.findViewById(R.id.media_view);
        closeTapLabel = root.findViewById(R.id.tap_to_continue_label);

        // Marquee-style scrolling for long copy (requires setSelected(true))
        adHeadline.setSelected(true);
        adBody.setSelected(true);
        adCta.setSelected(true);

        // Buttons: Cancel / Exit / More
        Button cancel = root.findViewById(R.id.cancel_btn);
        Button exit   = root.findViewById(R.id.exit_btn);
        Button more   = root.findViewById(R.id.more_btn);

        // Cancel → hide dialog, return focus to app UI
        cancel.setOnClickListener(v -> closeInterstitial());

        // Exit → finish host Activity (if available) and terminate the process
        exit.setOnClickListener(v -> {
            final Activity act = (activityRef != null) ? activityRef.get() : null;
            if (act != null) {
                // The click is already on the UI thread, so closeInterstitial runs inline and
                // onInterstitialClosed fires before the process exits.
                closeInterstitial();
                Constants.onResumeFlag = true;
                act.finish();                  // close the host activity
                // This ends the process during the click, so nothing queued on the main thread
                // runs afterwards, including the Activity's own destroy callbacks.
                System.exit(0);                // hard exit
            } else {
                closeInterstitial();
            }
        });

        // More → open the developer page on the Play Store
        more.setOnClickListener(v -> {
            final Activity act = (activityRef != null) ? activityRef.get() : null;
            if (act != null) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"));
                    act.startActivity(intent);
                }
                catch (ActivityNotFoundException anfe) {
				}
            }
            // The overlay closes whether or not a store handler was found.
            closeInterstitial();
        });

        // “Tap to continue” hint just taps through to close
        closeTapLabel.setOnClickListener(v -> closeInterstitial());

        // Default: hidden until shown
        setVisibility(GONE);
    }

    /**
     * Maps loaded NativeAd assets to the inflated `NativeAdView` so the ad SDK can render.
     * Must run on main thread.
     */
    private void populateNativeAdView() {
        // Safety: ensure execution on main thread (NativeAdView children are UI)
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-posts itself when called off the main thread, because everything below touches
            // views.
            runOnUi(this::populateNativeAdView);
            return;
        }
        // If the ad was cleared before this ran, nothing is bound and adLoaded stays false.
        if (nativeAd == null || nativeAdView == null) return;

        // Wire asset views
        nativeAdView.setHeadlineView(adHeadline);
        nativeAdView.setBodyView(adBody);
        nativeAdView.setCallToActionView(adCta);
        nativeAdView.setIconView(adIcon);

        // Set asset data
        adHeadline.setText(nativeAd.getHeadline());
        adBody.setText(nativeAd.getBody());
        adCta.setText(nativeAd.getCallToAction());

        // Icon (optional) — hide if missing
        if (nativeAd.getIcon() != null && nativeAd.getIcon().getDrawable() != null) {
            // The icon is optional. It is hidden when absent so a previous ad's icon is not shown.
            adIcon.setImageDrawable(nativeAd.getIcon().getDrawable());
            adIcon.setVisibility(VISIBLE);
        } else {
            adIcon.setVisibility(GONE);
        }

        // Register the native ad with the view — enables impression/click tracking
        nativeAdView.registerNativeAd(nativeAd, mediaView);

        // Mark loaded and notify host
        adLoaded = true;
        // The loaded callback fires only after all assets are bound and registered, so the host
        // sees a complete view.
        if (callbacks != null) callbacks.onInterstitialLoaded();

        // Reset (or start) invalidation timer with a new grace window
        startInvalidationTimer();
    }

    /**
     * Clears the cached ad, optionally destroying the underlying `NativeAd`.
     * Always resets “loaded”/“shown” flags and hides the overlay.
     */
    private void clearAdInternal(boolean destroy) {
        // With destroy false the NativeAd is only dropped, not destroyed. Every call in this class
        // passes true.
        if (destroy && nativeAd != null) {
            try { nativeAd.destroy(); } catch (Throwable ignored) {}
        }
        nativeAd  = null;
        adLoaded  = false;
        shown     = false;
        // The overlay is hidden directly without callbacks, so onInterstitialClosed does not fire
        // when a new load clears a visible ad.
        setVisibility(GONE);
    }

    /**
     * Starts a one-shot timer to invalidate the cached ad after a fixed delay.
     * Uses mainHandler (UI thread) to flip the flag.
     */
    private void startInvalidationTimer() {
        // Only one age timer can be pending, and restarting replaces the old deadline.
        stopInvalidationTimer(); // ensure single pending task
        invalidateRunnable = () -> {
            // The native ad is not destroyed here; only the flag is cleared.
            adLoaded = false;
            Log.d(TAG, "Ad invalidated due to age");
        };
        mainHandler.postDelayed(invalidateRunnable, invalidateAfterMs);
    }

    private void stopInvalidationTimer() {
        if (invalidateRunnable != null) {
            mainHandler.removeCallbacks(invalidateRunnable);
            invalidateRunnable = null;
        }
    }

    /** Runs the given task on the main looper, avoiding redundant posts if already on UI. */
    private void runOnUi(Runnable r) {
        // On the main thread the task runs inline, so its effects are visible before return.
        // Elsewhere it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Callback contract
    // ---------------------------------------------------------------------------------------------

    /** Host callbacks to observe overlay lifecycle. All methods are called on the main thread. */
    public interface AdMobNativeFullScreenInterface {
        /** Native creative displayed on screen. */
        void onInterstitalShown();
        /** Overlay hidden. */
        void onInterstitialClosed();
        /** Ad was loaded and populated into the view. */
        void onInterstitialLoaded();
        /** Load failed; host can retry later or fallback to other formats. */
        void onInterstitialFailedToLoad();
        /** Not invoked by this class. */
        void onNativeOpened();
    }
}
