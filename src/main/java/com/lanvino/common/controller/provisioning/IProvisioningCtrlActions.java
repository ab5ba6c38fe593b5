/*
 * Declares the actions a provisioning controller offers: normal and push login, logout and forced
 * reload, the login state, access to the provisioning map and to the last finished and last login
 * requests, key-value onboarding data, cookie save, revert and removal tied to a call URL and an
 * Android Context, and a flag recording whether login was skipped.
 */
package com.lanvino.common.controller.provisioning;

import android.content.Context;

import com.lanvino.common.controller.settings.branding.IGuiKey;

import java.util.Map;

public interface IProvisioningCtrlActions {

	String getLocalConnectingPageName();
	
	String getLocalFailedToConnectPageName();

	ProvisioningMap getProvMap();
	
	public void initializeGuiKeyMap(Map<String, IGuiKey> map);
	
	EProvisioningLoginState getLoginState();

	void logIn( String domain, String username, String password, boolean rememberUsername );

	void logInPush();
	
	void logOut();

	void forceReload();

	void logLastProvisioningResponse();

	ProvisioningCtrl.ProvRequest getLastFinishedProvRequest();

	ProvisioningCtrl.ProvRequest getLastLoginProvRequest();
	
	void saveCcsOnboardingData(String key, String value);
	
	String getCcsOnboardingData(String key);
	
	/**
	 * Get the onboarding URL
	 */
	String getCcsOnboardingURL();
	
	public void saveAllCookies(String callUrl, Context ctx);
	
	public boolean revertCookies(String callUrl, Context ctx);

	public void removeAllCookies();

	String getSavedCookies();
	
	void setSkippedLogin( boolean skipped );
	
	boolean getSkippedLogin();

}
