/*
 * Checks that NetworkMonitor follows connectivity as ConnectivityManager reports it, through both
 * a registered instance and the static isOnline. The test gives the active network validated Wi-Fi
 * capabilities and registers a monitor whose listener records each callback. It then switches the
 * default network off and on, idling the main looper after each switch so callbacks are delivered.
 * After unregister, further changes must add nothing to the record.
 */
package com.gardavan.gunsweaponsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import util.NetworkMonitor;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    @Test
    public void theMonitorFollowsTheNetworkThatConnectivityManagerReports() {
        Activity activity = AppStart.launch().get();
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager network = shadowOf(cm);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Gives the active network Wi-Fi with internet and validated capabilities, so the monitor
        // is online when it registers.
        network.setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // Saved so it can be restored later, because going offline sets the active network info to
        // null.
        NetworkInfo wifiInfo = cm.getActiveNetworkInfo();
        // Without this the shadow delivers no network callbacks to registered listeners.
        network.setNetworkCallbacksEnabled(true);

        List<String> heard = new ArrayList<>();
        NetworkMonitor monitor = new NetworkMonitor(activity, new NetworkMonitor.Listener() {
            @Override public void onNetworkAvailable() { heard.add("available"); }
            @Override public void onNetworkLost() { heard.add("lost"); }
        });
        monitor.register();
        assertTrue(monitor.isOnline());
        assertTrue(NetworkMonitor.isOnline(activity));

        // Both the default-network flag and the active info are cleared, so the instance and the
        // static check see offline whichever one each reads.
        network.setDefaultNetworkActive(false);
        network.setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(monitor.isOnline());
        assertFalse(NetworkMonitor.isOnline(activity));

        network.setActiveNetworkInfo(wifiInfo);
        network.setDefaultNetworkActive(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(monitor.isOnline());
        // Exactly lost then available: registering while already online recorded no callback.
        assertEquals(List.of("lost", "available"), heard);

        monitor.unregister();
        network.setDefaultNetworkActive(false);
        shadowOf(Looper.getMainLooper()).idle();
        // The record is unchanged, so the unregistered listener no longer hears losses.
        assertEquals(List.of("lost", "available"), heard);
    }
}
