/*
 * Tracks the binding of an IccManager to its Android service: on connect it wraps the binder in a
 * Messenger, and on disconnect it drops it. Both callbacks then clear the pending bind and set
 * serviceBound under the shared static bindLock. Each wakes one thread waiting on that lock, so
 * the waiter can see whether the bind succeeded.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import com.solmetro.gt.ndkproxy.util.GTLog;

final class ManagerServiceConnection implements ServiceConnection
{
	final IccManager manager;

	ManagerServiceConnection( final IccManager host)
	{
		manager = host;
	}
	
    @Override
    public final void onServiceConnected( ComponentName className, IBinder service)
    {        	
        GTLog.log(16, IccManager.TAG, "IccManager.ServiceConnection.onServiceConnected() IN\n");
    	
        // The messenger is set before notifying, so a waiter woken on bindLock already sees the
        // new messenger.
        manager.messenger = new Messenger( service);
        
        synchronized( IccManager.bindLock)
        {
        	IccManager.clearPendingBind( manager);
            manager.serviceBound = true;
            IccManager.bindLock.notify();
        }

        GTLog.log(16, IccManager.TAG, "IccManager.ServiceConnection.onServiceConnected() OUT\n");
    }

    @Override
    public final void onServiceDisconnected( ComponentName className)
    {
        GTLog.log(16, IccManager.TAG, "IccManager.ServiceConnection.onServiceDisconnected() - Service stopped.\n");
             
        manager.messenger = null;

        synchronized( IccManager.bindLock)
        {
        	IccManager.clearPendingBind( manager);
            manager.serviceBound  = false;
            IccManager.bindLock.notify();
        }
    }
}
