// Stand-in for the Play Games Services SDK (see com.google.android.gms.games.PlayGamesSdk): the
// player's score on a leaderboard (the code reads none of its values).
package com.google.android.gms.games.leaderboard;

public final class LeaderboardScore {
    public LeaderboardScore() {}
}
