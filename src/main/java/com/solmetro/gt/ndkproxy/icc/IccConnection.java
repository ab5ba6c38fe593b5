package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.Date;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Java side of one native connection, identified by handle. Only one send runs at a time, and none
 * while a receive is in progress; a send made during a receive waits on the queue.
 */
public final class IccConnection
{
    public byte[] derivedKey;
    public byte[] publicKey;
    public String address;
	
	private boolean ready;
	private boolean serverCapable;
	private boolean started;
	private boolean connected;
	private boolean receiving;
    private String lastError;
    private String host;
    private String serverAddress;
    private String serviceName;
    private String emptyText;
    private int port;
    private boolean closed;
    
    /**
     * Time in ms of the last retry allowed; starting at 0 lets the first canAttemptConnection call
     * succeed.
     */
    private long lastRetryTime;
    
    /**
     * Arguments of a send message pending on the queue
     */    
    private final class PendingCommand
    {
    	public String command;
    	public String[] arguments;
    	
    	public PendingCommand( String cmd, String[] args) 
    	{
    		command = cmd;
    	    if( args != null)
    	    {
    	        // Copies the array so later changes by the caller don't alter the queued command;
    	        // null arguments stay null.
    	        arguments = new String[ args.length];
    	        System.arraycopy( args, 0, arguments, 0, args.length);
    	    }
    	}
    }
    
	private LinkedBlockingQueue<PendingCommand> queue = new LinkedBlockingQueue<PendingCommand>();
    private Vector<String> pendingCommands;
    private boolean sending = false;
    private byte[] readBuffer;
    private byte[] sendBuffer;
    
    /**
     * Native connection handle
     */
	long handle;
    private boolean serviceMessage;
    private Object sendLock;
    private Object stateLock;
    //Create an IccConnection for this host, with the specified connection manager
    
    IccConnection( final String host, final IccManager iccManager, final boolean useServerMode)
    {
        started = false;
        connected = false;
        receiving = false;
        closed = false;
       
        // Same size as ICCMSG_MAX_SIZE, the receive size given to the native side.
        readBuffer = new byte[32*1024];
        emptyText = new String( "");
        serviceMessage = false;
        lastError = null;
        
        pendingCommands = new Vector<String>();
        lastRetryTime = 0;
        
        sendLock = new Object();
        stateLock = new Object();
        sending = false;
        
        GTLog.log(16, "IccConnection::", "IccConnection ( " + host + " ) IN\n");
        
        this.host = host;
        manager = iccManager;
        serverCapable = useServerMode;
    }
	
    //The port on which the server is listening
    public synchronized final int getPort()
    {
    	return port;
    }

    //Get the current status of this host
    final synchronized boolean isConnected()
    {
        return connected;
    }
        
    //Whether a receive is in progress
    final synchronized boolean isReceiving()
    {
        return receiving;
    }
    
	@Override
	public final void finalize() throws Throwable
    {
    	// Closes the native connection if the object is collected while still open.
    	close();
        super.finalize();
    }
    
	final void disableServerMode()
	{
		serverCapable = false;
	}
	
    /**
     * Receive size for the native create calls: 32 * 1024 = 32768 bytes; the send size is 8192.
     */
    final static int ICCMSG_MAX_SIZE  =  32*1024;	    //32 kb
	/**
	 * Returns 0 on success, 500 for a command that is not a JSON object or a connection that is
	 * closed or not connected, and 503 when the native send or queueing fails. Records whether the
	 * command has "service-id" in serviceMessage.
	 */
	final int send( String command, String[] arguments)
    {
    	int nErr = 0;
    	
    	//Detect if a service message is being sent
    	if( command != null)
    	try
        {
        	JSONObject msg = new JSONObject( command);
        	if( msg.has( "service-id"))
        		serviceMessage = true;
        	else
        		serviceMessage = false;
        }
        catch( JSONException ex)
        {
            GTLog.log(12, "IccConnection::", "Can't determine sending message type\n");
            return 500;
        }
    	
		GTLog.log(16, "IccConnection::", "+ send\n");
		
	    // Check the preconditions for the operation.
		
	    if( command == null)
	    {
            GTLog.log(12, "IccConnection::", "- send failed - command is null\n");
            nErr = 500;
	    }
	    else if( isClosed())
	    {
            GTLog.log(12, "IccConnection::", "- send failed - connection/socket closed\n");
	        nErr = 500;
	    }
	    else if( !isConnected())
	    {        
            GTLog.log(12, "IccConnection::", "- send failed - connection/socket not connected\n");
	        nErr = 500;
	    }
	    else
	    {
	    	if ( sendBuffer == null)
	    	{
	            sendBuffer = new byte[ 8192];
	    	}
    	
	    	// The sending flag is set while _send runs and cleared once it returns, so a later call
	    	// sends at once unless a receive is in progress.
	    	synchronized( sendLock)
	    	{
	    	if( !sending && !isReceiving())
	        {
	            //Nothing is pending - send immediately
	    		GTLog.log(16, "IccConnection::", "****** Clear - process immediately");
	    		sending = true;
	            
	    		if( !_send( handle, command, arguments))
	            {
	                nErr = 503;
	            }
	    		sending = false;
	        }
	        else
	        {
	            //Other sends are pending - put this on the queue
	        	
	        	if( sending)
	        		GTLog.log(16, "IccConnection::", "***** Sending - put on queue");
	        	else
	        		GTLog.log(16, "IccConnection::", "***** Receiving - put on queue");
	        	
	        	PendingCommand args = new PendingCommand( command, arguments);
	        	try
	        	{
	        		// The queue has no set capacity, so put does not wait for space.
	        		queue.put( args);
	        	}
	        	catch(Exception ex)
	        	{
                    GTLog.log(12, "IccConnection::", "Exception on put: " + ex.getMessage());

	        		nErr = 503;
	        	}
	        }
	    	}
	    }
	    
	    return nErr;
    }
    
    private final IccManager manager;

    /** Id of the request or reply being sent on this connection. */
    String currentRequestId;

    /** A stream push starts afresh: commands and the error of an earlier attempt are dropped. */
    final void prepareStreamPush() { pendingCommands.clear(); lastError = null; }
    
    final void setConnectionInfo(final String theHost, final String theServAddr, final String theServName)
    {
		host = theHost;
        serverAddress = theServAddr;
        serviceName = theServName;
    }

    final void setReady( boolean val)
    {
        ready = val;
    }
    
    /**
     * Start the client session.
     */
    final boolean connectClient( final int port)
    {
        boolean result = false;

       	GTLog.log(16, "IccConnection::", "+ IccConnection.connect" + " port=" + port + "\n");

        //Create a new session.
       	
       	if( !serverCapable)
       	{
            GTLog.log(12, "IccConnection::", "- IccConnection.connect - client can't be created as server\n");
       	}
       	else if( port <= 0)
		{
		    GTLog.log(12, "IccConnection::", "- IccConnection.connect - can't connect as port not set\n");
		}
		else
		{		
        	long i64Handle = _createClient( port, host, ICCMSG_MAX_SIZE, 8192);
        	if( i64Handle > 0)
        	{
                synchronized( this)
                {
    	            handle = i64Handle;
                }
                
                GTLog.log(16, "IccConnection::", "- IccConnection.connect ok" + "\n");
                
           		result = true;
        	}
        	else 
        	{
                GTLog.log(12, "IccConnection::", "- IccConnection.connect FAILED error="+ i64Handle + "\n");
        	}
		}
        
        return result;
    }
    
	/**
	 * Create the native ICC client.
	 */
	private native long _createClient( final int port, final String address, 
			final int receiveSize, final int sendSize);

	/**
	 * Create the native ICC server.
	 */
	private native long _createServer( final String address, 
			final int receiveSize, final int sendSize);
    
    /**
     * Send a message with its arguments on the native connection.
     */
	private native boolean _send(long handle, String message, String[] arguments);
	
	/**
	 * Allows one retry per 10 seconds. A call 4000 ms after the last allowed one returns false; a
	 * call 10000 ms or more after it returns true and starts a new window.
	 */
	final boolean canAttemptConnection()
	{
        long currTime = new Date().getTime();
        long delta = currTime - lastRetryTime;
        boolean result = false;

        if( delta < 10000)        //10 SECONDS
        {
        	result = false;
        }
        else
        {
        	lastRetryTime = currTime;
        	result = true;
        }
            
        return result; 
	}

    final synchronized boolean isClosed()
    {
    	return closed;
    }
    
    final String getUri()
    {
        return host;
    }
    
    final String getApplication()
    {
    	return serverAddress;
    }

    final String getPackageName()
    {
    	return serviceName;
    }
    
    //Close the native connection
    final native void _close( long i64Handle);
    
    /**
     * Runs only when serverCapable is false. The native server chooses the port; if the port is
     * not positive, the method returns false but the handle stays stored.
     */
    final boolean createServer() 
    {
        boolean result = false;
        
		GTLog.log(16, "IccConnection::", "+ IccConnection.createServer" + "\n");        
		
		if( !serverCapable)
		{
			long i64Handle = _createServer( serverAddress, ICCMSG_MAX_SIZE, 8192);
			
			//Assign the handle, and extract the port.
			if( i64Handle > 0)
			{
				synchronized( this)
				{
					handle = i64Handle;

					int newPort = _getPort( handle);
		        
					if( newPort <= 0)
					{
						GTLog.log(12, "IccConnection::", "- IccConnection.createServer Invalid port: " + newPort + "\n");
						return result;
					}

					port = newPort;
				}
	            
	            GTLog.log(16, "IccConnection::", "- IccConnection.createServer port=" +  port + "\n");
	            
	            result = true;
			}
			else
			{
				//Otherwise, notify of failure
				
				GTLog.log(12, "IccConnection::", "- IccConnection.createServer - SERVER CREATION FAILED error=" + i64Handle + "\n\n\n");
			}
		}
		else
		{
			GTLog.log(12, "IccConnection::", "- IccConnection.createServer - client can't be created as server\n");
		}
		
		return result;
	}
	//Close the connection
    
    public final synchronized void close()
    {
    	GTLog.log(16, "IccConnection::", "+ IccConnection close");
    	
        if( !isClosed())
        {
	        synchronized( this)
	        {
		        connected = false;
		        started = false;
	            receiving = false;
	            closed = true;
	        } 
	        
            new CloseThread( this).start();
        }
        
		GTLog.log(16, "IccConnection::", "- IccConnection close");
    }
    
    private native int _getPort( long i64Handle);
}
