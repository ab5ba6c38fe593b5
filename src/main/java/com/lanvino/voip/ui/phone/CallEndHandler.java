/*
 * Builds and posts the status-bar message shown after a call ends, using the last call held by the
 * phone UI controller. The release code picks a headline and sets flags that decide whether a SIP
 * error line is added. The remote display name, remote user, answered duration and account name
 * are then added to the details. Duplicate calls, and some log-suppressed incoming calls, build
 * the text but post nothing. A failure that matches the configured grab-call URI posts only a
 * switch-call-failed title. With no last call, the phone controller is set idle instead.
 */
package com.lanvino.voip.ui.phone;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.solmetro.gd.R;

/**
 * Holds no state; its single static method reads everything it needs through the activity's UI
 * controller.
 */
public class CallEndHandler
{    
    /**
     * Runs once per ended call and posts at most one status-bar message; every path either idles
     * the phone, returns early, skips posting, or sends exactly one message.
     */
    public static void sHandleCallEnd(MainActivity activity) {
        Log.i("CallEndedPhoneScreen", "CallEndedPhoneScreen.showScreen() called.");

        IPhoneUIEvents sCtrlPhone = activity.getUIController().getPhoneUICBase().getUICtrlEvents();
        ISettingsUiCtrlActions sCtrlSettings = activity.getUIController().getSettingsUICBase().getUICtrlEvents();
        CallData calldata = sCtrlPhone.getLastCall();

        Integer informationIndex = 0;

        if(calldata == null) {
            Log.e("CallEndedPhoneScreen", "Call list is empty");
            // With no last call there is nothing to describe, so the phone controller is set idle
            // with -1 and no message is sent.
            sCtrlPhone.idle(-1);
        }
        else if (calldata != null) {
            Integer releaseCode = calldata.getStatusCode();
            String releaseText = calldata.getStatusText();
            // Use phone text by default.
            String informationDetail = LocalString.getStr(R.string.tPhoneTabCallEnded);
            String information = new String(""); // append later on
            // skipReleaseInfo blocks posting, translateReleaseCode marks codes whose headline
            // already explains them, and isError suppresses the generic SIP error line added
            // later.
            boolean skipReleaseInfo = false;
            boolean translateReleaseCode = false;
            boolean isError = false;

            Log.i("CallEndedPhoneScreen", "releaseCode: " + releaseCode + " " + calldata.getDuplicate());
            // A duplicate call still builds its whole text but never reaches the status bar.
            if (calldata.getDuplicate()) {
                skipReleaseInfo = true;
            }
            
            if(releaseCode == 410) {  // Transfer Complete
                informationDetail = LocalString.getStr(R.string.tPhoneTabTransferComplete);
                translateReleaseCode = true;
                if (Utils.isGenbandAny()) {
                    isError = true;
                }
            } else if (releaseCode == 486 && calldata.getDirection() == 1) { // direction 1: incoming
                // An incoming call can end with 486 when it was cancelled
                if (calldata.getCallCancelled()) {
                    // Only a cancelled incoming 486 with suppressed logging is hidden; an
                    // uncancelled incoming 486 keeps the call-ended headline and, since
                    // translateReleaseCode stays false, gets the SIP error line.
                    if (calldata.isSuppressLog()) {
                        skipReleaseInfo = true;
                    }
                    informationDetail = LocalString.getStr(R.string.tPhoneTabCallCancelled);
                    translateReleaseCode = true;
                }
            } else if (releaseCode == 487) { // missed call
                // Incoming 487 is shown as missed; outgoing 487 is shown as cancelled, or as a
                // plain call end flagged as error when Utils.isGenbandAny() holds.
                if (calldata.getDirection() == 1) {
                    if (calldata.isSuppressLog()) {
                        skipReleaseInfo = true;
                    }
                    informationDetail = LocalString.getStr(R.string.tPhoneTabMissedCall);
                } else {
                    informationDetail = LocalString.getStr(R.string.tPhoneTabCallCancelled);
                    if (Utils.isGenbandAny()) {
                        informationDetail = LocalString.getStr(R.string.tPhoneTabCallEnded);
                        isError = true;
                    }
                }
                translateReleaseCode = true; 
            } else if (releaseCode == 600) { // busy everywhere
                // The disposition headline applies only to incoming calls where
                // isCallDispositionVM() holds; otherwise the default call-ended text stays.
                if (calldata.getDirection() == 1 && calldata.isCallDispositionVM()) {
                    informationDetail = LocalString.getStr(R.string.tPhoneTabIncoming) +" " + LocalString.getStr(R.string.tPhoneTabCallDisposition);                            
                }
                translateReleaseCode = true;
            } else if (releaseCode == 603) { // call rejected
                informationDetail = LocalString.getStr(R.string.tPhoneTabIncoming) +" " + LocalString.getStr(R.string.tPhoneTabCallFailed);
                translateReleaseCode = true;
            } else if (releaseCode != 200) { // all other release codes apart of 200 OK
                boolean isCallRedirected = false;
                isCallRedirected = calldata.getDirection() == 1 && calldata.getCallRedirected();

                // Nothing is shown for a redirected call.
                if (releaseCode == 302 && isCallRedirected) {
                    // An incoming redirected call that ended with 302 returns here before any text
                    // is built or posted.
                    return;
                }
                informationDetail = LocalString.getStr(R.string.tPhoneTabCallFailed);
                // Show server status code and status text first in case that they exist.
                // Otherwise, if the network connection is lost, show the release code
                // with a data connection lost message.
                if( (releaseText == null || releaseText.equals("")) && RegistrationManager.getInstance()!=null) {                       
                    RegistrationManager regman = RegistrationManager.getInstance();                    
                    // With no release text and a negative connectivity result, a line such as the
                    // code, " - " and the data-connection-lost text is added, and isError keeps
                    // the SIP error line from repeating the code.
                    if(regman.checkNetworkConnectivity()<0)
                    {
                        isError = true;
                        information += releaseCode +" - "+LocalString.getStr(R.string.sbDataConnectionLost) +"\n";                                
                    }
                }
            }                      
            
            // Add the error message to the information text (e.g., "486 Busy Here")
            // unless it was already handled by the special cases above.
            boolean brandedErrorMessagesEnabled = activity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureBrandedSipErrors);
            BriaSipError uiError = new BriaSipError(releaseCode, releaseText);
            // The error line is added unless isError is set or the code is 200; codes already
            // turned into a headline get it only when branded SIP errors are on. Example: 603 with
            // branding off adds nothing, with branding on adds the branded message.
            if(isError == false  && releaseCode != 200 && (!translateReleaseCode || brandedErrorMessagesEnabled)) {                
                information += uiError.getUserMsg(brandedErrorMessagesEnabled) + "\n";
            }                         
            
            String rdName = "";
            // The display name goes after a blank line; rdName stays empty when there is none, and
            // that later chooses the separator for the remote user and feeds the grab-call match.
            if (calldata.getRemoteDisplayName().length() > 0) {
                rdName = calldata.getRemoteDisplayName();
                if (!sCtrlSettings.getBool(ESetting.ShowUriDomain)) {
                    int idx = rdName.indexOf("@");
                    // idx > 0 leaves a name that starts with '@' whole; "alice@host" becomes
                    // "alice".
                    if (idx > 0) {
                        rdName = (String)rdName.subSequence(0, idx);
                    }
                }
                information += "\n" + rdName;
            }
            if (calldata.getRemoteUser().length() > 0) {
                String rUsr = calldata.getRemoteUser();
                // The remote user follows the name after two spaces, or starts a new line when
                // there is no name.
                if(Utils.isMetaswitch()) {
                    if(Validator.isNumeric(rUsr)) {
                        rUsr = Validator.getMetaswitchFormattedNumber(rUsr);
                    }
                    information += (!rdName.isEmpty()? "  " + rUsr: "\n" + rUsr);
                }
                else if(Utils.isPhytter()){
                    information += (!rdName.isEmpty()? "  " + rUsr: "\n" + rUsr);
                }
                else {                	
	                // In this branch the remote user is left out when isCallGrabber matches it or
	                // when it equals the display name ignoring case; otherwise the phone
	                // controller formats it first.
	                if (!activity.isCallGrabber(rUsr)) {
	                	// if 'rdName' equals 'rUsr' do not display 'rUsr'
	                    if (!rUsr.equalsIgnoreCase(rdName)) {
	                    	rUsr = activity.getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(rUsr,true);
	                        information += (!rdName.isEmpty()? "  " + rUsr: "\n" + rUsr);
	                    }
	                }
                }
            }
            
            Log.d("CallEndedPhoneScreen", "start " +calldata.getCallStartTimestamp() + " answer " +calldata.getCallAnswerTimestamp()  + " disconnect "+calldata.getCallDisconnectTimestamp());
            long diffTime = 0;
            // An unanswered call keeps answer timestamp 0 and a duration of 0. Adding 500 rounds
            // to the nearest second: answer 10000 and disconnect 75600 give (65600 + 500) / 1000 =
            // 66.
            if(calldata.getCallAnswerTimestamp() >0){
                //+500 for rounding
                diffTime = (calldata.getCallDisconnectTimestamp() - calldata.getCallAnswerTimestamp() +500) / 1000;
            }
            
            String formattedCallDuration = "";
            // 66 seconds passes minutes 1 and seconds 6 to the format; 3725 seconds passes hours
            // 1, minutes 2 and seconds 5.
            if (diffTime < 3600) {  // mm:ss
                formattedCallDuration = LocalString.getStr(R.string.minutesAndSeconds, diffTime/60, diffTime%60);
            } else { // hh:mm:ss
                formattedCallDuration = LocalString.getStr(R.string.hoursMinutesAndSeconds, diffTime/3600, (diffTime/60)%60, diffTime%60);
            }
            information += LocalString.getStr(R.string.tPhoneTabDuration) +" " + formattedCallDuration;

            Account acc = null;
            // The account line is added whenever the call carries a nickname, with an empty name
            // if the lookup finds no account; acc is reused below for the grab-call check.
            if (calldata.getAccountNickname()!= null && calldata.getAccountNickname().length() > 0 ){
                acc = activity.getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(calldata.getAccountNickname()); 
                information += "\n" + LocalString.getStr(R.string.tAccount)+": "+ (acc != null ? acc.getAccountName() : "");
            }
            
            // Don't send a status message for duplicate or suppressed calls.
            if(skipReleaseInfo == false) {	
                /**
                 * Determine whether grab-call is enabled, either in the account settings
                 * (Genband, registered account only) or in the general settings.
                 */
                boolean grabEnabled = false;
                // When genbandEnabled() is true, grab-call comes from the account and only for a
                // registered account; otherwise it comes from the global setting.
                if (sCtrlSettings.genbandEnabled()) {
                	if (acc != null && acc.getAccountStatus().equals(EAccountStatus.Registered)) {
                		grabEnabled = acc.getBool(EAccSetting.GenbandAccGrabCallEnabled);
                	} 
                } else {
                	grabEnabled = sCtrlSettings.getBool(ESetting.GrabCallEnabled);
                }
                
                boolean grabFailedToast = sCtrlSettings.getBool(ESetting.GrabCallFailedToastMessageOverride);
        		Boolean bGrabCall = false;
                // Grab detection runs only for failures with code 400 or above, with grab-call and
                // the failed-toast override both on and a known account.
                if(grabEnabled && grabFailedToast && releaseCode.intValue() >= 400 && acc != null){
                  	String grabSipUri = "";
                	if (sCtrlSettings.genbandEnabled()) {
                		grabSipUri = acc.getStr(EAccSetting.GenbandAccGrabCallSipUri);
                	} else {
                		grabSipUri = sCtrlSettings.getStr(ESetting.GrabCallSipUri);
                	}
                	/**
                	 * check if the remote disply name matches the sip uri
                	 * 		- if it does, this might be a grab, so update
                	 * 		  the boolean variable to reflect this, and
                	 * 		  continue
                	 * 		- if it does not match, try to match the 'rUsr' with
                	 * 		  with the 'grabSipUri' portion, if it does, do the same,
                	 * 		  if it does not, proceed with sending the phone status bar
                	 * 		  message as normal.
                	 * 		  
                	 */
                	if(rdName.length() > 0 && rdName.trim().equalsIgnoreCase(grabSipUri)){
                		bGrabCall = true;
                	}
                	else {
                		// The remote user is compared after the same phone-controller formatting
                		// used for display, so grabSipUri has to match that formatted form.
                		if (calldata.getRemoteUser().length() > 0) {
                			String rUsr = calldata.getRemoteUser();
                			rUsr = activity.getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(rUsr,true);
                        	if (rUsr.equalsIgnoreCase(grabSipUri)) {
                        		bGrabCall = true;
                        	}
                        }
                	}
                }
                          
                // A matched grab posts only the switch-call-failed title; every other case posts
                // the headline, a newline, then the accumulated details.
                if(bGrabCall) {
                	String title = LocalString.getStr(R.string.tPhoneTabSwitchCallFailed);
	        		activity.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewStatusMsg( title, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
				} else {
	        		activity.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewStatusMsg( informationDetail + "\n" + information, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
	        	} 
			}
        }
    }           
}
