package com.lanvino.common.uicf;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.common.util.INotificationAction;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class UIControllerBaseTest {

	interface IShownObserver extends IUICtrlObserver {
		void onShown(String name);
	}

	interface IShowEvents extends IUICtrlEvents {
		void show(String name);
	}

	enum EShowState implements IUIStateEnum {
		eHidden, eShown
	}

	static final List<String> sShutDown = new ArrayList<String>();

	static class ShowUICtrl extends SpecUICtrl<IShownObserver, IShowEvents, EShowState> implements IShowEvents {
		ShowUICtrl() {
			mState = EShowState.eHidden;
		}

		@Override
		public void show(final String name) {
			mState = EShowState.eShown;
			notifyObserver(new INotificationAction<IShownObserver>() {
				@Override
				public void execute(IShownObserver observer) {
					observer.onShown(name);
				}
			});
		}

		@Override
		public void onUiCtrlShutDown() {
			sShutDown.add(getClass().getSimpleName());
		}

		@Override
		public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realController) {
		}
	}

	static class OtherUICtrl extends ShowUICtrl {
	}

	static class TestUIController extends UIControllerBase {
		TestUIController() {
			addSpecificController(new ShowUICtrl());
			addSpecificController(new OtherUICtrl());
		}
	}

	@Test
	public void specificControllersAreFoundByClassNotifyAndShutDownInReverseOrder() {
		sShutDown.clear();
		TestUIController ui = new TestUIController();
		ShowUICtrl show = (ShowUICtrl) ui.getSpecUICtrl(ShowUICtrl.class);
		final List<String> shown = new ArrayList<String>();
		show.getObservable().attachObserver(new IShownObserver() {
			@Override
			public void onShown(String name) {
				shown.add(name);
			}
		});

		show.getUICtrlEvents().show("dialer");

		assertSame(OtherUICtrl.class, ui.getSpecUICtrl(OtherUICtrl.class).getClass());
		assertEquals(EShowState.eShown, show.getState());
		assertEquals(1, shown.size());
		ui.shutDownAll();
		assertEquals(2, sShutDown.size());
		assertEquals("OtherUICtrl", sShutDown.get(0));
		assertEquals("ShowUICtrl", sShutDown.get(1));
		assertNull(ui.getSpecUICtrl(ShowUICtrl.class));
	}

	@Test
	public void screenStateIsRestoredForAnEqualKeyOnly() {
		TestUIController ui = new TestUIController();
		ScreenState state = new ScreenState();
		state.setData("MessageText", "hello");
		ui.saveScreenState(new ScreenKey(7, "alice", 2), state);

		assertSame(state, ui.restoreScreenState(new ScreenKey(7, new Object[] { "alice", 2 })));
		assertNull(ui.restoreScreenState(new ScreenKey(7, "alice", 2)));
		assertNull(ui.restoreScreenState(new ScreenKey(7, "alice")));
		assertNull(ui.restoreScreenState(new ScreenKey(8, "alice", 2)));
	}
}
