// Stand-in for the Play Games Services SDK (see PlayGamesSdk): the local player is always signed in.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public final class GamesSignInClient {
    GamesSignInClient() {}

    public Task<AuthenticationResult> isAuthenticated() {
        return Task.forResult(new AuthenticationResult(true));
    }
}
