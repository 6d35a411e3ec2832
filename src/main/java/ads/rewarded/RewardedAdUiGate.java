/*
 * Tracks one show window on the main thread: arming it sets a load-mute deadline and a new show
 * token, while the open guard runnable fires after openGuardMs unless cancelled first.
 */
package ads.rewarded;

import android.os.Handler;
import android.os.Looper;

final class RewardedAdUiGate {
    private final Handler main = new Handler(Looper.getMainLooper());

    // mute & token
    private volatile long loadMuteUntil = 0L;
    private volatile long showToken     = 0L;
    private long tokenCounter = 1L;

    // open guard
    private final long openGuardMs;
    private final long loadMuteExtraMs;
    private Runnable openGuard;

    RewardedAdUiGate(long openGuardMs, long loadMuteExtraMs) {
        this.openGuardMs     = openGuardMs;
        this.loadMuteExtraMs = loadMuteExtraMs;
    }

    long getLoadMuteUntil() { return loadMuteUntil; }
    long getShowToken()     { return showToken; }

    void armShowWindow() {
        // With openGuardMs 3000 and loadMuteExtraMs 2000, loads stay muted until now plus 5000 ms.
        loadMuteUntil = System.currentTimeMillis() + openGuardMs + loadMuteExtraMs;
        // The counter starts at 1 and pre-increments, so the first armed token is 2 and showToken
        // stays 0 until then.
        showToken     = (++tokenCounter);
    }

    void clearMute() {
        loadMuteUntil = 0L;
    }

    void armOpenGuard(Runnable r) {
        // Cancelling first keeps at most one guard pending.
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
        // Runs inline on the main thread, otherwise posts; exceptions are swallowed either way.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try { r.run(); } catch (Throwable ignored) {}
        } else {
            main.post(() -> { try { r.run(); } catch (Throwable ignored) {} });
        }
    }

    void destroy() {
        cancelOpenGuard();
        // Also drops pending runOnMain posts.
        try { main.removeCallbacksAndMessages(null); } catch (Throwable ignored) {}
        clearMute();
    }
}
