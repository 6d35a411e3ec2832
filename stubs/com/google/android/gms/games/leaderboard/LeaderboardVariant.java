// Stand-in for the Play Games Services SDK (see com.google.android.gms.games.PlayGamesSdk).
package com.google.android.gms.games.leaderboard;

public final class LeaderboardVariant {
    public static final int TIME_SPAN_ALL_TIME = 2;
    public static final int COLLECTION_PUBLIC = 0;

    private LeaderboardVariant() {}
}
