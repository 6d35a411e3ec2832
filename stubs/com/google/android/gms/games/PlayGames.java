// Stand-in for the Play Games Services SDK (see PlayGamesSdk): hands out its clients.
package com.google.android.gms.games;

import android.app.Activity;

/**
 * Each getter ignores its activity; Play Games builds the client for it.
 */
public final class PlayGames {
    private PlayGames() {}

    public static GamesSignInClient getGamesSignInClient(Activity activity) { return new GamesSignInClient(); }
    public static PlayersClient getPlayersClient(Activity activity) { return new PlayersClient(); }
    public static AchievementsClient getAchievementsClient(Activity activity) { return new AchievementsClient(); }
    public static LeaderboardsClient getLeaderboardsClient(Activity activity) { return new LeaderboardsClient(); }
    public static EventsClient getEventsClient(Activity activity) { return new EventsClient(); }
}
