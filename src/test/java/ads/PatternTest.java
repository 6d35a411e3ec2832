/*
 * Unit tests, run without Robolectric, for the pattern parsers of the three ad formats and for the
 * interstitial rule on a CROSS_PROMO step. Banner steps are printed by a local helper in the same
 * TYPE:index form the other step lists use.
 */
package ads;

import static org.junit.Assert.assertEquals;

import ads.banner.BannerManager;
import ads.banner.BannerPattern;
import ads.interstitial.InterstitialManager;
import ads.interstitial.InterstitialPattern;
import ads.rewarded.RewardedPattern;

import org.junit.Test;

import java.util.List;

public class PatternTest {
    private static String banner(List<BannerManager.BannerStep> steps) {
        StringBuilder b = new StringBuilder();
        // A null index prints as *, the way the other step lists print a step with no index.
        for (BannerManager.BannerStep s : steps) b.append(s.type).append(':').append(s.index == null ? "*" : s.index).append(' ');
        return b.toString().trim();
    }

    @Test
    public void patternsAcceptEverySeparatorAndSkipWhatTheyDoNotKnow() {
        // Mixes semicolon, bar, newline and comma separators with a lowercase type, a non-numeric
        // index, an unknown type, an extra field and an empty entry.
        String spec = "NATIVE:0;STANDARD|LEVELPLAY:x\nnative:1, BOGUS:2 ,NATIVE:1:9,,CROSS_PROMO:";
        // Here x and a missing index both become *, native is accepted, BOGUS is dropped, and
        // NATIVE:1:9 keeps only its first index.
        assertEquals("[NATIVE:0, STANDARD:*, LEVELPLAY:*, NATIVE:1, CROSS_PROMO:*]", InterstitialPattern.parse(spec).toString());
        assertEquals("NATIVE:0 STANDARD:* LEVELPLAY:* NATIVE:1 CROSS_PROMO:*", banner(BannerPattern.parse(spec)));
        // STANDARD is not a rewarded step type, so it is dropped from that list.
        assertEquals("[VIDEO:2, LEVELPLAY:0]", RewardedPattern.parse("VIDEO:2|STANDARD:1;LEVELPLAY:0").toString());
        assertEquals(0, InterstitialPattern.parse(null).size());
    }

    @Test
    public void crossPromoIsAppendedOnceWhenEnabledAndRemovedWhenDisabled() {
        List<InterstitialManager.InterstitialStep> steps = InterstitialPattern.parse("NATIVE:0,STANDARD:0");
        InterstitialPattern.enforceTailConstraints(steps, true);
        // The second call adds no second CROSS_PROMO, so the check can run more than once safely.
        InterstitialPattern.enforceTailConstraints(steps, true);
        assertEquals("[NATIVE:0, STANDARD:0, CROSS_PROMO:*]", steps.toString());

        steps = InterstitialPattern.parse("CROSS_PROMO,NATIVE:0");
        InterstitialPattern.enforceTailConstraints(steps, true);
        // A CROSS_PROMO step already present, even at the front, counts, so none is appended after
        // NATIVE:0.
        assertEquals("[CROSS_PROMO:*, NATIVE:0]", steps.toString());
        InterstitialPattern.enforceTailConstraints(steps, false);
        assertEquals("[NATIVE:0]", steps.toString());
    }
}
