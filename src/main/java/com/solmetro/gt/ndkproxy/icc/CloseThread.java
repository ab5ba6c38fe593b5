/*
 * Runs IccConnection's native close on its own thread, first taking the handle and zeroing it
 * while holding the connection's lock.
 */
package com.solmetro.gt.ndkproxy.icc;

final class CloseThread extends Thread
{
	final IccConnection connection;
	
	CloseThread( final IccConnection owner)
	{
		connection = owner;
	}
	
	@Override
	public final void run()
	{
        long i64HandleToUse;
        synchronized( connection)
        {
            i64HandleToUse = connection.handle;
            connection.handle = 0;
        }                

        connection._close( i64HandleToUse);
	}
}
