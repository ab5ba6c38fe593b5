package com.briaccs.voip;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.uicontroller.settings.GuiKeyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The resources as the code reads them: the preference screens the settings activities load, and
 * the names the code looks up by name.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	/** Every value preference of a settings screen has the gui key that loads and saves it. */
	@Test
	public void preferenceScreensHoldOnlyKeysTheGuiKeyMapKnows() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		GuiKeyMap map = new GuiKeyMap(context);
		List<String> missing = new ArrayList<String>();
		int values = 0;
		for (int xml : new int[] { R.xml.preferences, R.xml.advanced_settings, R.xml.account_details }) {
			XmlResourceParser parser = context.getResources().getXml(xml);
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e != XmlPullParser.START_TAG || !isValuePreference(parser.getName()))
					continue;
				values++;
				String key = context.getString(parser.getAttributeResourceValue(ANDROID_NS, "key", 0));
				IGuiKey guiKey = map.getGuiKeyByPrefName(key);
				// AccountDetailsAct computes the dial plan previews itself; every other value needs
				// the setting its gui key is tagged with.
				if (guiKey == null || (guiKey.getTag() == null && !key.startsWith("DialPlanResult")))
					missing.add(key);
			}
		}
		assertTrue(values > 100);
		assertEquals("value preferences without a gui key", new ArrayList<String>(), missing);
	}

	/** Names looked up by name resolve, and the build's base licence type keeps the licence check. */
	@Test
	public void namesLookedUpByNameResolve() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Utils.init also loads font assets; only its resource look-ups are needed here.
		Field utilsContext = Utils.class.getDeclaredField("context");
		utilsContext.setAccessible(true);
		utilsContext.set(null, context);
		Resources res = context.getResources();
		for (Presence.EPresenceStatus status : Presence.EPresenceStatus.values()) {
			assertNotNull(res.getDrawable(status.getIconResourceId()));
			assertTrue(status.getString().length() > 0);
		}
		assertNotNull(Utils.getResourceBitmapDrawable("contact_default_picture").getBitmap());
		assertEquals(EBaseLicenseType.eCounterpath, LicenseUtil.getAppBaseLicenseType());
	}

	private static boolean isValuePreference(String tag) {
		return tag.endsWith("CheckBoxPreference") || tag.endsWith("ListPreference")
				|| tag.endsWith("EditTextPreference") || tag.endsWith("RingtonePreference");
	}
}
