/*
 * Shows cross-promotion interstitials one item at a time in a full-screen dialog, rotating through
 * a list parsed from the XML resource given to withConfig. load rebuilds that list and restores
 * the rotation cursor from shared preferences, but only when the stored checksum matches the
 * current list. showNext returns false until a layout is set and load has produced items;
 * otherwise it picks the next item, binds its views and clicks, and shows the dialog, saving the
 * advanced cursor once the dialog appears. currentDialog tracks the open dialog so that a new show
 * or any click dismisses it.
 */
package ads.crosspromo;

import ads.crosspromo.model.CrossPromoItem;
import ads.utils.FullscreenAdDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardavan.gunsweaponsimulator.R;
import com.gameanalytics.sdk.GameAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Interstitial Manager (Dialog-based)
 * - Using FullscreenAdDialog with onShow lifecycle
 * - Tracks current Dialog, lifecycle callbacks
 */
public final class CrossPromoInterstitialManager {

    /**
     * ON_RESUME adds an OnResume suffix to the analytics event names for a single show.
     */
    public enum Origin { DEFAULT, ON_RESUME }

    /**
     * Held weakly so the manager does not keep the activity alive; load and showNext stop early
     * once it has been collected.
     */
    private final WeakReference<Activity> actRef;
    private int xmlResId = 0;
    private int interstitialLayoutRes = 0;

    private final List<CrossPromoItem> interstitialItems = new ArrayList<>();
    /**
     * Index of the next item to show; clampCursor keeps it within 0..size-1 whenever it is read or
     * saved.
     */
    private int interstitialCursor = 0;

    /**
     * Hash of the loaded items, saved with the cursor so that a changed list restarts the rotation
     * at item 0.
     */
    private int cfgChecksum = 0;

    private Runnable onShown;
    private Runnable onClosed;
    private Dialog currentDialog;

    /**
     * Applies to the next showNext call that gets past its first checks, then goes back to
     * DEFAULT.
     */
    private Origin pendingOrigin = Origin.DEFAULT;

    private static final String PREFS_NAME   = "cross_promo_prefs";
    private static final String KEY_INTER_CURSOR   = "inter_cursor";
    private static final String KEY_INTER_CHECKSUM = "inter_cfg_checksum";

    public CrossPromoInterstitialManager(Activity activity) {
        this.actRef = new WeakReference<>(activity);
    }

    /* ----------------------------------------------------------
     * Fluent setup
     * ---------------------------------------------------------- */

    public CrossPromoInterstitialManager withConfig(int xmlResId) {
        this.xmlResId = xmlResId;
        return this;
    }

    public CrossPromoInterstitialManager withLayout(int interstitialLayoutRes) {
        this.interstitialLayoutRes = interstitialLayoutRes;
        return this;
    }

    public CrossPromoInterstitialManager setCallbacks(Runnable onShown,
                                                      Runnable onClosed) {
        this.onShown = onShown;
        this.onClosed = onClosed;
        return this;
    }

    public CrossPromoInterstitialManager setOriginForNext(Origin origin) {
        // A null origin is treated as DEFAULT.
        this.pendingOrigin = origin == null ? Origin.DEFAULT : origin;
        return this;
    }

    /* ----------------------------------------------------------
     * Load/resolve config
     * ---------------------------------------------------------- */

    public CrossPromoInterstitialManager load() {
        Activity act = actRef.get();
        if (act == null) {
            return this;
        }

        // Cleared first so a repeated load does not keep old items; the second list argument is
        // thrown away.
        interstitialItems.clear();
        CrossPromoConfigLoader.parseXml(
                act.getApplicationContext(),
                xmlResId,
                interstitialItems,
                new ArrayList<>() // unused here
        );

        cfgChecksum = computeChecksum(interstitialItems);

        Context appCtx = act.getApplicationContext();
        SharedPreferences sp = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With Integer.MIN_VALUE as the default, a first run misses the match unless the checksum
        // happens to equal it, and then the cursor default of 0 gives the same start.
        int					storedChecksum	= sp.getInt(KEY_INTER_CHECKSUM, Integer.MIN_VALUE);
        int					storedCursor	= sp.getInt(KEY_INTER_CURSOR, 0);

        if (storedChecksum == cfgChecksum) {
            // Same list, so the rotation resumes; a stored 5 with only 3 items is out of range and
            // becomes 0.
            interstitialCursor = clampCursor(storedCursor, interstitialItems.size());
        } else {
            interstitialCursor = 0;
            // Saves the new checksum with cursor 0, so later loads of the same list resume from
            // here.
            persistCursor(appCtx); // persist after rewind
        }
        return this;
    }

    /* ----------------------------------------------------------
     * Show Interstitial (Dialog)
     * ---------------------------------------------------------- */

    public boolean showNext() {
        final Activity act = actRef.get();
        if (act == null || act.isFinishing() || act.isDestroyed()) {
            return false;
        }
        if (interstitialLayoutRes == 0 || interstitialItems.isEmpty()) {
            return false;
        }

        // Reset here so the origin covers only this attempt, even when a later step returns false.
        final Origin origin = pendingOrigin;
        pendingOrigin = Origin.DEFAULT;

        // pickNextIndex already moves the in-memory cursor; the saved value changes only once the
        // dialog is actually shown.
        final int index = pickNextIndex();
        if (index < 0) {
            return false;
        }

        final CrossPromoItem item = interstitialItems.get(index);
        if (item == null) {
            return false;
        }
        // Decides both the CTA label and whether a click launches the app or opens the store.
        final boolean isInstalled = CrossPromoConfigLoader.isInstalled(act, item.packageName);

        // Inflate full-screen layout without a parent
        LayoutInflater li = LayoutInflater.from(act);
        final View layout;
        try {
            // Inflated with a null parent so the dialog holds the root; an inflation error returns
            // false before the cursor is saved.
            layout = li.inflate(interstitialLayoutRes, null, false);
        } catch (Throwable ignored) {
            return false;
        }

        // Bound before the old dialog is dismissed, so the click handlers capture this item and
        // this origin.
        bindViewsAndActions(act, layout, item, isInstalled, origin);

        // Dismiss existing
        dismissIfShowing();

        Dialog dialog = new FullscreenAdDialog(act, layout);
        dialog.setCancelable(true);
        dialog.setOnShowListener(
				dialogInterface -> {
					// Persist cursor after showing
					advanceCursorAfterShown(act.getApplicationContext(), index);
					if (onShown != null) {
						// Errors from host callbacks are swallowed so they cannot break the
						// dialog's show or dismiss handling.
						try {
							onShown.run();
						} catch (Throwable t) {
						}
					}
				});

        dialog.setOnDismissListener(
				dialogInterface -> {
					if (onClosed != null) {
						try {
							onClosed.run();
						} catch (Throwable t) {
						}
					}
					// Clears the field only if it still points at this dialog, so dismissing an
					// older dialog does not lose track of a newer one.
					if (currentDialog == dialogInterface) {
						currentDialog = null;
					}
				});

        try {
            dialog.show();
            // Set only after show succeeds; a failure leaves no tracked dialog and returns false.
            currentDialog = dialog;
        } catch (Throwable t) {
            currentDialog = null;
            return false;
        }

        return true;
    }

    /* ----------------------------------------------------------
     * Bind views and click handlers
     * ---------------------------------------------------------- */

    private void bindViewsAndActions(Activity act, View layout,
                                     CrossPromoItem item, boolean isInstalled,
                                     Origin origin) {

        // Ids are looked up by name at runtime, so a layout without one of these views just skips
        // that part of the binding.
        int idBg     = CrossPromoConfigLoader.idByName(act, "cross_bg");
        int idClose  = CrossPromoConfigLoader.idByName(act, "close_x");
        int idBanner = CrossPromoConfigLoader.idByName(act, "cross_click_image");
        int idCta    = CrossPromoConfigLoader.idByName(act, "cross_button");

        ImageView bg     = (idBg != 0)     ? (ImageView) layout.findViewById(idBg)     : null;
        ImageView close  = (idClose != 0)  ? (ImageView) layout.findViewById(idClose)  : null;
        ImageView banner = (idBanner != 0) ? (ImageView) layout.findViewById(idBanner) : null;
        TextView  cta    = (idCta != 0)    ? (TextView)  layout.findViewById(idCta)    : null;

        // Background image
        if (bg != null) {
            bg.setImageResource(item.imageRes);
        }

        // CTA label
        if (cta != null) {
            try {
                // Installed apps get the open label and others the download label; a failed lookup
                // leaves the layout's own text.
                cta.setText(act.getString(isInstalled
						? R.string.open_now
						: R.string.download_now));
            } catch (Throwable ignored) {
            }
        }

        // Click actions (banner & CTA)
        View.OnClickListener onCross = v -> {
            if (isInstalled) {
                // Installed apps are launched directly; if there is no launch intent, it falls
                // back to the store page just like the not-installed case.
                if (!tryLaunchApp(act, item.packageName)) {
                    try {
                        CrossPromoConfigLoader.openPlay(act, item.playUrl, item.packageName);
                    } catch (Throwable ignored) {
                    }
                }
            } else {
                try {
                    CrossPromoConfigLoader.openPlay(act, item.playUrl, item.packageName);
                } catch (Throwable ignored) {
                }
            }
            // The click is reported and the dialog dismissed whether or not opening the app or the
            // store worked.
            sendAnalytics(withOrigin("crossClick", origin));
            safeDismiss();
        };

        if (banner != null) {
            banner.setOnClickListener(onCross);
        }
        if (cta != null) {
            cta.setOnClickListener(onCross);
        }

        // Close (X)
        if (close != null) {
            close.setOnClickListener(
					v -> {
						// Closing sends its own event with the same origin suffix and dismisses
						// the dialog without opening anything.
						sendAnalytics(withOrigin("crossExitClick", origin));
						safeDismiss();
					});
        }
    }

    private static boolean tryLaunchApp(Activity act, String pkg) {
        // A null or blank package returns false at once, so the caller falls back to the store.
        if (pkg == null || pkg.trim().isEmpty()) {
            return false;
        }
        try {
            Intent i = act.getPackageManager().getLaunchIntentForPackage(pkg);
            if (i == null) {
                return false;
            }
            act.startActivity(i);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /* ----------------------------------------------------------
     * Cursor & persistence
     * ---------------------------------------------------------- */

    private int pickNextIndex() {
        int n = interstitialItems.size();
        if (n <= 0) {
            return -1;
        }
        // Clamps first so a cursor left out of range by a shorter list restarts at 0; for example,
        // cursor 2 of 3 returns 2 and moves the cursor to 0.
        int idx = clampCursor(interstitialCursor, n);
        interstitialCursor = (idx + 1) % n;
        return idx;
    }

    private void advanceCursorAfterShown(Context appCtx, int shownIndex) {
        int n = interstitialItems.size();
        if (n <= 0) {
            return;
        }
        interstitialCursor = (shownIndex + 1) % n;
        persistCursor(appCtx);
    }

    private void persistCursor(Context appCtx) {
        SharedPreferences sp = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sp.edit()
				.putInt(KEY_INTER_CHECKSUM, cfgChecksum)
				.putInt(KEY_INTER_CURSOR, clampCursor(interstitialCursor, interstitialItems.size()))
				.apply();
    }

    /* ----------------------------------------------------------
     * Dialog helpers
     * ---------------------------------------------------------- */

    private void dismissIfShowing() {
        final Dialog dlg = currentDialog;
        // The field is cleared before dismissing, so the dismiss listener's identity check fails
        // and does not touch a newer dialog.
        currentDialog = null;

        if (dlg != null) {
            try {
                // Only a dialog still on screen is dismissed; errors are ignored because this runs
                // just before a new dialog replaces it.
                if (dlg.isShowing()) {
                    dlg.dismiss();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private void safeDismiss() {
        final Dialog dlg = currentDialog;
        currentDialog = null;
        if (dlg != null) {
            try {
                // Runs from the click handlers while the dialog is on screen; dismissing it fires
                // the dismiss listener, which runs onClosed.
                dlg.dismiss();
            } catch (Throwable ignored) {
            }
        }
    }

    /* ----------------------------------------------------------
     * Utils
     * ---------------------------------------------------------- */

    private static int computeChecksum(List<CrossPromoItem> inter) {
        // The value depends on order, so reordering items or changing any package, image or URL
        // usually changes it; the int arithmetic wraps on overflow.
        int h = 112589;
        for (CrossPromoItem it : inter) {
            h = h * 31 + (it.packageName != null ? it.packageName.hashCode() : 0);
            h = h * 31 + it.imageRes;
            h = h * 31 + (it.playUrl != null ? it.playUrl.hashCode() : 0);
        }
        return h;
    }

    private static String withOrigin(String base, Origin origin) {
        // For example, crossClick with ON_RESUME becomes crossClickOnResume.
        return (origin == Origin.ON_RESUME) ? base + "OnResume" : base;
    }

    private static void sendAnalytics(String event) {
        GameAnalytics.addDesignEvent(event);
        // Also logs the event at error level, prefixed with Interstitial.
        Log.e("AdManagerAnalytics", "Interstitial: " + event);
    }

    private static int clampCursor(int value, int size) {
        // Any out-of-range value, including a negative one, becomes 0 instead of wrapping; size 0
        // also gives 0.
        if (size <= 0) return 0;
        return (value >= 0 && value < size) ? value : 0;
    }
}
