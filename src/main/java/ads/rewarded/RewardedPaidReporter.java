/*
 * Callback through which rewarded sources report paid revenue with its currency, source tag and ad
 * unit.
 */
package ads.rewarded;

interface RewardedPaidReporter {
    void onPaid(String sourceTag,
                String currencyCode,
                double revenueValue,
                String adUnitId);
}
