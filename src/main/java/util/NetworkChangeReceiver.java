/*
 * Turns connectivity broadcasts into Listener calls on a NetworkMonitor, calling only when
 * isOnline() differs from the last state seen.
 */
package util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class NetworkChangeReceiver extends BroadcastReceiver 
{
    private boolean lastOnline;
    final NetworkMonitor networkMonitor;

    NetworkChangeReceiver(NetworkMonitor networkMonitor) {
        this.networkMonitor = networkMonitor;
        // Seeded from the current state, so a first broadcast with no change triggers no call.
        lastOnline = networkMonitor.isOnline();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Each broadcast rechecks the monitor instead of reading the intent.
        boolean online = networkMonitor.isOnline();
        if (online != lastOnline)
        {
            lastOnline = online;
            if (online)
            {
                if (networkMonitor.listener != null)
                    networkMonitor.listener.onNetworkAvailable();
            }
            else
            {
                if (networkMonitor.listener != null)
                    networkMonitor.listener.onNetworkLost();
            }
        }
    }
}
