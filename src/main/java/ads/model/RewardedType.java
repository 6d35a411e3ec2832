/*
 * Enumerates four rewarded kinds: LEVELPLAY, VIDEO, NATIVE and CROSS_PROMO.
 */
package ads.model;

public enum RewardedType {

        LEVELPLAY,
        VIDEO,
        NATIVE,
        CROSS_PROMO,
}
