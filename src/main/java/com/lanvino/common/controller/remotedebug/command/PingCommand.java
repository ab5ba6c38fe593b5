/*
 * Handles the remote debug "ping" command by passing it straight to the controller's sendPing.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugCommand;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.uicf.IRealCtrlBase;

public class PingCommand extends RemoteDebugCommand {

	public PingCommand(IRealCtrlBase<IControllerObserver, IController> controller, Context context, IRemoteDebugCtrlActions remoteDebugController) {
		super(controller, context, remoteDebugController);
		pattern = "ping";
	}

	@Override
	public void execute() throws RemoteDebugException {
		// No reply text is built here; answering the ping is left entirely to sendPing, and any
		// RemoteDebugException it throws passes on to the caller.
		remoteDebugController.sendPing();
	}

}
