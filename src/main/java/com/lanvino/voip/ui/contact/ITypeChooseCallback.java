package com.lanvino.voip.ui.contact;

/**
 * Told which phone number sub type was picked, with its label for a custom type.
 */
public interface ITypeChooseCallback {
	void onSubTypeChoosen(int subType, String subtypeLabel);
}
