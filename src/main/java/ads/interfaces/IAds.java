/*
 * Callbacks a host implements to hear of rewarded video, audio ad show and close, banner close
 * clicks, native interstitial and cross-promo open/close.
 */
package ads.interfaces;

public interface IAds {
    void onVideoRewarded();
    void onAudioAdClosed();
    void onAudioAdShowed();
    void onCloseBannerClicked();
    default void onNoFullscreenToShow() {}
    // Native interstitial lifecycle hooks
    void onNativeInterstitialOpen();
    void onNativeInterstitialClose();
    // Cross-promo lifecycle hooks
    void onCrossPromoOpen();
    void onCrossPromoClose();
}
