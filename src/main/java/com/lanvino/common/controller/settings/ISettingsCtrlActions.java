package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.util.broadworks.BroadWorksException;

import java.util.List;

/**
 * Actions of the settings controller: typed access to the global settings, branding, account
 * templates and feature checks.
 */
public interface ISettingsCtrlActions extends ISettings<ESetting> {

	void attachObserver(ISettingsCtrlObserver observer);

	void attachObserver(ISettingsObserver observer, ESettingGroup[] settingGroups);

	void detachObserver(ISettingsCtrlObserver observer);

	boolean broadWorksEnabled();

	boolean callRecordingEnabled();

	boolean checkAppFeature(ESetting setting);

	boolean genbandEnabled();

	List<AccTemplate> getAccountTemplates();

	List<AccTemplate> getAccountTemplates(EAccountType type, EAccTemplateType tplType);

	Branding getBranding();

	Account getBroadWorksAccount() throws BroadWorksException;

	ISettingsReader<ESetting> getDefaultValues();

	AccTemplate getGenericTemplate(EAccountType type);

	ESetting[] getSettings();

	ESetting[] getSettingsByGroup(ESettingGroup group);

	void initializeGuiKeys(IGuiKeyMap guiKeyMap);

	boolean isFeatureAvailable(ESetting setting);

	boolean isItspRefreshed();

	boolean ldapEnabled();

	void refreshItsp();

	boolean remoteDebugEnabled();

	void scheduleItspRefresh();

	SettingsCtrl.SettingsUpdateTransaction startUpdateTransaction();
}
