/*
 * Ties each traversal element to the boolean setting that switches it on or off. It also offers
 * bulk views of those settings: an array, a set, and a map of current values read from settings.
 * The array and the map follow declaration order, so Stun comes first and Tsm last. The set holds
 * the same settings in ESetting order.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public enum ETravStrategyElem {

	Stun(ESetting.UseStun),
	Stun3G(ESetting.UseStun3G),
	Ice(ESetting.UseIce),
	Ice3G(ESetting.UseIce3G),
	Dns(ESetting.DnsSrv),
	Tsm(ESetting.UseTsm);
	
	private ESetting mSetting;
	
	/** Constructor */
	ETravStrategyElem(ESetting pSetting)
	{
		mSetting = pSetting;
	}
	
	/** Returns array of settings */
	public static ESetting[] getAllSettings()
	{
		ETravStrategyElem[] template = ETravStrategyElem.values();
		// Sized to the element count, six here, so index i holds the setting of the i-th constant.
		ESetting[] settings = new ESetting[template.length];
		
		for (int i = 0; i < template.length; i++)
		{
			settings[i] = template[i].getSetting();
		}
		
		return settings;
	}
	
	/** Returns set of settings */
	public static Set<ESetting> getAllSettingsSet()
	{
		ESetting[] settings = getAllSettings();
		
		Set<ESetting> set = EnumSet.noneOf(ESetting.class);
		
		for (ESetting pair : settings)
			set.add(pair);
		
		return set;
	}
	
	/** Returns traversal strategy elements as a map */
	public static Map<ETravStrategyElem, Boolean> getValuesMap(ISettings<ESetting> pSettings)
	{
		Map<ETravStrategyElem, Boolean> travStrategies = new EnumMap<ETravStrategyElem, Boolean>(ETravStrategyElem.class);
		
		ETravStrategyElem[] values = ETravStrategyElem.values();
		for (ETravStrategyElem ev : values) {
			// Each value comes from getBool on the element's setting, so the map holds one entry
			// for each of the six elements.
			travStrategies.put(ev, pSettings.getBool(ev.getSetting()));
		}
		
		return travStrategies;
	}
	
	public static ETravStrategyElem valueOfIgnoreCase(String a_sValue)
	{
		if(a_sValue == null)
			throw new IllegalArgumentException();
		
        for(ETravStrategyElem var : ETravStrategyElem.values())
        {
            if(var.name().equalsIgnoreCase(a_sValue))
              return var;
        }
        throw new IllegalArgumentException();
	}
	
	/** Returns element associated setting */
	public ESetting getSetting()
	{
		return mSetting;
	}
	
}
