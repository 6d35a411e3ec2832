/*
 * Keeps up to four native ads in indexed slots and requests each slot through the ad SDK, with
 * start times staggered by slot index on the main handler. init posts the requests under a shared
 * token so that destroy can cancel any that have not started. Loader callbacks move back onto the
 * main handler, store the ad under the lock and attach a paid-event callback that reports revenue
 * to Singular. getNativeAdsList, hasAnyLoaded and popFirst read the slots under that same lock.
 * reloadAll is destroy followed by init.
 */
package ads.nativelist;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.VideoOptions;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NativeListParallelLoader {
  private static final String TAG = "NativeListParallel";

  private final WeakReference<Activity> activityRef;
  private final Handler main;
  /**
   * The ad unit for each slot. Only slot 0 is filled, by the constructor, and a slot whose id
   * fails isValidId is never requested.
   */
  private final String[] adUnitIds = new String[4];
  /**
   * The ads, loaded and inflight arrays run parallel by slot index and are read and written under
   * lock.
   */
  private final NativeAd[] ads = new NativeAd[4];
  private final boolean[] loaded = new boolean[4];
  private final boolean[] inflight = new boolean[4];
  private final Object lock = new Object();
  /**
   * Token passed to postAtTime so that removeCallbacksAndMessages can drop exactly the pending
   * staggered loads. Deliveries posted with main.post carry no token, so they check destroyed
   * instead.
   */
  private final Object loadToken = new Object();

  private static final long DEFAULT_STAGGER_MS = 150L;
  private long staggerMs = DEFAULT_STAGGER_MS;
  /**
   * Volatile because destroy and reloadAll may write it while posted tasks read it.
   */
  private volatile boolean destroyed = false;

  public NativeListParallelLoader(Activity activity, String primaryId) {
    this.activityRef = new WeakReference<>(activity);
    this.main = new Handler(Looper.getMainLooper());
    adUnitIds[0] = primaryId;
  }

  public void setStaggerMs(long ms) {
    // Negative values are clamped to 0, which makes all four loads due at once.
    staggerMs = Math.max(0, ms);
  }

  public void init() {
    if (destroyed) return;

    for (int i = 0; i < 4; i++) {
      final int idx = i;
      // With the default 150 ms, slots 0 to 3 become due 0, 150, 300 and 450 ms after init.
      long delay = staggerMs * i;
      main.postAtTime(() -> safeLoadOne(idx), loadToken, SystemClock.uptimeMillis() + delay);
    }
  }

  /**
   * Returns a fresh list of the non-null ads in slot order. The ads themselves stay in their
   * slots, so a later destroy still destroys them.
   */
  public List<NativeAd> getNativeAdsList() {
    synchronized (lock) {
      List<NativeAd> list = new ArrayList<>(4);
      for (NativeAd ad : ads) if (ad != null) list.add(ad);
      return list;
    }
  }

  /**
   * Hands out the lowest-index ad and empties its slot, so destroy and slot replacement no longer
   * touch it.
   */
  public NativeAd popFirst() {
    synchronized (lock) {
      for (int i = 0; i < ads.length; i++) {
        NativeAd ad = ads[i];
        if (ad != null) {
          ads[i] = null;
          loaded[i] = false;
          return ad;
        }
      }
      return null;
    }
  }

  public boolean hasAnyLoaded() {
    synchronized (lock) {
      for (NativeAd ad : ads) if (ad != null) return true;
      return false;
    }
  }

  public void destroy() {
    // The flag is set first so that a delivery arriving afterwards disposes of its ad instead of
    // storing it. Clearing inflight lets a later init request every slot again.
    destroyed = true;
    main.removeCallbacksAndMessages(loadToken);
    synchronized (lock) {
      for (int i = 0; i < ads.length; i++) {
        safeDestroy(ads[i]);
        ads[i] = null;
        loaded[i] = false;
        inflight[i] = false;
      }
    }
  }

  public void reloadAll() {
    destroy();
    destroyed = false;
    init();
  }


  /**
   * Runs on the main handler. It stops early if the loader is destroyed, the activity is gone or
   * the slot id is invalid.
   */
  private void safeLoadOne(int index) {
    if (destroyed) return;

    Activity a = activityRef.get();
    if (!isActivityAlive(a)) {
      Log.w(TAG, "Activity is not alive; abort load idx=" + index);
      return;
    }

    String id = adUnitIds[index];
    if (!isValidId(id)) {
      Log.d(TAG, "Ad unit invalid/empty for idx=" + index);
      return;
    }

    synchronized (lock) {
      // Prevents a second request for a slot that already has one pending, for example when init
      // runs twice.
      if (inflight[index]) return;
      inflight[index] = true;
    }

    VideoOptions videoOptions = new VideoOptions.Builder()
            .setStartMuted(true)
            .build();

    NativeAdRequest req;
    try {
      req = new NativeAdRequest.Builder(id, Collections.singletonList(NativeAd.NativeAdType.NATIVE))
              .setVideoOptions(videoOptions)
              .build();
    } catch (Error oom) {
      Log.w(TAG, "OOM building NativeAdRequest idx=" + index);
      synchronized (lock) { inflight[index] = false; }
      return;
    }

    try {
      NativeAdLoader.load(req, new NativeAdLoaderCallback() {
        @Override
        public void onNativeAdLoaded(NativeAd nativeAd) {
          main.post(() -> {
            // Clears inflight before any early return, so every delivery path frees the slot.
            synchronized (lock) { inflight[index] = false; }

            if (destroyed) {
              Log.d(TAG, "Destroyed before deliver; disposing idx=" + index);
              safeDestroy(nativeAd);
              return;
            }
            if (!isActivityAlive(activityRef.get())) {
              Log.w(TAG, "Activity died post-load; destroying ad idx=" + index);
              safeDestroy(nativeAd);
              return;
            }
            try {
              nativeAd.setAdEventCallback(new NativeAdEventCallback() {

                @Override
                public void onAdImpression() {}
                @Override
                public void onAdClicked() {}
                @Override
                public void onAdShowedFullScreenContent() {}

                @Override
                public void onAdPaid(AdValue adValue) {
                  try {
                    // The SDK gives micros: 1,250,000 micros becomes 1.25. A null or empty
                    // currency code is reported as USD.
                    double revenue = adValue.getValueMicros() / 1e6;
                    String currency = adValue.getCurrencyCode();
                    if (currency == null || currency.isEmpty()) currency = "USD";

                    SingularAdData data = new SingularAdData("AdMob", currency, revenue);
                    Singular.adRevenue(data);

                    Log.d("reportRevenue",
                            "Native list -> net=AdMob, cur=" + currency + ", rev=" + revenue + ", idx=" + index);
                  } catch (Throwable t) {
                    Log.w("reportRevenue", "Native list revenue error idx=" + index + ": " + t);
                  }
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                }
              });
            } catch (Throwable t) {
              Log.w("reportRevenue", "setAdEventCallback error idx=" + index + ": " + t);
            }

            synchronized (lock) {
              // An older ad still held in the slot is destroyed before it is overwritten.
              safeDestroy(ads[index]);
              ads[index] = nativeAd;
              loaded[index] = true;
            }

            Log.d(TAG, "Native loaded idx=" + index);
          });
        }

        @Override
        public void onAdFailedToLoad(LoadAdError e) {
          // Frees the slot for another request. Any ad already held in the slot is left in place.
          main.post(() -> {
            synchronized (lock) {
              loaded[index] = false;
              inflight[index] = false;
            }
            Log.w(TAG, "Failed idx=" + index + " code=" + e.getCode() + " msg=" + e.getMessage());
          });
        }
      });
    } catch (Throwable t) {
      Log.w(TAG, "NativeAdLoader.load exception idx=" + index + ": " + t);
      synchronized (lock) { inflight[index] = false; }
    }
  }

  /**
   * Trims before checking, so " xxx " and "X" are rejected as well as null and blank ids.
   */
  private boolean isValidId(String id) {
    if (id == null) return false;
    String v = id.trim();
    if (v.isEmpty()) return false;
    if ("x".equalsIgnoreCase(v)) return false;
    if ("XXX".equalsIgnoreCase(v)) return false;
    return true;
  }

  /**
   * An activity counts as alive only if it is non-null, not finishing and not destroyed.
   */
  private static boolean isActivityAlive(Activity a) {
    if (a == null) return false;
    if (a.isFinishing()) return false;
    return !a.isDestroyed();
  }

  /**
   * Tolerates null and logs exceptions, so the cleanup loop in destroy carries on through every
   * slot.
   */
  private static void safeDestroy(NativeAd ad) {
    if (ad == null) return;
    try {
      ad.destroy();
    } catch (Throwable t) {
      Log.w(TAG, "NativeAd.destroy() threw", t);
    }
  }
}
