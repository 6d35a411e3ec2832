// Stand-in for the Play Games Services SDK (see PlayGamesSdk): a local player has a name and no icon.
package com.google.android.gms.games;

import android.net.Uri;

public final class Player {
    public static final String LOCAL_NAME = "Local player";

    private final String displayName;

    Player(String displayName) { this.displayName = displayName; }

    public String getDisplayName() { return displayName; }
    public Uri getIconImageUri() { return null; }
}
