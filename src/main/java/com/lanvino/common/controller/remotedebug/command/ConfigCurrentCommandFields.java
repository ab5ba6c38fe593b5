/*
 * Holds the fixed list of setting names that the "config current" remote debug command may report,
 * and answers whether a given name is on it. The names are stored lower-cased once, when the class
 * is loaded, and each lookup lower-cases its argument the same way, so the check ignores case.
 */
package com.lanvino.common.controller.remotedebug.command;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ConfigCurrentCommandFields {
	
	/**
	 * A fixed locale keeps lower-casing the same on every device; under some default locales, such
	 * as Turkish, "I" would not become "i" and lookups would fail.
	 */
	private static final Locale locale = Locale.ENGLISH;
	/**
	 * Filled only by the static block below; a HashSet keeps one copy of a name added twice, so a
	 * repeated entry does not change any result.
	 */
	private static Set<String> fieldSet =  new HashSet<String>();
	/**
	 * Each entry is written in mixed case and lower-cased on insertion, so a new name can be added
	 * in the same form that ESetting.getName returns.
	 */
	static
	{
		fieldSet.add("DnsServer1".toLowerCase(locale));
		fieldSet.add("DnsServer2".toLowerCase(locale));
		fieldSet.add("DnsServer3".toLowerCase(locale));
		fieldSet.add("DnsServer4".toLowerCase(locale));
		fieldSet.add("UsePrack".toLowerCase(locale));
		fieldSet.add("UseRport".toLowerCase(locale));
		fieldSet.add("UseVpn".toLowerCase(locale));
		fieldSet.add("VerifyTlsCert".toLowerCase(locale));
		fieldSet.add("ProvisioningIgnoreTlsCertVerify".toLowerCase(locale));
		fieldSet.add("RTPPortStart".toLowerCase(locale));
		fieldSet.add("RingbackTone".toLowerCase(locale));
		fieldSet.add("StrictSdpPort".toLowerCase(locale));
		fieldSet.add("IncludeSystemDefalutDns".toLowerCase(locale));
		fieldSet.add("QoS".toLowerCase(locale));
		fieldSet.add("DnsSrv".toLowerCase(locale));
		fieldSet.add("ImPresence".toLowerCase(locale));
		fieldSet.add("Sms".toLowerCase(locale));
		fieldSet.add("RingbackTone".toLowerCase(locale));
		fieldSet.add("ServerProbationPeriod".toLowerCase(locale));
		fieldSet.add("StrictSdpPort".toLowerCase(locale));
		fieldSet.add("StunSrv".toLowerCase(locale));
		fieldSet.add("TscfMediaRedundancyFactor".toLowerCase(locale));
		fieldSet.add("TscfMediaTransport".toLowerCase(locale));
		fieldSet.add("TscfMediaUseBalancing".toLowerCase(locale));
		fieldSet.add("TsmSrv".toLowerCase(locale));
		fieldSet.add("TsmTransport".toLowerCase(locale));
		fieldSet.add("TscfUseNagle".toLowerCase(locale));
		fieldSet.add("UseDestinationIpAffinity".toLowerCase(locale));
		fieldSet.add("UseStun".toLowerCase(locale));
		fieldSet.add("UseStun3G".toLowerCase(locale));
		fieldSet.add("IncludeSystemDefalutDns".toLowerCase(locale));
		fieldSet.add("UseTsm".toLowerCase(locale));
		fieldSet.add("Vad".toLowerCase(locale));
		fieldSet.add("VariableBitrate".toLowerCase(locale));
		fieldSet.add("NoiseReductionOut".toLowerCase(locale));
		fieldSet.add("NoiseReduction".toLowerCase(locale));
		fieldSet.add("Allow3gCall".toLowerCase(locale));
		fieldSet.add("AllowVoipCalls".toLowerCase(locale));
		fieldSet.add("G711uCell".toLowerCase(locale));
		fieldSet.add("G711aCell".toLowerCase(locale));
		fieldSet.add("GSMCell".toLowerCase(locale));
		fieldSet.add("ILBCCell".toLowerCase(locale));
		fieldSet.add("G729Cell".toLowerCase(locale));
		fieldSet.add("G722Cell".toLowerCase(locale));
		fieldSet.add("SILKNBCell".toLowerCase(locale));
		fieldSet.add("SILKWBCell".toLowerCase(locale));
		fieldSet.add("SILKHDCell".toLowerCase(locale));
		fieldSet.add("AMRWBCell".toLowerCase(locale));
		fieldSet.add("OPUSFBCell".toLowerCase(locale));
		fieldSet.add("G711uWifi".toLowerCase(locale));
		fieldSet.add("G711aWifi".toLowerCase(locale));
		fieldSet.add("GSMWifi".toLowerCase(locale));
		fieldSet.add("ILBCWifi".toLowerCase(locale));
		fieldSet.add("G729Wifi".toLowerCase(locale));
		fieldSet.add("G722Wifi".toLowerCase(locale));
		fieldSet.add("SILKNBWifi".toLowerCase(locale));
		fieldSet.add("SILKWBWifi".toLowerCase(locale));
		fieldSet.add("SILKHDWifi".toLowerCase(locale));
		fieldSet.add("AMRWBWifi".toLowerCase(locale));
		fieldSet.add("OPUSFBWifi".toLowerCase(locale));
		fieldSet.add("Vibrate".toLowerCase(locale));
		fieldSet.add("VideoEnabled".toLowerCase(locale));
		fieldSet.add("ProvisioningAutoLogin".toLowerCase(locale));
		fieldSet.add("H264Wifi".toLowerCase(locale));
		fieldSet.add("VP8Wifi".toLowerCase(locale));
		fieldSet.add("H264Cell".toLowerCase(locale));
		fieldSet.add("VP8Cell".toLowerCase(locale));
		fieldSet.add("PlayRingtone".toLowerCase(locale));
	}
	
	/**
	 * Returns true when the lower-cased name is in the set, so "UseVpn", "usevpn" and "USEVPN" all
	 * give true, while a name not listed gives false. A null argument throws NullPointerException
	 * at toLowerCase.
	 */
	public static boolean show(String fieldName) {
		final String lowerCaseFieldName = fieldName.toLowerCase(locale);
		return (fieldSet.contains(lowerCaseFieldName));
	}

}
