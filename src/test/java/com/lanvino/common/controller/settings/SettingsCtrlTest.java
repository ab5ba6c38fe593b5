package com.lanvino.common.controller.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.uicontroller.settings.GuiKeyMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Controller's first step, the settings controller: settings start from branding, a value set is
 * read back by the next controller from SharedPreferences, observers hear changes of their groups,
 * and the GUI keys take their visibilities from branding.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsCtrlTest {

	private Context mContext;
	private IController mController;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		Utils.init(mContext, true);
		// No other controller exists yet when settings start, so the main controller answers null
		// for them, except billing and licence, which answer "not purchased" to the feature checks.
		mController = (IController) Proxy.newProxyInstance(IController.class.getClassLoader(),
				new Class<?>[] { IController.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("getBillingCtrl") || method.getName().equals("getLicenseCtrl")) {
							Class<?> events = (Class<?>) ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[1];
							return answering(IRealCtrlBase.class, answering(events, null));
						}
						return null;
					}
				});
	}

	/** An object of the interface whose methods return the given value, or false / 0 / null. */
	private static Object answering(Class<?> iface, final Object value) {
		return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				Class<?> r = method.getReturnType();
				if (r == boolean.class) return false;
				if (r == int.class) return 0;
				if (r == long.class) return 0L;
				return r.isPrimitive() ? null : value;
			}
		});
	}

	private SettingsCtrl startSettings() {
		return new SettingsCtrl(mController, mContext);
	}

	@Test
	public void settingsStartFromBranding() {
		SettingsCtrl settings = startSettings();

		assertEquals(ETravStrategy.Server, settings.getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class));
		assertEquals(10, settings.getInt(ESetting.MaxAccounts));
		assertFalse(settings.getBool(ESetting.FeatureAutoBuyG729));
		assertEquals(ESetting.getSettingsVersion(), settings.getInt(ESetting.SettingsRevision));
		Map<ECodecType, Integer> priorities = settings.getMap(ESetting.CodecPrioritiesWifi, ECodecType.class, Integer.class);
		assertEquals(Integer.valueOf(9), priorities.get(ECodecType.G711u));
		assertNotNull(settings.getBranding().getGenericTemplate(EAccountType.Sip));
		assertNotNull(settings.getBranding().getGenericTemplate(EAccountType.Xmpp));
	}

	@Test
	public void valueSetIsReadBackAfterRestart() {
		SettingsCtrl settings = startSettings();
		settings.set(ESetting.ProvisioningUsername, "alice");
		settings.set(ESetting.ProvisioningPassword, "s3cret:|pw");

		SettingsCtrl restarted = startSettings();

		assertEquals("alice", restarted.getStr(ESetting.ProvisioningUsername));
		assertEquals("s3cret:|pw", restarted.getStr(ESetting.ProvisioningPassword));
		String storedPassword = SettingsPersister.readRaw(ESetting.ProvisioningPassword).get(0);
		assertNotNull(storedPassword);
		assertFalse(storedPassword.contains("s3cret"));
	}

	@Test
	public void observersHearChangesOfTheirGroups() {
		SettingsCtrl settings = startSettings();
		RecordingObserver global = new RecordingObserver();
		RecordingObserver storage = new RecordingObserver();
		settings.attachObserver(global, new ESettingGroup[] { ESettingGroup.GlobalSettings });
		settings.attachObserver(storage, new ESettingGroup[] { ESettingGroup.AppStorage });

		settings.set(ESetting.ProvisioningUsername, "bob-" + System.nanoTime());

		assertTrue(global.heard.contains(ESetting.ProvisioningUsername));
		assertTrue(storage.heard.isEmpty());
	}

	@Test
	public void guiKeysTakeTheirVisibilitiesFromBranding() {
		SettingsCtrl settings = startSettings();

		settings.initializeGuiKeys(new GuiKeyMap(mContext));

		Map<String, EGuiVisibility> visibilities = settings.getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
		assertEquals(EGuiVisibility.Enabled, visibilities.get("RootAccountPrefScreen"));
		assertEquals(EGuiVisibility.Enabled, settings.getGenericTemplate(EAccountType.Sip).getVisibilityForAdd("UserName"));
		assertEquals(Utils.getRevision(), settings.getStr(ESetting.BuildRevision));
	}

	@Test
	public void upgradeFromRevision5CompletesCodecPriorities() {
		startSettings();
		// An install last run with settings revision 5 and a priority list missing most codecs.
		SettingsPersister.writeRaw(ESetting.SettingsRevision, new String[] { "5" });
		SettingsPersister.writeRaw(ESetting.CodecPrioritiesCell, new String[] { "G711u:3" });
		SettingsPersister.flush();

		SettingsCtrl settings = startSettings();

		assertEquals(ESetting.getSettingsVersion(), settings.getInt(ESetting.SettingsRevision));
		Map<ECodecType, Integer> cell = settings.getMap(ESetting.CodecPrioritiesCell, ECodecType.class, Integer.class);
		assertEquals(ECodecType.values().length, cell.size());
		assertEquals(Integer.valueOf(3), cell.get(ECodecType.G711u));
		assertEquals(Integer.valueOf(10), cell.get(ECodecType.G722));
	}

	@Test
	public void upgradeFromRevision4DropsARemovedCodecAtTheEndOfTheList() {
		startSettings();
		// An install last run with settings revision 4, whose priority list ends with a codec that
		// revision 5 no longer has.
		SettingsPersister.writeRaw(ESetting.SettingsRevision, new String[] { "4" });
		SettingsPersister.writeRaw(ESetting.CodecPrioritiesCell, new String[] { "G711u:3|OPUSNB:5" });
		SettingsPersister.flush();

		SettingsCtrl settings = startSettings();

		Map<ECodecType, Integer> cell = settings.getMap(ESetting.CodecPrioritiesCell, ECodecType.class, Integer.class);
		assertEquals(Integer.valueOf(3), cell.get(ECodecType.G711u));
	}

	private static class RecordingObserver implements ISettingsObserver {
		final Set<ESetting> heard = EnumSet.noneOf(ESetting.class);

		@Override
		public void onSettingsChanged(Set<ESetting> changedSettings) {
			heard.addAll(changedSettings);
		}

		@Override
		public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realController) {
		}
	}
}
