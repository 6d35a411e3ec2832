/*
 * Checks that the ad managers and the remote config getters use the bundled defaults and the
 * fetched values after start. All three patterns share one default step list, with the rewarded
 * one naming VIDEO where the others name STANDARD.
 */
package ads;

import static org.junit.Assert.assertEquals;

import ads.interstitial.InterstitialManager;
import ads.remoteconfig.RemoteBannerConfig;
import ads.remoteconfig.RemoteInterstitialConfig;
import ads.remoteconfig.RemoteRewardedConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigJobTest {
    @Test
    public void theManagersUseTheDefaultsAndTheFetchedValues() {
        AdsRun.launch(true);
        InterstitialManager interstitials = GoogleAdManager.getInstance().getInterstitialManager();

        // From res/xml/remote_config_defaults.xml.
        String steps = "LEVELPLAY:0, LEVELPLAY:1, LEVELPLAY:2, LEVELPLAY:3, NATIVE:0, STANDARD:0, "
                + "NATIVE:1, STANDARD:1, NATIVE:2, STANDARD:2, CROSS_PROMO:*";
        // The interstitial and banner managers hold the same steps in the same order.
        assertEquals("[" + steps + "]", interstitials.getPatternList().toString());
        assertEquals("[" + steps + "]", GoogleAdManager.getInstance().getBannerManager().getPatternList().toString());
        // replace turns each STANDARD:n into VIDEO:n, for example STANDARD:1 into VIDEO:1.
        assertEquals("[" + steps.replace("STANDARD", "VIDEO") + "]", RemoteRewardedConfig.getPattern().toString());
        assertEquals(20_000L, RemoteInterstitialConfig.getCooldownFirstMs());
        assertEquals(60_000L, RemoteBannerConfig.getRefreshAfterMs());

        // Fetched (src/test/resources/remote_config_fetched.properties): no warm-up, so the
        // manager shows an interstitial at once, well inside the default 3 s warm-up.
        assertEquals(0L, RemoteInterstitialConfig.getWarmupMs());
        // The baseline is taken after start, so any events from launch are left out.
        int opened = AdsRun.heard("onNativeInterstitialOpen");
        GoogleAdManager.getInstance().showInterstitial(false);
        AdsRun.idle(5);
        // One open within five seconds shows the fetched zero warm-up is in use.
        assertEquals(opened + 1, AdsRun.heard("onNativeInterstitialOpen"));
    }
}
