// Stand-in for the GameAnalytics SDK: logs the design events it is given and keeps them in order,
// so that a run can read what was reported.
package com.gameanalytics.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GameAnalytics {
    private static final List<String> designEvents = Collections.synchronizedList(new ArrayList<>());

    private GameAnalytics() {}

    public static void addDesignEvent(String eventId) {
        Log.i("GameAnalytics", "design event " + eventId);
        designEvents.add(eventId);
    }

    public static List<String> loggedDesignEvents() {
        synchronized (designEvents) { return new ArrayList<>(designEvents); }
    }
}
