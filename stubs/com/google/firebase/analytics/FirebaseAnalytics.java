// Stand-in for Firebase Analytics: logs the events it is given and keeps them in order, so that a
// run can read what was reported.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();
    private static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private static final List<Bundle> params = Collections.synchronizedList(new ArrayList<>());

    private FirebaseAnalytics() {}

    public static FirebaseAnalytics getInstance(Context context) { return instance; }

    public void logEvent(String name, Bundle parameters) {
        Log.i("FirebaseAnalytics", "event " + name + " " + parameters);
        synchronized (events) {
            events.add(name);
            params.add(parameters == null ? new Bundle() : new Bundle(parameters));
        }
    }

    public static List<String> loggedEvents() {
        synchronized (events) { return new ArrayList<>(events); }
    }

    /** The parameters of each logged event, in the order of {@link #loggedEvents()}. */
    public static List<Bundle> loggedParams() {
        synchronized (events) { return new ArrayList<>(params); }
    }
}
