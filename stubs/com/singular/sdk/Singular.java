// Stand-in for the Singular attribution SDK: logs the events and ad revenue it is given and keeps
// them in order, so that a run can read what was reported.
package com.singular.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Singular {
    private static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private static final List<SingularAdData> revenues = Collections.synchronizedList(new ArrayList<>());

    private Singular() {}

    public static void event(String name) {
        Log.i("Singular", "event " + name);
        events.add(name);
    }

    public static void adRevenue(SingularAdData data) {
        Log.i("Singular", "adRevenue " + data);
        revenues.add(data);
    }

    public static List<String> loggedEvents() {
        synchronized (events) { return new ArrayList<>(events); }
    }

    public static List<SingularAdData> loggedRevenues() {
        synchronized (revenues) { return new ArrayList<>(revenues); }
    }
}
