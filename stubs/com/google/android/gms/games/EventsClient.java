// Stand-in for the Play Games Services SDK (see PlayGamesSdk): the code increments no event, so
// there are none to load.
package com.google.android.gms.games;

import com.google.android.gms.games.event.EventBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public final class EventsClient {
    EventsClient() {}

    public Task<AnnotatedData<EventBuffer>> load(boolean forceReload) {
        return Task.forResult(new AnnotatedData<>(new EventBuffer(new ArrayList<>())));
    }
}
