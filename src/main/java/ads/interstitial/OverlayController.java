/*
 * Runs overlay show/hide and guard timers on a main-looper Handler, keeping the pending timeout
 * and open-guard runnables so each can be cancelled or replaced. Arming a show records its time,
 * sets a load-mute deadline and schedules a fallback timeout that a hide cancels. Overlay
 * callbacks come from setCallbacks, and they run wrapped so their exceptions are dropped.
 */
package ads.interstitial;

import android.os.Handler;
import android.os.Looper;

final class OverlayController {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final long openGuardMs;
    private final long overlayTimeoutMs;
    private final long overlayHideAfterShowMs;

    /**
     * The last posted runnables, kept so removeCallbacks can cancel exactly them.
     */
    private Runnable overlayTimeoutTask;
    private Runnable openGuard;

    private Runnable showOverlayCb;
    private Runnable hideOverlayCb;

    private volatile long lastShowArmTs = 0L;
    /**
     * Deadline before which loads count as muted; 0 means no mute.
     */
    private volatile long loadMuteUntil = 0L;

    OverlayController(long openGuardMs, long overlayTimeoutMs, long overlayHideAfterShowMs) {
        this.openGuardMs = openGuardMs;
        this.overlayTimeoutMs = overlayTimeoutMs;
        this.overlayHideAfterShowMs = overlayHideAfterShowMs;
    }

    void setCallbacks(Runnable showOverlay, Runnable hideOverlay) {
        this.showOverlayCb = showOverlay;
        this.hideOverlayCb = hideOverlay;
    }

    long getLoadMuteUntil() { return loadMuteUntil; }
    long getLastShowArmTs() { return lastShowArmTs; }

    void overlayShowWithTimeout(Runnable fallbackTimeoutTask) {
        lastShowArmTs = System.currentTimeMillis();
        // Example: openGuardMs 3000 mutes loads until 4200 ms after arming.
        loadMuteUntil = lastShowArmTs + openGuardMs + 1200L;

        Runnable showCb = showOverlayCb;
        // Posted even from the main thread, so the show runs after the current work.
        if (showCb != null) mainHandler.post(() -> { try { showCb.run(); } catch (Throwable ignored) {} });

        // The previous timeout is removed before replacing it, so only one is pending.
        clearOverlayTimeout();
        overlayTimeoutTask = fallbackTimeoutTask;
        mainHandler.postDelayed(fallbackTimeoutTask, overlayTimeoutMs);
    }

    void overlayHide() {
        clearOverlayTimeout();
        Runnable hideCb = hideOverlayCb;
        if (hideCb != null) mainHandler.post(() -> { try { hideCb.run(); } catch (Throwable ignored) {} });
    }

    void hideOverlaySmooth() {
        // Waits overlayHideAfterShowMs before hiding, which also cancels the fallback timeout.
        postUI(overlayHideAfterShowMs, this::overlayHide);
    }

    void clearOverlayTimeout() {
        Runnable task = overlayTimeoutTask;
        if (task != null) {
            mainHandler.removeCallbacks(task);
            overlayTimeoutTask = null;
        }
    }

    void armOpenGuard(Runnable r) {
        // Replaces any pending guard; the new one runs after openGuardMs unless cancelled.
        cancelOpenGuard();
        openGuard = r;
        mainHandler.postDelayed(r, openGuardMs);
    }

    void cancelOpenGuard() {
        Runnable guard = openGuard;
        if (guard != null) {
            mainHandler.removeCallbacks(guard);
            openGuard = null;
        }
    }

    void unmuteLoadsAndCancelGuards() {
        cancelOpenGuard();
        // Zero ends the mute, since any current time is past it.
        loadMuteUntil = 0L;
    }

    void postUI(long delayMs, Runnable r) {
        if (r == null) return;
        // Negative delays are clamped to 0.
        mainHandler.postDelayed(() -> { try { r.run(); } catch (Throwable ignored) {} }, Math.max(0L, delayMs));
    }

    void runOnMain(Runnable r) {
        if (r == null) return;
        // Runs inline when already on the main looper, otherwise posts.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try { r.run(); } catch (Throwable ignored) {}
        } else {
            mainHandler.post(() -> { try { r.run(); } catch (Throwable ignored) {} });
        }
    }

    void destroy() {
        try { clearOverlayTimeout(); } catch (Throwable ignored) {}
        try { cancelOpenGuard(); } catch (Throwable ignored) {}
        // Removing with a null token drops every pending post, including wrapped show/hide and
        // postUI tasks that have no stored reference.
        try { mainHandler.removeCallbacksAndMessages(null); } catch (Throwable ignored) {}
    }
}
