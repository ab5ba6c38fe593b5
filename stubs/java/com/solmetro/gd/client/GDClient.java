// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solmetro.gd.ndkproxy.GDLog;

/**
 * Client of the library's service: the service's messenger once bound, the messenger the service
 * answers to, and whether a session start waits for the binding.
 */
public final class GDClient {

    static final int MSG_START_SESSION = 1;

    Messenger messenger;
    final Messenger callback = new Messenger(new Handler(Looper.getMainLooper()));
    boolean connected;
    boolean pending;

    /**
     * Asks the bound service to start a session; answers come to callback.
     */
    void startSession() {
        pending = false;
        Message message = Message.obtain(null, MSG_START_SESSION);
        message.replyTo = callback;
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            GDLog.log(12, "GDClient.startSession() failed: " + e + "\n");
        }
    }

    static void handleConnected(GDClient client) {
        GDLog.log(16, "GDClient connected, session started: " + client.connected + "\n");
    }
}
