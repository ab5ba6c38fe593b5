package com.lanvino.common.controller.settings.branding;

/**
 * All GUI keys, looked up by resource id, name, preference name or type.
 */
public interface IGuiKeyMap {

	IGuiKey[] getAccountRoots();

	IGuiKey[] getGlobalRoots();

	IGuiKey getGuiKey(int id);

	IGuiKey getGuiKeyByName(String name);

	IGuiKey getGuiKeyByPrefName(String prefName);

	IGuiKey[] getGuiKeysByType(EGuiKeyType... types);
}
