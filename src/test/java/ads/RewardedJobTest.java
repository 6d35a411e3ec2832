/*
 * Checks that, after an online start, one show of a loaded rewarded ad sends exactly one
 * onVideoRewarded to the game.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardedJobTest {
    @Test
    public void aRewardedAdShowsAndItsRewardReachesTheGame() {
        AdsRun.launch(true);
        GoogleAdManager ads = GoogleAdManager.getInstance();
        int rewarded = AdsRun.heard("onVideoRewarded");
        // Availability is checked first, so a missing reward can be told apart from a failed load.
        assertTrue(ads.isRewardedAdAvailable());

        ads.showRewarded();
        AdsRun.idle(5);
        assertEquals(rewarded + 1, AdsRun.heard("onVideoRewarded"));
    }
}
