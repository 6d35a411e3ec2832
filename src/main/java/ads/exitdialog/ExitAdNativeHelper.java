package ads.exitdialog;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gardavan.gunsweaponsimulator.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the native exit-ad view found in the host layout and cycles through a list of ad IDs.
 * State changes run on the main thread through runOnUi.
 */
public final class ExitAdNativeHelper {
    private static final String TAG = "ExitAdNativeHelper";

    public interface Callbacks {
        void onLoaded();
        void onLoadFailed();
        void onNativeOpened();
        void onClosed();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Weak, so the helper does not keep the activity alive. It is cleared in onDestroy, after
     * which no new load can start.
     */
    private WeakReference<Activity> actRef;
    private Callbacks callbacks;

    private final List<String> nativeIds = new ArrayList<>();
    /**
     * Index into nativeIds. It is reset to 0 whenever the list is replaced and only ever advanced
     * modulo its size.
     */
    private int currentIdx = 0;
    /** Failed loads in a row since the last success; a full cycle of failures waits a minute. */
    private int failsInRow = 0;

    private ExitAdNativeDialog nativeView;

    private volatile boolean isLoading = false;
    private volatile boolean loaded = false;

    // Toca true si quieres que, al cerrar, cargue el siguiente ID de la lista.
    private boolean autoReloadOnClose = false;

    public ExitAdNativeHelper(Activity activity) {
        this.actRef = new WeakReference<>(activity);
    }

    /** Inyecta la lista de IDs de nativos para Exit. Se copia a hilo UI. */
    public void setNativeIds(List<String> ids) {
        // The index resets together with the list, so it can never point past the end of a shorter
        // new list.
        runOnUi(() -> {
            nativeIds.clear();
            if (ids != null) nativeIds.addAll(ids);
            currentIdx = 0;
            failsInRow = 0;
        });
    }

    /** ¿Hay algún ID de nativo configurado? (útil como guard en el caller) */
    public boolean hasAnyNativeId() {
        return !nativeIds.isEmpty();
    }

    public void setCallbacks(Callbacks cb) { this.callbacks = cb; }

    /** Si deseas que el helper solicite el siguiente ID al cerrar. Por defecto: false. */
    public void setAutoReloadOnClose(boolean autoReload) { this.autoReloadOnClose = autoReload; }

    /** Inicia la carga con el ID actual (nativeIds[currentIdx]). */
    public void loadAll() {
        runOnUi(this::bindViewAndLoad);
    }

    /** True si inicia la apertura; false si no se pudo (no hay anuncio cargado). */
    public boolean callInterstitial(Activity activity) {
        // Array holder, because a lambda can only capture effectively final locals.
        final boolean[] ok = {false};
        runOnUi(() -> {
            if (nativeView == null) bindView(activity);
            if (loaded) {
                nativeView.showInterstitial();
                ok[0] = true;
            } else {
                // Si no está cargado y hay IDs, intenta cargar el actual (sin navegar)
                startLoadCurrent(activity);
                ok[0] = false;
            }
        });
        // Only meaningful on the main thread. There runOnUi runs the block inline; from another
        // thread the block is posted and false is returned before it runs.
        return ok[0];
    }

    /** Navega al siguiente ID (y opcionalmente carga). */
    public void reloadNext() {
        runOnUi(() -> {
            if (nativeIds.isEmpty()) return;
            // Wraps around: with 3 IDs, index 2 moves to 0.
            currentIdx = (currentIdx + 1) % nativeIds.size();
            Activity act = actRef == null ? null : actRef.get();
            if (act != null && !act.isFinishing()) startLoadCurrent(act);
        });
    }

    /** Cierra si está visible. */
    public void closeDialog() {
        runOnUi(() -> {
            if (nativeView != null && nativeView.isVisible()) {
                nativeView.closeInterstitial();
            }
        });
    }

    public boolean isShowing() {
        return nativeView != null && nativeView.isVisible();
    }

    public boolean isLoading() { return isLoading; }

    /** Limpieza total (llamar en onDestroy del host). */
    public void onDestroy() {
        runOnUi(() -> {
            if (nativeView != null) {
                nativeView.onDestroy();
                nativeView = null;
            }
            actRef = null;
            callbacks = null;
            isLoading = false;
            loaded = false;
        });
    }

    /** Para back-handling: true si consumió el back (cerrando la card). */
    public boolean onBackPressed() {
        // Checked on the caller's thread so the result can be returned at once; the close itself
        // may be posted.
        if (nativeView != null && nativeView.isVisible()) {
            // Re-checked because onDestroy may have cleared the view before the posted block runs.
            runOnUi(() -> { if (nativeView != null) nativeView.closeInterstitial(); });
            return true; // consumido
        }
        return false;
    }

    // ===== Internos =====

    private void bindViewAndLoad() {
        Activity act = actRef == null ? null : actRef.get();
        if (act == null || act.isFinishing()) return;
        bindView(act);
        startLoadCurrent(act);
    }

    private void bindView(Activity act) {
        // Binds only once; later calls reuse the view and the callbacks set below.
        if (nativeView != null) return;
        nativeView = act.findViewById(R.id.native_exit_dialog);
        if (nativeView == null) {
            // No rompemos: simplemente no montamos la vista del diálogo nativo
            Log.w(TAG, "native_exit_dialog view not found in layout");
            return;
        }
        nativeView.bind(act);
        nativeView.setCallbacks(new ExitAdNativeDialog.Callbacks() {
            @Override public void onLoaded() {
                // The callbacks field is copied to a local before the null check, so clearing it
                // in between cannot break the call.
                isLoading = false; loaded = true;
                failsInRow = 0;
                Callbacks cb = callbacks; if (cb != null) cb.onLoaded();
            }
            @Override public void onFailedToLoad() {
                isLoading = false; loaded = false;
                Callbacks cb = callbacks; if (cb != null) cb.onLoadFailed();
                // Si falla, intenta con el siguiente ID
                tryNextAfterFail();
            }
            @Override public void onShown() {}
            @Override public void onNativeOpened() {
                Callbacks cb = callbacks; if (cb != null) cb.onNativeOpened();
            }
            @Override public void onClosed() {
                Callbacks cb = callbacks; if (cb != null) cb.onClosed();
                if (autoReloadOnClose) reloadNext();
            }
        });
    }

    private void startLoadCurrent(Activity act) {
        if (nativeView == null) bindView(act);
        // Without the view nothing loads, and the flags keep their previous values.
        if (nativeView == null) return;           // no hay vista ⇒ salir
        if (nativeIds.isEmpty()) {
            Log.d(TAG, "No native IDs configured for Exit.");
            return;
        }
        // loaded is cleared before the new request so an earlier ad is not shown while this one
        // loads.
        isLoading = true;
        loaded = false;
        String adId = nativeIds.get(currentIdx);
        nativeView.loadNativeAd(act, adId);
    }

    private void tryNextAfterFail() {
        Activity act = actRef == null ? null : actRef.get();
        if (act == null || act.isFinishing()) return;
        if (nativeIds.isEmpty()) return;
        if (++failsInRow >= nativeIds.size()) {
            failsInRow = 0;
            main.postDelayed(() -> { if (!loaded && !isLoading) reloadNext(); }, 60_000L);
            return;
        }
        currentIdx = (currentIdx + 1) % nativeIds.size();
        startLoadCurrent(act);
    }

    /**
     * Inline on the main thread, otherwise posted. Posted work runs later, so the caller cannot
     * see its effects right after the call.
     */
    private void runOnUi(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) { r.run(); }
        else { main.post(r); }
    }
}
