/*
 * Exercises the bottom banner as the game calls it: showBanner with the bottom position, then
 * hideBanner. It also covers a network switched off by its setter, a request made offline that is
 * served once online, and a LevelPlay loader that loads again after a failed slot. A banner counts
 * as shown only when the container walk finds a visible TextView holding the ad label, which is
 * what a user could see.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ads.banner.LevelPlayBannerLoader;

import com.gardavan.gunsweaponsimulator.R;
import com.gardavan.gunsweaponsimulator.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BannerJobTest {
    /** The text of the first shown banner view under the container, or null. */
    private static String shownBanner(View v) {
        // A hidden view hides everything under it, so the walk stops here without looking at
        // children.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains("ad: ")) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup) {
            // The walk goes depth-first in child order and the first match wins, so with two
            // visible banners the earlier one in the tree is reported.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String s = shownBanner(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    @Test
    public void showBannerShowsThePatternsFirstBannerAtTheBottomAndHideBannerHidesIt() {
        UnityPlayerActivity activity = AdsRun.launch(true).get();
        View container = activity.findViewById(R.id.bottom_banner_container);

        GoogleAdManager.getInstance().showBanner("bottom");
        // Twenty seconds cover the manager's load and show delays before the container is
        // inspected.
        AdsRun.idle(20);
        // The pattern from the defaults starts with LEVELPLAY:0.
        assertEquals("LevelPlay ad: " + AdUnitsProvider.getIds().levelPlayBanners.get(0), shownBanner(container));

        GoogleAdManager.getInstance().hideBanner();
        AdsRun.idle(1);
        assertNull(shownBanner(container));
    }

    @Test
    public void aNetworkTurnedOffThroughItsSetterIsNotShown() {
        UnityPlayerActivity activity = AdsRun.launch(true).get();
        View container = activity.findViewById(R.id.bottom_banner_container);

        // With LevelPlay off before the show, the pattern skips its LEVELPLAY steps.
        GoogleAdManager.getInstance().getBannerManager().setUseLevelPlay(false);
        GoogleAdManager.getInstance().showBanner("bottom");
        AdsRun.idle(20);
        assertNull(shownBanner(container));
        // The pattern's next step, NATIVE:0, shows instead.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.banner_bottom_native).getVisibility());
    }

    @Test
    public void aBannerAskedForOfflineIsHeldAndShownOnceTheNetworkIsBack() {
        // Started offline, so the banner request has to wait for the network callbacks that
        // setOnline fires.
        UnityPlayerActivity activity = AdsRun.launch(false).get();
        View container = activity.findViewById(R.id.bottom_banner_container);

        GoogleAdManager.getInstance().showBanner("bottom");
        AdsRun.idle(20);
        assertNull(shownBanner(container));

        // Going online calls onCapabilitiesChanged on each registered callback, which is what lets
        // the held request go ahead.
        AdsRun.setOnline(true);
        AdsRun.idle(20);
        assertTrue(shownBanner(container) != null);
    }

    @Test
    public void aLevelPlaySlotWhoseLoadFailedIsLoadedAgain() {
        UnityPlayerActivity activity = AdsRun.launch(true).get();
        AtomicInteger finished = new AtomicInteger();
        // The loader is built on its own, apart from the manager; its finish callback counts each
        // load end, whether ok or not.
        LevelPlayBannerLoader loader = new LevelPlayBannerLoader(activity, null, (key, ok) -> finished.incrementAndGet());
        loader.load(0, ""); // the stand-in fails a blank unit id
        AdsRun.idle(1);
        // After a failed load the slot is neither loading nor scheduled, which the second load
        // call needs in order to start anew.
        assertFalse(loader.isLoadingOrScheduled(0));
        loader.load(0, "");
        AdsRun.idle(1);
        // Two ends for two loads shows the failed slot was not left blocked.
        assertEquals(2, finished.get());
    }
}
