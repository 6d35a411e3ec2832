/*
 * Immutable rewarded entry holding a package, store URL, video resource and end-card resource, all
 * stored exactly as given, with no defaults or trimming.
 */
package ads.crosspromo.model;

public final class CrossPromoRewardedItem {

	public final String packageName;
	public final String playUrl;
	public final int    videoRes;
	public final int    endCardRes;

	public CrossPromoRewardedItem(String packageName, String playUrl, int videoRes, int endCardRes) {
		this.packageName = packageName;
		this.playUrl     = playUrl;
		this.videoRes    = videoRes;
		this.endCardRes  = endCardRes;
	}

}
