/*
 * Receives a paid ad event: network, currency, value and ad unit id.
 */
package ads.rewarded;

interface RewardedAdPaidReporter {
    void onPaid(String network, String currencyCode, double valueUsd, String unitId);
}
