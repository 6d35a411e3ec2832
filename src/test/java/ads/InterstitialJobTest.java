/*
 * Tests the interstitial flow through the manager's show methods, which take a shown and a done
 * callback. The callbacks are counted in two AtomicInteger fields, and the game's open and close
 * events are counted against a baseline taken after start. Covered are one show and close with a
 * second caller during it, the cooldown after it, the start interstitial, and an offline start
 * where nothing shows.
 */
package ads;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class InterstitialJobTest {
    /**
     * JUnit makes a new instance for each test method, so both counters start at zero in each
     * test.
     */
    private final AtomicInteger shown = new AtomicInteger();
    private final AtomicInteger done = new AtomicInteger();

    @Test
    public void anInterstitialShowsAndClosesEachCallbackRunsOnceAndTheCooldownHoldsBackTheNext() {
        AdsRun.launch(true);
        GoogleAdManager ads = GoogleAdManager.getInstance();
        int opened = AdsRun.heard("onNativeInterstitialOpen");
        int closed = AdsRun.heard("onNativeInterstitialClose");

        // The first call shows the ad; its done callback waits for the close.
        ads.showInterstitialWithCallbacks(false, shown::incrementAndGet, done::incrementAndGet);
        AdsRun.idle(1);
        // A second caller while the ad shows is done at once; the first still hears its close.
        AtomicInteger secondDone = new AtomicInteger();
        ads.showInterstitialWithCallbacks(false, shown::incrementAndGet, secondDone::incrementAndGet);
        // This is checked before any idle, so the second caller's done has already run inside its
        // call.
        assertEquals(1, secondDone.get());
        AdsRun.idle(5);
        assertEquals(1, shown.get());
        assertEquals(1, done.get());
        assertEquals(opened + 1, AdsRun.heard("onNativeInterstitialOpen"));
        assertEquals(closed + 1, AdsRun.heard("onNativeInterstitialClose"));

        // Within the cooldown nothing shows, and the caller still hears that it is done.
        ads.showInterstitialWithCallbacks(false, shown::incrementAndGet, done::incrementAndGet);
        // The plain and on-resume variants fall under the same cooldown, so no open event follows
        // them either.
        ads.showInterstitial(false);
        ads.showInterstitialOnResume(false);
        AdsRun.idle(5);
        assertEquals(1, shown.get());
        // done rises from 1 to 2: of these three calls only the callback variant reports, and it
        // does so though nothing showed.
        assertEquals(2, done.get());
        assertEquals(opened + 1, AdsRun.heard("onNativeInterstitialOpen"));
    }

    @Test
    public void theStartInterstitialShowsOnceWithItsCallbacks() {
        AdsRun.launch(true);
        int opened = AdsRun.heard("onNativeInterstitialOpen");

        GoogleAdManager.getInstance().showInterstitialStartWithCallbacks(false, shown::incrementAndGet, done::incrementAndGet);
        // Ten seconds let the start interstitial both show and close, so each callback has fired
        // by the checks.
        AdsRun.idle(10);
        assertEquals(1, shown.get());
        assertEquals(1, done.get());
        assertEquals(opened + 1, AdsRun.heard("onNativeInterstitialOpen"));
    }

    @Test
    public void offlineNothingShowsAndTheCallerStillHearsThatItIsDone() {
        AdsRun.launch(false);
        int opened = AdsRun.heard("onNativeInterstitialOpen");
        int closed = AdsRun.heard("onNativeInterstitialClose");

        GoogleAdManager.getInstance().showInterstitialWithCallbacks(false, shown::incrementAndGet, done::incrementAndGet);
        AdsRun.idle(1);
        // Offline no ad loads, yet done still fires once, so a caller waiting on it is not left
        // waiting.
        assertEquals(0, shown.get());
        assertEquals(1, done.get());
        assertEquals(opened, AdsRun.heard("onNativeInterstitialOpen"));
        assertEquals(closed, AdsRun.heard("onNativeInterstitialClose"));
    }
}
