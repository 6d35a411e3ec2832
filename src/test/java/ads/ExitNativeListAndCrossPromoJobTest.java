/*
 * Drives five jobs after a full start through AdsRun. These are the exit dialog with its native
 * ad, and the native ads list filled when banners are set up. The other three are the cross-promo
 * banner, rewarded video and interstitial, each taking its turn when no network ad fills. Network
 * fills are taken away by passing a manager an AdIds built from nulls through updateAdIds. Which
 * game a click promotes is read from the id query of the next intent the activity started.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.gardavan.gunsweaponsimulator.R;
import com.gardavan.gunsweaponsimulator.UnityPlayerActivity;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.util.List;

/**
 * The exit dialog, native ads list and cross-promo jobs, called as the game's scripts call them
 * once the program has started.
 */
@RunWith(RobolectricTestRunner.class)
public class ExitNativeListAndCrossPromoJobTest {
    /**
     * Every constructor argument is null, so a manager given these ids has no network unit to
     * load.
     */
    private static final AdIds NO_IDS = new AdIds(null, null, null, null, null, null, null, null, null, null, null, null);

    private static UnityPlayerActivity start() {
        return AdsRun.launch(true).get();
    }

    @Test
    public void exitDialogShowsTheLoadedExitAdAndBackClosesIt() {
        UnityPlayerActivity a = start();
        GoogleAdManager ads = GoogleAdManager.getInstance();
        // The exit native ad is loaded by start alone; nothing is requested before this check.
        assertTrue(ads.haveExitAd());

        ads.showExitDialog();
        View exit = a.findViewById(R.id.native_exit_dialog);
        assertEquals(View.VISIBLE, exit.getVisibility());
        assertTrue(ads.isExitNativeVisible());

        // The more button opens the developer's store page and also hides the exit dialog.
        exit.findViewById(R.id.more_btn).performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/dev?id="));
        assertFalse(ads.isExitNativeVisible());

        ads.showExitDialog();
        // Back works in two stages: with the exit dialog up, the first press only hides it. A
        // second press with nothing up finishes the activity.
        a.onBackPressed();
        assertEquals(View.GONE, exit.getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void nativeAdsListHoldsTheLoadedNativeAdOnceBannersAreSetUp() {
        start();
        // The native list is filled during banner set-up, so a banner is asked for before the list
        // is read.
        GoogleAdManager.getInstance().showBanner("bottom");
        AdsRun.idle(1);
        List<NativeAd> list = GoogleAdManager.getInstance().getNativeAdsList();
        assertEquals(1, list.size());
        // The headline carries the unit id it came from, tying the one entry to the first list
        // unit.
        assertTrue(list.get(0).getHeadline().contains("ADMOB_NATIVE_LIST_UNIT_ID_1"));
    }

    @Test
    public void withoutANetworkBannerTheCrossPromoBannerShowsRotatesAndOpensTheStore() {
        UnityPlayerActivity a = start();
        GoogleAdManager ads = GoogleAdManager.getInstance();
        ads.getBannerManager().updateAdIds(NO_IDS, true); // no network banner can fill
        AdsRun.idle(20); // past the banner manager's 18 s show debounce after its loads start
        ads.showBanner("bottom");
        AdsRun.idle(3);

        ViewGroup cross = a.findViewById(R.id.cross_promo_banner_bottom);
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_banner_container).getVisibility());
        assertEquals(View.VISIBLE, cross.getVisibility());
        // Clicking the shown banner and reading the store intent's id query tells which game is on
        // screen.
        String first = clickedStorePackage(a, cross.getChildAt(0));
        // Thirty-five seconds let the banner rotate once, as the differing package read below
        // confirms.
        AdsRun.idle(35);
        String next = clickedStorePackage(a, cross.getChildAt(0));
        assertTrue(first.startsWith("com.gardavan.") && next.startsWith("com.gardavan."));
        assertNotEquals(first, next);
    }

    @Test
    public void crossPromoRewardedPlaysItsVideoAndTheRewardReachesTheGame() {
        UnityPlayerActivity a = start();
        GoogleAdManager ads = GoogleAdManager.getInstance();
        ads.getRewardedManager().updateAdIds(NO_IDS, false); // no network rewarded can fill
        // idle(0) runs what the id update posted to the main looper without moving the clock.
        AdsRun.idle(0);
        int rewarded = AdsRun.heard("onVideoRewarded");
        ads.showRewarded();
        AdsRun.idle(0);

        // The cross-promo rewarded ad is a Dialog, so the latest dialog is the one just shown.
        Dialog d = ShadowDialog.getLatestDialog();
        VideoView video = d.findViewById(R.id.cross_video_view);
        ShadowVideoView player = shadowOf(video);
        // The video is taken from the app's own resources, not from the network.
        assertTrue(player.getVideoURIString().startsWith("android.resource://" + a.getPackageName() + "/"));
        player.getOnPreparedListener().onPrepared(new MediaPlayer()); // the platform's player is ready
        assertTrue(video.isPlaying());
        player.getOnCompletionListener().onCompletion(null);          // and plays to the end
        // The end card becomes visible only once playback has completed.
        assertEquals(View.VISIBLE, d.findViewById(R.id.cross_end_card).getVisibility());

        // The end card's button opens the promoted game's store details page.
        d.findViewById(R.id.cross_button).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.gardavan.customguns",
                shadowOf(a).getNextStartedActivity().getDataString());
        // Closing after a completed video grants the reward; the idle lets the posted reward
        // message reach the game.
        d.findViewById(R.id.close_x).performClick();
        AdsRun.idle(0);
        assertFalse(d.isShowing());
        assertEquals(rewarded + 1, AdsRun.heard("onVideoRewarded"));
    }

    @Test
    @Config(instrumentedPackages = "ads.interstitial") // its wall clock follows the test's clock
    public void crossPromoInterstitialTakesItsTurnWhenNoNetworkInterstitialCanFill() {
        UnityPlayerActivity a = start();
        GoogleAdManager ads = GoogleAdManager.getInstance();
        ads.getInterstitialManager().updateAdIds(NO_IDS, false);
        AdsRun.idle(180); // cross-promo waits for the session's first three minutes
        // With no network interstitial able to fill, the pattern reaches its CROSS_PROMO step.
        ads.showInterstitial(false);
        AdsRun.idle(1);

        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertNotNull(d.findViewById(R.id.main_cross_promo_wrapper));
        // One click on the download button both opens the store and dismisses the dialog, as the
        // next check shows.
        assertEquals("com.gardavan.customguns", clickedStorePackage(a, d.findViewById(R.id.cross_button)));
        assertFalse(d.isShowing());
    }

    /**
     * Each call takes one intent from the shadow's queue of started activities, so calls have to
     * match clicks one for one.
     */
    private static String clickedStorePackage(UnityPlayerActivity a, View banner) {
        banner.performClick();
        return shadowOf(a).getNextStartedActivity().getData().getQueryParameter("id");
    }
}
