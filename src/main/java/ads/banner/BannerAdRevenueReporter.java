/*
 * Receives one banner revenue event, with its value given in USD.
 */
package ads.banner;

public interface BannerAdRevenueReporter {
    void report(String source, String adUnit, double valueUsd);
}
