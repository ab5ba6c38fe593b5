/*
 * Declares the push actions the UI can call: registering with the push server, storing and reading
 * a registration id per app version, and preparing shutdown.
 */
package com.lanvino.voip.uicontroller.push;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IPushUICtrlActions extends IUICtrlEvents{
	
	
	public enum EPushUIState implements IUIStateEnum {
        PushDefault
    }

	void registerToPushServer(boolean enableNotification);
	void saveGcmRegistrationId(String regId, int appversion);
	/**
	 * The caller passes its current app version so the implementation can match it against the
	 * version stored by saveGcmRegistrationId.
	 */
	String getGcmRegistrationId(int currentAppVersion);


	void prepareAppShutdown();

}
