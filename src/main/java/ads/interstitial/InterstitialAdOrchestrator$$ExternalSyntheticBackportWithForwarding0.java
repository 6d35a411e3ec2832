/*
 * Declares an empty final class in this package, with no members.
 */
package ads.interstitial;

public final class InterstitialAdOrchestrator$$ExternalSyntheticBackportWithForwarding0 {
}
