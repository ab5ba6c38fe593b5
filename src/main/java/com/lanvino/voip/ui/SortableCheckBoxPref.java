package com.lanvino.voip.ui;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A codec check box whose place in its list is the codec's priority: the list shows codecs by
 * descending priority, and each entry's order is its priority negated.
 */
public class SortableCheckBoxPref extends CheckBoxPreference {

	public SortableCheckBoxPref(Context context) {
		super(context);
	}

	/**
	 * Turns the check boxes of each codec screen into sortable ones ordered by the stored codec
	 * priorities.
	 */
	public static void sPrepareSortableCheckBoxPrefs(PreferenceScreen root, ISettingsUiCtrlActions settings) {
		prepareScreen(root, settings, R.string.CellCodecsScreen_PrefKey, ESetting.CodecPrioritiesCell);
		prepareScreen(root, settings, R.string.WiFiCodecsScreen_PrefKey, ESetting.CodecPrioritiesWifi);
		prepareScreen(root, settings, R.string.CellVideoCodecsScreen_PrefKey, ESetting.VideoCodecPrioritiesCell);
		prepareScreen(root, settings, R.string.WiFiVideoCodecsScreen_PrefKey, ESetting.VideoCodecPrioritiesWifi);
	}

	private static void prepareScreen(PreferenceScreen root, ISettingsUiCtrlActions settings, int screenKeyRes,
			ESetting prioritiesSetting) {
		Preference found = root.findPreference(LocalString.getStr(screenKeyRes));
		if (!(found instanceof PreferenceGroup)) {
			return;
		}
		PreferenceGroup group = (PreferenceGroup) found;
		Map<ECodecType, Integer> priorities = settings.getMap(prioritiesSetting, ECodecType.class, Integer.class);

		List<CheckBoxPreference> boxes = new ArrayList<CheckBoxPreference>();
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference pref = group.getPreference(i);
			if (pref instanceof CheckBoxPreference && !(pref instanceof SortableCheckBoxPref)) {
				boxes.add((CheckBoxPreference) pref);
			}
		}
		for (CheckBoxPreference box : boxes) {
			SortableCheckBoxPref sortable = new SortableCheckBoxPref(root.getContext());
			sortable.setKey(box.getKey());
			sortable.setTitle(box.getTitle());
			sortable.setSummary(box.getSummary());
			sortable.setPersistent(box.isPersistent());
			sortable.setChecked(box.isChecked());
			sortable.setEnabled(box.isEnabled());
			sortable.setOnPreferenceChangeListener(box.getOnPreferenceChangeListener());
			sortable.setOnPreferenceClickListener(box.getOnPreferenceClickListener());
			sortable.setOrder(-priorityOf(settings, box.getKey(), priorities));
			group.removePreference(box);
			group.addPreference(sortable);
		}
	}

	private static int priorityOf(ISettingsUiCtrlActions settings, String prefKey, Map<ECodecType, Integer> priorities) {
		IGuiKey guiKey = settings.getGuiKeyMap().getGuiKeyByPrefName(prefKey);
		if (guiKey == null || priorities == null) {
			return 0;
		}
		Integer priority = priorities.get(ECodecType.getCodecType((ESetting) guiKey.getTag()));
		return priority != null ? priority : 0;
	}
}
