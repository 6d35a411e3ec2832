/*
 * Turns a text spec into InterstitialStep lists and edits such lists in place. parse splits on
 * commas, semicolons, pipes or newlines and reads each token as TYPE or TYPE:index. It drops
 * tokens whose type name matches no InterstitialType constant. The other helpers build a fixed
 * fallback sequence, add or strip CROSS_PROMO steps, and strip NATIVE and STANDARD steps.
 */
package ads.interstitial;

import ads.model.InterstitialType;

import java.util.ArrayList;
import java.util.List;

public final class InterstitialPattern {
    private InterstitialPattern() {}

    /**
     * Example: "NATIVE:1; STANDARD | LEVELPLAY:x, bogus:2" gives NATIVE:1, STANDARD:*, LEVELPLAY:*
     * (an unparsable index falls back to any), and bogus is dropped. Type names are case-sensitive
     * because valueOf is. A null spec gives an empty list.
     */
    public static List<InterstitialManager.InterstitialStep> parse(String spec) {
        List<InterstitialManager.InterstitialStep> out = new ArrayList<>();
        if (spec == null) return out;

        String normalized = spec.replace("\n", ",").replace(";", ",").replace("|", ",");
        String[] tokens = normalized.split(",");

        for (String tk0 : tokens) {
            String tk = tk0 == null ? "" : tk0.trim();
            if (tk.isEmpty()) continue;

            String[] parts = tk.split(":");
            String typeToken = parts[0].trim();
            // Only the first two colon parts are read. A token with no index, or with "*" or an
            // empty index, means any index.
            String idxToken  = parts.length > 1 ? parts[1].trim() : "*";

            InterstitialType type;
            try { type = InterstitialType.valueOf(typeToken); }
            catch (Throwable t) { continue; }

            if ("*".equals(idxToken) || idxToken.isEmpty()) {
                out.add(InterstitialManager.InterstitialStep.any(type));
            } else {
                try {
                    int idx = Integer.parseInt(idxToken);
                    out.add(InterstitialManager.InterstitialStep.of(type, idx));
                } catch (Throwable t) {
                    out.add(InterstitialManager.InterstitialStep.any(type));
                }
            }
        }
        return out;
    }

    /**
     * Builds a fixed list of ten steps: LEVELPLAY indexes 0 to 3, then NATIVE and STANDARD
     * alternating for indexes 0 to 2.
     */
    public static List<InterstitialManager.InterstitialStep> fallbackForSpecific(String type) {
        List<InterstitialManager.InterstitialStep> list = new ArrayList<>();
        list.add(InterstitialManager.InterstitialStep.of(InterstitialType.LEVELPLAY, 0));
        list.add(InterstitialManager.InterstitialStep.of(InterstitialType.LEVELPLAY, 1));
        list.add(InterstitialManager.InterstitialStep.of(InterstitialType.LEVELPLAY, 2));
        list.add(InterstitialManager.InterstitialStep.of(InterstitialType.LEVELPLAY, 3));
        list.add(InterstitialManager.InterstitialStep.of(InterstitialType.NATIVE, 0));
        list.add(InterstitialManager.InterstitialStep.of(InterstitialType.STANDARD, 0));
        list.add(InterstitialManager.InterstitialStep.of(InterstitialType.NATIVE, 1));
        list.add(InterstitialManager.InterstitialStep.of(InterstitialType.STANDARD, 1));
        list.add(InterstitialManager.InterstitialStep.of(InterstitialType.NATIVE, 2));
        list.add(InterstitialManager.InterstitialStep.of(InterstitialType.STANDARD, 2));
        return list;
    }

    /**
     * With cross mode on, a single CROSS_PROMO any-index step is appended only if none exists.
     * With cross mode off, every CROSS_PROMO step is removed. The list must be modifiable.
     */
    public static void enforceTailConstraints(List<InterstitialManager.InterstitialStep> steps, boolean crossModeEnabled) {
        if (steps == null) return;

        if (crossModeEnabled) {
            if (!containsType(steps, InterstitialType.CROSS_PROMO)) {
                steps.add(InterstitialManager.InterstitialStep.any(InterstitialType.CROSS_PROMO));
            }
        } else {
            removeType(steps, InterstitialType.CROSS_PROMO);
        }
    }

    public static void removeAdmobSteps(List<InterstitialManager.InterstitialStep> steps) {
        if (steps == null) return;
        removeType(steps, InterstitialType.NATIVE);
        removeType(steps, InterstitialType.STANDARD);
    }

    private static boolean containsType(List<InterstitialManager.InterstitialStep> steps, InterstitialType type) {
        if (steps == null || type == null) return false;
        for (InterstitialManager.InterstitialStep s : steps) {
            if (s != null && s.type == type) return true;
        }
        return false;
    }

    /**
     * Iterates backwards so removals do not shift entries not yet visited.
     */
    private static void removeType(List<InterstitialManager.InterstitialStep> steps, InterstitialType type) {
        if (steps == null || type == null) return;
        for (int i = steps.size() - 1; i >= 0; i--) {
            InterstitialManager.InterstitialStep s = steps.get(i);
            if (s != null && s.type == type) steps.remove(i);
        }
    }
}
