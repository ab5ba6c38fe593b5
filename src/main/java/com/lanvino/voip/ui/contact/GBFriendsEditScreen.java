/*
 * Lets the user edit a contact's first and last name, nickname, email, presence subscription and
 * phone list, then saves it as an address book entry. onCreate reads the contact from the contact
 * UI controller into the wrapper's fields and the phone adapter. The save button and the back key
 * collect the fields into a new ContactFullInfo and pass it to saveContact, which validates the
 * converted data object and then modifies or adds the entry. Saved screen state holds the edited
 * contact until a button is clicked, and restoring it pushes the contact back into the controller.
 * The constructor attaches a color-settings observer that onDestroy detaches, and onStart/onStop
 * switch the keyboard resize mode and navigation screen visibility on and off.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Set;

public class GBFriendsEditScreen extends ContactBaseScreen implements View.OnClickListener, ISettingsUiObserver {

    /**
     * Holds the most recent validation dialog built by saveContact.
     */
    AlertDialog mAlertDialog;
    private static final String LOG_TAG =
            "GBFriendsEditScreen";
    /**
     * Key under which the edited contact is stored in, and read back from, the screen state.
     */
    private static final String CONTACT_DATA =
            "ContactFulInfo_GBFriendsEditScreen";

    private IImageUICtrlActions mImageUiCtrl=null;

    private ContactFullInfo mContact;
    private ISettingsUiCtrlActions mSettingsUiCtrl;

    private GBFriendEditAdapter mAdapter;
    private GBFriendsEditScreenWrapper mItem;
    private LinearLayout mListView;
    /**
     * Starts true, and onClick sets it false, so once a button has been clicked onSaveScreenState
     * stops storing the contact.
     */
    private boolean       mShouldRestore  =   true;

    public GBFriendsEditScreen(MainActivity aMainActivity) {
        super(aMainActivity);
        
        // The phone container must be found in the screen layout before the adapter is built,
        // because the adapter fills that LinearLayout with phone rows.
        mImageUiCtrl = getMainActivity().getUIController().getImageUICBase().getUICtrlEvents();
        mListView = (LinearLayout) getScreenLayout().findViewById(R.id.contacts_edit_gb_llPhoneContainer);
        mAdapter = new GBFriendEditAdapter(getMainActivity(), mListView );
        mItem = new GBFriendsEditScreenWrapper(getScreenLayout());
        mItem.getSaveContactButton().setOnClickListener(this);
        mItem.getCancelButton().setOnClickListener(this);

        mSettingsUiCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
        // Only changes to the ColorSettings group reach onSettingsChanged; onDestroy detaches this
        // observer.
        mSettingsUiCtrl.attachObserver(this, new ESettingGroup[]{ESettingGroup.ColorSettings});
    }

    /**
     * Returns UnknownError only when the wrapper or adapter is missing, and OK otherwise; it
     * checks no field content. It reads id, raw key, type and account from mContact, so mContact
     * must be set first. Copying them keeps the edited record's identity, which saveContact uses
     * to choose between modify and add.
     */
    private EValidationResult collectScreenData(ContactFullInfo aOutContact) {
        EValidationResult result = EValidationResult.UnknownError;
        if (mItem!=null && mAdapter!=null) {
            ArrayList<PhoneNumber> pList = null;
            result = EValidationResult.OK;

            aOutContact.setId(mContact.getId());
            aOutContact.setRawKey(mContact.getRawKey());
            aOutContact.setType(mContact.getType());
            aOutContact.setAccount(mContact.getAccountId());

            // Each text field is trimmed, so a name of only spaces becomes empty.
            aOutContact.setFirstName(mItem.getFirstName().getText().toString().trim());
            aOutContact.setLastName(mItem.getLastName().getText().toString().trim());
            aOutContact.setNickname(mItem.getNickname().getText().toString().trim());
            aOutContact.setEmail(mItem.getEmail().getText().toString().trim());
            // The adapter's current list is attached to the contact directly, including any rows
            // the user added or changed.
            pList = mAdapter.getPhoneList();
            aOutContact.setPhones(pList);
            aOutContact.setBuddyContact(
                mItem.getSubscribe().isChecked()
            );

        }
        return result;
    }

    /**
     * A dialog stops the save when the converted object has no primary contact or no name, checked
     * in that order. Otherwise the entry is modified or added, and the contact list screen is
     * shown. A result other than OK only produces a toast.
     */
    private void saveContact(ContactFullInfo aContactData, EValidationResult aResult) {
        
        if (aResult == EValidationResult.OK) 
        {
            GenbandContactDataObject dataObjectContact = GenbandContactDataConversion.getDataObject(aContactData);

        	if(TextUtils.isEmpty(dataObjectContact.getPrimaryContact()))
        	{
        		mAlertDialog = createNotificationDialog(LocalString.getStr(R.string.tSaveContactErrorTitle), LocalString.getStr(R.string.tSaveContactErrorNoSoftphone));
        		mAlertDialog.show();
        	}
        	else if(TextUtils.isEmpty(dataObjectContact.getName()))
        	{
        		mAlertDialog = createNotificationDialog(LocalString.getStr(R.string.tSaveContactErrorTitle), LocalString.getStr(R.string.tSaveContactErrorNoNickname));
        		mAlertDialog.show();
        	}
        	else
        	{
        		try {
	        		//We should modify existing record
	        		if (!TextUtils.isEmpty(aContactData.getRawKey()) && aContactData.getType() != ContactFullInfo.ContactFullInfoType.eGenbandDirectory) {
	        			getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents()
	        					.modifyAddressBookEntryService(aContactData.getRawKey(), dataObjectContact);
	        		}
	        		else /*new record*/ {
	        			getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents()
	        					.addAddressBookEntry(dataObjectContact);
	        		}

	        		// Reached only if the service call threw no GenbandException; on failure the
	        		// screen stays open and the exception message is shown as a toast.
	        		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eGBFriendsContactListScreen, false);
                } catch (GenbandException e) {
					CustomToast.makeCustText(getMainActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
	        }
        }
        else {
            showErrorMessage(aResult);
        }
    }

    private void showErrorMessage(EValidationResult aResult) {
        // Zero means no message: OK and unlisted results leave it zero, so no toast appears.
        int textId = 0;
        switch (aResult) {
            case NoName:
                textId = R.string.tSaveContactFailedName;
                break;
                
            case NoExtension:
                textId = R.string.tSaveContactFailedExtension;
                break;
                
            case NoPhoneNumber:
                textId = R.string.tSaveContactErrorNoPhoneNumber;
                break;
                
            case NoNickname:
                textId = R.string.tSaveContactErrorNoNickname;
                break;

            case UnknownError:
                textId = R.string.tSaveContactFailed;
                break;

                
            case OK:
            default:
                break;
        }

        if (textId > 0) {
            CustomToast.makeCustText(getMainActivity(), textId, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        
        // Data is collected before the clicked view is checked, so it is built for the cancel
        // button too, where it is simply discarded.
        ContactFullInfo vContactData = new ContactFullInfo();
        EValidationResult vResult = collectScreenData(vContactData);
        
        if (v.getId() == R.id.contacts_edit_gb_ibSaveContact) 
        {
            saveContact(vContactData, vResult);
        }
        else if(v.getId() == R.id.contacts_edit_gb_ibCancel)
        {
            getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
        }

        // Runs after every click, so a later state save no longer stores the contact.
        mShouldRestore = false;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.gb_friends_edit;
    }

    @Override
    protected void mapColoringViews() {
        super.mapColoringViews();
        addColorViewMapping(R.id.contacts_edit_ButtonContainer, null, ESetting.ColorNavBar);
        addColorViewMapping(R.id.contacts_edit_gb_ibSaveContact, ESetting.ColorBrandDefault, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.contacts_edit_gb_actionBarDivider, ESetting.ColorBrandDefault, null);
        addColorViewMapping(R.id.contacts_edit_gb_ibCancel, ESetting.ColorBrandDefault, ESetting.ColorBrandDefault);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        
        // The controller holds the contact shared between screens; onRestoreScreenState puts a
        // restored contact back there.
        mContact =  getContactUICtrl().getContactForScreens();

        if (mContact==null){
            Log.e(LOG_TAG, "mContact is NULL");
        } else {

            //setup picture based on prev saved bitmap or set default
            Bitmap pic = mContact.getPhoto();
            // Uses the saved photo if there is one, otherwise the default avatar.
            if (pic!=null){
                mItem.getFriendImage().setImageBitmap(pic);            
            }
            else {
                mItem.getFriendImage().setImageResource(R.drawable.default_avatar);
            }

            //show transparent circle around the contact image
            mItem.getTransparentCircle().setImageBitmap(mImageUiCtrl.getTransparentCircle());
            mItem.getTransparentCircle().setVisibility(View.VISIBLE);

            mItem.getFirstName().setText(mContact.getFirstName());
            mItem.getLastName().setText(mContact.getLastName());
            mItem.getNickname().setText(mContact.getNickname());
            mItem.getEmail().setText(mContact.getEmail()); 
            mItem.getSubscribe().setChecked(mContact.isBuddyContact());
              
            //fill user mobiles phones
            ArrayList<PhoneNumber> nums = new ArrayList<PhoneNumber>();
            // Keeps only phones whose main type is ePhoneNumber, then adds all softphones. For
            // example, phones [A of type ePhoneNumber, B of another type] and softphone S give the
            // adapter [A, S].
            for (PhoneNumber ph : mContact.getPhones() ){
                if (ph.getMainType()==PhoneNumber.EPhoneNumberType.ePhoneNumber){
                    nums.add(ph);
                }
            }
            //add softphones
            for (PhoneNumber vSoftphone : mContact.getSoftphones()) {
            	nums.add(vSoftphone);
            }
            mAdapter.assignData(nums);
            // Clears focus so that no field starts out focused after the fields are filled.
            getScreenLayout().clearFocus();
        }
    }

    @Override
    protected void onDestroy() {
        mSettingsUiCtrl.detachObserver(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back does not simply close the screen: it runs the same save path as the save button and
        // returns true to consume the key. If validation fails, the screen stays open behind the
        // dialog or toast.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ContactFullInfo vContactData = new ContactFullInfo();
            saveContact(vContactData, collectScreenData(vContactData));
            ret = true;
        }
        else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
        if (aState != null) {
            // The value is used only if it is a ContactFullInfo; anything else leaves mContact
            // unchanged.
            Object contactData = aState.getData(CONTACT_DATA);
            if (contactData != null && contactData instanceof ContactFullInfo) {
                mContact = (ContactFullInfo) contactData;
                // Publishing the restored contact lets later getContactForScreens calls, such as
                // the one in onCreate, return the edited data.
                getContactUICtrl().setContactForScreens(mContact);
            }
        }
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState aState) {

        // On a new empty contact, collectScreenData copies its own default id, key, type and
        // account back into it.
        if (mContact == null) {
            mContact = new ContactFullInfo();
        }
        // If there is no saved data -> create new object and fill with screen data
        // If there is saved data -> update screen data to saved object
        collectScreenData(mContact);

        if(mShouldRestore) {
            aState.setData(CONTACT_DATA, mContact);
        }
    }

    @Override
    protected void searchContacts(CharSequence aS) {
    }

    @Override
    public void onSettingsChanged(Set<ESetting> settings) {
        // Any change within the observed settings group recolors the whole screen.
        recolorScreen();
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Contact;
    }

    @Override
    public EScreen getScreen() {
        return EScreen.eEditGBFriendScreen;
    }

    @Override
    protected BaseAdapter getCurrentAdapter() {
        // No list adapter is used here; the phone rows are handled by GBFriendEditAdapter inside a
        // LinearLayout.
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        //resize the layout when the soft keyboard is shown
        (getMainActivity()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Utils.applyFontsToAllChildViews(getScreenLayout(), true);
        Utils.applyFontToButton(mItem.getSaveContactButton(), false);
        Utils.applyFontToButton(mItem.getCancelButton(), false);

        ((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();

    }

    @Override
    public void onStop() {
        InputMethodManager inputManager = (InputMethodManager)getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
        // The keyboard is hidden through the phone container's window token before the screen goes
        // away.
        inputManager.hideSoftInputFromWindow(mListView.getWindowToken(), 0);
        ((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
        // Reverts the resize mode set in onStart.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        super.onStop();
    }

    
    /**
     * Builds a dialog that cannot be cancelled, so it closes only through its OK button. The
     * caller has to call show. The message is parsed as HTML, so raw newlines are first turned
     * into br tags; otherwise Html.fromHtml would fold them into spaces.
     */
    public AlertDialog createNotificationDialog(String aTitle, String aMessage) {
			// need to make a spannable so we can have html messages
			TextView msg = new TextView(getMainActivity());
			msg.setTextSize(18);
			msg.setPadding(10, 6, 6, 6);
			msg.setGravity(Gravity.CENTER);
			// convert line breaks to html so they survive Html.fromHtml
			msg.setText(Html.fromHtml(aMessage.replaceAll("\n", "<br/>")), TextView.BufferType.SPANNABLE);
			AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity())
					.setTitle(aTitle)
					.setView(msg)
					.setCancelable(false)
					.setNeutralButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {

						// Left empty because an AlertDialog button dismisses the dialog by itself.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					}).setIcon(R.drawable.icon).create();
			return alertDialog;
	}
}
