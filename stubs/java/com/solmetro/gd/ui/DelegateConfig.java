// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ui;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solmetro.gd.ndkproxy.GDLog;

/**
 * Where the library's screens send their messages: the service's messenger, once registered with
 * the messenger its answers go to.
 */
public final class DelegateConfig {

    private static DelegateConfig sInstance;

    private Messenger mCallback;
    private Messenger mService;

    private DelegateConfig() {
    }

    public static synchronized DelegateConfig getInstance() {
        if (sInstance == null) {
            sInstance = new DelegateConfig();
        }
        return sInstance;
    }

    public void registerMessenger(Messenger callback, Messenger service) {
        mCallback = callback;
        mService = service;
    }

    /**
     * Sends to the service; dropped, with a log line, while none is registered.
     */
    void send(Message message) {
        if (mService == null) {
            GDLog.log(13, "DelegateConfig: no service registered, message " + message.what + " dropped\n");
            return;
        }
        message.replyTo = mCallback;
        try {
            mService.send(message);
        } catch (RemoteException e) {
            GDLog.log(12, "DelegateConfig: sending message " + message.what + " failed: " + e + "\n");
        }
    }
}
