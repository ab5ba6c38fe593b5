/*
 * Declares the settings actions available to the UI. It extends the generic settings interface
 * keyed by ESetting for reading and writing values. It adds observer registration, feature checks,
 * account templates, default values, GUI key visibility lookups, ITSP refresh and update
 * transactions.
 */
package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.broadworks.BroadWorksException;

import java.util.List;
import java.util.Map;

public interface ISettingsUiCtrlActions extends ISettings<ESetting>,
		IUICtrlEvents {

	public enum ESettingsUiCtrlState implements IUIStateEnum {
		eDefault
	}

	void attachObserver(ISettingsUiCtrlObserver aObserver);
	
	/**
	 * This overload attaches the observer for the listed setting groups only.
	 */
	void attachObserver(final ISettingsUiObserver aObserver, final ESettingGroup[] aGroups);

	boolean broadWorksEnabled();

	boolean callRecordingEnabled();

	boolean checkAppFeature(ESetting aSetting);

	void detachObserver(ISettingsUiCtrlObserver aObserver);

	boolean genbandEnabled();

	List<AccTemplate> getAccountTemplates();

	/**
	 * Callers must handle BroadWorksException.
	 */
	Account getBroadWorksAccount() throws BroadWorksException;

	ISettingsReader<ESetting> getDefaultValues();

	IGuiKeyMap getGuiKeyMap();

	Map<IGuiKey, EGuiVisibility> getGuiVisibilities();

	/**
	 * Visibility can be looked up by key object or, in the next overload, by a key string.
	 */
	EGuiVisibility getGuiVisibility(IGuiKey aKey);

	EGuiVisibility getGuiVisibility(String aKey);

	ESetting[] getSettingsByGroup(ESettingGroup aGroup);

	boolean isCallbackEnabled();

	boolean isItspRefreshed();

	boolean ldapEnabled();
	
	boolean prefixCallingEnabled();

	/**
	 * refreshItsp refreshes now, while scheduleItspRefresh only schedules it; isItspRefreshed
	 * reports the refresh state.
	 */
	void refreshItsp();

	boolean remoteDebugEnabled();

	void scheduleItspRefresh();

	void setGuiVisibilities(Map<IGuiKey, EGuiVisibility> aVisibilities);
	
    /**
     * Returns a transaction from SettingsCtrl for grouping several setting updates.
     */
    SettingsCtrl.SettingsUpdateTransaction startUpdateTransaction();
	
    
}
