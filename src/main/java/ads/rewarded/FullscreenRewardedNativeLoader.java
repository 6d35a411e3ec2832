/*
 * Loads native ads into slots numbered by index and shows one at a time as a full-screen dialog
 * over an activity. loadAds and loadAdByIndex map unit ids to indices in both directions, then
 * start one request per slot unless a request is already running or an ad is already stored there.
 * Load callbacks move to the activity's UI thread and store the ad only if the generation counter
 * still matches the value captured when the request began. The show methods pick a stored ad,
 * inflate and bind the overlay, and forward paid events to the reporter. Dismissing the dialog
 * destroys the ad and empties its slot, so a later load can fill it again.
 */
package ads.rewarded;

import ads.utils.ActivityChecks;
import ads.utils.FullscreenAdDialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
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

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * FullscreenRewardedNativeLoader — AdMob native ad shown as a full-screen overlay dialog,
 * keyed by a stable index per ad unit.
 *
 * Usage pattern:
 *   FullscreenRewardedNativeLoader drLoader = new FullscreenRewardedNativeLoader(this, paidReporter);
 *   drLoader.loadAds(unitIds);
 *   if (drLoader.hasAnyAdLoaded()) drLoader.showFirstAvailableAdInOrder(unitIds);
 *
 * Design:
 * - onAdLoaded fires ONLY on successful download.
 * - The overlay closes via the X button or back; the ad is destroyed on dismiss.
 */
public final class FullscreenRewardedNativeLoader {

    private static final String TAG = "NativeRwdLoader";
    /**
     * Every load is checked against this activity with ActivityChecks.isAlive, and load callbacks
     * run on its UI thread; showByIndex also uses it as the host.
     */
    private final Activity activity;

    // --- Paid-event forwarder ---
    private final RewardedPaidReporter paid;

    // Identity: stable index per unit within this rewarded pool.
    private final Map<String, Integer> unitToIndex = new HashMap<>();
    /**
     * Reverse of unitToIndex, and kept in step with it by mapIndexToUnit; drainLoads and the show
     * path read the unit id from here.
     */
    private final Map<Integer, String> indexToUnit = new HashMap<>();

    // Slots
    private final Map<Integer, NativeAd> loadedAds = new HashMap<>();
    /**
     * Indices with a request outstanding: internalLoad skips them, and a load callback acts only
     * if it can remove its own index here, so clearing this set makes late callbacks do nothing.
     */
    private final Set<Integer> inflight       = new HashSet<>();
    // Incremented by bumpGen and destroyAll; a callback from an older generation is stale.
    private int gen = 0;
    /**
     * FIFO queue filled by loadAds and emptied at once by drainLoads, so requests start in list
     * order.
     */
    private final Queue<Integer> pendingLoads = new ArrayDeque<>();

    // Listener (lifecycle hooks)
    private AdDisplayListener listener;
    /**
     * onAdLoaded fires on the UI thread only after the ad is stored; onAdDisplayed follows a
     * successful dialog show, and onAdClosed follows its dismissal.
     */
    public interface AdDisplayListener {
        void onAdLoaded(String adUnitId, int index);
        void onAdDisplayed(String adUnitId);
        void onAdClosed(String adUnitId);
    }

    /**
     * paidReporter may be null; onAdPaid checks for that and then drops paid events.
     */
    public FullscreenRewardedNativeLoader(Activity activity, RewardedPaidReporter paidReporter) {
        this.activity = activity;
        this.paid = paidReporter;
    }

    /** Invalidate in-flight loads (generation bump) */
    public void bumpGen() {
        // Bumping the generation makes every outstanding load callback stale: a late ad is
        // destroyed and a late failure is ignored. Ads already in loadedAds are kept.
        gen++;
        inflight.clear();
        pendingLoads.clear();
    }

    public void setAdDisplayListener(AdDisplayListener l) {
        this.listener = l;
    }

    // ===================== Load APIs =====================

    /** Single load by explicit index/unitId. */
    public void loadAdByIndex(int index, String unitId) {
        // Negative indices and null or empty ids are ignored without changing any mapping.
        if (index < 0 || unitId == null || unitId.isEmpty()) return;
        mapIndexToUnit(index, unitId);
        // Skips the queue and requests at once, but internalLoad still does nothing if the slot is
        // busy or already filled.
        internalLoad(index, unitId);
    }

    /** Load list in canonical order; the list position becomes the index. */
    public void loadAds(List<String> unitIds) {
        // A null or empty entry skips its position and does not shift later ones; for example
        // ["a", "", "b"] maps a to 0 and b to 2.
        if (unitIds == null) return;
        for (int i = 0; i < unitIds.size(); i++) {
            String unitId = unitIds.get(i);
            if (unitId == null || unitId.isEmpty()) continue;
            mapIndexToUnit(i, unitId);
            enqueueLoad(i);
        }
        // Requests start only after every mapping in the list is in place.
        drainLoads();
    }

    /**
     * Maps index and unitId both ways. When the index held another unit, that unit's mapping and
     * the ad loaded for it are dropped, so the index never shows the old unit's ad.
     */
    private void mapIndexToUnit(int index, String unitId) {
        // Example: index 1 held "u1" and is now mapped to "u2"; the u1 entry in unitToIndex is
        // removed only if it still points to 1, and the ad stored at 1 is destroyed.
        String prev = indexToUnit.put(index, unitId);
        if (prev != null && !prev.equals(unitId)) {
            if (Integer.valueOf(index).equals(unitToIndex.get(prev))) unitToIndex.remove(prev);
            NativeAd stale = loadedAds.remove(index);
            if (stale != null) { try { stale.destroy(); } catch (Throwable ignored) {} }
        }
        // If one unit id is mapped at two indices, unitToIndex keeps the later index while
        // indexToUnit keeps both.
        unitToIndex.put(unitId, index);
    }

    public boolean hasAnyAdLoaded() {
        return !loadedAds.isEmpty();
    }

    public boolean hasLoadedIndex(int index) {
        return loadedAds.containsKey(index);
    }

    /**
     * Returns null for a unit that was never mapped or was cleared by destroyAll.
     */
    public Integer resolveIndexForUnitId(String unitId) {
        return unitToIndex.get(unitId);
    }

    /**
     * Picks by the caller's order first, and otherwise falls back to any loaded slot in HashMap
     * order, even one outside the list. The result is that one show attempt; if it fails, no other
     * ad is tried. Example: with [a, b] where only b is loaded, b is shown.
     */
    public boolean showFirstAvailableAdInOrder(List<String> unitIds) {
        if (unitIds == null || unitIds.isEmpty()) return false;
        for (String unitId : unitIds) {
            Integer idx = unitToIndex.get(unitId);
            if (idx != null && loadedAds.containsKey(idx)) return showByIndex(idx);
        }
        for (Map.Entry<Integer, NativeAd> e : loadedAds.entrySet()) {
            if (e.getValue() != null) return showByIndex(e.getKey());
        }
        return false;
    }

    /** Show first available on given activity/panel. */
    public boolean showFirstAvailableOnActivity(List<String> unitIds, Activity hostActivity) {
        // Same selection as showFirstAvailableAdInOrder, but the overlay is placed on
        // hostActivity.
        if (unitIds == null || unitIds.isEmpty()) return false;
        for (String unitId : unitIds) {
            Integer idx = unitToIndex.get(unitId);
            if (idx != null && loadedAds.containsKey(idx)) return showByIndexOnActivity(idx, hostActivity);
        }
        for (Map.Entry<Integer, NativeAd> e : loadedAds.entrySet()) {
            if (e.getValue() != null) return showByIndexOnActivity(e.getKey(), hostActivity);
        }
        return false;
    }

    /** Show by index on default activity. */
    public boolean showByIndex(int index) {
        return showByIndexOnActivity(index, this.activity);
    }

    /** Show by index on the specified activity. Single-shot overlay. */
    public boolean showByIndexOnActivity(int index, Activity hostActivity) {
        // The ad stays in loadedAds while it is on screen and is removed only on dismissal or a
        // failed show.
        NativeAd ad = loadedAds.get(index);
        if (ad == null) return false;

        // This label goes to the listener and the paid reporter when the index has no unit mapped.
        final String unitId = (indexToUnit.get(index) != null) ? indexToUnit.get(index) : "<unknown>";

        // --- build overlay UI from layout
        final View overlay;
        try {
            LayoutInflater inflater = LayoutInflater.from(hostActivity);
            // Inflated with no parent, because the dialog window is sized full screen later; if
            // inflation fails, false is returned and the ad stays stored for another try.
            overlay = inflater.inflate(R.layout.native_fullscreen_interstitial, null, false);
        } catch (Error oom) {
            Log.w(TAG, "OOM inflate idx=" + index);
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "inflate error: " + t);
            return false;
        }

        // --- bind NativeAdView
        final NativeAdView nav = overlay.findViewById(R.id.native_unified_ad_wrap);
        // Binding errors are swallowed, and the dialog is still shown with whatever the layout
        // holds.
        try { populateAdView(ad, nav); } catch (Throwable ignored) {}

        // --- forward paid events for this ad
        try {
            // Each show sets a new callback on the ad, bound to this show's unitId.
            ad.setAdEventCallback(new NativeAdEventCallback() {
                @Override public void onAdImpression() { }
                @Override public void onAdShowedFullScreenContent() { }
                @Override public void onAdDismissedFullScreenContent() { }
                @Override public void onAdClicked() { }

                @Override
                public void onAdPaid(AdValue adValue) {
                    try {
                        // Converts micros to currency units, so 2_500_000 micros reports 2.5; only
                        // positive values are reported, and a missing currency code falls back to
                        // "USD".
                        double value = adValue.getValueMicros() / 1_000_000d;
                        String cc = adValue.getCurrencyCode();
                        if (cc == null || cc.isEmpty()) cc = "USD";
                        if (paid != null && value > 0d) {
                            paid.onPaid("AdMob", cc, value, unitId);
                        }
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}

        // --- full-screen dialog (back also closes it)
        final FullscreenAdDialog dialog = new FullscreenAdDialog(hostActivity, overlay);
        // Cancelable, so back also dismisses and goes through the same dismiss listener as the X
        // button.
        dialog.setCancelable(true);


        // Every close path destroys the ad, empties the slot and calls onAdClosed; nothing reloads
        // the slot here, so the caller must load it again.
        dialog.setOnDismissListener(d -> {
            try { ad.destroy(); } catch (Throwable ignored) {}
            loadedAds.remove(index);
            if (listener != null) listener.onAdClosed(unitId);
        });

        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            w.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

        // --- close button
        final View x = overlay.findViewById(R.id.x_button);
        if (x != null) {
            x.setOnClickListener(v -> {
                try { dialog.dismiss(); } catch (Throwable ignored) {}
            });
        }

        // show
        try {
            // If show throws, the ad is destroyed and the slot emptied without calling onAdClosed,
            // and false is returned.
            dialog.show();
        } catch (Throwable t) {
            try { ad.destroy(); } catch (Throwable ignored) {}
            loadedAds.remove(index);
            return false;
        }

        if (listener != null) listener.onAdDisplayed(unitId);
        return true;
    }

    /** Destroy every loaded ad and reset all slot state. */
    public void destroyAll() {
        // Destroys from a copy, then bumps the generation and clears the identity maps and
        // inflight, so any callback that arrives later is discarded.
        for (NativeAd ad : new ArrayList<>(loadedAds.values())) {
            try { ad.destroy(); } catch (Throwable ignored) {}
        }
        loadedAds.clear();
        gen++;
        inflight.clear();
        pendingLoads.clear();
        // Once the maps are cleared, indices must be mapped again through loadAds or loadAdByIndex
        // before anything can load or show.
        unitToIndex.clear();
        indexToUnit.clear();
    }

    // ===================== Internal load helpers =====================

    private void enqueueLoad(int index) {
        // Duplicates may be queued; internalLoad filters out slots that are busy or filled.
        pendingLoads.offer(index);
    }

    private void drainLoads() {
        while (!pendingLoads.isEmpty()) {
            Integer index = pendingLoads.poll();
            if (index == null) continue;
            String u = indexToUnit.get(index);
            // Skips indices whose mapping has gone since they were queued.
            if (u == null) continue;
            internalLoad(index, u);
        }
    }

    private void internalLoad(int index, String unitId) {
        // When the activity is not alive the index is never marked in flight, so a later call can
        // retry.
        if (!ActivityChecks.isAlive(activity)) return;
        if (inflight.contains(index) || loadedAds.containsKey(index)) return;

        inflight.add(index);
        // This value is compared with gen in the callbacks to spot requests made before bumpGen or
        // destroyAll.
        final int reqGen = gen;
        Log.d(TAG, "internalLoad[" + index + "] START unitId=" + unitId);

        try {
            final NativeAdRequest request;
            try {
                // Requests only the plain native format, with video starting muted.
                request = new NativeAdRequest.Builder(unitId, Collections.singletonList(NativeAd.NativeAdType.NATIVE))
                        .setVideoOptions(new VideoOptions.Builder()
                                .setStartMuted(true)
                                .build())
                        .build();
            } catch (Error oom) {
                // Clears inflight so a later call can retry this slot.
                inflight.remove(index);
                Log.w(TAG, "OOM building NativeAdRequest idx=" + index);
                return;
            }

            NativeAdLoader.load(request, new NativeAdLoaderCallback() {
                @Override public void onNativeAdLoaded(NativeAd ad) {
                    // Slot state is changed only on the UI thread.
                    activity.runOnUiThread(() -> {
                        // Once bumpGen or destroyAll has changed the generation, the callback is
                        // stale and the fresh ad is destroyed instead of being stored.
                        if (reqGen != gen || !inflight.remove(index)) {
                            // generation invalidated
                            Log.d(TAG, "internalLoad[" + index + "] DISCARD (bumpGen)");
                            try { ad.destroy(); } catch (Throwable ignored) {}
                            return;
                        }
                        // Any ad already in the slot is replaced and destroyed, so the slot never
                        // holds two undestroyed ads.
                        NativeAd old = loadedAds.put(index, ad);
                        if (old != null) { try { old.destroy(); } catch (Throwable ignored) {} }
                        Log.d(TAG, "internalLoad[" + index + "] LOADED OK");
                        if (listener != null) listener.onAdLoaded(unitId, index);
                    });
                }
                @Override public void onAdFailedToLoad(LoadAdError error) {
                    activity.runOnUiThread(() -> {
                        // A current failure frees the slot and its in-flight mark; no retry is
                        // scheduled here.
                        if (reqGen != gen || !inflight.remove(index)) return;
                        NativeAd old = loadedAds.remove(index);
                        if (old != null) { try { old.destroy(); } catch (Throwable ignored) {} }
                        Log.d(TAG, "internalLoad[" + index + "] FAILED code=" + error.getCode());
                    });
                }
            });
        } catch (Throwable t) {
            // If the load call itself throws, the slot is emptied in the same way as after a
            // failed load.
            inflight.remove(index);
            NativeAd old = loadedAds.remove(index);
            if (old != null) { try { old.destroy(); } catch (Throwable ignored) {} }
            Log.w(TAG, "internalLoad exception idx=" + index + ": " + t);
        }
    }

    // ===================== View binding =====================

    private void populateAdView(NativeAd ad, NativeAdView nav) {
        // Without the ad view nothing is bound, and registerNativeAd is not called either.
        if (nav == null) return;

        // HEADLINE
        View hv = nav.findViewById(R.id.ad_headline);
        // An asset view is bound only if it has the expected type; a null asset hides its view.
        if (hv instanceof TextView) {
            TextView headline = (TextView) hv;
            nav.setHeadlineView(headline);
            if (ad.getHeadline() != null) {
                headline.setText(ad.getHeadline());
                headline.setVisibility(View.VISIBLE);
            } else {
                headline.setVisibility(View.GONE);
            }
        }

        // BODY
        View bv = nav.findViewById(R.id.ad_body);
        if (bv instanceof TextView) {
            TextView body = (TextView) bv;
            nav.setBodyView(body);
            if (ad.getBody() != null) {
                body.setText(ad.getBody());
                body.setVisibility(View.VISIBLE);
            } else {
                body.setVisibility(View.GONE);
            }
        }

        // CTA
        View cv = nav.findViewById(R.id.ad_call_to_action);
        // The call-to-action view may be any View, but text is set only when it is a TextView.
        if (cv != null) {
            nav.setCallToActionView(cv);
            if (cv instanceof TextView) {
                TextView cta = (TextView) cv;
                if (ad.getCallToAction() != null) {
                    cta.setText(ad.getCallToAction());
                    cta.setVisibility(View.VISIBLE);
                } else {
                    cta.setVisibility(View.GONE);
                }
            } else {
                cv.setVisibility(ad.getCallToAction() != null ? View.VISIBLE : View.GONE);
            }
        }

        // MEDIA
        View mv = nav.findViewById(R.id.media_view);
        // Null when the layout lacks a MediaView at this id; it is passed as is to
        // registerNativeAd.
        MediaView media = mv instanceof MediaView ? (MediaView) mv : null;

        // ICON
        View iv = nav.findViewById(R.id.ad_icon);
        if (iv instanceof ImageView) {
            ImageView icon = (ImageView) iv;
            nav.setIconView(icon);
            if (ad.getIcon() != null && ad.getIcon().getDrawable() != null) {
                icon.setImageDrawable(ad.getIcon().getDrawable());
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
        }

        // Final registration
        nav.registerNativeAd(ad, media);
    }
}
