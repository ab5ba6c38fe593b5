package com.lanvino.common.suainterface;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

public class CallData {
    /**
     * Starts as None in both constructors. Only resetSRTPModeToAVP and resetSRTPModeToSAVP change
     * it.
     */
    private enum CallSrtpFallbackState {
        ECallSrtpFallbackStateNone,
        ECallSrtpFallbackStateAVP,
        ECallSrtpFallbackStateSAVP
    }

    private ICallStateObserver.ECallStates mState;
    private ICallStateObserver.ECallStates mPrevState;

    private int mCallId;
    private String mRemoteUri;

    private int mStatusCode;

    // Status text with short description, ex. "Call Ended", "Ringing"
    private String mStatusText;

    private String mMediaCodec;

    private boolean mIsEncrypted;

    private boolean mOnHold;

    // notify that client has a poor network on this call
    private boolean mIsPoorNetwork;

    /**
     * if TRUE, UA received "call hold" from remote party (i.e. by re-INVITE)
     */
    private boolean mRemoteHold;

    // if TRUE, UA received "video hold" from remote party (i.e. by re-INVITE)
    private boolean mVideoRemoteHold;

    // Indicates that the call is currently within Conference
    private boolean mInConference;
    private boolean suppressMissedCall;
    private boolean suppressLog;

    private boolean mPreConfHold = false;

    // TRUE if the call was canceled by caller
    private boolean mCallCancelled;

    // TRUE if we rejected the call (not busy).
    private boolean mCallRejected;

    private boolean mForcedHoldByNativeCall = false;
    private boolean mForcedHoldByVOIPCall = false;
    private boolean mHoldDueToNewCall = false;
    /**
     * Set only through setToResume together with mHoldDueToNewCall.
     */
    private CallData mNewCall = null; // new call that caused hold
    private boolean mEnterpriseCall = false;

    // TRUE if call was re-directed to another number.
    private boolean mCallRedirected;
    private boolean mCallDispositionVM;

    // TRUE, iff a duplicate call is placed
    private boolean mDuplicate;

    // When transferring a call, the destination dialstring
    private String mForwardTo;

    private String mTransferUri;
    private boolean mHangupRequested;

    // When attended transferring the call, call id of incoming call
    // that must be answered
    private int mCallIdToBeAnswered;
    
    private boolean callStartedEventSent;

    private boolean mCallBeingReplaced;

    private String mContactDisplayName;
    private String mRemoteSipDisplayName;
    private String mRemoteUser;
    private String mRemoteUserNoDialPlanApplied;
    private String mRemoteUserWithDomain;
    private String mRemoteDomain;
    private String mContactMethod;
    private String mContactPhotoId; // to redownload photo

    /**
     * 0 is read as outgoing and any other value as incoming; init sets 1.
     */
    private int mDirection;  // incoming/outgoing call
    private String mAccountNickname;  // explicit account assignment for incoming/outgoing
    private String mRemoteUserFacebookUid;  // Used if this data came from facebook and contains the Facebook UID.

    // information for the call feature HUD
    // When the current number of seconds started, in this format
    // (from SystemClock.uptimeMillis())
    private long mCallTimer;
    // When the call started being dialed.
    private long mCallStartTimestamp;
    // When the call was answered.
    private long mCallAnswerTimestamp;
    // When the call disconnected.
    private long mCallDisconnectTimestamp;
    // the presence of the remote user when the call started
    private Presence mPreCallPresence;

    private String mCallInfo;

    private Bitmap mPhoto;
    private Bitmap mRemotePhoto;

    private VideoData mVideoData;

    // terminated (disconnected) event has been processed
    private boolean mDisconnectEventProcessed;

    // stores result of last blind transfer/transfer to VM
    private int mTransferStatusCode = 0;
    
    private boolean mediaStateChange;
    
    // indicated whether the call is recorded or not
    private boolean mIsCallRecorded;
    
    private AnalyticsData mAnalyticsData;
    
    private CallSrtpFallbackState mSrtpFallbackState;

    public CallData(int callId, String remoteUri)
    {
        Log.d("CallData", "new callData" + " - " + "callId " + callId + " remoteUri " + remoteUri);
        mVideoData = new VideoData();
        mAnalyticsData = new AnalyticsData();
        mSrtpFallbackState = CallSrtpFallbackState.ECallSrtpFallbackStateNone;
        init(callId, remoteUri, "");
    }

    public CallData(int callId, String remoteUri, String remoteUserNoDialPlanApplied) {
        Log.d("CallData", "new callData" + " - " + "callId " + callId + " remoteUri " + remoteUri + " remoteUserWithoutDialplan: "+remoteUserNoDialPlanApplied);
        mVideoData = new VideoData();
        mAnalyticsData = new AnalyticsData();
        mSrtpFallbackState = CallSrtpFallbackState.ECallSrtpFallbackStateNone;
        init(callId, remoteUri, remoteUserNoDialPlanApplied);
    }

    /**
     * Decodes a run of "%XX" escapes into text; e.g. "%20" gives " ". The first
     * character is dropped without checking that it is '%', and each escape is expected to hold
     * two hex digits. Each value is masked to one byte and the bytes are turned into text as
     * UTF-8. If the digits do not parse, the error is logged and "" is returned, so the escapes
     * are removed rather than kept.
     */
    private String decodeEscapedText(String escapedText)
    {

        String retVal = "";

        // Remove percentage sign
        String temp = escapedText.substring(1, escapedText.length());

        try
        {
            // Convert to byte array
            String[] hexBytes = temp.split("%");
            byte[] bytes = new byte[hexBytes.length];
            for (int i = 0; i < hexBytes.length; i++)
                bytes[i] = (byte) (0xFF & Integer.parseInt(hexBytes[i], 16));

            // Convert to string
            retVal = new String(bytes, "UTF-8");

        }
        catch (Exception e)
        {
            Log.e("CallData","Error trying to parse escaped value in the SIP username");
        }

        return retVal;
    }

    /**
     * Returns the text before "sip:" and before '<', trimmed and with surrounding quotes removed.
     * For example, "\"Front Desk\" <sip:100@host>" gives Front Desk. A URI that starts with "sip:"
     * gives "". A URI with no '@' gives the "tPhoneNumberUnavailable" resource string. The '@'
     * check is made on remoteUri, but when mRemoteUserNoDialPlanApplied is non-empty the name is
     * taken from that field instead. So that field must be set before this is called.
     */
    private String extractDisplayName(String remoteUri)
    {
        String remoteDisplayName = new String();
        int endTerm, startTerm;
        String tempUri = remoteUri.trim();

        startTerm = tempUri.indexOf("@");
        if (startTerm < 0)   // bad SIP address
        {
            remoteDisplayName = Utils.getResourceString("tPhoneNumberUnavailable");
        }
        else
        {
            if(!TextUtils.isEmpty(mRemoteUserNoDialPlanApplied)) {
                tempUri = mRemoteUserNoDialPlanApplied;
            }
            startTerm = 0;
            endTerm = tempUri.indexOf("sip:");

            if (endTerm < 0)
            {
                // just the username
                remoteDisplayName = tempUri.substring(startTerm).trim();
            }
            else
            {
                remoteDisplayName = tempUri.substring(startTerm, endTerm);
                int space = remoteDisplayName.indexOf("<");
                if(space >= 0)
                {
                    remoteDisplayName = remoteDisplayName.substring(startTerm, space);
                }
            }

            remoteDisplayName = remoteDisplayName.trim();
            // Assumes the closing quote is the last character; the last character is cut whatever
            // it is.
            if(remoteDisplayName.length() > 0 && remoteDisplayName.charAt(0) == '"') {
                remoteDisplayName = remoteDisplayName.substring(1, remoteDisplayName.length()-1);
            }
            Log.d("CallData","extractDisplayName displayName " + remoteDisplayName);
        }

        return remoteDisplayName;
    }

    /**
     * Returns null when there is no '@' or when '@' is the first character, since atIndex must be
     * above 0. Callers of getRemoteDomain must allow for null.
     */
    private String extractDomain(String userWithDomain)
    {
        // find the @, strip off everything before it
        String domain = null;
        int atIndex = userWithDomain.indexOf("@");
        if (atIndex > 0)
        {
            domain = userWithDomain.substring(atIndex + 1);
        }
        return domain;
    }

    /**
     * Takes the part before the first '@', after any '<' that is not at index 0, then removes one
     * "<sip:" or "sip:" and any ';' tail. With no '@' it falls back to mRemoteSipDisplayName, or
     * to the "tPhoneNumberUnavailable" resource string when that is empty. So the display name
     * must be extracted first.
     */
    private String extractUserName(String remoteUserWithDomain, boolean alreadyCleaned)
    {
        String userName = new String();
        if (!alreadyCleaned)
            remoteUserWithDomain = cleanUsernameAndDomain(remoteUserWithDomain);
        int firstBraceIdx = remoteUserWithDomain.indexOf("<");
        if(firstBraceIdx > 0) {
            remoteUserWithDomain = remoteUserWithDomain.substring(firstBraceIdx+1);
        }

        int firstAtIndex = remoteUserWithDomain.indexOf("@");
        if (firstAtIndex > 0)
        {
            // easy case here
            userName = remoteUserWithDomain.substring(0, firstAtIndex);
        }
        else
        {
            if(mRemoteSipDisplayName!= null && mRemoteSipDisplayName.length()>0)
            {
                userName = mRemoteSipDisplayName;
            }
            else
            {
                userName = Utils.getResourceString("tPhoneNumberUnavailable");
            }
        }
        userName = userName.replaceFirst("<sip:", "");
        userName = userName.replaceFirst("sip:", "");

        int indSemicolon = userName.indexOf(';');

        if(indSemicolon != -1)
        // the user name contains ; symbol, cut the tail
        {
            userName = userName.substring(0,indSemicolon);
        }

        Log.d("CallData","extractUserName userName " + userName);
        return userName;
    }

    /**
     * The order matters. mRemoteUserNoDialPlanApplied is read by extractDisplayName, and
     * mRemoteSipDisplayName is the fallback in extractUserName, so both are assigned before the
     * calls that read them. mVideoData, mAnalyticsData and mSrtpFallbackState are not touched
     * here; the constructors set them.
     */
    private void init(int callId, String remoteUri, String remoteUserNoDialPlanApplied)
    {
        mCallId = callId;
        mRemoteUri = remoteUri;
        mRemoteUserNoDialPlanApplied = remoteUserNoDialPlanApplied;
        mRemoteSipDisplayName = extractDisplayName(mRemoteUri);
        mRemoteUser = new String();
        mRemoteUserWithDomain = cleanUsernameAndDomain(mRemoteUri);
        mRemoteDomain = extractDomain(mRemoteUserWithDomain);
        // Gets the cleaned user@domain, as setRemoteUri does.
        mRemoteUser = extractUserName(mRemoteUserWithDomain, true);
        mStatusCode = 0;
        mStatusText = new String("");
        mMediaCodec = new String("");
        mIsEncrypted = false;
        mOnHold = false;
        mRemoteHold = false;
        mVideoRemoteHold = false;
        mInConference = false;
        mCallCancelled = false;
        mCallRejected = false;
        mForcedHoldByNativeCall = false;
        mForcedHoldByVOIPCall = false;
        mHoldDueToNewCall = false;
        mNewCall = null;
        mCallRedirected = false;
        mCallDispositionVM = false;
        mHangupRequested = false;
        setmTransferUri(null);
        // -1 means no call is waiting to be answered for an attended transfer.
        mCallIdToBeAnswered = -1;    // Value -1 means "call not exists"
        mContactDisplayName = new String();
        mContactPhotoId = null;
        // mCallTimer uses uptime, which stays steady when the wall clock changes, so it can be
        // used to measure elapsed call time. The start timestamp uses wall-clock time so that it
        // can be shown or logged as a date.
        mCallTimer = SystemClock.uptimeMillis();
        mCallStartTimestamp = System.currentTimeMillis();
        mCallAnswerTimestamp = 0;
        mCallDisconnectTimestamp = 0;
        // toString reads 0 as outgoing and any other value as incoming, so a new call counts as
        // incoming until setDirection is called.
        mDirection = 1;
        mAccountNickname = new String("");
        mPreCallPresence = null;
        mCallBeingReplaced = false;
        setSuppressLog(false);
        suppressMissedCall = false;
        mDisconnectEventProcessed = false;
        mIsCallRecorded = false;
    }
   
    /**
     * Removes all escaped sequences from SipUsername.
     * 
     * The escaped sequences have this form: "%XX", where the "X" is a character [0-9A-Fa-f] 
     * 
     * @param origString is source of the raw data that we wish clean up
     * @return String with all of the escape sequences removed.
     */
    private String replaceEscapedCharSequence(String origString)
    {

        String retVal = origString;
        boolean found = true;
        while (found) // Loop until all escaped sequences are removed
        {

            // Find the escape sequence
            int startIndex = retVal.indexOf('%');
            
            if (startIndex != -1) // Escaped sequences was found
            {
                try
                {
                    // Extract escaped sequence
                	int endIndex = startIndex + 3;
                	while (endIndex + 3 <= retVal.length() && retVal.charAt(endIndex) == '%')
                	    endIndex += 3;
                	String escapedSequence = retVal.substring(startIndex, endIndex);
                    
                    // Replace all occurrences of the escaped sequence in the string
                    retVal = retVal.replace(escapedSequence, decodeEscapedText(escapedSequence));

                }
                catch (Exception e)
                {
                	Log.d("CallData","Parsing error: unexpected origString - " + e);
                    found = false;
                }
            }
            else
            {
                // No more escaped sequences in the string
                found = false;
            }
        }
        return retVal;
    }
    
	
    /**
     * Reduces a SIP URI to "user@domain". For example, "\"Desk\" <sip:100@host>;tag=1" is cut at
     * the first '>' after "sip:", giving "100@host". A URI without "sip:" is kept whole. Escapes
     * are decoded next, then one ';' parameter is dropped: "100;p=1@host" and
     * "100@host;transport=tcp" both become "100@host". A string without '@' keeps its ';'. A null
     * uri throws.
     */
    public String cleanUsernameAndDomain(String uri)    
    {
    	int uriStartIndex;
    	int uriEndIndex;
    	String retVal = uri;
    	
    	uriStartIndex = uri.indexOf("sip:");
    	if(uriStartIndex >= 0)
    	{
    		uriStartIndex+=4;
    		uriEndIndex = uri.indexOf('>',uriStartIndex);
    		
    	    if(uriEndIndex != -1)
    			uri=uri.substring(0, uriEndIndex); // cutting off stuff after the closing '>'

    		// This will take only "sip:username@xxx.yyy" portion of URI. Some trash may be left
    		// after username (in case of backward compatibility)
    		retVal =  uri.substring(uriStartIndex);    		
    	}
    	else
    	{
    		retVal = uri;
    	}
        
    	retVal=replaceEscapedCharSequence(retVal); // Removing escape sequences
    	
    	// Only the first ';' is used. In "100;a@host;b" the user part is cut at the first ';' and
    	// the domain keeps ";b".
    	if(retVal.contains(";"))
    	{
    		int semicolonIndex = retVal.indexOf(";"); // ';'index
    		if(retVal.contains("@")) // If the string contain '@' symbol (user@domain)
    		{
    			int atIndex = retVal.indexOf("@"); // '@'index
    			if(semicolonIndex < atIndex)
    			    retVal=retVal.substring(0, semicolonIndex) + retVal.substring(atIndex);
    			else
    				retVal=retVal.substring(0, atIndex) + retVal.substring(atIndex,semicolonIndex);   			
    		}
    	}
        
        
    	return retVal;
    }


    public boolean disconnectedProcessed() {
        return mDisconnectEventProcessed;
    }

    public String getAccountNickname() {
        return mAccountNickname;
    }

    public AnalyticsData getAnalyticsData() {
        return mAnalyticsData;
    }


    public long getCallAnswerTimestamp()
    {
        return mCallAnswerTimestamp;
    }

    public boolean getCallCancelled() {
        return mCallCancelled;
    }

    public long getCallDisconnectTimestamp()
    {
        return mCallDisconnectTimestamp;
    }

    public int getCallId()
    {
        return mCallId;
    }

    public int getCallIdToBeAnswered() {
        return mCallIdToBeAnswered;
    }

    public String getCallInfo() {
        return mCallInfo;
    }

    public boolean getCallRedirected() {
        return mCallRedirected;
    }

    public boolean getCallRejected() {
        return mCallRejected;
    }

    public long getCallStartTimestamp()
    {
        return mCallStartTimestamp;
    }

    public ICallStateObserver.ECallStates getCallState()
    {
        return mState;
    }

    public long getCallTimer()
    {
        return mCallTimer;   
    }

    public String getContactDisplayName() {
        return mContactDisplayName;
    }

    public String getContactMethod() {
        return mContactMethod;
    }

    public int getDirection() {
        return mDirection;
    }

    public boolean getDuplicate() {
        return mDuplicate;
    }

    public boolean getForcedHoldByNativeCall() {
        return mForcedHoldByNativeCall;
    }

    public boolean getForcedHoldByVOIPCall() {
        return mForcedHoldByVOIPCall;
    }

    public String getForwardTo() {
        return mForwardTo;
    }

    /**
     * Returns whether the call is inside of conference
     */
    public boolean getInConference() {
        return mInConference;
    }

    public Boolean getIsEncrypted()
    {
        return mIsEncrypted;
    }

    public String getMediaCodec()
    {
        return mMediaCodec;
    }

    public CallData getNewCallThatTriggeredHold() {
        return mNewCall;
    }

    public boolean getOnHold() {
        return mOnHold;
    }

    /**
     * Get local photo.
     * @return Bitmap photo file(can be null).
     */
    public Bitmap getPhoto() {
        return mPhoto;
    }

    public Presence getPreCallPresence() {
        return mPreCallPresence;
    }

    public boolean getPreConfHold() {
        return mPreConfHold;
    }

    public ICallStateObserver.ECallStates getPrevCallState()
    {
        return mPrevState;
    }

    /**
     * Retrieve user display name.
     * @return contact display name (if set) or SIP display name otherwise
     */
    public String getRemoteDisplayName()
    {
        String displayName = "";
        if(!TextUtils.isEmpty(mContactDisplayName)) {
            displayName = mContactDisplayName;
        }
        if(displayName == null || TextUtils.isEmpty(displayName)) displayName = mRemoteSipDisplayName;
        return Uri.decode(displayName);
    }

    /**
     * Retrieve domain
     * @return valid domain and null otherwise.
     */
    public String getRemoteDomain() {
        return mRemoteDomain;
    }

    public boolean getRemoteHold()
    {
        return mRemoteHold;
    }

    /**
     * Get remote photo.
     * @return Bitmap photo file(can be null).
     */
    public Bitmap getRemotePhoto()
    {
        return mRemotePhoto;
    }

    /**
     * Get photo ID (for downloading photo from server)
     */
    public String getRemotePhotoId()
    {
        return mContactPhotoId;
    }

    public String getRemoteSipDisplayName() {
        return mRemoteSipDisplayName;
    }

    public String getRemoteUri() {
        return mRemoteUri;
    }

    public String getRemoteUser() {
        return mRemoteUser;
    }

    public String getRemoteUserFacebookUid() {
        return mRemoteUserFacebookUid;
    }

    public String getRemoteUserNoDialPlanApplied() {
        return mRemoteUserNoDialPlanApplied;
    }

    public String getRemoteUserWithDomain() {
        return mRemoteUserWithDomain;
    }

    public int getStatusCode()
    {
        return mStatusCode;
    }

    public String getStatusText()
    {
        return mStatusText;
    }

    public int getTransferStatus() {
        return mTransferStatusCode;
    }

    public VideoData getVideoData() {
        return mVideoData;
    }

    public boolean getVideoRemoteHold()
    {
        return mVideoRemoteHold;
    }

    public String getmTransferUri() {
        return mTransferUri;
    }

    public boolean isCallBeingReplaced() {
        return mCallBeingReplaced;
    }

    public boolean isCallDispositionVM() {
        return mCallDispositionVM;
    }

    /**
     * 488 is the SIP "Not Acceptable Here" response. This returns true only while the SRTP
     * fallback state is SAVP, and never in the initial None state.
     */
    public boolean isCallNotAcceptedAndSAVPMode() {
        Log.w("CallData", "isCallFailedAndFallbackEnabled: state = " + mSrtpFallbackState
                + " status = " + getStatusCode());
        return ( (getStatusCode() == 488) && (mSrtpFallbackState == CallSrtpFallbackState.ECallSrtpFallbackStateSAVP) );
    }

    public boolean isCallRecorded()
    {
        return mIsCallRecorded;
    }

    /**
     * Retrieve flag if call start event was sent during this call.
     * @return true if start event was sent and false otherwise.
     */
    public boolean isCallStartedEventSent() {
        return callStartedEventSent;
    }

    public boolean isEnterpriseCall() {
        return mEnterpriseCall;
    }

    public boolean isHangupRequested() {
        return mHangupRequested;
    }

    public boolean isHoldDueToNewCall() {
        return mHoldDueToNewCall;
    }
       
    /**
     * If media state was changed on the call
     */
    public boolean isMediaStateChange()
    {
    	return mediaStateChange;
    }

    public boolean isPoorNetwork() {
        return mIsPoorNetwork;
    }

    public boolean isSRTPInSAVPMode() {
        return mSrtpFallbackState == CallSrtpFallbackState.ECallSrtpFallbackStateSAVP;
    }

    public boolean isSuppressLog() {
        return suppressLog;
    }

    public boolean isSuppressMissedCall() {
        return suppressMissedCall;
    }

    /**
     * 0 means no transfer result has been recorded yet. Codes of 400 and above are failures, so
     * another attempt is allowed. Codes from 1 to 399 block a new transfer.
     */
    public boolean isTransferPossible() {
        // call can be blindly transfered if either no exception occurred (0) or
        // if it was error like server down/destination not found
        return mTransferStatusCode == 0 || mTransferStatusCode >= 400;
    }
    
    public void resetSRTPModeToAVP() {
        mSrtpFallbackState = CallSrtpFallbackState.ECallSrtpFallbackStateAVP;
    }

    public void resetSRTPModeToSAVP() {
        mSrtpFallbackState = CallSrtpFallbackState.ECallSrtpFallbackStateSAVP;
    }

    public void setAccountNickname(String accountNickname) {
        mAccountNickname = accountNickname;
    }

    /**
     * Answering restarts mCallTimer, so the timer counts from the answer, not from dialing.
     */
    public void setCallAnswerTimestamp(long timestamp)
    {
        mCallAnswerTimestamp = timestamp;
        mCallTimer = SystemClock.uptimeMillis();
    }

    public void setCallBeingReplaced(boolean callBeingReplaced) {
        this.mCallBeingReplaced = callBeingReplaced;
    }

    public void setCallCancelled(boolean callCancelled) {
        this.mCallCancelled = callCancelled;
    }

    public void setCallDisconnectTimestamp(long timestamp)
    {
        mCallDisconnectTimestamp = timestamp;
    }

    public void setCallDispositionVM(boolean callDispositionVM) {
        this.mCallDispositionVM = callDispositionVM;
    }

    public void setCallId(int callId)
    {
        mCallId = callId;
    }

    public void setCallIdToBeAnswered(int callIdToBeAnswered) {
        this.mCallIdToBeAnswered = callIdToBeAnswered;
    }

    public void setCallInfo(String callInfo) {
        this.mCallInfo = callInfo;
    }
    
    public void setCallRecorded(boolean isRecorded)
    {
        mIsCallRecorded = isRecorded;
    }

    public void setCallRedirected(boolean callRedirected) {
        this.mCallRedirected = callRedirected;
    }

    public void setCallRejected(boolean callRejected) {
        this.mCallRejected = callRejected;
    }

    /**
     * Set flag for start event sending.
     */
    public void setCallStartedEventSent(boolean callStartedEventSent) {
        this.callStartedEventSent = callStartedEventSent;
    }

    /**
     * Set call state.
     */
    public void setCallState(ICallStateObserver.ECallStates callState)
    {
        mState = callState;
    }

    /**
     * Set contactDisplay name.
     * @param displayName - callerID
     */
    public void setContactDisplayName(String displayName) {
        Log.d("CallData", "setContactDisplayName "+displayName);
        mContactDisplayName = displayName;
    }

    public void setContactMethod(String contactMethod) {
        mContactMethod = contactMethod;
    }

    public void setDirection(int direction) {
        mDirection = direction;
    }

    public void setDisconnectedProcessed(boolean isProcessed) {
        mDisconnectEventProcessed = isProcessed;
    }

    public void setDuplicate(boolean duplicate) {
        this.mDuplicate = duplicate;
    }
    
    public void setEnterpriseCall(boolean isEnterpriseCall) {
        this.mEnterpriseCall = isEnterpriseCall;
    }

    public void setForcedHoldByNativeCall(boolean forcedHold) {
        this.mForcedHoldByNativeCall = forcedHold;
    }

    public void setForcedHoldByVOIPCall(boolean forcedHold) {
        this.mForcedHoldByVOIPCall = forcedHold;
    }
    
    public void setForwardTo(String forwardTo) {
        this.mForwardTo = forwardTo;
    }

    public void setHangupRequested(boolean hangupRequested) {
        this.mHangupRequested = hangupRequested;
    }

    /**
     * The analytics flag is only ever set to true here. Leaving a conference does not clear it, so
     * it records whether the call was in a conference at any time.
     */
    public void setInConference(boolean inConference) {
        mInConference = inConference;
        if(inConference){
            mAnalyticsData.setWasInConference(inConference);
        }
    }

    /**
     * Set whether the call is encrypted.
     */
    public void setIsEncrypted(Boolean isEncrypted)
    {
        mIsEncrypted = isEncrypted;
    }

    public void setMediaCodec(String codec)
    {
        mMediaCodec = codec;
    }

    public void setOnHold(boolean flag)
    {
        mOnHold = flag;
    }

    /**
     * Set local bitmap for photo.
     * @param obj - Bitmap.
     */
    public void setPhoto(Bitmap obj)
    {
        mPhoto = obj;
    }

    public void setPoorNetwork(boolean aIsPoorNetwork) {
        mIsPoorNetwork = aIsPoorNetwork;
    }

    /**
     * Set presence.
     */
    public void setPreCallPresence(Presence aPresence)
    {
        mPreCallPresence = aPresence;
    }

    public void setPreConfHold(boolean preConfHold)
    {
        mPreConfHold = preConfHold;
    }

    /**
     * Set call previous state.
     */
    public void setPrevCallState(ICallStateObserver.ECallStates callState)
    {
        mPrevState = callState;
    }

    public void setRemoteHold(boolean flag)
    {
        mRemoteHold = flag;
    }

    /**
     * Set remote bitmap for photo.
     * @param obj - Bitmap.
     */
    public void setRemotePhoto(Bitmap obj)
    {
        mRemotePhoto = obj;
    }

    /**
     * Store reference id which can be used to retrieve photo from server.
     */
    public void setRemotePhotoId(String photoId)
    {
        mContactPhotoId = photoId;
    }

    /**
     * mRemoteUserNoDialPlanApplied is cleared first so that extractDisplayName reads the new URI;
     * it is set again on the last line. mRemoteDomain is not recomputed here.
     */
    public void setRemoteUri(String remoteUri)
    {
        mRemoteUri = remoteUri;
        mRemoteUserNoDialPlanApplied = "";
        mRemoteSipDisplayName = extractDisplayName(remoteUri);
        mRemoteUserWithDomain = cleanUsernameAndDomain(mRemoteUri);
        mRemoteUser = extractUserName(mRemoteUserWithDomain, true);
        // From here on, the value before the dial plan is the user cleaned from the new URI, not a
        // separately supplied one.
        mRemoteUserNoDialPlanApplied = mRemoteUser;
    }

    /**
     * Update UID for facebook user.
     */
    public void setRemoteUserFacebookUid(String facebookUid) {
        this.mRemoteUserFacebookUid = facebookUid;
    }

    /**
     * Backup copy of the remote user before dialplan rules were applied.
     */
    public void setRemoteUserNoDialPlanApplied(String remoteUserNoDialPlanApplied) {
        this.mRemoteUserNoDialPlanApplied = remoteUserNoDialPlanApplied;
    }

    public void setStatusCode(int statusCode)
    {
        mStatusCode = statusCode;
    }

    public void setStatusText(String statusText)
    {
        mStatusText = statusText;
    }

    public void setSuppressLog(boolean forced) {
        this.suppressLog= forced;
    }

    /**
     * The flag and the call that caused the hold are always stored together; clear both by passing
     * false and null.
     */
    public void setToResume(boolean holdDueToNewCall, CallData aNewCall) {
        mHoldDueToNewCall = holdDueToNewCall;
        mNewCall = aNewCall;
    }

    public void setTransferStatus(int aStatusCode) {
        Log.d("CallData", "-> setTransferStatus(): aStatusCode=" + aStatusCode);
        mTransferStatusCode = aStatusCode;
    }

    public void setVideoRemoteHold(boolean flag)
    {
        mVideoRemoteHold = flag;
    }

    public void setmTransferUri(String mTransferUri) {
        this.mTransferUri = mTransferUri;
    }

    /**
     * mState is dereferenced without a null check, so setCallState must have been called before
     * this.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("call id: ");
        sb.append(mCallId);

        if(!TextUtils.isEmpty(mRemoteUri)) sb.append(", mRemoteUri: "+mRemoteUri);
        if(!TextUtils.isEmpty(mRemoteUser)) sb.append(", mRemoteUser: "+mRemoteUser);
        sb.append(", mDirection: "+((mDirection == 0) ? "outgoing" : "incoming"));
        sb.append('\n');

        sb.append("mState: "+mState.toString());
        if(mPrevState != null) sb.append(", mPrevState: "+mPrevState.toString());
        sb.append(", mStatusCode: "+mStatusCode);
        if(!TextUtils.isEmpty(mStatusText)) sb.append(", mStatusText: "+mStatusText);

        // Timestamps
        sb.append('\n').append("Timestamps: ");
        sb.append("Start: "+mCallStartTimestamp);
        sb.append(", answer: "+mCallAnswerTimestamp);
        sb.append(", disconnect: "+mCallDisconnectTimestamp);

        // Action related flags
        sb.append('\n').append("onHold: ");
        sb.append(mOnHold).append(", mRemoteHold: ").append(mRemoteHold);
        sb.append(", mCallCancelled: ").append(mCallCancelled).append(", mCallRedirected: ").append(mCallRedirected);
        sb.append(", mForcedHoldByNativeCall: ").append(mForcedHoldByNativeCall).append(", mForcedHoldByVOIPCall: ")
                .append(mForcedHoldByVOIPCall).append(", mHoldDueToNewCall: ").append(mHoldDueToNewCall);

        return sb.toString();
    }

    /** Storage for data about a video share all data is encapsulated and make a copy method */
    public static class VideoData {
        // General call state
        private EVideoState mState;

        // if incoming video share call was rejected
        private boolean mRejected;

        private EVideoRenderingState mRenderingState;
        private int mRenderWidth;
        private int mRenderHeight;
        private int mRenderFps;
        private boolean mReceivingVideo; // Whether any video from remote party was received
        private EVideoCapturingState mCapturingState;
        private int mCaptureQualityLevel;
        private int mCaptureFps;
        private Boolean mCaptureAutoStart;  // Whether video session may be started automatically

        private int mCameraFacing;

        private EOrientation mLocalOrientation;
        private ERotation mRemoteRotation;

        private EVideoEvent mLastEvent;

        // When screen is in fullscreen mode with media controls hidden
        private boolean mFullscreenVideo;

        // true if user selected loudspeaker
        private Boolean mSpeakerphoneMode;

        public VideoData() {
            mState = EVideoState.Stopped;
            mRejected = false;
            mRenderingState = EVideoRenderingState.Stopped;
            mRenderWidth = -1;
            mRenderHeight = -1;
            mRenderFps = -1;
            mReceivingVideo = false;
            mCapturingState = EVideoCapturingState.Stopped;
            mCaptureQualityLevel = -1;
            mCaptureFps = -1;
            mCaptureAutoStart = null;  // Just the default
            mCameraFacing = -1;
            mLocalOrientation = EOrientation.Portariat;
            mRemoteRotation = ERotation.Ninety;
            mLastEvent = null;
            mFullscreenVideo = false;
            mSpeakerphoneMode = null;
        }

        public int getCameraFacing() {
            return mCameraFacing;
        }

        public Boolean getCaptureAutoStart() {
            return mCaptureAutoStart;
        }

        public int getCaptureQualityLevel() {
            return mCaptureQualityLevel;
        }

        public EVideoEvent getLastEvent() {
            return mLastEvent;
        }

        public EOrientation getLocalOrientation() {
            return mLocalOrientation;
        }

        public boolean getReceivingVideo() {
            return mReceivingVideo;
        }

        public boolean getRejected() {
            return mRejected;
        }

        public ERotation getRemoteRotation() {
            return mRemoteRotation;
        }

        public int getRenderFps() {
            return mRenderFps;
        }

        public int getRenderHeight() {
            return mRenderHeight;
        }

        public int getRenderWidth() {
            return mRenderWidth;
        }

        public Boolean getSpeakerphoneMode() {
            return mSpeakerphoneMode;
        }

        public EVideoState getState() {
            return mState;
        }

        public void setCameraFacing(int aCameraFacing) {
            mCameraFacing = aCameraFacing;
        }

        public void setCaptureAutoStart(boolean aCaptureAutoStart) {
            mCaptureAutoStart = aCaptureAutoStart;
        }

        public void setCaptureQualityLevel(int captureQualityLevel) {
            mCaptureQualityLevel = captureQualityLevel;
        }

        public void setCapturingState(EVideoCapturingState aCapturingState) {
            mCapturingState = aCapturingState;
        }

        public void setLastEvent(EVideoEvent lastEvent) {
            mLastEvent = lastEvent;
        }

        public void setLocalOrientation(EOrientation aLocalOrientation) {
            mLocalOrientation = aLocalOrientation;
        }

        public void setReceivingVideo(boolean aReceivingVideo) {
            mReceivingVideo = aReceivingVideo;
        }

        public void setRejected(boolean rejected) {
            mRejected = rejected;
        }

        /**
         * Only 0 maps to Zero; 1 and every other value map to Ninety.
         */
        public void setRemoteRotation(int aRotationAngle) {
            if (aRotationAngle == 0) {
                mRemoteRotation = ERotation.Zero;
            } else if (aRotationAngle == 1) {
                mRemoteRotation = ERotation.Ninety;
            } else {
                mRemoteRotation = ERotation.Ninety; // default in case Sua passes an invalid rotation angle.
            }
        }

        public void setRenderFps(int rxFps) {
            mRenderFps = rxFps;
        }

        public void setRenderHeight(int height) {
            mRenderHeight = height;
        }

        public void setRenderWidth(int width) {
            mRenderWidth = width;
        }

        public void setRenderingState(EVideoRenderingState aRenderingState) {
            mRenderingState = aRenderingState;
        }

        public void setSpeakerphoneMode(Boolean mode) {
            mSpeakerphoneMode = mode;
        }

        public void setState(EVideoState state) {
            mState = state;
        }

        /**
         * Builds the copy through the constructor and then copies every field except mLastEvent,
         * which stays null in the copy. The enum and Boolean fields are shared references to
         * immutable values.
         */
        @Override
        public VideoData clone() {
            VideoData copy = new VideoData();
            copy.mState = mState;
            copy.mRejected = mRejected;
            copy.mRenderingState = mRenderingState;
            copy.mRenderWidth = mRenderWidth;
            copy.mRenderHeight = mRenderHeight;
            copy.mRenderFps = mRenderFps;
            copy.mReceivingVideo = mReceivingVideo;
            copy.mCapturingState = mCapturingState;
            copy.mCaptureQualityLevel = mCaptureQualityLevel;
            copy.mCaptureFps = mCaptureFps;
            copy.mCaptureAutoStart = mCaptureAutoStart;
            copy.mCameraFacing = mCameraFacing;
            copy.mLocalOrientation = mLocalOrientation;
            copy.mRemoteRotation = mRemoteRotation;
            copy.mFullscreenVideo = mFullscreenVideo;
            copy.mSpeakerphoneMode = mSpeakerphoneMode;
            return copy;
        }
    }

    /**
     * Per-call flags gathered for analytics. mIpAddress starts as "" rather than null.
     */
    public static class AnalyticsData {
        private boolean mIsOneWayAudioObserved;
        /**
         * Indicate that we have been in conference during
         * the call.
         */
        private boolean mWasInConference;
        private String mIpAddress;
        private boolean mNetworkAddrChanged;

        public AnalyticsData() {
            mIsOneWayAudioObserved = false;
            mWasInConference = false;
            mIpAddress = "";
            mNetworkAddrChanged = false;
        }

        public String getIPAddress() {
            return mIpAddress;
        }

        public boolean isNetworkAddressChanged() {
            return mNetworkAddrChanged;
        }

        public boolean isOneWayAudio() {
            return mIsOneWayAudioObserved;
        }

        public boolean isWasInConference() {
            return mWasInConference;
        }

        public void setIPAddress(String ipAddress) {
            mIpAddress = ipAddress;
        }

        public void setNetworkAddressChanged(boolean networkAddrChanged) {
            mNetworkAddrChanged = networkAddrChanged;
        }

        public void setOneWayAudio(boolean isOneWayAudioObserved) {
            mIsOneWayAudioObserved = isOneWayAudioObserved;
        }

        public void setWasInConference(boolean wasInConference) {
            mWasInConference = wasInConference;
        }
    }

    /**
     * The values are angles in degrees. Landscape means LandscapeLeft (270) or LandscapeRight
     * (90).
     */
    public enum EOrientation {
        Portariat(0),
        LandscapeLeft(270),
        LandscapeRight(90),
        PortariatRreverse(180);

        private int mValue;

        private EOrientation(int aValue) {
            mValue = aValue;
        }

        public int getValue() {
            return mValue;
        }

        public boolean isLandscape() {
            return (this == LandscapeLeft || this == LandscapeRight);
        }
    }

    public enum ERotation {
        Zero(0),
        Ninety(90);

        @SuppressWarnings("unused")
        private int mValue;

        private ERotation(int aValue) {
            mValue = aValue;
        }
    }

    public enum EVideoCapturingState {
        Stopped,
        Started,
        Paused
    }

    public enum EVideoEvent {
        IncomingVideo,
        VideoStarted,
        VideoStopped,
        CapturingStarted,
        CapturingStopped,
        RenderingStarted,
        RenderingSizeChanged,
        RenderingStopped,
        RemoteOrientation,
        ReceivingVideoChanged, // when any video from remote party comes
        TransmitPaused,
        TransmitResumed
    }

    public enum EVideoRenderingState {
        Stopped,
        Started,
        Paused
    }

    public enum EVideoState {
        Stopped,
        Incoming,
        Started
    }
}
