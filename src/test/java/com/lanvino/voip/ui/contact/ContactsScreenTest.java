package com.lanvino.voip.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.android.internal.view.menu.ContextMenuBuilder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.MainActivityTabsTest;
import com.lanvino.voip.ui.PreferencesAct;
import com.lanvino.voip.ui.PreferencesActTest;
import com.lanvino.voip.ui.UserView;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.solmetro.gd.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * From the program's start, a contact added on the contacts screen through its edit screen is
 * listed, found by the search box, shown with its number, edited and deleted. A search typed again,
 * or standing while the contacts change, lists only the contacts that match.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsScreenTest {

	Activity mMain;

	/** The view of that id on the screen shown in the details container. */
	View byName(String idName) throws Exception {
		Object manager = mMain.getClass().getMethod("getScreenManager").invoke(mMain);
		Class<?> containers = Class.forName("com.lanvino.voip.ui.base.EScreenContainer");
		Object screen = manager.getClass().getMethod("getScreen", containers)
				.invoke(manager, containers.getField("DetailsScreen").get(null));
		ViewGroup layout = (ViewGroup) screen.getClass().getMethod("getScreenLayout").invoke(screen);
		return layout.findViewById(mMain.getResources().getIdentifier(idName, "id", mMain.getPackageName()));
	}

	/**
	 * Waits until the app's contacts have finished loading. The app's controllers outlive a test in
	 * its JVM, but the main looper's pending messages do not: a test that ends here leaves the next
	 * start no load whose result was dropped with the looper.
	 */
	public static void contactsLoaded(MainActivity main, boolean listShown) throws Exception {
		IContactsUICtrlEvents contacts = main.getUIController().getContactsUICBase().getUICtrlEvents();
		// a shown list's load follows each of the app's loads: quiet for a while
		int[] quiet = { 0 };
		waitFor("contacts loaded", () -> {
			quiet[0] = contacts.isCursorLoaded() && !contacts.isUpdateInProgress() && (!listShown || contacts.areAllContactSentToUI()) ? quiet[0] + 1 : 0;
			return quiet[0] >= 25;
		});
	}

	@After
	public void endWithContactsLoaded() throws Exception {
		if (mMain != null)
			contactsLoaded((MainActivity) mMain, true);
	}

	interface Condition {
		boolean met() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.met())
				return;
			Thread.sleep(10);
		}
		fail("not there in time: " + what);
	}

	String screen() throws Exception {
		Method m = MainActivityTabsTest.class.getDeclaredMethod("detailsScreen", Activity.class);
		m.setAccessible(true);
		return (String) m.invoke(null, mMain);
	}

	/** The row of the contact list whose text holds the given text, or -1. */
	int row(String text) throws Exception {
		ListView list = (ListView) byName("contact_list");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (v != null && allText(v).contains(text))
				return i;
		}
		return -1;
	}

	/** The view of that id in the contacts screen's search bar. */
	View inSearchBar(String idName) throws Exception {
		return byName("contact_screen_search_box_layout").findViewById(mMain.getResources().getIdentifier(idName, "id", mMain.getPackageName()));
	}

	/** The text typed in the contacts screen's search box, in place of what it held. */
	void type(String text) throws Exception {
		((EditText) inSearchBar("search_edit")).setText(text);
	}

	/** How many contacts the list shows (its rows less its header and footer rows). */
	int listed() throws Exception {
		ListView list = (ListView) byName("contact_list");
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static String allText(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString() + " ";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(allText(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	@Test
	public void contactAddedOnTheScreenIsListedFoundShownEditedAndDeleted() throws Exception {
		startOnContactsTab();
		addContact("Ada", "Lovelace", "5551234");

		EditText search = (EditText) inSearchBar("search_edit");
		search.setText("love");
		waitFor("found", () -> row("Lovelace") >= 0);
		search.setText("zzz");
		waitFor("not found", () -> row("Lovelace") < 0);
		// the search bar's clear button, shown with its word, tapped at its place
		UserView.assertShownWithWord("clear", inSearchBar("search_cancel"), mMain.getString(R.string.tCancel));
		UserView.tap(inSearchBar("search_cancel"));
		assertEquals("", search.getText().toString());
		waitFor("listed again", () -> row("Lovelace") >= 0);

		// Its details show its number; edit renames it.
		open("Lovelace");
		waitFor("number shown", () -> allText(byName("contacts_view_llPhoneContainer")).replaceAll("\\D", "").contains("5551234"));
		editLastName("Lovelace", "Byron");
		waitFor("renamed", () -> row("Byron") >= 0 && row("Lovelace") < 0);

		deleteFromMenu(row("Byron"));
		waitFor("deleted", () -> row("Byron") < 0);
		try (Cursor left = mMain.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)) {
			while (left != null && left.moveToNext())
				assertFalse(left.getString(left.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)).contains("Byron"));
		}
	}

	/** The app started from its launcher, then its Contacts tab. */
	void startOnContactsTab() throws Exception {
		mMain = MainActivityTabsTest.startMainActivity();
		clickTab(1, "AllContacts");
	}

	/** The tab of that index clicked, and the screen it shows. */
	void clickTab(int tab, String shows) throws Exception {
		ViewGroup tabs = (ViewGroup) mMain.findViewById(mMain.getResources().getIdentifier("navigation_control", "id", mMain.getPackageName()));
		tabs.getChildAt(tab).findViewById(mMain.getResources().getIdentifier("sidetab_tab_button", "id", mMain.getPackageName())).performClick();
		waitFor(shows, () -> shows.equals(screen()));
	}

	/** The contacts screen's "Add contact" menu item, the names and number typed, Save; then listed. */
	void addContact(String first, String last, String number) throws Exception {
		shadowOf(mMain).clickMenuItem(mMain.getResources().getIdentifier("menu_new_contact", "id", mMain.getPackageName()));
		waitFor("edit screen", () -> "eEditContacts".equals(screen()));
		((EditText) byName("contacts_edit_etFirstName")).setText(first);
		((EditText) byName("contacts_edit_etLastName")).setText(last);
		if (byName("contacts_edit_item_etNumber") == null)
			byName("contacts_edit_ibAddNumber").performClick();
		((EditText) byName("contacts_edit_item_etNumber")).setText(number);
		byName("contacts_edit_ibSaveContact").performClick();
		waitFor("back on the list", () -> "AllContacts".equals(screen()));
		waitFor("listed", () -> row(last) >= 0);
	}

	/** The row at that position deleted from its context menu, confirmed in its dialog. */
	void deleteFromMenu(int position) throws Exception {
		ListView contacts = (ListView) byName("contact_list");
		Field info = AbsListView.class.getDeclaredField("mContextMenuInfo");
		info.setAccessible(true);
		info.set(contacts, new AdapterView.AdapterContextMenuInfo(contacts.getAdapter().getView(position, null, contacts),
				position, contacts.getAdapter().getItemId(position)));
		ContextMenuBuilder menu = new ContextMenuBuilder(mMain);
		contacts.createContextMenu(menu);
		MenuItem delete = null;
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(mMain.getString(mMain.getResources().getIdentifier("cl_context_delete", "string", mMain.getPackageName()))))
				delete = menu.getItem(i);
		menu.performItemAction(delete, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** A contact added to the phone's contacts outside the app, as the device's contacts app does. */
	void addedOnThePhone(String first, String last, String number) {
		ContentResolver phone = mMain.getContentResolver();
		long raw = ContentUris.parseId(phone.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		String[][] rows = { { StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, first, StructuredName.FAMILY_NAME, last,
				StructuredName.DISPLAY_NAME, first + " " + last }, { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, number } };
		for (String[] data : rows) {
			ContentValues row = new ContentValues();
			row.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
			row.put(ContactsContract.Data.MIMETYPE, data[0]);
			for (int i = 1; i < data.length; i += 2)
				row.put(data[i], data[i + 1]);
			phone.insert(ContactsContract.Data.CONTENT_URI, row);
		}
	}

	/** The listed contact's details. */
	void open(String text) throws Exception {
		ListView list = (ListView) byName("contact_list");
		int at = row(text);
		list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
		waitFor("details screen", () -> "ViewContacts".equals(screen()));
	}

	/** From the details: Edit, the last name changed, Save, then back to the list. */
	void editLastName(String last, String newLast) throws Exception {
		byName("contacts_view_ibEditContacts").performClick();
		waitFor("edit screen again", () -> "eEditContacts".equals(screen()));
		assertEquals(last, ((EditText) byName("contacts_edit_etLastName")).getText().toString());
		((EditText) byName("contacts_edit_etLastName")).setText(newLast);
		byName("contacts_edit_ibSaveContact").performClick();
		waitFor("left the edit screen", () -> !"eEditContacts".equals(screen()));
		waitFor("back on the details", () -> "ViewContacts".equals(screen()));
		mMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor("contacts screen again", () -> "AllContacts".equals(screen()));
	}

	/** The provider's id of the contact of that display name. */
	long contactId(String name) {
		try (Cursor c = mMain.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID },
				ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[] { name }, null)) {
			assertTrue(name + " is stored", c.moveToFirst());
			return c.getLong(0);
		}
	}

	@Test
	public void contactsAddedInARowAreBothKeptAndAnEditedOneKeepsItsId() throws Exception {
		startOnContactsTab();
		addContact("Priya", "Raman", "5552101");
		addContact("Tomas", "Berg", "44007788");
		long priya = contactId("Priya Raman");
		long tomas = contactId("Tomas Berg");
		assertNotEquals(priya, tomas);

		open("Raman");
		editLastName("Raman", "Rao");
		waitFor("renamed", () -> row("Rao") >= 0 && row("Berg") >= 0);
		assertEquals(priya, contactId("Priya Rao"));
		assertEquals(tomas, contactId("Tomas Berg"));
	}

	@Test
	public void namesAreListedInTheOrderPickedInThePreferences() throws Exception {
		startOnContactsTab();
		addContact("Mia", "Moreno", "5550188");
		waitFor("first name first", () -> row("Mia Moreno") >= 0);

		// More tab -> Preferences: the display order shows "First name first"; "Last name first" is picked
		clickTab(4, "LicenseMoreScreen");
		ActivityController<PreferencesAct> prefs = PreferencesActTest.open(PreferencesAct.class, PreferencesActTest.clickMoreItem((MainActivity) mMain, "ePreferences"));
		PreferencesActTest.click(prefs.get(), R.string.ContactDisplayOrder_PrefKey);
		ListView orders = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("First name first", orders.getItemAtPosition(orders.getCheckedItemPosition()));
		orders.performItemClick(orders.getAdapter().getView(1, null, orders), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		prefs.pause().stop();
		clickTab(1, "AllContacts");
		waitFor("last name first", () -> row("Moreno, Mia") >= 0);
	}

	@Test
	public void searchRepeatedAfterClearingAndAfterADeleteListsOnlyTheMatches() throws Exception {
		startOnContactsTab();
		addContact("Ingeborg", "Haugland", "5550141");
		addContact("Kwame", "Mensah", "5550142");

		// "haug", the box cleared, then "haug" again: Ingeborg alone each time
		type("haug");
		waitFor("Ingeborg alone", () -> listed() == 1 && row("Haugland") >= 0);
		inSearchBar("search_cancel").performClick();
		waitFor("both listed", () -> listed() == 2);
		type("haug");
		waitFor("Ingeborg alone again", () -> listed() == 1 && row("Haugland") >= 0);

		// with "haug" standing, Ingeborg deleted from her row's menu: nothing is listed
		deleteFromMenu(row("Haugland"));
		waitFor("no match left", () -> listed() == 0);
		// a matching contact added on the phone meanwhile: the changed list is searched, not the last hits
		addedOnThePhone("Ola", "Haugen", "5550143");
		waitFor("Ola found", () -> listed() == 1 && row("Haugen") >= 0);
		type("kw");
		waitFor("Kwame found", () -> listed() == 1 && row("Mensah") >= 0);
	}

	/** How many views of that id the view holds that are shown. */
	private static int shownCount(View v, int id) {
		int count = v.getId() == id && v.isShown() ? 1 : 0;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				count += shownCount(((ViewGroup) v).getChildAt(i), id);
		return count;
	}

	/** The row the list shows (laid out as on the screen) whose text holds the given text, or null. */
	public static View shownRow(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (allText(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		return null;
	}

	@Test
	public void contactsAsAUserSeesThemOpenFromTheirRowsAndSaveFromTheEditor() throws Exception {
		mMain = MainActivityTabsTest.startMainActivity();
		// the switch buttons show with LDAP on (presence needs a purchase)
		((MainActivity) mMain).getUIController().getSettingsUICBase().getUICtrlEvents().set(ESetting.LdapEnabled, true);
		clickTab(1, "AllContacts");
		addContact("Ada", "Lovelace", "5551234");
		addContact("Alan", "Turing", "5556789");

		// one search box beside Add contact with its word, the switch buttons with their words (the
		// selected one, Contacts, drawn apart), the list down to the window's bottom
		View screen = byName("contact_list").getRootView();
		assertEquals(1, shownCount(screen, R.id.search_edit));
		UserView.assertShown("search box", byName("contact_screen_search_box_layout").findViewById(R.id.search_edit));
		UserView.assertShownWithWord("Add contact", inSearchBar("add_contact"), mMain.getString(R.string.tAddContact));
		UserView.assertSelectedApart("switch buttons", (TextView) byName("b_contacts_screen_switch_to_contacts"),
				(TextView) byName("b_contacts_screen_switch_to_ldap"));
		ListView list = (ListView) byName("contact_list");
		int[] at = new int[2];
		list.getLocationInWindow(at);
		assertEquals(screen.getHeight(), at[1] + list.getHeight());

		// each contact a row with its names; a tap on Ada's row opens her
		waitFor("rows shown", () -> shownRow(list, "Lovelace") != null && shownRow(list, "Turing") != null);
		UserView.assertShownWithWordOrArt("Turing's name", shownRow(list, "Turing").findViewById(R.id.cl_contact_last_name));
		View ada = shownRow(list, "Lovelace");
		UserView.assertShownWithWordOrArt("Lovelace's name", ada.findViewById(R.id.cl_contact_last_name));
		UserView.tap(ada);
		waitFor("Ada's details", () -> "ViewContacts".equals(screen()));
		assertEquals("Ada Lovelace", ((TextView) byName("contacts_view_tvContactNameTitle")).getText().toString());

		// the editor: name and number fields (a long number shown whole), the number's type, delete
		// and add number with their words, Cancel and Save; Save tapped saves
		UserView.tap(byName("contacts_view_ibEditContacts"));
		waitFor("editor", () -> "eEditContacts".equals(screen()));
		for (String field : new String[] { "contacts_edit_etFirstName", "contacts_edit_etLastName", "contacts_edit_item_etNumber" })
			UserView.assertShown(field, byName(field));
		((EditText) byName("contacts_edit_item_etNumber")).setText("+33 1 42 68 53 00");
		UserView.assertShownWhole("number", (TextView) byName("contacts_edit_item_etNumber"));
		UserView.assertShownWithWordOrArt("number type", byName("contacts_edit_item_bPhoneType"));
		UserView.assertShownWithWord("delete", byName("contacts_edit_item_ibDelete"), mMain.getString(R.string.menu_delete));
		UserView.assertShownWithWord("add number", byName("contacts_edit_ibAddNumber"), mMain.getString(R.string.contacts_ui_add_number));
		UserView.assertShownWithWordOrArt("Cancel", byName("contacts_edit_ibCancel"));
		UserView.assertShownWithWordOrArt("Save", byName("contacts_edit_ibSaveContact"));
		((EditText) byName("contacts_edit_etLastName")).setText("Byron");
		UserView.tap(byName("contacts_edit_ibSaveContact"));
		waitFor("saved", () -> "ViewContacts".equals(screen()));
		assertEquals("Ada Byron", ((TextView) byName("contacts_view_tvContactNameTitle")).getText().toString());
		contactId("Ada Byron");
	}
}
