/*
 * Checks the Play Games link through the VelbeNexManager singleton: sign-in at launch,
 * achievements, and leaderboards. Each test launches the app with AppStart, calls the manager, and
 * reads the results back from static records on UnityPlayer, AchievementsClient and
 * LeaderboardsClient. Achievement and leaderboard ids come from the R.array.achievement and
 * R.array.leaderboards resources, indexed by the number the game passes. Each test reads a
 * baseline from those records before acting and checks against it.
 */
package com.gardavan.gunsweaponsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import velbenex.VelbeNexManager;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    /**
     * Runs the main looper's due tasks so that work posted there finishes before the checks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initVelbeNexSignsTheLocalPlayerIn() {
        // Baseline size, so only messages sent during this launch are inspected.
        int before = UnityPlayer.sentMessages().size();
        AppStart.launch();
        // The login message carries the signed-in flag and the local player's name, joined by |.
        assertTrue(SellingTest.sentSince(before).contains("NativeBridge.setLogin(true|" + Player.LOCAL_NAME + ")"));
        assertTrue(VelbeNexManager.getInstance().isSignedIn());
    }

    @Test
    public void achievementsAreUnlockedIncrementedAndShown() {
        UnityPlayerActivity activity = AppStart.launch().get();
        String[] ids = activity.getResources().getStringArray(R.array.achievement);
        // Read before incrementing, so the check below compares against this baseline rather than
        // zero.
        int steps = AchievementsClient.achievementSteps(ids[1]);
        VelbeNexManager games = VelbeNexManager.getInstance();

        // Indices 0 and 1 select the first two ids of the achievement array.
        games.unlockAchivement(0);
        games.incrementAchivement(1, 3);
        assertTrue(AchievementsClient.unlockedAchievements().contains(ids[0]));
        assertEquals(steps + 3, AchievementsClient.achievementSteps(ids[1]));

        games.onShowAchievementsRequested();
        idle();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", screen.intent.getAction());
        // The achievements screen is started for a result, using the manager's RC_UNUSED request
        // code.
        assertEquals(VelbeNexManager.RC_UNUSED, screen.requestCode);
    }

    @Test
    public void aScoreIsKeptOnlyWhenHigherAndTheLeaderboardShowsOverTheDarkBackground() {
        UnityPlayerActivity activity = AppStart.launch().get();
        String board = activity.getResources().getStringArray(R.array.leaderboards)[0];
        Long kept = LeaderboardsClient.bestScore(board);
        // 100 above any kept best, so the first submit is a new high; for example, a kept 250
        // gives 350.
        long high = (kept == null ? 0 : kept) + 100;
        VelbeNexManager games = VelbeNexManager.getInstance();

        games.submitScore(0, high);
        idle();
        assertEquals(Long.valueOf(high), LeaderboardsClient.bestScore(board));
        // A score 50 lower leaves the kept best unchanged.
        games.submitScore(0, high - 50);
        idle();
        assertEquals(Long.valueOf(high), LeaderboardsClient.bestScore(board));

        // The board index arrives as a string; "0" selects the first id of the leaderboards array.
        games.onShowLeaderboardsRequested("0");
        idle();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(board, screen.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        // The dark background is visible behind the leaderboard screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dark_background).getVisibility());
    }
}
