/*
 * Holds one call-history row as an immutable value built in a single constructor call, with a few
 * setters for later changes. The anonymous flag is worked out once, from the number, at
 * construction. compareTo orders rows by time so that a sorted list shows the newest first.
 */
package com.lanvino.common.controller.commlog;

import com.lanvino.common.util.Validator;

public class CommLogDataObject implements Comparable<CommLogDataObject> {

    private int id,duration;

    private int contactId, action, callStatus, transfer;
    private long time;
    private String name;
    private String number;
    private String user;
    private String forwardedTo;
    private String recordingFile;
    private String accountDomain;
    private String accountUsername;
    private String account;
    private String numberType;
    private String remoteHost;
    private String remoteName;
    private String genbandKey;
    private boolean anonymous;

    public CommLogDataObject(int id, String number, int contactId, String name, String account,
                             String numberType, long time, int action, int callStatus, int transfer, int duration, String recordingFile,
                             String forwardedTo, String accountDomain, String accountUsername, String remoteHost, String user,
                             String remoteName) {
        super();
        this.id = id;
        this.number = number;
        // The flag is true if Validator reports the number as anonymous or if the number equals
        // "anonymous" ignoring case, such as "Anonymous". number must not be null, because
        // equalsIgnoreCase is called on it. The flag is not recomputed when setNumber changes the
        // number later.
        anonymous = Validator.isAnonymousAddress(number);
        if (number.equalsIgnoreCase("anonymous"))
            anonymous = true;
        this.contactId = contactId;
        this.name = name;

        this.account = account;
        this.numberType = numberType;
        this.time = time;
        this.action = action;
        this.callStatus = callStatus;
        this.transfer = transfer;
        this.duration = duration;
        this.recordingFile = recordingFile;
        this.forwardedTo = forwardedTo;
        this.accountDomain = accountDomain;
        this.accountUsername = accountUsername;
        // Always null at construction; only setGenbandKey sets it.
        this.genbandKey = null;
        this.remoteHost = remoteHost;
        this.user = user;
        this.remoteName = remoteName;
    }

    @Override
    public int compareTo(CommLogDataObject another) {
        // Sorts in descending time order. Example: a time of 200 against 100 gives -1, so the
        // later call comes first; equal times give 0.
        return this.time - another.time > 0  ? -1 :
                this.time - another.time < 0 ? 1 : 0;
    }

    public String getAccount() {
        return account;
    }

    public String getAccountDomain() {
        return accountDomain;
    }

    public String getAccountUsername() {
        return accountUsername;
    }

    public int getAction() {
        return action;
    }

    public int getCallStatus() {
        return callStatus;
    }

    public int getContactId() {
        return contactId;
    }

    public int getDuration() {
        return duration;
    }

    public String getForwardedTo() {
        return forwardedTo;
    }

    public String getGenbandKey() {
        return genbandKey;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getNumberType() {
        return numberType;
    }

    public String getRecordingFile() {
        return recordingFile;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public long getTime() {
        return time;
    }

    public int getTransfer() {
        return transfer;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAccountDomaine(String accountDomain) {
        this.accountDomain = accountDomain;
    }

    public void setGenbandKey(String genbandKey) {
        this.genbandKey = genbandKey;
    }
    public void setNumber(String number) {
        this.number = number;
    }
}
