package com.gardavan.gunsweaponsimulator;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import ads.GoogleAdManager;
import ads.interfaces.IAds;
import ads.remoteconfig.RemoteBannerConfig;
import ads.remoteconfig.RemoteInterstitialConfig;
import ads.remoteconfig.RemoteRewardedConfig;
import selling.ISelling;

/**
 * Hosts the Unity player inside the ad overlay layout and sets the program's parts going. Every
 * event of the Java side reaches the game as a UnitySendMessage to {@link #GAME_OBJECT}.
 */
public class UnityPlayerActivity extends Activity implements IAds, ISelling {

    /** The game object in the Unity scene that receives the Java side's messages. */
    public static final String GAME_OBJECT = "NativeBridge";

    // Notification ids, read by notification.NotifReceiver.
    public static int _notifID = 1;
    public static int _notifID_rew = 2;

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        mUnityPlayer = new UnityPlayer(this);
        RelativeLayout forUnity = findViewById(R.id.for_unity);
        forUnity.addView(mUnityPlayer, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        GoogleAdManager ads = GoogleAdManager.getInstance();
        RemoteBannerConfig.init(getApplicationContext(), null, ads::onRemoteBannerConfigUpdated);
        RemoteInterstitialConfig.init(getApplicationContext(), null, ads::onRemoteInterstitialConfigUpdated);
        RemoteRewardedConfig.init(getApplicationContext(), null, ads::onRemoteRewardedConfigUpdated);
        ads.createAds(this, this);
    }

    @Override
    public void onBackPressed() {
        // An open native exit ad takes the back press first.
        if (!GoogleAdManager.getInstance().onBackPressed()) super.onBackPressed();
    }

    @Override protected void onStart() { super.onStart(); GoogleAdManager.getInstance().onStart(this); }
    @Override protected void onResume() { super.onResume(); GoogleAdManager.getInstance().onResume(this); }
    @Override protected void onPause() { GoogleAdManager.getInstance().onPause(this); super.onPause(); }
    @Override protected void onStop() { GoogleAdManager.getInstance().onStop(); super.onStop(); }
    @Override protected void onDestroy() { GoogleAdManager.getInstance().onDestroy(); super.onDestroy(); }

    private static void sendToGame(String method, String argument) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, argument);
    }

    // IAds
    @Override public void onVideoRewarded() { sendToGame("onVideoRewarded", ""); }
    @Override public void onAudioAdClosed() { sendToGame("onAudioAdClosed", ""); }
    @Override public void onAudioAdShowed() { sendToGame("onAudioAdShowed", ""); }
    @Override public void onCloseBannerClicked() { sendToGame("onCloseBannerClicked", ""); }
    @Override public void onNoFullscreenToShow() { sendToGame("onNoFullscreenToShow", ""); }
    @Override public void onNativeInterstitialOpen() { sendToGame("onNativeInterstitialOpen", ""); }
    @Override public void onNativeInterstitialClose() { sendToGame("onNativeInterstitialClose", ""); }
    @Override public void onCrossPromoOpen() { sendToGame("onCrossPromoOpen", ""); }
    @Override public void onCrossPromoClose() { sendToGame("onCrossPromoClose", ""); }

    // ISelling
    @Override public void itemBuyed(String id) { sendToGame("itemBuyed", id); }
    @Override public void noAdsBuyed(boolean buy) { sendToGame("noAdsBuyed", String.valueOf(buy)); }
    @Override public void setPrices(String price) { sendToGame("setPrices", price); }
}
