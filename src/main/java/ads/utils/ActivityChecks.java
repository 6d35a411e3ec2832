package ads.utils;

import android.app.Activity;

/** Checks shared by the ad flows before they touch an Activity. */
public final class ActivityChecks {
    private ActivityChecks() {}

    /** False for null, or for an Activity that is finishing or destroyed. */
    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
