package com.gardavan.gunsweaponsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ads.GoogleAdManager;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.List;

/** The jobs of ads part 2, called as the game's scripts call them once the program has started. */
@RunWith(RobolectricTestRunner.class)
public class AdsPart2Test {
    private ActivityController<UnityPlayerActivity> app;

    private UnityPlayerActivity start() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        app = AppStart.launch();
        GoogleAdManager.getInstance().createAds(app.get(), app.get()); // TEMP until issue 3 wires the start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return app.get();
    }

    @After
    public void finish() {
        GoogleAdManager.getInstance().onDestroy(); // TEMP until issue 3 forwards onDestroy
        app.pause().stop().destroy();
    }

    @Test
    public void nativeAdsListHoldsTheLoadedNativeAdOnceBannersAreSetUp() {
        start();
        GoogleAdManager.getInstance().showBanner("bottom");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<NativeAd> list = GoogleAdManager.getInstance().getNativeAdsList();
        assertEquals(1, list.size());
        assertTrue(list.get(0).getHeadline().contains("ADMOB_NATIVE_LIST_UNIT_ID_1"));
    }
}
