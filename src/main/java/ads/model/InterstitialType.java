/*
 * Enumerates four interstitial kinds: LEVELPLAY, NATIVE, STANDARD and CROSS_PROMO.
 */
package ads.model;

public enum InterstitialType {

    LEVELPLAY,
    NATIVE,
    STANDARD,
    CROSS_PROMO,
}
