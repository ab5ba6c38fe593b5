package com.lanvino.voip.uicontroller;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The UI controller as BriaVoipService builds it on the real Controller: a screen's calls reach the
 * controller behind its specific UI controller, and its observers hear that controller's events.
 */
@RunWith(RobolectricTestRunner.class)
public class UIControllerTest {

	private IController mController;
	private IUIController mUiController;
	private final List<String> mHeard = new ArrayList<String>();

	/**
	 * The installation check looks for the native library beside the files directory, where an
	 * installed package has it.
	 */
	@Before
	public void setUp() throws IOException {
		File lib = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "lib");
		lib.mkdirs();
		new File(lib, "libnativelib.so").createNewFile();
		BriaVoipService service = Robolectric.buildService(BriaVoipService.class).create().get();
		mController = service.GetController();
		mUiController = service.GetUIController();
		assertNotNull(mUiController);
	}

	private IImUICtrlObserver recordingImObserver() {
		return (IImUICtrlObserver) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IImUICtrlObserver.class },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getDeclaringClass() == Object.class)
							return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
						mHeard.add(method.getName());
						return null;
					}
				});
	}

	@Test
	public void imScreenCallReachesTheImController() {
		IImUICtrlEvents im = mUiController.getImUICBase().getUICtrlEvents();
		im.setSessionType(ImSession.ESessionType.eSMS);
		assertEquals(ImSession.ESessionType.eSMS, mController.getImCtrl().getEvents().getSessionType());
		im.setSessionType(ImSession.ESessionType.eIM);
		assertEquals(ImSession.ESessionType.eIM, mController.getImCtrl().getEvents().getSessionType());
	}

	@Test
	public void imScreenObserverHearsTheImController() {
		IImUICtrlObserver observer = recordingImObserver();
		mUiController.getImUICBase().getObservable().attachObserver(observer);
		IImCtrlEvents imCtrl = mController.getImCtrl().getEvents();
		imCtrl.loadedSomeSessions();
		int heard = Collections.frequency(mHeard, "onImSessionListChanged");
		assertTrue(heard > 0);

		mUiController.getImUICBase().getObservable().detachObserver(observer);
		imCtrl.loadedSomeSessions();
		assertEquals(heard, Collections.frequency(mHeard, "onImSessionListChanged"));
	}

	@Test
	public void imScreensAreToldWhenTheUiControllerCloses() {
		mUiController.getImUICBase().getObservable().attachObserver(recordingImObserver());
		((UIController) mUiController).close();
		assertTrue(mHeard.contains("onImUIShutdown"));
	}

	@Test
	public void settingsUiReadsALongSettingWhole() {
		ISettingsUiCtrlActions settings = mUiController.getSettingsUICBase().getUICtrlEvents();
		long stamp = 1L << 40;
		settings.set(ESetting.TimeStamp, stamp);
		assertEquals(stamp, settings.getLong(ESetting.TimeStamp));
	}
}
