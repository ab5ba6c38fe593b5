/*
 * Turns message-waiting notifications, which arrive as raw text through OnMwi, into VoiceMail
 * objects and passes them to attached IMwiObserver instances. OnMwi only packs the account id,
 * nickname and raw text into a message for mMwiHandler, so parsing and observer calls run on the
 * thread whose Looper the handler was bound to when the instance was built. The handler reads new
 * and saved counts from a Voice-Message: or Voicemail: field, or a yes/no flag from a leading
 * Messages-Waiting: field, and fires fireOnMwiChange once for each message it recognises. The
 * instance is a lazily created singleton that registers itself with SipMain_swig when constructed.
 */
package com.lanvino.common.suainterface;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.observers.IMwiObserver;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;

public class MwiManager implements IObservable<IMwiObserver> {
    private final static String LOG_TAG = "MwiManager";
    
    /**
     * Held until destroy clears it; the next getInstance call after that builds and registers a
     * fresh instance.
     */
    private static MwiManager  mInstance = null;
    
    /* private observable adapter */
    private SyncObservableDelegate<IMwiObserver> m_observableAdapter = 
            new SyncObservableDelegate<IMwiObserver>();
    
    /**
     * The only what value handleMessage acts on; any other value is logged as unexpected and
     * dropped.
     */
    private static final int MSG_MWI = 1;
    
    static {
        Utils.loadCPLibraries();
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs
     * MwiManager, so that thread must have one.
     */
    private Handler mMwiHandler = new Handler()
    {
        public void handleMessage(Message inMsg)
        {            
            switch(inMsg.what)
            {
            // unsolicited message     
            case MSG_MWI:
                {
                    Log.i(LOG_TAG, "Handle MSG_MWI message");
                    int accId = inMsg.arg1;
                    String rawString = (String)inMsg.obj;
                    VoiceMail vm = new VoiceMail();

                    Bundle data = inMsg.getData();
                    // Stays empty only when the message has no data bundle; OnMwi always attaches
                    // one under the nickname key.
                    String accountName = new String("");
                    if(data != null) {
                        accountName = data.getString("nickname");
                    }

                    // The Voice-Message: label is only taken when it starts after the first
                    // character, and adding 14, its length, moves the index to the start of the
                    // count. For example, in "Messages-Waiting: yes Voice-Message: 2/8 (0/0)" the
                    // text between that index and "/" is " 2", giving 2 new messages, and the text
                    // between "/" and "(" is "8 ", giving 8 saved.
                    int idx_vmWaiting = rawString.indexOf("Voice-Message:");                    
                    if(idx_vmWaiting > 0) {
                        // This account has Voice-Message:
                        idx_vmWaiting += 14;
                        int idx_vSlash = rawString.indexOf("/", idx_vmWaiting);
                        int idx_vBrace = rawString.indexOf("(", idx_vSlash + 1);

                        int newMsgs = 0;
                        int savedMsgs = 0;

                        // The new count is read only when a "/" lies past the label; otherwise
                        // newMsgs stays 0.
                        if(idx_vSlash > idx_vmWaiting) {
                            String newMessage = rawString.substring(idx_vmWaiting, idx_vSlash).trim();
                            Log.d(LOG_TAG, "Voice message count " + newMessage);
                            // A non-numeric count falls back to 0 and is logged, so one bad field
                            // does not stop the notification from being fired.
                            try {
                                newMsgs = Integer.parseInt(newMessage);
                            }catch(Exception e) {
                                newMsgs = 0;
                                Log.e(LOG_TAG, "mwi exception " + e.getMessage());
                            }
                        }

                        // The saved count needs at least one character between "/" and "("; an
                        // empty gap leaves savedMsgs at 0.
                        if(idx_vBrace > idx_vSlash + 1) {
                            String savedMessage = rawString.substring(idx_vSlash + 1, idx_vBrace).trim();
                            Log.d(LOG_TAG, "Saved message count " + savedMessage);
                            try {
                                savedMsgs = Integer.parseInt(savedMessage);
                            }catch(Exception e) {
                                savedMsgs = 0;
                                Log.e(LOG_TAG, "mwi exception " + e.getMessage());
                            }
                        }
                        vm.setAccountID(accId);
                        vm.setAccountNickname(accountName);
                        // Numeric form: the waiting text is empty and both counts carry the parsed
                        // values.
                        vm.setIsNumericValue(true);
                        vm.setMwiWaitingMsg("");
                        vm.setNewMessageCount(newMsgs);
                        vm.setSavedMessageCount(savedMsgs);                  
                        fireOnMwiChange(vm);
                    }
                    else {
                        // No Voice-Message, check for Voicemail:
                        int idx_voicemail = rawString.indexOf("Voicemail:");
                        // Same parsing as the Voice-Message branch, but "Voicemail:" is 10
                        // characters long, hence the offset of 10.
                        if(idx_voicemail > 0) {
                            // Yes, this account has Voicemail
                            idx_voicemail += 10;
                            int idx_vSlash2 = rawString.indexOf("/", idx_voicemail);
                            int idx_vBrace2 = rawString.indexOf("(", idx_vSlash2 + 1);

                            int newMsgs2 = 0;
                            int savedMsgs2 = 0;
                            if(idx_vSlash2 > idx_voicemail) {
                                String newMessage2 = rawString.substring(idx_voicemail, idx_vSlash2).trim();
                                Log.d(LOG_TAG, "Voice message count " + newMessage2);
                                try {
                                    newMsgs2 = Integer.parseInt(newMessage2);
                                }catch(Exception e) {
                                    newMsgs2 = 0;
                                    Log.e(LOG_TAG, "mwi exception " + e.getMessage());
                                }
                            }

                            if(idx_vBrace2 > idx_vSlash2 + 1) {
                                String savedMessage = rawString.substring(idx_vSlash2 + 1, idx_vBrace2).trim();
                                Log.d(LOG_TAG, "Voice message count " + savedMessage);
                                try {
                                    savedMsgs2 = Integer.parseInt(savedMessage);
                                }catch(Exception e) {
                                    savedMsgs2 = 0;
                                    Log.e(LOG_TAG, "mwi exception " + e.getMessage());
                                }
                            }
                            vm.setAccountID(accId);
                            vm.setAccountNickname(accountName);
                            vm.setIsNumericValue(true);
                            vm.setMwiWaitingMsg("");
                            vm.setNewMessageCount(newMsgs2);
                            vm.setSavedMessageCount(savedMsgs2);
                            fireOnMwiChange(vm);
                            
                        } else {
                            // No Voice-Message / Voicemail, account does not support numeric information about voice message

                            int idx_messagesWaiting = rawString.indexOf("Messages-Waiting:");
                            int mwi = 0;
                            // Unlike the other two labels, Messages-Waiting: must start the
                            // string, so the text is at least 17 characters long and substring(17)
                            // cannot fail. When this label is absent as well, no VoiceMail is
                            // fired.
                            if(idx_messagesWaiting == 0) {
                                // Yes, this account has "Messages Waiting"
                                String messagesWaiting = "";
                                // Takes at most four characters after the 17-character label, for
                                // example " yes" or " no\r", which trim to "yes" or "no".
                                if(rawString.length() > 21) // for a yes or no, 17 indicates the start of the "Yes" or "No" string
                                    messagesWaiting = rawString.substring(17, 21).trim();
                                else
                                    messagesWaiting = rawString.substring(17).trim();

                                // Either answer sets mwi to -1 and any other text leaves it at 0;
                                // the same value goes into both counts, and the trimmed text is
                                // kept as the waiting message.
                                if(messagesWaiting.equalsIgnoreCase("Yes")) 
                                    mwi = -1;
                                else
                                    if(messagesWaiting.equalsIgnoreCase("No"))
                                        mwi = -1;                            
                                
                                vm.setAccountID(accId);
                                vm.setAccountNickname(accountName);
                                vm.setIsNumericValue(false);
                                vm.setMwiWaitingMsg(messagesWaiting);
                                vm.setNewMessageCount(mwi);
                                vm.setSavedMessageCount(mwi); 
                                fireOnMwiChange(vm);
                            }
                        }
                    }       
                }
                break;
            default:
                Log.e(LOG_TAG, "Unexpected message");
                break;
            }
        }     
    };

    public MwiManager() {
        Log.i(LOG_TAG, "MwiManager Constructor");
        // Registers this instance with the native side; the constructor is public, so every
        // MwiManager built registers itself here.
        SipMain_swig.MwiManager_setGlobalReference(this);
        
    }
    /**
     * Destroys the manager, clears singleton.
     */
    public static void destroy()
    {
        Log.i(LOG_TAG, "destroy");
        // Only drops the static reference; attached observers and the registration made in the
        // constructor are left as they are.
        if (mInstance != null)
        {
            mInstance = null;
        }
    }

    /**
     * Get singleton instance of the manager
     */
    public static MwiManager getInstance()
    {
        Log.i(LOG_TAG, "getInstance");
        // The first call constructs the instance, and with it mMwiHandler, on the calling thread.
        if (mInstance == null)
        {
            mInstance = new MwiManager();
        }
        return mInstance;
    }

    public void OnMwi(int accountid, java.lang.String accountName, java.lang.String status, java.lang.String rawString) {
        Log.i(LOG_TAG, "OnMwi() " + accountName + " status: " + status + " " + rawString);
        Bundle data = new Bundle();
        data.putString("nickname", accountName);
        // The account id travels in arg1 and the raw text in obj; status is only logged.
        Message mwiMsg = mMwiHandler.obtainMessage(MSG_MWI, accountid, 0, rawString);
        mwiMsg.setData(data);
        // Returns at once; parsing and observer notification happen later on the handler's thread.
        mMwiHandler.sendMessage(mwiMsg);
        Log.i(LOG_TAG, "OnMwi - exit");
        
    }

    @Override
    public void attachObserver(IMwiObserver observer) {
        Log.d(LOG_TAG, "attachObserver Mwi");
        m_observableAdapter.attachObserver(observer);
    }

    @Override
    public void detachObserver(IMwiObserver observer) {
        Log.d(LOG_TAG, "detachObserver Mwi");
        m_observableAdapter.detachObserver(observer);
    }


    /**
     * The action hands the same VoiceMail instance to each observer it is run for.
     */
    void fireOnMwiChange(final VoiceMail vMail) {
        notifyObserver(new INotificationAction<IMwiObserver>(){ 
            @Override
            public void execute(IMwiObserver aObserver) {
                aObserver.onMwiChange(vMail);
            }
        });
    }

    public void notifyObserver(INotificationAction<IMwiObserver> notificationAction) {
        m_observableAdapter.notifyObserver(notificationAction);
    }
    
}
