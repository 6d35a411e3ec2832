/*
 * Holds the timing state around a rewarded show. armShowWindow sets a load-mute deadline and a
 * show token together. At most one open-guard runnable is pending on the main-thread handler, and
 * a helper runs work on the main thread.
 */
package ads.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

final class RewardedUiGate {

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());

    private final long openGuardMs;
    private final long loadMuteExtraMs;

    private volatile long loadMuteUntil = 0L;
    private volatile long showToken = 0L;

    /**
     * Starts at 1 and is pre-incremented, so the first token issued is 2 and never equals the
     * initial 0.
     */
    private long tokenCounter = 1;

    private Runnable openGuard;

    RewardedUiGate(Activity activity, long openGuardMs, long loadMuteExtraMs) {
        this.activity = activity;
        this.openGuardMs = openGuardMs;
        this.loadMuteExtraMs = loadMuteExtraMs;
    }

    long getLoadMuteUntil() { return loadMuteUntil; }
    long getShowToken() { return showToken; }

    // Mutes loading for the open-guard period plus the extra delay and issues a fresh show token.
    void armShowWindow() {
        // With openGuardMs 3000 and loadMuteExtraMs 2000, loading stays muted until 5000 ms from
        // now.
        loadMuteUntil = System.currentTimeMillis() + openGuardMs + loadMuteExtraMs;
        showToken = ++tokenCounter;
    }

    void clearMute() {
        loadMuteUntil = 0L;
    }

    void armOpenGuard(Runnable r) {
        // Only one guard may be pending; arming again cancels the previous one first.
        cancelOpenGuard();
        openGuard = r;
        main.postDelayed(openGuard, openGuardMs);
    }

    void cancelOpenGuard() {
        if (openGuard != null) {
            main.removeCallbacks(openGuard);
            openGuard = null;
        }
    }

    void runOnMain(Runnable r) {
        if (r == null) return;

        // On the main thread the runnable runs at once; elsewhere it is posted. Exceptions are
        // swallowed either way.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try { r.run(); } catch (Throwable ignored) {}
        } else {
            main.post(() -> {
                try { r.run(); } catch (Throwable ignored) {}
            });
        }
    }

    void destroy() {
        cancelOpenGuard();
        // Also drops runnables queued by runOnMain that have not yet run.
        main.removeCallbacksAndMessages(null);
        clearMute();
    }
}
