/*
 * Enumerates four banner kinds: LEVELPLAY, NATIVE, STANDARD and CROSS_PROMO.
 */
package ads.model;

public enum BannerType {

    LEVELPLAY,
    NATIVE,
    STANDARD,
    CROSS_PROMO
}
