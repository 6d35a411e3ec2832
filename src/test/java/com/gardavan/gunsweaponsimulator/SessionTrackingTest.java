/*
 * Robolectric tests that an app launch reports session and time-spent events to the GameAnalytics,
 * Singular and Firebase logs, and that a Home press sets Constants.onResumeFlag until the
 * activity's destroy unregisters HomeKeyReceiver. Each test records the three log sizes before
 * acting and checks only entries added after, because earlier launches in the same sandbox may
 * already have logged. The timer test advances the main looper's clock instead of waiting.
 */
package com.gardavan.gunsweaponsimulator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.gameanalytics.sdk.GameAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.singular.sdk.Singular;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ads.utils.Constants;
import ads.utils.HomeKeyReceiver;

@RunWith(RobolectricTestRunner.class)
public class SessionTrackingTest {
    /**
     * True only when the event is among the entries added after the recorded size in all three
     * logs, not just one of them.
     */
    private static boolean allHeard(String event, int ga, int singular, int firebase) {
        return newer(GameAnalytics.loggedDesignEvents(), ga).contains(event)
                && newer(Singular.loggedEvents(), singular).contains(event)
                && newer(FirebaseAnalytics.loggedEvents(), firebase).contains(event);
    }

    private static List<String> newer(List<String> events, int before) {
        // The before index must not exceed the list's current size, or subList throws
        // IndexOutOfBoundsException.
        return events.subList(before, events.size());
    }

    @Test
    public void theSecondStartReportsSessionTwo() {
        AppStart.launch();
        // Sizes are taken after the first launch, so only what the second launch logs can satisfy
        // the check.
        int ga = GameAnalytics.loggedDesignEvents().size();
        int singular = Singular.loggedEvents().size();
        int firebase = FirebaseAnalytics.loggedEvents().size();
        AppStart.launch();
        assertTrue(allHeard("session_started_2", ga, singular, firebase));
    }

    /** A sandbox of its own (its config differs): the statics start as in a new process, with no session timer running. */
    @Test
    @Config(instrumentedPackages = {"util", "ads.utils"})
    public void timeSpentIsReportedAtTwoAndFiveMinutes() {
        int ga = GameAnalytics.loggedDesignEvents().size();
        int singular = Singular.loggedEvents().size();
        int firebase = FirebaseAnalytics.loggedEvents().size();
        AppStart.launch();
        // 119 seconds of looper time is one second short of two minutes, so the two-minute event
        // must not be out yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertFalse(GameAnalytics.loggedDesignEvents().contains("time_spent_2min"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(allHeard("time_spent_2min", ga, singular, firebase));
        // Three more minutes bring the total to 120 + 180 = 300 seconds, the five-minute mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(allHeard("time_spent_5min", ga, singular, firebase));
    }

    @Test
    public void theHomeKeySetsTheResumeFlagAndDestroyUnregistersTheReceiver() {
        ActivityController<UnityPlayerActivity> unity = AppStart.launch();
        // Cleared first so that a true value afterwards can only come from this broadcast.
        Constants.onResumeFlag = false;
        unity.get().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        // The broadcast is delivered on the main looper, so it has not reached the receiver until
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        boolean flagged = Constants.onResumeFlag;
        Constants.onResumeFlag = false; // the press reaches no other test
        assertTrue(flagged);

        unity.destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof HomeKeyReceiver));
    }
}
