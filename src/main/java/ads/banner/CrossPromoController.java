/*
 * Drives one cross-promotion banner manager for an activity: setManager swaps managers,
 * startAndShow wires ticks, starts the manager and shows its banner, and stop and detach undo
 * those steps. Two flags track progress for the current manager. boundTick records that the tick
 * forwarder is installed and active records that start has run, so repeated startAndShow calls
 * neither rebind nor restart. Ticks are reposted to the main thread before they reach the
 * heartbeat listener. Exceptions from the manager are caught inside each method and never reach
 * the caller.
 */
package ads.banner;

import ads.crosspromo.CrossPromoBannerManager;
import ads.utils.ActivityChecks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

public final class CrossPromoController {

    public interface HeartbeatListener {
        void onTick();
    }

    private final Activity activity;
    private final BannerViewBindings views;

    /**
     * Ticks can arrive on any thread; posting through this handler makes the heartbeat listener
     * always run on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private CrossPromoBannerManager cross;
    private boolean active;
    private boolean boundTick;
    private HeartbeatListener tick;

    public CrossPromoController(Activity activity, BannerViewBindings viewBindings) {
        this.activity = activity;
        this.views = viewBindings;
        this.active = false;
        this.boundTick = false;
    }

    public void setManager(CrossPromoBannerManager cross) {
        // Passing the current manager again is a no-op, so a running banner is not stopped and
        // restarted. A different manager stops the old one first, which is not detached.
        if (this.cross == cross) return;
        stop();
        this.cross = cross;
        this.boundTick = false;
        this.active = false;
        if (!ActivityChecks.isAlive(activity)) return;
    }

    public boolean isAttached() {
        return cross != null;
    }

    public boolean isActive() {
        return active;
    }

    public void setHeartbeat(HeartbeatListener l) {
        this.tick = l;
    }

    public boolean startAndShow() {
        if (!ActivityChecks.isAlive(activity)) return false;
        CrossPromoBannerManager c = cross;
        if (c == null) return false;
        try {
            if (!boundTick) {
                // The listener is read when the posted tick runs, not when it is bound, so
                // setHeartbeat can swap or clear it later without rebinding.
                c.setOnTick(() -> main.post(() -> {
                    HeartbeatListener tl = tick;
                    if (tl != null) tl.onTick();
                }));
                boundTick = true;
            }
            if (!active) {
                cross.start();
                active = true;
            }
            View bv = cross.getBannerView();
            // With no banner view there is nothing to show, so false is returned and active is
            // cleared.
            if (bv == null) {
                active = false;
                return false;
            }
            bv.setVisibility(View.VISIBLE);
            ViewGroup cont = views.bottomBannerContainer();
            if (cont != null) cont.setVisibility(View.VISIBLE);
            return true;
        } catch (Throwable e) {
            BannerLogger.w("CROSS startAndShow error", e);
            active = false;
            return false;
        }
    }

    public void hideOnly() {
        try {
            CrossPromoBannerManager c = cross;
            if (c == null) return;
            View v = c.getBannerView();
            if (v != null) v.setVisibility(View.GONE);
        } catch (Throwable ignored) {
        }
    }

    public void rotateNow() {
        try {
            CrossPromoBannerManager c = cross;
            if (c != null) c.rotateNow();
        } catch (Throwable ignored) {
        }
    }

    public void stop() {
        try {
            CrossPromoBannerManager c = cross;
            // Ticks are unhooked first so none are posted while the banner is being hidden and
            // stopped.
            if (c != null && boundTick) c.setOnTick(null);
        } catch (Throwable ignored) {
        }
        hideOnly();
        // The manager is stopped only if startAndShow marked it active.
        if (cross != null && active) {
            try {
                cross.stop();
            } catch (Throwable ignored) {
            }
        }
        active = false;
        boundTick = false;
    }

    public void detach() {
        stop();
        try {
            CrossPromoBannerManager c = cross;
            if (c != null) c.detach();
        } catch (Throwable ignored) {
        }
        // After this, isAttached returns false and startAndShow returns false until setManager
        // supplies a manager.
        cross = null;
    }
}
