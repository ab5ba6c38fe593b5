/*
 * Gives read access to a call record plus the two setters for id and recording file. It also
 * defines the status values a record can hold.
 */
package com.lanvino.common.controller.commlog;

import com.lanvino.common.controller.commlog.local.LocalCommLogController;

import java.util.Date;

public interface ICommLog {

    public enum ECallStatus {

        /**
         * Each status carries an integer code in mStatus: the consecutive codes 0 to 7 for the
         * defined states, and 100 for an unknown status.
         */
        CALL_STATUS_IDLE(0),
        CALL_STATUS_ANSWERED(1),
        CALL_STATUS_TERMINATED(2),
        CALL_STATUS_MISSED(3),
        CALL_STATUS_REJECTED(4),
        CALL_STATUS_CANCELLED(5),
        CALL_STATUS_VM(6),
        CALL_STATUS_TRANSFERED(7),
        CALL_STATUS_UNKNOWN(100);

        private int mStatus;

        private ECallStatus(int status) {
            mStatus = status;
        }
    }

    public String getAccountDomain();

    public String getAccountNickname();

    public String getAccountUsername();

    public long getCallDuration();

    public LocalCommLogController.ECallLogFilterType getCallFilterType();

    public ECallStatus getCallStatus();

    public long getContactID();

    public int getDirection();

    public String getDisplayName();

    public String getForwardTo();

    public int getId();

    public int getOrigCallId();

    public String getRecordingFile();

    public String getRemoteDomain();

    public String getRemoteExtension();

    public String getRemoteName();

    public Date getTime();

    public boolean isEnterpriseCall();

    public void setId(int id);

    public void setRecordingFile(String path);

    public boolean validateCallLog();

}
