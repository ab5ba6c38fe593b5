/*
 * Drives the screen shown while an outgoing call is being set up. onCreate takes a copy of the
 * call list, keeps up to three entries, and lets the last one still in the calling or early state
 * decide the call id, the name and extension labels and the contact photo. It also shows a details
 * chevron only when a contact can be found for the latest call. OnCallDataUpdated relabels the
 * screen when call data changes, and the Facebook callbacks swap in a friend's picture for the id
 * stored in mFacebookFriendId. Observers attached in the constructor stay attached until
 * onDestroy, and onClick relies on the calls and call id that onCreate stored.
 */
package com.lanvino.voip.ui.phone;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.genband.GenbandUtils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.model.GraphUser;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to clicks on the cancel button and the chevron, and receives both phone and Facebook
 * observer callbacks.
 */
public class OutgoingCallPhoneScreen extends PhoneBaseScreen implements View.OnClickListener, IFacebookUiCtrlObserver {

	private final static String		LOG_TAG					= "OutgoingCallScrn2";

	private ISettingsUiCtrlActions	mSettingsUiCtrl			= null;
	private IAccountsUiCtrlActions	mAccountsUiCtrl			= null;

	/**
	 * Stays -1 until onCreate finds a call in the calling or early state; onCreate stops early on
	 * -1, and the cancel button hangs up this id.
	 */
	private int						mOutgoingCallId			= -1;
	TextView						mTvDisplayName, mTvExtension;
	ImageView						mIvContactImage;
	private ImageView				mIvContactDetailsChevron;

	/**
	 * Filled by onCreate and onPhoneStatusChanged from a copy, so later changes to the live list
	 * do not show up here until the next copy.
	 */
	private ArrayList<CallData>		mCalls;
	/**
	 * The first three entries of mCalls; onClick and onCreate treat the highest non-null one as
	 * the current call.
	 */
	private CallData				mCall1, mCall2, mCall3;

	/**
	 * Taken from the current call and possibly null, in which case no picture is requested or
	 * applied.
	 */
	private String					mFacebookFriendId;


	/**
	 * Looks up the controllers once, wires both clickable views to this screen and attaches to two
	 * observables that onDestroy must detach from again.
	 */
	public OutgoingCallPhoneScreen(MainActivity activity) {
		super(activity);
		mSettingsUiCtrl = activity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mAccountsUiCtrl = activity.getUIController().getAccountsUICBase().getUICtrlEvents();
		getScreenLayout().findViewById(R.id.ibCancel_Outgoing).setOnClickListener(this);
		mTvDisplayName = (TextView) getScreenLayout().findViewById(R.id.tvDisplayName_Outgoing);
		mTvExtension = (TextView) getScreenLayout().findViewById(R.id.tvExtension_Outgoing);
		mIvContactImage = (ImageView) getScreenLayout().findViewById(R.id.ivContactImage_Outgoing);

		// The extension label starts empty so that it stays hidden if onCreate leaves early
		// without filling it.
		mTvExtension.setText("");

		mIvContactDetailsChevron = (ImageView) getScreenLayout().findViewById(R.id.ivContactDetailsChevron);
		mIvContactDetailsChevron.setOnClickListener(this);

		getMainActivity().getUIController().getPhoneUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getFacebookUICBase().getObservable().attachObserver(this);
	}

	/**
	 * Only asks for the picture; the bitmap comes back later through
	 * onFacebookFriendPictureChanged, which reads the same mFacebookFriendId.
	 */
	private void refreshFacebookData() {
		IFacebookUiCtrlEvents facebookCtrl = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
		if (facebookCtrl.isLoggedIn() && mFacebookFriendId != null) {
			facebookCtrl.requestFriendProfilePicture(mFacebookFriendId);
		}
	}

	@Override
	public void OnCallDataUpdated(CallData call) {
		Log.d(LOG_TAG, "OnCallDataUpdated: " + call);
		super.OnCallDataUpdated(call);

		if (call == null) {
			Log.d(LOG_TAG, "Call data is NULL!");
			return;
		}

		// The call's own photo is used only when it has a photo id and the ContactImage setting is
		// on; a Facebook picture found below replaces it.
		if (call.getRemotePhotoId() != null && getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ContactImage)) {
			mIvContactImage.setImageBitmap(call.getPhoto());
		}

		String moreContactsString = "";
		// The count includes the matched contact itself, so one is taken off: three contacts on
		// one number give 2 and the suffix "(+2 ...)", while one or zero matches give no suffix.
		int moreContacts = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getNumberOfContactsByPhoneNumber(call.getRemoteUser()) - 1;
		if (moreContacts > 0) {
			moreContactsString = "(+" + moreContacts + " " + LocalString.getStr(R.string.tInCallExtraContacts) + ")";
		}	
		
		// Compares the stripped display name with the stripped "user (method)" text; when they
		// match only the name line is set, and the extension keeps whatever text it had before.
		if (Utils.stripPhoneNumber(call.getRemoteDisplayName()) != null &&  Utils.stripPhoneNumber(call.getRemoteDisplayName()).equals(Utils.stripPhoneNumber(call.getRemoteUser() + (TextUtils.isEmpty(call.getContactMethod()) ? "" : " (" + call.getContactMethod() + ")")))) {
			mTvDisplayName.setText(call.getRemoteDisplayName() + moreContactsString);
			Log.d(LOG_TAG, "Setting display text - " + call.getRemoteDisplayName() + moreContactsString);
		} else {
			String name = call.getRemoteDisplayName() + moreContactsString;
			String extension = "" + call.getRemoteUser() + (TextUtils.isEmpty(call.getContactMethod()) ? "" : " (" + call.getContactMethod() + ")");
			// For the call grabber number, the last call's name and user are shown once the call
			// is pushed to VoIP; otherwise a fixed label is shown with no extension.
			if (getMainActivity().isCallGrabber(call.getRemoteUser())) {
				if (getPhoneUICtrl().isPushedToVoip()) {
					CallData lastCall = getPhoneUICtrl().getLastCall();
					name = lastCall.getRemoteDisplayName();
					extension = lastCall.getRemoteUser();
				} else {
					name = LocalString.getStr(R.string.tCallGrabberItem);
					extension = "";
				}
			}
			mTvDisplayName.setText(name);
			mTvExtension.setText(extension);
			Log.d(LOG_TAG, "Setting display name and extension");
		}
		
		// With no contact name and no extra-contacts suffix, the raw remote user overrides
		// whatever name was chosen above.
		if (TextUtils.isEmpty(call.getContactDisplayName()) && TextUtils.isEmpty(moreContactsString)) {
			mTvDisplayName.setText(call.getRemoteUser());
			Log.d(LOG_TAG, "Setting display name, hiding extension");
		}
		
		// An empty extension is removed from the layout rather than left as a blank line.
		int extensionVisibility = TextUtils.isEmpty(mTvExtension.getText()) ? View.GONE : View.VISIBLE;
		mTvExtension.setVisibility(extensionVisibility);
		// Overwrites the id that onCreate stored, so later picture callbacks follow the most
		// recently updated call.
		mFacebookFriendId = call.getRemoteUserFacebookUid();
		Bitmap bitmap = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents().getFriendProfilePicture(mFacebookFriendId);

		if (bitmap != null && mSettingsUiCtrl.getBool(ESetting.ContactImage)) {
			mIvContactImage.setImageBitmap(bitmap);
		}
		refreshFacebookData();
		Log.d(LOG_TAG, "Finished OnCallDataUpdated");
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.phone_outgoing_call_2;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.OutgoingCallPhoneScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Phone;
	}

	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();

		// Each view id is tied to colour settings for two slots, and a null leaves that slot
		// without a colour mapping.
		addColorViewMapping(R.id.outgoing_topDimmedArea, null, ESetting.ColorCallBackground);
		addColorViewMapping(R.id.tvDisplayName_Outgoing, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.tvExtension_Outgoing, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.ivContactDetailsChevron, ESetting.ColorCallText, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.llSemiTransparentArea_Outgoing, null, ESetting.ColorSelection);
		addColorViewMapping(R.id.tvCodecInvisible_Outgoing, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.tvCallState_Outgoing, ESetting.ColorCallText, null);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ibCancel_Outgoing) {
			// Hangs up the call that onCreate chose as the outgoing one, not necessarily the first
			// call in the list.
			getPhoneUICtrl().hangup(mOutgoingCallId);
		} else if (v.getId() == R.id.ivContactDetailsChevron) {
			Log.d(LOG_TAG, "onClick(), chevron clicked");
			IContactsUICtrlEvents contactCtrl = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
			ISettingsUiCtrlActions settingCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
			
			CallData call = null;
			// Picks the highest-numbered call that onCreate stored, the same choice used to decide
			// whether the chevron is visible.
			if (mCall3 != null) {
				call = mCall3;
			} else if (mCall2 != null) {
				call = mCall2;
			} else {
				call = mCall1;
			}
			
			// A negative id means no local contact; only then, and only when the second contact
			// source is enabled, is that source searched, first by the plain user and then by the
			// user with domain.
			int contactId = contactCtrl.getContactIDByNumber(call.getRemoteUser());
			GenbandContactDataObject genbandFriend = null;
			FacebookContactDataObject facebookFriend = null;

			if (contactId < 0 && mSettingsUiCtrl.genbandEnabled()) {
				IGenbandContactUICtrlEvents genbandContactCtrl = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
				List<GenbandContactDataObject> genbandFriends = genbandContactCtrl.getContactByNumber(call.getRemoteUser(), call.getAccountNickname());
				if (genbandFriends.isEmpty()) {
					genbandFriends = genbandContactCtrl.getContactByNumber(call.getRemoteUserWithDomain(), call.getAccountNickname());
				}
				if (!genbandFriends.isEmpty()) {
					genbandFriend = genbandFriends.get(0);
				}
			}

			// Facebook data is looked up by the local contact id only while the Facebook feature
			// is on; for a contact found only in the second source this id is negative.
			if (contactId > -1 || genbandFriend != null) {
				if (settingCtrl.getBool(ESetting.FeatureFacebook)) {
					facebookFriend = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getFacebookDataByContactId(contactId);
				}
				ContactFullInfo contact = contactCtrl.getFullContactData(contactId);
				// Falls back to converting the second-source entry when no local full contact
				// exists for the id.
				if (contact == null && mSettingsUiCtrl.genbandEnabled() && genbandFriend != null) {
					contact = GenbandContactDataConversion.getFriendsContactFullInfo(genbandFriend);
				}
				if (contact != null) {
					if (facebookFriend != null) {
						contact.setType(ContactFullInfo.ContactFullInfoType.eFacebookMerged);
						contact.setFacebookLink(facebookFriend.getLink());
						contact.setFacebookUid(facebookFriend.getId());
					}
					// The contact is stored for the details screens first, because the
					// ViewContacts screen shown next reads it from there.
					contactCtrl.setContactForScreens(contact);
					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ViewContacts);
				}
			}
		} else {
			Log.d(LOG_TAG, "onClick(), unknown button?");
		}
	}

	@Override
	protected void onCreate() {
		super.onCreate();

		Log.i(LOG_TAG, "OutgoingCallPhoneScreen.showScreen() called.");
		Bitmap bitmap = null;
		String displayName = "", extension = "", contactMethod = "";
		int moreContacts = -1;
		String moreContactsString = "";

		// Get the latest state from the call list
		mCalls = getPhoneUICtrl().getCallListCopy();
		
		//do the 1st. call
		if (mCalls.size() > 0) {
			mCall1 = mCalls.get(0);
			
			Log.d(LOG_TAG, "mCall1 state " + mCall1.getCallState().getValue());

			// Only a call still being set up (calling or early) fills the labels; a first call
			// that is already connected leaves them empty for the later calls to fill.
			if (mCall1.getCallState() == ICallStateObserver.ECallStates.STATE_CALLING || mCall1.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY) {

				mOutgoingCallId = mCall1.getCallId();
				extension = mCall1.getRemoteUser();
				contactMethod = mCall1.getContactMethod();

				int indexOf;

				// Strip the domain part of the remote user
				if (extension.contains("@")) {
					indexOf = extension.indexOf("@");
					if (indexOf > 0) {
						displayName = extension.substring(0, indexOf);
					} else {
						displayName = extension;
					}
				} else {
					displayName = extension;
				}
				
				// The grabber's display name is also written back into the call data so that other
				// readers see the substituted name.
				if (getMainActivity().isCallGrabber(extension)) {
					if (getPhoneUICtrl().isPushedToVoip()) {
						CallData lastCall = getPhoneUICtrl().getLastCall();
						displayName = lastCall.getRemoteDisplayName();
						extension = lastCall.getRemoteUser();
					} else {
						displayName = LocalString.getStr(R.string.tCallGrabberItem);
						extension = "";
					}
					mCall1.setContactDisplayName(displayName);
				} else {
					Account account = mAccountsUiCtrl.getAccount(mCall1.getAccountNickname());
					// Without an account the voicemail number is an empty string, and the check
					// below also rejects an empty display name, so no call is labelled as
					// voicemail by accident.
					String vmNumber = account != null ? account.getVoiceMailNumber() : "";
					// A contact lookup is done only when the remote display name is just the
					// number, the extension or the full URI; a real name from the network is kept
					// as is.
					if (mCall1.getRemoteDisplayName().equals(displayName) || mCall1.getRemoteDisplayName().equals(extension) || mCall1.getRemoteDisplayName().equals(mCall1.getRemoteUserWithDomain())) {
						
						ContactData contactData = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getContactByNumber(displayName);
						
						if (contactData != null) {
							displayName = contactData.getDisplayName();
						} else {
							
							// the remote display name is the voicemail number
							if (!TextUtils.isEmpty(mCall1.getRemoteDisplayName()) && mCall1.getRemoteDisplayName().equals(vmNumber)) {
								displayName = getMainActivity().getResources().getString(R.string.tVoiceMail);
							} else if (mSettingsUiCtrl.genbandEnabled()) {
								IGenbandContactUICtrlEvents genbandContactCtrl = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
								String accountNickname = mCall1.getAccountNickname();
								StringBuilder sb = new StringBuilder();
								sb.append(displayName).append("@").append(account != null ? account.getDomain() : "");
								String contactFullName = sb.toString();
								List<GenbandContactDataObject> genbandFriends = genbandContactCtrl.getContactByNumber(extension, accountNickname);
								if ((genbandFriends == null || genbandFriends.isEmpty()) && extension != null && extension.contains("@")) {
									genbandFriends = genbandContactCtrl.getContactByNumber(displayName, accountNickname);
								}
								GenbandContactDataObject genbandFriend = genbandFriends == null || genbandFriends.isEmpty() ? null : genbandFriends.get(0);
								if (genbandFriend != null) {
									displayName = genbandFriend.getDisplayName();
								} else {
									// An empty name here is filled later from the formatted
									// extension.
									displayName = "";
								}
							}
						}
					} else {
						// Keep the original call name
						displayName = mCall1.getRemoteDisplayName();
					}
				}

				if (mCall1.getRemotePhotoId() != null && mSettingsUiCtrl.getBool(ESetting.ContactImage)) {
					bitmap = mCall1.getPhoto();
				}
				// Subtracts one for the matched contact, as in OnCallDataUpdated, so only
				// additional contacts are counted.
				if (mCall1 != null) {
					moreContacts = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getNumberOfContactsByPhoneNumber(mCall1.getRemoteUser()) - 1;
				}

				if (moreContacts > 0) {
					moreContactsString = "(+" + moreContacts + " " + LocalString.getStr(R.string.tInCallExtraContacts) + ")";
				}

			}
		}
		
		// the 2nd. call, if still being set up, overrides the 1st.
		if (mCalls.size() > 1) {
			mCall2 = mCalls.get(1);
			
			// Unlike the first call, the second takes its name straight from the remote display
			// name, and it strips the domain only when the ShowUriDomain setting is off.
			if (mCall2.getCallState() == ICallStateObserver.ECallStates.STATE_CALLING || mCall2.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY) {
				mOutgoingCallId = mCall2.getCallId();
				extension = mCall2.getRemoteUser();
				displayName = mCall2.getRemoteDisplayName();

				if (!mSettingsUiCtrl.getBool(ESetting.ShowUriDomain)) {
					int indexOf = displayName.indexOf("@");
					if (indexOf > 0) {
						displayName = (String) displayName.subSequence(0, indexOf);
					}
				}
				contactMethod = mCall2.getContactMethod();
				
				if (mCall2.getRemotePhotoId() != null && mSettingsUiCtrl.getBool(ESetting.ContactImage)) {
					bitmap = mCall2.getPhoto();
				}
				
				if (mCall2 != null) {
					moreContacts = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getNumberOfContactsByPhoneNumber(mCall2.getRemoteUser()) - 1;
				}

				if (moreContacts > 0) {
					moreContactsString = "(+" + moreContacts + " " + LocalString.getStr(R.string.tInCallExtraContacts) + ")";
				}
				
				
			}
			Log.d(LOG_TAG, "mCall2 state " + mCall2.getCallState().getValue());
		}
		
		// the 3rd. call, if still being set up, overrides the previous ones
		if (mCalls.size() > 2) {
			mCall3 = mCalls.get(2);
			
			// The third call takes the remote display name unchanged, with no domain stripping and
			// no contact lookup.
			if (mCall3.getCallState() == ICallStateObserver.ECallStates.STATE_CALLING || mCall3.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY) {
				mOutgoingCallId = mCall3.getCallId();
				extension = mCall3.getRemoteUser();
				displayName = mCall3.getRemoteDisplayName();
				contactMethod = mCall3.getContactMethod();
				
				if (mCall3.getRemotePhotoId() != null && mSettingsUiCtrl.getBool(ESetting.ContactImage)) {
					bitmap = mCall3.getPhoto();
				}
				
				if (mCall3 != null) {
					moreContacts = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getNumberOfContactsByPhoneNumber(mCall3.getRemoteUser()) - 1;
				}

				if (moreContacts > 0) {
					moreContactsString = "(+" + moreContacts + " " + LocalString.getStr(R.string.tInCallExtraContacts) + ")";
				}
			}
			Log.d(LOG_TAG, "mCall3 state " + mCall3.getCallState().getValue());
		} else {
			// With exactly two calls mCall2 keeps the value set above; only the third slot is
			// always cleared, so values from an earlier run cannot linger.
			if (mCalls.size() < 2) {
				mCall2 = null;
			}
			mCall3 = null;
		}

		// No call in a setup state means no labels or photo are applied, and the chevron and
		// proximity sensor are left as they were.
		if (mOutgoingCallId == -1) {
			Log.e(LOG_TAG, "Outgoing Call State Failure");
			return;
		}

		String formatedExtension = extension;
		String formattedDisplayName = displayName;

		// Of the three branches, only the first rewrites the display name (from the extension),
		// the second keeps both values, and the third formats the extension through the phone
		// controller.
		if (Utils.isMetaswitch()) {
			formatedExtension = extension;
			formattedDisplayName = Validator.getMetaswitchFormattedNumber(extension);
		} else if (Utils.isPhytter()) {
			formattedDisplayName = displayName;
		} else {
			formatedExtension = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(extension, true);
		}

		// An empty name is replaced by the extension, which is then cleared: "" and "555 1234"
		// become a name of "555 1234" and an empty extension.
		if (formattedDisplayName.length() <= 0 && formatedExtension != null && !formatedExtension.trim().equals("")) {
			formattedDisplayName = formatedExtension;
			formatedExtension = "";
		}
		
		if (bitmap != null) {
			mIvContactImage.setImageBitmap(bitmap);
		} else {
			mIvContactImage.setImageResource(R.drawable.company_avatar);
		}
		
		String newDisplayName = formattedDisplayName + moreContactsString;
		Log.i(LOG_TAG, "mTvDisplayName=" + newDisplayName);
		Log.i(LOG_TAG, "mTvExtension=" + formatedExtension + (TextUtils.isEmpty(contactMethod) ? "" : " (" + contactMethod + ")"));
		// Both branches set the same name; the extension label is written only when the name and
		// "extension (method)" differ after stripping.
		if (Utils.stripPhoneNumber(newDisplayName) != null && Utils.stripPhoneNumber(newDisplayName).equals(Utils.stripPhoneNumber(formatedExtension + (TextUtils.isEmpty(contactMethod) ? "" : " (" + contactMethod + ")")))) {
			mTvDisplayName.setText(newDisplayName);
		} else {
			mTvDisplayName.setText(newDisplayName);
			mTvExtension.setText(formatedExtension + (TextUtils.isEmpty(contactMethod) ? "" : " (" + contactMethod + ")"));
		}
		
		// check after setting the text if remote info is empty put underlying data
		if (mTvDisplayName.getText().toString().trim().isEmpty()) {
			String text = formatedExtension + (TextUtils.isEmpty(contactMethod) ? "" : " (" + contactMethod + ")");
			mTvDisplayName.setText(text);
		}
		
		int extensionVisibility = TextUtils.isEmpty(mTvExtension.getText()) ? View.GONE : View.VISIBLE;
		mTvExtension.setVisibility(extensionVisibility);
		

		// The lock flag keeps the sensor from being activated twice; onDestroy uses it to
		// deactivate the sensor exactly once.
		if (!getProximitySensorLock()) {
			activateProximitySensor();
			setProximitySensorLock(true);
		}

		//overwrite bitmap with what is on the highest call number
		mFacebookFriendId = mCall3 == null ? mCall2 == null ? mCall1.getRemoteUserFacebookUid() : mCall2.getRemoteUserFacebookUid() : mCall3.getRemoteUserFacebookUid();
		bitmap = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents().getFriendProfilePicture(mFacebookFriendId);
		if (bitmap != null && mSettingsUiCtrl.getBool(ESetting.ContactImage)) {
			mIvContactImage.setImageBitmap(bitmap);
		}
		refreshFacebookData();

		IContactsUICtrlEvents contactCtrl = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
			
		CallData call;
		if (mCall3 != null) {
			call = mCall3;
		} else if (mCall2 != null) {
			call = mCall2;
		} else {
			call = mCall1;
		}
		
		// Repeats onClick's contact search so the chevron is visible only when tapping it would
		// find a local contact or an entry in the second contact source.
		int contactId = contactCtrl.getContactIDByNumber(call.getRemoteUser());
		GenbandContactDataObject genbandFriend = null;
		if (contactId < 0 && mSettingsUiCtrl.genbandEnabled()) {
			IGenbandContactUICtrlEvents genbandContactCtrl = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
			List<GenbandContactDataObject> genbandFriends = genbandContactCtrl.getContactByNumber(call.getRemoteUser(), call.getAccountNickname());
			if (genbandFriends.isEmpty()) {
				genbandFriends = genbandContactCtrl.getContactByNumber(call.getRemoteUserWithDomain(), call.getAccountNickname());
			}
			if (!genbandFriends.isEmpty()) {
				genbandFriend = genbandFriends.get(0);
			}
		}
		if (contactId > -1 || genbandFriend != null) {
			mIvContactDetailsChevron.setVisibility(View.VISIBLE);
		} else {
			mIvContactDetailsChevron.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the proximity sensor and detaches both observers before the base class tears
		// the screen down.
		if (getProximitySensorLock()) {
			deactivateProximitySensor();
			setProximitySensorLock(false);
		}
		getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getFacebookUICBase().getObservable().detachObserver(this);
		super.onDestroy();
	}

	public void onFacebookCurrentUserChanged(GraphUser user) {

	}

	@Override
	public void onFacebookFriendPictureChanged() {
		IFacebookUiCtrlEvents facebookCtrl = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
		Bitmap ret;
		if (facebookCtrl.isLoggedIn() && mFacebookFriendId != null) {
			ret = facebookCtrl.getFriendProfilePicture(mFacebookFriendId);
			if (ret != null && mSettingsUiCtrl.getBool(ESetting.ContactImage)) {
				mIvContactImage.setImageBitmap(ret);
			}
		}
	}

	@Override
	public void onFacebookFriendStatusChanged() {
	}

	@Override
	public void onFacebookLoginStateChanged() {
		refreshFacebookData();
	}

	@Override
	public void onFacebookPublishCompleted(FacebookController.FacebookPublishState result) {
	}

	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState eState, Object[] params) {
		super.onPhoneStatusChanged(eState, params);
		// On ringing with contact images enabled, takes a new snapshot of the calls and loads the
		// first call's photo off the UI thread into the contact image.
		if (eState == IPhoneUIEvents.EPhoneUIState.eRinging && mSettingsUiCtrl.getBool(ESetting.ContactImage)) {
			mCalls = getPhoneUICtrl().getCallListCopy();

			if (mCalls.size() > 0) {
				mCall1 = mCalls.get(0);
				GenbandUtils.loadPhotoBitmapOnDifferentThread(mIvContactImage, mCall1);
			}
		}
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
	}

	@Override
	protected void onStart() {
		super.onStart();

		((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();

		Utils.applyFontsToAllChildViews(getScreenLayout(), false);
	}

	@Override
	protected void onStop() {
		super.onStop();

		((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
	}
}
