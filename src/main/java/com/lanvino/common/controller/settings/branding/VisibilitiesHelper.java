package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for all operations related to GUI visibilities. 
 */
public class VisibilitiesHelper
{
	
	/** Actions invoked when traversing GUI keys tree */
	public static class GuiKeyAction {
		
		/**
		 * Context shared by all callbacks of one traversal. Subclasses read and update
		 * _visibilities in place.
		 */
		protected IGuiKeyMap _map;
		protected Branding _branding;
		protected Map<IGuiKey, EGuiVisibility> _visibilities;
		/**
		 * Caller-defined payloads, cast back by the subclass that passed them in.
		 */
		protected Object _data1;
		protected Object _data2;
		
		/** Constructor */
		public GuiKeyAction(IGuiKeyMap map, Branding branding, Map<IGuiKey, EGuiVisibility> visibilities) {
			this(map, branding, visibilities, null, null);
		}
		
		/** Constructor */
		public GuiKeyAction(IGuiKeyMap map, Branding branding, Map<IGuiKey, EGuiVisibility> visibilities, Object data) {
			this(map, branding, visibilities, data, null);
		}
		
		/** Constructor */
		public GuiKeyAction(IGuiKeyMap map, Branding branding, Map<IGuiKey, EGuiVisibility> visibilities, Object data, Object data2) {
			_map = map; 
			_branding = branding;
			_visibilities = visibilities;
			_data1 = data;
			_data2 = data2;
		}
		
		/** Invoked before group's UI elements are processed */
		public void preProcess(IGuiKey guiKey) {}
		/** Invoked after group's UI elements are done processing */
		public void postProcess(IGuiKey guiKey) {}
	}
	
	/**
	 * Finds visibility of parent group of given GUI element based on visibilities map. 
	 * @param guiKey Gui element for which parent visibility will be found.
	 * @param visibilities Visibilities map.
	 * @return Visibility of parent group of given GUI element based on visibilities map.
	 */
	private static EGuiVisibility findParentVisibility(IGuiKey guiKey, Map<IGuiKey, EGuiVisibility> visibilities) {
		// Starts at the direct group, not the key itself, and returns the nearest ancestor that
		// has an entry, or null if none does.
		for(IGuiKey parent = guiKey.getGroup(); parent != null; parent = parent.getGroup()) {
			EGuiVisibility parentvis = visibilities.get(parent);
			if(parentvis != null)
				return parentvis;
		}
		return null;
	}
	
	/**
	 * Updates account GUI visibilities by hiding account prefs not corresponding to account type.
	 * @param guiKeys All GUI element keys.
	 * @param account Account whose type is used.
	 * @param branding Branding.
	 * @param guiVisibilities Map that will be uppdated.
	 */
	public static void fixAccountTypeVisibilities(IGuiKeyMap guiKeys, Account account, Branding branding, Map<IGuiKey, EGuiVisibility> guiVisibilities) {
		// hide not matching account related prefs
		final EAccountType accType = account.getType();
		
		for(IGuiKey accRoot : guiKeys.getAccountRoots()) {
			traverseGuiKeysTree(accRoot, new GuiKeyAction(guiKeys, branding, guiVisibilities) {
				@Override
				public void preProcess(IGuiKey guiKey) {
					// Only account-related preference keys are touched, and they are only ever set
					// to Hidden, so this never makes a key visible.
					if(guiKey.getType() == EGuiKeyType.AccountRelatedPrefKey) {
						EAccSetting aset = (EAccSetting)guiKey.getTag();
						// A key without an account setting tag is only logged and keeps its
						// current visibility.
						if(aset != null) {
							if(!aset.getAccountTypes().contains(accType)) {
								_visibilities.put(guiKey, EGuiVisibility.Hidden);
							}
						}
						else
							Log.w("VisibilitiesHelper", "fixAccountTypeVisibilities - Account setting not defined for gui key: " + guiKey.getName());
					}
				}
			});
		}
	}
	
	/**
	 * Updates all account GUI visibilities by adding full visibilities in case when account template doesn't define them.
	 * @param guiKeys All GUI element keys.
	 * @param account Account whose templates are used.
	 * @param branding Branding providing account templates.
	 * @param guiVisibilities Map that will be uppdated.
	 */
	public static void fixMissingAccountVisibilities(IGuiKeyMap guiKeys, Account account, Branding branding, Map<IGuiKey, EGuiVisibility> guiVisibilities){
		
		EAccountType accountType = account.getType();
		
		// retrieve account templates list for current account type
		AccTemplate defaultTemplate = null;
		// Only the first template for this type is consulted. With none, keys fall back to their
		// parents' visibility.
		ArrayList<AccTemplate> templates = branding.getAccountTemplates(accountType, account.getTemplateType());
		if(templates != null && templates.size() > 0) {
        	defaultTemplate = templates.get(0);
        }
		
		for(IGuiKey accRoot : guiKeys.getAccountRoots()) {
			traverseGuiKeysTree(accRoot, new GuiKeyAction(guiKeys, branding, guiVisibilities, defaultTemplate) {
				@Override
				public void preProcess(IGuiKey guiKey) {
					AccTemplate defaultTemplate = (AccTemplate)_data1;
					// Precedence is an existing entry, then the template's edit visibility, then
					// the nearest ancestor's. Because preProcess runs on a group before its
					// children, a group filled in here is already found by its children's ancestor
					// lookup.
					EGuiVisibility vid = _visibilities.get(guiKey);
					if(vid == null && defaultTemplate != null)
						vid = defaultTemplate.getVisibilityForEdit(guiKey.getName());
					if(vid == null) 
						vid = findParentVisibility(guiKey, _visibilities);
					if(vid != null) {
						_visibilities.put(guiKey, vid);
					}
				}
			});
		}
	}
	
	/**
	 * Applies visibilities from branding on all existing accounts in engine.
	 * @param settings Settings.
	 * @param settingsCtrlActions Settings controller actions.
	 */
	public static void forceVisibilitiesFromBrandingOnAllExistingAccounts(ISettings<ESetting> settings, ISettingsCtrlActions settingsCtrlActions) {
		int acCnt = settings.getInt(ESetting.MaxAccounts);
		for(int i = 0; i < acCnt; i++) {
			// Setting names are built from the index, e.g. i = 2 gives Account2 and
			// Account2_GuiVisibilities. valueOf throws IllegalArgumentException if no such
			// ESetting exists.
			String accName = "Account" + i;
			String guiName = accName + "_GuiVisibilities";
			ESetting accSet = ESetting.valueOf(accName);
			ESetting guiSet = ESetting.valueOf(guiName);
			
			Map<EAccSetting, SimpleSettingValue> account = settings.getMap(accSet, EAccSetting.class, SimpleSettingValue.class);
			// The first empty account slot ends the loop, so accounts after a gap are not
			// processed.
			if(account == null)
				break;
			
			Account acc = new Account(account);
			
			// Stored per-account visibilities are the base. Branding defaults are used only when
			// the account has none.
			Map<String, EGuiVisibility> guiVisibilities = settings.getMap(guiSet, String.class, EGuiVisibility.class);
			if(guiVisibilities == null)
				guiVisibilities = settingsCtrlActions.getBranding().getGuiVisibilities();
			
			AccTemplate template = null;
			List<AccTemplate> templates = settingsCtrlActions.getAccountTemplates(acc.getType(), acc.getTemplateType());
            // The first matching template is used. Otherwise a generic one is used, except for
            // provisioned accounts, which get no template.
            if(templates != null && templates.size() > 0) {
            	template = templates.get(0);
            }
            else if(acc.getTemplateType() != EAccTemplateType.Provisioned) {
            	template = settingsCtrlActions.getGenericTemplate(acc.getType());
            }
			
            if(template != null && guiVisibilities != null) {
            	Map<IGuiKey, EGuiVisibility> templateVisibilities = template.getVisibilitiesForEdit();
        		// Template entries overwrite the base for the same key name. Other base entries
        		// are kept.
        		for(Map.Entry<IGuiKey, EGuiVisibility> templateVisibility : templateVisibilities.entrySet()) {
        			String tmplKeyName = templateVisibility.getKey().getName();
        			EGuiVisibility vid = template.getVisibilityForEdit(tmplKeyName);
        			guiVisibilities.put(tmplKeyName, vid);
        		} 
            }
            
            // Written back for every processed account, including when no template was found.
            settings.set(guiSet, guiVisibilities);
		}
	}
	
	/**
	 * Tries to hide all visible groups with only hidden descendants. 
	 * @param guiKeys All GUI element keys.
	 * @param accountRoots Account root elements.
	 * @param guiVisibilities Map that will be uppdated.
	 */
	public static void hideEmptyGroups(IGuiKeyMap guiKeys, IGuiKey[] accountRoots, Map<IGuiKey, EGuiVisibility> guiVisibilities) {
		for(IGuiKey accRoot : accountRoots) {
			traverseGuiKeysTree(accRoot, new GuiKeyAction(guiKeys, null, guiVisibilities) {
				@Override
				public void postProcess(IGuiKey guiKey) {
					// hide empty groups
					if(guiKey instanceof IGuiGroupKey) {
						// This runs in postProcess, so children are decided first. A group hidden
						// here then counts as hidden when its parent is checked.
						EGuiVisibility vis = _visibilities.get(guiKey);
						if(vis != EGuiVisibility.Hidden) {
							IGuiGroupKey grp = (IGuiGroupKey)guiKey;
							boolean ishidden = true;
							// Subgroups are checked first. Keys are examined only if every
							// subgroup is hidden.
							for(IGuiKey igrp : grp.getSubgroups()) {
								EGuiVisibility cvis = _visibilities.get(igrp);
								// A child with no visibility entry is logged but does not keep the
								// group visible. A group with no children at all is hidden.
								if(cvis == null)
									Log.w("VisibilitiesHelper", "hideEmptyGroups - Visibility not defined for gui key: " + igrp.getName());
								else if(cvis != EGuiVisibility.Hidden) {
									ishidden = false;
									break;
								}
							}
							if(ishidden) {
								for(IGuiKey igrp : grp.getKeys()) {
									EGuiVisibility cvis = _visibilities.get(igrp);
									if(cvis == null)
										Log.w("VisibilitiesHelper", "hideEmptyGroups - Visibility not defined for gui key: " + igrp.getName());
									else if(cvis != EGuiVisibility.Hidden) {
										ishidden = false;
										break;
									}
								}
							}
							if(ishidden)
								_visibilities.put(guiKey, EGuiVisibility.Hidden);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Converts map with GUI keys represented by names into map with GUI keys represented by keys.
	 * @param map Map to convert.
	 * @param visibilities Visibilities to be converted.
	 * @return Converted visibilities.
	 */
	public static Map<IGuiKey, EGuiVisibility> toKeyMap(IGuiKeyMap map, Map<String, EGuiVisibility> visibilities) {
		Map<IGuiKey, EGuiVisibility> ret = new HashMap<IGuiKey, EGuiVisibility>();
		// Null or empty input gives a new empty map, not null.
		if(visibilities == null || visibilities.size() == 0)
			return ret;
		for(Map.Entry<String, EGuiVisibility> entry : visibilities.entrySet()) {
			IGuiKey grp = map.getGuiKeyByName(entry.getKey());
			// Names with no matching key are dropped with a warning.
			if(grp != null)
				ret.put(grp, entry.getValue());
			else
				Log.w("VisibilitiesHelper", "toKeyMap - Gui key not found for name: " + entry.getKey());
		}
		return ret;
	}
	
	/**
	 * Converts map with GUI keys represented by keys into map with GUI keys represented by names.
	 * @param visibilities Visibilities to be converted.
	 * @return Converted visibilities.
	 */
	public static Map<String, EGuiVisibility> toStringMap(Map<IGuiKey, EGuiVisibility> visibilities) {
		Map<String, EGuiVisibility> ret = new HashMap<String, EGuiVisibility>();
		for(Map.Entry<IGuiKey, EGuiVisibility> entry : visibilities.entrySet()) {
			ret.put(entry.getKey().getName(), entry.getValue());
		}
		return ret;
	}
	
	/**
	 * Traverses gui keys tree and executes given action during traversal.
	 * @param guiKey Current gui key.
	 * @param action Action executed during tree traversal.
	 */
	public static void traverseGuiKeysTree(IGuiKey guiKey, GuiKeyAction action) {
		// A group gets preProcess, then all its subgroups, then its keys, then postProcess. A leaf
		// gets preProcess and postProcess back to back.
		if(guiKey instanceof IGuiGroupKey) {
			action.preProcess(guiKey);
			IGuiGroupKey grp = (IGuiGroupKey)guiKey;
			for(IGuiGroupKey subgrp : grp.getSubgroups()) {
				traverseGuiKeysTree(subgrp, action);
			}
			for(IGuiKey pref : grp.getKeys()) {
				traverseGuiKeysTree(pref, action);
			}
			action.postProcess(guiKey);
		}
		else {
			action.preProcess(guiKey);
			action.postProcess(guiKey);
		}
	}
}
