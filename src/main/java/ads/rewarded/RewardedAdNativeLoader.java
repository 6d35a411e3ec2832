/*
 * Loads Google Mobile Ads native ads into numbered slots and shows one at a time as a fullscreen
 * dialog. Callers map ad unit ids to slot indexes through loadAdByIndex or loadAds, which start
 * asynchronous requests. A load result is kept only if its generation still matches loadGen and
 * its slot is still in flight. A show inflates the layout, fills it through populateAdView and
 * wires paid events to the reporter. Closing the dialog destroys the ad and frees its slot;
 * bumpGen and destroyAll make late load results get discarded.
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
import android.view.Window;
import android.view.WindowManager;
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

/**
 * RewardedAdNativeLoader
 *
 * - Container: R.layout.native_fullscreen_interstitial
 * - Close: nút X hoặc back
 * - Paid callback qua RewardedAdPaidReporter
 */
final class RewardedAdNativeLoader {

    /**
     * Receives display, close and load events; all three report the ad unit id for the slot.
     */
    interface AdDisplayListener {
        void onAdDisplayed(String adUnit);
        void onAdClosed(String adUnit);
        void onAdLoaded(String adUnit, int index);
    }

    private static final String TAG = "RwdNativeLoader";

    private final Activity activity;
    private final RewardedAdPaidReporter paid; // nullable

    /**
     * Kept in step with indexToUnit by both load entry points and cleared only by destroyAll. If
     * one unit id sits at two indexes, this map keeps the last one written, e.g. ["a","b","a"]
     * maps "a" to 2.
     */
    private final Map<String, Integer> unitToIndex = new HashMap<>();
    private final Map<Integer, String> indexToUnit = new HashMap<>();

    /**
     * At most one ready ad per slot; a shown ad stays here until its dialog is dismissed.
     */
    private final Map<Integer, NativeAd> loadedAds = new HashMap<>();
    /**
     * Slots with a request outstanding; internalLoad skips them, so a slot has no more than one
     * request at a time.
     */
    private final Set<Integer> inflight = new HashSet<>();
    private final Queue<Integer> pendingLoads = new ArrayDeque<>();
    /**
     * Generation counter; each load captures it and discards its result if it has changed by the
     * time the callback runs.
     */
    private int loadGen;

    private AdDisplayListener listener;

    RewardedAdNativeLoader(Activity activity, RewardedAdPaidReporter paid) {
        this.activity = activity;
        this.paid = paid;
    }

    void setAdDisplayListener(AdDisplayListener l) { this.listener = l; }

    // Bỏ các lượt load đang chạy/đang chờ; ad về sau sẽ bị hủy
    void bumpGen() {
        // Late results are dropped because every load callback checks its generation and
        // inflight.remove(index).
        loadGen++;
        // Clearing the in-flight set lets the same slots be requested again at once, and their
        // older results then fail the generation check; ads already in loadedAds stay showable.
        inflight.clear();
        pendingLoads.clear();
    }

    /** Load một theo index. */
    void loadAdByIndex(int index, String adUnitId) {
        // Negative indexes and null or empty unit ids are ignored without recording a mapping.
        if (index < 0 || adUnitId == null || adUnitId.isEmpty()) return;
        // The mapping is stored even if internalLoad then declines to load, so unitToIndex can
        // resolve a slot that has no ad.
        indexToUnit.put(index, adUnitId);
        unitToIndex.put(adUnitId, index);
        internalLoad(index, adUnitId);
    }

    /** Load tuần tự theo danh sách. */
    void loadAds(List<String> adUnitIds) {
        if (adUnitIds == null) return;

        // Slots are list positions: null or empty entries are skipped but keep their position, so
        // ["a","","c"] loads slots 0 and 2.
        for (int i = 0; i < adUnitIds.size(); i++) {
            String id = adUnitIds.get(i);
            if (id == null || id.isEmpty()) continue;
            indexToUnit.put(i, id);
            unitToIndex.put(id, i);
            pendingLoads.offer(i);
        }
        // Every queued slot is started in this one call; loadAd is asynchronous, so none waits for
        // another to finish.
        drainLoads();
    }

    boolean hasAnyAdLoaded() { return !loadedAds.isEmpty(); }
    boolean hasLoadedIndex(int index) { return loadedAds.containsKey(index); }

    Integer resolveIndexForUnitId(String adUnitId) { return unitToIndex.get(adUnitId); }

    /** Show đúng theo thứ tự AdIds; fallback item có ad đầu tiên. */
    boolean showFirstAvailableAdInOrder(List<String> adUnitIdsOrder) {
        // First pass follows the given order and shows the first unit whose slot has an ad. If
        // none match, any loaded slot is shown, in HashMap iteration order, which is not tied to
        // the list order.
        if (adUnitIdsOrder == null || adUnitIdsOrder.isEmpty()) return false;
        for (String id : adUnitIdsOrder) {
            Integer idx = unitToIndex.get(id);
            if (idx != null && loadedAds.containsKey(idx)) {
                return showByIndex(idx);
            }
        }
        for (Map.Entry<Integer, NativeAd> e : loadedAds.entrySet()) {
            if (e.getValue() != null) return showByIndex(e.getKey());
        }
        return false;
    }

    /* ================= DEBUG helper ================= */
    boolean showFirstAvailableOnActivity(List<String> adUnitIdsOrder, Activity host) {
        // Same selection as showFirstAvailableAdInOrder but shows on the given host activity
        // instead of the loader's own.
        if (adUnitIdsOrder == null || adUnitIdsOrder.isEmpty()) return false;
        for (String id : adUnitIdsOrder) {
            Integer idx = unitToIndex.get(id);
            if (idx != null && loadedAds.containsKey(idx)) {
                return showByIndexOnActivity(idx, host);
            }
        }
        for (Map.Entry<Integer, NativeAd> e : loadedAds.entrySet()) {
            if (e.getValue() != null) return showByIndexOnActivity(e.getKey(), host);
        }
        return false;
    }

    boolean showByIndex(int index) { return showByIndexOnActivity(index, activity); }

    boolean showByIndexOnActivity(int index, Activity host) {
        final NativeAd ad = loadedAds.get(index);
        if (ad == null) return false;

        // Used as the unit id for the close, display and paid reports; "<unknown>" when the slot
        // has no recorded mapping.
        final String unitForPaid = indexToUnit.getOrDefault(index, "<unknown>");

        // Inflate container
        View container;
        try {
            // Inflated without a parent because the view becomes the dialog's content.
            container = LayoutInflater.from(host)
                    .inflate(R.layout.native_fullscreen_interstitial, null, false);
        } catch (Error oom) {
            Log.w(TAG, "OOM inflate idx="+index);
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "inflate error idx="+index+": "+t);
            return false;
        }

        // Populate NativeAdView
        final NativeAdView nav = container.findViewById(R.id.native_unified_ad_wrap);
        try {
            // A render failure is ignored, so the dialog can still appear with empty or partly
            // filled asset views.
            populateAdView(ad, nav);
        } catch (Throwable t) {
            // nếu render lỗi, vẫn show bình thường
        }

        // Dialog fullscreen
        final FullscreenAdDialog dialog = new FullscreenAdDialog(host, container);
        dialog.setCancelable(true);                 // back vẫn đóng

        // Cleanup khi dialog dismiss
        dialog.setOnDismissListener(dlg -> {
            try { ad.destroy(); } catch (Throwable ignored) {}
            loadedAds.remove(index);
            if (listener != null) listener.onAdClosed(unitForPaid);
        });

        // Fullscreen sizing
        final Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }

        // X button
        View xBtn = container.findViewById(R.id.x_button);
        if (xBtn != null) xBtn.setOnClickListener(v -> {
            try { dialog.dismiss(); } catch (Throwable ignored) {}
        });

        // Paid listener
        try {
            // Revenue arrives in micros of the reported currency, e.g. 2500 micros becomes 0.0025;
            // zero or negative values and a missing reporter skip the report.
            ad.setOnPaidEventListener(adValue -> {
                try {
                    double valueUsd = adValue.getValueMicros() / 1_000_000d;
                    String cur = adValue.getCurrencyCode();
                    if (paid != null && valueUsd > 0d) {
                        paid.onPaid("AdMob", cur, valueUsd, unitForPaid);
                    }
                } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}

        // Show
        try {
            // If show throws, the ad is destroyed and its slot freed, and no display event is
            // sent.
            dialog.show();
        } catch (Throwable t) {
            // Nếu không show được (window lỗi etc.) -> cleanup và coi như fail
            try { ad.destroy(); } catch (Throwable ignored) {}
            loadedAds.remove(index);
            return false;
        }

        if (listener != null) listener.onAdDisplayed(unitForPaid);
        return true;
    }

    /** Destroy & dọn sạch. */
    void destroyAll() {
        // Afterwards, loads still in flight find a newer generation and destroy their ad on arrival.
        loadGen++;
        // Iterates over a copy of the values before clearing the map.
        for (NativeAd ad : new ArrayList<>(loadedAds.values())) {
            try { ad.destroy(); } catch (Throwable ignored) {}
        }
        loadedAds.clear();
        inflight.clear();
        pendingLoads.clear();
        // After this, resolveIndexForUnitId returns null until a load entry point records mappings
        // again.
        unitToIndex.clear();
        indexToUnit.clear();
    }

    // ===================== helpers =====================

    private void drainLoads() {
        while (!pendingLoads.isEmpty()) {
            Integer idx = pendingLoads.poll();
            if (idx == null) continue;
            // A slot without a mapped unit is dropped from the queue without loading.
            String unit = indexToUnit.get(idx);
            if (unit != null) internalLoad(idx, unit);
        }
    }

    private void internalLoad(final int index, final String adUnitId) {
        // Does nothing while the activity is not alive, while the slot is in flight, or while it
        // already holds an ad.
        if (!ActivityChecks.isAlive(activity) || inflight.contains(index) || loadedAds.containsKey(index)) return;
        inflight.add(index);
        // Captured so the callbacks below can tell whether bumpGen or destroyAll ran after this
        // request started.
        final int myGen = loadGen;
        Log.d(TAG, "load START idx="+index);

        try {
            AdLoader.Builder b;
            try {
                b = new AdLoader.Builder(activity, adUnitId);
            } catch (Error oom) {
                inflight.remove(index);
                Log.w(TAG, "OOM building AdLoader idx="+index);
                return;
            }

            b.forNativeAd(ad -> {
                // nếu bị “cướp slot” (inflight bump), hủy native vừa load
                if (myGen != loadGen || !inflight.remove(index)) {
                    try { ad.destroy(); } catch (Throwable ignored) {}
                    return;
                }
                // put returns any ad already in the slot, which is destroyed so only the new one
                // is kept.
                NativeAd old = loadedAds.put(index, ad);
                if (old != null) {
                    try { old.destroy(); } catch (Throwable ignored) {}
                }
                Log.d(TAG, "load OK idx="+index);
                if (listener != null) listener.onAdLoaded(adUnitId, index);
            });

            b.withAdListener(new AdListener() {
                @Override public void onAdFailedToLoad(LoadAdError error) {
                    // A stale failure is ignored; a current one frees the slot so a later load can
                    // retry it.
                    if (myGen != loadGen || !inflight.remove(index)) return;
                    NativeAd ad = loadedAds.remove(index);
                    if (ad != null) { try { ad.destroy(); } catch (Throwable ignored) {} }
                    Log.w(TAG, "load FAILED idx="+index+" code="+error.getCode());
                }
            });

            // AdChoices icon goes in the top-right corner and video assets start muted.
            NativeAdOptions opts = new NativeAdOptions.Builder()
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                    .setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build())
                    .build();
            b.withNativeAdOptions(opts);

            b.build().loadAd(new AdRequest.Builder().build());
        } catch (Throwable ex) {
            inflight.remove(index);
            NativeAd ad = loadedAds.remove(index);
            if (ad != null) { try { ad.destroy(); } catch (Throwable ignored) {} }
            Log.w(TAG, "load exception idx="+index+": "+ex);
        }
    }

    /**
     * Each asset view is optional: it is bound only if the layout has it with the expected type,
     * and hidden when the ad lacks that asset. The views are registered with the NativeAdView
     * before setNativeAd is called last, as the SDK expects.
     */
    private void populateAdView(NativeAd ad, NativeAdView nav) {
        // Headline
        View hv = nav.findViewById(R.id.ad_headline);
        if (hv instanceof TextView) {
            TextView tv = (TextView) hv;
            nav.setHeadlineView(tv);
            if (ad.getHeadline() != null) {
                tv.setText(ad.getHeadline());
                tv.setVisibility(View.VISIBLE);
            } else tv.setVisibility(View.GONE);
        }

        // Body
        View bv = nav.findViewById(R.id.ad_body);
        if (bv instanceof TextView) {
            TextView tv = (TextView) bv;
            nav.setBodyView(tv);
            if (ad.getBody() != null) {
                tv.setText(ad.getBody());
                tv.setVisibility(View.VISIBLE);
            } else tv.setVisibility(View.GONE);
        }

        // CTA
        View cv = nav.findViewById(R.id.ad_call_to_action);
        if (cv != null) {
            nav.setCallToActionView(cv);
            if (cv instanceof TextView) {
                TextView tv = (TextView) cv;
                if (ad.getCallToAction() != null) {
                    tv.setText(ad.getCallToAction());
                    tv.setVisibility(View.VISIBLE);
                } else tv.setVisibility(View.GONE);
            } else {
                cv.setVisibility(ad.getCallToAction() != null ? View.VISIBLE : View.GONE);
            }
        }

        // Media
        MediaView mv = nav.findViewById(R.id.media_view);
        if (mv != null) {
            nav.setMediaView(mv);
            try {
                if (ad.getMediaContent() != null) {
                    mv.setMediaContent(ad.getMediaContent());
                    mv.setVisibility(View.VISIBLE);
                } else mv.setVisibility(View.GONE);
            } catch (Throwable t) {
                // A media failure hides the media view instead of aborting the other assets.
                mv.setVisibility(View.GONE);
            }
        }

        // Icon (optional)
        View iv = nav.findViewById(R.id.ad_icon);
        if (iv instanceof ImageView) {
            ImageView img = (ImageView) iv;
            nav.setIconView(img);
            if (ad.getIcon() != null && ad.getIcon().getDrawable() != null) {
                img.setImageDrawable(ad.getIcon().getDrawable());
                img.setVisibility(View.VISIBLE);
            } else img.setVisibility(View.GONE);
        }

        nav.setNativeAd(ad);
    }
}
