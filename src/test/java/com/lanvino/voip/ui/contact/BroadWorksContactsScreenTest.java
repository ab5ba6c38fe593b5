package com.lanvino.voip.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.google.GoogleBillingImpl;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.UserView;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.im.ImConversationFromStartTest;
import com.lanvino.voip.ui.phone.IncomingCallScreenTest;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.solmetro.gd.R;

import org.junit.Rule;
import org.junit.rules.ExternalResource;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * An earlier run of the app turned the brand's BroadWorks feature on and the market reported it
 * bought; from the program's start, with alice registered and the BroadWorks settings pointing at
 * the XSI stand-in, the contacts screen's BroadWorks tab opens the BroadWorks list, a search
 * shows the stand-in's matching directory entries, and an entry's Add to contacts opens the contact
 * editor with its number.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadWorksContactsScreenTest {

	/** The XSI stand-in with alice (password "secret") and three directory entries, for one test. */
	public static class Xsi extends ExternalResource {
		private final TemporaryFolder mDir = new TemporaryFolder();
		private Process mServer;
		private String mAddress;

		@Override
		protected void before() throws Throwable {
			mDir.create();
			File dir = mDir.getRoot();
			Files.write(new File(dir, "users.properties").toPath(), "alice@example.com=secret\n".getBytes(StandardCharsets.UTF_8));
			Files.write(new File(dir, "directory.txt").toPath(),
					("bob@example.com;Bob;Stone;sales;2001;201\n" + "carol@example.com;Carol;Ames;sales;2002;202\n"
							+ ";Dan;Quist;sales;5551234x200;200\n").getBytes(StandardCharsets.UTF_8));
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			mServer = new ProcessBuilder(java, "-cp", "target/classes", "stubserver.xsi.XsiServer", dir.getPath(), "0").redirectErrorStream(true).start();
			String line = new BufferedReader(new InputStreamReader(mServer.getInputStream(), StandardCharsets.UTF_8)).readLine();
			mAddress = "127.0.0.1:" + line.substring("listening ".length());
		}

		@Override
		protected void after() {
			mServer.destroy();
			mDir.delete();
		}

		public String address() {
			return mAddress;
		}
	}

	@Rule
	public Xsi mXsi = new Xsi();

	/**
	 * An earlier run of the app: the BroadWorks feature (off in this brand) turned on in its
	 * settings, and the market's purchase broadcast for it, as the billing receiver hands it on.
	 * The app builds its BroadWorks parts at start when the feature is on and bought.
	 */
	public static void broadWorksOnAndBought() throws Throwable {
		Application app = RuntimeEnvironment.getApplication();
		Threading.Initialize(app);
		UtilsController.init(app, true);
		LocalString.setContext(app);
		// that run's settings and billing, without the rest of the app
		SettingsCtrl settings = new SettingsCtrl(null, app);
		settings.set(ESetting.FeatureBroadWorks, true);
		BillingCtrl billing = new BillingCtrl(app, settings);
		Intent bought = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data",
				"{\"orders\":[{\"purchaseState\":0,\"productId\":\"broadworks\",\"purchaseTime\":1}]}");
		((GoogleBillingImpl) billing.getBillingImpl()).handleBillingReceiverCommand(bought, 1);
		ShadowLooper.idleMainLooper();
	}

	/** Alice registered and the BroadWorks settings pointing at the XSI stand-in. */
	public static MainActivity startWithBroadWorks(String xsi) throws Throwable {
		broadWorksOnAndBought();
		MainActivity main = IncomingCallScreenTest.startOnWifi();
		SettingsCtrl.SettingsUpdateTransaction transaction = main.getUIController().getSettingsUICBase().getUICtrlEvents().startUpdateTransaction();
		transaction.set(ESetting.BroadWorksXsiServer, xsi);
		transaction.set(ESetting.BroadWorksXsiUsername, "alice@example.com");
		transaction.set(ESetting.BroadWorksXsiPassword, "secret");
		transaction.commitUpdates();
		// once registered, the app hands the XSI credentials to alice's account and loads her BroadWorks data
		IncomingCallScreenTest.registeredSipAccount(main, main.getUIController().getAccountsUICBase().getUICtrlEvents(), "alice", false);
		return main;
	}

	private static View byId(MainActivity main, int id) {
		return main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout().findViewById(id);
	}

	private static String screen(MainActivity main) {
		return main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen().name();
	}

	/** The names the list shows, read as LdapContactsScreenTest reads its list. */
	private static String rows(ListView list) {
		return LdapContactsScreenTest.rows(list).toString();
	}

	@Test
	public void broadWorksTabSearchShowsTheDirectorysEntries() throws Throwable {
		MainActivity main = startWithBroadWorks(mXsi.address());
		((ViewGroup) main.findViewById(R.id.navigation_control)).getChildAt(1).findViewById(R.id.sidetab_tab_button).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("AllContacts", screen(main));
		// with presence and LDAP off, the tab row shows Contacts (selected, drawn apart) and BroadWorks only
		View broadWorksTab = byId(main, R.id.b_contacts_screen_switch_to_broadworks);
		UserView.assertSelectedApart("tab row", (TextView) byId(main, R.id.b_contacts_screen_switch_to_contacts), (TextView) broadWorksTab);
		assertFalse(byId(main, R.id.b_contacts_screen_switch_to_buddies).isShown() || byId(main, R.id.b_contacts_screen_switch_to_ldap).isShown());
		UserView.tap(broadWorksTab);
		assertEquals("eBWContactListScreen", screen(main));

		ListView list = (ListView) byId(main, R.id.lv_bw_contact_screen);
		// the directory the app loaded from the stand-in once alice registered
		for (int i = 0; i < 500 && rows(list).equals("[]"); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("[Carol Ames, Dan Quist, Bob Stone]", rows(list));
		EditText search = (EditText) byId(main, R.id.broadworks_contacts_search_box_layout).findViewById(R.id.search_edit);
		// as a user sees them: the search box over the entries' rows
		UserView.assertShown("search box", search);
		LdapContactsScreenTest.assertShownAsRows(list, "Carol Ames", "Dan Quist", "Bob Stone");
		search.setText("car");
		ShadowLooper.idleMainLooper();
		assertEquals("[Carol Ames]", rows(list));

		// a user ID with an "x" in it is called whole; a number with an extension at its extension
		assertEquals("sip:bob@example.com", called(main, "bob", "Bob Stone", "bob@example.com").getRemoteUri());
		assertEquals("200", called(main, "quist", "Dan Quist", "5551234x200").getRemoteUser());

		// Add to contacts opens the contact editor with the entry's number in it
		chosen(main, "car", "Carol Ames", LocalString.getStr(R.string.addLogToContacts));
		assertEquals("eEditContacts", screen(main));
		assertEquals("2002", ((TextView) byId(main, R.id.contacts_edit_item_etNumber)).getText().toString());
	}

	/** The entry searched for, its row tapped and that item of its menu chosen. */
	private static void chosen(MainActivity main, String typed, String name, String item) throws Exception {
		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eBWContactListScreen);
		ShadowLooper.idleMainLooper();
		((EditText) byId(main, R.id.broadworks_contacts_search_box_layout).findViewById(R.id.search_edit)).setText(typed);
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) byId(main, R.id.lv_bw_contact_screen);
		LdapContactsScreenTest.assertShownAsRows(list, name);
		UserView.tap(ContactsScreenTest.shownRow(list, name));
		ImConversationFromStartTest.clickItem(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), item);
		ShadowLooper.idleMainLooper();
	}

	/** The entry searched for, its row tapped and its menu's Call item chosen: the call made, then ended. */
	private static CallData called(MainActivity main, String typed, String name, String address) throws Exception {
		chosen(main, typed, name, LocalString.getStr(R.string.tPhoneTypeCall, " " + address));
		IPhoneUIEvents phone = main.getUIController().getPhoneUICBase().getUICtrlEvents();
		ContactsScreenTest.waitFor(name + " called", () -> phone.getCallCount() == 1);
		CallData call = phone.getCallListCopy().get(0);
		phone.hangupAll();
		ContactsScreenTest.waitFor(name + "'s call ended", () -> phone.getCallCount() == 0);
		return call;
	}
}
