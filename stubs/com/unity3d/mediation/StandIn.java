// Stand-in for Unity LevelPlay mediation: how the stand-in ads answer. A load with a non-blank ad
// unit id succeeds, a blank one fails; a shown ad earns a fixed revenue (USD). Every callback is
// posted to the main looper.
package com.unity3d.mediation;

import android.os.Handler;
import android.os.Looper;

public final class StandIn {
    /** What one shown ad earns, in USD. */
    public static final double REVENUE_USD = 0.01;
    public static final int ERROR_CODE_NO_FILL = 509;

    private StandIn() {}

    public static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public static boolean isBlank(String adUnitId) { return adUnitId == null || adUnitId.trim().isEmpty(); }

    public static LevelPlayAdError noFill() { return new LevelPlayAdError(ERROR_CODE_NO_FILL, "No fill: blank ad unit id"); }
}
