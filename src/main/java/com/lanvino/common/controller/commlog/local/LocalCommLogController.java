package com.lanvino.common.controller.commlog.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.db.CallLogColumns;
import com.lanvino.common.controller.commlog.db.CallLogDBHelper;
import com.lanvino.common.controller.commlog.db.LocalCallLogConversion;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The class is both the controller and its own events interface, so getEvents returns this.
 */
public class LocalCommLogController extends RCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> 
	implements ICommLogCtrlEvents, IAccountsCtrlObserver, IContactsCtrlObserver, IProvisioningCtrlObserver 
{
	/**
	 * refreshCallList maps these values to the callstat column: eIn to 0, eOut to 1, eMissed to 2,
	 * and eAll to no callstat condition.
	 */
	public enum ECallLogFilterType {eAll, eIn, eOut, eMissed};
	private IController mController;
	private IContactsCtrlEvents mContactsCtrl;
	
    private CallLogDBHelper mCallLogDBHelper;
    /**
     * Holds the rows for the current filter and provisioning user. It is replaced on each
     * refreshCallList, read by getCommLogItem and closed in shutDown.
     */
    private Cursor mFilteredCursor; 
    /**
     * Maps account nickname to voicemail number for SIP accounts whose voicemail number is not
     * empty. getAllVoiceMailNumbers replaces the whole map only when its contents differ.
     */
    private HashMap<String,String> mVoiceMailNumbersPerAccount;
    private CallManager mCallManager;
    private ECallLogFilterType mCallLogFilterType;
	private CommLogDataObject mCallLogItem;
	/**
	 * Provisioning username seen at the last LoggedIn event, used to refresh only when the user
	 * changes.
	 */
	private String mOwner = null;
	private int mPosition;
	/**
	 * Row count of mFilteredCursor, cached by refreshCallList so getListSize needs no query.
	 */
	private int mFilterSize = 0;
	/**
	 * Read once at construction, so a later change to the setting neither registers the
	 * provisioning observer nor changes the queries.
	 */
	private boolean mFeatureProvisioning; 
	
	/**
	 * Observers are attached and the voicemail map is loaded before setCallLogFilterType. That
	 * call creates the first cursor, so getCommLogItem and getListSize work only once construction
	 * has finished.
	 */
	public LocalCommLogController( IController controller )
	{
		mController = controller;
		mContactsCtrl = mController.getContactsCtrl().getEvents();
		mCallLogDBHelper = CallLogDBHelper.getInstance(mController);
		mCallManager = CallManager.getInstance();
		mVoiceMailNumbersPerAccount = new HashMap<String,String>();
		mFeatureProvisioning = mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureProvisioning); 
		mController.getAccountsCtrl().getObservable().attachObserver(this);
		mController.getContactsCtrl().getObservable().attachObserver(this);
		if (mFeatureProvisioning)
			mController.getProvisioningCtrl().getObservable().attachObserver(this);
		// The voicemail map must be filled here, so later account events can compare against it
		// and report real changes.
		getAllVoiceMailNumbers();
		setCallLogFilterType(ECallLogFilterType.eAll);
	}
	

	/**
	 * Fills values with every column of one row, and the caller inserts it. The name is resolved
	 * in this order: a local contact (the log's own id, or a lookup by remote extension), then the
	 * genband directory when genbandEnabled() is true, then an XMPP buddy found by phone number,
	 * and otherwise the log's display name.
	 */
	private void addOneLogToDB( ICommLog commLog, ContentValues values )
	{
		//handle update of external fields
		values.put("account", commLog.getAccountNickname());
		// Ids below 1 count as unknown and are looked up by remote extension. Any id other than -1
		// is then treated as a local contact.
		int id = (int )commLog.getContactID();
		if (id < 1)
			id = mController.getContactsCtrl().getEvents().getContactID(commLog.getRemoteExtension());
		values.put("commlog_contact_id", id);
		if (id != -1)
		{
			values.put("name", mController.getContactsCtrl().getEvents().getContactNameById(id));
			values.put("number_type", mContactsCtrl.getPhoneTypeForNumber(commLog.getRemoteExtension(), id));
		}
		else if (mController.getSettingsCtrl().getEvents().genbandEnabled())
		{
			IGenbandContactCtrlEvents genband= mController.getGenbandContactCtrl().getEvents();
			String AcName = commLog.getAccountNickname();
			String number = commLog.getRemoteExtension();
			// number stays the raw remote extension unless the sanitized form has an @ after index
			// 0. For a sanitized "1001@pbx", number becomes "1001". numberWithoutDomain also
			// becomes "1001" when ShowUriDomain is off, and stays "1001@pbx" when it is on.
			String numberWithoutDomain = Validator.sanitizeNumber(number);
			if (numberWithoutDomain != null)
			{
				int pos = numberWithoutDomain.indexOf("@");
				if (pos > 0)
				{
					number = (String) numberWithoutDomain.subSequence(0, pos);
					if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.ShowUriDomain))
						numberWithoutDomain = number; //only if uri domain not set then the prefix needs to match
					//keep numberWithoutDomain when uri domain set, meaning the prefix from contact list needs to match the full uri
				}
			
			} 
			// full joins number and the account's own domain, giving a third form to search the
			// directory with.
			String AcDomain = mController.getAccountsCtrl().getEvents().getAccount(AcName).getDomain();
			String full = number + "@" + AcDomain;
			// The lookups go in order: number, numberWithoutDomain, full, then number again. The
			// first non-empty result wins, and only its first contact is used.
			List<GenbandContactDataObject> genbandContact = genband.getContactByAddressAndPhone(number, AcName);
			if (genbandContact.size() == 0)
				genbandContact = genband.getContactByAddressAndPhone(numberWithoutDomain, AcName);
			if (genbandContact.size() == 0)
				genbandContact = genband.getContactByAddressAndPhone(full, AcName);
			if (genbandContact.size() == 0)
				genbandContact = genband.getContactByAddressAndPhone(number, AcName);
			if ((genbandContact.size() != 0) && (genbandContact.get(0) != null))
			{
				// -3 in commlog_contact_id tags rows resolved from the genband directory.
				// updateGenband writes the same tag later.
				values.put("commlog_contact_id", -3);
				values.put("name", genbandContact.get(0).getDisplayName());
				//set number type
				values.put("number_type", genband.getPhoneTypeForGenbandFriend(commLog.getRemoteExtension(), genbandContact.get(0)));
			}
			else
				values.put("name", commLog.getDisplayName());
		}
		else if (mController.getBuddyCtrl().getEvents().getXmppBuddyByPhoneNumber(commLog.getRemoteExtension()) != null)
		{
			XmppBuddy xmpp = mController.getBuddyCtrl().getEvents().getXmppBuddyByPhoneNumber(commLog.getRemoteExtension());
			values.put("name", xmpp.getDisplayName());
			// -5 tags rows resolved from an XMPP buddy, the same tag that updateXMPPBuddies
			// writes.
			values.put("commlog_contact_id", -5);
			if (xmpp.getVCard() != null)
			{
				// number_type is set only when a vCard phone entry equals the remote extension
				// exactly. Otherwise the column is left out of values.
				for (VCard.PhoneNumberType type : xmpp.getVCard().getPhoneList()) {
					if (type.number.equals(commLog.getRemoteExtension()))
					{
						values.put("number_type", type.phoneType.name());
						break;
					}
				}
			}	
		}
		else
			values.put("name", commLog.getDisplayName());
		values.put("remote_name", commLog.getRemoteName());
		// Splits at the first @ found after index 0: "1001@pbx" gives number "1001" and domain
		// "pbx". With a leading @ or no @, both stay as they were and domain stays empty.
		String remoteExtension = commLog.getRemoteExtension();
		String domain = "";
		if(remoteExtension.contains("@")) 
		{
			int pos = remoteExtension.indexOf("@");
			if (pos > 0)
			{
				domain = remoteExtension.substring(pos+1);
				remoteExtension = remoteExtension.substring(0,pos);
			}
		}
		// The domain split off the extension is used as remote_host only when the log has no
		// remote domain of its own.
		if (TextUtils.isEmpty(commLog.getRemoteDomain()) && !TextUtils.isEmpty(domain))
			values.put("remote_host", domain);
		else
			values.put("remote_host", commLog.getRemoteDomain());
		values.put("number", remoteExtension);
		values.put("action", 3);
		values.put("transfer", 4);
		// _id is the id that createNewLog assigned just before this call.
		values.put("_id", commLog.getId());
		int callStat;
		// Direction 0 gives 1, the value the eOut filter selects, before the status is checked, so
		// such a call never stores 2. Otherwise a missed call gives 2, an enterprise call gives 1,
		// and anything else gives 0.
		if (commLog.getDirection() == 0)
			callStat = 1;
		else if (commLog.getCallStatus().equals(ICommLog.ECallStatus.CALL_STATUS_MISSED))
			callStat = 2;
		else if (commLog.isEnterpriseCall())
			callStat = 1;
		else
			callStat = 0;
		values.put("callstat", callStat);
		// newlog starts at 1 only for missed rows. getMissedCallCount sums this column and
		// markAllRead clears it.
		if (callStat == 2)
			values.put("newlog", 1);
		else
			values.put("newlog", 0);
		values.put("dtime", commLog.getTime().getTime());
		values.put("duration", commLog.getCallDuration());
		values.put("recording_file", commLog.getRecordingFile());
		values.put("forwarded_to", commLog.getForwardTo());
		values.put("account_domain", commLog.getAccountDomain());
		values.put("account_username", commLog.getAccountUsername());
		// The user column ties the row to the provisioning username, which the user clause in
		// refreshCallList filters on.
		if (mFeatureProvisioning)
			values.put("user", mController.getSettingsCtrl().getEvents().getStr(ESetting.ProvisioningUsername));
	}
	
	/**
	 * Returns true only when both maps have the same size and every key from either map is present
	 * in both with equal values. Checking the union of keys with containsKey keeps a key mapped to
	 * null distinct from a missing key.
	 */
	private static <K, V> boolean compareMaps(Map<K, V> m1, Map<K, V> m2) {
		// The contracts for Object.equals and Object.hashCode ensure that this
		// works.
		if (!(m1.size() == m2.size()))
			return false;

		// For every key-value pair...
		HashSet<K> keys = new HashSet<K>();
		keys.addAll(m1.keySet());
		keys.addAll(m2.keySet());

		for (Object key : keys) {
			// Do the keys map to a value?
			if (!(m1.containsKey(key) && m2.containsKey(key)))
				return false;

			// Do the two maps index the key to equal values?
			if (!equal(m1.get(key), m2.get(key)))
				return false;
		}

		// All the tests passed without failure, so return true
		return true;
	}

	/**
	 * Null-aware equality: two nulls are equal, and null against a non-null value is not.
	 */
	private static boolean equal (Object o1, Object o2) {
		return (o1 == o2) || (o1!=null && o1.equals(o2));
	}
	
	/**
	 * Rebuilds the nickname-to-voicemail map from SIP accounts and returns true only when it
	 * differs from the current one. For example, changing account "work" from "500" to "501"
	 * returns true. Duplicate nicknames keep the value of the last account iterated.
	 */
	private boolean getAllVoiceMailNumbers()
	{
		HashMap<String,String> tmp = new HashMap<String,String>();	
		boolean changed = false;
		for( Account account : mController.getAccountsCtrl().getEvents().getAccounts(EAccountType.Sip) )
		{
			String vmNumber = account.getVoiceMailNumber(); 
			if (!TextUtils.isEmpty(vmNumber))
			{
				String name = account.getNickname();
				tmp.put(name,vmNumber);
			}
		}
		if (!compareMaps(tmp,mVoiceMailNumbersPerAccount))
		{
			mVoiceMailNumbersPerAccount = tmp;
			changed = true;
		}
		return changed;
	}
	
	/**
	 * Builds a WHERE suffix with one "(number==? AND account==?)" term per map entry, joined by
	 * OR. Two accounts give " AND ((number==? AND account==?) OR (number==? AND account==?))". An
	 * empty map, even after one reload, gives "".
	 */
	private String getVoiceMailQueryString()
	{
		if (mVoiceMailNumbersPerAccount.isEmpty())
			getAllVoiceMailNumbers();
		String account;
		String number;	
		String query = "";
		if (!mVoiceMailNumbersPerAccount.isEmpty())
		{
			query += " AND (";
			 for (String key : mVoiceMailNumbersPerAccount.keySet()) 
			 {
				 query += "(number==? AND account==?) OR ";
			 }
			 // Drops the trailing " OR " that the loop leaves after the last term.
			 query = query.substring(0,query.lastIndexOf(" OR "));
			 query += ")";
		}
		return query;
	}
	
	/**
	 * Adds value then key for each entry, to match the number==? then account==? order. This pairs
	 * up correctly only while the map is not replaced between building the query and building the
	 * args.
	 */
	private String[] getVoiceMailQueryArgs()
	{
		List<String> args = new ArrayList<String>();
		for (Map.Entry<String,String> entry : mVoiceMailNumbersPerAccount.entrySet())
		{
			args.add(String.valueOf(entry.getValue()));
			args.add(String.valueOf(entry.getKey()));
		}
		return args.toArray(new String[args.size()]);
	}
	
	/**
	 * Removes every '+', space and '-'. For example, "+1 555-0100" becomes "15550100". Strings
	 * without those characters are returned as they are.
	 */
	private String sanitizeNumber(String number){
		if(number.indexOf("+") >= 0 || number.indexOf(" ") >= 0 || number.indexOf("-") >= 0){
			String strippedNumber = "";
			for (int i = 0; i < number.length(); ++i) {
				if((number.substring(i,i+1).compareTo("+") != 0)&&(number.substring(i,i+1).compareTo(" ") != 0)&&(number.substring(i,i+1).compareTo("-") != 0))
					strippedNumber = strippedNumber.concat(number.substring(i,i+1)); //remove all dashes, space or + characters from the number
			}
			number = strippedNumber;
		}
		return number;
	}
	
	/**
	 * Sets number_type on rows with this contact id and exactly this number. An exception is
	 * logged and leaves the result at 0, and the cursor is refreshed either way.
	 */
	private int updateNumberTypeByContactIDAndNumber(String numberType, int contactId, String number)
	{
		int result = 0;
		ContentValues values = new ContentValues( 1 );
		values.put( "number_type", numberType);
		try 
		{
			result = mCallLogDBHelper.update(CallLogColumns.getContentUri(), values, "commlog_contact_id='" + contactId + "'" + " AND number=?", new String[] { String.valueOf(number) });
		} 
		catch (Exception e) 
		{
			Log.w("LocalCommLogController", "Exception while updating calllog info: ",e);
		}
		refreshCallList();
		return result;
	}
	
	
	/**
	 * Finds the contact's phone entry for the call by trying these forms in order: raw, without
	 * domain, with domain, sanitized without domain, sanitized with domain. The first hit's
	 * subtype is written to rows with the contact id and the raw number. Returns 0 if no form
	 * matches.
	 */
	private int updatePhoneType(ContactFullInfo fullInfo, CommLogDataObject mNewCall)
	{
		int result = 0;
		PhoneNumber pn = fullInfo.getPhoneNumberData(mNewCall.getNumber());
		if (pn == null)
			pn = fullInfo.getPhoneNumberData(getNumberWithoutDomain(mNewCall));
		if (pn == null)
			pn = fullInfo.getPhoneNumberData(getNumberWithDomain(mNewCall));
		if (pn == null)
			pn = fullInfo.getPhoneNumberData(getSanitizedNumberWithoutDomain(mNewCall));
		if (pn == null)
			pn = fullInfo.getPhoneNumberData(getSanitizedNumberWithDomain(mNewCall));
		if (pn != null)
			result = updateNumberTypeByContactIDAndNumber(pn.getSubTypeString(),fullInfo.getId(), mNewCall.getNumber());
		return result;
	}
	
	/**
	 * Uses only the first contact, so the list must not be empty. Rows are matched by number and
	 * by that contact's display name. Returns 0 when genbandEnabled() is false.
	 */
	private int updatePhoneTypeForGenbandFriend(List<GenbandContactDataObject> genbandContacts,  CommLogDataObject mNewCall, String number)
	{
		int result = 0;
		if (mController.getSettingsCtrl().getEvents().genbandEnabled()) 
		{
			IGenbandContactCtrlEvents genband = mController.getGenbandContactCtrl().getEvents();
			String type =  genband.getPhoneTypeForGenbandFriend(number, genbandContacts.get(0));
			result = updateNumberTypeByNumberAndName(type, number, genbandContacts.get(0).getDisplayName());
		}
		return result;
	}
	
	/**
	 * Takes the type from the first vCard entry whose number equals number exactly, and writes it
	 * to rows with that number and the buddy's display name. Returns 0 with no vCard or no match.
	 */
	private int updatePhoneTypeForXMPPFriend(XmppBuddy friend,  CommLogDataObject mNewCall, String number)
	{
		int result = 0;
		if (friend.getVCard() != null)
		{
			for (VCard.PhoneNumberType type : friend.getVCard().getPhoneList()) 
			{
				if (type.number.equals(number))
				{
					result = updateNumberTypeByNumberAndName(type.phoneType.name(), number, friend.getDisplayName());
					break;
				}
			}
		}	
		return result;
	}
	
	/**
	 * When skipNUll is set, the tVoiceMail label is first cleared from rows with a negative
	 * contact id, so rows whose number is no longer a voicemail number lose it. Rows with a
	 * negative id, an empty name and a matching (number, account) pair are then relabeled. force
	 * refreshes and notifies only when at least one row changed.
	 */
	private void updateVoiceMailLogsNames(boolean skipNUll, boolean force)
	{
		if (mVoiceMailNumbersPerAccount.isEmpty())
			getAllVoiceMailNumbers();
		String defaultName;
		int result = 0;
		ContentValues values = new ContentValues();
		if (skipNUll)
		{
			defaultName = Utils.getResourceString("tVoiceMail");
			 values.put("name", "");
			 result += mCallLogDBHelper.update(CallLogColumns.getContentUri(), values, "commlog_contact_id<0" + " AND name=?", new String[] { String.valueOf(defaultName) });
		}
		String query = getVoiceMailQueryString();
		if (!TextUtils.isEmpty(query)) //dbs table must have vm numbers
		{
			values.put("name", Utils.getResourceString("tVoiceMail"));
			// The clause becomes "commlog_contact_id<0 AND name=''" followed by the OR suffix,
			// whose placeholders are filled by getVoiceMailQueryArgs.
			result += mCallLogDBHelper.update(CallLogColumns.getContentUri(), values, "commlog_contact_id<0 AND name='" +"'" + query, getVoiceMailQueryArgs());
		}
		if (force && (result != 0))
		{
			refreshCallList();
			fireOnLogListUpdated();
		}
	}
	
	/**
	 * Uses the primary account's nickname when the call has no account. Returns an empty list when
	 * the directory is disabled, no account name is found, or friends are not loaded yet. Forms
	 * are tried in this order: sanitized with domain, sanitized without, raw without domain, raw
	 * with domain.
	 */
	@Override
	public List<GenbandContactDataObject> checkGenbandOnly(CommLogDataObject mNewCall) {
		
	    List<GenbandContactDataObject> entryList = new ArrayList<GenbandContactDataObject>();
		if (mController.getSettingsCtrl().getEvents().genbandEnabled())
		{
			String name = mNewCall.getAccount();
			if (TextUtils.isEmpty(name))
			{
				Log.d("LocalCommLogController","There is a problem with getting the account from the CommLogItem. Use Primary Account");
				if(mController.getAccountsCtrl().getEvents().getPrimaryAccount() != null)
					name = mController.getAccountsCtrl().getEvents().getPrimaryAccount().getNickname();
			}
			if (!TextUtils.isEmpty(name))
			{
			      IGenbandContactCtrlEvents genband = mController.getGenbandContactCtrl().getEvents();
				  if(!genband.areFriendsLoaded() ){
					  Log.d("LocalCommLogController","Genband Contacts not loaded yet do not update");
				  }
				  else{
					  entryList = genband.getContactByAddressAndPhone(getSanitizedNumberWithDomain(mNewCall), name);
					  if (entryList.size() == 0)
						  entryList = genband.getContactByAddressAndPhone(getSanitizedNumberWithoutDomain(mNewCall), name);
					  if (entryList.size() == 0)
						  entryList = genband.getContactByAddressAndPhone(getNumberWithoutDomain(mNewCall), name);
					  if (entryList.size() == 0)
						  entryList = genband.getContactByAddressAndPhone(getNumberWithDomain(mNewCall), name);	
					  if (entryList.size() > 0) {
					    }
				  }
			}
		
		}
		 	return entryList;
	}
	
	/**
	 * The first lookup replaces the empty list. Forms are tried in this order: without domain,
	 * with domain, sanitized without, sanitized with. The first non-empty result is returned.
	 */
	@Override
	public ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CommLogDataObject mNewCall){
		 ArrayList<ContactIDPhoneNumberPair> listOfContacts = new ArrayList<ContactIDPhoneNumberPair>();
		 listOfContacts = mContactsCtrl.getListOfIdsByPhoneNumber(getNumberWithoutDomain(mNewCall));
		 if (listOfContacts.size() == 0)
			 listOfContacts = mContactsCtrl.getListOfIdsByPhoneNumber(getNumberWithDomain(mNewCall));
		 if (listOfContacts.size() == 0)
			 listOfContacts = mContactsCtrl.getListOfIdsByPhoneNumber(getSanitizedNumberWithoutDomain(mNewCall));
		 if (listOfContacts.size() == 0)
			 listOfContacts = mContactsCtrl.getListOfIdsByPhoneNumber(getSanitizedNumberWithDomain(mNewCall)); 
		 return listOfContacts;
	}
	
	/**
	 * Same form order as checkGenericOnly, applied to XMPP buddies.
	 */
	@Override
	public ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CommLogDataObject mNewCall){
		IBuddyCtrlEvents buddyIface = mController.getBuddyCtrl().getEvents();
		ArrayList<XmppBuddy> buddyList = buddyIface.getXmppBuddiesByPhoneNumber(getNumberWithoutDomain(mNewCall));
		if (buddyList.size() == 0)
			buddyList = buddyIface.getXmppBuddiesByPhoneNumber(getNumberWithDomain(mNewCall));
		if (buddyList.size() == 0)
			buddyList = buddyIface.getXmppBuddiesByPhoneNumber(getSanitizedNumberWithoutDomain(mNewCall));
		if (buddyList.size() == 0)
			buddyList = buddyIface.getXmppBuddiesByPhoneNumber(getSanitizedNumberWithDomain(mNewCall));
		return buddyList;
	}
	
	
	/**
	 * Invalid logs are dropped. The new id is the largest existing _id plus one (1 for an empty
	 * table), so it is known before the insert and can name the recording file. For example, ids
	 * 3, 7 and 5 give 8.
	 */
	@Override
	public void createNewLog(ICommLog commLog) { 
		 if (!commLog.validateCallLog()) { 
			 return; 
		 } 
	    Cursor cursor = mCallLogDBHelper.query(CallLogColumns.getContentUri(), new String[] {"_id"}, null, null, null);
        int idCol = cursor.getColumnIndex("_id");
        int nextid = 0;
        while (cursor.moveToNext()){
            int rowid = cursor.getInt(idCol);
            if (rowid > nextid) {
            	nextid = rowid;
            }
        }	
    	nextid++;
    	commLog.setId(nextid);
        cursor.close();

        // Stops any active recording of the original call and renames its temporary file after the
        // new id. recording_file is set only when the rename succeeds, and this must happen before
        // addOneLogToDB copies it into values.
        if( mController.getSettingsCtrl().getEvents().callRecordingEnabled() ){
	        int callId = commLog.getOrigCallId();
	        if (mCallManager.isCallRecordingActive(callId)){
				mCallManager.stopCallRecording(callId);
			}
	        String newName = RecordingUtils.getFileNameFromCallLogId(nextid);
	        if(RecordingUtils.renameTempFile(callId, newName))
	        	commLog.setRecordingFile(newName);
        }

		ContentValues values = new ContentValues();
		addOneLogToDB(commLog,values);
		mCallLogDBHelper.insert(CallLogColumns.getContentUri(), values);
		// Only a missed call changes the newlog sum, so only it fires the missed-count update.
		if (commLog.getCallStatus() == ICommLog.ECallStatus.CALL_STATUS_MISSED) 
			fireOnMissedCallListUpdated(getMissedCallCount());
		refreshCallList();
	} 
	
	@Override
	public void deleteAllLog() {
		Log.d("LocalCommLogController","Delete all from call log");
		Cursor cursor = null;
		try {
			cursor = mCallLogDBHelper.query(CallLogColumns.getContentUri(), new String[] {"_id"}, null, null, null);
			if( cursor == null )
				return;
			if (cursor.moveToFirst()) {
				do {
					int itemId = cursor.getInt(cursor.getColumnIndex("_id"));
					mCallLogDBHelper.delete(CallLogColumns.getContentUri(), "_id=" + itemId, null);
				} while (cursor.moveToNext());
				refreshCallList();	
				fireOnLogListUpdated();
				fireOnMissedCallListUpdated(getMissedCallCount());
			} else 
				Log.d("LocalCommLogController","Call log is empty");
        } catch (Exception e) {} 
		finally 
		{	
			if (cursor!=null)
				cursor.close();
		}
		
		// With recording enabled, recording files are deleted even when the table was already
		// empty.
		if( mController.getSettingsCtrl().getEvents().callRecordingEnabled()){
			RecordingUtils.deleteAllRecordings();
		}
	}
	
	/**
	 * Incoming rows are callstat 0. Each row's recording file is deleted before the row itself.
	 * The missed count is not re-fired, since newlog is set only on callstat 2 rows.
	 */
	@Override
	public void deleteIncomingCallsLog() {
		Log.d("LocalCommLogController","Delete incoming calls log");
		Cursor cursor = null;
		try{
			cursor = mCallLogDBHelper.query(CallLogColumns.getContentUri(), new String[] {"_id", "recording_file"}, "callstat=0", null, null);
			if( cursor == null )
				return;
			
			boolean recordingEnabled =  mController.getSettingsCtrl().getEvents().callRecordingEnabled();
			
			if (cursor.moveToFirst()) {
				do {
					int itemId = cursor.getInt(cursor.getColumnIndex("_id"));
					if (recordingEnabled)
						RecordingUtils.deleteFile(cursor.getString(cursor.getColumnIndex("recording_file")));
					mCallLogDBHelper.delete(CallLogColumns.getContentUri(), "_id=" + itemId, null);
				} while (cursor.moveToNext());
				refreshCallList();	
				fireOnLogListUpdated();
			} else 
				Log.d("LocalCommLogController","Call log is empty");
			
		}catch (Exception e) {
			
		} finally {
			if(cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Deleting a callStat 2 row can lower the newlog sum, so only then is the missed count
	 * re-sent. The recording file goes after the row.
	 */
	@Override
	public void deleteLog(int _id, String filePath, int callStat){
		Log.d("LocalCommLogController","OnDelete position: " + _id);
		mCallLogDBHelper.delete(CallLogColumns.getContentUri(), "_id=" + _id, null);
		refreshCallList();	
		fireOnLogListUpdated();
		if (callStat == 2)
			fireOnMissedCallListUpdated(getMissedCallCount());
		if( mController.getSettingsCtrl().getEvents().callRecordingEnabled()){
			RecordingUtils.deleteFile(filePath);
		}
	}
	
	
	/**
	 * Missed rows are callstat 2, the only rows inserted with newlog 1, so the missed count is
	 * re-fired after they are removed.
	 */
	@Override
	public void deleteMissedCallsLog() {
		Log.d("LocalCommLogController","Delete missed calls log");
		Cursor cursor = null;
		
		try{
			cursor = mCallLogDBHelper.query(CallLogColumns.getContentUri(), new String[] {"_id", "recording_file"}, "callstat=2", null, null);
	
			if( cursor == null )
				return;
			
			boolean recordingEnabled =  mController.getSettingsCtrl().getEvents().callRecordingEnabled();
			
			if (cursor.moveToFirst()) {
				do {
					int itemId = cursor.getInt(cursor.getColumnIndex("_id"));
					if (recordingEnabled)
						RecordingUtils.deleteFile(cursor.getString(cursor.getColumnIndex("recording_file")));
					mCallLogDBHelper.delete(CallLogColumns.getContentUri(), "_id=" + itemId, null);
				} while (cursor.moveToNext());
				refreshCallList();	
				fireOnLogListUpdated();
				fireOnMissedCallListUpdated(getMissedCallCount());
			} else 
				Log.d("LocalCommLogController","Call log is empty");
			
		}catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Outgoing rows are callstat 1. As with incoming rows, the missed count is left alone.
	 */
	@Override
	public void deleteOutgoingCallsLog() {
		Log.d("LocalCommLogController","Delete outgoing calls log");
		Cursor cursor = null;
		try{
			cursor = mCallLogDBHelper.query(CallLogColumns.getContentUri(), new String[] {"_id", "recording_file"}, "callstat=1", null, null);
			if( cursor == null )
				return;
			boolean recordingEnabled =  mController.getSettingsCtrl().getEvents().callRecordingEnabled();
			
			if (cursor.moveToFirst()) {
				do {
					int itemId = cursor.getInt(cursor.getColumnIndex("_id"));
					if (recordingEnabled)
						RecordingUtils.deleteFile(cursor.getString(cursor.getColumnIndex("recording_file")));
					mCallLogDBHelper.delete(CallLogColumns.getContentUri(), "_id=" + itemId, null);
				} while (cursor.moveToNext());
				refreshCallList();	
				fireOnLogListUpdated();
			} else 
				Log.d("LocalCommLogController","Call log is empty");
			
		}catch (Exception e) {} 
		finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Each fire method wraps one observer callback for notifyObserver.
	 */
	void fireOnCallLogCursorRefreshed(){
		notifyObserver(new INotificationAction<ICommLogCtrlObserver>(){
			@Override
			public void execute( ICommLogCtrlObserver observer ) {
				observer.onCallLogCursorRefreshed();
			}
		});
	}
	
	void fireOnLogListUpdated(){
		notifyObserver(new INotificationAction<ICommLogCtrlObserver>(){
			@Override
			public void execute( ICommLogCtrlObserver observer ) {
				observer.onLogListUpdated();
			}
		});
	}
	
	/**
	 * The count is captured when this is called, not when observers run.
	 */
	void fireOnMissedCallListUpdated(final int missedCallCount){
		notifyObserver(new INotificationAction<ICommLogCtrlObserver>(){
			@Override
			public void execute( ICommLogCtrlObserver observer ) {
				observer.onMissedCallListUpdated(missedCallCount);
			}
		});
	}
	
	@Override
	public ECallLogFilterType getCallLogFilterType(){
		return mCallLogFilterType;
	}
	
	@Override
	public CommLogDataObject getCommLogDataObject(){
		return mCallLogItem;
	}
	
	/**
	 * Locks both this and the current cursor object. refreshCallList is also synchronized on this,
	 * so a read cannot interleave with a cursor swap.
	 */
	@Override
	public synchronized CommLogDataObject getCommLogItem(int position) {	
			synchronized( mFilteredCursor ) {
	       return LocalCallLogConversion.getDataObject(mFilteredCursor, position);
		}
	}
	
	@Override
	public ICommLogCtrlEvents getEvents(){
		return this;
	}
	

	/**
	 * Queries all columns of the missed rows and converts the first row the query returns. With no
	 * rows, the cursor is passed to the conversion without being moved.
	 */
	@Override
	public CommLogDataObject getLastMissedCall(){
		Cursor c = null;
		String[] columns = new String[1]; 
		columns[0] = "newlog";
		
		try {
			c = mCallLogDBHelper.query(CallLogColumns.getContentUri(), null, 
					"callstat=2", null, null);
		} catch (Exception e) {
			if (c != null)
				c.close();
		}
		
		if (c != null && c.getCount() != 0) 
			c.moveToFirst();
		
		CommLogDataObject item = LocalCallLogConversion.getDataObject(c);
		if (c != null)
			c.close();
		return item;
	}

	@Override
	public int getListSize(){
		return mFilterSize;
	}
	
	/**
	 * Sums newlog over all rows, which counts missed calls not yet cleared by markAllRead. A
	 * failed query gives 0.
	 */
	@Override
	public int getMissedCallCount(){
		int missedCalls = 0;
		Cursor c = null;
		String[] columns = new String[1]; 
		columns[0] = "newlog";
		
		try {
			c = mCallLogDBHelper.query(CallLogColumns.getContentUri(), columns, 
					null, null, null);
		} catch (Exception e) {
			
		}
		
		if (c != null) 
		{
			if (c.moveToFirst()) {
				do {
					//check if new item or not
					missedCalls += c.getInt(c.getColumnIndex("newlog"));
				} while (c.moveToNext());
			} 
			c.close();
		}
		return missedCalls;
	}
	
	/**
	 * Returns the number unchanged if it already holds an @. Otherwise it appends the remote host,
	 * or the account domain when the host is empty: "1001" with host "pbx" gives "1001@pbx".
	 */
	@Override
	public String getNumberWithDomain( CommLogDataObject mNewCall )
	{
		String number = mNewCall.getNumber();
		String numberWithoutDomain = mNewCall.getNumber();
		if (!numberWithoutDomain.contains("@"))
		{
			if (!TextUtils.isEmpty(mNewCall.getRemoteHost()))
				numberWithoutDomain = number + "@" + mNewCall.getRemoteHost();
			else
				numberWithoutDomain = number + "@" + mNewCall.getAccountDomain();
		}
		return numberWithoutDomain;
	}

	/**
	 * Returns the part before the first @ when that @ is after index 0. "1001@pbx" gives "1001",
	 * and null is returned as null.
	 */
	@Override
	public String getNumberWithoutDomain( CommLogDataObject mNewCall )
	{
		String number = mNewCall.getNumber();
		if(number != null) 
		{
			int pos = number.indexOf("@");
			if (pos > 0)
				number = (String) number.subSequence(0, pos);
		}
		return number;
	}
	
	@Override
	public int getPositionForScreen(){
		return mPosition;
	}
	
	
	/**
	 * Strips any domain and the '+', space and '-' characters, then re-appends the remote host or
	 * the account domain, never the original domain. For example, "+1 555@pbx" gives "1555@pbx".
	 */
	public String getSanitizedNumberWithDomain(CommLogDataObject mNewCall)
	{
		String number = mNewCall.getNumber();
		String numberWithoutDomain = null;
		if(number != null) 
		{
			int pos = number.indexOf("@");
			if (pos > 0)
			{
				numberWithoutDomain = (String) number.subSequence(0, pos);
				number = numberWithoutDomain;
			}
		}
		number = sanitizeNumber(number);
		if (!TextUtils.isEmpty(mNewCall.getRemoteHost()))
			numberWithoutDomain = number + "@" + mNewCall.getRemoteHost();
		else
			numberWithoutDomain = number + "@" + mNewCall.getAccountDomain();
		return numberWithoutDomain;
	}
	
	/**
	 * Like getSanitizedNumberWithDomain without re-adding a domain: "+1 555@pbx" gives "1555".
	 */
	public String getSanitizedNumberWithoutDomain( CommLogDataObject mNewCall )
	{
		String number = mNewCall.getNumber();
		String numberWithoutDomain = null;
		if(number != null) 
		{
			int pos = number.indexOf("@");
			if (pos > 0)
			{
				numberWithoutDomain = (String) number.subSequence(0, pos);
				number = numberWithoutDomain;
			}
		}
		number = sanitizeNumber(number);
		return number;
	}
	
	/**
	 * Clears newlog on every flagged row, notifies listeners, and returns the number of rows
	 * updated.
	 */
	@Override
	public int markAllRead()
	{
		ContentValues cv = new ContentValues();
		cv.put("newlog", 0);
		int updates = mCallLogDBHelper.update(CallLogColumns.getContentUri(), cv, "newlog=1", null);
		fireOnLogListUpdated();
		fireOnMissedCallListUpdated(getMissedCallCount());
		return updates;
	}
	

	/**
	 * Voicemail rows are relabeled only when the voicemail map actually changed. true,true also
	 * removes stale labels and refreshes.
	 */
	@Override
	public void onAccountChangedDeletedOrAdded( Account account ) {
		if (getAllVoiceMailNumbers())
			updateVoiceMailLogsNames(true,true);
	}

	@Override
	public void onAccountStatusChanged( Account account, EAccountStatus status, int statusCode, String statusText ) {
	}

	
	/**
	 * Same rule as account changes: only a real change to the voicemail map relabels.
	 */
	@Override
	public void onAccountVMNumberChanged( VoiceMail vm ) {
		if (getAllVoiceMailNumbers())
			updateVoiceMailLogsNames(true,true);
	}

	
	@Override
	public void onContactDeleted() {
	}
	
	@Override
	public void onContactListChanged() {
	}

	@Override
	public void onContactsLoaded() {
	}

	/**
	 * A phone number list update only re-notifies listeners and does not rebuild the cursor.
	 */
	@Override
	public void onPhoneNumberListUpdated(){
		fireOnLogListUpdated();
	}
	
	@Override
	public void onPrimaryAccountChanged( Account account ) {
	}

	
	@Override
	public void onProvisioningError( ProvisioningError error ) {
	}

	/**
	 * Compares the previous owner with the current provisioning username and refreshes only when
	 * they differ. The first login with a non-null username always refreshes, because the previous
	 * owner is null.
	 */
	@Override
	public void onProvisioningLoginStateChanged( EProvisioningLoginState state ) {
		if ((state == EProvisioningLoginState.LoggedIn)){
			String owner = null;
			if (mOwner!= null)
				owner = new String(mOwner);
			mOwner = mController.getSettingsCtrl().getEvents().getStr(ESetting.ProvisioningUsername);
			if (!TextUtils.equals(owner,mOwner))
			    refreshCallList();
		}
	}

	@Override
	public void onRCShuttingDown( IRealCtrlBase<? extends IRealCtrlObserver, ?> controller ) {
	}

	@Override
	public void onVpnConnectionFailed( int reason, String text ) {
	}

	/**
	 * Rebuilds the filtered cursor. The refresh notification is posted to the main thread rather
	 * than fired from this thread.
	 */
	@Override
	public synchronized void refreshCallList(){ 
		Threading.executeOnMainThread(new Runnable() {       
	         @Override
	         public void run() {       
	        	 fireOnCallLogCursorRefreshed();
	         }
	     });
		// The old cursor is closed before the new query, so nothing may keep reading it after this
		// call.
		if( (mFilteredCursor != null) && (!mFilteredCursor.isClosed()) ){
			mFilteredCursor.close();
		}
		
		String where = "";
		String[] whereArgs = null;
		// With provisioning, rows belong to the current user or have no user, using a single bound
		// argument.
		if (mFeatureProvisioning)
		{
			where += "( user = ?" + 
					" OR user IS NULL" + " OR user = ''" + " )";
			whereArgs = new String[] { String.valueOf(mController.getSettingsCtrl().getEvents().getStr(ESetting.ProvisioningUsername)) };
		}
		
		// " AND " is added only when both a user clause and a callstat clause are present.
		// Provisioning with eMissed gives "( user = ? OR user IS NULL OR user = '' ) AND
		// callstat=2". eAll without provisioning leaves "", which selects all rows.
		if (mFeatureProvisioning && (mCallLogFilterType != ECallLogFilterType.eAll)) {
			where += " AND ";
		}
		
		if(mCallLogFilterType == ECallLogFilterType.eAll){	
		}else if (mCallLogFilterType == ECallLogFilterType.eIn){
			where += "callstat=0";
		}else if (mCallLogFilterType == ECallLogFilterType.eOut){
			where += "callstat=1";
		}else if (mCallLogFilterType == ECallLogFilterType.eMissed){
			where += "callstat=2";
		}else{
			// default
			where = null;
			whereArgs = null;
		}
		
		// The first call finds a null cursor and skips straight to the all-column query below.
		// Later calls lock the old cursor object while swapping and request DesiredColumns. A
		// failure leaves the cursor null, and the fallback query then runs.
		if (mFilteredCursor != null){ 
			synchronized( mFilteredCursor ) {
				try
				{
					mFilteredCursor = mCallLogDBHelper.query(CallLogColumns.getContentUri(), 
					LocalCallLogConversion.DesiredColumns, 
					where, whereArgs, null);
					
				}catch(Exception e) {
					if (mFilteredCursor != null)
						mFilteredCursor.close();
					mFilteredCursor = null;
				}
			}
		}
		// The fallback query fetches all columns.
		if (mFilteredCursor == null)
			mFilteredCursor = mCallLogDBHelper.query(CallLogColumns.getContentUri(), null, where, whereArgs, null);
		mFilterSize = mFilteredCursor.getCount();
	}
	

	@Override
	public void reloadCommLogData() {
	}
	

	/**
	 * Setting a filter rebuilds the cursor at once, so getListSize reflects it on return.
	 */
	@Override
	public void setCallLogFilterType( ECallLogFilterType type ){
		mCallLogFilterType = type;
		refreshCallList();
	}
	
	@Override
	public void setCommLogDataObject( CommLogDataObject item ){
		mCallLogItem = item;
	}
	
	@Override
	public void setPositionForScreen( int position ){
		mPosition = position;
	}
	
	/**
	 * Destroys the DB helper singleton, closes the cursor, and detaches the observers attached in
	 * the constructor. The provisioning detach is guarded by the same flag as the attach.
	 */
	@Override
	public void shutDown() throws Throwable {
		Log.d("LocalCommLogController","shutdown()");
		CallLogDBHelper.destroyInstance();
		mFilteredCursor.close();
		mController.getContactsCtrl().getObservable().detachObserver(this);
		mController.getAccountsCtrl().getObservable().detachObserver(this);
		if (mFeatureProvisioning)
			mController.getProvisioningCtrl().getObservable().detachObserver(this);
	}
	
	
	/**
	 * Renames every row whose number equals number exactly. The cursor is refreshed even after a
	 * failure.
	 */
	public int updateCallLogNameByPhoneNumber(String newName, String number)
	{
		int result = 0;
		ContentValues values = new ContentValues( 1 );
		values.put( "name", newName);
		try 
		{
			result = mCallLogDBHelper.update(CallLogColumns.getContentUri(), values, "number=?", new String[] { String.valueOf(number) });
		} 
		catch (Exception e) 
		{
			Log.w("LocalCommLogController", "Exception while updating call info: ",e);
		}
		refreshCallList();
		return result;
	}
	
	/**
	 * Sets the contact id on every row with this number and refreshes only after an exception.
	 * updateGenericList and updateGenband follow it with calls that refresh.
	 */
	public int updateContactIdByPhoneNumber(String number, long newContactId)
	{
		int result = 0;
		ContentValues values = new ContentValues( 1 );
		values.put( "commlog_contact_id", newContactId);
		try 
		{
			result = mCallLogDBHelper.update(CallLogColumns.getContentUri(), values, "number=?", new String[] { String.valueOf(number) });
		} 
		catch (Exception e) 
		{
			Log.w("LocalCommLogController", "Exception while updating call info: ",e);
			refreshCallList();
		}
		return result;
	}
	
	/**
	 * Narrower than updateContactIdByPhoneNumber: a row must match both number and name. The same
	 * refresh rule applies.
	 */
	@Override
	public int updateContactIdByPhoneNumberAndName(String name, String number, long newContactId)
	{
		int result = 0;
		ContentValues values = new ContentValues( 1 );
		values.put( "commlog_contact_id", newContactId);
		Log.i("LocalCommLogController", "updateContactIdByPhoneNumberAndName name: " + name +", number: " + number + ", id: " + newContactId);
		try 
		{
			result = mCallLogDBHelper.update(CallLogColumns.getContentUri(), values, "number=?" + " AND name=?", new String[] { String.valueOf(number), String.valueOf(name) });
		} 
		catch (Exception e) 
		{
			Log.w("LocalCommLogController", "Exception while updating call info: ",e);
			refreshCallList();
		}
		return result;
	}
	
	/**
	 * An id above -1 renames that contact's rows. Id -1, the value addOneLogToDB stores when no
	 * contact was found, first clears those names and then reapplies voicemail labels without
	 * their own refresh, because the refresh below covers it. Other negative ids change nothing.
	 */
	@Override
	public int updateContactNameById(String newName, long id)
	{
		int result = 0;
		ContentValues values = new ContentValues( 1 );
		values.put( "name", newName);
		try 
		{
			if (id > -1)
				result = mCallLogDBHelper.update(CallLogColumns.getContentUri(), values, "commlog_contact_id='" + id + "'", null);
			else if (id==-1) //voicemail name removal and update
			{
				ContentValues cv1 = new ContentValues( 1 );
				cv1.put( "name", "");
				result = mCallLogDBHelper.update(CallLogColumns.getContentUri(), cv1, "commlog_contact_id='" + id + "'", null);
				updateVoiceMailLogsNames(false,false);
			}
		} 
		catch (Exception e) 
		{
			Log.w("LocalCommLogController", "Exception while updating call info: ",e);
		}
		refreshCallList();
		return result;
	}
	
	
	/**
	 * Returns 0 at once when the first directory contact has an id above -1, so gcontacts must not
	 * be empty. Forms are tried in this order: raw, sanitized with domain, sanitized without, with
	 * domain, without domain. The loop stops at the first form that updates a row.
	 */
	@Override
	public int updateGenband(List<GenbandContactDataObject> gcontacts, CommLogDataObject data)
	{
		int result = 0;
		String number = data.getNumber();
		ArrayList<String> list = new  ArrayList<String>();
		list.add(number);
		list.add(getSanitizedNumberWithDomain(data));
		list.add(getSanitizedNumberWithoutDomain(data));
		list.add(getNumberWithDomain(data));
		list.add(getNumberWithoutDomain(data));
		if (gcontacts.get(0).getId() > -1 )
		{
			return result;
		}
		// Rows without a contact are renamed by number and then tagged -3. Otherwise, rows whose
		// number and display name already match are tagged first and then renamed.
		if (data.getContactId() == -1)
		{
			for (String phone: list)
			{
				 result = updateCallLogNameByPhoneNumber(gcontacts.get(0).getDisplayName(), phone);
				 if (result > 0)
				 {
					 // result becomes the row count of the tagging update, not of the rename.
					 result = updateContactIdByPhoneNumber(phone, -3);
					 //set number type
					 updatePhoneTypeForGenbandFriend(gcontacts, data,phone);
					 break;
				 }
			}
		}
		else
		{
			for (String phone: list)
			{
				result = updateContactIdByPhoneNumberAndName(gcontacts.get(0).getDisplayName(),phone, -3);
				if (result > 0)
				{
					updateCallLogNameByPhoneNumber(gcontacts.get(0).getDisplayName(),phone);
					//set number type
					updatePhoneTypeForGenbandFriend(gcontacts, data,phone);
					break;
				}
			}
		}
		Log.d("LocalCommLogController", "update: " + result);
		return result;
	}
		
	
	/**
	 * Prefers the pair whose id equals the log's contact id, and the last such pair wins. When
	 * none matches, or its contact is gone, the first pair's id is written to every row with the
	 * call's number. Its name and type then follow, which requires a non-empty list.
	 */
	@Override
	public int updateGenericList(ArrayList<ContactIDPhoneNumberPair> genList, CommLogDataObject data)
	{
		int result = 0;
		//only use contact info matching id in commlog DB
		ContactIDPhoneNumberPair matchingPair = null;
		ContactData contactData = null;
		for (ContactIDPhoneNumberPair item : genList)
			if (item.id == data.getContactId())
				matchingPair = item;
		if (matchingPair != null) 
		{
			contactData = mContactsCtrl.getContactById(matchingPair.id);
			if (contactData!=null)
			{
				ContactFullInfo fullInfo = new ContactFullInfo(contactData);
				// Renames all rows of the contact, then sets the number type on rows with the
				// contact id and raw number.
				result = updateContactNameById(fullInfo.getDisplayName(),matchingPair.id);
				result += updatePhoneType(fullInfo,data);
			}
		}
		if ((matchingPair == null) || (contactData == null))
		{
			//look for first contact as closest match
			result = updateContactIdByPhoneNumber(data.getNumber(),genList.get(0).id);
			contactData = mContactsCtrl.getContactById(genList.get(0).id);
			if (contactData!=null)
			{
				ContactFullInfo fullInfo = new ContactFullInfo(contactData);
				result += updateContactNameById(fullInfo.getDisplayName(), genList.get(0).id);
				result += updatePhoneType(fullInfo, data);
			}
		}
		return result;
	}
	
	
	/**
	 * Updates a single row selected by _id and refreshes either way.
	 */
	@Override
	public int updateNumberType(String numberType, int id)
	{
		int result = 0;
		ContentValues values = new ContentValues( 1 );
		values.put( "number_type", numberType);
		try 
		{
			result = mCallLogDBHelper.update(CallLogColumns.getContentUri(), values, "_id='" + id + "'", null);
		} 
		catch (Exception e) 
		{
			Log.w("LocalCommLogController", "Exception while updating calllog info: ",e);
		}
		refreshCallList();
		return result;
	}
	
	
	/**
	 * Matches rows on both number and name, so the name must already be written before calling it.
	 */
	public int updateNumberTypeByNumberAndName(String numberType, String number, String name)
	{
		int result = 0;
		ContentValues values = new ContentValues( 1 );
		values.put( "number_type", numberType);
		try 
		{
			result = mCallLogDBHelper.update(CallLogColumns.getContentUri(), values, "number=?" + " AND name=?" , new String[] { String.valueOf(number), String.valueOf(name) });
		} 
		catch (Exception e) 
		{
			Log.w("LocalCommLogController", "Exception while updating calllog info: ",e);
		}
		refreshCallList();
		return result;
	}
		
	
	/**
	 * Uses only the first buddy. Forms are tried in this order: raw, sanitized with domain,
	 * sanitized without, without domain, with domain. A form is tried only if every update with
	 * the previous one changed nothing.
	 */
	@Override
	public int updateXMPPBuddies(ArrayList<XmppBuddy> buddies, CommLogDataObject data)
	{
		int result = 0;
		result = updateCallLogNameByPhoneNumber(buddies.get(0).getDisplayName(), data.getNumber());
		// Tagging -5 matches on name, so it must follow the rename that wrote the buddy's display
		// name.
		result += updateContactIdByPhoneNumberAndName(buddies.get(0).getDisplayName(),data.getNumber(), -5);
		result += updatePhoneTypeForXMPPFriend(buddies.get(0), data, data.getNumber());
		if (result == 0)
		{
			result = updateCallLogNameByPhoneNumber(buddies.get(0).getDisplayName(), getSanitizedNumberWithDomain(data));
			result += updateContactIdByPhoneNumberAndName(buddies.get(0).getDisplayName(),getSanitizedNumberWithDomain(data), -5);
			result += updatePhoneTypeForXMPPFriend(buddies.get(0), data, getSanitizedNumberWithDomain(data));
		}
		if (result == 0)
		{
			result = updateCallLogNameByPhoneNumber(buddies.get(0).getDisplayName(), getSanitizedNumberWithoutDomain(data));
			result += updateContactIdByPhoneNumberAndName(buddies.get(0).getDisplayName(), getSanitizedNumberWithoutDomain(data), -5);
			result += updatePhoneTypeForXMPPFriend(buddies.get(0), data, getSanitizedNumberWithoutDomain(data));
		}
		if (result == 0)
		{
			result = updateCallLogNameByPhoneNumber(buddies.get(0).getDisplayName(), getNumberWithoutDomain(data));
			result += updateContactIdByPhoneNumberAndName(buddies.get(0).getDisplayName(),  getNumberWithoutDomain(data), -5);
			result += updatePhoneTypeForXMPPFriend(buddies.get(0), data, getNumberWithoutDomain(data));
		}
		if (result == 0)
		{
			result = updateCallLogNameByPhoneNumber(buddies.get(0).getDisplayName(),  getNumberWithDomain(data));
			result += updateContactIdByPhoneNumberAndName(buddies.get(0).getDisplayName(),  getNumberWithDomain(data), -5);
			result += updatePhoneTypeForXMPPFriend(buddies.get(0), data, getNumberWithDomain(data));
		}
		Log.d("LocalCommLogController", "update: " + result);
		return result;
	}
	
}
