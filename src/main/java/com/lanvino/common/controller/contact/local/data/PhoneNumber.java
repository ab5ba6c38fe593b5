/*
 * Models one contact communication entry (a phone number, IM, SIP, social or discovery item) with
 * a main type, a numeric subtype, an optional label and a Data row id. It also builds SQL
 * selection strings for the Android contacts Data table. The static builders assemble WHERE
 * clauses by string concatenation and branch on the API level. Both the text builder and the
 * no-filter builder also OR in contact ids reported by ContactsDB. getSubTypeString turns main
 * type plus subtype into a display string from a static cache shared by all instances; initStrings
 * fills the cache, and it is refilled when the default Locale object changes.
 */
package com.lanvino.common.controller.contact.local.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;

import java.util.ArrayList;
import java.util.Locale;

public class PhoneNumber {
    
    /**
     * Id of the backing Data row; null when built with the no-argument constructor.
     */
    private Long        mDataId;
    /**
     * Each constant wraps either a contacts MIME type or a plain tag string; only ePhoneNumber and
     * eSipAddress are used in the generated SQL.
     */
    public enum EPhoneNumberType {
        ePhoneNumber(Phone.CONTENT_ITEM_TYPE),
        eImCustom("vnd.android.cursor.item/im"),
        eSipAddress("vnd.android.cursor.item/sip_address"),
        eSocial("social"),
        eDiscovery("discovery");
        
        private String mPhoneType;

        private EPhoneNumberType(String aPhoneType) {
            mPhoneType = aPhoneType;
        }

        /**
         * Wraps the value in single quotes so it can be pasted into SQL as a literal; the wrapped
         * values contain no quotes, so no escaping is done.
         */
        public String getPhoneNumberType() { return String.format("'%s'", mPhoneType); }
        @Override
        public String toString() { return mPhoneType; }
    };

    /**
     * Resource keys whose array positions getSubTypeString uses directly (slots 0 to 12), so
     * inserting or reordering entries shifts which string every subtype shows.
     */
    private static String[] SubTypeStrings = new String[] {
        "tPhoneTypeSoftphone",
        "tPhoneTypeHome",
        "tPhoneTypeWork",
        "tPhoneTypeMobile",
        "tHomeFax",
        "tWorkFax",
        "tPager",
        "tPhoneTypeMain",
        "tPhoneTypeCustom",
        "tPhoneTypeOther",
        "tContactMethodTypeSocialFacebook",
        "tSipAddressLabel",
        "tPhoneTypeDiscovery",
        };
    /**
     * Parallel to SubTypeStrings and null until initStrings runs; being static, one refill is seen
     * by every instance.
     */
    private static String SubTypeStringCache[] = null;

    
    /**
     * Holds -1 after the default constructor; compared against the Phone, Im and SipAddress TYPE
     * constants and several negative values in getSubTypeString.
     */
    private int mSubType;
    private String mSubTypeLabel;
    private EPhoneNumberType mMainType;
    private boolean mIsExtension;
    private String    mNumber;
    /**
     * Locale captured at init, used only to notice a locale change before reading the string
     * cache.
     */
    private Locale   mPreviousLocal; 
    
    /**
     * Returns a selection that keeps rows with a phone number or SIP address, or rows of contacts
     * listed by ContactsDB; nonblank text adds a display-name match at the start of the name or
     * after any space.
     */
    public static String get_FIND_BY_TEXT(String text) {
        ArrayList<String> querys = new ArrayList<String>();
        boolean isForeign = false;
        if (Utils.isCompatible(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            String lowerText = text.toLowerCase();
            querys.add(lowerText);
            // SQLite's built-in LIKE folds case only for ASCII, so each accented letter doubles
            // the variant list with that letter uppercased. Example: "éva" gives ["éva", "Éva"],
            // and "éé" gives four variants.
            for (int i = 0; i < lowerText.length(); i++) {
                if ("ÀÁÂÃÄÅÆÇÈÉÊËÌÍÎÏÐÑÒÓÔÕÖØÙÚÛÜÝÞßàáâãäåæçèéêëìíîïðñòóôõöøùúûüýßÿ".contains(lowerText.substring(i, i+1))) {
                    isForeign = true;
                    ArrayList<String> tmpQuerys = new ArrayList<String>();
                    for (String tmp : querys) {
                        // The index i refers to lowerText, and each variant keeps that length
                        // because only one character is swapped.
                        tmpQuerys.add(tmp.substring(0, i) + Character.toUpperCase(lowerText.charAt(i)) + lowerText.substring(i+1, lowerText.length()));
                    }
                    for (String tmp : tmpQuerys) { querys.add(tmp); }
                }
            }
            for (String temp : querys) {
                Log.d("PhoneNumber", "querys: " + temp);
            }

        } else {
            Log.d("PhoneNumber", "not version 14+. api Level is: " + Utils.getApiLevel());
        }
        // Outer parenthesis groups the phone, SIP and id alternatives so a later AND applies to
        // all of them.
        StringBuilder query = new StringBuilder();
        query.append("(");
        query.append("(");
        query.append("(").append(Data.MIMETYPE).append(" = ").append(EPhoneNumberType.ePhoneNumber.getPhoneNumberType()).append(")");
        query.append(" AND ");
        query.append("(").append(Phone.NUMBER).append(" IS NOT NULL").append(")");
        query.append(") ");    
        if (Utils.isCompatible(Build.VERSION_CODES.GINGERBREAD)) {
            query.append("OR (");
            query.append("(").append(Data.MIMETYPE).append(" = ").append(EPhoneNumberType.eSipAddress.getPhoneNumberType()).append(")");
            query.append(" AND ");
            query.append("(").append(SipAddress.SIP_ADDRESS).append(" IS NOT NULL").append(")");
            query.append(") ");    
        }
        // A ContactsDB is opened and closed on every call; its id string is inserted verbatim
        // between the IN parentheses.
        ContactsDB contactsdb = new ContactsDB(Utils.getContext());
        String softphoneIds = contactsdb.getUserIdsWithSoftphones();
        contactsdb.close();
        if (!TextUtils.isEmpty(softphoneIds)) {
        	query.append("OR (");
        	query.append(Data.CONTACT_ID).append(" IN (").append(softphoneIds).append(")");
        	query.append(")");
        }
       
        query.append(")");
        // Below API 14 one extra closing parenthesis is added here, and an unclosed GROUP BY on
        // contact id is appended last. The result therefore only forms valid SQL when it is
        // wrapped in an outer pair of parentheses.
        if (!Utils.isCompatible(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            query.append(")");
        }
        
        // Empty or whitespace-only text adds no name clause; get_HAS_PHONE_CONDITION relies on
        // this. A nonblank value is used untrimmed.
        if (text.trim().length() > 0) {
            query.append(" AND (");
            // Only quotes are doubled; percent and underscore in the text keep their LIKE wildcard
            // meaning.
            String literalText = escapeQuotes(text);
            // Text "ann" matches "Anna Lee" through the first pattern and "Lee Annabel" through
            // the second, which requires a space before the match.
            query.append("(").append(Data.DISPLAY_NAME).append(" LIKE ").append("'" + literalText + "%' ESCAPE '\\'").append(")");
            query.append(" OR ");
            query.append("(").append(Data.DISPLAY_NAME).append(" LIKE ").append("'% " + literalText + "%' ESCAPE '\\'").append(")");
            // isForeign can only be true on API 14+, since the variant list is built only there.
            if (isForeign) {
                for (String tmp : querys) {
                    String literalTmp = escapeQuotes(tmp);
                    query.append(" OR ");
                    query.append("(").append(Data.DISPLAY_NAME).append(" LIKE ").append("'" + literalTmp + "%' ESCAPE '\\'").append(")");
                    query.append(" OR ");
                    query.append("(").append(Data.DISPLAY_NAME).append(" LIKE ").append("'% " + literalTmp + "%' ESCAPE '\\'").append(")");
                }
            }
            query.append(")");
        }

        if (!Utils.isCompatible(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            query.append("GROUP BY (");
            query.append(Phone.CONTACT_ID);
        }
        
        String resQ = query.toString();
        Log.d("PhoneNumber", "query: " + resQ);
        return resQ;
    }
    
    /**
     * Matches phone rows on data4, the column the Phone kind uses for the normalized number, and
     * SIP rows by exact address.
     */
    public static String get_FIND_BY_PHONE(String phone) {
        StringBuilder query = new StringBuilder();
        if (phone.trim().length() > 0) {
            String phoneSubstr = escapeQuotes(Validator.getNumberForPhoneLookup(phone));
            // Input with letters yields "(0)", which is always false, so only the SIP branch can
            // match.
            boolean isSymbolicAddr = Validator.containsCharacters(phone);
            query.append("(");
              // Raw input shorter than 6 characters needs an exact data4 match. Longer input
              // matches when either value is a prefix of the other, e.g. input "5551234567" hits
              // stored "5551234" and "55512345678".
              query.append(isSymbolicAddr? "(0) " :
                (phone.length() < 6 ? 
                  "((" + Data.MIMETYPE + " = " + EPhoneNumberType.ePhoneNumber.getPhoneNumberType() + ") AND (" + 
                    "data4" + " = '" + phoneSubstr + "'" + ")) "
                : 
                  "((" + Data.MIMETYPE + " = " + EPhoneNumberType.ePhoneNumber.getPhoneNumberType() + ") AND (" + 
                      "(" + "data4" + " LIKE '" + phoneSubstr + "%')" + " OR " + 
                      "('" + phoneSubstr + "' LIKE (" + "data4" + " || '%'))" + 
                  ")) ")
              ); 
              // The SIP comparison uses a "?" placeholder, so on API 9+ the query needs one
              // selection argument for it.
              if (Utils.isCompatible(Build.VERSION_CODES.GINGERBREAD)) {
                  query.append((Utils.isCompatible(Build.VERSION_CODES.GINGERBREAD)?  " OR ((" + Data.MIMETYPE + " = " + EPhoneNumberType.eSipAddress.getPhoneNumberType() + ") AND (" + 
                          SipAddress.SIP_ADDRESS + " = ?)) " : ""));
              }
            query.append(")");    
        } else {
          // Blank input falls back to the has-phone condition with no name filter.
          query.append(get_HAS_PHONE_CONDITION());
        }
        return query.toString();
    }
    
    /**
     * Same as get_FIND_BY_TEXT with empty text: the type and id conditions without any name
     * clause.
     */
    public static String get_HAS_PHONE_CONDITION() {
        return get_FIND_BY_TEXT("");
    }

    /**
     * Null becomes an empty literal instead of throwing.
     */
    private static String escapeQuotes(String value) {
        return value == null ? "" : value.replace("'", "''");
    }
    
    /**
     * Like the empty text filter, but it also requires a non-null, non-empty display name. AND
     * binds tighter than OR, so contacts in the softphone id list pass even without a name.
     */
    public static String get_WHERE_WITH_NO_FILTER() {
        StringBuilder query = new StringBuilder();
        query.append("((");
        query.append("(");
        query.append("(").append(Data.MIMETYPE).append(" = ").append(EPhoneNumberType.ePhoneNumber.getPhoneNumberType()).append(")");
        query.append(" AND ");
        query.append("(").append(Phone.NUMBER).append(" IS NOT NULL").append(")");
        query.append(") ");
        if (Utils.isCompatible(Build.VERSION_CODES.GINGERBREAD)) {
            query.append("OR (");
            query.append("(").append(Data.MIMETYPE).append(" = ").append(EPhoneNumberType.eSipAddress.getPhoneNumberType()).append(")");
            query.append(" AND ");
            query.append("(").append(SipAddress.SIP_ADDRESS).append(" IS NOT NULL").append(")");
            query.append(") ");
        }
        query.append(") AND ");
        query.append("(").append(Data.DISPLAY_NAME).append(" IS NOT NULL").append(")");
        query.append(" AND ");
        query.append("(").append(Data.DISPLAY_NAME).append("<> ''").append(")");
        ContactsDB contactsdb = new ContactsDB(Utils.getContext());
        String softphoneIds = contactsdb.getUserIdsWithSoftphones();
        contactsdb.close();
        if (!TextUtils.isEmpty(softphoneIds)) {
            query.append("OR (");
            query.append(Data.CONTACT_ID).append(" IN (").append(softphoneIds).append(")");
            query.append(")");
        }
        query.append(")");
        if (!Utils.isCompatible(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            query.append(")");
        }
        if (!Utils.isCompatible(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            query.append("GROUP BY (");
            query.append(Data.CONTACT_ID);
        }
        String resQ = query.toString();
        Log.d("PhoneNumber", "query: " + resQ);
        return resQ;
    }


    /**
     * Defaults to a phone entry with subtype -1, no number, label or row id.
     */
    public PhoneNumber() {
        init(EPhoneNumberType.ePhoneNumber, -1, null, false, null, null);
    }
    
    public PhoneNumber(EPhoneNumberType aMainType, int aSubType, String aNumber, 
            boolean aIsExtension, String aTypeStr, Long aDataId) {
        init(aMainType, aSubType, aNumber, aIsExtension, aTypeStr, aDataId);
    }
    
    private void init(EPhoneNumberType aMainType, int aSubType, String aNumber, boolean aIsExtension, String aTypeStr, Long aDataId) {
        mMainType = aMainType;
        mSubType = aSubType;
        mNumber = aNumber;
        mIsExtension = aIsExtension;
        mSubTypeLabel = aTypeStr;
        mDataId = aDataId;
        // Baseline for the locale check in getSubTypeString.
        mPreviousLocal = Locale.getDefault(); 
    }
    
    /**
     * Rebuilds the whole cache as a new array; a key whose lookup throws RuntimeException is
     * stored as "" so its slot is never null.
     */
    public static void initStrings() {
        SubTypeStringCache = new String[SubTypeStrings.length];
        for (int i = 0; i < SubTypeStrings.length; i++) {
            try {
            	SubTypeStringCache[i] = Utils.getResourceString(SubTypeStrings[i]);
            	
            } catch (RuntimeException e) {
                Log.e("PhoneNumber", "Error loading string " + SubTypeStrings[i]);
                SubTypeStringCache[i] = "";
            }
        }
    }
    
    /**
     * Null, "", "   " and " 0 " give false; " 12" gives true.
     */
    public static boolean isNonEmptyNumber(String aValue) {
        boolean result = false;
        if (aValue != null) {
            String value = aValue.trim();
            result = (value.length() != 0) && (!value.equals("0"));
        }
        return result;
    }
    
    public Long getDataId() {
        return mDataId;
    }
    
    public EPhoneNumberType getMainType() {
        return mMainType;
    }
    
    public String getNumber() { 
        return mNumber;
    }
    
    /**
     * Non-video use cuts at the first '@' and video use at the first ';'. Example: "100@host;x"
     * gives "100" for false and "100@host" for true. A separator at index 0 keeps the whole
     * string.
     */
    public String getNumber(boolean aVideo) { 
        String ret = mNumber; 
        if (mNumber != null) {
            if (!aVideo) {
                int i = mNumber.indexOf("@");
                if (i > 0) {
                    ret = (String) mNumber.subSequence(0, i);
                }
            } else {
                int i = mNumber.indexOf(";");
                if (i > 0) {
                    ret = (String) mNumber.subSequence(0, i);
                }
            };                
        }
        return ret;
    }
    
    public int getSubType() {
        return mSubType;
    }
    
    public String getSubTypeString() {
        String ret = "";
        
        // Locales are compared by reference, so an equal but distinct Locale instance also
        // triggers a reload. Because the cache is shared, one instance reloading refreshes it for
        // all.
        if (SubTypeStringCache == null || mPreviousLocal != Locale.getDefault()) {
            mPreviousLocal = Locale.getDefault();
            initStrings();
        }
        
        if (mMainType == EPhoneNumberType.ePhoneNumber) {
            switch (mSubType) {
                // -999 selects slot 0.
                case -999:
                    ret = SubTypeStringCache[0];
                    break;
                // A stored label wins; otherwise the label of the first contact row found through
                // the phone filter URI for this number is used.
                case Phone.TYPE_CUSTOM:
                	if (mSubTypeLabel != null) {
                		ret = mSubTypeLabel;
                	} else {
                		String projection[] = {Phone.LABEL};
                		Uri phoneUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(mNumber));
                		Cursor cursor = null;
                		try {
                			// Any failure, including a null cursor reaching moveToNext, is caught
                			// and yields "".
                			cursor = Utils.getContext().getContentResolver().query(phoneUri, projection, null, null, null);
                			if (cursor.moveToNext()) {
                				ret = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
                			} else {
                				ret = "";
                			}
                		} catch (Exception e) {
                			ret = "";
                		} finally {
                			if (cursor != null) {
                				cursor.close();
                			}
                		}
                		if (mSubTypeLabel != null) {
                			mSubTypeLabel = mSubTypeLabel.replace("\n", "");
                			mSubTypeLabel = mSubTypeLabel.trim();
                		}
                		// In certain cases ret may be empty 
                		if (!TextUtils.isEmpty(mSubTypeLabel)) {
                			ret = mSubTypeLabel;
                		} else if (TextUtils.isEmpty(ret)) {
                			// An empty or failed lookup falls back to slot 8.
                			ret = SubTypeStringCache[8];
                		}
                	}
                	break;
                case Phone.TYPE_HOME:
                    ret = SubTypeStringCache[1];
                    break;
                case Phone.TYPE_MOBILE:
                    ret = SubTypeStringCache[3];
                    break;
                case Phone.TYPE_WORK:
                    ret = SubTypeStringCache[2];
                    break;
                case Phone.TYPE_FAX_HOME:
                    ret = SubTypeStringCache[4];
                    break;
                case Phone.TYPE_FAX_WORK:
                    ret = SubTypeStringCache[5];
                    break;
                case Phone.TYPE_PAGER:
                    ret = SubTypeStringCache[6];
                    break;
                case Phone.TYPE_MAIN:
                    ret = SubTypeStringCache[7];
                    break;
                // Any phone subtype not listed, including -1, maps to slot 9.
                default:
                    ret = SubTypeStringCache[9];
            }
        } else if (mMainType == EPhoneNumberType.eImCustom) {
            // For IM entries, -1 and the custom type share slot 8; any other value maps to slot 9.
            switch (mSubType) {
            case -1:
                ret = SubTypeStringCache[8];
                break;
            case Im.TYPE_CUSTOM:
                ret = SubTypeStringCache[8];
                break;
            default:
                ret = SubTypeStringCache[9];
            }
        } else if (mMainType == EPhoneNumberType.eSipAddress) {
            switch (mSubType) {
            // -888, the custom type and unknown values all use slot 11; home and work reuse the
            // phone slots 1 and 2.
            case -888:
            case SipAddress.TYPE_CUSTOM:
                ret = SubTypeStringCache[11];
                break;
            case SipAddress.TYPE_HOME:
                ret = SubTypeStringCache[1];
                break;
            case SipAddress.TYPE_WORK:
                ret = SubTypeStringCache[2];
                break;
            case SipAddress.TYPE_OTHER:
            	ret = SubTypeStringCache[9];
            	break;
            default:
                ret = SubTypeStringCache[11];
            }
        } else if (mMainType == EPhoneNumberType.eSocial) {
            // Only -777 is recognized here; any other subtype returns "".
            switch(mSubType) {
            case -777:
                ret = SubTypeStringCache[10];
                break;
            }
        } else if (mMainType == EPhoneNumberType.eDiscovery) {
        	// Only -666 is recognized here; any other subtype returns "".
        	switch (mSubType) {
            case -666:
                ret = SubTypeStringCache[12];
                break;
        	}
        }
        
        return ret; 
    }
    
    public String getSubtypeLabel() {
    	return mSubTypeLabel;
    }
    
    public boolean isExtension() {
        return mIsExtension;
    }
    
    /**
     * True only for phone entries; the mobile constant is not checked for other main types.
     */
    public boolean isMobile() {
        return (mMainType == EPhoneNumberType.ePhoneNumber) && (mSubType == Phone.TYPE_MOBILE);
    }

    public void setMainType(EPhoneNumberType type) {
        mMainType = type;
    }
    
    public void setNumber(String number) { 
        mNumber = number; 
    }
    
    /**
     * Setters change fields only; the string cache and saved locale stay as they are.
     */
    public void setSubType(int aSubType) {
        mSubType = aSubType;
    }
    
    public void setSubtypeLabel(String aSubTypeLabel) {
    	mSubTypeLabel = aSubTypeLabel;
    }
    
}
