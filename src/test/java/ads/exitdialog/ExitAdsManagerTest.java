/*
 * Drives ExitAdsManager through its exit dialogs and its load timing on the game activity that
 * AppStart.launch returns. Each test builds a manager on that activity and calls init with an
 * AdIds. The tests put native exit ids in the eleventh slot and banner exit ids in the twelfth.
 * They then move the main looper's clock so loads can finish or retries can fire. showExit chooses
 * the dialog: the no-ad dialog when hasLoadedExitAd is false, and the banner dialog once a banner
 * has loaded. The app field carries each test's controller to the @After teardown.
 */
package ads.exitdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ads.AdIds;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.gardavan.gunsweaponsimulator.AppStart;
import com.gardavan.gunsweaponsimulator.R;
import com.gardavan.gunsweaponsimulator.UnityPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;

/** The steps of the exit pattern below the native ad: the banner dialog, else the no-ad dialog. */
@RunWith(RobolectricTestRunner.class)
public class ExitAdsManagerTest {
    /**
     * Every test assigns this before anything can fail, because finish() calls pause, stop and
     * destroy on it without a null check.
     */
    private ActivityController<UnityPlayerActivity> app;

    @After
    public void finish() { app.pause().stop().destroy(); }

    @Test
    public void withoutExitAdsTheNoAdDialogOpensTheStoreAndQuits() {
        app = AppStart.launch();
        Activity a = app.get();
        ExitAdsManager m = new ExitAdsManager(a);
        // All twelve slots are null, so no ad is requested and showExit has to fall back to the
        // no-ad dialog.
        m.init(new AdIds(null, null, null, null, null, null, null, null, null, null, null, null));
        m.showExit();
        // showExit shows the dialog at once, so it is up without idling the looper.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertFalse(m.hasLoadedExitAd());

        // button2 opens the developer's store page and dismisses the dialog, but the app keeps
        // running.
        d.findViewById(R.id.button2).performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/dev?id="));
        assertFalse(d.isShowing());

        // The same dialog object shows again, which is why d is checked rather than a newly
        // fetched latest dialog.
        m.showExit();
        assertTrue(d.isShowing());
        // button1 is the quit path: it dismisses the dialog and finishes the activity.
        d.findViewById(R.id.button1).performClick();
        assertFalse(d.isShowing());
        assertTrue(a.isFinishing());
    }

    @Test
    public void loadedExitBannerShowsInTheBannerDialogAndCancelCloses() {
        app = AppStart.launch();
        Activity a = app.get();
        ExitAdsManager m = new ExitAdsManager(a);
        m.init(new AdIds(null, null, null, null, null, null, null, null, null, null, null,
                Arrays.asList("EXIT_BANNER_1", "EXIT_BANNER_2")));
        // Loading is asynchronous, so nothing has loaded right after init.
        assertFalse(m.hasLoadedExitAd());
        // Two seconds of looper time is enough for a banner to load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(m.hasLoadedExitAd());

        m.showExit();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // top_lin has one child, so only one banner is placed even though two ids were given.
        assertEquals(1, ((ViewGroup) d.findViewById(R.id.top_lin)).getChildCount());
        // button3 cancels: the dialog closes and the activity is not finished.
        d.findViewById(R.id.button3).performClick();
        assertFalse(d.isShowing());
        assertFalse(a.isFinishing());
    }

    @Test
    public void aNativeExitIdThatFailsIsTriedAgainAMinuteLaterNotAtOnce() {
        app = AppStart.launch();
        ExitAdsManager m = new ExitAdsManager(app.get());
        m.init(new AdIds(null, null, null, null, null, null, null, null, null, null,
                Arrays.asList(""), null)); // the stand-in fails a blank unit id
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs the queued tasks one at a time. The bound of 100 stops a task that keeps reposting
        // from hanging the test. isIdle then shows that nothing is due at the current clock, so no
        // retry has run yet.
        for (int i = 0; i < 100 && !main.isIdle(); i++) main.runOneTask();
        assertTrue(main.isIdle());
        // One attempt so far: the failure did not cause an immediate reload.
        assertEquals(1, loads());
        // 61 seconds passes the one-minute retry delay, so exactly one more load runs.
        main.idleFor(Duration.ofSeconds(61));
        assertEquals(2, loads());
    }

    /**
     * Counts log entries tagged MobileAds whose message is exactly "load " with its trailing
     * space. The tests read each entry as one load attempt.
     */
    private static long loads() {
        return ShadowLog.getLogsForTag("MobileAds").stream().filter(l -> l.msg.equals("load ")).count();
    }
}
