package com.lanvino.voip.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.UserView;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.phone.IncomingCallScreenTest;
import com.lanvino.voip.uicontroller.contact.ldap.ILdapContactUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * From the program's start, with the LDAP settings pointing at a directory server on this machine,
 * a search typed on the contacts screen's LDAP tab lists the server's matching entries; one tapped
 * opens its view screen (an account registered behind the licence check, as the view needs a
 * primary account) with its name and number, whose edit button and call action reach their handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class LdapContactsScreenTest {

	private InMemoryDirectoryServer mServer;

	@After
	public void stopServer() {
		if (mServer != null)
			mServer.shutDown(true);
	}

	private static void waitFor(String what, MainActivity main, String screen) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (screen.equals(main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen().name()))
				return;
			Thread.sleep(10);
		}
		fail("not there in time: " + what);
	}

	private static View byId(MainActivity main, int id) {
		return main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout().findViewById(id);
	}

	/** The names the LDAP screen's list shows. */
	public static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView name = row == null ? null : (TextView) row.findViewById(R.id.tv_contact_name);
			if (name != null)
				names.add(name.getText().toString());
		}
		return names;
	}

	/** Asserts that the list shows each entry as a row with its name, as a user sees them. */
	public static void assertShownAsRows(ListView list, String... names) throws Exception {
		for (String name : names) {
			ContactsScreenTest.waitFor(name + " as a row", () -> ContactsScreenTest.shownRow(list, name) != null);
			UserView.assertShownWithWordOrArt(name, ContactsScreenTest.shownRow(list, name).findViewById(R.id.tv_contact_name));
		}
	}

	@Test
	public void directorySearchListsTheServersEntries() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		mServer = new InMemoryDirectoryServer(config);
		mServer.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		mServer.add("dn: ou=people,dc=example,dc=com", "objectClass: top", "objectClass: organizationalUnit", "ou: people");
		mServer.add("dn: ou=rooms,dc=example,dc=com", "objectClass: top", "objectClass: organizationalUnit", "ou: rooms");
		String[] person = { "objectClass: top", "objectClass: person", "objectClass: organizationalPerson", "objectClass: inetOrgPerson" };
		// Each entry's first attribute is one the app shows.
		mServer.add(entry("dn: cn=Ada Lovelace,ou=people,dc=example,dc=com", "givenName: Ada", "sn: Lovelace", "mobile: 5551234", person));
		mServer.add(entry("dn: cn=Alan Turing,ou=people,dc=example,dc=com", "givenName: Alan", "sn: Turing", "mail: alan@example.com", person));
		mServer.add(entry("dn: cn=Grace Hopper,ou=people,dc=example,dc=com", "givenName: Grace", "sn: Hopper", "mail: grace@example.com", person));
		// Outside the search base.
		mServer.add(entry("dn: cn=Annex Room,ou=rooms,dc=example,dc=com", "givenName: Annex", "sn: Room", "mail: annex@example.com", person));
		mServer.startListening();

		// a result opens only with a primary account, which must be enabled: one registered behind the licence check
		MainActivity main = IncomingCallScreenTest.startOnWifi();
		IncomingCallScreenTest.registeredSipAccount(main, main.getUIController().getAccountsUICBase().getUICtrlEvents(), "alice", false);
		ISettingsUiCtrlActions settings = (ISettingsUiCtrlActions) main.getUIController().getSettingsUICBase().getUICtrlEvents();
		SettingsCtrl.SettingsUpdateTransaction transaction = settings.startUpdateTransaction();
		transaction.set(ESetting.LdapEnabled, true);
		transaction.set(ESetting.LdapServer, "127.0.0.1:" + mServer.getListenPort());
		transaction.set(ESetting.LdapUserName, "cn=Directory Manager");
		transaction.set(ESetting.LdapPassword, "secret");
		transaction.set(ESetting.LdapRootDN, "dc=example,dc=com");
		transaction.set(ESetting.LdapSearchBaseDN, "ou=people");
		transaction.commitUpdates();

		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.navigation_control);
		tabs.getChildAt(1).findViewById(R.id.sidetab_tab_button).performClick();
		waitFor("contacts screen", main, "AllContacts");
		View ldapTab = byId(main, R.id.b_contacts_screen_switch_to_ldap);
		assertEquals(View.VISIBLE, ldapTab.getVisibility());
		ldapTab.performClick();
		waitFor("LDAP screen", main, "eLdapContactListScreen");

		EditText search = (EditText) byId(main, R.id.ldap_screen_search_box_layout).findViewById(R.id.search_edit);
		// a search sent again before the first one's results are shown: the latest one's are listed
		search.setText("hopper");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ILdapContactUICtrlEvents ldap = main.getUIController().getLdapContactUICBase().getUICtrlEvents();
		for (int i = 0; i < 500 && ldap.getDirectoryListSize() == 0; i++)
			Thread.sleep(10);
		Thread.sleep(200); // its search thread done, its results not yet shown
		search.setText("a");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = (ListView) byId(main, R.id.lv_ldap_contact_screen);
		ContactsScreenTest.waitFor("the latest search listed", () -> rows(list).toString().equals("[Ada Lovelace, Alan Turing]"));
		for (int i = 0; i < 500 && rows(list).isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals("[Ada Lovelace, Alan Turing]", rows(list).toString());
		// as a user sees them: the search box over the entries' rows
		UserView.assertShown("search box", search);
		assertShownAsRows(list, "Ada Lovelace", "Alan Turing");

		// the first result (after the list's header) opens its view screen with its name and number
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
		waitFor("LDAP contact view", main, "eViewLdapContact");
		assertEquals("Ada Lovelace", ((TextView) byId(main, R.id.contacts_view_tvContactNameTitle)).getText().toString());
		View numbers = byId(main, R.id.contacts_view_llPhoneContainer);
		assertEquals("5551234", ((TextView) numbers.findViewById(R.id.buddy_vcard_item_number)).getText().toString());
		// its edit button opens the edit screen on the entry, fetched again from the directory
		byId(main, R.id.contacts_view_ibEditContacts).performClick();
		waitFor("edit screen", main, "eEditContacts");
		assertEquals("Lovelace", ((EditText) byId(main, R.id.contacts_edit_etLastName)).getText().toString());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor("back on the view", main, "eViewLdapContact");
		// the number tapped, its actions dialog's call action dials it
		numbers.findViewById(R.id.buddy_vcard_item_llButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buddy_vcard_accounts_llCall).performClick();
		final IPhoneUIEvents phone = main.getUIController().getPhoneUICBase().getUICtrlEvents();
		ContactsScreenTest.waitFor("called", () -> phone.getCallCount() == 1);
		assertEquals("5551234", phone.getCallListCopy().get(0).getRemoteUser().replaceAll("\\D", ""));
	}

	private static String[] entry(String dn, String first, String last, String more, String[] classes) {
		String cn = dn.substring(3, dn.indexOf(','));
		List<String> lines = new ArrayList<String>();
		for (String line : new String[] { dn, first, last, more, "cn: " + cn, "displayName: " + cn })
			lines.add(line);
		for (String c : classes)
			lines.add(c);
		return lines.toArray(new String[0]);
	}
}
