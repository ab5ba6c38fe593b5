package com.lanvino.voip.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import standin.contacts.ContactsProvider;

/**
 * From the program's start, with the LDAP settings pointing at a directory server on this machine,
 * a search typed on the contacts screen's LDAP tab lists the server's matching entries.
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
	private static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView name = row == null ? null : (TextView) row.findViewById(R.id.tv_contact_name);
			if (name != null)
				names.add(name.getText().toString());
		}
		return names;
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

		Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
		Method start = Class.forName("com.lanvino.voip.ui.MainActivityTabsTest").getDeclaredMethod("startMainActivity");
		start.setAccessible(true);
		MainActivity main = (MainActivity) start.invoke(null);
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
		search.setText("a");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = (ListView) byId(main, R.id.lv_ldap_contact_screen);
		for (int i = 0; i < 500 && rows(list).isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals("[Ada Lovelace, Alan Turing]", rows(list).toString());
	}

	private static String[] entry(String dn, String first, String last, String more, String[] classes) {
		String cn = dn.substring(3, dn.indexOf(','));
		List<String> lines = new ArrayList<String>();
		for (String line : new String[] { dn, first, last, more, "cn: " + cn })
			lines.add(line);
		for (String c : classes)
			lines.add(c);
		return lines.toArray(new String[0]);
	}
}
