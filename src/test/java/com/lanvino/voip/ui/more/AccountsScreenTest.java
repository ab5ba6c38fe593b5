package com.lanvino.voip.ui.more;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.AccountDetailsAct;
import com.lanvino.voip.ui.CustomAlertDialogBuilder;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.PreferencesActTest;
import com.lanvino.voip.ui.ProvisioningLoginDialogTest;
import com.lanvino.voip.ui.UserView;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.phone.GenbandCallingModesTest;
import com.lanvino.voip.ui.phone.IncomingCallScreenTest;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.solmetro.gd.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the program's start, the More tab's rows show their titles and a tap on the Accounts row
 * opens the accounts screen, which adds an account from a template; the account editor saves what
 * the user typed and the account is listed by name and status; ticking its box meets the licence
 * check (no licence: the licence server stand-in refuses every key), the main activity shows the
 * refusal and the account stays disabled. A registered account, listed as registered, whose
 * editor's "Do not use mobile data" box the user ticks is unregistered once the device is on mobile
 * data. With no ITSP server the template list toasts that the ITSP templates could not be loaded,
 * once per load however often it was opened; with the ITSP server stand-in running it lists its two
 * providers with their icons, and the account saved from one holds its domain, proxy and voicemail
 * number, is named after the provider and, ticked, meets the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsScreenTest {

	private static MainActivity start() throws Exception {
		Method start = Class.forName("com.lanvino.voip.ui.MainActivityTabsTest").getDeclaredMethod("startMainActivity");
		start.setAccessible(true);
		return (MainActivity) start.invoke(null);
	}

	static void idle() {
		for (int i = 0; i < 5; i++)
			ShadowLooper.idleMainLooper();
	}

	static void clickItem(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	static void type(AccountDetailsAct editor, int keyId, String text) {
		EditTextPreference field = (EditTextPreference) editor.findPreference(editor.getString(keyId));
		editor.emulateClickOnPreference(field);
		field.getEditText().setText(text);
		((AlertDialog) field.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** From the start on Wi-Fi: back from the licence screen to the More tab's list, then its Accounts item. */
	static MainActivity accountsScreen() throws Exception {
		// The device is on Wi-Fi (on mobile data the account's 3G rule would stop it first).
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(wifi);
		MainActivity main = start();
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		idle();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(EScreen.MainMoreScreen, main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen());
		// The More list's rows show their titles; a tap at the Accounts row's place opens the accounts.
		ListView more = (ListView) main.findViewById(R.id.lvMainMore);
		View accountsRow = null;
		for (int i = 0; i < more.getChildCount(); i++) {
			View row = more.getChildAt(i);
			EMainMoreScreenItemType item = ((MainMoreScreenListAdapter) more.getAdapter()).getItemType(more.getFirstVisiblePosition() + i);
			TextView title = (TextView) row.findViewById(R.id.tv_MainMoreScreenItem);
			UserView.assertShownWithWordOrArt(item + "'s title", title);
			if (item == EMainMoreScreenItemType.eAccounts2) {
				assertEquals(main.getString(R.string.tAccounts), title.getText().toString());
				accountsRow = row;
			}
		}
		UserView.tap(accountsRow);
		idle();
		assertEquals(EScreen.AccountsMoreScreen2, main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen());
		return main;
	}

	/** The account's row shows its name, its status icon and its enable box, each with its word. */
	private static void assertListed(MainActivity main, int row, String name, int statusIcon) {
		View shown = ((ListView) main.findViewById(R.id.lvAccounts_Accounts)).getChildAt(row);
		TextView nickname = (TextView) shown.findViewById(R.id.tvAccountNickname_MoreAccountListItem);
		UserView.assertShownWithWordOrArt(name + "'s name", nickname);
		assertEquals(name, nickname.getText().toString());
		ImageView status = (ImageView) shown.findViewById(R.id.ivAccountStatus_MoreAccountListItem);
		UserView.assertShownWithWordOrArt(name + "'s status", status);
		assertEquals(statusIcon, shadowOf(status.getDrawable()).getCreatedFromResId());
		UserView.assertShownWithWord(name + "'s status", status, main.getString(R.string.tMoreAccountsStatus));
		UserView.assertShownWithWord(name + "'s box", shown.findViewById(R.id.ivAccountEnabled__MoreAccountListItem), main.getString(R.string.tMoreAccountsEnabled));
	}

	/** Whether the middle of the art of the row's enable box is drawn (the empty box is clear there). */
	private static boolean boxFilled(MainActivity main, int row) throws IOException {
		ImageView box = (ImageView) ((ListView) main.findViewById(R.id.lvAccounts_Accounts)).getChildAt(row).findViewById(R.id.ivAccountEnabled__MoreAccountListItem);
		BufferedImage png = ImageIO.read(main.getResources().openRawResource(shadowOf(box.getDrawable()).getCreatedFromResId()));
		return png.getRGB(png.getWidth() / 2, png.getHeight() / 2) >>> 24 > 0x80;
	}

	/** The accounts screen's add button, then the generic template of the account type. */
	static void addFromGenericTemplate(MainActivity main, EAccountType type) {
		main.findViewById(R.id.btnAddAccount).performClick();
		idle();
		assertEquals(EScreen.AccountTemplateSelectMoreScreen, main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen());
		ListView templates = (ListView) main.findViewById(R.id.lvMainMore);
		int generic = -1;
		for (int i = 0; i < templates.getAdapter().getCount(); i++) {
			AccTemplate t = (AccTemplate) templates.getAdapter().getItem(i);
			if (templates.getAdapter().getItemViewType(i) == AccountTemplateSelectMoreScreenListAdapter.EItemType.commonAccountTemplate.ordinal()
					&& t.getTemplateType() == EAccTemplateType.Generic && t.getAccountType() == type)
				generic = i;
		}
		clickItem(templates, generic);
	}

	/** The account editor that the main activity started, bound to the running service. */
	static ActivityController<AccountDetailsAct> editor(MainActivity main) {
		Instrumentation system = InstrumentationRegistry.getInstrumentation();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(AccountDetailsAct.class.getName(), started.getComponent().getClassName());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(main, BriaVoipService.class), BriaVoipService.Instance().onBind(started));
		system.callActivityOnPause(main);
		ActivityController<AccountDetailsAct> editorCtrl = Robolectric.buildActivity(AccountDetailsAct.class, started).setup();
		system.callActivityOnStop(main);
		idle();
		return editorCtrl;
	}

	/** Back from the editor (which saves the form) to the main activity (single task), which shows the accounts again. */
	static void back(MainActivity main, ActivityController<AccountDetailsAct> editorCtrl) {
		Instrumentation system = InstrumentationRegistry.getInstrumentation();
		AccountDetailsAct editor = editorCtrl.get();
		editor.onBackPressed();
		editorCtrl.pause();
		system.callActivityOnRestart(main);
		system.callActivityOnStart(main);
		system.callActivityOnNewIntent(main, shadowOf(editor).getNextStartedActivity());
		system.callActivityOnResume(main);
		editorCtrl.stop().destroy();
		idle();
		assertEquals(EScreen.AccountsMoreScreen2, main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen());
	}

	/** The account's row opens its editor; the mobile data box is clicked and the editor left. */
	private static AccountDetailsAct clickMobileDataBox(MainActivity main, int row) {
		clickItem((ListView) main.findViewById(R.id.lvAccounts_Accounts), row);
		ActivityController<AccountDetailsAct> editorCtrl = editor(main);
		AccountDetailsAct editor = editorCtrl.get();
		editor.emulateClickOnPreference(editor.findPreference(editor.getString(R.string.Allow3gCallsAcc_PrefKey)));
		idle();
		back(main, editorCtrl);
		return editor;
	}

	@Test
	public void accountAddedInTheScreensIsListedAndTheLicenceRefusesToEnableIt() throws Exception {
		MainActivity main = accountsScreen();
		UserView.assertShownWithWord("add account", main.findViewById(R.id.ivAddAccount_Accounts), main.getString(R.string.tAddAccount));
		// No account yet: the add button, then the generic SIP template; the editor filled in as a user would.
		addFromGenericTemplate(main, EAccountType.Sip);
		ActivityController<AccountDetailsAct> editorCtrl = editor(main);
		AccountDetailsAct editor = editorCtrl.get();
		PreferencesActTest.assertPlainTitles(editor.getPreferenceScreen());
		type(editor, R.string.Nickname_PrefKey, "Alice");
		type(editor, R.string.UserName_PrefKey, "alice");
		type(editor, R.string.Domain_PrefKey, "example.org");
		type(editor, R.string.Password_PrefKey, "secret");
		back(main, editorCtrl);
		// No ITSP server running: the list offered the built-in templates and, its ITSP templates not loaded, the code's toast.
		IncomingCallScreenTest.waitFor("the ITSP failure toast", () -> itspErrors() == 1);
		// Add account opened three times more, Back between: each failed load toasts once, not once per screen ever opened.
		for (int i = 2; i <= 4; i++) {
			main.findViewById(R.id.btnAddAccount).performClick();
			final int toasts = i;
			IncomingCallScreenTest.waitFor("the ITSP failure toast", () -> itspErrors() >= toasts);
			idle();
			assertEquals(toasts, itspErrors());
			main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			idle();
			assertEquals(EScreen.AccountsMoreScreen2, main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen());
		}

		// The account is listed; its box is ticked.
		ListView list = (ListView) main.findViewById(R.id.lvAccounts_Accounts);
		ListAdapter accounts = list.getAdapter();
		assertEquals(1 + list.getFooterViewsCount(), accounts.getCount());
		List<Account> all = main.getUIController().getAccountsUICBase().getUICtrlEvents().getAccounts();
		assertEquals("alice", all.get(0).getUserName());
		assertEquals(EAccountStatus.Disabled, all.get(0).getAccountStatus());
		View row = list.getChildAt(0);
		assertNotNull("no row shown", row);
		assertListed(main, 0, "Alice", R.drawable.account_status_disabled);
		row.findViewById(R.id.ivAccountEnabled__MoreAccountListItem).performClick();
		idle();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		// The licence refusal comes as an urgent status message, which the main activity shows.
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue("the licence refusal was not shown", shown instanceof CustomAlertDialogBuilder && shown.isShowing());
		assertEquals(main.getString(R.string.tLicenseErrorTitle),
				((TextView) shown.findViewById(R.id.tvCustomAlertDlgTitle)).getText().toString());
		assertEquals(main.getString(R.string.tLicenseVerificationDidNotPass),
				((TextView) shown.findViewById(R.id.tvCustomAlertDlgMessage)).getText().toString());
		assertEquals(EAccountStatus.Disabled, main.getUIController().getAccountsUICBase().getUICtrlEvents()
				.getAccounts().get(0).getAccountStatus());
		UserView.assertShownWithWordOrArt("OK", shown.findViewById(R.id.btnCustomAlertDlgOk));
		UserView.tap(shown.findViewById(R.id.btnCustomAlertDlgOk));
		assertFalse(shown.isShowing());

		// bob, registered behind the licence check on Wi-Fi: in his editor (his row, the second) the user
		// unticks the mobile data box the template ticks, then ticks it; both boxes say what ticking does,
		// as Account.getAllow3gCallAcc and getAllowVoipCallAcc read their flags inverted outside GENBAND.
		final IAccountsUiCtrlActions ctrl = main.getUIController().getAccountsUICBase().getUICtrlEvents();
		final String bob = IncomingCallScreenTest.registeredSipAccount(main, ctrl, "bob", false);
		idle();
		assertListed(main, 1, "bob", R.drawable.account_status_registred);
		// bob's box, on, is filled; Alice's, off, is empty
		assertTrue(boxFilled(main, 1));
		assertFalse(boxFilled(main, 0));
		editor = clickMobileDataBox(main, 1);
		CheckBoxPreference box = (CheckBoxPreference) editor.findPreference(editor.getString(R.string.Allow3gCallsAcc_PrefKey));
		assertFalse(box.isChecked());
		editor = clickMobileDataBox(main, 1);
		box = (CheckBoxPreference) editor.findPreference(editor.getString(R.string.Allow3gCallsAcc_PrefKey));
		assertTrue(box.isChecked());
		assertEquals("Do not use mobile data", box.getTitle().toString());
		assertEquals("Block VoIP calls on mobile data", editor.findPreference(editor.getString(R.string.AllowVoipCallsAcc_PrefKey)).getTitle().toString());
		// On mobile data he is taken off it.
		GenbandCallingModesTest.switchNetwork(ConnectivityManager.TYPE_MOBILE);
		IncomingCallScreenTest.waitFor("bob off mobile data", () -> ctrl.getAccount(bob).getAccountStatus() == EAccountStatus.Unregistered);

		// The ITSP server stand-in running at the brand's ItspServerUrl: Add account lists its two providers
		// under the ITSP header, each with its icon, and no failure toast.
		ProvisioningLoginDialogTest servers = new ProvisioningLoginDialogTest();
		servers.start("-cp", "target/classes", "stubserver.itsp.ItspServer", "stubs/itspserver", "8086");
		try {
			main.findViewById(R.id.btnAddAccount).performClick();
			idle();
			final ListView templates = (ListView) main.findViewById(R.id.lvMainMore);
			IncomingCallScreenTest.waitFor("the providers with their icons", () -> itspRow(templates, "Greenfield Telecom") != null
					&& ((ImageView) itspRow(templates, "Northwind Voice").findViewById(R.id.accTemplListItemAccount_iv)).getDrawable() != null
					&& ((ImageView) itspRow(templates, "Greenfield Telecom").findViewById(R.id.accTemplListItemAccount_iv)).getDrawable() != null);
			for (String provider : new String[] { "Northwind Voice", "Greenfield Telecom" })
				UserView.assertShownWithWordOrArt(provider + "'s icon", itspRow(templates, provider).findViewById(R.id.accTemplListItemAccount_iv));
			assertEquals(4, itspErrors());
			// Northwind's row opens the editor with its domain, proxy and voicemail number; the account saved holds them.
			UserView.tap(itspRow(templates, "Northwind Voice"));
			editorCtrl = editor(main);
			editor = editorCtrl.get();
			assertEquals("sip.northwind.example", ((EditTextPreference) editor.findPreference(editor.getString(R.string.Domain_PrefKey))).getText());
			assertEquals("proxy.northwind.example", ((EditTextPreference) editor.findPreference(editor.getString(R.string.OutProxy_PrefKey))).getText());
			assertEquals("*97", ((EditTextPreference) editor.findPreference(editor.getString(R.string.VMNumber_PrefKey))).getText());
			type(editor, R.string.UserName_PrefKey, "carol");
			type(editor, R.string.Password_PrefKey, "secret");
			back(main, editorCtrl);
			Account carol = ctrl.getAccounts().get(2);
			assertEquals("carol", carol.getUserName());
			assertEquals("sip.northwind.example", carol.getDomain());
			assertEquals("proxy.northwind.example", carol.getStr(EAccSetting.OutProxy));
			assertEquals("*97", carol.getStr(EAccSetting.VMNumber));
			// Named after its provider in the list and in its editor, it meets the licence check when ticked (back on Wi-Fi).
			assertListed(main, 2, "Northwind Voice", R.drawable.account_status_disabled);
			clickItem((ListView) main.findViewById(R.id.lvAccounts_Accounts), 2);
			editorCtrl = editor(main);
			editor = editorCtrl.get();
			assertEquals("Northwind Voice", editor.findPreference(editor.getString(R.string.Nickname_PrefKey)).getSummary().toString());
			back(main, editorCtrl);
			GenbandCallingModesTest.switchNetwork(ConnectivityManager.TYPE_WIFI);
			((ListView) main.findViewById(R.id.lvAccounts_Accounts)).getChildAt(2).findViewById(R.id.ivAccountEnabled__MoreAccountListItem).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			shown = ShadowDialog.getLatestDialog();
			assertTrue("the licence refusal was not shown", shown instanceof CustomAlertDialogBuilder && shown.isShowing());
			assertEquals(main.getString(R.string.tLicenseVerificationDidNotPass),
					((TextView) shown.findViewById(R.id.tvCustomAlertDlgMessage)).getText().toString());
		} finally {
			servers.stopServers();
		}
	}

	/** How many times the template list toasted that the ITSP account templates could not be loaded. */
	private static int itspErrors() {
		int count = 0;
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			if (RuntimeEnvironment.getApplication().getString(R.string.tItspError).equals(((TextView) toast.getView().findViewById(R.id.tvCustomToastText)).getText().toString()))
				count++;
		return count;
	}

	/** The shown row of the ITSP template with that name, below the ITSP section's header, or null. */
	private static View itspRow(ListView templates, String name) {
		boolean itsp = false;
		for (int i = 0; i < templates.getChildCount(); i++) {
			TextView header = (TextView) templates.getChildAt(i).findViewById(R.id.AccountTemplates_SectionHeader);
			TextView title = (TextView) templates.getChildAt(i).findViewById(R.id.accTemplListItemAccount_tv);
			if (header != null && header.isShown())
				itsp = header.getText().toString().equals(templates.getContext().getString(R.string.tAccountTemplatesSectionHeaderSipTemplate));
			else if (itsp && title != null && title.getText().toString().equals(name))
				return templates.getChildAt(i);
		}
		return null;
	}
}
