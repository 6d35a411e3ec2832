/*
 * Loads standard AdMob banners into numbered slots. It keeps one AdView per index in pool, and in
 * ready the indices whose current view has loaded. load builds the view, sizes it to an anchored
 * adaptive width, replaces and destroys any previous view for that index, then requests an ad.
 * Success or failure reaches the caller through Callback.onFinished with a key such as
 * ADMOB_STD:3. Callers read views with get and state with isReady or hasAnyReady, and shrink or
 * release the pool with trimToSize and destroy.
 */
package ads.banner;

import ads.utils.ActivityChecks;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class BannerAdAdmobBannerLoader {

    /**
     * Called with the slot key from key(); success is false for view-creation errors, request
     * exceptions and load failures alike.
     */
    public interface Callback {
        void onFinished(String key, boolean success);
    }

    private final Activity activity;
    private final Callback cb;

    /**
     * Slot index to its current AdView; a view is stored here before its ad has loaded.
     */
    private final Map<Integer, AdView> pool = new HashMap<>();
    /**
     * Indices whose current view reported onAdLoaded; an index is removed whenever its view is
     * replaced, fails, or its request throws.
     */
    private final Set<Integer> ready = new HashSet<>();

    public BannerAdAdmobBannerLoader(Activity activity,
                                     BannerAdRevenueReporter revenue,
                                     Callback cb) {
        this.activity = activity;
        this.cb = cb;
    }

    /**
     * Destroys every pooled view and ignores an error from any single one, so the rest are still
     * destroyed; then empties both collections.
     */
    public void destroy() {
        for (AdView v : pool.values()) {
            try {
                v.destroy();
            } catch (Throwable ignored) {
            }
        }
        pool.clear();
        ready.clear();
    }

    /**
     * Drops every slot whose index is at least size: with size 2, indices 0 and 1 stay, while 2, 3
     * and so on are destroyed and leave ready too.
     */
    public void trimToSize(int size) {
        pool.entrySet().removeIf(e -> {
            if (e.getKey() >= size) {
                try {
                    if (e.getValue() != null) e.getValue().destroy();
                } catch (Throwable ig) {
                }
                return true;
            }
            return false;
        });
        ready.removeIf(i -> i >= size);
    }

    public boolean hasAnyReady() {
        return !ready.isEmpty();
    }

    public AdView get(int idx) {
        return pool.get(idx);
    }

    public boolean isReady(int idx) {
        return ready.contains(idx);
    }

    public void load(int idx, String adUnitId, ViewGroup parent) {
        // Nothing happens once the activity is no longer alive, not even a callback.
        if (!ActivityChecks.isAlive(activity)) return;
        BannerAdLogger.i("LOAD AdMob STD start idx=" + idx);
        AdView adView;
        try {
            adView = new AdView(activity);
            adView.setAdUnitId(adUnitId);
            // The size is set now only when the parent is absent or already laid out; a parent
            // with zero width has not been measured, so sizing waits for the post below.
            if (parent == null || parent.getWidth() != 0) {
                adView.setAdSize(getAdaptiveSize(parent));
            }
        } catch (Error t) {
            BannerAdLogger.w("LOAD AdMob STD OOM creating view idx=" + idx);
            cb.onFinished(key(idx), false);
            return;
        } catch (Throwable t) {
            BannerAdLogger.w("LOAD AdMob STD ERR creating view idx=" + idx);
            cb.onFinished(key(idx), false);
            return;
        }
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Events that arrive after the activity is gone are dropped, so no ready flag and
                // no callback are left for a dead screen.
                if (!ActivityChecks.isAlive(activity)) return;
                ready.add(idx);
                BannerAdLogger.i("LOAD AdMob STD OK idx=" + idx);
                cb.onFinished(key(idx), true);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError e) {
                if (!ActivityChecks.isAlive(activity)) return;
                ready.remove(idx);
                BannerAdLogger.w("LOAD AdMob STD FAIL idx=" + idx + " code=" + (e != null ? e.getCode() : -1));
                cb.onFinished(key(idx), false);
            }
        });
        // The new view takes the slot before its ad loads, and ready is cleared so isReady does
        // not report the old view's ad for the new view.
        AdView old = pool.put(idx, adView);
        ready.remove(idx);
        if (old != null) {
            try {
                old.destroy();
            } catch (Throwable ignored) {
            }
        }
        // The posted task runs once the parent has had a chance to lay out, so getWidth gives a
        // real value for the adaptive size; if sizing still throws, the request goes ahead anyway.
        if (parent != null && parent.getWidth() == 0) {
            parent.post(() -> {
                if (!ActivityChecks.isAlive(activity)) return;
                try {
                    adView.setAdSize(getAdaptiveSize(parent));
                } catch (Throwable ignored) {
                }
                doLoadAd(adView, idx);
            });
        } else {
            doLoadAd(adView, idx);
        }
    }

    private void doLoadAd(AdView v, int idx) {
        try {
            v.loadAd(new AdRequest.Builder().build());
        } catch (Error e) {
            BannerAdLogger.w("LOAD AdMob STD OOM loadAd idx=" + idx);
            ready.remove(idx);
            cb.onFinished(key(idx), false);
        } catch (Throwable t) {
            BannerAdLogger.w("LOAD AdMob STD EX loadAd idx=" + idx);
            ready.remove(idx);
            cb.onFinished(key(idx), false);
        }
    }

    /**
     * Width in dp is the parent's pixel width, or the screen width when the parent is missing or
     * unmeasured, divided by density: 1080 px at density 2.75 gives 392 dp. The floor of 1 keeps
     * the width positive.
     */
    private AdSize getAdaptiveSize(ViewGroup parent) {
        int widthPx = (parent != null && parent.getWidth() > 0)
                ? parent.getWidth()
                : activity.getResources().getDisplayMetrics().widthPixels;
        float density = activity.getResources().getDisplayMetrics().density;
        int adWidth = Math.max(1, (int) (widthPx / density));
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * The prefix marks network and format, so these keys differ from the native and LevelPlay
     * loaders' keys for the same index.
     */
    static String key(int idx) {
        return "ADMOB_STD:" + idx;
    }
}
