/*
 * Empty final class in this package that declares no fields, methods or behaviour.
 */
package ads.interstitial;

public final class InterstitialOrchestrator$$ExternalSyntheticBackportWithForwarding0 {
}
