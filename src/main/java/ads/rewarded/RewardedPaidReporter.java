package ads.rewarded;

interface RewardedPaidReporter {
    /**
     * Receives paid-impression data. NativeRewardedProvider passes it to its native loader.
     */
    void onPaid(String networkAlias,
                String creativeId,
                double valueUsd6,
                String currencyCode);
}
