/*
 * Preloads AdMob native ads under integer indices and shows each one, once, in a fullscreen dialog
 * built from a layout. Loads start through loadAdByIndex or loadAds, go through internalLoad, and
 * land in loadedAds. The inflight set stops a second request for the same index and lets late SDK
 * callbacks be dropped after destroyAllAds. Showing takes the ad out of loadedAds, and dismissing
 * the dialog destroys it. The listener is told about each step: loaded, failed, displayed and
 * closed.
 */
package ads.interstitial;

import ads.utils.ActivityChecks;
import ads.utils.FullscreenAdDialog;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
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

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;

/**
 * InterstitialAdNativeLoader
 *
 * Purpose
 *  - Owns the lifecycle of AdMob Native ads used as interstitials:
 *      * preload by index/unit id
 *      * show in a full-screen dialog
 *      * destroy safely
 *  - Emits lightweight callbacks (loaded / failed / displayed / closed) so
 *    higher-level controllers can gate UI/state without navigating AdMob details.
 *
 * Design tenets
 *  - Explicit indices: caller controls where ads fit in a parent waterfall.
 *  - Defensive UX: guards OOMs and activity death.
 */
final class InterstitialAdNativeLoader {
    private static final String TAG = "IntNativeLoader";

    // Hook for revenue analytics.
    interface RevenueReporter {
        /**
         * The value is in currency units, already divided down from the micros that AdMob reports.
         */
        void report(String networkName, String currencyCode, double value);
    }

    // ---------------------------------------------------------------------------------------------
    // Core state
    // ---------------------------------------------------------------------------------------------
    private final Activity activity;
    /**
     * May be null, in which case paid events are computed but not reported.
     */
    private final RevenueReporter revenueReporter;

    // unit ↔ index maps
    private final Map<String, Integer> unitToIndex = new HashMap<>();
    /**
     * Both maps are only ever overwritten, never pruned, so remapping one side leaves the earlier
     * entry on the other side in place.
     */
    private final Map<Integer, String> indexToUnit = new HashMap<>();

    // loaded & in-flight
    private final Map<Integer, NativeAd> loadedAds = new HashMap<>();
    /**
     * Indices whose request has started but whose success or failure callback has not run yet.
     */
    private final Set<Integer> inflight = new HashSet<>();

    // queue for bulk preloading (caller can loadAds(list) and let us drain)
    private final Queue<Integer> pendingLoads = new ArrayDeque<>();

    // callbacks
    interface AdDisplayListener {
        void onAdDisplayed(String unitId);
        void onAdClosed(String unitId);
        void onAdLoaded(String unitId, int index);
        /**
         * Also fires when building the loader throws, synchronously inside the load call.
         */
        void onAdFailedToLoad(String unitId, int index);
    }
    private AdDisplayListener listener;

    /**
     * Nothing loads here; loads start only when one of the load methods is called, and they are
     * bound to this activity's context.
     */
    InterstitialAdNativeLoader(Activity activity, RevenueReporter reporter) {
        this.activity = activity;
        this.revenueReporter = reporter;
    }

    void setAdDisplayListener(AdDisplayListener l) {
        this.listener = l;
    }

    // ---------------------------------------------------------------------------------------------
    // Loading
    // ---------------------------------------------------------------------------------------------

    /** Preload a single native ad for a given explicit index. */
    void loadAdByIndex(int index, String unitId) {
        // Bad input returns silently, with no failure callback.
        if (index < 0 || unitId == null || unitId.isEmpty()) return;
        indexToUnit.put(index, unitId);
        unitToIndex.put(unitId, index);
        // Remapping the same index to a new unit does not reload if the index is already loaded or
        // in flight.
        internalLoad(index, unitId);
    }

    /** Preload a list of unit ids (index auto-mapped by position in list). */
    void loadAds(List<String> unitIds) {
        if (unitIds == null) return;
        for (int i = 0; i < unitIds.size(); i++) {
            String id = unitIds.get(i);
            if (id == null || id.isEmpty()) continue;
            // A repeated id maps to its last position: for ["a","b","a"], unitToIndex has a→2
            // while indexToUnit has both 0→a and 2→a.
            indexToUnit.put(i, id);
            unitToIndex.put(id, i);
            pendingLoads.offer(i);
        }
        // Only indices that are not loaded or in flight actually start a request.
        drainLoads();
    }

    /** True if at least one ad is loaded. */
    boolean hasAnyAdLoaded() {
        return !loadedAds.isEmpty();
    }

    /** True if an ad for a specific index is loaded. */
    boolean hasLoadedIndex(int index) {
        return loadedAds.containsKey(index);
    }

    /** Map unit id to index if known. */
    Integer resolveIndexForUnitId(String unitId) {
        Integer v = unitToIndex.get(unitId);
        // Null when the unit was never mapped; with duplicates, gives the last index mapped.
        return v;
    }

    // ---------------------------------------------------------------------------------------------
    // Showing
    // ---------------------------------------------------------------------------------------------

    /** Show the first ad in the given preference order if available; otherwise the first loaded any. */
    boolean showFirstAvailableAdInOrder(List<String> preferredOrder) {
        // An empty order returns false without trying the fallback below.
        if (preferredOrder == null || preferredOrder.isEmpty()) return false;
        for (String u : preferredOrder) {
            Integer idx = unitToIndex.get(u);
            if (idx != null && loadedAds.containsKey(idx)) {
                return showByIndex(idx);
            }
        }
        // fallback
        for (Map.Entry<Integer, NativeAd> e : new TreeMap<>(loadedAds).entrySet()) {
            if (e.getValue() != null) return showByIndex(e.getKey());
        }
        return false;
    }

    /** Show by explicit index against the original activity. */
    boolean showByIndex(int index) {
        return showByIndexOnActivity(index, activity);
    }

    /** Show by explicit index against a given host activity. */
    boolean showByIndexOnActivity(int index, Activity host) {
        NativeAd ad = loadedAds.get(index);
        if (ad == null) return false;
        // Callbacks get a fixed label when no unit is mapped to the index.
        String unitId = indexToUnit.getOrDefault(index, "<unknown>");

        // Inflate the fullscreen interstitial layout; if OOM occurs, bail.
        View root;
        try {
            LayoutInflater inf = LayoutInflater.from(host);
            root = inf.inflate(R.layout.native_fullscreen_interstitial, null, false);
        } catch (Error oom) {
            Log.w(TAG, "showByIndexOnActivity OOM inflate idx=" + index);
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "showByIndexOnActivity inflate error: " + t);
            return false;
        }

        NativeAdView adView = root.findViewById(R.id.native_unified_ad_wrap);
        try {
            // If the layout lacks the ad view id, the binding failure is only logged and the
            // dialog still shows.
            populateAdView(ad, adView);
        } catch (Throwable t) {
            Log.w(TAG, "populateAdView error: " + t);
        }

        FullscreenAdDialog dlg = new FullscreenAdDialog(host, root);
        // Cancelable, so a back press also dismisses and runs the cleanup listener below.
        dlg.setCancelable(true);
        // Each ad is shown once. Showing frees the index, so hasLoadedIndex turns false and the
        // index can be loaded again; closing destroys the ad.
        dlg.setOnDismissListener(d -> {
            try { ad.destroy(); } catch (Throwable ignore) {}
            // The two-argument remove leaves alone a newer ad that has since loaded under the same
            // index.
            loadedAds.remove(index, ad);
            if (listener != null) listener.onAdClosed(unitId);
        });

        View closeBtn = root.findViewById(R.id.x_button);
        if (closeBtn != null) closeBtn.setOnClickListener(v -> {
            try { dlg.dismiss(); } catch (Throwable ignore) {}
        });

        try {
            // Registered before show so that paid events fired while the ad is on screen reach the
            // reporter.
            ad.setOnPaidEventListener(adValue -> {
                try {
                    // For example, 1_500_000 micros becomes 1.5.
                    double amount = adValue.getValueMicros() / 1_000_000d;
                    String currency = adValue.getCurrencyCode();
                    if (revenueReporter != null) revenueReporter.report("AdMob", currency, amount);
                } catch (Throwable t) {
                    Log.w(TAG, "onPaidEvent error: " + t);
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "setOnPaidEventListener error: " + t);
        }

        // Removed before show, so the index reads as free and can be reloaded while this ad is
        // displayed.
        loadedAds.remove(index, ad);
        try {
            dlg.show();
        } catch (Throwable t) {
            // The dismiss listener will not run for a dialog that never showed, so the ad is
            // destroyed here and false is returned with no displayed callback.
            try { ad.destroy(); } catch (Throwable ignore) {}
            loadedAds.remove(index);
            return false;
        }

        if (listener != null) listener.onAdDisplayed(unitId);
        return true;
    }

    /** Destroy and clear all preloaded ads + queues. */
    void destroyAllAds() {
        // Iterates over a copy. Ads already on screen are not in loadedAds, so their dialogs still
        // destroy them on dismiss.
        for (NativeAd ad : new ArrayList<>(loadedAds.values())) {
            try { ad.destroy(); } catch (Throwable ignore) {}
        }
        loadedAds.clear();
        // Clearing inflight makes callbacks from requests still pending destroy their ad or be
        // ignored.
        inflight.clear();
        pendingLoads.clear();
    }

    // ---------------------------------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------------------------------

    private void drainLoads() {
        // Keep it simple: process FIFO; each internalLoad is async already.
        while (!pendingLoads.isEmpty()) {
            Integer idx = pendingLoads.poll();
            if (idx == null) continue;
            String unit = indexToUnit.get(idx);
            if (unit == null) continue;
            // Requests are all started in one pass; results arrive later through the callbacks.
            internalLoad(idx, unit);
        }
    }

    private void internalLoad(int index, String unitId) {
        // A dead activity drops the request with no callback, so queued indices are simply
        // consumed.
        if (!ActivityChecks.isAlive(activity)) return;
        // One request per index at a time, and none while an ad for it waits to be shown.
        if (inflight.contains(index) || loadedAds.containsKey(index)) return;

        inflight.add(index);
        Log.d(TAG, "load start idx=" + index + " id=" + unitId);

        try {
            AdLoader.Builder builder;
            try {
                // The catch covers any Error; inflight is rolled back so a later call can retry
                // the index.
                builder = new AdLoader.Builder(activity, unitId);
            } catch (Error oom) {
                inflight.remove(index);
                if (listener != null) listener.onAdFailedToLoad(unitId, index);
                Log.w(TAG, "OOM building AdLoader idx=" + index);
                return;
            }

            builder.forNativeAd(ad -> {
                // A false return means destroyAllAds ran since the request began, so the ad is
                // discarded instead of cached.
                if (!inflight.remove(index)) {
                    try { ad.destroy(); } catch (Throwable ignore) {}
                    return;
                }
                // The ad replaces any earlier ad under the index, and that earlier ad is destroyed
                // rather than leaked.
                NativeAd old = loadedAds.put(index, ad);
                if (old != null) {
                    try { old.destroy(); } catch (Throwable ignore) {}
                }
                if (listener != null) listener.onAdLoaded(unitId, index);
                Log.d(TAG, "loaded OK idx=" + index);
            });

            builder.withAdListener(new AdListener() {
                @Override public void onAdFailedToLoad(LoadAdError error) {
                    // Failures for requests that are no longer tracked are ignored, so the
                    // listener hears nothing after destroyAllAds.
                    if (!inflight.remove(index)) return;
                    NativeAd old = loadedAds.remove(index);
                    if (old != null) { try { old.destroy(); } catch (Throwable ignore) {} }
                    if (listener != null) listener.onAdFailedToLoad(unitId, index);
                    Log.w(TAG, "load failed idx=" + index + " code=" + error.getCode());
                }
            });

            // AdChoices is placed at the top right, and video starts muted.
            NativeAdOptions opts = new NativeAdOptions.Builder()
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                    .setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build())
                    .build();
            builder.withNativeAdOptions(opts);

            AdLoader loader = builder.build();
            loader.loadAd(new AdRequest.Builder().build());
        } catch (Throwable t) {
            inflight.remove(index);
            NativeAd old = loadedAds.remove(index);
            if (old != null) { try { old.destroy(); } catch (Throwable ignore) {} }
            if (listener != null) listener.onAdFailedToLoad(unitId, index);
            Log.w(TAG, "load exception idx=" + index + " err=" + t);
        }
    }

    /**
     * Each asset view is optional in the layout; each one found is registered with the
     * NativeAdView for click and impression tracking, and assets the ad lacks hide their view.
     */
    private void populateAdView(NativeAd ad, NativeAdView view) {
        // Headline
        View headline = view.findViewById(R.id.ad_headline);
        if (headline instanceof TextView) {
            TextView tv = (TextView) headline;
            view.setHeadlineView(tv);
            if (ad.getHeadline() != null) {
                tv.setText(ad.getHeadline());
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }

        // Body
        View body = view.findViewById(R.id.ad_body);
        if (body instanceof TextView) {
            TextView tv = (TextView) body;
            view.setBodyView(tv);
            if (ad.getBody() != null) {
                tv.setText(ad.getBody());
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }

        // CTA
        View cta = view.findViewById(R.id.ad_call_to_action);
        // The CTA is registered even when it is not a TextView; in that case only its visibility
        // follows whether the ad has a call to action.
        if (cta != null) {
            view.setCallToActionView(cta);
            if (cta instanceof TextView) {
                TextView tv = (TextView) cta;
                if (ad.getCallToAction() != null) {
                    tv.setText(ad.getCallToAction());
                    cta.setVisibility(View.VISIBLE);
                } else {
                    cta.setVisibility(View.GONE);
                }
            } else {
                cta.setVisibility(ad.getCallToAction() != null ? View.VISIBLE : View.GONE);
            }
        }

        // MediaView (content only if real content exists)
        MediaView mediaView = view.findViewById(R.id.media_view);
        if (mediaView != null) {
            view.setMediaView(mediaView);
            // A failure while setting media content hides the view instead of aborting the
            // binding.
            try {
                if (ad.getMediaContent() != null) {
                    mediaView.setMediaContent(ad.getMediaContent());
                    mediaView.setVisibility(View.VISIBLE);
                } else {
                    mediaView.setVisibility(View.GONE);
                }
            } catch (Throwable t) {
                mediaView.setVisibility(View.GONE);
            }
        }

        // Icon (optional)
        View icon = view.findViewById(R.id.ad_icon);
        if (icon instanceof ImageView) {
            ImageView iv = (ImageView) icon;
            view.setIconView(iv);
            // Both the icon and its drawable must be present, or the image view is hidden.
            if (ad.getIcon() != null && ad.getIcon().getDrawable() != null) {
                iv.setImageDrawable(ad.getIcon().getDrawable());
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.GONE);
            }
        }

        // Bind last
        view.setNativeAd(ad);
    }
}
