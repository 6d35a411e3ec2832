package com.lordavio.notificationframework.alarm;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while AlarmReceiver posts a reminder. The lock times out by itself, so a
 * broadcast that ends before releaseCpu does not keep it.
 */
public final class AlarmWakeLock {

    private static final long TIMEOUT_MS = 60_000;
    private static PowerManager.WakeLock cpuWakeLock;

    private AlarmWakeLock() {
    }

    public static void acquireCpu(Context context) {
        if (cpuWakeLock == null || !cpuWakeLock.isHeld()) {
            cpuWakeLock = context.getSystemService(PowerManager.class)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "notificationframework:alarm");
            cpuWakeLock.setReferenceCounted(false);
        }
        cpuWakeLock.acquire(TIMEOUT_MS);
    }

    public static void releaseCpu() {
        if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
            cpuWakeLock.release();
        }
    }
}
