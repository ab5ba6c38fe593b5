/*
 * Handles the remote debug "log" command. It can stream the simplified log file, send the call
 * history, switch verbose logging on or off, stream every file in the log directory, or gather
 * diagnostics and upload the logs. Subcommands are chosen from the second element of
 * executingCommand and, for "advanced", from the third. File contents are sent by
 * RemoteDebugUtils.readFile after a header response, while the upload runs on the main thread and
 * replies from there.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugCommand;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugUtils;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.SendLog;
import com.lanvino.common.util.Threading;

import java.io.File;

public class LogCommand extends RemoteDebugCommand{

	public LogCommand(IRealCtrlBase<IControllerObserver, IController> controller, Context context, IRemoteDebugCtrlActions remoteDebugController) {
		super(controller, context, remoteDebugController);
		// Accepts "log simplified", "log calllog", or "log advanced" followed by enable, disable,
		// view or send.
		pattern = "log\\s+(simplified|calllog|advanced\\s+(enable|disable|view|send))";
	}
	
    @Override
    public void execute() throws RemoteDebugException {
    	
    	final ISettingsCtrlActions settingsCtrl = controller.getSettingsCtrl().getEvents();
    	
        if (executingCommand[1].equals("simplified")) {

        	StringBuilder sb = new StringBuilder();
        	sb.append("log simplified:\n");
        	remoteDebugController.sendResponse(sb.toString());
        	RemoteDebugUtils.readFile(controller, remoteDebugController, Log.getSimplifiedFilePath());
        }
        else if (executingCommand[1].equals("calllog")) {
        	String temp = RemoteDebugUtils.callHistoryString(controller);
        	StringBuilder sb = new StringBuilder();
        	sb.append("log calllog:\n");
        	sb.append(temp);
        	remoteDebugController.sendResponse(sb.toString());
        }
        else if (executingCommand[1].equals("advanced")) {
        	
        	if (executingCommand[2].equals("enable")) {
        		
                StringBuilder sb = new StringBuilder();
                sb.append("log advanced is enabled:\n");
                // Only the VerboseLogging setting changes, and the reply is sent after it is
                // written.
                settingsCtrl.set(ESetting.VerboseLogging, true);
                remoteDebugController.sendResponse(sb.toString());
        	}
        	else if (executingCommand[2].equals("disable")) {
        		
                StringBuilder sb = new StringBuilder();
                sb.append("log advanced is disabled:\n");
                settingsCtrl.set(ESetting.VerboseLogging, false);
                remoteDebugController.sendResponse(sb.toString());
        	}
        	else if (executingCommand[2].equals("view")) {
        		final StringBuilder sb = new StringBuilder();
        		sb.append("log view:\n");

        		// For each file a header naming its full path is sent, the file is streamed, and
        		// the buffer is cleared for the next header.
        		for (String f : Log.getFileList()) {
        			final String filePath = Log.getDirectory() + File.separatorChar + f;
        			sb.append("------------------- Content of " + filePath + "---------------------------\n");
        			remoteDebugController.sendResponse(sb.toString());
        			RemoteDebugUtils.readFile(controller, remoteDebugController, filePath);
        			sb.delete(0, sb.length());
        		}
        		// After at least one file this sends an empty text, because the loop cleared the
        		// buffer; with no log files it sends only the "log view:" header.
        		remoteDebugController.sendResponse(sb.toString());

        	}
        	else if (executingCommand[2].equals("send")) {
        		// The whole upload runs as one task on the main thread, so execute returns before
        		// the logs are sent.
        		Threading.executeOnMainThread(new Runnable() {
					
					@Override
					public void run() {
						StringBuilder sb = new StringBuilder();
						sb.append("log advanced send:\n");
						
						// These calls write general, network, settings, account and
						// last-provisioning details into the logs before the files are closed
						// below.
						LogUtils.logGeneralInfo();
						LogUtils.logBaseNetworkInfo();
						LogUtils.logAppSettingsToSimplifiedClientLog();
						remoteDebugController.logSettingsToLog();
						controller.getProvisioningCtrl().getEvents().logLastProvisioningResponse();

						LogUtils.logAllAccounts(controller.getAccountsCtrl().getEvents().getAccounts());
						Account primAccount = controller.getAccountsCtrl().getEvents().getPrimaryAccount();
						// Without a primary account the upload is labelled with "default" and
						// "domain".
						String userId = primAccount == null ? "default" : primAccount.getUserName();
						String domainId = primAccount == null ? "domain" : primAccount.getDomain();
						String userAgent = settingsCtrl.getStr(ESetting.HttpUserAgent);
						
						SendLog sendLog = new SendLog(userId, domainId, userAgent, true);
						sendLog.setObserver(remoteDebugController);
						final String simplifiedTargetUrl = settingsCtrl.getStr(ESetting.LogCustomerPostUrl);
						final String simplifiedDomain = settingsCtrl.getStr(ESetting.LogCustomerDomain);
						final String simplifiedUserName = settingsCtrl.getStr(ESetting.LogCustomerUser);
						final String simplifiedUser = settingsCtrl.getStr(ESetting.LogCustomerPostUsername);
						final String simplifiedPassword = settingsCtrl.getStr(ESetting.LogCustomerPostPassword);
						// Target URL, domain, user and credentials for the simplified log come
						// from the LogCustomer settings.
						sendLog.setParams4SimplifiedLog(simplifiedTargetUrl, simplifiedDomain, simplifiedUserName, simplifiedUser, simplifiedPassword);
						
						// Both log files are closed before sendLog runs.
						Log.closeFile();
						Log.closeSimplifiedFile();
						
						sendLog.sendLog();
						// run cannot throw the checked RemoteDebugException, so a failed reply is
						// logged as a warning instead.
						try {
							remoteDebugController.sendResponse(sb.toString());
						} catch (RemoteDebugException e) {
							Log.w("LogCommand", "", e);
						}
					}
				});
        	}
        }
    }

}
