package com.lanvino.common.controller.contact.local;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.UtilsController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The contacts controller that Controller builds, over the phone's contacts provider (the
 * stand-in in stubs/java/standin/contacts): a contact saved as the edit screen saves it is listed,
 * found by search, shown with its number, edited and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsControllerTest {

	private IContactsCtrlEvents mContacts;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		Threading.Initialize(app);
		UtilsController.init(app, true);
		LocalString.setContext(app);
		Controller controller = new Controller(app);
		mContacts = controller.getContactsCtrl().getEvents();
	}

	private interface Condition {
		boolean met();
	}

	private static void waitFor(Condition condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.met())
				return;
			Thread.sleep(10);
		}
		fail("the contacts controller did not get there in time");
	}

	private ContactData listed(String lastName) {
		if (mContacts.getContacts() == null)
			return null;
		for (ContactData contact : mContacts.getContacts())
			if (lastName.equals(contact.getLastName()))
				return contact;
		return null;
	}

	@Test
	public void addedContactIsListedFoundEditedAndDeleted() throws Exception {
		ContactFullInfo ada = new ContactFullInfo();
		ada.setFirstName("Ada");
		ada.setLastName("Lovelace");
		ada.setDisplayName("Ada Lovelace");
		ArrayList<PhoneNumber> phones = new ArrayList<PhoneNumber>();
		phones.add(new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, Phone.TYPE_MOBILE, "5551234", false, null, null));
		ada.setPhones(phones);
		assertTrue(ada.saveContactData(ada));

		waitFor(() -> listed("Lovelace") != null);
		final int id = listed("Lovelace").getId();
		waitFor(() -> contains(mContacts.searchContacts("love"), id));
		waitFor(() -> !mContacts.getPhoneNumbersForContact(id).isEmpty());
		assertTrue(mContacts.getPhoneNumbersForContact(id).get(0).phoneNumber.getNumber().endsWith("5551234"));

		ContactFullInfo edit = new ContactFullInfo(mContacts.getContactById(id));
		edit.setLastName("Byron");
		edit.setDisplayName("Ada Byron");
		assertTrue(edit.saveContactData(edit));
		waitFor(() -> listed("Byron") != null);
		assertNull(listed("Lovelace"));

		assertTrue(mContacts.deleteContactById(id));
		waitFor(() -> listed("Byron") == null);
	}

	private static boolean contains(int[] ids, int id) {
		for (int i : ids)
			if (i == id)
				return true;
		return false;
	}
}
