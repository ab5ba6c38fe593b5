package com.lanvino.common.controller.settings.branding;

/**
 * A GUI key that holds other keys and subgroups.
 */
public interface IGuiGroupKey extends IGuiKey {

	IGuiKey[] getKeys();

	IGuiGroupKey[] getSubgroups();
}
