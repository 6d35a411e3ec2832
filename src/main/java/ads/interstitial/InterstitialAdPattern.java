/*
 * Turns a text spec of ad steps into an ordered list of InterstitialAdManager.InterstitialStep
 * values, and edits such lists in place. parse accepts messy input: it skips unknown types, and it
 * falls back to an any-index step when the index is missing or not numeric. fallbackForSpecific
 * supplies a fixed ten-step order. enforceTailConstraints and removeAdmobSteps change the caller's
 * list, so that list must be modifiable, such as the ArrayList that parse and fallbackForSpecific
 * return.
 */
package ads.interstitial;

import ads.model.InterstitialType;

import java.util.ArrayList;
import java.util.List;

public final class InterstitialAdPattern {
    private InterstitialAdPattern() {
    }

    /**
     * Parse ex.: "LEVELPLAY:0,LEVELPLAY:1,NATIVE:0,LEVELPLAY:2..."
     */
    public static List<InterstitialAdManager.InterstitialStep> parse(String spec) {
        List<InterstitialAdManager.InterstitialStep> out = new ArrayList<InterstitialAdManager.InterstitialStep>();
        // A null spec yields an empty, still mutable list rather than null.
        if (spec == null) return out;

        // Newlines, semicolons and pipes all count as separators, so
        // "LEVELPLAY:0;NATIVE|STANDARD:1" splits into three parts.
        String normalized = spec.replace("\n", ",")
                .replace(";", ",")
                .replace("|", ",");
        String[] parts = normalized.split(",");

        for (String rawPart : parts) {
            String part = rawPart == null ? "" : rawPart.trim();
            if (part.isEmpty()) continue;

            // Only the first two colon fields are read, so "NATIVE:1:2" gives type NATIVE and
            // index 1.
            String[] nt = part.split(":");
            String typeToken = nt[0].trim();
            String idxToken = (nt.length > 1) ? nt[1].trim() : "*";

            InterstitialType t;
            try {
                // valueOf needs an exact, case-sensitive match, so "levelplay" or an unknown name
                // throws and that part is skipped.
                t = InterstitialType.valueOf(typeToken);
            } catch (Throwable ignored) {
                continue; // token desconhecido => ignora
            }

            // A missing index, an empty one or "*" gives an any step, as with "NATIVE" or
            // "NATIVE:".
            if ("*".equals(idxToken) || idxToken.isEmpty()) {
                out.add(InterstitialAdManager.InterstitialStep.any(t));
            } else {
                try {
                    int idx = Integer.parseInt(idxToken);
                    out.add(InterstitialAdManager.InterstitialStep.of(t, idx));
                } catch (Throwable ignored) {
                    out.add(InterstitialAdManager.InterstitialStep.any(t));
                }
            }
        }
        return out;
    }

    /**
     * Fallback genérico para modo "specific".
     */
    public static List<InterstitialAdManager.InterstitialStep> fallbackForSpecific(String placement) {
        // The order is four LEVELPLAY steps at indices 0 to 3, then NATIVE and STANDARD
        // alternating at indices 0, 1 and 2.
        List<InterstitialAdManager.InterstitialStep> def = new ArrayList<InterstitialAdManager.InterstitialStep>();
        def.add(InterstitialAdManager.InterstitialStep.of(InterstitialType.LEVELPLAY, 0));
        def.add(InterstitialAdManager.InterstitialStep.of(InterstitialType.LEVELPLAY, 1));
        def.add(InterstitialAdManager.InterstitialStep.of(InterstitialType.LEVELPLAY, 2));
        def.add(InterstitialAdManager.InterstitialStep.of(InterstitialType.LEVELPLAY, 3));
        def.add(InterstitialAdManager.InterstitialStep.of(InterstitialType.NATIVE, 0));
        def.add(InterstitialAdManager.InterstitialStep.of(InterstitialType.STANDARD, 0));
        def.add(InterstitialAdManager.InterstitialStep.of(InterstitialType.NATIVE, 1));
        def.add(InterstitialAdManager.InterstitialStep.of(InterstitialType.STANDARD, 1));
        def.add(InterstitialAdManager.InterstitialStep.of(InterstitialType.NATIVE, 2));
        def.add(InterstitialAdManager.InterstitialStep.of(InterstitialType.STANDARD, 2));
        return def;
    }

    /**
     * Regras de tail/non-tail para CROSS_PROMO.
     */
    public static void enforceTailConstraints(List<InterstitialAdManager.InterstitialStep> steps, boolean isTailPlacement) {
        if (steps == null) return;

        // Tail deve manter CROSS_PROMO.
        if (isTailPlacement && !containsType(steps, InterstitialType.CROSS_PROMO)) {
            // The step is appended at the end, so CROSS_PROMO comes after every earlier step. An
            // existing CROSS_PROMO step with any index prevents the append.
            steps.add(InterstitialAdManager.InterstitialStep.any(InterstitialType.CROSS_PROMO));
        }

        // Non-tail não deve expor CROSS_PROMO.
        if (!isTailPlacement) {
            // Every CROSS_PROMO step is removed, whatever its index.
            removeType(steps, InterstitialType.CROSS_PROMO);
        }
    }

    /**
     * Remove os passos NATIVE/STANDARD (AdMob).
     */
    public static void removeAdmobSteps(List<InterstitialAdManager.InterstitialStep> steps) {
        if (steps == null) return;
        // Both types are removed at every index, and all other steps keep their original order.
        removeType(steps, InterstitialType.NATIVE);
        removeType(steps, InterstitialType.STANDARD);
    }

    private static boolean containsType(List<InterstitialAdManager.InterstitialStep> steps, InterstitialType type) {
        if (steps == null || type == null) return false;
        for (InterstitialAdManager.InterstitialStep step : steps) {
            // Null entries are skipped instead of causing a failure.
            if (step != null && step.type == type) return true;
        }
        return false;
    }

    private static void removeType(List<InterstitialAdManager.InterstitialStep> steps, InterstitialType type) {
        if (steps == null || type == null) return;
        // Walking backwards keeps the indices of unvisited entries stable when remove(i) shifts
        // the later entries left.
        for (int i = steps.size() - 1; i >= 0; i--) {
            InterstitialAdManager.InterstitialStep step = steps.get(i);
            // Null entries are left in the list untouched.
            if (step == null) continue;
            if (step.type == type) steps.remove(i);
        }
    }
}
