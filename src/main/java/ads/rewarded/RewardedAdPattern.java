/*
 * Builds and edits ordered lists of rewarded steps: parse reads a text pattern,
 * fallbackForSpecific supplies a fixed order, and the remaining helpers add or strip steps by type
 * in place.
 */
package ads.rewarded;

import ads.model.RewardedType;
import ads.rewarded.RewardedAdManager.RewardedStep;

import java.util.ArrayList;
import java.util.List;

public final class RewardedAdPattern {
    private RewardedAdPattern() {}

    public static List<RewardedStep> parse(String patternStr) {
        List<RewardedStep> out = new ArrayList<>();
        if (patternStr == null) return out;
        // Newline, semicolon and pipe are all treated as commas, so "NATIVE:1;VIDEO|LEVELPLAY:x"
        // yields three tokens.
        String[] parts = patternStr.replace("\n", ",")
                .replace(";", ",")
                .replace("|", ",")
                .split(",");
        for (String raw : parts) {
            String tok = raw == null ? "" : raw.trim();
            if (tok.isEmpty()) continue;

            // Only the part before the first colon and the part after it are used; further colon
            // parts are ignored.
            String[] kv = tok.split(":");
            String typeStr = kv[0].trim();
            String idxStr  = kv.length > 1 ? kv[1].trim() : "*";

            RewardedType type;
            // Type names must match an enum constant exactly, case included; unknown names drop
            // the token.
            try { type = RewardedType.valueOf(typeStr); }
            catch (Throwable t) { continue; }

            // A missing, empty or "*" index means any slot of that type; an unparsable index also
            // falls back to any, so "LEVELPLAY:x" becomes an any-slot step.
            if ("*".equals(idxStr) || idxStr.isEmpty()) {
                out.add(RewardedStep.any(type));
            } else {
                try {
                    int idx = Integer.parseInt(idxStr);
                    out.add(RewardedStep.of(type, idx));
                } catch (Throwable ex) {
                    out.add(RewardedStep.any(type));
                }
            }
        }
        return out;
    }

    /**
     * Always returns ten steps: LEVELPLAY slots 0 to 3, then NATIVE and VIDEO alternating over
     * slots 0 to 2.
     */
    public static List<RewardedStep> fallbackForSpecific(String adPlacementStr) {
        List<RewardedStep> steps = new ArrayList<>();

        // LevelPlay 0..3
        steps.add(RewardedStep.of(RewardedType.LEVELPLAY, 0));
        steps.add(RewardedStep.of(RewardedType.LEVELPLAY, 1));
        steps.add(RewardedStep.of(RewardedType.LEVELPLAY, 2));
        steps.add(RewardedStep.of(RewardedType.LEVELPLAY, 3));

        // Xen kẽ NATIVE ↔ VIDEO
        steps.add(RewardedStep.of(RewardedType.NATIVE, 0));
        steps.add(RewardedStep.of(RewardedType.VIDEO,  0));
        steps.add(RewardedStep.of(RewardedType.NATIVE, 1));
        steps.add(RewardedStep.of(RewardedType.VIDEO,  1));
        steps.add(RewardedStep.of(RewardedType.NATIVE, 2));
        steps.add(RewardedStep.of(RewardedType.VIDEO,  2));

        return steps;
    }

    /** Nếu bật quảng cáo riêng → thêm CROSS_PROMO vào cuối nếu chưa có. Nếu tắt → bỏ mọi CROSS_PROMO. */
    public static void enforceTailConstraints(List<RewardedStep> pattern, boolean enableSpecificAds) {
        if (pattern == null) return;
        if (enableSpecificAds) {
            // A CROSS_PROMO step already present anywhere satisfies this; it is not moved to the
            // end.
            if (!containsType(pattern, RewardedType.CROSS_PROMO)) {
                pattern.add(RewardedStep.any(RewardedType.CROSS_PROMO));
            }
        } else {
            removeType(pattern, RewardedType.CROSS_PROMO);
        }
    }

    public static void removeAdmobSteps(List<RewardedStep> pattern) {
        if (pattern == null) return;
        removeType(pattern, RewardedType.NATIVE);
        removeType(pattern, RewardedType.VIDEO);
    }

    private static boolean containsType(List<RewardedStep> steps, RewardedType t) {
        if (steps == null || t == null) return false;
        for (RewardedStep s : steps) if (s != null && s.type == t) return true;
        return false;
    }

    /**
     * Walks backwards so removing an element does not skip the one after it.
     */
    private static void removeType(List<RewardedStep> steps, RewardedType t) {
        if (steps == null || t == null) return;
        for (int i = steps.size() - 1; i >= 0; i--) {
            RewardedStep s = steps.get(i);
            if (s != null && s.type == t) steps.remove(i);
        }
    }
}
