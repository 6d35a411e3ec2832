// Stand-in for the Play Games Services SDK (see com.google.android.gms.games.PlayGamesSdk): an event.
package com.google.android.gms.games.event;

public final class Event {
    private Event() {}
}
