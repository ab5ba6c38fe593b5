/*
 * Shows a contact's phone numbers as tappable rows and, for the tapped number, opens an actions
 * dialog offering call, prefix call, video call, SMS and transfer through a SIP account.
 * assignData stores the numbers and rebuilds the rows; a row tap sets mPhoneNumber from the row
 * tag and mAccount to the primary account, then displayAccountChoose builds the dialog and the
 * enable methods decide which actions are visible for that account. The account row opens an
 * account chooser whose answer arrives in onAccountChosen, which swaps mAccount and re-runs the
 * enable methods. mPhoneNumber, mAccount, mItem and mDialog are shared state set by a row tap, and
 * every action handler relies on that tap having come first.
 */
package com.lanvino.voip.ui.contact;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.contact.buddy.VCard;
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
import com.lanvino.voip.ui.IAccountChooserDialogCallback;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class VCardPhoneAdapter implements View.OnClickListener, IAccountChooserDialogCallback
{
	private MainActivity mMainAct;
	private ViewGroup mContainer;

	private ViewVCardScreen mViewPersonScreen;

	/**
	 * Numbers shown as rows; each row's tag is an index into this list.
	 */
	private ArrayList<VCard.PhoneNumberType> _data;

	private LayoutInflater mInflater;
	private LinearLayout mSingleContainerItem;
	/**
	 * Account used by every action; reset to the primary account on each row tap and replaced by
	 * onAccountChosen.
	 */
	private Account mAccount;
	private NumberActionsItemWrapper mItem;
	private VCard.PhoneNumberType mPhoneNumber;
	private String mDisplayName;

	/**
	 * Actions dialog, created anew on every row tap that finds a primary account.
	 */
	private Dialog mDialog;

	private IUIController mUIController;

	private ISettingsUiCtrlActions mSettings;

	public VCardPhoneAdapter(MainActivity mainActivity, ViewGroup container, ViewVCardScreen viewPersonScreen)
	{
		mMainAct = mainActivity;
		mUIController = mMainAct.getUIController();
		mContainer = container;
		mViewPersonScreen = viewPersonScreen;
		
		mInflater = (LayoutInflater) mMainAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		_data = new ArrayList<VCard.PhoneNumberType>();

		mSingleContainerItem = (LinearLayout) mInflater.inflate(R.layout.buddy_vcard_item, null);
		
		mSettings = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
	}

	/**
	 * Each divider copies the visibility of its action, so a hidden action leaves no stray
	 * divider; this must run after the enable methods have set those visibilities.
	 */
	private void adaptDividerVisibilities(NumberActionsItemWrapper item) {
		
	    item.getDividerCall().setVisibility(item.getCaller().getVisibility());
	    item.getDividerPrefixCall().setVisibility(item.getPrefixCaller().getVisibility());
	    item.getDividerVideo().setVisibility(item.getVideoCaller().getVisibility());
	    item.getDividerSms().setVisibility(item.getSmsSender().getVisibility());
	    item.getDividerTransfer().setVisibility(item.getTransfer().getVisibility());
	}
	
	
	/**
	 * Sanitizes the number and places a normal or prefix call on the current account; on failure
	 * the phone controller's last error is posted to the status bar, and the dialog is closed
	 * either way.
	 */
	private void callNumber(boolean showInDialer)
	{
		String numToCall = Validator.getSanitizedPhoneNumber(mPhoneNumber.number);
		
		if (showInDialer) {
			if (!mUIController.getPhoneUICBase().getUICtrlEvents().prefixCall(numToCall, mAccount.getNickname(), mDisplayName)) {
				BriaError e = mUIController.getPhoneUICBase().getUICtrlEvents().getLastError();
				mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(e, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
			}
		}
		else {			
			if (!mUIController.getPhoneUICBase().getUICtrlEvents().call(numToCall, mAccount.getNickname(), mDisplayName)) {
				BriaError e = mUIController.getPhoneUICBase().getUICtrlEvents().getLastError();
				mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(e, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
			}
		}
		
		// On the single-touch path the dialog has not been shown yet, so isShowing is false and
		// nothing is dismissed.
		if ((mDialog != null) && (mDialog.isShowing()))
			mDialog.dismiss();
	}
	
	/**
	 * Only with two or more active SIP accounts is a chooser opened; it gets this object as
	 * callback, so the choice comes back through onAccountChosen.
	 */
	private void chooseAccount() {
		IAccountsUiCtrlActions accountsController = mUIController.getAccountsUICBase().getUICtrlEvents();
		if (accountsController.getNumberActiveAccounts(EAccountType.Sip) <= 1)
		{
			Log.d("VCardPhoneAdapter", "There are less than two active accounts, no need to show chooser");
			return;
		}
		
		AccountChooserDialog accChooser = 
				new AccountChooserDialog(mMainAct, accountsController, EAccountType.Sip, null, this);
		accChooser.show();
	}
	
	/**
	 * The enable methods read mAccount rather than the account argument; onClick passes mAccount,
	 * so the two match.
	 */
	private void displayAccountChoose(Account account) {
		
		ISettingsUiCtrlActions settingsControl = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
		mDialog = new Dialog(mMainAct);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.buddy_vcard_actions);

		mItem = new NumberActionsItemWrapper(mDialog);

		mItem.getCaller().setOnClickListener(this);
		mItem.getAccountChooser().setOnClickListener(this);
		
		// These need mItem, so they must follow its creation just above.
		enableVideo();
		enableSms();
		enablePrefixCall();
		enableTransfer();
		
		mItem.getAccount().setText(account.getAccountName());

	    String USERPHONE = "user=phone";
	    String numberLabel = "";
	    
		String phoneNumber = mPhoneNumber.number;
		boolean isShowDomain = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowUriDomain);

		//get rid of USERPHONE
	    if (phoneNumber.contains(USERPHONE)) {
			phoneNumber = phoneNumber.substring(0, phoneNumber.indexOf(";"));
		}

		//get rid of domains if user wants them hidden
		if (!isShowDomain && phoneNumber.contains("@")) {
			phoneNumber = phoneNumber.substring(0, phoneNumber.indexOf("@"));
		}
	    
		// The labels use this display form; the actions still work on the raw mPhoneNumber.number.
		numberLabel = LocalString.getStr(R.string.tCallNumber) + " " + phoneNumber;
		mItem.getCallNumber().setText(numberLabel);
		
		numberLabel = LocalString.getStr(R.string.tPrefixCall) + " " + phoneNumber;
		mItem.getPrefixCallNumber().setText(numberLabel);
		
		numberLabel = LocalString.getStr(R.string.tVideoNumber) + " " + phoneNumber;
		mItem.getVideoNumber().setText(numberLabel);

		numberLabel = LocalString.getStr(R.string.tSMSNumber) + " " + phoneNumber;
		mItem.getSmsNumber().setText(numberLabel);
		
		// Hides the chooser arrow in the same case where chooseAccount returns early, one or fewer
		// active SIP accounts.
		if (mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents().getNumberActiveAccounts(EAccountType.Sip) <= 1)
		{
			mItem.getAccountChooserIcon().setVisibility(View.GONE);
		}
		
		// The account header takes the nav bar color (background plain, text and arrow inverse),
		// the action rows take the selection color and the icons take the brand tint; the ids are
		// expected in the buddy_vcard_actions layout.
		List<ColoringData> colorData = new ArrayList<ColoringData>();
		
		colorData.add(new ColoringData(R.id.buddy_vcard_accounts_rlAccounts, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple, false));
		colorData.add(new ColoringData(R.id.buddy_vcard_accounts_tvAccount, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse, false));
		colorData.add(new ColoringData(R.id.buddy_vcard_accounts_ivArrowIcon, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse, true));
		
		colorData.add(new ColoringData(R.id.buddy_vcard_accounts_llCall, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		colorData.add(new ColoringData(R.id.buddy_vcard_accounts_llPrefixCall, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		colorData.add(new ColoringData(R.id.buddy_vcard_accounts_llVideoCall, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		colorData.add(new ColoringData(R.id.buddy_vcard_accounts_llSms, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		colorData.add(new ColoringData(R.id.buddy_vcard_accounts_llTransfer, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		
		colorData.add(new ColoringData(R.id.buddy_vcard_ivCallNumber, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
		colorData.add(new ColoringData(R.id.buddy_vcard_ivPrefixCallNumber, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
		colorData.add(new ColoringData(R.id.buddy_vcard_ivCallVideo, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
		colorData.add(new ColoringData(R.id.buddy_vcard_ivCallSms, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
		colorData.add(new ColoringData(R.id.buddy_vcard_ivCallTransfer, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
		
		// Colors and fonts are applied from the dialog's content root, and the account name then
		// gets the font variant chosen by the true flag.
		ViewGroup vcard = (ViewGroup)mDialog.findViewById(android.R.id.content);
		ColoringHelper.colorViews(vcard, colorData);
		Utils.applyFontsToAllChildViews(vcard, false);
		Utils.applyFontToTextView((TextView)vcard.findViewById(R.id.buddy_vcard_accounts_tvAccount), true);
		
		// Single-touch shortcut: with SingleTouchtoCall on, prefix calling off and SMS hidden, the
		// number is called at once and the dialog is never shown; video and transfer visibility do
		// not affect this choice.
		if (settingsControl.getBool(ESetting.SingleTouchtoCall) && !settingsControl.prefixCallingEnabled() && 
                mItem.getSmsSender().getVisibility()==View.GONE ) {
			callNumber(false);
		}
		else {
		    adaptDividerVisibilities(mItem);
		    mDialog.show();
		}
	}

	/**
	 * SMS appears only when the account supports SMS and the global Sms setting is on; the click
	 * listener is attached only then.
	 */
	private void enableSms() {
		
        if (mAccount != null && mItem != null && mAccount.getIsSms() && mSettings.getBool(ESetting.Sms)) {
		    mItem.getSmsSender().setVisibility(View.VISIBLE);
		    mItem.getSmsSender().setOnClickListener(this);
		}
		else
		{
			mItem.getSmsSender().setVisibility(View.GONE);
		}
	}
    
    /**
     * Prefix calling depends on the global setting alone, once an account and item exist.
     */
    private void enablePrefixCall() {
        
        ISettingsUiCtrlActions settingsControl = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
        if (mAccount != null && mItem != null && settingsControl.prefixCallingEnabled())
        {
            mItem.getPrefixCaller().setVisibility(View.VISIBLE);
            mItem.getPrefixCaller().setOnClickListener(this);
        }
        else
            mItem.getPrefixCaller().setVisibility(View.GONE);    
    }	
	
	/**
	 * The video row appears when video is enabled for the account and AlwaysOfferVideo is off.
	 */
	private void enableVideo() {
		
		IAccountsUiCtrlActions accountsControl = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents();
		if (mAccount != null && mItem != null && accountsControl.isVideoEnabled(mAccount) &&
				!mAccount.getBool(EAccSetting.AlwaysOfferVideo))
		{
			mItem.getVideoCaller().setVisibility(View.VISIBLE);
			mItem.getVideoCaller().setOnClickListener(this);
		}
		else
			mItem.getVideoCaller().setVisibility(View.GONE);
	}
	
	/**
	 * Rebuilds every row from _data, tagging each row button with its list index, which onClick
	 * parses back.
	 */
	private void redraw()
	{
		mContainer.removeAllViews();
		for (VCard.PhoneNumberType data : _data) {
			mSingleContainerItem = (LinearLayout) mInflater.inflate(R.layout.buddy_vcard_item, null);

			BuddyVCardItemWrapper item = new BuddyVCardItemWrapper(mSingleContainerItem);

			
			// indexOf gives the first element equal to data, so if two entries compare equal both
			// rows carry the first index.
			int pos = _data.indexOf(data);

			item.getType().setText(data.phoneType.name());
			item.getNumber().setText(data.number);
			item.getRowButton().setTag(pos);
			item.getRowButton().setOnClickListener(this);
            
			Collection<ColoringData> colorData = new ArrayList<ColoringData>();
			colorData.add(new ColoringData(-1, null, ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.Simple, true));
			colorData.add(new ColoringData(R.id.buddy_vcard_item_type, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple));
			ColoringHelper.colorViews(mSingleContainerItem, colorData);
			
			mContainer.addView(mSingleContainerItem);
		}
	}
	
	private void sendSms(View v) {
	
		if (mAccount != null) {
			//prepare params for Im Session to send SMS
		    String acctNickname = mAccount.getNickname();
			String phoneNumber = mPhoneNumber.number;
			String USERPHONE = "user=phone";
			
		    if (phoneNumber.contains(USERPHONE)) {
				phoneNumber = phoneNumber.substring(0, phoneNumber.indexOf(";"));
			}
			if (!phoneNumber.contains("@")) {
				phoneNumber = String.format("%s@%s", phoneNumber, mAccount.getDomain());
			}
			
			ImSession session = mUIController.getImUICBase().getUICtrlEvents().startImSession(acctNickname, phoneNumber, ImSession.ESessionType.eSMS);
			session.setNickname(mDisplayName);
			mViewPersonScreen.onSendSmsClicked(v, session);
		}
		
		if ((mDialog != null) && (mDialog.isShowing()))
			mDialog.dismiss();
	}

    /**
     * Uses the raw number, not the sanitized form used by callNumber, and closes the dialog
     * through the dialog controller.
     */
    private void videoCallNumber()
    {
        IUIController uiCtrl = mMainAct.getUIController();
        if (!uiCtrl.getPhoneUICBase().getUICtrlEvents().callVideo(mPhoneNumber.number, mAccount.getNickname(), mDisplayName)) {
            BriaError e = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
            uiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(e, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
        }
        
        if ((mDialog != null) && (mDialog.isShowing()))
            mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
    }

    private void enableTransfer(){
 	   
		ISettingsUiCtrlActions settingsControl = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();

		boolean isTransferHidden = false;
 	   // When this setting is on, transfer is hidden only for a registered account that disables
 	   // call transfer or whose CallControlTransfer GUI key is hidden; a null or unregistered
 	   // account is not hidden here.
 	   if (settingsControl.genbandEnabled())
		{
			isTransferHidden = (mAccount != null && mAccount.getAccountStatus().equals(EAccountStatus.Registered))?
							(mAccount.getBool(EAccSetting.GenbandAccDisableCallTransfer) ||
					settingsControl.getGuiVisibility(settingsControl.getGuiKeyMap().getGuiKeyByName("CallControlTransfer"))
							== EGuiVisibility.Hidden) : false;
		}
		else
		{
			// Otherwise transfer is hidden exactly when the CallControlTransfer GUI key is hidden.
			isTransferHidden = settingsControl.getGuiVisibility(settingsControl.getGuiKeyMap().getGuiKeyByName("CallControlTransfer"))
							== EGuiVisibility.Hidden;
		}

        IPhoneUIEvents uiCtrl = mMainAct.getUIController().getPhoneUICBase().getUICtrlEvents();
        IPhoneCtrlEvents.EPhoneState phoneState = mMainAct.getUIController().getPhoneUICBase().getState().getPhoneState();
        
        // Transfer is offered only with exactly one call, the phone in the in-call state and
        // transfer not hidden.
        if (mAccount != null && mItem != null && uiCtrl.getCallCount() == 1 && 
                phoneState == IPhoneCtrlEvents.EPhoneState.eInCall && !isTransferHidden)
        {
            CallData activeCall = uiCtrl.getCallListCopy().get(0);
            
            // transfer is only offered when the active call belongs to this account
            if(activeCall.getAccountNickname().equals(mAccount.getNickname())){
                mItem.getTransfer().setVisibility(View.VISIBLE);
                mItem.getTransfer().setOnClickListener(this);
            }
            else 
            {
				mItem.getTransfer().setVisibility(View.GONE);
			}
        }
        else
        {
            mItem.getTransfer().setVisibility(View.GONE);
        }
   }
	
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.buddy_vcard_item_llButton) {
			// The tag is the row index set in redraw.
			Object idx = v.getTag();
			int ind = -1;
			try {
				ind = Integer.parseInt(idx.toString());
				mPhoneNumber = _data.get(ind);
			}
			catch(Exception ex) {
				Log.e("VCardPhoneAdapter", "Invalid convert to INT from: " + idx);
			}
			
			// Each row tap goes back to the primary account, discarding any account chosen before.
			mAccount = mUIController.getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
			if (mAccount != null) {
				mPhoneNumber = _data.get(ind);
				displayAccountChoose(mAccount);
			}
			else {
				// With no primary account an error status message is posted instead of opening the
				// dialog.
				BriaError e = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, mMainAct.getString(R.string.tNoActiveAccount));
				mMainAct.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(e, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
			}
		}
	    else if (v.getId() == R.id.buddy_vcard_accounts_rlAccounts) {
	    	chooseAccount();
	    }
		else if (v.getId() == R.id.buddy_vcard_accounts_llSms) {
	        sendSms(v);
	    }
	    else if (v.getId() == R.id.buddy_vcard_accounts_llCall) {
        	callNumber(false);
	    }
        else if (v.getId() == R.id.buddy_vcard_accounts_llVideoCall) {
            videoCallNumber();
        }
	    else if (v.getId() == R.id.buddy_vcard_accounts_llPrefixCall) {
	        callNumber(true);
	    }
	    else if (v.getId() == R.id.buddy_vcard_accounts_llTransfer) {
	        // enableTransfer offers it only with the one call, on this account
	        IPhoneUIEvents phoneEvents = mUIController.getPhoneUICBase().getUICtrlEvents();
	        // The call count is checked again at click time; if it is no longer one, nothing is
	        // transferred but the dialog is still closed.
	        if (phoneEvents.getCallCount() == 1) {
	            CallData call = phoneEvents.getCallListCopy().get(0);
	            if (call.isTransferPossible())
	                phoneEvents.transfer(call.getCallId(), mPhoneNumber.number, mAccount.getNickname());
	            else
	                mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewStatusMsg(LocalString.getStr(R.string.tPhoneTabTransferNotPossible), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
	        }
	        if ((mDialog != null) && (mDialog.isShowing()))
	            mDialog.dismiss();
	    }
	}
	
	public void assignData(ArrayList<VCard.PhoneNumberType> numbers, String displayName)
	{
		// The caller's list is kept by reference, not copied.
		_data = numbers;
		mDisplayName = displayName;
		redraw();
	}

	@Override
	public void onAccountChosen(String account) {
		// A failed lookup leaves mAccount null and the dialog as it was.
		mAccount = mUIController.getAccountsUICBase().getUICtrlEvents().getAccount(account);
		
		if (mAccount != null) {
			mItem.getAccount().setText(mAccount.getAccountName());
			// Dismiss followed by show redisplays the same dialog. All actions and dividers are
			// re-evaluated for the chosen account.
			mDialog.dismiss();
			mDialog.show();
			// These run after show, so visibility changes land on the dialog already on screen.
			enableVideo();
			enableSms();
			enablePrefixCall();
			enableTransfer();
			adaptDividerVisibilities(mItem);
		}
	}

	/**
	 * Reloads the current account to pick up possible state changes
	 */
	void refreshState() {
		// update our account
		if ( mAccount != null )
			mAccount = mUIController.getAccountsUICBase().getUICtrlEvents().getAccount( mAccount.getNickname() );
	}
}
