/*
 * Reads an XML resource of set elements that hold item elements, and routes each item by its
 * enclosing set's type (interstitial, banner or rewarded, matched case-insensitively). Image and
 * video names in attributes are resolved to drawable or raw ids in the caller's package, and items
 * whose resources do not resolve are dropped. Any exception, including a missing required
 * attribute, ends the parse silently while keeping the items already added. Small helpers also
 * check whether a package is installed, open a store page and look up a view id by name.
 */
package ads.crosspromo;

import ads.crosspromo.model.CrossPromoItem;
import ads.crosspromo.model.CrossPromoRewardedItem;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Internal XML parser for cross-promo configuration.
 */
final class CrossPromoConfigLoader {

    /**
     * Parse a cross-promo config XML (rewarded set skipped).
     *
     * @param xmlResId        XML resource id
     * @param interstitialOut target list for interstitial items
     * @param bannerOut       target list for banner items
     */
    static void parseXml(
            Context ctx,
            int xmlResId,
            List<CrossPromoItem> interstitialOut,
            List<CrossPromoItem> bannerOut
    ) {
        // Passing null as the rewarded list makes rewarded items skip attribute reading entirely.
        parseXmlWithRewarded(ctx, xmlResId, interstitialOut, bannerOut, null);
    }

    /**
     * Parse a cross-promo config XML including the optional rewarded set.
     *
     * @param xmlResId        XML resource id
     * @param interstitialOut target list for interstitial items
     * @param bannerOut       target list for banner items
     * @param outRewarded     target list for rewarded items (may be null to skip)
     */
    static void parseXmlWithRewarded(
            Context ctx,
            int xmlResId,
            List<?> interstitialOut,
            List<?> bannerOut,
            List<CrossPromoRewardedItem> outRewarded
    ) {
        // Clear old data
        if (interstitialOut != null) try { interstitialOut.clear(); } catch (Throwable ignored) {}
        if (bannerOut != null) try { bannerOut.clear(); } catch (Throwable ignored) {}
        // The lists are cleared first, so after a failure they hold only items read before the
        // error.
        if (outRewarded != null) outRewarded.clear();

        // A resource id of 0 leaves all output lists empty.
        if (xmlResId == 0) return;

        XmlResourceParser xmlPar = null;
        try {
            xmlPar = ctx.getResources().getXml(xmlResId);
            int eventType = xmlPar.getEventType();
            // Null outside any set; an item outside a set or in an unknown set still has its
            // required attributes read, so a missing one stops the parse, but the item itself is
            // discarded.
            String currentSet = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = xmlPar.getName();

                    if ("set".equals(tag)) {
                        String t = xmlPar.getAttributeValue(null, "type");
                        currentSet = (t == null) ? null : t.trim();

                    } else if ("item".equals(tag)) {
                        if ("rewarded".equalsIgnoreCase(currentSet)) {
                            // ── Rewarded item ──
                            if (outRewarded != null) {
                                String pkg = reqAttr(xmlPar, "package");
                                String playUrl = optAttr(xmlPar, "playUrl");

                                String videoResName = reqAttr(xmlPar, "videoResName");
                                String endCardResName = reqAttr(xmlPar, "endCardResName");

                                int videoRes = resolveRawId(ctx, videoResName);
                                int endCardRes = resolveDrawableId(ctx, endCardResName);

                                // A rewarded item is kept only when both its video and its end
                                // card resolve.
                                if (videoRes != 0 && endCardRes != 0) {
                                    outRewarded.add(new CrossPromoRewardedItem(pkg, playUrl, videoRes, endCardRes));
                                }
                            }
                        } else {
                            // ── Interstitial / Banner item ──
                            String pkg = reqAttr(xmlPar, "package");
                            String imgName = reqAttr(xmlPar, "imageResName");
                            String playUrl = optAttr(xmlPar, "playUrl");

                            int resId = resolveDrawableId(ctx, imgName);
                            // getIdentifier returns 0 for an unknown name, so such items are
                            // skipped rather than added with an invalid id.
                            if (resId != 0) {
                                CrossPromoItem item = new CrossPromoItem(pkg, playUrl, resId);

                                if ("interstitial".equalsIgnoreCase(currentSet)) {
                                    // The instanceof check also skips a null output list.
                                    if (interstitialOut instanceof List) ((List<CrossPromoItem>) interstitialOut).add(item);
                                } else if ("banner".equalsIgnoreCase(currentSet)) {
                                    if (bannerOut instanceof List) ((List<CrossPromoItem>) bannerOut).add(item);
                                }
                            }
                        }
                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    String tag = xmlPar.getName();
                    if ("set".equals(tag)) {
                        // Closing a set resets the type, so items that follow it are no longer
                        // routed to that set.
                        currentSet = null;
                    }
                }

                eventType = xmlPar.next();
            }

        } catch (Throwable ignored) {
        } finally {
            // The parser is closed on every path, including after a swallowed exception.
            if (xmlPar != null) xmlPar.close();
        }
    }

    // ---------------- helpers ----------------

    private static String reqAttr(XmlPullParser xmlPar, String name) throws Exception {
        // The lookup uses no namespace, so only plain attribute names match.
        String v = xmlPar.getAttributeValue(null, name);
        // The exception propagates to parseXmlWithRewarded's catch and stops the whole parse, not
        // just this item.
        if (v == null) throw new Exception("Missing required attr: " + name);
        // Trimmed, but an empty value passes, since only a missing attribute throws.
        return v.trim();
    }

    /** Returns null if the attribute is absent or blank. */
    private static String optAttr(XmlPullParser xmlPar, String name) {
        String v = xmlPar.getAttributeValue(null, name);
        return (v == null || v.trim().isEmpty()) ? null : v.trim();
    }

    /**
     * Looks the name up in the context's own package; a null name or a lookup error yields 0.
     */
    private static int resolveDrawableId(Context ctx, String resName) {
        try {
            return ctx.getResources().getIdentifier(resName, "drawable", ctx.getPackageName());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static int resolveRawId(Context ctx, String resName) {
        try {
            return ctx.getResources().getIdentifier(resName, "raw", ctx.getPackageName());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    static boolean isInstalled(Context ctx, String pkg) {
        try {
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(pkg, 0);
            // Counts only installed and enabled packages; a missing package throws, which yields
            // false.
            return ai != null && ai.enabled;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Opens playUrl if present, otherwise falls back to play.google.com/store/apps/details?id=<pkg> */
    static void openPlay(Activity a, String playUrl, String pkg) {
        try {
            // An empty string is treated the same as a missing URL.
            if (playUrl != null && !playUrl.isEmpty()) {
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playUrl)));
                return;
            }

            // Generic fallback
            String fallback = "https://play.google.com/store/apps/details?id=" + pkg;
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)));
        } catch (ActivityNotFoundException e) {
            try {
                String fallback = "https://play.google.com/store/apps/details?id=" + pkg;
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)));
            } catch (Throwable ignored2) {}
        } catch (Throwable ignored) {}
    }

    static int idByName(Activity a, String idName) {
        // Returns 0 when no id with that name exists in the Activity's package.
        return a.getResources().getIdentifier(idName, "id", a.getPackageName());
    }
}
