/*
 * Drives the idle dialpad: keypad buttons feed key events into one shared edit box, and the dial
 * button, long presses and the hardware call key send its text on through processDial or the phone
 * controller, which clean, check and place the call or report an error. Around the box it shows
 * the primary account's name, status and chooser icon, a voicemail button that becomes a
 * quick-start or options menu depending on settings and account state, an optional E911 address
 * footer and a one-time help balloon. The static smEditBoxText carries the typed text from one
 * instance's onDestroy into the next instance's onCreate, and mQSMenu is shared by
 * updateQuickStartMenuStatus, updateVMButtonStatus and onClick, so those three must agree on what
 * it means. The constructor resolves every view and controller that the lifecycle methods and
 * observer callbacks use later, so it has to finish before any of them run.
 */
package com.lanvino.voip.ui.phone;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.annotations.Inject;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.AccountChooserDialog;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.IAccountChooserDialogCallback;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.ENavigation;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlActions;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * The screen is its own click, long-click and account-chooser callback. As a chooser callback it
 * dials (see onAccountChosen), which is why the primary-account icon's chooser uses a separate
 * anonymous callback instead.
 */
@SuppressWarnings("deprecation")
public class IdlePhoneScreen extends PhoneBaseScreen
	implements	View.OnClickListener, 
				OnLongClickListener,
				IAccountChooserDialogCallback, IAccountsUiCtrlObserver, IE911AddressManagementUICtrlObserver {
	private static final String LOG_TAG = "IdlePhoneScreen";
    
	/**
	 * Holds every view wired in the constructor's click loop, keyed by view id; onKeyDown reads it
	 * to wrap D-pad focus within the keypad rows.
	 */
	private SparseArray<View> 	mButtons						= new SparseArray<View>();
	/**
	 * Static, so it outlives a single screen instance: onDestroy writes the box text here,
	 * onCreate puts it back when no number argument was passed, and dialing clears it.
	 */
	private static CharSequence	smEditBoxText;
	/**
	 * Kept so onSaveScreenState can tell that the E911 confirmation is open, record that fact and
	 * dismiss the dialog before the screen goes away.
	 */
	private AlertDialog			mE911EditDialog;


	
	/** Primary account UI */
	
	private TextView 			mTvPrimaryAccountNickname;
	/**
	 * Status line beside the nickname, filled only by syncPrimaryAccountStatusWithGUI.
	 */
	private TextView 			mTvPrimaryAccountStatus;
	private ImageView 			mIvPrimaryAccountIcon;
	/**
	 * Upper bound on text length for keypad taps and the long-press plus. A tap when the box
	 * already holds 63 characters is ignored and plays no tone. Text set directly, such as a
	 * voicemail number or restored state, is not checked against this limit.
	 */
	private int mEditBoxMaxSize = 63;
	
	
	/**
	 * True while the voicemail button acts as the quick-start menu. updateQuickStartMenuStatus
	 * sets and clears it together with the icon, onClick can latch it to true when pull call is
	 * available, and updateVMButtonStatus reads it to pick the icon.
	 */
	private boolean				mQSMenu = false;
    
    
    /** Account chooser dialog */
    private boolean mAccountIconEnabled = false;
	/**
	 * Last chooser opened, either from the account icon or from a long press on dial; only the
	 * newest instance is referenced.
	 */
	private AccountChooserDialog 	mAccountDialog;
    
    /** Account sync */
	private ISettingsUiCtrlActions mSettingsCtrl;
	/**
	 * Cached once in the constructor and used by the icon, status and chooser code instead of
	 * walking the UI controller each time.
	 */
	private IAccountsUiCtrlActions mAccountsCtrl;

	
	/**
	 * The company logo view is bound through this annotation rather than a findViewById call here.
	 * The same view id is also registered as a click target in the constructor, and a tap on it
	 * opens web help.
	 */
	@Inject(id=R.id.phone_company_logo, fade=true, tag = 0, back = ESetting.ColorNavBar, inv = true)
	private ImageView mIvLogoImage;
	
	/** E911 - Rogers Specific */
	private IE911AddressManagementUICtrlActions mE911AddressManagementUICtrl;
	/**
	 * Looked up only when the E911 address feature flag is on, so both views stay null otherwise;
	 * onE911AddressUpdated checks for that.
	 */
	private LinearLayout mE911Layout;
	private TextView mE911AddressTv;
	
	
	/**
	 * Constructor
	 */
	@SuppressLint("NewApi")
	public IdlePhoneScreen(MainActivity activity) {
		// The superclass call has to come first: every findViewById below goes through
		// getScreenLayout(), which is built from the layout that getLayoutResourceId returns.
		super(activity);
		// Registers for account status and primary-account callbacks; onDestroy detaches the same
		// observer.
		activity.getUIController().getAccountsUICBase().getObservable().attachObserver(this);
		
		mTvPrimaryAccountNickname = (TextView) getScreenLayout().findViewById(R.id.tvPrimaryAccountNickname_PhoneIdle);
		mTvPrimaryAccountStatus = (TextView) getScreenLayout().findViewById(R.id.phone_primary_account_status);
		mIvPrimaryAccountIcon = (ImageView) getScreenLayout().findViewById(R.id.phone_primary_account_icon);
		// Inherited field, looked up here so recolorDialer can hand it to ColoringHelper along
		// with the edit box.
		mEditTextClearButton =  (ImageView) getScreenLayout().findViewById(R.id.ib_phone_edit_button_clear);
		// Both controllers must be cached before the balloon check just below and before
		// refreshPrimaryAccountIcon, which reads mAccountsCtrl.
		mSettingsCtrl = activity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mAccountsCtrl = activity.getUIController().getAccountsUICBase().getUICtrlEvents();

		// Show the balloon overlay
		if (mSettingsCtrl.getBool(ESetting.ShowBalloonOnIdlePhoneScreen)) {
			getScreenLayout().findViewById(R.id.rlOverlayContainer_PhoneIdle).setVisibility(View.VISIBLE);
		}
		
		// Runs after the icon view and the accounts controller are assigned; it counts enabled SIP
		// accounts to decide whether the icon is shown at all.
		refreshPrimaryAccountIcon();
		
		mEditText = (EditText)getScreenLayout().findViewById(R.id.phone_edit);
		
		// With the native keyboard disabled, API 11 and later keep a text input type but make the
		// text selectable, so the cursor still works while the soft keyboard stays away. Older
		// versions fall back to a raw TYPE_NULL input.
		if( mSettingsCtrl.getBool( ESetting.DisableNativeKeyboardOnDialpad )) {
			if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				mEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
				mEditText.setTextIsSelectable(true);
			} else {				
		        mEditText.setRawInputType( InputType.TYPE_NULL );
		        mEditText.setFocusable( true );				
			}
		} else {
			// Otherwise the soft keyboard uses the email-address variant, so letters, '@' and '.'
			// can be typed for SIP URIs.
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}
		
		// Inherited watcher, added before any formatting watcher so it sees every edit.
		mEditText.addTextChangedListener( mPhoneNumberTextWatcher );
		
		// Under an enforced MDM data-leakage policy, copy and paste are blocked on the dial box.
		if (Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()) {
			MdmUtils.blockCopyPasteOnEditText(mEditText);
		}

		// Block long click to avoid editing menu and edit cursor
		if (mSettingsCtrl.getBool(ESetting.DisableEditMenuOnDialpad)) {
			// Returning true consumes the long press, so the platform never opens its text
			// selection menu.
			mEditText.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
		}
		
		// Phone number formatting switches the box to the phone input class, which replaces the
		// type set above, and adds the platform formatting watcher. The separators that watcher
		// inserts are stripped again in processDial before dialing.
		if (mSettingsCtrl.getBool(ESetting.FeaturePhoneNumberFormatting)){
			mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
			mEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		}
		
		// The E911 controller and observer are attached under the same flag that onDestroy checks
		// when detaching, so the two stay paired.
		if (mSettingsCtrl.getBool(ESetting.FeatureRogersE911Address)) {
			mE911AddressManagementUICtrl = activity.
			getUIController().
			getE911AddressManagementUICBase().
			getUICtrlEvents();
			
			activity.
			getUIController().
			getE911AddressManagementUICBase().
			getObservable().
			attachObserver(this);
			
		}
		
		// Every id here is wired to onClick and stored in mButtons. Each must exist in the layout,
		// because a missing view makes the loop fail on setOnClickListener.
		int phoneDialButtonsIds[] = {
			R.id.phone_dial, R.id.phone_vm,
			R.id.button1, R.id.button2, R.id.button3, R.id.button4,
			R.id.button5, R.id.button6, R.id.button7, R.id.button8,
			R.id.button9, R.id.buttonAsterisk, R.id.button0, R.id.buttonHash,
			R.id.phone_backspace, R.id.phone_dialer_e911_edit, R.id.rlBalloon_PhoneIdle,
			R.id.ib_phone_edit_button_clear, R.id.phone_primary_account_icon,
			R.id.phone_company_logo
		};

		for (int id : phoneDialButtonsIds) {
			View v = getScreenLayout().findViewById(id);
			v.setOnClickListener(this);
			mButtons.put(id, v);
			
		}
		
		// Needs the primary-account lookup and the voicemail views, so it runs once the buttons
		// are wired.
		updateVMButtonStatus();
		
		int longClickButtonIds[] = {
			R.id.phone_dial, R.id.button0, R.id.phone_backspace
		};		
		
		// With this option, key 1 shows the voicemail icon instead of its digit label and also
		// joins the long-click set, where onLongClick calls voicemail for the primary account.
		if (mSettingsCtrl.getBool(ESetting.LongPressOneForVoicemail) ) {
			int longClickButtonIdsWithVoicemail[] = {
					R.id.phone_dial, R.id.button0, R.id.phone_backspace, R.id.button1
				};		
			getScreenLayout().findViewById(R.id.tv_button1).setVisibility(View.GONE);
			getScreenLayout().findViewById(R.id.iv_button1_vm).setVisibility(View.VISIBLE);
			longClickButtonIds = longClickButtonIdsWithVoicemail;
		}
		
		for (int id : longClickButtonIds) {
			View v = getScreenLayout().findViewById(id);
			v.setLongClickable(true);
			v.setOnLongClickListener(this);
		}
		
		if (mSettingsCtrl.getBool(ESetting.FeatureRogersE911Address)) {
			mE911Layout = (LinearLayout) getScreenLayout().findViewById(R.id.phone_dialer_e911_ll_footer);
			mE911AddressTv = (TextView) getScreenLayout().findViewById(R.id.phone_dialer_e911_current_location);
			
			mE911Layout.setVisibility(View.VISIBLE);
			
			// An empty formatted address means none has arrived yet, so the footer shows the
			// loading prompt until onE911AddressUpdated or onStart replaces it.
			String formattedAddr = mE911AddressManagementUICtrl.getFormattedE911Address();
			
			if (formattedAddr.equals("")) {
				mE911AddressTv.setText(R.string.tDialerE911LoadingPrompt);
			} else {
				mE911AddressTv.setText(formattedAddr);
			}	
		}

	}
	
	/**
	 * True when the accounts controller reports at least one active SIP account; onStart uses it
	 * to decide whether an E911 address request is worth sending.
	 */
	private boolean _isThereAnyRegisteredAccount() {
		EAccountType type = EAccountType.Sip;
		IAccountsUiCtrlActions accountsUICtrl = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();

		if (accountsUICtrl.getNumberActiveAccounts(type) > 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Fills the box with the primary account's voicemail number and plays a tone, without placing
	 * a call. With no primary account, or a null or empty number, it posts an error to the status
	 * bar and leaves the box untouched.
	 */
	private void callVoiceMail() {
	    Editable numberEditText = mEditText.getText();
	    Account primaryAccount = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();

	    String vmNumber = "";
	    if (primaryAccount != null) {
	    	// The voicemail number is keyed by the account nickname, not by its display name.
	    	vmNumber = getPhoneUICtrl().getVoiceMailNumber(primaryAccount.getNickname());
	    } 
		
	    if (primaryAccount == null || vmNumber == null || vmNumber.length() == 0) {
	    	getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewErrorMsg(
		    		getMainActivity().getResources().getString(R.string.msgVMNumberNotPresent),
		    		StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
	    } else {    	
	        // The box's own Editable is cleared and refilled, then set back so the cursor can be
	        // moved to the end of the new number.
	        numberEditText.clear();
	    	numberEditText.insert(0, vmNumber);
	    	mEditText.setText(numberEditText);
	    	mEditText.setSelection(numberEditText.length());
	    	getMainActivity().getUIController().playDTMF(24);
	    }
	}
	

	/**
	 * 
	 * @param phoneNumber to format
	 * @return formatted phone number (keeping only non-separators, letters and /.@_-/, dashes unless stripped)
	 */
	private String formatNumber(String phoneNumber){
		// Keeps a character only if it is one of four kinds: a non-separator for PhoneNumberUtils
		// (digits, '*', '#', '+' and the dialing wait, pause and wildcard symbols); an ASCII
		// letter; one of '_', '@', '.'; or '-' while StripDash is off. Example: "(555) 123-4567"
		// becomes "555123-4567" with StripDash off and "5551234567" with it on, and the
		// parentheses and space are dropped in both cases. The StripDash setting is read again for
		// each character.
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < phoneNumber.length(); i++){
			char sym = phoneNumber.charAt(i);
			if (PhoneNumberUtils.isNonSeparator(sym)
					|| 'a'<= sym && sym <= 'z'
					|| 'A'<= sym && sym <= 'Z' 
					|| sym =='_' || sym =='@' ||sym=='.' ||( !mSettingsCtrl.getBool(ESetting.StripDash) && sym == '-' )){
				result.append(sym);
			}
		}
		
		return result.toString();
	}

	/**
	 * Execute prefix call functionality
	 */
	private void prefixCall() {
	    // Places a prefix call with the current text and the default account, then clears the
	    // static copy so a recreated screen starts empty.
	    Editable numberEditText = mEditText.getText();
	    Log.d(LOG_TAG, "Got prefix phone_dial " + numberEditText);
	    processDial(numberEditText, "", true);
	    smEditBoxText = "";
	}
	
	// accountId contains optional account nickname from the accounts dial popup:
	// accountId = '' if from the main screen or some account nickname if account popup Grab button was pressed
    private void processDial(CharSequence uriSequence, String accountId, boolean isPrefixCall)
    {
    	// Has three outcomes. Empty input refills the box from the last called number instead of
    	// dialing. Input that survives cleaning and checking is dialed, as a prefix call or a
    	// normal one. Anything else raises a warning and stays in the box. Missing controllers
    	// make it return with no effect.
    	if (null == getMainActivity() || null == getMainActivity().getUIController())
    	{
    		return;
    	}
    	
	    if (uriSequence.length() == 0){
	    	if ((getMainActivity().getUIController().getPhoneUICBase() == null) || (getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents() == null)) {
	    		return;
	    	}
	    	// Empty input: put the last called number into the edit box
	    	String uri = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getLastCalled();
	    	// When nothing was called before, the empty box simply stays empty.
	    	if (uri.length() > 0)
	    	{
                // Trace: "sip:200@host;transport=udp" loses the "sip:" scheme to give
                // "200@host;transport=udp", then everything from the first ';' on to give
                // "200@host". With ShowUriDomain off the domain is dropped too, leaving "200". A
                // ';' or '@' at index 0 is not cut, because both checks need an index above zero.
                if( uri.startsWith( "sip:" ) ) {
                    uri = uri.substring( 4, uri.length() );
                }

                int indx = uri.indexOf(';');
                if (indx > 0)
                    uri = (String) uri.subSequence(0, indx);

                IUIBaseType.Accounts accUIController = getMainActivity().getUIController().getAccountsUICBase();
                if( null == accUIController ) {
                    Log.e( LOG_TAG, "Bad UIController" );
                    return;
                }

                IAccountsUiCtrlActions accountsCtrl = accUIController.getUICtrlEvents();
                if( null == accountsCtrl ) {
                    Log.e( LOG_TAG, "Bad Accounts UIController" );
	    				return;
                } else {
                	if (!mSettingsCtrl.getBool(ESetting.ShowUriDomain)){
                		indx = uri.indexOf('@');
                		if (indx > 0){
                			uri = (String) uri.subSequence(0, indx);
                		}
                	} 
                }
                
                // The cursor goes after the restored number so further keypad digits are added
                // after it.
                mEditText.setText(uri);
                mEditText.setSelection(mEditText.getText().length());
                return;
            }
	    }
	    else
	    {
	    	// Cleans non-empty input before validation. Spaces are removed anywhere, separators
	    	// are stripped from phone numbers (no '@', no letters) when number formatting is on,
	    	// and formatNumber filters what is left.
	    	// Only input that passes one of the two validators is dialed. Anything else gets the
	    	// warning message and stays in the box.
	    	String sipUri = uriSequence.toString().trim().replace(" ","");
	    	// Trace with formatting on: "555-123 4567" first loses its space to give
	    	// "555-1234567". If it has no '@' and Validator.containsCharacters finds nothing,
	    	// stripSeparators turns it into "5551234567" before formatNumber runs. A value
	    	// containing '@' skips stripSeparators and relies on formatNumber alone, so a dash
	    	// survives there unless StripDash is set.
	    	if (mSettingsCtrl.getBool(ESetting.FeaturePhoneNumberFormatting) && !sipUri.contains("@") && !Validator.containsCharacters(sipUri))
	    		sipUri = PhoneNumberUtils.stripSeparators(sipUri);
	    	
	    	sipUri = formatNumber(sipUri);	    	
	    	// The cleaned value is dialed if it passes either the user-name validator or the
	    	// phone-number validator.
	    	if( Validator.isValidUserName( sipUri ) || Validator.isValidPhoneNumber( sipUri ) ) {
	    		if ((getMainActivity().getUIController().getPhoneUICBase() == null) || (getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents() == null)) {
	    			return;
	    		}
	    		IPhoneUIEvents pEvents = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
	    		// A false return from prefixCall or callFromDialer means the call was not started;
	    		// the controller's last error then describes why.
	    		if (( isPrefixCall ? !pEvents.prefixCall(sipUri,  accountId, null) : !pEvents.callFromDialer(sipUri, accountId) ) ) {
	    			// Initiating of the call wasn't successful
	    			BriaError errObj = pEvents.getLastError();
	    			StatusMessage msg = new StatusMessage(errObj, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
	    			
                    // When the settings controller's genbandEnabled() check is true, the failure
                    // is shown as a modal dialog; otherwise it goes to the status bar.
                    if( getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().genbandEnabled() ) {
                        AlertDialog.Builder builder = new AlertDialog.Builder( getMainActivity() );
                        builder.setTitle( msg.Title )
                        .setMessage( msg.Message )
                        .setCancelable( true )
                        .setPositiveButton( LocalString.getStr( R.string.tOk ), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                dialog.dismiss();
                            }
                        } );
                        getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show( builder.create() );
                    } else {
                        getMainActivity().getUIController()
                        .getStatusBarUICBase().getUICtrlEvents()
                        .sendNewMsg(msg);
                    }
                    // After a failed start the box is cleared, however the error was shown.
                    mEditText.setText("");
	    		} else {
                    // Call was initiated; Genband codes 100 and 101 mean another call is still in progress
                    int genbandCallCode = pEvents.getGenbandSpecificCallCode();
                    // Any other code counts as a normal start and clears the box. For 100 and 101
                    // the text is kept, so it can be dialed again once the dialog is dismissed.
                    switch( genbandCallCode ) {
                        case 100:
                        case 101:
                            AlertDialog.Builder	builder = new AlertDialog.Builder( getMainActivity() );
                            builder.
                            setMessage( R.string.tCallInProgressWait ).
                            setCancelable( true ).
                            setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().
                            show( builder.create() );
                            break;
                        default:
                            mEditText.setText("");
                            break;
                    }
	    		}
	    	} else {
	    		// Invalid input is reported as an urgent warning built from a localized HTML
	    		// string turned into plain text. The box keeps the rejected text so it can be
	    		// corrected.
	    		StatusMessage msg = new StatusMessage();
	    		msg.Type = StatusMessage.EStatusMsgType.MSG_TYPE_URGENT;
	    		msg.Title = LocalString.getStr(R.string.tWarning);
	    		msg.Message =  Html.fromHtml(LocalString.getStr(R.string.tDialNumberIncorrect1)).toString();

	    		// Without a status bar controller the warning is dropped and nothing else happens.
	    		if (getMainActivity().getUIController().getStatusBarUICBase() == null || getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents() == null) {
	    			return;
	    		}

	    		getMainActivity().getUIController()
	    		.getStatusBarUICBase().getUICtrlEvents()
	    		.sendNewMsg(msg);							
	    	}
	    }
    }    

    /**
     * Shows and enables the account icon only when more than one account exists and at least two
     * of them are enabled SIP accounts. Example: three accounts with two enabled SIP ones show the
     * icon, while one enabled SIP account plus one enabled account of another type hide it. It is
     * recomputed on account, phone and connection callbacks.
     */
    private void refreshPrimaryAccountIcon() {
        mAccountIconEnabled = false;
	    // A single account or none skips the count and leaves the icon hidden.
	    if( mAccountsCtrl.getAccountsSize() > 1 ) {
	        int enabledCnt = 0;
	        for( Account acc : mAccountsCtrl.getAccounts() ) {
	            if( acc.isEnabled() && acc.getType() == EAccountType.Sip ) {
	                enabledCnt++;
	            }
	        }
            if( enabledCnt > 1 ) {
                mAccountIconEnabled = true;
            }
	    }
        mIvPrimaryAccountIcon.setVisibility( mAccountIconEnabled ? View.VISIBLE : View.GONE );
        mIvPrimaryAccountIcon.setClickable( mAccountIconEnabled );
    }
	
	/**
	 * Shows the quick options dialog (call back, prefix call, voice mail).
	 */
	@SuppressWarnings("deprecation")
	private void showCustomOptionsPopup() {
	    // Returns at once unless prefix calling, callback or a visible voicemail button makes at
	    // least one row worth showing.
	    if (!(mSettingsCtrl.prefixCallingEnabled() 
	  		  || mSettingsCtrl.isCallbackEnabled() 
	  		  || !mSettingsCtrl.getBool(ESetting.FeatureHideVoiceMailButton))) {
	  		return;
	    } else {
	    	
	    	// Shown directly with Dialog.show(), yet each row closes it through the dialog
	    	// controller, and only while it is still showing.
	    	final Dialog d = new Dialog( getMainActivity() );
	    	d.requestWindowFeature( Window.FEATURE_NO_TITLE );
	    	d.setContentView( R.layout.phone_idle_actions );
	    	
	    	// Docks the dialog at the bottom edge at full width.
	    	WindowManager.LayoutParams lp = d.getWindow().getAttributes();
	    	lp.gravity = Gravity.BOTTOM;
	    	lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	    	d.show();
	    	
	        	      
	    	// Each row stays hidden until its own setting is checked; a tap runs that row's action
	    	// and then closes the dialog.
	    	if (mSettingsCtrl.isCallbackEnabled()) {
	        	d.findViewById(R.id.phone_idle_accounts_llCallBack).setVisibility(View.VISIBLE);
	    		TextView callBackNumber = (TextView) d.findViewById(R.id.phone_idle_accounts_tvCallBackNumber);
	
	    		callBackNumber.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					    callBack();
					    if (d.isShowing())
				        {
		    				getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss( d );
	    				}
					}
				});
	    	}
	    	
	    	if (mSettingsCtrl.prefixCallingEnabled()) {
	
	    		d.findViewById(R.id.phone_idle_accounts_llTitle).setVisibility(View.VISIBLE);
	    		d.findViewById(R.id.phone_idle_accounts_llPrefixCall_div).setVisibility(View.VISIBLE);
	    		d.findViewById(R.id.phone_idle_accounts_llPrefixCall).setVisibility(View.VISIBLE);
	    		
	    		((TextView) d.findViewById(R.id.phone_idle_accounts_tvTitle)).setText(
	    				getMainActivity().getResources().getString(R.string.tQuickMenu));
	
	    		TextView prefixCallNumber = (TextView) d.findViewById(R.id.phone_idle_accounts_tvPrefixCallNumber);	
	    		// The label takes the box text when the menu opens and is not updated afterwards.
	    		prefixCallNumber.setText(getMainActivity().getResources().getString(R.string.tPrefixCall) + " " + mEditText.getText());
	    		prefixCallNumber.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					    prefixCall();
					    if (d.isShowing())
				        {
		    				getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss( d );
	    				}
					}
				});
			}     	
	
	    	if (!mSettingsCtrl.getBool(ESetting.FeatureHideVoiceMailButton)) {
	
	    		d.findViewById(R.id.phone_idle_accounts_llVoiceMail_div).setVisibility(View.VISIBLE);
	    		d.findViewById(R.id.phone_idle_accounts_llVoiceMail).setVisibility(View.VISIBLE);
	    		
	    		TextView voiceMail = (TextView) d.findViewById(R.id.phone_idle_accounts_tvVoiceMail);  		
	    		voiceMail.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					    callVoiceMail();
					    if (d.isShowing())
		    	        {
		    				getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss( d );
	    				}
					}
				});
			}
	    }
	}
	
    
    @Override
    protected int getLayoutResourceId() {
        // Layout the superclass inflates; the ids looked up throughout this screen come from it.
        return R.layout.phone_idle_2;
    }
	
	/**
	 * Asks for confirmation and cannot be cancelled by tapping outside. Yes switches to the More
	 * tab, makes the "call_management_911" item current and opens it in the web view; No just
	 * cancels. The dialog is kept in mE911EditDialog so a saved screen state can reopen it.
	 */
	private void showE911EditDialog() {
	  	AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
  		
	  	builder.setTitle(LocalString.getStr(R.string.tDailerE911FooterTitle))
	  	.setMessage(LocalString.getStr(R.string.tDialerE911AreYouSure))
	  	.setCancelable(false)
	  	.setPositiveButton(LocalString.getStr(R.string.tYes), new DialogInterface.OnClickListener() {
	  		@Override
	  		public void onClick(DialogInterface dialog, int id) {
	        	getMainActivity().setSelectedTab(ENavigation.More);
				
	  			ICallManagementUICtrlActions mCallManagementUICtrl = getMainActivity().getUIController().getCallManagementUICBase().getUICtrlEvents();
	  			
	  	        CallManagementItem item = mCallManagementUICtrl.getItem("call_management_911");
	  	        mCallManagementUICtrl.setCallManagementItem(item);

	  	        getMainActivity().getUIController().getWebViewUICBase().getUICtrlEvents().showWebView(getMainActivity(), item);
	  			
	  		}
	  	})
	  	.setNegativeButton(LocalString.getStr(R.string.tNo), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
	  	});
	  	
	  	mE911EditDialog = builder.create();
	  	
	  	getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mE911EditDialog);
	  	
	  	Log.d(LOG_TAG, "e911 modal dialog is displayed");
	}
	
	/**
	 * Extends the superclass color map so the action bar, both account labels and the account icon
	 * follow the brand and navigation-bar color settings.
	 */
	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		
		addColorViewMapping(R.id.phone_action_bar, null, ESetting.ColorNavBar);
		addColorViewMapping(R.id.phone_primary_account_status, ESetting.ColorBrandDefault, null);
		addColorViewMapping(R.id.tvPrimaryAccountNickname_PhoneIdle, ESetting.ColorBrandDefault, null);
		addColorViewMapping(R.id.phone_primary_account_icon, null, ESetting.ColorBrandDefault);
	}
	
    /**
     * Callback from the chooser opened by a long press on dial: dials the current box text through
     * the chosen account, as a normal call rather than a prefix call.
     */
    @Override
    public void onAccountChosen( String sipAddress )
    {
    	Log.d(LOG_TAG, "onAccountChosen " + sipAddress);
        processDial( mEditText.getText(), sipAddress, false);
    }

    /**
     * Maps the primary account's state to a status string and icon. A null account shows an empty
     * name, with "no active account" when no accounts exist and the disabled text otherwise. A
     * Disabled status keeps the default disabled icon, and any status not listed falls to the
     * registration-failed text and icon.
     */
    private void syncPrimaryAccountStatusWithGUI( Account acc ) {
		
        int accountImageResId = R.drawable.account_status_disabled;
        int accountStatusStringResId = R.string.tPrimaryAccountTryingToRegister; 

		if( acc == null ) {
		    mTvPrimaryAccountNickname.setText( "" );
            if( mAccountsCtrl.getAccountsSize() == 0 ) {
                accountStatusStringResId = R.string.tNoActiveAccount;
            } else {
                accountStatusStringResId = R.string.tPrimaryAccountDisabled;
            }
            accountImageResId = R.drawable.account_status_disabled;
		} else {
		    mTvPrimaryAccountNickname.setText( acc.getAccountName() );
	
			EAccountStatus accStatus = acc.getAccountStatus();
			switch( accStatus ) {
			    case Disabled :
	                accountStatusStringResId = R.string.tPrimaryAccountDisabled;
			        break;
			    case TryingToRegister :
	                accountImageResId = R.drawable.account_status_trying_to_register;
	                accountStatusStringResId = R.string.tPrimaryAccountTryingToRegister; 
			        break;
			    case Registered :
	                accountImageResId = R.drawable.account_status_registred;
	                accountStatusStringResId = R.string.tPrimaryAccountRegistered;   
			        break;
			    case RegisteredOutboundOnly :
	                accountImageResId = R.drawable.account_status_registred_outgoing;
	                accountStatusStringResId = R.string.tPrimaryAccountRegisteredOutbound;
			        break;
			    case Unregistered :
	                accountStatusStringResId = R.string.tPrimaryAccountUnRegistered;   
	                accountImageResId = R.drawable.account_status_registration_failed;
			        break;
			    default :         
	                accountStatusStringResId = R.string.tPrimaryAccountRegistrationFailed;
	                accountImageResId = R.drawable.account_status_registration_failed;
			}
		}	
		mTvPrimaryAccountStatus.setText( accountStatusStringResId );
		mIvPrimaryAccountIcon.setImageResource( accountImageResId );
		
        // Invalidated so the changed text and icon are drawn on the next frame.
        mTvPrimaryAccountNickname.invalidate();
    	mTvPrimaryAccountStatus.invalidate();
    	mIvPrimaryAccountIcon.invalidate();
	}

	/**
	 * Handles every wired button. It first works out whether pull call is available for the
	 * primary account, then acts on the view id, with keypad digits handled last and only while
	 * the box is below its size limit. Last of all it resets the input type.
	 */
	@Override
	public void onClick(View v) {
		boolean pullCallEnabled = false;
	    Account primaryAccount = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
	    
	    if (primaryAccount != null) {
	    	// Pull call needs the feature setting, the account's own flag and a hand-off number
	    	// that is both non-null and non-empty.
	    	pullCallEnabled = mSettingsCtrl.getBool(ESetting.FeaturePullCall) 
		    		&& primaryAccount.getBool(EAccSetting.PullCallEnabled)
		    		&& primaryAccount.getHandOffNumber() != null
		    		&& !primaryAccount.getHandOffNumber().equals("");
	    	
	    	// Latches quick-start mode on; only updateQuickStartMenuStatus turns it back off.
	    	if (!mQSMenu && pullCallEnabled) 
	    		mQSMenu = true;
	    }
		
	    // Read before any action, so a digit tap is judged against the length the box had when it
	    // was tapped.
	    int dialBoxLength = mEditText.getText().length();

	    if (v.getId() == R.id.phone_dial) {
	        Editable numberEditText = mEditText.getText();
            Log.d(LOG_TAG, "Got phone_dial " + numberEditText);
	        processDial(numberEditText, "", false);
	        // Clears only the static copy; whether the box itself is emptied depends on the
	        // outcome inside processDial.
	        smEditBoxText = "";
		} else if (v.getId() == R.id.phone_backspace) {
			// A DEL key event deletes at the cursor, as a hardware backspace would, instead of
			// always trimming the end.
			mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		} else if (v.getId() == R.id.phone_vm) {
		    // The button's role is chosen in this order: the Utils.isPhytter() build fills in the
		    // voicemail number; quick-start mode opens quick start or reports why it cannot; the
		    // grab-call option moves the primary account's call to VoIP; with neither callback nor
		    // prefix calling it fills in the voicemail number; otherwise it opens the options
		    // popup.
		    sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessVoicemail); 
		    
		    if (Utils.isPhytter()) {
		    	// The number is looked up by whatever text the nickname label currently shows.
		    	String voiceMailNumber = getPhoneUICtrl().getVoiceMailNumber(mTvPrimaryAccountNickname.getText().toString());
		    	if (voiceMailNumber != null && !voiceMailNumber.equals("")) {
		    		mEditText.setText(voiceMailNumber);
		    		mEditText.setSelection(voiceMailNumber.length());
		    	}
		    } else if (mQSMenu) {	    	
				// Quick start is refused only when no outgoing call is permitted and pull call is
				// also unavailable.
				if (!getPhoneUICtrl().isAnyOutgoingCallPermitted() && !pullCallEnabled)
		    	{
		    		String title = LocalString.getStr(R.string.tQuickStartDisabled);
		    		String msg = LocalString.getStr(R.string.tNoWlanInternetAccess);
		    		getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewErrorMsg(title, msg, StatusMessage.EStatusMsgCategory.NETWORK_CATEGORY);
		    	} else {
		    		getPhoneUICtrl().switchToState(IPhoneUIEvents.EPhoneUIState.eQuickStart);
		    	}
		    } else if (mSettingsCtrl.getBool(ESetting.GrabCallShowOnDialpad)){
                if (primaryAccount != null) {
                    getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().pushToVoIP(primaryAccount.getNickname());                    
                }
		    } else if (!mSettingsCtrl.isCallbackEnabled() && !mSettingsCtrl.prefixCallingEnabled() ) {		    	
		        callVoiceMail();
		    } else if (mSettingsCtrl.isCallbackEnabled() || mSettingsCtrl.prefixCallingEnabled() || !mSettingsCtrl.getBool(ESetting.FeatureHideVoiceMailButton)) {
				showCustomOptionsPopup();
			}
		} 
	    
	    else if (v.getId() == R.id.phone_dialer_e911_edit) {
	    	Log.d(LOG_TAG, "onItemClick() e911 edit button");
	    	showE911EditDialog();
	    } else if (v.getId() == R.id.rlBalloon_PhoneIdle) {
	    	// Hiding the balloon also stores the setting as false, so later constructors and
	    	// onCreate calls skip it.
	    	getScreenLayout().findViewById(R.id.rlOverlayContainer_PhoneIdle).setVisibility(View.GONE);
	    	mSettingsCtrl.set(ESetting.ShowBalloonOnIdlePhoneScreen, false);
	    } else if (v.getId() == R.id.ib_phone_edit_button_clear) {        
	        mEditText.setText("");
	    } else if (v.getId() == R.id.phone_primary_account_icon) {
		    // Preselects the current primary account. The anonymous callback only changes the
		    // primary account, so choosing here never dials, unlike the long-press chooser.
		    mAccountDialog = new AccountChooserDialog( getMainActivity(), mAccountsCtrl, EAccountType.Sip, mAccountsCtrl.getPrimaryAccount(),
	            new IAccountChooserDialogCallback() {
	                @Override
	                public void onAccountChosen( String id ) {
	                    if( mAccountsCtrl != null ) {
	                        mAccountsCtrl.setPrimaryAccount( mAccountsCtrl.getAccount( id ) );
	                    }
	                }
	            } );
		    mAccountDialog.show();
        } else if (v.getId() == R.id.phone_company_logo) {
        	sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessHelpSettings);

			// Opens web help only when the feature is on and a URL is set. The "${langCode}"
			// placeholder becomes the locale's language code, so "help/${langCode}/index" turns
			// into "help/de/index" on a German device. The result then goes through the
			// branded-string lookup and is opened with an ACTION_VIEW intent flagged NEW_TASK and
			// REORDER_TO_FRONT.
			String urlString = mSettingsCtrl.getStr(ESetting.HelpServerUrl);
			if (mSettingsCtrl.getBool(ESetting.FeatureWebHelp) && !TextUtils.isEmpty(urlString)) {
				String lang = getMainActivity().getResources().getConfiguration().locale.getLanguage();
				urlString = urlString.replace("${langCode}", lang);
				
	        	final String url = LocalString.getBrandedString(urlString);
	        	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        	getMainActivity().startActivity(i);
			}
		}
	    else if (dialBoxLength < mEditBoxMaxSize) {
            // Each digit, '*' and '#' goes in as a key press, so it lands at the cursor and passes
            // through the attached text watchers.
            switch (v.getId()) {
            case R.id.button1:
                mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
                break;
            case R.id.button2:
                mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
                break;
            case R.id.button3:
                mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
                break;
            case R.id.button4:
                mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4));
                break;
            case R.id.button5:
                mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
                break;
            case R.id.button6:
                mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_6));
                break;
            case R.id.button7:
                mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
                break;
            case R.id.button8:
                mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8));
                break;
            case R.id.button9:
                mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
                break;
            case R.id.buttonAsterisk:
                mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STAR));
                break;
            case R.id.button0:
                mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
                break;
            case R.id.buttonHash:
                mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POUND));
                break;
            default:
            	Log.e(LOG_TAG, "Unexpected Button " + v.getId());
            	break;
            }
            // The tone plays after any keypad branch, including the unexpected-id case.
            if(getMainActivity() != null && null != getMainActivity().getUIController()) {
                getMainActivity().getUIController().playDTMF(24);
            }
	    }
	    
	    // Runs after every click: unless the native keyboard is disabled, the box goes back to the
	    // text email-address input type. This also replaces the phone input type that the
	    // formatting option set in the constructor.
	    if( !mSettingsCtrl.getBool( ESetting.DisableNativeKeyboardOnDialpad ) ) {
	        mEditText.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS );
	    }
	}
	
	/**
	 * On creation the box is filled from the first screen argument when one is present, otherwise
	 * from the static copy. Then the nickname label shows the primary account's display name, and
	 * if the balloon is still wanted it is positioned once the layout has been measured.
	 */
	@Override
	protected void onCreate() {
		super.onCreate();
		Log.i(LOG_TAG, LOG_TAG + ".showScreen() called.");
		ArrayList<Object> instanceId = getScreenKey().getScreenInstanceId();
		//If any argument passed then show them as editable number.
		if (instanceId.size() > 0) {
			// The first argument must be a String, or this cast throws.
			String s = (String) instanceId.get(0);
			if( !TextUtils.isEmpty( s ) ) {
				mEditText.setText( s );
				ScreenStateStorage.ScreenState state = new ScreenStateStorage.ScreenState();
				ScreenStateStorage.ScreenKey key = getScreenKey();
				
				state.setData("PhoneEditTextContent", s); 
				
				// Saves the argument under the same key that onSaveScreenState uses, so a restore
				// brings back this number.
				getMainActivity().getUIController().saveScreenState(key, state);
			}
		} else {
			mEditText.setText(smEditBoxText);
		}
		
		Account primaryAccount = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
		// Display name, not nickname; with no primary account the label is empty.
		String accountId = primaryAccount != null ? primaryAccount.getAccountName() : "";
       
		mTvPrimaryAccountNickname.setText(accountId);
		mTvPrimaryAccountNickname.setFocusable(true);
		mTvPrimaryAccountNickname.setFocusableInTouchMode(true);
		
		mEditText.setFocusable(true);
		mEditText.setFocusableInTouchMode(true);
		
		if( mSettingsCtrl.getBool( ESetting.ShowBalloonOnIdlePhoneScreen ) ) {
	        // The balloon needs measured positions, so the work waits for the first global layout.
	        ViewTreeObserver viewTreeObserver = getScreenLayout().getViewTreeObserver();
	        if( viewTreeObserver.isAlive() ) {
		        viewTreeObserver.addOnGlobalLayoutListener ( new ViewTreeObserver.OnGlobalLayoutListener() {		
					@Override
					public void onGlobalLayout() {
						Log.i(LOG_TAG, "entered in onGlobalLayout()");
						// Removes itself first, so the layout pass that setLayoutParams triggers
						// below does not run it again.
						getScreenLayout().getViewTreeObserver().removeGlobalOnLayoutListener( this );
		
						if( null == getMainActivity() ) {
							return;
		                }
						// Location of the voicemail button.
						final View buttonIphV = getScreenLayout().findViewById( R.id.phone_vm );
						// Window coordinates of the voicemail button's top-left corner.
						final int[] leftTopFrameLocation = { 0, 0 };
						buttonIphV.getLocationInWindow( leftTopFrameLocation );
		
						// Top of the visible display frame, subtracted from the vertical offset.
						final Rect globalVisRect = new Rect();
						getScreenLayout().getWindowVisibleDisplayFrame( globalVisRect );
						final int globalVisVertOffset = globalVisRect.top;
		
						// Trace: a button at x 300 with width 100 puts the tip at 350, and a tip
						// offset dimension of 40 makes the left margin 310. Vertically, a button
						// top at 900, a pike dimension of 20 and a visible-frame top of 50 put the
						// tip at 870, so a balloon 120 high gets a top margin of 750.
						final int middleButtonCenterHoriz = leftTopFrameLocation[0] + buttonIphV.getWidth()/2;
						final int balloonTipHorizOffset = middleButtonCenterHoriz;
						
						final int middleButtonBelowVertOffset = leftTopFrameLocation[1] + 
							(int)getMainActivity().getResources().getDimension( R.dimen.phoneIdle_BalloonTipPikeBelowBtnUpperEdge ) - globalVisVertOffset;
						// Below the edge by a constant vert. offset
						final int balloonTipVertOffset = middleButtonBelowVertOffset;
		
						final View balloonV = getScreenLayout().findViewById( R.id.rlBalloon_PhoneIdle );
						final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)balloonV.getLayoutParams();
						final int horizMarginSum = lp.leftMargin + lp.rightMargin;
						final int balloonHorizOffset = balloonTipHorizOffset - (int)getMainActivity().getResources().getDimension( R.dimen.phoneIdle_BalloonBkgTipPikeHorizOffset );
						final int balloonVertOffset = balloonTipVertOffset - balloonV.getHeight();
		
		
						Log.i(LOG_TAG, "baloonHorizOffset=" + balloonHorizOffset + " balloonVertOffset=" + balloonVertOffset);
		
						// Continuing the trace, earlier margins of 16 and 16 sum to 32, so the
						// right margin becomes 32 minus 310, a negative value; only the sum is
						// preserved.
						lp.leftMargin = balloonHorizOffset;
		
						// Keep the sum of the horizontal margins unchanged.
						lp.rightMargin = horizMarginSum - lp.leftMargin;
		
						lp.topMargin = balloonVertOffset;
						balloonV.setLayoutParams( lp );
		
					}
				
					});
			}
		}
    }

    /**
     * Runs each time the dialpad is shown. It sets the soft-input mode, releases the proximity
     * sensor, drops show-when-locked, refreshes quick start, the E911 footer and account status,
     * applies fonts, and makes sure the navigation screen is visible.
     */
    @SuppressLint("NewApi")
	@Override
	protected void onStart() {
		super.onStart();
		
		// Keep the layout unchanged when the soft keyboard is shown
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		
		// Free proximity sensor when showing idle screen 
		if (getProximitySensorLock()) {
			// Released only while the lock flag is set, and the flag is then cleared so a later
			// onStart does not release it again.
			deactivateProximitySensor();
			setProximitySensorLock(false);
		}

		// Clearing FLAG_SHOW_WHEN_LOCKED keeps the idle dialpad from appearing above the lock
		// screen.
		getMainActivity().
        getWindow().
        clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		Log.d(LOG_TAG, "justPresentedToUser - entered!");
		sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_DialpadOpen);
		
		updateQuickStartMenuStatus();
		
		if (mSettingsCtrl.getBool(ESetting.FeatureRogersE911Address)) {
			String formattedAddr = mE911AddressManagementUICtrl.getFormattedE911Address();
			
			if (formattedAddr.equals("")) {
				// With an empty address, a request goes out only if an active SIP account exists;
				// the loading prompt is shown in either case.
				if (_isThereAnyRegisteredAccount()) {
					mE911AddressManagementUICtrl.requestE911Address();
				}
				mE911AddressTv.setText(R.string.tDialerE911LoadingPrompt);
			} else {
				mE911AddressTv.setText(formattedAddr);
			}	
		}
		
		// The cursor starts hidden, and a tap shows it only when the box holds text. This click
		// listener replaces any listener already set on the box.
		if ( mSettingsCtrl.getBool(ESetting.HideInitialCursorOnDialpad) ) 		{
			mEditText.setCursorVisible(false);
			mEditText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick( View v ) {
					mEditText.setCursorVisible(mEditText.getText().length() > 0);					
				}
			});
			
		}
		syncPrimaryAccountStatusWithGUI(mAccountsCtrl.getPrimaryAccount());
		
		// Set fonts
		com.lanvino.common.util.Utils.applyFontsToAllChildViews(getScreenLayout(), true);
		
		// Expects each child of a row to hold a ViewGroup whose first child may be the digit
		// label; any other structure makes these casts throw. Only the four digit rows get fonts
		// here, while recolorDialer also covers a fifth row.
		int[] buttonRowsIds = { R.id.dialer_row_1, R.id.dialer_row_2, R.id.dialer_row_3, R.id.dialer_row_4 };
		
		ViewGroup[] buttonRowsLayouts = new ViewGroup[buttonRowsIds.length];
		
		for (int i = 0; i < buttonRowsIds.length; i++) {
			buttonRowsLayouts[i] = (ViewGroup) getScreenLayout().findViewById(buttonRowsIds[i]);
		}
		
		for (ViewGroup dialerRow: buttonRowsLayouts) {
			for (int i = 0; i < dialerRow.getChildCount(); i++) {
				ViewGroup buttonLayout = (ViewGroup) ((ViewGroup) dialerRow.getChildAt(i)).getChildAt(0);
				// Apply font to the button's text label
				if (buttonLayout.getChildAt(0) instanceof TextView) {
					com.lanvino.common.util.Utils.applyFontToTextView((TextView)buttonLayout.getChildAt(0), false);
				}
			}
		}
		
		// When branding hides the Accounts screen, the chooser icon is disabled, though
		// refreshPrimaryAccountIcon may still leave it visible.
		if( EGuiVisibility.Hidden == mSettingsCtrl.getGuiVisibility( mSettingsCtrl.getGuiKeyMap().getGuiKeyByName( "Accounts" ) ) ) {
			getScreenLayout().findViewById(R.id.phone_primary_account_icon).setEnabled(false);
		}
		
		// Shows the navigation screen again if it is currently hidden.
		NavigationScreen navigationScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		if (navigationScreen.isNavigationScreenHidden()) {
			navigationScreen.showNavigationScreen();
		}
	}

    @Override
	protected void onStop() {
        super.onStop();
    }
    
	/**
	 * Undoes the soft-input mode set in onStart, detaches the observers (the E911 one under the
	 * same flag used to attach it), and saves the box text before the superclass tears down.
	 */
	@Override
	protected void onDestroy() {

		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
		
		getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
		if (mSettingsCtrl.getBool(ESetting.FeatureRogersE911Address)) {
			getMainActivity().getUIController().getE911AddressManagementUICBase().getObservable().detachObserver(this);
		}

	    if (mEditText != null) {
	        // This copy is what the next instance's onCreate puts back when it gets no argument.
	        smEditBoxText = mEditText.getText().toString();
	    }
	    
	    super.onDestroy();
	}
	
	/**
	 * Decides whether the voicemail button shows the quick-start menu, and changes the icon only
	 * when the mode flips. The menu is wanted when genbandEnabled() is true, the brand name is not
	 * the one excluded value and outgoing calls are permitted, or when pull call is available. The
	 * log lines only trace which condition failed.
	 */
	private void updateQuickStartMenuStatus() {
		boolean showWindowMenu = false;
		
		boolean genbandPresent = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().genbandEnabled();

		boolean grabCallEnabled = getMainActivity().
				getUIController().
				getSettingsUICBase().
				getUICtrlEvents().
				getBool(ESetting.GrabCallShowOnDialpad);

		boolean anyOutgoingCallPermitted = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().isAnyOutgoingCallPermitted();
		
		if (!genbandPresent) {
			Log.w(LOG_TAG, "Genband feature not enabled. No Quick Start menu!");
		} else {
			Log.d(LOG_TAG, "Genband feature enabled!");
			
			Log.d(LOG_TAG, "Brand name is " + Utils.getBrandName());
			if (!anyOutgoingCallPermitted) {
				Log.w(LOG_TAG, "No any call permitted. No Quick Start menu!");
			} else {
				Log.d(LOG_TAG, "Outgoing calls are permitted!");
			}
		}
		
	    Account primaryAccount = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
	    
	    boolean pullCallEnabled = false;
	    
	    if (primaryAccount != null) {
	    	pullCallEnabled = mSettingsCtrl.getBool(ESetting.FeaturePullCall) 
		    		&& primaryAccount.getBool(EAccSetting.PullCallEnabled)
		    		&& primaryAccount.getHandOffNumber() != null
		    		&& !primaryAccount.getHandOffNumber().equals("");
	    }
	    
		// && binds tighter than ||, so pull call alone is enough: with genbandEnabled() false and
		// pull call on, the menu is shown.
		if (genbandPresent && !Utils.getBrandName().equals("GENBAND-V") && anyOutgoingCallPermitted || pullCallEnabled) {
				showWindowMenu = true;
		} 
		
		if (showWindowMenu) {
			if (!mQSMenu) {
    			ImageView voiceMail = (ImageView) getScreenLayout().findViewById(R.id.phone_vm_icon);
    			voiceMail.setImageResource(R.drawable.btn_dialer_quick_menu);
				mQSMenu = true;
    		}
		} else {
			// Leaving quick-start mode restores the voicemail icon.
			if (mQSMenu) {
    			ImageView voiceMail = (ImageView) getScreenLayout().findViewById(R.id.phone_vm_icon);
    			voiceMail.setImageResource(R.drawable.btn_dialpad_voice_mail);
				mQSMenu = false;
    		}
			else if (grabCallEnabled) {
    			// With grab call enabled and quick-start mode off, the button gets the menu icon
    			// while mQSMenu stays false, so onClick takes its grab-call branch.
    			ImageView voiceMail = (ImageView) getScreenLayout().findViewById(R.id.phone_vm_icon);
    			voiceMail.setImageResource(R.drawable.btn_dialer_quick_menu);
    			mQSMenu = false;
			}
		}
	}
	
	/**
	 * Picks the voicemail button's icon, then enables the button only if its icon ends up visible.
	 * The priority is: callback shows the more-options icon; prefix calling, pull call or
	 * quick-start mode force the icon visible with the menu image; otherwise the plain voicemail
	 * icon is used.
	 */
	private void updateVMButtonStatus() {
		
		// The voicemail button is left unchanged for Rogers builds
		if (Utils.isRogersAny()) {
			return;
		}
		
		// INVISIBLE keeps the button's space, and a later branch may make it visible again.
		if (mSettingsCtrl.getBool(ESetting.FeatureHideVoiceMailButton)) {
			getScreenLayout().findViewById(R.id.phone_vm_icon).setVisibility(View.INVISIBLE);
		}
		
	    Account primaryAccount = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
	    boolean pullCallEnabled = false;
	    
	    if (primaryAccount != null) {
	    	pullCallEnabled = mSettingsCtrl.getBool(ESetting.FeaturePullCall) 
		    		&& primaryAccount.getBool(EAccSetting.PullCallEnabled)
		    		&& primaryAccount.getHandOffNumber() != null
		    		&& !primaryAccount.getHandOffNumber().equals("");
	    }
	    if (mSettingsCtrl.isCallbackEnabled()) {
 			ImageView voiceMail = (ImageView) getScreenLayout().findViewById(R.id.phone_vm_icon);
 			voiceMail.setImageResource(R.drawable.btn_dialpad_more_oprions);
 			
		} else if (mSettingsCtrl.prefixCallingEnabled() || pullCallEnabled || mQSMenu) {
			getScreenLayout().findViewById(R.id.phone_vm_icon).setVisibility(View.VISIBLE);
 			ImageView voiceMail = (ImageView) getScreenLayout().findViewById(R.id.phone_vm_icon);
 			voiceMail.setImageResource(R.drawable.btn_dialer_quick_menu);
		} else {
 			ImageView voiceMail = (ImageView) getScreenLayout().findViewById(R.id.phone_vm_icon);
 			voiceMail.setImageResource(R.drawable.btn_dialpad_voice_mail);
		}
		
		// The final visibility decides whether the button is enabled and clickable; recoloring
		// runs only for a visible button.
		if (getScreenLayout().findViewById(R.id.phone_vm_icon).getVisibility() == View.VISIBLE) {
			getScreenLayout().findViewById(R.id.phone_vm).setEnabled(true);
			getScreenLayout().findViewById(R.id.phone_vm).setClickable(true);
			
			recolorDialer();
		} else {
			getScreenLayout().findViewById(R.id.phone_vm).setEnabled(false);
			getScreenLayout().findViewById(R.id.phone_vm).setClickable(false);
		}
	}

	/**
	 * Sends the raw box text to the phone controller's callback request, without the cleaning and
	 * checking that processDial applies.
	 */
	public void callBack() {
	    String numberEditText = mEditText.getEditableText().toString();

	    getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().callBack(numberEditText);
	}
	
	/**
	 * Handles a status change of any account. It refreshes the icon, quick start and voicemail
	 * button, then updates the E911 footer and the call-management rule from that account, and
	 * finally redraws the status from the current primary account. With the E911 or
	 * call-management flag on, acc must be non-null.
	 */
	@Override
	public void onAccountStatusChanged( Account acc, EAccountStatus accStatus, int sipRegExpiration, String accountId) {
		super.onAccountStatusChanged(acc, accStatus, sipRegExpiration, accountId);
		
		refreshPrimaryAccountIcon();
		updateQuickStartMenuStatus();
		updateVMButtonStatus();
		
		if (mSettingsCtrl.getBool(ESetting.FeatureRogersE911Address)) {
			// An account that is disabled or unregistered marks the address as not available. One
			// that is both enabled and registered triggers a fresh request and shows the cached
			// address or the loading prompt.
			if (!acc.isEnabled() || !acc.isRegistered()) {
				mE911AddressTv.setText(R.string.tDialerE911NotAvailable);
			}
			if (acc.isEnabled() && acc.isRegistered()) {
				mE911AddressManagementUICtrl.requestE911Address();
				
				String formattedAddr = mE911AddressManagementUICtrl.getFormattedE911Address();
				
				if (formattedAddr.equals("")) {
					mE911AddressTv.setText(R.string.tDialerE911LoadingPrompt);
				} else {
					mE911AddressTv.setText(formattedAddr);
				}
			}
			
		}	
		if (mSettingsCtrl.getBool(ESetting.FeatureRogersCallManagement)) {
			if (acc.isEnabled() && !acc.isRegistered()) {
			}
			// The active rule is requested only for an enabled, registered account.
			if (acc.isEnabled() && acc.isRegistered()) {
				getMainActivity().getUIController().getCallManagementUICBase().getUICtrlEvents().requestActiveRule();
			}
		}
		// Uses the primary account rather than acc, since the change may concern another account.
		syncPrimaryAccountStatusWithGUI(mAccountsCtrl.getPrimaryAccount());		
	}

	@Override
	public void onPrimaryAccountChanged(Account account) {
		// Rebuilds the icon visibility and the status text for the new primary account.
		refreshPrimaryAccountIcon();
		syncPrimaryAccountStatusWithGUI(account);
	}	
	
	/**
	 * @see android.view.View#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the search key and the first auto-repeat of the menu key. The call key dials
		// the raw box text, left and right on the D-pad wrap focus inside a keypad row, and every
		// other key goes to the superclass.
		boolean isHandled = false;

		if (KeyEvent.KEYCODE_SEARCH == keyCode
				|| (KeyEvent.KEYCODE_MENU == keyCode && event.getRepeatCount() == 1)) {
			isHandled = true;
		} else if (KeyEvent.KEYCODE_CALL == keyCode && event.getRepeatCount() == 0){
			
			Editable digits = mEditText.getText();
			
			if( !TextUtils.isEmpty( digits ) ) {
				// This path skips processDial, so the text is not cleaned or checked and the call
				// result is ignored.
				getPhoneUICtrl().callFromDialer(digits.toString(), "");
			}
			
			isHandled = true;
		} else if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
			// Right on the last column wraps to the first column of the same row (3 to 1, 6 to 4,
			// 9 to 7, # to *), and backspace moves to the voicemail button; left does the reverse.
			if( mButtons.get(R.id.button3).hasFocus() ) {
				mButtons.get(R.id.button1).requestFocus();
			} else if( mButtons.get(R.id.button6).hasFocus() ) {
				mButtons.get(R.id.button4).requestFocus();
			} else if( mButtons.get(R.id.button9).hasFocus() ) {
				mButtons.get(R.id.button7).requestFocus();
			} else if( mButtons.get(R.id.buttonHash).hasFocus() ) {
				mButtons.get(R.id.buttonAsterisk).requestFocus();
			} else if( mButtons.get(R.id.phone_backspace).hasFocus() ) {
				mButtons.get(R.id.phone_vm).requestFocus();
			} else {
				// Returning false lets the platform move focus normally when no wrap applies.
				return false;
			}
			isHandled = true;
		} else if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode) {
			if( mButtons.get(R.id.button1).hasFocus() ) {
				mButtons.get(R.id.button3).requestFocus();
			} else if( mButtons.get(R.id.button4).hasFocus() ) {
				mButtons.get(R.id.button6).requestFocus();
			} else if( mButtons.get(R.id.button7).hasFocus() ) {
				mButtons.get(R.id.button9).requestFocus();
			} else if( mButtons.get(R.id.buttonAsterisk).hasFocus() ) {
				mButtons.get(R.id.buttonHash).requestFocus();
			} else if( mButtons.get(R.id.phone_vm).hasFocus() ) {
				mButtons.get(R.id.phone_backspace).requestFocus();
			} else {
				return false;
			}
			isHandled = true;
		} else {
			isHandled = super.onKeyDown( keyCode, event );
		}
		return isHandled;
	}
	
    /**
     * Dial opens the account chooser, 0 types '+', backspace clears the box, and key 1 calls
     * voicemail when that option is on. The return value says whether the press was consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean result = false;
        
        if (v.getId() == R.id.phone_dial) {
            CharSequence numberEditText = mEditText.getText();
            Log.d(LOG_TAG, "Got long phone_dial " + numberEditText);
            // An empty box consumes the long press and does nothing.
            if (numberEditText.length() <= 0) {
                result = true;
            } else {
                // Open account chooser dialog 
                IAccountsUiCtrlActions accountsUICtrl = null;
                IUIBaseType.Accounts accUIController = getMainActivity().getUIController().getAccountsUICBase();
                if( null == accUIController ) {
                    Log.e( LOG_TAG, "Bad UIController" );
                    return result;
                }
    
                accountsUICtrl = accUIController.getUICtrlEvents();
                if( null == accountsUICtrl ) {
                    Log.e( LOG_TAG, "Bad NetLogin UIController" );
                    return result;
                }
                
                // With fewer than two active SIP accounts the press is not consumed, so the
                // platform still delivers the normal click on release, which dials through the
                // default account.
                if( accountsUICtrl.getNumberActiveAccounts( EAccountType.Sip ) <= 1 ) {
                    Log.e( LOG_TAG, "There are less than two active accounts, no need to show chooser" );                    
                    return result;
                }
                
                // Passing this screen as the callback sends the chosen account to onAccountChosen,
                // which dials.
                mAccountDialog = new AccountChooserDialog( getMainActivity(), accountsUICtrl, EAccountType.Sip, null, this );
                mAccountDialog.show();
                result = true;
            }
        } else if (v.getId() == R.id.button0) {
            // The '+' obeys the same length limit as keypad taps, yet the press is consumed even
            // when the box is full.
            if (mEditText.getText().length() < mEditBoxMaxSize) {
                mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS));            
                getMainActivity().getUIController().playDTMF(24);
            }
            result = true;
        } else if (v.getId() == R.id.phone_backspace) {
            mEditText.setText("");
            result = true;
        } else if (v.getId() == R.id.button1) {             
            // Unlike callVoiceMail, which only fills the box, this asks the phone controller to
            // call voicemail for the primary account's nickname directly.
            Account primaryAccount = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
            if (primaryAccount != null) {
                getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().callVoiceMail(primaryAccount.getNickname());
            }
            result = true;      
        } else {
            Log.e(LOG_TAG, "Unexpected id: v.getId() = " + v.getId());
        }
        
        return result;
    }
	
	@Override
	public EScreen getScreen() {
		return EScreen.IdlePhoneScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Phone;
	}

	/**
	 * After the superclass handles the phone state change, the account icon is recomputed.
	 */
	@Override
	public void onPhoneStatusChanged(final IPhoneUIEvents.EPhoneUIState state, final Object[] parameters) {
		super.onPhoneStatusChanged(state, parameters);
		refreshPrimaryAccountIcon();
	}

	@Override
	public void onSetPhoneNumber(String phoneNumber) {
		getMainActivity().setSelectedTab(ENavigation.Phone);
		if (!mSettingsCtrl.getBool(ESetting.ShowUriDomain) && phoneNumber.contains("@")) {
			StringTokenizer tokenizer = new StringTokenizer(phoneNumber, "@");
			mEditText.setText(tokenizer.nextToken());
		} else {
			mEditText.setText(phoneNumber);
		}
	}

	/**
	 * Stores the box text under the key that onCreate and onRestoreScreenState also use. An open
	 * E911 dialog is recorded and dismissed so it can be recreated on restore.
	 */
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState outState) {
		outState.setData("PhoneEditTextContent", mEditText.getText());

		if( mE911EditDialog != null && mE911EditDialog.isShowing() ) {
			outState.setData( "isE911DialogShown", true );
			getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss( mE911EditDialog );
		}
	}

	/**
	 * Puts back the saved text with the cursor at its end, and reopens the E911 dialog only if the
	 * saved flag is true.
	 */
	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
		if (state != null) {
			
			if (state.getData("PhoneEditTextContent") != null) {
				String stateStr = state.getData("PhoneEditTextContent").toString();
				mEditText.setText(stateStr);
				mEditText.setSelection(stateStr.length());
			}
			if( state.getData( "isE911DialogShown" ) != null && (Boolean)state.getData( "isE911DialogShown" ) ) {
				showE911EditDialog();
			}
		}
	}

	/**
	 * Losing the data connection while calls exist raises a long toast and a tone. In every case
	 * the screen then refreshes its connection-dependent parts and the primary-account status.
	 */
	@Override
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType connType) {
		Log.i(LOG_TAG, "onDataConnectionStatusChanged() - " + connType);
		
		if (INetworkCtrlObserver.EConnType.None == connType) {
			
			// A copy of the call list is read, and a null list counts as no calls.
			ArrayList<CallData> calls = getPhoneUICtrl().getCallListCopy(); 
			
			if ( calls != null && calls.size() > 0) {
				CustomToast.makeCustText(getMainActivity(), 
						LocalString.getStr(R.string.sbDataConnectionLost) , 
						Toast.LENGTH_LONG).show();
				getMainActivity().getUIController().playDTMF(24);
			}
		}		

		refreshForDataConnection(connType);
		refreshPrimaryAccountIcon();
		syncPrimaryAccountStatusWithGUI(mAccountsCtrl.getPrimaryAccount());
	}
	
	/**
	 * After the superclass refresh, the account icon and quick-start mode are recomputed; quick
	 * start depends on whether outgoing calls are permitted.
	 */
	@Override
	public void refreshForDataConnection(INetworkCtrlObserver.EConnType connType) {
		super.refreshForDataConnection(connType);
		
		refreshPrimaryAccountIcon();
		updateQuickStartMenuStatus();
	}
	
	/**
	 * Shows the latest formatted address. The view is null unless the E911 flag was on at
	 * construction.
	 */
	@Override
	public void onE911AddressUpdated() {
		if (mE911AddressTv != null) {
			mE911AddressTv.setText(mE911AddressManagementUICtrl.getFormattedE911Address());
		}
	}

	/**
	 * Colors the edit box, its clear button and all five button rows through ColoringHelper, after
	 * the superclass's own coloring.
	 */
	@Override
	protected void recolorDialer() {
		super.recolorDialer();
		
		int[] buttonRowsIds = {
			R.id.dialer_row_1,
			R.id.dialer_row_2,
			R.id.dialer_row_3,
			R.id.dialer_row_4,
			R.id.dialer_row_5
		};
		
		ViewGroup[] buttonRowsLayouts = new ViewGroup[buttonRowsIds.length];
		
		for (int i = 0; i < buttonRowsIds.length; i++) {
			buttonRowsLayouts[i] = (ViewGroup) getScreenLayout().findViewById(buttonRowsIds[i]);

		}
		ColoringHelper.colorDialer(
				mEditText,
				mEditTextClearButton, 
				buttonRowsLayouts);
	}

	
}
