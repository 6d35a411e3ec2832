/*
 * Chooses the exit screen by walking an ordered pattern of steps: the native exit view, a
 * preloaded medium-rectangle banner shown in a dialog, or a dialog with no ad. It shows the first
 * step that is both enabled and ready. If the pattern is empty, or no step is enabled and able to
 * show, it falls back to the no-ad dialog. init copies the ad ids, creates the native helper and
 * starts its loading, then preloads one banner per id after a short delay. Banner state lives in
 * three parallel lists indexed by id position. Most work runs on the main thread, and destroy sets
 * a flag that later calls and callbacks check.
 */
package ads.exitdialog;

import ads.AdIds;
import ads.model.ExitType;
import ads.utils.Constants;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.gardavan.gunsweaponsimulator.R;
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class ExitAdsManager {

    private static final String TAG = "ExitAdsManager";

    private final WeakReference<Activity> activityRef;
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * RESTART_EACH_SHOW scans from the first step on every show; ROUND_ROBIN resumes after the
     * step that last showed.
     */
    public enum CursorMode { RESTART_EACH_SHOW, ROUND_ROBIN }

    /**
     * One pattern entry: an exit type plus an optional position in that type's id list; toString
     * gives, for example, BANNER:1 or NOAD:*.
     */
    public static final class ExitStep {
        public final ExitType type;
        public final Integer index; // null => any

        public ExitStep(ExitType type, Integer index) {
            this.type = type;
            this.index = index;
        }

        public static ExitStep any(ExitType type) {
            return new ExitStep(type, null);
        }

        public static ExitStep of(ExitType type, int index) {
            return new ExitStep(type, index);
        }

        @Override
        public String toString() {
            return type + (index == null ? ":*" : (":" + index));
        }
    }

    /**
     * Ordered fallback list scanned by showExit; cursor is read only in ROUND_ROBIN mode and is
     * reset whenever the pattern is replaced.
     */
    private final List<ExitStep> pattern = new ArrayList<>();
    private CursorMode cursorMode = CursorMode.RESTART_EACH_SHOW;
    private int cursor = 0;

    private AdMobNativeExitDialogHelper nativeHelper;
    /**
     * Set by the helper's load callback and cleared by init; tryShowNative refuses to show until
     * it is true.
     */
    private volatile boolean nativeLoaded = false;

    private final List<String> nativeExitIds = new ArrayList<>();

    private final List<String> bannerExitIds = new ArrayList<>();
    /**
     * bannerAds, bannerViews and bannerLoaded are parallel lists with one slot per banner id. init
     * fills them with null and FALSE, and a finished load sets the slot.
     */
    private final List<BannerAd> bannerAds = new ArrayList<>();
    private final List<View> bannerViews = new ArrayList<>();
    private final List<Boolean> bannerLoaded = new ArrayList<>();

    private Dialog bannerDialog;
    private Dialog noAdDialog;

    /**
     * Volatile and set before the teardown is posted, so runnables already queued and late load
     * callbacks see it and stop.
     */
    private volatile boolean destroyed = false;

    public ExitAdsManager(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        // Default order: two native steps, two banner steps, then the no-ad dialog, which always
        // succeeds and ends the scan. The index on native steps is not read, so both native steps
        // try the same helper.
        pattern.add(ExitStep.of(ExitType.NATIVE, 0));
        pattern.add(ExitStep.of(ExitType.NATIVE, 1));
        pattern.add(ExitStep.of(ExitType.BANNER, 0));
        pattern.add(ExitStep.of(ExitType.BANNER, 1));
        pattern.add(ExitStep.any(ExitType.NOAD));
    }

    /**
     * Restarts the cursor at 0 so it cannot point past the end of a shorter pattern.
     */
    public void setPattern(List<ExitStep> newPattern) {
        pattern.clear();
        pattern.addAll(newPattern);
        cursor = 0;
    }

    public List<ExitStep> getPattern() {
        return new ArrayList<>(pattern);
    }

    public void setCursorMode(CursorMode mode) {
        cursorMode = mode == null ? CursorMode.RESTART_EACH_SHOW : mode;
    }

    /**
     * Rebuilds all ad state from adIds: the native ids are passed to the helper, which starts
     * loading, and the banner slots are recreated empty, with their loading deferred by 1200 ms.
     */
    public void init(AdIds adIds) {
        runOnUi(() -> {
            Activity a = activityRef.get();
            if (a == null || a.isFinishing() || destroyed) return;

            nativeLoaded = false;
            nativeExitIds.clear();
            if (adIds.nativeExitAds != null) nativeExitIds.addAll(adIds.nativeExitAds);

            ensureNativeHelper(a);
            nativeHelper.setNativeIds(nativeExitIds);
            nativeHelper.LoadAllInterstititalsOnStart();

            bannerExitIds.clear();
            if (adIds.bannerExitAds != null) bannerExitIds.addAll(adIds.bannerExitAds);

            // Old banners are destroyed before the slots are rebuilt, so an ad loaded for an old
            // id list never lands in a slot of the new one.
            destroyAllBanners();
            bannerAds.clear();
            bannerViews.clear();
            bannerLoaded.clear();

            // One null/FALSE entry per id keeps the parallel lists the same size as bannerExitIds,
            // which the get and set calls in preloadBannerAt and tryShowBanner depend on.
            for (int i = 0; i < bannerExitIds.size(); i++) {
                bannerAds.add(null);
                bannerViews.add(null);
                bannerLoaded.add(Boolean.FALSE);
            }

            ui.postDelayed(this::preloadAllBanners, 1200);
        });
    }

    /**
     * Without reloadNow, only the id lists change and banners already loaded stay in their slots;
     * with it, init rebuilds everything from adIds.
     */
    public void updateIds(AdIds adIds, boolean reloadNow) {
        runOnUi(() -> {
            nativeExitIds.clear();
            if (adIds.nativeExitAds != null) nativeExitIds.addAll(adIds.nativeExitAds);
            if (nativeHelper != null) nativeHelper.setNativeIds(nativeExitIds);

            bannerExitIds.clear();
            if (adIds.bannerExitAds != null) bannerExitIds.addAll(adIds.bannerExitAds);

            if (reloadNow) init(adIds);
        });
    }

    /**
     * ROUND_ROBIN example with the default five steps and cursor 2: the scan visits positions 2,
     * 3, 4, 0, 1. If banner 0 at position 2 is not ready but banner 1 at position 3 shows, cursor
     * becomes 4. An enabled NOAD step always shows, so the fallback after the loop is reached only
     * when no step shows.
     */
    public void showExit() {
        runOnUi(() -> {
            Activity a = activityRef.get();
            if (a == null || a.isFinishing() || destroyed) return;

            if (pattern.isEmpty()) {
                showNoAd();
                return;
            }

            int size = pattern.size();
            int start = (cursorMode == CursorMode.ROUND_ROBIN) ? cursor : 0;

            for (int step = 0; step < size; step++) {
                int pos = (start + step) % size;
                ExitStep s = pattern.get(pos);

                if (!isStepEnabled(s)) continue;
                if (tryShow(s)) {
                    if (cursorMode == CursorMode.ROUND_ROBIN) cursor = (pos + 1) % size;
                    return;
                }
            }

            showNoAd();
        });
    }

    /**
     * True when the native ad or any banner slot has loaded; the fields are read on the calling
     * thread without posting.
     */
    public boolean hasLoadedExitAd() {
        if (nativeLoaded) return true;
        for (int i = 0; i < bannerLoaded.size(); i++) {
            if (Boolean.TRUE.equals(bannerLoaded.get(i))) return true;
        }
        return false;
    }

    public void destroy() {
        // Set before posting so that queued work sees it even before the teardown itself runs.
        destroyed = true;
        runOnUi(() -> {
            if (nativeHelper != null) {
                // Errors from the helper's teardown are swallowed so that banners and dialogs are
                // still released.
                try { nativeHelper.onDestroy(); } catch (Throwable ignored) {}
                nativeHelper = null;
            }
            destroyAllBanners();
            safeDismiss(bannerDialog);
            bannerDialog = null;

            safeDismiss(noAdDialog);
            noAdDialog = null;
        });
    }

    /**
     * Creates the helper only once per manager. Its callbacks only record a successful native
     * load, and auto-reload on close is turned off.
     */
    private void ensureNativeHelper(Activity a) {
        if (nativeHelper != null) return;

        nativeHelper = new AdMobNativeExitDialogHelper(a);
        nativeHelper.setAutoReloadOnClose(false);
        nativeHelper.setInterstitialHelperInterface(new AdMobNativeExitDialogHelper.InterstitialHelperInterface() {
            @Override public void ImageUseInterstitialFinished() {}
            @Override public void InterstitialClosed() {}
            @Override public void OnNativeLoaded() { nativeLoaded = true; Log.d(TAG, "✅ Native exit loaded"); }
            @Override public void OnNativeOpened() {}
        });
    }

    /**
     * Passes the back press to the helper; the helper's answer is returned only when runOnUi runs
     * the lambda inline, that is, on the main thread.
     */
    public boolean onBackPressed() {
        final boolean[] consumed = {false};
        runOnUi(() -> {
            if (nativeHelper != null) consumed[0] = nativeHelper.onBackPressed();
        });
        return consumed[0];
    }

    public boolean isNativeExitVisible() {
        final boolean[] v = {false};
        runOnUi(() -> {
            if (nativeHelper != null) v[0] = nativeHelper.isShowed();
        });
        return v[0];
    }

    /**
     * Enabled means configured, not loaded; tryShow decides readiness. A BANNER step with an index
     * counts only if the index lies within bannerExitIds, so index 1 with a single id is skipped.
     */
    private boolean isStepEnabled(ExitStep s) {
        switch (s.type) {
            case NATIVE:
                return nativeHelper != null && !nativeExitIds.isEmpty();
            case BANNER:
                if (bannerExitIds.isEmpty()) return false;
                if (s.index == null) return true;
                return s.index >= 0 && s.index < bannerExitIds.size();
            case NOAD:
                return true;
            default:
                return false;
        }
    }

    private boolean tryShow(ExitStep s) {
        switch (s.type) {
            case NATIVE: return tryShowNative();
            case BANNER: return tryShowBanner(s.index);
            case NOAD: showNoAd(); return true;
            default: return false;
        }
    }

    /**
     * Requires this manager's nativeLoaded flag as well as the helper's own readiness check inside
     * CallInterstitial.
     */
    private boolean tryShowNative() {
        if (nativeHelper == null || !nativeLoaded) return false;
        Activity a = activityRef.get();
        if (a == null || a.isFinishing() || destroyed) return false;

        final boolean[] shown = {false};
        runOnUi(() -> shown[0] = nativeHelper.CallInterstitial(a, "unused"));
        return shown[0];
    }

    /**
     * Runs after init's delay, so it checks again that the activity has not finished in the
     * meantime.
     */
    private void preloadAllBanners() {
        Activity a = activityRef.get();
        if (a == null || a.isFinishing() || destroyed) return;
        for (int i = 0; i < bannerExitIds.size(); i++) {
            preloadBannerAt(a, i, bannerExitIds.get(i));
        }
    }

    private void preloadBannerAt(Activity activity, int index, String adUnitId) {
        // A slot that already holds an ad is not loaded again.
        if (bannerAds.get(index) != null) return;

        final BannerAdRequest request;
        try {
            // A failure to build the request is logged and leaves the slot empty.
            request = new BannerAdRequest.Builder(adUnitId, AdSize.MEDIUM_RECTANGLE).build();

        } catch (Throwable t) {
            Log.w(TAG, "❌ Exit banner #" + index + " request build failed: " + t);
            return;
        }

        BannerAd.load(request, new AdLoadCallback<BannerAd>() {
            @Override
            public void onAdLoaded(BannerAd ad) {
                ui.post(() -> {
                    // The load completes later on the main thread. The ad is destroyed rather than
                    // stored if the manager was destroyed, if init or destroy shrank the lists
                    // below this index, or if the slot was filled in the meantime.
                    if (destroyed || index >= bannerAds.size() || bannerAds.get(index) != null) {
                        try { ad.destroy(); } catch (Throwable ignored) {}
                        return;
                    }

                    bannerAds.set(index, ad);
                    bannerViews.set(index, ad.getView());
                    bannerLoaded.set(index, Boolean.TRUE);

                    Log.d(TAG, "✅ Exit banner #" + index + " loaded");

                    ad.setAdEventCallback(new BannerAdEventCallback() {
                        @Override public void onAdImpression() {}
                        @Override public void onAdClicked() {}
                        @Override public void onAdShowedFullScreenContent() {}
                        @Override public void onAdDismissedFullScreenContent() {}
                    });
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                ui.post(() -> {
                    // Guarded because init or destroy may have emptied the lists before this runs.
                    if (index < bannerLoaded.size()) bannerLoaded.set(index, Boolean.FALSE);
                    Log.w(TAG, "❌ Exit banner #" + index + " failed: " + error);
                });
            }
        });
    }

    /**
     * With an index, only that slot is tried; with null, the first loaded slot in list order is
     * shown.
     */
    private boolean tryShowBanner(Integer index) {
        if (bannerViews.isEmpty()) return false;

        if (index != null) {
            if (index < 0 || index >= bannerViews.size()) return false;
            View v = bannerViews.get(index);
            boolean loaded = bannerLoaded.get(index);
            return showBannerDialog(v, loaded);
        }

        for (int i = 0; i < bannerViews.size(); i++) {
            if (Boolean.TRUE.equals(bannerLoaded.get(i))) {
                View v = bannerViews.get(i);
                if (showBannerDialog(v, true)) return true;
            }
        }
        return false;
    }

    /**
     * Builds the dialog once and reuses it. Each call moves the ad view into top_lin, first
     * detaching it from any earlier parent, since a view can have only one parent.
     */
    private boolean showBannerDialog(View adView, boolean loaded) {
        if (adView == null || !loaded) return false;

        Activity a = activityRef.get();
        if (a == null || a.isFinishing() || destroyed) return false;

        if (bannerDialog == null) {
            bannerDialog = new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            bannerDialog.setContentView(R.layout.custom_exit_dialog);

            Window w = bannerDialog.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                w.setGravity(Gravity.CENTER);
            }

            bannerDialog.setCancelable(true);
            bannerDialog.setCanceledOnTouchOutside(false);

            // button1 sets Constants.onResumeFlag, finishes the task's activities and moves the
            // task to the back. button2 opens an external page with an ACTION_VIEW intent,
            // ignoring a missing handler. button3 only dismisses. The listeners keep the activity
            // captured when the dialog was built.
            View button1 = bannerDialog.findViewById(R.id.button1);
            View button2 = bannerDialog.findViewById(R.id.button2);
            View button3 = bannerDialog.findViewById(R.id.button3);

            if (button1 != null) {
                button1.setOnClickListener(v -> {
                    safeDismiss(bannerDialog);
                    Constants.onResumeFlag = true;
                    a.finishAffinity();
                    a.moveTaskToBack(true);
                });
            }
            if (button2 != null) {
                button2.setOnClickListener(v -> {
                    try {
                        a.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/dev?id=1000000000000000001")));
                    } catch (ActivityNotFoundException ignored) {}
                    safeDismiss(bannerDialog);
                });
            }
            if (button3 != null) button3.setOnClickListener(v -> safeDismiss(bannerDialog));
        }

        LinearLayout topLayout = bannerDialog.findViewById(R.id.top_lin);
        if (topLayout != null) {
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            // Clears any banner shown earlier so the dialog holds a single ad.
            topLayout.removeAllViews();

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // Margins are in pixels here, leaving 20 px below the ad.
            lp.setMargins(0, 0, 0, 20);
            topLayout.addView(adView, lp);
        }

        if (!bannerDialog.isShowing()) bannerDialog.show();
        return true;
    }

    /**
     * Builds the same dialog and button behaviour as the banner dialog, but with the no-ad layout
     * and no ad view; it too is built once and reused.
     */
    private void showNoAd() {
        Activity a = activityRef.get();
        if (a == null || a.isFinishing() || destroyed) return;

        if (noAdDialog == null) {
            noAdDialog = new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            noAdDialog.setContentView(R.layout.no_ad_exit_dialog);

            Window w = noAdDialog.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                w.setGravity(Gravity.CENTER);
            }

            noAdDialog.setCancelable(true);
            noAdDialog.setCanceledOnTouchOutside(false);

            View button1 = noAdDialog.findViewById(R.id.button1);
            View button2 = noAdDialog.findViewById(R.id.button2);
            View button3 = noAdDialog.findViewById(R.id.button3);

            if (button1 != null) {
                button1.setOnClickListener(v -> {
                    safeDismiss(noAdDialog);
                    Constants.onResumeFlag = true;
                    a.finishAffinity();
                    a.moveTaskToBack(true);
                });
            }
            if (button2 != null) {
                button2.setOnClickListener(v -> {
                    try {
                        a.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/dev?id=1000000000000000001")));
                    } catch (ActivityNotFoundException ignored) {}
                    safeDismiss(noAdDialog);
                });
            }
            if (button3 != null) button3.setOnClickListener(v -> safeDismiss(noAdDialog));
        }

        if (!noAdDialog.isShowing()) noAdDialog.show();
    }

    /**
     * Destroys every stored banner and empties all three lists, which stay empty until init
     * refills them.
     */
    private void destroyAllBanners() {
        for (BannerAd ad : bannerAds) {
            if (ad != null) {
                try { ad.destroy(); } catch (Throwable ignored) {}
            }
        }
        bannerAds.clear();
        bannerViews.clear();
        bannerLoaded.clear();
    }

    /**
     * Runs inline on the main looper, otherwise posts; callers that read a value set inside the
     * runnable get it only in the inline case.
     */
    private void runOnUi(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else ui.post(r);
    }

    /**
     * Dismisses only a dialog that is showing, and swallows errors such as a window that is
     * already gone.
     */
    private void safeDismiss(Dialog d) {
        try {
            if (d != null && d.isShowing()) d.dismiss();
        } catch (Throwable ignored) {}
    }
}
