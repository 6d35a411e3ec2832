/*
 * Null-safe wrapper around an optional CrossPromoBannerManager: until setManager supplies one,
 * every call does nothing and isActive returns false. Each call into the manager or the heartbeat
 * Runnable swallows any throwable, so those failures never reach the banner code. Active means the
 * manager's banner view is currently VISIBLE. hideOnly stops the manager and then sets that view
 * GONE, whereas stop leaves the view's visibility alone.
 */
package ads.banner;

import ads.crosspromo.CrossPromoBannerManager;

import android.app.Activity;
import android.view.View;

final class BannerAdCrossPromoController {
    private final Activity activity;
    private final BannerAdViewBindings views;

    private CrossPromoBannerManager manager;
    /**
     * Runs only through onHeartbeat; while it is null that call is a no-op.
     */
    private Runnable heartbeat;

    BannerAdCrossPromoController(Activity activity, BannerAdViewBindings views) {
        this.activity = activity;
        this.views = views;
    }

    void setManager(CrossPromoBannerManager m) {
        this.manager = m;
    }

    void setHeartbeat(Runnable r) {
        this.heartbeat = r;
    }

    boolean isAttached() {
        return manager != null;
    }

    /**
     * Any exception while reading the view counts as inactive.
     */
    boolean isActive() {
        if (manager == null) return false;
        try {
            View v = manager.getBannerView();
            return v != null && v.getVisibility() == View.VISIBLE;
        } catch (Throwable ignored) {
            return false;
        }
    }

    void startAndShow() {
        if (manager == null) return;
        try {
            manager.start();
        } catch (Throwable ignored) {
        }
    }

    void stop() {
        if (manager == null) return;
        try {
            manager.stop();
        } catch (Throwable ignored) {
        }
    }

    void hideOnly() {
        if (manager == null) return;
        try {
            manager.stop();
        } catch (Throwable ignored) {
        }
        try {
            View v = manager.getBannerView();
            if (v != null) v.setVisibility(View.GONE);
        } catch (Throwable ignored) {
        }
    }

    void rotateNow() {
        if (manager == null) return;
        try {
            manager.rotateNow();
        } catch (Throwable ignored) {
        }
    }

    void detach() {
        if (manager == null) return;
        try {
            manager.detach();
        } catch (Throwable ignored) {
        }
    }

    void onHeartbeat() {
        if (heartbeat == null) return;
        try {
            heartbeat.run();
        } catch (Throwable ignored) {
        }
    }
}
