/*
 * Shows a full-screen rewarded video that promotes another app, rotating through items parsed from
 * an XML config and granting the reward only when the video plays to the end. load() fills the
 * item list and restores a persisted rotation cursor, and isReady() checks the same gating that
 * showNext() uses. showNext() then inflates the layout, wires the video, countdown label, mute,
 * confirm overlay and call-to-action listeners, and shows a dialog that refuses to close until the
 * video completes or the user confirms leaving without the reward. All per-ad state lives in
 * shared fields that forceDismissNow() and the dismiss listener tear down, and onClosed fires at
 * most once per shown dialog. Layout, config and callbacks must be set before showNext();
 * setOriginForNext() only tags the analytics events of the next show.
 */
package ads.crosspromo;

import ads.crosspromo.model.CrossPromoRewardedItem;
import ads.interfaces.IAds;
import ads.utils.CropVideoView;
import ads.utils.FullscreenAdDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gameanalytics.sdk.GameAnalytics;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class CrossPromoRewardedManager {

    // ===== Public callbacks =====
    public interface OnClosed { void onClosed(boolean rewarded); }

    // ===== Origin (for analytics only) =====
    public enum Origin { DEFAULT, ON_RESUME }

    // ===== Analytics Strings =====
    private static final String TAG = "CrossPromoRewarded";
    /**
     * Tag under which every analytics event name is also written to the log.
     */
    private static final String ADMANAGER_TAG = "AdManagerAnalytics";

    // ===== Prefs =====
    private static final String PREFS_NAME = "cross_promo_prefs";
    /**
     * Checksum of the item list the stored cursor belongs to; when load() computes a different
     * one, the stored cursor is discarded because it may now point to another item.
     */
    private static final String KEY_REW_CHECKSUM = "rewarded_cfg_checksum";
    /**
     * Index of the next item to show, kept across launches so the rotation continues where it
     * stopped.
     */
    private static final String KEY_REW_CURSOR = "rewarded_cursor";
    /**
     * Length of the on-screen "Ad N" label countdown; it runs beside the video and does not itself
     * set the reward flag.
     */
    private static final int COUNTDOWN_SECONDS = 30;
    private static final String CONF_TITLE = "Cancel reward?";
    private static final String CONF_MSG = "The video isn\u2019t finished yet. If you close now, you won\u2019t get the reward.";
    /**
     * Label text used once the countdown reaches zero or the video completes.
     */
    private static final String TXT_REWARD_GRANTED = "Reward granted";

    /**
     * The Activity is held weakly, so every entry point first reads it and returns a no-op result
     * when it has been collected.
     */
    private final WeakReference<Activity> actRef;
    /**
     * Main-thread handler that runs countdown ticks and any dismiss requested from another thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    // dynamic
    private int xmlResId = 0;

    // dynamic layout
    private int rewardedLayoutRes = 0;

    // callbacks
    private Runnable onShown;
    /**
     * Called once per shown dialog with whether the video completed; closeNotified enforces the
     * single call.
     */
    private OnClosed onClosed;

    // config & selection
    private final List<CrossPromoRewardedItem> rewardedItems = new ArrayList<>();
    /**
     * Kept in [0, size) by clampCursor, or 0 when the list is empty.
     */
    private int rewardedCursor = 0;
    /**
     * Checksum of the current rewardedItems, written to prefs together with the cursor.
     */
    private int cfgChecksum = 0;

    // dialog state
    private Dialog currentDialog;
    /**
     * Item of the dialog being shown; reset to null by the dismiss listener.
     */
    private CrossPromoRewardedItem currentPick;
    /**
     * Captured once in showNext(); decides whether the call-to-action launches the app or opens
     * the store.
     */
    private boolean currentInstalled = false;
    /**
     * Copied from pendingOrigin when a dialog is shown, then used to suffix every analytics event
     * of that dialog.
     */
    private Origin currentOrigin = Origin.DEFAULT;

    /**
     * Told when a cross-promo dialog opens and when it closes.
     */
    private IAds iAds;

    // current pending origin (set before showNext)
    private Origin pendingOrigin = Origin.DEFAULT;

    // countdown + state
    private int countdownRemain = COUNTDOWN_SECONDS;
    /**
     * True only while a countdown tick is scheduled; pause and stop both clear it.
     */
    private boolean countdownRunning = false;
    /**
     * Set only by the video completion listener; it unlocks dismissal and is read (then reset)
     * when the dialog closes to decide the reward.
     */
    private boolean earned = false;
    /**
     * Playback needs both prepared and dialogShown; whichever of the prepared listener and the
     * show listener runs second starts the video and countdown.
     */
    private boolean prepared = false;
    private boolean dialogShown = false;
    /**
     * Reset to unmuted for every new dialog.
     */
    private boolean muted = false;

    // confirm
    private boolean forceAllowDismiss = false;
    /**
     * While true the countdown and video stay paused behind the confirm overlay.
     */
    private boolean confirmVisible = false;

    // guard de cierre
    private boolean closeNotified = false;

    // views
    private TextView timerView;

    // Views
    private CropVideoView videoView;
    private ImageView endCardView;  // cross_end_card
    private View confirmOverlay;    // confirm_overlay
    private TextView confirmTitle;  // confirm_title
    private TextView confirmMsg;    // confirm_msg
    private View confirmKeep;       // confirm_keep
    private View confirmClose;      // confirm_close

    // Mostrar/ocultar en área end card
    private View footerStripView;   // cross_footer_strip
    private View clickImageView;    // cross_click_image
    private View buttonTextView;    // cross_button
    private View closeXView;        // close_x
    private View muteBtnView;       // btn_mute

    // mp
    private MediaPlayer preparedPlayer;

    // countdown runnable
    private Runnable countdownTick;

    /**
     * Only stores the Activity; nothing is parsed until load() or a lazy load from
     * isReady()/showNext().
     */
    public CrossPromoRewardedManager(Activity activity) {
        this.actRef = new WeakReference<>(activity);
    }
    /**
     * Changing the config id does not reload; the new id is read by the next load() call.
     */
    public CrossPromoRewardedManager withConfig(int xmlResId) { this.xmlResId = xmlResId; return this; }
    public CrossPromoRewardedManager withLayout(int layoutRes) { this.rewardedLayoutRes = layoutRes; return this; }
    public CrossPromoRewardedManager setCallbacks(Runnable onShown, OnClosed onClosed) { this.onShown = onShown; this.onClosed = onClosed; return this; }
    /**
     * Null falls back to DEFAULT; the value is consumed by the next showNext() only.
     */
    public CrossPromoRewardedManager setOriginForNext(Origin origin) { this.pendingOrigin = origin != null ? origin : Origin.DEFAULT; return this; }
    public CrossPromoRewardedManager setIAds(IAds iAds) { this.iAds = iAds; return this;}

    /**
     * Rebuilds the item list from the XML and restores the rotation cursor; a parser exception is
     * only logged, and the cursor logic still runs on whatever list results.
     */
    public CrossPromoRewardedManager load() {
        Activity act = actRef.get();
        if (act == null) return this;
        rewardedItems.clear();
        // The shared parser also fills interstitial and banner lists, which this manager discards.
        ArrayList unusedInterstitials = new ArrayList<>();
        ArrayList unusedBanners = new ArrayList<>();
        try {
            CrossPromoConfigLoader.parseXmlWithRewarded(act.getApplicationContext(), xmlResId, unusedInterstitials, unusedBanners, rewardedItems);
        } catch (Throwable t) {
            Log.w(TAG, "parseXmlWithRewarded failed: " + t);
        }

        // The saved cursor is trusted only if the saved checksum matches the current list; for
        // example adding an item changes the checksum, so the rotation restarts at 0 and the new
        // checksum is persisted.
        cfgChecksum = computeChecksum(rewardedItems);
        SharedPreferences prefs = act.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // MIN_VALUE as the default makes a first run count as a mismatch unless the computed
        // checksum happens to equal it.
        int savedChecksum = prefs.getInt(KEY_REW_CHECKSUM, Integer.MIN_VALUE);
        int savedCursor   = prefs.getInt(KEY_REW_CURSOR, 0);

        if (savedChecksum != cfgChecksum) {
            rewardedCursor = 0;
            persistCursor(act.getApplicationContext());
        } else {
            // A saved cursor outside the list becomes 0, e.g. saved 5 with 3 items restarts at 0.
            rewardedCursor = clampCursor(savedCursor, rewardedItems.size());
        }
        return this;
    }

    /**
     * Checks only the Activity, layout id, gating flag and that at least one item exists, lazily
     * loading when the list is empty; it does not touch the video or installation state.
     */
    public boolean isReady() {
        Activity act = actRef.get();
        if (act == null) return false;
        if (rewardedLayoutRes == 0) return false;
        if (!isCrossModeEnabled()) return false;
        if (rewardedItems.isEmpty()) load();
        return !rewardedItems.isEmpty();
    }

    /**
     * Returns true only when the dialog was actually shown; every missing precondition or failed
     * step returns false without calling onClosed for the new ad.
     */
    public boolean showNext() {
        Activity act = actRef.get();
        if (act == null || act.isFinishing() || act.isDestroyed()) return false;
        if (rewardedLayoutRes == 0) return false;
        if (!isCrossModeEnabled()) return false;

        // Closes any previous dialog first, firing its onClosed with its own reward flag, before
        // the shared fields are overwritten for the new one.
        forceDismissNow();
        if (rewardedItems.isEmpty()) load();
        if (rewardedItems.isEmpty()) return false;

        // The pending origin is consumed here, so the next show falls back to DEFAULT unless set
        // again.
        currentOrigin = pendingOrigin;
        pendingOrigin = Origin.DEFAULT;

        // The cursor is advanced and persisted here, so if a later step fails this item is still
        // skipped on the next call.
        int idx = pickNextIndexAndAdvance();
        if (idx < 0) return false;

        CrossPromoRewardedItem pick = rewardedItems.get(idx);
        if (pick == null) return false;

        currentPick = pick;
        // Installation is checked once per show; installing the app while the dialog is open does
        // not change the call-to-action.
        currentInstalled = CrossPromoConfigLoader.isInstalled(act, pick.packageName);

        // Inflate layout
        View v;
        // Inflated without a parent because the dialog becomes the view's container.
        try { v = LayoutInflater.from(act).inflate(rewardedLayoutRes, null, false); }
        catch (Throwable t) { Log.w(TAG, "Inflate layout failed: " + t); return false; }

        // View ids are resolved by name at runtime, so a missing id or view yields null and that
        // feature is skipped; only the video view is required.
        TextView timerLocal       = v.findViewById(CrossPromoConfigLoader.idByName(act, "cross_timer"));
        ImageView closeXLocal     = v.findViewById(CrossPromoConfigLoader.idByName(act, "close_x"));
        ImageView muteBtn         = v.findViewById(CrossPromoConfigLoader.idByName(act, "btn_mute"));
        CropVideoView videoLocal  = v.findViewById(CrossPromoConfigLoader.idByName(act, "cross_video_view"));
        ImageView endCardLocal    = v.findViewById(CrossPromoConfigLoader.idByName(act, "cross_end_card"));
        View confirmOverlayLocal  = v.findViewById(CrossPromoConfigLoader.idByName(act, "confirm_overlay"));
        TextView confirmTitleLocal= v.findViewById(CrossPromoConfigLoader.idByName(act, "confirm_title"));
        TextView confirmMsgLocal  = v.findViewById(CrossPromoConfigLoader.idByName(act, "confirm_msg"));
        View confirmKeepLocal     = v.findViewById(CrossPromoConfigLoader.idByName(act, "confirm_keep"));
        View confirmCloseLocal    = v.findViewById(CrossPromoConfigLoader.idByName(act, "confirm_close"));
        View footerStripLocal     = v.findViewById(CrossPromoConfigLoader.idByName(act, "cross_footer_strip"));
        View clickImageLocal      = v.findViewById(CrossPromoConfigLoader.idByName(act, "cross_click_image"));
        View buttonLocal          = v.findViewById(CrossPromoConfigLoader.idByName(act, "cross_button"));

        if (videoLocal == null) return false;

        // reset de estado
        closeNotified = false;
        // closeNotified was re-armed above so this dialog gets its own onClosed; these flags start
        // every dialog unprepared, unmuted, unearned and not closable.
        earned = false;
        prepared = false;
        dialogShown = false;
        muted = false;
        preparedPlayer = null;
        forceAllowDismiss = false;

        // asignar globales
        timerView = timerLocal;
        assignViewFields(
                videoLocal, endCardLocal, confirmOverlayLocal, confirmTitleLocal,
                confirmMsgLocal, confirmKeepLocal, confirmCloseLocal, footerStripLocal,
                clickImageLocal, buttonLocal, closeXLocal, muteBtn
        );
        confirmVisible = false;

        // estados iniciales
        stopCountdown();
        // The countdown restarts from its full length for every dialog, so the label first reads
        // "Ad 30".
        countdownRemain = COUNTDOWN_SECONDS;
        setTimerText(timerLocal, COUNTDOWN_SECONDS, false);
        if (endCardView != null) endCardView.setVisibility(View.GONE);
        if (confirmOverlay != null) confirmOverlay.setVisibility(View.GONE);
        setCtaVisible(false); // ocultos hasta fin
        if (confirmTitle != null) confirmTitle.setText(CONF_TITLE);
        if (confirmMsg   != null) confirmMsg.setText(CONF_MSG);

        // Mute: estado y listeners
        syncMuteIcon(act, muteBtn);
        // The toggle applies to preparedPlayer, which is null before preparation; in that case
        // applyMuteState does nothing and the prepared listener applies the flag later.
        if (muteBtn != null) {
            muteBtn.setOnClickListener(x -> {
                muted = !muted;
                applyMuteState(preparedPlayer, muted);
                syncMuteIcon(act, muteBtn);
                sendAnalytics(withOrigin(muted ? "crossRewardedMuteOn" : "crossRewardedMuteOff", currentOrigin));
            });
        }

        // End-card + CTA listeners
        if (endCardView != null) {
            // The end card image is set now but stays hidden until the video completes.
            try { endCardView.setImageResource(pick.endCardRes); } catch (Throwable ignore) {}
        }
        // All four call-to-action views share one listener: it launches the installed app when
        // possible, otherwise opens the store page.
        View.OnClickListener cta = v2 -> {
            openAppOrStore(act, pick, currentInstalled);
            sendAnalytics(withOrigin("crossRewardedDownloadClick", currentOrigin));
        };
        if (endCardView != null)    endCardView.setOnClickListener(cta);
        if (clickImageView != null) clickImageView.setOnClickListener(cta);
        if (buttonTextView != null) buttonTextView.setOnClickListener(cta);
        if (footerStripView != null)footerStripView.setOnClickListener(cta);

        // Confirm botones
        if (confirmKeep != null) confirmKeep.setOnClickListener(x -> {
            // Keep watching hides the overlay and resumes the countdown and video from where they
            // paused.
            hideConfirmAndResume();
            sendAnalytics(withOrigin("crossRewardedExitNoRewardCancel", currentOrigin));
        });
        // Confirming the exit sets forceAllowDismiss so the overridden dismiss passes through;
        // earned stays false, so onClosed receives false.
        if (confirmClose != null) confirmClose.setOnClickListener(x -> {
            // permitir cerrar sin recompensa
            forceAllowDismiss = true;
            sendAnalytics(withOrigin("crossRewardedExitNoRewardConfirm", currentOrigin));
            forceDismissNow();
        });

        // Video setup
        String uri = "android.resource://" + act.getPackageName() + "/" + pick.videoRes;
        // The video is a packaged raw resource addressed by the app's package name and the item's
        // resource id; a bad URI aborts the show.
        try { videoLocal.setVideoURI(Uri.parse(uri)); } catch (Throwable t) { return false; }

        // Preparation can finish before or after the dialog appears; this branch starts playback
        // only if the dialog is already shown and no confirm overlay is up.
        videoLocal.setOnPreparedListener(mp -> {
            prepared = true;
            preparedPlayer = mp;
            try { mp.setLooping(false); } catch (Throwable ignored) {}
            applyMuteState(mp, muted);
            try { videoLocal.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight()); } catch (Throwable ignored) {}
            // Refreshes the label with the current remaining seconds.
            if (timerLocal != null) setTimerText(timerLocal, countdownRemain, countdownRemain <= 0);
            if (dialogShown && !confirmVisible) {
                startOrResumeCountdown();
                try { videoLocal.start(); sendAnalytics(withOrigin("crossRewardedVideoStart", currentOrigin)); } catch (Throwable ignored) {}
            }
        });
        // Completion is the only place the reward is earned; it also unlocks closing, drops any
        // open confirm overlay and swaps the video for the end card.
        videoLocal.setOnCompletionListener(mp -> {
            earned = true;                 // gana recompensa al completar
            forceAllowDismiss = true;
            hideConfirmOnly();
            stopCountdown();
            setTimerText(timerLocal, 0, true);
            showEndCardUi();
            sendAnalytics(withOrigin("crossRewardedVideoComplete", currentOrigin));
        });
        // A playback error closes the ad at once; onClosed receives the current earned flag, which
        // is false unless completion already ran.
        videoLocal.setOnErrorListener((mp, what, extra) -> { forceAllowDismiss = true; forceDismissNow(); return true; });

        // Dialog fullscreen
        Dialog dialog = new FullscreenAdDialog(act, v) {
            // Any dismiss or cancel before completion or confirmation is redirected to the confirm
            // overlay instead of closing.
            @Override public void dismiss() {
                if (forceAllowDismiss || earned) super.dismiss();
                else interceptCloseRequest(act);
            }
            @Override public void cancel() {
                if (forceAllowDismiss || earned) super.cancel();
                else interceptCloseRequest(act);
            }
        };
        currentDialog = dialog;
        // Built-in cancel paths are disabled; the key listener below routes the back key through
        // the same close interception.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener((d, keyCode, event) -> {
            // Back is acted on when released, and that key-up event is consumed so the dialog's
            // default back handling does not run for it.
            if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.getAction() == KeyEvent.ACTION_UP) {
                interceptCloseRequest(act);
                return true;
            }
            return false;
        });

        // Close [X] -> confirm
        if (closeXLocal != null) {
            // The close button is active from the start, but before completion it only opens the
            // confirm overlay.
            closeXLocal.setClickable(true);
            closeXLocal.setEnabled(true);
            closeXLocal.setAlpha(1f);
            closeXLocal.setOnClickListener(view -> interceptCloseRequest(act));
        }

        // Show lifecycle
        dialog.setOnShowListener(d -> {
            // forceAllowDismiss is cleared again here in case a close was requested between
            // creating and showing the dialog.
            dialogShown = true;
            forceAllowDismiss = false;

            try {
                if (iAds != null) {
                    iAds.onCrossPromoOpen();
                }
            } catch (Throwable ignore) {}

            if (onShown != null) try { onShown.run(); } catch (Throwable ignored) {}
            sendAnalytics(withOrigin("crossRewardedShown", currentOrigin));
            try {
                // Mirror of the prepared listener's check: starts playback here when the video was
                // already prepared before the dialog appeared.
                if (prepared && !confirmVisible) {
                    startOrResumeCountdown();
                    videoLocal.start();
                    sendAnalytics(withOrigin("crossRewardedVideoStart", currentOrigin));
                }
            } catch (Throwable ignored) {}
        });
        // Runs for every close path, including dismisses requested by forceDismissNow.
        dialog.setOnDismissListener(d -> {
            // A newer dialog already owns the shared state; this one was closed by forceDismissNow.
            if (currentDialog != null && currentDialog != d) return;
            cleanupBeforeDismiss();

            // Consumir el flag y limpiar estado
            final boolean rewardedNow = earned;
            // The reward flag is read before the shared state is reset, so the callback gets this
            // dialog's value.
            earned = false;

            prepared = false;
            preparedPlayer = null;
            dialogShown = false;
            muted = false;
            forceAllowDismiss = false;

            videoView = null;
            timerView = null;
            endCardView = null;

            confirmOverlay = null;
            confirmTitle   = null;
            confirmMsg     = null;
            confirmKeep    = null;
            confirmClose   = null;
            confirmVisible = false;

            footerStripView = null;
            clickImageView  = null;
            buttonTextView  = null;

            currentPick = null;
            currentInstalled = false;
            currentOrigin = Origin.DEFAULT;

            // Llamar callback con el valor original
            notifyClosedOnce(rewardedNow);
            // Cleared only after the callback; forceDismissNow also clears it on the next
            // main-loop turn if it still points to this dialog.
            currentDialog = null;
        });
        // If the window cannot be shown, the reference is dropped so a later showNext() does not
        // try to dismiss it.
        try { dialog.show(); } catch (Throwable t) { currentDialog = null; return false; }
        return true;
    }

    // ===== UI/EndCard helpers =====
    private void showEndCardUi() {
        // Replaces the video with the end card, reveals the call-to-action, and hides and disables
        // the mute button since there is no audio left.
        try { if (videoView != null) videoView.setVisibility(View.GONE); } catch (Throwable ignore) {}
        try { if (endCardView != null) endCardView.setVisibility(View.VISIBLE); } catch (Throwable ignore) {}
        setCtaVisible(true);
        try {
            if (muteBtnView != null) {
                muteBtnView.setVisibility(View.GONE);
                muteBtnView.setClickable(false);
                muteBtnView.setEnabled(false);
            }
        } catch (Throwable ignore) {}
        // Each bringToFront puts a view above the earlier ones, so the close button, raised last,
        // ends up on top.
        try { if (endCardView != null) endCardView.bringToFront(); } catch (Throwable ignore) {}
        try { if (footerStripView != null) footerStripView.bringToFront(); } catch (Throwable ignore) {}
        try { if (clickImageView != null) clickImageView.bringToFront(); } catch (Throwable ignore) {}
        try { if (buttonTextView != null) buttonTextView.bringToFront(); } catch (Throwable ignore) {}
        try { if (timerView != null) timerView.bringToFront(); } catch (Throwable ignore) {}
        try {
            if (closeXView != null) {
                closeXView.bringToFront();
                closeXView.setVisibility(View.VISIBLE);
                closeXView.setClickable(true);
                closeXView.setEnabled(true);
            }
        } catch (Throwable ignore) {}
        try { if (closeXView != null) closeXView.requestLayout(); } catch (Throwable ignore) {}
    }

    private void openAppOrStore(Activity act, CrossPromoRewardedItem pick, boolean installed) {
        // Falls back to the store when the app is not installed or has no launch intent.
        if (installed && tryLaunchApp(act, pick.packageName)) return;
        try { CrossPromoConfigLoader.openPlay(act, pick.playUrl, pick.packageName); } catch (Throwable ignore) {}
    }

    private static boolean tryLaunchApp(Activity act, String pkg) {
        // Null or blank package names never launch anything.
        if (pkg == null || pkg.trim().isEmpty()) return false;
        try {
            Intent i = act.getPackageManager().getLaunchIntentForPackage(pkg);
            if (i == null) return false;
            act.startActivity(i);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // ===== Close / confirm / analytics =====
    private void notifyClosedOnce(boolean rewarded) {
        // Both forceDismissNow() and the dismiss listener call this; whichever runs first delivers
        // the callbacks and the other is ignored.
        if (closeNotified) return;
        closeNotified = true;
        try {
            if (iAds != null) {
                iAds.onCrossPromoClose();
            }
        } catch (Throwable ignore) {}
        try {
            if (onClosed != null) onClosed.onClosed(rewarded);
        } catch (Throwable ignore) {}
    }

    private void interceptCloseRequest(Activity act) {
        // Requests arriving while the Activity is finishing or destroyed are dropped.
        if (act.isFinishing() || act.isDestroyed()) return;

        // After completion or a confirmed exit, a close request closes immediately instead of
        // asking again.
        if (forceAllowDismiss || earned) {
            forceDismissNow();
            return;
        }
        // Mostrar overlay y pausar todo
        showConfirmOverlay();
        sendAnalytics(withOrigin("crossRewardedExitAttemptNoReward", currentOrigin));
    }

    private void showConfirmOverlay() {
        // Without an overlay view nothing happens, and a second request while the overlay is up is
        // ignored.
        if (confirmOverlay == null || confirmVisible) return;
        confirmVisible = true;
        try { confirmOverlay.setVisibility(View.VISIBLE); } catch (Throwable ignore) {}
        try {
            confirmOverlay.setClickable(true);
            confirmOverlay.setFocusable(true);
            confirmOverlay.setFocusableInTouchMode(true);
            confirmOverlay.requestFocus();
        } catch (Throwable ignore) {}
        // The countdown and video pause together and resume together in hideConfirmAndResume().
        pauseCountdown();
        try { if (videoView != null && videoView.isPlaying()) videoView.pause(); } catch (Throwable ignore) {}
    }

    private void hideConfirmOnly() {
        // Does not resume anything; used on completion, where playback has already ended.
        confirmVisible = false;
        try {
            if (confirmOverlay != null) {
                confirmOverlay.setVisibility(View.GONE);
                confirmOverlay.setClickable(false);
                confirmOverlay.setFocusable(false);
                confirmOverlay.setFocusableInTouchMode(false);
            }
        } catch (Throwable ignore) {}
    }

    private void hideConfirmAndResume() {
        hideConfirmOnly();
        // Resumes only if the reward is still pending and the dialog is still on screen.
        if (!earned && currentDialog != null && currentDialog.isShowing()) {
            startOrResumeCountdown();
            try {
                if (videoView != null) {
                    videoView.start();
                }
            } catch (Throwable t) {
            }
        }
    }

    // ===== Dismissal / cleanup =====
    private void forceDismissNow() {
        // Closes the current dialog regardless of reward state; does nothing when no dialog is
        // tracked.
        Dialog dlg = currentDialog;
        if (dlg == null) return;

        // Setting forceAllowDismiss first makes the overridden dismiss pass through instead of
        // reopening the confirm overlay.
        forceAllowDismiss = true;
        confirmVisible = false;

        // Captured before dismissing because the dismiss listener resets earned.
        final boolean rewardedNow = earned;

        // 1) Parar countdown
        stopCountdown();

        // 2) Limpiar recursos antes del dismiss
        cleanupBeforeDismiss();

        // 3) Notificar cierre ya (rewardedNow tomado antes de tocar earned)
        notifyClosedOnce(rewardedNow);

        // 4) Dismiss en UI THREAD
        dismissDialogOnUiThread(dlg);

        // 5) Reset de referencia en siguiente turno
        main.post(() -> {
            // Cleared only if no newer dialog has taken its place since the post.
            if (currentDialog == dlg) currentDialog = null;
        });
    }

    /**
     * Stops the countdown, hides the overlay and releases the video so no late callback touches
     * state after the dialog goes away.
     */
    private void cleanupBeforeDismiss() {
        stopCountdown();
        confirmVisible = false;

        try {
            if (confirmOverlay != null) {
                confirmOverlay.setVisibility(View.GONE);
                confirmOverlay.setClickable(false);
                confirmOverlay.setFocusable(false);
                confirmOverlay.setFocusableInTouchMode(false);
            }
        } catch (Throwable ignore) {}

        // Corta cualquier callback pendiente y libera recursos del VideoView
        try {
            if (videoView != null) {
                // Listeners are removed first so pausing or stopping cannot trigger completion or
                // error handling.
                try { videoView.setOnPreparedListener(null); } catch (Throwable ignore) {}
                try { videoView.setOnCompletionListener(null); } catch (Throwable ignore) {}
                try { videoView.setOnErrorListener(null); } catch (Throwable ignore) {}

                try { videoView.pause(); } catch (Throwable ignore) {}
                try { videoView.stopPlayback(); } catch (Throwable ignore) {}
                videoView.suspend();
            }
        } catch (Throwable ignore) {}

        try {
            if (preparedPlayer != null) {
                try { preparedPlayer.setOnCompletionListener(null); } catch (Throwable ignore) {}
                try { preparedPlayer.setOnErrorListener(null); } catch (Throwable ignore) {}
                try { preparedPlayer.setOnPreparedListener(null); } catch (Throwable ignore) {}
                try { preparedPlayer.reset(); } catch (Throwable ignore) {}
                // After release the player is unusable, so the field is cleared below even if
                // release throws.
                preparedPlayer.release();
            }
        } catch (Throwable ignore) {}
        preparedPlayer = null;
    }

    /**
     * Copies the freshly found views into the shared fields that the helpers and listeners read.
     */
    private void assignViewFields(
            CropVideoView videoLocal,
            ImageView endCardLocal,
            View confirmOverlayLocal,
            TextView confirmTitleLocal,
            TextView confirmMsgLocal,
            View confirmKeepLocal,
            View confirmCloseLocal,
            View footerStripLocal,
            View clickImageLocal,
            View buttonLocal,
            ImageView closeXLocal,
            ImageView muteBtnLocal
    ) {
        videoView        = videoLocal;
        endCardView      = endCardLocal;
        confirmOverlay   = confirmOverlayLocal;
        confirmTitle     = confirmTitleLocal;
        confirmMsg       = confirmMsgLocal;
        confirmKeep      = confirmKeepLocal;
        confirmClose     = confirmCloseLocal;
        footerStripView  = footerStripLocal;
        clickImageView   = clickImageLocal;
        buttonTextView   = buttonLocal;
        closeXView       = closeXLocal;
        muteBtnView      = muteBtnLocal;
    }

    /**
     * Dialogs must be dismissed on the main thread; calls from other threads are posted to it.
     */
    private void dismissDialogOnUiThread(Dialog dlg) {
        if (dlg == null) return;

        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> {
                try { if (dlg.isShowing()) dlg.dismiss(); } catch (Throwable ignore) {}
            });
            return;
        }

        try { if (dlg.isShowing()) dlg.dismiss(); } catch (Throwable ignore) {}
    }

    // ===== Countdown =====
    private void startOrResumeCountdown() {
        // Never starts after completion, while the overlay is up, at zero, or when a tick is
        // already scheduled.
        if (earned) return;
        if (confirmVisible) return;
        if (countdownRemain <= 0) { setTimerText(timerView, 0, true); return; }
        if (countdownRunning) return;

        countdownRunning = true;
        // stopCountdown() discards the tick, so a new one is created after a stop; a pause keeps
        // it for reuse.
        if (countdownTick == null) {
            countdownTick = new Runnable() {
                @Override public void run() {
                    if (!countdownRunning) return;
                    if (earned) { stopCountdown(); return; }

                    // No avanzar mientras el diálogo de confirmación esté visible
                    if (confirmVisible) {
                        pauseCountdown();
                        return;
                    }

                    // Seguridad: si ya no hay diálogo (o está en proceso de dismiss), parar.
                    if (currentDialog == null || !currentDialog.isShowing()) {
                        stopCountdown();
                        return;
                    }

                    // Decrements once per second; starting at 30, the thirtieth tick reaches 0 and
                    // shows the granted text, while earned still changes only on video completion.
                    countdownRemain = Math.max(0, countdownRemain - 1);
                    setTimerText(timerView, countdownRemain, countdownRemain <= 0);

                    if (countdownRemain <= 0) {
                        countdownRunning = false;
                        return;
                    }

                    main.postDelayed(this, 1000);
                }
            };
        }
        // Removing before posting keeps a single tick chain scheduled.
        main.removeCallbacks(countdownTick);
        main.postDelayed(countdownTick, 1000);
    }
    /**
     * Pause keeps the tick for reuse; stop also discards it.
     */
    private void pauseCountdown() { countdownRunning = false; if (countdownTick != null) main.removeCallbacks(countdownTick); }
    private void stopCountdown() { countdownRunning = false; if (countdownTick != null) main.removeCallbacks(countdownTick); countdownTick = null; }
    /**
     * Any value at or below zero shows the granted text, otherwise "Ad N".
     */
    private void setTimerText(TextView tv, int sec, boolean finished) {
        if (tv == null) return;
        if (finished || sec <= 0) tv.setText(TXT_REWARD_GRANTED);
        else tv.setText("Ad " + sec);
    }

    // CTA visibility
    private void setCtaVisible(boolean visible) {
        // Controls only the footer, click image and button; the end card image is shown
        // separately.
        int vis = visible ? View.VISIBLE : View.GONE;
        try { if (footerStripView != null) footerStripView.setVisibility(vis); } catch (Throwable ignore) {}
        try { if (clickImageView  != null) clickImageView.setVisibility(vis);  } catch (Throwable ignore) {}
        try { if (buttonTextView  != null) buttonTextView.setVisibility(vis);  } catch (Throwable ignore) {}
    }

    // ===== Config selection/persist =====
    private void persistCursor(Context appCtx) {
        // Stores the checksum with the cursor so load() can tell whether the cursor still matches
        // the list.
        appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_REW_CHECKSUM, cfgChecksum)
                .putInt(KEY_REW_CURSOR, clampCursor(rewardedCursor, rewardedItems.size()))
                .apply();
    }
    /**
     * Returns the saved index only when it lies inside the list, else 0.
     */
    private static int clampCursor(int saved, int size) {
        if (size <= 0) return 0;
        if (saved < 0 || saved >= size) return 0;
        return saved;
    }
    /**
     * Returns the current index and moves the cursor one step with wrap-around; with 3 items and
     * cursor 2 it returns 2 and stores 0.
     */
    private int pickNextIndexAndAdvance() {
        int size = rewardedItems.size();
        if (size <= 0) return -1;
        int start = clampCursor(rewardedCursor, size);
        rewardedCursor = (start + 1) % size;
        Activity act = actRef.get();
        if (act != null) persistCursor(act.getApplicationContext());
        return start;
    }
    /**
     * Order-sensitive hash over each item's package, store URL and resource ids, so reordering or
     * editing items also resets the rotation.
     */
    private static int computeChecksum(List<CrossPromoRewardedItem> items) {
        int h = 224682;
        for (CrossPromoRewardedItem it : items) {
            h = 31 * h + ((it.packageName != null) ? it.packageName.hashCode() : 0);
            h = 31 * h + ((it.playUrl != null) ? it.playUrl.hashCode() : 0);
            h = 31 * h + it.videoRes;
            h = 31 * h + it.endCardRes;
        }
        return h;
    }

    // ===== Analytics =====
    private void sendAnalytics(String event) {
        // Events are sent as design events and also logged; analytics failures are swallowed.
        try { GameAnalytics.addDesignEvent(event); }
        catch (Throwable ignore) {}
        Log.e(ADMANAGER_TAG, "CrossRewarded: " + event);
    }
    /**
     * Example: crossRewardedShown becomes crossRewardedShownOnResume for an ON_RESUME show.
     */
    private String withOrigin(String base, Origin origin) {
        if (origin == Origin.ON_RESUME) return base + "OnResume";
        return base;
    }

    // ===== Cross gating =====
    private boolean isCrossModeEnabled() {
        // Enabled when a UsingCrossAds Boolean field is true, first on this fixed BuildConfig
        // class, then on the app's own package BuildConfig.
        Boolean u = readBooleanStaticField("com.unity3d.player.BuildConfig", "UsingCrossAds");
        if (Boolean.TRUE.equals(u)) return true;
        Activity act = actRef.get();
        if (act != null) {
            String appPkg = act.getPackageName();
            Boolean a = readBooleanStaticField(appPkg + ".BuildConfig", "UsingCrossAds");
            if (Boolean.TRUE.equals(a)) return true;
        }
        return false;
    }
    /**
     * Returns null when the class or field is missing, unreadable or not a Boolean, which callers
     * treat as disabled.
     */
    private Boolean readBooleanStaticField(String fqcn, String field) {
        try {
            Class<?> c = Class.forName(fqcn);
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            Object v = f.get(null);
            if (v instanceof Boolean) return (Boolean) v;
        } catch (Throwable ignore) {}
        return null;
    }

    // ===== Audio / Mute =====
    private void applyMuteState(MediaPlayer mp, boolean mute) {
        if (mp == null) return;
        // Mute sets both channels to zero, unmute to full volume.
        float v = mute ? 0f : 1f;
        try { mp.setVolume(v, v); } catch (Throwable ignored) {}
        try {
            // stream musical
            mp.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
        } catch (Throwable ignored) {}
    }
    private void syncMuteIcon(Activity act, ImageView muteBtn) {
        if (muteBtn == null) return;
        // Icons are looked up by name at runtime; a missing drawable leaves the current image
        // unchanged.
        int iconOn  = resIdByName(act, "ic_volume_on");
        int iconOff = resIdByName(act, "ic_volume_off");
        if (muted) {
            if (iconOff != 0) muteBtn.setImageResource(iconOff);
        } else {
            if (iconOn != 0) muteBtn.setImageResource(iconOn);
        }
        muteBtn.setAlpha(1f);
    }
    private int resIdByName(Activity act, String name) {
        try { return act.getResources().getIdentifier(name, "drawable", act.getPackageName()); }
        catch (Throwable t) { return 0; }
    }
}
