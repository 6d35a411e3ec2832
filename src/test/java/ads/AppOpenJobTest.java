/*
 * Tests the app-open ad path on the ad manager singleton that AdsRun starts. initAppOpen loads a
 * unit, and a trip of the activity to the background and back decides whether the ad shows. Each
 * shown AdMob full-screen ad is counted through the revenue entries logged to Singular. A count
 * taken before the action is compared with one taken after.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardavan.gunsweaponsimulator.UnityPlayerActivity;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppOpenJobTest {
    /** App-open ads are the only AdMob full-screen ads these tests show; they report to Singular. */
    private static int admobRevenues() {
        int n = 0;
        // Counts over the whole logged list, which keeps growing within a test, so callers compare
        // against an earlier count rather than zero.
        for (SingularAdData d : Singular.loggedRevenues()) if ("AdMob".equals(d.adPlatform)) n++;
        return n;
    }

    @Test
    public void theAppOpenAdShowsWhenTheAppComesBackToTheFront() {
        ActivityController<UnityPlayerActivity> app = AdsRun.launch(true);
        GoogleAdManager ads = GoogleAdManager.getInstance();
        // This only starts the load; the one-second idle lets the queued load finish before the
        // baseline is taken.
        ads.initAppOpen(RuntimeEnvironment.getApplication(), "APP_OPEN_UNIT");
        AdsRun.idle(1);
        int before = admobRevenues();

        // The resume at the end of this round trip is what gives the manager its chance to show
        // the loaded app-open ad.
        app.pause().stop().restart().start().resume();
        AdsRun.idle(1);
        assertTrue(ads.wasAppOpenJustShown());
        // Exactly one more AdMob revenue entry means exactly one ad showed, neither none nor a
        // repeat.
        assertEquals(before + 1, admobRevenues());
    }

    @Test
    public void theAppOpenAdNeverShowsOverAnotherFullscreenAd() {
        UnityPlayerActivity activity = AdsRun.launch(true).get();
        GoogleAdManager ads = GoogleAdManager.getInstance();
        ads.initAppOpen(RuntimeEnvironment.getApplication(), "APP_OPEN_UNIT");
        AdsRun.idle(1);
        int before = admobRevenues();

        // The rewarded ad goes up first, so a full-screen ad already covers the screen when the
        // start event arrives.
        ads.showRewarded();
        assertTrue(ads.isAnyFullscreenShowing());
        // onStart is called directly, as a return to the front would call it, while the rewarded
        // ad is still up.
        ads.onStart(activity);
        // Five seconds give any delayed show attempt time to run, so the checks below also rule
        // out a late show.
        AdsRun.idle(5);
        assertFalse(ads.wasAppOpenJustShown());
        assertEquals(before, admobRevenues());
    }
}
