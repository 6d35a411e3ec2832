// Stand-in for the Play Games Services SDK (see com.google.android.gms.games.PlayGamesSdk): loaded events.
package com.google.android.gms.games.event;

import java.util.List;

public final class EventBuffer {
    private final List<Event> events;

    public EventBuffer(List<Event> events) { this.events = events; }

    public int getCount() { return events.size(); }
    public Event get(int i) { return events.get(i); }
}
