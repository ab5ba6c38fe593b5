/*
 * Shows the conference screen for two calls, mCall1 and mCall2. On each start it links the buttons
 * to this screen, caches the views of the layout, and fills in each party's name, number, codec,
 * photo, hold state and indicators. mapColoringViews tells the superclass which color settings
 * paint which views. Most view and call fields are inherited from IncallPhoneScreen, and the
 * cached views are stored back into them so shared in-call code can reach this layout. onStart
 * must run the superclass start before filling the screen, and must fill it before the audio
 * output button is updated.
 */
package com.lanvino.voip.ui.phone;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.settings.ESetting;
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

/**
 * Conference variant of the in-call screen; the superclass inflates the layout this class names
 * and applies the color mappings it registers.
 */
public class InConference extends IncallPhoneScreen {

    /*
     *  PHONE_INCALL___IN_CONFERENCE layout.
     */

    @Override
    protected int getLayoutResourceId() {
        // The superclass inflates this layout, so every view id looked up below must exist in it.
        return R.layout.phone_in_conference_2;
    }

    /**
     * Keeps no state of its own; the activity is only passed on to the superclass.
     */
    public InConference(MainActivity mai) {
        super(mai);
    }

    @Override
    protected void mapColoringViews() {
        // The superclass mappings are added first and then extended. Each call pairs a view id
        // with a text-color setting and a background setting, passing null where the view uses
        // only one of them.
        super.mapColoringViews();
        addColorViewMapping(R.id.inConference_topDimmedArea, null, ESetting.ColorCallBackground);
        addColorViewMapping(R.id.tvDisplayName1_InConference, ESetting.ColorCallText, null);
        addColorViewMapping(R.id.tvCallState1_InConference, ESetting.ColorCallText, null);
        addColorViewMapping(R.id.tvTime1_InConference, ESetting.ColorCallText, null);
        addColorViewMapping(R.id.tvExtension1_InConference, ESetting.ColorCallText, null);
        addColorViewMapping(R.id.ivContactDetailsChevron1_InConference, ESetting.ColorCallText, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.inConference_bottomDimmedArea, null, ESetting.ColorCallBackground);
        addColorViewMapping(R.id.tvDisplayName2_InConference, ESetting.ColorCallText, null);
        addColorViewMapping(R.id.tvCallState2_InConference, ESetting.ColorCallText, null);
        addColorViewMapping(R.id.tvTime2_InConference, ESetting.ColorCallText, null);
        addColorViewMapping(R.id.tvExtension2_InConference, ESetting.ColorCallText, null);
        addColorViewMapping(R.id.ivContactDetailsChevron2_InConference, ESetting.ColorCallText, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.llColoredSemiTransparentArea1_InConference, null, ESetting.ColorSelection);
        addColorViewMapping(R.id.tvRecordingState_InConference, ESetting.ColorCallText, null);
        addColorViewMapping(R.id.llPoorNetworkIndicator_InConference, null, ESetting.ColorSelection);
        // The network-issue label also takes the Inverse coloring mode, unlike the plain mappings
        // around it.
        addColorViewMapping(R.id.tvNetworkIssue_InConf, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Inverse);
        addColorViewMapping(R.id.tvCallMediaEncrypted1_InConference, ESetting.ColorCallText, ESetting.ColorSelection);
        addColorViewMapping(R.id.tvCallMediaEncrypted2_InConference_UNUSED, ESetting.ColorCallText, ESetting.ColorSelection);
        addColorViewMapping(R.id.inConference_callControlLayout, null, ESetting.ColorCallBackground);
        addColorViewMapping(R.id.tvCodec1_InConference, ESetting.ColorCallText, null);
        addColorViewMapping(R.id.tvCodecSlash_InConference, ESetting.ColorCallText, null);
        addColorViewMapping(R.id.tvCodec2_InConference, ESetting.ColorCallText, null);
        addColorViewMapping(R.id.tibMute_InConference, null, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.ibDtmfKeypad_InConference, ESetting.ColorCallText, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.tibSpeakerphone_InConference, null, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.ibIncallDeviceOutput_InConference, ESetting.ColorCallText, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.tibHoldCall_InConference, null, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.ibSplit_InConference, ESetting.ColorCallText, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.ibHangupAllCalls_InConference, null, ESetting.ColorBrandDefault);
    }

    /**
     * Rebuilds the whole screen from the current state of both calls, so it can be called again
     * and simply overwrites every view.
     */
    private void showInConferenceScreen() {
        // Both mCall1 and mCall2 are read below, so nothing is drawn or linked unless the
        // controller reports at least two calls. For example, with a single call left, the method
        // returns and the views keep their previous content.
        if (getPhoneUICtrl().getCallCount() < 2) {
            return;
        }

        // The screen itself is the click listener for all nine controls, so any new control in
        // this layout also needs a line here.
        getScreenLayout().findViewById(R.id.ibSplit_InConference).setOnClickListener(this);
        getScreenLayout().findViewById(R.id.ibHangupAllCalls_InConference).setOnClickListener(this);
        getScreenLayout().findViewById(R.id.ibHangupCall_InConference_Bottom).setOnClickListener(this);
        getScreenLayout().findViewById(R.id.ibBackToCall_Incall).setOnClickListener(this);
        getScreenLayout().findViewById(R.id.tibMute_InConference).setOnClickListener(this);
        getScreenLayout().findViewById(R.id.ibDtmfKeypad_InConference).setOnClickListener(this);
        getScreenLayout().findViewById(R.id.tibSpeakerphone_InConference).setOnClickListener(this);
        getScreenLayout().findViewById(R.id.tibHoldCall_InConference).setOnClickListener(this);
        getScreenLayout().findViewById(R.id.ibIncallDeviceOutput_InConference).setOnClickListener(this);

        // Display the UI Components and initialize them.
        mTvDisplayName1_InConference = (TextView) getScreenLayout().findViewById(R.id.tvDisplayName1_InConference);
        mTvExtension1_InConference = (TextView) getScreenLayout().findViewById(R.id.tvExtension1_InConference);
        mTvCallState1_InConference = (TextView) getScreenLayout().findViewById(R.id.tvCallState1_InConference);
        mTvTime1_InConference = (TextView) getScreenLayout().findViewById(R.id.tvTime1_InConference);
        mTvCodec1_InConference = (TextView) getScreenLayout().findViewById(R.id.tvCodec1_InConference);
        mIvPicture1_InConference = (ImageView) getScreenLayout().findViewById(R.id.ivContactImage1_InConference);
        mTvCallMediaEncypted1_InConference = (TextView) getScreenLayout().findViewById(R.id.tvCallMediaEncrypted1_InConference);
        mIvRecordingIndicator_InConference = (ImageView) getScreenLayout().findViewById(R.id.ivRecordingState_InConference);
        mIvMicVuMeter_InConference = (ImageView) getScreenLayout().findViewById(R.id.ivMicVuMeter_InConference);
        mIvSpeakVuMeter_InConference = (ImageView) getScreenLayout().findViewById(R.id.ivSpeakVuMeter_InConference);

        mTvDisplayName2_InConference = (TextView) getScreenLayout().findViewById(R.id.tvDisplayName2_InConference);
        mTvExtension2_InConference = (TextView) getScreenLayout().findViewById(R.id.tvExtension2_InConference);
        mTvCallState2_InConference = (TextView) getScreenLayout().findViewById(R.id.tvCallState2_InConference);
        mTvTime2_InConference = (TextView) getScreenLayout().findViewById(R.id.tvTime2_InConference);
        mTvCodec2_InConference = (TextView) getScreenLayout().findViewById(R.id.tvCodec2_InConference);
        mIvPicture2_InConference = (ImageView) getScreenLayout().findViewById(R.id.ivContactImage2_InConference);
        mTvCallMediaEncypted2_InConference = (TextView) getScreenLayout().findViewById(R.id.tvCallMediaEncrypted2_InConference_UNUSED);
        mTibSpeakerphone_InConference = (ToggleImageButton) getScreenLayout().findViewById(R.id.tibSpeakerphone_InConference);
        mDeviceOutput_InConference = (ImageView) getScreenLayout().findViewById(R.id.ibIncallDeviceOutput_InConference);
        mTibMute_InConference = (ToggleImageButton) getScreenLayout().findViewById(R.id.tibMute_InConference);
        mTibHoldCall_InConference = (ToggleImageButton) getScreenLayout().findViewById(R.id.tibHoldCall_InConference);

        // TextView needs the selected state for marquee scrolling, so long names and state texts
        // can scroll when the layout enables it.
        mTvDisplayName1_InConference.setSelected(true);
        mTvDisplayName2_InConference.setSelected(true);
        mTvCallState1_InConference.setSelected(true);
        mTvCallState2_InConference.setSelected(true);
        mPoorNetworkQualityInidicator_InConference = (LinearLayout) getScreenLayout().findViewById(R.id.llPoorNetworkIndicator_InConference);
        mIvContactDetailsChevron1_InConference = (ImageView)getScreenLayout().findViewById(R.id.ivContactDetailsChevron1_InConference);
        mIvContactDetailsChevron2_InConference = (ImageView)getScreenLayout().findViewById(R.id.ivContactDetailsChevron2_InConference);

        // Marks which in-call layout is active, so code shared across layouts knows the conference
        // views are current.
        mCurrentIncallLayout = EIncallLayout.eInConference;

        // Points the shared current-indicator fields at this layout's views, so shared recording
        // and VU-meter updates draw here rather than on another layout.
        mCurrIvRecordingIndicator = mIvRecordingIndicator_InConference;
        mCurrIvMicVuMeter = mIvMicVuMeter_InConference;
        mCurrIvSpeakVuMeter = mIvSpeakVuMeter_InConference;

        // Keeps the bottom container in an inherited field for use outside this method.
        View bottomContainer = getScreenLayout().findViewById(R.id.llBottomContainer_InConference);
        mBottomContainer_InConference = bottomContainer;

        // Display the remote parties' names and numbers; without a display name the address is shown instead.
        String l_adress1 = mCall1.getRemoteUser();
        String l_displayName1 = mCall1.getRemoteDisplayName();
        String addr1address;

        // With no display name, the address is used as the name and the secondary line is left
        // empty. For example, name "" and address "1001" give the name "1001" and an empty
        // addr1address. Otherwise the address is kept for the secondary line.
        if (TextUtils.isEmpty(l_displayName1)) {
            l_displayName1 = l_adress1;
            addr1address = "";
        } else {
            addr1address = l_adress1;
        }

        String l_adress2 = mCall2.getRemoteUser();
        String l_displayName2 = mCall2.getRemoteDisplayName();
        String addr2address;
        if (TextUtils.isEmpty(l_displayName2)) {
            l_displayName2 = l_adress2;
            addr2address = "";
        }

        else {
            addr2address = l_adress2;
        }


        // Three formatting paths, chosen by Utils flags: Metaswitch-formatted numbers, raw
        // addresses for Phytter, and the phone controller's formatter for everything else.
        if (Utils.isMetaswitch()) {
            String metaSwitchDisplay1  = Validator.getMetaswitchFormattedNumber(l_adress1);
            String metaSwitchDisplay2  = Validator.getMetaswitchFormattedNumber(l_adress2);

            // This test is true both after the empty-name fallback and when a real display name
            // equals the address. In the second case addr1address still holds the address, so this
            // branch shows it again on the extension line. The other two paths write "" there
            // instead.
            if (l_displayName1.equals(l_adress1)) {
                mTvDisplayName1_InConference.setText(metaSwitchDisplay1);
                mTvExtension1_InConference.setText(addr1address);
            }
            else {
                mTvDisplayName1_InConference.setText(l_displayName1);
                mTvExtension1_InConference.setText(metaSwitchDisplay1);
            }

            if (l_displayName2.equals(l_adress2)) {
                mTvDisplayName2_InConference.setText(metaSwitchDisplay2);
                mTvExtension2_InConference.setText(addr2address);
            }
            else {
                mTvDisplayName2_InConference.setText(l_displayName2);
                mTvExtension2_InConference.setText(metaSwitchDisplay2);
            }
        }
        else if (Utils.isPhytter()) {
            // No number formatting here; the raw address is shown as it came from the call.
            if (l_displayName1.equals(l_adress1)) {
                mTvDisplayName1_InConference.setText(l_adress1);
                mTvExtension1_InConference.setText("");
            }
            else {
                mTvDisplayName1_InConference.setText(l_displayName1);
                mTvExtension1_InConference.setText(addr1address);
            }

            if (l_displayName2.equals(l_adress2)) {
                mTvDisplayName2_InConference.setText(l_adress2);
                mTvExtension2_InConference.setText("");
            }
            else {
                mTvDisplayName2_InConference.setText(l_displayName2);
                mTvExtension2_InConference.setText(addr2address);
            }
        }
        else {
            // The default path passes numbers through the phone UI controller's formatter, with
            // the flag set to true, both for the name line and for the extension line.
            if (l_displayName1.equals(l_adress1)) {
                mTvDisplayName1_InConference.setText(getMainActivity().getUIController().getPhoneUICBase()
                        .getUICtrlEvents().getFormattedNumber(l_adress1, true));
                mTvExtension1_InConference.setText("");
            }
            else {
                mTvDisplayName1_InConference.setText(l_displayName1);
                mTvExtension1_InConference.setText(getMainActivity().getUIController().getPhoneUICBase()
                        .getUICtrlEvents().getFormattedNumber(addr1address, true));
            }
            if (l_displayName2.equals(l_adress2)) {
                mTvDisplayName2_InConference.setText(getMainActivity().getUIController().getPhoneUICBase()
                        .getUICtrlEvents().getFormattedNumber(l_adress2, true));
                mTvExtension2_InConference.setText("");
            }
            else {
                mTvDisplayName2_InConference.setText(l_displayName2);
                mTvExtension2_InConference.setText(getMainActivity().getUIController().getPhoneUICBase()
                        .getUICtrlEvents().getFormattedNumber(addr2address, true));
            }
        }

        // Display codec.
        String l_codec1 = mCall1.getMediaCodec();
        String l_codec2 = mCall2.getMediaCodec();
        // Only the first party's encryption is read; l_encryptionOn2 stays false, so the second
        // encryption view is always set to GONE.
        Boolean l_encryptionOn1 = mCall1.getIsEncrypted();
        mCall1.getIsEncrypted();
        // The second encryption indicator is never shown.
        Boolean l_encryptionOn2 = false;
        mTvCodec1_InConference.setText(LocalString.getStr(R.string.tCodec, l_codec1));
        mTvCallMediaEncypted1_InConference.setVisibility(l_encryptionOn1 ? View.VISIBLE : View.GONE);
        mTvCodec2_InConference.setText(LocalString.getStr(R.string.tCodec, l_codec2));
        mTvCallMediaEncypted2_InConference.setVisibility(l_encryptionOn2 ? View.VISIBLE : View.GONE);

        // The HideAudioCodec setting hides the whole codec row, which covers both codecs and the
        // slash between them.
        getScreenLayout().findViewById(R.id.llCodecInfo_Conference).setVisibility(
                mSettingsUiCtrl.getBool(ESetting.HideAudioCodec) ? View.GONE : View.VISIBLE);

        // Display contact image.
        {
            // Precedence for the first photo is a Facebook profile picture, then the contact
            // photo, then the company avatar. The contact photo is loaded only when a photo id
            // exists, and any photo is shown only while the ContactImage setting is on.
            Bitmap contactBitmp = null;
            if (mCall1.getRemotePhotoId() != null) {
                contactBitmp = mCall1.getPhoto();
            }

            // And last, but not least - the facebook profile picture if there's one.
            Bitmap bitmap = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents().getFriendProfilePicture(mCall1.getRemoteUserFacebookUid());
            if (bitmap != null) {
                contactBitmp = bitmap;
            }

            if (contactBitmp != null && mSettingsUiCtrl.getBool(ESetting.ContactImage)) {
                mIvPicture1_InConference.setImageBitmap(contactBitmp);
            }
            else {
                mIvPicture1_InConference.setImageResource(R.drawable.company_avatar);
            }
        }

        // Display the second contact image.
        {
            // The second party gets no Facebook lookup, only the contact photo or the company
            // avatar.
            Bitmap contactBitmp = null;
            if (mCall2.getRemotePhotoId() != null) {
                contactBitmp = mCall2.getPhoto();
            }

            if (contactBitmp != null && mSettingsUiCtrl.getBool(ESetting.ContactImage)) {
                mIvPicture2_InConference.setImageBitmap(contactBitmp);
            }
            else {
                mIvPicture2_InConference.setImageResource(R.drawable.company_avatar);
            }
        }

        // Update speaker and mic mute state
        {
            // The speaker check runs before the speakerphone state is read, so the toggle shows
            // the state as it is after that check.
            verifySpeakerPhoneOnAtHugeScreen();
            boolean speakerOn = SipStackManager.getInstance().getSoundMgr().isSpeakerphoneOn();
            mTibSpeakerphone_InConference.setChecked(speakerOn);

            boolean muteOn = getPhoneUICtrl().isMicrophoneMuted();
            mTibMute_InConference.setChecked(muteOn);
            // The hold toggle follows mCall1's local hold only; mCall2's hold shows only in its
            // state text.
            mTibHoldCall_InConference.setChecked(mCall1.getOnHold());
        }

        // Display Audio Meter LEDs if their usage is enabled in settings.
        {
            ISettingsUiCtrlActions settingsCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
            boolean levelMetersEnabled = settingsCtrl.getBool(ESetting.FeatureAudioMeters);
            // The meters show only when the audio-meter feature and the user's show setting are
            // both on; if either is off, both meters become GONE.
            boolean meterVisibility = levelMetersEnabled && settingsCtrl.getBool(ESetting.ShowAudioMeters);
            int mvisibility = meterVisibility ? View.VISIBLE : View.GONE;
            mIvSpeakVuMeter_InConference.setVisibility(mvisibility);
            mIvMicVuMeter_InConference.setVisibility(mvisibility);
        }

        // Display Recording indicator.
        boolean recording = getPhoneUICtrl().isCallRecordingActive() && !getPhoneUICtrl().isCallRecordingPaused();
        _updateRecordingIndicator(mIvRecordingIndicator_InConference, recording);

        {
            // Local hold wins over remote hold, which wins over the plain conference state. For
            // example, a call on hold at both ends shows tOnHold.
            int state1 = R.string.tInConference;
            if (mCall1.getOnHold())
                state1 = R.string.tOnHold;
            else if (mCall1.getRemoteHold())
                state1 = R.string.tOnHoldbyOtherParty;

            mTvCallState1_InConference.setText(LocalString.getStr(state1));

            int state2 = R.string.tInConference;
            if (mCall2.getOnHold())
                state2 = R.string.tOnHold;
            else if (mCall2.getRemoteHold())
                state2 = R.string.tOnHoldbyOtherParty;
            mTvCallState2_InConference.setText(LocalString.getStr(state2));
        }

        // The chevrons always get this screen as their listener, even when one is hidden just
        // below.
        mIvContactDetailsChevron1_InConference.setOnClickListener(this);
        mIvContactDetailsChevron2_InConference.setOnClickListener(this);

        // If the call user is not saved in the contact list, don't show the chevron in Incall screen
        IContactsUICtrlEvents uiCtrlEvent = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
        // Any id above -1, including 0, counts as a saved contact and shows the chevron. A result
        // of -1 or lower hides it.
        long contactId = uiCtrlEvent.getContactIDByNumber(mCall1.getRemoteUser());
        if (contactId > -1 )
            mIvContactDetailsChevron1_InConference.setVisibility(View.VISIBLE);
        else
            mIvContactDetailsChevron1_InConference.setVisibility(View.GONE);

        contactId = uiCtrlEvent.getContactIDByNumber(mCall2.getRemoteUser());
        if (contactId > -1 )
            mIvContactDetailsChevron2_InConference.setVisibility(View.VISIBLE);
        else
            mIvContactDetailsChevron2_InConference.setVisibility(View.GONE);

        {
            // The base font goes on every child first; the four name and state views are then
            // given the other font variant. Swapping the order would undo that second step.
            Utils.applyFontsToAllChildViews(getScreenLayout(), false);
            Utils.applyFontToTextView(mTvDisplayName1_InConference, true);
            Utils.applyFontToTextView(mTvDisplayName2_InConference, true);
            Utils.applyFontToTextView(mTvCallState1_InConference, true);
            Utils.applyFontToTextView(mTvCallState2_InConference, true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs after the superclass start, then refreshes the screen from the live calls each time
        // it starts.
        showInConferenceScreen();
        // Runs after the views have been cached and the call state is drawn.
        updateAudioOutputButton();
    }

    @Override
    public EScreen getScreen() {
        // Tells screen navigation that this instance is the InConference screen.
        return EScreen.InConference;
    }

    @Override
    public void onFacebookPublishCompleted(FacebookController.FacebookPublishState state) {

    }
}
