/*
 * Handles the remote debug "call" commands: placing audio or video calls, answering, hanging up,
 * starting a recording, and reporting call statistics or VQmon data. Phone actions go through the
 * phone controller's events and are posted to the main thread. The text reply is sent at once, so
 * it says the request was issued, not that it succeeded. Failures are reported separately as
 * `RemoteDebugStatusMessage` status changes in the `PHONE` category.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;
import android.text.Html;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugCommand;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage;
import com.lanvino.common.controller.remotedebug.RemoteDebugUtils;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;

import java.util.ArrayList;

public class CallCommand extends RemoteDebugCommand {

	public CallCommand(IRealCtrlBase<IControllerObserver, IController> controller, Context context, IRemoteDebugCtrlActions remoteDebugController) {
		super(controller, context, remoteDebugController);
		
		// Audio and video targets both accept any non-space token.
		pattern = "call\\s+(audio\\s+\\S+|video\\s+\\S+|answer|terminate|record|stats|vqmon)";
	}
	
	@Override
	public void execute() throws RemoteDebugException {
		
		// For "audio" and "video", the pattern guarantees `executingCommand[2]` is the non-space
		// dial target.
		if(executingCommand[1].equals("audio")) {
			
			final String calledStr = executingCommand[2];
			// The target must pass as either a user name or a phone number. Otherwise a `WARNING`
			// with the localized text, HTML stripped, is reported and no call is placed.
			if (!Validator.isValidUserName(calledStr) && !Validator.isValidPhoneNumber(calledStr)) {
				String message = Html.fromHtml(Utils.getResourceString("tDialNumberIncorrect1")).toString();
				remoteDebugController.statusChanged(new RemoteDebugStatusMessage(message,
													 RemoteDebugStatusMessage.ECategory.PHONE,
													 RemoteDebugStatusMessage.EType.WARNING));
			} else {
				
				final IPhoneCtrlEvents phoneCtrl = controller.getPhoneCtrl().getEvents();
				
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						 // A false return means the call was not placed. The last error becomes an
						 // `ERROR` status, or the unknown-error text when that error is null.
						 if(!phoneCtrl.call(calledStr, null)) {
							 BriaError error = phoneCtrl.getLastError();
							 remoteDebugController.statusChanged(new RemoteDebugStatusMessage(error,
		 														 RemoteDebugStatusMessage.ECategory.PHONE));
						 }
					}
				});
			}

			// Sent even after a failed validation, so this reply alone does not mean a call was
			// placed.
			remoteDebugController.sendResponse("call audio dialing\n");
		
		} else if(executingCommand[1].equals("video")) {
			
			final String calledStr = executingCommand[2];
			if (!Validator.isValidUserName(calledStr) && !Validator.isValidPhoneNumber(calledStr)) {
				String message = Html.fromHtml(Utils.getResourceString("tDialNumberIncorrect1")).toString();
				remoteDebugController.statusChanged(new RemoteDebugStatusMessage(message,
													 RemoteDebugStatusMessage.ECategory.PHONE,
													 RemoteDebugStatusMessage.EType.WARNING));
			} else {
				
				final IPhoneCtrlEvents phoneCtrl = controller.getPhoneCtrl().getEvents();
				
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						 // Same flow as the audio branch, but the call is placed through
						 // `callVideo`.
						 if(!phoneCtrl.callVideo(calledStr, null)) {
							 BriaError error = phoneCtrl.getLastError();
							 remoteDebugController.statusChanged(new RemoteDebugStatusMessage(error,
		 														 RemoteDebugStatusMessage.ECategory.PHONE));
						 }
					}
				});
			}

			remoteDebugController.sendResponse("call video dialing\n");
		} else if(executingCommand[1].equals("answer")) {
			final IPhoneCtrlEvents phoneCtrl = controller.getPhoneCtrl().getEvents();
			// Works on a copy of the call list taken now, so the posted action may run after the
			// list has changed.
			ArrayList<CallData> allCalls = phoneCtrl.getCallListCopy();
			
			if(allCalls != null && allCalls.size() > 0) {
		
				// Only the simple scenario with one incoming call is supported
				if(allCalls.size() == 1) {
	
					final CallData call = allCalls.get(0);
					if(call != null) {
						Threading.executeOnMainThread(new Runnable() {
							@Override
							public void run() {
								try {
									phoneCtrl.incomingVoipCallAccepted(call.getCallId());
								} catch (Throwable e) {
									Log.e("CallCommand", "Unable to handle user action: " + e.getMessage());
								}
							}
						});
	
						remoteDebugController.sendResponse("call answered\n");
					} else {
						Log.e("CallCommand", "Call data for the call is null.");
						remoteDebugController.sendResponse("no incoming call\n");
					}
				} else {
					// With two or more calls nothing is answered, and the reply matches the one
					// for an empty list.
					Log.w("CallCommand", "Other types of calls are not supported.");
					remoteDebugController.sendResponse("no incoming call\n");
				}
			} else {
				remoteDebugController.sendResponse("no incoming call\n");
			}
	
		} else if(executingCommand[1].equals("terminate")) {
			
			final IPhoneCtrlEvents phoneCtrl = controller.getPhoneCtrl().getEvents();
			ArrayList<CallData> allCalls = phoneCtrl.getCallListCopy();
			if(allCalls != null && allCalls.size() > 0) {
				// Only the first listed call is hung up, even when several calls exist.
				final CallData call = allCalls.get(0);
		
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						// Any result other than 1, including the 0 used for a null call, is
						// reported as an `ERROR` status.
						int result = call != null ? phoneCtrl.hangup(call.getCallId()) : 0;
		
						if (result != 1) {
							remoteDebugController.statusChanged(new RemoteDebugStatusMessage(Utils.getResourceString("tPhoneTabCallError"),
																 RemoteDebugStatusMessage.ECategory.PHONE,
																 RemoteDebugStatusMessage.EType.ERROR));
						}
					}
				});
			}
	
			// Sent whether or not any call existed.
			remoteDebugController.sendResponse("call terminated\n");
			
		} else if(executingCommand[1].equals("record")) {
			
			final IPhoneCtrlEvents phoneCtrl = controller.getPhoneCtrl().getEvents();
			ArrayList<CallData> allCalls = phoneCtrl.getCallListCopy();
			
			if(allCalls != null && allCalls.size() > 0) {
				
				// Only the simple scenario with one call is supported
				if(allCalls.size() == 1) {
	
					final CallData call = allCalls.get(0);
					if(call != null) {
						Threading.executeOnMainThread(new Runnable() {
							@Override
							public void run() {
								try {
									// This first check only logs; the start request is issued
									// regardless of the current state.
									if (phoneCtrl.isCallRecordingActive(call.getCallId())) {
										Log.d("CallCommand", "Recording is already on");
									}
									phoneCtrl.startCallRecording(call.getCallId());
									// The state is read again after the start request, and a
									// recording that is still inactive is reported as an `ERROR`
									// status.
									if (phoneCtrl.isCallRecordingActive(call.getCallId())) {
										// ok
									} else {
										remoteDebugController.statusChanged(new RemoteDebugStatusMessage(Utils.getResourceString("msgCouldNotStartRecording"),
																			 RemoteDebugStatusMessage.ECategory.PHONE,
																			 RemoteDebugStatusMessage.EType.ERROR));
									}
								} catch (Throwable e) {
									Log.e("CallCommand", "Unable to handle user action: " + e.getMessage());
								}
							}
						});
					} else {
						Log.e("CallCommand", "Call data for the call is null.");
					}
				} else {
					Log.w("CallCommand", "Other types of calls are not supported.");
				}
			}
			
			// Sent in every case, including no call, several calls or a null call entry, none of
			// which start a recording.
			remoteDebugController.sendResponse("call record started\n");
			
		} else if(executingCommand[1].equals("stats")) {
			
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("call stats:\n");
			// The statistics are appended into the same builder after the header line, so they
			// reach the reply in one message.
			RemoteDebugUtils.getCallStatsString(controller, stringBuilder);
			remoteDebugController.sendResponse(stringBuilder.toString());	
			
		} else if(executingCommand[1].equals("vqmon")) {
			
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("call vqmon:\n");
			// Same pattern as stats: the VQmon text follows its header in a single reply.
			RemoteDebugUtils.getVqMonString(controller, stringBuilder);
			remoteDebugController.sendResponse(stringBuilder.toString());
		}
	}

}
