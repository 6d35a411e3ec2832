/*
 * Controls two time gates for interstitials. Warm-up blocks until sessionStartMs plus warmupMs.
 * Cooldown blocks until lastAdTime plus cooldownMs, where cooldownMs is the first-session or
 * next-sessions value chosen by the mode. Callers stamp the cooldown with startCooldownNow, query
 * isWarmupActive and msUntilAllowed, and may push the gate later with extendCooldown. Because
 * lastAdTime starts at 0, the cooldown does not block until the first stamp.
 */
package ads.interstitial;

/** Política simple de cooldown para intersticiales (sin interfaces ni callbacks). */
final class InterstitialAdCooldownPolicy {

    /**
     * FIRST selects cooldownFirstSessionMs. NEXT, which is both the default and the fallback for
     * null, selects cooldownNextSessionsMs.
     */
    enum Mode { FIRST, NEXT }

    private final long sessionStartMs;
    private volatile long warmupMs;
    private volatile long cooldownFirstSessionMs;
    private volatile long cooldownNextSessionsMs;

    private volatile long firstShowAllowedAtMs;
    private volatile long lastAdTime = 0L;
    private volatile long cooldownMs;
    private volatile Mode mode = Mode.NEXT;

    InterstitialAdCooldownPolicy(long sessionStartMs,
                                 long warmupMs,
                                 long cooldownFirstSessionMs,
                                 long cooldownNextSessionsMs) {
        this.sessionStartMs = sessionStartMs;
        this.warmupMs = warmupMs;
        this.cooldownFirstSessionMs = cooldownFirstSessionMs;
        this.cooldownNextSessionsMs = cooldownNextSessionsMs;
        this.firstShowAllowedAtMs = sessionStartMs + warmupMs;
        this.cooldownMs = cooldownNextSessionsMs;
    }

    void updateWarmup(long warmupMs) {
        this.warmupMs = warmupMs;
        this.firstShowAllowedAtMs = sessionStartMs + warmupMs;
    }

    void updateCooldowns(long cooldownFirstSessionMs, long cooldownNextSessionsMs) {
        this.cooldownFirstSessionMs = cooldownFirstSessionMs;
        this.cooldownNextSessionsMs = cooldownNextSessionsMs;
        // Recomputing here lets a changed value take effect at once, including on a cooldown
        // already running, since nextAllowedAt is derived from cooldownMs.
        this.cooldownMs = (mode == Mode.FIRST)
                ? this.cooldownFirstSessionMs
                : this.cooldownNextSessionsMs;
    }

    void setCooldownMode(Mode mode) {
        this.mode = (mode == null) ? Mode.NEXT : mode;
        this.cooldownMs = (this.mode == Mode.FIRST)
                ? cooldownFirstSessionMs
                : cooldownNextSessionsMs;
    }

    void startCooldownNow() {
        this.lastAdTime = System.currentTimeMillis();
    }

    long nextAllowedAt() {
        return lastAdTime + cooldownMs;
    }

    long msUntilAllowed() {
        return Math.max(0L, nextAllowedAt() - System.currentTimeMillis());
    }

    boolean isWarmupActive() {
        return System.currentTimeMillis() < firstShowAllowedAtMs;
    }

    /** Retrasa el siguiente momento permitido extraMs más allá del mayor entre el actual y ahora. */
    void extendCooldown(long extraMs) {
        if (extraMs <= 0L) {
            return;
        }
        long now = System.currentTimeMillis();
        // Example with cooldown 5000, lastAdTime 10000, now 12000 and extra 3000: the start is
        // 15000, earliest is 18000, and lastAdTime becomes 13000, so nextAllowedAt returns 18000.
        long effectiveStart = Math.max(lastAdTime + cooldownMs, now);
        long earliest = effectiveStart + extraMs;
        long adjustedLastAdTime = earliest - cooldownMs;
        lastAdTime = Math.max(0L, adjustedLastAdTime);
    }
}
