/*
 * Shows one interstitial and checks that its paid event reaches three analytics sinks. Firebase
 * gets an ad_impression with format, currency and value, Singular gets ad revenue, and
 * GameAnalytics gets a design event. Sizes are noted before the show so that only entries added by
 * it are examined.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.gameanalytics.sdk.GameAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaidEventsJobTest {
    @Test
    public void thePaidValueOfAShownInterstitialReachesFirebaseGameAnalyticsAndSingular() {
        AdsRun.launch(true);
        int firebase = FirebaseAnalytics.loggedEvents().size();
        int singular = Singular.loggedRevenues().size();
        int ga = GameAnalytics.loggedDesignEvents().size();

        GoogleAdManager.getInstance().showInterstitial(false);
        AdsRun.idle(5);

        List<String> events = FirebaseAnalytics.loggedEvents();
        // If ad_impression is absent, indexOf gives -1 and the result is firebase - 1, so the next
        // assertion fails.
        int impression = events.subList(firebase, events.size()).indexOf("ad_impression") + firebase;
        assertTrue(impression >= firebase);
        // Params are logged in step with event names, so the same index finds this event's bundle.
        Bundle p = FirebaseAnalytics.loggedParams().get(impression);
        assertEquals("INTERSTITIAL", p.getString("ad_format"));
        assertEquals("USD", p.getString("currency"));
        assertEquals(0.01, p.getDouble("value"), 1e-9);

        // The first revenue logged after the baseline is taken to be this interstitial's.
        SingularAdData revenue = Singular.loggedRevenues().get(singular);
        assertEquals("USD", revenue.currency);
        assertEquals(0.01, revenue.revenue, 1e-9);

        List<String> design = GameAnalytics.loggedDesignEvents();
        assertTrue(design.subList(ga, design.size()).stream()
                .anyMatch(e -> e.matches("RevenueInt\\d+:USD0\\.010")));
    }
}
