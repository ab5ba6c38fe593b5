/*
 * Handles the remote-debug "snapshot basic" and "snapshot advanced" commands. The constructor sets
 * the regular expression the command must match. execute then builds one text report from a fixed
 * sequence of RemoteDebugUtils and controller queries and returns it through sendResponse, with
 * sections in the order they are appended.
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

public class SnapshotCommand extends RemoteDebugCommand {

	public SnapshotCommand(IRealCtrlBase<IControllerObserver, IController> conroller, Context context, IRemoteDebugCtrlActions remoteDebugController) {
		super(conroller, context, remoteDebugController);
		// The group accepts only basic or advanced, separated from the keyword by one or more
		// whitespace characters, e.g. "snapshot   basic".
		pattern="snapshot\\s+(basic|advanced)";
	}
	@Override
	public void execute() throws RemoteDebugException {
		StringBuilder sb = new StringBuilder();
		// executingCommand[1] is compared against the two allowed words; if it equals neither,
		// nothing is built and no response is sent.
		if(executingCommand[1].equals("basic")){
			// Each helper's string is concatenated with no separator added here, so any line
			// breaks between sections must come from the helpers themselves.
			sb.append("snapshot basic:\n")
			.append(RemoteDebugUtils.getVersionString(controller))
			.append(RemoteDebugUtils.getFeatureListString(controller))
			.append(RemoteDebugUtils.getAppPurchasesString(controller))
			.append(RemoteDebugUtils.getAccountString(controller))
			.append(RemoteDebugUtils.getProvisioningString(controller))
			.append(RemoteDebugUtils.getLicenseInfoString(controller))
			.append(RemoteDebugUtils.getCoreSystemInfoString())
			.append(RemoteDebugUtils.getConnectionTypeString(controller, context))
			.append(RemoteDebugUtils.getQualityOfServiceString(controller))
			.append(RemoteDebugUtils.getAudioOutputString(controller, context))
			.append(RemoteDebugUtils.getNetworkInterfacesString())
			.append(RemoteDebugUtils.getWifiNetworParametersString(controller, context))
			.append(RemoteDebugUtils.getProvisioningUpdateString(controller))
			.append(RemoteDebugUtils.getCallAudioPropertiesString(controller, context))
			.append(RemoteDebugUtils.getLastCallString(controller));
			remoteDebugController.sendResponse(sb.toString());
		}
		else if(executingCommand[1].equals("advanced")){
			// Only this branch asks the remote debug controller itself for data (location, and as
			// an argument to the networks query).
			sb.append("snapshot advanced:\n")
			.append(RemoteDebugUtils.getCpuLoadString())
			.append(RemoteDebugUtils.getMemoryInfoString())
			.append(remoteDebugController.getLocationString())
			.append(RemoteDebugUtils.getNetworksInfoString(controller, context, remoteDebugController))
			.append(RemoteDebugUtils.listOfRunningProcessesString())
			.append(RemoteDebugUtils.callHistoryString(controller))
			.append(RemoteDebugUtils.listOfRecordedCallsString())
			.append(RemoteDebugUtils.getHardwareInfoString())
			.append(RemoteDebugUtils.getNatTraversalMethodString(controller))
			.append(RemoteDebugUtils.getAccountsFailedRegistrationsString(controller));
			remoteDebugController.sendResponse(sb.toString());
		}
	}

}
