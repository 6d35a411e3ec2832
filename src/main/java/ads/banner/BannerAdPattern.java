/*
 * Builds and edits ordered lists of banner steps, each a BannerType with an optional index. parse
 * turns a configuration string into steps and fallbackForSpecific returns a fixed list.
 * enforceTailConstraints and removeAdmobSteps then change such a list in place, so any list passed
 * to them must be mutable; both builders here return a new ArrayList.
 */
package ads.banner;

import ads.model.BannerType;

import java.util.ArrayList;
import java.util.List;

public final class BannerAdPattern {
    private BannerAdPattern() {}

    /**
     * Example: "LEVELPLAY:0; NATIVE:x | bogus, STANDARD" becomes LEVELPLAY 0, NATIVE null,
     * STANDARD null. "bogus" is dropped because valueOf needs an exact, case-sensitive constant
     * name. Null input gives an empty list.
     */
    public static List<BannerAdManager.BannerStep> parse(String pattern) {
        List<BannerAdManager.BannerStep> out = new ArrayList<>();
        if (pattern == null) return out;
        // Newlines, semicolons and pipes all act as separators, so they are mapped to commas
        // before the single split.
        String normalizedPattern = pattern.replace("\n", ",").replace(";", ",").replace("|", ",");
        for (String token : normalizedPattern.split(",")) {
            String clean = token == null ? "" : token.trim();
            if (clean.isEmpty()) continue;
            String[] parts = clean.split(":");
            String typePart = parts[0].trim();
            // Only the text between the first and second colon counts as the index, and a missing
            // index is treated like "*".
            String indexPart = parts.length > 1 ? parts[1].trim() : "*";
            BannerType type;
            try {
                type = BannerType.valueOf(typePart);
            } catch (Throwable ignored) {
                continue;
            }
            if ("*".equals(indexPart) || indexPart.isEmpty()) {
                out.add(new BannerAdManager.BannerStep(type, null));
                continue;
            }
            try {
                Integer idx = Integer.parseInt(indexPart);
                out.add(new BannerAdManager.BannerStep(type, idx));
            } catch (Throwable ignored) {
                out.add(new BannerAdManager.BannerStep(type, null));
            }
        }
        return out;
    }

    /**
     * Returns ten steps in a fixed order: LEVELPLAY 0 to 3, then NATIVE and STANDARD alternating
     * for indexes 0, 1 and 2.
     */
    public static List<BannerAdManager.BannerStep> fallbackForSpecific(String levelClass) {
        List<BannerAdManager.BannerStep> out = new ArrayList<>();
        Integer i0 = 0;
        Integer i1 = 1;
        Integer i2 = 2;
        out.add(new BannerAdManager.BannerStep(BannerType.LEVELPLAY, i0));
        out.add(new BannerAdManager.BannerStep(BannerType.LEVELPLAY, i1));
        out.add(new BannerAdManager.BannerStep(BannerType.LEVELPLAY, i2));
        out.add(new BannerAdManager.BannerStep(BannerType.LEVELPLAY, 3));
        out.add(new BannerAdManager.BannerStep(BannerType.NATIVE, i0));
        out.add(new BannerAdManager.BannerStep(BannerType.STANDARD, i0));
        out.add(new BannerAdManager.BannerStep(BannerType.NATIVE, i1));
        out.add(new BannerAdManager.BannerStep(BannerType.STANDARD, i1));
        out.add(new BannerAdManager.BannerStep(BannerType.NATIVE, i2));
        out.add(new BannerAdManager.BannerStep(BannerType.STANDARD, i2));
        return out;
    }

    /**
     * When applovinEnabled is true, one CROSS_PROMO step with a null index is appended at the end
     * unless a CROSS_PROMO step already exists anywhere in the list. Otherwise every CROSS_PROMO
     * step is removed.
     */
    public static void enforceTailConstraints(List<BannerAdManager.BannerStep> steps, boolean applovinEnabled) {
        if (steps == null) return;
        if (applovinEnabled) {
            if (!containsType(steps, BannerType.CROSS_PROMO)) {
                steps.add(new BannerAdManager.BannerStep(BannerType.CROSS_PROMO, null));
            }
        } else {
            removeType(steps, BannerType.CROSS_PROMO);
        }
    }

    public static void removeAdmobSteps(List<BannerAdManager.BannerStep> steps) {
        if (steps == null) return;
        removeType(steps, BannerType.NATIVE);
        removeType(steps, BannerType.STANDARD);
    }

    private static boolean containsType(List<BannerAdManager.BannerStep> steps, BannerType type) {
        if (steps == null || type == null) return false;
        for (BannerAdManager.BannerStep step : steps) {
            if (step != null && step.type == type) return true;
        }
        return false;
    }

    private static void removeType(List<BannerAdManager.BannerStep> steps, BannerType type) {
        if (steps == null || type == null) return;
        // Walking backwards keeps the indexes valid after remove(i). Going forwards over two
        // adjacent matches, the second would shift into slot i and be skipped.
        for (int i = steps.size() - 1; i >= 0; i--) {
            BannerAdManager.BannerStep step = steps.get(i);
            if (step != null && step.type == type) {
                steps.remove(i);
            }
        }
    }
}
