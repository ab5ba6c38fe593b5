package com.lanvino.voip.ui;

import static com.lanvino.voip.ui.ImAndBuddyScreensTest.byName;
import static com.lanvino.voip.ui.ImAndBuddyScreensTest.screen;
import static com.lanvino.voip.ui.ImAndBuddyScreensTest.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.lanvino.common.controller.commlog.CommLog;
import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.commlog.CommLogUICtrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * From the program's start, with two finished calls reported to the call log, the call log
 * screen's filter buttons, its rows and their context menu (add to contacts, delete) reach their
 * handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogScreenTest {

	private MainActivity mMain;

	private int rows() {
		ShadowLooper.idleMainLooper();
		return ((ListView) byName(mMain, "lvCL_list")).getAdapter().getCount();
	}

	private String firstNumber() {
		return ((CommLogDataObject) ((ListView) byName(mMain, "lvCL_list")).getAdapter().getItem(0)).getNumber();
	}

	private static CommLog finishedCall(String number, int direction, ICommLog.ECallStatus status) {
		CommLog call = new CommLog();
		call.setRemoteExtension(number);
		call.setRemoteName("Bob");
		call.setDisplayName("Bob");
		call.setRemoteDomain("example.com");
		call.setTime(new Date());
		call.setDirection(direction);
		call.setCallStatus(status);
		return call;
	}

	/** Chooses the item whose title starts with the given text in row 0's context menu. */
	private void contextItem(String title) throws Exception {
		ListView list = (ListView) byName(mMain, "lvCL_list");
		Field info = AbsListView.class.getDeclaredField("mContextMenuInfo");
		info.setAccessible(true);
		info.set(list, new AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(0, null, list), 0, 0));
		ContextMenuBuilder menu = new ContextMenuBuilder(mMain);
		list.createContextMenu(menu);
		MenuItem chosen = null;
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().startsWith(title))
				chosen = menu.getItem(i);
		assertNotNull("no context item " + title, chosen);
		menu.performItemAction(chosen, 0);
		ShadowLooper.idleMainLooper();
	}

	private void waitForRows(int count) throws Exception {
		for (int i = 0; i < 300 && rows() != count; i++)
			Thread.sleep(10);
		assertEquals(count, rows());
	}

	@Test
	public void filtersRowsAndContextMenuReachTheirHandlers() throws Exception {
		mMain = (MainActivity) MainActivityTabsTest.startMainActivity();
		CommLogUICtrl log = (CommLogUICtrl) mMain.getUIController().getLogUICBase();
		log.onNewCommLog(finishedCall("2001", 0, ICommLog.ECallStatus.CALL_STATUS_ANSWERED));
		log.onNewCommLog(finishedCall("2002", 1, ICommLog.ECallStatus.CALL_STATUS_MISSED));
		// With a missed call the screen opens on its Missed filter.
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.CommLogMainScreen);
		waitForRows(1);
		assertEquals("2002", firstNumber());

		byName(mMain, "call_log_tab_screen_btnFilterOut").performClick();
		waitForRows(1);
		assertEquals("2001", firstNumber());
		byName(mMain, "call_log_tab_screen_btnFilterAll").performClick();
		waitForRows(2);

		// A row opens its details; their back button returns to the list.
		ListView list = (ListView) byName(mMain, "lvCL_list");
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		ShadowLooper.idleMainLooper();
		assertEquals("CommLogDetailScreen2", screen(mMain));
		byName(mMain, "ibBack_CommLogDetails").performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("CommLogMainScreen", screen(mMain));

		// The row's context menu: add its caller to the contacts, then delete the row.
		contextItem(str(mMain, "addLogToContacts"));
		assertEquals("eEditContacts", screen(mMain));
		assertTrue(((TextView) byName(mMain, "contacts_edit_item_etNumber")).getText().toString().startsWith("200"));
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.CommLogMainScreen);
		waitForRows(2);
		contextItem(str(mMain, "deletLog"));
		waitForRows(1);
	}
}
