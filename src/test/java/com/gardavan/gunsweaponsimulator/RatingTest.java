/*
 * Walks RateManager's review prompt through its dialogs and its session rules. mainDialog counts
 * sessions up to two, shows the first dialog and checks for the dark background behind it. From
 * there the tests click either yes, to the star request and the in-app review flow, or no, to a
 * feedback form that sends mail. The session count and the ask-for-review flag are read back by
 * new RateManager instances on the same activity, so this state outlives any one instance. Results
 * come from ShadowDialog's latest dialog, the activity's started intents, and ReviewManager's
 * count of launched flows.
 */
package com.gardavan.gunsweaponsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.play.core.review.ReviewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import review.RateManager;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    /**
     * Each click is followed by this idle, so work the dialogs post has run before the checks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game asks on its second session, then shows the main dialog. */
    private static Dialog mainDialog(UnityPlayerActivity activity) {
        RateManager rate = new RateManager(activity);
        // Two calls bring a new count to session two, the first session canShowReview accepts.
        rate.setSessionCount();
        rate.setSessionCount();
        assertTrue(rate.canShowReview());
        rate.showReviewDialog();
        idle();
        Dialog main = ShadowDialog.getLatestDialog();
        assertTrue(main.isShowing());
        assertEquals(activity.getString(R.string.do_you_like), text(main));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dark_background).getVisibility());
        return main;
    }

    private static String text(Dialog dialog) {
        // All three dialogs put their message in R.id.textView, so this text tells them apart.
        return ((TextView) dialog.findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void yesLeadsThroughTheSecondDialogToTheInAppReview() {
        UnityPlayerActivity activity = AppStart.launch().get();
        Dialog main = mainDialog(activity);
        // Baseline, so the check below counts only the flow launched here.
        int flows = ReviewManager.launchedFlows();

        main.findViewById(R.id.btn_yes).performClick();
        idle();
        Dialog second = ShadowDialog.getLatestDialog();
        // Clicking yes replaces the main dialog with a new one that asks for stars.
        assertNotSame(main, second);
        assertEquals(activity.getString(R.string.give_us_stars), text(second));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dark_background).getVisibility());

        second.findViewById(R.id.btn_yes).performClick();
        idle();
        // The second yes starts exactly one review flow, closes the dialog and hides the
        // background. A fresh RateManager then reads the ask flag as cleared.
        assertEquals(flows + 1, ReviewManager.launchedFlows());
        assertFalse(second.isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.dark_background).getVisibility());
        assertFalse(new RateManager(activity).getAskForReview());
    }

    @Test
    public void noLeadsToFeedbackWhoseSendOpensAMailChooserWithTheText() {
        UnityPlayerActivity activity = AppStart.launch().get();
        mainDialog(activity).findViewById(R.id.btn_no).performClick();
        idle();
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.tell_us_why), text(feedback));

        feedback.findViewById(R.id.btn_send).performClick();
        idle();
        assertTrue("an empty feedback keeps the dialog open", feedback.isShowing());
        // No started intent means no mail was sent for the blank text.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((EditText) feedback.findViewById(R.id.feedback_text)).setText("More guns & ammo");
        feedback.findViewById(R.id.btn_send).performClick();
        idle();
        assertFalse(feedback.isShowing());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        // The typed text appears URI-encoded in the mailto body, so its & and spaces stay inside
        // the body parameter.
        assertTrue(mail.getDataString(), mail.getDataString().contains("&body=" + Uri.encode("More guns & ammo")));
        // Sending the feedback also clears the stored ask flag.
        assertFalse(new RateManager(activity).getAskForReview());
        assertEquals(View.GONE, activity.findViewById(R.id.dark_background).getVisibility());
    }

    @Test
    public void reviewIsOfferedOnSessionsTwoToFiveAndSevenOnceAnInstanceUntilAnswered() {
        UnityPlayerActivity activity = AppStart.launch().get();
        List<Integer> offered = new ArrayList<>();
        // Sessions 0 to 8. Each pass asks a fresh RateManager before counting the session, so only
        // the stored count decides.
        for (int session = 0; session <= 8; session++) {
            if (new RateManager(activity).canShowReview()) offered.add(session);
            new RateManager(activity).setSessionCount();
        }
        // Sessions 0, 1, 6 and 8 are not offered.
        assertEquals(Arrays.asList(2, 3, 4, 5, 7), offered);

        RateManager rate = new RateManager(activity);
        // The loop left the count at 9.
        rate.setSessionCount();
        rate.setSessionCount();
        rate.setSessionCount(); // session 12: the count no longer qualifies
        assertFalse(rate.canShowReview());
        // The back-button offer does not depend on the count; it holds while the ask flag is set
        // and this instance has not shown the dialog.
        assertTrue(rate.canShowReviewOnBack());
        rate.showReviewDialog();
        assertFalse("shown once in this instance", rate.canShowReviewOnBack());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        idle();
        // btn_later on the star dialog closes it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_later).performClick();
        idle();
        assertTrue("later saves nothing", new RateManager(activity).canShowReviewOnBack());
        // Only clearing the stored flag stops the back-button offer.
        new RateManager(activity).setAskForReview(false);
        assertFalse(new RateManager(activity).canShowReviewOnBack());
    }
}
