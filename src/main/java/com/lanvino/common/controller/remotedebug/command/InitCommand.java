/*
 * Handles the remote debug "init" command. "start" shows the session reference number to the user,
 * and "joined" with a number of seconds starts the connection timer and reports that the session
 * is connected. Both status updates are posted to the main thread.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugCommand;
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;

public class InitCommand extends RemoteDebugCommand{

	public InitCommand(IRealCtrlBase<IControllerObserver, IController> controller, Context context, IRemoteDebugCtrlActions remoteDebugController) {
		super(controller, context, remoteDebugController);
		pattern = "init\\s+(start|joined\\s+\\d+)";
	}

	@Override
	public void execute() {
        if (executingCommand[1].equals("start")) {
        	final String refId = message.getRefId();
        	Threading.executeOnMainThread(new Runnable() { 
        		@Override
        		public void run() {
        			String messageText = String.format(Utils.getResourceString("tRemoteDebugReferenceNumber"), refId);
        			// false marks the session as not yet connected; the joined branch passes true.
        			remoteDebugController.statusChanged(new RemoteDebugStatusMessage(messageText, false));
        		}
        	});
        	
        }
        else if (executingCommand[1].equals("joined")) {
        	// The pattern admits only digits here, so "init joined 300" starts a 300-second timer;
        	// a digit string too large for an int makes Integer.valueOf throw
        	// NumberFormatException.
        	final int expirationSecs = Integer.valueOf(executingCommand[2]);
        	remoteDebugController.startConnectionTimer(expirationSecs);
        	Threading.executeOnMainThread(new Runnable() { 
        		@Override
        		public void run() {
        			String messageText = Utils.getResourceString("tRemoteDebugIsConnected");
        			remoteDebugController.statusChanged(new RemoteDebugStatusMessage(messageText, true));
        		}
        	});
        }
	}

}
