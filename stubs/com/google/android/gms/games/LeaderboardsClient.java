// Stand-in for the Play Games Services SDK (see PlayGamesSdk): the player's best score on each
// leaderboard, kept in memory; a submitted score is kept only when it is higher.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public final class LeaderboardsClient {
    private static final Map<String, Long> best = new HashMap<>();

    LeaderboardsClient() {}

    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(
            String leaderboardId, int timeSpan, int collection) {
        boolean has;
        synchronized (best) { has = best.containsKey(leaderboardId); }
        return Task.forResult(new AnnotatedData<>(has ? new LeaderboardScore() : null));
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (best) { best.merge(leaderboardId, score, Math::max); }
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Task.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId));
    }

    /** The best score kept for the leaderboard, or null when none was submitted. */
    public static Long bestScore(String leaderboardId) {
        synchronized (best) { return best.get(leaderboardId); }
    }
}
