/*
 * Lists the kinds of account template; valueOfIgnoreCase matches a constant name ignoring case and
 * throws IllegalArgumentException for null or unknown input.
 */
package com.lanvino.common.controller.settings.branding;

public enum EAccTemplateType {
	Generic,
	Branded,
	Provisioned,
	Itsp,
	SectionHeader;
	
	public static EAccTemplateType valueOfIgnoreCase (String val) {
		if(val == null) {
			throw new IllegalArgumentException();
		}
		for( EAccTemplateType currentEnum : values() ) {
			if( currentEnum.name().equalsIgnoreCase(val)) {
				return currentEnum;
			}
		}
		throw new IllegalArgumentException();
	}
}
