package com.lanvino.common.controller.settings.branding;

/**
 * Kinds of GUI keys: account or global, group or single preference, or other GUI elements.
 */
public enum EGuiKeyType {
	AccountRelatedGroupKey,
	AccountRelatedPrefKey,
	GlobalGroupKey,
	GlobalPrefKey,
	Other
}
