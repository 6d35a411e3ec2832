/*
 * Turns one paid ad impression into a Firebase Analytics event: the six values become bundle
 * parameters under fixed keys and are logged in a single call.
 */
package ads.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/** Reports each paid ad impression to Firebase Analytics as its ad_impression event. */
public final class FirebaseRevenueReporter {
    private FirebaseRevenueReporter() {}

    public static void reportAdImpression(Context context, String platform, String source, String format,
                                          String adUnit, String currency, double value) {
        Bundle p = new Bundle();
        p.putString("ad_platform", platform);
        p.putString("ad_source", source);
        p.putString("ad_format", format);
        p.putString("ad_unit_name", adUnit);
        p.putString("currency", currency);
        p.putDouble("value", value);
        // Firebase Analytics reads ad_impression with these parameter names as ad revenue, so the
        // event name and keys must keep this exact spelling.
        FirebaseAnalytics.getInstance(context).logEvent("ad_impression", p);
    }
}
