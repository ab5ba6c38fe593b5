package com.lanvino.common.controller.remotedebug;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.uicf.IRealCtrlBase;

/**
 * One command of the remote debug server. A subclass sets pattern, the regular expression that the
 * whole request content must match; when it does, the content split at whitespace is in
 * executingCommand (e.g. "log advanced send" gives {"log", "advanced", "send"}) and execute runs.
 */
public abstract class RemoteDebugCommand {

	protected IController controller;
	protected Context context;
	protected IRemoteDebugCtrlActions remoteDebugController;

	protected String pattern;
	protected RemoteDebugMessage message;
	protected String[] executingCommand;

	public RemoteDebugCommand(IRealCtrlBase<IControllerObserver, IController> controller, Context context,
			IRemoteDebugCtrlActions remoteDebugController) {
		this.controller = controller.getEvents();
		this.context = context;
		this.remoteDebugController = remoteDebugController;
	}

	/**
	 * Takes the message when its content matches the pattern; a message without content matches
	 * nothing.
	 */
	public boolean accept(RemoteDebugMessage message) {
		String content = message.getContent();
		if (content == null || pattern == null) {
			return false;
		}
		content = content.trim();
		if (!content.matches(pattern)) {
			return false;
		}
		this.message = message;
		this.executingCommand = content.split("\\s+");
		return true;
	}

	public abstract void execute() throws RemoteDebugException;
}
