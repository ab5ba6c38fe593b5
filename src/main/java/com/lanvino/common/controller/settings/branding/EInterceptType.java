/*
 * Lists the three intercept choices and resolves a name to one of them, without regard to case.
 */
package com.lanvino.common.controller.settings.branding;

public enum EInterceptType
{
	Never,
	Ask,
	Always;
	
	public static EInterceptType valueOfIgnoreCase(String a_sValue)
	{
		if(a_sValue == null)
			throw new IllegalArgumentException();
		
        for(EInterceptType var : EInterceptType.values())
        {
            if(var.name().equalsIgnoreCase(a_sValue))
              return var;
        }
        // Reached when no constant's name matches.
        throw new IllegalArgumentException();
	}
}
