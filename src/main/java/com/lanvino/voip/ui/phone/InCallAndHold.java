/*
 * Fills the screen shown while two calls exist, putting the call in focus in the top slot and the
 * other call in the bottom slot. onStart runs the parent start, then showIncallAndHoldScreen, then
 * updateAudioOutputButton. showIncallAndHoldScreen stops early with fewer than two calls.
 * Otherwise it binds the inherited view fields, chooses the two slots, and writes names, codec,
 * timers, pictures, toggle states and call-state labels. It also updates shared parent state
 * (mActiveCallId, mCurrentIncallLayout and the mCurr* indicator views), which other code in the
 * screen reads. mapColoringViews registers the theme color settings for this layout's views.
 */
package com.lanvino.voip.ui.phone;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.ToggleImageButton;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

public class InCallAndHold extends IncallPhoneScreen
{

	/**
	 * Encryption labels for the top and bottom slots; the bottom one is always set to GONE by
	 * showIncallAndHoldScreen.
	 */
	private TextView mTvCallMediaEncryptedIncallAndHold1, mTvCallMediaEncryptedIncallAndHold2;

	public InCallAndHold( MainActivity aMainActivity ) {
		super(aMainActivity);
	}

	/**
	 * Supplies the layout that every findViewById lookup in this class resolves against.
	 */
	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.phone_incall_and_hold_2;
	}

	@Override
	public EScreen getScreen() { return EScreen.InCallAndHold; }

    /**
     * Radius passed to Utils.fastBlur when blurring the bottom-slot picture.
     */
    private final int BLUR_RADIUS  = 6;

    /**
     * Start timestamp of the last voicemail call whose keypad was opened automatically. The
     * initial -2 makes the first call seen count as new.
     */
    private long mOldCallStartTimeStamp = -2;

	private void showIncallAndHoldScreen()
	{
		// Both slots read mCall1 and mCall2, so with fewer than two calls nothing is bound or
		// drawn.
		if( getPhoneUICtrl().getCallCount() < 2 )
		{
            return;
		}

		// Click handling for the buttons and the second picture goes through this screen's
		// onClick.
		for( int id : new int[] { R.id.ibConference_IncallAndHold, R.id.ibHangupCall_IncallAndHold, R.id.ibBackToCall_Incall, R.id.ibHangupCall_IncallAndHoldBottom, R.id.ibTransferCall_IncallAndHold, R.id.tibMute_IncallAndHold, R.id.ibDtmfKeypad_IncallAndHold,
				R.id.tibSpeakerphone_IncallAndHold, R.id.ibSwap_IncallAndHold, R.id.tibHoldCall_IncallAndHold, R.id.ibVideo_IncallAndHold, R.id.ibIncallDeviceOutput_IncallAndHold,
				R.id.ivContactImage2_IncallAndHold } )
			getScreenLayout().findViewById( id ).setOnClickListener( this );

		mTvDisplayName1_IncallAndHold = (TextView) getScreenLayout().findViewById( R.id.tvDisplayName1_IncallAndHold );
		mTvExtension1_IncallAndHold = (TextView) getScreenLayout().findViewById( R.id.tvExtension1_IncallAndHold );
		mTvCallState1_IncallAndHold = (TextView) getScreenLayout().findViewById( R.id.tvCallState1_IncallAndHold );
		mTvTime1_IncallAndHold = (TextView) getScreenLayout().findViewById( R.id.tvTime1_IncallAndHold );
		mTvCodec1_IncallAndHold = (TextView) getScreenLayout().findViewById( R.id.tvCodec1_IncallAndHold );
		mIvPicture1_IncallAndHold = (ImageView) getScreenLayout().findViewById( R.id.ivContactImage1_IncallAndHold );
		mIvPicture2_IncallAndHold = (ImageView) getScreenLayout().findViewById( R.id.ivContactImage2_IncallAndHold );
		mTvCallMediaEncryptedIncallAndHold1 = (TextView) getScreenLayout().findViewById( R.id.tvCallMediaEncrypted1_IncallAndHold );
		mTvCallMediaEncryptedIncallAndHold2 = (TextView) getScreenLayout().findViewById( R.id.tvCallMediaEncrypted2_IncallAndHold_UNUSED );
		mIvRecordingIndicator_IncallAndHold = (ImageView) getScreenLayout().findViewById( R.id.ivRecordingState_IncallAndHold );
		mIvMicVuMeter_IncallAndHold = (ImageView) getScreenLayout().findViewById( R.id.ivMicVuMeter_IncallAndHold );
		mIvSpeakVuMeter_IncallAndHold = (ImageView) getScreenLayout().findViewById( R.id.ivSpeakVuMeter_IncallAndHold );
		mTvDisplayName2_IncallAndHold = (TextView) getScreenLayout().findViewById( R.id.tvDisplayName2_IncallAndHold );
		mTvExtension2_IncallAndHold = (TextView) getScreenLayout().findViewById( R.id.tvExtension2_IncallAndHold );
		mTvCallState2_IncallAndHold = (TextView) getScreenLayout().findViewById( R.id.tvCallState2_IncallAndHold );
		mTvTime2_IncallAndHold = (TextView) getScreenLayout().findViewById( R.id.tvTime2_IncallAndHold );
		mTvCodec2_IncallAndHold = (TextView) getScreenLayout().findViewById( R.id.tvCodec2_IncallAndHold );
		mTibSpeakerphone_IncallAndHold = (ToggleImageButton) getScreenLayout().findViewById( R.id.tibSpeakerphone_IncallAndHold );
		mDeviceOutput_InCallAndHold= (ImageView)getScreenLayout().findViewById(R.id.ibIncallDeviceOutput_IncallAndHold);
		mTibMute_IncallAndHold = (ToggleImageButton) getScreenLayout().findViewById( R.id.tibMute_IncallAndHold );
		mTibHoldCall_IncallAndHold = (ToggleImageButton) getScreenLayout().findViewById( R.id.tibHoldCall_IncallAndHold );
		// A TextView must be selected for marquee ellipsizing to scroll long text; the layout
		// decides whether marquee applies.
		mTvDisplayName1_IncallAndHold.setSelected( true );
		mTvDisplayName2_IncallAndHold.setSelected( true );
		mTvCallState1_IncallAndHold.setSelected( true );
		mTvCallState2_IncallAndHold.setSelected( true );
		mIbVideo_IncallAndHold = getScreenLayout().findViewById( R.id.ibVideo_IncallAndHold );
		mPoorNetworkQualityInidicator_InallAndHold = (LinearLayout) getScreenLayout().findViewById( R.id.llPoorNetworkIndicator_IncallAndHold );
		
		mIvContactDetailsChevron1_InCallAndHold = (ImageView)getScreenLayout().findViewById(R.id.ivContactDetailsChevron1_IncallAndHold);
		mIvContactDetailsChevron2_InCallAndHold = (ImageView)getScreenLayout().findViewById(R.id.ivContactDetailsChevron2_IncallAndHold);
		mBottomContainer_IncallAndHold = getScreenLayout().findViewById(R.id.llBottomContainer_InCallAndHold);

		// Set before the slots are filled, so code that checks the current layout sees the hold
		// layout.
		mCurrentIncallLayout = EIncallLayout.eIncallAndHold;
		// The top slot gets the call that is not on hold. If mCall1 is held, c1 = mCall2 and c2 =
		// mCall1.
		CallData c1 = mCall1.getOnHold() ? mCall2 : mCall1;
		CallData c2 = mCall1.getOnHold() ? mCall1 : mCall2;
		// When both calls are held, the previously focused id decides the order instead. Example:
		// both held, mActiveCallId 7 equals mCall2's id, so c1 = mCall2 and c2 = mCall1.
		if( c1.getOnHold() && mActiveCallId != -1 )
		{
			c1 = mCall1.getCallId() == mActiveCallId ? mCall1 : mCall2;
			c2 = mCall1.getCallId() == mActiveCallId ? mCall2 : mCall1;
		}
		mFacebookFriend1Id = c1.getRemoteUserFacebookUid();
		mFacebookFriend2Id = c2.getRemoteUserFacebookUid();
		// Saving the top call's id keeps the same order on the next refresh while both calls stay
		// held.
		mActiveCallId = c1.getCallId();

		// Recording and level-meter updates made elsewhere through these mCurr* fields now reach
		// this layout's views.
		mCurrIvRecordingIndicator = mIvRecordingIndicator_IncallAndHold;
		mCurrIvMicVuMeter = mIvMicVuMeter_IncallAndHold;
		mCurrIvSpeakVuMeter = mIvSpeakVuMeter_IncallAndHold;

		String remoteUser1 = c1.getRemoteUser();
		String remoteDisplayName1 = c1.getRemoteDisplayName();
		String contactMethod1 = c1.getContactMethod();
		String extension1 = "";
		// With no display name, the remote user becomes the name and the extension stays empty.
		// Otherwise the remote user is shown as the extension line.
		if( TextUtils.isEmpty( remoteDisplayName1 ) )
		{
			remoteDisplayName1 = remoteUser1;
		}
		else
		{
			extension1 = remoteUser1;
		}

		String remoteUser2 = c2.getRemoteUser();
		String remoteDisplayName2 = c2.getRemoteDisplayName();
		String contactMethod2 = c2.getContactMethod();
		String extension2 = "";
		if( TextUtils.isEmpty( remoteDisplayName2 ) )
		{
			remoteDisplayName2 = remoteUser2;
		}
		else
		{
			extension2 = remoteUser2;
		}

		// Three display styles follow: a formatted-number style, a plain style, and a default that
		// may strip the URI domain and show the contact method.
		if( Utils.isMetaswitch() )
		{
			String num1 = Validator.getMetaswitchFormattedNumber( remoteUser1 );
			String num2 = Validator.getMetaswitchFormattedNumber( remoteUser2 );

			// The equals test tells apart the case where the name fell back to the remote user.
			// Only then does the formatted number become the main line.
			if( remoteDisplayName1.equals( remoteUser1 ) )
			{
				mTvDisplayName1_IncallAndHold.setText( num1 );
				mTvExtension1_IncallAndHold.setText( extension1 );
			}
			else
			{
				mTvDisplayName1_IncallAndHold.setText( remoteDisplayName1 );
				mTvExtension1_IncallAndHold.setText( num1 );
			}

			if( remoteDisplayName2.equals( remoteUser2 ) )
			{
				mTvDisplayName2_IncallAndHold.setText( num2 );
				mTvExtension2_IncallAndHold.setText( extension2 );
			}
			else
			{
				mTvDisplayName2_IncallAndHold.setText( remoteDisplayName2 );
				mTvExtension2_IncallAndHold.setText( num2 );
			}
		}
		else if( Utils.isPhytter() )
		{
			if( remoteDisplayName1.equals( remoteUser1 ) )
			{
				mTvDisplayName1_IncallAndHold.setText( remoteUser1 );
				mTvExtension1_IncallAndHold.setText( "" );
			}
			else
			{
				mTvDisplayName1_IncallAndHold.setText( remoteDisplayName1 );
				mTvExtension1_IncallAndHold.setText( extension1 );
			}

			if( remoteDisplayName2.equals( remoteUser2 ) )
			{
				mTvDisplayName2_IncallAndHold.setText( remoteUser2 );
				mTvExtension2_IncallAndHold.setText( "" );
			}
			else
			{
				mTvDisplayName2_IncallAndHold.setText( remoteDisplayName2 );
				mTvExtension2_IncallAndHold.setText( extension2 );
			}
		}
		else
		{
			// Domain stripping runs before the equals tests below. For example, "100@host" becomes
			// "100", which no longer equals the remote user, so the else branch is taken. Because
			// ndx must be above 0, a leading "@" is kept.
			if( !mSettingsUiCtrl.getBool( ESetting.ShowUriDomain ) )
			{
				int ndx = remoteDisplayName1.indexOf( "@" );
				if( ndx > 0 )
					remoteDisplayName1 = (String) remoteDisplayName1.subSequence( 0, ndx );
				ndx = remoteDisplayName2.indexOf( "@" );
				if( ndx > 0 )
					remoteDisplayName2 = (String) remoteDisplayName2.subSequence( 0, ndx );
			}

			if( remoteDisplayName1.equals( remoteUser1 ) )
			{
				mTvDisplayName1_IncallAndHold.setText( getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber( remoteUser1, true ) );
				mTvExtension1_IncallAndHold.setText( "" );
			}
			else
			{
				mTvDisplayName1_IncallAndHold.setText( remoteDisplayName1 );
				StringBuilder sb1 = new StringBuilder();
				sb1.append( getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber( extension1, true ) );
				// The contact method is appended in parentheses only when it is non-empty, e.g.
				// "555 (mobile)".
				sb1.append( TextUtils.isEmpty( contactMethod1 ) ? "" : " (" + contactMethod1 + ")" );
				mTvExtension1_IncallAndHold.setText( sb1.toString() );
			}

			if( remoteDisplayName2.equals( remoteUser2 ) )
			{
				mTvDisplayName2_IncallAndHold.setText( getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber( remoteUser2, true ) );
				mTvExtension2_IncallAndHold.setText( "" );
			}
			else
			{
				mTvDisplayName2_IncallAndHold.setText( remoteDisplayName2 );
				StringBuilder sb2 = new StringBuilder();
				sb2.append( getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber( extension2, true ) );
				sb2.append( TextUtils.isEmpty( contactMethod2 ) ? "" : " (" + contactMethod2 + ")" );
				mTvExtension2_IncallAndHold.setText( sb2.toString() );
			}
		}


		String code1 = c1.getMediaCodec();
		String code2 = c2.getMediaCodec();
		Boolean isEncr1 = c1.getIsEncrypted();
		c2.getIsEncrypted();
		// the encryption state of the held call is never shown
		Boolean isEncr2 = false;

		// Codec and elapsed time for the top call are shown only once it is confirmed or on hold;
		// during setup both texts are cleared.
		if( c1.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED || c1.getCallState() == ICallStateObserver.ECallStates.STATE_ON_HOLD )
		{
			mTvCallMediaEncryptedIncallAndHold1.setVisibility( isEncr1 ? View.VISIBLE : View.GONE );
			mTvCallMediaEncryptedIncallAndHold2.setVisibility( isEncr2 ? View.VISIBLE : View.GONE );
			mTvCodec1_IncallAndHold.setText( LocalString.getStr( R.string.tCodec, code1 ) );
			// The call's timer value is paired with SystemClock.uptimeMillis() as the current
			// time.
			mTvTime1_IncallAndHold.setText( getFormattedCallTime( c1.getCallTimer(), SystemClock.uptimeMillis() ) );
		}
		else
		{
			mTvCodec1_IncallAndHold.setText( "" );
			mTvTime1_IncallAndHold.setText( ""  );
		}
		mTvCodec2_IncallAndHold.setText( isEncr2 ? LocalString.getStr( R.string.tEncryptedCodec, code2 ) : LocalString.getStr( R.string.tCodec, code2 ) );
		mTvTime2_IncallAndHold.setText( getFormattedCallTime( c2.getCallTimer(), SystemClock.uptimeMillis() ) );
        // One container holds both codec texts, so the HideAudioCodec setting hides both at once.
        View codecInfo = getScreenLayout().findViewById( R.id.llCodecInfo_IncallAndHold );
        codecInfo.setVisibility( mSettingsUiCtrl.getBool( ESetting.HideAudioCodec ) ? View.GONE : View.VISIBLE );

		
		Bitmap photo1 = null;
		// The contact photo is loaded only when a photo id exists. A social profile picture, when
		// found, replaces it.
		if( c1.getRemotePhotoId() != null )//contact photo id
			photo1 = c1.getPhoto();

		Bitmap incomingCallImage = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents().getFriendProfilePicture(mFacebookFriend1Id);
		if( incomingCallImage != null )
			photo1 = incomingCallImage;

		// The picture is shown only when the ContactImage setting is on; otherwise the default
		// avatar is used.
		if( photo1 != null && mSettingsUiCtrl.getBool( ESetting.ContactImage ) )
		{
			mIvPicture1_IncallAndHold.setImageBitmap( photo1 );
		}
		else
		{
			mIvPicture1_IncallAndHold.setImageResource( R.drawable.company_avatar );
		}

		Bitmap photo2 = null;
		if( c2.getRemotePhotoId() != null )
			photo2 = c2.getPhoto();

		incomingCallImage = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents().getFriendProfilePicture(mFacebookFriend2Id);
		if( incomingCallImage != null )
			photo2 = incomingCallImage;
		if( photo2 != null && mSettingsUiCtrl.getBool( ESetting.ContactImage ) )
		{
			mIvPicture2_IncallAndHold.setImageBitmap( photo2 );
		}
		else
		{
			mIvPicture2_IncallAndHold.setImageResource( R.drawable.company_avatar );
		}
		
		// The blur works on whatever drawable the bottom picture now holds, either the photo or
		// the avatar, so it must run after the image is set.
		Bitmap bm = ((BitmapDrawable) mIvPicture2_IncallAndHold.getDrawable()).getBitmap();
        Bitmap fastblur = Utils.fastBlur( bm, BLUR_RADIUS );
        mIvPicture2_IncallAndHold.setImageBitmap( fastblur );
        
		verifySpeakerPhoneOnAtHugeScreen();

		// The toggles mirror the live audio state rather than a stored value, so they stay right
		// when the screen restarts.
		boolean isSpeakerOn = SipStackManager.getInstance().getSoundMgr().isSpeakerphoneOn();
		mTibSpeakerphone_IncallAndHold.setChecked( isSpeakerOn );

		boolean isMicMuted = getPhoneUICtrl().isMicrophoneMuted();
		mTibMute_IncallAndHold.setChecked( isMicMuted );

		// The hold toggle reflects the top call only.
		mTibHoldCall_IncallAndHold.setChecked( c1.getOnHold() );
		ISettingsUiCtrlActions settingsCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
        // Meters are visible only when the feature is enabled and the user has chosen to show
        // them.
        boolean bVisible = settingsCtrl.getBool( ESetting.FeatureAudioMeters ) && settingsCtrl.getBool( ESetting.ShowAudioMeters );
		mIvSpeakVuMeter_IncallAndHold.setVisibility( bVisible ? View.VISIBLE : View.GONE );
		mIvMicVuMeter_IncallAndHold.setVisibility( bVisible ? View.VISIBLE : View.GONE );

		// A paused recording counts as off for the indicator.
		final boolean bRecordingOn = getPhoneUICtrl().isCallRecordingActive()&&!getPhoneUICtrl().isCallRecordingPaused();
		_updateRecordingIndicator( mIvRecordingIndicator_IncallAndHold, bRecordingOn );

		// Label priority: local hold, then remote hold, then in call. A connecting call overrides
		// all three with tConnecting.
		String callState1 = c1.getOnHold() ? LocalString.getStr( R.string.tOnHold ) : c1.getRemoteHold() ? LocalString.getStr( R.string.tOnHoldbyOtherParty ) : LocalString.getStr( R.string.tInCall );
		mTvCallState1_IncallAndHold.setText( callState1 );
		if( c1.getCallState() == ICallStateObserver.ECallStates.STATE_CONNECTING )
		{
			mTvCallState1_IncallAndHold.setText( R.string.tConnecting );
		}
		else
		{
			mTvCallState1_IncallAndHold.setText( callState1 );
		}

		String callState2 = c2.getOnHold() ? LocalString.getStr( R.string.tOnHold ) : c2.getRemoteHold() ? LocalString.getStr( R.string.tOnHoldbyOtherParty ) : LocalString.getStr( R.string.tInCall );
		mTvCallState2_IncallAndHold.setText( callState2 );
		if( c2.getCallState() == ICallStateObserver.ECallStates.STATE_CONNECTING )
		{
			mTvCallState2_IncallAndHold.setText( R.string.tConnecting );
		}
		else
		{
			mTvCallState2_IncallAndHold.setText( callState2 );
		}

		// Video is enabled only when the top call is held by neither side.
		mIbVideo_IncallAndHold.setEnabled( !c1.getOnHold() && !c1.getRemoteHold() );

		updateVideoBtnVisibilityInCallAndHold();
		
		mIvContactDetailsChevron1_InCallAndHold.setOnClickListener(this);
		mIvContactDetailsChevron2_InCallAndHold.setOnClickListener(this);
		
		IContactsUICtrlEvents cbase = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents(); 
		// These follow the top (c1) and bottom (c2) slots chosen above.
		CallData activeCall = c1;
		CallData onHoldCall = c2;
		// getContactIDByNumber returns a value above -1 when a contact matches; the detail chevron
		// is shown only for a matched number.
		if ( cbase.getContactIDByNumber(activeCall.getRemoteUser()) > -1 )
			mIvContactDetailsChevron1_InCallAndHold.setVisibility(View.VISIBLE);
		else
			mIvContactDetailsChevron1_InCallAndHold.setVisibility(View.GONE);
		
		if ( cbase.getContactIDByNumber(onHoldCall.getRemoteUser()) > -1 )
			mIvContactDetailsChevron2_InCallAndHold.setVisibility(View.VISIBLE);
		else
			mIvContactDetailsChevron2_InCallAndHold.setVisibility(View.GONE);
		
		long callStartTimestamp = c1.getCallStartTimestamp();
        // The timestamp is saved only when the keypad opens. Example: a voicemail call starting at
        // T opens the keypad once and stores T; later refreshes with T skip it. A non-voicemail
        // call never updates the field.
        boolean bIsNewCall = mOldCallStartTimeStamp != callStartTimestamp;
        // open the keypad once per new voicemail call
        if( bIsNewCall && TextUtils.equals( c1.getContactDisplayName(), LocalString.getStr( R.string.tVoiceMail ) ))
        {
            showDTMFKeypad();
            mOldCallStartTimeStamp = callStartTimestamp;
        }

		// The blanket font pass must come first; the four calls after it re-apply the font with
		// true to the names and states, and would be overwritten if run before it.
		Utils.applyFontsToAllChildViews( getScreenLayout(), false );
		Utils.applyFontToTextView( mTvDisplayName1_IncallAndHold, true );
		Utils.applyFontToTextView( mTvDisplayName2_IncallAndHold, true );
		Utils.applyFontToTextView( mTvCallState1_IncallAndHold, true );
		Utils.applyFontToTextView( mTvCallState2_IncallAndHold, true );

	}

    @Override
    protected void onStart()
    {
        super.onStart();
        // The view bindings happen here, so they are redone on every start.
        showIncallAndHoldScreen();
        updateAudioOutputButton();
    }

	/**
	 * Each entry pairs a view id with up to two color settings, null leaving that setting
	 * unapplied. The network-issue text uses the Inverse coloring mode.
	 */
	@Override
	protected void mapColoringViews()
	{
		// The parent mappings are added first, and this screen adds its own after them.
		super.mapColoringViews();

		addColorViewMapping( R.id.ibTransferCall_IncallAndHold, null, ESetting.ColorBrandDefault );
		addColorViewMapping( R.id.ibSwap_IncallAndHold, null, ESetting.ColorBrandDefault );
		addColorViewMapping( R.id.ibVideo_IncallAndHold, null, ESetting.ColorBrandDefault );
		addColorViewMapping( R.id.ibTransferCall_IncallAndHold, null, ESetting.ColorBrandDefault );
		addColorViewMapping( R.id.ibTransferCall_IncallAndHold, null, ESetting.ColorBrandDefault );
		addColorViewMapping( R.id.incallAndHold_topDimmedArea, null, ESetting.ColorCallBackground );
		addColorViewMapping( R.id.tvDisplayName1_IncallAndHold, ESetting.ColorCallText, null );
		addColorViewMapping( R.id.tvCallState1_IncallAndHold, ESetting.ColorCallText, null );
		addColorViewMapping( R.id.tvTime1_IncallAndHold, ESetting.ColorCallText, null );
		addColorViewMapping( R.id.tvExtension1_IncallAndHold, ESetting.ColorCallText, null );
		addColorViewMapping( R.id.ivContactDetailsChevron1_IncallAndHold, ESetting.ColorCallText, ESetting.ColorBrandDefault );
		addColorViewMapping( R.id.incallAndHold_bottomDimmedArea, null, ESetting.ColorCallBackground );
		addColorViewMapping( R.id.tvDisplayName2_IncallAndHold, ESetting.ColorCallText, null );
		addColorViewMapping( R.id.tvCallState2_IncallAndHold, ESetting.ColorCallText, null );
		addColorViewMapping( R.id.tvTime2_IncallAndHold, ESetting.ColorCallText, null );
		addColorViewMapping( R.id.tvExtension2_IncallAndHold, ESetting.ColorCallText, null );
		addColorViewMapping( R.id.ivContactDetailsChevron2_IncallAndHold, ESetting.ColorCallText, ESetting.ColorBrandDefault );
		addColorViewMapping( R.id.llColoredSemiTransparentArea1_IncallAndHold, null, ESetting.ColorSelection );
		addColorViewMapping( R.id.tvRecordingState_IncallAndHold, ESetting.ColorCallText, null );
		addColorViewMapping( R.id.llPoorNetworkIndicator_IncallAndHold, null, ESetting.ColorSelection );
		addColorViewMapping( R.id.tvNetworkIssue_IncallAndHold, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Inverse );
		addColorViewMapping( R.id.tvCallMediaEncrypted1_IncallAndHold, ESetting.ColorCallText, ESetting.ColorSelection );
		addColorViewMapping( R.id.tvCallMediaEncrypted2_IncallAndHold_UNUSED, ESetting.ColorCallText, ESetting.ColorSelection );
		addColorViewMapping( R.id.incallAndHold_callControlLayout, null, ESetting.ColorCallBackground );
		addColorViewMapping( R.id.tvCodec1_IncallAndHold, ESetting.ColorCallText, null );
		addColorViewMapping( R.id.tvCodecSlash_IncallAndHold, ESetting.ColorCallText, null );
		addColorViewMapping( R.id.tvCodec2_IncallAndHold, ESetting.ColorCallText, null );
		addColorViewMapping( R.id.tibMute_IncallAndHold, null, ESetting.ColorBrandDefault );
		addColorViewMapping( R.id.ibDtmfKeypad_IncallAndHold, ESetting.ColorCallText, ESetting.ColorBrandDefault );
		addColorViewMapping( R.id.tibSpeakerphone_IncallAndHold, null, ESetting.ColorBrandDefault );
		addColorViewMapping( R.id.ibIncallDeviceOutput_IncallAndHold, ESetting.ColorCallText, ESetting.ColorBrandDefault );
		addColorViewMapping( R.id.tibHoldCall_IncallAndHold, null, ESetting.ColorBrandDefault );
		addColorViewMapping( R.id.ibConference_IncallAndHold, ESetting.ColorCallText, ESetting.ColorBrandDefault );
		addColorViewMapping( R.id.ibHangupCall_IncallAndHold, null, ESetting.ColorBrandDefault );
	}
    /**
     * Publish-completion events are ignored on this screen.
     */
    @Override
    public void onFacebookPublishCompleted( FacebookController.FacebookPublishState aState )
    {
    }

	
}
