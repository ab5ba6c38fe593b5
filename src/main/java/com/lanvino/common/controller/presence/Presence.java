/*
 * Models the presence of one party: an address split into user and domain, the owning account, a
 * display nickname, a picture, a status and a free-text note. EPresenceStatus pairs each status
 * with a numeric id and with the names of a drawable and a string resource, which are looked up
 * through Utils each time a getter runs. getEPresenceStatusById turns numeric ids back into
 * constants. The display getters fall back from the specific fields to the localized status text,
 * so a Presence with no nickname or note still shows something. The setters change the object in
 * place, and the copy constructor makes a field-by-field copy.
 */
package com.lanvino.common.controller.presence;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Utils;

public class Presence {
    /**
     * Ids are not contiguous: 0 to 13, then 999, 1999 and 2000 to 2002. Several constants share an
     * icon; for example eOutToLunch, eBeRightBack and eIdle all use the away icon. eOther and
     * eUnknown share the same status string.
     */
    public enum EPresenceStatus {
        eAvailable(                     0, "ic_presence_available",             "pr_status_available"),
        eAway(                          1, "ic_presence_away",                  "pr_status_away"),
        eBusy(                          2, "ic_presence_busy",                  "pr_status_busy"),
        eDoNotDisturb(          3, "ic_presence_disturb",               "pr_status_do_not_disturb"),
        eOnThePhone(            4, "ic_presence_on_phone",              "pr_status_on_the_phone"),
        eAppearOffline(         5, "ic_presence_offline",               "pr_status_appear_offline"),
        eOffline(                       6, "ic_presence_offline",               "pr_status_offline"),
        eUnknown(                       7, "ic_presence_unknown",               "pr_status_unknown"),
        eConnected(                     8, "ic_presence_connected",             "pr_status_connected"),
        eOutToLunch(                    9, "ic_presence_away",                  "pr_status_out_to_lunch"),
        eBeRightBack(           10, "ic_presence_away",                 "pr_status_be_right_back"),
        eOnVacation(            11, "ic_presence_busy",                 "pr_status_on_vacation"),
        eOnHoliday(                     12, "ic_presence_busy",                 "pr_status_on_holiday"),
        eIdle(                          13, "ic_presence_away",                 "pr_status_idle"),
        eOther(                         999, "ic_presence_other_undetermined", "pr_status_unknown"),
        ePendingAuthorization(  1999, "ic_presence_unknown",    "pr_status_pendingauth"),
        
        eOfflinePending(                        2000, "ic_presence_pending_authorization",      "pr_status_pendingauth"),
        eOfflineForbidden(                      2001, "ic_presence_not_authorized",                     "pr_status_notauthorized"),
        eIndeterminate (                        2002, "ic_presence_other_undetermined",         "pr_status_undetermined");

        int             mId;
        String  mImageResourceName;
        String  mResourceString;
        
        /**
         * Only the resource names are stored here, so a missing resource shows up when getIcon,
         * getIconResourceId or getString runs, not when the enum loads.
         */
        EPresenceStatus(int id, String ileBaseName, String resourceName) {
            mId                     = id;
            mImageResourceName      = ileBaseName;
            mResourceString         = resourceName;
        }
        
        public Drawable getIcon() {
            return Utils.getResourceDrawable(mImageResourceName);
        }

        public int getIconResourceId() {
            return Utils.getResourceDrawableId(mImageResourceName);
        }

        public String getString() {
            return Utils.getResourceString(mResourceString);
        }

        public int getId() {
            return mId;
        }
        
        /**
         * Each case matches one constant's mId. Any id not listed, such as 14 or -1, falls to the
         * default and gives eUnknown, so this method never returns null. A new constant also needs
         * its own case here, or its id decodes to eUnknown.
         */
        public static EPresenceStatus getEPresenceStatusById(int id) {
        	EPresenceStatus result;
        	switch (id) {
        		case 0:    result = eAvailable; break;
        		case 1:    result = eAway; break;
        		case 2:    result = eBusy; break;
        		case 3:    result = eDoNotDisturb; break;
        		case 4:    result = eOnThePhone; break;
        		case 5:    result = eAppearOffline; break;
        		case 6:    result = eOffline; break;
        		case 7:    result = eUnknown; break;
        		case 8:    result = eConnected; break;
        		case 9:    result = eOutToLunch; break;
        		case 10:   result = eBeRightBack; break;
        		case 11:   result = eOnVacation; break;
        		case 12:   result = eOnHoliday; break;
        		case 13:   result = eIdle; break;
        		case 999: result = eOther; break;
        		case 1999: result = ePendingAuthorization; break;
        		
	            case 2000: result = eOfflinePending; break;
	            case 2001: result = eOfflineForbidden; break;
	            case 2002: result = eIndeterminate; break;
	            
        		default: result = eUnknown; break;

        	}

        	return result;

        }
    }

    private String          mAddress;
    private String          mAccountId;
    private EAccountType    mAccountType;
    private String          mUser;
    private String          mDomain;
    private String          mNickname;
    private Bitmap          mImage;
    private EPresenceStatus mStatus;
    private EPresenceStatus mTempOfflineStatusSave;
    private boolean                 mSubscribed;
    private String          mPresenceNote;

    
    /**
     * Copies field by field, so the Bitmap object is shared between the copy and p, while later
     * setter calls on either one only reassign that object's own fields. p must not be null.
     */
    public Presence(Presence p) {
    	mAddress = p.mAddress;
        mAccountId = p.mAccountId;
        mAccountType = p.mAccountType;
        mUser = p.mUser;
        mDomain = p.mDomain;
        mNickname = p.mNickname;
        mImage = p.mImage;
        mTempOfflineStatusSave = p.mTempOfflineStatusSave;
        mStatus = p.mStatus;
        mSubscribed = p.mSubscribed;
        mPresenceNote = p.mPresenceNote;
    }
    
    public Presence(String address, Account account) {
        // setAddress also fills mUser and mDomain from the address, so getNickname has its
        // fallback values as soon as the constructor finishes.
        setAddress(address);
        mPresenceNote   = "";
        mImage          = null;
                
        // In this branch the account argument is ignored, so mAccountId and mAccountType stay
        // null.
        if(mAddress == null) { // No address: treated as subscribed and available
            mSubscribed = true;
            mStatus     = EPresenceStatus.eAvailable;
        } else {
            // With a null account, mAccountId and mAccountType stay null. mAccountId holds the
            // account's nickname, which is what identifies the account here.
            if(account != null) {
                mAccountId = account.getNickname();
                mAccountType = account.getType();
            }
            mSubscribed = false;
            mStatus     = EPresenceStatus.eOffline;
        }
    }
    
    /**
     * Counts six statuses as offline, including eOfflineForbidden and eOfflinePending. A null
     * status matches none of them and gives false.
     */
    public static boolean isOfflineOrUnknown(EPresenceStatus status) {
        return (status == EPresenceStatus.eOffline 
                || status == EPresenceStatus.eAppearOffline 
                || status == EPresenceStatus.eOfflineForbidden 
                || status == EPresenceStatus.eOfflinePending
                || status == EPresenceStatus.eUnknown 
                || status == EPresenceStatus.ePendingAuthorization);
    }
    
    /**
     * Checks only four statuses, so an instance whose status is eOfflineForbidden or
     * eOfflinePending returns false here but true from isOfflineOrUnknown.
     */
    public boolean isStatusOffline() {
        return (mStatus == EPresenceStatus.eOffline 
                || mStatus == EPresenceStatus.eAppearOffline 
                || mStatus == EPresenceStatus.eUnknown 
                || mStatus == EPresenceStatus.ePendingAuthorization);
    }
    
    /**
     * Compares addresses only and ignores status, note and account. TextUtils.equals treats two
     * null addresses as equal. p must be non-null because its getter is called.
     */
    public boolean isPresenceEqual(Presence p) {
        return TextUtils.equals(mAddress, p.getAddress());
    }
    
    //************************************************************************************************
    //************************************************************************************************
    //************************************ GETTERS / SETTERS *****************************************
    //************************************************************************************************
    //************************************************************************************************
    public String getAccountId() {
        return mAccountId;
    }

    public EAccountType getAccountType() {
        return mAccountType;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getDomain() {
        return mDomain;
    }

    public Bitmap getImage() {
        return mImage;
    }
    
    /**
     * Falls back from the nickname to the user part of the address, then to the localized status
     * text. For example, with no nickname and an address whose user part is "sales", this returns
     * "sales".
     */
    public String getNickname() {
        String dispNick = mNickname;
        if(TextUtils.isEmpty(dispNick))
            dispNick = mUser;

        if(TextUtils.isEmpty(dispNick))
            dispNick = mStatus.getString();
        
        return dispNick;
    }
    /**
     * An empty or null note is replaced by the status text, so an eBusy presence with no note
     * shows the string named by pr_status_busy.
     */
    public String getPresenceNote() {
        String dispNote = mPresenceNote;
        if(TextUtils.isEmpty(dispNote)) {
            dispNote = mStatus.getString();
        }
        return dispNote;
    }
    
    /**
     * Unlike getPresenceNote, this never substitutes the status text; it only turns a null note
     * into "".
     */
    public String getRealPresenceNote() {
        if(!TextUtils.isEmpty(mPresenceNote))  {
            return mPresenceNote;
        } else {
            return "";
        }
    }
    
    public EPresenceStatus getStatus() {
        return mStatus;
    }

    public boolean isSubscribed() {
        return mSubscribed;
    }

    /**
     * The address is split by IImCtrlEvents.SplittedAddress. Its Address part becomes mUser and
     * its Domain part becomes mDomain, so both are replaced on every call.
     */
    public void setAddress(String address) {
        mAddress        = address;
        IImCtrlEvents.SplittedAddress splitAddress   = new IImCtrlEvents.SplittedAddress(address);
        mUser               = splitAddress.Address;
        mDomain             = splitAddress.Domain;
    }

    public void setImage(Bitmap image) {
        mImage = image;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }

    public void setPresenceNote(String note) {
        mPresenceNote = note;
        // A null note is stored as null. A 70-character note keeps only its first 64 characters,
        // because substring(0, 64) drops the last six.
        if(mPresenceNote != null) { // notes are limited to 64 characters
            if(mPresenceNote.length() > 64) {
                mPresenceNote = mPresenceNote.substring(0, 64);
            }
        }
    }

    /**
     * The status is stored without any check. It drives getNickname, getPresenceNote and both
     * offline checks.
     */
    public void setStatus(EPresenceStatus status) {
        mStatus = status;
    }

    public void setSubscription(boolean subscribed) {
        mSubscribed = subscribed;
    }
}
