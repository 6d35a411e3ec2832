package ads;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.gardavan.gunsweaponsimulator.AppStart;
import com.gardavan.gunsweaponsimulator.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;

/** Starts the program with the device online or offline, and reads what reached the game. */
final class AdsRun {
    private AdsRun() {}

    /**
     * The ad manager is a process-wide singleton: the activity of an earlier test is gone, as if
     * destroyed, so this start builds the managers afresh.
     */
    static ActivityController<UnityPlayerActivity> launch(boolean online) {
        GoogleAdManager.getInstance().onDestroy();
        setOnline(online);
        ActivityController<UnityPlayerActivity> c = AppStart.launch();
        idle(5);
        return c;
    }

    /** Sets the default network's state and tells the registered network callbacks. */
    static void setOnline(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        Network network = cm.getActiveNetwork();
        shadowOf(cm).setNetworkCapabilities(network, caps);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            if (online) cb.onCapabilitiesChanged(network, caps);
            else cb.onLost(network);
        }
    }

    static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** How many times the game has heard this IAds event. */
    static int heard(String method) {
        int n = 0;
        for (String m : UnityPlayer.sentMessages()) if (m.startsWith(UnityPlayerActivity.GAME_OBJECT + "." + method + "(")) n++;
        return n;
    }
}
