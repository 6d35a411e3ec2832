/*
 * Full-screen overlay that loads one native ad through the Google Mobile Ads AdLoader and shows it
 * as an exit prompt with cancel, exit and more buttons. A host binds an Activity, sets Callbacks
 * and calls loadNativeAd. Later it calls showInterstitial, which does nothing until
 * populateNativeAdView has filled the views and set adLoaded. All state changes go through runOnUi
 * onto a main-thread Handler, which also runs a timer that clears adLoaded 59 minutes after a load
 * or show. closeInterstitial hides the overlay, and onDestroy releases the ad, the callbacks and
 * the activity reference.
 */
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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;

import java.lang.ref.WeakReference;

public final class ExitAdNativeDialog extends RelativeLayout {
    private static final String TAG = "ExitAdNativeDialog";
    /**
     * 59 * 60 * 1000 = 3,540,000 ms. Once this time passes without a close or reload, the loaded
     * ad is marked stale and showInterstitial refuses it.
     */
    private static final long AD_INVALIDATE_AFTER_MS = 59L * 60L * 1000L;

    public ExitAdNativeDialog(Context c) { super(c); init(c); }
    public ExitAdNativeDialog(Context c, AttributeSet a) { super(c, a); init(c); }
    public ExitAdNativeDialog(Context c, AttributeSet a, int d) { super(c, a, d); init(c); }

    public interface Callbacks {
        void onLoaded();
        void onFailedToLoad();
        void onNativeOpened();
        void onShown();
        void onClosed();
    }
    private Callbacks callbacks;
    /**
     * Held weakly so this view does not keep a finished Activity alive, and every use checks get()
     * for null.
     */
    private WeakReference<Activity> actRef;

    /**
     * runOnUi sends every state change to this main-looper handler, and the expiry timer is posted
     * to it as well.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private NativeAd nativeAd;
    private AdLoader adLoader;
    /**
     * True only from the end of populateNativeAdView until the next clear or expiry;
     * showInterstitial checks it.
     */
    private boolean adLoaded = false;

    private NativeAdView nativeAdView;
    private TextView adHeadline, adBody, adCta;
    private ImageView adIcon;
    private MediaView mediaView;
    private View mainWrapper;
    private View closeTapLabel;

    private Runnable invalidateRunnable;
    private boolean shown = false;

    public boolean isVisible() { return getVisibility() == VISIBLE; }

    public boolean isNativeLoaded() { return adLoaded; }

    public void bind(Activity activity) { actRef = new WeakReference<>(activity); }

    public void setCallbacks(Callbacks cb) { callbacks = cb; }

    private void init(Context ctx) {
        View root = View.inflate(ctx, R.layout.admob_native_exit_dialog, this);

        mainWrapper = root.findViewById(R.id.main_view_wrapper);
        // Consuming every touch on the wrapper stops taps from reaching the views behind it.
        mainWrapper.setOnTouchListener((v, e) -> true);

        nativeAdView = root.findViewById(R.id.native_unified_ad_wrap);
        adHeadline = root.findViewById(R.id.ad_headline);
        adBody = root.findViewById(R.id.ad_body);
        adCta = root.findViewById(R.id.ad_call_to_action);
        adIcon = root.findViewById(R.id.ad_icon);
        mediaView = root.findViewById(R.id.media_view);
        closeTapLabel = root.findViewById(R.id.tap_to_continue_label);

        // Selected state is what lets a TextView scroll as a marquee when its layout asks for
        // marquee ellipsizing.
        adHeadline.setSelected(true);
        adBody.setSelected(true);
        adCta.setSelected(true);

        Button cancel = root.findViewById(R.id.cancel_btn);
        Button exit = root.findViewById(R.id.exit_btn);
        Button more = root.findViewById(R.id.more_btn);

        cancel.setOnClickListener(v -> closeInterstitial());
        // Exit closes the overlay, sets the shared resume flag, finishes the Activity and ends the
        // process. With no bound Activity it only closes.
        exit.setOnClickListener(v -> {
            Activity activity = actRef != null ? actRef.get() : null;
            if (activity != null) {
                closeInterstitial();
                Constants.onResumeFlag = true;
                activity.finish();
                System.exit(0);
            } else {
                closeInterstitial();
            }
        });
        // Opens a store page with ACTION_VIEW and ignores the exception if no app handles the
        // intent. The overlay closes in every case.
        more.setOnClickListener(v -> {
            Activity activity = actRef != null ? actRef.get() : null;
            if (activity != null) {
                try {
                    activity.startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")
                    ));
                } catch (ActivityNotFoundException ignored) {
                }
            }
            closeInterstitial();
        });

        closeTapLabel.setOnClickListener(v -> closeInterstitial());

        // Starts hidden; only showInterstitial makes it visible.
        setVisibility(GONE);
    }

    /**
     * Any previous ad is destroyed and adLoaded is reset before the new request, so a second call
     * throws away the current ad. loadAd is asynchronous, so this returns before the ad arrives.
     * Success is reported later through populateNativeAdView and onLoaded, and failure through
     * onFailedToLoad.
     */
    public void loadNativeAd(Activity activity, String adUnitId) {
        bind(activity);
        runOnUi(() -> {
            clearAdInternal(true);
            adLoaded = false;

            AdLoader.Builder builder = new AdLoader.Builder(activity, adUnitId);
            adLoader = builder
                    .forNativeAd(nativeAd -> {
                        WeakReference<Activity> ref = actRef;
                        Activity safeActivity = (ref != null) ? ref.get() : null;
                        // After onDestroy, actRef is null, so an ad that arrives late ends up here
                        // and is destroyed instead of shown.
                        if (safeActivity == null || safeActivity.isFinishing()) {
                            try {
                                nativeAd.destroy();
                            } catch (Throwable ignored) {}
                            return;
                        }

                        // The identity check keeps the instance being stored from being destroyed.
                        if (this.nativeAd != null && this.nativeAd != nativeAd) {
                            try {
                                this.nativeAd.destroy();
                            } catch (Throwable ignored) {}
                        }
                        this.nativeAd = nativeAd;
                        try {
                            nativeAd.setOnPaidEventListener(adValue -> {
                                try {
                                    // Revenue arrives in micros; for example, 12,500 micros
                                    // becomes 0.0125 in the ad's currency.
                                    double value = adValue.getValueMicros() / 1_000_000.0d;
                                    Singular.adRevenue(new SingularAdData(
                                            "AdMob",
                                            adValue.getCurrencyCode(),
                                            value
                                    ));
                                } catch (Throwable ignored) {
                                }
                            });
                        } catch (Throwable ignored) {
                        }
                        populateNativeAdView();
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(@androidx.annotation.NonNull LoadAdError error) {
                            Log.w(TAG, "Native load failed: " + error);
                            if (callbacks != null) callbacks.onFailedToLoad();
                        }

                        @Override
                        public void onAdOpened() {
                            if (callbacks != null) callbacks.onNativeOpened();
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .setVideoOptions(new VideoOptions.Builder()
                                    .setStartMuted(true)
                                    .build())
                            .build())
                    .build();

            AdRequest req = new AdRequest.Builder().build();
            adLoader.loadAd(req);

            // Cancels any expiry left from the previous ad; the timer for the new ad starts in
            // populateNativeAdView.
            stopInvalidationTimer();
        });
    }

    public void showInterstitial() {
        runOnUi(() -> {
            // Nothing is shown before population or after the 59-minute expiry.
            if (!adLoaded) {
                Log.d(TAG, "showInterstitial: not loaded");
                return;
            }
            closeTapLabel.setVisibility(VISIBLE);
            if (callbacks != null) callbacks.onShown();
            setVisibility(VISIBLE);
            shown = true;
            // Restarting the timer here gives the shown ad a full 59 minutes from the moment it is
            // displayed.
            startInvalidationTimer();
        });
    }

    public void closeInterstitial() {
        runOnUi(() -> {
            // Because the timer is cancelled, a closed ad keeps adLoaded true until the next load
            // or onDestroy.
            stopInvalidationTimer();
            closeTapLabel.setVisibility(GONE);
            if (callbacks != null) callbacks.onClosed();
            setVisibility(GONE);
            shown = false;
        });
    }

    public void onDestroy() {
        runOnUi(() -> {
            stopInvalidationTimer();
            clearAdInternal(true);
            // With callbacks and actRef dropped, late SDK callbacks report nothing, and any ad
            // that still arrives is destroyed.
            callbacks = null;
            actRef = null;
        });
    }

    private void populateNativeAdView() {
        // If the ad is delivered off the main thread, this method re-posts itself to the main
        // looper before touching any views.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUi(this::populateNativeAdView);
            return;
        }
        if (nativeAd == null || nativeAdView == null) return;

        nativeAdView.setMediaView(mediaView);
        nativeAdView.setHeadlineView(adHeadline);
        nativeAdView.setBodyView(adBody);
        nativeAdView.setCallToActionView(adCta);
        nativeAdView.setIconView(adIcon);

        adHeadline.setText(nativeAd.getHeadline());
        adBody.setText(nativeAd.getBody());
        adCta.setText(nativeAd.getCallToAction());

        NativeAd.Image icon = nativeAd.getIcon();
        if (icon != null && icon.getDrawable() != null) {
            adIcon.setImageDrawable(icon.getDrawable());
            adIcon.setVisibility(VISIBLE);
        } else {
            adIcon.setVisibility(GONE);
        }

        NativeAdView baseAdView = nativeAdView;
        // The ad is attached only after the asset views are registered and filled, and adLoaded is
        // set only after that.
        baseAdView.setNativeAd(nativeAd);
        adLoaded = true;

        if (callbacks != null) callbacks.onLoaded();
        startInvalidationTimer();
    }

    /**
     * Detaches the ad from the view before destroying it, then resets the flags and hides the
     * overlay without calling onClosed.
     */
    private void clearAdInternal(boolean destroy) {
        try {
            if (nativeAdView != null) nativeAdView.setNativeAd(null);
        } catch (Throwable ignored) {}

        if (destroy && nativeAd != null) {
            try { nativeAd.destroy(); } catch (Throwable ignored) {}
        }
        nativeAd = null;
        adLoaded = false;
        shown = false;
        setVisibility(GONE);
    }

    /**
     * Cancels the previous runnable first, so at most one expiry is ever pending. When it fires it
     * only clears adLoaded and leaves the overlay's visibility as it is.
     */
    private void startInvalidationTimer() {
        stopInvalidationTimer();
        invalidateRunnable = () -> {
            adLoaded = false;
            Log.d(TAG, "Ad invalidated due to age");
        };
        main.postDelayed(invalidateRunnable, AD_INVALIDATE_AFTER_MS);
    }
    private void stopInvalidationTimer() {
        if (invalidateRunnable != null) {
            main.removeCallbacks(invalidateRunnable);
            invalidateRunnable = null;
        }
    }

    private void runOnUi(Runnable r) {
        // On the main thread the work runs at once, before the caller returns; from any other
        // thread it runs later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else main.post(r);
    }
}
