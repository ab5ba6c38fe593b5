/*
 * Keeps an in-memory, sorted copy of the device's contacts and answers name and phone-number
 * queries from two prefix-lookup tries that are built off the main thread. A contacts change or an
 * explicit update starts ContactAsyncTask, which queries the contacts provider, turns the rows
 * into a sorted ContactData list, and builds the display-name trie and the ID-to-contact map. When
 * it finishes, handleContactsUpdated runs on the main thread, notifies observers and starts
 * PhoneNumberAsyncTask, whose getPhoneNumbers builds the phone-number trie and the data-ID maps.
 * LoadTask, started by requestContactsUpdate, converts the stored cursor again, merges Facebook
 * friends and publishes the result into mContacts under lock. Contact photos go into a static
 * CachedMap fed by a worker thread whose queue of load and evict positions follows the list's
 * scroll position, while mUpdateComplete and mContactChanged fold changes that arrive during a
 * reload into one follow-up reload.
 */
package com.lanvino.common.controller.contact.local;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.nabsync.NabSyncAccountUtil;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.suainterface.TrieWrapperWrapper;
import com.lanvino.common.suainterface.jni.PhoneNumberData;
import com.lanvino.common.suainterface.jni.c_vector_char;
import com.lanvino.common.suainterface.jni.c_vector_int;
import com.lanvino.common.suainterface.jni.c_vector_long;
import com.lanvino.common.suainterface.jni.c_vector_pair_long_char;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.device.Device;
import com.lanvino.common.util.phone.PhoneNumberUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

/**
 * New contacts controller that uses prefix-lookup library to work with phone numbers.
 * The primary work on contacts is done asynchronously in the ContactAsyncTask and PhoneNumberAsyncTask.
 */

public class ContactsController_new extends RCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents>
implements ContactsObserver.ContactsChangeListener, IContactsCtrlEvents {

    private static final String TAG = "ContactsController_new";
    // number of contact photos kept in the cache
    private static final int PHOTOS_SIZE = 100;

    /**
     * Shared by all instances. It is loaded in the constructor only for tablet builds and read
     * only by fillCacheMapForFirstNContacts, which caches it for contacts that have no photo.
     */
    private static Bitmap						mDefaultAvatar;
    private Context 							mContext;
    private ISettingsCtrlActions				mSettingsCtrl;
    private IController							mController;
    /**
     * Provider cursor from the latest reload. Setting it to null is what makes
     * getCursorBriaContacts query again, and LoadTask converts whatever cursor is stored here when
     * it starts.
     */
    private Cursor							mContactsCursor;
    /**
     * Static so that getContactAccount works without an instance. It stays null unless
     * initContactAccount finds an account while the NAB sync feature setting is on.
     */
    private static NabSyncAccountUtil.ContactAccount mContactAccount = null;
    /**
     * The most recent filter text.
     */
    private String   							mFilterText;

    /**
     * Set to true on every exit of getCursorBriaContacts_new and by handleContactsUpdated, and
     * back to false by updateContactsInBackground. It is exposed through isCursorLoaded and
     * setCursorLoaded.
     */
    private boolean cursorLoaded = false;

    /**
     * Table that the first query of getCursorBriaContacts_new runs against; the constructor
     * chooses it once, by API level.
     */
    private Uri mUri;
    private ContactsObserver mObserver;
    /**
     * Staging list that LoadTask fills on its background thread. onPostExecute copies it into
     * mContacts and then clears it, so it is empty between loads.
     */
    private ArrayList<ContactData> mContactsClone;
    /**
     * The published contact list. getCursorBriaContacts replaces it on the ContactAsyncTask
     * thread, LoadTask.onPostExecute clears and refills the same object, and getContacts hands out
     * this object itself rather than a copy.
     */
    private ArrayList<ContactData> mContacts;
    /**
     * lock guards the pair of display-name trie and mContactIds, the publishing of mContacts, and
     * every cursor read in getSimpleContactDataFromBaseContactData. convertLock keeps
     * ContactAsyncTask and LoadTask from converting a cursor and rebuilding the trie at the same
     * time.
     */
    private Object lock,convertLock;
    /**
     * Only ever cleared or shrunk in this class: requestContactsUpdate sets it to null, and
     * deleteContactById removes a deleted contact from it.
     */
    private ArrayList<ContactData> mSearchContacts;
    /**
     * Friends keyed by "First Last". mergeWithFbFriends removes each entry it matches to a phone
     * contact, so after a merge only unmatched friends remain; requestContactsUpdate fetches a
     * fresh map before each LoadTask.
     */
    private Map<String, FacebookContactDataObject> mFbFriends;
    /**
     * The current LoadTask. requestContactsUpdate starts a new one only when this is null or has
     * finished.
     */
    private AsyncTask<Void, Void, List<ContactData>> mTask;
    /**
     * Last scroll position seen by loadPhotos. -2 means none yet, which loadPhotos treats as
     * scrolling down; -1 is reserved as the argument for the initial load.
     */
    private int mLastPos = -2;
    /**
     * One-shot flag set by loadPhotos(int, boolean). The next loadPhotos call rebuilds the cache
     * around the given position and then clears the flag.
     */
    private boolean mReloadPhotos = false;
    /**
     * Current photo worker. startThread replaces it once it has interrupted itself or died, and
     * each ContactAsyncTask stops and drops it at the start.
     */
    private LoadContactPhotoThread mLoadContactPhotoThread = null;
    /**
     * Cursor column that getSimpleContactDataFromBaseContactData reads as the display name. On the
     * sort-key path this is sort_key or sort_key_alt, so the shown name is that key's text.
     */
    private String mDisplayColumn = "display_name";
    /**
     * True from the start of ContactAsyncTask.doInBackground until its main-thread completion
     * runs; isUpdateInProgress reports it.
     */
    private boolean mUpdateInProgress = false;
    /**
     * Decided afresh at the start of each ContactAsyncTask. It switches getCursorBriaContacts_new
     * to structured-name rows, adds the phonetic columns, and makes convertCursorToList sort three
     * groups separately.
     */
    private boolean mUsePhoneticNames = false;
    /**
     * Static so that getCachedPhoto can serve photos without an instance. loadPhotos or
     * fillCacheMapForFirstNContacts creates it and replaces it on a reload, so it is null until
     * the first of those calls.
     */
    private static CachedMap<Integer, Bitmap> mCachedMapOfContactPhotos;
    /**
     * True when no ContactAsyncTask is pending. onContactsChange and updateContactsInBackground
     * start a reload only while it is true, and handleContactsUpdated sets it back.
     */
    private boolean mUpdateComplete = true;
    /**
     * Records a change that arrived while a reload was running. handleContactsUpdated then starts
     * one more reload instead of publishing the stale cursor.
     */
    private boolean mContactChanged = false;
    /**
     * Exists only so that getContacts logs the size when it differs from the previous call.
     */
    int mPrevContactSize = -1;

    /**
     * Prefix lookup structure over the tokens of the contacts' display names
     */
    private TrieWrapperWrapper mContactDisplayNames = null;

    /**
     * An array that maps the mContactDisplayNames indexes to the corresponding contact id
     */
    private int[] mContactIds = new int[]{};

    /**
     * A SparseArray for finding a contact by ContactDataBase ID ("_ID" column in Contacts table) quickly
     */
    private SparseArray<ContactData> mContactIdToContactData = new SparseArray<ContactData>();

    /**
     * Prefix lookup structure over the phone numbers (and their variants) keyed by data ID
     */
    private TrieWrapperWrapper mPhoneNumbers = null;

    /**
     * A LongSparseArray for finding the contact ID that a phone number data ID belongs to quickly
     */
    private LongSparseArray<Integer> mPhoneDataIDToContactID = new LongSparseArray<Integer>();
    /**
     * Reverse of mPhoneDataIDToContactID: for each contact, its data IDs in cursor order, with
     * softphone data IDs appended after the provider rows.
     */
    private SparseArray<ArrayList<Long>> mContactIDToPhoneDataID = new SparseArray<ArrayList<Long>>();
    /**
     * Phone type (data2) per data ID; readers default to 0 when an ID is missing.
     */
    private LongSparseArray<Integer> mPhoneDataIDToSubtype = new LongSparseArray<Integer>();
    /**
     * Custom label (data3) per data ID. It is stored only when non-empty, so a missing key means
     * the number has no label.
     */
    private LongSparseArray<String> mPhoneDataIDToLabel = new LongSparseArray<String>();

    /**
     * An instance for the 'matching' AsyncTask that does the phone number conversions
     */
    private AsyncTask<Void, Void, Void> mPhoneNumberAsyncTask;

    //Hiragana, Katakana, and halfwidth Katakana Japanese characters (Japanese alphabet)
    private final String mHiragana = "\u3040\u3041\u3042\u3043\u3044\u3045\u3046\u3047\u3048\u3049\u304a\u304b\u304c\u304d\u304e\u304f\u3050\u3051\u3052\u3053\u3054\u3055\u3056\u3057\u3058\u3059\u305a\u305b\u305c\u305d\u305e\u305f\u3060\u3061\u3062\u3063\u3064\u3065\u3066\u3067\u3068\u3069\u306a\u306b\u306c\u306d\u306e\u306f\u3070\u3071\u3072\u3073\u3074\u3075\u3076\u3077\u3078\u3079\u307a\u307b\u307c\u307d\u307e\u307f\u3080\u3081\u3082\u3083\u3084\u3085\u3086\u3087\u3088\u3089\u308a\u308b\u308c\u308d\u308e\u308f\u3090\u3091\u3092\u3093\u3094\u3095\u3096\u3097\u3098\u3099\u309a\u309b\u309c\u309d\u309e\u309f";
    private final String mKatakana = "\u30a0\u30a1\u30a2\u30a3\u30a4\u30a5\u30a6\u30a7\u30a8\u30a9\u30aa\u30ab\u30ac\u30ad\u30ae\u30af\u30b0\u30b1\u30b2\u30b3\u30b4\u30b5\u30b6\u30b7\u30b8\u30b9\u30ba\u30bb\u30bc\u30bd\u30be\u30bf\u30c0\u30c1\u30c2\u30c3\u30c4\u30c5\u30c6\u30c7\u30c8\u30c9\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d0\u30d1\u30d2\u30d3\u30d4\u30d5\u30d6\u30d7\u30d8\u30d9\u30da\u30db\u30dc\u30dd\u30de\u30df\u30e0\u30e1\u30e2\u30e3\u30e4\u30e5\u30e6\u30e7\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ee\u30ef\u30f0\u30f1\u30f2\u30f3\u30f4\u30f5\u30f6\u30f7\u30f8\u30f9\u30fa\u30fb\u30fc\u30fd\u30fe\u30ff";
    private final String mHankakuKana = "\uff61\uff62\uff63\uff64\uff65\uff66\uff67\uff68\uff69\uff6a\uff6b\uff6c\uff6d\uff6e\uff6f\uff70\uff71\uff72\uff73\uff74\uff75\uff76\uff77\uff78\uff79\uff7a\uff7b\uff7c\uff7d\uff7e\uff7f\uff80\uff81\uff82\uff83\uff84\uff85\uff86\uff87\uff88\uff89\uff8a\uff8b\uff8c\uff8d\uff8e\uff8f\uff90\uff91\uff92\uff93\uff94\uff95\uff96\uff97\uff98\uff99\uff9a\uff9b\uff9c\uff9d\uff9e\uff9f";

    /**
     * The constructor issues no contact query. mContacts and both tries stay null until a reload
     * is started through onContactsChange, updateContactsInBackground, resortList or
     * requestContactsUpdate.
     */
    @SuppressLint("NewApi")
    public ContactsController_new(IController controller) {
        mContext = controller.getContext();
        mSettingsCtrl = controller.getSettingsCtrl().getEvents();
        mController = controller;
        mContactsCursor = null;
        mFilterText = "";

        // Contactables exists only from API 18 (JELLY_BEAN_MR2); older devices run the same
        // selection against the generic Data table.
        if(!Utils.isCompatible(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            mUri = ContactsContract.Data.CONTENT_URI;
        }
        else {
            mUri = ContactsContract.CommonDataKinds.Contactables.CONTENT_URI;
        }

        // Phone builds leave the avatar null; fillCacheMapForFirstNContacts, the tablet path, is
        // the only reader.
        if(Utils.isTabletApp())
            mDefaultAvatar = Utils.getResourceBitmapDrawable("contact_default_picture").getBitmap();


        // Reads a setting, so it must come after mSettingsCtrl is assigned above.
        initContactAccount();
        mObserver = new ContactsObserver(mContext);
        // From here on, provider changes call onContactsChange, which starts ContactAsyncTask
        // reloads.
        mObserver.addContactsChangeListener(this);

        mContactsCursor = null;
        // lock and convertLock are created after the listener is registered, so no method that
        // synchronizes on them may run before the constructor returns.
        lock = new Object();
        convertLock = new Object();


    }

    /**
     * Processes a phone number, adding various formats (including international) that 
     * all map to the given data ID.
     * @param phoneNumber
     * @param dataId
     * @param dataIds vector to add the data ID to, one copy for each variant of the phone number
     * @param phoneNumbers vector to add the phone number to, either as-is or in a variant form
     * @param types vector to add the variant type flag to, once for each 
     * data ID in dataIds
     */
    private void addPhoneNumber(String phoneNumber, long dataId, c_vector_long dataIds, c_vector_char phoneNumbers, c_vector_int types) {
        // Empty or null input adds nothing. Every variant below adds exactly one entry to each of
        // the three vectors, which keeps them the same length, entry for entry.
        if(!TextUtils.isEmpty(phoneNumber)) {
            // Flag 1 marks the number exactly as stored; getPhoneNumberFromDataId reads it back
            // with key 1.
            dataIds.add(dataId);
            phoneNumbers.add(phoneNumber, phoneNumber.length());
            types.add(1);
            // The phone controller parses the text. A country code above -1 means it was
            // recognised, and only then are the formatted, lookup, country, national and
            // subscriber variants built.
            PhoneNumberData phoneNumberData = mController.getPhoneCtrl().getEvents().getPhoneNumber(phoneNumber);
            if(phoneNumberData != null && phoneNumberData.getCountryCode() > -1) {
                // The extension is appended as "X" plus its digits to the country, national and
                // subscriber variants. For example, national number 6045551234 with extension 22
                // gives the national variant "6045551234X22".
                String extension = "";
                if(!TextUtils.isEmpty(phoneNumberData.getExtension()))
                    extension = "X" + phoneNumberData.getExtension();
                // Flag 2 holds the display form, which getFormattedPhoneNumberForDataId and
                // createContactDataPhoneNumberPair read with key 2.
                String formattedNumber = PhoneNumberUtils.getFormattedNumber(phoneNumberData);
                dataIds.add(dataId);
                phoneNumbers.add(formattedNumber, formattedNumber.length());
                types.add(2);
                // Flag 4 holds the lookup form. getContactID, getListOfIdsByPhoneNumber and
                // matchNameAndNumber search and compare against it after turning the query into
                // the same form.
                String lookupNumber = phoneNumberData.getLookupNumber();
                dataIds.add(dataId);
                phoneNumbers.add(lookupNumber, lookupNumber.length());
                types.add(4);
                String country = phoneNumberData.getCountryCode() + phoneNumberData.getNationalSignificantNumber() + extension;
                dataIds.add(dataId);
                phoneNumbers.add(country, country.length());
                types.add(8);
                String national = phoneNumberData.getNationalSignificantNumber() + extension;
                dataIds.add(dataId);
                phoneNumbers.add(national, national.length());
                types.add(16);
                String subscriber = phoneNumberData.getSubscriberNumber() + extension;
                dataIds.add(dataId);
                phoneNumbers.add(subscriber, subscriber.length());
                types.add(32);
                // Flag 64 stores the bare extension, so a search for the extension digits alone
                // reaches the same data ID.
                if(!TextUtils.isEmpty(phoneNumberData.getExtension())){
                    String ext = phoneNumberData.getExtension();
                    dataIds.add(dataId);
                    phoneNumbers.add(ext, ext.length());
                    types.add(64);
                }
            }
            else{
                // Numbers the controller cannot parse are stripped of "+", spaces, dashes and
                // parentheses and stored under both the lookup (4) and display (2) keys, so
                // lookups and formatted reads still find them. For example, "(604) 555-1234" is
                // stored as "6045551234".
                String fixedNumber = sanitizeNumber(phoneNumber);
                dataIds.add(dataId);
                phoneNumbers.add(fixedNumber, fixedNumber.length());
                types.add(4);
                dataIds.add(dataId);
                phoneNumbers.add(fixedNumber, fixedNumber.length());
                types.add(2);
            }
        }
    }
    /**
     * Compares exact strings against the contact's SIP address and softphones only, not its
     * ordinary phone numbers. getContactById runs several provider queries per call, and an
     * unknown ID gives false.
     */
    private boolean contactHasNumber(int contactID, String number) {
        ContactData contact = getContactById(contactID);
        if (contact == null)
            return false;
        ContactFullInfo fullInfo = new ContactFullInfo(contact);
        if (number.equals(fullInfo.getSipAddress()))
            return true;
        for (PhoneNumber phone : fullInfo.getSoftphones()) {
            if (number.equals(phone.getNumber()))
                return true;
        }
        return false;
    }

    /**
     * Always reloads the thumbnail, dropping any cached copy first; negative IDs are ignored.
     * Requires mCachedMapOfContactPhotos to exist.
     */
    private void cachePhotoForScroll(int contactID) {
        if (contactID >= 0) {
            Bitmap b = getCachedPhoto(contactID);
            if (b!=null)
                removePhotoFromCache(contactID);

            b = loadSmallPictureForContactId(contactID);
            // The value from loadSmallPictureForContactId is stored as it is, including null when
            // the contact has no photo.
            mCachedMapOfContactPhotos.put(contactID, b);
        }
    }

    /**
     * Converts a contacts Cursor to a sorted List
     * @param cursor to convert
     * @return List of ContactData objects
     */
    private ArrayList<ContactData> convertCursorToList(Cursor cursor) {
        Log.d(TAG, "convertCursorToList start");
        ArrayList<ContactData> list = new ArrayList<ContactData>();
        ContactData contact;
        // Used only with phonetic sorting: lPhonetic takes phonetic keys that start with kana,
        // lAlphaPhonetic other phonetic keys, and lNoPhonetic contacts without a phonetic name.
        // Each group is sorted on its own and appended to list in that order.
        ArrayList<ContactData> lPhonetic = new ArrayList<ContactData>();
        ArrayList<ContactData> lAlphaPhonetic = new ArrayList<ContactData>();
        ArrayList<ContactData> lNoPhonetic = new ArrayList<ContactData>();


        // A null or empty cursor skips straight to the softphone and SIP additions, so the result
        // can still be non-empty.
        if ( cursor != null && cursor.moveToFirst() ) {

            // moveToFirst has already positioned the cursor, so the first row is read here and the
            // loop below continues with moveToNext.
            contact = getSimpleContactDataFromBaseContactData(cursor, null);
            if(mUsePhoneticNames){
                if(contact.getHasPhoneticName()){
                    // Only the first character of the sort key decides the group. A character in
                    // the Hiragana, Katakana or halfwidth Katakana sets sends the contact to
                    // lPhonetic; one such as the "T" of "Tanaka" sends it to lAlphaPhonetic.
                    if(!mHiragana.contains(contact.getSortKeyPrimary().substring(0, 1)) &&
                            !mKatakana.contains(contact.getSortKeyPrimary().substring(0, 1)) &&
                            !mHankakuKana.contains(contact.getSortKeyPrimary().substring(0, 1))){
                        lAlphaPhonetic.add(contact);
                    }
                    else{
                        lPhonetic.add(contact);
                    }
                }
                else{
                    lNoPhonetic.add(contact);
                }
            }
            else{
                list.add(contact);
            }
            // Same grouping as the first row, applied to each remaining row.
            while (cursor.moveToNext()) {
                contact = getSimpleContactDataFromBaseContactData(cursor, null);
                if(mUsePhoneticNames){
                    if(contact.getHasPhoneticName()){
                        if(!mHiragana.contains(contact.getSortKeyPrimary().substring(0, 1)) &&
                                !mKatakana.contains(contact.getSortKeyPrimary().substring(0, 1)) &&
                                !mHankakuKana.contains(contact.getSortKeyPrimary().substring(0, 1))){
                            lAlphaPhonetic.add(contact);
                        }
                        else{
                            lPhonetic.add(contact);
                        }
                    }
                    else{
                        lNoPhonetic.add(contact);
                    }
                }
                else{
                    list.add(contact);
                }

            }
        }

        // From API 18 the list also receives contacts that have softphones in the local extension
        // database or SIP address rows, skipping any contact already present in one of the lists.
        if(Utils.isCompatible(Build.VERSION_CODES.JELLY_BEAN_MR2)){
            int softphoneIds[] = loadSoftPhoneNumbers();
            if( softphoneIds != null ) {
                ContactsDB db = new ContactsDB(mContext);
                for(int i=0; i<softphoneIds.length; i++) {
                    // getContactById builds a new object from provider queries, so contains()
                    // depends on ContactData.equals; the loops below also compare IDs directly.
                    contact = getContactById(softphoneIds[i]);
                    if(contact != null && !list.contains(contact) && !lPhonetic.contains(contact)
                            && !lAlphaPhonetic.contains(contact) && !lNoPhonetic.contains(contact)) {
                        // Any list that already holds a contact with the same ID sets this to
                        // false, so a contact is added at most once.
                        boolean canAdd = true;
                        for(ContactData listContact : list){
                            if(listContact.getId() == contact.getId())
                                canAdd = false;
                        }
                        for(ContactData listContact : lPhonetic){
                            if(listContact.getId() == contact.getId())
                                canAdd = false;
                        }
                        for(ContactData listContact : lAlphaPhonetic){
                            if(listContact.getId() == contact.getId())
                                canAdd = false;
                        }
                        for(ContactData listContact : lNoPhonetic){
                            if(listContact.getId() == contact.getId())
                                canAdd = false;
                        }
                        if(canAdd) {
                            //Sanitize values for sorting and such.
                            contact.setSortKeyPrimary(contact.getDisplayName());
                            if(contact.getLastName() != null && !contact.getLastName().isEmpty())
                                contact.setSortKeyAlternative(contact.getLastName() + ", " + contact.getFirstName());
                            else
                                contact.setSortKeyAlternative(contact.getDisplayName());
                            if(mUsePhoneticNames){
                                if(contact.getHasPhoneticName()){
                                    if(!mHiragana.contains(contact.getSortKeyPrimary().substring(0, 1)) &&
                                            !mKatakana.contains(contact.getSortKeyPrimary().substring(0, 1)) &&
                                            !mHankakuKana.contains(contact.getSortKeyPrimary().substring(0, 1))){
                                        lAlphaPhonetic.add(contact);
                                    }
                                    else{
                                        lPhonetic.add(contact);
                                    }
                                }
                                else{
                                    lNoPhonetic.add(contact);
                                }
                            }
                            else{
                                list.add(contact);
                            }
                        }
                    }
                }
                Log.d(TAG, "convertCursorToList() - close database");
                db.close();
            }

            // Same merge for contacts with SIP address rows. The list is never null on this API
            // level, because getSipAddressCursor returns null only below Gingerbread.
            ArrayList<Integer> sipAddresses = getSipAddressCursor();
            if(sipAddresses != null){
                ContactsDB db = new ContactsDB(mContext);
                for(int i=0; i<sipAddresses.size(); i++){
                    contact = getContactById(sipAddresses.get(i));
                    if(contact != null && !list.contains(contact) && !lPhonetic.contains(contact)
                            && !lAlphaPhonetic.contains(contact) && !lNoPhonetic.contains(contact)) {
                        boolean canAdd = true;
                        for(ContactData listContact : list){
                            if(listContact.getId() == contact.getId())
                                canAdd = false;
                        }
                        for(ContactData listContact : lPhonetic){
                            if(listContact.getId() == contact.getId())
                                canAdd = false;
                        }
                        for(ContactData listContact : lAlphaPhonetic){
                            if(listContact.getId() == contact.getId())
                                canAdd = false;
                        }
                        for(ContactData listContact : lNoPhonetic){
                            if(listContact.getId() == contact.getId())
                                canAdd = false;
                        }
                        if(canAdd) {
                            //Sanitize values for sorting and such.
                            contact.setSortKeyPrimary(contact.getDisplayName());
                            if(contact.getLastName() != null && !contact.getLastName().isEmpty())
                                contact.setSortKeyAlternative(contact.getLastName() + ", " + contact.getFirstName());
                            else
                                contact.setSortKeyAlternative(contact.getDisplayName());
                            if(mUsePhoneticNames){
                                if(contact.getHasPhoneticName()){
                                    if(!mHiragana.contains(contact.getSortKeyPrimary().substring(0, 1)) &&
                                            !mKatakana.contains(contact.getSortKeyPrimary().substring(0, 1)) &&
                                            !mHankakuKana.contains(contact.getSortKeyPrimary().substring(0, 1))){
                                        lAlphaPhonetic.add(contact);
                                    }
                                    else{
                                        lPhonetic.add(contact);
                                    }
                                }
                                else{
                                    lNoPhonetic.add(contact);
                                }
                            }
                            else{
                                list.add(contact);
                            }
                        }
                    }
                }
                Log.d(TAG,"convertCursorToList() - close database 2");
                db.close();
            }
        }
        Log.d(TAG, "convertCursorToList list created");
        // A ContactSortOrder of 1 sorts on the primary key; any other value sorts on the
        // alternative key (see sort).
        if(mUsePhoneticNames){
            Log.d(TAG, "convertCursorToList lPhonetic.size(): " + lPhonetic.size());
            Log.d(TAG, "convertCursorToList lAlphaPhonetic.size(): " + lAlphaPhonetic.size());
            Log.d(TAG, "convertCursorToList lNoPhonetic.size(): " + lNoPhonetic.size());
            // Lists of zero or one element are already in order, so sortContactsList is skipped
            // for them.
            if(lPhonetic.size() > 1)
                sortContactsList(lPhonetic, 0, lPhonetic.size()-1, mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1);
            if(lAlphaPhonetic.size() > 1)
                sortContactsList(lAlphaPhonetic, 0, lAlphaPhonetic.size()-1, mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1);
            if(lNoPhonetic.size() > 1)
                sortContactsList(lNoPhonetic, 0, lNoPhonetic.size()-1, mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1);

            // The concatenation order fixes the final layout: kana-led phonetic names, then other
            // phonetic names, then contacts without one.
            list.addAll(lPhonetic);
            list.addAll(lAlphaPhonetic);
            list.addAll(lNoPhonetic);
            Log.d(TAG, "convertCursorToList lList.size(): " + list.size());
        }
        else{
            Log.d(TAG, "convertCursorToList lList.size(): " + list.size());
            // Without phonetic sorting, the single list is sorted as a whole.
            if(list.size() > 1)
                sortContactsList(list, 0, list.size()-1, mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1);

        }

        return list;
    }

    /**
     * Returns null for a null data ID. The number is the first display-form (key 2) variant, or
     * null if there is none. The contact comes from the cache map with a provider query as
     * fallback, and is null when the data ID maps to no contact, because getContactById(-1) yields
     * null.
     */
    private ContactDataPhoneNumberPair createContactDataPhoneNumberPair(Long dataID, PhoneNumber.EPhoneNumberType numberType) {
        ContactDataPhoneNumberPair list = null;
        if (dataID!=null) {

            int subtype = mPhoneDataIDToSubtype.get(dataID, 0);
            c_vector_char phoneNumberCVector = mPhoneNumbers.get(dataID, 2);
            String number = null;
            if(phoneNumberCVector != null){
                if(phoneNumberCVector.size() > 0)
                    number = phoneNumberCVector.get(0);
            }
            String subTypeLabel = mPhoneDataIDToLabel.get(dataID);
            PhoneNumber temp = new PhoneNumber(numberType, subtype, number, false, subTypeLabel, dataID);
            // -1 is the default for a data ID that is absent from the map.
            int contactID = mPhoneDataIDToContactID.get(dataID, -1);
            ContactData contactData = mContactIdToContactData.get(contactID, null);
            if(contactData == null)
                contactData = getContactById(contactID);
            list = new ContactDataPhoneNumberPair(contactData, temp);

        }
        return list;
    }

    /**
     * Indexes every space-separated token of each display name, lowercased with the default
     * locale, under the contact's position in the list rather than its ID; mContactIds maps a
     * position back to the ID. For example, "Mary Ann Smith" at position 5 is stored as "mary",
     * "ann" and "smith", each with data ID 5.
     */
    private void createDisplayNameTrie(List<ContactData> contacts) {
        long time = new Date().getTime();
        c_vector_long dataIDs = new c_vector_long();
        c_vector_char displayNames = new c_vector_char();
        c_vector_int rowOffsets = new c_vector_int();

        int count = contacts.size();
        int[] contactIds = new int[count];

        for(int i=0; i<count; i++) {
            ContactData contact = contacts.get(i);
            contactIds[i] = contact.getId();
            String displayName = contact.getDisplayName();

            if (displayName!=null && !TextUtils.isEmpty(displayName))
            {
                displayName = displayName.toLowerCase(Locale.getDefault());

                // Only spaces separate tokens. A leading space produces an empty first token,
                // which the check below drops.
                String tokens[] = displayName.split("[ ]+");
                for(int j=0; j<tokens.length; j++) {
                    if(!TextUtils.isEmpty(tokens[j])) {
                        // The data ID is the list index i, so searchContacts can use it directly
                        // as an array index.
                        dataIDs.add(i);

                        displayNames.add(tokens[j], tokens[j].length());
                        // Every token gets flag 2, the same key that searchContacts passes to
                        // prefix.
                        rowOffsets.add(2);

                    }
                }
            }

        }

        TrieWrapperWrapper displayNamesJNI = new TrieWrapperWrapper();
        displayNamesJNI.set(dataIDs, displayNames, displayNames, rowOffsets);

        // Both fields are swapped together under lock, so searchContacts never pairs a new trie
        // with old IDs.
        synchronized (lock) {
            mContactDisplayNames = displayNamesJNI;
            mContactIds = contactIds;
        }

        Log.v(TAG, "Finished loading display names (" + displayNames.size() + "). Took " + (new Date().getTime() - time));
    }

    /**
     * Observers are told through the base class's notifyObserver. deleteContactById fires this
     * before it schedules a reload.
     */
    private void fireOnContactDeleted() {
        notifyObserver( new INotificationAction<IContactsCtrlObserver>() {
            @Override
            public void execute( IContactsCtrlObserver obs )
            {
                obs.onContactDeleted();
            }
        } );
    }

    /**
     * Sent by notifyOnContactsChange from handleContactsUpdated once a new cursor is published.
     */
    private void fireOnContactListChanged() {
        notifyObserver( new INotificationAction<IContactsCtrlObserver>() {
            @Override
            public void execute( IContactsCtrlObserver obs )
            {
                obs.onContactListChanged();
            }
        } );
    }

    /**
     * Called through the main thread from LoadTask.onPostExecute, after mContacts has been
     * refilled.
     */
    private void fireOnContactsLoaded() {
        notifyObserver( new INotificationAction<IContactsCtrlObserver>() {
            @Override
            public void execute( IContactsCtrlObserver obs )
            {
                obs.onContactsLoaded();
            }
        } );
    }

    /**
     * Sent when PhoneNumberAsyncTask has swapped in the new phone-number trie and maps.
     */
    private void fireOnPhoneNumberListUpdated() {
        notifyObserver( new INotificationAction<IContactsCtrlObserver>() {
            @Override
            public void execute( IContactsCtrlObserver obs )
            {
                obs.onPhoneNumberListUpdated();
            }
        } );

    }

    /**
     * Only IDs above zero are looked up. Before any cache exists, or for an uncached ID, the
     * result is null.
     */
    public static Bitmap getCachedPhoto(int id){
        if(id > 0 && mCachedMapOfContactPhotos != null)
            return mCachedMapOfContactPhotos.get(id);
        else
            return null;
    }

    /**
     * Make new copy of existing array list
     * @param input original content
     * @return a new list with same content as original
     */
    private ArrayList<ContactData> getClonedContacts(ArrayList<ContactData> input) {

        // ArrayList.clone is shallow: the copy is a separate list but holds the same ContactData
        // objects, so a change to a contact shows in both.
        return (ArrayList<ContactData>)input.clone();
    }

    /**
     * Null until initContactAccount finds an account.
     */
    public static NabSyncAccountUtil.ContactAccount getContactAccount() {
        return mContactAccount;
    }

    /**
     * Get contact cursor by contact id
     * @param id of contact
     * @return cursor with contact id, raw contact id, data id, display name and photo id,
     * or null if the id is negative
     */
    private synchronized Cursor getContactCursorByID(long id) {

        // Negative IDs end here with null, including the -1 that getContactID returns for no
        // match.
        if(id < 0)
            return null;

        Cursor cursor = null;
        //Columns, which we will get within cursor
        String[] projection = new String[] {
                "contact_id",
                "raw_contact_id",
                "_id",
                "display_name",
                "photo_id",
        };

        //Condition to get our specific contact
        String selection = String.format("%s = ?", "contact_id");
        String[] selectionArgs = { String.valueOf(id) };
        // A query that throws is retried once below with a null projection, which asks for every
        // column. The method synchronizes on the controller, the same monitor that guards the
        // photo queue and getContactID.
        try{
            cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
        }
        catch(Exception ex){
            cursor = null;
        }

        if(cursor == null)
            cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, selection, selectionArgs, null);


        return cursor;
    }

    /**
     * Expands a base record into a full ContactData with five more provider queries: phone
     * numbers, SIP address, structured name, organization and email. Returns null for null input,
     * which is how getContactById reports an unknown ID.
     */
    private ContactData getContactDataFromBaseContactData(ContactDataBase _baseData) {
        if(_baseData == null)
            return null;

        int id = _baseData.getId();

        ContactData contact = new ContactData(_baseData);


        // The contact's own phone list is passed in, so it is cleared and refilled in place. The
        // returned list is only checked for null, which means the phone query failed.
        List<PhoneNumber> numbers = getPhoneNumbersForContactID(id, contact.getPhones());
        if ( numbers == null )
            Log.w(TAG, "No phones found for contact ID " + id);

        Cursor cursor = null;
        try{

            //  Get sip address
            cursor = getSipAddressCursorByContactID(id);
            if( cursor != null ) {
                int sipAddressIndex = cursor.getColumnIndex("data1");
                if( cursor.moveToFirst() ) {
                    String sipAddress = cursor.getString(sipAddressIndex);
                    if ( !TextUtils.isEmpty(sipAddress) ) {
                        contact.setSipAddress(sipAddress);
                    }
                }
            }
            // The SIP cursor is closed before the variable is reused, because the finally block
            // closes only the cursor the variable holds last.
            if ( cursor != null )
            {
                cursor.close();
                cursor = null;
            }

            cursor = getStNameCursorByContactID(id);
            // Without a structured-name row, the names keep whatever ContactData(_baseData) set; a
            // null or empty column becomes "".
            if( cursor != null && cursor.moveToFirst() ) {
                String fName = cursor.getString(cursor.getColumnIndex("data2"));
                if( fName != null && !fName.isEmpty() )
                    contact.setFirstName(fName);
                else
                    contact.setFirstName("");

                String lName = cursor.getString(cursor.getColumnIndex("data3"));
                if( lName != null && !lName.isEmpty() )
                    contact.setLastName(lName);
                else
                    contact.setLastName("");
            }

            // Company and email are "" when the contact has none or the query fails.
            contact.setCompany(getOrganizationForContactId(id));

            contact.setEmail(getEmailForContactId(id));

        }
        finally
        {
            if ( cursor != null )
                cursor.close();

        }
        return contact;
    }

    /**
     * Returns the contact_id of the first row that the given URI yields, or -1 when there is none.
     * It uses the application context, so it works without an instance.
     */
    public static int getContactIdFromRawContactId(Uri uri){
        int id = -1;
        Cursor cursor = null;
        try {
            cursor = Utils.getContext().getContentResolver().query(uri,
                    new String[] {"contact_id"}, null, null, null);
            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex("contact_id"));            
            }       
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return id;
    }

    /**
     * Loads in two steps. The first query collects the distinct contact IDs of the rows in mUri
     * that match the selection, and the second fetches names and sort keys for just those
     * contacts. It also picks mDisplayColumn for the path taken, and returns null with
     * cursorLoaded set when nothing matches.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Cursor getCursorBriaContacts_new() {
        Log.d(TAG,"start");
        Cursor cursor = null;
        //Condition to get contacts, which correspond to our request
        String selection = PhoneNumber.get_WHERE_WITH_NO_FILTER();
        //Columns, which we will get within cursor
        String[] dataProjection = new String[] {
                "_id",
                "contact_id" //ContactDataBase's ID, which is the same for all contact's information: phone numbers and email addresses
        };

        // get list of Raw Contacts with the "_id" field that match criteria
        Cursor dataCursor = mContext.getContentResolver().query(mUri, dataProjection, selection, null, "_id");
        // A null cursor from the provider counts as loaded, with no contacts.
        if(dataCursor == null){
            cursorLoaded = true;
            return null;
        }
        // No matching rows means a null cursor; convertCursorToList then builds the list only from
        // softphone and SIP contacts.
        if ( !dataCursor.moveToFirst()) {
            Log.w(TAG, "No any raw contact found that matches the criterion.");
            if(dataCursor != null)
                dataCursor.close();
            cursorLoaded = true;
            return null;	// couldn't find any contacts containing the filtered string, so display no contacts
        }

        // now query Contacts
        StringBuilder rawContactIDsForQuery = new StringBuilder();
        try {
            long id;
            int columnIndex = dataCursor.getColumnIndex("contact_id");
            // The map serves as a set, so each contact ID is appended once, in first-seen order.
            // For example, rows with contact IDs 12, 15, 12, 40 give "12,15,40,".
            HashMap<Long, Integer> map = new HashMap<Long, Integer>();
            do {
                id = dataCursor.getLong(columnIndex);
                if(!map.containsKey(id)){
                    map.put(id, 0);
                    rawContactIDsForQuery.append(id).append(",");
                }
            } 
            while (dataCursor.moveToNext());
        }
        finally {
            if(dataCursor != null) {
                dataCursor.close();
                dataCursor = null;
            }       
        }

        String whereContacts = "";
        // The trailing comma is cut off; the length check keeps substring from going below zero.
        if (rawContactIDsForQuery.length() > 0)
            whereContacts = rawContactIDsForQuery.substring(0, rawContactIDsForQuery.length() - 1);
        // In the Contacts table, _id is the contact ID, so this condition selects exactly the
        // collected contacts.
        StringBuilder phoneWHERE = new StringBuilder("_id in (" + whereContacts + ")");

        Log.d(TAG,"mSettingsCtrl.getInt(ESetting.ContactSortOrder): " + mSettingsCtrl.getInt(ESetting.ContactSortOrder));

        // The sort_key columns exist only from Honeycomb, so older devices read structured-name
        // rows and show display_name.
        if(!Utils.isCompatible(Build.VERSION_CODES.HONEYCOMB)){

            mDisplayColumn = "display_name";
            cursor = getCursorWithFirstName("contact_id in (" + whereContacts + ")");
            cursorLoaded = true;
        }
        else{

            // Phonetic sorting also needs structured-name rows, because the phonetic given and
            // family names (data7 and data9) live there.
            if(mUsePhoneticNames){
                mDisplayColumn = "display_name";

                cursor = getCursorWithFirstName("contact_id in (" + whereContacts + ")");

            }
            else{

                // A ContactDisplayOrder of 1 shows the primary sort key, and any other value the
                // alternative one; the chosen column becomes each contact's display name.
                if(mSettingsCtrl.getInt(ESetting.ContactDisplayOrder) == 1)
                    mDisplayColumn = "sort_key";
                else
                    mDisplayColumn = "sort_key_alt";

                // Up to three queries follow, each with fewer columns: first with contact_id and
                // raw_contact_id, then without contact_id, then only Contacts-table columns. A
                // query that throws leaves cursor null, and the next one is tried.
                if ( cursor == null )
                {
                    String[] projection = new String[] {
                            "contact_id", //ContactDataBase's ID, which is the same for all contact's information: phone numbers and email addresses
                            "raw_contact_id", //raw contact id, for some contacts (accounts) we need to use this for editing contact information
                            "_id",           //Contacts ID
                            "display_name",
                            "photo_id",
                            "sort_key",
                            "sort_key_alt",
                            "lookup",
                    };

                    try {
                        cursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, phoneWHERE.toString(), null, null);
                    } catch( Exception ex )
                    {
                        Log.w(TAG, "Query failed1 - " + ex);
                        cursor = null;
                    }
                }

                if ( cursor == null )
                {

                    String[] projection = new String[] {

                            "raw_contact_id", //raw contact id, for some contacts (accounts) we need to use this for editing contact information
                            "_id",           //Contacts ID
                            "display_name",
                            "photo_id",
                            "sort_key",
                            "sort_key_alt",
                            "lookup",
                    };
                    try {
                        cursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, phoneWHERE.toString(), null, null);
                    } catch( Exception ex )
                    {
                        Log.w(TAG, "Query failed2 - " + ex);
                        cursor = null;
                    }
                }

                if ( cursor == null )
                {
                    String[] projection = new String[] {
                            "_id",           //Contacts ID
                            "display_name",
                            "photo_id",
                            "sort_key",
                            "sort_key_alt",
                            "lookup",
                    };
                    try {
                        cursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, phoneWHERE.toString(), null, null);
                    } catch( Exception ex )
                    {
                        Log.w(TAG, "Query failed3 - " + ex);
                    }
                }
                // Set even if every attempt failed and cursor is null.
                cursorLoaded = true;
                Log.d(TAG,"finish");
            }


        }

        return cursor;
    }

    /**
     * Returns contact cursor for given number.
     * Will return contact which has at least one phone record in database
     * with the given number
     * @param number
     * @return cursor with contact information, if exists, otherwise - null
     */
    private Cursor getCursorByNumber(String number) {
        // Unless ShowUriDomain is on, a SIP-style "1001@host" is searched as "1001"; an "@" at
        // position 0 is left in place.
        if(!mSettingsCtrl.getBool(ESetting.ShowUriDomain)){
            int sipDomIdx = number.indexOf("@");              
            if(sipDomIdx > 0)
                number = (String) number.subSequence(0, sipDomIdx);
        }

        Cursor cursor = null;
        Log.d(TAG, "getCursorByNumber " + number);

        // All-space input ends with a null cursor and no query.
        number = number == null ? "" : number;
        number = number.trim();			//We must trim initial and final spaces, because they will as none, and search will return nothing

        // PhoneLookup matches by the provider's own number normalisation and returns the contact
        // ID as _id. If that query throws, a Data-table search through get_FIND_BY_PHONE is tried
        // instead.
        if(!TextUtils.isEmpty(number)) {
            // The number is encoded and appended to the phone lookup filter URI.
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            String[] mProjection =
                    {
                            "_id",
                            "display_name"

                    };

            ContentResolver cr = mContext.getContentResolver();

            try {
                cursor = cr.query(lookupUri, mProjection, null, null, null);
            } catch (Exception e) {
            }

            if(cursor == null){
                cursor = getDataCursorByPhoneNumber(mContext, number);
            }

        }
        return cursor;
    }

    /**
     * Returns a cursor over the structured name rows (one per contact) of the contacts
     * matching the given condition
     * @param lastNameWHere condition on the contact id
     * @return cursor with name information, or null if nothing matches
     */
    private Cursor getCursorWithFirstName(String lastNameWHere){

        // First query: structured-name rows of the selected contacts, ordered by contact_id so
        // that each contact's rows are adjacent. Only the first row per contact is kept, giving
        // one name row per contact in the result.
        Cursor cursorFirstName = mContext.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, new String[] {"contact_id", "_id"},
                lastNameWHere + " AND mimetype='vnd.android.cursor.item/name'", null, "contact_id COLLATE LOCALIZED ASC");

        if ( !cursorFirstName.moveToFirst()) {
            Log.w(TAG, "No any raw contact found that matches the criterion.");
            if(cursorFirstName != null)
                cursorFirstName.close();
            return null;
        }

        // now query Contacts
        StringBuilder phoneWHERE = new StringBuilder();
        try {
            long id, lastContactID;
            int cIdIndex = cursorFirstName.getColumnIndex("contact_id"), idIndex = cursorFirstName.getColumnIndex("_id");
            lastContactID = -1;
            do {
                id = cursorFirstName.getLong(cIdIndex);
                // Comparing with the previous contact ID works because the rows are ordered. For
                // example, rows (contact 7, _id 30), (7, 31), (9, 40) give "30,40,".
                if(id != lastContactID){
                    phoneWHERE.append(cursorFirstName.getLong(idIndex)).append(",");
                    lastContactID = id;
                }
            }
            while (cursorFirstName.moveToNext());
        }
        finally {
            if(cursorFirstName != null)
                cursorFirstName.close();        
        }

        // The trailing comma is cut off, as in getCursorBriaContacts_new.
        String ids = "";
        if (phoneWHERE.length() > 0)
            ids = phoneWHERE.substring(0, phoneWHERE.length() - 1);
        phoneWHERE = new StringBuilder("_id in (" + ids + ")");
        Cursor queryCursor = null;
        try{
            String[] projection = null;
            // Phonetic sorting adds data7 and data9, the phonetic given and family names that
            // getSimpleContactDataFromBaseContactData reads.
            if(mUsePhoneticNames){
                projection = new String[] {
                        "_id",
                        "contact_id",
                        "raw_contact_id",
                        "display_name",        
                        "photo_id",
                        "data2",
                        "data3",
                        "data7",
                        "data9",
                        "lookup",
                };
            }
            else{
                projection = new String[] {
                        "_id",
                        "contact_id",
                        "raw_contact_id",
                        "display_name",        
                        "photo_id",
                        "data2",
                        "data3",
                        "lookup",
                };
            }
            // The original contact condition is kept beside the row-ID list, so the result is
            // limited to the chosen name rows. The projection includes contact_id, which routes
            // getSimpleContactDataFromBaseContactData to the branch that also reads
            // raw_contact_id. A failing query returns null.
            queryCursor = mContext.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI, 
                    projection,
                    lastNameWHere + " AND " + phoneWHERE + " AND mimetype='vnd.android.cursor.item/name'",
                    null, 
                    null);
        }
        catch(Exception ex){
            Log.w(TAG, "Query failed - " + ex);
        }

        return queryCursor;
    }

    /**
     * Looks up Data rows by number through PhoneNumber.get_FIND_BY_PHONE, with the number as the
     * only argument. Returns null without querying when Validator rejects the number, and null
     * when the query throws.
     */
    private Cursor getDataCursorByPhoneNumber(Context context, String number) {
        String selection;
        selection = PhoneNumber.get_FIND_BY_PHONE(number);
        Uri contentUri = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "");
        String[] projection = null;

        projection = new String[] {
                "contact_id", //ContactDataBase's ID, which is the same for all contact's information: phone numbers and email addresses
        };


        Cursor pNumCursor = null;
        if(!Validator.isValidPhoneNumber(number))
            return pNumCursor;

        try {
            pNumCursor = context.getContentResolver().query(contentUri, projection, selection,
                    new String[] { number }, null);
        } catch( Exception ex ) {
        }

        if(pNumCursor == null)
            Log.d(TAG, "getDataCursorByPhoneNumber, Cursor is null");

        return pNumCursor;
    }

    /**
     * Returns data1 of the first email row, with rows ordered by data2 (the email type), or ""
     * when there is none or the query fails.
     */
    private String getEmailForContactId(long id){
        String email = "";

        String selection = String.format("(%s = ?) and (%s = ?)", 
                "contact_id",
                "mimetype");
        String[] selectionArgs = { String.valueOf(id), "vnd.android.cursor.item/email_v2"};
        String[] prjection = new String[] { "data1" };

        Cursor emailsCursor = null;
        try{
            emailsCursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, prjection, selection, selectionArgs, "data2");

            if(emailsCursor != null && emailsCursor.moveToFirst()){
                email = emailsCursor.getString(emailsCursor.getColumnIndex("data1"));
            }
        }
        catch( Exception ex )
        {
            email = "";
        }
        finally {
            if (emailsCursor != null)
            {
                emailsCursor.close();
                emailsCursor = null;
            }
        }

        return email;     

    }

    /**
     * Returns data1 of the first organization row, which is the company name. The rows are
     * unordered, so with several organizations the provider's order decides; "" when there is none
     * or the query fails.
     */
    private String getOrganizationForContactId(long id){
        String org = "";

        String selection = String.format("(%s = ?) and (%s = ?)", 
                "contact_id",
                "mimetype");
        String[] selectionArgs = { String.valueOf(id), "vnd.android.cursor.item/organization"};
        String[] prjection = new String[] { "data1" };

        Cursor orgsCursor = null;
        try{
            orgsCursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, prjection, selection, selectionArgs, null);

            if(orgsCursor != null && orgsCursor.moveToFirst()){
                org = orgsCursor.getString(orgsCursor.getColumnIndex("data1"));
            }
        }
        catch( Exception ex )
        {
            org = "";
        }
        finally {
            if (orgsCursor != null)
            {
                orgsCursor.close();
                orgsCursor = null;
            }
        }

        return org;
    }

    /**
     * Phone rows of one contact ordered by _id, or null for a negative ID or a failed query.
     */
    private Cursor getPhoneCursorByContactID(long id) {
        String ID_WHERE;
        String[] projection;
        Cursor cursor = null;

        if(id < 0) 
            return null;

        ID_WHERE = "contact_id="+id;

        projection = new String[] {
                "_id",          //db id
                "data2",        //phone number type (office, home, etc...)
                "data1",        //phone number
                "data3"         //type as string, if type is custom
        };

        try {
            cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ID_WHERE, null, "_id");
        } catch( Exception ex ) {
        }		

        return cursor;
    }

    /**
     * Reads the number as stored (key 1), with the cached subtype and label. Returns null when the
     * data ID has no entry in the trie; requires mPhoneNumbers to be set.
     */
    private PhoneNumber getPhoneNumberFromDataId(long dataID) {
        int subtype = mPhoneDataIDToSubtype.get(dataID, 0);
        c_vector_char phoneNumberCVector = mPhoneNumbers.get(dataID, 1);
        String number = null;
        if(phoneNumberCVector != null){
            if(phoneNumberCVector.size() > 0)
                number = phoneNumberCVector.get(0);
        }
        if(number != null)
            return new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, subtype, number, false, mPhoneDataIDToLabel.get(dataID), dataID);
        else
            return null;
    }

    /**
     * Runs on PhoneNumberAsyncTask's thread. Builds a new phone-number trie and four maps from
     * every phone and SIP data row plus the softphones in ContactsDB, filling local copies and
     * assigning the fields only after all are built. A null cursor leaves every field as it was.
     */
    private void getPhoneNumbers() {

        Cursor cursor = loadPhoneNumbers();

        c_vector_long dataIDs = new c_vector_long();
        c_vector_char phoneNumbers = new c_vector_char();
        c_vector_int rowoffsets = new c_vector_int();

        if(cursor == null) {
            Log.d(TAG, "sortPhoneNumbers, Cursor is null");
        }
        else {
            int mDataIndex = cursor.getColumnIndex("_id");
            int mContactIDIndex = cursor.getColumnIndex("contact_id");
            int mPhoneNumberIndex = cursor.getColumnIndex("data1");
            int mPhoneNumberTypeIndex = cursor.getColumnIndex("data2");
            int mPhoneNumberLabelIndex = cursor.getColumnIndex("data3");
            int mSipAddressIndex = cursor.getColumnIndex("data4");
            int mMimeTypeIndex = cursor.getColumnIndex("mimetype");

            // Built on the side, so readers keep using the previous maps during the rebuild.
            LongSparseArray<Integer> phoneDataIDToContactIDTemp = new LongSparseArray<Integer>();
            SparseArray<ArrayList<Long>> contactIDToPhoneDataIDTemp = new SparseArray<ArrayList<Long>>();
            LongSparseArray<Integer> phoneDataIDToSubtypeTemp = new LongSparseArray<Integer>();
            LongSparseArray<String> phoneDataIDToLabelTemp = new LongSparseArray<String>();

            // The cursor starts before the first row, so moveToNext visits every row.
            while ( cursor.moveToNext() ) {
                long dataId = cursor.getLong(mDataIndex);
                int contactId = cursor.getInt(mContactIDIndex);
                String phoneNumber = cursor.getString(mPhoneNumberIndex);
                int phoneNumberType = cursor.getInt(mPhoneNumberTypeIndex);
                String typeLabel = cursor.getString(mPhoneNumberLabelIndex);
                String sipAddress = cursor.getString(mSipAddressIndex);
                String mimeType = cursor.getString(mMimeTypeIndex);
                // A row enters the maps when it has a data1 value or, for a row that is not a
                // phone row, a data4 value. Every row is still offered to addPhoneNumber, which
                // ignores empty text.
                if(!TextUtils.isEmpty(phoneNumber) || (!TextUtils.isEmpty(sipAddress) && !mimeType.equals("vnd.android.cursor.item/phone_v2"))){
                    //map phoneNumber data ID to contact ID
                    phoneDataIDToContactIDTemp.put(dataId, contactId);

                    //map contact ID to phone number data ID (contact ID field maps to "_id" field in Contacts table, not "contact_id" in phone table)
                    ArrayList<Long> list = contactIDToPhoneDataIDTemp.get(contactId);
                    if (list == null) {
                        list = new ArrayList<Long>(1);
                        contactIDToPhoneDataIDTemp.put(contactId, list);
                    }
                    list.add(dataId);

                    //map phone number subtype to the phone number data ID
                    phoneDataIDToSubtypeTemp.put(dataId, phoneNumberType);
                    if(!TextUtils.isEmpty(typeLabel))
                        phoneDataIDToLabelTemp.put(dataId, typeLabel);

                }
                //map phone numbers to phone number data ID
                addPhoneNumber(phoneNumber, dataId, dataIDs, phoneNumbers, rowoffsets);
                // For rows that are not phone rows, data4 is indexed too, under the same data ID
                // as data1.
                if(!mimeType.equals("vnd.android.cursor.item/phone_v2"))
                    addPhoneNumber(sipAddress, dataId, dataIDs, phoneNumbers, rowoffsets);

            }

            //load softphones
            ContactsDB db = new ContactsDB(mContext);
            // Softphones whose contact no longer exists in the provider are deleted together with
            // the contact's extension and skipped. The rest join the same maps and trie under
            // their own data IDs.
            try {
                ArrayList<ContactDataPhoneNumberPair> list = db.getAllSoftphones();
                for(int i=0; i<list.size(); i++){
                    ContactDataPhoneNumberPair softPhone = list.get(i);
                    String phoneNumber = softPhone.phoneNumber.getNumber();
                    long dataId = softPhone.phoneNumber.getDataId();
                    int contactID = softPhone.contactData.getId();
                    // One provider lookup per softphone.
                    if(getContactById(contactID) == null){
                        db.deleteAllSoftphonesForUser(contactID);
                        db.deleteExtension(contactID);
                        continue;
                    }

                    if(!TextUtils.isEmpty(phoneNumber)){
                        //map phoneNumber data ID to contact ID
                        phoneDataIDToContactIDTemp.put(dataId, contactID);

                        //map contact ID to phone number data ID (contact ID field maps to "_id" field in Contacts table, not "contact_id" in phone table)
                        ArrayList<Long> phoneDataList = contactIDToPhoneDataIDTemp.get(contactID);
                        if (phoneDataList == null) {
                            phoneDataList = new ArrayList<Long>(1);
                            contactIDToPhoneDataIDTemp.put(contactID, phoneDataList);
                        }
                        phoneDataList.add(dataId);

                        //map phone number subtype to the phone number data ID
                        phoneDataIDToSubtypeTemp.put(dataId, softPhone.phoneNumber.getSubType());
                        if (!TextUtils.isEmpty(softPhone.phoneNumber.getSubtypeLabel()))
                            phoneDataIDToLabelTemp.put(dataId, softPhone.phoneNumber.getSubtypeLabel());
                        //map phone numbers to phone number data ID
                        addPhoneNumber(phoneNumber, dataId, dataIDs, phoneNumbers, rowoffsets);
                    }
                }
            } finally {
                Log.d(TAG, "getPhoneNumbers() - close database - " + phoneNumbers.size());
                db.close();
            }

            TrieWrapperWrapper phoneNumbersJNI = new TrieWrapperWrapper();
            phoneNumbersJNI.set(dataIDs, phoneNumbers, phoneNumbers, rowoffsets);

            // The five fields are assigned one after another, without a lock.
            mPhoneNumbers = phoneNumbersJNI;
            mPhoneDataIDToContactID = phoneDataIDToContactIDTemp;
            mContactIDToPhoneDataID = contactIDToPhoneDataIDTemp;
            mPhoneDataIDToSubtype = phoneDataIDToSubtypeTemp;
            mPhoneDataIDToLabel = phoneDataIDToLabelTemp;

            // Only a non-null cursor reaches this point; it is closed after the trie has been
            // built from it.
            cursor.close();

        }
    }

    /**
     * Returns one pair per variant string stored under key, for each of the contact's data IDs, so
     * key 4 gives every lookup form and key 2 every display form. The list is empty when the trie
     * is not built yet or the contact has no numbers; the contact comes from the cache, with a
     * provider query as fallback.
     */
    private ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int contactID, int key) {
        ArrayList<ContactDataPhoneNumberPair> phoneNumbersList = new ArrayList<ContactDataPhoneNumberPair>();
        ContactData contactData = mContactIdToContactData.get(contactID, null);
        if(contactData == null)
            contactData = getContactById(contactID);

        if (mPhoneNumbers!=null) {
            ArrayList<Long> phoneIDs = mContactIDToPhoneDataID.get(contactID);

            if(phoneIDs != null){
                int size = phoneIDs.size();
                for (int i=0; i<size; ++i) {
                    Long phoneID = phoneIDs.get(i);

                    c_vector_char phoneNumbers = mPhoneNumbers.get(phoneID, key);
                    if(phoneNumbers != null){

                        int numPhoneNumbers = (int) phoneNumbers.size();
                        for (int k=0; k<numPhoneNumbers; ++k) {
                            // Subtype and label are stored per data ID, so every variant of a
                            // number shares them.
                            int subtype = mPhoneDataIDToSubtype.get(phoneID, 0);
                            PhoneNumber temp = new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, subtype, phoneNumbers.get(k), false, mPhoneDataIDToLabel.get(phoneID), phoneID);
                            phoneNumbersList.add(new ContactDataPhoneNumberPair(contactData, temp));
                        }
                    }
                }
            }
        }

        return phoneNumbersList;
    }

    /**
     * Fills _contactPhones in place when given, clearing it first, or a new list otherwise,
     * skipping empty numbers. Returns null and leaves _contactPhones untouched when the phone
     * query fails.
     */
    private List<PhoneNumber> getPhoneNumbersForContactID(long id, List<PhoneNumber> _contactPhones) {

        Cursor phoneCursor = getPhoneCursorByContactID(id);

        if(phoneCursor == null){
            Log.e(TAG, " Cursor null!");
            return null;
        }

        List<PhoneNumber> contactPhones = _contactPhones;
        if(contactPhones == null){
            contactPhones = new ArrayList<PhoneNumber>();        
        }
        else
            contactPhones.clear();

        try {

            int phoneIDIndex = phoneCursor.getColumnIndex("_id");
            int phoneTypeIndex = phoneCursor.getColumnIndex("data2");
            int phoneIndex = phoneCursor.getColumnIndex("data1");
            int phoneTypeLabelIndex = phoneCursor.getColumnIndex("data3");

            while ( phoneCursor.moveToNext() ) {

                String phoneNumber = phoneCursor.getString(phoneIndex);
                // null or empty entries are excluded
                if ( !TextUtils.isEmpty(phoneNumber) ) {

                    int type = phoneCursor.getInt(phoneTypeIndex);
                    // the label is only used for custom types
                    String typeString = null;
                    if (type == 0)
                        typeString = phoneCursor.getString(phoneTypeLabelIndex);	

                    // The data row's _id is kept on each PhoneNumber as its data ID.
                    contactPhones.add(new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, type, phoneNumber, false, typeString, Long.valueOf(phoneCursor.getLong(phoneIDIndex))));

                }
            }
        }
        finally {
            if(phoneCursor != null)
                phoneCursor.close();
        }

        return contactPhones;
    }

    /**
     * Returns the _id of the first raw contact of the aggregate contact, or -1 when there is none.
     * For a contact merged from several raw contacts, only one of them is returned.
     */
    public static int getRawContactIdFromContactId(int id){
        int raw_id = -1;
        Cursor cursor = null;
        try {
            cursor = Utils.getContext().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[] {"_id"}, "contact_id = ? ",
                    new String[] {String.valueOf(id)}, null);
            if (cursor.moveToFirst()) {
                raw_id = cursor.getInt(cursor.getColumnIndex("_id"));            
            }       
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return raw_id;

    }

    /**
     * Fills a contact with the basic data of the current cursor row
     * @param cursor positioned on the contact row
     * @param bContact contact to fill, or null to create a new one
     * @return the filled contact
     */
    private ContactData getSimpleContactDataFromBaseContactData(Cursor cursor, ContactData bContact) {

        ContactData contact = bContact;
        if(contact == null)
            contact = new ContactData();

        // Holding lock keeps this cursor read from running alongside the trie swap and the
        // publishing of mContacts. A closed cursor leaves the contact untouched.
        synchronized (lock) {
            if (!cursor.isClosed()) {
                if(cursor != null && cursor.getCount() != 0) {

                    // A cursor that has not been moved yet (position -1) is first placed on row 0;
                    // otherwise the current row is read.
                    if ( cursor.getPosition() == -1 )
                        cursor.moveToFirst();

                    int contactIdIndex = cursor.getColumnIndex("contact_id");

                    int id = -1, raw_contact_id = -1;

                    // Cursors that have a contact_id column also supply raw_contact_id. Without
                    // that column, _id is read as the contact ID and raw_contact_id stays -1.
                    if(contactIdIndex >= 0){
                        id = cursor.getInt(contactIdIndex);
                        try{
                            raw_contact_id = cursor.getInt(cursor.getColumnIndex("raw_contact_id"));
                        }
                        catch(Exception e){ Log.d(TAG, e.toString()); }
                    }
                    else{
                        id = cursor.getInt(cursor.getColumnIndex("_id"));
                    }

                    contact.setId(id);
                    contact.setRawContactId(raw_contact_id);
                    // The display name comes from mDisplayColumn, so on the sort-key path it is
                    // the sort key's text.
                    contact.setDisplayName(cursor.getString(cursor.getColumnIndex(mDisplayColumn)));

                    // Without a photo_id column the contact is assumed to have a photo, so the
                    // photo loader still tries it.
                    if(cursor.getColumnIndex("photo_id") >= 0) {
                        contact.setHasPhoto(cursor.getString(cursor.getColumnIndex("photo_id")) != null);
                    } else
                        contact.setHasPhoto(true);
                }
                else
                    Log.d(TAG, "Sent cursor is NULL or Empty");

                // Sort keys come from the phonetic names when either is present, otherwise from
                // the given and family names. For example, phonetic given "Hanako" and family
                // "Yamada" give "Hanako Yamada" and "Yamada, Hanako" and set the phonetic flag,
                // which convertCursorToList uses for grouping. A missing column is caught and
                // logged.
                if(mUsePhoneticNames){
                    if(contact != null){
                        contact.setFirstName("");
                        contact.setLastName("");
                        try{
                            if(cursor != null && cursor.getCount() != 0) {
                                if ( cursor.getPosition() == -1 )
                                    cursor.moveToFirst();

                                String fName = cursor.getString(cursor.getColumnIndex("data2"));
                                contact.setFirstName(fName);

                                String lName = cursor.getString(cursor.getColumnIndex("data3"));
                                contact.setLastName(lName);

                                String fPQName = cursor.getString(cursor.getColumnIndex("data7"));
                                String lPQName = cursor.getString(cursor.getColumnIndex("data9"));

                                if(lPQName != null && !lPQName.isEmpty()
                                        && fPQName != null && !fPQName.isEmpty()){
                                    contact.setSortKeyPrimary(fPQName + " " + lPQName);
                                    contact.setSortKeyAlternative(lPQName + ", " + fPQName);
                                    contact.setHasPhoneticName(true);
                                }
                                else if(fPQName != null && !fPQName.isEmpty()){
                                    contact.setSortKeyPrimary(fPQName);
                                    contact.setSortKeyAlternative(fPQName);
                                    contact.setHasPhoneticName(true);
                                }
                                else if(lPQName != null && !lPQName.isEmpty()){
                                    contact.setSortKeyPrimary(lPQName);
                                    contact.setSortKeyAlternative(lPQName);
                                    contact.setHasPhoneticName(true);
                                }
                                else{
                                    // With no phonetic name, the plain names are used in the same
                                    // pattern; with no given name, the family name alone (possibly
                                    // null) becomes both keys.
                                    if(lName != null && !lName.isEmpty() && fName != null && !fName.isEmpty()){
                                        contact.setSortKeyPrimary(fName + " " + lName);
                                        contact.setSortKeyAlternative(lName + ", " + fName);
                                    }
                                    else if(fName != null && !fName.isEmpty()){
                                        contact.setSortKeyPrimary(fName);
                                        contact.setSortKeyAlternative(fName);
                                    }
                                    else{
                                        contact.setSortKeyPrimary(lName);
                                        contact.setSortKeyAlternative(lName);
                                    }
                                }

                            }

                        }
                        catch(Exception e){
                            Log.d(TAG, "exception: " + e.toString());
                        }		
                    }

                }
                else if(!Utils.isCompatible(Build.VERSION_CODES.HONEYCOMB)){
                    if(contact != null){
                        contact.setFirstName("");
                        contact.setLastName("");
                        try{
                            if(cursor != null && cursor.getCount() != 0) {
                                if ( cursor.getPosition() == -1 )
                                    cursor.moveToFirst();

                                String fName = cursor.getString(cursor.getColumnIndex("data2"));
                                contact.setFirstName(fName);

                                String lName = cursor.getString(cursor.getColumnIndex("data3"));
                                contact.setLastName(lName);

                                if(lName != null && !lName.isEmpty() && fName != null && !fName.isEmpty()){
                                    contact.setSortKeyPrimary(fName + " " + lName);
                                    contact.setSortKeyAlternative(lName + ", " + fName);
                                }
                                else if(fName != null && !fName.isEmpty()){
                                    contact.setSortKeyPrimary(fName);
                                    contact.setSortKeyAlternative(fName);
                                }
                                else{
                                    contact.setSortKeyPrimary(lName);
                                    contact.setSortKeyAlternative(lName);
                                }

                            }

                        }
                        catch(Exception e){
                            Log.d(TAG, "exception: " + e.toString());
                        }		
                    }

                }
                else{
                    contact.setFirstName("");
                    contact.setLastName("");
                    if(cursor.getColumnIndex("sort_key") >= 0) {
                        String sortKeyPrimary = cursor.getString(cursor.getColumnIndex("sort_key"));
                        contact.setSortKeyPrimary(sortKeyPrimary);
                    }
                    if(cursor.getColumnIndex("sort_key_alt") >= 0) {
                        String sortKeyAlternative = cursor.getString(cursor.getColumnIndex("sort_key_alt"));
                        if(sortKeyAlternative == null)
                            sortKeyAlternative = "";
                        contact.setSortKeyAlternative(sortKeyAlternative);
                        String[] keyH = sortKeyAlternative.split(",");
                        if(keyH.length == 0){
                            contact.setFirstName("");
                            contact.setLastName("");
                        }
                        else if(keyH.length == 1){
                            contact.setFirstName(keyH[0].trim());
                        }
                        else{
                            contact.setLastName(keyH[0].trim());//if there is one string before "," it will be last name
                            // rest of the string will be first name
                            String fName = "";
                            // Parts after the first are trimmed and joined with single spaces, so
                            // "Lee, Ann, Jr" gives the first name "Ann Jr".
                            for(int i=1; i<keyH.length; i++){

                                if(i > 1)
                                    fName = fName.concat(" ");

                                fName = fName.concat(keyH[i].trim());

                            }

                            contact.setFirstName(fName);
                        }
                    }

                }

                // The lookup URI pairs the contact ID with the provider's lookup key from the
                // "lookup" column.
                contact.setLookupUri(ContactsContract.Contacts.getLookupUri(contact.getId(), cursor.getString(cursor.getColumnIndex("lookup"))));
            }
        }

        return contact;
    }

    /**
     * Returns the contact IDs of all SIP address rows with a non-empty display name, one entry per
     * row, so a contact with two addresses appears twice. The list is empty when the query fails
     * and null below Gingerbread.
     */
    private ArrayList<Integer> getSipAddressCursor(){

        String ID_WHERE;
        String[] projection;
        Cursor cursor = null;
        ArrayList<Integer> contactID = new ArrayList<Integer>();
        if( Utils.isCompatible( Build.VERSION_CODES.GINGERBREAD ) )
        {
            //Where we will filter our request
            ID_WHERE = "mimetype = " + PhoneNumber.EPhoneNumberType.eSipAddress.getPhoneNumberType() + " AND " +
                    "(display_name IS NOT NULL)" + " AND " +
                    "(display_name<> '')";
            //Columns, which we will get within cursor
            projection = new String[] {
                    "data1",         //sip address
                    "contact_id"
            };

            try{
                cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, ID_WHERE, null, "contact_id");
            }
            catch( Exception ex ) {
            }

            if(cursor != null){
                if(cursor.moveToFirst()){
                    contactID.add(cursor.getInt(cursor.getColumnIndex("contact_id")));

                    while ( cursor.moveToNext() ) {

                        contactID.add(cursor.getInt(cursor.getColumnIndex("contact_id")));
                    }
                }
                cursor.close();
            }
            return contactID;
        }
        else{
            return null;
        }
    }

    /**
     * SIP address rows of one contact ordered by _id; null for a negative ID, below Gingerbread,
     * or on a failed query.
     */
    private Cursor getSipAddressCursorByContactID(long id){

        String ID_WHERE;
        String[] projection;
        Cursor cursor = null;
        if(id >= 0 && Utils.isCompatible( Build.VERSION_CODES.GINGERBREAD ) )
        {
            //Where we will filter our request
            ID_WHERE = "contact_id=" + id + " AND " +
                    "mimetype = " + PhoneNumber.EPhoneNumberType.eSipAddress.getPhoneNumberType();

            //Columns, which we will get within cursor
            projection = new String[] {
                    "data1",      //sip address
                    "data2",      //sip address type
                    "data3"       //sip address label
            };

            try{
                cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, ID_WHERE, null, "_id");
            }
            catch( Exception ex ) {
            }

        }

        return cursor;
    }

    /**
     * Given-name (data2) and family-name (data3) rows of one contact ordered by _id; null for a
     * negative ID or a failed query.
     */
    private Cursor getStNameCursorByContactID(long id){

        String ID_WHERE;
        String[] projection;
        Cursor cursor = null;

        if(id >= 0)
        {
            //Where we will filter our request
            ID_WHERE = "contact_id=" + id + " AND mimetype='vnd.android.cursor.item/name'";

            //Columns, which we will get within cursor
            projection = new String[] {
                    "data2", //first name
                    "data3", //last name
            };

            try{

                cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, ID_WHERE, null, "_id");

            }
            catch( Exception ex ) {
            }
        }

        return cursor;
    }

    /**
     * Runs on the main thread after ContactAsyncTask. If a change arrived meanwhile, the new
     * cursor is not kept: another reload starts and mUpdateComplete stays false. Otherwise the
     * cursor is published, observers are told, and PhoneNumberAsyncTask starts.
     */
    private void handleContactsUpdated(Cursor cursor) {

        if(mContactChanged) {
            Log.d(TAG, "handleContactsUpdated::Contacts changed during AsyncTask, update cursor again");
            mContactsCursor = null;
            new ContactAsyncTask().execute("");
            mUpdateComplete = false;
            mContactChanged = false;
        } else {
            Log.d(TAG, "handleContactsUpdated, notify contacts change");
            mContactsCursor = cursor;

            notifyOnContactsChange();

            mUpdateComplete = true;
            cursorLoaded = true;

            // Only one PhoneNumberAsyncTask runs at a time; its onPostExecute resets
            // mPhoneNumberAsyncTask to null when it finishes.
            if (mPhoneNumberAsyncTask == null) {
                mPhoneNumberAsyncTask = new PhoneNumberAsyncTask().execute();
            }
        }

    }

    /**
     * Acts only when the NAB sync feature setting is on. It takes the device-specific account from
     * NabSyncAccountUtil, otherwise the first account of type com.google, and otherwise leaves
     * mContactAccount null.
     */
    private void initContactAccount() {

        if(mSettingsCtrl.getBool(ESetting.FeatureRogersNabSync)) {
            mContactAccount = NabSyncAccountUtil.getContactAccountForDevice(mContext);

            if(mContactAccount == null) {
                Log.e(TAG, "Could not find a device specific contact account.");

                AccountManager am = AccountManager.get(mContext);
                if(am != null) {
                    //search account by google account type
                    Account[] accounts = am.getAccountsByType("com.google");
                    if(accounts.length == 0) {
                        Log.w(TAG, "No Google accounts exist!");
                    }
                    else {
                        mContactAccount = new NabSyncAccountUtil.ContactAccount();
                        mContactAccount.name = accounts[0].name;
                        mContactAccount.type = "com.google";
                    }
                }
            }

            if(mContactAccount != null) {
                Log.i(TAG, "Found contact account: name: " + mContactAccount.name + ", type: " + mContactAccount.type);
            }
        }
    }

    /**
     * Returns the full-size photo, falling back to the thumbnail on any failure, including a null
     * file descriptor; the result is null when the contact has neither.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static Bitmap loadLargePictureForContactId(int id){

        // Below Ice Cream Sandwich contacts have no display_photo, so the thumbnail is returned.
        if ( Utils.getApiLevel() < Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
            return loadSmallPictureForContactId(id);
        }
        else{
            Bitmap bitmap = null;
            InputStream photoStream = null;
            Uri contacturi = ContentUris.withAppendedId( ContactsContract.Contacts.CONTENT_URI, id );
            // The display_photo path under a contact URI gives the full-size photo as a file.
            Uri photoUri = Uri.withAppendedPath( contacturi, "display_photo" );
            try
            {
                photoStream = Utils.getContext().getContentResolver().openAssetFileDescriptor( photoUri, "r" ).createInputStream();
                bitmap = BitmapFactory.decodeStream(photoStream);

            } catch ( IOException e )
            {
                Log.w(TAG, "#1 trying to recover from next exception (photoUri=" + photoUri + "): " + e.getLocalizedMessage());
                bitmap = loadSmallPictureForContactId(id);
            } catch ( Throwable t ) { // to handle java.lang.OutOfMemoryError
                Log.w(TAG, "#2 trying to recover from next exception (photoUri=" + photoUri + "): " + t.getLocalizedMessage());
                bitmap = loadSmallPictureForContactId(id);
            } finally
            {
                if (photoStream != null) {
                    try { // close the stream no matter what
                        photoStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "#3 exception during closing InputStream", e);
                    }
                }
            }
            return bitmap;
        }
    }

    /**
     * Selects every phone and SIP address row, with the columns that getPhoneNumbers reads; null
     * when the query throws.
     */
    private Cursor loadPhoneNumbers() {

        String selection = "(mimetype = " + PhoneNumber.EPhoneNumberType.ePhoneNumber.getPhoneNumberType() + 
                ") OR (mimetype = " + PhoneNumber.EPhoneNumberType.eSipAddress.getPhoneNumberType() + ")";

        Uri contentUri = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "");
        String[] projection = new String[] {
                "_id",
                "contact_id",
                "data1",
                "data2",
                "data3",
                "data4",
                "mimetype" };

        Cursor pNumCursor = null;
        try {
            pNumCursor = mContext.getContentResolver().query(contentUri, projection, selection, null, null);
        } catch( Exception ex ) {
        }

        if(pNumCursor == null)
            Log.d(TAG, "loadPhoneNumbers, Cursor is null");

        return pNumCursor;
    }

    /**
     * Returns the contact's thumbnail decoded from the photo row's data15 blob, or null when there
     * is none. It is static, so it uses the application context.
     */
    public static Bitmap loadSmallPictureForContactId(int id) {
        Bitmap bitmap = null;

        //Retrieve photo data
        Uri contacturi = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id  );
        Uri photoUri = Uri.withAppendedPath( contacturi, "photo" );
        byte[] bytes = null;
        Cursor contacts = Utils.getContext().getContentResolver().query(photoUri, new String[] {
                "data15"
        }, null, null, null);
        if (contacts != null) {
            try {

                if (contacts.moveToFirst()) {
                    bytes = contacts.getBlob(contacts.getColumnIndex("data15"));

                    if (bytes != null) {
                        bitmap = BitmapFactory.decodeByteArray( bytes, 0, bytes.length );
                    }
                }
            } finally
            {
                contacts.close();
                contacts = null;
            }
        }

        return bitmap;
    }

    /**
     * Load the ids of the users that have soft-phones from extension DB
     * @return array of user ids, or null if there are none
     */
    private int[] loadSoftPhoneNumbers() {
        ContactsDB db = new ContactsDB(mContext);
        int[] userIds = null;
        // The database returns the IDs as one comma-separated string, so "3,17,42" becomes {3, 17,
        // 42}; an empty string gives null.
        String commaSeperatedUserIds = db.getUserIdsWithSoftphones();
        if(!commaSeperatedUserIds.isEmpty()) {
            String tokens[] = commaSeperatedUserIds.split(",");
            userIds = new int[tokens.length];
            for(int i=0; i<tokens.length; i++) {
                userIds[i] = Integer.parseInt(tokens[i]);
            }
        }
        Log.d(TAG, "loadSoftPhoneNumbers() - close database");
        db.close();
        return userIds;
    }

    /**
     * Performs an exact search of the String number in the contact at mContacts.get(index) 
     * (as opposed to a search that uses text relevance)
     * @param number = searched number
     * @param index = where in the ArrayList to find the contact
     * @return true if, and only if, the number was found in mContacts.get(index)
     */
    private boolean matchNameAndNumber(String number, int index) {

        // The contact is reloaded from the provider by the ID found at that position.
        ContactData currentContact = getContactById(mContacts.get(index).getId());

        if(currentContact != null){
            if(mPhoneNumbers == null){//phone lookup data isn't loaded, compare the contact's numbers directly
                // Without the trie, phone numbers and softphones are compared as exact strings.
                ContactFullInfo fullInfo = new ContactFullInfo(currentContact);
                for(PhoneNumber phone : currentContact.getPhones()) {
                    String phoneNumber = phone.getNumber(); 
                    if(phoneNumber.equals(number))
                        return true;			//Contacts matches, return true
                }
                for(PhoneNumber phone : fullInfo.getSoftphones()){
                    String sPhoneNumber = phone.getNumber(); 
                    if(sPhoneNumber.equals(number))
                        return true;			//Contacts matches, return true        	
                }
            }
            else{
                // With the trie, the searched number is turned into its lookup form when the
                // controller can parse it. It is then compared with every lookup variant (key 4)
                // of each of the contact's data IDs.
                ArrayList<Long> list = mContactIDToPhoneDataID.get(currentContact.getId());
                if(list != null){
                    for(int i=0; i<list.size(); i++){
                        c_vector_char phoneNumbers = mPhoneNumbers.get(list.get(i), 4);
                        if(phoneNumbers != null) {
                            // The parse is repeated for each data ID, and number, once replaced,
                            // stays in lookup form for the remaining ones.
                            PhoneNumberData phoneNumberData = mController.getPhoneCtrl().getEvents().getPhoneNumber(number);
                            if(phoneNumberData != null && phoneNumberData.getCountryCode() > -1)
                                number = phoneNumberData.getLookupNumber();

                            for(int j=0; j<(int)phoneNumbers.size(); j++){
                                if(number.equals(phoneNumbers.get(j)))
                                    return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * This method merges subarrays of FacebookContactDataObjects
     * Recursion needed to call the helper function on the low and high halves
     * of the subarray to be sorted before merging the sorted halves
     * @param first = lower/starting index of sub array
     * @param middle = index between lower and higher half of sub array
     * @param last = higher/ending index of subarray
     * @param contactArray = array of FacebookContactDataObjects
     * @param firstSort = sort configuration
     */
    private void mergeFB( int first, int middle, int last, List<ContactData> contactArray, boolean firstSort) {
        // On a tie in the first compared name the other name decides, and full ties take the left
        // element first, so equal entries keep their order.
        ArrayList<ContactData> tmpArray = new ArrayList<ContactData>();
        int i = first;
        int j = middle + 1;
        while (i <= middle && j <= last) {
            // firstSort compares first names before last names; otherwise last names come first.
            if(firstSort){
                if(contactArray.get(i).getFirstName().compareToIgnoreCase(contactArray.get(j).getFirstName()) < 0){
                    tmpArray.add(contactArray.get(i));
                    i++;
                }
                else if(contactArray.get(i).getFirstName().compareToIgnoreCase(contactArray.get(j).getFirstName()) > 0){
                    tmpArray.add(contactArray.get(j));
                    j++;            	
                }
                else{
                    if(contactArray.get(i).getLastName().compareToIgnoreCase(contactArray.get(j).getLastName()) <= 0){
                        tmpArray.add(contactArray.get(i));
                        i++;
                    }
                    else{
                        tmpArray.add(contactArray.get(j));
                        j++;
                    }

                }
            }
            else{
                if(contactArray.get(i).getLastName().compareToIgnoreCase(contactArray.get(j).getLastName()) < 0){
                    tmpArray.add(contactArray.get(i));
                    i++;
                }
                else if(contactArray.get(i).getLastName().compareToIgnoreCase(contactArray.get(j).getLastName()) > 0){
                    tmpArray.add(contactArray.get(j));
                    j++;            	
                }
                else{
                    if(contactArray.get(i).getFirstName().compareToIgnoreCase(contactArray.get(j).getFirstName()) <= 0){
                        tmpArray.add(contactArray.get(i));
                        i++;
                    }
                    else{
                        tmpArray.add(contactArray.get(j));
                        j++;
                    }

                }
            }

        }

        // Leftover right-half elements are already in their final positions, so only the rest of
        // the left half is copied.
        while(i <= middle) {
            tmpArray.add(contactArray.get(i));
            i++;
        }


        // Writes the merged run back, starting at index first.
        for(int k=0; k < tmpArray.size(); k++) {
            contactArray.set(k + first, tmpArray.get(k));
        } 

    }

    /**
     * Merges Facebook friends' list and user's phone contacts sorted by their display name
     * @param contacts phone contacts
     * @return merged Facebook and contacts sorted by display name
     */
    private List<ContactData> mergeWithFbFriends(List<ContactData> contacts) {
        // Returns the input list unchanged when there are no friends or the user is not logged in
        // to Facebook.
        if (mFbFriends == null || mFbFriends.isEmpty() || !mController.getFacebookCtrl().getEvents().isLoggedIn())
            return contacts;
        else {

            ListIterator<ContactData> itr = contacts.listIterator();
            List<ContactData> mergedArray = new ArrayList<ContactData>();

            // Mark the contacts that are also in fb list
            while (itr.hasNext()) {

                ContactData current = itr.next();
                String nonZuesContactName;
                //get Fb data for this contact, if available
                if(current.getFirstName() != null && current.getLastName() != null )
                    nonZuesContactName = current.getFirstName() + " " + current.getLastName();
                else
                    nonZuesContactName = current.getDisplayName();


                // A friend matches on the exact "First Last" string, or on the display name when
                // either name is null. A match is marked on the contact and removed from
                // mFbFriends, so it is not added again as a Facebook-only entry.
                FacebookContactDataObject fbContact = mFbFriends.get(nonZuesContactName);
                if (fbContact != null) {
                    // set FB data for this contact
                    current.setIsFacebookMerged(true);
                    current.setFacebookLink(fbContact.getLink());
                    current.setFacebookUid( fbContact.getId() );
                    mFbFriends.remove(nonZuesContactName);
                }
            }

            //Sort the remaining FB contacts
            List<ContactData> sortedFBFriends = sortFBFriends(mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1);

            //Merge the arrays together
            ListIterator<ContactData> fbItr = sortedFBFriends.listIterator();
            itr = contacts.listIterator();


            // With no phone contacts only the friends are returned; with no remaining friends,
            // only the contacts.
            if (!itr.hasNext()) {
                return sortedFBFriends;
            }
            else if (!fbItr.hasNext()) {
                return contacts;
            }

            // Each side keeps one pending element. The lower display name goes first, with ties
            // favouring the phone contact, and that side advances.
            ContactData phoneContact = itr.next();
            ContactData fbContact = fbItr.next();

            while (itr.hasNext() && fbItr.hasNext()) {
                if (getCompareByDisplayName(phoneContact, fbContact) <= 0) {
                    mergedArray.add(phoneContact);
                    phoneContact = itr.next();
                }
                else {
                    mergedArray.add(fbContact);
                    fbContact = fbItr.next();
                }
            }

            // Marks that a tail loop below has already placed the pending elements of both sides,
            // so the final step must not add them again.
            boolean itrOut;

            itrOut = false;
            while (itr.hasNext()) {
                if (getCompareByDisplayName(phoneContact, fbContact) <= 0) {
                    mergedArray.add(phoneContact);
                    phoneContact = itr.next();
                }
                else {
                    mergedArray.add(fbContact);
                    itrOut = true;
                }

                if (itrOut) {
                    while (itr.hasNext()) {
                        mergedArray.add(phoneContact);
                        phoneContact = itr.next();

                    }
                    mergedArray.add(phoneContact);
                }
            }

            while (fbItr.hasNext()) {
                if (getCompareByDisplayName(phoneContact, fbContact) <= 0) {
                    mergedArray.add(phoneContact);
                    itrOut = true;
                }
                else {
                    mergedArray.add(fbContact);
                    fbContact = fbItr.next();
                }

                if ( itrOut) {
                    while (fbItr.hasNext()) {
                        mergedArray.add(fbContact);
                        fbContact = fbItr.next();
                    }
                    mergedArray.add(fbContact);
                }
            }

            // When neither tail loop placed them, the last two pending elements are added in
            // display-name order.
            if (!itrOut) {
                if (getCompareByDisplayName(phoneContact, fbContact) <= 0) {
                    mergedArray.add(phoneContact);
                    mergedArray.add(fbContact);
                }
                else {
                    mergedArray.add(fbContact);
                    mergedArray.add(phoneContact);
                }
            }

            return mergedArray;
        }
    }

    /**
     * Case-insensitive, by lowercasing with the default locale. A null first name compares as
     * equal (0), and a null second name as greater (1).
     */
    private int getCompareByDisplayName(ContactData contact1, ContactData contact2) {
        if (contact1.getDisplayName() == null)
            return 0;
        else if (contact2.getDisplayName() == null)
            return 1;
        return contact1.getDisplayName().toLowerCase(Locale.getDefault()).compareTo(contact2.getDisplayName().toLowerCase(Locale.getDefault()));
    }

    /**
     * The main function that implements MergeSort algorithm based on first name alphabetical order
     * @param firstSort = sort configuration
     * @param first = starting index of array
     * @param last = ending index of array
     * @param contactArray = list with FacebookContactDataObjects
     */
    private void mergesortFB(int first, int last, List<ContactData> contactArray, boolean firstSort) {
        int middle;
        if (first < last) {
            // Written as first + (last - first) / 2, which cannot overflow int the way (first +
            // last) / 2 could.
            middle = first + (last - first) / 2;
            mergesortFB(first, middle, contactArray, firstSort);
            mergesortFB(middle + 1, last, contactArray, firstSort);
            mergeFB(first, middle, last, contactArray, firstSort);
        }
    }

    /**
     * Requires the cache to exist.
     */
    private void removePhotoFromCache(int contactID){
        mCachedMapOfContactPhotos.remove(contactID);
    }

    /**
     * Removes "+", " ", "-", "(" and ")" from number
     * @param number to sanitize
     * @return string without these formatting characters
     */
    private String sanitizeNumber(String number){
        StringBuilder phoneBuilder = new StringBuilder(number.length());
        // Input without any of the five characters is returned unchanged, without building a copy.
        // For example, "+1 (604) 555-1234" becomes "16045551234". Null input is not accepted.
        if(number.indexOf("+") >= 0 || number.indexOf(" ") >= 0 || 
                number.indexOf("-") >= 0 || number.indexOf("(") >= 0 || number.indexOf(")") >= 0){
            for (int i = 0; i < number.length(); ++i) {
                if(number.substring(i, i + 1).compareTo("+") != 0 &&
                        number.substring(i, i + 1).compareTo(" ") != 0 &&
                        number.substring(i, i + 1).compareTo("-") != 0 &&
                        number.substring(i, i + 1).compareTo("(") != 0 &&
                        number.substring(i, i + 1).compareTo(")") != 0){        		
                    phoneBuilder = phoneBuilder.append(number.substring(i, i + 1));

                }
            }

            number = phoneBuilder.toString();
        }

        return number;
    }

    /**
     * Performs a binary search to find a contact with the same display name as the name
     * @param name = display name
     * @param lower = lower/starting index to search
     * @param upper = higher/ending index to search
     * @return index of a contact that matches the display name, or -1
     */
    private int searchContacts( String name, int lower, int upper ) {
        int comp;
        if ( lower > upper ) {
            return -1;
        }
        // Each call halves the range by comparing display names without regard to case; a hit
        // returns that position, and an empty range returns -1.
        int middle = ( lower + upper ) / 2;

        // A null display name counts as smaller than the searched name, so the search continues to
        // the right.
        if(mContacts.get( middle ).getDisplayName() != null)
            comp = mContacts.get( middle ).getDisplayName().compareToIgnoreCase( name );
        else
            comp = -1;
        if ( comp == 0 ) {

            return middle;

        }
        if ( comp > 0 ) {
            return searchContacts( name, lower, middle - 1 );
        }
        return searchContacts( name, middle + 1, upper );

    }

    /**
     * This method merges the sorted subarrays of ContactDataBase objects in the same array
     * @param lower = lower/starting index of sub array
     * @param middle = index between lower and higher half of sub array
     * @param higher = higher/ending index of subarray
     * @param contacts = array containing ContactDataBase objects that are sorted in subarrays
     * @param order = selected sort order, either first name or sur name
     */
    private void sort( List<ContactData> contacts, int lower, int middle, int higher, boolean order ) {
        // Merges two adjacent sorted runs into a temporary list and copies it back;
        // sortContactsList calls it after sorting both halves.
        List<ContactData> mergedArray = new ArrayList<ContactData>();
        int i = lower;
        int j = middle + 1;
        while (i <= middle && j <= higher) {
            if(order){
                int ret;
                // A null key on the left counts as smaller and a null key on the right as larger;
                // with equal keys, the right element is taken first.
                if(contacts.get( i ).getSortKeyPrimary() == null)
                    ret = -1;
                else if(contacts.get( j ).getSortKeyPrimary() == null)
                    ret = 1;
                else
                    ret = contacts.get( i ).getSortKeyPrimary().compareToIgnoreCase( contacts.get( j ).getSortKeyPrimary());
                if ( ret < 0 ) {
                    mergedArray.add(contacts.get( i ));
                    i++;
                }
                else if(ret >= 0){
                    mergedArray.add(contacts.get( j ));
                    j++;
                }
            }
            else {
                int ret;
                if(contacts.get( i ).getSortKeyAlternative() == null)
                    ret = -1;
                else if(contacts.get( j ).getSortKeyAlternative() == null)
                    ret = 1;
                else
                    ret = contacts.get( i ).getSortKeyAlternative().compareToIgnoreCase( contacts.get( j ).getSortKeyAlternative());
                if ( ret < 0 ) {
                    mergedArray.add(contacts.get( i ));
                    i++;
                }
                else if(ret >= 0){
                    mergedArray.add(contacts.get( j ));
                    j++;
                }
            }

        }

        //Copy back into the original array
        while(i <= middle){

            mergedArray.add(contacts.get(i));
            i++;
        }

        // Remaining right-run elements already sit at the end, so copying mergedArray back from
        // lower completes the run.
        for(int k=0; k < mergedArray.size(); k++){
            contacts.set(k + lower, mergedArray.get(k));
        }


    }

    /**
     * Recursive, in-place merge sort over the inclusive range lower..higher. order true sorts on
     * the primary sort key, false on the alternative key.
     */
    private void sortContactsList(List<ContactData> contacts, int lower, int higher, boolean order){
        if ( lower < higher ) {
            int middle = lower + ( higher - lower ) / 2;

            sortContactsList(contacts, lower, middle, order );//recurse the first half of array
            sortContactsList(contacts, middle + 1, higher, order );//recurse the second half of array
            sort(contacts, lower, middle, higher, order );
        }
    }

    /**
     * Sorts the Facebook contacts alphabetically, and returns a list of Facebook contacts
     * with display name, firstName, lastName, facebookLink and facebookUID set.
     * @return list of Facebook friends
     */
    private List<ContactData> sortFBFriends(boolean firstSort) {
        Iterator<Map.Entry<String, FacebookContactDataObject>> itr;
        itr = mFbFriends.entrySet().iterator();


        // Each remaining friend becomes a Facebook-only ContactData carrying the names, UID and
        // link.
        List<ContactData> sortedFacebookFriends = new ArrayList<ContactData>();

        while (itr.hasNext()) {
            FacebookContactDataObject fbContact = itr.next().getValue();
            ContactData newContact = new ContactData();
            newContact.setFirstName(fbContact.getFirstName());
            newContact.setLastName(fbContact.getLastName());

            // A ContactDisplayOrder of 1 gives "Ann Lee"; any other value gives "Lee, Ann".
            if (mSettingsCtrl.getInt(ESetting.ContactDisplayOrder) == 1){
                newContact.setDisplayName(fbContact.getFirstName() + ' ' + fbContact.getLastName());
            }
            else{
                newContact.setDisplayName(fbContact.getLastName() + ", " + fbContact.getFirstName());
            }
            newContact.setIsFacebookOnly(true);
            newContact.setFacebookUid(fbContact.getId());
            newContact.setFacebookLink(fbContact.getLink());
            sortedFacebookFriends.add(newContact);
        }
        // An empty map calls mergesortFB(0, -1), which does nothing.
        mergesortFB(0, sortedFacebookFriends.size() - 1, sortedFacebookFriends, firstSort);

        return sortedFacebookFriends;

    }

    private void startThread(PhotoQueueItem input){
        // run() interrupts itself when its queue empties, so an interrupted or no longer alive
        // thread is treated as finished and replaced.
        if(mLoadContactPhotoThread != null){
            if(mLoadContactPhotoThread.isInterrupted() || !mLoadContactPhotoThread.isAlive())
                mLoadContactPhotoThread = null;
        }

        // A new thread gets its item before start, because run interrupts itself as soon as it
        // finds the queue empty.
        if(mLoadContactPhotoThread == null){
            mLoadContactPhotoThread = new LoadContactPhotoThread();
            mLoadContactPhotoThread.addToQueue(input);
            mLoadContactPhotoThread.start();
        }
        else
            mLoadContactPhotoThread.addToQueue(input);

    }

    /**
     * With clear set and a live thread, the old thread is told to stop, interrupted and emptied,
     * and a new thread starts with the array; the old one can still finish the item it holds.
     * Without clear, the array is appended to the running thread's queue.
     */
    private void startThread(PhotoQueueItem[] array, boolean clear){
        if(mLoadContactPhotoThread != null){
            if(mLoadContactPhotoThread.isInterrupted() || !mLoadContactPhotoThread.isAlive())
                mLoadContactPhotoThread = null;
        }

        if(mLoadContactPhotoThread == null){
            mLoadContactPhotoThread = new LoadContactPhotoThread();
            mLoadContactPhotoThread.addToQueue(array);
            mLoadContactPhotoThread.start();
        }
        else
            if(clear){
                mLoadContactPhotoThread.setShouldStopThread(true);
                mLoadContactPhotoThread.interrupt();
                mLoadContactPhotoThread.clearQueue();
                mLoadContactPhotoThread = null;
                mLoadContactPhotoThread = new LoadContactPhotoThread();
                mLoadContactPhotoThread.addToQueue(array);
                mLoadContactPhotoThread.start();
            }
            else
                mLoadContactPhotoThread.addToQueue(array);
    }

    /**
     * False while LoadTask is loading. It becomes true once LoadTask ends with an empty result or
     * a finished or closed cursor, or is cancelled; setAllContactsSentToUI also sets it.
     */
    private boolean allContactsSentToUI;
    @Override
    public boolean areAllContactsSentToUI() {
        return allContactsSentToUI;
    }

    /**
     * Deletes the aggregate contact from the provider, then its softphones and extension in
     * ContactsDB, removes it from the in-memory lists, notifies observers and schedules a reload.
     * Returns true only when the provider deleted at least one row; any exception gives false.
     */
    @Override
    public boolean deleteContactById(int id) {
        Log.d(TAG,"deleteContactById(" + id + ")");

        ContentResolver cr = mContext.getContentResolver();
        Uri myPersonUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        boolean result = false;
        try {
            // result starts as false, so this stores whether delete reported one or more rows.
            result |= 0 < cr.delete(myPersonUri, null, null); 

            ContactsDB db = new ContactsDB(mContext);
            try {
                db.deleteAllSoftphonesForUser(id);
                db.deleteExtension(id);
            } finally {
                Log.d(TAG, "deleteContactById() - close database");
                db.close();
            }

            ListIterator<ContactData> itr;
            ContactData current;

            // Only the first entry with that ID is removed; breaking right after remove keeps the
            // iterator from being used on the changed list.
            if(mContacts != null){
                itr = mContacts.listIterator();

                while (itr.hasNext()){
                    current = itr.next();
                    if(current.getId() == id){
                        mContacts.remove(current);
                        break;
                    }
                }
                Log.e("LOG_TAG", "delete: " + mContacts.size());
            }

            if(mSearchContacts != null){
                itr = mSearchContacts.listIterator();

                while (itr.hasNext()){
                    current = itr.next();
                    if(current.getId() == id){
                        mSearchContacts.remove(current);
                        break;
                    }
                }
            }

            fireOnContactDeleted();
            updateContactsInBackground();
        } catch (Exception e) {
            Log.e(TAG, "Unable to delete contact, id = " + id, e);
            result = false;
        }

        return result;
    }

    /**
     * Called on the main thread by ContactAsyncTask in tablet builds. It replaces the static cache
     * and synchronously decodes the photos of the first min(100, list size) contacts, giving
     * mDefaultAvatar to contacts without a photo. An exception stops the loop and keeps whatever
     * was cached so far.
     */
    public void fillCacheMapForFirstNContacts(){
        //Cache only PHOTOS_SIZE number of elements from the beginning of Contacts List
        mCachedMapOfContactPhotos = new CachedMap<Integer, Bitmap>(PHOTOS_SIZE);
        Bitmap bitmap = null;
        InputStream photoDataStream;

        try{
            if(mContacts != null && mContacts.size()>0) {
                for (int i = 0; i<Math.min(PHOTOS_SIZE, mContacts.size()); i++) {
                    photoDataStream = null;
                    bitmap = null;
                    int contactID = mContacts.get(i).getId();
                    photoDataStream = openPhoto(contactID);

                    if(photoDataStream != null){

                        // Decoding options: dithering off, purgeable and shareable input, a 32 KB
                        // scratch buffer, and speed preferred over quality.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inDither=false;
                        options.inPurgeable=true;
                        options.inInputShareable=true;
                        options.inTempStorage = new byte[32 * 1024];
                        options.inPreferQualityOverSpeed = false;
                        bitmap = BitmapFactory.decodeStream(photoDataStream,null,options);
                    }
                    else
                        bitmap = ContactsController_new.mDefaultAvatar;

                    // Every contact in the window gets an entry, whether a decoded photo or the
                    // default avatar.
                    mCachedMapOfContactPhotos.put(contactID, bitmap);
                }
            }
        }
        catch(Exception ex){
            Log.e(TAG, "fillCacheMapForFirstNContacts(): " + ex );
        }
    }

    /**
     * Only the first Data row of the contact is read; the result is null for a negative ID or when
     * no row exists.
     */
    @Override
    public ContactDataBase getBaseContactById(int id) {
        ContactDataBase contact = null;
        Cursor cursor = getContactCursorByID(id);
        try {
            if(cursor != null){
                if (cursor.moveToFirst()) {
                    contact = getBaseContactDataFromCursor(cursor);
                }
            }
        }
        finally {
            if(cursor != null)
                cursor.close();
        }

        return contact;
    }

    /**
     * Fetches ContactDataBases by their contact number
     * @param number phone number of the contact to be searched
     * @return first contact found for the number, if exists, null otherwise
     */
    @Override
    public ContactDataBase getBaseContactDataForNumber(String number){
        // An unmatched number gives -1, and therefore a null contact.
        int contactID = getContactID(number);
        return getBaseContactById(contactID);
    }

    /**
     * Extract ContactDataBase information from cursor
     * @param cursor with contact data
     * @return ContactDataBase or null if Cursor is not valid
     */
    public ContactDataBase getBaseContactDataFromCursor(Cursor cursor) {
        // Unlike getSimpleContactDataFromBaseContactData, this always reads display_name, sets no
        // names or sort keys and takes no lock. A cursor still at position -1 is moved to row 0; a
        // null or empty cursor gives null.
        ContactDataBase contact = null;

        if(cursor != null && cursor.getCount() != 0) {

            if ( cursor.getPosition() == -1 )
                cursor.moveToFirst();

            int id = -1, raw_contact_id = -1;

            int contactIdIndex = cursor.getColumnIndex("contact_id");
            if(contactIdIndex >= 0){
                id = cursor.getInt(contactIdIndex);
                try{
                    raw_contact_id = cursor.getInt(cursor.getColumnIndex("raw_contact_id"));
                }
                catch(Exception e){ Log.d(TAG, e.toString()); }
            }
            else{
                id = cursor.getInt(cursor.getColumnIndex("_id"));
            }

            contact = new ContactDataBase();
            contact.setId(id);
            contact.setRawContactId(raw_contact_id);
            contact.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));

            if(cursor.getColumnIndex("photo_id") >= 0) {
                contact.setHasPhoto(cursor.getString(cursor.getColumnIndex("photo_id")) != null);
            }
        }
        else
            Log.d(TAG, "Sent cursor is NULL or Empty");

        return contact;
    }


    /**
     * Reads only the in-memory map, with no provider query. Returns null for unknown IDs and while
     * a reload has cleared the map.
     */
    @Override
    public ContactData getCachedContactById(int id) {
        return mContactIdToContactData.get(id, null);
    }

    /**
     * Never cached: each call runs the base query plus the five queries in
     * getContactDataFromBaseContactData.
     */
    @Override
    public ContactData getContactById(int id) {
        return getContactDataFromBaseContactData(getBaseContactById(id));
    }

    /**
     * Returns a <code>ContactData</code> that has a phone number matching that passed into the method.
     * @param number (String) - the phone number of interest
     * @return ContactData - owner of the phone number
     */
    @Override
    public ContactData getContactByNumber(String number){

        // When the number has no match, it is retried with the leading "+" removed or added. For
        // example, "+16045551234" is retried as "16045551234", and "6045551234" as "+6045551234".
        int currentContactID = getContactID(number);

        // this handles the case where we didn't get a match but we were given a + but the base contact doesn't have it, or vice versa
        if((currentContactID == -1) && (number != null) && (number.length() > 1)) {
            if (number.startsWith("+")) {
                currentContactID = getContactID(number.substring(1));
            }
            else {
                currentContactID = getContactID("+" + number);
            }
        }

        return getContactById(currentContactID);
    }

    /**
     * Finds a ContactDataBase that has a phone number and display name that matches the one passed into the method. If there are two contacts with the same display names
     * and the same phone number, it is not guaranteed that the matching ContactDataBase will have the same "_id" field as the ContactDataBase originally intended.
     * @param phoneNumber (String) - the phone number of interest
     * @param displayName (String) - the display name of interest
     * @return <code>ContactData</code> - owner of the phone number
     */
    @Override 
    public ContactData getContactByNumberAndName(String phoneNumber, String displayName) {
        // Null until the first list has been published.
        if (mContacts == null)
            return null;
        if(displayName == null)
            return getContactByNumber(phoneNumber);
        int index = searchContacts(displayName, 0, mContacts.size() - 1);		// depending on the search sort order, this might return a different index to the first occurrence
        boolean found = false;

        // Equal display names sit next to each other, so after the binary-search hit the run is
        // scanned forward and then backward, each direction stopping at the first different name.
        if (index >= 0) {
            int size = mContacts.size();
            if (matchNameAndNumber(phoneNumber, index) )
                found = true;
            else {
                for (int i = 1; index + i < size; ++i) {
                    if ((mContacts.get( index+i ).getDisplayName().compareTo( displayName )) != 0) {
                        break;
                    }
                    if ( matchNameAndNumber( phoneNumber, index+i ) ) {
                        index += i;
                        found = true;
                        break;
                    }
                }
                if ( !found ) {
                    for (int i = 1; index - i >= 0; ++i) {
                        if (( mContacts.get( index - i ).getDisplayName().compareTo( displayName )) != 0 ) {
                            break;
                        }
                        if ( matchNameAndNumber( phoneNumber, index-i ) ) {
                            index -= i;
                            found = true;
                            break;
                        }
                    }
                }
            }
        }


        if (found)
            return getContactById(mContacts.get( index ).getId());
        return null;
    }

    /**
     * Copies the base record and adds the given and family names from the structured-name row. A
     * missing row leaves them as the copy has them, and null columns become null names.
     */
    @Override
    public ContactData getContactFullName(ContactDataBase contact) {
        //Get first and last name
        ContactData newContact = new ContactData(contact);
        Cursor cursor = null;

        cursor = getStNameCursorByContactID(contact.getId());
        if(cursor!= null)
        {
            if(cursor.moveToFirst()){
                newContact.setFirstName(cursor.getString(cursor.getColumnIndex("data2")));
                newContact.setLastName(cursor.getString(cursor.getColumnIndex("data3")));
            }
        }

        if(cursor != null)
            cursor.close();

        return newContact;
    }

    /**
     * Runs up to four searches over the lookup variants (key 4), stopping at the first data ID
     * that maps to a contact. The order is the parsed lookup form or trimmed text; then the
     * trimmed text, or with ShowUriDomain on its part before "@"; then the sanitized trimmed text;
     * then, with ShowUriDomain on, the sanitized part before "@". Returns -1 when nothing matches
     * or before the trie exists.
     */
    @Override
    public synchronized int getContactID(String number) {
        boolean canUseDomain = mSettingsCtrl.getBool(ESetting.ShowUriDomain);

        String trimmedNumber = new String(number.trim());
        String trimmedNumberWithoutDomain = new String(number.trim());

        //for a sip uri, also search on the user name part
        if(number != null && number.contains("@")) {
            trimmedNumberWithoutDomain = Utils.getPartBeforeAtSign(number);
        }

        String sanitizedTrimmedNumber = sanitizeNumber(trimmedNumber);
        String sanitizedTrimmedNumberWithoutDomain = sanitizeNumber(trimmedNumberWithoutDomain);

        // Leading and trailing spaces are dropped unless nothing would remain.
        number = number.trim().length() > 0 ? number.trim() : number;			//We must trim initial and final spaces, because they will as none, and search will return nothing	


        if(mPhoneNumbers != null) {

            // A number the phone controller parses is searched in its lookup form, the form
            // addPhoneNumber stored under key 4.
            PhoneNumberData phoneNumberData = mController.getPhoneCtrl().getEvents().getPhoneNumber(number);
            String numberForSearch = null;
            if(phoneNumberData != null && phoneNumberData.getCountryCode() > -1)
                numberForSearch = phoneNumberData.getLookupNumber();
            else
                numberForSearch = number;

            c_vector_long dataIDs = null;
            dataIDs = mPhoneNumbers.lookup(numberForSearch, 4);

            int contactID = -1;
            // The loop condition also covers a null result vector, and only data IDs present in
            // the contact map count as a match.
            for (int i=0; dataIDs == null ? false : dataIDs.size() > i; ++i) {
                long dataID = dataIDs.get(i);
                Integer temp = mPhoneDataIDToContactID.get(dataID);
                if( temp != null )
                {
                    contactID = temp.intValue();
                    break;
                }
            }

            // With ShowUriDomain off, the whole trimmed text is searched; with it on, "1001@host"
            // is searched as "1001".
            if(!canUseDomain && -1==contactID) {
                dataIDs = mPhoneNumbers.lookup(trimmedNumber, 4);
                for (int i = 0; dataIDs == null ? false : dataIDs.size() > i; ++i) {
                    long dataID = dataIDs.get(i);
                    Integer temp = mPhoneDataIDToContactID.get(dataID);
                    if (temp != null) {
                        contactID = temp.intValue();
                        break;
                    }
                }
            } else if(canUseDomain&& -1==contactID) {
                dataIDs = mPhoneNumbers.lookup(trimmedNumberWithoutDomain, 4);
                for (int i = 0; dataIDs == null ? false : dataIDs.size() > i; ++i) {
                    long dataID = dataIDs.get(i);
                    Integer temp = mPhoneDataIDToContactID.get(dataID);
                    if (temp != null) {
                        contactID = temp.intValue();
                        break;
                    }
                }

            }

            // The sanitized searches drop "+", spaces, dashes and parentheses from the query.
            if(-1==contactID) {
                dataIDs = mPhoneNumbers.lookup(sanitizedTrimmedNumber, 4);
                for (int i = 0; dataIDs == null ? false : dataIDs.size() > i; ++i) {
                    long dataID = dataIDs.get(i);
                    Integer temp = mPhoneDataIDToContactID.get(dataID);
                    if (temp != null) {
                        contactID = temp.intValue();
                        break;
                    }
                }

                // The last search returns directly on a hit.
                if(canUseDomain&&-1==contactID){
                    dataIDs = mPhoneNumbers.lookup(sanitizedTrimmedNumberWithoutDomain, 4);
                    for (int i = 0; dataIDs == null ? false : dataIDs.size() > i; ++i) {
                        long dataID = dataIDs.get(i);
                        Integer temp = mPhoneDataIDToContactID.get(dataID);
                        if (temp != null) {
                            return (int)temp;
                        }
                    }

                }
            }
            return contactID;
        }
        else {
            return -1;
        }
    }

    /**
     * Reads the contact ID from _id, the column PhoneLookup cursors use. When _id is missing,
     * pre-ICS devices use contact_id as in Data-table cursors; -1 is returned when no column is
     * found.
     */
    public int getContactIDFromCursorColumnFaster(Cursor cursor) {
        int contactIdIndex;
        int id = -1;
        contactIdIndex = cursor.getColumnIndex("_id");
        if(contactIdIndex == -1)
            if(Utils.isCompatible(Build.VERSION_CODES.ICE_CREAM_SANDWICH))       
                contactIdIndex = cursor.getColumnIndex("_id");
            else
                contactIdIndex = cursor.getColumnIndex("contact_id");
        if(contactIdIndex != -1)
            id = cursor.getInt(contactIdIndex);

        return id;
    }

    /**
     * Name of ContactDataBase ID
     * @return display name or empty string if Cursor is empty
     */
    @Override
    public String getContactNameById(int id) {
        // Returns "" when the contact has no row; display_name itself may be null.
        String name = "";
        Cursor cursor = getContactCursorByID(id);
        try {
            if(cursor != null){
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex("display_name"));
                }
            }
        }
        finally {
            if(cursor != null)
                cursor.close();
        }

        return name;
    }

    /**
     * Returns mContacts itself, or null before the first load. The lock covers only the size
     * logging and the reading of the reference, not the caller's later iteration.
     */
    @Override
    public Collection<? extends ContactData> getContacts() {
        synchronized(lock){
            if(mContacts != null){
                if(mPrevContactSize != mContacts.size()) {
                    Log.e(TAG, "getContacts: " + mContacts.size());
                    mPrevContactSize = mContacts.size();
                }
            }
            return mContacts;
        }
    }

    /**
     * This methods returns a cursor that can be used as the cursor for a <code>ListView</code>.
     * The contacts list, the display name trie and the contact ID map are rebuilt when the cursor is reloaded.
     * @param filterString
     * @return
     */
    public Cursor getCursorBriaContacts(String filterString) {

        Log.d(TAG, "getCursorBriaContacts() - Started");

        // A closed or empty cached cursor is dropped, so that it is queried again.
        if(mContactsCursor != null && (mContactsCursor.isClosed() || mContactsCursor.getCount() < 1) )
            mContactsCursor = null;

        if(mContactsCursor == null) {
            Log.d(TAG, "getCursorBriaContacts() - Before loading cursor");
            mContactsCursor = getCursorBriaContacts_new();
            Log.d(TAG, "getCursorBriaContacts() - After loading cursor");

            synchronized(convertLock){
                // mContacts, the name trie and the ID map are rebuilt only when a new cursor was
                // loaded; convertLock keeps LoadTask from converting at the same time.
                mContacts = convertCursorToList(mContactsCursor);  

                ArrayList<ContactData> temp = getClonedContacts(mContacts);

                Log.d(TAG, "getCursorBriaContacts() -a After converting cursor to list");

                // The trie is built from a copy, so later changes to mContacts do not alter the
                // list being indexed; trie positions match mContacts as converted here.
                createDisplayNameTrie(temp);

                //  Map the contacts by ContactDataBase ID so we can get to them quickly
                // The map is filled aside and then swapped in, so getCachedContactById sees the
                // old or the new map, never one being filled.
                SparseArray<ContactData> contactIdToContactData = new SparseArray<ContactData>();
                for( int i=0; i < temp.size(); i++ )
                {
                    ContactData cd = temp.get(i);
                    contactIdToContactData.put( cd.getId(), cd );
                }
                mContactIdToContactData = contactIdToContactData;
            }
        }

        Log.d(TAG, "getCursorBriaContacts() - Finished");

        return mContactsCursor;

    }

    /**
     * Prefers the data ID of the contact's primary number when that ID belongs to this contact,
     * otherwise the contact's first data ID. The number is returned as stored, or null when
     * neither exists.
     */
    @Override
    public PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo contact) {
        PhoneNumber phoneToReturn = null;

        if(mPhoneNumbers != null && contact.containsPrimaryNumber()){
            c_vector_long phoneIDs = mPhoneNumbers.lookup(contact.getPrimaryNumber(), -1);
            int contactID = -1;
            for (int i=0; phoneIDs == null ? false : phoneIDs.size() > i; ++i) {
                long phoneID = phoneIDs.get(i);
                contactID = mPhoneDataIDToContactID.get(phoneID, -1);

                if(contactID == contact.getId()){
                    phoneToReturn = getPhoneNumberFromDataId(phoneID);
                    break;
                }
            }   
        }
        ArrayList<Long> list = mContactIDToPhoneDataID.get(contact.getId());

        if(phoneToReturn == null && list != null && list.size() > 0)
            phoneToReturn = getPhoneNumberFromDataId(list.get(0));

        return phoneToReturn;
    }

    @Override
    public IContactsCtrlEvents getEvents() {
        return this;
    }

    @Override
    public Cursor getExistingCursor() {
        return mContactsCursor;
    }

    /**
     * Opens and closes ContactsDB on each call.
     */
    @Override
    public String getExtensionAndDomainForUser(int contactID) {
        ContactsDB db = new ContactsDB(mContext);
        try {
            return db.getExtensionWithDomainForUser(contactID);
        } finally {
            db.close();
        }
    }

    /**
     * Scans mContacts for the first entry with this ID that is not Facebook-only. Its Facebook
     * data is returned only when mergeWithFbFriends gave it a UID; otherwise the result is null.
     */
    @Override
    public FacebookContactDataObject getFacebookDataByContactId(int id) {
        if (mContacts == null)
            return null;
        Iterator<ContactData> itr = mContacts.iterator();
        while (itr.hasNext()) {
            ContactData current = itr.next();
            if (current.getId() == id && !current.isFacebookOnly()) {
                if (current.getFacebookUid() != null) {
                    return new FacebookContactDataObject(current.getFacebookUid(), current.getFirstName(), current.getLastName(), current.getFacebookLink());
                }
                return null;
            }
        }

        return null;
    }

    @Override
    public String getFilterText() {
        return mFilterText;
    }

    /**
     * Returns the first display-form (key 2) variant of the data ID, or null when the trie is not
     * built or has no such variant.
     */
    @Override
    public String getFormattedPhoneNumberForDataId(long phoneDataID) {
        String formattedPhoneNumber = null;
        if (mPhoneNumbers != null) {
            c_vector_char phoneNumbers = mPhoneNumbers.get(phoneDataID, 2);
            if(phoneNumbers != null && phoneNumbers.size() > 0)
                formattedPhoneNumber = phoneNumbers.get(0);
        }

        return formattedPhoneNumber;
    }

    @Override
    public ArrayList<ContactDataPhoneNumberPair> getFormattedPhoneNumbersForContact(int contactID) {
        return getPhoneNumbersForContact(contactID, 2);
    }

    /**
     * Adds one pair per data ID whose lookup variant matches and that maps to a contact, each
     * carrying the searched number, so a contact holding the number twice is listed twice. The
     * list is empty before the trie exists.
     */
    @Override
    public ArrayList<ContactIDPhoneNumberPair> getListOfIdsByPhoneNumber( String phoneNumber ) {
        ArrayList<ContactIDPhoneNumberPair> result = null;
        if (mPhoneNumbers == null) {
            result = new ArrayList<ContactIDPhoneNumberPair>();
        } else {

            result = new ArrayList<ContactIDPhoneNumberPair>();

            PhoneNumberData phoneNumberData = mController.getPhoneCtrl().getEvents().getPhoneNumber(phoneNumber);

            String numberForSearch = phoneNumber;
            // The number is turned into its lookup form when the controller parses it, to match
            // what addPhoneNumber stored.
            if(phoneNumberData != null && phoneNumberData.getCountryCode() > -1)
                numberForSearch = phoneNumberData.getLookupNumber();

            c_vector_long dataIDs = mPhoneNumbers.lookup( numberForSearch, 4 );

            if ( dataIDs != null && dataIDs.size() > 0 ) {
                for( int i=0; i < dataIDs.size(); i++ )
                {
                    long dataID = dataIDs.get(i);
                    Integer contactID = mPhoneDataIDToContactID.get(dataID);

                    if( contactID != null ) {
                        // search to see if we have the phone number of interest
                        c_vector_char numbers = mPhoneNumbers.get( dataID, 4 );
                        if ( numbers != null && numbers.size() > 0 ) {
                            result.add( new ContactIDPhoneNumberPair(contactID.intValue(), numberForSearch) );
                        }
                    }

                }

            }

        }

        return result;
    }

    @Override
    public int getNumberOfContacts() {
        int size = 0;
        synchronized(lock){
            if(mContacts != null)
                size = mContacts.size();

            return size;
        }
    }

    /**
     * With the trie, counts the pairs from getListOfIdsByPhoneNumber. Without it, counts distinct
     * contact IDs from a provider lookup plus softphone and SIP contacts whose numbers match
     * exactly; these extra checks run only when the lookup found at least one row.
     */
    @Override
    public int getNumberOfContactsByPhoneNumber(String phoneNumber){
        int num_contacts = 0;

        if (mPhoneNumbers != null) {

            ArrayList<ContactIDPhoneNumberPair> contactsSearch = getListOfIdsByPhoneNumber(phoneNumber);

            num_contacts = contactsSearch.size();

        } else {
            List<Integer> contacts = new ArrayList<Integer>();
            Cursor cursor = getCursorByNumber(phoneNumber);
            if(cursor != null){
                if(cursor.moveToFirst()) {	// moved to first
                    int contactID = getContactIDFromCursorColumnFaster(cursor);
                    if(contactID != -1) {
                        contacts.add(contactID);
                        num_contacts = 1;
                    }
                    // moveToFirst succeeded, so isLast stops the loop on the final row.
                    while (!cursor.isLast()) {
                        cursor.moveToNext();
                        contactID = getContactIDFromCursorColumnFaster(cursor);
                        if(contactID != -1 && !contacts.contains(contactID)) {
                            contacts.add(contactID);
                            num_contacts++;
                        }
                    }
                    cursor.close();

                    // Softphone and SIP contacts are checked with contactHasNumber, which queries
                    // the provider for each one.
                    int softphoneIds[] = loadSoftPhoneNumbers();
                    if( softphoneIds != null ) {
                        for(int softphoneId : softphoneIds) {
                            if(softphoneId != -1 && !contacts.contains(softphoneId) && contactHasNumber(softphoneId, phoneNumber)) {
                                contacts.add(softphoneId);
                                num_contacts++;
                            }
                        }
                    }

                    ArrayList<Integer> sipAddresses = getSipAddressCursor();
                    if(sipAddresses != null){
                        for(Integer sipContactID : sipAddresses){
                            int id = sipContactID;
                            if(id != -1 && !contacts.contains(id) && contactHasNumber(id, phoneNumber)) {
                                contacts.add(id);
                                num_contacts++;
                            }
                        }
                    }
                }
                else
                    cursor.close();
            }
        }
        return num_contacts;
    }

    /**
     * Get all the phone numbers associated with a contact, in their cacheable E164 form.
     * If you need any of the other variants, use the TrieLibrary methods directly.
     * @param id (int) - the contact ID for which the phone numbers are desired
     * @return list of contact and phone number pairs for the contact
     */
    @Override
    public ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact( int id )
    {
        return getPhoneNumbersForContact( id, 4 );
    }

    /**
     * Collects the contact's ordinary phones, softphones and SIP address, and returns the subtype
     * name of the first one equal to number, or "" when none matches.
     */
    @Override
    public String getPhoneTypeForNumber(String number, int id) {
        ContactData currentContact;
        currentContact = getContactById(id);
        String type = "";

        ContactFullInfo fullInfo = new ContactFullInfo(currentContact);
        ArrayList<PhoneNumber> allPhones = new ArrayList<PhoneNumber>();

        for(PhoneNumber phone : fullInfo.getPhones()) {
            if(phone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber)
                allPhones.add(phone);
        }

        for(PhoneNumber phone : fullInfo.getSoftphones()){
            allPhones.add(phone);
        }

        if(!TextUtils.isEmpty(fullInfo.getSipAddress())){
            PhoneNumber sPhone = new PhoneNumber();
            sPhone.setMainType(PhoneNumber.EPhoneNumberType.eSipAddress);
            sPhone.setSubType(0);
            sPhone.setNumber(fullInfo.getSipAddress());
            allPhones.add(sPhone);
        }

        // Text containing "@" is compared as it is; other numbers are formatted by the phone
        // controller and sanitized on both sides before comparing.
        if(number.contains("@")) {
            for(int i=0; i<allPhones.size(); i++){
                PhoneNumber phone = allPhones.get(i);
                if(!TextUtils.isEmpty(phone.getNumber()) && number.equals(phone.getNumber())) {
                    type = allPhones.get(i).getSubTypeString();
                    break;
                }
            }
        }
        else {
            IPhoneCtrlEvents phoneCtrlEvents = mController.getPhoneCtrl().getEvents();
            number = phoneCtrlEvents.getFormattedNumber(number, true);
            number = Validator.getSanitizedPhoneNumber(number);
            for(int i=0; i<allPhones.size(); i++){
                PhoneNumber phone = allPhones.get(i);
                if(!TextUtils.isEmpty(phone.getNumber())){
                    String sPhone = phoneCtrlEvents.getFormattedNumber(phone.getNumber(), true);
                    sPhone = Validator.getSanitizedPhoneNumber( sPhone ) ;
                    if(number.equals(sPhone)) {
                        type = allPhones.get(i).getSubTypeString();
                        break;
                    }
                }
            }
        }
        return type;
    }

    /**
     * Returns the contact's custom_ringtone value, or null when it is unset, for a negative ID, or
     * when the query fails.
     */
    public String getRingTone(int contactId) {
        String ringtone = null;
        Cursor cursor = null;
        if (contactId < 0) {
            Log.e(TAG, "getRingTone: Invalid value of contact id " + contactId);
        }
        else {
            String[] projection = new String[] {
                    "custom_ringtone"
            };

            Uri contacturi = ContentUris.withAppendedId( ContactsContract.Contacts.CONTENT_URI, contactId );
            try{
                cursor = mContext.getContentResolver().query(contacturi, projection, null, null, null);

                if(cursor != null && cursor.moveToFirst()){
                    ringtone =  cursor.getString(cursor.getColumnIndex("custom_ringtone"));
                }
            }
            catch( Exception ex )
            {
                ringtone = null;
            }
            finally {
                if(cursor != null)
                    cursor.close();
            }


        }
        return ringtone;
    }

    /**
     * An unmatched number gives -1, which the other overload logs and answers with null.
     */
    @Override
    public String getRingTone(String number) {
        int contactId = getContactID(number);
        return getRingTone(contactId);
    }

    /**
     * Returns whether the cursor has been initially loaded
     * @return boolean value
     */
    @Override
    public boolean isCursorLoaded(){
        return cursorLoaded;
    }

    @Override
    public boolean isUpdateInProgress() {
        return mUpdateInProgress;
    }

    /**
     * Works in three modes. A pending reload rebuilds the cache and queues a window of up to 100
     * positions around lastPos; -1 queues the first 100 positions; any other value is a scroll
     * step that loads one position 50 ahead and evicts the one 50 behind.
     */
    @Override
    public void loadPhotos(int lastPos) {
        if(mReloadPhotos){
            PhotoQueueItem[] array;
            mCachedMapOfContactPhotos = new CachedMap<Integer, Bitmap>(PHOTOS_SIZE);

            array = new PhotoQueueItem[Math.min(mContacts.size(), PHOTOS_SIZE)];

            // Near the top the first positions are used, near the end the last ones, and otherwise
            // 50 before and 50 from lastPos. For example, lastPos 120 in a 500-entry list queues
            // 70 through 169.
            if(lastPos < (PHOTOS_SIZE/2)){
                for(int i=0; i<array.length; i++)
                    array[i] = new PhotoQueueItem(i, -1);
            }                
            else if(lastPos + (PHOTOS_SIZE/2) > mContacts.size()){
                // Starts the window so that it ends at the last position; 500 entries give 400
                // through 499.
                int temp = mContacts.size() - array.length;

                for(int i=0; i<array.length; i++)
                    array[i] = new PhotoQueueItem(temp+i, -1);
            }
            else{
                for(int i=0; i<(PHOTOS_SIZE/2); i++){
                    array[i] = new PhotoQueueItem(lastPos - (PHOTOS_SIZE/2) + i, -1);
                    array[i + (PHOTOS_SIZE/2)] = new PhotoQueueItem(lastPos + i, -1);
                }
            }


            startThread(array, true);

            mReloadPhotos = false;
        }
        else{
            PhotoQueueItem item = null;
            // Initial load: keeps any existing cache, and replaces a running worker with one that
            // loads the first positions.
            if(lastPos == -1){
                if(mCachedMapOfContactPhotos == null)
                    mCachedMapOfContactPhotos = new CachedMap<Integer, Bitmap>(PHOTOS_SIZE);
                PhotoQueueItem[] array = new PhotoQueueItem[Math.min(mContacts.size(), PHOTOS_SIZE)];
                for(int i=0; i<array.length; i++)
                    array[i] = new PhotoQueueItem(i, -1);
                startThread(array, true);
            }
            else{
                // The scroll direction is judged from the previous position; -2 means none and is
                // handled as scrolling down. Work is queued only when the full window of 50 on
                // each side fits inside the list. For example, in a 500-entry list, scrolling down
                // to 200 loads 250 and evicts 150, while scrolling up to 200 loads 150 and evicts
                // 250.
                if( mLastPos != -2 && lastPos <= mLastPos){//scrolling up
                    mLastPos = lastPos;
                    if(lastPos >= (PHOTOS_SIZE/2) && (lastPos + (PHOTOS_SIZE/2) < mContacts.size()))
                        item = new PhotoQueueItem(lastPos-(PHOTOS_SIZE/2), lastPos + (PHOTOS_SIZE/2));
                }
                else{//scrolling down
                    mLastPos = lastPos;
                    if(lastPos >= (PHOTOS_SIZE/2) && (lastPos + (PHOTOS_SIZE/2) < mContacts.size()))
                        item = new PhotoQueueItem(lastPos+(PHOTOS_SIZE/2), lastPos - (PHOTOS_SIZE/2));
                }

                if(item != null)
                    startThread(item);
            }
        }
    }

    /**
     * Sets the flag that the next loadPhotos(int) consumes.
     */
    @Override
    public void loadPhotos(int lastPos, boolean reload) {
        mReloadPhotos = reload;
        loadPhotos(lastPos);
    }

    public void notifyOnContactsChange() {
        fireOnContactListChanged();
    }

    /**
     * Implementing contacts change listener callback method
     */
    @Override
    public void onContactsChange() {
        // While a reload runs, further changes only set mContactChanged, and handleContactsUpdated
        // then starts one more reload; changes during a reload are thus folded into a single
        // follow-up reload.
        if(mUpdateComplete) {
            Log.d(TAG, "Contacts changed, update cursor");
            mContactsCursor = null;
            new ContactAsyncTask().execute("");
            mUpdateComplete = false;
        } else {
            Log.d(TAG, "Contacts currently being updated, update again when completed");
            mContactChanged = true;
        }

    }

    /**
     * Gets an InputStream over the thumbnail photo of a contact
     * @param contactId = contact ID
     * @return InputStream used to decode the image, or null if there is no photo
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public InputStream openPhoto(long contactId) {
        InputStream input = null;
        byte[] bytes = null;
        Uri photoUri = null;
        Uri contacturi = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId  );
        photoUri = Uri.withAppendedPath( contacturi, "photo" );

        Cursor cursor = mContext.getContentResolver().query(photoUri,
                new String[] {"data15"}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Column 0 is data15, the only column requested.
                    bytes = cursor.getBlob(0);
                    if (bytes != null) {
                        input = new ByteArrayInputStream(bytes);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return input;
    }

    /**
     * Starts loading the contacts in the background.
     * After retrieval is done onContactsLoaded() will be called and contacts
     * can be accessed via getContacts()
     */
    public void requestContactsUpdate() {
        Log.d(TAG, "requestContactsUpdate");
        // Starts only when no LoadTask has run yet or the last one has finished; a call while one
        // is running does nothing.
        if(mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED) {
            mSearchContacts = null;
            synchronized (lock) {
                if (mTask != null) {
                    while (mTask.isCancelled()
                            && mTask.getStatus() == AsyncTask.Status.FINISHED) {
                        try {
                            lock.wait(50);
                        } catch (InterruptedException e) {
                            Log.d(TAG, "interupted while waiting task cancelation");
                        }
                    }
                }
                // Fresh friends are fetched with an empty filter, because the previous merge
                // removed the matched entries. The ID map is cleared, so getCachedContactById
                // returns null until the task fills a new one.
                mFbFriends = mController.getFacebookContactCtrl().getEvents().getFilteredFbFriends("");
                mContactIdToContactData.clear();
                allContactsSentToUI = false;
                mTask = new LoadTask();
                mTask.execute();
            }
        }
    }


    /**
     * The given cursor and friends map are ignored, the full update is requested.
     */
    @Override
    public void requestContactsUpdate(Cursor contactsCursor, Map<String, FacebookContactDataObject> mFbFriends) {
        requestContactsUpdate();

    }

    /**
     * Resort order of List 
     */
    @Override
    public void resortList() {
        // Forces a new query, so changed sort and display settings take effect; it starts
        // ContactAsyncTask without checking mUpdateComplete.
        mContactsCursor = null;
        new ContactAsyncTask().execute("");
        mUpdateComplete = false;
    }

    /**
     * Finds one or more contacts whose display name starts with the given filter text.
     * @param name the name to filter on, may be only partial
     * @return Array of contact IDs that match the given name
     */
    @Override
    public int[] searchContacts(String name) {
        TrieWrapperWrapper displayNames;
        int[] contactIds;
        // The trie and the ID array are read as one pair under lock, matching how
        // createDisplayNameTrie swaps them.
        synchronized (lock) {
            displayNames = mContactDisplayNames;
            contactIds = mContactIds;
        }
        if (displayNames == null)
            return new int[]{};
        name = name.trim();
        name = name.toLowerCase(Locale.getDefault());
        // Each query token must be the prefix of some name token. For example, "jo sm" matches
        // "John Smith", since "jo" starts "john" and "sm" starts "smith", but it does not match
        // "John Miller".
        String tokens[] = name.split("[ ]+");
        int size = mContacts.size();
        // The arrays are sized by the current mContacts; trie data IDs at or past that size are
        // ignored.
        boolean oldMatches[] = new boolean[size];
        boolean matches[] = new boolean[size];
        int numRows, matchCount = size;
        Arrays.fill( oldMatches, true );
        for(int i=0; i<tokens.length; i++) {
            // matches starts as all false, so it needs resetting only from the second token on.
            if(i>0) {
                Arrays.fill( matches, false );
            }

            // Key 2 matches the flag that createDisplayNameTrie gave every token.
            c_vector_long outNumbers = displayNames.prefix(tokens[i], 2, -1);
            numRows = (int) outNumbers.size();
            long l[] = new long[numRows];
            outNumbers.getArray(l);

            for (int j=0; j<numRows; j++) {
                int dataID = (int) l[j];
                if (dataID < size) {
                    matches[dataID] = true;
                }
            }

            for (int j=0; j<size; j++) {
                if (oldMatches[j] && !matches[j]) {		/* remove contacts with no match for this token */
                    --matchCount;
                }
                oldMatches[j] = oldMatches[j] & matches[j];		/* removing previous tokens with no match */
            }
        }
        // matchCount starts at the list size and drops once for each position when it first fails
        // a token, so it equals the number of positions still true.
        int contactIDs[] = new int[matchCount];
        // Positions are turned into contact IDs through the snapshot taken above.
        for (int i=0, count=0; i<size && count<matchCount; ++i) {
            if (oldMatches[i])
                contactIDs[count++] = contactIds[i];
        }

        return contactIDs;
    }

    /**
     * The main method to search phone numbers with prefix library
     * @param value the string to search for
     * @param maxResults number of maximum results needed
     * @return mapping of phone numbers to ContactData
     */
    @Override
    public ArrayList<ContactDataPhoneNumberPair> searchPhoneNumbers(String value, int maxResults)
    {
        ArrayList<ContactDataPhoneNumberPair> list = new ArrayList<ContactDataPhoneNumberPair>();

        if (mPhoneNumbers!=null)
        {
            // First pass: prefix matches on the lookup variants (key 4), up to maxResults of them.
            c_vector_pair_long_char result = mPhoneNumbers.prefixWithValue(value, 4, maxResults);
            int count = (int) result.size();

            ContactDataPhoneNumberPair temp;
            for (int i=0; i<count; ++i) {
                temp = createContactDataPhoneNumberPair(Long.valueOf(result.get(i).getFirst()), PhoneNumber.EPhoneNumberType.ePhoneNumber);
                list.add(temp);

            }

            // A second pass fills the remaining slots: input starting with a digit first goes
            // through PhoneNumberUtils.convertKeypadLettersToDigits, then stripNonAlphaDigits, and
            // the result is searched again, limited to the remaining count.
            int remainingResults = maxResults - list.size();		/* fill up the remaining results only if possible */
            if (remainingResults>=1) {
                if (Character.isDigit(value.charAt(0))) {
                    value = PhoneNumberUtils.convertKeypadLettersToDigits(value);
                }
                value = PhoneNumberUtils.stripNonAlphaDigits(value);
                if (value.length()>0) {		/* stripNonAlphaDigits may produce an empty number */
                    result = mPhoneNumbers.prefixWithValue( value, -8, remainingResults );
                    count = (int) result.size();

                    for (int i=0; i<count; ++i) {
                        temp = createContactDataPhoneNumberPair(Long.valueOf(result.get(i).getFirst()), PhoneNumber.EPhoneNumberType.ePhoneNumber);
                        list.add(temp);

                    }
                }
            }
        }

        return list;

    }

    @Override
    public void setAllContactsSentToUI(boolean status) {
        allContactsSentToUI = status;
    }

    @Override
    public void setCursorLoaded(boolean loaded){
        cursorLoaded = loaded;
    }

    @Override
    public void setFilterText(String filterText) {
        this.mFilterText = filterText;
    }

    @Override
    public void shutDown() throws Throwable {
    }

    @Override
    public void updateContactsInBackground() {
        // Folds changes like onContactsChange does, but also marks the cursor as not loaded and
        // leaves mContactsCursor in place. getCursorBriaContacts therefore queries again only if
        // that cursor is closed or empty.
        if(mUpdateComplete) {
            cursorLoaded = false;
            new ContactAsyncTask().execute("");
            mUpdateComplete = false;
        } else {
            Log.d(TAG, "updateContactsInBackground::Contacts currently being updated, update again when completed");
            mContactChanged = true;
        }
    }

    /**
     * Converts the stored cursor again, merges in Facebook friends, and rebuilds the name trie and
     * ID map off the main thread, staging the list in mContactsClone. onPostExecute publishes it
     * into mContacts and reports onContactsLoaded.
     */
    private class LoadTask extends AsyncTask<Void, Void, List<ContactData>> {

        Cursor c;

        protected List<ContactData> doInBackground(Void... args) {

            // The cursor is captured once, so a later reload that replaces mContactsCursor does
            // not change what this task reads.
            c = mContactsCursor;

            List<ContactData> contacts;
            synchronized(convertLock){
                try {

                    // A conversion error returns an empty list and leaves the trie, map and
                    // staging list untouched.
                    contacts = convertCursorToList(c);

                }catch(Exception e){
                    return new ArrayList<ContactData>();
                }
                // The trie is built after the merge, so its positions match the merged list,
                // Facebook-only entries included.
                contacts = mergeWithFbFriends(contacts);
                createDisplayNameTrie(contacts);
            }
            //  Map the contacts by ContactDataBase ID so we can get to them quickly
            SparseArray<ContactData> contactIdToContactData = new SparseArray<ContactData>();
            for( int i=0; i < contacts.size(); i++ )
            {
                ContactData cd = contacts.get(i);
                contactIdToContactData.put( cd.getId(), cd );
            }
            // The map is swapped in whole; readers see either the previous map or this one.
            mContactIdToContactData = contactIdToContactData;
            if(mContactsClone != null)
                mContactsClone.clear();

            mContactsClone = new ArrayList<ContactData>();
            mContactsClone.addAll(contacts);
            return contacts;
        }


        /**
         * Runs only if the task is cancelled: it clears the staging list and ID map, closes the
         * cursor and marks loading as done.
         */
        protected void onCancelled(List<ContactData> result){
            synchronized(lock){
                if(mContacts != null)
                    Log.e("LOG_TAG", "onCancelled: " + mContacts.size());

                if(mContactsClone != null){
                    mContactsClone.clear();
                    mContactIdToContactData.clear();
                    if(c != null && !c.isClosed())
                    {

                        c.close();

                    }
                }
                allContactsSentToUI = true;
                if(mContacts != null)
                    Log.e("LOG_TAG", "after onCancelled: " + mContacts.size());

            }
        }

        /**
         * Runs on the main thread and refills the existing mContacts object in place, so
         * references already handed out by getContacts see the new content.
         */
        protected void onPostExecute(List<ContactData> result){
            synchronized(lock){
                if(mContacts != null)
                    mContacts.clear();
                else
                    mContacts = new ArrayList<ContactData>();
                // mContactsClone holds the list from doInBackground; it is cleared right after the
                // copy.
                if(mContactsClone != null)
                    mContacts.addAll(mContactsClone);

                Log.d(TAG, "onPostExecute: " + mContacts.size());
                if(mContactsClone != null)
                    mContactsClone.clear();
                // An empty result means nothing more will arrive for this load.
                if(result.isEmpty())
                    allContactsSentToUI = true;


                // convertCursorToList leaves a fully read cursor after its last row, so this
                // normally ends the loading; a cursor still on a row starts another LoadTask.
                if(c != null){
                    if(c.isClosed() || c.isAfterLast()){
                        if(!c.isClosed()){

                            c.close();

                        }
                        allContactsSentToUI = true;
                    } else {
                        mTask = new LoadTask();
                        mTask.execute();
                        allContactsSentToUI = false;
                    }
                }
                //onMainThread
                Threading.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        fireOnContactsLoaded();
                    }
                });

            }

        }
    }

    /**
     * Reloads the contacts: reads the sorting settings, stops the photo worker, and rebuilds the
     * cursor, list, name trie and ID map through getCursorBriaContacts on its own thread, then
     * finishes on the main thread.
     */
    private class ContactAsyncTask extends AsyncTask<String, Void, Cursor>{

        @Override
        protected Cursor doInBackground(String... params) {

            mUpdateInProgress = true;
            // On the two device models listed, phonetic sorting is always on; elsewhere the
            // UsePhoneticSorting setting decides.
            if(Utils.getDevice().getModel() == Device.EModel.KindleFireHDX89_3rdGen || Utils.getDevice().getModel() == Device.EModel.KindleFireHDX7_3rdGen){
                mUsePhoneticNames = true;
            }
            else
                mUsePhoneticNames = mSettingsCtrl.getBool(ESetting.UsePhoneticSorting);

            Log.d(TAG, "ContactAsyncTask doInBackground started");

            // The worker is stopped because its queued positions refer to the list being replaced;
            // onPostExecute starts photo loading again.
            if(mLoadContactPhotoThread != null){
                Log.d(TAG, "Stop Photo Loading thread on contact loading. Restart after loading finished");
                mLoadContactPhotoThread.setShouldStopThread(true);
                mLoadContactPhotoThread.interrupt();
                mLoadContactPhotoThread.clearQueue();
                mLoadContactPhotoThread = null;
            }

            // Callers set mContactsCursor to null before starting this task, which is what makes
            // getCursorBriaContacts query again.
            return getCursorBriaContacts(params[0]);		// stores the cursor in mContactsCursor
        }

        @Override
        protected void onPostExecute(final Cursor cursor) {
            //onMainThread
            Threading.executeOnMainThread(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run()
                {
                    Log.d(TAG, "ContactAsyncTask - onPostExecute started");

                    // Tablet builds fill the cache synchronously; phone builds queue the first
                    // positions on the worker.
                    if(Utils.isTabletApp())
                        fillCacheMapForFirstNContacts();
                    else
                        loadPhotos(-1);
                    mUpdateInProgress = false;
                    // Observers notified from here already see isUpdateInProgress as false.
                    handleContactsUpdated(cursor);
                }

            });
        }
    }

    /**
     * add is a list position whose photo is to be loaded, and remove one whose photo is to be
     * evicted; -1 means none, and positions outside the list are skipped.
     */
    private static class PhotoQueueItem {
        int add, remove;

        public PhotoQueueItem(int add, int remove) {
            this.add = add;
            this.remove = remove;
        }
    }	

    /**
     * Photo worker that takes items from its queue, evicts and loads thumbnails, and interrupts
     * itself when the queue is empty, which ends run. The queue is guarded by the controller's
     * monitor, the same one its synchronized methods use.
     */
    private class LoadContactPhotoThread extends Thread {
        private boolean shouldStopThread;
        private ArrayList<PhotoQueueItem> queue = new ArrayList<PhotoQueueItem>();

        /**
         * The caller must hold the controller monitor, as run does.
         */
        private PhotoQueueItem getFromQueue(){
            PhotoQueueItem item;

            if(queue.size() == 0)
                item = null;
            else{           
                item = queue.get(0);
                queue.remove(0);
            }           

            return item;
        }

        public void addToQueue(PhotoQueueItem item){
            synchronized (ContactsController_new.this) {
                queue.add(item);
            }
            // Adding work clears a stop request, so a worker that was told to stop resumes
            // processing.
            shouldStopThread = false;
        }

        public void addToQueue(PhotoQueueItem[] array){
            synchronized (ContactsController_new.this) {
                for(int i=0; i<array.length; i++)
                    queue.add(array[i]);
            }

            shouldStopThread = false;
        }

        public void clearQueue(){
            synchronized (ContactsController_new.this) {
                if(!queue.isEmpty())
                    queue.clear();
            }
        }

        @SuppressLint("NewApi")
        public void run(){
            PhotoQueueItem item = null;

            while(!isInterrupted()){
                synchronized (ContactsController_new.this) {
                    item = getFromQueue();

                    // An empty queue makes the thread interrupt itself; the loop then exits, and
                    // startThread creates a new worker for later items.
                    if (item == null) {
                        interrupt();
                    }
                }

                // An item taken while the stop flag is set, or while the list is empty, is
                // dropped.
                if(item == null || shouldStopThread || mContacts.isEmpty())
                    continue;

                // remove is -1 when nothing should be evicted. The list is read under lock, and
                // positions past its current end are skipped.
                ContactData removeContact = null;
                ContactData contact = null;
                synchronized (lock) {
                    if(item.remove >= 0 && item.remove < mContacts.size())
                        removeContact = mContacts.get(item.remove);
                    if(item.add >= 0 && item.add < mContacts.size())
                        contact = mContacts.get(item.add);
                }
                // Eviction runs before loading; both happen outside lock because they touch only
                // the photo cache.
                if (removeContact!=null) {
                    int contactID = removeContact.getId();
                    removePhotoFromCache(contactID);
                }
                if (contact!=null) {
                    int contactID = contact.getId();
                    cachePhotoForScroll(contactID);
                }
            }
        }


        public void setShouldStopThread(boolean shouldStopThread) {
            this.shouldStopThread = shouldStopThread;
        }
    }

    /**
     * Rebuilds the phone-number trie and maps off the main thread. onPostExecute notifies
     * observers and clears mPhoneNumberAsyncTask, so the next handleContactsUpdated can start
     * another.
     */
    private class PhoneNumberAsyncTask extends AsyncTask<Void, Void, Void>{

        private long startTime;

        @Override
        protected Void doInBackground(Void... params) {

            Log.d(TAG, "PhoneNumberAsyncTask doInBackground started");

            startTime = new Date().getTime();
            getPhoneNumbers();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            Log.d(TAG, "PhoneNumberAsyncTask Finished. Took " + (new Date().getTime() - startTime));
            fireOnPhoneNumberListUpdated();
            mPhoneNumberAsyncTask = null;

        }
    }


}
