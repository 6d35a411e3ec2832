/*
 * Reports connectivity changes to an optional Listener and offers two instant online checks.
 * register installs a default-network callback whose onAvailable and onLost go straight to the
 * listener. unregister removes it and resets the state so register can run again. The instance
 * check needs a validated internet network, while the static one accepts any Wi-Fi, cellular or
 * Ethernet network.
 */
package util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class NetworkMonitor
{
    public interface Listener
    {
        void onNetworkAvailable();
        void onNetworkLost();
    }

    private final Context appContext;
    final Listener listener;
    private boolean registered = false;
    private ConnectivityManager connectivityManager;

    // Колбэк для registerDefaultNetworkCallback
    private ConnectivityManager.NetworkCallback networkCallback;

    // Устаревший способ: BroadcastReceiver
    private BroadcastReceiver legacyReceiver;


    public NetworkMonitor(@NonNull Context context, @Nullable Listener listener)
    {
        // Keeps the application context rather than the caller's, so the monitor does not hold on
        // to an activity.
        this.appContext = context.getApplicationContext();

        this.listener = listener;

        this.connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // Мгновенная проверка
    public boolean isOnline()
    {
        // Both capabilities are required, so a connected network that has not passed validation,
        // such as one behind a sign-in page, counts as offline.
        if (connectivityManager == null)
            return false;

        Network network = connectivityManager.getActiveNetwork();
        if (network == null)
            return false;

        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
        return caps != null
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Checks only the transport of the active network, not internet access or validation. Missing
     * capabilities or any exception yield false.
     */
    public static boolean isOnline(Context context)
    {
        try
        {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm == null)
                return false;

            Network network = cm.getActiveNetwork();
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);

            if (caps != null)
            {
                return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            }
        }
        catch (Throwable ignored)
        {
        }

        return false;
    }

    // Запустить мониторинг
    public void register()
    {
        // A second call while registered does nothing.
        if (registered) return;

        {
            networkCallback = new ConnectivityManager.NetworkCallback()
            {
                @Override
                public void onAvailable(@androidx.annotation.NonNull Network network)
                {
                    // Each event is forwarded directly, with no comparison against an earlier
                    // state.
                    if (listener != null) listener.onNetworkAvailable();
                }

                @Override
                public void onLost(@androidx.annotation.NonNull Network network)
                {
                    if (listener != null) listener.onNetworkLost();
                }
            };
            try
            {
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
                // Set only after registration succeeds, so a failed attempt leaves the monitor
                // unregistered and a later register call tries again.
                registered = true;
            }
            catch (Throwable ignored)
            {
            }
        }
    }

    // Остановить мониторинг (идемпотентно)
    public void unregister()
    {
        // Does nothing unless register succeeded, and errors while removing are ignored.
        if (!registered) return;

        {
            try
            {
                if (networkCallback != null) connectivityManager.unregisterNetworkCallback(networkCallback);
            }
            catch (Throwable ignored)
            {
            }
        }
        {
            try
            {
                if (legacyReceiver != null) appContext.unregisterReceiver(legacyReceiver);
            }
            catch (Throwable ignored)
            {
            }
        }

        // Clearing the fields and the flag lets register create a fresh callback next time.
        networkCallback = null;
        legacyReceiver = null;
        registered = false;
    }
}
