package com.lanvino.voip.uicontroller.provisioning.ccs;

import com.lanvino.common.controller.settings.branding.IGuiGroupKey;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.voip.uicontroller.provisioning.ProvisioningUiMap;
import com.solmetro.gd.R;

/**
 * Maps the GUI views of the provisioning response, and their elements, onto the settings screen
 * keys. A view maps to the group key of its screen; an element of a view, named "view/element",
 * maps to the key of that name found anywhere below the view's group.
 */
public class ProvisioningUiCcsMap extends ProvisioningUiMap {

	public ProvisioningUiCcsMap(IGuiKeyMap guiKeyMap) {
		super(guiKeyMap);
	}

	@Override
	protected void initMap() {
		addView("GuiViewPreferences", R.string.UserPrefsScreen_PrefKey);
		addView("GuiViewAdvanced", R.string.AdvancedSettingsGlobalScreen_PrefKey);
		addView("GuiViewLdapSettings", R.string.LdapSettingsCateg_PrefKey);
		addView("GuiViewVoiceMail", R.string.VoiceMailCateg_PrefKey);
		// Every account view variant arrives under one of these three names.
		addView("GuiViewAccount", R.string.RootAccountPrefScreen_PrefKey);
		addView("GuiViewAccountAdvanced", R.string.AccountAdvanced_PrefKey);
		addView("GuiViewAccountFeatures", R.string.AccountSpecificFeaturesScreen_PrefKey);
	}

	/**
	 * A view whose group key is not in the key map is left unmapped.
	 */
	private void addView(String viewName, int groupKeyId) {
		IGuiKey group = mGuiKeyMap.getGuiKey(groupKeyId);
		if (group == null)
			return;
		mProvUiMap.put(viewName, group);
		if (group instanceof IGuiGroupKey)
			addElements(viewName, (IGuiGroupKey) group);
	}

	private void addElements(String viewName, IGuiGroupKey group) {
		for (IGuiKey key : group.getKeys()) {
			mProvUiMap.put(viewName + "/" + key.getName(), key);
		}
		for (IGuiGroupKey subgroup : group.getSubgroups()) {
			mProvUiMap.put(viewName + "/" + subgroup.getName(), subgroup);
			addElements(viewName, subgroup);
		}
	}
}
