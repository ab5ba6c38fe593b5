/*
 * Lets the user edit one contact's names, company, email, SIP address, photo, phone numbers and
 * IM-presence extension, then saves the changes or discards them and returns to the previous
 * contact screen. onCreate fills the views from the contact held by the contacts controller and
 * hands the phone and softphone rows to an EditContactAdapter. collectScreenData reads every view
 * back into a fresh ContactFullInfo and validates it. The save button and the back key compare
 * that result with the stored contact and then either leave unchanged or call saveContact, which
 * also adds or removes the matching buddy. Edits and open dialogs survive a stop and restart
 * through saveScreenState and onSaveScreenState, read back by loadSavedScreenState and
 * onRestoreScreenState, while the adapter's softphone callbacks keep the extension button in step
 * with the softphone rows.
 */
package com.lanvino.voip.ui.contact;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.phone.PhoneNumberUtils;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.image.IImageUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as the listener for the screen's buttons and its photo, account, extension and image
 * dialogs, so every dialog result comes back into this one object.
 */
public class ContactsEditScreen extends ContactBaseScreen implements View.OnClickListener, View.OnLongClickListener, IAccountSelectedObserver, IContactPhotoOptionChooseCallback,
        IIMPresenceExtensionChooseCallback, IImageUICtrlObserver {
    /**
     * Regular is the default; SipBuddy makes onCreate open the account picker and tells the
     * adapter to treat the phone data as a SIP buddy's.
     */
    public static enum ContactEditScreenType {
        Regular, SipBuddy, Genband
    }
    
    private static final String LOG_TAG  = "ContactsEditScreen";

    // sub type that marks a phone number as a softphone extension
    private static final int SOFTPHONE_SUB_TYPE = -999;

    /**
     * Read once from the contacts controller in onCreate, then possibly replaced by the screen
     * instance id or by saved screen state.
     */
    private ContactEditScreenType mContactType = ContactEditScreenType.Regular;
    /**
     * Null means no single account was chosen, so extension building falls back to all enabled SIP
     * accounts and domain matching to getBestAccount4Buddy.
     */
    private Account mSelectedAccount = null;
    private SelectAccountDialog mAccSelectDialog;
    /**
     * Cleared by cancelEdit so that a later onSaveScreenState keeps the contact as it was rather
     * than the discarded edits.
     */
    private boolean mCollectData = true;
    private IAccountsUiCtrlActions mAccCtrl;
    private IContactsUICtrlEvents mContactsCtrl;
    private IImageUICtrlActions mImageUiCtrl;
    private ISettingsUiCtrlActions mSettingsCtrl;
    /**
     * Only wires controllers, views and button listeners here; contact data is loaded later in
     * onCreate.
     */
    public ContactsEditScreen(MainActivity activity) {
        super(activity);
        mAccCtrl = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
        mContactsCtrl = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
        mImageUiCtrl = getMainActivity().getUIController().getImageUICBase().getUICtrlEvents();
        mSettingsCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
        mListView = (LinearLayout) getScreenLayout().findViewById(R.id.contacts_edit_llPhoneContainer);
        mItem = new EditContactWrapper(getScreenLayout());

        mItem.getSaveContactButton().setOnClickListener(this);
        mItem.getCancelButton().setOnClickListener(this);
        mItem.getContactImage().setOnClickListener(this);

        // Kept as a field because later photo checks compare the displayed bitmap with this object
        // to tell "no photo" from a real one.
        mDefaultImageDrawable = ((BitmapDrawable) getMainActivity().getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
        mPhotoChanged = false;
    }

    private LinearLayout mListView;
    private EditContactAdapter mAdapter;
    /**
     * Key under which onSaveScreenState stores the edited contact and onRestoreScreenState reads
     * it back.
     */
    private static final String CONTACT_DATA = "ContactFulInfo_ContactEditScreen";
    private ContactFullInfo mContact;
    private PhotoDialogChoose mPhotoChooser;
    /**
     * Codes carried by PhotoChooseType items and matched in onContactPhotoOptionChoosen.
     */
    private static final int GET_PHOTO_REMOVE_PHOTO = 1;
    private static final int GET_PHOTO_FROM_GALLERY = 2;
    private static final int GET_PHOTO_FROM_CAMERA = 3;

    private Bitmap mDefaultImageDrawable;
    /**
     * Set when the user picks or removes a photo, and cleared after a successful save so an
     * unchanged photo is not written again.
     */
    private boolean mPhotoChanged;
    private EditContactWrapper mItem;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.contacts_edit;
    }

    @Override
    protected BaseAdapter getCurrentAdapter() {
        // Phone rows live in a LinearLayout filled by EditContactAdapter, not in a list view, so
        // no BaseAdapter is supplied.
        return null;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Contact;
    }

    @Override
    public EScreen getScreen() {
        return EScreen.eEditContacts;
    }

    /**
     * Trims whitespace, drops trailing copies of toTrim and trims again; for example "  12@@ "
     * becomes "12@@", the index walks back from 3 past two '@' to 1, and substring(0, 2) gives
     * "12".
     */
    public static String trimEnd(String input, char toTrim) {
        String str = input.trim();
        int i = str.length() - 1;
        while (str.charAt(i) == toTrim) {
            i--;
            if (i < 0) return "";
        }
        return str.substring(0, i + 1).trim();
    }

    private String fixExtension(String extension) {
        if (extension.startsWith("@") || extension.endsWith("@")) {
            return ""; // there is no extension, just domain
        }
        return extension;
    }

    /**
     * Builds the choices for the extension picker from the softphone rows currently on screen,
     * each marked with SOFTPHONE_SUB_TYPE.
     */
    private ArrayList<PhoneNumber> getExtensionList() {
        ArrayList<PhoneNumber> list = new ArrayList<PhoneNumber>();
        ContactFullInfo dataAgregatorContact = new ContactFullInfo();
        // Reads the live screen values rather than mContact, so rows typed but not yet saved are
        // offered too.
        collectScreenData(dataAgregatorContact);
        for (PhoneNumber sPhone : dataAgregatorContact.getSoftphones()) {
            String softphoneNumberText = fixExtension(sPhone.getNumber());
            if ( !TextUtils.isEmpty(softphoneNumberText)) {
                // A number that already has a domain is offered as it is, and only when
                // isExtensionValid accepts its domain.
                if (softphoneNumberText.contains("@")) {
                    if (isExtensionValid(softphoneNumberText)) {
                        PhoneNumber number = new PhoneNumber();
                        number.setNumber(softphoneNumberText);
                        number.setSubType(SOFTPHONE_SUB_TYPE);
                        list.add(number);
                    }
                }
                else {
                    //create extensions for correct domains
                    Set<String> domains = new HashSet<String>();
                    List<Account> sipAccounts;
                    // A bare number gets one entry per distinct IM-presence domain; for example
                    // "1001" with presence accounts on domains alpha and beta gives "1001@alpha"
                    // and "1001@beta", while a second account on alpha adds nothing.
                    if (mSelectedAccount != null) {
                        sipAccounts = new ArrayList<Account>();
                        sipAccounts.add(mSelectedAccount);
                    }
                    else {
                        sipAccounts = mAccCtrl.getEnabledAccounts(EAccountType.Sip);
                    }

                    if (sipAccounts != null && !sipAccounts.isEmpty()) {
                        for (Account acc : sipAccounts) {
                            if (acc.getIsIMPresence() && !TextUtils.isEmpty(acc.getDomain()) && !domains.contains(acc.getDomain())) {
                                domains.add(acc.getDomain());
                                String domainedExt = String.format("%s@%s", softphoneNumberText, acc.getDomain());
                                PhoneNumber number = new PhoneNumber();
                                number.setSubType(SOFTPHONE_SUB_TYPE);
                                number.setNumber(domainedExt);
                                list.add(number);
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Takes the text after the first '@' as the domain, or null when there is none. Returns true
     * as soon as a SIP account with that domain has IM presence, false when matching accounts
     * exist but none has it, and true when no account matches.
     */
    private boolean isExtensionValid(final String extension) {
        boolean isValid = true;
        String domain = null;
        if (extension.contains("@")) {
            String[] pieces = extension.split("@");
            if (pieces.length > 1) {
                domain = pieces[1];
            }
        }
        for (Account acc : mAccCtrl.getAccounts(EAccountType.Sip)) {
            if (TextUtils.equals(acc.getDomain(), domain)) {
                if (acc.getIsIMPresence()) return true;
                isValid = false;
            }
        }
        return isValid;
    }
    
    /**
     * Copies all editable fields into contact and returns the first blocking problem: UnknownError
     * when the views or adapter are not ready, NoName, NoExtension, or NoPhoneNumber, else OK.
     */
    private EValidationResult collectScreenData(ContactFullInfo contact) {
        EValidationResult result = EValidationResult.UnknownError;
        // Returning before setId leaves contact empty, so callers comparing it with the stored
        // contact will see a difference.
        if (mItem == null || mAdapter == null) {
            return result;
        }
        result = EValidationResult.OK;
        // Id and raw key come from mContact so the save goes to the same record.
        contact.setId(mContact.getId());
        contact.setRawKey(mContact.getRawKey());
        
        String firstName = mItem.getFirstName().getText().toString().trim();
        contact.setFirstName(firstName);

        String lastName = mItem.getLastName().getText().toString().trim();
        contact.setLastName(lastName);
        
        // The display name is "first last" trimmed, so "Ann" with an empty last name gives "Ann".
        String tmpTxt = String.format("%s %s", firstName, lastName).trim();
        contact.setDisplayName(tmpTxt);
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)
                && TextUtils.isEmpty(tmpTxt)) {
            result = EValidationResult.NoName;
        }

        tmpTxt = mItem.getCompany().getText().toString().trim();
        contact.setCompany(tmpTxt);

        tmpTxt = mItem.getEmail().getText().toString().trim();
        contact.setEmail(tmpTxt);

        // Splits "ext@domain" into extension and domain and resolves the owning account: the one
        // chosen in the account dialog, otherwise the best SIP account for that domain.
        tmpTxt = mItem.getExtensionButton().getText().toString().trim();
        if ( !TextUtils.isEmpty(tmpTxt)) {
            if (tmpTxt.contains("@")) {
                // For text "1001@" split drops the trailing empty piece, so only the extension
                // "1001" is set and no domain or account is stored.
                String pieces[] = tmpTxt.split("@");
                if (pieces.length >= 1) {
                    contact.setExtension(pieces[0]);

                    if (pieces.length > 1) {
                        String domain = pieces[1];
                        if ( !TextUtils.isEmpty(domain)) {
                            contact.setDomain(domain);
                            Account ac = mSelectedAccount;
                            if (ac == null) {
                                ac = getBestAccount4Buddy(domain);
                            }

                            if (ac != null) {
                                contact.setAccount(ac.getNickname());
                            }
                        }
                    }
                }
            }
            else {
                contact.setExtension(tmpTxt);
            }
        }
        else {
            // An empty extension is only an error for a contact that is already a buddy; ordinary
            // contacts may have none.
            if ( mContact.isBuddyContact()) { //user tried to delete extension from existing buddy
                result = EValidationResult.NoExtension;
            }
        }

        // The photo flag is copied even when false, because equalContactInfo treats any changed
        // photo as a difference.
        contact.setPhotoChanged(mPhotoChanged);
        if (mPhotoChanged) {
            Bitmap image = ((BitmapDrawable) mItem.getContactImage().getDrawable()).getBitmap();
            // When the displayed image is the default avatar object, the change was a removal and
            // is saved as no photo.
            if (mDefaultImageDrawable.equals(image)) {
                contact.setPhoto(null);
                contact.setHasPhoto(false);
            } else {
                contact.setPhoto(image);
                contact.setHasPhoto(true);
            }
        }

        ArrayList<PhoneNumber> phones = new ArrayList<PhoneNumber>();
        // Starts as NoPhoneNumber and becomes the current result as soon as one non-empty phone or
        // SIP address is found; a NoName or NoExtension result therefore still wins.
        EValidationResult phonesResult = EValidationResult.NoPhoneNumber;
        for (PhoneNumber p : mAdapter.getPhoneList()) {
            String nr = p.getNumber();
            // Regular numbers lose anything from '@' on and are passed through
            // PhoneNumberUtils.stripNonDigits, so "555-0100@alpha" is stripped from "555-0100";
            // softphone rows keep their domain.
            if (p.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber && p.getSubType() != SOFTPHONE_SUB_TYPE) {
                if (nr.contains("@")) {
                    nr = nr.substring(0, nr.indexOf("@"));
                }
                nr = PhoneNumberUtils.stripNonDigits(nr);
            }
            // Writes the cleaned number back into the adapter's PhoneNumber object, so the rows on
            // screen carry the normalised value too.
            p.setNumber(nr);
            if (TextUtils.isEmpty(nr.trim()) == false) {
                phones.add(p);
                phonesResult = result;
            }
        }
        contact.setPhones(phones);

        // The SIP address field is read only on API level Gingerbread or later, matching when
        // onCreate shows it.
        if (Utils.isCompatible(Build.VERSION_CODES.GINGERBREAD)) {
            String sipAddress = mItem.getSipAddress().getText().toString().trim();
            contact.setSipAddress(sipAddress);
            if (TextUtils.isEmpty(sipAddress) == false) {
                contact.setSipAddress(sipAddress);
                phonesResult = result;
            }
        }
        
        // merged Facebook contacts need no phone number or SIP address
        if (mContact.getType() != ContactFullInfo.ContactFullInfoType.eFacebookMerged) {
            result = phonesResult;
        }
        return result;
    }

    /**
     * Like TextUtils.equals, but null and "" count as equal, since a field stored as null comes
     * back from an empty EditText as "".
     */
    private boolean custEquals(final String str1, final String str2) {
        return TextUtils.equals(str1, str2) || (str1 == null && str2 != null && str2.equals("")) || (str2 == null && str1 != null && str1.equals(""));
    }

    /**
     * Compares two contacts field by field; reaches the comparison only when both are non-null,
     * and any changed photo makes them different.
     */
    private boolean equalContactInfo(final ContactFullInfo c1, final ContactFullInfo c2) {
        if (c1 == c2) return true;
        if (c1 != null || c2 == null) {
            if (c2 != null || c1 == null) {
                if (custEquals(c1.getFirstName(), c2.getFirstName()) && custEquals(c1.getLastName(), c2.getLastName()) && custEquals(c1.getCompany(), c2.getCompany())
                        && custEquals(c1.getEmail(), c2.getEmail()) && custEquals(c1.getExtensionWithDomain(), c2.getExtensionWithDomain()) && c1.isPhotoChanged() == false
                        && c2.isPhotoChanged() == false) {

                    final List<PhoneNumber> phones1 = c1.getPhones();
                    final List<PhoneNumber> phones2 = c2.getPhones();
                    // Phones and softphones must match in the same order by type, sub type, number
                    // and extension flag; a reordered list counts as changed.
                    if (phones1.size() == phones2.size()) {
                        for (int i = 0; i < phones1.size(); i++) {
                            if (phones1.get(i).getMainType() != phones2.get(i).getMainType() || phones1.get(i).getSubType() != phones2.get(i).getSubType()
                                    || custEquals(phones1.get(i).getNumber(), phones2.get(i).getNumber()) == false
                                    || phones1.get(i).isExtension() != phones2.get(i).isExtension()) {
                                return false;
                            }
                        }
                    } else {
                        return false;
                    }

                    final List<PhoneNumber> softs1 = c1.getSoftphones();
                    final List<PhoneNumber> softs2 = c2.getSoftphones();
                    if (softs1.size() == softs2.size()) {
                        for (int i = 0; i < softs1.size(); i++) {
                            if (softs1.get(i).getMainType() != softs2.get(i).getMainType() || softs1.get(i).getSubType() != softs2.get(i).getSubType()
                                    || custEquals(softs1.get(i).getNumber(), softs2.get(i).getNumber()) == false
                                    || softs1.get(i).isExtension() != softs2.get(i).isExtension()) {
                                return false;
                            }
                        }
                    } else {
                        return false;
                    }

                    // The SIP address is the last field checked, and only after all phone lists
                    // matched.
                    return custEquals(c1.getSipAddress(), c2.getSipAddress());
                }
            }
        }
        return false;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        getMainActivity().getUIController().getImageUICBase().getObservable().attachObserver(this);
        
        ArrayList<Object> ids = getScreenKey().getScreenInstanceId();
        
        // Takes the type the controller was given, then resets the controller so the type applies
        // only to this opening of the screen.
        mContactType = mContactsCtrl.getContactType();
        mContactsCtrl.setContactType(ContactEditScreenType.Regular);
        // A ContactEditScreenType passed as the first screen instance id overrides the
        // controller's value.
        if ( ids != null && !ids.isEmpty() && ids.get(0) instanceof ContactEditScreenType ) {
            mContactType = (ContactEditScreenType)ids.get(0);
        }
        
        mContact = getContactUICtrl().getContactForScreens();

        if (mContact == null) {
            Log.e(LOG_TAG, "mContact is NULL");
        } else {
            Bitmap image = mContact.getLargePhoto();
            if (image != null) {
                mItem.getContactImage().setImageBitmap(image);
            } else {
                mItem.getContactImage().setImageBitmap(mDefaultImageDrawable);
            }
            mItem.getTransparentCircle().setImageBitmap(mImageUiCtrl.getTransparentCircle());
            mItem.getTransparentCircle().setVisibility(View.VISIBLE);
            mItem.getFirstName().setText(mContact.getFirstName());
            mItem.getLastName().setText(mContact.getLastName());

            // A new contact with id -1 has only a display name, split once at the first space, so
            // "Ann Marie Lee" gives first name "Ann" and last name "Marie Lee".
            if (mContact.getId() == -1 && !TextUtils.isEmpty(mContact.getDisplayName())) {
                final String[] names = mContact.getDisplayName().split(" ", 2);
                mItem.getFirstName().setText(names[0]);
                if (names.length >= 2) {
                    mItem.getLastName().setText(names[1]);
                }
            }

            mItem.getCompany().setText(mContact.getCompany());
            IGuiKey gui = mSettingsCtrl.getGuiKeyMap().getGuiKeyByName("ContactSipAddress");
            EGuiVisibility visible = mSettingsCtrl.getGuiVisibility(gui);
            mItem.getSipAddress().setText(mContact.getSipAddress());

            // Shown only on Gingerbread or later and when the branding setting for
            // ContactSipAddress is Enabled; collectScreenData reads the field under the same API
            // check.
            if (Utils.isCompatible(Build.VERSION_CODES.GINGERBREAD) && visible != null && visible == EGuiVisibility.Enabled) {
                mItem.getSipAddressContainer().setVisibility(View.VISIBLE);
                mItem.getSipAddress().setVisibility(View.VISIBLE);
            } else {
                mItem.getSipAddressContainer().setVisibility(View.GONE);
                mItem.getSipAddress().setVisibility(View.GONE);
            }
            mItem.getEmail().setText(mContact.getEmail());

            // Regular phone numbers come first and softphones follow, in one list for the adapter.
            ArrayList<PhoneNumber> aggregatedPhoneNumber = new ArrayList<PhoneNumber>();
            for (PhoneNumber p : mContact.getPhones()) {
                if (p.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber) {
                    aggregatedPhoneNumber.add(p);
                }
            }
            for (PhoneNumber p : mContact.getSoftphones()) {
                aggregatedPhoneNumber.add(p);
            }

            mItem.getExtensionButton().setText(mContact.getExtensionWithDomain());
            mItem.getExtensionButton().setOnClickListener(this);
            setExtensionVisibility();
            
            // The adapter must exist before loadSavedScreenState, which reopens its phone type
            // dialogs, and the restore must run before assignData because it can change
            // mContactType.
            mAdapter = new EditContactAdapter(getMainActivity(), mListView, this);
            loadSavedScreenState();
            mAdapter.assignData(aggregatedPhoneNumber, mContactType == ContactEditScreenType.SipBuddy);

            mItem.getAddPhoneButton().setOnClickListener(mAdapter);
            getScreenLayout().clearFocus();

            // For a SIP buddy the user must pick an account; cancelling that dialog ends the edit
            // through onAccountSelectionCanceled.
            if (mContactType == ContactEditScreenType.SipBuddy) {
                mAccSelectDialog = new SelectAccountDialog(getMainActivity(), this);
                mAccSelectDialog.show();
            }
            else {
                // Other contacts reuse the account recorded on the contact, when there is one.
                if (!TextUtils.isEmpty(mContact.getAccountId())) {
                    mSelectedAccount = mAccCtrl.getAccount(mContact.getAccountId());
                }
            }

            mItem.getFirstName().setOnLongClickListener(this);
            mItem.getLastName().setOnLongClickListener(this);
            mItem.getCompany().setOnLongClickListener(this);
            mItem.getEmail().setOnLongClickListener(this);
            mItem.getSipAddress().setOnLongClickListener(this);

        }
    }
    
    /**
     * Returning true consumes long presses on the text fields, so their default long-press
     * handling does not run.
     */
    @Override
    public boolean onLongClick(View v) {
        return true;
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy called");
        getMainActivity().getUIController().getImageUICBase().getObservable().detachObserver(this);
        super.onDestroy();
    }

    @Override
    protected void searchContacts(CharSequence charSequence) {
    }

    @Override
    public void onClick(View v) {
        // Fresh object filled by collectScreenData only when the save button is pressed.
        ContactFullInfo contact = new ContactFullInfo();
        if (v.getId() == R.id.contacts_edit_ibSaveContact) {
            EValidationResult result = collectScreenData(contact);
            // When nothing differs from the stored contact, the screen is left without saving.
            if (equalContactInfo(contact, getContactUICtrl().getFullContactData(mContact.getId()))) {
                cancelEdit();
            } else {
                saveContact(contact, result);
            }
        } else if (v.getId() == R.id.contacts_edit_ibCancel) {
            cancelEdit();
        } else if (v.getId() == R.id.contacts_edit_ibSelectExtension) {
            openExtensionChooser();
        } else if (v.getId() == R.id.contacts_edit_ivContactImage) {
            ArrayList<PhotoChooseType> type = new ArrayList<PhotoChooseType>();
            PhotoChooseType t1 = new PhotoChooseType(GET_PHOTO_REMOVE_PHOTO, getMainActivity().getResources().getString(R.string.tRemovePhoto));
            // The remove option is offered only when the shown bitmap is not the default avatar
            // object.
            Bitmap image = ((BitmapDrawable) mItem.getContactImage().getDrawable()).getBitmap();
            if (!mDefaultImageDrawable.equals(image)) {
                type.add(t1); //add option to remove photo only when a non-default photo is shown
            }
            //Add Gallery and camera only when MDM DLP is disabled
            if (!Utils.isGoodDynamicsBuild() || !MdmUtils.isDataLeakagePolicyEnforced()) {
                type.add(new PhotoChooseType(GET_PHOTO_FROM_GALLERY, getMainActivity().getResources().getString(R.string.tGallery)));
                type.add(new PhotoChooseType(GET_PHOTO_FROM_CAMERA, getMainActivity().getResources().getString(R.string.tCamera)));
            }
            openPhotoChooser(type);
        }
    }

    /**
     * Dismisses a dialog that is still showing so only one photo chooser is ever open.
     */
    private void openPhotoChooser(ArrayList<PhotoChooseType> type) {
        if (mPhotoChooser != null && mPhotoChooser.isShowing()) {
            mPhotoChooser.dismiss();
        }

        mPhotoChooser = new PhotoDialogChoose(getMainActivity(), type, this);
        mPhotoChooser.show();
    }

    /**
     * Options are rebuilt on each open from the current screen values.
     */
    private void openExtensionChooser() {
        ArrayList<PhoneNumber> list = getExtensionList();
        ExtensionDialogChoose choose = new ExtensionDialogChoose(getMainActivity(), list, this);
        choose.show();
    }
    
    /**
     * A null bitmap is ignored, so a failed image load keeps the current photo and the changed
     * flag.
     */
    @Override
    public void onContactImageSelected(Bitmap bitmap) {
        if (bitmap != null) {
            mItem.getContactImage().setImageBitmap(bitmap);
            mPhotoChanged = true;
        }
    }

    /**
     * Saves only when validation passed; otherwise showErrorMessage shows the matching toast.
     */
    private void saveContact(ContactFullInfo contact, EValidationResult result) {
        if (result == EValidationResult.OK) {
            ContactFullInfo oldContact;
            // The merged and only-linked contact types keep the in-memory contact as the old
            // version instead of loading it by id.
            if (mContact.getType() == ContactFullInfo.ContactFullInfoType.eFacebookMerged || mContact.getType() == ContactFullInfo.ContactFullInfoType.eFacebookOnly) {
                oldContact = mContact;
            } else {
                oldContact = getContactUICtrl().getFullContactData(mContact.getId());
            }
            boolean addBuddy = false;
            boolean removeBuddy = false;

            // A buddy is added for a new contact (id 0 or below), when the old contact had no
            // extension, or when no buddy exists yet for this extension and account.
            if (contact.containsExtension()) {
                if (contact.getId() <= 0 || (oldContact != null && oldContact.containsExtension() == false)
                        || getBuddyUICtrl().getBuddy(contact.getExtensionWithDomain(), contact.getAccountId()) == null) {
                    addBuddy = true;
                }
            }

            // The old buddy is removed when its extension was cleared or changed, for example
            // "1001@alpha" edited to "1002@alpha".
            if (oldContact != null && oldContact.containsExtension()) {
                if ( !contact.containsExtension() || (!oldContact.getExtensionWithDomain().equals(contact.getExtensionWithDomain()))) {
                    removeBuddy = true;
                }
            }
            
            // Buddy changes run only after the contact itself was saved, so a failed save leaves
            // buddies untouched.
            if (getContactUICtrl().saveContactChanges(mContact, contact)) {

                if (removeBuddy && oldContact != null) {
                    getBuddyUICtrl().removeBuddy(oldContact.getAccountId(), oldContact.getExtensionWithDomain());
                }
                if (addBuddy) {
                    getBuddyUICtrl().addNewBuddyWithName(contact.getAccountId(), contact.getExtensionWithDomain(), contact.getId(), contact.getFirstName(), contact.getLastName(), "", EAccountType.Sip);
                }
                // Type and links are not edited here, so they are copied from mContact before the
                // result is passed to the parent screen.
                contact.setType(mContact.getType());
                contact.setFacebookLink(mContact.getFacebookLink());
                contact.setFacebookUid(mContact.getFacebookUid());

                // Contact sync is triggered only when that feature setting is on.
                if (getMainActivity() != null && mSettingsCtrl.getBool(ESetting.FeatureRogersNabSync)) {
                    getMainActivity().getUIController().getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.CONTACTCHANGEINTERNAL);
                }
                mPhotoChanged = false;
                returnToParentScreen(contact);
                CustomToast.makeCustText(getMainActivity(), R.string.tSaveContactSuccessfull, Toast.LENGTH_LONG).show();
            } else {
                CustomToast.makeCustText(getMainActivity(), R.string.tSaveContactFailed, Toast.LENGTH_LONG).show();
            }
        } else {
            showErrorMessage(result);
        }
    }

    /**
     * Returns the stored version of the contact, or the in-memory one when nothing is stored yet,
     * so the parent screen shows unchanged data.
     */
    private void cancelEdit() {
        ContactFullInfo contact = mContactsCtrl.getFullContactData(mContact.getId());
        if (contact == null) {
            contact = mContact;
        }
        // Stops onSaveScreenState from copying the discarded edits into mContact.
        mCollectData = false;
        returnToParentScreen(contact);
    }

    /**
     * When the contact group has no back stack, the full contact list opens; otherwise the result
     * is handed over through setContactForScreens and this screen is removed.
     */
    private void returnToParentScreen(ContactFullInfo result) {
        if (getMainActivity() != null) {
            EScreen scr;
            if (getMainActivity().getScreenManager().getScreenBackStack(EScreenGroup.Contact).isEmpty()) {
                scr = mSettingsCtrl.genbandEnabled() ? EScreen.GBAllContacts : EScreen.AllContacts;
                getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, scr, false);
            } else {
                getContactUICtrl().setContactForScreens(result);
                getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.applyFontsToAllChildViews(getScreenLayout(), true);
        Utils.applyFontToButton(mItem.getSaveContactButton(), false);
        Utils.applyFontToButton(mItem.getCancelButton(), false);
        // Resize mode lets the form shrink above the soft keyboard; onStop restores the
        // unspecified mode.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
    }

    /**
     * Creates an empty contact when none was loaded, so the state always holds a ContactFullInfo.
     */
    @Override
    protected void onSaveScreenState(final ScreenStateStorage.ScreenState screenData) {
        if (mContact == null) {
            mContact = new ContactFullInfo();
        }
        // Copies the live edits into mContact unless the edit was cancelled.
        if (mCollectData) {
            collectScreenData(mContact);
        }
        screenData.setData(CONTACT_DATA, mContact);
    }

    /**
     * Only a ContactFullInfo is accepted, and it becomes the contact that the next onCreate loads.
     */
    @Override
    protected void onRestoreScreenState(final ScreenStateStorage.ScreenState screenData) {
        if (screenData == null) {
            return;
        }

        Object state = screenData.getData(CONTACT_DATA);
        if (state != null && (state instanceof ContactFullInfo)) {
            mContact = (ContactFullInfo) state;
            getContactUICtrl().setContactForScreens(mContact);
        }
    }

    @Override
    protected void onStop() {
        InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mListView.getWindowToken(), 0);
        // State is saved before the dialogs are dismissed, because saveScreenState records whether
        // they are showing.
        saveScreenState();
        if (mAdapter != null && mAdapter.getPhoneTypeDialogChooser() != null) {
            mAdapter.getPhoneTypeDialogChooser().dismiss();
        }
        if (mPhotoChooser != null) {
            mPhotoChooser.dismiss();
        }
        if (mAccSelectDialog != null) {
            mAccSelectDialog.dismiss();
        }
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
        super.onStop();
    }

    /**
     * Stores the photo flag, the loaded contact id, which phone type dialogs are open with their
     * row position and custom label text, and the screen type under fixed keys that
     * loadSavedScreenState reads.
     */
    private void saveScreenState() {
        ScreenStateStorage.ScreenState toSave = new ScreenStateStorage.ScreenState();
        ScreenStateStorage.ScreenKey key = getScreenKey();

        toSave.setData("mPhotoChanged", mPhotoChanged);
        getMainActivity().getUIController().saveScreenState(key, toSave);

        if (mContact != null) {
            toSave.setData("LoadedContactID", mContact.getId());
        }

        // The row position is kept whenever the phone type dialog exists, so it can be reselected
        // after restore.
        if (mAdapter != null && mAdapter.getPhoneTypeDialogChooser() != null && mAdapter.getPhoneTypeDialogChooser().getAlertDialogPhoneType() != null) {
            boolean flag = mAdapter.getPhoneTypeDialogChooser().getAlertDialogPhoneType().isShowing();
            toSave.setData("isPhoneTypeChooserShowed", flag);
            
            int spinnerCurrentPosition = mAdapter.getItemPosition();
            toSave.setData("phoneNumberPosition", spinnerCurrentPosition);
        } else {
            toSave.setData("isPhoneTypeChooserShowed", false);
        }

        // The custom label text and row position are stored only while that dialog is showing.
        if (mAdapter != null && mAdapter.getPhoneTypeDialogChooser() != null && mAdapter.getPhoneTypeDialogChooser().getAlertDialogNewCustomLabel() != null) {
            AlertDialog alertDialogNewCustomLabel = mAdapter.getPhoneTypeDialogChooser().getAlertDialogNewCustomLabel();
            boolean flag = alertDialogNewCustomLabel.isShowing();
            toSave.setData("isNewCustomLabelShowed", flag);
            
            if (alertDialogNewCustomLabel.isShowing()) {
                String labeltext = mAdapter.getPhoneTypeDialogChooser().getCustomLabelEditText().getText().toString();
                toSave.setData("editTextCustomLabel", labeltext);
               
                int spinnerCurrentPosition = mAdapter.getItemPosition();
                toSave.setData("phoneNumberPosition", spinnerCurrentPosition);
            }
        } else {
            toSave.setData("isNewCustomLabelShowed", false);
        }

        if (mContactType != null) {
            toSave.setData("mContactType", mContactType);  
        }
    }

    /**
     * Picks an account for a buddy domain: the first primary account with that domain, otherwise
     * the first enabled one, otherwise the first one at all; null when no SIP account has the
     * domain.
     */
    private Account getBestAccount4Buddy(final String domain) {
        Account result = null;

        final List<Account> sipAccounts = mAccCtrl.getAccounts(EAccountType.Sip);
        final List<Account> availableAccounts = new ArrayList<Account>();
        final List<Account> enabledAccounts = new ArrayList<Account>();
        final List<Account> primaryAccount = new ArrayList<Account>();
        for (final Account acc : sipAccounts) {
            if ( !acc.getDomain().equals(domain)) {
                continue;
            }

            availableAccounts.add(acc);
            if ( !acc.isEnabled()) {
                continue;
            }

            enabledAccounts.add(acc);
            if (mAccCtrl.isPrimaryAccount(acc)) {
                primaryAccount.add(acc);
                // The loop stops at the first enabled primary account, which is then chosen first.
                break;
            }
        }

        if ( !primaryAccount.isEmpty()) {
            result = primaryAccount.get(0);
        } else if ( !enabledAccounts.isEmpty()) {
            result = enabledAccounts.get(0);
        } else if ( !availableAccounts.isEmpty()) {
            result = availableAccounts.get(0);
        }

        return result;
    }

    /**
     * Called by SelectAccountDialog; the account then scopes extension choices and the buddy's
     * account.
     */
    @Override
    public void onAccountSelected(Account account) {
        mSelectedAccount = account;
    }

    /**
     * Cancelling the account choice abandons the whole edit.
     */
    @Override
    public void onAccountSelectionCanceled() {
        cancelEdit();
    }

    /**
     * Applies brand colours to the button bar, the save and cancel buttons, the divider and the
     * add-number button.
     */
    @Override
    protected void mapColoringViews() {
        super.mapColoringViews();
        addColorViewMapping(R.id.contacts_edit_ButtonContainer, null, ESetting.ColorNavBar);
        addColorViewMapping(R.id.contacts_edit_ibSaveContact, ESetting.ColorBrandDefault, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.contacts_edit_actionBarDivider, ESetting.ColorBrandDefault, null);
        addColorViewMapping(R.id.contacts_edit_ibCancel, ESetting.ColorBrandDefault, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.contacts_edit_ibAddNumber, null, ESetting.ColorBrandDefault);
    }

    /**
     * Handles the chosen photo option; gallery and camera results come back through
     * startActivityForResult.
     */
    @Override
    @SuppressLint("InlinedApi")
    @SuppressWarnings("deprecation")
    public void onContactPhotoOptionChoosen(PhotoChooseType item) {
        if (item != null) {
            if (item.Code == GET_PHOTO_REMOVE_PHOTO) {
                mItem.getContactImage().setImageBitmap(mDefaultImageDrawable);
                mPhotoChanged = true;
            } else if (item.Code == GET_PHOTO_FROM_GALLERY) {
                Intent i = new Intent();
                // Checked again here as well as when building the options, and shows a toast
                // instead of opening the gallery.
                if (Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()) {
                    CustomToast.makeCustText(getMainActivity(), R.string.tMdmDisabledFeature, Toast.LENGTH_SHORT).show();
                    return;
                }
                // From KitKat the gallery is opened with ACTION_PICK on external images; earlier
                // versions use a chooser over ACTION_GET_CONTENT for any image type.
                if (Utils.isCompatible(Build.VERSION_CODES.KITKAT)) {
                    i.setAction(Intent.ACTION_PICK);
                    i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    getMainActivity().startActivityForResult(i, 210);
                } else {
                    i.setType("image/*");
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setAction(Intent.ACTION_GET_CONTENT);
                    getMainActivity().startActivityForResult(Intent.createChooser(i, getMainActivity().getResources().getString(R.string.tCompleteActionUsing)),
                            210);
                }
            } else if (item.Code == GET_PHOTO_FROM_CAMERA) {
                // Without a capture URI from the image controller the camera is not started and
                // the no-storage toast is shown.
                if (mImageUiCtrl.getImageCaptureUri() != null) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUiCtrl.getImageCaptureUri());
                    try {
                        intent.putExtra("return-data", true);
                        getMainActivity().startActivityForResult(intent, 211);
                    } catch (ActivityNotFoundException e) {
                        Log.e(LOG_TAG, "Activity for \"get photo from camera\" not found", e);
                    }
                } else {
                    CustomToast.makeCustText(getMainActivity(), R.string.tSaveContactNoSdCard, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The extension button is shown only when the IM presence feature and setting are on and at
     * least one enabled SIP account has IM presence.
     */
    private void setExtensionVisibility() {
        boolean bHasImPresenceAccount = false;
        if (mSettingsCtrl.checkAppFeature(ESetting.FeatureImps) && mSettingsCtrl.getBool(ESetting.ImPresence)) {
            for (Account acc : mAccCtrl.getEnabledAccounts(EAccountType.Sip)) {
                if (acc.getIsIMPresence()) {
                    bHasImPresenceAccount = true;
                    break;
                }
            }
        }
        mItem.getExtensionButton().setVisibility(bHasImPresenceAccount ? View.VISIBLE : View.GONE);
    }

    /**
     * Puts the extension chosen in ExtensionDialogChoose on the button; collectScreenData splits
     * it later.
     */
    @Override
    public void onIMPresenceChoosen(String extension) {
        mItem.getExtensionButton().setText(extension);
    }

    /**
     * Only edits to softphone rows touch the extension.
     */
    @Override
    public void onSoftphoneNumberChanged(String oldNumber, final PhoneNumber newNumber) {
        if (newNumber != null && newNumber.getSubType() == SOFTPHONE_SUB_TYPE) {
            changeSoftphone(oldNumber, newNumber.getNumber());
        }
    }

    /**
     * A row whose sub type moves away from softphone is treated like a deleted softphone.
     */
    @Override
    public void onSoftphoneSubTypeChanged(int prev, PhoneNumber number) {
        if (number != null && prev == SOFTPHONE_SUB_TYPE && number.getSubType() != SOFTPHONE_SUB_TYPE) {
            changeSoftphone(number.getNumber(), null);
        }
    }

    @Override
    public void onSoftphoneDeleted(PhoneNumber number) {
        if (number != null && number.getSubType() == SOFTPHONE_SUB_TYPE) {
            changeSoftphone(number.getNumber(), null);
        }
    }

    /**
     * Keeps the extension button in step with softphone edits; it only acts when the button's
     * number part equals the old number's part before '@'.
     */
    private void changeSoftphone(String oldNumberWithDomainStr, String newNumberWithDomainStr) {
        if (mItem.getExtensionButton().getText() == null) {
            return;
        }
        
        String currentNumberWithDomainStr = mItem.getExtensionButton().getText().toString();
        if (TextUtils.isEmpty(currentNumberWithDomainStr)) {
            return;
        }

        // A dangling '@' is removed first, so "1001@" is handled as "1001" with no domain.
        if (currentNumberWithDomainStr.lastIndexOf("@") == currentNumberWithDomainStr.length() - 1) {
            currentNumberWithDomainStr = trimEnd(currentNumberWithDomainStr, '@');
        }
        
        String domainStr = "";
        // Splits the current text into number and domain, keeping the domain for the rebuilt
        // value.
        if (currentNumberWithDomainStr.contains("@")) {
            final String[] currentPieces = currentNumberWithDomainStr.split("@");
            currentNumberWithDomainStr = currentPieces[0];
            domainStr = currentPieces[1];
        }
        // A domain in the new number replaces the current one.
        if (newNumberWithDomainStr != null && newNumberWithDomainStr.contains("@")) {
            final String[] newExtentionPieces = newNumberWithDomainStr.split("@");
            if (newExtentionPieces.length > 1) {
                domainStr = newExtentionPieces[1];
            }
        }

        // For example, button "1001@alpha", old number "1001" and new "2002@beta" give
        // "2002@beta"; a null new number or one ending in '@' clears the button.
        if (currentNumberWithDomainStr.equals(Utils.getPartBeforeAtSign(oldNumberWithDomainStr))) {
            if (newNumberWithDomainStr != null && newNumberWithDomainStr.endsWith("@") == false) {
                mItem.getExtensionButton().setText(Utils.getPartBeforeAtSign(newNumberWithDomainStr) + "@" + domainStr);
            }
            else {
                mItem.getExtensionButton().setText("");
            }
        }
    }
    
    /**
     * Restores the values written by saveScreenState when they belong to the contact being shown.
     */
    private void loadSavedScreenState() {
        final ScreenStateStorage.ScreenState screenData = getMainActivity().getUIController().restoreScreenState(getScreenKey());
        Integer loadedContactId;
        if(screenData ==null){
        	loadedContactId = null;
        }else{
        	loadedContactId = (Integer) screenData
        			.getData("LoadedContactID");
        }
        // Restores when no id was stored, no contact is loaded, the stored id is below 1, or the
        // ids match; stored id 42 restores for contact 42 but is ignored for contact 7.
        if (screenData != null && (loadedContactId == null || mContact == null || 1 > loadedContactId.intValue()
        			        || mContact.getId() == ((Integer) screenData.getData("LoadedContactID")).intValue())) {
        	if(screenData.getData("mPhotoChanged")!=null){
        		mPhotoChanged = (Boolean) screenData.getData("mPhotoChanged");
        	}

            Boolean isPhoneTypeChooserShowed = (Boolean) screenData.getData("isPhoneTypeChooserShowed");
            Boolean isNewCustomLabelShowed = (Boolean) screenData.getData("isNewCustomLabelShowed");
            
            // Recreates the phone type dialog when needed, reopens it and reselects the row that
            // was being edited.
            if (isPhoneTypeChooserShowed != null && isPhoneTypeChooserShowed) {
                if (mAdapter.getPhoneTypeDialogChooser() == null) {
                    mAdapter.createPhoneTypeDialogChooser();
                }
                mAdapter.getPhoneTypeDialogChooser().showPhoneType();
                
                int spinnerWritePosition = (Integer) screenData.getData("phoneNumberPosition");
                mAdapter.setItemPosition(spinnerWritePosition);
                mAdapter.setPhoneNumber(spinnerWritePosition);
            }
           
            // Reopens the custom label dialog with the text the user had typed.
            if (isNewCustomLabelShowed != null && isNewCustomLabelShowed) {
                if (mAdapter.getPhoneTypeDialogChooser() == null) {
                    mAdapter.createPhoneTypeDialogChooser();
                }
                mAdapter.getPhoneTypeDialogChooser().showNewCustomLabel();
                
                String customLabel = (String) screenData.getData("editTextCustomLabel");
                int spinnerWritePosition = (Integer) screenData.getData("phoneNumberPosition");
                mAdapter.getPhoneTypeDialogChooser().getCustomLabelEditText().setText(customLabel);
                mAdapter.setPhoneNumber(spinnerWritePosition);
            }
            
            // A saved screen type replaces the one from onCreate before the adapter receives the
            // data.
            if (screenData.getData("mContactType") != null) {
                mContactType = (ContactEditScreenType) screenData.getData("mContactType");
            }
        }
    }
    
    /*
     * Back key saves the changes, or just leaves the screen when nothing was changed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        boolean result;
        // Back uses the same compare-then-save path as the save button, so invalid data shows an
        // error and keeps the screen open.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            ContactFullInfo contact = new ContactFullInfo();
            EValidationResult validation = collectScreenData(contact);
            if(equalContactInfo(contact, getContactUICtrl().getFullContactData(mContact.getId()))){
                cancelEdit();
            }else{
                saveContact(contact, validation);
            }
            result = true;
            
        }else{
            result =  super.onKeyDown(keyCode, event);
        }
        return result;
    }
    
    /**
     * Maps a validation result to its toast text.
     */
    private void showErrorMessage(EValidationResult result) {
        int resourseId = -1;
        switch (result) {
        case UnknownError:
            resourseId = R.string.tSaveContactFailed;
            break;
        case NoName:
            resourseId = R.string.tSaveContactFailedName;
            break;
        case NoPhoneNumber:
            resourseId = R.string.tSaveContactErrorNoPhoneNumber;
            break;
        case NoNickname:
            resourseId = R.string.tSaveContactErrorNoNickname;
            break;
        case NoExtension:
            resourseId = R.string.tSaveContactFailedExtension;
            break;
        }
        // OK and any value without a case keep -1, so no toast is shown.
        if (resourseId > 0) {
            CustomToast.makeCustText(getMainActivity(), resourseId, Toast.LENGTH_LONG).show();
        }
    }
}
