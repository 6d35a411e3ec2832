/*
 * Adapts one cross-promo manager into a rewarded provider that runs one show at a time. show
 * claims an in-flight flag, installs callbacks tied to the current generation and the caller's
 * show token, then asks the manager for the next ad; the close callback releases the flag. bumpGen
 * and destroy advance the generation, so callbacks from earlier shows only release the flag. Slot
 * indexes and id lists are ignored because there is one source.
 */
package ads.rewarded;

import ads.crosspromo.CrossPromoRewardedManager;
import ads.model.RewardedType;
import ads.utils.ActivityChecks;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

final class RewardedAdCrossPromoProvider implements RewardedAdProvider {

    private final Activity activity;

    private volatile boolean enabled;
    private volatile CrossPromoRewardedManager cross;

    /**
     * Set while a show is outstanding; cleared on close, on any failure to start, and on reset, so
     * later shows can start again.
     */
    private final AtomicBoolean inFlight = new AtomicBoolean(false);
    /**
     * Callbacks capture this value at show time; each bumpGen makes all earlier captures stale.
     */
    private final AtomicLong gen = new AtomicLong(0);
    private final AtomicLong activeShowToken = new AtomicLong(0);

    interface CallbackShown {
        void onShown();
    }

    interface CallbackClosed {
        void onClosed(boolean rewarded);
    }

    private final CallbackShown onShown;
    private final CallbackClosed onClosed;

    RewardedAdCrossPromoProvider(Activity activity,
                                 boolean enabled,
                                 CallbackShown onShown,
                                 CallbackClosed onClosed) {
        this.activity = activity;
        this.enabled = enabled;
        this.onShown = onShown;
        this.onClosed = onClosed;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Releasing the flag here stops a show that will never report closing from blocking shows
        // after re-enabling.
        if (!this.enabled) {
            inFlight.set(false);
        }
    }

    void setManager(CrossPromoRewardedManager mgr) {
        this.cross = mgr;
        if (mgr == null) {
            inFlight.set(false);
        }
    }

    void bumpGen() {
        gen.incrementAndGet();
        inFlight.set(false);
        activeShowToken.set(0L);
    }

    @Override
    public RewardedType type() {
        return RewardedType.CROSS_PROMO;
    }

    @Override
    public boolean isEnabled() {
        // Counts as enabled only while a manager is attached.
        return enabled && cross != null;
    }

    @Override
    public boolean canAttempt(Integer index) {
        // The index is ignored, and an isReady call that throws counts as not ready.
        if (!enabled || cross == null || !ActivityChecks.isAlive(activity)) return false;
        try {
            return cross.isReady();
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public boolean hasAnyReady() {
        return canAttempt(null);
    }

    @Override
    public boolean show(Integer index, long showToken) {
        if (!enabled || cross == null || !ActivityChecks.isAlive(activity)) return false;

        boolean ready = false;
        try { ready = cross.isReady(); } catch (Throwable ignored) {}
        if (!ready) return false;

        // Readiness is checked before claiming the flag, so a manager that is not ready never
        // holds it; an overlapping second show returns false here.
        if (!inFlight.compareAndSet(false, true)) return false;

        final long myGen = gen.get();
        // Example: a show with token 5 at generation 2, then bumpGen moves gen to 3, and that
        // show's callbacks only clear the flag.
        activeShowToken.set(showToken);

        try {
            // Callbacks from a stale generation or show only release the in-flight flag.
            cross.setCallbacks(
                    () -> {
                        if (gen.get() != myGen || activeShowToken.get() != showToken) {
                            inFlight.set(false);
                            return;
                        }
                        try { onShown.onShown(); } catch (Throwable ignored) {}
                    },
                    rewarded -> {
                        if (gen.get() != myGen || activeShowToken.get() != showToken) {
                            inFlight.set(false);
                            return;
                        }
                        try { onClosed.onClosed(rewarded); } catch (Throwable ignored) {}
                        inFlight.set(false);
                    }
            );

            // Callbacks are installed before showNext so events fired during the call are already
            // routed.
            boolean ok = cross.showNext();
            if (!ok) inFlight.set(false);
            return ok;
        } catch (Throwable ignored) {
            inFlight.set(false);
            return false;
        }
    }

    @Override
    public void loadIfNeeded(Integer index) {
        if (!enabled || cross == null) return;
        try { cross.load(); } catch (Throwable ignored) {}
    }

    @Override
    public void loadAllIfNeeded(List<String> unused) {
        loadIfNeeded(null);
    }

    @Override
    public void destroy() {
        // Bumping first makes pending callbacks stale before the manager reference is dropped.
        bumpGen();
        cross = null;
    }
}
