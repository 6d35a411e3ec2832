/*
 * Creates the Unity player and puts it in the layout's for_unity container. It then starts the
 * remote ad configs, the ad manager, selling, VelbeNex, session tracking, the home-key receiver
 * and notifications, in that order. Lifecycle callbacks go on to the Unity player and the
 * GoogleAdManager singleton. As the IAds, ISelling and IVelbeNex listener, the activity turns each
 * callback into a message for the game, using the callback's own name as the method name.
 */
package com.gardavan.gunsweaponsimulator;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lordavio.notificationframework.NotificationManager;
import com.unity3d.player.UnityPlayer;

import ads.GoogleAdManager;
import ads.interfaces.IAds;
import ads.utils.HomeKeyReceiver;
import ads.utils.SessionTracker;
import ads.remoteconfig.RemoteBannerConfig;
import ads.remoteconfig.RemoteInterstitialConfig;
import ads.remoteconfig.RemoteRewardedConfig;
import selling.ISelling;
import selling.SellingManager;
import velbenex.IVelbeNex;
import velbenex.VelbeNexManager;

/**
 * Hosts the Unity player inside the ad overlay layout and sets the program's parts going. Every
 * event of the Java side reaches the game as a UnitySendMessage to {@link #GAME_OBJECT}.
 */
public class UnityPlayerActivity extends Activity implements IAds, ISelling, IVelbeNex {

    /** The game object in the Unity scene that receives the Java side's messages. */
    public static final String GAME_OBJECT = "NativeBridge";

    // Notification ids, read by notification.NotifReceiver.
    public static int _notifID = 1;
    public static int _notifID_rew = 2;

    /**
     * Created in onCreate and destroyed in onDestroy; the other lifecycle methods use it and so
     * rely on onCreate having run.
     */
    protected UnityPlayer mUnityPlayer;
    /**
     * A single instance is kept so that the unregisterReceiver call in onDestroy matches the
     * registerReceiver call in onCreate for ACTION_CLOSE_SYSTEM_DIALOGS, which the system sends
     * when the home key is pressed.
     */
    private final HomeKeyReceiver homeKeyReceiver = new HomeKeyReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        mUnityPlayer = new UnityPlayer(this);
        RelativeLayout forUnity = findViewById(R.id.for_unity);
        forUnity.addView(mUnityPlayer, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        GoogleAdManager ads = GoogleAdManager.getInstance();
        // The three remote configs are set up before createAds, and each is handed a method of the
        // ad manager as its update callback.
        RemoteBannerConfig.init(getApplicationContext(), null, ads::onRemoteBannerConfigUpdated);
        RemoteInterstitialConfig.init(getApplicationContext(), null, ads::onRemoteInterstitialConfigUpdated);
        RemoteRewardedConfig.init(getApplicationContext(), null, ads::onRemoteRewardedConfigUpdated);
        // The activity goes in both as context and as listener; since it implements IAds, ISelling
        // and IVelbeNex, the managers report back through the bridge methods below.
        ads.createAds(this, this);
        SellingManager.getInstance().initSelling(this, this);
        VelbeNexManager.getInstance().initVelbeNex(this, this);
        SessionTracker.onAppStart(this);
        registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // Only the launching intent is passed here; intents that arrive while the activity exists
        // come through onNewIntent instead.
        NotificationManager.getInstance().createManager(this, getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent rather than the one the
        // activity was launched with.
        setIntent(intent);
        NotificationManager.getInstance().startFromAlarm(intent);
    }

    @Override
    protected void onDestroy() {
        // Teardown runs roughly in reverse of onCreate: the receiver is unregistered, ads are torn
        // down, and the Unity player is destroyed before super.onDestroy.
        unregisterReceiver(homeKeyReceiver);
        GoogleAdManager.getInstance().onDestroy();
        mUnityPlayer.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // An open native exit ad takes the back press first.
        if (!GoogleAdManager.getInstance().onBackPressed()) super.onBackPressed();
    }

    @Override protected void onStart() { super.onStart(); GoogleAdManager.getInstance().onStart(this); }
    @Override protected void onResume() { super.onResume(); mUnityPlayer.resume(); GoogleAdManager.getInstance().onResume(this); }
    /**
     * Ads and the Unity player are paused before super.onPause, the reverse of onResume, where
     * super runs first.
     */
    @Override protected void onPause() { GoogleAdManager.getInstance().onPause(this); mUnityPlayer.pause(); super.onPause(); }
    @Override protected void onStop() { GoogleAdManager.getInstance().onStop(); super.onStop(); }

    /**
     * UnitySendMessage carries a single string. So callbacks without data send "", noAdsBuyed
     * sends "true" or "false", and setLogin(true, "player") sends "true|player".
     */
    private static void sendToGame(String method, String argument) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, argument);
    }

    // IAds
    @Override public void onVideoRewarded() { sendToGame("onVideoRewarded", ""); }
    @Override public void onAudioAdClosed() { sendToGame("onAudioAdClosed", ""); }
    @Override public void onAudioAdShowed() { sendToGame("onAudioAdShowed", ""); }
    @Override public void onCloseBannerClicked() { sendToGame("onCloseBannerClicked", ""); }
    @Override public void onNativeInterstitialOpen() { sendToGame("onNativeInterstitialOpen", ""); }
    @Override public void onNativeInterstitialClose() { sendToGame("onNativeInterstitialClose", ""); }
    @Override public void onCrossPromoOpen() { sendToGame("onCrossPromoOpen", ""); }
    @Override public void onCrossPromoClose() { sendToGame("onCrossPromoClose", ""); }

    // ISelling
    @Override public void itemBuyed(String id) { sendToGame("itemBuyed", id); }
    @Override public void noAdsBuyed(boolean buy) { sendToGame("noAdsBuyed", String.valueOf(buy)); }
    @Override public void setPrices(String price) { sendToGame("setPrices", price); }

    // IVelbeNex (two arguments are sent as "first|second")
    @Override public void setLogin(boolean isLogin, String name) { sendToGame("setLogin", isLogin + "|" + name); }
    @Override public void setImage(String imageUri) { sendToGame("setImage", imageUri); }
}
