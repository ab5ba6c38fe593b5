/*
 * Shows and edits the chosen account's server-side call features: enterprise-calls settings,
 * account choice and credentials, BroadWorksAnywhere locations, forwarding (always, busy, no
 * answer), do-not-disturb, remote office and simultaneous ring. It can also dial an enterprise
 * number. Feature objects come from the BWServiceMgt controller, reached through BriaVoipService,
 * and are null when not loaded; the settings and accounts controllers hold the chosen account and
 * server values. Tapping a row's check-box image toggles that feature and saves it at once;
 * tapping the row opens a managed dialog whose content view was inflated in onCreate and is
 * refilled by the matching reload method. A failed save or a cancel re-reads the feature from the
 * controller, and settings changes or a finished controller reload rebuild the whole screen
 * through reloadActivity.
 */
package com.lanvino.voip.ui.bw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.Location;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimRingLocation;
import com.lanvino.common.util.broadworks.object.SimRingLocations;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.settings.bw.IBWServiceMgtUICtrlActions;
import com.lanvino.voip.uicontroller.settings.bw.IBWServiceMgtUICtrlObserver;
import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDStateListener;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements View.OnClickListener for every row and check-box image, ISettingsUiObserver and
 * IBWServiceMgtUICtrlObserver for refresh events, and GDStateListener for GD lifecycle callbacks.
 */
public class ServiceMgtActivity extends Activity  implements View.OnClickListener, ISettingsUiObserver, IBWServiceMgtUICtrlObserver, GDStateListener
{
	/**
	 * Spinner labels for the no-answer ring count. Index 0 means no count and is saved as "0"; any
	 * index i of 1 or more holds i + 1, so the list covers 2 to 15 rings.
	 */
	public final static String[] numberOfRingsArr = { "None", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15" };

	/**
	 * Platform line separator, used to join numbers into the multi-line fields and to split them
	 * again on Apply.
	 */
	String newLine = System.getProperty("line.separator");
	private LayoutInflater factory = null;
	/**
	 * Content view of the enterprise-calls dialog, holding xsp_edit and enterprise_call_check.
	 */
	private View accountSettingsDialog = null;
	/**
	 * These dialog views are inflated once in onCreate and reused as dialog content for the life
	 * of the activity; the reload methods write into them and the Apply handlers read them.
	 */
	private View broadWorksAnywhereDialog = null;
	private View callForwardAlwaysDialog = null;
	private View callForwardBusyDialog = null;
	private View callForwardNoAnswerDialog = null;
	private View doNotDisturbDialog = null;
	private View remoteOfficeDialog = null;
	private View simultaneousRingPersonalDialog = null;
	private View callNumberDialog = null;
	/**
	 * Disabled while a full reload runs; reloadActivity enables it again.
	 */
	private Button refreshButton;
	
	/**
	 * Set when the progress dialog id is first shown.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Display names of the non-disabled accounts, in allAccounts order; these are the account
	 * dialog's choices.
	 */
	private CharSequence[] mAccounts = null;
	/**
	 * Every account from the accounts controller, disabled ones included; positions in mAccounts
	 * are mapped back to accounts through getEnabledAccount.
	 */
	private List<Account> allAccounts = null;
	/**
	 * Index into mAccounts of the chosen account, or -1 when none is chosen; shared by the account
	 * list, its Apply handler and reloadAccountsPanel.
	 */
	private int checkedItem = -1;
	/**
	 * Account picker built in onCreateDialog.
	 */
	private AlertDialog accountsAlertDialog = null;
	/**
	 * Credential fields inside llCredential; filled when an account is picked or the panel
	 * reloads, and read by the account dialog's Apply.
	 */
	private EditText etBwUserName =null;
	private EditText etBwPassword =null;
	/**
	 * Extra view of the account dialog, holding the two credential fields and their labels.
	 */
	private LinearLayout llCredential = null;

	
	
	/**
	 * Gets Account controller object from UI controller.
	 * 
	 * @return Account controller object or null if it is not accessible
	 */
	private IAccountsUiCtrlActions getAccountsController() {
		// Follows BriaVoipService.Instance(), GetUIController() and getAccountsUICBase() in turn,
		// returning null as soon as one of them is missing.
		BriaVoipService service = BriaVoipService.Instance();
		if (service != null) {
			IUIController controller = service.GetUIController();
			if (controller != null && controller.getAccountsUICBase() != null) {
				return controller.getAccountsUICBase().getUICtrlEvents();
			}
		}
		return null;
	}
	
	/**
	 * Gets BWServiceMgt controller object from UI controller.
	 * 
	 * @return BWServiceMgt controller object or null if it is not accessible
	 */
	private IBWServiceMgtUICtrlActions getBWServiceMgtController() {
		BriaVoipService service = BriaVoipService.Instance();
		if (service != null) {
			IUIController controller = service.GetUIController();
			if (controller != null && controller.getBWServiceMgtUICBase() != null) {
				return controller.getBWServiceMgtUICBase().getUICtrlEvents();
			}
		}
		return null;
	}
	
	private AlertDialog getDialogBrokenConnection()
	{
		// Builds a new dialog on every call, titled with the tBroadWorksServerIsBroken text; the
		// OK handler is empty, so the button only closes the dialog.
		return new AlertDialog.Builder(ServiceMgtActivity.this)
				.setIcon(null)
				.setTitle(R.string.tBroadWorksServerIsBroken)
				.setPositiveButton(R.string.tOk, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		})
		.create();
	}
	
	/**
	 * Gets BWServiceMgt Observable object from UI controller.
	 * 
	 * @return Observable object or null if it is not accessible
	 */
	private IObservable<IBWServiceMgtUICtrlObserver> getIBWServiceMgtUICtrlObserver() {
		// Same null-safe walk as the other controller getters, returning the observable used to
		// attach and detach this activity.
		IObservable<IBWServiceMgtUICtrlObserver> ret = null;
		BriaVoipService service = BriaVoipService.Instance();
		if (service != null) {
			IUIController controller = service.GetUIController();
			if (controller != null && controller.getBWServiceMgtUICBase() != null) {
				ret = controller.getBWServiceMgtUICBase().getObservable();
			}
		}
		return ret;
	}

	/**
	 * Gets Settings controller object from UI controller.
	 * 
	 * @return Settings controller object or null if it is not accessible
	 */
	private ISettingsUiCtrlActions getSettingsController() {
		BriaVoipService service = BriaVoipService.Instance();
		if (service != null) {
			IUIController controller = service.GetUIController();
			if (controller != null && controller.getSettingsUICBase() != null) {
				return controller.getSettingsUICBase().getUICtrlEvents();
			}
		}
		return null;
	}

	/**
	 * Returns the account shown at the given position of the accounts list,
	 * which only contains accounts that are not disabled.
	 */
	private Account getEnabledAccount(int position)
	{
		// Positions count only non-disabled accounts, in allAccounts order, the same way
		// initAccountPanel fills mAccounts. Example: allAccounts A (enabled), B (disabled), C
		// (enabled) and position 1 skip B and return C; a position past the last enabled account
		// returns null. allAccounts must already be loaded by initAccountPanel.
		int i = 0;
		for (Account account : allAccounts) {
			if (account.getAccountStatus() != EAccountStatus.Disabled) {
				if (i == position) {
					return account;
				}
				i++;
			}
		}
		return null;
	}

	/**
	 * Opens the editor for a feature row, or an unmanaged notice when its data is not loaded.
	 */
	private void showFeatureDialog(int id, Object data)
	{
		// The notice is built fresh here rather than through showDialog, so it is never stored
		// under the row's id; the editor path still goes through onCreateDialog, which repeats the
		// null check.
		if (data == null) {
			getDialogBrokenConnection().show();
		} else {
			showDialog(id);
		}
	}

	private void initAccountPanel() 
	{
		// The credential panel is created on the first call only and then kept, so the account
		// dialog keeps reading and writing the fields it shows.
		if (llCredential == null) {
			llCredential= new LinearLayout(ServiceMgtActivity.this);
			llCredential.setOrientation(LinearLayout.VERTICAL);
			etBwUserName = new EditText(ServiceMgtActivity.this);
			TextView userName = new TextView(ServiceMgtActivity.this);
			etBwPassword=new EditText(ServiceMgtActivity.this);
			TextView tvPassword = new TextView(ServiceMgtActivity.this);
			userName.setText(R.string.tEnterUserName);
			tvPassword.setText(R.string.tEnterPassword);
			// Masks the password as it is typed.
			etBwPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			llCredential.addView(userName);
			llCredential.addView(etBwUserName);
			llCredential.addView(tvPassword);
			llCredential.addView(etBwPassword);
		}

		// Runs from onCreate and from every reloadActivity, so the account list is rebuilt from
		// the accounts controller each time; without a controller the previous list and selection
		// stay.
		if (getAccountsController() != null) {
			allAccounts = getAccountsController().getAccounts();
			int activeAccounts = 0;
			for (Account account : allAccounts) {
				// Counts accounts whose status is not Disabled; this count sizes mAccounts. With
				// zero such accounts, mAccounts and checkedItem keep their earlier values.
				activeAccounts = account.getAccountStatus() != EAccountStatus.Disabled ? ++activeAccounts : activeAccounts;
			}
			if (activeAccounts != 0) {
				int i = 0;
				// Reset so it stays -1, meaning no preselection, when no enabled account's
				// nickname equals the stored BroadWorksAccountId. Example: enabled A and C with
				// the setting equal to C's nickname give mAccounts [A's name, C's name] and
				// checkedItem 1.
				checkedItem = -1;
				mAccounts = new CharSequence[activeAccounts];
				for (Account account : allAccounts) {
					if (account.getAccountStatus() != EAccountStatus.Disabled) {
						// The list shows account names, while the match below and the stored
						// setting use nicknames.
						mAccounts[i] = account.getAccountName();
						
						if (account.getNickname().equals(getSettingsController().getStr(ESetting.BroadWorksAccountId))){
							checkedItem = i;
						}
						i++;
					}
				}
			}
		}          
	}	

	/**
	 * Whitespace-only text counts as empty, so a forward number of "  " is treated as missing.
	 */
	private boolean isEmpty(String text) 
	{
		return text == null || text.trim().equals("");
	}
	
	private void recolorScreen() {
		List<ColoringData> refreshElements = new ArrayList<ColoringData>();
		// Only the refresh button is listed, with the LoginButton coloring mode; the whole content
		// view is then colored and every child view gets the app fonts.
		refreshElements.add(new ColoringData(R.id.btn_refresh, null, null, ColoringHelper.EColoringMode.LoginButton, true));
		
		ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
		ColoringHelper.colorViews(viewGroup, refreshElements);
		Utils.applyFontsToAllChildViews(viewGroup, false);
	}
	
	/**
	 * Full refresh used after a controller reload finishes, after an observed settings change and
	 * after the enterprise-calls Apply. initAccountPanel must run before reloadData, because
	 * reloadAccountsPanel walks the allAccounts list it loads.
	 */
	private void reloadActivity() {
		// Re-enables the refresh button disabled in onClick.
		refreshButton.setEnabled(true);
		initAccountPanel();
		reloadData();
		recolorScreen();
	}
	
	private void setCheckBoxImageResource(int resId, boolean isChecked)
	{
		// Swaps the row's picture between the selected and unselected check-box drawables; the
		// ImageView is looked up in the activity layout on each call.
		ImageView checkBox = (ImageView)findViewById(resId);
		checkBox.setImageResource(isChecked ? R.drawable.check_box_selected : R.drawable.check_box_unselected);
	}
	
	private void setTextColor(int resId, boolean isEnabled)
	{
		// Resources come through the BriaVoipService instance used as Context. A row with loaded
		// data gets the neutral text color and a row without data the double-dimmed one, which is
		// how an unavailable feature is shown.
		Context context = BriaVoipService.Instance();
		TextView text = (TextView)findViewById(resId);
		text.setTextColor(isEnabled ? context.getResources().getColor(R.color.neutralTextColor) : context.getResources().getColor(R.color.neutralDoubleDimmedTextColor));
	}

	///// GD Implementation
	@Override
	public void onAuthorized() { 
		// GD callbacks other than onUpdateConfig and onWiped only log.
		Log.d("BroadWorksServiceMgtActivity", "GD: ServiceMgtActivity.onAuthorized() called.");
	}

	@Override 
	public void onClick(View v) {

		// Button is a TextView subclass, so the Button test must come before the TextView test or
		// a button click would fall into the call-number branch. Any Button click starts a full
		// controller reload.
		if (v instanceof Button) {
			// Disabled until onReloadDataFinished leads to reloadActivity, so a second tap cannot
			// start another reload while one is running.
			refreshButton.setEnabled(false);
			getBWServiceMgtController().reloadAllBroadWorksData();
		} else if (v instanceof ImageView) {
			ImageView imageView = (ImageView)v;
			if (imageView.getId() == R.id.iv_call_forward_always) {
				CallForwardingAlways callForwardingAlways = getBWServiceMgtController().getCallForwardingAlways();

				if (callForwardingAlways != null) {
					// Switching on needs a forward-to number, but switching off never does: an
					// inactive feature whose number is null, empty or blank only gets the
					// missing-number toast, and nothing is sent.
					if (!callForwardingAlways.isActive() && isEmpty(callForwardingAlways.getForwardToPhoneNumber())) {
						CustomToast.makeCustText(this, getResources().getString(R.string.tBroadWorksPhoneNumberMissing), Toast.LENGTH_SHORT).show();
					}
					else
					{
						 // The flag is flipped and the picture redrawn before the save, so the row
						 // reacts at once; if the save throws, a toast tells the user and
						 // reloadCallForwardingAlways redraws the row and dialog from the
						 // controller's data.
						 callForwardingAlways.setActive(!callForwardingAlways.isActive());
						 setCheckBoxImageResource(R.id.iv_call_forward_always, callForwardingAlways.isActive());

						 try {
							 getBWServiceMgtController().setCallForwardingAlways(callForwardingAlways);
						 } catch (BroadWorksException e) {
							 CustomToast.makeCustText(this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
							 reloadCallForwardingAlways();
						 }
					}
				} else {
					// No data for this feature: the image's id is passed to showDialog, and
					// onCreateDialog maps every check-box id to the broken-connection dialog.
					showDialog(imageView.getId());
				}
			} else if (imageView.getId() == R.id.iv_call_forward_busy) {
				CallForwardingBusy callForwardingBusy = getBWServiceMgtController().getCallForwardingBusy();

				// Same guard, toggle and rollback as the always row, for forwarding when busy.
				if (callForwardingBusy != null) {
					if (!callForwardingBusy.isActive() && isEmpty(callForwardingBusy.getForwardToPhoneNumber())) {
						CustomToast.makeCustText(this, getResources().getString(R.string.tBroadWorksPhoneNumberMissing), Toast.LENGTH_SHORT).show();
					}
					else
					{
						callForwardingBusy.setActive(!callForwardingBusy.isActive());
						setCheckBoxImageResource(R.id.iv_call_forward_busy, callForwardingBusy.isActive());
						
						try {
							getBWServiceMgtController().setCallForwardingBusy(callForwardingBusy);
						} catch (BroadWorksException e) {
							CustomToast.makeCustText(this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
							reloadCallForwardingBusy();
						}
					}
				} else {
					showDialog(imageView.getId());
				}				
			} else if (imageView.getId() == R.id.iv_call_forward_no_answer) {
				CallForwardingNoAnswer callForwardingNoAnswer = getBWServiceMgtController().getCallForwardingNoAnswer();

				// Same flow again for forwarding on no answer, guarded by its forward-to number.
				if (callForwardingNoAnswer != null) {
					if (!callForwardingNoAnswer.isActive() && isEmpty(callForwardingNoAnswer.getForwardToPhoneNumber())) {
						CustomToast.makeCustText(this, getResources().getString(R.string.tBroadWorksPhoneNumberMissing), Toast.LENGTH_SHORT).show();
					}
					else
					{
						callForwardingNoAnswer.setActive(!callForwardingNoAnswer.isActive());
						setCheckBoxImageResource(R.id.iv_call_forward_no_answer, callForwardingNoAnswer.isActive());
						
						try {
							getBWServiceMgtController().setCallForwardingNoAnswer(callForwardingNoAnswer);
						} catch (BroadWorksException e) {
							CustomToast.makeCustText(this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
							reloadCallForwardingNoAnswer();
						}
					}
				} else {
					showDialog(imageView.getId());
				}				


			} else if (imageView.getId() == R.id.iv_do_not_disturb) {
				DoNotDisturb doNotDisturb = getBWServiceMgtController().getDoNotDisturb();

				if (doNotDisturb != null) {
					// Do-not-disturb needs no number, so it toggles without a guard.
					doNotDisturb.setActive(!doNotDisturb.isActive());
					setCheckBoxImageResource(R.id.iv_do_not_disturb, doNotDisturb.isActive());
				
					try {
						getBWServiceMgtController().setDoNotDisturb(doNotDisturb);
					} catch (BroadWorksException e) {
						CustomToast.makeCustText(this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
						reloadDoNotDisturb();
					}
				} else {
					showDialog(imageView.getId());
				}				


			} else if (imageView.getId() == R.id.iv_remote_office) {
				RemoteOffice remoteOffice = getBWServiceMgtController().getRemoteOffice();

				if (remoteOffice != null) {
					// Remote office uses its remote-office number as the value required before
					// switching on.
					if (!remoteOffice.isActive() && isEmpty(remoteOffice.getRemoteOfficeNumber())) {
						CustomToast.makeCustText(this, getResources().getString(R.string.tBroadWorksPhoneNumberMissing), Toast.LENGTH_SHORT).show();
					}
					else
					{
						remoteOffice.setActive(!remoteOffice.isActive());
						setCheckBoxImageResource(R.id.iv_remote_office, remoteOffice.isActive());
						
						try {
							getBWServiceMgtController().setRemoteOffice(remoteOffice);
						} catch (BroadWorksException e) {
							CustomToast.makeCustText(this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
							reloadRemoteOffice();
						}
					}
				} else {
					showDialog(imageView.getId());
				}

			} else if (imageView.getId() == R.id.iv_simultaneous_ring) {
				SimultaneousRingPersonal simultaneousRingPersonal = getBWServiceMgtController().getSimultaneousRingPersonal();

				if (simultaneousRingPersonal != null) {
					// Simultaneous ring counts as having no number when its location list is null
					// or holds fewer than one entry; the same missing-number toast is reused.
					if (!simultaneousRingPersonal.isActive() && 
							(simultaneousRingPersonal.getSimRingLocations() == null ||
							simultaneousRingPersonal.getSimRingLocations().getSimRingLocationCount() < 1)) {
						CustomToast.makeCustText(this, getResources().getString(R.string.tBroadWorksPhoneNumberMissing), Toast.LENGTH_SHORT).show();
					}
					else
					{
						simultaneousRingPersonal.setActive(!simultaneousRingPersonal.isActive());
						setCheckBoxImageResource(R.id.iv_simultaneous_ring, simultaneousRingPersonal.isActive());
						
						try {
							getBWServiceMgtController().setSimultaneousRingPersonal(simultaneousRingPersonal);
						} catch (BroadWorksException e) {
							CustomToast.makeCustText(this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
							reloadSimultaneousRingPersonal();
						}
					}
				} else {
					showDialog(imageView.getId());
				}				


			}
		} else if (v instanceof TextView) {
			// Only the call-number text opens a dialog from this branch.
			if (((TextView)v).getId() == R.id.tv_call_number) {
				showDialog(R.id.tv_call_number);
			}
		} else if (v instanceof LinearLayout) {
			LinearLayout layout = (LinearLayout)v;
			// Account and enterprise-calls dialogs open without a data check; BroadWorksAnywhere
			// goes through showFeatureDialog because its editor needs loaded data.
			if (layout.getId() == R.id.ll_enterprise_calls) {
				showDialog(R.id.ll_enterprise_calls);
			} else if (layout.getId() == R.id.ll_account) {
				showDialog(R.id.ll_account);
			} else if (layout.getId() == R.id.ll_broadworks_anywhere) {
				showFeatureDialog(R.id.ll_broadworks_anywhere, getBWServiceMgtController().getBroadWorksAnywhere());
			}
		} else if (v instanceof RelativeLayout) {
			RelativeLayout layout = (RelativeLayout)v;
			// Tapping a row, rather than its check box, opens that feature's editor when its data
			// exists, or the broken-connection notice otherwise.
			if (layout.getId() == R.id.rl_call_forward_always) {
				showFeatureDialog(R.id.rl_call_forward_always, getBWServiceMgtController().getCallForwardingAlways());
			} else if (layout.getId() == R.id.rl_call_forward_busy) {
				showFeatureDialog(R.id.rl_call_forward_busy, getBWServiceMgtController().getCallForwardingBusy());
			} else if (layout.getId() == R.id.rl_call_forward_no_answer) {
				showFeatureDialog(R.id.rl_call_forward_no_answer, getBWServiceMgtController().getCallForwardingNoAnswer());
			} else  if (layout.getId() == R.id.rl_do_not_disturb) {
				showFeatureDialog(R.id.rl_do_not_disturb, getBWServiceMgtController().getDoNotDisturb());
			} else if (layout.getId() == R.id.rl_remote_office) {
				showFeatureDialog(R.id.rl_remote_office, getBWServiceMgtController().getRemoteOffice());
			}else if (layout.getId() == R.id.rl_simultaneous_ring) {
				showFeatureDialog(R.id.rl_simultaneous_ring, getBWServiceMgtController().getSimultaneousRingPersonal());
			}
		}

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.d("BroadWorksServiceMgtActivity", "ServiceMgtActivity::onCreate()");
		super.onCreate(savedInstanceState);
		
		// GD activity setup runs only when Utils.isGoodDynamicsBuild() returns true.
		if (Utils.isGoodDynamicsBuild()) {
			GDAndroid.getInstance().activityInit(this);
		}

		// Each dialog's content view is inflated once here and kept in a field; the reload methods
		// fill these views, whether or not the dialog itself has been created yet.
		factory = LayoutInflater.from(this);
		accountSettingsDialog = factory.inflate(R.layout.bw_account_settings_dialog, null);
		broadWorksAnywhereDialog = factory.inflate(R.layout.bw_anywhere_dialog, null);
		callForwardAlwaysDialog = factory.inflate(R.layout.bw_call_forward_always_dialog, null);
		callForwardBusyDialog = factory.inflate(R.layout.bw_call_forward_busy_dialog, null);
		callForwardNoAnswerDialog = factory.inflate(R.layout.bw_call_forward_no_answer_dialog, null);
		doNotDisturbDialog = factory.inflate(R.layout.bw_do_not_disturb_dialog, null);
		remoteOfficeDialog = factory.inflate(R.layout.bw_remote_office_dialog, null);
		simultaneousRingPersonalDialog = factory.inflate(R.layout.bw_simultaneous_ring_dialog, null); 
		callNumberDialog = factory.inflate(R.layout.bw_call_number_dialog, null);
		
		// Observes the BroadWorksData settings group and the service-management controller; both
		// callbacks rebuild the screen, and onDestroy detaches them.
		getSettingsController().attachObserver(this, new ESettingGroup[]{ESettingGroup.BroadWorksData});
		getIBWServiceMgtUICtrlObserver().attachObserver(this);
		
		// The layout must be set before any findViewById below, or those lookups return null.
		setContentView(R.layout.bw_service_mgmt);

		((LinearLayout)findViewById(R.id.ll_account)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.ll_enterprise_calls)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.ll_broadworks_anywhere)).setOnClickListener(this);
		((ImageView)findViewById(R.id.iv_call_forward_always)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.rl_call_forward_always)).setOnClickListener(this);
		((ImageView)findViewById(R.id.iv_call_forward_busy)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.rl_call_forward_busy)).setOnClickListener(this);
		((ImageView)findViewById(R.id.iv_call_forward_no_answer)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.rl_call_forward_no_answer)).setOnClickListener(this);
		((ImageView)findViewById(R.id.iv_do_not_disturb)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.rl_do_not_disturb)).setOnClickListener(this);
		((ImageView)findViewById(R.id.iv_remote_office)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.rl_remote_office)).setOnClickListener(this);
		((ImageView)findViewById(R.id.iv_simultaneous_ring)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.rl_simultaneous_ring)).setOnClickListener(this);
		((TextView)findViewById(R.id.tv_call_number)).setOnClickListener(this);
		// Kept in a field so onClick and reloadActivity can disable and re-enable it.
		refreshButton = (Button)findViewById(R.id.btn_refresh);
		refreshButton.setOnClickListener(this);
		
		// initAccountPanel comes first because reloadData's account panel reads the allAccounts
		// list it loads.
		initAccountPanel();
		reloadData();
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Managed-dialog factory: showDialog calls it the first time an id is shown and Android
		// reuses the returned Dialog for that id afterwards, which is why editor contents come
		// from the views the reload methods fill rather than from here. Ids are the rows' view
		// ids, plus one string id for the progress dialog.
		Dialog accountsSettingsDialog = null;
		// The progress dialog is shown and stored in progressDialog here; its texts are fixed
		// English strings.
		if (id == R.string.progress_dialog) {
			progressDialog = ProgressDialog.show(ServiceMgtActivity.this, "Please wait...", "Retrieving data ...", true); 
			return progressDialog;
		} else if (id == R.id.iv_call_forward_always ||
				id == R.id.iv_call_forward_busy ||
				id == R.id.iv_call_forward_no_answer ||
				id == R.id.iv_do_not_disturb ||
				id == R.id.iv_remote_office ||
				id == R.id.iv_simultaneous_ring) {
			// Check-box images reach onCreateDialog only when their feature object was null at
			// click time.
			return getDialogBrokenConnection();
		} else if(id == R.id.ll_account) {

			// Single-choice account picker over mAccounts with checkedItem preselected, and the
			// credential panel llCredential as its extra view.
			accountsAlertDialog =   new AlertDialog.Builder(ServiceMgtActivity.this)
							.setIcon(null)
							.setTitle(R.string.tAccounts)
							.setSingleChoiceItems(mAccounts, checkedItem, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									// Picking an account fills the credential fields at once but
									// saves nothing until Apply.
									checkedItem = which;

									Account account= getEnabledAccount(checkedItem);

									// Prefers the account's stored BwUserName and BwPassword; when
									// that user name is null or empty it falls back to the
									// account's authorization name and password.
									if(account.getStr(EAccSetting.BwUserName)!=null&& !account.getStr(EAccSetting.BwUserName).equals(""))
									{
										etBwUserName.setText( account.getStr(EAccSetting.BwUserName));
										etBwPassword.setText(account.getStr(EAccSetting.BwPassword));
									}
									else
									{
										etBwUserName.setText( account.getAuthorizationName());
										etBwPassword.setText(account.getPassword());
									}
									
								}
							}).setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() 
							{

								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									// Apply does nothing unless checkedItem is a valid row: at
									// least 0 (it is -1 when nothing is chosen) and below
									// mAccounts.length.
									if(checkedItem>-1 && checkedItem<mAccounts.length)
									{
										Account account = getEnabledAccount(checkedItem);
										// The chosen account's nickname becomes the
										// BroadWorksAccountId setting, which initAccountPanel and
										// reloadAccountsPanel match against to preselect it later.
										getSettingsController().set(ESetting.BroadWorksAccountId,account.getNickname());
										Log.d("BroadWorksServiceMgtActivity","New BroadWorks account id: " + account.getNickname());
										account.set(EAccSetting.BwUserName, etBwUserName.getText().toString());
										account.set(EAccSetting.BwPassword, etBwPassword.getText().toString());
										// Hands the edited account to the accounts controller,
										// reloads all feature data for it, then closes the
										// activity.
										getAccountsController().changeAccount(account,true);
										getBWServiceMgtController().reloadAllBroadWorksData();
										ServiceMgtActivity.this.finish();
									}
								}
							}).setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() 
							{

								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									// Cancel restores checkedItem and the credential fields from
									// the stored account, dropping picks made in the list.
									reloadAccountsPanel();
								}
							}).setView(llCredential).create();
			
			accountsSettingsDialog = accountsAlertDialog;
		} else if (id == R.id.ll_enterprise_calls) {
			// Enterprise-calls editor over accountSettingsDialog, whose fields
			// reloadEnterpriseCallPanel fills from settings.
			accountsSettingsDialog = new AlertDialog.Builder(ServiceMgtActivity.this)
			.setIcon(null)
			.setTitle(R.string.t_enterprise_calls)
			.setView(accountSettingsDialog)
			.setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							EditText xspEdit = (EditText)accountSettingsDialog.findViewById(R.id.xsp_edit);
							CheckBox addEnterpiseCall = (CheckBox)accountSettingsDialog.findViewById(R.id.enterprise_call_check);

							// The server text is stored exactly as typed, with no trimming or
							// checks.
							String value = xspEdit.getText().toString();
							boolean add = addEnterpiseCall.isChecked();
							getSettingsController().set(ESetting.BroadWorksEnterpriseCall, add);
							getSettingsController().set(ESetting.BroadWorksXsiServer, value);
							// reloadActivity redraws everything, including the server shown below
							// the enterprise-calls row.
							reloadActivity();

						}
					})
					.setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							reloadEnterpriseCallPanel();
						}
					})
					.create();
		} else if (id == R.id.ll_broadworks_anywhere) {
			// Without loaded data the broken-connection dialog is returned instead of the editor.
			if (getBWServiceMgtController().getBroadWorksAnywhere() == null) {
				return getDialogBrokenConnection();
			} else {
				accountsSettingsDialog = new AlertDialog.Builder(ServiceMgtActivity.this)
				.setIcon(null)
				.setTitle(R.string.t_broadworks_anywhere)
				.setView(broadWorksAnywhereDialog)
				.setPositiveButton(R.string.t_apply, 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						BroadWorksAnywhere broadWorksAnywhere = getBWServiceMgtController().getBroadWorksAnywhere();

						// The click-to-dial alert flag is copied into the controller's object but
						// only sent by the final setBroadWorksAnywhere call.
						broadWorksAnywhere.setAlertAllLocationsForClickToDialCalls(((CheckBox)broadWorksAnywhereDialog.findViewById(R.id.alert_for_click_to_dial_check)).isChecked());
						String[] numbers = ((EditText)broadWorksAnywhereDialog.findViewById(R.id.numbers_multiLine)).getText().toString().split(newLine);

						try {
							// Create locations for numbers that are not on the server yet
							for(int i = 0; i < numbers.length; i++) {
								// Blank lines give empty strings and are skipped.
								if (numbers[i] != null && !numbers[i].equals("")) {
									boolean exist = false;

									Iterator<Location> iterator = broadWorksAnywhere.getLocations().iterateLocation();
									// Stops scanning at the first location with the same number.
									while(iterator.hasNext() && !exist ) {
										Location bwLocation = iterator.next();

										if (bwLocation.getPhoneNumber().equals(numbers[i])) {
											exist = true;
										}
									}
									// Each missing number gets one create call, with the location
									// active and the listed options switched off.
									if (!exist) {
										BroadWorksAnywhereLocation bwaLocation = new BroadWorksAnywhereLocation();
										bwaLocation.setActive(true);
										bwaLocation.setPhoneNumber(numbers[i]);
										bwaLocation.setDescription("BroadWorks anywhere location created from Bria Android for BroadWorks.");
										bwaLocation.setUseDiversionInhibitor(false);
										bwaLocation.setAnswerConfirmationRequired(false);
										bwaLocation.setBroadworksCallControl(false);

										getBWServiceMgtController().createBWBroadWorksAnywhereLocation(bwaLocation);
									}
								}
							}
							// Delete server locations that are no longer listed
							Iterator<Location> iterator = broadWorksAnywhere.getLocations().iterateLocation();

							// Walks the locations of the object fetched when Apply was pressed and
							// deletes, by phone number, each one whose number is not among the
							// non-empty lines.
							while(iterator.hasNext()) {
								Location location = iterator.next();
								boolean exist = false;
								for(int i = 0; i < numbers.length && !exist; i++) {
									if (numbers[i] != null && !numbers[i].equals("")) {
										if (location.getPhoneNumber().equals(numbers[i])) {
											exist = true;
										}
									}
								}
								if (!exist) {
									getBWServiceMgtController().deleteBWBroadWorksAnywhereLocation(location.getPhoneNumber());
								}
							}
							// Saved last, only after every create and delete succeeded.
							getBWServiceMgtController().setBroadWorksAnywhere(broadWorksAnywhere);
						} catch (BroadWorksException e) {
							// Any failed create, delete or save skips the remaining steps; after
							// the toast the dialog view is refilled from the controller's data.
							CustomToast.makeCustText(ServiceMgtActivity.this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
							reloadBroadWorksAnywhere();
						}
					}
				})
				.setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						reloadBroadWorksAnywhere();
					}
				})
				.create();
			}
		} else if (id == R.id.rl_call_forward_always) {
			// Without loaded data the broken-connection dialog is returned instead of the editor.
			if (getBWServiceMgtController().getCallForwardingAlways() == null) {
				return getDialogBrokenConnection();
			} else {
				accountsSettingsDialog = new AlertDialog.Builder(ServiceMgtActivity.this)
				.setIcon(null)
				.setTitle(R.string.t_call_forward_always)
				.setView(callForwardAlwaysDialog)
				.setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						CallForwardingAlways callForwardingAlways = getBWServiceMgtController().getCallForwardingAlways();

						EditText forwardNumberEdit = (EditText)callForwardAlwaysDialog.findViewById(R.id.phone_number_edit);
						CheckBox ringSplashCheck = (CheckBox)callForwardAlwaysDialog.findViewById(R.id.ring_splash_check);
						// Number and ring splash are written into the controller's object and
						// saved together; the active flag stays as last set from the row's check
						// box.
						callForwardingAlways.setForwardToPhoneNumber(forwardNumberEdit.getText().toString());
						callForwardingAlways.setRingSplash(ringSplashCheck.isChecked());
						
						try {
							getBWServiceMgtController().setCallForwardingAlways(callForwardingAlways);
						} catch (BroadWorksException e) {
							CustomToast.makeCustText(ServiceMgtActivity.this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
							reloadCallForwardingAlways();
						}
					}
				})
				.setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						reloadCallForwardingAlways();
					}
				})
				.create();
			}
		} else if (id == R.id.rl_call_forward_busy) {
			if (getBWServiceMgtController().getCallForwardingBusy() == null) {
				return getDialogBrokenConnection();
			} else {
				accountsSettingsDialog = new AlertDialog.Builder(ServiceMgtActivity.this)
				.setIcon(null)
				.setTitle(R.string.t_call_forward_busy)
				.setView(callForwardBusyDialog)
				.setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						CallForwardingBusy callForwardingBusy = getBWServiceMgtController().getCallForwardingBusy();

						EditText forwardNumberEdit = (EditText)callForwardBusyDialog.findViewById(R.id.phone_number_edit);
						
						// Busy forwarding edits only its number here.
						callForwardingBusy.setForwardToPhoneNumber(forwardNumberEdit.getText().toString());
						
						try {
							getBWServiceMgtController().setCallForwardingBusy(callForwardingBusy);
						} catch (BroadWorksException e) {
							CustomToast.makeCustText(ServiceMgtActivity.this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
							reloadCallForwardingBusy();
						}
					}
				})
				.setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						reloadCallForwardingBusy();
					}
				})
				.create();
			}
		} else if(id == R.id.rl_call_forward_no_answer) {
			if (getBWServiceMgtController().getCallForwardingNoAnswer() == null) {
				return getDialogBrokenConnection();
			} else {
				accountsSettingsDialog = new AlertDialog.Builder(ServiceMgtActivity.this)
				.setIcon(null)
				.setTitle(R.string.t_call_forward_no_answer)
				.setView(callForwardNoAnswerDialog)
				.setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						CallForwardingNoAnswer callForwardingNoAnswer = getBWServiceMgtController().getCallForwardingNoAnswer();

						EditText forwardNumberEdit = (EditText)callForwardNoAnswerDialog.findViewById(R.id.phone_number_edit);

						callForwardingNoAnswer.setForwardToPhoneNumber(forwardNumberEdit.getText().toString());
						
						// The spinner's selected label is turned into the ring count.
						Spinner spinner = (Spinner)callForwardNoAnswerDialog.findViewById(R.id.number_of_rings_spinner);
						String numberOfRings = spinner.getSelectedItem().toString();
						// "None" is sent as "0"; any other label, 2 through 15, is sent unchanged.
						callForwardingNoAnswer.setNumberOfRings(numberOfRings.equalsIgnoreCase("none")?"0":numberOfRings);

						try {
							getBWServiceMgtController().setCallForwardingNoAnswer(callForwardingNoAnswer);
						} catch (BroadWorksException e) {
							CustomToast.makeCustText(ServiceMgtActivity.this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
							reloadCallForwardingNoAnswer();
						}
					}
				})
				.setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						reloadCallForwardingNoAnswer();
					}
				})
				.create();
			}
		} else if (id == R.id.rl_do_not_disturb) {
			if (getBWServiceMgtController().getDoNotDisturb() == null) {
				return getDialogBrokenConnection();
			} else {
				accountsSettingsDialog = new AlertDialog.Builder(ServiceMgtActivity.this)
				.setIcon(null)
				.setTitle(R.string.t_do_not_disturb)
				.setView(doNotDisturbDialog)
				.setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Only ring splash is edited here; on and off are changed from the row's
						// check box.
						DoNotDisturb dnd = getBWServiceMgtController().getDoNotDisturb();

						CheckBox ringSplashCheck = (CheckBox)doNotDisturbDialog.findViewById(R.id.ring_splash_check);
						dnd.setRingSplash(ringSplashCheck.isChecked());
						try {
							getBWServiceMgtController().setDoNotDisturb(dnd);
						} catch (BroadWorksException e) {
							CustomToast.makeCustText(ServiceMgtActivity.this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
							reloadDoNotDisturb();
						}
					}
				})
				.setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						reloadDoNotDisturb();
					}
				})
				.create();
			}
		} else if (id == R.id.rl_remote_office) {
			if (getBWServiceMgtController().getRemoteOffice() == null) {
				return getDialogBrokenConnection();
			} else {
				accountsSettingsDialog = new AlertDialog.Builder(ServiceMgtActivity.this)
				.setIcon(null)
				.setTitle(R.string.t_remote_office)
				.setView(remoteOfficeDialog)
				.setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						RemoteOffice remoteOffice = getBWServiceMgtController().getRemoteOffice();

						EditText remoteNumberEdit = (EditText)remoteOfficeDialog.findViewById(R.id.phone_number_edit);

						// The remote-office number is stored as typed.
						remoteOffice.setRemoteOfficeNumber(remoteNumberEdit.getText().toString());
						try {
							getBWServiceMgtController().setRemoteOffice(remoteOffice);
						} catch (BroadWorksException e) {
							CustomToast.makeCustText(ServiceMgtActivity.this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
							reloadRemoteOffice();
						}
					}
				})
				.setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						reloadRemoteOffice();
					}
				})
				.create();
			}
		} else if (id == R.id.rl_simultaneous_ring) {
			if (getBWServiceMgtController().getSimultaneousRingPersonal() == null) {
				return getDialogBrokenConnection();
			} else {
				accountsSettingsDialog = new AlertDialog.Builder(ServiceMgtActivity.this)
				.setIcon(null)
				.setTitle(R.string.t_simultaneous_ring)
				.setView(simultaneousRingPersonalDialog)
				.setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SimultaneousRingPersonal simultaneousRingPersonal = getBWServiceMgtController().getSimultaneousRingPersonal();

						EditText numbersEdit = (EditText)simultaneousRingPersonalDialog.findViewById(R.id.numbers_multiLine);
						
						SimRingLocations simRingLocations = new SimRingLocations();
						simultaneousRingPersonal.setSimRingLocations(simRingLocations); 
						String[] numbers = numbersEdit.getText().toString().split(newLine);
						for(int i = 0; i < numbers.length; i++) {
							if (numbers[i] != null && !numbers[i].equals("")) {
								SimRingLocation simRingLocation = new SimRingLocation();
								simRingLocations.addSimRingLocation(simRingLocation); 
								simRingLocation.setAddress(numbers[i]);
								// Every location is saved with answer confirmation required; this
								// dialog has no control for it.
								simRingLocation.setAnswerConfirmationRequired(true);
							}
						}
						try {
							getBWServiceMgtController().setSimultaneousRingPersonal(simultaneousRingPersonal);
						} catch (BroadWorksException e) {
							CustomToast.makeCustText(ServiceMgtActivity.this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
							reloadSimultaneousRingPersonal();
						}
					}
				})
				.setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						reloadSimultaneousRingPersonal();
					}
				})
				.create();
			}
		} else if (id == R.id.tv_call_number) {
			// Has only a Dial button, which asks the controller to call the typed number.
			accountsSettingsDialog = new AlertDialog.Builder(ServiceMgtActivity.this)
			.setIcon(null)
			.setTitle(R.string.t_call_number)
			.setView(callNumberDialog)
			.setPositiveButton(R.string.t_dial, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					EditText numberEdit = (EditText)callNumberDialog.findViewById(R.id.phone_number_edit);
					try {
						getBWServiceMgtController().callEnterpriseNumber(numberEdit.getText().toString());
					} catch (BroadWorksException e) {
						// A failed call reuses the data-not-stored message.
						CustomToast.makeCustText(ServiceMgtActivity.this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
					}
				}
			})
			.create();
		} else {
			// Any other id also gets the broken-connection dialog.
			return getDialogBrokenConnection();
		}

		return accountsSettingsDialog;
	}

	/**
	 * No work on data changes; full refreshes come through onReloadDataFinished and
	 * onSettingsChanged.
	 */
	@Override
	public void onDataChanged() {
	}

	@Override
	public void onLocked() {
		Log.d("BroadWorksServiceMgtActivity", "GD: ServiceMgtActivity.onLocked() called.");
	}

	@Override
	public void onReloadDataFinished() {
		// End of a controller reload, such as one started by the refresh button or the account
		// Apply: rebuild the screen and re-enable refresh.
		reloadActivity();
	}

	@Override
	protected void onDestroy() {
		// The observers attached in onCreate; the service may have ended first, taking them with it.
		if (getSettingsController() != null)
			getSettingsController().detachObserver(this);
		if (getIBWServiceMgtUICtrlObserver() != null)
			getIBWServiceMgtUICtrlObserver().detachObserver(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Colors are reapplied each time the activity returns to the foreground, not only after
		// reloads.
		recolorScreen();
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) 
	{
		// Any change in the observed BroadWorksData group rebuilds the whole screen, whichever
		// settings changed.
		reloadActivity();
	}

	@Override
	public void onUpdateConfig(Map<String, Object> config) {
		Log.d("BroadWorksServiceMgtActivity", "GD: ServiceMgtActivity.onUpdateConfig() called. Parameter: "+ config);		

		String message;

		// One policy flag drives three effects: social-media sharing is switched off while the
		// policy is enforced, the clipboard is restricted or released, and a toast reports the
		// state.
		boolean pci_dss_policy_enforced = MdmUtils.isDataLeakagePolicyEnforced();

		BriaVoipService service = BriaVoipService.Instance();
		// Without the service the sharing setting is skipped, but the clipboard change and the
		// toast still happen.
		if (service != null) {
			ISettingsUiCtrlActions settingsUiCtrlActions = service.GetUIController().getSettingsUICBase().getUICtrlEvents();
			settingsUiCtrlActions.set(ESetting.FeatureSocialMediaShare, !pci_dss_policy_enforced);
		}

		if (pci_dss_policy_enforced) {
			MdmUtils.restrictClipboard();
		} else {
			MdmUtils.unrestrictClipboard();
		}

		// The toast text is the base data-leakage message followed by the enforced or not-enforced
		// text.
		message = getResources().getString(R.string.tDataLeakageMessage);										
		message += pci_dss_policy_enforced ? 
				getResources().getString(R.string.tDataLeakageEnforced) : 
					getResources().getString(R.string.tDataLeakageNotEnforced);

		CustomToast.makeCustText(this, message, Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onUpdatePolicy(Map<String, Object> policy) {
		// Only logs the policy map; no policy is applied here.
		Log.d("BroadWorksServiceMgtActivity", "GD: ServiceMgtActivity.onUpdatePolicy() called. Parameter: "+ policy);		
	}

	@Override
	public void onUpdateServices() {
		Log.d("BroadWorksServiceMgtActivity", "GD: ServiceMgtActivity.onUpdateServices() called.");		
	}

	@Override
	public void onWiped() {
		Log.d("BroadWorksServiceMgtActivity", "GD: ServiceMgtActivity.onWiped() called.");		

		// Erases the app's data through MdmUtils; nothing else happens in this callback.
		MdmUtils.wipeAllData();

		Log.d("BroadWorksServiceMgtActivity", "GD: ServiceMgtActivity.onWiped() finished. The wipe method has been executed.");		
	}

	public void reloadAccountsPanel() 
	{
		try 
		{
			// Reads the account chosen for BroadWorks; if the settings controller throws because
			// there is none, only the no-account toast is shown and the fields keep their
			// contents.
			Account account = getSettingsController().getBroadWorksAccount();

			int i = 0;
			// Recomputes the preselected row the same way initAccountPanel does, over the current
			// allAccounts. Here checkedItem is not reset first, so with no match it keeps its
			// previous value.
			for (Account curAcc : allAccounts) 
			{
				if (curAcc.getAccountStatus() != EAccountStatus.Disabled) 
				{
					if (curAcc.getNickname().equals(getSettingsController().getStr(ESetting.BroadWorksAccountId)))
					{
						checkedItem = i;
					}
					++i;
				}
			}
			// The credential fields get the stored BwUserName and BwPassword as they are, without
			// the authorization-name fallback used when an account is picked in the dialog.
			etBwUserName.setText( account.getStr(EAccSetting.BwUserName));
			etBwPassword.setText(account.getStr(EAccSetting.BwPassword));
			
			((TextView)findViewById(R.id.tv_account_bottom)).setText(account.getAccountName());
		} catch (BroadWorksException e) {
			// Shown when there is no BroadWorks account; nothing else on the panel changes.
			CustomToast.makeCustText(this, getResources().getString(R.string.tBroadWorksNoAccount), Toast.LENGTH_SHORT).show();
		}
	}

	public void reloadBroadWorksAnywhere() {
		// Fills the BroadWorksAnywhere dialog view and sets the row's label color; with no data
		// only the label is dimmed and the dialog view keeps its old contents.
		BroadWorksAnywhere broadWorksAnywhere = getBWServiceMgtController().getBroadWorksAnywhere();
		if (broadWorksAnywhere != null) {
			CheckBox alertClickToDialcalls = (CheckBox)broadWorksAnywhereDialog.findViewById(R.id.alert_for_click_to_dial_check);
			alertClickToDialcalls.setChecked(broadWorksAnywhere.isAlertAllLocationsForClickToDialCalls());

			EditText numbersEdit = (EditText)broadWorksAnywhereDialog.findViewById(R.id.numbers_multiLine);
			// Numbers are joined with newLine, the separator Apply splits on, so each location
			// round-trips as one line. Example: locations 111 and 222 give 111, newLine, 222, with
			// no trailing separator.
			StringBuffer numbers = new StringBuffer();

			Iterator<Location> iterator = broadWorksAnywhere.getLocations().iterateLocation();
			while(iterator.hasNext()) {
				if (numbers.length() > 0) {
					numbers.append(newLine);
				}
				Location location = iterator.next();
				numbers.append(location.getPhoneNumber());
			}
			numbersEdit.setText(numbers.toString());
			// Normal label color marks the feature as available.
			setTextColor(R.id.tv_broadworks_anywhere, true);
		} else {
			setTextColor(R.id.tv_broadworks_anywhere, false);
		}
	}

	public void reloadCallForwardingAlways() {
		// Draws the check box from the active flag and fills the editor's number and ring-splash
		// fields; without data the box shows unchecked and the label is dimmed.
		CallForwardingAlways callForwardingAlways = getBWServiceMgtController().getCallForwardingAlways();
		if (callForwardingAlways != null) {

			setCheckBoxImageResource(R.id.iv_call_forward_always, callForwardingAlways.isActive());
			setTextColor(R.id.tv_call_forward_always, true);

			EditText forwardNumberEdit = (EditText)callForwardAlwaysDialog.findViewById(R.id.phone_number_edit);
			CheckBox ringSplashCheck = (CheckBox)callForwardAlwaysDialog.findViewById(R.id.ring_splash_check);
			forwardNumberEdit.setText(callForwardingAlways.getForwardToPhoneNumber());
			ringSplashCheck.setChecked(callForwardingAlways.isRingSplash());
		} else {
			setCheckBoxImageResource(R.id.iv_call_forward_always, false);
			setTextColor(R.id.tv_call_forward_always, false);
		}
	}

	public void reloadCallForwardingBusy() {
		// Same as the always row but with only the forward-to number in the editor.
		CallForwardingBusy callForwardingBusy = getBWServiceMgtController().getCallForwardingBusy();
		if (callForwardingBusy != null) {

			setCheckBoxImageResource(R.id.iv_call_forward_busy, callForwardingBusy.isActive());
			setTextColor(R.id.tv_call_forward_busy, true);

			EditText forwardNumberEdit = (EditText)callForwardBusyDialog.findViewById(R.id.phone_number_edit);
			forwardNumberEdit.setText(callForwardingBusy.getForwardToPhoneNumber());
		} else {
			setCheckBoxImageResource(R.id.iv_call_forward_busy, false);
			setTextColor(R.id.tv_call_forward_busy, false);
		}
	}

	public void reloadCallForwardingNoAnswer() {
		CallForwardingNoAnswer callForwardingNoAnswer = getBWServiceMgtController().getCallForwardingNoAnswer();
		if (callForwardingNoAnswer != null) {

			setCheckBoxImageResource(R.id.iv_call_forward_no_answer, callForwardingNoAnswer.isActive());
			setTextColor(R.id.tv_call_forward_no_answer, true);

			EditText forwardNumberEdit = (EditText)callForwardNoAnswerDialog.findViewById(R.id.phone_number_edit);
			forwardNumberEdit.setText(callForwardingNoAnswer.getForwardToPhoneNumber());
			Spinner spinnerNumberOfRings = (Spinner)callForwardNoAnswerDialog.findViewById(R.id.number_of_rings_spinner);
			// A new adapter over numberOfRingsArr is set on every reload.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, numberOfRingsArr);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spinnerNumberOfRings.setAdapter(adapter);

			// Converts the stored ring count to a spinner index: "0" gives 0 (None) and n gives n
			// - 1, since index i holds i + 1. Example: "4" gives index 3, whose label is "4". The
			// count must be a decimal integer string, or the Integer constructor throws.
			int numberOfrings = callForwardingNoAnswer.getNumberOfRings().equalsIgnoreCase("0") ? 
					0 : new Integer(callForwardingNoAnswer.getNumberOfRings()).intValue() - 1;
			spinnerNumberOfRings.setSelection(numberOfrings);

			// Each selection writes the ring count straight into the controller's no-answer object
			// without saving it; the server gets it only when Apply calls
			// setCallForwardingNoAnswer.
			spinnerNumberOfRings.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Example: position 3 writes "4" and position 0 writes "0", the same mapping
					// Apply uses.
					getBWServiceMgtController().getCallForwardingNoAnswer().setNumberOfRings(position == 0 ? "0" : numberOfRingsArr[position]);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

		} else {
			setCheckBoxImageResource(R.id.iv_call_forward_no_answer, false);
			setTextColor(R.id.tv_call_forward_no_answer, false);
		}
	}

	public void reloadData()
	{
		Account account = null;

		// Panel holding all the service rows; hidden when there is no BroadWorks account and shown
		// once every panel is filled.
		LinearLayout netLayout = (LinearLayout)findViewById(R.id.ll_net_bw_settings);
		try {
			// Throws BroadWorksException when no account is chosen, which leaves account null.
			account = getSettingsController().getBroadWorksAccount();
		} catch (BroadWorksException e) {
			// The toast uses the service as context and for its resources.
			CustomToast.makeCustText(BriaVoipService.Instance(), BriaVoipService.Instance().getResources().getString(R.string.tBroadWorksNoAccount), Toast.LENGTH_SHORT).show();
		}

		// With no account the feature rows are hidden and none of the reload methods run.
		if (account == null) {
			netLayout.setVisibility(View.GONE);
		} else {
			// Fills every panel and dialog view in turn; reloadAccountsPanel relies on the
			// allAccounts list loaded by initAccountPanel.
			reloadAccountsPanel();
			reloadEnterpriseCallPanel();
			reloadBroadWorksAnywhere();
			reloadCallForwardingAlways();
			reloadCallForwardingBusy();
			reloadCallForwardingNoAnswer();
			reloadDoNotDisturb();
			reloadRemoteOffice();
			reloadSimultaneousRingPersonal();
			netLayout.setVisibility(View.VISIBLE);
		}
	}

	public void reloadDoNotDisturb() {
		// Draws the check box from the active flag and loads ring splash into the editor; without
		// data the box shows unchecked and the label is dimmed.
		DoNotDisturb doNotDisturb = getBWServiceMgtController().getDoNotDisturb();
		if (doNotDisturb != null) {
			setCheckBoxImageResource(R.id.iv_do_not_disturb, doNotDisturb.isActive());
			setTextColor(R.id.tv_do_not_disturb, true);

			CheckBox ringSplashCheck = (CheckBox)doNotDisturbDialog.findViewById(R.id.ring_splash_check);
			ringSplashCheck.setChecked(doNotDisturb.isRingSplash());
		} else {
			setCheckBoxImageResource(R.id.iv_do_not_disturb, false);
			setTextColor(R.id.tv_do_not_disturb, false);
		}
	}
	
	public void reloadEnterpriseCallPanel() 
	{
		// Copies the XSI server and the enterprise-call flag from settings into the dialog view,
		// so Cancel and every full reload discard unsaved edits.
		ISettingsUiCtrlActions settings = getSettingsController();
		EditText xspEdit = (EditText)accountSettingsDialog.findViewById(R.id.xsp_edit);
		CheckBox addEnterpiseCall = (CheckBox)accountSettingsDialog.findViewById(R.id.enterprise_call_check);
		
		String xsiServer = settings.getStr(ESetting.BroadWorksXsiServer);
		addEnterpiseCall.setChecked(settings.getBool(ESetting.BroadWorksEnterpriseCall));
		// The same server text is also shown below the enterprise-calls row.
		xspEdit.setText(xsiServer);
		((TextView)findViewById(R.id.tv_enterprise_calls_bottom)).setText(xsiServer);
	}
	
	public void reloadRemoteOffice() {
		// Draws the check box from the active flag and loads the remote-office number into the
		// editor; without data the box shows unchecked and the label is dimmed.
		RemoteOffice remoteOffice = getBWServiceMgtController().getRemoteOffice();
		if (remoteOffice != null) {
			setCheckBoxImageResource(R.id.iv_remote_office, remoteOffice.isActive());
			setTextColor(R.id.tv_remote_office, true);

			EditText remoteNumberEdit = (EditText)remoteOfficeDialog.findViewById(R.id.phone_number_edit);
			remoteNumberEdit.setText(remoteOffice.getRemoteOfficeNumber());
		} else {
			setCheckBoxImageResource(R.id.iv_remote_office, false);
			setTextColor(R.id.tv_remote_office, false);
		}
	}

	public void reloadSimultaneousRingPersonal() {
		// Fills the simultaneous-ring editor: location addresses, the incoming-calls radio pair
		// and their save-on-click listeners.
		SimultaneousRingPersonal simultaneousRingPersonal = getBWServiceMgtController().getSimultaneousRingPersonal();
		if (simultaneousRingPersonal != null) {
			setCheckBoxImageResource(R.id.iv_simultaneous_ring, simultaneousRingPersonal.isActive());
			setTextColor(R.id.tv_simultaneous_ring, true);

			EditText numbersEdit = (EditText)simultaneousRingPersonalDialog.findViewById(R.id.numbers_multiLine);

			final RadioButton doNotRingRadioButton = (RadioButton)simultaneousRingPersonalDialog.findViewById(R.id.do_not_ring_if_i_am_already_on_call_radio);
			RadioButton ringForAllIncomingCalls = (RadioButton)simultaneousRingPersonalDialog.findViewById(R.id.ring_for_all_incoming_calls_radio);
			
			StringBuffer locations = new StringBuffer();

			// Location addresses are joined one per line, the format the Apply handler splits.
			SimRingLocations rigLocations = simultaneousRingPersonal.getSimRingLocations();

			Iterator<SimRingLocation> iterator = rigLocations.iterateSimRingLocation();
			while(iterator.hasNext()) {
				if (locations.length() > 0) {
					locations.append(newLine);
				}
				SimRingLocation location = iterator.next();
				locations.append(location.getAddress());
			}
			numbersEdit.setText(locations.toString());
			
			// The stored incoming-calls value is compared, ignoring case, with the localized label
			// of the ring-for-all button; any other value checks the do-not-ring button.
			if (simultaneousRingPersonal.getIncomingCalls().equalsIgnoreCase(getResources().getString(R.string.t_ring_for_all_incoming_calls))) {
				doNotRingRadioButton.setChecked(false);
				ringForAllIncomingCalls.setChecked(true);
			} else {
				doNotRingRadioButton.setChecked(true);
				ringForAllIncomingCalls.setChecked(false);
			}
			
			// Listeners are set again on each reload, replacing the earlier ones; a radio click
			// saves at once, apart from the dialog's Apply.
			doNotRingRadioButton.setOnClickListener(new View.OnClickListener() {
			     public void onClick(View v) {

			    	    SimultaneousRingPersonal simultaneousRingPersonal = getBWServiceMgtController().getSimultaneousRingPersonal();
		    	    	// The value sent is the button's displayed text, which is what the
		    	    	// comparison above reads back.
		    	    	simultaneousRingPersonal.setIncomingCalls(((RadioButton) v).getText().toString());
						try {
							getBWServiceMgtController().setSimultaneousRingPersonal(simultaneousRingPersonal);
						} catch (BroadWorksException e) {
							// A failed save is only logged: the radio stays as clicked and no
							// toast appears.
							Log.e("BroadWorksServiceMgtActivity", "Exception while saving simultaneous ring preference ", e);
						}
			     }
			});
			ringForAllIncomingCalls.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SimultaneousRingPersonal simultaneousRingPersonal = getBWServiceMgtController().getSimultaneousRingPersonal();
					simultaneousRingPersonal.setIncomingCalls(((RadioButton) v).getText().toString());
					try {
						getBWServiceMgtController().setSimultaneousRingPersonal(simultaneousRingPersonal);
					} catch (BroadWorksException e) {
						Log.e("BroadWorksServiceMgtActivity", "Exception while saving simultaneous ring preference ", e);
					}
				}
			});
		} else {
			// No data: unchecked picture and dimmed label, while the dialog view keeps its
			// previous text.
			setCheckBoxImageResource(R.id.iv_simultaneous_ring, false);
			setTextColor(R.id.tv_simultaneous_ring, false);
		}
	}


}
