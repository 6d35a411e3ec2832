// Stand-in for the Play Games Services SDK (the sign-in service is not rebuilt here): the player is
// signed in as a local player; achievements, scores and events are kept in memory; the screens are
// plain Intents. Tasks complete at once and post their listeners to the main looper.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {}

    public static void initialize(Context context) {}
}
