/*
 * Tests the cross-promo parts apart from the ad manager, each on a bare Activity. The config
 * loader reads R.xml.cross_promo into interstitial, banner and rewarded item lists. The banner
 * manager rotates round-robin on a timer behind a show gate. The interstitial dialog shows games
 * in turn with store buttons, and the rewarded video asks before closing early. Banner and
 * interstitial managers keep a cursor, so a second manager over the same config continues from
 * where the first stopped.
 */
package ads.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ads.crosspromo.model.CrossPromoItem;
import ads.crosspromo.model.CrossPromoRewardedItem;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.gardavan.gunsweaponsimulator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoRulesTest {

    @Test
    public void configGivesEachSetItsItemsAndSkipsRewardedWithTheTwoListForm() {
        List<CrossPromoItem> inter = new ArrayList<>(), banner = new ArrayList<>();
        List<CrossPromoRewardedItem> rewarded = new ArrayList<>();
        // One call fills all three lists from the same XML.
        CrossPromoConfigLoader.parseXmlWithRewarded(RuntimeEnvironment.getApplication(), R.xml.cross_promo, inter, banner, rewarded);

        assertEquals(5, inter.size());
        assertEquals(5, banner.size());
        assertEquals(5, rewarded.size());
        assertEquals("com.gardavan.customguns", inter.get(0).packageName);
        assertEquals(R.drawable.customguns_fullscreen, inter.get(0).imageRes);
        // playUrl uses the market scheme with the package as the id query.
        assertEquals("market://details?id=com.gardavan.customguns", inter.get(0).playUrl);
        assertEquals(R.drawable.ultimate, banner.get(3).imageRes);
        assertEquals(R.raw.revolvers_video, rewarded.get(1).videoRes);
        assertEquals(R.drawable.revolvers_icon, rewarded.get(1).endCardRes);
        // A rewarded item need not carry a play URL; this one has none.
        assertNull(rewarded.get(1).playUrl);

        // The two-list form clears what the lists held and leaves the rewarded set out.
        List<CrossPromoItem> stale = new ArrayList<>(banner);
        // A copy of the banner list is passed, so the copy is checked to be emptied while the
        // original stays as it was.
        CrossPromoConfigLoader.parseXml(RuntimeEnvironment.getApplication(), 0, inter, stale);
        assertTrue(inter.isEmpty() && stale.isEmpty());
    }

    @Test
    public void bannerRotatesRoundRobinResumesAfterReloadAndStopsWhenTheGateCloses() {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        Activity a = c.get();
        // The container carries the id that attachContainer looks up in the content view.
        android.widget.FrameLayout container = new android.widget.FrameLayout(a);
        container.setId(R.id.cross_promo_banner_bottom);
        a.setContentView(container);
        // A one-element array lets the gate lambda read a flag that the test changes later.
        boolean[] open = {true};

        // load reads the items from the config before start begins the rotation at the set 35 s
        // interval.
        CrossPromoBannerManager m = new CrossPromoBannerManager(a).withConfig(R.xml.cross_promo)
                .attachContainer(R.id.cross_promo_banner_bottom).setIntervalMs(35_000)
                .setShowGate(() -> open[0]).load();
        m.start();
        List<String> shown = new ArrayList<>();
        shown.add(clickedPackage(m));
        for (int i = 0; i < 5; i++) {
            // Each step moves the clock exactly one interval, so each click sees the next item.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
            shown.add(clickedPackage(m));
        }
        // Five items in config order, then the sixth click wraps back to the first.
        assertEquals(Arrays.asList("customguns", "revolvers", "toygunssimulator", "ultimateweaponsimulator",
                "gunweaponsim", "customguns"), shown);
        assertEquals(View.VISIBLE, container.getVisibility());

        // A new manager over the same config picks up where the saved cursor points.
        m.stop();
        CrossPromoBannerManager again = new CrossPromoBannerManager(a).withConfig(R.xml.cross_promo)
                .attachContainer(R.id.cross_promo_banner_bottom).setShowGate(() -> open[0]).load();
        again.start();
        // Six shows starting at index 0 end on index 0 again, so the next position is index 1, the
        // second item.
        assertEquals("revolvers", clickedPackage(again));

        // Once the gate closes, the next turn hides the container and rotation ends.
        open[0] = false;
        // The gate is read when a turn comes round, not when the flag changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        assertEquals(View.GONE, container.getVisibility());
        open[0] = true;
        // Reopening the gate does not bring the banner back: after two more intervals the
        // container is still hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void interstitialShowsTheGamesInTurnAndItsButtonsOpenTheShownGamesStorePage() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        int[] closed = {0};
        // setCallbacks gets null for its first callback and a counter for the close.
        CrossPromoInterstitialManager m = new CrossPromoInterstitialManager(a).withConfig(R.xml.cross_promo)
                .withLayout(R.layout.dialog_cross_promo).setCallbacks(null, () -> closed[0]++).load();

        // showNext returns true when it has shown a dialog.
        assertTrue(m.showNext());
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Download now", ((TextView) d.findViewById(R.id.cross_button)).getText().toString());
        d.findViewById(R.id.cross_button).performClick();
        assertEquals("market://details?id=com.gardavan.customguns", shadowOf(a).getNextStartedActivity().getDataString());
        // The download button opens the store and dismisses the dialog in one click.
        assertFalse(d.isShowing());

        assertTrue(m.showNext());
        ShadowDialog.getLatestDialog().findViewById(R.id.close_x).performClick();
        // The close X starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
        // The idle runs the posted close callbacks: closed reaches 2, one from the download click
        // and one from the X.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, closed[0]);

        // The next manager over the same config goes on with the third game.
        new CrossPromoInterstitialManager(a).withConfig(R.xml.cross_promo)
                .withLayout(R.layout.dialog_cross_promo).load().showNext();
        // The image is a second click target that opens the same store page as the button.
        ShadowDialog.getLatestDialog().findViewById(R.id.cross_click_image).performClick();
        assertEquals("market://details?id=com.gardavan.toygunssimulator", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void rewardedVideoClosedBeforeItsEndAsksFirstAndThenClosesWithoutReward() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> closed = new ArrayList<>();
        // The close callback receives whether the reward was earned, adding one entry per close.
        CrossPromoRewardedManager m = new CrossPromoRewardedManager(a).withConfig(R.xml.cross_promo)
                .withLayout(R.layout.cross_rewarded_fullscreen).setCallbacks(null, closed::add).load();
        assertTrue(m.isReady());
        assertTrue(m.showNext());
        Dialog d = ShadowDialog.getLatestDialog();

        // Before the video ends, the X does not close; it shows a confirmation overlay.
        d.findViewById(R.id.close_x).performClick();
        assertTrue(d.isShowing());
        assertEquals(View.VISIBLE, d.findViewById(R.id.confirm_overlay).getVisibility());
        // Keep hides the overlay and leaves the dialog up.
        d.findViewById(R.id.confirm_keep).performClick();
        assertEquals(View.GONE, d.findViewById(R.id.confirm_overlay).getVisibility());

        d.findViewById(R.id.close_x).performClick();
        d.findViewById(R.id.confirm_close).performClick();
        assertFalse(d.isShowing());
        // One false: closed early, so no reward.
        assertEquals(Arrays.asList(false), closed);

        // A video that cannot play closes without reward as well.
        assertTrue(m.showNext());
        Dialog next = ShadowDialog.getLatestDialog();
        // The error listener is called directly, as the platform would call it on a playback
        // failure.
        shadowOf((VideoView) next.findViewById(R.id.cross_video_view)).getOnErrorListener().onError(null, 1, 0);
        assertFalse(next.isShowing());
        assertEquals(Arrays.asList(false, false), closed);
    }

    /**
     * Clicks the current banner view and returns the started intent's id query with the shared
     * package prefix cut off.
     */
    private static String clickedPackage(CrossPromoBannerManager m) {
        m.getBannerView().performClick();
        // The activity is taken from the banner view's context, so no activity argument is needed.
        Activity a = (Activity) m.getBannerView().getContext();
        Intent i = shadowOf(a).getNextStartedActivity();
        return i.getData().getQueryParameter("id").substring("com.gardavan.".length());
    }
}
