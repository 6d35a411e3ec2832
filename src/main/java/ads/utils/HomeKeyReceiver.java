/*
 * Listens for the system broadcast that closes system dialogs and, when its "reason" extra is
 * "homekey", sets Constants.onResumeFlag to true. A home broadcast within 400 ms of the last
 * handled one is dropped, and any other reason is only logged at verbose level.
 */
package ads.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

/**
 * HomeKeyReceiver — ловит нажатие Home через системный Intent.ACTION_CLOSE_SYSTEM_DIALOGS
 * и выставляет Constants.onResumeFlag = true.
 */
public final class HomeKeyReceiver extends BroadcastReceiver {

    private static final String ACTION_CLOSE_SYSTEM_DIALOGS = "android.intent.action.CLOSE_SYSTEM_DIALOGS";
    private static final String EXTRA_REASON = "reason";
    private static final String REASON_HOME = "homekey";
    private static final String REASON_RECENT_APPS = "recentapps";
    private static final String REASON_GLOBAL_ACTIONS = "globalactions";
    private static final String REASON_LOCK = "lock";
    private static final String REASON_ASSIST = "assist";
    private static final String REASON_DREAM = "dream";

    /**
     * Защита от двойной обработки
     */
    private static final AtomicLong lastHandledAt = new AtomicLong(0L);
    /**
     * Measured against lastHandledAt, which is static and so shared by every receiver instance in
     * the process.
     */
    private static final long DEBOUNCE_MS = 400L;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if (!ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) return;

        final String reason = intent.getStringExtra(EXTRA_REASON);
        // Broadcasts without a reason extra are ignored entirely.
        if (reason == null) return;

        if (REASON_HOME.equals(reason)) {
            long now = System.currentTimeMillis();
            long prev = lastHandledAt.get();
            // Example: with one handled at 1000 ms, a broadcast at 1300 ms is dropped (300 < 400)
            // without moving the stamp, so one at 1500 ms is handled.
            if (now - prev < DEBOUNCE_MS) return; // debounce
            lastHandledAt.set(now);

            Log.d("HomeKeyReceiver", "🏠 HOME pressed (reason=" + reason + ")");

            try {
                Constants.onResumeFlag = true;
            } catch (Throwable t) {
                Log.w("HomeKeyReceiver", "Failed to set App flags", t);
            }
        }
        else {
            // другие reasons — только логируем
            if (Log.isLoggable("HomeKeyReceiver", Log.VERBOSE)) {
                // Only logged when verbose logging is enabled for this tag, so the string is not
                // built otherwise.
                Log.v("HomeKeyReceiver", "Ignored system dialogs close, reason=" + reason);
            }
        }
    }
}
