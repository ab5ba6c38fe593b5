package com.lanvino.voip.ui;

import static com.lanvino.voip.ui.ImAndBuddyScreensTest.byName;
import static com.lanvino.voip.ui.ImAndBuddyScreensTest.screen;
import static com.lanvino.voip.ui.ImAndBuddyScreensTest.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.lanvino.common.controller.commlog.CommLog;
import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingImplListener;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.commlog.CommLogUICtrl;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * From the program's start, with two finished calls reported to the call log, the call log
 * screen's filter buttons (shown with their words, the selected one drawn apart, tapped at their
 * places), its rows (shown with name and time), the details' buttons and the rows' context menu (add
 * to contacts, delete) reach their handlers; BroadWorks with its enterprise call log turned on and
 * bought while the app runs leaves the filters working.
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

	private TextView filter(String name) {
		return (TextView) byName(mMain, "call_log_tab_screen_btnFilter" + name);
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

	/** Asserts the list shows that many rows, each with its caller's name (or number), the time and its call button's word. */
	private void assertRowsShown(int count) {
		ListView list = (ListView) byName(mMain, "lvCL_list");
		assertEquals(count, list.getChildCount());
		for (int i = 0; i < count; i++) {
			View row = list.getChildAt(i);
			UserView.assertShownWithWordOrArt("row " + i + "'s name", row.findViewById(R.id.tvFirstName_CommLogMain));
			UserView.assertShownWithWordOrArt("row " + i + "'s time", row.findViewById(R.id.tvCallTime_CommLogMain));
			UserView.assertShownWithWord("row " + i + "'s call button", row.findViewById(R.id.ivCall_CommLogMain), mMain.getString(R.string.callLog));
		}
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
		UserView.assertSelectedApart("filters", filter("Missed"), filter("All"), filter("In"), filter("Out"));

		byName(mMain, "call_log_tab_screen_btnFilterOut").performClick();
		waitForRows(1);
		assertEquals("2001", firstNumber());
		// Tapped at their places: All lists both calls as rows, Missed only the missed one.
		UserView.tap(byName(mMain, "call_log_tab_screen_btnFilterAll"));
		waitForRows(2);
		assertRowsShown(2);
		UserView.assertSelectedApart("filters", filter("All"), filter("In"), filter("Out"), filter("Missed"));
		UserView.tap(byName(mMain, "call_log_tab_screen_btnFilterMissed"));
		waitForRows(1);
		assertRowsShown(1);
		assertEquals("2002", firstNumber());
		UserView.tap(byName(mMain, "call_log_tab_screen_btnFilterAll"));
		waitForRows(2);

		// A row opens its details, whose buttons show their words or icons; Back returns to the list.
		ListView list = (ListView) byName(mMain, "lvCL_list");
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		ShadowLooper.idleMainLooper();
		assertEquals("CommLogDetailScreen2", screen(mMain));
		int buttons = 0;
		for (int i = 1; i <= 7; i++)
			if (byName(mMain, "llButtonAndDivider_" + i).getVisibility() == View.VISIBLE) {
				UserView.assertShownWithWordOrArt("details button " + i, byName(mMain, "btn" + i + "_CommLogDetails"));
				buttons++;
			}
		assertTrue("the details show no buttons", buttons > 0);
		UserView.assertShownWithWordOrArt("Back", byName(mMain, "ibBack_CommLogDetails"));
		UserView.tap(byName(mMain, "ibBack_CommLogDetails"));
		assertEquals("CommLogMainScreen", screen(mMain));

		// The row's context menu: add its caller to the contacts, then delete the row.
		contextItem(str(mMain, "addLogToContacts"));
		assertEquals("eEditContacts", screen(mMain));
		assertTrue(((TextView) byName(mMain, "contacts_edit_item_etNumber")).getText().toString().startsWith("200"));
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.CommLogMainScreen);
		waitForRows(2);
		contextItem(str(mMain, "deletLog"));
		waitForRows(1);

		// BroadWorks, on with its enterprise call log (as a provisioning sets them), bought while
		// the app runs: the log still filters its rows.
		SettingsCtrl.SettingsUpdateTransaction transaction = mMain.getUIController().getSettingsUICBase().getUICtrlEvents().startUpdateTransaction();
		transaction.set(ESetting.FeatureBroadWorks, true);
		transaction.set(ESetting.BroadWorksEnterpriseCallLog, true);
		transaction.commitUpdates();
		((IBillingImplListener) BriaVoipService.Instance().GetController().getBillingCtrl().getEvents())
				.onItemPurchasedStateChange(EBillingItem.BroadWorksFeature, true);
		UserView.tap(byName(mMain, "call_log_tab_screen_btnFilterIn"));
		UserView.tap(byName(mMain, "call_log_tab_screen_btnFilterAll"));
		waitForRows(1);
	}
}
