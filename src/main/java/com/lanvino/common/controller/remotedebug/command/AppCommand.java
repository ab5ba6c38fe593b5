/*
 * Handles the remote debug "app" commands: reporting an update check, opening the app's store
 * page, or exiting the app. The constructor's pattern sets the accepted syntax, and `execute`
 * branches on the words held in `executingCommand`. The store launch and the exit are posted to
 * the main thread. The response is sent at once, without waiting for them, so for those two
 * commands it only echoes the command text.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugCommand;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugUtils;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;

public class AppCommand extends RemoteDebugCommand {

	public AppCommand(IRealCtrlBase<IControllerObserver, IController> controller, Context context, IRemoteDebugCtrlActions remoteDebugController) {
		super(controller, context, remoteDebugController);
		// Accepts "app update check", "app update execute" and "app exit", with any whitespace
		// between the words. `execute` reads word 1 as "update" or "exit" and word 2 as "check" or
		// "execute".
		pattern = "app\\s+(update\\s+(check|execute)|exit)";
	}
	
	@Override
	public void execute() throws RemoteDebugException {
		
		StringBuilder stringBuilder = new StringBuilder();
		// Every reply starts with the received command text followed by a period and a newline.
		stringBuilder.append(message.getContent() + ".\n");

		if(executingCommand[1].equals("update")) {
			if(executingCommand[2].equals("check")) {
					// Only the check adds content, and it runs on the calling thread before the
					// reply is sent.
					stringBuilder.append(RemoteDebugUtils.checkBriaUpdate(controller, context));
			} else if(executingCommand[2].equals("execute")) {
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						try {
							Intent intent=new Intent();  
							intent.setAction("android.intent.action.VIEW"); 
							// An activity started from a context that is not an Activity needs
							// `FLAG_ACTIVITY_NEW_TASK`.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								// Tries the market scheme first. When no installed app handles it,
								// the web store address with the same package id is opened
								// instead.
								intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
								context.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
								context.startActivity(intent);
							}
						} catch (Exception e) {
							// Failures happen after the reply has gone, so they are only logged.
							Log.w("BriaCommand", "Unable to handle \"" + message.getContent() + "\" action: " + e.getMessage());
						}
					}
				});			}
		} else if(executingCommand[1].equals("exit")) {
			Threading.executeOnMainThread(new Runnable() {
				@Override
				public void run() {
					try {
						remoteDebugController.appExit();
					} catch (Throwable e) {
						Log.w("BriaCommand", "Unable to handle user action: " + e.getMessage());
					}
				}
			});
		}
		
		// Sent for every branch, before the posted main-thread work has run.
		remoteDebugController.sendResponse(stringBuilder.toString());
	}
	
}
