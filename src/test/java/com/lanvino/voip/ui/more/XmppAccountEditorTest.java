package com.lanvino.voip.ui.more;

import static org.junit.Assert.assertEquals;

import android.preference.EditTextPreference;
import android.widget.ListView;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingImplListener;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.AccountDetailsAct;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * From the program's start, with the IM and presence feature bought, the accounts screen adds an
 * XMPP account from its generic template: the account editor opens on it (it has no dialling
 * rules), saves what the user typed, and opens the listed account again to edit and save it.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppAccountEditorTest {

	@Test
	public void xmppAccountOpensEditsAndSaves() throws Exception {
		MainActivity main = AccountsScreenTest.accountsScreen();
		IAccountsUiCtrlActions accounts = main.getUIController().getAccountsUICBase().getUICtrlEvents();
		// the billing service reports the IM and presence feature bought (its stand-in answers unpaid)
		((IBillingImplListener) BriaVoipService.Instance().GetController().getBillingCtrl().getEvents())
				.onItemPurchasedStateChange(EBillingItem.IMPSFeature, true);
		AccountsScreenTest.addFromGenericTemplate(main, EAccountType.Xmpp);
		ActivityController<AccountDetailsAct> editor = AccountsScreenTest.editor(main);
		AccountsScreenTest.type(editor.get(), R.string.Nickname_PrefKey, "Bob");
		AccountsScreenTest.type(editor.get(), R.string.UserName_PrefKey, "bob");
		AccountsScreenTest.type(editor.get(), R.string.Domain_PrefKey, "example.org");
		AccountsScreenTest.type(editor.get(), R.string.Password_PrefKey, "secret");
		AccountsScreenTest.back(main, editor);
		Account bob = accounts.getAccounts().get(0);
		assertEquals(EAccountType.Xmpp, bob.getType());
		assertEquals("bob", bob.getUserName());

		// the listed account opens in the editor again; a changed field is saved
		AccountsScreenTest.clickItem((ListView) main.findViewById(R.id.lvAccounts_Accounts), 0);
		editor = AccountsScreenTest.editor(main);
		assertEquals("example.org", ((EditTextPreference) editor.get().findPreference(main.getString(R.string.Domain_PrefKey))).getText());
		AccountsScreenTest.type(editor.get(), R.string.Domain_PrefKey, "example.net");
		AccountsScreenTest.back(main, editor);
		assertEquals(1, accounts.getAccounts().size());
		assertEquals("example.net", accounts.getAccounts().get(0).getDomain());
	}
}
