package com.lanvino.voip.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.phone.IncomingCallScreenTest;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.solmetro.gd.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * From the program's start with the Genband feature on and alice registered behind the licence
 * check, her account pointing at the address book stand-in (stubserver.sopi): the contacts tab opens
 * the Genband all-contacts screen, whose tabs reach the friends and the directory, where a search
 * lists the server's entries; a friend added on the friend editor is listed, and edited there.
 */
@RunWith(RobolectricTestRunner.class)
public class GenbandContactsScreenTest {

	@ClassRule
	public static TemporaryFolder sDir = new TemporaryFolder();

	// One server for the class: the accounts a test makes outlive it in this JVM (the app keeps
	// them in a static store), so a later test's primary account is an earlier test's alice.
	private static Process sServer;
	private static String sSopi;
	private MainActivity mMain;

	@BeforeClass
	public static void startServer() throws Exception {
		File dir = sDir.getRoot();
		Files.write(new File(dir, "users.properties").toPath(), "alice@example.org=secret-alice\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "gab.txt").toPath(), ("name=bob;firstName=Bob;lastName=Stone;businessPhoneNumber=2001\n"
				+ "name=carol;firstName=Carol;lastName=Ames;mobile=2002\n").getBytes(StandardCharsets.UTF_8));
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		sServer = new ProcessBuilder(java, "-cp", "target/classes", "stubserver.sopi.SopiServer", dir.getPath(), "0").redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(sServer.getInputStream(), StandardCharsets.UTF_8)).readLine();
		sSopi = "http://127.0.0.1:" + line.substring("listening ".length()) + "/sopi/";
	}

	@AfterClass
	public static void stopServer() {
		sServer.destroy();
	}

	private String screen() {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen().toString();
	}

	private View byId(int id) {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout().findViewById(id);
	}

	/** The names the list shows: of each row, the texts of those views (the Genband lists' name view by default). */
	private static List<String> rows(ListView list, int... nameViews) {
		if (nameViews.length == 0)
			nameViews = new int[] { R.id.tv_contact_name };
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			StringBuilder name = new StringBuilder();
			for (int id : nameViews) {
				TextView part = row == null ? null : (TextView) row.findViewById(id);
				if (part != null)
					name.append(name.length() == 0 ? "" : " ").append(part.getText());
			}
			if (name.length() > 0)
				names.add(name.toString());
		}
		return names;
	}

	/**
	 * The app started with the brand's Genband feature on (its controllers are made at start, so the
	 * setting is stored before), alice registered, her account (and any an earlier test left) given
	 * the stand-in's address book and directory as provisioning would; then the contacts tab.
	 */
	private void startOnContactsTab() throws Exception {
		Utils.init(RuntimeEnvironment.getApplication(), true);
		SettingsPersister.writeRaw(ESetting.FeatureGenband, new String[] { "true" });
		SettingsPersister.flush();
		mMain = IncomingCallScreenTest.startOnWifi();
		IAccountsUiCtrlActions accounts = mMain.getUIController().getAccountsUICBase().getUICtrlEvents();
		IncomingCallScreenTest.registeredSipAccount(mMain, accounts, "alice", false);
		for (Account alice : accounts.getAccounts()) {
			alice.set(EAccSetting.GenbandAccSopiServer, sSopi);
			alice.set(EAccSetting.GenbandAccEnableGlobalDirectorySearch, true);
			alice.set(EAccSetting.GenbandAccEnablePersonalAddressBook, true);
			accounts.changeAccount(alice, false);
		}

		ViewGroup tabs = (ViewGroup) mMain.findViewById(R.id.navigation_control);
		tabs.getChildAt(1).findViewById(R.id.sidetab_tab_button).performClick();
		ContactsScreenTest.waitFor("all contacts", () -> "GBAllContacts".equals(screen()));
	}

	@Test
	public void contactsTabReachesFriendsAndDirectoryWhoseSearchListsTheServersEntries() throws Exception {
		// a contact already on the phone
		ContentResolver phone = RuntimeEnvironment.getApplication().getContentResolver();
		long raw = ContentUris.parseId(phone.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues name = new ContentValues();
		name.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		name.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, "Ada");
		name.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "Lovelace");
		name.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "Ada Lovelace");
		phone.insert(ContactsContract.Data.CONTENT_URI, name);
		ContentValues number = new ContentValues();
		number.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		number.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		number.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "5551234");
		phone.insert(ContactsContract.Data.CONTENT_URI, number);

		startOnContactsTab();
		// it lists the phone's contacts, with a tab to the friends
		ListView contacts = (ListView) byId(R.id.contact_list);
		ContactsScreenTest.waitFor("phone contact listed", () -> rows(contacts, R.id.cl_contact_first_name, R.id.cl_contact_last_name).toString().contains("Lovelace"));
		assertEquals(View.VISIBLE, byId(R.id.b_contacts_screen_switch_to_genband_friends).getVisibility());
		byId(R.id.b_contacts_screen_switch_to_genband_friends).performClick();
		ContactsScreenTest.waitFor("friends", () -> "eGBFriendsContactListScreen".equals(screen()));
		// alice's account has the directory, so the friends screen has its tab
		assertEquals(View.VISIBLE, byId(R.id.b_contacts_screen_switch_to_genband_directory).getVisibility());
		byId(R.id.b_contacts_screen_switch_to_genband_directory).performClick();
		ContactsScreenTest.waitFor("directory", () -> "eGBDirectoryContactListScreen".equals(screen()));

		EditText search = (EditText) byId(R.id.gb_directory_search_box_layout).findViewById(R.id.search_edit);
		search.setText("st");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = (ListView) byId(R.id.lv_gb_contact_screen);
		ContactsScreenTest.waitFor("found", () -> !rows(list).isEmpty());
		assertEquals("[Bob Stone]", rows(list).toString());
	}

	/** The editor's phone field for that subtype (-999: the friend's address). */
	private EditText numberField(int subType) {
		ViewGroup fields = (ViewGroup) byId(R.id.contacts_edit_gb_llPhoneContainer);
		for (int i = 0; i < fields.getChildCount(); i++) {
			EditText number = (EditText) fields.getChildAt(i).findViewById(R.id.contacts_edit_item_etNumber);
			if (Integer.valueOf(subType).equals(number.getTag()))
				return number;
		}
		throw new AssertionError("no field for subtype " + subType);
	}

	@Test
	public void friendAddedOnTheEditorIsListedAndEdited() throws Exception {
		startOnContactsTab();
		byId(R.id.b_contacts_screen_switch_to_genband_friends).performClick();
		ContactsScreenTest.waitFor("friends", () -> "eGBFriendsContactListScreen".equals(screen()));

		// the friends screen's "New" menu item opens the friend editor
		shadowOf(mMain).clickMenuItem(R.id.miNewContact);
		ContactsScreenTest.waitFor("editor", () -> "eEditGBFriendScreen".equals(screen()));
		((EditText) byId(R.id.contacts_edit_gb_etFirstName)).setText("Dave");
		((EditText) byId(R.id.contacts_edit_gb_etLastName)).setText("Hill");
		((EditText) byId(R.id.contacts_edit_gb_etNickname)).setText("dave");
		numberField(-999).setText("dave@example.org");
		numberField(2).setText("3001");
		byId(R.id.contacts_edit_gb_ibSaveContact).performClick();
		ContactsScreenTest.waitFor("back on friends", () -> "eGBFriendsContactListScreen".equals(screen()));
		ListView list = (ListView) byId(R.id.lv_gb_contact_screen);
		ContactsScreenTest.waitFor("listed", () -> rows(list).equals(Arrays.asList("Dave Hill")));

		// the row opens the friend's details, whose edit button opens the editor again
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
		ContactsScreenTest.waitFor("details", () -> "ViewContacts".equals(screen()));
		byId(R.id.contacts_view_ibEditContacts).performClick();
		ContactsScreenTest.waitFor("editor again", () -> "eEditGBFriendScreen".equals(screen()));
		assertEquals("Hill", ((EditText) byId(R.id.contacts_edit_gb_etLastName)).getText().toString());
		((EditText) byId(R.id.contacts_edit_gb_etLastName)).setText("Stone");
		byId(R.id.contacts_edit_gb_ibSaveContact).performClick();
		ContactsScreenTest.waitFor("friends again", () -> "eGBFriendsContactListScreen".equals(screen()));
		ListView friends = (ListView) byId(R.id.lv_gb_contact_screen);
		ContactsScreenTest.waitFor("renamed", () -> rows(friends).equals(Arrays.asList("Dave Stone")));
	}
}
