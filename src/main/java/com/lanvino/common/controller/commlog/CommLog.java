/*
 * Holds one call record as mutable fields behind the ICommLog read interface. Callers fill it
 * through the setters; readers get the same values back through the getters. validateCallLog
 * decides whether the record is usable by checking its remote extension. Through ICommLog, only
 * the id and the recording file can be changed.
 */
package com.lanvino.common.controller.commlog;

import android.text.TextUtils;

import com.lanvino.common.controller.commlog.local.LocalCommLogController;

import java.util.Date;

public class CommLog implements ICommLog {
    private int mId;
    private int mOrigCallId;
    private String mAccountUsername;
    private String mAccountDomain;
    private String mAccountNickname;
    private long mContactID;
    private String mRemoteExtension;
    private String mRemoteName;
    private String mRemoteDomain;
    private String mDisplayName;
    /**
     * Stored and returned as the same Date object, so changes made to it by the caller or a reader
     * show up in this record.
     */
    private Date mTime;
    private long mCallDuration;
    private ECallStatus mCallStatus;
    private int mDirection;
    private LocalCommLogController.ECallLogFilterType mCallLogFilterType;
    private int mStatus;
    private String mRecordingFile;
    private String mForwardTo;
    /**
     * Stays false unless setEnterpriseCall is called.
     */
    private boolean enterpriseCall = false;

    @Override
    public String getAccountDomain() {
        return mAccountDomain;
    }

    @Override
    public String getAccountNickname() {
        return mAccountNickname;
    }

    @Override
    public String getAccountUsername() {
        return mAccountUsername;
    }

    @Override
    public long getCallDuration() {
        return mCallDuration;
    }

    @Override
    public LocalCommLogController.ECallLogFilterType getCallFilterType() {
        return mCallLogFilterType;
    }

    @Override
    public ECallStatus getCallStatus() {
        return mCallStatus;
    }

    @Override
    public long getContactID() {
        return mContactID;
    }

    @Override
    public int getDirection() {
        return mDirection;
    }

    @Override
    public String getDisplayName() {
        return mDisplayName;
    }

    @Override
    public String getForwardTo() {
        return mForwardTo;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public int getOrigCallId() {
        return mOrigCallId;
    }

    @Override
    public String getRecordingFile() {
        return mRecordingFile;
    }

    @Override
    public String getRemoteDomain() {
        return mRemoteDomain;
    }

    @Override
    public String getRemoteExtension() {
        return mRemoteExtension;
    }

    @Override
    public String getRemoteName() {
        return mRemoteName;
    }

    @Override
    public Date getTime() {
        return mTime;
    }

    @Override
    public boolean isEnterpriseCall() {
        return enterpriseCall;
    }

    /**
     * The setters below, except setId and setRecordingFile, are not part of ICommLog and can only
     * be reached through the concrete class.
     */
    public void setAccountDomain(String mAccountDomain) {
        this.mAccountDomain = mAccountDomain;
    }

    public void setAccountNickname(String mAccountNickname) {
        this.mAccountNickname = mAccountNickname;
    }

    public void setAccountUsername(String mAccountUsername) {
        this.mAccountUsername = mAccountUsername;
    }

    public void setCallDuration(long mCallDuration) {
        this.mCallDuration = mCallDuration;
    }

    public void setCallFilterType(LocalCommLogController.ECallLogFilterType mCallLogFilterType) {
        this.mCallLogFilterType = mCallLogFilterType;
    }

    public void setCallStatus(ECallStatus mCallStatus) {
        this.mCallStatus = mCallStatus;
    }

    public void setContactID(long mContactID) {
        this.mContactID = mContactID;
    }

    public void setDirection(int mDirection) {
        this.mDirection = mDirection;
    }

    public void setDisplayName(String displayName) {
        this.mDisplayName = displayName;
    }

    public void setEnterpriseCall(boolean isEnterpriseCall) {
        enterpriseCall = isEnterpriseCall;
    }

    public void setForwardTo(String mForwardTo) {
        this.mForwardTo = mForwardTo;
    }

    @Override
    public void setId(int mId) {
        this.mId = mId;
    }

    public void setOrigCallId(int mOrigCallId) {
        this.mOrigCallId = mOrigCallId;
    }

    @Override
    public void setRecordingFile(String mRecordingFile) {
        this.mRecordingFile = mRecordingFile;
    }

    public void setRemoteDomain(String mRemoteDomain) {
        this.mRemoteDomain = mRemoteDomain;
    }

    public void setRemoteExtension(String mRemoteExtension) {
        this.mRemoteExtension = mRemoteExtension;
    }

    public void setRemoteName(String mRemoteName) {
        this.mRemoteName = mRemoteName;
    }

    public void setStatus(int value) {
        this.mStatus = value;
    }


    public void setTime(Date value) {
        this.mTime = value;
    }

    @Override
    public boolean validateCallLog() {
        // TextUtils.isEmpty treats both null and "" as empty. Example: "" or null gives false,
        // while "101" gives true; no other field is checked.
        if (TextUtils.isEmpty(mRemoteExtension))
            return false;

        return true;
    }

}
