/*
 * Builds its own interstitial manager with blank LevelPlay units, so the first four pattern steps
 * cannot fill. It then checks that the NATIVE:0 step shows a native full-screen dialog. A show
 * request while that ad is up leaves it up, and the close event reaches the game only after the
 * user closes it.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import ads.interstitial.InterstitialManager;

import com.gardavan.gunsweaponsimulator.R;
import com.gardavan.gunsweaponsimulator.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProviderFallbackTest {
    @Test
    @Config(instrumentedPackages = "ads.interstitial") // its wall clock follows the test's clock
    public void whenThePatternsFirstProviderHasNoAdTheNextStepsNativeFullscreenAdShows() {
        UnityPlayerActivity activity = AdsRun.launch(true).get();
        AdIds ids = AdUnitsProvider.getIds();
        // Blank LevelPlay units fail to load, so LEVELPLAY:0..3 have nothing; NATIVE:0 is next.
        AdIds noLevelPlay = new AdIds(ids.nativeInterstitials, ids.standardInterstitials, Arrays.asList("", "", "", ""),
                null, null, null, null, null, null, null, null, null);
        // Built directly, apart from the singleton, keeping the real native and standard lists so
        // that only LevelPlay is empty.
        InterstitialManager interstitials = new InterstitialManager(activity, noLevelPlay, activity, true, true);
        interstitials.init();
        AdsRun.idle(20); // the first session's cooldown
        int closed = AdsRun.heard("onNativeInterstitialClose");

        interstitials.showInterstitial(false);
        AdsRun.idle(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The headline names the first native unit, which shows the NATIVE:0 step filled.
        assertEquals("Ad " + ids.nativeInterstitials.get(0), ((TextView) dialog.findViewById(R.id.ad_headline)).getText().toString());

        // Asked again while the ad is up, past the limit for a show that never started: it stays.
        AdsRun.idle(6);
        // Eight seconds after the show, a new request must neither replace the ad nor send a
        // close.
        interstitials.showInterstitial(false);
        AdsRun.idle(1);
        assertTrue(interstitials.isShowing());
        assertEquals(closed, AdsRun.heard("onNativeInterstitialClose"));

        // The X button closes the dialog; its close event is heard only after the idle.
        dialog.findViewById(R.id.x_button).performClick();
        AdsRun.idle(2);
        assertFalse(dialog.isShowing());
        assertEquals(closed + 1, AdsRun.heard("onNativeInterstitialClose"));
    }
}
