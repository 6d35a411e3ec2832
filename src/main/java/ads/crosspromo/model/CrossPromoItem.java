/*
 * Immutable interstitial entry; a null or blank URL becomes a market details link for the package,
 * and any other URL is trimmed.
 */
package ads.crosspromo.model;

public final class CrossPromoItem {

	public final String packageName;
	public final String playUrl;
	public final int    imageRes;

	public CrossPromoItem(String packageName, String url, int imageRes) {
		this.packageName = packageName;
		this.playUrl     = (url != null && !url.trim().isEmpty())
				? url.trim()
				: ("market://details?id=" + packageName);
		this.imageRes    = imageRes;
	}

}
