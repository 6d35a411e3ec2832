/*
 * Turns connectivity broadcasts into NetworkMonitor listener calls, firing onNetworkAvailable or
 * onNetworkLost only when the owner's isOnline() result differs from the last one seen.
 */
package ads.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class NetworkChangeReceiver extends BroadcastReceiver {

    final NetworkMonitor owner; // ссылка на главный класс
    private boolean lastOnline;
    NetworkChangeReceiver(NetworkMonitor owner) {
        this.owner = owner;
        // Seeding here means a first broadcast that matches the state at construction triggers no
        // callback.
        lastOnline = owner.isOnline(); // сразу проверим текущее
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean currentOnline = owner.isOnline();

        // событие только при изменении
        if (currentOnline != lastOnline) {
            lastOnline = currentOnline;
            if (currentOnline) {
                // The listener may be null; the new state is still recorded above.
                if (owner.listener != null) owner.listener.onNetworkAvailable();
            } else {
                if (owner.listener != null) owner.listener.onNetworkLost();
            }
        }
    }
}
