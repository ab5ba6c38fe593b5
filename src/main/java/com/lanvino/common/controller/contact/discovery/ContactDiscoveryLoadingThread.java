/*
 * Loads the device's phone and SIP numbers on a background thread, adds softphone numbers kept in
 * the local contacts database, and turns the result into pending changes for the controller.
 * doInBackground holds the controller's lock and reads the contacts provider. It normalises each
 * number with prepareNumber and builds a map from each prepared number to the set of ids that own
 * it. findDelta then compares that map with the controller's cached map from the previous load,
 * appends ADD, DELETE or EDIT pairs to the controller's delta, and replaces the cache.
 * onPostExecute runs on the main thread and asks the controller to sync when a delta exists;
 * failures and cancellations are reported through onOperationCanceled.
 */
package com.lanvino.common.controller.contact.discovery;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Thread works on starting a load of contacts from local database (and more from FriendCalling)
 * It is intended to aid the ContactDiscoveryController.
 */
public class ContactDiscoveryLoadingThread extends AsyncTask<Void, Void, Boolean>
{
    private final String LOG_TAG = "ContactDiscoveryLoadingThread";

    private Context mContext;

    private ContactDiscoveryController mController;
    private int mTaskId;

    public ContactDiscoveryLoadingThread(ContactDiscoveryController controller, Context context)
    {
        mController = controller;
        mContext = context;
        // Only used to tell runs apart in log lines; seconds since the epoch scaled by two random
        // factors, so two tasks can share an id.
        mTaskId = (int) (((System.currentTimeMillis() / 1000) * Math.random()) * Math.random());
    }

    /** Compare cache with last loaded changes and find what is new and what is deleted.*/
    private boolean findDelta(Map<String, HashSet<Integer>> strPhones)
    {
        // Returns false only for a null map or when cancellation is seen; a finished comparison
        // returns true whether or not anything changed, so callers must check getDelta to learn if
        // there is work.
        boolean res;

        Set<ContactPair> tempDelta = new HashSet<ContactPair>();

        if(strPhones == null) res = false;
        else if(mController.getContactsCache() == null) //just add all phones to delta!
        {
            // With no cached map there is nothing to tell new numbers from changed ones, so every
            // number is queued as EDIT.
            for(String str: strPhones.keySet())
                tempDelta.add(new ContactPair(str, ContactDiscoveryController.EDeltaType.EDIT));

            // The controller's delta may still hold unsent pairs from an earlier load;
            // HashSet.addAll keeps an existing pair for the same number and drops the new one,
            // since ContactPair equality ignores the type.
            if(mController.getDelta() == null) mController.setDelta(tempDelta);
            else mController.getDelta().addAll(tempDelta);

            // The cache is only replaced when the delta holds something, so an empty load with an
            // empty delta leaves the cache null and the next load again queues everything as EDIT.
            if(mController.getDelta().size() > 0) mController.setContactsCache(strPhones);

            res = true;
        }
        else
        {
            if(isCancelled()) res = false;
            else
            {
                // Map.Entry equality compares key and value, so a number whose id set changed
                // counts as both new and deleted: cache {"100"→{1}} against {"100"→{1,2}} puts
                // "100" in both difference sets.
                Set<Map.Entry<String, HashSet<Integer>>> setA = mController.getContactsCache().entrySet();
                Set<Map.Entry<String, HashSet<Integer>>> setB = strPhones.entrySet();

                if(isCancelled()) res = false;
                else
                {
                    // Copies are needed because removeAll on a live entrySet would remove mappings
                    // from the cache or from the fresh map.
                    Set<Map.Entry<String, HashSet<Integer>>> newEntries = new HashSet<Map.Entry<String, HashSet<Integer>>>(setB);
                    Set<Map.Entry<String, HashSet<Integer>>> deletedEntries = new HashSet<Map.Entry<String, HashSet<Integer>>>(setA);

                    if(isCancelled()) res = false;
                    else
                    {
                        newEntries.removeAll(setA);
                        deletedEntries.removeAll(setB);

                        if(isCancelled()) res = false;
                        else
                        {
                            if(newEntries.size() > 0 || deletedEntries.size() > 0)
                            {
                                // ADD pairs go in first, so for a number in both sets (the
                                // changed-ids case above) the later DELETE pair equals the ADD
                                // pair and is not added; the number is sent as ADD.
                                for(Map.Entry<String, HashSet<Integer>> entry: newEntries)
                                    tempDelta.add(new ContactPair(entry.getKey(), ContactDiscoveryController.EDeltaType.ADD));

                                if(isCancelled()) res = false;
                                else
                                {
                                    for(Map.Entry<String, HashSet<Integer>> entry: deletedEntries)
                                        tempDelta.add(new ContactPair(entry.getKey(), ContactDiscoveryController.EDeltaType.DELETE));

                                    if(mController.getDelta() == null) mController.setDelta(tempDelta);
                                    else
                                    {
                                        if(isCancelled()) return false;
                                        // An older pending pair for the same number wins over the
                                        // newly computed one.
                                        mController.getDelta().addAll(tempDelta);
                                    }

                                    Log.d(LOG_TAG, "New delta size: " + tempDelta.size());

                                    // Stores the fresh map as the baseline for the next comparison
                                    // once there is pending work.
                                    if(mController.getDelta().size() > 0) mController.setContactsCache(strPhones);

                                    res = true;
                                }
                            }
                            else
                            {
                                res = true;

                                // With no changes, an empty pending delta is turned back into null
                                // so onPostExecute logs "No delta" instead of starting a sync.
                                if(mController.getDelta() != null && mController.getDelta().size() == 0) mController.setDelta(null);
                            }
                        }
                    }
                }
            }
        }

        return res;
    }

    /** Apply a dial plan to the phone number.*/
    private String prepareNumber(String num)
    {
        // When an account is set, the dial plan is applied to the raw input and the sanitised
        // value is discarded; otherwise the sanitised number is returned.
        String res = Validator.getSanitizedPhoneNumber(num);
        if(mController.getAccount() != null) res = mController.applyDialPlan(num);
        return res;
    }

    @Override
    protected Boolean doInBackground(Void... noattr)
    {
        Log.d(LOG_TAG, "Starting loader thread... TaskID = @" + mTaskId);

        // The sync task locks the same object, so a load and a sync never read or change the cache
        // and delta at the same time; early returns inside the block release it.
        synchronized (mController.getLock())
        {
            Boolean result = false;
            if(isCancelled())
            {
                //canceled
                result = false;
            }
            else
            {
                // Cache and delta are kept, so the new numbers are compared with the last load
                // and changes not yet sent stay queued.
                System.gc();

                // Keys are prepared numbers; values mix contact ids from the provider with local
                // user ids from the softphone table.
                Map<String, HashSet<Integer>> contactPhones = new HashMap<String, HashSet<Integer>>();

                long now = System.currentTimeMillis();

                Uri contactData = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                String [] projection = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER};
                // Rows must have a phone number and be either a phone or a SIP address entry; at
                // API level 10 and below only the type test is used.
                String selection = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER +"!=0 AND (" +
                        ContactsContract.Data.MIMETYPE +"=? OR " + ContactsContract.Data.MIMETYPE +"=?)";
                if(Utils.getApiLevel() <= Build.VERSION_CODES.GINGERBREAD_MR1)
                    selection = ContactsContract.Data.MIMETYPE +"=? OR " + ContactsContract.Data.MIMETYPE +"=?";
                String [] selectionArgs = new String []{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "vnd.android.cursor.item/sip_address"};

                if(isCancelled())
                {
                    //canceled
                    result = false;
                }
                else
                {
                    Cursor cursor = mContext.getContentResolver().query(contactData, projection, selection, selectionArgs, null);
                    if(cursor == null)
                    {
                        // A null cursor clears the cache, so the next successful load treats every
                        // number as EDIT.
                        mController.setContactsCache(null);
                        //notify controller that we failed
                        result = false;
                    }
                    else
                    {
                        int contactIdColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                        int phoneColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                        // An empty provider result goes to the else branch, which also clears the
                        // cache and fails, even if the local database has softphone numbers.
                        if(cursor.moveToFirst())
                        {
                            do
                            {
                                if(isCancelled())
                                {
                                    //canceled
                                    cursor.close();
                                    return false;
                                }

                                int contactId = cursor.getInt(contactIdColumn);
                                String contactNumber = cursor.getString(phoneColumn);

                                if(!TextUtils.isEmpty(contactNumber))
                                {
                                    contactNumber = prepareNumber(contactNumber);
                                    if(!TextUtils.isEmpty(contactNumber))
                                    {
                                        // The same number on several contacts collects all their
                                        // ids under one key instead of creating duplicates.
                                        HashSet<Integer> contactIds = contactPhones.get(contactNumber);

                                        if(contactIds == null)
                                        {
                                            contactIds = new HashSet<Integer>();
                                            contactPhones.put(contactNumber, contactIds);
                                        }

                                        contactIds.add(contactId);
                                    }
                                }
                            }
                            while(cursor.moveToNext());

                            //get friendcalling data
                            ContactsDB db = new ContactsDB(mContext);
                            String fcUserIds = db.getUserIdsWithSoftphones();
                            // The user ids come back as one comma-separated string, e.g. "4,9"
                            // gives two lookups.
                            if(!TextUtils.isEmpty(fcUserIds)) {
                                String [] ids = fcUserIds.split(",");
                                for(int x=0; x<ids.length; x++)
                                {
                                    if(isCancelled())
                                    {
                                        //canceled
                                        db.close();
                                        cursor.close();
                                        return false;
                                    }

                                    int fcUserId = Integer.parseInt(ids[x]);

                                    ArrayList<ContactDataPhoneNumberPair> fcPhones = db.getAllSoftphonesForUser(fcUserId);
                                    ArrayList<String> fcNumbers = new ArrayList<String>();
                                    // Only the number text of each pair is kept; it goes through
                                    // the same prepareNumber step as provider numbers so both
                                    // kinds match.
                                    for(ContactDataPhoneNumberPair pair: fcPhones) fcNumbers.add(pair.phoneNumber.getNumber());

                                    //add each number to our map
                                    for(String fcNum: fcNumbers)
                                    {
                                        if(isCancelled())
                                        {
                                            //canceled
                                            db.close();
                                            cursor.close();
                                            return false;
                                        }

                                        fcNum = prepareNumber(fcNum);
                                        if(!TextUtils.isEmpty(fcNum))
                                        {
                                            HashSet<Integer> contactIds = contactPhones.get(fcNum);

                                            if(contactIds == null)
                                            {
                                                contactIds = new HashSet<Integer>();
                                                contactPhones.put(fcNum, contactIds);
                                            }

                                            // Softphone numbers are recorded under the local user
                                            // id, not a contact id.
                                            contactIds.add(fcUserId);
                                        }
                                    }
                                }
                            }
                            db.close();

                            cursor.close();

                            Log.d(LOG_TAG, "Contacts load time (ms): " + (System.currentTimeMillis()-now) + ". Number of phones: " + contactPhones.keySet().size());

                            // Returns null when cancelled here; AsyncTask then calls onCancelled
                            // instead of onPostExecute, so the null is never unboxed there.
                            if(isCancelled()) result = null;
                            else result = findDelta(contactPhones);
                        }
                        else
                        {
                            cursor.close();
                            mController.setContactsCache(null);
                            result = false;
                        }
                    }
                }
            }

            return result;
        }
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();

        Log.d(LOG_TAG, "Canceled loader thread... TaskID = @" + mTaskId);
        // Lets the controller act on the cancelled task it was given.
        mController.onOperationCanceled(this);
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        Log.d(LOG_TAG, "Finished loader thread... TaskID = @" + mTaskId);

        // A false result counts as failure and goes through the same callback as a cancellation.
        if(isCancelled() || !result)
        {
            //failure :(
            Log.d(LOG_TAG, "Contact loading failure.");
            mController.onOperationCanceled(this);
        }
        else
        {
            if(mController.getDelta() != null)
            {
                Log.d(LOG_TAG, "Delta found, size: " + mController.getDelta().size());
                // Delta size is already logged; the controller's own handler runs before the fire
                // method.
                mController.onSyncNeeded();
                mController.fireOnSyncNeeded();
            }
            else Log.d(LOG_TAG, "No delta after update");
        }
    }
}
