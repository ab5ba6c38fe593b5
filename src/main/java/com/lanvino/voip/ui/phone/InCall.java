/*
 * Builds the screen shown during a single active call. On start it looks up the layout's views and
 * registers this screen as their click listener, then, if the inherited call list is not empty,
 * fills those views from mCall1. That includes display name and extension text, codec, photo,
 * toggle states, call state text, the contact chevron and the voicemail keypad. The view fields
 * are assigned before super.onStart runs and before showIncallScreen writes to them.
 * mOldCallStartTimeStamp persists across starts so the voicemail keypad opens once per call.
 */
package com.lanvino.voip.ui.phone;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.util.genband.GenbandUtils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.ToggleImageButton;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.List;

/**
 * This screen is displayed when there is a call.
 */
public class InCall extends IncallPhoneScreen {
	
	/**
	 * Start timestamp of the last voicemail call for which the DTMF keypad was opened
	 * automatically. The keypad opens only when a call's timestamp differs from this value, so the
	 * initial -2 lets the first voicemail call trigger it.
	 */
	private long mOldCallStartTimeStamp = -2;

	public InCall(MainActivity aMain) {
		super(aMain);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.phone_incall_2;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.InCall;
	}
	
	/**
	 * Calls super first so the parent's mappings stay in place, then adds the views of this
	 * layout. The network issue label is the only one mapped with the Inverse coloring mode.
	 */
	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		
		addColorViewMapping(R.id.incall_topDimmedArea, null, ESetting.ColorCallBackground);		

		addColorViewMapping(R.id.tvDisplayName_Incall, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.tvTime_Incall, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.tvExtension_Incall, ESetting.ColorCallText, null);
		
		addColorViewMapping(R.id.ivContactDetailsChevron, ESetting.ColorCallText, ESetting.ColorBrandDefault);

		addColorViewMapping(R.id.tvCallMediaEncrypted_Incall, ESetting.ColorCallText, ESetting.ColorSelection);		

		addColorViewMapping(R.id.llColoredSemiTransparentArea_Incall, null, ESetting.ColorSelection);		

		addColorViewMapping(R.id.tvRecordingState_Incall, ESetting.ColorCallText, null);		
		addColorViewMapping(R.id.llPoorNetworkIndicator_Incall, null, ESetting.ColorSelection);		
		addColorViewMapping(R.id.tvCallState_Incall, ESetting.ColorCallText, null);		
		addColorViewMapping(R.id.tvNetworkIssue_Incall, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Inverse);		
		addColorViewMapping(R.id.tvPktLoss_Incall, null, ESetting.ColorSelection);		

		addColorViewMapping(R.id.incall_callControlLayout, null, ESetting.ColorCallBackground);		
		addColorViewMapping(R.id.tvCodec_Incall, ESetting.ColorCallText, null);		
		addColorViewMapping(R.id.tibMute_Incall, null, ESetting.ColorBrandDefault);		
		addColorViewMapping(R.id.ibDtmfKeypad_Incall, ESetting.ColorCallText, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.tibSpeakerphone_Incall, null, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.tibHoldCall_Incall, null, ESetting.ColorBrandDefault);		
        addColorViewMapping(R.id.ibIncallDeviceOutput, ESetting.ColorCallText, ESetting.ColorBrandDefault);	
		addColorViewMapping(R.id.ibAddCall_Incall, ESetting.ColorCallText, ESetting.ColorBrandDefault);				
		addColorViewMapping(R.id.ibVideo_Incall, ESetting.ColorCallText, ESetting.ColorBrandDefault);
	}

	@Override
	protected void onStart() {
		// Must run before showIncallScreen, which writes to every view field assigned here. It
		// also runs before super.onStart.
		initViewObjects();
		
		super.onStart();

        // With zero calls the views are bound but left unfilled, because showIncallScreen
        // dereferences mCall1 straight away.
        if(mCalls.size() == 0){
            Log.e("IncallPhoneScreen", "InCall - number of calls is zero");
        } else {
            showIncallScreen();
        }
	}
	
	private void initViewObjects(){
		int[] ids = new int[] { R.id.ibAddCall_Incall, R.id.ibHangupCall_Incall, R.id.ibBackToCall_Incall
								, R.id.tibHoldCall_Incall, R.id.ibVideo_Incall, R.id.tibMute_Incall
								, R.id.ibDtmfKeypad_Incall, R.id.tibSpeakerphone_Incall
								, R.id.ibIncallDeviceOutput };
		
        // Nine controls send clicks to this screen's onClick, which lives outside this class.
        for (int id : ids) {
            getScreenLayout().findViewById(id).setOnClickListener(this);
        }        
        
        // INVISIBLE rather than GONE, so the hidden Hold or Add Call button still takes its place
        // and the remaining controls do not shift.
        if(mSettingsUiCtrl.getBool(ESetting.FeatureHideHoldCallButton))
        	getScreenLayout().findViewById(R.id.tibHoldCall_Incall).setVisibility(View.INVISIBLE);
        if(mSettingsUiCtrl.getBool(ESetting.FeatureHideAddCallButton))
        	getScreenLayout().findViewById(R.id.ibAddCall_Incall).setVisibility(View.INVISIBLE);

		mTvDisplayName_Incall = (TextView)getScreenLayout().findViewById(R.id.tvDisplayName_Incall);
        mTvExtension_Incall = (TextView)getScreenLayout().findViewById(R.id.tvExtension_Incall);
        mTvCallState_Incall = (TextView)getScreenLayout().findViewById(R.id.tvCallState_Incall);
        mTvTime_Incall = (TextView)getScreenLayout().findViewById(R.id.tvTime_Incall);
		mTvCodec_Incall = (TextView)getScreenLayout().findViewById(R.id.tvCodec_Incall);
		mTvPktLoss_Incall = (TextView)getScreenLayout().findViewById(R.id.tvPktLoss_Incall);
		mIvContactImage = (ImageView)getScreenLayout().findViewById(R.id.ivContactImage_Incall);
		mIvRecordingIndicator_Incall = (ImageView)getScreenLayout().findViewById(R.id.ivRecordingState_Incall);
		mIvMicVuMeter_Incall = (ImageView)getScreenLayout().findViewById(R.id.ivMicVuMeter_Incall);
		mIvSpeakVuMeter_Incall = (ImageView)getScreenLayout().findViewById(R.id.ivSpeakVuMeter_Incall);		
		mTvCallMediaEncrypted_Incall = (TextView)getScreenLayout().findViewById(R.id.tvCallMediaEncrypted_Incall);		
		
		mTibSpeakerphone_Incall = (ToggleImageButton)getScreenLayout().findViewById(R.id.tibSpeakerphone_Incall);   
		mDeviceOutput = (ImageView) getScreenLayout().findViewById(R.id.ibIncallDeviceOutput);
		
        mTibMute_Incall = (ToggleImageButton)getScreenLayout().findViewById(R.id.tibMute_Incall);
        mTibHoldCall_Incall = (ToggleImageButton)getScreenLayout().findViewById(R.id.tibHoldCall_Incall);
        mIbAddCall_Incall = (ImageView)getScreenLayout().findViewById(R.id.ibAddCall_Incall);
        mIbVideo_Incall = getScreenLayout().findViewById(R.id.ibVideo_Incall);
        
        mLlActionBar_Incall = (LinearLayout)getScreenLayout().findViewById(R.id.llActionBar_Incall);
        
        mIbBackToCall_InCall = (ImageButton)getScreenLayout().findViewById(R.id.ibBackToCall_Incall);
        mIvContactDetailsChevron = (ImageView )getScreenLayout().findViewById(R.id.ivContactDetailsChevron);
        
        mPoorNetworkQualityInidicator_Incall = (LinearLayout)getScreenLayout().findViewById(R.id.llPoorNetworkIndicator_Incall);
        
        
        mTvCallState_Incall.setSelected(true);
        
        // This layout shows one call, so the second-call slot is cleared. Later code then falls
        // back to mCall1.
        mCall2 = null;
        
        // Points the shared "current" layout, recording indicator and VU meter fields at this
        // layout's views, so common code updates the single-call widgets.
        mCurrentIncallLayout = EIncallLayout.eIncall;
        mCurrIvRecordingIndicator = mIvRecordingIndicator_Incall;
        mCurrIvMicVuMeter = mIvMicVuMeter_Incall;
        mCurrIvSpeakVuMeter = mIvSpeakVuMeter_Incall; 
        
	}
	
    private void showIncallScreen() {
    	// Requires mCall1 to be non-null, since it is dereferenced here before any null check
    	// further down.
    	String s, name = mCall1.getRemoteUser(), dispName = mCall1.getRemoteDisplayName();
    	String aContactMethod = mCall1.getContactMethod();
    	// Extension text shown under the display name; empty when the display name is the user itself
    	String extension = name;
    	// Example: remote user "1001" with an empty display name gives dispName "1001" and an
    	// empty extension.
    	if ( TextUtils.isEmpty( dispName ) ) {
    		dispName = name;
    		extension = "";
    	}
    	
		// When the name is just the number, the formatted number becomes the name and the
		// extension is cleared. Otherwise the formatted number is shown as the extension.
		if ( Utils.isMetaswitch() ) {
			String formattedRemoteUser = Validator.getMetaswitchFormattedNumber(name);
			if ( dispName.equals( name ) ) { 
				mTvExtension_Incall.setText( "" );
				dispName = formattedRemoteUser;
			} else
				mTvExtension_Incall.setText( formattedRemoteUser ); 
    	}
    	else if ( Utils.isPhytter() ) {
    		s = dispName.equals( name ) ? "" : name ;
    		mTvExtension_Incall.setText( s );
    	}
    	else if ( Utils.isGenbandAny() )
    	{
			boolean isCg = false;
    		String callGrabberDispName = "";
			
			// If pushed to VoIP and a last call exists, its display name and remote user replace
			// this call's. If getLastCall returns null, isCg stays false and the plain extension
			// is shown. When not pushed, a fixed "Call Grabber" name is used with the localized
			// item label.
			if (getMainActivity().isCallGrabber(name)) {
				if ( getPhoneUICtrl().isPushedToVoip() )
				{
					CallData cd = getPhoneUICtrl().getLastCall();				
					if (null != cd)
					{
						isCg = true;
						callGrabberDispName = cd.getRemoteDisplayName();
						s = cd.getRemoteUser();
	    	    		mTvExtension_Incall.setText( s );				
					}
				} else {
					isCg = true;
					callGrabberDispName = "Call Grabber";
	                mTvExtension_Incall.setText( LocalString.getStr(R.string.tCallGrabberItem));
				}
			}

			if ( !isCg ) {
	    		mTvExtension_Incall.setText( extension );
    		}
    		else {
    	    	dispName = callGrabberDispName;
    		}
    	}
    	else
    	{
    		// Default branch. A number-only name is replaced by its formatted form. Otherwise the
    		// extension is the formatted number, plus the contact method in parentheses when one
    		// exists, for example the formatted 1001 followed by " (Work)".
    		if ( dispName.equals( name ) ) { 
    			dispName = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(dispName, true);
    			mTvExtension_Incall.setText( "" );
    		}
    		else
			{
				String nameFormatted = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(extension, true);
				mTvExtension_Incall.setText( nameFormatted + (TextUtils.isEmpty(aContactMethod) ? "" : " (" + aContactMethod + ")"));
			}
    	}
        	
		// domain name
    	if ( !mSettingsUiCtrl.getBool(ESetting.ShowUriDomain) )
    	{
    		// Only strips when "@" is past position 0, so "1001@host" becomes "1001". A string
    		// starting with "@" is left whole.
    		int index = dispName.indexOf("@");
    		if (index > 0)
    		{   
				dispName = (String) dispName.subSequence(0, index);
    		}
    	}
		
		// The lookup count minus one. Three contacts sharing the number append "(+2 …)", while one
		// or zero matches (0 or -1) append nothing.
		int numAdditionalContacts = -1;
		if ( null != mCall1 )
			numAdditionalContacts = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getNumberOfContactsByPhoneNumber(mCall1.getRemoteUser()) - 1;

		if ( numAdditionalContacts > 0 )
			dispName += "(+" + numAdditionalContacts + " " + LocalString.getStr(R.string.tInCallExtraContacts) + ")";		
		
		mTvDisplayName_Incall.setText( dispName );			
		
		String codec = mCall1.getMediaCodec();
		Boolean isEncrypted = mCall1.getIsEncrypted();
		mTvCodec_Incall.setText(LocalString.getStr(R.string.tCodec, codec));			
		mTvCallMediaEncrypted_Incall.setVisibility(isEncrypted ? View.VISIBLE : View.GONE);

		mTvCodec_Incall.setVisibility(mSettingsUiCtrl.getBool(ESetting.HideAudioCodec) ? View.GONE : View.VISIBLE);
		
		// Icon
		Bitmap androidPhoto = null;
		// androidPhoto is loaded only when a photo id exists, so in the no-id branch below it is
		// always null.
		if ( mCall1 != null && mCall1.getRemotePhotoId() != null )
			androidPhoto = mCall1.getPhoto();

		ISettingsUiCtrlActions events = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();			
		if ( events.getBool(ESetting.ContactImage) )
		{
			// With a photo id, the remote photo wins over the Android photo. If neither is
			// available, the view keeps whatever image it already had.
			if(mCall1.getRemotePhotoId() != null) {
				if (mCall1.getRemotePhoto() == null) {
					if ( androidPhoto != null )
		        		mIvContactImage.setImageBitmap( androidPhoto );
				}
				else {
					mIvContactImage.setImageBitmap( mCall1.getRemotePhoto() );
				}
	        }
	        else {
	        	if ( androidPhoto != null )
	        		mIvContactImage.setImageBitmap( androidPhoto );
	        	else
	        	{
	        		// Shows the avatar first. When call info is non-empty and Genband is enabled,
	        		// a background load may later replace it.
	        		mIvContactImage.setImageResource(R.drawable.company_avatar); 
	        		
	        		if(mCall1 != null && mCall1.getCallInfo() != null && !mCall1.getCallInfo().equals(""))
	        		{
    					if(events.genbandEnabled())
    					{
    						GenbandUtils.loadPhotoBitmapOnDifferentThread(mIvContactImage, mCall1);
    					}
	        				
	        		} else
	        			mIvContactImage.setImageResource(R.drawable.company_avatar);	        		
	        	}
	        }
		}
		else
		{
			mIvContactImage.setImageResource(R.drawable.company_avatar);
		}
        
        // Runs before the speakerphone state is read, so the toggle reflects the state after this
        // call.
        verifySpeakerPhoneOnAtHugeScreen();
        
        boolean speakerOn = SipStackManager.getInstance().getSoundMgr().isSpeakerphoneOn();
        
        mTibSpeakerphone_Incall.setChecked( speakerOn );

        
        boolean isMuted = getPhoneUICtrl().isMicrophoneMuted();
        mTibMute_Incall.setChecked(isMuted);
        mTibHoldCall_Incall.setChecked(mCall1.getOnHold());

        // Add Call is disabled while a native call is in progress. onNativeCallTerminated
        // re-enables it.
        if (getPhoneUICtrl().isNativeCallInProgress()) {
            mIbAddCall_Incall.setEnabled(false);
            mIbAddCall_Incall.setImageResource(R.drawable.btn_add_call_disabled);
        } else {
            mIbAddCall_Incall.setEnabled(true);
            mIbAddCall_Incall.setImageResource(R.drawable.btn_add_call);
        }
        
        // Meters are shown only when the feature flag and the user setting are both on.
        boolean showVuMeter = events.getBool(ESetting.FeatureAudioMeters) && events.getBool(ESetting.ShowAudioMeters);
        mIvSpeakVuMeter_Incall.setVisibility(showVuMeter?View.VISIBLE:View.GONE);
        mIvMicVuMeter_Incall.setVisibility(showVuMeter?View.VISIBLE:View.GONE);
		 // The indicator is lit only while recording is active and not paused.
		 _updateRecordingIndicator(mIvRecordingIndicator_Incall, 
		 		getPhoneUICtrl().isCallRecordingActive() && ! getPhoneUICtrl().isCallRecordingPaused());

		
		// Local hold takes precedence over remote hold. A connecting state overrides both texts at
		// the next step.
		if ( mCall1.getOnHold() )
			s = LocalString.getStr( R.string.tOnHold );
		else if (mCall1.getRemoteHold())
			s = LocalString.getStr(R.string.tOnHoldbyOtherParty);
		else			
			s = LocalString.getStr( R.string.tInCall );

        if(mCall1.getCallState() == ICallStateObserver.ECallStates.STATE_CONNECTING)
        	mTvCallState_Incall.setText(R.string.tConnecting);
		else
			mTvCallState_Incall.setText( s );

		// Video is disabled while either side holds the call.
		mIbVideo_Incall.setEnabled(!mCall1.getOnHold() && !mCall1.getRemoteHold());
		updateVideoBtnVisibilityInCall();
		
		// Set after the contact image logic, so a Facebook picture, when present and ContactImage
		// is on, replaces any image chosen above.
		Bitmap facebookProfilePic =  getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents().getFriendProfilePicture(mFacebookFriend1Id);
		if ( facebookProfilePic != null  && mSettingsUiCtrl.getBool(ESetting.ContactImage)) 
		{
			mIvContactImage.setImageBitmap( facebookProfilePic );
		}

		mIvContactDetailsChevron.setOnClickListener(this);
		
        CallData call2 = mCall2 != null
                ? mCall2
                : mCall1;
		
		// The chevron is visible when a device contact id is found (id > -1) or when a Genband
		// contact matches. The Genband search runs only when no id was found: first by bare user,
		// then by user with domain, and the first match is used.
		int contactID = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getContactIDByNumber(call2.getRemoteUser());	
		GenbandContactDataObject contact = null;
		if (contactID < 0 && mSettingsUiCtrl.genbandEnabled())
		{
			IGenbandContactUICtrlEvents evnt = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();

			List<GenbandContactDataObject> contacts = evnt.getContactByNumber(call2.getRemoteUser(), call2.getAccountNickname());				
			if (contacts.isEmpty())
				contacts = evnt.getContactByNumber(call2.getRemoteUserWithDomain(), call2.getAccountNickname());
			
			if (!contacts.isEmpty())
				contact = contacts.get(0);	
		}

		if (contactID > -1 || contact != null)
			mIvContactDetailsChevron.setVisibility(View.VISIBLE);
		else
			mIvContactDetailsChevron.setVisibility(View.GONE);

        // When calling voicemail, show the DTMF keypad once per call
        long callStartTimestamp = mCall1.getCallStartTimestamp();
        // Opens the keypad only for a voicemail call whose start timestamp was not seen before, so
        // later restarts of this screen during the same call skip it.
        if ( mOldCallStartTimeStamp != callStartTimestamp
                && TextUtils.equals(mCall1.getContactDisplayName(), LocalString.getStr(R.string.tVoiceMail))) {
            showDTMFKeypad();
            mOldCallStartTimeStamp = callStartTimestamp;
        }

		// The general font pass runs first. The two calls after it then apply the true font
		// variant to the name and state labels, which the general pass would otherwise have set.
		Utils.applyFontsToAllChildViews(getScreenLayout(), false);
		Utils.applyFontToTextView(mTvDisplayName_Incall, true);
		Utils.applyFontToTextView(mTvCallState_Incall, true);
    }
		
	@Override
	public void onNativeCallTerminated() {
        // Null check, because this event can arrive before initViewObjects has assigned the
        // button.
        if (mIbAddCall_Incall != null) {
            mIbAddCall_Incall.setEnabled(true);
            mIbAddCall_Incall.setImageResource(R.drawable.btn_add_call);
        }
	}

	@Override
	public void onFacebookPublishCompleted(FacebookController.FacebookPublishState state) {
		// not needed here        
	}
}
