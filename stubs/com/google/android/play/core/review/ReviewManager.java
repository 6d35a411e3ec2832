// Stand-in for Play In-App Review (the store's review screen is not rebuilt here): requesting and
// launching the review flow succeed; each launched flow is logged and counted. Tasks post their
// listeners to the main looper.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public final class ReviewManager {
    private static int launched = 0;

    ReviewManager() {}

    public Task<ReviewInfo> requestReviewFlow() {
        return Task.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
        Log.i("ReviewManager", "review flow for " + activity.getPackageName());
        synchronized (ReviewManager.class) { launched++; }
        return Task.forResult(null);
    }

    /** How many review flows were launched so far. */
    public static synchronized int launchedFlows() { return launched; }
}
