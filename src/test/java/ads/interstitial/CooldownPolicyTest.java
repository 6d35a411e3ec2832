/*
 * Checks CooldownPolicy's timing arithmetic against real wall-clock time. The tests call
 * updateWarmup, startCooldownNow, setCooldownMode, extendCooldown and updateCooldowns, and read
 * msUntilAllowed after each change.
 */
package ads.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CooldownPolicyTest {
    /**
     * Accepts an actual value in (expected - 1000, expected]. Time only runs down between the call
     * and the check, so a reading of 39_990 still passes for 40_000.
     */
    private static void assertAbout(long expected, long actual) {
        assertTrue("expected about " + expected + " but was " + actual, actual <= expected && actual > expected - 1_000);
    }

    @Test
    public void theWarmupHoldsBackTheFirstShowUntilItEnds() {
        CooldownPolicy p = new CooldownPolicy(System.currentTimeMillis(), 60_000, 20_000, 40_000);
        assertTrue(p.isWarmupActive());
        p.updateWarmup(0);
        assertFalse(p.isWarmupActive());
    }

    @Test
    public void aShowStartsTheCooldownOfTheSessionsModeAndExtendingPushesItOn() {
        // With no warmup and no show yet, nothing is waiting. The third argument is the FIRST
        // mode's cooldown; the fourth is the cooldown in force before setCooldownMode.
        CooldownPolicy p = new CooldownPolicy(System.currentTimeMillis(), 0, 20_000, 40_000);
        assertEquals(0, p.msUntilAllowed());

        p.startCooldownNow();
        assertAbout(40_000, p.msUntilAllowed());
        p.setCooldownMode(CooldownPolicy.Mode.FIRST);
        assertAbout(20_000, p.msUntilAllowed());
        // Extending adds to the current wait: 20 s plus 15 s gives 35 s.
        p.extendCooldown(15_000);
        assertAbout(35_000, p.msUntilAllowed());
        // The new lengths apply under the still-FIRST mode, and the extension remains: 5 s plus 15
        // s leaves 20 s.
        p.updateCooldowns(5_000, 40_000);
        assertAbout(20_000, p.msUntilAllowed());
    }
}
