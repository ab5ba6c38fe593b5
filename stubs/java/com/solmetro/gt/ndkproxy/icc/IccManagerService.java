// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gt.ndkproxy.icc;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

/**
 * Runs the manager's tasks (a Runnable in each message's obj) one after another on its own
 * thread.
 */
public class IccManagerService extends Service {

    private HandlerThread mThread;
    private Messenger mMessenger;

    @Override
    public void onCreate() {
        super.onCreate();
        mThread = new HandlerThread("IccManagerService");
        mThread.start();
        mMessenger = new Messenger(new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.obj instanceof Runnable) {
                    ((Runnable) message.obj).run();
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        mThread.quit();
        super.onDestroy();
    }
}
