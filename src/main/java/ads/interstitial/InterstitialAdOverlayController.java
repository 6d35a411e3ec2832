package ads.interstitial;

import android.os.Handler;
import android.os.Looper;

/**
 * InterstitialAdOverlayController
 *
 * Purpose
 * - Encapsulates the scaffolding around a fullscreen ad:
 *   overlay visibility, open-guard timers, timeouts, and delayed hides.
 * - Keeps the manager’s code focused on orchestration while this class provides:
 *   • An overlay timeout task.
 *   • An open guard task that can be armed and cancelled.
 *   • Crash-safe main-thread dispatches.
 *
 * Notes
 * - loadMuteUntil & lastShowArmTs are exposed in getters to keep call sites tight.
 */
final class InterstitialAdOverlayController {

    /**
     * Bound to the main looper whatever thread constructs the controller.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    // callbacks (manager wires these once)
    private Runnable showOverlayCb;
    private Runnable hideOverlayCb;

    // internal timers
    private Runnable overlayTimeoutTask;
    private Runnable openGuard;

    // loader mute window
    private volatile long lastShowArmTs = 0L;
    private volatile long loadMuteUntil = 0L;

    // tunables
    private final long OPEN_GUARD_MS;
    private final long OVERLAY_TIMEOUT_MS;
    private final long OVERLAY_HIDE_AFTER_SHOW_MS;

    InterstitialAdOverlayController(long openGuardMs, long overlayTimeoutMs, long overlayHideAfterShowMs) {
        this.OPEN_GUARD_MS = openGuardMs;
        this.OVERLAY_TIMEOUT_MS = overlayTimeoutMs;
        this.OVERLAY_HIDE_AFTER_SHOW_MS = overlayHideAfterShowMs;
    }

    void setCallbacks(Runnable onShow, Runnable onHide) {
        this.showOverlayCb = onShow;
        this.hideOverlayCb = onHide;
    }

    // ---------------------------------------------------------------------------------------------
    // Getters for flags we must coordinate with the manager
    // ---------------------------------------------------------------------------------------------
    long getLoadMuteUntil() { return loadMuteUntil; }
    long getLastShowArmTs() { return lastShowArmTs; }

    // ---------------------------------------------------------------------------------------------
    // Overlay control
    // ---------------------------------------------------------------------------------------------

    /** Show the overlay and schedule the given timeout task. */
    void overlayShowWithTimeout(Runnable softCancel) {
        lastShowArmTs = System.currentTimeMillis();
        // Mute background loads briefly:
        loadMuteUntil = lastShowArmTs + OPEN_GUARD_MS + 1_200L;

        // Read into a local at call time, so a later setCallbacks does not change a show that is
        // already posted.
        Runnable onShow = showOverlayCb;
        if (onShow != null) main.post(() -> {
            try { onShow.run(); } catch (Throwable ignore) {}
        });

        // Only one timeout is pending at a time; a new show cancels the previous one.
        clearOverlayTimeout();
        // Posted unwrapped so clearOverlayTimeout can remove this exact Runnable. Anything it
        // throws is not caught here.
        overlayTimeoutTask = softCancel;
        main.postDelayed(overlayTimeoutTask, OVERLAY_TIMEOUT_MS);
    }

    /** Immediate overlay removal (used by internal flows). */
    void overlayHide() {
        // Cancels the timeout so it cannot fire after the overlay is hidden.
        clearOverlayTimeout();
        Runnable onHide = hideOverlayCb;
        if (onHide != null) main.post(() -> {
            try { onHide.run(); } catch (Throwable ignore) {}
        });
    }

    /** Hide the overlay after the configured delay. */
    void hideOverlaySmooth() {
        // Because it goes through postUI, the pending hide can only be cancelled by destroy.
        postUI(OVERLAY_HIDE_AFTER_SHOW_MS, this::overlayHide);
    }

    /** Cancel a pending overlay timeout if scheduled. */
    void clearOverlayTimeout() {
        if (overlayTimeoutTask != null) {
            main.removeCallbacks(overlayTimeoutTask);
            overlayTimeoutTask = null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Open guard
    // ---------------------------------------------------------------------------------------------

    /** Schedule the guard task to run after the open guard period. */
    void armOpenGuard(Runnable guardTask) {
        // Keeps a single guard pending.
        cancelOpenGuard();
        openGuard = guardTask;
        main.postDelayed(openGuard, OPEN_GUARD_MS);
    }

    /** Clear the guard if it’s been set. */
    void cancelOpenGuard() {
        if (openGuard != null) {
            main.removeCallbacks(openGuard);
            openGuard = null;
        }
    }

    /** Clear the load mute window and drop any guard timer. */
    void unmuteLoadsAndCancelGuards() {
        cancelOpenGuard();
        // A value of 0 places every current time past the mute window.
        loadMuteUntil = 0L;
    }

    // ---------------------------------------------------------------------------------------------
    // UI thread helpers
    // ---------------------------------------------------------------------------------------------

    /** Delayed, crash-safe dispatch on the main thread. */
    void postUI(long delay, Runnable r) {
        if (r == null) return;
        // Negative delays are clamped to 0, which runs the task on the next loop turn.
        main.postDelayed(() -> {
            try { r.run(); } catch (Throwable ignore) {}
        }, Math.max(0, delay));
    }

    /** Immediate-if-on-main, else posted. */
    void runOnMain(Runnable r) {
        if (r == null) return;
        // On the main thread the task runs before this returns; on other threads it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try { r.run(); } catch (Throwable ignore) {}
        } else {
            main.post(() -> {
                try { r.run(); } catch (Throwable ignore) {}
            });
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------------------------------

    /** Remove all pending callbacks and messages. */
    void destroy() {
        try { clearOverlayTimeout(); } catch (Throwable ignore) {}
        try { cancelOpenGuard(); } catch (Throwable ignore) {}
        // Also drops the wrapped tasks from postUI, runOnMain and the overlay callbacks, which
        // cannot be removed one by one.
        try { main.removeCallbacksAndMessages(null); } catch (Throwable ignore) {}
    }
}
