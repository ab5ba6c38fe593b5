package com.lanvino.common.controller.settings.branding;

/**
 * A key of the settings GUI: a preference or a group of them, identified by a string resource id.
 * The tag is the setting the key edits (an ESetting or EAccSetting), or null.
 */
public interface IGuiKey {

	IGuiGroupKey getGroup();

	int getId();

	String getName();

	String getPrefName();

	Object getTag();

	EGuiKeyType getType();
}
