/*
 * Counts app starts in SharedPreferences and sends a named event to GameAnalytics, Singular and
 * Firebase Analytics on the 2nd to 5th start and 2 and 5 minutes after the timer starts.
 * onAppStart() must run first: it stores the application context that the Firebase send needs and
 * starts the minute timer. The timer is a Runnable reposted every 60 seconds on a main-thread
 * Handler. LOCK guards its started flag and minute count, while events are sent outside the lock.
 */
package ads.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gameanalytics.sdk.GameAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.singular.sdk.Singular;

public final class SessionTracker {

    private static final String PREF = "session_tracker_v1";
    private static final String KEY_COUNT = "session_count";

    /**
     * Session numbers that emit "session_started_<n>".
     */
    private static final int[] TARGET_SESSIONS = {2,3,4,5};
    /**
     * Minutes that emit "time_spent_<n>min"; the last entry also ends the timer.
     */
    private static final int[] TARGET_MINUTES  = {2,5};

    private static volatile Context appContext;

    // ===== Time spent (process-level) =====
    private static final Handler H = new Handler(Looper.getMainLooper());
    private static final Object LOCK = new Object();

    private static boolean timerStarted = false;

    // сколько "минут прошло всего" (1..N).
    private static int lastTickMinute = 0;

    private static final Runnable TICK = new Runnable() {
        @Override public void run() {
            int minuteToSend = -1;

            synchronized (LOCK) {
                // A tick arriving after the timer stopped ends the chain without reposting.
                if (!timerStarted) return;

                lastTickMinute += 1;

                // если прошли все цели — можно остановиться
                if (lastTickMinute > TARGET_MINUTES[TARGET_MINUTES.length - 1]) {
                    // Example: ticks at minutes 1 to 5 repost; the sixth tick makes the count 6 >
                    // 5 and stops, so only minutes 2 and 5 send events.
                    timerStarted = false;
                    return;
                }

                if (isTargetMinute(lastTickMinute)) {
                    minuteToSend = lastTickMinute;
                }
            }

            if (minuteToSend != -1) {
                send("time_spent_" + minuteToSend + "min");
            }

            // планируем следующую минуту
            H.postDelayed(this, 60_000L);
        }
    };

    private SessionTracker() {}

    /**
     * Увеличивает счётчик сессий и запускает таймер времени.
     * Возвращает текущий номер сессии.
     */
    public static int onAppStart(Context ctx) {
        appContext = ctx.getApplicationContext();

        SharedPreferences sp = appContext.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // Example: a stored count of 2 becomes 3, is saved with apply() and sends
        // "session_started_3".
        int count = sp.getInt(KEY_COUNT, 0) + 1;
        sp.edit().putInt(KEY_COUNT, count).apply();

        if (isTargetSession(count)) {
            send("session_started_" + count);
        }

        // запускаем таймер времени, если он ещё не запущен
        startTimeSpentTimer();

        return count;
    }

    private static boolean isTargetSession(int s) {
        for (int x : TARGET_SESSIONS) if (x == s) return true;
        return false;
    }

    private static boolean isTargetMinute(int m) {
        for (int x : TARGET_MINUTES) if (x == m) return true;
        return false;
    }

    /**
     * Starts only when not already running; after the timer stops at minute 6, a later onAppStart
     * restarts counting from zero.
     */
    private static void startTimeSpentTimer() {
        synchronized (LOCK) {
            if (timerStarted) return;
            timerStarted = true;
            lastTickMinute = 0;
        }
        // The first tick comes one minute after start and counts as minute 1.
        H.postDelayed(TICK, 60_000L);
    }

    /**
     * Each SDK call is wrapped on its own, so a failure in one does not stop the others.
     */
    private static void send(String name) {
        // GameAnalytics
        try { GameAnalytics.addDesignEvent(name); } catch (Throwable ignored) {}

        // Singular
        try { Singular.event(name); } catch (Throwable ignored) {}

        // Firebase Analytics (custom event)
        try {
            Context ctx = appContext;
            // Before onAppStart has stored a context, the Firebase event is skipped while the
            // other two are still sent.
            if (ctx != null) {
                FirebaseAnalytics fa = FirebaseAnalytics.getInstance(ctx);
                Bundle b = new Bundle(); // можно пустой
                fa.logEvent(name, b);
            }
        } catch (Throwable ignored) {}
        Log.e("sessionTracker", name);
    }
}
