/*
 * When a network becomes available, wakes the collector thread through service.wakeUp if its queue
 * holds events and the device reports a connection. Losing a network is only logged.
 */
package com.navercorp.ntracker.ntrackersdk.core;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

public final class NetworkStateListener extends ConnectivityManager.NetworkCallback {
    public final PrimaryCollector service;

    public NetworkStateListener(PrimaryCollector service) {
        this.service = service;
    }

    @Override
    public final void onAvailable(Network network) {
        super.onAvailable(network);
        if (DebugLog.enabled) {
            Log.d("NTracker.h", "network onAvailable");
        }
        // The wake-up is skipped when nothing is queued, since the collector would have nothing to
        // send.
        if (service.queue.isEmpty() || !NetworkState.isConnected(service.context)) {
            return;
        }

        try {
            // The signal is sent under service.lock, as the Condition requires.
            service.lock.lockInterruptibly();
            try {
                service.wakeUp.signal();
            } finally {
                service.lock.unlock();
            }
        } catch (InterruptedException e) {
            // ignored
        }
    }

    @Override
    public final void onLost(Network network) {
        super.onLost(network);
        if (DebugLog.enabled) {
            Log.d("NTracker.h", "network onLost");
        }
    }
}
