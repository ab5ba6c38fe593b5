package com.lanvino.common.controller.push;

/**
 * Push controller actions: the GCM registration id, registration with the push server, and the
 * timer and account handling of a push-started session.
 */
public interface IPushCtrlActions {

	void saveGcmRegistrationId(String regId, int versionCode);

	/**
	 * The saved id, or an empty string when none is saved for this app version.
	 */
	String getGcmRegistrationId(int appVersion);

	void registerToPushServer(boolean enableNotification);

	void startPushTimer(int time);

	void cancelPushTimer();

	void setIsBackground(boolean isBackground);

	void enableAccounts(String reason);

	void prepareAppShutdown();
}
