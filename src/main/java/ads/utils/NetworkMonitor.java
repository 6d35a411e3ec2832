/*
 * Tracks internet availability for a listener through a default-network callback on
 * ConnectivityManager, added by register() and removed by unregister(). Two online checks exist:
 * the instance one requires a validated internet capability on the active network, while the
 * static one only requires a Wi-Fi, cellular or Ethernet transport. A shared registered flag makes
 * repeated register or unregister calls do nothing. unregister() clears the callback so the
 * monitor can be registered again.
 */
package ads.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkMonitor {

    private final Context appContext;
    /**
     * Package-private so NetworkChangeReceiver can call it; may be null.
     */
    final Listener listener;
    private boolean registered = false;

    // Устаревший BroadcastReceiver
    private BroadcastReceiver legacyReceiver;

    // Callback сети по умолчанию
    private ConnectivityManager.NetworkCallback networkCallback;

    private ConnectivityManager connectivityManager;

    public interface Listener {
        void onNetworkAvailable();
        void onNetworkLost();
    }

    public NetworkMonitor(Context context, Listener listener) {
        // The application context is kept so the monitor does not hold an Activity.
        this.appContext = context.getApplicationContext();
        this.listener = listener;
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Возвращает текущее состояние сети
     */
    public boolean isOnline() {
        if (connectivityManager == null) return false;
        // No active network, or no capabilities for it, counts as offline.
        Network active = connectivityManager.getActiveNetwork();
        if (active == null) return false;
        NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(active);
        return nc != null
                && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Возвращает текущее состояние сети
     */
    public static boolean isOnline(Context context) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;

            Network n = cm.getActiveNetwork();
            NetworkCapabilities cap = cm.getNetworkCapabilities(n);
            // Unlike the instance check, a connected network that has not been validated still
            // counts as online here; any exception counts as offline.
            return cap != null && (
                    cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            );
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Регистрирует мониторинг
     */
    public void register() {
        if (registered) return;

        // A fresh callback is built on each attempt; ConnectivityManager delivers its calls on its
        // own thread, so the listener must not assume the main thread.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                if (listener != null) listener.onNetworkAvailable();
            }

            @Override
            public void onLost(Network network) {
                if (listener != null) listener.onNetworkLost();
            }
        };
        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
            // The flag is set only after registration succeeds, so a failed attempt can be retried
            // by calling register() again.
            registered = true;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Отключает мониторинг
     */
    public void unregister() {
        if (!registered) return;

        try {
            if (networkCallback != null) {
                // Each removal is guarded on its own, so a failure in one still lets the other run
                // and the state below still resets.
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        } catch (Throwable ignored) {
        }

        try {
            if (legacyReceiver != null) {
                appContext.unregisterReceiver(legacyReceiver);
            }
        } catch (Throwable ignored) {
        }

        networkCallback = null;
        legacyReceiver = null;
        registered = false;
    }
}
