/*
 * Bridges Android's bind callbacks to a GDClient: on connect it wraps the binder in a Messenger,
 * registers it with the shared DelegateConfig alongside the client's callback, marks the client
 * connected and replays any pending start; on disconnect it only clears the connected flag.
 */
package com.solmetro.gd.client;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ui.DelegateConfig;

final class ClientServiceConnection implements ServiceConnection {
    final GDClient client;

    ClientServiceConnection(final GDClient client) {
        this.client = client;
    }

    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        GDLog.log(16, "GDClient.ServiceConnection.onServiceConnected()\n");
        this.client.messenger = new Messenger(binder);
        DelegateConfig.getInstance().registerMessenger(this.client.callback, this.client.messenger);
        this.client.connected = true;
        // A start requested before the service was bound runs now.
        if (this.client.pending) {
            this.client.startSession();
            GDClient.handleConnected(this.client);
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        GDLog.log(12, "GDClient.ServiceConnection.onServiceDisconnected() - Service stopped.\n");
        // The messenger field is left in place; only this flag records the loss.
        this.client.connected = false;
    }
}
