package com.lanvino.common.suainterface;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lanvino.common.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Timers outside the handlers' queues: the native stack's timers, which expire through
 * RegistrationManager.firePJTimer, and delayed handler messages, kept by category, message id and
 * key until they are due or cancelled.
 */
public class BriaTimerWrapper {

    private static final String LOG_TAG = "BriaTimerWrapper";

    private static Timer sTimer;
    private static final Map<Integer, TimerTask> sStackTimers = new HashMap<Integer, TimerTask>();
    private static final Map<String, TimerTask> sDelayedMessages = new HashMap<String, TimerTask>();

    /**
     * Starts the timer thread once; later calls keep it.
     */
    public static synchronized void create(Context context) {
        if (sTimer == null) {
            sTimer = new Timer("BriaTimer", true);
        }
    }

    /**
     * Stack timer: after timeOut ms the stack is told through firePJTimer, unless the stack is
     * being initialized. A timer with the same id is replaced.
     */
    public static synchronized int schedule(final int timerId, int timeOut) {
        create(null);
        cancel(timerId);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                synchronized (BriaTimerWrapper.class) {
                    if (sStackTimers.get(timerId) != this) {
                        return;
                    }
                    sStackTimers.remove(timerId);
                }
                RegistrationManager rm = RegistrationManager.getInstance();
                if (rm != null && !RegistrationManager.IGNORE_BRIA_TIMERTASK) {
                    rm.firePJTimer(timerId);
                } else {
                    Log.d(LOG_TAG, "stack timer " + timerId + " ignored");
                }
            }
        };
        sStackTimers.put(timerId, task);
        sTimer.schedule(task, Math.max(0, timeOut));
        return 0;
    }

    /**
     * Returns 0 when a pending timer was cancelled, -1 when there was none.
     */
    public static synchronized int cancel(int timerId) {
        TimerTask task = sStackTimers.remove(timerId);
        if (task == null) {
            return -1;
        }
        task.cancel();
        return 0;
    }

    /**
     * Sends msg to handler after delay ms. One message is kept per category, id and key; a new one
     * replaces the pending one.
     */
    public static synchronized void scheduleADelayedMessage(String category, int msgId, String key,
            final Handler handler, final Message msg, long delay) {
        create(null);
        final String name = category + ":" + msgId + ":" + key;
        TimerTask old = sDelayedMessages.remove(name);
        if (old != null) {
            old.cancel();
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                synchronized (BriaTimerWrapper.class) {
                    if (sDelayedMessages.get(name) != this) {
                        return;
                    }
                    sDelayedMessages.remove(name);
                }
                handler.sendMessage(msg);
            }
        };
        sDelayedMessages.put(name, task);
        sTimer.schedule(task, Math.max(0, delay));
    }

    /**
     * Cancels the pending message of this category, id and key, or every message of the category
     * and id when key is null, and removes the matching message from the handler's queue.
     */
    public static synchronized void cancelADelayedMessage(String category, int msgId, String key,
            Handler handler, int what, Object obj) {
        String prefix = category + ":" + msgId + ":";
        Iterator<Map.Entry<String, TimerTask>> it = sDelayedMessages.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, TimerTask> e = it.next();
            if (key == null ? e.getKey().startsWith(prefix) : e.getKey().equals(prefix + key)) {
                e.getValue().cancel();
                it.remove();
            }
        }
        if (handler != null) {
            if (obj == null) {
                handler.removeMessages(what);
            } else {
                handler.removeMessages(what, obj);
            }
        }
    }
}
