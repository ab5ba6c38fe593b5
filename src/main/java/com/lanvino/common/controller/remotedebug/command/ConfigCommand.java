/*
 * Handles the remote debug "config" command with four subcommands chosen by the second element of
 * executingCommand. "reload" asks the provisioning controller to reload on the main thread,
 * "current" sends the values of a fixed set of settings, "dtmf" lists the DTMF type of each SIP
 * account, and "delta" compares the last finished provisioning request with the values now in
 * effect. The constructor sets pattern, which accepts only these four words after "config".
 * Replies go back through remoteDebugController.sendResponse: the current listing may take several
 * calls, while every other branch sends one text. outputDiff formats each mismatch that delta
 * finds.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.provisioning.ProvisioningData;
import com.lanvino.common.controller.provisioning.ProvisioningMap;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugCommand;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.types.SettingArray;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

public class ConfigCommand extends RemoteDebugCommand{
	/**
	 * Size in characters above which the current listing flushes what it has gathered and starts a
	 * new response; a single serialized value longer than this is still sent whole.
	 */
	private static int MAX_MESSAGE_SIZE = 50000;
	
	public ConfigCommand(IRealCtrlBase<IControllerObserver, IController> controller, Context context, IRemoteDebugCtrlActions remoteDebugController) {
		super(controller, context, remoteDebugController);
		// Requires whitespace and then one of the four subcommand words, so "config delta" matches
		// while "config" alone does not.
		pattern = "config\\s+(reload|current|dtmf|delta)";
	}
	
	/**
	 * Appends one block per mismatch: a blank line, the name, then an "Old value:" line and a "New
	 * value:" line. A null newValue leaves the new value empty, while a null oldValue is written
	 * by StringBuilder as "null".
	 */
	private void outputDiff(StringBuilder sb, String name, String oldValue, String newValue) {
		sb.append("\n");
		sb.append(name);
		sb.append("\nOld value:");
		sb.append(oldValue);
		sb.append("\nNew value:");
		if (newValue != null) {
			sb.append(newValue);
		}
		sb.append("\n");
	}
	
	@Override
	public void execute() throws RemoteDebugException {
		// Fetched once up front because the current and delta branches both read settings through
		// it.
		final ISettingsCtrlActions setCtrl = controller.getSettingsCtrl().getEvents();
        if (executingCommand[1].equals("reload")) {
        	// forceReload is posted to the main thread, so the "reloaded" reply below is sent
        	// without waiting for the reload to start or finish.
        	Threading.executeOnMainThread(new Runnable() {
				@Override
				public void run() {
					controller.getProvisioningCtrl().getEvents().forceReload();
				}
        	});
        	
    		remoteDebugController.sendResponse("reloaded\n");
        	
        }
        else if (executingCommand[1].equals("current")) {
        	// The header goes out as its own response before the listing is built.
        	remoteDebugController.sendResponse("config current:\n");
			StringBuilder responseBuilder = new StringBuilder();
			// Empty before the first shown setting and a newline after it, so lines are separated
			// without a leading newline.
			String lineBreak = "";
        	for(ESetting e : setCtrl.getSettings()) {
        		String settingName = e.getName();
        		// Only names on the ConfigCurrentCommandFields list are reported, matched without
        		// regard to case.
        		if (ConfigCurrentCommandFields.show(settingName)) {
        			responseBuilder.append(lineBreak);
        			final SettingValue sv = setCtrl.getSettingValue(e);
        			responseBuilder.append(settingName).append("=");
        			StringBuilder temp = new StringBuilder();
        			// Joins the serialized parts with "|", so parts "a" and "b" give "a|b"; a
        			// value with one part is written as it is.
        			for (String str : sv.serialize()) {
						if (temp.length() > 0) {
							temp.append("|");
						}
						temp.append(str);
					}
        			// Flushes when adding the value would pass MAX_MESSAGE_SIZE: with 49,990
        			// characters gathered and a 20-character value, 50,010 > 50,000, so the buffer
        			// is sent first. The line break, name and "=" are already in the buffer, so
        			// the sent chunk ends with "name=" and the value opens the next chunk.
        			if (responseBuilder.length() + temp.length() > MAX_MESSAGE_SIZE) {
        				remoteDebugController.sendResponse(responseBuilder.toString());
        				responseBuilder = new StringBuilder();
        			}
        			responseBuilder.append(temp);
        			lineBreak = "\n";
        		}
        	}
        	// Sends the remainder; when no setting was shown, nothing follows the header.
        	if (responseBuilder.length() > 0) {
        		remoteDebugController.sendResponse(responseBuilder.toString());
        	}
        }
        else if (executingCommand[1].equals("dtmf")) {
        	StringBuilder sb = new StringBuilder();
        	sb.append("config dtmf:\n");
        	final List<Account> accounts = controller.getAccountsCtrl().getEvents().getAccounts();
        	sb.append("\n---------------------------------------");
        	sb.append("\nName\tDtmf");
        	sb.append("\n---------------------------------------");
        	// Only SIP accounts are listed, each on one tab-separated line with the nickname and
        	// the DtmfType enum name.
        	for (Account account : accounts) {
        		if (account.getType() == EAccountType.Sip) {
	        		sb.append("\n");
	        		sb.append(account.getNickname());
	        		sb.append("\t" + account.getEnum(EAccSetting.DtmfType, EDtmfType.class).name());
        		}
        	}
        	sb.append("\n---------------------------------------\n");
        	remoteDebugController.sendResponse(sb.toString());
        }
        else if (executingCommand[1].equals("delta")) {
        	StringBuilder sb = new StringBuilder();
        	final IProvisioningCtrlActions pCtrl = controller.getProvisioningCtrl().getEvents();
        	// The delta is measured against the last provisioning request that finished; with
        	// none, only a notice is reported.
        	final ProvisioningCtrl.ProvRequest lastFinishedProv = pCtrl.getLastFinishedProvRequest();
        	final ProvisioningMap provisioningMap = pCtrl.getProvMap();
        	if (lastFinishedProv != null) {
        		final ProvisioningData provisioningData = lastFinishedProv.provisioningData;
        		final ArrayList<ProvisioningData.AccountData> accounts = provisioningData.getAccounts();
        		List<Account> activeAccounts = controller.getAccountsCtrl().getEvents().getAccounts();
        		for (ProvisioningData.AccountData accData : accounts) {
        			Account acc = null;
        			// Finds the first active account whose account name equals the provisioned one
        			// exactly. The loop stops as soon as acc stays non-null, and a provisioned
        			// account with no match is skipped without output.
        			for (int i = 0; acc == null && i < activeAccounts.size(); i++) {
        				acc = activeAccounts.get(i);
        				if (!acc.getAccountName().equals(accData.getAccountName())) {
        					acc = null;
        				}
        			}
        			if (acc != null) {
        				for (ProvisioningData.Data data : accData.data) {
        					// Provisioned names are mapped to setting keys through the
        					// provisioning map; a name the map does not know is logged and left
        					// out of the delta.
        					EAccSetting accSetting = (EAccSetting) provisioningMap.get(data.name);
        					if (accSetting == null) {
        						Log.i("ConfigCommand", "This build doesn't support " + data.name + " account setting.");
        					}
        					else {
        						SimpleSettingValue val = acc.getAccountSettings().get(accSetting);
        						// Compares the provisioned value with the account's stored value
        						// through equals; on a mismatch the provisioned value is shown as
        						// old and the stored one as new.
        						if (!data.value.equals(val)) {
        							outputDiff(sb, data.name, data.value.toString(), val.toString());
        						}
        					}
        				}
        				for (ProvisioningData.AccountData.Rule rule : accData.rules) {
        					EAccSetting accSetting = (EAccSetting) provisioningMap.get(rule.name);
        					if (accSetting == null) {
        						Log.i("ConfigCommand", "This build doesn't support " + rule.name + " rule setting.");
        					}
        					else {
        						SettingArray array = (SettingArray) acc.getAccountSettings().get(accSetting);
        						EnumMap<EDialPlanElem,String> ruleParts = rule.value;
        						// A rule is unchanged only if its Match, Remove and Add parts all equal the stored elements
        						if (!(	(EDialPlanElem.Match.name() + "=" + ruleParts.get(EDialPlanElem.Match)).equals(array.getElements()[0].toString())
        								&& (EDialPlanElem.Remove.name() + "=" + ruleParts.get(EDialPlanElem.Remove)).equals(array.getElements()[1].toString()) 
        								&& (EDialPlanElem.Add.name() + "=" + ruleParts.get(EDialPlanElem.Add)).equals(array.getElements()[2].toString()) 
        								)) {
        							// On any mismatch the whole provisioned rule map and the whole
        							// stored array are printed, not just the part that differs.
        							outputDiff(sb, rule.name, rule.value.toString(), array.toString());
        						}
        					}
        				}
        			}
        		}
        		// Application, core, GUI behaviour, GUI and LDAP data below follow the same steps
        		// as account data, but they read global settings through setCtrl.
        		for (ProvisioningData.Data data : provisioningData.getAppData().values()) {
        			ESetting applicationSetting = (ESetting) provisioningMap.get(data.name);
        			if (applicationSetting == null) {
        				Log.i("ConfigCommand", "This build doesn't support " + data.name + " application data setting.");
        			}
        			else {
        				final SettingValue sv = setCtrl.getSettingValue(applicationSetting);
        				if (!data.value.equals(sv)) {
        					outputDiff(sb, data.name, data.value.toString(), sv.toString());
        				}
        			}
        		}
        		final ProvisioningData.CoreData coreData = provisioningData.getCoreData();
        		for (ProvisioningData.Data data : coreData.data) {
        			ESetting coreSetting = (ESetting) provisioningMap.get(data.name);
        			if (coreSetting == null) {
        				Log.i("ConfigCommand", "This build doesn't support " + data.name + " core data setting.");
        			}
        			else {
        				final SettingValue sv = setCtrl.getSettingValue(coreSetting);
        				if (!data.value.equals(sv)) {
        					outputDiff(sb, data.name, data.value.toString(), sv.toString());
        				}
        			}
        		}
        		// Codecs carry only an enabled flag, so they are compared as booleans and printed
        		// as "true" or "false".
        		for (ProvisioningData.Codec codec : coreData.codecs) {
        			ESetting codecSetting = (ESetting) provisioningMap.get(codec.name);
        			if (codecSetting == null) {
        				Log.i("ConfigCommand", "This build doesn't support " + codec.name + " codec.");
        			}
        			else {
        				final boolean sv = setCtrl.getBool(codecSetting);
        				if (sv != codec.enabled) {
        					outputDiff(sb, codec.name, String.valueOf(codec.enabled), String.valueOf(sv));
        				}
        			}
        		}
        		for (ProvisioningData.Data data : provisioningData.getGuiBehaviours()) {
        			ESetting guiSetting = (ESetting) provisioningMap.get(data.name);
        			if (guiSetting == null) {
        				Log.i("ConfigCommand", "This build doesn't support " + data.name + " gui behaviour setting.");
        			}
        			else {
        				final SettingValue sv = setCtrl.getSettingValue(guiSetting);
        				if (!data.value.equals(sv)) {
        					outputDiff(sb, data.name, data.value.toString(), sv.toString());
        				}
        			}
        		}
        		for (ProvisioningData.Data data : provisioningData.getGuiData()) {
        			ESetting guiSetting = (ESetting) provisioningMap.get(data.name);
        			if (guiSetting == null) {
        				Log.i("ConfigCommand", "This build doesn't support " + data.name + " gui data setting.");
        			}
        			else {
        				final SettingValue sv = setCtrl.getSettingValue(guiSetting);
        				if (!data.value.equals(sv)) {
        					outputDiff(sb, data.name, data.value.toString(), sv.toString());
        				}
        			}
        		}
        		for (ProvisioningData.Data data : provisioningData.getLdapData()) {
        			ESetting ldapSetting = (ESetting) provisioningMap.get(data.name);
        			if (ldapSetting == null) {
        				Log.i("ConfigCommand", "This build doesn't support " + data.name + " ldap data setting.");
        			}
        			else {
        				final SettingValue sv = setCtrl.getSettingValue(ldapSetting);
        				if (!data.value.equals(sv)) {
        					outputDiff(sb, data.name, data.value.toString(), sv.toString());
        				}
        			}
        		}
        	}
        	else {
        		Log.w("ConfigCommand", "There is no last finished provisioning request!");
        		// This text makes the delta non-empty, so the reply shows the notice instead of
        		// "No delta found.".
        		sb.append("There is no last finished provisioning request!");
        	}
        	final String toSend = sb.toString();
        	final StringBuilder responseBuilder = new StringBuilder("config delta:\n");
			// An empty sb means a request existed and every known setting matched.
			if (toSend.isEmpty()) {
				responseBuilder.append("No delta found.");
			}
			else {
				responseBuilder.append(toSend);
			}
			remoteDebugController.sendResponse(responseBuilder.toString());
        }
	}

}
