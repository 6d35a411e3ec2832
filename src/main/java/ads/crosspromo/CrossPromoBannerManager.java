/*
 * Rotates a list of cross-promo banner images inside a FrameLayout of the host Activity, showing
 * one item per tick on a main-thread Handler. load() fills the banner list from an XML resource
 * through CrossPromoConfigLoader. When a checksum of that list matches the stored one, it also
 * restores the saved cursor and last-shown index from SharedPreferences. start() builds the
 * ImageView, shows an item at once and schedules rotateTask, which shows the next item and reposts
 * itself each interval. Rotation ends when showNext fails, the gate refuses or the Activity is
 * gone. load() must run before start(); otherwise the list is empty and start() hides the
 * container and stops.
 */
package ads.crosspromo;

import ads.crosspromo.model.CrossPromoItem;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages cross-promo banner ad rotation within a host {@link Activity}.
 *
 * <p>The Activity is held as a {@link WeakReference}; the rotation stops
 * when it is gone, finishing or destroyed.
 *
 * <p>Workflow:
 * <ol>
 *   <li>Construct with {@link #CrossPromoBannerManager(Activity)}</li>
 *   <li>Configure via {@link #withConfig}, {@link #attachContainer}, {@link #setIntervalMs}</li>
 *   <li>Call {@link #load()} to parse XML and restore state</li>
 *   <li>Call {@link #start()} to begin rotation</li>
 *   <li>Call {@link #stop()} to pause rotation</li>
 *   <li>Call {@link #detach()} to clear the container and drop the banner view</li>
 * </ol>
 */
@SuppressWarnings({"unused"})
public final class CrossPromoBannerManager {

    // ===== Prefs =====
    private static final String PREFS_NAME = "cross_promo_prefs";
    // Holds the checksum of the banner list that was last loaded; a mismatch in load() resets the
    // cursor and the last-shown index.
    private static final String KEY_BANNER_CHECKSUM = "banner_cfg_checksum";
    private static final String KEY_BANNER_CURSOR = "banner_cursor";
    private static final String KEY_BANNER_LAST_SHOWN = "banner_last_shown";

    // Optional veto consulted before every show; false hides the banner, and an exception thrown
    // from canShow() counts as allowed (see gateAllows).
    public interface ShowGate {
        boolean canShow();
    }

    // ===== Weak refs =====
    private final WeakReference<Activity> actRef;

    // ===== Host config =====
    private int xmlResId = 0;
    // Zero means no container, so resolveContainer returns null and start() does nothing.
    private int bannerContainerId = 0;

    // ===== Timing =====
    private long bannerIntervalMs = 35_000L;

    // ===== Data =====
    private final List<CrossPromoItem> bannerItems = new ArrayList<>();
    // Order-sensitive hash of the current bannerItems, compared against the stored value in
    // load().
    private int cfgChecksum = 0;
    // Index of the item to show next; it is clamped to the list size on every read and write, so a
    // stale value falls back to 0.
    private int bannerCursor = 0;
    // -1 means nothing has been shown yet.
    private int lastShownIdx = -1;

    // ===== Runtime refs =====
    private ImageView bannerView;
    // True only between start() scheduling rotateTask and a stop() or failed tick; it keeps
    // start() from posting the task twice.
    private boolean running = false;
    // Bound to the main looper so that rotateTask changes views on the UI thread.
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Runnable onTick;           // optional hook fired after each show attempt
    private ShowGate showGate;         // optional

    // The finally block reposts only while running is still true, so both early returns, which
    // clear it, end the loop. The delay is floored at 1000 ms, e.g. an interval of 200 ms is
    // posted as 1000 ms.
    private final Runnable rotateTask = new Runnable() {
        @Override public void run() {
            try {
                Activity a = actRef.get();
                if (a == null || a.isFinishing() || a.isDestroyed()) {
                    running = false;
                    return;
                }

                boolean shown = showNext(a);

                // Always tick, even when nothing was shown
                fireTick();

                // showNext returns false for a refused gate, an empty list, a null item or a
                // missing view; the container is then hidden and rotation stays off until start()
                // runs again.
                if (!shown) {
                    FrameLayout c = resolveContainer(a);
                    if (c != null) c.setVisibility(View.GONE);
                    running = false;
                    return;
                }

            } finally {
                if (running) {
                    handler.postDelayed(this, Math.max(1_000L, bannerIntervalMs));
                }
            }
        }
    };

    public CrossPromoBannerManager(Activity activity) {
        this.actRef = new WeakReference<>(activity);
    }

    // ---------------- Fluent config ----------------

    public CrossPromoBannerManager withConfig(int xmlResId) {
        this.xmlResId = xmlResId;
        return this;
    }

    public CrossPromoBannerManager attachContainer(int bannerContainerId) {
        this.bannerContainerId = bannerContainerId;
        return this;
    }

    // The value is not validated here; anything under 1000 ms is raised to 1000 ms when the task
    // is scheduled.
    public CrossPromoBannerManager setIntervalMs(long intervalMs) {
        this.bannerIntervalMs = intervalMs;
        return this;
    }

    public CrossPromoBannerManager setOnTick(Runnable onTick) {
        this.onTick = onTick;
        return this;
    }

    public CrossPromoBannerManager setShowGate(ShowGate gate) {
        this.showGate = gate;
        return this;
    }

    // ---------------- Lifecycle ----------------

    /** Starts rotation if it is not already running. */
    public void onForeground() {
        if (!running) start();
    }

    /** Stops rotation. */
    public void onBackground() {
        stop();
    }

    /** Returns the banner view, or null if it has not been created. */
    public View getBannerView() {
        return bannerView;
    }

    public CrossPromoBannerManager load() {
        Activity a = actRef.get();
        if (a == null) return this;

        // Cleared before parsing so that a resource id of 0 or a failed parse leaves an empty list
        // rather than stale items.
        bannerItems.clear();
        CrossPromoConfigLoader.parseXml(
                a.getApplicationContext(), xmlResId, /*interstitials*/ new ArrayList<>(), bannerItems
        );

        cfgChecksum = computeChecksum(bannerItems);

        Context app = a.getApplicationContext();
        SharedPreferences sp = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key yields Integer.MIN_VALUE, which a real checksum will almost never match,
        // so a first run takes the reset branch.
        int oldChecksum = sp.getInt(KEY_BANNER_CHECKSUM, Integer.MIN_VALUE);
        int oldCursor = sp.getInt(KEY_BANNER_CURSOR, 0);
        int oldLastShown = sp.getInt(KEY_BANNER_LAST_SHOWN, -1);

        boolean sameConfig = (oldChecksum == cfgChecksum);

        if (sameConfig) {
            // Stored indexes are clamped in case the list shrank; an out-of-range cursor becomes 0
            // and an out-of-range last-shown index becomes -1.
            bannerCursor = clampIndex(oldCursor, bannerItems.size());
            lastShownIdx = clampLastShown(oldLastShown, bannerItems.size());
        } else {
            bannerCursor = 0;
            lastShownIdx = -1;
            // Writes the reset state together with the new checksum, so the next load() restores
            // from this configuration.
            persistState(app);
        }
        return this;
    }

    public void start() {
        Activity a = actRef.get();
        if (a == null) return;

        FrameLayout container = resolveContainer(a);
        if (container == null) return;

        // The gate is checked before the view is created, so a refused start leaves no banner view
        // and a hidden container.
        if (!gateAllows()) {
            stop();
            container.setVisibility(View.GONE);
            return;
        }

        ensureBannerView(a, container);

        // Shows an item immediately rather than waiting one interval; this also advances the
        // cursor.
        boolean shown = showNext(a);

        // Always tick on start
        fireTick();

        if (!shown) {
            container.setVisibility(View.GONE);
            stop();
            return;
        }

        container.setVisibility(View.VISIBLE);

        // If rotation is already running, the existing schedule is kept; removeCallbacks makes
        // sure only one rotateTask is ever queued.
        if (!running) {
            running = true;
            handler.removeCallbacks(rotateTask);
            handler.postDelayed(rotateTask, Math.max(1_000L, bannerIntervalMs));
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(rotateTask);
    }

    /**
     * Teardown: removes handler callbacks, clears the container and
     * drops the banner view.
     */
    public void detach() {
        stop();
        Activity a = actRef.get();
        if (a != null && bannerContainerId != 0) {
            FrameLayout c = resolveContainer(a);
            if (c != null) {
                c.removeAllViews();
            }
        }
        // Dropping the view makes the next start() rebuild it through ensureBannerView, since
        // showNext returns false while it is null.
        bannerView = null;
    }

    // Shows the next item without firing onTick, touching running or resetting the timer; it does
    // nothing visible if no banner view exists yet.
    public void rotateNow() {
        Activity a = actRef.get();
        if (a == null || a.isFinishing() || a.isDestroyed()) return;
        showNext(a);
    }

    // ---------------- Internals ----------------

    private FrameLayout resolveContainer(Activity a) {
        if (bannerContainerId == 0) return null;
        return a.findViewById(bannerContainerId);
    }

    private void ensureBannerView(Activity a, FrameLayout container) {
        // The view is created only once; a fresh one replaces any existing children of the
        // container.
        if (bannerView != null) return;

        ImageView iv = new ImageView(a);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setAdjustViewBounds(true);
        iv.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));

        container.removeAllViews();
        container.addView(iv);

        bannerView = iv;
    }

    private boolean showNext(Activity a) {
        if (bannerView == null) return false;

        if (!gateAllows()) return false;

        int idx = pickNextIndex();
        if (idx < 0) {
            clearBanner();
            return false;
        }

        CrossPromoItem item = bannerItems.get(idx);
        if (item == null) {
            clearBanner();
            return false;
        }

        applyImage(a, item);

        // The state is saved after every successful show, so a restart resumes at the following
        // item.
        lastShownIdx = idx;
        persistState(a.getApplicationContext());
        return true;
    }

    private void clearBanner() {
        if (bannerView == null) return;
        // Only the image is hidden here; callers decide whether to hide the container as well.
        bannerView.setVisibility(View.GONE);
        bannerView.setOnClickListener(null);
    }

    private void applyImage(Activity a, CrossPromoItem item) {
        if (bannerView == null) return;

        bannerView.setImageResource(item.imageRes);

        bannerView.setVisibility(View.VISIBLE);
        // Errors from opening the store are swallowed, so a click can never throw into the UI.
        bannerView.setOnClickListener(v -> {
            try {
                CrossPromoConfigLoader.openPlay(a, item.playUrl, item.packageName);
            } catch (Throwable ignored) {
            }
        });
    }

    // Returns the clamped cursor and advances it cyclically, or -1 for an empty list. With three
    // items and cursor 2 it returns 2 and the cursor becomes 0; a stale cursor of 5 is clamped to
    // 0, returning 0 and leaving the cursor at 1.
    private int pickNextIndex() {
        int sz = bannerItems.size();
        if (sz <= 0) return -1;

        int start = clampIndex(bannerCursor, sz);
        bannerCursor = (start + 1) % sz;
        return start;
    }

    private boolean gateAllows() {
        try {
            // A null gate allows showing; an exception from canShow() also allows it.
            return showGate == null || showGate.canShow();
        } catch (Throwable ignored) {
            return true;
        }
    }

    private void fireTick() {
        if (onTick != null) {
            try {
                onTick.run();
            } catch (Throwable ignored) {
            }
        }
    }

    // The indexes are clamped before writing, so stored values always fit the current list size.
    private void persistState(Context appCtx) {
        SharedPreferences sp = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sp.edit()
                .putInt(KEY_BANNER_CHECKSUM, cfgChecksum)
                .putInt(KEY_BANNER_CURSOR, clampIndex(bannerCursor, bannerItems.size()))
                .putInt(KEY_BANNER_LAST_SHOWN, clampLastShown(lastShownIdx, bannerItems.size()))
                .apply();
    }

    // Polynomial hash over each item's package, image id and URL, in list order; reordering items
    // changes it, and int overflow simply wraps.
    private static int computeChecksum(List<CrossPromoItem> list) {
        int h = 112589;
        for (CrossPromoItem it : list) {
            h = h * 31 + (it.packageName != null ? it.packageName.hashCode() : 0);
            h = h * 31 + it.imageRes;
            h = h * 31 + (it.playUrl != null ? it.playUrl.hashCode() : 0);
        }
        return h;
    }

    // An empty list or an out-of-range index maps to 0.
    private static int clampIndex(int idx, int size) {
        if (size <= 0) return 0;
        if (idx < 0 || idx >= size) return 0;
        return idx;
    }

    // An empty list or an out-of-range index maps to -1.
    private static int clampLastShown(int last, int size) {
        if (size <= 0) return -1;
        if (last < 0 || last >= size) return -1;
        return last;
    }
}
