/*
 * Builds and edits the ordered list of rewarded steps. parse turns pattern text into steps, and
 * fallbackForSpecific returns a fixed ten-step list. The two edit methods change a given list in
 * place, so that list must be mutable.
 */
package ads.rewarded;

import ads.model.RewardedType;

import java.util.ArrayList;
import java.util.List;

public final class RewardedPattern {

    private RewardedPattern() {}

    public static List<RewardedManager.RewardedStep> parse(String src) {
        List<RewardedManager.RewardedStep> out = new ArrayList<>();
        if (src == null) return out;

        // Newline, semicolon and pipe all act as commas. "LEVELPLAY:0;NATIVE|VIDEO:1" splits into
        // three tokens, and blank tokens are skipped.
        String[] parts = src.replace("\n", ",").replace(";", ",").replace("|", ",").split(",");
        for (String ppRaw : parts) {
            String pp = (ppRaw == null) ? "" : ppRaw.trim();
            if (pp.isEmpty()) continue;

            // Text after a second colon is ignored, so "VIDEO:1:x" reads as VIDEO:1.
            String[] t = pp.split(":");
            String typeStr = t[0].trim();
            String idxStr = (t.length > 1) ? t[1].trim() : "*";

            RewardedType type;
            try {
                // valueOf is case-sensitive, and an unknown name drops the whole token. "video:1"
                // therefore adds nothing.
                type = RewardedType.valueOf(typeStr);
            } catch (Throwable ignored) {
                continue;
            }

            // A missing, empty or "*" index means any slot. A non-numeric index such as "NATIVE:a"
            // also becomes NATIVE:* rather than being dropped.
            if ("*".equals(idxStr) || idxStr.isEmpty()) {
                out.add(RewardedManager.RewardedStep.any(type));
            } else {
                try {
                    out.add(RewardedManager.RewardedStep.of(type, Integer.parseInt(idxStr)));
                } catch (Throwable ignored) {
                    out.add(RewardedManager.RewardedStep.any(type));
                }
            }
        }
        return out;
    }

    /**
     * Fixed order: LEVELPLAY slots 0 to 3, then NATIVE and VIDEO alternating for slots 0, 1 and 2.
     */
    public static List<RewardedManager.RewardedStep> fallbackForSpecific(String ignoredType) {
        List<RewardedManager.RewardedStep> out = new ArrayList<>();
        out.add(RewardedManager.RewardedStep.of(RewardedType.LEVELPLAY, 0));
        out.add(RewardedManager.RewardedStep.of(RewardedType.LEVELPLAY, 1));
        out.add(RewardedManager.RewardedStep.of(RewardedType.LEVELPLAY, 2));
        out.add(RewardedManager.RewardedStep.of(RewardedType.LEVELPLAY, 3));

        out.add(RewardedManager.RewardedStep.of(RewardedType.NATIVE, 0));
        out.add(RewardedManager.RewardedStep.of(RewardedType.VIDEO, 0));

        out.add(RewardedManager.RewardedStep.of(RewardedType.NATIVE, 1));
        out.add(RewardedManager.RewardedStep.of(RewardedType.VIDEO, 1));

        out.add(RewardedManager.RewardedStep.of(RewardedType.NATIVE, 2));
        out.add(RewardedManager.RewardedStep.of(RewardedType.VIDEO, 2));
        return out;
    }

    /**
     * With cross-promo on, one CROSS_PROMO:* is appended at the end only when no cross step
     * exists, so an existing one keeps its position. With it off, every cross step is removed.
     */
    public static void enforceTailConstraints(List<RewardedManager.RewardedStep> steps, boolean crossEnabled) {
        if (steps == null) return;

        if (crossEnabled) {
            if (!containsType(steps, RewardedType.CROSS_PROMO)) {
                steps.add(RewardedManager.RewardedStep.any(RewardedType.CROSS_PROMO));
            }
        } else {
            removeType(steps, RewardedType.CROSS_PROMO);
        }
    }

    /**
     * Removes every NATIVE and VIDEO step from the list.
     */
    public static void removeAdmobSteps(List<RewardedManager.RewardedStep> steps) {
        if (steps == null) return;
        removeType(steps, RewardedType.NATIVE);
        removeType(steps, RewardedType.VIDEO);
    }

    private static boolean containsType(List<RewardedManager.RewardedStep> steps, RewardedType type) {
        if (steps == null || type == null) return false;
        for (RewardedManager.RewardedStep s : steps) {
            if (s != null && s.type == type) return true;
        }
        return false;
    }

    private static void removeType(List<RewardedManager.RewardedStep> steps, RewardedType type) {
        if (steps == null || type == null) return;
        // Walks backwards so removing an element does not shift the indices still to be visited.
        for (int i = steps.size() - 1; i >= 0; i--) {
            RewardedManager.RewardedStep s = steps.get(i);
            if (s != null && s.type == type) steps.remove(i);
        }
    }
}
