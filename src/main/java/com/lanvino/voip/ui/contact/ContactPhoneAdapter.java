/*
 * Lists a contact's phone numbers, plus an optional SIP address entry, as tappable rows, and turns
 * a tapped row into an action dialog for calling, prefix calling, video calling, texting or
 * transferring to that number. assignData stores the list and calls redraw, which tags each row
 * with its list index. onClick maps that tag back to mPhoneNumber, takes the primary account and
 * builds the dialog in displayAccountChoose, whose enable methods show each action depending on
 * account, settings and call state. The action handlers read the shared mPhoneNumber, mAccount and
 * mDialog and dismiss the dialog when they finish. Choosing another account through the chooser
 * replaces mAccount and rebuilds the dialog.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.AccountChooserDialog;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.IAccountChooserDialogCallback;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One instance is the click listener for both the list rows and every button in the action dialog,
 * and it is also the account chooser's callback, so the number and account picked by one tap stay
 * in fields until an action uses them.
 */
class ContactPhoneAdapter implements View.OnClickListener, IAccountChooserDialogCallback {

	private IDialogUiCtrlActions	mDialogUiCtrl;
	/**
	 * Taken by reference in assignData, so the SIP entry appended there also lands in the caller's
	 * list; row tags are indexes into this list.
	 */
	private ArrayList<PhoneNumber> _data;
	private ViewGroup mContainer;
	private LayoutInflater mInflater;
	private MainActivity mMainAct;
	private String mDisplayName;
	/**
	 * Dialog built by the last displayAccountChoose; handlers dismiss it only when it is still
	 * showing, since in single-touch mode it is created but never shown.
	 */
	private Dialog 	mDialog;
	private NumberActionsItemWrapper mItem;
	/**
	 * Number behind the last tapped row; a failed tag lookup leaves the earlier value, null before
	 * any successful tap.
	 */
	private PhoneNumber mPhoneNumber;
	/**
	 * Account the actions run from: the primary account on each row tap, replaced by
	 * onAccountChosen and reloaded by refreshState.
	 */
	private Account mAccount;
	private ContactDetailsScreen mViewPersonScreen;

	public ContactPhoneAdapter(MainActivity activity, ViewGroup layout, ContactDetailsScreen vps) {
		mMainAct = activity;
		mContainer = layout;
		// The dialog controller is fetched once here and reused to show and dismiss every dialog
		// this adapter opens.
		mDialogUiCtrl= mMainAct.getUIController().getDialogUICBase().getUICtrlEvents();
		mViewPersonScreen = vps;
		mInflater = (LayoutInflater) mMainAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Starts empty, so a redraw before assignData only clears the container.
		_data = new ArrayList<PhoneNumber>();
	}

	/**
	 * Replaces the shown list with numbers and uses callerId as the display name for the calls and
	 * SMS sessions started later.
	 */
	public void assignData(ArrayList<PhoneNumber> numbers, String sipAddress, String callerId) {
		_data = numbers;
		mDisplayName = callerId;
		
		// the SIP address is shown as an extra entry in the number list
		if( !TextUtils.isEmpty(sipAddress) )
		{
			final String SIP_ADDRESS_HEADING = mMainAct.getResources().getString(R.string.ce_contact_sip_address_label);
            // The eSipAddress main type is what makes the call and SMS paths skip sanitizing this
            // entry, and redraw labels it with the heading passed here.
            PhoneNumber pn = new PhoneNumber(PhoneNumber.EPhoneNumberType.eSipAddress, -888, sipAddress, false, SIP_ADDRESS_HEADING, null);
            _data.add(pn);
        }
		
		// Rows are rebuilt from scratch, so earlier row views and their tags are discarded.
		redraw();
	}

	@Override
	public void onClick(View view) {
		// Row buttons open the dialog; every other id belongs to a button inside the action
		// dialog.
		if(view.getId()==R.id.buddy_vcard_item_llButton) 
		{
			Object idTag = view.getTag();
			try {
				// The tag is the Integer index set in redraw; a parse or index failure is only
				// logged and the handler carries on with the earlier mPhoneNumber.
				int index = Integer.parseInt(idTag.toString() );
				mPhoneNumber = _data.get(index);
			} catch(Exception e) {
				Log.e("ContactPhoneAdapter", "Invalid convert to INT from: "+idTag);
			}

			// Each row tap starts again from the primary account, dropping any account chosen for
			// a previous number.
			mAccount = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
			if(mAccount != null)
				displayAccountChoose(mAccount);
			else {
				BriaError err = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, mMainAct.getString(R.string.tNoActiveAccount));
				mMainAct.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(err, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
			}
		} else if(view.getId()==R.id.buddy_vcard_accounts_rlAccounts) {
			chooseAccount();
		} else if(view.getId()==R.id.buddy_vcard_accounts_llSms) {
			sendSms(view);
		} else if(view.getId()==R.id.buddy_vcard_accounts_llCall) {
			callNumber(false);
		} else if(view.getId()==R.id.buddy_vcard_accounts_llVideoCall) {
			videoCallNumber();
		} else if(view.getId()==R.id.buddy_vcard_accounts_llTransfer) {
			transferCall();
		} else if (view.getId() == R.id.buddy_vcard_accounts_llPrefixCall) {
            callNumber(true);
        }
	}

	/**
	 * Needs a registered account; otherwise only a toast is shown, and the dialog is dismissed in
	 * both cases.
	 */
	private void sendSms(View view) {
		if(mAccount!=null && mAccount.isRegistered()) {
			String accountNickname = mAccount.getNickname();
			String number  = mPhoneNumber.getNumber();

			// Parameters after the first semicolon are cut, e.g. "1234@host;user=phone" becomes
			// "1234@host".
			if (number.contains("user=phone"))
				number = number.substring(0, number.indexOf(";"));

			// Only real phone numbers are sanitized. As in the call paths, discovery entries are
			// left as they are.
			if(mPhoneNumber.getSubType()!=-999 &&
				   mPhoneNumber.getMainType()!=PhoneNumber.EPhoneNumberType.eSipAddress &&
				   mPhoneNumber.getMainType()!=PhoneNumber.EPhoneNumberType.eImCustom &&
				   mPhoneNumber.getMainType()!=PhoneNumber.EPhoneNumberType.eDiscovery)
			{
				number = Validator.getSanitizedPhoneNumber(number);
			}

			if (!number.contains("@")) {
				number = String.format("%s@%s", number, mAccount.getDomain());
			}
			
			// The session is opened under the account nickname and then handed to the details
			// screen, which takes over the SMS view.
			ImSession sms = mMainAct.getUIController().getImUICBase().getUICtrlEvents().startImSession(accountNickname, number, ImSession.ESessionType.eSMS);
			sms.setNickname(mDisplayName);

			mViewPersonScreen.onSendSmsClicked(view, sms);
		} else {
			CustomToast.makeCustText(mMainAct, R.string.tNoBuddiesToastAccountsSMS, Toast.LENGTH_SHORT).show();			
		}
		if(mDialog!=null && mDialog.isShowing())
			mDialogUiCtrl.dismiss(mDialog);
	}

	/** With no account to call from, the error is shown and the dialog closed. */
	private boolean noAccount(IUIController uiCtrl) {
		// Returns true when the caller must stop; the call paths sanitize the number before this
		// check, so sanitizing runs even when no call follows.
		if (mAccount != null)
			return false;
		BriaError err = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, mMainAct.getString(R.string.tNoActiveAccount));
		uiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(err, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
		if(mDialog!=null && mDialog.isShowing())
			mDialogUiCtrl.dismiss(mDialog);
		return true;
	}

	/**
	 * prefix selects prefixCall instead of call; both get the same number, account nickname and
	 * display name.
	 */
	private void callNumber(boolean prefix) {
		IUIController uiCtrl = mMainAct.getUIController();
		String number = mPhoneNumber.getNumber();
		
		// Only plain phone entries are sanitized; SIP addresses, custom IM entries, discovery
		// entries and entries with subtype -999 keep their text.
		if(mPhoneNumber.getSubType()!=-999 &&
			   mPhoneNumber.getMainType()!=PhoneNumber.EPhoneNumberType.eSipAddress &&
			   mPhoneNumber.getMainType()!=PhoneNumber.EPhoneNumberType.eImCustom &&
			   mPhoneNumber.getMainType() != PhoneNumber.EPhoneNumberType.eDiscovery)
		{
			number = Validator.getSanitizedPhoneNumber(number);
		}
		
		if (noAccount(uiCtrl))
			return;

		boolean isCallSuccess;
		if (prefix) {
		    isCallSuccess = uiCtrl.getPhoneUICBase().getUICtrlEvents().prefixCall(number, mAccount.getNickname(),mDisplayName);
		} else {
		    isCallSuccess = uiCtrl.getPhoneUICBase().getUICtrlEvents().call(number, mAccount.getNickname(),mDisplayName);
		}
		
		if(isCallSuccess)
		{
			// After a successful call, only codes 100 and 101 open an informational dialog with an
			// OK button; any other code adds nothing.
			switch(uiCtrl.getPhoneUICBase().getUICtrlEvents().getGenbandSpecificCallCode())
			{
				case 100 :
				case 101 :
				{
					//send message to end user
					AlertDialog.Builder builder = new AlertDialog.Builder(mMainAct);
					builder.setMessage(R.string.tCallInProgressWait).setCancelable(true).setPositiveButton(
									LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
					// Shown through the dialog controller rather than directly, like the action
					// dialog itself.
					mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().show(builder.create());
				}
				break;
				default :
				break ;
			}
		}
		else{
			// On failure the phone controller's last error is pushed to the status bar in the
			// OTHER category.
			BriaError lastError = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
			uiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(lastError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));			
		}
		if(mDialog!=null && mDialog.isShowing())
			mDialogUiCtrl.dismiss(mDialog);
	}

	/**
	 * Follows the same sanitize, account check and error path as callNumber, but has no prefix
	 * variant and no follow-up code check.
	 */
	private void videoCallNumber() {
		IUIController uiCtrl = mMainAct.getUIController();
		String number = mPhoneNumber.getNumber();

		// check if it's a real phone number and if so sanitize it
		if(mPhoneNumber.getSubType()!= -999 &&
		   mPhoneNumber.getMainType()!= PhoneNumber.EPhoneNumberType.eSipAddress &&
		   mPhoneNumber.getMainType()!= PhoneNumber.EPhoneNumberType.eImCustom &&
		   mPhoneNumber.getMainType() != PhoneNumber.EPhoneNumberType.eDiscovery)
		{
			number = Validator.getSanitizedPhoneNumber(number);
		}

		if (noAccount(uiCtrl))
			return;

		if (!uiCtrl.getPhoneUICBase().getUICtrlEvents().callVideo(number, mAccount.getNickname(),mDisplayName))
		{
			BriaError lastError = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
			uiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(lastError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));			
		}
		if(mDialog!=null && mDialog.isShowing())
			mDialogUiCtrl.dismiss(mDialog);
	}

    /**
     * Acts only when exactly one call exists; with none or several, nothing is transferred and the
     * dialog is just dismissed.
     */
    private void transferCall()
	{
		IPhoneUIEvents phoneEvents = mMainAct.getUIController().getPhoneUICBase().getUICtrlEvents();
		// With no account, an empty nickname is passed to transfer.
		String fromAccountNickname = mAccount!=null?mAccount.getNickname().trim():"";
		
		if (phoneEvents.getCallCount() == 1 ) {
			CallData call = phoneEvents.getCallListCopy().get(0);

			if(call.isTransferPossible()) {
				// The raw stored number is used here, without the sanitizing done by the call
				// paths.
				phoneEvents.transfer(call.getCallId(), mPhoneNumber.getNumber(), fromAccountNickname);
			}
			else {
				mMainAct.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewStatusMsg(LocalString.getStr(R.string.tPhoneTabTransferNotPossible), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
			}
		}
		if(mDialog!=null && mDialog.isShowing())
			mDialogUiCtrl.dismiss(mDialog);
	}

	/**
	 * The chooser opens only with two or more active SIP accounts, and its result comes back
	 * through onAccountChosen.
	 */
	private void chooseAccount()
	{
		IAccountsUiCtrlActions actions = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents();
		if (actions.getNumberActiveAccounts(EAccountType.Sip) <= 1)
		{
			Log.d("ContactPhoneAdapter", "There are less than two active accounts, no need to show chooser");
		}
		else
		{
			AccountChooserDialog acct = new AccountChooserDialog(mMainAct, actions, EAccountType.Sip, mAccount, this);
			acct.show();
		}
	}

	/**
	 * The enable methods must run before the single-touch check and the divider step, because both
	 * read the visibilities they set.
	 */
	private void displayAccountChoose(Account a) {
		ISettingsUiCtrlActions settings = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
		mDialog = new Dialog(mMainAct);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.buddy_vcard_actions);
		mItem = new NumberActionsItemWrapper(mDialog);
		mItem.getCaller().setOnClickListener(this);
		mItem.getAccountChooser().setOnClickListener(this);

		enablePrefixCall();
		enableVideo();
		enableSms();
		enableTransfer();
		
		// Shows the account passed in, while the enable methods read mAccount; both callers pass
		// mAccount, so they agree.
		mItem.getAccount().setText(a.getAccountName());

		String num = mPhoneNumber.getNumber();
        boolean showDomain = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowUriDomain);

		boolean isDiscoveredUser = false;
		if (mPhoneNumber.getMainType() == PhoneNumber.EPhoneNumberType.eDiscovery) {
			isDiscoveredUser = true;
		}
		// Display only: with ShowUriDomain off and a non-discovery entry, "1234@host;user=phone"
		// is shown as "1234", while the actions still use the full number.
		if (num.contains("user=phone")) {
			num = num.substring(0, num.indexOf(";"));
		}
		if (!showDomain && !isDiscoveredUser && num.contains("@")) {
			num = num.substring(0, num.indexOf("@"));
		}

		mItem.getCallNumber().setText(LocalString.getStr(R.string.tCallNumber)+" "+num);
        mItem.getPrefixCallNumber().setText(LocalString.getStr(R.string.tPrefixCall) + " " + num);
		mItem.getVideoNumber().setText(LocalString.getStr(R.string.tVideoNumber)+" "+num);
		mItem.getSmsNumber().setText(LocalString.getStr(R.string.tSMSNumber)+" "+num);
		mItem.getTransferNumber().setText(LocalString.getStr(R.string.tTransferNumber)+" "+num);
		
		// With one active SIP account the chooser arrow is hidden, matching chooseAccount, which
		// then does nothing.
		if (mMainAct.getUIController().getAccountsUICBase()
			    .getUICtrlEvents().getNumberActiveAccounts(EAccountType.Sip) <= 1) {
			mItem.getAccountChooserIcon().setVisibility(View.GONE);
		}
		
		// Account header, action rows and action icons each get their colors from the navigation
		// bar, selection and brand tint settings.
		List<ColoringData> tints = new ArrayList<ColoringData>();
		tints.add(new ColoringData(R.id.buddy_vcard_accounts_rlAccounts, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple, false));		
		tints.add(new ColoringData(R.id.buddy_vcard_accounts_tvAccount, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse, false));
		tints.add(new ColoringData(R.id.buddy_vcard_accounts_ivArrowIcon, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse, true));
		tints.add(new ColoringData(R.id.buddy_vcard_accounts_llCall, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		tints.add(new ColoringData(R.id.buddy_vcard_accounts_llPrefixCall, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		tints.add(new ColoringData(R.id.buddy_vcard_accounts_llVideoCall, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		tints.add(new ColoringData(R.id.buddy_vcard_accounts_llSms, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		tints.add(new ColoringData(R.id.buddy_vcard_accounts_llTransfer, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		tints.add(new ColoringData(R.id.buddy_vcard_ivCallNumber, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));		
        tints.add(new ColoringData(R.id.buddy_vcard_ivPrefixCallNumber, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
		tints.add(new ColoringData(R.id.buddy_vcard_ivCallVideo, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
		tints.add(new ColoringData(R.id.buddy_vcard_ivCallSms, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
		tints.add(new ColoringData(R.id.buddy_vcard_ivCallTransfer, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));				

		ViewGroup dialogLayout = (ViewGroup) mDialog.findViewById(android.R.id.content);
		ColoringHelper.colorViews(dialogLayout, tints);
		
		// Fonts are applied to every child first, then the account name gets the variant chosen by
		// the true flag.
		Utils.applyFontsToAllChildViews(dialogLayout, false);
		TextView tvAccount = (TextView) dialogLayout.findViewById(R.id.buddy_vcard_accounts_tvAccount);
		Utils.applyFontToTextView(tvAccount, true);

		// With SingleTouchtoCall on, prefix calling off and SMS and transfer hidden, the dialog
		// may be skipped: a visible video action plus AlwaysOfferVideo starts a video call, and a
		// hidden video action with exactly one active SIP account starts a normal call.
		boolean ready_to_show = true;
		if (settings.getBool(ESetting.SingleTouchtoCall) && !settings.prefixCallingEnabled()
		    && mItem.getSmsSender().getVisibility() == View.GONE
		    && mItem.getTransfer().getVisibility() == View.GONE) {
			if (mItem.getVideoCaller().getVisibility() != View.GONE
			    && mAccount.getBool(EAccSetting.AlwaysOfferVideo)) {
				videoCallNumber();
				ready_to_show = false;
			} else if (mItem.getVideoCaller().getVisibility() == View.GONE
			           && mMainAct.getUIController().getAccountsUICBase()
			                .getUICtrlEvents().getNumberActiveAccounts(EAccountType.Sip) == 1) {
				callNumber(false);
				ready_to_show = false;
			}
		}
		if (ready_to_show) {
			adaptDividerVisibilities(mItem);
			// Shown under the tag "contact_more_dialog" only when neither direct call above was
			// made.
			mDialogUiCtrl.show(mDialog, "contact_more_dialog");
		}
	}
	
	/**
	 * Visible, with a listener attached, only when an account is set and prefix calling is enabled
	 * in settings.
	 */
	private void enablePrefixCall() {
        ISettingsUiCtrlActions settings = mMainAct.getUIController()
                .getSettingsUICBase().getUICtrlEvents();
        if (mAccount != null && mItem != null && settings.prefixCallingEnabled()) {
            mItem.getPrefixCaller().setVisibility(View.VISIBLE);
            mItem.getPrefixCaller().setOnClickListener(this);
        } else {
            mItem.getPrefixCaller().setVisibility(View.GONE);
        }
	}
	
	/**
	 * Visible when the account has video enabled and AlwaysOfferVideo is off.
	 */
	private void enableVideo()
	{
		IAccountsUiCtrlActions accounts = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents();
		
		if(mAccount!=null && mItem!=null && accounts.isVideoEnabled(mAccount) &&
			!mAccount.getBool(EAccSetting.AlwaysOfferVideo)) 
		{
			mItem.getVideoCaller().setVisibility(View.VISIBLE);
			mItem.getVideoCaller().setOnClickListener(this);
		} else
			mItem.getVideoCaller().setVisibility(View.GONE);
	}

	/**
	 * Needs both an SMS-capable account and the global Sms setting.
	 */
	private void enableSms() {
		ISettingsUiCtrlActions settings = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
		if(mAccount!=null && mItem!=null && mAccount.getIsSms() && settings.getBool(ESetting.Sms)) {
			mItem.getSmsSender().setVisibility(View.VISIBLE);
			mItem.getSmsSender().setOnClickListener(this);
		} else
			mItem.getSmsSender().setVisibility(View.GONE);
	}

	// shows the transfer action only while a single call on the current account is in progress and transfers are allowed
	private void enableTransfer() {
		ISettingsUiCtrlActions settings = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
		IPhoneUIEvents phoneEvents = mMainAct.getUIController().getPhoneUICBase().getUICtrlEvents();
		IPhoneCtrlEvents.EPhoneState state = mMainAct.getUIController().getPhoneUICBase().getState().getPhoneState();
		boolean genbandEnabled = settings.genbandEnabled();
		// The transfer button's GUI visibility setting can hide the action regardless of call
		// state.
		boolean isTransfersHidden = (settings.getGuiVisibility(settings.getGuiKeyMap().getGuiKeyByName("CallControlTransfer"))==EGuiVisibility.Hidden);
		CallData call = null;
		boolean isGenbandRestricedToAcc1 = false;
		
		if (phoneEvents.getCallCount() > 0 && mAccount!=null) {
			// Only the first call of the copied list is checked for the Genband restriction.
			call = phoneEvents.getCallListCopy().get(0);
			// True only with Genband enabled, the call on this same account, and that account's
			// GenbandAccDisableCallTransfer setting on.
			isGenbandRestricedToAcc1 = genbandEnabled &&
										call.getAccountNickname().equals(mAccount.getNickname()) &&
										mAccount.getBool(EAccSetting.GenbandAccDisableCallTransfer);
		} else {
			isGenbandRestricedToAcc1 = false;
		}
		boolean isGenbandRestricedOrTransfersHidden = isGenbandRestricedToAcc1 || isTransfersHidden;
		
		// Needs exactly one call and the in-call state, in addition to the restriction and
		// visibility checks above.
		if(mAccount!=null && mItem!=null && phoneEvents.getCallCount() == 1 && state==IPhoneCtrlEvents.EPhoneState.eInCall && !isGenbandRestricedOrTransfersHidden)
		{
			// call is set here, because one call and a non-null account mean the branch above ran.
			if (call.getAccountNickname().equals(mAccount.getNickname())) {
				mItem.getTransfer().setVisibility(View.VISIBLE);
				mItem.getTransfer().setOnClickListener(this);				
			} else {
				mItem.getTransfer().setVisibility(View.GONE);				
			}
		}
		else
		{
			mItem.getTransfer().setVisibility(View.GONE);
		}
	}

	/**
	 * Called by assignData; rebuilds one inflated row per list entry, in list order.
	 */
	public void redraw() {
		mContainer.removeAllViews();

		for(PhoneNumber a : _data) {
			LinearLayout v = (LinearLayout)mInflater.inflate(R.layout.buddy_vcard_item, null);
			BuddyVCardItemWrapper wrapper = new BuddyVCardItemWrapper(v);
			
			// indexOf finds the first equal element, so entries that compare equal under
			// PhoneNumber's equals share the first one's index.
			int idx = _data.indexOf(a);
			ISettingsUiCtrlActions settings = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
			String type = a.getSubTypeString();
			
			if(a.getMainType()== PhoneNumber.EPhoneNumberType.eSipAddress)
			{
				// The SIP entry shows the heading stored when assignData created it instead of a
				// subtype name.
				type = a.getSubtypeLabel();
			}
			boolean isDiscoveredUser = false;
			if (a.getMainType() == PhoneNumber.EPhoneNumberType.eDiscovery) {
				isDiscoveredUser = true;
			}
            boolean showDomain = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowUriDomain);

			// Domain is kept when ShowUriDomain is on or for discovery entries.
			String number = a.getNumber(showDomain || isDiscoveredUser);
			// A null number leaves the row texts empty, but the row still gets its tag and
			// listener.
			if(number!=null)
			{
				wrapper.getType().setText(type);
				wrapper.getNumber().setText(number);
			}
			// onClick parses this index back to find the tapped entry.
			wrapper.getRowButton().setTag(idx);
			wrapper.getRowButton().setOnClickListener(this);	
			
			Collection<ColoringData> tints = new ArrayList<ColoringData>();
			// The row itself gets the default brand color and its type label the brand tint.
			tints.add(new ColoringData(-1, null, ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.Simple, true));
			tints.add(new ColoringData(R.id.buddy_vcard_item_type, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple));
			ColoringHelper.colorViews(v, tints);
	
			mContainer.addView(v);
		}
	}

	@Override
	public void onAccountChosen(String accountNickname) {
		mAccount = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(accountNickname);

		if(mAccount!=null) {
			mDialogUiCtrl.dismiss(mDialog);
			displayAccountChoose(mAccount);
		}
	}
	
	/**
	 * Reloads the current account so that the offered actions reflect its latest state
	 * (e.g. after the account gets deactivated).
	 */
	void refreshState() {
		if (mAccount != null) {
			// If the lookup no longer finds the account, mAccount becomes null, and the call paths
			// then report no active account.
			mAccount = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(mAccount.getNickname());
		}
	}
	
	/**
	 * Each divider copies the visibility of its action, so a hidden action leaves no stray
	 * divider; it must run after the enable methods.
	 */
	private void adaptDividerVisibilities(NumberActionsItemWrapper item) {
		item.getDividerCall().setVisibility(item.getCaller().getVisibility());
		item.getDividerPrefixCall().setVisibility(item.getPrefixCaller().getVisibility());
		item.getDividerVideo().setVisibility(item.getVideoCaller().getVisibility());
		item.getDividerSms().setVisibility(item.getSmsSender().getVisibility());
		item.getDividerTransfer().setVisibility(item.getTransfer().getVisibility());
	}
}
