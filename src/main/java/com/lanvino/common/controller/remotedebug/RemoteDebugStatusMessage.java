/*
 * Holds a status notice for display: a title, the message text, a severity type, a category, and
 * whether to show it in the notification bar. Each constructor except the empty one sets the title
 * to the application name. They differ in how the message, type and category are chosen. The class
 * implements `Serializable`, and its fixed `serialVersionUID` keeps stored or passed instances
 * compatible.
 */
package com.lanvino.common.controller.remotedebug;

import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Utils;

import java.io.Serializable;

public class RemoteDebugStatusMessage implements Serializable {

	private static final long serialVersionUID = -5503598387985901249L;

	public enum EType {
		INFO, ERROR, WARNING
	};
	
	public enum ECategory {
		REMOTE_DEBUG, PHONE, OTHER
	};

	private String title;
	private String message;
	private EType type;
	private ECategory category;
	private boolean notifBar;

	public RemoteDebugStatusMessage() {
	}

	/**
	 * Always produces an `ERROR`. The message is the error's description, or the localized
	 * "tUnknownError" text when no error is given. `notifBar` stays false.
	 */
	public RemoteDebugStatusMessage(BriaError errorEvent, ECategory category) {

		setTitle(Utils.getApplicationName());
		if (errorEvent != null) {
			String errorDescription = errorEvent.getDescription();
			setMessage(errorDescription);
		} else {
			setMessage(Utils.getResourceString("tUnknownError"));
		}
		setType(EType.ERROR);
		setCategory(category);
	}

	public RemoteDebugStatusMessage(String message, ECategory category, EType type) {

		setTitle(Utils.getApplicationName());
		setMessage(message);
		setType(type);
		setCategory(category);
	}

	/**
	 * Used for plain progress notices: the type is fixed to `INFO` and the category to
	 * `REMOTE_DEBUG`. Only this constructor lets the caller choose the notification-bar flag.
	 */
	public RemoteDebugStatusMessage(String message, boolean notifBar) {

		setTitle(Utils.getApplicationName());
		setMessage(message);
		setType(EType.INFO);
		setCategory(ECategory.REMOTE_DEBUG);
		setNotifBar(notifBar);
	}

	
	public ECategory getCategory() {
		return category;
	}

	public String getMessage() {
		return message;
	}

	public boolean getNotifBar() {
		return this.notifBar;
	}

	public String getTitle() {
		return title;
	}

	public EType getType() {
		return type;
	}

	public void setCategory(ECategory category) {
		this.category = category;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setNotifBar(boolean yes) {
		this.notifBar = yes;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(EType type) {
		this.type = type;
	}
}
