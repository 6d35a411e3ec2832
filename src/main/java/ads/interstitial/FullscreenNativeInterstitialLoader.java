/*
 * Loads native ads keyed by a numeric index and shows one at a time inside a fullscreen dialog, so
 * it acts as an interstitial. Callers register unit ids against indexes through loadAdByIndex or
 * loadAds. internalLoad sends one request per index, and the SDK callback stores the result in
 * loadedAds on the UI thread. showByIndexOnActivity inflates the layout, binds the ad, marks it in
 * onScreen and shows the dialog; dismissing the dialog destroys the ad and frees its slot. Paid
 * events pass revenue to the injected reporter, or else to a fallback that sends it to two
 * analytics SDKs.
 */
package ads.interstitial;

import ads.utils.FirebaseRevenueReporter;
import ads.utils.FullscreenAdDialog;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class FullscreenNativeInterstitialLoader {

    /**
     * Load outcomes carry both the unit id and the index. Display and close carry only the unit
     * id, taken from indexToUnit or "<unknown>" when no mapping exists.
     */
    public interface AdDisplayListener {
        void onAdLoaded(String adUnitId, int index);
        void onAdFailedToLoad(String adUnitId, int index);
        void onAdDisplayed(String adUnitId);
        void onAdClosed(String adUnitId);
    }

    /**
     * When one is given to the constructor, it receives every positive paid event instead of the
     * built-in fallback.
     */
    public interface RevenueReporter {
        void report(String adPlatform, String currencyCode, double revenue);
    }

    private final Activity activity;
    private final RevenueReporter revenueReporter;

    /**
     * Kept volatile so callbacks posted to the UI thread see the latest listener. Each use copies
     * it into a local before the null check, so clearing it concurrently cannot lead to a call on
     * null.
     */
    private volatile AdDisplayListener listener;

    /**
     * Two-way mapping between unit ids and indexes, overwritten on re-registration. A unit moved
     * to a new index leaves its old index entry in indexToUnit.
     */
    private final Map<String, Integer> unitToIndex = new ConcurrentHashMap<>();
    private final Map<Integer, String> indexToUnit = new ConcurrentHashMap<>();

    /**
     * Holds at most one ready ad per index. Replaced ads are destroyed unless they are still on
     * screen.
     */
    private final Map<Integer, NativeAd> loadedAds = new ConcurrentHashMap<>();
    /**
     * Ads whose dialog is currently on screen. Their dismiss listener destroys them.
     */
    private final Set<NativeAd> onScreen = ConcurrentHashMap.newKeySet();

    /**
     * Indexes with an outstanding request. Another load for the same index is ignored until a
     * callback or a failure path removes it.
     */
    private final Set<Integer> inflight = ConcurrentHashMap.newKeySet();
    /**
     * Filled by loadAds and emptied in the same call by drainLoads.
     */
    private final Queue<Integer> pendingLoads = new ArrayDeque<>();

    public FullscreenNativeInterstitialLoader(@NonNull Activity activity,
                                              @Nullable RevenueReporter receiver) {
        this.activity = activity;
        this.revenueReporter = receiver;
    }

    public void setAdDisplayListener(@Nullable AdDisplayListener l) { this.listener = l; }

    /**
     * A negative index or a null or empty id is ignored without a log. The mapping is recorded
     * before loading so that loadAd(unitId) and the show methods can resolve it later.
     */
    public void loadAdByIndex(int index, @Nullable String adUnitId) {
        if (index < 0 || adUnitId == null || adUnitId.isEmpty()) return;
        indexToUnit.put(index, adUnitId);
        unitToIndex.put(adUnitId, index);
        internalLoad(index, adUnitId);
    }

    /**
     * List positions become indexes, so [a, null, b] maps a to 0 and b to 2 and leaves 1 unused.
     * All mappings are written before any request starts.
     */
    public void loadAds(@Nullable List<String> ids) {
        if (ids == null) return;
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            if (id == null || id.isEmpty()) continue;
            indexToUnit.put(i, id);
            unitToIndex.put(id, i);
            enqueueLoad(i, id);
        }
        drainLoads();
    }

    /**
     * Reloads a unit registered earlier through loadAdByIndex or loadAds. An unknown id only logs
     * a warning.
     */
    public void loadAd(@Nullable String adUnitId) {
        Integer idx = unitToIndex.get(adUnitId);
        if (idx == null) {
            Log.w("NativeLoader", "loadAd() unknown unitId mapping: " + adUnitId);
            return;
        }
        internalLoad(idx, adUnitId);
    }

    public boolean hasAnyAdLoaded() { return !loadedAds.isEmpty(); }
    public boolean hasLoadedIndex(int index) { return loadedAds.containsKey(index); }
    @Nullable
    public Integer resolveIndexForUnitId(@Nullable String unitId) { return unitToIndex.get(unitId); }

    /**
     * The first pass follows the caller's priority order. If no listed unit has an ad ready, the
     * TreeMap copy sorts the keys and the loaded ad with the lowest index is shown. Example: for
     * order [u2, u0] with only index 1 loaded, the second pass shows index 1. The result of
     * showByIndex is returned as is, so a failed show does not move on to another ad.
     */
    public boolean showFirstAvailableAdInOrder(@Nullable List<String> order) {
        if (order == null || order.isEmpty()) return false;
        for (String id : order) {
            Integer idx = unitToIndex.get(id);
            if (idx != null && loadedAds.containsKey(idx)) return showByIndex(idx);
        }
        for (Map.Entry<Integer, NativeAd> e : new TreeMap<>(loadedAds).entrySet()) {
            if (e.getValue() != null) return showByIndex(e.getKey());
        }
        return false;
    }

    public boolean showByIndex(int index) { return showByIndexOnActivity(index, activity); }

    /**
     * Refuses an index that has no ad, or whose ad is already displayed, so one ad never backs two
     * dialogs.
     */
    public boolean showByIndexOnActivity(int index, @NonNull Activity a) {
        NativeAd ad = loadedAds.get(index);
        if (ad == null || onScreen.contains(ad)) return false;

        final String unitId = (indexToUnit.get(index) != null) ? indexToUnit.get(index) : "<unknown>";

        View root;
        // If inflation fails, the method returns false and the ad stays in loadedAds for a later
        // attempt.
        try {
            root = LayoutInflater.from(a).inflate(R.layout.native_fullscreen_interstitial, null, false);
        } catch (Error e) {
            Log.w("NativeLoader","showByIndexOnActivity OOM inflate idx=" + index);
            return false;
        } catch (Throwable e) {
            Log.w("NativeLoader","showByIndexOnActivity inflate error: " + e);
            return false;
        }

        NativeAdView adView = root.findViewById(R.id.native_unified_ad_wrap);
        // Binding failures are only logged, and the dialog is still shown.
        try { populateAdView(ad, adView); } catch (Throwable e) { Log.w("NativeLoader","populateAdView error: " + e); }

        try {
            ad.setAdEventCallback(new NativeAdEventCallback() {
                @Override public void onAdImpression() { }
                @Override public void onAdClicked() { }
                @Override public void onAdShowedFullScreenContent() { }
                @Override public void onAdDismissedFullScreenContent() { }
                @Override
                public void onAdPaid(@NonNull AdValue value) {
                    try {
                        // Converts micros to currency units: 1,250,000 micros becomes 1.25. Zero
                        // or negative amounts are dropped.
                        double rev = value.getValueMicros() / 1_000_000d;
                        String cur = value.getCurrencyCode();
                        if (rev <= 0.0) return;
                        if (revenueReporter != null) revenueReporter.report("AdMob", cur, rev);
                        else reportRevenueFallback("AdMob", cur, rev);
                    } catch (Throwable e) {
                        Log.w("reportRevenue", "Native onPaidEvent error: " + e);
                    }
                }
            });
        } catch (Throwable e) { Log.w("reportRevenue","setAdEventCallback error: " + e); }

        FullscreenAdDialog dlg = new FullscreenAdDialog(a, root);
        dlg.setCancelable(true);
        // Dismiss is the cleanup path for a shown ad: it clears the on-screen mark and destroys
        // the ad. It removes the slot only if the slot still holds this ad, so a newer ad loaded
        // into the same index meanwhile is kept.
        dlg.setOnDismissListener(d -> {
            onScreen.remove(ad);
            try { ad.destroy(); } catch (Throwable ignored) {}
            loadedAds.remove(index, ad);
            AdDisplayListener l = listener;
            if (l != null) l.onAdClosed(unitId);
        });

        View xBtn = root.findViewById(R.id.x_button);
        // The close button goes through dismiss so the listener above runs.
        if (xBtn != null) xBtn.setOnClickListener(v -> { try { dlg.dismiss(); } catch (Throwable ignored) {} });

        // Marked before showing, so that if a new load replaces this ad while it is displayed, the
        // replacement path leaves its destruction to the dismiss listener.
        onScreen.add(ad);
        // If show throws, the ad is destroyed, its slot is emptied and false is returned.
        try { dlg.show(); } catch (Throwable e) {
            onScreen.remove(ad);
            Log.w("NativeLoader","Show error: " + e);
            try { ad.destroy(); } catch (Throwable ignored) {}
            loadedAds.remove(index);
            return false;
        }

        // onAdDisplayed fires only after show succeeded.
        AdDisplayListener l2 = listener;
        if (l2 != null) l2.onAdDisplayed(unitId);
        return true;
    }

    /**
     * Destroys every stored ad and forgets pending and in-flight indexes. The unit id mappings are
     * kept, so loadAd still works afterwards. Requests already sent may still call back and fill
     * loadedAds again.
     */
    public void destroyAllAds() {
        for (NativeAd ad : new ArrayList<>(loadedAds.values())) {
            try { ad.destroy(); } catch (Throwable ignored) {}
        }
        loadedAds.clear();
        inflight.clear();
        pendingLoads.clear();
    }

    private void enqueueLoad(int idx, String id) {
        if (idx < 0 || id == null || id.isEmpty()) return;
        pendingLoads.offer(idx);
    }

    /**
     * Skips null entries and indexes that have no unit mapping.
     */
    private void drainLoads() {
        while (!pendingLoads.isEmpty()) {
            Integer idx = pendingLoads.poll();
            if (idx == null) continue;
            String id = indexToUnit.get(idx);
            if (id == null) continue;
            internalLoad(idx, id);
        }
    }

    /**
     * The inflight guard allows one request per index at a time. Every exit that does not reach an
     * SDK callback removes the index again; without that, the index would stay blocked.
     */
    private void internalLoad(int index, String adUnitId) {
        if (inflight.contains(index)) return;
        inflight.add(index);
        try {
            NativeAdRequest request;
            // The request asks only for the NATIVE format, with video starting muted.
            try {
                request = new NativeAdRequest.Builder(adUnitId, Collections.singletonList(NativeAd.NativeAdType.NATIVE))
                        .setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build())
                        .build();
            } catch (Error e) {
                inflight.remove(index);
                AdDisplayListener l = listener;
                if (l != null) l.onAdFailedToLoad(adUnitId, index);
                Log.w("NativeLoader","internalLoad OOM building NativeAdRequest idx=" + index);
                return;
            }

            NativeAdLoader.load(request, new NativeAdLoaderCallback() {
                @Override
                public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {
                    // SDK results are posted to the UI thread, so map updates and listener calls
                    // happen on the thread that shows the dialogs.
                    activity.runOnUiThread(() -> {
                        inflight.remove(index);
                        // Replacing an ad destroys the previous one, keeping one live ad per
                        // index. An ad still on screen is destroyed by its dialog's dismiss.
                        NativeAd old = loadedAds.put(index, nativeAd);
                        if (old != null && !onScreen.contains(old)) { try { old.destroy(); } catch (Throwable ignored) {} }
                        AdDisplayListener l = listener;
                        if (l != null) l.onAdLoaded(adUnitId, index);
                        Log.d("NativeLoader", "✅ Native loaded idx=" + index + " id=" + adUnitId);
                    });
                }
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError e) {
                    activity.runOnUiThread(() -> {
                        inflight.remove(index);
                        // A failure also discards the ad loaded earlier for that index, so
                        // hasLoadedIndex becomes false after a failed reload.
                        NativeAd prev = loadedAds.remove(index);
                        if (prev != null && !onScreen.contains(prev)) { try { prev.destroy(); } catch (Throwable ignored) {} }
                        AdDisplayListener l = listener;
                        if (l != null) l.onAdFailedToLoad(adUnitId, index);
                        Log.w("NativeLoader", "❌ Native fail idx=" + index + " code=" + e.getCode() + " msg=" + e.getMessage());
                    });
                }
            });

            Log.d("NativeLoader","⏫ Native request idx=" + index + " id=" + adUnitId);
        } catch (Throwable e) {
            inflight.remove(index);
            NativeAd prev = loadedAds.remove(index);
            if (prev != null && !onScreen.contains(prev)) { try { prev.destroy(); } catch (Throwable ignored) {} }
            AdDisplayListener l = listener;
            if (l != null) l.onAdFailedToLoad(adUnitId, index);
            Log.w("NativeLoader","Native load exception idx=" + index + " id=" + adUnitId + " err=" + e);
        }
    }

    /**
     * Each asset view is bound only when the layout has it with the expected type. An asset the ad
     * lacks hides its view. The media view goes to registerNativeAd, or null when the layout has
     * no MediaView.
     */
    private void populateAdView(NativeAd ad, NativeAdView v) {
        if (v == null) return;

        View t = v.findViewById(R.id.ad_headline);
        if (t instanceof TextView) {
            TextView tv = (TextView) t;
            v.setHeadlineView(tv);
            if (ad.getHeadline() != null) { tv.setText(ad.getHeadline()); tv.setVisibility(View.VISIBLE); }
            else tv.setVisibility(View.GONE);
        }

        t = v.findViewById(R.id.ad_body);
        if (t instanceof TextView) {
            TextView tv = (TextView) t;
            v.setBodyView(tv);
            if (ad.getBody() != null) { tv.setText(ad.getBody()); tv.setVisibility(View.VISIBLE); }
            else tv.setVisibility(View.GONE);
        }

        View ctaV = v.findViewById(R.id.ad_call_to_action);
        if (ctaV != null) {
            v.setCallToActionView(ctaV);
            if (ctaV instanceof TextView) {
                TextView tv = (TextView) ctaV;
                if (ad.getCallToAction() != null) { tv.setText(ad.getCallToAction()); tv.setVisibility(View.VISIBLE); }
                else tv.setVisibility(View.GONE);
            } else {
                ctaV.setVisibility(ad.getCallToAction() != null ? View.VISIBLE : View.GONE);
            }
        }

        View mediaV = v.findViewById(R.id.media_view);
        MediaView mv = (mediaV instanceof MediaView) ? (MediaView) mediaV : null;

        View ico = v.findViewById(R.id.ad_icon);
        if (ico instanceof ImageView) {
            ImageView iv = (ImageView) ico;
            v.setIconView(iv);
            if (ad.getIcon() != null && ad.getIcon().getDrawable() != null) {
                iv.setImageDrawable(ad.getIcon().getDrawable());
                iv.setVisibility(View.VISIBLE);
            } else iv.setVisibility(View.GONE);
        }

        // Registers the ad together with the asset views assigned above.
        v.registerNativeAd(ad, mv);
    }

    /**
     * A missing currency defaults to USD. Each SDK call has its own try, so a failure in one does
     * not block the other. Firebase receives the revenue as an INTERSTITIAL impression.
     */
    private void reportRevenueFallback(String network, String currency, double revenue) {
        if (currency == null || currency.isEmpty()) currency = "USD";
        try { Singular.adRevenue(new SingularAdData(network, currency, revenue)); } catch (Throwable e) { Log.w("reportRevenue","Native Singular revenue error: " + e); }
        try { FirebaseRevenueReporter.reportAdImpression(activity.getApplicationContext(), "AdMob", network, "INTERSTITIAL", null, currency, revenue); } catch (Throwable e) { Log.w("reportRevenue","Native Firebase revenue error: " + e); }
        Log.d("reportRevenue","Native revenue (fallback) -> net=" + network + ", cur=" + currency + ", rev=" + revenue);
    }
}
