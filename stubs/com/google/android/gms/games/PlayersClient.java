// Stand-in for the Play Games Services SDK (see PlayGamesSdk): the current player is the local one.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public final class PlayersClient {
    PlayersClient() {}

    public Task<Player> getCurrentPlayer() {
        return Task.forResult(new Player(Player.LOCAL_NAME));
    }
}
