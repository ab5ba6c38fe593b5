/*
 * Runs the in-call "add call" dialpad: digits typed on the keypad build a number in an edit box,
 * which is then dialed as a second call, used as the transfer target for the first listed call, or
 * dropped on cancel. The constructor wires the buttons and sets up the edit box from settings.
 * onCreate takes a snapshot of the current calls and decides whether the transfer and add buttons
 * are shown and enabled. onClick, onLongClick and onKeyDown drive the phone UI controller. The
 * shared saveState flag decides whether onSaveScreenState keeps the typed number. A long press on
 * add-call with several active SIP accounts opens an account chooser, which returns through
 * onAccountChosen into dialSecondContact.
 */
package com.lanvino.voip.ui.phone;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.AccountChooserDialog;
import com.lanvino.voip.ui.IAccountChooserDialogCallback;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.ENavigation;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Screen class; it is its own click, long-click and account-chooser listener, so every handler
 * switches on the view id.
 */
public class AddCallPhoneScreen extends PhoneBaseScreen implements View.OnClickListener, View.OnLongClickListener, IAccountChooserDialogCallback {
    private static final String                 LOG_TAG = "AddCallPhoneScreen";

    // Fields
    private SparseArray<View>                   mButtons = new SparseArray<View>();
    /**
     * Snapshot of the call list taken in onCreate; the transfer branch reads its size, so it must
     * not be used before onCreate has run.
     */
    private ArrayList<CallData> mCalls;
    /**
     * First call of that snapshot, or null when there were no calls; it is the call that is
     * transferred, and the one resumed when adding fails or finishes.
     */
    private CallData mCall1;
    /**
     * Keypad presses and the long-press '+' only append while the text is shorter than this, so
     * the keypad stops at 63 characters; setPhoneNumber and restored state are not limited by it.
     */
    private int                                 mEditBoxMaxSize = 63;
    private ImageView                           mTransferIcon;
    private ImageView                           mAddCallIcon;
    private ISettingsUiCtrlActions              mSettingsUiCtrl;
    /**
     * Starts true; each action that leaves the screen sets it to false, so onSaveScreenState then
     * skips saving the typed number.
     */
    boolean saveState = true;

    /**
     * Chooser opened by a long press on add-call; its result comes back through onAccountChosen.
     */
    private AccountChooserDialog                mAccountDialog;


    /**
     * Builds the view wiring once per screen instance; state that depends on the current calls is
     * set later in onCreate.
     */
    @SuppressLint("NewApi")
    public AddCallPhoneScreen(MainActivity activity){
        super(activity);
        mSettingsUiCtrl = activity.getUIController().getSettingsUICBase().getUICtrlEvents();
        
        // obtain and save view references
        for (int iViewId : new int[]{ 
         R.id.ibAddCall_cancel, R.id.ibBackspace_AddCall_Icon, R.id.ibTransferCall_AddCall, R.id.ibAddCall_AddCall, 
         R.id.ib1_AddCall, R.id.ib2_AddCall, R.id.ib3_AddCall, R.id.ib4_AddCall, R.id.ib5_AddCall, R.id.ib6_AddCall, 
         R.id.ib7_AddCall, R.id.ib8_AddCall, R.id.ib9_AddCall, R.id.ib0_AddCall, R.id.ibHash_AddCall, R.id.ibAsterisk_AddCall})
        {
            // Every id in the array must exist in the layout, or the listener call below throws on
            // a null view.
            View view = getScreenLayout().findViewById(iViewId);
            view.setOnClickListener(this);
            mButtons.put(iViewId, view);
        }  
        
        mEditText = (EditText) getScreenLayout().findViewById(R.id.editText_AddCall);
        // With the native keyboard disabled, the raw input type changes only what the edit box
        // reports to input methods, not its key listener. From Honeycomb on, the text is made
        // selectable so it can still be selected; older versions get TYPE_NULL and stay focusable.
        if(mSettingsUiCtrl.getBool(ESetting.DisableNativeKeyboardOnDialpad))
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
            {
                mEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
                mEditText.setTextIsSelectable(true);
            }else{
                mEditText.setRawInputType(InputType.TYPE_NULL);
                mEditText.setFocusable(true);
            }
        }
        // Consuming every long press on the edit box keeps the system copy/paste menu from
        // appearing.
        if(mSettingsUiCtrl.getBool(ESetting.DisableEditMenuOnDialpad)){
            mEditText.setOnLongClickListener(new View.OnLongClickListener() {
                
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        }
                
        mEditTextClearButton = (ImageView)getScreenLayout().findViewById(R.id.ibBackspace_AddCall_Icon);
        // The inherited watcher is added before the optional formatting watcher, and TextView
        // notifies watchers in the order they were added.
        mEditText.addTextChangedListener(mPhoneNumberTextWatcher);
        
        // Phone-number formatting inserts separators as the user types; the add-call and dial
        // paths strip them again before dialing.
        if( mSettingsUiCtrl.getBool(ESetting.FeaturePhoneNumberFormatting) )
        {
            mEditText.setInputType( InputType.TYPE_CLASS_PHONE );
            mEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        }

        // Zero gets a long-press listener so that holding it enters '+' (see onLongClick).
        final View v = getScreenLayout().findViewById(R.id.ib0_AddCall);
        v.setLongClickable(true);
        v.setOnLongClickListener(this);
        mTransferIcon = (ImageView)getScreenLayout().findViewById(R.id.ibTransferCall_AddCall_Icon);
        // Transfer and add-call also get long-press handling; their plain clicks come from the
        // loop above, though onCreate may remove the transfer click listener.
        getScreenLayout().findViewById(R.id.ibTransferCall_AddCall).setOnLongClickListener(this);
        mAddCallIcon = (ImageView)getScreenLayout().findViewById(R.id.ibAddCall_AddCall_Icon);
        getScreenLayout().findViewById(R.id.ibAddCall_AddCall).setOnLongClickListener(this);

        
        // A long press on backspace clears the whole number.
        mEditTextClearButton.setLongClickable(true);
        mEditTextClearButton.setOnLongClickListener(this);

        
        View quickStart = getScreenLayout().findViewById(R.id.ibQuickStart_AddCall);
        // Quick start is shown only when the brand feature is enabled and the brand name is not
        // the single value excluded here; only the visible case gets a click listener.
        if(!activity.getUIController().getSettingsUICBase().getUICtrlEvents().genbandEnabled() || Utils.getBrandName().equals("GENBAND-V"))
        {
            quickStart.setVisibility(View.GONE);
        } else {
            quickStart.setVisibility(View.VISIBLE);
            quickStart.setOnClickListener(this);
        }
    }

    
    @Override
    protected int getLayoutResourceId()
    {
        // Layout inflated by the base screen; every id looked up in this class must exist in it.
        return R.layout.phone_add_call_2;
    }


    @Override
    public EScreen getScreen() {
        return EScreen.AddCallPhoneScreen;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Phone;
    }


    @Override
    protected void mapColoringViews() {
        super.mapColoringViews();
       
        // Top bar and title take the navigation bar color, with the title inverted so it stays
        // readable against that color; cancel uses the default brand color.
        addColorViewMapping(R.id.add_call_topActionBar, null, ESetting.ColorNavBar);
        addColorViewMapping(R.id.add_call_title, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
        addColorViewMapping(R.id.add_call_topActionBar, null, ESetting.ColorNavBar);
        addColorViewMapping(R.id.ibAddCall_cancel, ESetting.ColorBrandDefault, ESetting.ColorBrandDefault);
    }



    /**
     * Null or blank account names are ignored, so dismissing the chooser without a choice dials
     * nothing.
     */
    @Override
    public void onAccountChosen(String name)
    {
        if(name != null && !name.trim().equals("")){
            Log.d(LOG_TAG, "onAccountChosen " + name);
            dialSecondContact(mEditText.getText(), name);
        }
    }

    @Override
    public void onClick(View pV) {
        // Length is read before any branch changes the text; only the keypad branch uses it.
        int editBoxLenght = mEditText.getText().length();            
        // Add call: separators are stripped only when formatting is on, e.g. "555-1234" becomes
        // "5551234". In both the success and the empty case the add-in-call state is removed and
        // the phone group is popped from the back stack.
        if (pV.getId() == R.id.ibAddCall_AddCall) {
        	saveState = false;
            String number = mEditText.getText().toString();
            Log.d(LOG_TAG,"btn AddCall pressed, entered number = " + number);
            if ( mSettingsUiCtrl.getBool(ESetting.FeaturePhoneNumberFormatting) )
            	number = PhoneNumberUtils.stripSeparators( number );

            if(number.length()>0)
            {
                // A failed dial only posts a status message; the add-in-call state is still
                // removed afterwards.
                if(!getPhoneUICtrl().callFromDialer(number, "")){
                    getStatusBarUICtrl().sendNewStatusMsg(LocalString.getStr(R.string.msgAddCallErrorBasic) , StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                }
                getPhoneUICtrl().removeAddInCall();
            }
            else
            {
                // An empty number posts an error and resumes the first call, if any, so it does
                // not stay on hold.
                getStatusBarUICtrl().sendNewStatusMsg(LocalString.getStr(R.string.msgAddCallError) , StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                getPhoneUICtrl().removeAddInCall();
                if(mCall1 != null)
                    getPhoneUICtrl().resume(mCall1.getCallId());
            }
            getMainActivity().getScreenManager().removeFromBackStack(EScreenGroup.Phone);
        }
        else if (pV.getId() == R.id.ibAddCall_cancel) {
        	saveState = false;
            // Cancel only removes the add-in-call state; it does not resume the held call here.
            getPhoneUICtrl().removeAddInCall();
        } 
        else if(pV.getId() == R.id.ibQuickStart_AddCall)
        {
            saveState = false;
            // Switches the phone UI state to quick start during the call.
            getPhoneUICtrl().switchToState(IPhoneUIEvents.EPhoneUIState.eQuickStartInCall);
        }
        else if (pV.getId() == R.id.ibTransferCall_AddCall) {
        	// Transfer always clears the text, removes the add-in-call state and pops the phone
        	// group, even when there is no call to transfer.
        	saveState = false;
            CharSequence sequence = mEditText.getText();
            Log.d(LOG_TAG, "Got btnAddTransfer "  + sequence);
            if(mCall1 != null)
            {
                // This error and resume happen only with at most one call and no digits left once
                // separators are removed. With two or more calls, an empty field falls through to
                // the transfer check and is passed on as an empty target.
                if(mCalls.size() <= 1 && PhoneController.withoutSeparators(sequence.toString()).length() == 0)
                {
                    getStatusBarUICtrl().sendNewStatusMsg(LocalString.getStr(R.string.msgTransferError) , StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                    getPhoneUICtrl().resume(mCall1.getCallId());
                }
                else if (mCall1.isTransferPossible())
                {
                    // Transfers the first listed call to the raw text, separators included, then
                    // reports the target in the status bar.
                    getPhoneUICtrl().transfer(mCall1.getCallId(), sequence.toString(), "");
                    getStatusBarUICtrl().sendNewStatusMsg(LocalString.getStr(R.string.tPhoneTabTransferringTo) + " " + sequence , StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                }
                else
                {
                    getStatusBarUICtrl().sendNewStatusMsg(LocalString.getStr(R.string.tPhoneTabTransferNotPossible), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                }
            }
            mEditText.setText("");
            getPhoneUICtrl().removeAddInCall();
            getMainActivity().getScreenManager().removeFromBackStack(EScreenGroup.Phone);
        }
        else if(pV.getId() == R.id.ibBackspace_AddCall_Icon)
        {
            // A DEL key event deletes at the cursor the way a hardware key would, and it fires the
            // text watchers.
            KeyEvent del = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            mEditText.dispatchKeyEvent(del);
        }
        else
        {
        
            // adding new dtmf character to the string
            if (editBoxLenght < mEditBoxMaxSize){      
               
                // Each digit is sent as a key down (no key up), so it is inserted at the cursor
                // and passes through the text watchers. At 63 characters nothing is added and only
                // an error is logged.
                switch(pV.getId())
                {
                    case R.id.ibAsterisk_AddCall:
                        mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STAR));
                        break;
                    case R.id.ibHash_AddCall:
                        mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POUND));
                        break;
                    case R.id.ib0_AddCall:
                        mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
                        break;
                    case R.id.ib1_AddCall:
                        mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
                        break;
                    case R.id.ib2_AddCall:
                        mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
                        break;
                    case R.id.ib3_AddCall:
                        mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
                        break;
                    case R.id.ib4_AddCall:
                        mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4));
                        break;
                    case R.id.ib5_AddCall:
                        mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
                        break;
                    case R.id.ib6_AddCall:
                        mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_6));
                        break;
                    case R.id.ib7_AddCall:
                        mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
                        break;
                    case R.id.ib8_AddCall:
                        mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8));
                        break;
                    case R.id.ib9_AddCall:
                        mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
                        break;
                    default:
                        Log.e(LOG_TAG, "Unexpected Button " + pV.getId());
                        break;
                        
                }
                
                // The tone plays for every press under the limit, including the default case for
                // an unknown id.
                if(getMainActivity() != null)
                    getMainActivity().getUIController().playDTMF(24);
            }
             else
            {   
                Log.e(LOG_TAG, "onClick(), error: unexpected button pressed !");                
            }

        }
        // After every click, unless the native keyboard is disabled, the input type is reset to
        // email-address text, which replaces the phone input type set in the constructor.
        if ( ! mSettingsUiCtrl.getBool(ESetting.DisableNativeKeyboardOnDialpad ) )
        {	
        	mEditText.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS );
        }
    }

    /**
     * Runs each time the screen is created; later clicks depend on the call snapshot and button
     * states set here.
     */
    @Override
    protected void onCreate() {
        super.onCreate();
        Log.i(LOG_TAG, "AddCallPhoneScreen2.showScreen() called.");  

        // With no calls, mCall1 is null, and the transfer, add and dialSecondContact paths then
        // skip the resume and transfer steps.
        mCalls = getPhoneUICtrl().getCallListCopy();
        if(mCalls.size() > 0){
            mCall1 = mCalls.get(0);
        } else {
            mCall1 = null;
        }
        

        final View btnTransfer = getScreenLayout().findViewById(R.id.ibTransferCall_AddCall);
        final View btnAddCall = getScreenLayout().findViewById(R.id.ibAddCall_AddCall);
        // Visibility setting for transfer, looked up by its key name; it is used only when the
        // brand feature is off.
        EGuiVisibility guiVis = mSettingsUiCtrl.getGuiVisibility(mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("CallControlTransfer"));

        // With the brand feature on, transfer is shown only when the primary account is registered
        // and does not disable call transfer; otherwise it is hidden and its listener removed.
        if(mSettingsUiCtrl.genbandEnabled())
        {
            Account primaryAcc = null;
            IAccountsUiCtrlActions accountListCtrl= getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
    		if(accountListCtrl != null)
    		{
    			primaryAcc = accountListCtrl.getPrimaryAccount();
    	    }
            if (primaryAcc != null && primaryAcc.getAccountStatus().equals(EAccountStatus.Registered))
            {
                if(!primaryAcc.getBool(EAccSetting.GenbandAccDisableCallTransfer))
                {
                    btnTransfer.setVisibility(View.VISIBLE);
                    btnTransfer.setOnClickListener(this);
                } else {   
                    btnTransfer.setOnClickListener(null);
                    btnTransfer.setVisibility(View.GONE);
                }
            }
            else {   
                btnTransfer.setOnClickListener(null);
                btnTransfer.setVisibility(View.GONE);
            }
        }
        else if(guiVis != null && guiVis == EGuiVisibility.Hidden)
        {
            btnTransfer.setOnClickListener(null);
            btnTransfer.setVisibility(View.GONE);
        }


        // While a native call is in progress, both transfer and add-call are disabled and show
        // their disabled icons; otherwise they are enabled again, so each onCreate resets them.
        if(getPhoneUICtrl().isNativeCallInProgress()){
            btnTransfer.setEnabled(false);
            btnAddCall.setEnabled(false);
            mTransferIcon.setImageResource(R.drawable.btn_transfer_disabled);
            mAddCallIcon.setImageResource(R.drawable.btn_add_call_disabled);
        }else{
            btnTransfer.setEnabled(true);
            btnAddCall.setEnabled(true);
            mTransferIcon.setImageResource(R.drawable.btn_transfer_dark);
            mAddCallIcon.setImageResource(R.drawable.btn_add_call);
        }

        // Starts with an empty, unfocused field.
        mEditText.setText("");
        mEditText.clearFocus();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true for the call key so the base class does not handle it too; back is left
     * unconsumed so the base screen still handles it.
     */
    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
        boolean consumed = false;
        
        // Only the first event of a held call key dials, so auto-repeat does not place several
        // calls. The text is dialed as typed, without stripping separators, and the key is
        // consumed even when the field is empty.
        if (KeyEvent.KEYCODE_CALL == pKeyCode
                && pEvent.getRepeatCount() == 0) {
           
            
            final Editable number = mEditText.getText();
            if (!TextUtils.isEmpty(number)) {
                getPhoneUICtrl().call(number.toString(), "");
            }
            consumed = true;
            
        } else if (pKeyCode == KeyEvent.KEYCODE_BACK) {  
        	// Leaving by back clears saveState, so the number is not restored next time.
        	saveState = false;
            getPhoneUICtrl().removeAddInCall();
        }

        return consumed || super.onKeyDown(pKeyCode, pEvent);
    }
    
    /**
     * Returning false lets Android perform the normal click when the finger lifts, which is how
     * add-call falls back to plain dialing.
     */
    @Override
    public boolean onLongClick(View pView) {
        boolean consumed = false;
        final Editable number = mEditText.getText();
        if (pView.getId() == R.id.ib0_AddCall) {
            // Long-pressing zero enters '+' under the same 63-character limit as the keypad, and
            // is consumed even at the limit.
            if (number.length() < mEditBoxMaxSize) { 
                mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS));
                getMainActivity().getUIController().playDTMF(24);
            }
            consumed = true;
        }
        else if (pView.getId() == R.id.ibAddCall_AddCall) {
            Log.d(LOG_TAG, "Got long phone_dial " + number);
            if(number.length() > 0){
                IAccountsUiCtrlActions accountListCtrl= getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
                // With at most one active SIP account, the long press is left unconsumed so the
                // ordinary click dials. With more, the chooser opens and the click is suppressed.
                if(accountListCtrl.getNumberActiveAccounts(EAccountType.Sip) <= 1){
                    Log.d(LOG_TAG, "There are less than two active accounts, no need to show chooser");
                    // let click do work..
                }else{
                    mAccountDialog = new AccountChooserDialog(getMainActivity(),accountListCtrl,EAccountType.Sip, null,this);
                    mAccountDialog.show();
                    consumed = true;
                }
            } else {
                // An empty number consumes the long press, so neither the chooser nor the click
                // runs.
                consumed = true;
            }
        }else if (pView.getId() == R.id.ibBackspace_AddCall_Icon) {
            Log.d(LOG_TAG, "Got long backspace_dial");
            // Clears the whole number; on an already empty field the press is not consumed, so the
            // normal backspace click follows.
            if (number.length() > 0) {
                number.clear();
                consumed = true;
            }
        }
        
        return consumed;
    }
    
    /**
     * Normalizes the text, e.g. " 555 12 34 " becomes "5551234", and strips separators when
     * formatting is on. If the result is neither a valid user name nor a valid phone number, only
     * an urgent warning is posted and the screen stays as it is. Otherwise it dials through the
     * chosen account, removes the add-in-call state and resumes the first call.
     */
    private void dialSecondContact(CharSequence sequence, String account)
    {
        String number = sequence.toString().trim().replace(" ","");
    	Log.d(LOG_TAG, "btn AddCall pressed, entered number = " + number);
        if ( mSettingsUiCtrl.getBool(ESetting.FeaturePhoneNumberFormatting) )
        	number = PhoneNumberUtils.stripSeparators( number );
        

        if( !Validator.isValidUserName(number) && !Validator.isValidPhoneNumber(number) ) 
        {
            StatusMessage msg = new StatusMessage();
            msg.Type = StatusMessage.EStatusMsgType.MSG_TYPE_URGENT;
            msg.Title = LocalString.getStr(R.string.tWarning);
            // The warning text is stored as HTML and converted to plain text for the status
            // message.
            msg.Message = Html.fromHtml(LocalString.getStr(R.string.tDialNumberIncorrect1)).toString();
            getStatusBarUICtrl().sendNewMsg(msg);
            
        } else {
            saveState = false;
            getPhoneUICtrl().call(number,account);
            getPhoneUICtrl().removeAddInCall();
            if(mCall1 != null)
                getPhoneUICtrl().resume(mCall1.getCallId());
        }
    }



    @Override
    public void onMicrophoneMuteStateChanged() {
    }

    /**
     * Restores the saved number only when it is non-empty, and puts the cursor at the end so
     * further digits append.
     */
    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState pScreenState) {
        if(pScreenState != null 
                && !TextUtils.isEmpty((String) pScreenState.getData("entered_number")))
        {
            final String number = (String) pScreenState.getData("entered_number");
            mEditText.setText(number);
            mEditText.setSelection(number.length());
        }
    }

    /**
     * Saves only while saveState is still true, i.e. when the screen is left by some path other
     * than these handlers' exit actions.
     */
    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState pStateToSave) {
        if(saveState)
        	pStateToSave.setData("entered_number", 
                    mEditText.getText().toString());
    }

    
    // UI Event handlers
    @Override
    public void onSetAddCallPhoneNumber(String phoneNumber) {
    	// Switches to the phone tab and shows add-in-call before filling the number. When domains
    	// are hidden, only the part before the first '@' is kept, e.g. "200@pbx" becomes "200".
    	super.onSetAddCallPhoneNumber(phoneNumber);
    	getMainActivity().setSelectedTab(ENavigation.Phone);
        getPhoneUICtrl().showAddInCall();
        if (!getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowUriDomain) && phoneNumber.contains("@"))
          	setPhoneNumber(new StringTokenizer(phoneNumber, "@").nextToken());
        else
        	setPhoneNumber(phoneNumber);
    }

    /**
     * Runs each time the screen starts.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onStart() {
        super.onStart();

		// From Honeycomb on, the window is not resized for the soft keyboard; older versions get
		// the mode value 0.
		if(Utils.isCompatible(Build.VERSION_CODES.HONEYCOMB)){
			getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		}
		else{
			getMainActivity().getWindow().setSoftInputMode(0);
		}
		

        // Fonts are applied to the first four keypad rows. Each row's children must be cells whose
        // first child holds the button as its own first child, or the casts fail.
        int[] rowIds = new int[]{R.id.add_call_row1, R.id.add_call_row2, R.id.add_call_row3, R.id.add_call_row4};
        ViewGroup[] rows = new ViewGroup[rowIds.length];
        
        for(int i=0;i<rowIds.length;i++)
        	rows[i] = (ViewGroup) getScreenLayout().findViewById(rowIds[i]);
        
        for(ViewGroup row : rows){
        	for(int i=0;i<row.getChildCount();i++){
        		ViewGroup tableCell = (ViewGroup) row.getChildAt(i);
        		
        		ViewGroup buttonHolder = (ViewGroup) tableCell.getChildAt(0);
        		View button = buttonHolder.getChildAt(0);
        		if(button instanceof TextView)
        			Utils.applyFontToTextView((TextView)button, false);
        		
        	}
        }
        
        // Shows the navigation screen if it was hidden.
        NavigationScreen navigationScreen = (NavigationScreen) 
                getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
        if(navigationScreen.isNavigationScreenHidden()){
        	navigationScreen.showNavigationScreen();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void recolorDialer() {
        super.recolorDialer();
        // Recoloring covers five rows, one more than the font pass in onStart, and colors them
        // together with the edit box and its clear button.
        int[] rowIds = new int[]{R.id.add_call_row1, R.id.add_call_row2, R.id.add_call_row3, R.id.add_call_row4, R.id.add_call_row5};
        ViewGroup[] rows = new ViewGroup[rowIds.length];
        for(int i=0;i<rowIds.length;i++)
            rows[i] = (ViewGroup) getScreenLayout().findViewById(rowIds[i]);
        
        ColoringHelper.colorDialer(mEditText, mEditTextClearButton, rows);
    }
    
    /**
     * Replaces the whole text, fires the text watchers, and skips the keypad's 63-character limit.
     */
    public void setPhoneNumber(String number){
        mEditText.setText(number);
    }
}
