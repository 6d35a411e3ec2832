/*
 * Shows a full-screen native exit view from the activity layout, filled from a ring of native ad
 * ids. It binds the view once, loads the id at currentIdx, and moves to the next id after each
 * failed load. Once every id has failed in a row, it waits a minute before trying again. The
 * view's listener updates the shared isLoading, loaded and failsInRow fields and passes events on
 * to the registered callbacks. Nearly all state changes go through runOnUi, so they run on the
 * main thread.
 */
package ads.exitdialog;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gardavan.gunsweaponsimulator.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AdMobNativeExitDialogHelper {
    /**
     * Receives the view events passed on by the listener in bindView; ImageUseInterstitialFinished
     * is sent on every failed load, before the next id is tried.
     */
    public interface InterstitialHelperInterface {
        void ImageUseInterstitialFinished();
        void OnNativeLoaded();
        void OnNativeOpened();
        void InterstitialClosed();
    }

    private static final String TAG = "NativeExitHelper";

    /**
     * Weak so the helper does not keep the activity alive; onDestroy sets it to null, after which
     * reloadNext and the failure retry stop.
     */
    private WeakReference<Activity> activityRef;
    private InterstitialHelperInterface callbacks;

    private final Handler main = new Handler(Looper.getMainLooper());

    private AdMobNativeExitDialog nativeExitView;

    private final List<String> nativeIds = new ArrayList<>();
    /**
     * currentIdx indexes nativeIds and wraps modulo its size; failsInRow counts consecutive failed
     * loads and is reset by a success or after a full round.
     */
    private int currentIdx = 0;
    private int failsInRow = 0;

    /**
     * Volatile so isLoading() and the delayed retry see the latest values without locking.
     */
    private volatile boolean isLoading = false;
    private volatile boolean showed = false;
    private volatile boolean loaded = false;

    /**
     * When true, closing the view starts loading the next id in the ring straight away.
     */
    private boolean autoReloadOnClose = false;

    public AdMobNativeExitDialogHelper(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public void setAutoReloadOnClose(boolean autoReload) {
        this.autoReloadOnClose = autoReload;
    }

    /**
     * Replaces the list and restarts at the first id; a null list leaves it empty, and later loads
     * then log and return.
     */
    public void setNativeIds(List<String> ids) {
        runOnUi(() -> {
            nativeIds.clear();
            if (ids != null) nativeIds.addAll(ids);
            currentIdx = 0;
        });
    }

    public boolean hasAnyNativeId() {
        return !nativeIds.isEmpty();
    }

    public void setInterstitialHelperInterface(InterstitialHelperInterface callbacks) {
        this.callbacks = callbacks;
    }

    public void LoadAllInterstititalsOnStart() {
        runOnUi(this::loadOrBindViewAndStart);
    }

    /**
     * Shows the view if an ad is ready; otherwise it starts loading the current id and reports
     * false. The string argument is not read. The one-element array lets the lambda hand back its
     * result, which is filled in before the return only when runOnUi runs the lambda inline on the
     * main thread.
     */
    public boolean CallInterstitial(Activity activity, String ignored) {
        final boolean[] shownNow = {false};
        runOnUi(() -> {
            if (nativeExitView == null) bindView(activity);

            // Both the helper's own flag and the view must agree that an ad is ready.
            if (loaded && nativeExitView.isNativeAdLoaded()) {
                nativeExitView.showInterstitial();
                showed = true;
                shownNow[0] = true;
            } else {
                startLoadCurrent(activity);
                shownNow[0] = false;
            }
        });
        return shownNow[0];
    }

    /**
     * Advances one slot and loads that id if the activity is still usable; for example, index 2 of
     * 3 ids wraps to 0.
     */
    public void reloadNext() {
        runOnUi(() -> {
            if (nativeIds.isEmpty()) return;
            currentIdx = (currentIdx + 1) % nativeIds.size();
            Activity a = activityRef != null ? activityRef.get() : null;
            if (a != null && !a.isFinishing()) startLoadCurrent(a);
        });
    }

    public void closeAdmobNative() {
        runOnUi(() -> {
            if (nativeExitView != null && nativeExitView.isVisible()) {
                nativeExitView.closeInterstitial();
                showed = false;
            }
        });
    }

    public boolean isShowed() {
        return nativeExitView != null && nativeExitView.isVisible();
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void onDestroy() {
        runOnUi(() -> {
            if (nativeExitView != null) {
                nativeExitView.onDestroy();
                nativeExitView = null;
            }
            activityRef = null;
            callbacks = null;
            isLoading = false;
            showed = false;
            loaded = false;
        });
    }

    /**
     * The visibility check runs on the calling thread, while the close itself runs through
     * runOnUi; true tells the caller to consume the back press.
     */
    public boolean onBackPressed() {
        if (nativeExitView != null && nativeExitView.isVisible()) {
            runOnUi(() -> {
                if (nativeExitView != null) nativeExitView.closeInterstitial();
                showed = false;
            });
            return true;
        }
        return false;
    }

    private void loadOrBindViewAndStart() {
        Activity a = activityRef != null ? activityRef.get() : null;
        if (a == null || a.isFinishing()) return;

        bindView(a);
        startLoadCurrent(a);
    }

    /**
     * Finds the view in the activity layout and installs the listener only once; later calls
     * return at once. If the layout lacks the view, the field stays null and load attempts stop
     * early.
     */
    private void bindView(Activity activity) {
        if (nativeExitView != null) return;

        nativeExitView = activity.findViewById(R.id.native_exit_dialog);
        if (nativeExitView == null) {
            Log.w(TAG, "native_exit_dialog view not found in layout");
            return;
        }

        nativeExitView.bind(activity);
        nativeExitView.setAdMobNativeFullScreenInterface(new AdMobNativeExitDialog.AdMobNativeFullScreenInterface() {
            @Override
            public void onInterstitialLoaded() {
                isLoading = false;
                loaded = true;
                // A success clears the failure streak, so a later failure round counts through
                // every id again.
                failsInRow = 0;
                if (callbacks != null) callbacks.OnNativeLoaded();
            }

            @Override
            public void onInterstitalShown() {
            }

            @Override
            public void onInterstitialFailedToLoad() {
                isLoading = false;
                loaded = false;
                if (callbacks != null) callbacks.ImageUseInterstitialFinished();
                // Each failure loads the next id in the ring, until every id has failed once in a
                // row; the next round starts a minute later.
                tryNextAfterFail();
            }

            @Override
            public void onInterstitialClosed() {
                showed = false;
                if (callbacks != null) callbacks.InterstitialClosed();
                if (autoReloadOnClose) reloadNext();
            }

            @Override
            public void onNativeOpened() {
                if (callbacks != null) callbacks.OnNativeOpened();
            }
        });
    }

    /**
     * Binding is retried here because the view may not have been found earlier. isLoading is set
     * and loaded cleared before the request, so the delayed retry skips its reload while this load
     * is in flight.
     */
    private void startLoadCurrent(Activity activity) {
        if (nativeExitView == null) bindView(activity);
        if (nativeExitView == null) return;

        if (nativeIds.isEmpty()) {
            Log.d(TAG, "No native IDs configured for Exit.");
            return;
        }

        isLoading = true;
        loaded = false;

        String id = nativeIds.get(currentIdx);
        nativeExitView.loadNativeAd(activity, id);
    }

    /**
     * Example with 3 ids: failures 1 and 2 each load the next id; failure 3 resets the count and
     * schedules reloadNext 60 seconds later, which runs only if nothing has loaded or started
     * loading in the meantime.
     */
    private void tryNextAfterFail() {
        Activity a = activityRef != null ? activityRef.get() : null;
        if (a == null || a.isFinishing()) return;
        if (nativeIds.isEmpty()) return;
        if (++failsInRow >= nativeIds.size()) {
            failsInRow = 0;
            main.postDelayed(() -> { if (!loaded && !isLoading) reloadNext(); }, 60_000L);
            return;
        }

        currentIdx = (currentIdx + 1) % nativeIds.size();
        startLoadCurrent(a);
    }

    /**
     * Runs inline when already on the main looper, otherwise posts to it; a caller that reads a
     * result set inside the runnable must already be on the main thread.
     */
    private void runOnUi(Runnable run) {
        if (Looper.myLooper() == Looper.getMainLooper()) run.run();
        else main.post(run);
    }
}
