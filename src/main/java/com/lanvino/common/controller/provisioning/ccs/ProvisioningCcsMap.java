package com.lanvino.common.controller.provisioning.ccs;

import com.lanvino.common.controller.provisioning.ProvisioningMap;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.IGuiKey;

import java.util.Map;

/**
 * Maps the element names of a CCS provisioning document, as ProvisioningCcsXmlHandler builds them
 * ("CoreData/..", "Account/..", "AppData/..", "LdapData/..", "GuiBehaviour/.."), to the settings
 * they set. Only the names listed here are applied; the GUI keys come from the branding's map.
 */
public class ProvisioningCcsMap extends ProvisioningMap {

	public ProvisioningCcsMap(Map<String, IGuiKey> springMap) {
		super(springMap);
	}

	@Override
	protected void initMap() {
		// Account data
		mProvMap.put("Account/type", EAccSetting.Type);
		mProvMap.put("Account/accountName", EAccSetting.AccountName);
		mProvMap.put("Account/username", EAccSetting.UserName);
		mProvMap.put("Account/password", EAccSetting.Password);
		mProvMap.put("Account/domain", EAccSetting.Domain);
		mProvMap.put("Account/displayName", EAccSetting.DisplayName);
		mProvMap.put("Account/authName", EAccSetting.AuthName);
		mProvMap.put("Account/outboundProxy", EAccSetting.OutProxy);
		mProvMap.put("Account/voiceMailNumber", EAccSetting.VMNumber);
		mProvMap.put("Account/sipTransport", EAccSetting.SipTransport);
		mProvMap.put("Account/encryptAudio", EAccSetting.EncryptAudio);
		mProvMap.put("Account/dtmfType", EAccSetting.DtmfType);
		mProvMap.put("Account/videoEnabled", EAccSetting.VideoEnabled);
		mProvMap.put("Account/xmppResource", EAccSetting.XmppResource);
		mProvMap.put("Account/xmppPriority", EAccSetting.XmppPriority);

		// Dial plan rules, numbered in document order
		mProvMap.put("Account/Rule1", EAccSetting.DialPlan1);
		mProvMap.put("Account/Rule2", EAccSetting.DialPlan2);
		mProvMap.put("Account/Rule3", EAccSetting.DialPlan3);
		mProvMap.put("Account/Rule4", EAccSetting.DialPlan4);
		mProvMap.put("Account/Rule5", EAccSetting.DialPlan5);
		mProvMap.put("Account/Rule6", EAccSetting.DialPlan6);
		mProvMap.put("Account/Rule7", EAccSetting.DialPlan7);
		mProvMap.put("Account/Rule8", EAccSetting.DialPlan8);

		// Core data
		mProvMap.put("CoreData/dns/dnsServer1", ESetting.DnsServer1);
		mProvMap.put("CoreData/dns/dnsServer2", ESetting.DnsServer2);
		mProvMap.put("CoreData/stunServer", ESetting.StunSrv);
		mProvMap.put("CoreData/verifyTlsCert", ESetting.VerifyTlsCert);
		mProvMap.put("CoreData/sipT1Timeout", ESetting.SipT1Timeout);
		mProvMap.put("CoreData/sipT2Timeout", ESetting.SipT2Timeout);
		mProvMap.put("CoreData/sipT4Timeout", ESetting.SipT4Timeout);
		mProvMap.put("CoreData/sipTDTimeout", ESetting.SipTDTimeout);
		mProvMap.put("CoreData/sipTcpConnectTimeout", ESetting.SipTCPConnectTimeout);
		mProvMap.put("CoreData/sipTransactionTimeout", ESetting.SipTransactionTimeout);
		mProvMap.put("CoreData/sipFailoverMinDelay", ESetting.SipFailoverMinDelay);
		mProvMap.put("CoreData/sipFailoverAdditionalRandomDelay", ESetting.SipFailoverAdditionalRandomDelay);
		mProvMap.put("CoreData/videoQualityLevel", ESetting.VideoQualityLevel);
		mProvMap.put("CoreData/ringbackTone", ESetting.RingbackTone);
		mProvMap.put("CoreData/tsmTransport", ESetting.TsmTransport);
		mProvMap.put("CoreData/tscfMediaTransport", ESetting.TscfMediaTransport);

		// Codecs: one entry per codec and network, named after the codec type
		for (ECodecType codec : ECodecType.values()) {
			mProvMap.put("CoreData/CodecWifi/" + codec.name(), codec.getWifiSetting());
			mProvMap.put("CoreData/CodecCell/" + codec.name(), codec.getCellSetting());
		}

		// Application data
		mProvMap.put("AppData/callRecordingEnabled", ESetting.CallRecordingEnabled);
		mProvMap.put("AppData/SopiClient_mobileDN", EAccSetting.GenbandMobileDn);
		mProvMap.put("AppData/SopiClient_mobileDataCallingMode", EAccSetting.GenbandMobileDataCallingMode);
		mProvMap.put("AppData/SopiClient_presenceMode", EAccSetting.GenbandPresenceMode);
		mProvMap.put("AppData/SopiClient_presenceListUri", EAccSetting.GenbandPresenceListUri);
		mProvMap.put("AppData/SopiClient_imMessageMode", EAccSetting.GenbandIMMessageMode);
		mProvMap.put("AppData/SopiClient_imMessageKey", EAccSetting.GenbandImMessageKey);

		// GUI behaviours
		mProvMap.put("GuiBehaviour/hideAddAccountButton", ESetting.FeatureHideAddAccountButton);

		// LDAP directory
		mProvMap.put("LdapData/enabled", ESetting.LdapEnabled);
		mProvMap.put("LdapData/server", ESetting.LdapServer);
		mProvMap.put("LdapData/userName", ESetting.LdapUserName);
		mProvMap.put("LdapData/password", ESetting.LdapPassword);
		mProvMap.put("LdapData/useSSL", ESetting.LdapUseSSL);
		mProvMap.put("LdapData/rootDN", ESetting.LdapRootDN);
		mProvMap.put("LdapData/searchBaseDN", ESetting.LdapSearchBaseDN);
		mProvMap.put("LdapData/searchScope", ESetting.LdapSearchScope);
		// ldap_map entries are named by their value and carry the filter
		mProvMap.put("LdapData/displayName", ESetting.LdapFilterDisplayName);
		mProvMap.put("LdapData/firstName", ESetting.LdapFilterFirstName);
		mProvMap.put("LdapData/lastName", ESetting.LdapFilterLastName);
		mProvMap.put("LdapData/email", ESetting.LdapFilterEmail);
		mProvMap.put("LdapData/workPhone", ESetting.LdapFilterWorkPhone);
		mProvMap.put("LdapData/homePhone", ESetting.LdapFilterHomePhone);
		mProvMap.put("LdapData/mobilePhone", ESetting.LdapFilterMobilePhone);
		mProvMap.put("LdapData/softphone", ESetting.LdapFilterSoftphone);
		mProvMap.put("LdapData/jabber", ESetting.LdapFilterJabber);
		mProvMap.put("LdapData/jobTitle", ESetting.LdapFilterJobTitle);
		mProvMap.put("LdapData/department", ESetting.LdapFilterDepartment);
		mProvMap.put("LdapData/city", ESetting.LdapFilterCity);
	}
}
