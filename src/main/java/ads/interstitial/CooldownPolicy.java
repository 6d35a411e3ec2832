package ads.interstitial;

/**
 * Cooldown and warm-up timing for interstitials:
 * - Two modes: FIRST (cooldownFirstSessionMs) and NEXT (cooldownNextSessionsMs).
 * - The next show is allowed at nextAllowedAt = (lastAdTime + cooldownMs).
 */
final class CooldownPolicy {
    enum Mode { FIRST, NEXT }

    private final long sessionStartMs;
    private volatile long warmupMs;
    private volatile long cooldownFirstSessionMs;
    private volatile long cooldownNextSessionsMs;

    /**
     * Fixed at sessionStart + warmup, and changed only by updateWarmup.
     */
    private volatile long firstShowAllowedAtMs;

    /** Cooldown baseline. */
    private volatile long lastAdTime = 0L;
    /**
     * Follows the mode. updateCooldowns and setCooldownMode keep it in sync.
     */
    private volatile long cooldownMs;
    private volatile Mode mode = Mode.NEXT;

    CooldownPolicy(long sessionStartMs,
                   long warmupMs,
                   long cooldownFirstSessionMs,
                   long cooldownNextSessionsMs) {
        this.sessionStartMs = sessionStartMs;
        this.warmupMs = warmupMs;
        this.cooldownFirstSessionMs = cooldownFirstSessionMs;
        this.cooldownNextSessionsMs = cooldownNextSessionsMs;
        this.firstShowAllowedAtMs = sessionStartMs + warmupMs;
        // Starts in NEXT mode, so the next-session cooldown applies first.
        this.cooldownMs = cooldownNextSessionsMs;
    }

    void updateWarmup(long newWarmupMs) {
        this.warmupMs = newWarmupMs;
        this.firstShowAllowedAtMs = sessionStartMs + newWarmupMs;
    }

    void updateCooldowns(long newCooldownFirstSessionMs, long newCooldownNextSessionsMs) {
        this.cooldownFirstSessionMs = newCooldownFirstSessionMs;
        this.cooldownNextSessionsMs = newCooldownNextSessionsMs;
        this.cooldownMs = (mode == Mode.FIRST) ? cooldownFirstSessionMs : cooldownNextSessionsMs;
    }

    /** Sets the cooldown mode (FIRST/NEXT). */
    void setCooldownMode(Mode newMode) {
        // A null mode is treated as NEXT.
        this.mode = (newMode == null) ? Mode.NEXT : newMode;
        this.cooldownMs = (this.mode == Mode.FIRST) ? cooldownFirstSessionMs : cooldownNextSessionsMs;
    }

    /** Starts the cooldown window now. */
    void startCooldownNow() {
        this.lastAdTime = System.currentTimeMillis();
    }

    /** When the next opening is allowed. */
    long nextAllowedAt() {
        // Before any show, lastAdTime is 0, so this returns cooldownMs since the epoch, which is
        // already past.
        return this.lastAdTime + this.cooldownMs;
    }

    /** Remaining cooldown until the next possible opening (>= 0). */
    long msUntilAllowed() {
        long now = System.currentTimeMillis();
        long wait = nextAllowedAt() - now;
        return Math.max(0, wait);
    }

    /** Whether the warm-up period after session start is still active. */
    boolean isWarmupActive() {
        return System.currentTimeMillis() < firstShowAllowedAtMs;
    }

    /** Extend the cooldown with ms. */
    void extendCooldown(long extraMs) {
        if (extraMs <= 0) return;
        // Example: lastAdTime=1000, cooldown=500 and now=1200 give a deadline of 1500+300=1800, so
        // lastAdTime becomes 1300. A later cooldownMs change shifts this deadline.
        long now = System.currentTimeMillis();
        // Move the next allowed time to extraMs past the later of the current deadline and now
        lastAdTime = Math.max(0, Math.max(lastAdTime + cooldownMs, now) + extraMs - cooldownMs);
    }
}
