// Stand-in for Unity LevelPlay mediation: a banner size (adaptive: the screen width, 50 dp high).
package com.unity3d.mediation;

import android.content.Context;

public class LevelPlayAdSize {
    private final int width;
    private final int height;

    private LevelPlayAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public static LevelPlayAdSize createAdaptiveAdSize(Context context) {
        android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new LevelPlayAdSize((int) (dm.widthPixels / dm.density), 50);
    }
}
