// Stand-in for the Play Games Services SDK (see PlayGamesSdk): achievements kept in memory.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AchievementsClient {
    private static final Set<String> unlocked = new HashSet<>();
    private static final Map<String, Integer> steps = new HashMap<>();

    AchievementsClient() {}

    public void unlock(String id) {
        synchronized (unlocked) { unlocked.add(id); }
    }

    public void increment(String id, int numSteps) {
        synchronized (unlocked) { steps.merge(id, numSteps, Integer::sum); }
    }

    public Task<Intent> getAchievementsIntent() {
        return Task.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }

    /** The ids of the unlocked achievements. */
    public static Set<String> unlockedAchievements() {
        synchronized (unlocked) { return new HashSet<>(unlocked); }
    }

    /** The steps added so far to the incremental achievement with this id. */
    public static int achievementSteps(String id) {
        synchronized (unlocked) { return steps.getOrDefault(id, 0); }
    }
}
