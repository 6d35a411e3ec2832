/*
 * Builds and edits banner patterns, which are ordered lists of BannerManager.BannerStep. parse
 * turns text into steps, skipping or softening malformed tokens, and fallbackForSpecific returns a
 * fixed order. enforceTailConstraints and removeAdmobSteps edit a list in place, so the lists
 * passed to them must support add and remove.
 */
package ads.banner;

import ads.model.BannerType;

import java.util.ArrayList;
import java.util.List;

/**
 * Tiện ích liên quan đến pattern cho BannerManager.
 */
public final class BannerPattern {
    private BannerPattern() {}

    /** Parse chuỗi pattern thành danh sách BannerStep (robust với lỗi cú pháp). */
    public static List<BannerManager.BannerStep> parse(String pattern) {
        // Tokens may be separated by comma, semicolon, pipe or newline, which are all turned into
        // commas first. For example, "LEVELPLAY:0; NATIVE|STANDARD:x" yields LEVELPLAY:0,
        // NATIVE:*, STANDARD:*.
        List<BannerManager.BannerStep> out = new ArrayList<>();
        if (pattern == null) return out;
        final String norm = pattern.replace("\n", ",").replace(";", ",").replace("|", ",");
        for (String t : norm.split(",")) {
            final String s = t == null ? "" : t.trim();
            if (s.isEmpty()) continue;
            // Only the first two colon parts count. "NATIVE:" splits into one part because
            // trailing empty strings are dropped, so it means any slot.
            String[] kv = s.split(":");
            String key = kv[0].trim();
            String idx = kv.length > 1 ? kv[1].trim() : "*";
            BannerType type;
            // valueOf needs an exact, case-sensitive constant name; any other name drops the
            // token.
            try { type = BannerType.valueOf(key); } catch (Throwable ignore) { continue; }
            if ("*".equals(idx) || idx.isEmpty()) {
                out.add(new BannerManager.BannerStep(type, null));
            } else {
                // A non-numeric index degrades to any slot instead of dropping the step.
                try { out.add(new BannerManager.BannerStep(type, Integer.parseInt(idx))); }
                catch (Throwable ignore) { out.add(new BannerManager.BannerStep(type, null)); }
            }
        }
        return out;
    }

    /**
     * Fallback: LP:0..3, Native:0, Standard:0, Native:1, Standard:1, Native:2, Standard:2.
     * (Không tự thêm cross ở đây.)
     */
    public static List<BannerManager.BannerStep> fallbackForSpecific(String specific) {
        // specific không được dùng để đổi thứ tự
        List<BannerManager.BannerStep> list = new ArrayList<>();
        // The argument is ignored: every call returns a new list of the same ten steps, with no
        // CROSS_PROMO.
        list.add(new BannerManager.BannerStep(BannerType.LEVELPLAY, 0));
        list.add(new BannerManager.BannerStep(BannerType.LEVELPLAY, 1));
        list.add(new BannerManager.BannerStep(BannerType.LEVELPLAY, 2));
        list.add(new BannerManager.BannerStep(BannerType.LEVELPLAY, 3));
        list.add(new BannerManager.BannerStep(BannerType.NATIVE, 0));
        list.add(new BannerManager.BannerStep(BannerType.STANDARD, 0));
        list.add(new BannerManager.BannerStep(BannerType.NATIVE, 1));
        list.add(new BannerManager.BannerStep(BannerType.STANDARD, 1));
        list.add(new BannerManager.BannerStep(BannerType.NATIVE, 2));
        list.add(new BannerManager.BannerStep(BannerType.STANDARD, 2));
        return list;
    }

    /** Nếu enabled=true và chưa có CROSS_PROMO thì thêm vào cuối; nếu disabled thì xoá hết. */
    public static void enforceTailConstraints(List<BannerManager.BannerStep> list, boolean enableCrossPromo) {
        if (list == null) return;
        // An existing CROSS_PROMO step keeps its position; one any-slot step is appended only when
        // none is present.
        if (enableCrossPromo) {
            if (!containsType(list, BannerType.CROSS_PROMO)) list.add(new BannerManager.BannerStep(BannerType.CROSS_PROMO, null));
        } else {
            removeType(list, BannerType.CROSS_PROMO);
        }
    }

    /** Xoá các bước NATIVE/STANDARD khỏi pattern. */
    public static void removeAdmobSteps(List<BannerManager.BannerStep> list) {
        if (list == null) return;
        removeType(list, BannerType.NATIVE);
        removeType(list, BannerType.STANDARD);
    }

    // ================= Helpers =================
    private static boolean containsType(List<BannerManager.BannerStep> list, BannerType t) {
        if (list == null || t == null) return false;
        for (BannerManager.BannerStep s : list) if (s != null && s.type == t) return true;
        return false;
    }
    private static void removeType(List<BannerManager.BannerStep> list, BannerType t) {
        if (list == null || t == null) return;
        // Walks backwards so that removing by index does not shift elements still to be checked.
        for (int i = list.size() - 1; i >= 0; i--) {
            BannerManager.BannerStep s = list.get(i);
            if (s != null && s.type == t) list.remove(i);
        }
    }
}
