/*
 * Lists three search scopes, each paired with an integer, and resolves a scope by its name,
 * ignoring case.
 */
package com.lanvino.common.controller.settings.branding;

public enum ELdapSearchScope {

	Base(0),
	OneLevel(1),
	Subtree(2);
	
	/**
	 * Set once by the constructor: 0 for Base, 1 for OneLevel, 2 for Subtree.
	 */
	private int mIntValue;
	
	/** Constructor */
	ELdapSearchScope(int pIntValue) {
		mIntValue = pIntValue;
	}
	
	public static ELdapSearchScope valueOfIgnoreCase(String a_sValue)
	{
		if(a_sValue == null)
			throw new IllegalArgumentException();
		
        for(ELdapSearchScope var : ELdapSearchScope.values())
        {
            if(var.name().equalsIgnoreCase(a_sValue))
              return var;
        }
        throw new IllegalArgumentException();
	}
	
}
