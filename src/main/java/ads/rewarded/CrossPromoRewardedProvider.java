/*
 * Wraps a single CrossPromoRewardedManager as a rewarded provider with no slots, so the index
 * argument is ignored throughout. show lets only one show run at a time through inFlight,
 * registers callbacks that capture the current generation and the caller's show token, then asks
 * the manager to show. Callbacks from a show whose generation was bumped or whose token was
 * replaced clear inFlight without notifying. Disabling, removing the manager, bumpGen and destroy
 * all clear inFlight so later shows are not blocked.
 */
package ads.rewarded;

import ads.crosspromo.CrossPromoRewardedManager;
import ads.model.RewardedType;
import ads.utils.ActivityChecks;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

final class CrossPromoRewardedProvider implements RewardedProvider {

    interface CallbackShown {
        void onShown();
    }

    interface CallbackClosed {
        void onClosed(boolean completed);
    }

    private final Activity activity;
    private volatile boolean enabled;

    /**
     * Read into a local in show and loadIfNeeded so a concurrent setManager(null) cannot null it
     * partway through a call.
     */
    private volatile CrossPromoRewardedManager cross;

    private final AtomicBoolean inFlight = new AtomicBoolean(false);
    /**
     * Generation counter; bumping it makes every callback from a show started earlier count as
     * stale.
     */
    private final AtomicLong gen = new AtomicLong(0L);
    private final AtomicLong activeShowToken = new AtomicLong(0L);

    private final CallbackShown onShown;
    private final CallbackClosed onClosed;

    CrossPromoRewardedProvider(Activity activity, boolean enabled,
                               CallbackShown onShown,
                               CallbackClosed onClosed) {
        this.activity = activity;
        this.enabled = enabled;
        this.onShown = onShown;
        this.onClosed = onClosed;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!this.enabled) inFlight.set(false);
    }

    void setManager(CrossPromoRewardedManager m) {
        this.cross = m;
        if (m == null) inFlight.set(false);
    }

    void bumpGen() {
        gen.incrementAndGet();
        inFlight.set(false);
        // Zero also invalidates the current token, since callbacks compare against the token they
        // captured.
        activeShowToken.set(0L);
    }

    @Override
    public RewardedType type() {
        return RewardedType.CROSS_PROMO;
    }

    @Override
    public boolean isEnabled() {
        // Enabled only counts once a manager is set.
        return enabled && cross != null;
    }

    @Override
    public boolean canAttempt(Integer index) {
        if (!enabled || cross == null) return false;
        if (!ActivityChecks.isAlive(activity)) return false;

        try { return cross.isReady(); } catch (Throwable ignored) { return false; }
    }

    @Override
    public boolean hasAnyReady() {
        return canAttempt(null);
    }

    @Override
    public boolean show(Integer index, long showToken) {
        if (!enabled) return false;

        CrossPromoRewardedManager cp = cross;
        if (cp == null) return false;
        if (!ActivityChecks.isAlive(activity)) return false;

        boolean ready = false;
        try { ready = cp.isReady(); } catch (Throwable ignored) { ready = false; }
        if (!ready) return false;

        // compareAndSet claims the single show, so a second show while one is running returns
        // false.
        if (!inFlight.compareAndSet(false, true)) return false;

        final long startGen = gen.get();
        activeShowToken.set(showToken);

        try {
            cp.setCallbacks(
                    () -> {
                        // Stale callbacks still release inFlight so the provider does not stay
                        // blocked.
                        if (gen.get() != startGen) {
                            inFlight.set(false);
                            return;
                        }
                        if (activeShowToken.get() != showToken) {
                            inFlight.set(false);
                            return;
                        }
                        try { onShown.onShown(); } catch (Throwable ignored) {}
                    },
                    completed -> {
                        if (gen.get() != startGen) {
                            inFlight.set(false);
                            return;
                        }
                        if (activeShowToken.get() != showToken) {
                            inFlight.set(false);
                            return;
                        }

                        try { onClosed.onClosed(completed); } catch (Throwable ignored) {}
                        // inFlight is cleared only after onClosed returns, so a show started from
                        // inside onClosed is refused.
                        inFlight.set(false);
                    }
            );

            boolean ok = cp.showNext();
            // If the manager declines, the claim is released at once; on success it is held until
            // the close callback.
            if (!ok) inFlight.set(false);
            return ok;
        } catch (Throwable t) {
            inFlight.set(false);
            return false;
        }
    }

    @Override
    public void loadIfNeeded(Integer index) {
        if (!enabled) return;
        CrossPromoRewardedManager cp = cross;
        if (cp == null) return;

        try { cp.load(); } catch (Throwable ignored) {}
    }

    @Override
    public void loadAllIfNeeded(List<String> adUnitIds) {
        // adUnitIds is ignored; the manager loads its own content.
        loadIfNeeded(null);
    }

    @Override
    public void destroy() {
        // Bumping the generation first makes any callback still pending from the manager stale.
        bumpGen();
        cross = null;
    }
}
