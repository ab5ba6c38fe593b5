/*
 * Handles the remote-debug "system" command, whose pattern accepts ps, memory, cpu, or network
 * followed by active or usage. execute echoes the received message as a header, appends the
 * matching RemoteDebugUtils report and sends one response.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugCommand;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugUtils;
import com.lanvino.common.uicf.IRealCtrlBase;

public class SystemCommand extends RemoteDebugCommand {

	public SystemCommand(IRealCtrlBase<IControllerObserver, IController> conroller, Context context, IRemoteDebugCtrlActions remoteDebugController) {
		super(conroller, context, remoteDebugController);
		pattern = "system\\s+(ps|memory|cpu|network\\s+(active|usage))";
	}

	@Override
	public void execute() throws RemoteDebugException {
		StringBuilder sb = new StringBuilder();
		// The header repeats the message content plus a colon and newline, e.g. "system cpu:".
		sb.append(message.getContent()+":\n");
		if(executingCommand[1].equals("ps")){
			sb.append(RemoteDebugUtils.listOfRunningProcessesString());
		}
		else if(executingCommand[1].equals("memory")){
			sb.append(RemoteDebugUtils.getMemoryDetailsInfoString(controller, context));
		}
		else if(executingCommand[1].equals("cpu")){
			sb.append(RemoteDebugUtils.getCpuLoadString());
		}
		else if(executingCommand[1].equals("network")){
			// For network, the following word in executingCommand[2] selects active interfaces or
			// usage statistics.
			if(executingCommand[2].equals("active")){
				sb.append(RemoteDebugUtils.getNetworkInterfacesString());
			}
			else if(executingCommand[2].equals("usage")){
				sb.append(RemoteDebugUtils.getNetworkUsageString());
			}
		}
		// Sent even when no branch matched, in which case the response holds only the header.
		remoteDebugController.sendResponse(sb.toString());
	}
}
