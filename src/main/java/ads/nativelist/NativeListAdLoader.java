/*
 * Loads AdMob native ads into a fixed array of four slots and hands them out to callers. init
 * posts one load per slot to the main thread, spaced out in time. Each load builds an AdLoader
 * whose callback stores the delivered ad in its slot, destroys any ad the slot held, and reports
 * revenue to Singular. The constructor gives an ad unit id only to slot 0, so the other slots fail
 * the id check and load nothing. The lock guards the slot arrays, and the destroyed flag makes
 * late deliveries discard their ad.
 */
package ads.nativelist;

import ads.utils.ActivityChecks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class NativeListAdLoader {

    private static final String TAG = "NativeListAd";
    private static final int MAX_SLOTS = 4;
    private static final long DEFAULT_STAGGER_MS = 150L;

    /**
     * The reference is weak so a pending load does not keep a finished Activity reachable, and
     * every use re-reads and checks it.
     */
    private final WeakReference<Activity> actRef;
    /**
     * All loads are posted to this handler, so safeLoadOne runs on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private final String[] adUnitIds = new String[MAX_SLOTS];  // preenchido: idx0 = principal
    private final AdLoader[] loaders = new AdLoader[MAX_SLOTS];
    private final NativeAd[] nativeAds = new NativeAd[MAX_SLOTS];
    private final boolean[] loaded = new boolean[MAX_SLOTS];

    private final Object lock = new Object();
    private long staggerMs = DEFAULT_STAGGER_MS;
    private volatile boolean destroyed = false;

    public NativeListAdLoader(Activity activity, String mainAdUnitId) {
        this.actRef = new WeakReference<>(activity);
        this.adUnitIds[0] = mainAdUnitId; // somente slot 0 é usado (x1)
    }

    /** Ajusta o intervalo entre inicializações de cada slot. */
    public void setStaggerMs(long ms) {
        // Negative values are clamped to 0, which starts every slot at once. The new value takes
        // effect on the next init call.
        this.staggerMs = Math.max(0, ms);
    }

    /** Inicia o carregamento. Com só slot 0 preenchido, carrega 1 anúncio. */
    public void init() {
        if (destroyed) return;
        for (int i = 0; i < MAX_SLOTS; i++) {
            final int idx = i;
            // Slot i waits i * staggerMs, so with the default 150 ms the four slots start at 0,
            // 150, 300 and 450 ms.
            main.postDelayed(() -> safeLoadOne(idx), i * staggerMs);
        }
    }

    /** Destroi loaders e ads atuais e marca como destruído. */
    public void destroy() {
        // The flag is set before clearing, so an ad delivered from now on is destroyed by the
        // callback instead of stored.
        destroyed = true;
        // This cancels any staggered loads from init that have not run yet.
        main.removeCallbacksAndMessages(null);
        synchronized (lock) {
            for (int i = 0; i < MAX_SLOTS; i++) {
                safeDestroy(nativeAds[i]);
                nativeAds[i] = null;
                loaded[i] = false;
                // Requests already sent are not cancelled. Their deliveries are discarded by the
                // destroyed check only while the flag stays set.
                loaders[i] = null;
            }
        }
    }

    /** Destrói e volta a recarregar tudo. */
    public void reloadAll() {
        destroy();
        // The flag must be cleared between destroy and init, because init returns at once while
        // destroyed is set.
        destroyed = false;
        init();
    }

    /** Lista de NativeAds atualmente carregados (máx. 4). */
    public List<NativeAd> getNativeAdsList() {
        synchronized (lock) {
            List<NativeAd> out = new ArrayList<>(MAX_SLOTS);
            // The returned ads are still owned by the loader, so destroy or a new delivery into
            // the same slot will destroy them.
            for (NativeAd ad : nativeAds) if (ad != null) out.add(ad);
            return out;
        }
    }

    /** Retira e retorna o primeiro NativeAd pronto (limpa o slot). */
    public NativeAd popFirst() {
        synchronized (lock) {
            for (int i = 0; i < nativeAds.length; i++) {
                if (nativeAds[i] != null) {
                    NativeAd ad = nativeAds[i];
                    // Ownership passes to the caller. With the slot cleared, destroy no longer
                    // reaches this ad, so the caller must destroy it.
                    nativeAds[i] = null;
                    loaded[i] = false; // será marcado como loaded de novo se você recarregar
                    return ad;
                }
            }
            return null;
        }
    }

    /** Há pelo menos 1 anúncio pronto. */
    @SuppressWarnings("unused")
    public boolean hasAnyLoaded() {
        synchronized (lock) {
            for (NativeAd ad : nativeAds) if (ad != null) return true;
            return false;
        }
    }

    // ----------------- internos -----------------

    private void safeLoadOne(int idx) {
        if (destroyed) return;

        Activity act = actRef.get();
        // The Activity may have finished during the delay before this load.
        if (!ActivityChecks.isAlive(act)) {
            Log.w(TAG, "Activity not alive; abort load idx=" + idx);
            return;
        }

        String id = adUnitIds[idx];
        // Slots 1 to 3 have no id and stop here.
        if (!isValidId(id)) {
            Log.d(TAG, "Ad unit invalid/empty for idx=" + idx);
            return;
        }

        // Video native ads start muted.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        NativeAdOptions options = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        AdLoader loader = new AdLoader.Builder(act, id)
                .forNativeAd(adV -> {
                    // destroyed may have been set while the request was in flight.
                    if (destroyed) {
                        Log.d(TAG, "Destroyed before deliver; disposing idx=" + idx);
                        safeDestroy(adV);
                        return;
                    }
                    if (!ActivityChecks.isAlive(actRef.get())) {
                        Log.w(TAG, "Activity died post-load; destroying ad idx=" + idx);
                        safeDestroy(adV);
                        return;
                    }
                    try {
                        adV.setOnPaidEventListener(adValue -> {
                            try {
                                // Revenue arrives in micros, so 1_500_000 becomes 1.5 units of the
                                // currency.
                                double value = adValue.getValueMicros() / 1_000_000.0;
                                String currency = adValue.getCurrencyCode();
                                // A missing or empty currency code is reported as USD.
                                if (currency == null || currency.isEmpty()) currency = "USD";
                                Singular.adRevenue(new SingularAdData("AdMob", currency, value));
                                Log.d(TAG, "Revenue idx=" + idx + " cur=" + currency + " rev=" + value);
                            } catch (Throwable t) {
                                Log.w(TAG, "onPaidEvent error idx=" + idx + ": " + t);
                            }
                        });
                    } catch (Throwable t) {
                        Log.w(TAG, "setOnPaidEventListener error idx=" + idx + ": " + t);
                    }
                    synchronized (lock) {
                        // Any ad already in this slot is destroyed before it is replaced.
                        safeDestroy(nativeAds[idx]);
                        nativeAds[idx] = adV;
                        loaded[idx] = true;
                    }
                    Log.d(TAG, "Loaded OK idx=" + idx);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError e) {
                        synchronized (lock) {
                            // Any earlier ad in the slot stays in nativeAds; only the loaded flag
                            // is cleared.
                            loaded[idx] = false;
                        }
                        Log.w(TAG, "Failed idx=" + idx +
                                " code=" + e.getCode() +
                                " domain=" + e.getDomain() +
                                " msg=" + e.getMessage());
                    }
                })
                .withNativeAdOptions(options)
                .build();

        // The loader is stored and the loaded flag reset before loadAd starts the request.
        synchronized (lock) {
            loaders[idx] = loader;
            loaded[idx] = false;
        }
        loader.loadAd(new AdRequest.Builder().build());
    }

    private static boolean isValidId(String id) {
        if (id == null) return false;
        String t = id.trim();
        // Rejects null, blank, and the values x or xxx in any letter case, ignoring surrounding
        // whitespace.
        return !t.isEmpty() && !"x".equalsIgnoreCase(t) && !"xxx".equalsIgnoreCase(t);
    }

    private static void safeDestroy(NativeAd ad) {
        if (ad == null) return;
        // Errors from destroy are logged and swallowed, so cleanup of the other slots continues.
        try { ad.destroy(); }
        catch (Throwable t) { Log.w(TAG, "NativeAd.destroy() threw", t); }
    }
}
