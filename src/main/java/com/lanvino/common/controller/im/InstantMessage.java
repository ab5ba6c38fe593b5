/*
 * Holds one chat message with its session, direction, text, dates, status flags and ids, and
 * formats its delivered time for display.
 */
package com.lanvino.common.controller.im;

import android.text.format.DateFormat;

import com.lanvino.common.controller.im.protocols.IImManager;
import com.lanvino.common.util.Utils;

import java.util.Calendar;
import java.util.Date;

public class InstantMessage
{
    private long mId;
    private Date mMessageDate, mDeliveredDate;
    private boolean mRead, mDelivered, mPending;
    private EInstantMessageType mMessageType;
    private String mMessage, mExternalId;
    private IImManager.EImErrorType mErrorType;
    private ImSession mImSessionReference;
    private long mSyncUid;
    
    public InstantMessage(ImSession session, EInstantMessageType messageType, String message){
        this(session, messageType, message, new Date(), new Date());
    }

    /**
     * A null text becomes "" and a null message date becomes now, while the delivered date may
     * stay null. Messages start as read, and mId still holds 0 here, so the external id starts as
     * "0" until setExternalId is called.
     */
    public InstantMessage(ImSession session, EInstantMessageType messageType, String message, Date messageDate, Date deliveredDate) {
        mImSessionReference = session;
        mMessageType = messageType;
        mMessage = (message == null ? "" : message);
        mMessageDate = messageDate;
        if(mMessageDate == null){
        	mMessageDate = new Date();
        }
        mDeliveredDate = deliveredDate;
        mRead = true;
        mExternalId = String.valueOf(mId);
    }
    
    /**
     * Returns the same day at 00:00:00.000 in the default time zone, e.g. 15:42 becomes midnight
     * of that day, so comparisons ignore the time of day.
     */
    public static Date getPureDate(Date date){
        Calendar spCalendar = Calendar.getInstance();
        spCalendar.setTime(date);
        spCalendar.set(Calendar.HOUR_OF_DAY, 0);
        spCalendar.set(Calendar.MINUTE, 0);
        spCalendar.set(Calendar.SECOND, 0);
        spCalendar.set(Calendar.MILLISECOND, 0);
        
        return spCalendar.getTime();        
    }
    
    /**
     * Sets only the date; the delivered flag changes separately through setDelivered.
     */
    public void deliverMessage(){
    	mDeliveredDate = new Date(); 
    }
    
    public Date getDeliveredDate(){
        return mDeliveredDate;
    }
    
    /**
     * A delivery on an earlier calendar day than today shows the locale date and time, one from
     * today shows only the time after a leading space, and a null delivered date gives "".
     */
    public String getDeliveredDateString(){
        String str = "";
        if(mDeliveredDate != null){
            Date spNow = new Date();
            str = String.format("%s %s", getPureDate(mDeliveredDate).compareTo(getPureDate(spNow)) < 0 ? DateFormat.getDateFormat(Utils.getContext()).format(mDeliveredDate) : "", DateFormat.getTimeFormat(Utils.getContext()).format(mDeliveredDate));          
        }
        return str;
    }
    
    public IImManager.EImErrorType getErrorType(){
        return mErrorType;
    }
    
    public String getExternalId(){
        return mExternalId;
    }
    
    public long getId(){
        return mId;
    }
    
    public ImSession getImSession(){
        return mImSessionReference;
    }
    
    public String getMessage(){
        return mMessage;
    }
    
    public Date getMessageDate(){
        return mMessageDate;
    }
    
    public EInstantMessageType getMessageType(){
        return mMessageType;
    }    
    
    public long getSyncUid() {
        return mSyncUid;
    }
    
    public boolean isDelivered(){
        return mDelivered;
    }

    public boolean isPending(){
        return mPending;
    }

    public boolean isRead(){
        return mRead;
    }
    
    public void setDelivered(boolean delivered){
    	mDelivered = delivered;
    }
    
    public void setErrorType(IImManager.EImErrorType errorType){
    	mErrorType = errorType;
    }
    
    public void setExternalId(String externalId){
    	mExternalId = externalId;
    }
    
    public void setId(long id){
        mId = id;
    }
    
    public void setPending(boolean pending){
        mPending = pending;
    }
    
    public void setRead(boolean read){
        mRead = read;
    }

    public void setSyncUid(long uid){
        mSyncUid = uid;
    }
    
    /**
     * ImSessionHistory stores these ordinals in the history file, so reordering or inserting
     * constants changes how saved messages load.
     */
    public enum EInstantMessageType
    {
        Incoming,
        Outgoing,
        TimeStamp,
        Local        
    }
    
}
