package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsReader;

import java.util.EnumSet;
import java.util.Map;

/**
 * Defines all possible traversal strategies. 
 * Each strategy is backed by a setting holding the values of its traversal elements.
 */
public enum ETravStrategy
{
	/**
	 * Default, User, Mixed and Custom all read TravStrategyUser, so they hold the same element
	 * values and match or fail together.
	 */
	Default(ESetting.TravStrategyUser),
	Application(ESetting.TravStrategyApp),
	Server(ESetting.TravStrategyServer),
	User(ESetting.TravStrategyUser),
	Mixed(ESetting.TravStrategyUser),
	Custom(ESetting.TravStrategyUser),
	Tsm(ESetting.TravStrategyTsm);
	
	private ESetting mValuesSetting;
	
	/** Constructor */
	ETravStrategy(ESetting pValuesSetting)
	{
		mValuesSetting = pValuesSetting;
	}
	
	/**
	 * Determines strategies that are matching current traversal settings.
	 * @param pSettingsReader Settings reader.
	 */
	public static EnumSet<ETravStrategy> determineStrategy(ISettingsReader<ESetting> pSettingsReader)
	{
		EnumSet<ETravStrategy> matchingStrategies = EnumSet.noneOf(ETravStrategy.class);
		
		// With the TSM tunnel feature on and its element enabled, Tsm is the only result and the
		// other strategies are not checked.
		if (pSettingsReader.getBool(ESetting.FeatureTsmTunnel) && pSettingsReader.getBool(ETravStrategyElem.Tsm.getSetting()))
		{
			matchingStrategies.add(ETravStrategy.Tsm);
		}
		else
		{
			for (ETravStrategy strategy : values())
			{
				// Tsm is skipped here, so it is reported only through the branch above.
				if (strategy != Tsm && strategy.isMatchingStrategy(pSettingsReader))
					matchingStrategies.add(strategy);
			}
		}
		
		return matchingStrategies;
	}
	
	public static ETravStrategy valueOfIgnoreCase(String a_sValue)
	{
		if(a_sValue == null)
			throw new IllegalArgumentException();
		
        for(ETravStrategy var : ETravStrategy.values())
        {
            if(var.name().equalsIgnoreCase(a_sValue))
              return var;
        }
        throw new IllegalArgumentException();
	}
	
	/**
	 * Applies strategy to settings.
	 * @param pSettings Settings to set strategy to.
	 */
	public void applyStrategy(ISettings<ESetting> pSettings)
	{
		Map<ETravStrategyElem, Boolean> travStratElems = pSettings.getMap(mValuesSetting, 
				ETravStrategyElem.class, Boolean.class);
		
		// Only elements present in the stored map are written. Settings of absent elements keep
		// their current values.
		for (Map.Entry<ETravStrategyElem, Boolean> pair : travStratElems.entrySet())
		{
			boolean enable = pair.getValue();
			pSettings.set(pair.getKey().getSetting(), Boolean.valueOf(enable));
		}
	}
	
	/**
	 * Checks if a traversal strategy is matching the current traversal settings. This is done by comparing strategy flags and current settings.
	 * @param pSettingsReader Settings reader.
	 * @return True if strategy is matching settings, false otherwise.
	 */
	public boolean isMatchingStrategy(ISettingsReader<ESetting> pSettingsReader)
	{
		Map<ETravStrategyElem, Boolean> travStratElems = pSettingsReader.getMap(mValuesSetting, ETravStrategyElem.class, Boolean.class);
		
		// A strategy whose stored map is empty matches any settings.
		boolean match = true;
		for (Map.Entry<ETravStrategyElem, Boolean> pair : travStratElems.entrySet()) {
			if(pair.getValue().booleanValue() != pSettingsReader.getBool(pair.getKey().getSetting())) {
				match = false;
				break;
			}
		}
		return match;
	}
}
