/*
 * Loads the device address book through the ContactsContract provider into a sorted list of
 * ContactData, and builds two native TrieWrapperWrapper indexes: display-name words keyed by list
 * position, and phone-number variants keyed by data row id. ContactAsyncTask builds the contact
 * cursor and mContacts, and its completion starts PhoneNumberAsyncTask, which rebuilds the phone
 * trie and its id maps. requestContactsUpdate runs LoadTask, which merges mFbFriends into a staged
 * copy that is swapped into mContacts under lock. Provider change callbacks arrive through
 * onContactsChange, where mUpdateComplete and mContactChanged turn a change that lands mid-reload
 * into one follow-up reload instead of a parallel one. Lookups by number, name or id use the tries
 * and maps when they are built, fall back to provider queries, and also read the softphone entries
 * kept in the local ContactsDB.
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
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Contactables;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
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
import com.lanvino.common.controller.contact.local.data.PhoneNumber.EPhoneNumberType;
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

public class ContactsController extends RCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents> implements
        ContactsObserver.ContactsChangeListener, IContactsCtrlEvents
{

    /**
     * Static bitmap cache keyed by contact id and shared by every instance. It stays null until
     * fillCacheMapForFirstNContacts or loadPhotos(-1) creates it with capacity 100. The photo
     * worker thread and getCachedPhoto read and write it through the map.
     */
    private static CachedMap<Integer, Bitmap> mCachedMapOfContactPhotos;
    /**
     * Last list position passed to loadPhotos. -2 means no scroll position has been seen yet, and
     * -1 is taken by loadPhotos for the initial bulk load, so neither value can be a real
     * position.
     */
    private int mLastPos = -2;
    /**
     * Current photo worker. startThread replaces it when it has been interrupted (run() interrupts
     * itself once its queue is empty) or has died. ContactAsyncTask stops it before a reload
     * because the worker indexes into mContacts.
     */
    private LoadContactPhotoThread mLoadContactPhotoThread = null;
    /**
     * Both columns are chosen in getCursorBriaContacts_new from the sort and display settings.
     * getSimpleContactDataFromBaseContactData reads the display name from whatever column
     * mDisplayColumn names, so with SORT_KEY_PRIMARY or SORT_KEY_ALTERNATIVE the shown name is
     * that sort key string.
     */
    private String mSortColumn = Contacts.DISPLAY_NAME; 
    private String mDisplayColumn = Contacts.DISPLAY_NAME;
    /**
     * mContacts is the sorted list handed out by getContacts. getCursorBriaContacts replaces its
     * reference, while LoadTask.onPostExecute clears and refills the same object under lock.
     * mSearchContacts is only pruned on delete and cleared in requestContactsUpdate.
     */
    private ArrayList<ContactData> mContacts, mSearchContacts;
    /**
     * Set false whenever a LoadTask starts. Set true when a LoadTask gets an empty result, finds
     * its cursor exhausted or closed, or is cancelled.
     */
    private boolean allContactsSentToUI;
    /**
     * Reload gate. mUpdateComplete is false while a ContactAsyncTask is running, and
     * mContactChanged records that another change arrived meanwhile, so handleContactsUpdated can
     * start exactly one more reload.
     */
    private boolean mUpdateComplete = true;
    private boolean mContactChanged = false;
    private ISettingsCtrlActions mSettingsCtrl;

    /**
     * Word trie over lowercased display names. Each keyword's key is the index of its contact in
     * the list given to createDisplayNameTrie, stored under field 2. mContactIds holds that same
     * list's contact ids, so searchContacts can turn a matched index back into an id.
     */
    private TrieWrapperWrapper mContactDisplayNames = null;
    private int[] mContactIds = new int[0];

    /**
     * Contact id to ContactData cache. Pair builders and getCachedContactById use it to avoid
     * provider queries; a miss costs a full getContactById.
     */
    private SparseArray<ContactData> mContactIdToContactData = new SparseArray<ContactData>();
    /**
     * Staging list that LoadTask fills in the background and onPostExecute copies into mContacts
     * under lock. It is cleared after the copy and on cancellation.
     */
    private ArrayList<ContactData> mContactsClone;
    private String mSearchFilter = "";

    /**
     * Phone trie keyed by data row id. addPhoneNumber stores each number under several field
     * flags: 1 as given, 2 formatted, 4 dialable, 8 country code plus national number, 16
     * national, 32 subscriber, 64 extension. getPhoneNumbers builds this trie and the four maps
     * below from local copies and assigns them only after all five are complete.
     */
    private TrieWrapperWrapper mPhoneNumbers = null;
    /**
     * Data row id to owning contact id. getContactID and the pair builders use it to turn trie
     * hits into contacts; trie ids without an entry here are skipped.
     */
    private LongSparseArray<Integer> mPhoneDataIDToContactID = new LongSparseArray<Integer>();
    /**
     * Contact id to all of its phone data row ids, in the order rows were read. Softphone ids are
     * appended after provider rows.
     */
    private SparseArray<ArrayList<Long>> mContactIDToPhoneDataID = new SparseArray<ArrayList<Long>>();
    private LongSparseArray<Integer> mPhoneDataIDToSubtype = new LongSparseArray<Integer>();
    private LongSparseArray<String> mPhoneDataIDToLabel = new LongSparseArray<String>();

    /**
     * mContactsCursor is the last contact cursor built. Setting it to null forces
     * getCursorBriaContacts to query again instead of reusing it.
     */
    private Context mContext;
    private Cursor mContactsCursor;
    private boolean cursorLoaded = false;
    private String mFilterText;

    /**
     * Content URI for the first pass of the contact query, chosen once in the constructor from the
     * API level.
     */
    private Uri mUri;
    private IController mController;
    /**
     * FB friends keyed by "First Last". mergeWithFbFriends removes each entry it matches to a
     * local contact, so the map shrinks on every merge.
     */
    private Map<String, FacebookContactDataObject> mFbFriends;
    /**
     * Static and shared by every instance. Set only by initContactAccount, and only while the sync
     * feature setting is on.
     */
    private static NabSyncAccountUtil.ContactAccount mContactAccount = null;
    private boolean mUpdateInProgress = false;

    /**
     * Static placeholder bitmap, loaded only in the tablet app. fillCacheMapForFirstNContacts
     * stores it for contacts without a photo.
     */
    private static Bitmap mDefaultAvatar;
    
    /**
     * Non-null while a phone trie rebuild runs. handleContactsUpdated starts a new one only when
     * this is null, and PhoneNumberAsyncTask.onPostExecute resets it.
     */
    private AsyncTask<Void, Void, Void> mPhoneNumberAsyncTask;

    /**
     * Refreshed at the start of every ContactAsyncTask from the device model or the
     * UsePhoneticSorting setting. It switches the cursor projection, how sort keys are built, and
     * the three-group ordering in convertCursorToList.
     */
    private boolean mUsePhoneticNames = false;

    /**
     * Last list size logged by getContacts, so the size is logged only when it changes. -1 makes
     * the first call log.
     */
    int mPrevContactSize = -1;

    /**
     * Monitor for swapping mContacts between LoadTask callbacks and readers, for cursor reads in
     * getSimpleContactDataFromBaseContactData, and for starting LoadTask in requestContactsUpdate.
     */
    private Object lock;
    
    /**
     * Wires settings, the URI choice, the tablet placeholder and the contact account, then
     * registers for provider change callbacks. No load starts here; the first load comes from a
     * change callback, resortList, updateContactsInBackground or requestContactsUpdate.
     */
    @SuppressLint("NewApi")
	public ContactsController(IController controller) {

        mContext = controller.getContext();
        mSettingsCtrl = controller.getSettingsCtrl().getEvents();
        mController = controller;
        mContactsCursor = null;
        mFilterText = "";
        // Contactables.CONTENT_URI exists only from JELLY_BEAN_MR2, so older devices query the
        // generic Data table for the same first pass.
        if (!Utils.isCompatible(Build.VERSION_CODES.JELLY_BEAN_MR2))
        {
            mUri = Data.CONTENT_URI;
        }
        else
        {
            mUri = Contactables.CONTENT_URI;
        }

        if (Utils.isTabletApp())
        {
            mDefaultAvatar = Utils.getResourceBitmapDrawable("contact_default_picture").getBitmap();
        }

        // initContactAccount reads mSettingsCtrl, so it has to run after mSettingsCtrl is assigned
        // above.
        initContactAccount();

        // The observer calls onContactsChange on every provider change; that method starts or
        // queues a ContactAsyncTask.
        mObserver = new ContactsObserver(mContext);
        mObserver.addContactsChangeListener(this);
        mContactsCursor = null;
        
        lock = new Object();
    }

    /**
     * convertCursorToList tests only the first character of a contact's primary sort key against
     * these three tables with String.contains. A contact with a phonetic name whose key starts
     * with any character in them goes to the first group of the final order.
     */
    private final String mHiragana = "\u3040\u3041\u3042\u3043\u3044\u3045\u3046\u3047\u3048\u3049\u304a\u304b\u304c\u304d\u304e\u304f\u3050\u3051\u3052\u3053\u3054\u3055\u3056\u3057\u3058\u3059\u305a\u305b\u305c\u305d\u305e\u305f\u3060\u3061\u3062\u3063\u3064\u3065\u3066\u3067\u3068\u3069\u306a\u306b\u306c\u306d\u306e\u306f\u3070\u3071\u3072\u3073\u3074\u3075\u3076\u3077\u3078\u3079\u307a\u307b\u307c\u307d\u307e\u307f\u3080\u3081\u3082\u3083\u3084\u3085\u3086\u3087\u3088\u3089\u308a\u308b\u308c\u308d\u308e\u308f\u3090\u3091\u3092\u3093\u3094\u3095\u3096\u3097\u3098\u3099\u309a\u309b\u309c\u309d\u309e\u309f";
    private final String mKatakana = "\u30a0\u30a1\u30a2\u30a3\u30a4\u30a5\u30a6\u30a7\u30a8\u30a9\u30aa\u30ab\u30ac\u30ad\u30ae\u30af\u30b0\u30b1\u30b2\u30b3\u30b4\u30b5\u30b6\u30b7\u30b8\u30b9\u30ba\u30bb\u30bc\u30bd\u30be\u30bf\u30c0\u30c1\u30c2\u30c3\u30c4\u30c5\u30c6\u30c7\u30c8\u30c9\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d0\u30d1\u30d2\u30d3\u30d4\u30d5\u30d6\u30d7\u30d8\u30d9\u30da\u30db\u30dc\u30dd\u30de\u30df\u30e0\u30e1\u30e2\u30e3\u30e4\u30e5\u30e6\u30e7\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ee\u30ef\u30f0\u30f1\u30f2\u30f3\u30f4\u30f5\u30f6\u30f7\u30f8\u30f9\u30fa\u30fb\u30fc\u30fd\u30fe\u30ff";
    private final String mHankakuKana = "\uff61\uff62\uff63\uff64\uff65\uff66\uff67\uff68\uff69\uff6a\uff6b\uff6c\uff6d\uff6e\uff6f\uff70\uff71\uff72\uff73\uff74\uff75\uff76\uff77\uff78\uff79\uff7a\uff7b\uff7c\uff7d\uff7e\uff7f\uff80\uff81\uff82\uff83\uff84\uff85\uff86\uff87\uff88\uff89\uff8a\uff8b\uff8c\uff8d\uff8e\uff8f\uff90\uff91\uff92\uff93\uff94\uff95\uff96\uff97\uff98\uff99\uff9a\uff9b\uff9c\uff9d\uff9e\uff9f";

    /**
     * Turns the contact cursor into the final sorted list. Without phonetic mode every row goes
     * into one list. With phonetic mode rows are split into three groups (phonetic name starting
     * with a table character, other phonetic names, no phonetic name), each sorted on its own and
     * concatenated in that order. On JELLY_BEAN_MR2 and later, contacts that only have local
     * softphones or SIP addresses are appended before sorting. ContactSortOrder 1 sorts by primary
     * key; any other value sorts by alternative key.
     */
    @SuppressWarnings("deprecation")
    private ArrayList<ContactData> convertCursorToList(Cursor cursor)
    {
        Log.d("ContactsController", "convertCursorToList start");
        ArrayList<ContactData> lList = new ArrayList<ContactData>();
        ArrayList<ContactData> lPhonetic = new ArrayList<ContactData>();
        ArrayList<ContactData> lAlphaPhonetic = new ArrayList<ContactData>();
        ArrayList<ContactData> lNoPhonetic = new ArrayList<ContactData>();

        // The first row is read before the moveToNext loop because moveToFirst has already moved
        // onto it. A null or empty cursor skips to the extra contacts, which can still fill the
        // list.
        if (cursor != null && cursor.moveToFirst())
        {
            ContactData data = getSimpleContactDataFromCursor(cursor, null);
            if (mUsePhoneticNames)
            {
                if (data.getHasPhoneticName())
                {
                    // Only contacts with hasPhoneticName set reach this test.
                    // getSimpleContactDataFromBaseContactData sets that flag only after building
                    // the primary key from a non-empty phonetic name, so substring(0, 1) has a
                    // character to read.
                    if (mHiragana.contains(data.getSortKeyPrimary().substring(0, 1))
                            || mKatakana.contains(data.getSortKeyPrimary().substring(0, 1))
                            || mHankakuKana.contains(data.getSortKeyPrimary().substring(0, 1)))
                    {
                        lPhonetic.add(data);
                    }
                    else
                    {
                        lAlphaPhonetic.add(data);
                    }
                }
                else
                {
                    lNoPhonetic.add(data);
                }
            }
            else
            {
                lList.add(data);
            }

            // The remaining rows get the same three-way grouping as the first row.
            while (cursor.moveToNext())
            {
                data = getSimpleContactDataFromCursor(cursor, null);
                if (mUsePhoneticNames)
                {
                    if (data.getHasPhoneticName())
                    {
                        if (mHiragana.contains(data.getSortKeyPrimary().substring(0, 1))
                                || mKatakana.contains(data.getSortKeyPrimary().substring(0, 1))
                                || mHankakuKana.contains(data.getSortKeyPrimary().substring(0, 1)))
                        {
                            lPhonetic.add(data);
                        }
                        else
                        {
                            lAlphaPhonetic.add(data);
                        }

                    }
                    else
                    {
                        lNoPhonetic.add(data);
                    }
                }
                else
                {
                    lList.add(data);
                }
            }
        }

        // Contacts that exist only through local softphone entries or SIP rows are added on
        // JELLY_BEAN_MR2 and later.
        if (Utils.isCompatible(Build.VERSION_CODES.JELLY_BEAN_MR2))
        {
            // loadSoftPhoneNumbers returns the contact ids that have softphones in ContactsDB, or
            // null when there are none.
            int[] softPhoneIDArray = loadSoftPhoneNumbers();
            if (softPhoneIDArray != null)
            {
                ContactsDB db = new ContactsDB(mContext);
                for (int nextID = 0; nextID < softPhoneIDArray.length; nextID++)
                {
                    // getContactById runs several provider queries per id and returns null when
                    // the contact no longer exists, so deleted contacts are skipped.
                    ContactData cData = getContactById(softPhoneIDArray[nextID]);
                    if (cData != null)
                    {
                        boolean found = false;
                        // contains relies on ContactData.equals, and the id scans below catch
                        // copies with the same id but a different object. A contact is added only
                        // when both checks miss it, so cursor rows are never duplicated.
                        if (!lList.contains(cData) && !lPhonetic.contains(cData) && !lAlphaPhonetic.contains(cData)
                                && !lNoPhonetic.contains(cData))
                        {
                            for (ContactData already : lList)
                            {
                                if (already.getId() == cData.getId()) found = true;
                            }

                            for (ContactData already : lPhonetic)
                            {
                                if (already.getId() == cData.getId()) found = true;
                            }

                            for (ContactData already : lAlphaPhonetic)
                            {
                                if (already.getId() == cData.getId()) found = true;
                            }

                            for (ContactData already : lNoPhonetic)
                            {
                                if (already.getId() == cData.getId()) found = true;
                            }

                            if (!found)
                            {
                                // These contacts did not come from the cursor, so their sort keys
                                // are made from their names. Example: display "Ann Lee", first
                                // "Ann", last "Lee" gives primary "Ann Lee" and alternative "Lee,
                                // Ann". With no last name both keys are the display name.
                                cData.setSortKeyPrimary(cData.getDisplayName());
                                if (cData.getLastName() != null && !cData.getLastName().isEmpty())
                                {
                                    cData.setSortKeyAlternative(cData.getLastName() + ", " + cData.getFirstName());
                                }
                                else
                                {
                                    cData.setSortKeyAlternative(cData.getDisplayName());
                                }

                                if (mUsePhoneticNames)
                                {
                                    if (cData.getHasPhoneticName())
                                    {
                                        if (mHiragana
                                                .contains(cData.getSortKeyPrimary().substring(0, 1))
                                                || mKatakana
                                                        .contains(cData.getSortKeyPrimary().substring(0, 1))
                                                || mHankakuKana.contains(cData.getSortKeyPrimary().substring(0,
                                                        1)))
                                        {
                                            lPhonetic.add(cData);
                                        }
                                        else
                                        {
                                            lAlphaPhonetic.add(cData);
                                        }
                                    }
                                    else
                                    {
                                        lNoPhonetic.add(cData);
                                    }
                                }
                                else
                                {
                                    lList.add(cData);
                                }
                            }
                        }
                    }
                }
                Log.d("ContactsController", "convertCursorToList() - close database");
                db.close();
            }

            // One entry per SIP data row, ordered by contact id, so the same id can repeat. A
            // repeat is caught by the id scans because the first copy has already been added to
            // one of the lists.
            ArrayList<Integer> sipCursor = getSipAddressCursor();

            if (sipCursor != null)
            {
                ContactsDB db = new ContactsDB(mContext);
                for (int nextID = 0; nextID < sipCursor.size(); nextID++)
                {
                    ContactData cData = getContactById(sipCursor.get(nextID));
                    if (cData != null)
                    {
                        boolean found = false;
                        if (!lList.contains(cData) && !lPhonetic.contains(cData) && !lAlphaPhonetic.contains(cData)
                                && !lNoPhonetic.contains(cData))
                        {
                            for (ContactData already : lList)
                            {
                                if (already.getId() == cData.getId()) found = true;
                            }

                            for (ContactData already : lPhonetic)
                            {
                                if (already.getId() == cData.getId()) found = true;
                            }

                            for (ContactData already : lAlphaPhonetic)
                            {
                                if (already.getId() == cData.getId()) found = true;
                            }

                            for (ContactData already : lNoPhonetic)
                            {
                                if (already.getId() == cData.getId()) found = true;
                            }

                            if (!found)
                            {
                                cData.setSortKeyPrimary(cData.getDisplayName());
                                // Here the alternative key is always built from the last and first
                                // names. Example: last "Lee", first "Ann" gives "Lee, Ann".
                                cData.setSortKeyAlternative(cData.getLastName() + ", " + cData.getFirstName());
                                if (mUsePhoneticNames)
                                {
                                    if (cData.getHasPhoneticName())
                                    {
                                        if (mHiragana
                                                .contains(cData.getSortKeyPrimary().substring(0, 1))
                                                || mKatakana
                                                        .contains(cData.getSortKeyPrimary().substring(0, 1))
                                                || mHankakuKana.contains(cData.getSortKeyPrimary().substring(0,
                                                        1)))
                                        {
                                            lPhonetic.add(cData);
                                        }
                                        else
                                        {
                                            lAlphaPhonetic.add(cData);
                                        }
                                    }
                                    else
                                    {
                                        lNoPhonetic.add(cData);
                                    }
                                }
                                else
                                {
                                    lList.add(cData);
                                }
                            }
                        }
                    }
                }
                Log.d("ContactsController", "convertCursorToList() - close database 2");
                db.close();
            }
        }

        Log.d("ContactsController", "convertCursorToList list created");
        if (mUsePhoneticNames)
        {
            Log.d("ContactsController", "convertCursorToList lPhonetic.size(): " + lPhonetic.size());
            Log.d("ContactsController", "convertCursorToList lAlphaPhonetic.size(): " + lAlphaPhonetic.size());
            Log.d("ContactsController", "convertCursorToList lNoPhonetic.size(): " + lNoPhonetic.size());
            // sortContactsList takes inclusive bounds, hence size() - 1. Lists of zero or one
            // element need no sort and are skipped.
            if (lPhonetic.size() > 1)
            {
                sortContactsList(lPhonetic, 0, lPhonetic.size() - 1,
                        (mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1));
            }
            if (lAlphaPhonetic.size() > 1)
            {
                sortContactsList(lAlphaPhonetic, 0, lAlphaPhonetic.size() - 1,
                        (mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1));
            }
            if (lNoPhonetic.size() > 1)
            {
                sortContactsList(lNoPhonetic, 0, lNoPhonetic.size() - 1,
                        (mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1));
            }
            // Appending after sorting keeps each group internally ordered: table-character
            // phonetic names first, then other phonetic names, then contacts without one.
            lList.addAll(lPhonetic);
            lList.addAll(lAlphaPhonetic);
            lList.addAll(lNoPhonetic);
            Log.d("ContactsController", "convertCursorToList lList.size(): " + lList.size());
        }
        else
        {
            Log.d("ContactsController", "convertCursorToList lList.size(): " + lList.size());
            if (lList.size() > 1)
            {
                sortContactsList(lList, 0, lList.size() - 1, (mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1));
            }
        }
        return lList;
    }

    /**
     * Builds a contact/number pair for one phone data row using only in-memory state: subtype (0
     * when unknown), the first formatted (field 2) trie value, the label and the owning contact. A
     * null id returns null. mPhoneNumbers has to be built; searchPhoneNumbers checks that before
     * calling.
     */
    private ContactDataPhoneNumberPair createContactDataPhoneNumberPair(Long aDataID, EPhoneNumberType aType)
    {
        ContactDataPhoneNumberPair temp = null;
        if (aDataID != null)
        {
            int lSubType = mPhoneDataIDToSubtype.get(aDataID, 0);
            c_vector_char fieldValues = mPhoneNumbers.get(aDataID, 2);
            String lPhone = (fieldValues != null && fieldValues.size() > 0) ? fieldValues.get(0) : null;
            String aLabelString = mPhoneDataIDToLabel.get(aDataID);
            PhoneNumber lPhoneNumber = new PhoneNumber(aType, lSubType, lPhone, false, aLabelString, aDataID);

            Integer lId = -1;
            // An unmapped row yields -1. getContactCursorByID rejects negative ids, so the pair
            // then carries a null contact.
            lId = mPhoneDataIDToContactID.get(aDataID, -1);

            ContactData lCD = mContactIdToContactData.get(lId, null);
            if (lCD == null)
            {
                // Cache miss. Will slow things down.
                lCD = getContactById(lId);
            }

            temp = new ContactDataPhoneNumberPair(lCD, lPhoneNumber);
        }
        return temp;
    }

    /**
     * Rebuilds the display-name word trie from the given list. Each display name is lowercased
     * with the default locale and split on runs of spaces, and every non-empty word is added under
     * field 2 with the contact's list index as key. Example: index 3 named "Mary Ann Smith" adds
     * "mary", "ann" and "smith", all keyed 3. The new trie is assigned to mContactDisplayNames
     * only after it is complete.
     */
    private void createDisplayNameTrie(List<ContactData> lContacts)
    {
        long start = new Date().getTime();

        c_vector_long toKeywords = new c_vector_long();
        c_vector_char keywords = new c_vector_char();
        c_vector_int toFields = new c_vector_int();

        // mContactIds is reallocated to the list length so that trie key i always has a matching
        // id at mContactIds[i].
        int numKeywords = lContacts.size();
        mContactIds = new int[numKeywords];
        for (int i = 0; i < numKeywords; ++i)
        {
            ContactData nextContact = lContacts.get(i);
            // Save id in a list than can be accesed in constant time
            mContactIds[i] = nextContact.getId();
            // Add display name to the display name trie
            String displayName = nextContact.getDisplayName();
            if (displayName != null && !TextUtils.isEmpty(displayName))
            {
                // The pattern splits only on spaces, and a leading space gives an empty first
                // token that the isEmpty check skips. Example: " Bo Li" gives "", "bo" and "li",
                // and only the last two are indexed.
                String[] words = displayName.toLowerCase(Locale.getDefault()).split("[ ]+");
                for (int j = 0; j < words.length; j++)
                {
                    if (!TextUtils.isEmpty(words[j]))
                    {
                        toKeywords.add(i);
                        keywords.add(words[j], words[j].length());
                        toFields.add(2);
                    }
                }
            }
        }

        // The three vectors are parallel: entry k of each describes the same keyword, so every add
        // above writes to all three.
        TrieWrapperWrapper newTrie = new TrieWrapperWrapper();
        newTrie.set(toKeywords, keywords, keywords, toFields);
        mContactDisplayNames = newTrie;

        Log.v("ContactsController", "Finished loading display names (" + keywords.size() + "). Took "
                + (new Date().getTime() - start));
    }

    /**
     * Appends all keyword variants of one number to the three parallel vectors under the given
     * data id. An empty number adds nothing. When the phone controller parses the number with a
     * country code it adds the formatted, dialable, country-plus-national, national and subscriber
     * forms, plus the extension on its own when there is one, and the number as given under field
     * 1. Otherwise the sanitized number is stored under both field 4 and field 2.
     */
    private void addPhoneNumber(String aPhoneNumber, long aDataID, c_vector_long toKeywords, c_vector_char keywords,
            c_vector_int toFields)
    {
        if (!TextUtils.isEmpty(aPhoneNumber))
        {
            toKeywords.add(aDataID);
            keywords.add(aPhoneNumber, aPhoneNumber.length());
            toFields.add(1);
            PhoneNumberData lPhoneNumberData = mController.getPhoneCtrl().getEvents()
                    .getPhoneNumber(aPhoneNumber);
            // getPhoneNumber can return null, and a country code of -1 means the parse found none.
            // Both cases use the sanitized fallback below.
            if (lPhoneNumberData != null && lPhoneNumberData.getCountryCode() > -1)
            {
                // An extension is appended to the national, subscriber and country-plus-national
                // forms with an "X" separator. Example: national "5550100" with extension "12"
                // gives "5550100X12" under field 16, and "12" alone under field 64.
                String ext = "";
                if (!TextUtils.isEmpty(lPhoneNumberData.getExtension()))
                {
                    ext = "X" + lPhoneNumberData.getExtension();
                }
                String lFormattedNumber = PhoneNumberUtils.getFormattedNumber(lPhoneNumberData);
                toKeywords.add(aDataID);
                keywords.add(lFormattedNumber, lFormattedNumber.length());
                toFields.add(2);

                // The dialable form goes under field 4, the field used by getContactID,
                // getListOfIdsByPhoneNumber and searchPhoneNumbers.
                String aDialableNumber = lPhoneNumberData.getLookupNumber();
                toKeywords.add(aDataID);
                keywords.add(aDialableNumber, aDialableNumber.length());
                toFields.add(4);

                String aCountryAndNational = lPhoneNumberData.getCountryCode()
                        + lPhoneNumberData.getNationalSignificantNumber() + ext;
                toKeywords.add(aDataID);
                keywords.add(aCountryAndNational, aCountryAndNational.length());
                toFields.add(8);

                String aNationalNumber = lPhoneNumberData.getNationalSignificantNumber() + ext;
                toKeywords.add(aDataID);
                keywords.add(aNationalNumber, aNationalNumber.length());
                toFields.add(16);

                String aSubscriberNumber = lPhoneNumberData.getSubscriberNumber() + ext;
                toKeywords.add(aDataID);
                keywords.add(aSubscriberNumber, aSubscriberNumber.length());
                toFields.add(32);

                if (!TextUtils.isEmpty(lPhoneNumberData.getExtension()))
                {
                    String aExtension = lPhoneNumberData.getExtension();
                    toKeywords.add(aDataID);
                    keywords.add(aExtension, aExtension.length());
                    toFields.add(64);
                }

            }
            else
            {
                // Unparsed numbers only lose + space - ( ). Example: "(555) 010-0000" becomes
                // "5550100000". It is stored as both dialable (4) and formatted (2), so lookups
                // and display both find a value.
                String lNumber = sanitizeNumber(aPhoneNumber);
                toKeywords.add(aDataID);
                keywords.add(lNumber, lNumber.length());
                toFields.add(4);
                toKeywords.add(aDataID);
                keywords.add(lNumber, lNumber.length());
                toFields.add(2);
            }
        }
    }

    /**
     * Sent after deleteContactById has removed the contact from the provider, ContactsDB and the
     * in-memory lists.
     */
    private void fireOnContactDeleted()
    {
        notifyObserver(new INotificationAction<IContactsCtrlObserver>() {
            @Override
            public void execute(IContactsCtrlObserver observer)
            {
                observer.onContactDeleted();
            }
        });
    }

    /**
     * Sent through notifyOnContactsChange when a ContactAsyncTask load completes and no further
     * change is pending.
     */
    private void fireOnContactListChanged()
    {
        notifyObserver(new INotificationAction<IContactsCtrlObserver>() {
            @Override
            public void execute(IContactsCtrlObserver observer)
            {
                observer.onContactListChanged();
            }
        });
    }

    /**
     * Sent at the end of every LoadTask.onPostExecute, including chained runs, after mContacts has
     * been refilled.
     */
    private void fireOnContactsLoaded()
    {
        notifyObserver(new INotificationAction<IContactsCtrlObserver>() {
            @Override
            public void execute(IContactsCtrlObserver observer)
            {
                observer.onContactsLoaded();
            }
        });
    }

    /**
     * Sent after PhoneNumberAsyncTask has installed the new phone trie and maps.
     */
    private void fireOnPhoneNumberListUpdated()
    {
        notifyObserver(new INotificationAction<IContactsCtrlObserver>() {
            @Override
            public void execute(IContactsCtrlObserver observer)
            {
                observer.onPhoneNumberListUpdated();
            }
        });
    }

    /**
     * Reloads the thumbnail for a contact and stores it in the static cache, replacing any cached
     * entry. Negative ids are ignored. It runs on the photo worker thread, and the map has to
     * exist, which loadPhotos(-1) ensures before the worker starts.
     */
    private void cachePhotoForScroll(final int currContactId)
    {
        if (currContactId >= 0)
        {
            // check if the photo is already cached
            if (getCachedPhoto(currContactId) != null)
            {
                removePhotoFromCache(currContactId);
            }
            // load the new photo in
            mCachedMapOfContactPhotos.put(currContactId, loadSmallPictureForContactId(currContactId));
        }
    }

    /**
     * Ids of 0 or below return null without touching the map; otherwise a cache miss also returns
     * null. The map has to have been created first.
     */
    public static Bitmap getCachedPhoto(int currContactId)
    {

        if (currContactId > 0)
        {
            return mCachedMapOfContactPhotos.get(currContactId);
        }
        return null;
    }

    /**
     * ArrayList.clone gives a new list holding the same ContactData objects. Later changes to
     * either list's membership do not reach the other, but changes to a contact do.
     */
    private <T> ArrayList<T> getClonedContacts(ArrayList<T> input)
    {
        return (ArrayList<T>) input.clone();
    }

    /**
     * Null until initContactAccount has found an account with the sync feature enabled.
     */
    public static NabSyncAccountUtil.ContactAccount getContactAccount()
    {
        return mContactAccount;
    }

    /**
     * Data rows for one contact with a five-column projection. If that query throws or returns
     * null, it is retried with a null projection, which returns every column. Negative ids return
     * null without a query. The caller owns and closes the cursor. It is synchronized on the
     * controller, the same monitor used by getContactID and the photo queue.
     */
    private synchronized Cursor getContactCursorByID(long aContactID)
    {
        Cursor aContactCursor = null;
        if (aContactID >= 0)
        {
            String where = String.format("%s = ?", Data.CONTACT_ID);
            String[] args = {String.valueOf(aContactID)};
            String projection[] = new String[] {

                    Data.CONTACT_ID,
                    Data.RAW_CONTACT_ID,
                    Data._ID,
                    Data.DISPLAY_NAME,
                    Data.PHOTO_ID,

            };
            try
            {
                aContactCursor = mContext.getContentResolver().query(Data.CONTENT_URI, projection,
                        where, args, null);
            }
            catch (Exception ex)
            {
                if (aContactCursor != null)
                {
                    aContactCursor.close();
                    aContactCursor = null;
                }
            }
            if (aContactCursor == null)
            {
                aContactCursor = mContext.getContentResolver().query(Data.CONTENT_URI, null, where,
                        args, null);
            }
        }
        return aContactCursor;
    }

    /**
     * Fills all information in ContactData based in the Base Contact Data
     */
    private ContactData getContactDataFromBaseContactData(ContactDataBase aBaseContactData)
    {

        // Builds a full contact from a copy of the base data: phones, first SIP address, given and
        // family names, company and email, each from its own provider query. A null base returns
        // null, which is how unknown ids from getBaseContactById come out of getContactById as
        // null.
        Cursor aCursor = null;
        Cursor nameCursor = null;
        ContactData contactData = null;

        if (aBaseContactData != null)
        {
            int aContactID = aBaseContactData.getId();

            contactData = new ContactData(aBaseContactData);

            // getPhoneNumbersForContactID clears and refills the contact's own phone list. A null
            // result only means the phone query failed; the contact is still returned without
            // phones.
            if (getPhoneNumbersForContactID(aContactID, contactData.getPhones()) == null)
            {
                Log.w("ContactsController", "No phones found for contact ID " + aContactID);
            }

            try
            {
                // Only the first SIP row is used; any further SIP addresses of the contact are
                // ignored.
                aCursor = getSipAddressCursorByContactID(aContactID);
                if (aCursor != null)
                {
                    int sipAddressIndex = aCursor.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS);
                    if (aCursor.moveToFirst())
                    {
                        String sipAddress = aCursor.getString(sipAddressIndex);
                        if (!TextUtils.isEmpty(sipAddress))
                        {
                            contactData.setSipAddress(sipAddress);
                        }
                    }
                }
            }
            finally
            {
                if (aCursor != null)
                {
                    aCursor.close();
                }
            }

            try
            {
                nameCursor = getStNameCursorByContactID(aContactID);
                if (nameCursor != null)
                {
                    // Names are set only when a StructuredName row exists, and each becomes ""
                    // when the row's value is null or empty. Without a row they stay as copied
                    // from the base data.
                    if (nameCursor.moveToFirst())
                    {
                        String firstName = nameCursor.getString(nameCursor.getColumnIndex(CommonDataKinds.StructuredName.GIVEN_NAME));
                        if (firstName != null && !firstName.isEmpty())
                        {
                            contactData.setFirstName(firstName);
                        }
                        else
                        {
                            contactData.setFirstName("");
                        }
                        String lastName = nameCursor.getString(nameCursor.getColumnIndex(CommonDataKinds.StructuredName.FAMILY_NAME));
                        if (lastName != null && !lastName.isEmpty())
                        {
                            contactData.setLastName(lastName);
                        }
                        else
                        {
                            contactData.setLastName("");
                        }
                    }
                }
                // Company and email are looked up even when there is no name row. Both return ""
                // when nothing is found or the query fails.
                contactData.setCompany(getOrganizationForContactId(aContactID));
                contactData.setEmail(getEmailForContactId(aContactID));
            }
            finally
            {
                if (nameCursor != null)
                {
                    nameCursor.close();
                }
            }
        }
        return contactData;
    }

    /**
     * Maps a raw contact URI to its aggregate contact id using the application context, returning
     * -1 when the URI has no row. The cursor is closed in every case through finally.
     */
    public static int getContactIdFromRawContactId(Uri rawContactUri)
    {
        Cursor c = Utils.getContext().getContentResolver()
                .query(rawContactUri, new String[] {ContactsContract.RawContacts.CONTACT_ID},
                        null, null, null);
        try
        {
            if (c.moveToFirst())
                return c.getInt(c.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
            return -1;
        }
        finally
        {
            if (c != null)
            {
                c.close();
                c = null;
            }
        }
    }

    /**
     * Two-pass query for the contact cursor. The first pass reads phone-bearing rows from mUri
     * (selection from PhoneNumber.get_WHERE_WITH_NO_FILTER) and collects their distinct contact
     * ids. The second pass returns only those contacts, so contacts without such rows are left
     * out. It also sets mSortColumn and mDisplayColumn from settings. Below HONEYCOMB and in
     * phonetic mode the cursor holds StructuredName data rows; otherwise it holds Contacts rows.
     * Failed or empty first passes return null.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Cursor getCursorBriaContacts_new()
    {
        Log.d("ContactsController", "start");

        Cursor cursor = null;

        // Sorting by Phone._ID only gives a stable row order; the ids are de-duplicated below
        // regardless of order.
        String where = PhoneNumber.get_WHERE_WITH_NO_FILTER();
        final String[] phoneProjection = {Phone._ID, Phone.CONTACT_ID};

        cursor = mContext.getContentResolver().query(mUri, phoneProjection, where, null,
                Phone._ID);

        // A null cursor ends the load with cursorLoaded set, so callers waiting on the flag are
        // not stuck.
        if (cursor == null)
        {
            cursorLoaded = true;
            return cursor;
        }

        if (!cursor.moveToFirst())
        {
            Log.w("ContactsController", "No any raw contact found that matches the criterion.");
            if (cursor != null)
            {
                cursor.close();
                cursor = null;
            }
            cursorLoaded = true;
            return cursor;
        }

        StringBuilder contactIDs = new StringBuilder();
        try
        {
            // The map serves only as a seen-set so each contact id is appended once. Example: rows
            // for contacts 7, 7 and 9 give "7,9,".
            HashMap<Long, Integer> mapContactIds = new HashMap<Long, Integer>();
            final int contactIdColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            do
            {
                long contactID = cursor.getLong(contactIdColumn);
                if (!mapContactIds.containsKey(contactID))
                {
                    mapContactIds.put(contactID, 0);
                    contactIDs.append(contactID).append(",");
                }
            }
            while (cursor.moveToNext());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
                cursor = null;
            }
        }
        String rawContactIds = "";
        if (contactIDs.length() > 0)
        {
            // Removes the trailing comma, for example "7,9," becomes "7,9". The first pass had at
            // least one row, so the list is never empty here.
            rawContactIds = contactIDs.substring(0, contactIDs.length() - 1);
        }

        StringBuilder contactFilter = new StringBuilder();
        contactFilter.append("_id in (" + rawContactIds + ")");

        String[] projection = null;

        String mainFilter = contactFilter.toString();
        Log.d("ContactsController",
                "mSettingsCtrl.getInt(ESetting.ContactSortOrder): "
                        + mSettingsCtrl.getInt(ESetting.ContactSortOrder));

        // Before HONEYCOMB the cursor comes from StructuredName data rows, which carry the given
        // and family names getSimpleContactDataFromBaseContactData reads. The filter uses
        // contact_id because those rows are Data rows.
        if (!Utils.isCompatible(Build.VERSION_CODES.HONEYCOMB))
        {
            mSortColumn = Contacts.DISPLAY_NAME;
            mDisplayColumn = Contacts.DISPLAY_NAME;
            cursor = getCursorWithFirstName("contact_id in (" + rawContactIds + ")");
            cursorLoaded = true;
            return cursor;
        }
        else
        {
            // Phonetic mode also needs the phonetic name columns, which only StructuredName data
            // rows have, so it takes the same Data-based path.
            if (mUsePhoneticNames)
            {
                mSortColumn = Contacts.DISPLAY_NAME;
                mDisplayColumn = Contacts.DISPLAY_NAME;
                cursor = getCursorWithFirstName("contact_id in (" + rawContactIds + ")");
            }
            else
            {
                // ContactSortOrder 2 sorts by the alternative key and any other value by the
                // primary key. ContactDisplayOrder 1 shows the primary key; any other value shows
                // the alternative key.
                if (mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 2)
                {
                    mSortColumn = Contacts.SORT_KEY_ALTERNATIVE;
                }
                else
                {
                    mSortColumn = Contacts.SORT_KEY_PRIMARY;
                }
                if (mSettingsCtrl.getInt(ESetting.ContactDisplayOrder) == 1)
                {
                    mDisplayColumn = Contacts.SORT_KEY_PRIMARY;
                }
                else
                {
                    mDisplayColumn = Contacts.SORT_KEY_ALTERNATIVE;
                }

                // The finally block above always set cursor to null, so this first projection is
                // always tried.
                if (cursor == null)
                {
                    // The projection asks for Data columns on the Contacts URI. If the provider
                    // rejects a column the query throws, and the next block retries with fewer
                    // columns.
                    projection = new String[] {
                            Data.CONTACT_ID,
                            Data.RAW_CONTACT_ID,
                            Contacts._ID,
                            Contacts.DISPLAY_NAME,
                            Contacts.PHOTO_ID,
                            Contacts.SORT_KEY_PRIMARY,
                            Contacts.SORT_KEY_ALTERNATIVE,
                            Contacts.LOOKUP_KEY,

                    };
                    try
                    {
                        cursor = mContext.getContentResolver().query(Contacts.CONTENT_URI, projection,
                                mainFilter, null, null);
                    }
                    catch (Exception ex)
                    {
                        Log.w("ContactsController", "Query failed1 - " + ex);
                        if (cursor != null)
                        {
                            cursor.close();
                            cursor = null;
                        }
                    }
                }
                // Second attempt without CONTACT_ID. getSimpleContactDataFromBaseContactData then
                // falls back to _ID for the contact id and leaves the raw contact id at -1.
                if (cursor == null)
                {
                    projection = new String[] {
                            Data.RAW_CONTACT_ID,
                            Contacts._ID,
                            Contacts.DISPLAY_NAME,
                            Contacts.PHOTO_ID,
                            Contacts.SORT_KEY_PRIMARY,
                            Contacts.SORT_KEY_ALTERNATIVE,
                            Contacts.LOOKUP_KEY,

                    };
                    try
                    {
                        cursor = mContext.getContentResolver().query(Contacts.CONTENT_URI, projection,
                                mainFilter, null, null);
                    }
                    catch (Exception ex)
                    {
                        Log.w("ContactsController", "Query failed2 - " + ex);
                        if (cursor != null)
                        {
                            cursor.close();
                            cursor = null;
                        }
                    }
                }
                // Last attempt with Contacts columns only. If it also fails the method returns
                // null and convertCursorToList adds only the softphone and SIP contacts.
                if (cursor == null)
                {
                    projection = new String[] {
                            Contacts._ID,
                            Contacts.DISPLAY_NAME,
                            Contacts.PHOTO_ID,
                            Contacts.SORT_KEY_PRIMARY,
                            Contacts.SORT_KEY_ALTERNATIVE,
                            Contacts.LOOKUP_KEY,

                    };
                    try
                    {
                        cursor = mContext.getContentResolver().query(Contacts.CONTENT_URI, projection,
                                mainFilter, null, null);
                    }
                    catch (Exception ex)
                    {
                        Log.w("ContactsController", "Query failed3 - " + ex);
                        if (cursor != null)
                        {
                            cursor.close();
                            cursor = null;
                        }
                    }
                }
                cursorLoaded = true;
                Log.d("ContactsController", "finish");
            }
            return cursor;
        }
    }

    /**
     * Opens a cursor of contacts owning a number, for the count in
     * getNumberOfContactsByPhoneNumber. When ShowUriDomain is off, the part from "@" on is
     * dropped, so "1001@host" is looked up as "1001"; an "@" in first position is kept. It tries
     * PhoneLookup first and falls back to a Data query. Blank input returns null.
     */
    private Cursor getCursorByNumber(String aPhoneNumber)
    {
        Cursor aCursor = null;

        boolean sipMode = mSettingsCtrl.getBool(ESetting.ShowUriDomain);
        if (!sipMode)
        {
            int index = aPhoneNumber.indexOf("@");
            if (index > 0)
            {
                CharSequence cs = aPhoneNumber.subSequence(0, index);
                aPhoneNumber = (String) cs;
            }
        }

        Log.d("ContactsController", "getCursorByNumber " + aPhoneNumber);

        if ((aPhoneNumber != null) && (aPhoneNumber.trim().length() > 0))
        {
            String lNumber = aPhoneNumber.trim();
            // The number is URI-encoded because it becomes a path segment of the PhoneLookup
            // filter URI.
            Uri localUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(lNumber));
            final ContentResolver localContentResolver = mContext.getContentResolver();
            final String[] CONTACT_PROJECTION = new String[] {
                    PhoneLookup._ID,
                    PhoneLookup.DISPLAY_NAME
            };
            try
            {
                aCursor = localContentResolver.query(localUri, CONTACT_PROJECTION, null, null, null);
            }
            catch (Exception ex)
            {
            }

            // A lookup that throws or returns null falls back to the Data query built by
            // PhoneNumber.get_FIND_BY_PHONE.
            if (aCursor == null)
            {
                aCursor = getDataCursorByPhoneNumber(mContext, lNumber);
            }

        }
        return aCursor;
    }

    /**
     * Returns one StructuredName data row per contact that matches the filter, with name columns
     * (and phonetic ones in phonetic mode). The first query lists name rows ordered by contact id
     * and keeps the first row id of each contact. The second query fetches just those rows.
     * Returns null when there are no rows or the second query throws.
     */
    private Cursor getCursorWithFirstName(String filter)
    {
        Cursor cursor = null;
        String rawContactIds = "";

        // Ordering by contact_id keeps a contact's name rows adjacent, which the prev/next
        // comparison below depends on to pick one row per contact.
        Cursor cr = mContext.getContentResolver().query(Data.CONTENT_URI,
                new String[] {CommonDataKinds.StructuredName.CONTACT_ID,
                        Data._ID}, filter
                        + " AND " +
                        CommonDataKinds.StructuredName.MIMETYPE + "='"
                        + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                        + "'", null, "contact_id COLLATE LOCALIZED ASC");
        if (!cr.moveToFirst())
        {
            Log.w("ContactsController", "No any raw contact found that matches the criterion.");
            if (cr != null)
            {
                cr.close();
                cr = null;
            }
        }
        else
        {
            StringBuilder IDs = new StringBuilder();

            try
            {
                long prev = -1;
                final int contactIdColumn = cr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID);
                final int contactRowIdColumn = cr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName._ID);

                do
                {
                    long next = cr.getLong(contactIdColumn);

                    // Example: rows (contact 4, row 10), (4, 11), (6, 20) give "10,20,", so
                    // contact 4 contributes only row 10.
                    if (next != prev)
                    {
                        IDs.append(cr.getLong(contactRowIdColumn)).append(",");
                        prev = next;
                    }
                }
                while (cr.moveToNext());
            }
            finally
            {
                if (cr != null)
                {
                    cr.close();
                    cr = null;
                }
            }

            // There was at least one row, so the trimmed list is never empty here.
            if (IDs.length() > 0)
            {
                rawContactIds = IDs.substring(0, IDs.length() - 1);
            }

            StringBuilder contactFilter = new StringBuilder();
            contactFilter.append("_id in (" + rawContactIds + ")");

            try
            {
                String[] projection = null;
                if (!mUsePhoneticNames)
                {
                    projection = new String[] {
                            Data._ID,
                            Data.CONTACT_ID,
                            Data.RAW_CONTACT_ID,
                            Data.DISPLAY_NAME,
                            Data.PHOTO_ID,
                            CommonDataKinds.StructuredName.GIVEN_NAME,
                            CommonDataKinds.StructuredName.FAMILY_NAME,
                            CommonDataKinds.StructuredName.LOOKUP_KEY

                    };
                }
                else
                {
                    projection = new String[] {
                            Data._ID,
                            Data.CONTACT_ID,
                            Data.RAW_CONTACT_ID,
                            Data.DISPLAY_NAME,
                            Data.PHOTO_ID,
                            CommonDataKinds.StructuredName.GIVEN_NAME,
                            CommonDataKinds.StructuredName.FAMILY_NAME,
                            CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
                            CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
                            CommonDataKinds.StructuredName.LOOKUP_KEY

                    };
                }
                // The caller's filter is repeated alongside the row-id list and both have to hold.
                // The filter text goes into the SQL as is; the callers in this class build it from
                // numeric contact ids.
                cursor = mContext.getContentResolver().query(
                        Data.CONTENT_URI,
                        projection,
                        filter
                                + " AND " +
                                contactFilter
                                + " AND " +
                                CommonDataKinds.StructuredName.MIMETYPE + "='"
                                + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                                + "'", null, null);
            }
            catch (Exception ex)
            {
                Log.w("ContactsController", "Query failed - " + ex);

                if (cursor != null)
                {
                    cursor.close();
                    cursor = null;
                }
            }

        }
        return cursor;
    }

    /**
     * Runs the selection produced by PhoneNumber.get_FIND_BY_PHONE against Data rows and returns
     * only CONTACT_ID, which getContactIDFromCursorColumnFaster reads when no _ID column exists.
     * Returns null when the query throws.
     */
    private Cursor getDataCursorByPhoneNumber(Context aContext, String aNumber)
    {
        aNumber = PhoneNumber.get_FIND_BY_PHONE(aNumber);
        final Uri localUri = Uri.withAppendedPath(Data.CONTENT_URI, "");
        final String[] CONTACT_PROJECTION = new String[] {Data.CONTACT_ID};
        Cursor result = null;
        try
        {
            result = aContext.getContentResolver().query(localUri, CONTACT_PROJECTION, aNumber, null, null);
        }
        catch (Exception ex)
        {
        }

        if (result == null)
        {
            Log.d("ContactsController", "getDataCursorByPhoneNumber, Cursor is null");
        }
        return result;
    }

    /**
     * Looks up the email address of a contact, ordered by email type
     */
    private String getEmailForContactId(long aContactID)
    {
        Cursor aCursor = null;

        String emailAddress = "";
        String where = String.format("(%s = ?) and (%s = ?)", Data.CONTACT_ID, Data.MIMETYPE);
        String[] args = {String.valueOf(aContactID), Email.CONTENT_ITEM_TYPE};
        String projection[] = new String[] {
                Email.DATA
        };
        try
        {
            // Sorting by Email.TYPE makes the first row the one with the lowest type value. Only
            // that row is read; "" is returned when there is none or the query throws.
            aCursor = mContext.getContentResolver().query(Data.CONTENT_URI, projection, where, args, Email.TYPE);
            if (aCursor != null && aCursor.moveToFirst()) {
                emailAddress = aCursor.getString(aCursor.getColumnIndex(Email.DATA));
            }
        }
        catch (Exception ex)
        {
        }
        finally
        {
            if (aCursor != null)
            {
                aCursor.close();
            }
        }
        return emailAddress;
    }

    /**
     * Looks up the company/organization of a contact
     */
    private String getOrganizationForContactId(long aContactID)
    {
        Cursor aCursor = null;

        String companyName = "";
        String where = String.format("(%s = ?) and (%s = ?)", Data.CONTACT_ID, Data.MIMETYPE);
        String[] args = {String.valueOf(aContactID), Organization.CONTENT_ITEM_TYPE};
        String projection[] = new String[] {
                Organization.DATA
        };
        try
        {
            // The first organization row wins. No sort order is given, so with several rows the
            // choice is the provider's. Any failure returns "".
            aCursor = mContext.getContentResolver().query(Data.CONTENT_URI, projection, where, args, null);
            if (aCursor != null && aCursor.moveToFirst()) {
                companyName = aCursor.getString(aCursor.getColumnIndex(Organization.DATA));
            }
        }
        catch (Exception ex)
        {
        }
        finally
        {
            if (aCursor != null)
            {
                aCursor.close();
            }
        }
        return companyName;
    }

    /**
     * Phone rows of one contact ordered by row id, with type, number and label. A negative id or a
     * failed query returns null, which getPhoneNumbersForContactID treats as failure.
     */
    private Cursor getPhoneCursorByContactID(long aContactID)
    {
        Cursor aCursor = null;
        if (aContactID >= 0)
        {
            String[] projection = new String[] {
                    Phone._ID, Phone.TYPE, Phone.NUMBER, Phone.LABEL
            };
            try
            {
                aCursor = mContext.getContentResolver().query(Phone.CONTENT_URI, projection, "contact_id=" + aContactID,
                        null, Phone._ID);
            }
            catch (Exception ex)
            {
            }
        }
        return aCursor;
    }

    /**
     * Uses the first field 1 value, the number as stored rather than formatted. Returns null when
     * the trie has none for this id. Subtype defaults to 0, and the label is null when none was
     * recorded.
     */
    private PhoneNumber getPhoneNumberFromDataId(long aDataID)
    {
        int lSubType = mPhoneDataIDToSubtype.get(aDataID, 0);
        c_vector_char fieldValues = mPhoneNumbers.get(aDataID, 1);
        String lPhone = (fieldValues != null && fieldValues.size() > 0) ? fieldValues.get(0) : null;
        return (lPhone != null ? new PhoneNumber(EPhoneNumberType.ePhoneNumber, lSubType, lPhone, false, mPhoneDataIDToLabel.get(aDataID),
                aDataID) : null);
    }

    /**
     * Rebuilds the phone trie and its four maps from provider phone and SIP rows plus ContactsDB
     * softphones. Everything is built into locals and assigned to the fields only at the end, so
     * readers keep using the previous set until then. Softphone entries whose contact no longer
     * exists are deleted from ContactsDB along the way. It runs on PhoneNumberAsyncTask's
     * background thread.
     */
    private void getPhoneNumbers()
    {

        c_vector_long toKeywords = new c_vector_long();
        c_vector_char keywords = new c_vector_char();
        c_vector_int toFields = new c_vector_int();

        // A null cursor returns early and leaves the previous trie and maps in place.
        Cursor aCursor = loadPhoneNumbers();

        if (aCursor == null)
        {
            Log.d("ContactsController", "sortPhoneNumbers, Cursor is null");
            return;
        }

        // Data ids
        int aDataIdColumnIndex = aCursor.getColumnIndex(ContactsContract.Data._ID);
        int aContactIdColumnIndex = aCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
        int aNumberColumnIndex = aCursor.getColumnIndex(Phone.NUMBER);
        int aSubTypeColumnIndex = aCursor.getColumnIndex(Phone.TYPE);
        int aLabelColumnIndex = aCursor.getColumnIndex(Phone.LABEL);
        // The additional data column is only used for entries that are not phone numbers
        int aDataColumnIndex4 = aCursor.getColumnIndex(Data.DATA4);
        int aMimeTypeColumnIndex = aCursor.getColumnIndex(Data.MIMETYPE);

        LongSparseArray<Integer> lPhoneDataIDToContactID = new LongSparseArray<Integer>();
        SparseArray<ArrayList<Long>> lContactIDToPhoneDataID = new SparseArray<ArrayList<Long>>();
        LongSparseArray<Integer> lPhoneDataIDToSubType = new LongSparseArray<Integer>();
        LongSparseArray<String> lPhoneDataIDToLabel = new LongSparseArray<String>();

        // The cursor starts before its first row, so moveToNext visits every row.
        while (aCursor.moveToNext())
        {
            long aDataID = aCursor.getLong(aDataIdColumnIndex);
            int aContactID = aCursor.getInt(aContactIdColumnIndex);
            String aNumber = aCursor.getString(aNumberColumnIndex);
            int aSubType = aCursor.getInt(aSubTypeColumnIndex);
            String aLabel = aCursor.getString(aLabelColumnIndex);
            String aData4 = aCursor.getString(aDataColumnIndex4);
            String aMimeType = aCursor.getString(aMimeTypeColumnIndex);

            // && binds tighter than ||, so a row is mapped when it has a number, or when it is a
            // non-Phone row with DATA4. Example: a SIP row with empty DATA1 but DATA4 "123" is
            // mapped, while a Phone row with an empty number is not.
            if (!TextUtils.isEmpty(aNumber) || !TextUtils.isEmpty(aData4) && !aMimeType.equals(Phone.CONTENT_ITEM_TYPE))
            {
                lPhoneDataIDToContactID.put(aDataID, aContactID);
                ArrayList<Long> dataIds = lContactIDToPhoneDataID.get(aContactID);
                if (dataIds == null)
                {
                    dataIds = new ArrayList<Long>(1);
                    lContactIDToPhoneDataID.put(aContactID, dataIds);
                }
                dataIds.add(aDataID);

                lPhoneDataIDToSubType.put(aDataID, aSubType);

                if (!TextUtils.isEmpty(aLabel))
                {
                    lPhoneDataIDToLabel.put(aDataID, aLabel);
                }
            }

            // Indexing runs for every row; addPhoneNumber ignores empty values, so unmapped rows
            // add no keywords.
            addPhoneNumber(aNumber, aDataID, toKeywords, keywords, toFields);
            // For non-Phone rows (SIP) DATA4 is indexed as well, under the same data id as DATA1.
            if (!aMimeType.equals(Phone.CONTENT_ITEM_TYPE))
            {
                addPhoneNumber(aData4, aDataID, toKeywords, keywords, toFields);
            }

        }

        ContactsDB db = new ContactsDB(mContext);

        try
        {
            // Softphones are merged into the same maps and trie using the data ids that ContactsDB
            // recorded for them.
            ArrayList<ContactDataPhoneNumberPair> arrOfSoftPhones = db.getAllSoftphones();

            for (int aCntr = 0; aCntr < arrOfSoftPhones.size(); aCntr++)
            {
                ContactDataPhoneNumberPair aCurrVal = arrOfSoftPhones.get(aCntr);

                String aNumber = aCurrVal.phoneNumber.getNumber();
                long aDataID = aCurrVal.phoneNumber.getDataId();
                int aContactID = aCurrVal.contactData.getId();
                // getContactById queries the provider for each softphone. A contact that is gone
                // has all of its softphones and its extension removed from ContactsDB.
                if (getContactById(aContactID) == null)
                {
                    // clean up the DB of contacts no longer available
                    db.deleteAllSoftphonesForUser(aContactID);
                    db.deleteExtension(aContactID);
                }
                else
                {

                    // Empty softphone numbers are skipped; the finally block still closes the
                    // database.
                    if (TextUtils.isEmpty(aNumber)) continue;

                    lPhoneDataIDToContactID.put(aDataID, aContactID);
                    ArrayList<Long> dataIds = lContactIDToPhoneDataID.get(aContactID);
                    if (dataIds == null)
                    {
                        dataIds = new ArrayList<Long>(1);
                        lContactIDToPhoneDataID.put(aContactID, dataIds);
                    }
                    dataIds.add(aDataID);

                    lPhoneDataIDToSubType.put(aDataID, aCurrVal.phoneNumber.getSubType());

                    if (!TextUtils.isEmpty(aCurrVal.phoneNumber.getSubtypeLabel()))
                    {
                        lPhoneDataIDToLabel.put(aDataID, aCurrVal.phoneNumber.getSubtypeLabel());
                    }

                    addPhoneNumber(aNumber, aDataID, toKeywords, keywords, toFields);
                }
            }
        }
        finally
        {
            Log.d("ContactsController", "getPhoneNumbers() - close database - " + keywords.size());
            db.close();
        }

        // Every keyword shares one vector for both of the set call's string arguments, just as in
        // createDisplayNameTrie.
        TrieWrapperWrapper newTrie = new TrieWrapperWrapper();

        newTrie.set(toKeywords, keywords, keywords, toFields);

        mPhoneNumbers = newTrie;
        mPhoneDataIDToContactID = lPhoneDataIDToContactID;
        mContactIDToPhoneDataID = lContactIDToPhoneDataID;
        mPhoneDataIDToSubtype = lPhoneDataIDToSubType;
        mPhoneDataIDToLabel = lPhoneDataIDToLabel;

        aCursor.close();
    }

    /**
     * Lists a contact's numbers as pairs, one per trie value under the given field for each of the
     * contact's data ids. Field 4 (dialable) serves getPhoneNumbersForContact and field 2
     * (formatted) serves getFormattedPhoneNumbersForContact. Returns an empty list while the trie
     * is not built or the contact has no data ids.
     */
    private ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int contactID, int field)
    {
        ArrayList<ContactDataPhoneNumberPair> ret = new ArrayList<ContactDataPhoneNumberPair>();

        ContactData lCD = mContactIdToContactData.get(contactID, null);
        if (lCD == null)
        {
            // Cache miss. Will slow things down.
            lCD = getContactById(contactID);
        }

        // The contact is resolved before this check, so a cache miss costs a provider query even
        // when the trie is missing and the list comes back empty.
        if (mPhoneNumbers != null)
        {
            ArrayList<Long> datumIds = mContactIDToPhoneDataID.get(contactID);
            if (datumIds != null)
            {
                for (int j = 0, toExtract = datumIds.size(); j < toExtract; ++j)
                {
                    Long nextId = datumIds.get(j);
                    c_vector_char nextResult = mPhoneNumbers.get(nextId, field);
                    if (nextResult != null)
                    {
                        // One data id can hold several values in one field; for example a SIP row
                        // indexes both DATA1 and DATA4. Each value becomes its own pair.
                        int sz = (int) nextResult.size();

                        for (int k = 0; k < sz; ++k)
                        {
                            int lSubType = mPhoneDataIDToSubtype.get(nextId, 0);
                            PhoneNumber toAdd = new PhoneNumber(EPhoneNumberType.ePhoneNumber, lSubType, nextResult.get(k),
                                    false, mPhoneDataIDToLabel.get(nextId), nextId);
                            ContactDataPhoneNumberPair nextPair = new ContactDataPhoneNumberPair(lCD, toAdd);
                            ret.add(nextPair);
                        }
                    }
                }
            }
        }
        return ret;

    }

    /**
     * Reads a contact's phone rows into a list of PhoneNumber, skipping empty numbers. A list
     * passed in is cleared and refilled, and the same object is returned. A null cursor returns
     * null and leaves that list untouched.
     */
    private List<PhoneNumber> getPhoneNumbersForContactID(long aContactID, List<PhoneNumber> aContactPhones)
    {
        Cursor phoneCursor = getPhoneCursorByContactID(aContactID);
        List<PhoneNumber> contactPhones;

        if (phoneCursor == null)
        {
            Log.e("ContactsController", " Cursor null!");
            return null;
        }

        if (aContactPhones == null)
        {
            contactPhones = new ArrayList<PhoneNumber>();
        }
        else
        {
            contactPhones = aContactPhones;
            contactPhones.clear();
        }
        try
        {
            int aDataIDIndex = phoneCursor.getColumnIndex(Phone._ID);
            int typecolumn = phoneCursor.getColumnIndex(Phone.TYPE);
            int numbercolumn = phoneCursor.getColumnIndex(Phone.NUMBER);
            int labelcolumn = phoneCursor.getColumnIndex(Phone.LABEL);

            while (phoneCursor.moveToNext())
            {
                String aPhone = phoneCursor.getString(numbercolumn);
                if (!TextUtils.isEmpty(aPhone))
                {
                    int phonetype = phoneCursor.getInt(typecolumn);
                    long aDataID = phoneCursor.getLong(aDataIDIndex);
                    String aLabel = null;
                    // Labels are read only for TYPE_CUSTOM rows; for other types the type code
                    // alone describes the number.
                    if (phonetype == Phone.TYPE_CUSTOM)
                    {
                        aLabel = phoneCursor.getString(labelcolumn);
                    }
                    contactPhones.add(new PhoneNumber(EPhoneNumberType.ePhoneNumber, phonetype, aPhone, false, aLabel, aDataID));
                }
            }
        }
        finally
        {
            if (phoneCursor != null)
            {
                phoneCursor.close();
                phoneCursor = null;
            }
        }

        return contactPhones;

    }

    /**
     * Returns the first raw contact id found for a contact, or -1. A contact can aggregate several
     * raw contacts and no order is requested, so which one is returned is up to the provider.
     */
    public static int getRawContactIdFromContactId(int contactID)
    {
        Cursor c = Utils.getContext().getContentResolver()
                .query(ContactsContract.RawContacts.CONTENT_URI,
                        new String[] {ContactsContract.RawContacts._ID},
                        ContactsContract.RawContacts.CONTACT_ID + " = ? ",
                        new String[] {String.valueOf(contactID)}, null);
        try
        {
            if (c.moveToFirst()) return c.getInt(c.getColumnIndex(ContactsContract.RawContacts._ID));
            return -1;
        }
        finally
        {
            if (c != null)
            {
                c.close();
                c = null;
            }
        }
    }

    /**
     * Extracts all the information from a cursor based in the Base Contact Data
     */
    private ContactData getSimpleContactDataFromBaseContactData(Cursor cursor, ContactData data)
    {
        // Reads the cursor's current row into data, creating it when null. The read happens under
        // lock. A closed cursor returns data unchanged. Position -1 moves to the first row. The
        // contact id comes from CONTACT_ID or, for Contacts rows, from _ID. The display name comes
        // from mDisplayColumn. Names and sort keys then depend on the mode (phonetic, before
        // HONEYCOMB, or parsed from the sort keys), and the lookup URI is set last.
        if (data == null)
        {
            data = new ContactData();
        }
        
        synchronized (lock)
        {
            if (cursor.isClosed()) {
                return data;
            }
	
	        if (cursor != null && cursor.getCount() > 0)
	        {
	            // convertCursorToList has already positioned the cursor, but other callers may
	            // pass one that was never moved, and reading at -1 would fail.
	            if (cursor.getPosition() == -1)
	            {
	                cursor.moveToFirst();
	            }
	
	            final int indexContactId = cursor.getColumnIndex(Data.CONTACT_ID);
	            int rawContactId = -1;
	            final int contactId;
	
	            // Contacts cursors have no CONTACT_ID column, so _ID is their contact id.
	            // RAW_CONTACT_ID is tried only on Data-style cursors; a missing column throws and
	            // rawContactId stays -1.
	            if (indexContactId >= 0)
	            {
	                contactId = cursor.getInt(indexContactId);
	
	                try
	                {
	                    // RAW_CONTACT_ID column not present in Contact query
	                    rawContactId = cursor.getInt(cursor.getColumnIndex(Data.RAW_CONTACT_ID));
	                }
	                catch (Exception ex)
	                {
	                    Log.d("ContactsController", ex.toString());
	                }
	            }
	            else
	            {
	                final int indCursorId = cursor.getColumnIndex(Data._ID);
	                contactId = cursor.getInt(indCursorId);
	            }
	            data.setId(contactId);
	            data.setRawContactId(rawContactId);
	
	            final int columnIndex = cursor.getColumnIndex(mDisplayColumn);
	            data.setDisplayName(cursor.getString(columnIndex));
	
	            final int columnIndexPhotoId = cursor.getColumnIndex(Data.PHOTO_ID);
	            // hasPhoto is true when PHOTO_ID is non-null. When the column is absent it is set
	            // true, so a photo load is still attempted.
	            if (columnIndexPhotoId >= 0)
	            {
	                data.setHasPhoto(cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_ID)) != null);
	            }
	            else
	            {
	                data.setHasPhoto(true);
	            }
	        }
	        else
	        {
	            Log.d("ContactsController", "Sent cursor is NULL or Empty");
	        }
	
	        // Phonetic mode clears the names and then reads them from the StructuredName columns
	        // that getCursorWithFirstName selects in this mode.
	        if (mUsePhoneticNames)
	        {
	            if (data != null)
	            {
	                data.setFirstName("");
	                data.setLastName("");
	                try
	                {
	                    if (cursor != null && cursor.getCount() > 0)
	                    {
	                        if (cursor.getPosition() == -1)
	                        {
	                            cursor.moveToFirst();
	                        }
	                        String fname = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.GIVEN_NAME));
	                        data.setFirstName(fname);
	                        String lname = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.FAMILY_NAME));
	                        data.setLastName(lname);
	
	                        String phoneticFN = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));
	                        String phoneticLN = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));
	                        // Phonetic parts take priority and set hasPhoneticName. Example:
	                        // phonetic given "Ann" and family "Lee" give primary "Ann Lee" and
	                        // alternative "Lee, Ann". With only one part, both keys are that part.
	                        if (phoneticLN != null && !phoneticLN.isEmpty() && phoneticFN != null
	                                && !phoneticFN.isEmpty())
	                        {
	                            data.setSortKeyPrimary(phoneticFN + " " + phoneticLN);
	                            data.setSortKeyAlternative(phoneticLN + ", " + phoneticFN);
	                            data.setHasPhoneticName(true);
	                        }
	                        else if (phoneticFN != null && !phoneticFN.isEmpty())
	                        {
	                            data.setSortKeyPrimary(phoneticFN);
	                            data.setSortKeyAlternative(phoneticFN);
	                            data.setHasPhoneticName(true);
	                        }
	                        else if (phoneticLN != null && !phoneticLN.isEmpty())
	                        {
	                            data.setSortKeyPrimary(phoneticLN);
	                            data.setSortKeyAlternative(phoneticLN);
	                            data.setHasPhoneticName(true);
	                        }
	                        else if (lname != null && !lname.isEmpty() && fname != null && !fname.isEmpty())
	                        {
	                            // Without phonetic parts the plain names build the keys, and the
	                            // phonetic flag is not set, so convertCursorToList puts this
	                            // contact in its last group.
	                            data.setSortKeyPrimary(fname + " " + lname);
	                            data.setSortKeyAlternative(lname + ", " + fname);
	                        }
	                        else if (fname != null && !fname.isEmpty())
	                        {
	                            data.setSortKeyPrimary(fname);
	                            data.setSortKeyAlternative(fname);
	                        }
	                        else
	                        {
	                            // Only the family name is left. It may be null, and sort() places
	                            // an element with a null key ahead of the element it is compared
	                            // with.
	                            data.setSortKeyPrimary(lname);
	                            data.setSortKeyAlternative(lname);
	                        }
	                    }
	                }
	                catch (Exception ex)
	                {
	                    Log.d("ContactsController", "exception: " + ex.toString());
	                }
	            }
	        }
	        else
	        {
            
                // Before HONEYCOMB the cursor holds StructuredName rows, so names and sort keys
                // come from the given and family columns with the same fallbacks as the phonetic
                // branch.
                if (!Utils.isCompatible(Build.VERSION_CODES.HONEYCOMB))
                {
                    if (data != null)
                    {
                        data.setFirstName("");
                        data.setLastName("");
                        try
                        {
                            if (cursor != null && cursor.getCount() > 0)
                            {
                                if (cursor.getPosition() == -1)
                                {
                                    cursor.moveToFirst();
                                }
                                String fname = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.GIVEN_NAME));
                                data.setFirstName(fname);
                                String lname = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.FAMILY_NAME));
                                data.setLastName(lname);
                                if (lname != null && !lname.isEmpty() && fname != null && !fname.isEmpty())
                                {
                                    data.setSortKeyPrimary(fname + " " + lname);
                                    data.setSortKeyAlternative(lname + ", " + fname);
                                }
                                else if (fname != null && !fname.isEmpty())
                                {
                                    data.setSortKeyPrimary(fname);
                                    data.setSortKeyAlternative(fname);
                                }
                                else
                                {
                                    data.setSortKeyPrimary(lname);
                                    data.setSortKeyAlternative(lname);
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            Log.d("ContactsController", "exception: " + ex.toString());
                        }
                    }
	            }
	            else
	            {
	                data.setFirstName("");
	                data.setLastName("");
	                // Contacts cursors carry the provider's sort keys. Names are then recovered
	                // from the alternative key, which is read as "Last, First".
	                int indexSortKey = cursor.getColumnIndex(CommonDataKinds.StructuredName.SORT_KEY_PRIMARY);
	                if (indexSortKey >= 0)
	                {
	                    data.setSortKeyPrimary(cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.SORT_KEY_PRIMARY)));
	                }
	                indexSortKey = cursor.getColumnIndex(CommonDataKinds.StructuredName.SORT_KEY_ALTERNATIVE);
	                if (indexSortKey >= 0)
	                {
	                    String aAlternative = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.SORT_KEY_ALTERNATIVE));
	                    if (aAlternative == null)
	                    {
	                        aAlternative = "";
	                    }
	                    data.setSortKeyAlternative(aAlternative);
	                    // Example: "Lee, Ann" gives last "Lee" and first "Ann"; "Ann" gives first
	                    // "Ann"; "Lee, Ann, Marie" gives last "Lee" and first "Ann Marie". A key
	                    // made only of commas splits to nothing and clears both names.
	                    String[] parsedName = aAlternative.split(",");
	                    if (parsedName.length == 0)
	                    {
	                        data.setFirstName("");
	                        data.setLastName("");
	                    }
	                    else if (parsedName.length == 1)
	                    {
	                        data.setFirstName(parsedName[0].trim());
	                    }
	                    else
	                    {
	                        data.setLastName(parsedName[0].trim());
	                        String fName = "";
	                        for (int aCntr = 1; aCntr < parsedName.length; aCntr++)
	                        {
	                            if (aCntr > 1) fName = fName.concat(" ");
	                            fName = fName.concat(parsedName[aCntr].trim());
	                        }
	                        data.setFirstName(fName);
	                    }
	                }
	            }
	        }
            // Every contact-list projection in this class includes a lookup key column, so each
            // contact gets a lookup URI built from its id and key.
            data.setLookupUri(Contacts.getLookupUri(data.getId(),
                    cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY))));
	    }
        return data;
    }

    /**
     * Looks all SIP addresses available in Contacts and returns their contact IDs
     */
    private ArrayList<Integer> getSipAddressCursor()
    {
        // Returns the contact id of each SIP row whose contact has a non-empty primary display
        // name, ordered by contact id, so the same id can repeat. Returns null below GINGERBREAD
        // and an empty list when the query fails.
        Cursor aCursor = null;

        ArrayList<Integer> retValue = new ArrayList<Integer>();
        if (Utils.isCompatible(Build.VERSION_CODES.GINGERBREAD))
        {
            StringBuilder where = new StringBuilder();
            where.append("mimetype = " + EPhoneNumberType.eSipAddress.getPhoneNumberType()).append(" AND ")
                    .append("(" + Contacts.DISPLAY_NAME_PRIMARY + " IS NOT NULL)").append(" AND ")
                    .append("(" + Contacts.DISPLAY_NAME_PRIMARY + "<> '')");
            String projection[] = new String[] {
                    Data.DATA1, Data.CONTACT_ID,
            };
            try
            {
                aCursor = mContext.getContentResolver().query(Data.CONTENT_URI, projection, where.toString(), null,
                        Data.CONTACT_ID);
            }
            catch (Exception ex)
            {
            }

            // The cursor is closed right after its ids are copied, so callers only handle plain
            // integers.
            if (aCursor != null)
            {
                if (aCursor.moveToFirst())
                {
                    retValue.add(aCursor.getInt(aCursor.getColumnIndex(Data.CONTACT_ID)));
                    while (aCursor.moveToNext())
                    {
                        retValue.add(aCursor.getInt(aCursor.getColumnIndex(Data.CONTACT_ID)));
                    }
                }
                aCursor.close();
            }
        }
        else
        {
            retValue = null;
        }
        return retValue;
    }

    private Cursor getSipAddressCursorByContactID(long aContactID)
    {
        // The first SIP row of one contact, or null below GINGERBREAD, for a negative id or on a
        // failed query. getContactDataFromBaseContactData closes it.
        Cursor aCursor = null;
        if (aContactID >= 0)
        {
            if (Utils.isCompatible(Build.VERSION_CODES.GINGERBREAD))
            {
                StringBuilder where = new StringBuilder();
                where.append("contact_id=" + aContactID).append(
                        " AND mimetype = " +
                                EPhoneNumberType.eSipAddress.getPhoneNumberType());
                String projection[] = new String[] {

                        Data.DATA1, Data.DATA2, Data.DATA3,
                };
                try
                {
                    aCursor = mContext.getContentResolver().query(Data.CONTENT_URI, projection, where.toString(), null,
                            Data._ID);
                }
                catch (Exception ex)
                {
                }
            }
        }
        return aCursor;
    }

    private Cursor getStNameCursorByContactID(long aContactID)
    {
        // StructuredName rows of one contact in row order. Callers read only the first row's given
        // and family names and must close the cursor.
        Cursor aCursor = null;
        if (aContactID >= 0)
        {
            StringBuilder where = new StringBuilder();
            where.append("contact_id=" + aContactID).append(
                    " AND " +
                            CommonDataKinds.StructuredName.MIMETYPE + "='"
                            + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'");
            String projection[] = new String[] {
                    CommonDataKinds.StructuredName.GIVEN_NAME, CommonDataKinds.StructuredName.FAMILY_NAME,
            };
            try
            {
                aCursor = mContext.getContentResolver().query(Data.CONTENT_URI, projection, where.toString(), null,
                        Data._ID);
            }
            catch (Exception ex)
            {
            }
        }
        return aCursor;
    }

    /**
     * Runs on the main thread at the end of a ContactAsyncTask. If a change arrived during that
     * load, its cursor is dropped and one more load starts while mUpdateComplete stays false.
     * Otherwise the cursor is stored, observers are told, the gate reopens, and a phone trie
     * rebuild starts unless one is already running.
     */
    private void handleContactsUpdated(Cursor cursor)
    {
        if (mContactChanged)
        {
            Log.d("ContactsController", "handleContactsUpdated::Contacts changed during AsyncTask, update cursor again");
            // Clearing the cached cursor makes getCursorBriaContacts query again in the new task
            // instead of reusing the stale result.
            mContactsCursor = null;
            new ContactAsyncTask().execute("");
            mUpdateComplete = false;
            mContactChanged = false;
        }
        else
        {
            Log.d("ContactsController", "handleContactsUpdated, notify contacts change");
            mContactsCursor = cursor;
            notifyOnContactsChange();
            mUpdateComplete = true;
            cursorLoaded = true;
            
            // The phone trie is rebuilt only after a contact load completes, and only one rebuild
            // runs at a time.
            if (mPhoneNumberAsyncTask == null) {
            	mPhoneNumberAsyncTask = new PhoneNumberAsyncTask().execute();
            }
        }
    }

    /**
     * Used only when the sync feature setting is on. It tries the device-specific account from
     * NabSyncAccountUtil first, then falls back to the first account of the hard-coded type known
     * to AccountManager. With neither, mContactAccount stays null.
     */
    private void initContactAccount()
    {
        if (mSettingsCtrl.getBool(ESetting.FeatureRogersNabSync))
        {
            mContactAccount = NabSyncAccountUtil.getContactAccountForDevice(mContext);
            if (mContactAccount == null)
            {
                Log.e("ContactsController", "Could not find a device specific contact account.");
                AccountManager accountManager = AccountManager.get(mContext);
                if (accountManager != null)
                {
                    Account[] accounts = accountManager.getAccountsByType("com.google");
                    if (accounts.length == 0)
                    {
                        Log.w("ContactsController", "No Google accounts exist!");
                    }
                    else
                    {
                        mContactAccount = new NabSyncAccountUtil.ContactAccount();
                        mContactAccount.name = accounts[0].name;
                        mContactAccount.type = "com.google";
                    }
                }
            }
            if (mContactAccount != null)
            {
                Log.i("ContactsController", "Found contact account: name: " + mContactAccount.name + ", type: "
                        + mContactAccount.type);
            }
        }
    }

    /**
     * Returns the full-size display photo on ICE_CREAM_SANDWICH and later, and the thumbnail below
     * that. When the display photo cannot be opened or decoded, the IOException or any other
     * Throwable is logged and the thumbnail is loaded instead. The result can be null when the
     * contact has no photo.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static Bitmap loadLargePictureForContactId(int contactId)
    {

        Bitmap aResult;

        if (Utils.getApiLevel() < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            aResult = loadSmallPictureForContactId(contactId);
        }
        else
        {
            final Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI,
                    contactId), ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

            InputStream photoDataStream = null;
            try
            {
                photoDataStream = Utils.getContext().getContentResolver()
                        .openAssetFileDescriptor(photoUri, "r")
                        .createInputStream();

                aResult = BitmapFactory.decodeStream(photoDataStream);
            }
            catch(IOException e)
            {
                Log.w("ContactsController", "#1 trying to recover from next exception (photoUri=" + photoUri + "): " + e.getLocalizedMessage());
                aResult=  loadSmallPictureForContactId(contactId);
            }
            catch(Throwable t)
            {
                Log.w("ContactsController", "#2 trying to recover from next exception (photoUri=" + photoUri + "): " + t.getLocalizedMessage());
                aResult = loadSmallPictureForContactId(contactId);
            }
            finally
            {
                // The stream is closed whether decoding worked or not; a failure to close is only
                // logged.
                try
                {
                    if (photoDataStream != null)
                    {
                        photoDataStream.close();
                    }
                }
                catch(IOException ioe)
                {
                    Log.e("ContactsController", "#3 exception during closing InputStream", ioe);
                }
            }
        }

        return aResult;
    }

    /**
     * Opens every Data row whose mimetype matches the phone or SIP type values from
     * EPhoneNumberType, for getPhoneNumbers to index. Returns null when the query throws; the
     * caller closes the cursor.
     */
    private Cursor loadPhoneNumbers()
    {
        Cursor aCursor = null;
        String where = "(" + Data.MIMETYPE + " = " + EPhoneNumberType.ePhoneNumber.getPhoneNumberType()
                + ") OR (" + Data.MIMETYPE + " = " + EPhoneNumberType.eSipAddress.getPhoneNumberType()
                + ")";

        final Uri localUri = Uri.withAppendedPath(Data.CONTENT_URI, "");

        // DATA1 to DATA4 cover the number, type, label and extra field that getPhoneNumbers reads
        // by column name.
        final String[] projection = new String[] {
                Data._ID,
                Data.CONTACT_ID,
                Data.DATA1,
                Data.DATA2,
                Data.DATA3,
                Data.DATA4, Data.MIMETYPE
        };

        try
        {
            aCursor = mContext.getContentResolver().query(localUri, projection, where, null, null);
        }
        catch (Exception ex)
        {
        }

        if (aCursor == null)
        {
            Log.d("ContactsController", "loadPhoneNumbers, Cursor is null");
            return aCursor;
        }
        else
        {
            return aCursor;
        }
    }

    /**
     * Loads a contact's thumbnail blob from the photo subdirectory and decodes it. Returns null
     * when there is no photo row, no blob, or the bytes do not decode. It uses the application
     * context, so it can be called statically.
     */
    public static Bitmap loadSmallPictureForContactId(int contactId)
    {
        Bitmap bm = null;

        Uri contactPhotoUri = Uri.withAppendedPath(
                ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI,
                        contactId),
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

        Cursor contactPhotoCursor = Utils.getContext().getContentResolver().query(contactPhotoUri,
                new String[] {ContactsContract.Contacts.Photo.PHOTO},
                null,
                null,
                null);
        try
        {
            if (contactPhotoCursor != null
                    && contactPhotoCursor.moveToFirst())
            {
                byte[] photoData = contactPhotoCursor
                        .getBlob(contactPhotoCursor.getColumnIndex(ContactsContract.Contacts.Photo.PHOTO));

                if (photoData != null)
                {
                    bm = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
                }
            }
        }
        finally
        {
            if (contactPhotoCursor != null)
            {
                contactPhotoCursor.close();
            }
        }

        return bm;
    }

    /**
     * Reads ContactsDB's comma-separated list of contact ids that have softphones. Example: "3,8"
     * gives {3, 8}, and an empty list gives null. The database is closed before returning.
     */
    private int[] loadSoftPhoneNumbers()
    {
        int[] softPhoneList = null;
        ContactsDB db = new ContactsDB(mContext);
        String userIDList = db.getUserIdsWithSoftphones();
        if (!userIDList.isEmpty())
        {
            String[] nextTemp = userIDList.split(",");
            softPhoneList = new int[nextTemp.length];
            for (int newID = 0; newID < nextTemp.length; newID++)
            {
                softPhoneList[newID] = Integer.parseInt(nextTemp[newID]);
            }
        }

        Log.d("ContactsController", "loadSoftPhoneNumbers() - close database");
        db.close();
        return softPhoneList;
    }

    /**
     * Tells whether the contact at mContacts[foundID] owns the number. It re-reads the contact
     * from the provider and returns false when the contact is gone. Without the phone trie it
     * compares exact strings against the contact's phones and softphones; with the trie it
     * compares against the dialable (field 4) values of each of the contact's data ids.
     */
    private boolean matchNameAndNumber(String number, int foundID)
    {
        boolean found = false;
        ContactData lCD = getContactById(mContacts.get(foundID).getId());
        if (lCD == null) return found;
        
        if (mPhoneNumbers == null)
        {
            ContactFullInfo fullContact = new ContactFullInfo(lCD);
            for (PhoneNumber next : lCD.getPhones())
            {
                if (next.getNumber().equals(number)) return true;
            }
            for (PhoneNumber next : fullContact.getSoftphones())
            {
                if (next.getNumber().equals(number)) return true;
            }

        }
        else
        {
            ArrayList<Long> phoneDataId = mContactIDToPhoneDataID.get(lCD.getId());
            if (phoneDataId == null) return found;
            for (int ii = 0; ii < phoneDataId.size(); ++ii)
            {
                c_vector_char temp = mPhoneNumbers.get(phoneDataId.get(ii), 4);
                if (temp != null)
                {
                    PhoneNumberData newNumber = mController.getPhoneCtrl().getEvents()
                            .getPhoneNumber(number);
                    // A number that parses with a country code is swapped for its lookup form,
                    // because field 4 stores the dialable form of parsed numbers. The swap stays
                    // in effect for the remaining data ids.
                    if (newNumber.getCountryCode() > -1)
                    {
                        // hack in case this number is international and stored in the internal trie as dialable
                        number = newNumber.getLookupNumber();
                    }
                    for (int jj = 0; jj < temp.size(); ++jj)
                    {
                        if (number.equals(temp.get(jj)))
                        {
                            return true;
                        }
                    }
                }
            }
        }
        
        return found;
    }
    
    /**
     * Merges the sorted inclusive runs [low..m] and [m+1..high] of one list, by first name then
     * last name, or the reverse, ignoring case. On a full tie the left element goes first, so
     * equal elements keep their order. left and right are the same list under two names.
     */
    private void mergeFB(int low, int m, int high, List<ContactData> array, boolean firstNameSort)
    {
    	List<ContactData> left = array;
        List<ContactData> right = array;

        List<ContactData> result = new ArrayList<ContactData>();

        int i = low;
        int j = m + 1;

        while ((i <= m) && (j <= high))
        {
            if (firstNameSort)
            {
                if (array.get(i).getFirstName().compareToIgnoreCase(array.get(j).getFirstName()) < 0)
                {
                    result.add(left.get(i++));
                }
                else if (array.get(i).getFirstName()
                        .compareToIgnoreCase(array.get(j).getFirstName()) > 0)
                {
                    result.add(right.get(j++));
                }
                else
                {
                    if (array.get(i).getLastName()
                            .compareToIgnoreCase(array.get(j).getLastName()) <= 0)
                    {
                        result.add(left.get(i++));
                    }
                    else
                    {
                        result.add(right.get(j++));
                    }
                }
            }
            else
            {
                if (array.get(i).getLastName().compareToIgnoreCase(array.get(j).getLastName()) < 0)
                {
                    result.add(left.get(i++));
                }
                else if (array.get(i).getLastName()
                        .compareToIgnoreCase(array.get(j).getLastName()) > 0)
                {
                    result.add(right.get(j++));
                }
                else
                {
                    if (array.get(i).getFirstName()
                            .compareToIgnoreCase(array.get(j).getFirstName()) <= 0)
                    {
                        result.add(left.get(i++));
                    }
                    else
                    {
                        result.add(right.get(j++));
                    }
                }
            }
        }

        // Only leftover left-run elements need copying: leftover right-run elements already sit at
        // the end of [low..high]. Example: runs [Ann, Cal] and [Bob] merge to Ann, Bob, then Cal
        // is copied from the left.
        while (i <= m)
            result.add(left.get(i++));

        // Copy the merged run back in place
        for (int k = 0; k < result.size(); k++)
            array.set(k + low, result.get(k));
    }

    /**
     * Folds FB friends into the local list. First, each local contact whose "First Last" (or
     * display name when a name part is null) is a key in mFbFriends is marked merged and given the
     * friend's link and id, and that entry is removed. The remaining friends become FB-only
     * contacts, sorted, and are interleaved with the local list by case-insensitive display name.
     * The step is skipped when the map is null or empty or the user is not logged in.
     */
    private List<ContactData> mergeWithFbFriends(List<ContactData> aContactList)
    {
        if (mFbFriends != null && !mFbFriends.isEmpty() && mController.getFacebookCtrl().getEvents().isLoggedIn())
        {
            List<ContactData> fbLines = null;
            ListIterator<ContactData> localContacts = aContactList.listIterator();
            ListIterator<ContactData> facebookContacts = null;
            ListIterator<ContactData> contacts = null;
            List<ContactData> mergedContacts = new ArrayList<ContactData>();

            while (localContacts.hasNext())
            {
                ContactData temp = localContacts.next();
                String name;

                if (temp.getFirstName() != null && temp.getLastName() != null)
                {
                    name = temp.getFirstName() + " " + temp.getLastName();
                }
                else
                {
                    name = temp.getDisplayName();
                }

                // Removing the matched entry keeps sortFBFriends from adding the same friend again
                // as an FB-only row. It also changes the map passed to requestContactsUpdate.
                FacebookContactDataObject facebookFriend = mFbFriends.get(name);
                if (facebookFriend != null)
                {
                    temp.setIsFacebookMerged(true);
                    temp.setFacebookLink(facebookFriend.getLink());
                    temp.setFacebookUid(facebookFriend.getId());
                    mFbFriends.remove(name);
                }
            }

            fbLines = sortFBFriends(mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1);

            facebookContacts = fbLines.listIterator();
            contacts = aContactList.listIterator();

            // An empty local list is replaced by the FB list. An empty FB list, when every friend
            // matched, leaves the local list unchanged.
            if (!contacts.hasNext())
            {
                aContactList = fbLines;
            }
            else if (facebookContacts.hasNext())
            {
                ContactData tempFb = null, tempContact = null;
                boolean contactListMerged = false;

                // tempContact and tempFb always hold the next element of each list that has been
                // taken from its iterator but not added yet.
                tempFb = facebookContacts.next();

                tempContact = contacts.next();

                while (contacts.hasNext() && facebookContacts.hasNext())
                {
                    int compare = 0;

                    // A null local display name compares as 0 and a null FB name as 1, so either
                    // null sends the local element out first.
                    if (tempContact.getDisplayName() == null)
                    {
                        compare = 0;
                    }
                    else if (tempFb.getDisplayName() == null)
                    {
                        compare = 1;
                    }
                    else
                    {
                        compare = tempContact.getDisplayName().toLowerCase()
                                .compareTo(tempFb.getDisplayName().toLowerCase());
                    }
                    if (compare <= 0)
                    {
                        mergedContacts.add(tempContact);
                        tempContact = contacts.next();
                    }
                    else
                    {
                        mergedContacts.add(tempFb);
                        tempFb = facebookContacts.next();
                    }
                }

                // Once the FB side is exhausted, local elements are added until one sorts after
                // the pending tempFb. tempFb is then added and the flag makes the rest of the
                // local list flush in order.
                while (contacts.hasNext())
                {
                    int compare = 0;

                    if (tempContact.getDisplayName() == null)
                    {
                        compare = 0;
                    }
                    else if (tempFb.getDisplayName() == null)
                    {
                        compare = 1;
                    }
                    else
                    {
                        compare = tempContact.getDisplayName().toLowerCase()
                                .compareTo(tempFb.getDisplayName().toLowerCase());
                    }
                    if (compare <= 0)
                    {
                        mergedContacts.add(tempContact);
                        tempContact = contacts.next();
                    }
                    else
                    {
                        mergedContacts.add(tempFb);
                        contactListMerged = true;
                    }

                    if (contactListMerged)
                    {
                        while (contacts.hasNext())
                        {
                            mergedContacts.add(tempContact);
                            tempContact = contacts.next();
                        }

                        mergedContacts.add(tempContact);
                    }
                }

                // The same tail handling with the roles swapped: once the local side is exhausted,
                // the pending local element is placed and the rest of the FB list flushes.
                while (facebookContacts.hasNext())
                {
                    int compare = 0;

                    if (tempContact.getDisplayName() == null)
                    {
                        compare = 0;
                    }
                    else if (tempFb.getDisplayName() == null)
                    {
                        compare = 1;
                    }
                    else
                    {
                        compare = tempContact.getDisplayName().toLowerCase()
                                .compareTo(tempFb.getDisplayName().toLowerCase());
                    }

                    if (compare <= 0)
                    {
                        mergedContacts.add(tempContact);
                        contactListMerged = true;
                    }
                    else
                    {
                        mergedContacts.add(tempFb);
                        tempFb = facebookContacts.next();
                    }

                    if (contactListMerged)
                    {
                        while (facebookContacts.hasNext())
                        {
                            mergedContacts.add(tempFb);
                            tempFb = facebookContacts.next();
                        }

                        mergedContacts.add(tempFb);
                    }
                }

                // A false flag means tempContact and tempFb are both still pending, so the last
                // two are added in name order.
                if (!contactListMerged)
                {
                    int compare = 0;

                    if (tempContact.getDisplayName() == null)
                    {
                        compare = 0;
                    }
                    else if (tempFb.getDisplayName() == null)
                    {
                        compare = 1;
                    }
                    else
                    {
                        compare = tempContact.getDisplayName().toLowerCase()
                                .compareTo(tempFb.getDisplayName().toLowerCase());
                    }

                    if (compare <= 0)
                    {
                        mergedContacts.add(tempContact);
                        mergedContacts.add(tempFb);
                    }
                    else
                    {
                        mergedContacts.add(tempFb);
                        mergedContacts.add(tempContact);
                    }
                }

                aContactList = mergedContacts;
            }
        }

        return aContactList;
    }

    /**
     * Top-down merge sort over inclusive bounds. sortFBFriends passes size() - 1, so an empty list
     * gives high -1 and nothing happens.
     */
    private void mergesortFB(int low, int high, List<ContactData> obj, boolean firstNameSort)
    {
        // Check for base case
        if (low < high)
        {
            // low + (high - low) / 2 keeps the midpoint within int range, unlike (low + high) / 2.
            int m = low + (high - low) / 2;
            // Sort left half
            mergesortFB(low, m, obj, firstNameSort);
            // Sort right half
            mergesortFB(m + 1, high, obj, firstNameSort);
            // Merge left and right half
            mergeFB(low, m, high, obj, firstNameSort);
        }
    }

    private void removePhotoFromCache(final int currContactId)
    {
        mCachedMapOfContactPhotos.remove(currContactId);
    }

    /**
     * Removes only + space - ( ) characters; anything else, such as a dot, stays. Example: "+1
     * (555) 010-0000" becomes "15550100000". A string without any of these is returned unchanged.
     */
    private String sanitizeNumber(String aNumber)
    {
        StringBuilder b = new StringBuilder(aNumber.length());
        if (aNumber.indexOf("+") >= 0 || aNumber.indexOf(" ") >= 0 || aNumber.indexOf("-") >= 0
                || aNumber.indexOf("(") >= 0 || aNumber.indexOf(")") >= 0)
        {
            for (int aCntr = 0; aCntr < aNumber.length(); aCntr++)
            {
                if (aNumber.substring(aCntr, aCntr + 1).compareTo("+") != 0
                        && aNumber.substring(aCntr, aCntr + 1).compareTo(" ") != 0
                        && aNumber.substring(aCntr, aCntr + 1).compareTo("-") != 0
                        && aNumber.substring(aCntr, aCntr + 1).compareTo("(") != 0
                        && aNumber.substring(aCntr, aCntr + 1).compareTo(")") != 0)
                {
                    b = b.append(aNumber.substring(aCntr, aCntr + 1));
                }
            }
            aNumber = b.toString();
        }
        return aNumber;
    }

    /**
     * Recursive binary search of mContacts for a display name, ignoring case, within
     * [foundID..lastID]. Returns any matching index, not necessarily the first, or -1. It assumes
     * the list is ordered by display name. A null display name counts as less than the search
     * term. Example: [Al, Bo, Cy] searched for "bo" checks index 1 first and returns 1.
     */
    private int searchContacts(String searchTerm, int foundID, int lastID)
    {
        if (foundID > lastID) return -1;
        int mid = (foundID + lastID) / 2;
        int retVal = -1;
        if (mContacts.get(mid).getDisplayName() != null)
        {
            retVal = mContacts.get(mid).getDisplayName().compareToIgnoreCase(searchTerm);
        }
        if (retVal == 0)
        {
            return mid;
        }
        else if (retVal > 0)
        {
            return searchContacts(searchTerm, foundID, mid - 1);
        }
        else
        {
            return searchContacts(searchTerm, mid + 1, lastID);
        }
    }

    /**
     * Merge step of sortContactsList, keyed on the primary or alternative sort key. A null key on
     * the left sends the left element first; a null key on the right sends the right element
     * first. Equal keys take the right element first because the second branch accepts compare >=
     * 0. Example: left "Ann" and right "ann" put the right one first.
     */
    private void sort(List<ContactData> obj, int low, int m, int high, boolean firstNameSort)
    {
        List<ContactData> left = obj;
        List<ContactData> right = obj;
        List<ContactData> result = new ArrayList<ContactData>();

        int i = low, j = m + 1;

        while ((i <= m) && (j <= high))
        {
            int compare;
            if (firstNameSort)
            {
                if (obj.get(i).getSortKeyPrimary() == null)
                {
                    compare = -1;
                }
                else if (obj.get(j).getSortKeyPrimary() == null)
                {
                    compare = 1;
                }
                else
                {
                    compare = obj.get(i).getSortKeyPrimary()
                            .compareToIgnoreCase(obj.get(j).getSortKeyPrimary());
                }
                if (compare < 0)
                {
                    result.add(left.get(i++));
                }
                else if (compare >= 0)
                {
                    result.add(right.get(j++));
                }
            }
            else
            {
                if (obj.get(i).getSortKeyAlternative() == null)
                {
                    compare = -1;
                }
                else if (obj.get(j).getSortKeyAlternative() == null)
                {
                    compare = 1;
                }
                else
                {
                    compare = obj.get(i).getSortKeyAlternative()
                            .compareToIgnoreCase(obj.get(j).getSortKeyAlternative());
                }
                if (compare < 0)
                {
                    result.add(left.get(i++));
                }
                else if (compare >= 0)
                {
                    result.add(right.get(j++));
                }
            }
        }

        // Leftover right-run elements are already in their final places at the end of the range,
        // so only the left run is drained.
        while (i <= m)
            result.add(left.get(i++));

        // Copy the merged run back in place
        for (int k = 0; k < result.size(); k++)
            obj.set(k + low, result.get(k));
    }

    /**
     * Top-down merge sort on inclusive bounds, splitting at the overflow-safe midpoint. The list
     * is sorted in place through sort().
     */
    private void sortContactsList(List<ContactData> obj, int low, int high, boolean firstNameSort)
    {
        // Check for base case
        if (low < high)
        {
            int m = low + (high - low) / 2;
            // Sort left half
            sortContactsList(obj, low, m, firstNameSort);
            // Sort right half
            sortContactsList(obj, m + 1, high, firstNameSort);
            // Merge left and right half
            sort(obj, low, m, high, firstNameSort);
        }
    }

    /**
     * Turns the unmatched mFbFriends entries into FB-only ContactData and sorts them. The display
     * name is "First Last" when ContactDisplayOrder is 1 and "Last, First" otherwise. Sorting uses
     * the name fields, not the display name.
     */
    private List<ContactData> sortFBFriends(boolean firstNameSort)
    {
        Iterator<Map.Entry<String, FacebookContactDataObject>> friends = mFbFriends
                .entrySet().iterator();
        List<ContactData> facebookContacts = new ArrayList<ContactData>();

        while (friends.hasNext())
        {
            FacebookContactDataObject facebookContact = friends
                    .next().getValue();

            ContactData contactDataToAdd = new ContactData();

            contactDataToAdd.setFirstName(facebookContact.getFirstName());
            contactDataToAdd.setLastName(facebookContact.getLastName());

            if (mSettingsCtrl.getInt(ESetting.ContactDisplayOrder) == 1)
                contactDataToAdd.setDisplayName(facebookContact.getFirstName() + " "
                        + facebookContact.getLastName());
            else
                contactDataToAdd.setDisplayName(facebookContact.getLastName() + ", "
                        + facebookContact.getFirstName());

            contactDataToAdd.setIsFacebookOnly(true);
            contactDataToAdd.setFacebookUid(facebookContact.getId());
            contactDataToAdd.setFacebookLink(facebookContact.getLink());

            facebookContacts.add(contactDataToAdd);
        }

        // Inclusive upper bound, so an empty map gives -1 and no sort.
        mergesortFB(0, facebookContacts.size() - 1, facebookContacts, firstNameSort);

        return facebookContacts;
    }

    /**
     * Queues one scroll item. A worker that was interrupted (run() interrupts itself when its
     * queue empties) or has died is replaced with a new thread started on this item; a live one
     * just gets the item added.
     */
    private void startThread(PhotoQueueItem queueItem)
    {
        if (mLoadContactPhotoThread != null)
        {
            if (mLoadContactPhotoThread.isInterrupted() || !mLoadContactPhotoThread.isAlive())
            {
                mLoadContactPhotoThread = null;
            }
        }
        if (mLoadContactPhotoThread == null)
        {
            mLoadContactPhotoThread = new LoadContactPhotoThread();
            mLoadContactPhotoThread.addToQueue(queueItem);
            mLoadContactPhotoThread.start();
        }
        else
        {
            mLoadContactPhotoThread.addToQueue(queueItem);
        }
    }

    /**
     * Queues a batch of items. When isProfile is true and a worker exists, the old worker is told
     * to stop, interrupted and emptied, and a fresh thread starts with only these items, so stale
     * scroll items cannot run after a bulk reload. loadPhotos(-1) always passes true.
     */
    private void startThread(PhotoQueueItem[] queueItem, boolean isProfile)
    {
        if (mLoadContactPhotoThread != null)
        {
            if (mLoadContactPhotoThread.isInterrupted())
            {
                mLoadContactPhotoThread = null;
            }
        }
        if (mLoadContactPhotoThread == null)
        {
            mLoadContactPhotoThread = new LoadContactPhotoThread();
            mLoadContactPhotoThread.addToQueue(queueItem);
            mLoadContactPhotoThread.start();
        }
        else if (isProfile)
        {
            mLoadContactPhotoThread.setShouldStopThread(true);
            mLoadContactPhotoThread.interrupt();
            mLoadContactPhotoThread.clearQueue();
            mLoadContactPhotoThread = null;
            mLoadContactPhotoThread = new LoadContactPhotoThread();
            mLoadContactPhotoThread.addToQueue(queueItem);
            mLoadContactPhotoThread.start();
        }
        else
        {
            mLoadContactPhotoThread.addToQueue(queueItem);
        }
    }

    @Override
    public boolean areAllContactsSentToUI()
    {
        return allContactsSentToUI;
    }

    /**
     * Deletes a contact through the aggregate Contacts URI, which the provider applies to all of
     * its raw contacts. The local softphones and extension, and the in-memory list entries with
     * that id, are removed as well. Observers are notified and a background reload is requested.
     * Returns true only when the provider reported a deleted row; any exception returns false.
     */
    @Override
    public boolean deleteContactById(int aContactID)
    {
        boolean aResult = true;
        Log.d("ContactsController", "deleteContactById(" + aContactID + ")");
        ContentResolver cr = mContext.getContentResolver();
        Uri aContactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, aContactID);
        try
        {
            aResult &= (cr.delete(aContactUri, null, null) > 0);
            // The local ContactsDB cleanup runs even when the provider deleted nothing, so it also
            // clears entries left behind by contacts removed elsewhere.
            ContactsDB db = new ContactsDB(mContext);
            try
            {
                // delete all softphone numbers added for a user
                db.deleteAllSoftphonesForUser(aContactID);
                // delete all extension numbers added for a user
                db.deleteExtension(aContactID);

            }
            finally
            {
                Log.d("ContactsController", "deleteContactById() - close database");
                db.close();
            }
            if (mContacts != null)
            {
                ListIterator<ContactData> it = mContacts.listIterator();
                while (it.hasNext())
                {
                    ContactData dataFound = it.next();
                    if (dataFound.getId() == aContactID)
                    {
                        // The loop breaks right after removing by object, so the iterator is never
                        // used after the list has changed.
                        mContacts.remove(dataFound);
                        break;
                    }
                }
                Log.e("LOG_TAG", "delete: " + mContacts.size());
            }
            if (mSearchContacts != null)
            {
                ListIterator<ContactData> it = mSearchContacts.listIterator();
                while (it.hasNext())
                {
                    ContactData dataFound = it.next();
                    if (dataFound.getId() == aContactID)
                    {
                        mSearchContacts.remove(dataFound);
                        break;
                    }

                }
            }

            // The reload goes through updateContactsInBackground, which queues behind a running
            // load instead of starting a second one.
            fireOnContactDeleted();
            updateContactsInBackground();
        }
        catch (Exception ex)
        {
            Log.e("ContactsController", "Unable to delete contact, id = " + aContactID, ex);
            aResult = false;
        }
        return aResult;
    }

    /**
     * Replaces the static photo cache with a new map of capacity 100 and decodes thumbnails for
     * the first up to 100 contacts of mContacts. Contacts without a photo get mDefaultAvatar,
     * which is set in the tablet app, the only caller here. An exception stops the fill and is
     * logged, leaving the photos cached so far.
     */
    public void fillCacheMapForFirstNContacts()
    {
        mCachedMapOfContactPhotos = new CachedMap<Integer, Bitmap>(100);

        try
        {
            // Fill cache for the first 100 contacts
            if (mContacts != null && mContacts.size() > 0)
            {
                for (int i = 0; i < Math.min(100, mContacts.size()); i++)
                {
                    ContactData data = mContacts.get(i);
                    int id = data.getId();
                    InputStream input = openPhoto(id);
                    Bitmap contactPhoto;
                    if (input != null)
                    {
                        // The decode options skip dithering, prefer speed over quality, and give
                        // each decode its own 32 KB temporary buffer.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inDither = false; // Disable Dithering mode
                        options.inPurgeable = true; // Tell to gc that whether it
                                                    // needs free memory, the
                                                    // Bitmap can be cleared
                        options.inInputShareable = true; // Which kind of
                                                         // reference will be used
                                                         // to recover the Bitmap
                                                         // data after being
                                                         // clear, when it will be
                                                         // used in the future
                        options.inTempStorage = new byte[32 * 1024];
                        options.inPreferQualityOverSpeed = false;
                        contactPhoto = BitmapFactory.decodeStream(input, null, options);
                    }
                    else
                    {
                        contactPhoto = mDefaultAvatar;
                    }

                    mCachedMapOfContactPhotos.put(id, contactPhoto);
                }
            }
        }
        catch (Exception e)
        {
            Log.e("ContactsController", "fillCacheMapForFirstNContacts(): " + e);
        }
    }

    /**
     * Reads the first Data row of a contact into a ContactDataBase. Returns null for a negative or
     * unknown id. The cursor is closed in every case.
     */
    @Override
    public ContactDataBase getBaseContactById(int aContactID)
    {
        Cursor aContactCursor = null;
        ContactDataBase aResult = null;
        try
        {
            aContactCursor = getContactCursorByID(aContactID);
            if (aContactCursor != null)
            {
                if (aContactCursor.moveToFirst())
                {
                    aResult = getBaseContactDataFromCursor(aContactCursor);
                }
            }
        }
        finally
        {
            if (aContactCursor != null)
            {
                aContactCursor.close();
                aContactCursor = null;
            }
        }
        return aResult;
    }

    /**
     * getContactID returns -1 for an unknown number, and getBaseContactById turns that into null.
     */
    @Override
    public ContactDataBase getBaseContactDataForNumber(String number)
    {
        return getBaseContactById(getContactID(number));
    }

    /**
     * Same id and raw id rules as getSimpleContactDataFromBaseContactData, but the display name
     * always comes from Data.DISPLAY_NAME, and hasPhoto is left unset when the PHOTO_ID column is
     * absent. A null or empty cursor returns null.
     */
    public ContactDataBase getBaseContactDataFromCursor(Cursor cursor)
    {
        ContactDataBase data = null;

        if (cursor != null && cursor.getCount() > 0)
        {
            if (cursor.getPosition() == -1)
            {
                cursor.moveToFirst();
            }

            int contactId;
            int rawContactId = -1;
            final int indexContactId = cursor.getColumnIndex(Data.CONTACT_ID);
            if (indexContactId >= 0)
            {
                contactId = cursor.getInt(indexContactId);

                try
                {
                    // RAW_CONTACT_ID column not present in Contact query
                    rawContactId = cursor.getInt(cursor.getColumnIndex(Data.RAW_CONTACT_ID));
                }
                catch (Exception ex)
                {
                    Log.d("ContactsController", ex.toString());
                }
            }
            else
            {
                final int indCursorId = cursor.getColumnIndex(Data._ID);
                contactId = cursor.getInt(indCursorId);
            }

            data = new ContactDataBase();
            data.setId(contactId);
            data.setRawContactId(rawContactId);

            final int columnIndex = cursor.getColumnIndex(Data.DISPLAY_NAME);
            data.setDisplayName(cursor.getString(columnIndex));

            final int columnIndexPhotoId = cursor.getColumnIndex(Data.PHOTO_ID);
            if (columnIndexPhotoId >= 0)
            {
                data.setHasPhoto(cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_ID)) != null);
            }
        }
        else
        {
            Log.d("ContactsController", "Sent cursor is NULL or Empty");
        }

        return data;
    }

    /**
     * Only the in-memory cache is consulted; no query runs, and the result is null until a load
     * has filled the cache.
     */
    @Override
    public ContactData getCachedContactById(int aContactID)
    {
        return mContactIdToContactData.get(aContactID, null);
    }

    /**
     * Always a fresh read from the provider, at the cost of several queries; null for unknown or
     * negative ids.
     */
    @Override
    public ContactData getContactById(int aContactID)
    {
        return getContactDataFromBaseContactData(getBaseContactById(aContactID));
    }

    /**
     * Looks a number up through getContactID and retries once with the leading plus toggled.
     * Example: "+15550100" retries as "15550100", and "15550100" as "+15550100". Single-character
     * input skips the retry. A miss ends as getContactById(-1), which is null.
     */
    @Override
    public ContactData getContactByNumber(String aNumber)
    {
        int contactID = getContactID(aNumber);

        if (contactID == -1 && aNumber != null && aNumber.length() > 1)
        {
            // Retry with the leading plus toggled
            if (aNumber.startsWith("+"))
            {
                contactID = getContactID(aNumber.substring(1));
            }
            else
            {
                contactID = getContactID("+" + aNumber);
            }
        }

        return getContactById(contactID);
    }

    /**
     * Finds a contact by display name and number. It returns null before the first load and looks
     * up by number when the name is null. Otherwise it binary-searches the name, checks that
     * index, then scans neighbours with the same name forward and then backward, stopping at the
     * first one that owns the number. The match is re-read from the provider.
     */
    @Override
    public ContactData getContactByNumberAndName(String aNumber, String aName)
    {
        ContactData ret = null;
        if (mContacts == null)
        {
            ret = null;
        }
        else if (aName == null)
        {
            ret = getContactByNumber(aNumber);
        }
        else
        {
            // mContacts is sorted by display name currently.
            int foundID = searchContacts(aName, 0, mContacts.size() - 1);
            boolean found = false;
            // searchContacts may land anywhere inside a run of equal names, hence the scans in
            // both directions.
            if (foundID >= 0)
            {
                int sizeContacts = mContacts.size();
                if (matchNameAndNumber(aNumber, foundID))
                {
                    found = true;
                }
                else
                {
                    int aCntr = 1;
                    // The neighbour scans require an exact, case-sensitive name match, while the
                    // binary search ignored case, so only same-case duplicates are checked.
                    while (foundID + aCntr < sizeContacts
                            && mContacts.get(foundID + aCntr).getDisplayName().compareTo(aName) == 0)
                    {
                        if (matchNameAndNumber(aNumber, foundID + aCntr))
                        {
                            found = true;
                            foundID += aCntr;
                            break;
                        }
                        ++aCntr;
                    }
                    if (!found)
                    {
                        aCntr = 1;
                        while (foundID - aCntr >= 0
                                && mContacts.get(foundID - aCntr).getDisplayName().compareTo(aName) == 0)
                        {
                            if (matchNameAndNumber(aNumber, foundID - aCntr))
                            {
                                found = true;
                                foundID -= aCntr;
                                break;
                            }
                            ++aCntr;
                        }
                    }
                }
            }

            if (found)
            {
                ret = getContactById(mContacts.get(foundID).getId());
            }
        }
        return ret;
    }

    /**
     * Copies the base data and fills given and family names from the first StructuredName row;
     * either can be null when the row lacks it. With no row the names stay as copied. contactData
     * must not be null.
     */
    @Override
    public ContactData getContactFullName(ContactDataBase contactData)
    {
        Cursor cursor = null;
        cursor = getStNameCursorByContactID(contactData.getId());
        ContactData ret = new ContactData(contactData);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                ret.setFirstName(cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.GIVEN_NAME)));
                ret.setLastName(cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.FAMILY_NAME)));
            }
        }

        if (cursor != null)
        {
            cursor.close();
            cursor = null;
        }

        return ret;
    }

    /**
     * Resolves a number or SIP URI to a contact id through the phone trie's dialable field 4,
     * taking the first hit that maps to a contact. It tries in order: the lookup form of the
     * number when it parses with a country code; the trimmed input (ShowUriDomain off) or the part
     * before "@" (on); the sanitized input; and, with ShowUriDomain on, the sanitized user part.
     * Returns -1 while the trie is not built or when nothing matches.
     */
    @Override
    public synchronized int getContactID(String aPhoneNumber)
    {
        boolean sipMode = mSettingsCtrl.getBool(ESetting.ShowUriDomain);
        int contID = -1;
        String fullNumber = new String(aPhoneNumber.trim());
        String userName = new String(aPhoneNumber.trim());

        // Example: "1001@host" keeps fullNumber "1001@host" and userName "1001", so SIP mode can
        // match the bare user part.
        if (aPhoneNumber != null && aPhoneNumber.contains("@"))
        {
            userName = Utils.getPartBeforeAtSign(aPhoneNumber);
        }

        String sanitizedFullNumber = sanitizeNumber(fullNumber);
        String sanitizedUserName = sanitizeNumber(userName);

        if ((aPhoneNumber != null) && (aPhoneNumber.trim().length() > 0))
        {
            aPhoneNumber = aPhoneNumber.trim();
        }

        if (mPhoneNumbers != null)
        {

            PhoneNumberData lPhoneNumberData = mController.getPhoneCtrl().getEvents()
                    .getPhoneNumber(aPhoneNumber);
            // Parsed numbers are stored under field 4 in lookup form by addPhoneNumber, so the
            // query is converted the same way to match.
            if (lPhoneNumberData != null && lPhoneNumberData.getCountryCode() > -1)
            {
                aPhoneNumber = lPhoneNumberData.getLookupNumber();
            }
            c_vector_long temp = mPhoneNumbers.lookup(aPhoneNumber, 4);
            int ii = 0;
            // Trie hits without a contact mapping are skipped, and the first mapped hit wins even
            // when several rows share the number.
            while (temp != null && temp.size() > ii)
            {
                Integer result = mPhoneDataIDToContactID.get(temp.get(ii));
                if (result != null)
                {
                    contID = result;
                    break;
                }
                ++ii;
            }

            if (!sipMode && -1 == contID)
            {
                temp = mPhoneNumbers.lookup(fullNumber, 4);
                ii = 0;
                while (temp != null && temp.size() > ii)
                {
                    Integer result = mPhoneDataIDToContactID.get(temp.get(ii));
                    if (result != null)
                    {
                        contID = result;
                        break;
                    }
                    ++ii;
                }
            }
            else if (sipMode && -1 == contID)
            {
                temp = mPhoneNumbers.lookup(userName, 4);
                ii = 0;
                while (temp != null && temp.size() > ii)
                {
                    Integer result = mPhoneDataIDToContactID.get(temp.get(ii));
                    if (result != null)
                    {
                        contID = result;
                        break;
                    }
                    ++ii;
                }
            }

            // The sanitized forms catch stored numbers that were indexed unparsed, which
            // addPhoneNumber strips of + space - ( ) before storing under field 4.
            if (-1 == contID)
            {
                // If we didn't find the number, try and search using
                // a cleaned up dialable number
                temp = mPhoneNumbers.lookup(sanitizedFullNumber, 4);
                ii = 0;
                while (temp != null && temp.size() > ii)
                {
                    Integer result = mPhoneDataIDToContactID.get(temp.get(ii));
                    if (result != null)
                    {
                        contID = result;
                        break;
                    }
                    ++ii;
                }
                if (sipMode && -1 == contID)
                {
                    temp = mPhoneNumbers.lookup(sanitizedUserName, 4);
                    ii = 0;
                    while (temp != null && temp.size() > ii)
                    {
                        Integer result = mPhoneDataIDToContactID.get(temp.get(ii));
                        if (result != null)
                        {
                            contID = result;
                            break;
                        }
                        ++ii;
                    }
                }
            }
        }

        return contID;
    }

    /**
     * Reads the contact ID from an already opened cursor
     */
    public int getContactIDFromCursorColumnFaster(Cursor cursor)
    {
        // Reads the contact id from _ID when the cursor has that column (Contacts and PhoneLookup
        // cursors both name it _id), otherwise from CONTACT_ID, as in Data cursors from
        // getDataCursorByPhoneNumber. Returns -1 when neither column exists. Both version branches
        // read the same column.
        int contactID = -1;
        int identityIndex = cursor.getColumnIndex(Contacts._ID);

        // Fall back to the contact ID column
        if (identityIndex == -1)
        {
            if (Utils.isCompatible(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH))
            {
                identityIndex = cursor.getColumnIndex(Phone.CONTACT_ID);
            }
            else
            {
                identityIndex = cursor.getColumnIndex(Phone.CONTACT_ID);
            }
        }

        if (identityIndex != -1)
        {
            contactID = cursor.getInt(identityIndex);
        }
        return contactID;
    }

    /**
     * Display name from the contact's first Data row; "" when the id is unknown or negative.
     */
    @Override
    public String getContactNameById(int aContactID)
    {
        String aResult = "";
        Cursor aContactCursor = null;
        try
        {
            aContactCursor = getContactCursorByID(aContactID);
            if (aContactCursor != null)
            {
                if (aContactCursor.moveToFirst())
                {
                    aResult = aContactCursor.getString(aContactCursor.getColumnIndex(Data.DISPLAY_NAME));
                }
            }
        }
        finally
        {
            if (aContactCursor != null)
            {
                aContactCursor.close();
                aContactCursor = null;
            }
        }
        return aResult;
    }

    /**
     * Returns the live mContacts list, not a copy, so a caller holding it sees LoadTask clear and
     * refill it. Null before the first load. Logs the size only when it has changed.
     */
    @Override
    public Collection<? extends ContactData> getContacts()
    {
    	synchronized (lock) {
        
        if (mContacts != null && mPrevContactSize != mContacts.size()) {
        
        	Log.e("ContactsController", "getContacts: " + mContacts.size());
        	mPrevContactSize = mContacts.size();
        
        }
        
        return mContacts;
    	}
    }

    /**
     * Returns the cached contact cursor, or rebuilds it when it is null, closed or empty. A
     * rebuild also replaces mContacts with a freshly sorted list, rebuilds the display-name trie
     * from a shallow copy of that list, and refills the id cache. It runs on ContactAsyncTask's
     * background thread.
     */
    public Cursor getCursorBriaContacts(String filter)
    {

        Log.d("ContactsController", "getCursorBriaContacts() - Started");
        if (mContactsCursor != null)
        {
            if (mContactsCursor.isClosed() || mContactsCursor.getCount() < 1)
            {
                mContactsCursor = null;
            }
        }

        if (mContactsCursor == null)
        {
            Log.d("ContactsController", "getCursorBriaContacts() - Before loading cursor");
            mContactsCursor = getCursorBriaContacts_new();
            Log.d("ContactsController", "getCursorBriaContacts() - After loading cursor");
            // convertCursorToList reads the cursor to its end; the cursor is kept so later calls
            // can skip the query.
            mContacts = convertCursorToList(mContactsCursor);
            // The trie and id map come from the copy so their indexes match the list order at this
            // moment, even after LoadTask or a delete changes mContacts.
            ArrayList<ContactData> lContactsClone = getClonedContacts(mContacts);
            Log.d("ContactsController", "getCursorBriaContacts() -a After converting cursor to list");
            createDisplayNameTrie(lContactsClone);

            mContactIdToContactData.clear();

            for (int i = 0; i < lContactsClone.size(); ++i)
            {
                ContactData nextContact = lContactsClone.get(i);
                mContactIdToContactData.put(nextContact.getId(), nextContact);
            }
        }

        Log.d("ContactsController", "getCursorBriaContacts() - Finished");
        return mContactsCursor;
    }

    /**
     * Picks the number to dial for a contact. When it has a primary number and the trie is built,
     * the first trie hit owned by this contact is used; the field argument -1 is passed through to
     * the trie as is. Otherwise, or on no hit, it uses the contact's first recorded data id. The
     * value is the field 1 string, and null means no number was found.
     */
    @Override
    public PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo aContact)
    {
        PhoneNumber aPhoneNumber = null;
        if (aContact.containsPrimaryNumber() && mPhoneNumbers != null)
        {
            c_vector_long temp = mPhoneNumbers.lookup(aContact.getPrimaryNumber(), -1);
            int ii = 0;
            while (temp != null && temp.size() > ii)
            {
                long aDataID = temp.get(ii);
                int aContactID = mPhoneDataIDToContactID.get(aDataID, -1);
                if (aContactID == aContact.getId())
                {
                    aPhoneNumber = getPhoneNumberFromDataId(aDataID);
                    break;
                }
                ++ii;
            }
        }

        // The fallback also runs when the trie is missing; getPhoneNumberFromDataId then reads
        // mPhoneNumbers for that id.
        ArrayList<Long> arrOfPhones = mContactIDToPhoneDataID.get(aContact.getId());
        if (aPhoneNumber == null && arrOfPhones != null && arrOfPhones.size() > 0)
        {
            aPhoneNumber = getPhoneNumberFromDataId((long) arrOfPhones.get(0));
        }
        return aPhoneNumber;
    }

    /**
     * The controller is its own events interface, so actions and queries go to this object.
     */
    @Override
    public IContactsCtrlEvents getEvents()
    {
        return this;
    }

    /**
     * Returns whatever cursor was last stored, possibly null or already closed, without triggering
     * a load.
     */
    @Override
    public Cursor getExistingCursor()
    {
        return mContactsCursor;
    }

    /**
     * Reads the extension and domain stored for the contact in ContactsDB; the database is closed
     * even when the read throws.
     */
    @Override
    public String getExtensionAndDomainForUser(int contactID)
    {
        String retVal = "";
        ContactsDB db = new ContactsDB(mContext);
        try
        {
            retVal = db.getExtensionWithDomainForUser(contactID);
        }
        finally
        {
            db.close();
        }
        return retVal;
    }

    /**
     * Linear scan of mContacts for a local contact with this id. Returns its FB identity only when
     * a merge gave it a uid, and null otherwise. FB-only rows are skipped.
     */
    @Override
    public FacebookContactDataObject getFacebookDataByContactId(int aContactID)
    {
        if (mContacts != null)
        {
            Iterator<ContactData> cursor = mContacts.iterator();
            while (cursor.hasNext())
            {
                ContactData contactData = cursor.next();

                if (contactData.getId() == aContactID && !contactData.isFacebookOnly()) { return contactData
                        .getFacebookUid() == null ? null : new FacebookContactDataObject(
                        contactData.getFacebookUid(), contactData.getFirstName(), contactData.getLastName(),
                        contactData.getFacebookLink()); }
            }
        }

        return null;
    }

    @Override
    public String getFilterText()
    {
        return mFilterText;
    }

    /**
     * First formatted (field 2) value for a data row, or null while the trie is missing or has no
     * value for it.
     */
    @Override
    public String getFormattedPhoneNumberForDataId(long aDataID)
    {
        String aPhoneNumber = null;
        if (mPhoneNumbers != null)
        {
            c_vector_char temp = mPhoneNumbers.get(aDataID, 2);
            if (temp != null && temp.size() > 0)
            {
                aPhoneNumber = temp.get(0);
            }
        }
        return aPhoneNumber;
    }

    @Override
    public ArrayList<ContactDataPhoneNumberPair> getFormattedPhoneNumbersForContact(int contactID)
    {
        return getPhoneNumbersForContact(contactID, 2);
    }

    /**
     * Lists contact/number pairs for every data row whose dialable form equals the number, after
     * converting a parsed number to its lookup form. Each pair carries that converted number, not
     * the stored one. A contact appears once per matching row, so it can appear more than once.
     * Empty while the trie is not built.
     */
    @Override
    public ArrayList<ContactIDPhoneNumberPair> getListOfIdsByPhoneNumber(String aPhoneNumber)
    {
        ArrayList<ContactIDPhoneNumberPair> aResult;

        if (mPhoneNumbers == null)
        {
            aResult = new ArrayList<ContactIDPhoneNumberPair>();
        }
        else
        {
            aResult = new ArrayList<ContactIDPhoneNumberPair>();

            PhoneNumberData lPhoneNumberData = mController.getPhoneCtrl().getEvents()
                    .getPhoneNumber(aPhoneNumber);
            if (lPhoneNumberData != null && lPhoneNumberData.getCountryCode() > -1)
            {
                aPhoneNumber = lPhoneNumberData.getLookupNumber();
            }
            c_vector_long temp = mPhoneNumbers.lookup(aPhoneNumber, 4);
            if (temp != null && temp.size() > 0)
            {
                for (int ii = 0; ii < temp.size(); ++ii)
                {
                    long aDataID = temp.get(ii);
                    // Rows without a contact mapping, or without any field 4 value, are left out
                    // of the list.
                    Integer aContactID = mPhoneDataIDToContactID.get(aDataID);
                    if (aContactID != null)
                    {
                        c_vector_char foundPhoneNumbers = mPhoneNumbers.get(aDataID, 4);
                        if (foundPhoneNumbers != null && foundPhoneNumbers.size() > 0)
                        {
                            aResult.add(new ContactIDPhoneNumberPair(aContactID, aPhoneNumber));
                        }
                    }
                }
            }
        }

        return aResult;

    }

    /**
     * Count under lock so it matches a completed swap of mContacts; 0 before the first load.
     */
    @Override
    public int getNumberOfContacts()
    {
        int res = 0;
        synchronized (lock) {
	        if (mContacts != null)
	        {
	            res = mContacts.size();
	        }
	        return res;
        }
    }

    /**
     * With the trie built it counts matching data rows through getListOfIdsByPhoneNumber, so a
     * contact with two matching rows counts twice. Without it, it queries the provider and counts
     * distinct contact ids.
     */
    @Override
    public int getNumberOfContactsByPhoneNumber(String aPhoneNumber)
    {
        int aNumberOfPhones = 0;

        if (mPhoneNumbers != null)
        {
            aNumberOfPhones = getListOfIdsByPhoneNumber(aPhoneNumber).size();
        }
        else
        {

            List<Integer> contIds = new ArrayList<Integer>();

            Cursor mCursor = getCursorByNumber(aPhoneNumber);
            int contID;
            boolean found;

            if (mCursor != null)
            {
                if (mCursor.moveToFirst())
                {

                    contID = getContactIDFromCursorColumnFaster(mCursor);
                    if (contID != -1)
                    {
                        contIds.add(contID);
                        aNumberOfPhones++;
                    }

                    // isLast stops after the final row; the first row was already counted above,
                    // so the loop starts with moveToNext.
                    while (!mCursor.isLast())
                    {
                        mCursor.moveToNext();
                        contID = getContactIDFromCursorColumnFaster(mCursor);
                        if (contID != -1)
                        {
                            found = false;
                            Iterator<?> i = contIds.iterator();
                            while (i.hasNext())
                            {
                                // The Integer from the list is unboxed before comparing with an
                                // int, so this compares values, not references.
                                if ((Integer) i.next() == contID)
                                {
                                    found = true;
                                }
                            }
                            if (!found)
                            {
                                aNumberOfPhones++;
                                contIds.add(contID);
                            }
                        }
                    }

                    mCursor.close();
                }
                else
                {
                    mCursor.close();
                }
            }
        }

        return aNumberOfPhones;
    }

    /**
     * Dialable forms (field 4), one pair per stored value.
     */
    @Override
    public ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int contactID)
    {
        return getPhoneNumbersForContact(contactID, 4);
    }

    /**
     * Returns the subtype label of the contact's number that equals the given one, or "" when none
     * does. Candidates are the contact's ePhoneNumber phones, softphones and SIP address. An input
     * containing "@" is compared as an exact string; otherwise both sides go through the phone
     * controller's formatter and Validator's sanitizer before comparing.
     */
    @Override
    public String getPhoneTypeForNumber(String number, int contactId)
    {
        String phoneType = "";
        ContactData data = getContactById(contactId);
        ContactFullInfo contactInfo = new ContactFullInfo(data);
        List<PhoneNumber> allPhones = new ArrayList<PhoneNumber>();

        for (PhoneNumber phone: contactInfo.getPhones())
        {
            // Only ePhoneNumber entries are candidates from the phone list; the SIP address is
            // added separately below with subtype 0.
            if (phone.getMainType() == EPhoneNumberType.ePhoneNumber)
            {
                allPhones.add(phone);
            }
        }
        for (PhoneNumber phone: contactInfo.getSoftphones())
        {
            allPhones.add(phone);
        }
        if (!TextUtils.isEmpty(contactInfo.getSipAddress()))
        {
            PhoneNumber sipNumber = new PhoneNumber();
            sipNumber.setMainType(EPhoneNumberType.eSipAddress);
            sipNumber.setSubType(0);
            sipNumber.setNumber(contactInfo.getSipAddress());
            allPhones.add(sipNumber);
        }

        if (number.contains("@")) {
            for (int i=0; i < allPhones.size(); ++i)
            {
                PhoneNumber cur = allPhones.get(i);
                if (!TextUtils.isEmpty(cur.getNumber()))
                {
                    if (number.equals(cur.getNumber()))
                    {
                        phoneType = allPhones.get(i).getSubTypeString();
                        break;
                    }
                }
            }
        } else {
            IPhoneCtrlEvents events = mController.getPhoneCtrl().getEvents();
            // Both sides go through the same format-then-sanitize chain, so spacing or a leading
            // plus does not block a match.
            String sanitizedPhoneNumber = Validator.getSanitizedPhoneNumber(events.getFormattedNumber(number, true));
            for (int i=0; i < allPhones.size(); ++i)
            {
                PhoneNumber cur = allPhones.get(i);
                if (!TextUtils.isEmpty(cur.getNumber()))
                {
                    String cleaned = events.getFormattedNumber(cur.getNumber(), true);
                    if (sanitizedPhoneNumber.equals(Validator.getSanitizedPhoneNumber(cleaned)))
                    {
                        phoneType = allPhones.get(i).getSubTypeString();
                        break;
                    }
                }
            }
        }

        return phoneType;
    }

    /**
     * Reads the contact's custom ringtone URI string. Returns null when none is set, for a
     * negative id (logged), or when the query fails.
     */
    public String getRingTone(int pContactID)
    {
        String ringTone = null;
        if (pContactID < 0)
        {
            Log.e("ContactsController", "getRingTone: Invalid value of contact id " + pContactID);
        }
        else
        {
            Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, pContactID);
            String[] projection = new String[] {
                ContactsContract.Contacts.CUSTOM_RINGTONE
            };

            Cursor cc = null;

            try
            {
                cc = mContext.getContentResolver().query(uri, projection, null, null, null);
                if (cc != null && cc.moveToFirst())
                {
                    ringTone = cc.getString(cc.getColumnIndex(Contacts.CUSTOM_RINGTONE));
                }
            }
            catch (Exception ex)
            {
            }
            finally
            {
                if (cc != null)
                {
                    cc.close();
                    cc = null;
                }
            }
        }
        return ringTone;
    }

    /**
     * An unknown number gives id -1, which the int overload logs and answers with null.
     */
    @Override
    public String getRingTone(String number)
    {
        int pContactID = getContactID(number);
        return getRingTone(pContactID);
    }

    /**
     * Public entry to the per-row reader; passing null for data creates a new ContactData.
     */
    public ContactData getSimpleContactDataFromCursor(Cursor cursor, ContactData data)
    {

        return getSimpleContactDataFromBaseContactData(cursor, data);
    }

    /**
     * True once a contact cursor load has ended; setCursorLoaded and updateContactsInBackground
     * reset it.
     */
    @Override
    public boolean isCursorLoaded()
    {
        return cursorLoaded;
    }

    /**
     * True while ContactAsyncTask is between its background start and its main-thread completion.
     */
    @Override
    public boolean isUpdateInProgress()
    {
        return mUpdateInProgress;
    }

    /**
     * Manages which thumbnails are cached around the visible position. -1 queues the first up to
     * 100 indexes (add i, evict nothing) on a fresh worker. Otherwise the window is kept about 50
     * rows each side: moving up queues loading pos - 50 and evicting pos + 50, moving down the
     * reverse, and the first call counts as down. Nothing is queued near either end. Example: size
     * 300, last 120, pos 130 loads index 180 and evicts 80.
     */
    @Override
    public void loadPhotos(int pos)
    {
        // The bulk load creates the cache when needed, because the worker's cachePhotoForScroll
        // writes into it.
        if (pos == -1)
        {
            if (mCachedMapOfContactPhotos == null)
            {
                mCachedMapOfContactPhotos = new CachedMap<Integer, Bitmap>(100);
            }

            // At most 100 items, matching the cache capacity set above.
            PhotoQueueItem[] loadItems = new PhotoQueueItem[Math.min(mContacts.size(), 100)];

            for (int i = 0; i < loadItems.length; i++)
            {
                loadItems[i] = new PhotoQueueItem(i, -1);
            }

            startThread(loadItems, true);
            return;
        }

        PhotoQueueItem queueItem = null;
        if (mLastPos == -2)
        {
            mLastPos = pos;
            // The window applies only when both pos - 50 and pos + 50 are valid indexes of
            // mContacts.
            if (pos >= 50 && pos + 50 < mContacts.size())
            {
                queueItem = new PhotoQueueItem(pos + 50, pos - 50);
            }
        }
        else if (pos <= mLastPos)
        {
            // load same # up, remove same # down
            mLastPos = pos;
            if (pos >= 50 && pos + 50 < mContacts.size())
            {
                queueItem = new PhotoQueueItem(pos - 50, pos + 50);
            }
        }
        else
        {
            // load same # down, remove same # up
            mLastPos = pos;
            if (pos >= 50 && pos + 50 < mContacts.size())
            {
                queueItem = new PhotoQueueItem(pos + 50, pos - 50);
            }
        }

        if (queueItem != null)
        {
            startThread(queueItem);
        }
    }

    /**
     * Delegates to loadPhotos(pos).
     */
    @Override
    public void loadPhotos(int pos, boolean isProfile)
    {
        loadPhotos(pos);
    }

    public void notifyOnContactsChange()
    {
        fireOnContactListChanged();
    }

    /**
     * Provider change callback. It clears the cached cursor and starts a load when none is
     * running; otherwise it marks that handleContactsUpdated must load again.
     */
    @Override
    public void onContactsChange()
    {
        if (mUpdateComplete)
        {
            Log.d("ContactsController", "Contacts changed, update cursor");
            mContactsCursor = null;
            new ContactAsyncTask().execute("");
            mUpdateComplete = false;
        }
        else
        {
            Log.d("ContactsController", "Contacts currently being updated, update again when completed");
            mContactChanged = true;
        }
    }

    /**
     * Wraps a contact's thumbnail bytes in a ByteArrayInputStream, or returns null when there is
     * no photo. The cursor is closed before returning, which is fine because the stream holds its
     * own copy of the bytes.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public InputStream openPhoto(long contactId)
    {
        InputStream aResult = null;
        Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri,
                Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = mContext.getContentResolver().query(photoUri,
                new String[] {Contacts.Photo.PHOTO}, null,
                null, null);
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    byte[] data = cursor.getBlob(0);
                    if (data != null)
                    {
                        aResult = new ByteArrayInputStream(data);
                    }
                }
            }
            finally
            {
                cursor.close();
                cursor = null;
            }
        }
        return aResult;
    }

    /**
     * Starts a LoadTask that rebuilds mContacts from the given cursor (null means LoadTask uses
     * mContactsCursor) merged with fbFriends. Any unfinished LoadTask is cancelled first, search
     * state is reset, and the friends map, id cache and sent flag are reset under lock before the
     * new task starts.
     */
    @Override
    public void requestContactsUpdate(Cursor aPreLoadedContacts, Map<String, FacebookContactDataObject> fbFriends)
    {
        Log.d("ContactsController", "requestContactsUpdate");
        // A running task is cancelled so its onCancelled, not onPostExecute, runs and its staged
        // list is discarded.
        if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            mTask.cancel(true);
        }

        mSearchFilter = "";
        mSearchContacts = null;

        synchronized (lock)
        {
            while (mTask != null && mTask.isCancelled() && mTask.getStatus() == AsyncTask.Status.FINISHED)
            {
                try 
                {
                    lock.wait(50);
                }
                catch (InterruptedException e) 
                {
                    Log.d("ContactsController", "interupted while waiting task cancelation");
                }
            }
            
            // The map is used directly, not copied; mergeWithFbFriends removes matched entries
            // from it.
            this.mFbFriends = fbFriends;
            mContactIdToContactData.clear();
            allContactsSentToUI = false;
            // mTask is replaced under lock, the same lock LoadTask's callbacks hold while they may
            // chain another task into mTask.
            mTask = new LoadTask();
            mTask.execute(aPreLoadedContacts);
        }
    }

    /**
     * Clears the cached cursor and reloads without checking mUpdateComplete;
     * getCursorBriaContacts_new re-reads the sort and display settings on the way.
     */
    @Override
    public void resortList()
    {
        mContactsCursor = null;
        new ContactAsyncTask().execute("");
        mUpdateComplete = false;
    }

    /**
     * Returns the ids of contacts whose display name has, for every space-separated word of the
     * pattern, some word starting with it, ignoring case. Example: "an sm" matches "Mary Ann
     * Smith" because "ann" starts with "an" and "smith" with "sm". Ids come in list order. Before
     * the trie exists the result is empty.
     */
    @Override
    public int[] searchContacts(String searchPattern)
    {
        if (mContactDisplayNames == null) return new int[0];
        String[] test = searchPattern.trim().toLowerCase(Locale.getDefault()).split("[ ]+");
        int numContacts = mContacts.size();
        boolean[] matchedIds = new boolean[numContacts];
        boolean[] currMatches = new boolean[numContacts];
        // All contacts start as candidates, so the first word's matches alone define the set;
        // later words can only remove contacts.
        Arrays.fill(matchedIds, true);
        int remaining = numContacts;

        for (int i = 0; i < test.length; ++i)
        {
            if (i > 0)
            {
                Arrays.fill(currMatches, false);
            }
            // Prefix search on field 2 returns list indexes; the -1 argument is passed through to
            // the trie as is.
            c_vector_long matchingContacts = mContactDisplayNames.prefix(test[i], 2, -1);
            int numMatches = (int) matchingContacts.size();
            long[] matches = new long[numMatches];
            matchingContacts.getArray(matches);
            for (int j = 0; j < numMatches; ++j)
            {
                int nextMatch = (int) matches[j];
                // Trie indexes refer to the list the trie was built from, which can be longer than
                // the current mContacts, so indexes past its end are dropped.
                if (nextMatch >= numContacts)
                {
                    // Ignore indexes outside the current contact list
                    continue;
                }
                currMatches[nextMatch] = true;
            }

            // remaining tracks how many candidates survive, so the result array can be sized
            // exactly without a second count.
            for (int j = 0; j < numContacts; ++j)
            {
                if (matchedIds[j] && !currMatches[j])
                {
                    remaining--;
                }
                matchedIds[j] &= currMatches[j];
            }
        }

        // The loop stops once remaining ids are written; each index is read through mContactIds,
        // which matches the trie's list.
        int[] ret = new int[remaining];
        int currIndex = 0;
        for (int i = 0; i < numContacts && currIndex < remaining; ++i)
        {
            if (matchedIds[i])
            {
                ret[currIndex++] = mContactIds[i];
            }
        }

        return ret;
    }

    /**
     * Prefix search over dialable numbers (field 4), up to maxCount results. When fewer are found,
     * a second search fills the rest using the field argument -8 on a cleaned pattern: keypad
     * letters become digits when the pattern starts with a digit, and characters other than
     * letters and digits are stripped. Every hit becomes a pair through
     * createContactDataPhoneNumberPair. Empty while the trie is not built.
     */
    @Override
    public ArrayList<ContactDataPhoneNumberPair> searchPhoneNumbers(String searchPattern, int maxCount)
    {
        ArrayList<ContactDataPhoneNumberPair> ret = new ArrayList<ContactDataPhoneNumberPair>();
        if (mPhoneNumbers != null)
        {
            c_vector_pair_long_char matchingNumbers = mPhoneNumbers.prefixWithValue(searchPattern, 4, maxCount);
            for (int i = 0; i < matchingNumbers.size(); ++i)
            {
                Long nextID = matchingNumbers.get(i).getFirst();
                ret.add(createContactDataPhoneNumberPair(nextID, EPhoneNumberType.ePhoneNumber));
            }
            int temp = maxCount - ret.size();
            // Do backup searching using a number in case we got a text list thing
            // that looks like an e164 number
            if (temp >= 1)
            {
                // The letter conversion applies only to patterns that start with a digit, so a
                // pure name search keeps its letters.
                String searchNumber = Character.isDigit(searchPattern.charAt(0)) ? PhoneNumberUtils.convertKeypadLettersToDigits(searchPattern) : searchPattern;
                searchNumber = PhoneNumberUtils.stripNonAlphaDigits(searchNumber);
                if (searchNumber.length() > 0)
                {
                    // The backup search is capped at the slots left over, so the total stays at
                    // most maxCount.
                    matchingNumbers = mPhoneNumbers.prefixWithValue(searchNumber, -8, temp);
                    for (int i = 0; i < matchingNumbers.size(); ++i)
                    {
                        Long nextID = matchingNumbers.get(i).getFirst();
                        ret.add(createContactDataPhoneNumberPair(nextID, EPhoneNumberType.ePhoneNumber));
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Lets the UI record that it has taken every contact; LoadTask also sets this flag itself.
     */
    @Override
    public void setAllContactsSentToUI(boolean allContactsSentToUI)
    {
        this.allContactsSentToUI = allContactsSentToUI;
    }

    @Override
    public void setCursorLoaded(boolean pLoaded)
    {
        cursorLoaded = pLoaded;
    }

    @Override
    public void setFilterText(String mFilterText)
    {
        this.mFilterText = mFilterText;
    }

    //--------------------------------------------------------
    // Controller overrides
    //--------------------------------------------------------

    @Override
    public void shutDown() throws Throwable
    {
    }

    /**
     * Starts a load when none is running, otherwise queues one through mContactChanged. Unlike
     * onContactsChange it keeps the cached cursor, so getCursorBriaContacts reuses it while it is
     * still open and non-empty.
     */
    @Override
    public void updateContactsInBackground()
    {
        if (mUpdateComplete)
        {
            cursorLoaded = false;
            new ContactAsyncTask().execute("");
            mUpdateComplete = false;
        }
        else
        {
            Log.d("ContactsController", "updateContactsInBackground::Contacts currently being updated, update again when completed");
            mContactChanged = true;
        }
    }

    /**
     * Worker thread that drains a FIFO of PhotoQueueItem indexes, caching the thumbnail at add and
     * evicting the one at remove. The queue is guarded by the controller's own monitor. When the
     * queue is empty the thread interrupts itself and run() ends, so startThread has to start a
     * new thread for later items.
     */
    private class LoadContactPhotoThread extends Thread
    {
        /**
         * Accessed only while holding ContactsController.this, both from the adding thread and
         * from run().
         */
        private ArrayList<PhotoQueueItem> queue = new ArrayList<ContactsController.PhotoQueueItem>();
        /**
         * Set by startThread and ContactAsyncTask to skip remaining items; addToQueue clears it,
         * so a thread that is reused resumes.
         */
        private boolean shouldStopThread;

        /**
         * The flag is cleared after the item is added, so new work is not skipped because of an
         * earlier stop request.
         */
        public void addToQueue(PhotoQueueItem item)
        {
            synchronized (ContactsController.this)
            {
                queue.add(item);
            }
            shouldStopThread = false;
        }

        public void addToQueue(PhotoQueueItem[] items)
        {
            synchronized (ContactsController.this)
            {
                for (int i = 0; i < items.length; i++)
                {
                    queue.add(items[i]);
                }
            }

            shouldStopThread = false;
        }

        /**
         * Called after a stop request so a thread that is still running does not process stale
         * indexes.
         */
        public void clearQueue()
        {
            synchronized (ContactsController.this)
            {
                if (!queue.isEmpty()) queue.clear();
            }
        }

        /**
         * Callers must hold the controller monitor. Items come out in the order they were added.
         */
        private PhotoQueueItem getFromQueue()
        {
            if (queue.size() == 0) return null;

            PhotoQueueItem item = queue.get(0);
            queue.remove(0);
            return item;
        }

        @Override
        public void run()
        {
            // The loop also ends on the self-interrupt below, which marks the thread for
            // replacement by startThread.
            while (!isInterrupted())
            {
                PhotoQueueItem item = null;
                synchronized (ContactsController.this)
                {
                    item = getFromQueue();
                    if (item == null)
                    {
                        interrupt();
                    }
                }

                // Indexes point into the current mContacts. ContactAsyncTask stops the worker
                // before a reload so the indexes do not outlive the list.
                if (item != null && !shouldStopThread && !mContacts.isEmpty())
                {
                    if (item.remove >= 0)
                    {
                        int currContactIdToRemove = mContacts.get(item.remove).getId();
                        removePhotoFromCache(currContactIdToRemove);
                    }

                    int currContactId = mContacts.get(item.add).getId();
                    cachePhotoForScroll(currContactId);
                }
            }
        }

        public void setShouldStopThread(boolean pStop)
        {
            shouldStopThread = pStop;
        }
    }

    /**
     * One cache step: the list index whose photo to load and the index whose photo to evict, or -1
     * to evict nothing.
     */
    private static class PhotoQueueItem
    {
        int add;
        int remove;

        public PhotoQueueItem(int add, int remove)
        {
            this.add = add;
            this.remove = remove;
        }
    }
    
    /**
     * Created in the constructor. It reports provider changes to this controller through
     * onContactsChange.
     */
    private ContactsObserver mObserver;
    
    /**
     * One contact load. In the background it decides phonetic mode, stops the photo worker and
     * builds the cursor and list through getCursorBriaContacts. On completion it fills the photo
     * cache (tablet) or queues the bulk photo load, clears the progress flag, and hands the cursor
     * to handleContactsUpdated.
     */
    private class ContactAsyncTask extends AsyncTask<String, Void, Cursor>
    {
        @Override 
        protected Cursor doInBackground(String... aStringRequestFilter)
        {   
            mUpdateInProgress = true;
            // Two device models listed in Device.EModel always use phonetic mode; every other
            // model follows the setting.
            if (Utils.getDevice().getModel() == Device.EModel.KindleFireHDX89_3rdGen || Utils.getDevice().getModel() == Device.EModel.KindleFireHDX7_3rdGen)
            {
                mUsePhoneticNames = true;
            }
            else
            {
                mUsePhoneticNames = mSettingsCtrl.getBool(ESetting.UsePhoneticSorting);
            }
            Log.d("ContactsController", "ContactAsyncTask doInBackground started");
            // The worker indexes into mContacts, which the load replaces, so it is stopped and
            // emptied first; onPostExecute queues photos again.
            if (mLoadContactPhotoThread != null)
            {
                Log.d("ContactsController", "Stop Photo Loading thread on contact loading. Restart after loading finished");
                mLoadContactPhotoThread.setShouldStopThread(true);
                mLoadContactPhotoThread.interrupt();
                mLoadContactPhotoThread.clearQueue();
                mLoadContactPhotoThread = null;
            }
            // The filter string is passed on as given; every caller passes "".
            return getCursorBriaContacts(aStringRequestFilter[0]);
        }   

        @Override   
        protected void onPostExecute(final Cursor cursor)
        {
            Threading.executeOnMainThread(new Runnable() {
                
                @Override
                public void run()
                {
                    Log.d("ContactsController", "ContactAsyncTask - onPostExecute started");
                    // Photos are loaded before handleContactsUpdated, so observers told of the
                    // change already have a cache to read.
                    if (Utils.isTabletApp())
                    {
                        fillCacheMapForFirstNContacts();
                    }
                    else
                    {
                        loadPhotos(-1);
                    }
                    mUpdateInProgress = false;
                    handleContactsUpdated(cursor);
                }
            });
        }   
    };   
    
    /**
     * Rebuilds the contact list from a cursor, merged with FB friends, staging the result in
     * mContactsClone and swapping it into mContacts on completion. It also rebuilds the
     * display-name trie and id cache from the merged list. A cursor that is still open and not
     * exhausted afterwards gets another LoadTask chained on it.
     */
    private class LoadTask extends AsyncTask<Cursor, Void, List<ContactData>> {

        /**
         * Kept on the task so onCancelled and onPostExecute can close it or chain on it.
         */
        Cursor c;
        
        @Override
        protected List<ContactData> doInBackground(Cursor... aC)
        {
            // A null argument means reuse the controller's last contact cursor.
            c = aC[0];
            if (c == null)
            {
                c = mContactsCursor;
            }
            
            List<ContactData> lList = null;
            
            // A conversion failure returns an empty list, skipping the merge, trie, cache and
            // staging steps.
            try {
                lList = convertCursorToList(c);
            } catch (Exception e) {
                return new ArrayList<ContactData>();
            }

            // Merging happens before the trie is built, so FB-only rows are searchable by name
            // too.
            List<ContactData> merged = mergeWithFbFriends(lList);
            
            createDisplayNameTrie(merged);

            // Cache entries are added without clearing first; requestContactsUpdate already
            // cleared the map before starting this task.
            for (int i = 0; i < merged.size(); ++i)
            {
                ContactData nextContact = merged.get(i);
                mContactIdToContactData.put(nextContact.getId(), nextContact);
            }

            // The old staged list is cleared and a new one allocated, so mContactsClone never
            // aliases the list that was returned.
            if (mContactsClone != null) mContactsClone.clear();
            mContactsClone = new ArrayList<ContactData>();
            mContactsClone.addAll(merged);
            
            return merged;
        }

        /**
         * A cancelled run discards its staged list and id cache, closes its cursor and marks
         * everything sent; mContacts keeps its previous contents.
         */
        @Override
        protected void onCancelled(List<ContactData> result)
        {
        	synchronized (lock)
        	{
	            if (mContacts != null)
	            {
	                Log.e("LOG_TAG", "onCancelled: " + mContacts.size());
	            }
	            if (mContactsClone != null)
	            {
	                mContactsClone.clear();
	                mContactIdToContactData.clear();
	                if (c != null && !c.isClosed())
	                {
	                    c.close();
	                }
	            }
	            allContactsSentToUI = true;
	        
            if (mContacts != null)
            {
                Log.e("LOG_TAG", "after onCancelled: " + mContacts.size());
            }
        	}
        }
        
        /**
         * Runs with the lock held, so getContacts and getNumberOfContacts never see the list half
         * refilled.
         */
        @Override
        protected void onPostExecute(List<ContactData> result)
        {
        	synchronized (lock) {
        		
            // mContacts is refilled in place rather than replaced, so any reference already handed
            // out by getContacts sees the new contents.
            if (mContacts != null)
            {
                mContacts.clear();
            }
            else
            {
                mContacts = new ArrayList<ContactData>();
            }
            if (mContactsClone != null) mContacts.addAll(mContactsClone);
            Log.d("LOG_TAG", "onPostExecute: " + mContacts.size());
            if (mContactsClone != null)
            {
                mContactsClone.clear();
            }

            // An empty result means nothing more will come from this run, so the UI can treat the
            // list as complete.
            if (result.isEmpty())
            {
                allContactsSentToUI = true;
            }
            
            // convertCursorToList reads to the end, so a cursor usually reports isAfterLast here
            // and is closed; only an open cursor not yet after its last row starts a follow-up
            // task.
            if (c != null)
            {
                if (!c.isClosed() && !c.isAfterLast())
                {
                    mTask = new LoadTask();
                    mTask.execute(c);
                    allContactsSentToUI = false;
                }
                else
                {
                    if (!c.isClosed()) c.close();
                    allContactsSentToUI = true;
                }
            }

            // Observers are told after mContacts and the flags have their final values for this
            // run.
            fireOnContactsLoaded();
            
        	}
        }
        
    }

    /**
     * Current or most recent LoadTask; replaced by requestContactsUpdate and by chained runs.
     */
    private AsyncTask<Cursor, Void, List<ContactData>> mTask;
    
    /**
     * Rebuilds the phone trie and maps in the background through getPhoneNumbers, then notifies
     * observers and clears mPhoneNumberAsyncTask so the next completed contact load can start
     * another rebuild.
     */
    private class PhoneNumberAsyncTask extends AsyncTask<Void, Void, Void> {

    	private long startTime;
    	
		/**
		 * startTime is taken here, so the logged duration covers only the rebuild.
		 */
		@Override
		protected Void doInBackground(Void... params)
		{
	        Log.d("ContactsController", "PhoneNumberAsyncTask doInBackground started");
	        startTime = new Date().getTime();
	        
	        getPhoneNumbers();
	        
			return null;
		}
		
		/**
		 * Clearing the field last marks the rebuild finished for handleContactsUpdated's check.
		 */
		@Override
		protected void onPostExecute(Void result)
		{
	        Log.d("ContactsController", "PhoneNumberAsyncTask Finished. Took " + (new Date().getTime() - startTime));
	
	        fireOnPhoneNumberListUpdated();
	        
	        mPhoneNumberAsyncTask = null;
		}
    }

}
