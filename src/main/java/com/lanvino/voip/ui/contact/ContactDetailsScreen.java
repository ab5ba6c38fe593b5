/*
 * Shows the details of one contact: name, photo, company, presence, a list of phone entries, IM
 * and email actions, and, for social-linked contacts, a profile link and last status. onStart
 * takes the contact handed over by the contact UI controller and an optional entry type from the
 * screen key, fills every view, and passes the collected numbers to ContactPhoneAdapter. Later
 * updates arrive through onPresenceStatusChanged, setProfilePicture and setStatus, and all of them
 * read the mContact set in onStart. Tapping the photo opens an enlarged picture. The fade and fly
 * animations and the AnimationListener callbacks show and hide it, and back closes it before
 * leaving the screen. Subclasses decide what the edit button does.
 */
package com.lanvino.voip.ui.contact;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.discovery.ContactDiscoverySyncThread;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlActions;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo.ContactFullInfoType;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.contact.local.data.PhoneNumber.EPhoneNumberType;
import com.lanvino.common.controller.facebook.FacebookStatus;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper.EColoringMode;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contact.ContactsEditScreen.ContactEditScreenType;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract because onEditContactClicked is left to subclasses. The same instance is the click
 * listener for the action buttons and the listener for the fade animations of the enlarged
 * picture.
 */
public abstract class ContactDetailsScreen extends ContactBaseScreen implements OnClickListener, AnimationListener {

	private final static String				LOG_TAG				= ContactDetailsScreen.class.getSimpleName();

	/**
	 * Contact being shown. It is null until onStart loads it from getContactForScreens(), and the
	 * click, presence, status and picture handlers all check or dereference it.
	 */
	private ContactFullInfo					mContact;
	/**
	 * Entry type the screen was opened with. It defaults to Regular and is replaced in onStart
	 * only when the first screen instance id is a ContactViewScreenType. It picks the back target
	 * and hides presence for GenbandDirectory.
	 */
	private ContactViewScreenType			mContactType		= ContactViewScreenType.Regular;

	/**
	 * Default avatar bitmap, extracted once in the constructor. It is used when the contact has no
	 * large photo, and as a placeholder until setProfilePicture swaps in the friend picture.
	 */
	private Bitmap							mDefaultImageDrawable;
	/**
	 * The fly animations run on the enlarged photo itself, while the fade animations run on its
	 * container. onAnimationStart starts the matching fly animation when a fade begins.
	 */
	private Animation						mFlyIn				= AnimationUtils.loadAnimation(getMainActivity(), R.anim.touch_to_enlarge_in);
	private Animation						mFlyOut				= AnimationUtils.loadAnimation(getMainActivity(), R.anim.touch_to_enlarge_out);
	private Animation						mFadeIn				= AnimationUtils.loadAnimation(getMainActivity(), R.anim.fade_in);
	private Animation						mFadeOut			= AnimationUtils.loadAnimation(getMainActivity(), R.anim.fade_out);
	/**
	 * True from the moment the enlarged picture starts fading in until its fade-out ends. The back
	 * key uses it to close the picture instead of leaving the screen.
	 */
	protected boolean						mBigPictureShown;
	/**
	 * Read by setStatus, which keeps the status panel hidden while this is true.
	 */
	private boolean							mIsImageEnlarged	= false;

	/**
	 * Field initializers run after the superclass constructor and before the constructor body, so
	 * getMainActivity() and getScreenLayout() must already work once super(mainActivity) returns.
	 */
	private ISettingsUiCtrlActions			mSettingsUiCtrl		= getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
	private IFacebookUiCtrlEvents			mFacebookUICtrl		= getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
	private IAccountsUiCtrlActions			mAccountsUICtrl		= getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
	private IImageUICtrlActions				mImageUICtrl		= getMainActivity().getUIController().getImageUICBase().getUICtrlEvents();

	/**
	 * Container that holds the phone rows. The adapter fills it with the entries it receives
	 * through assignData in onStart.
	 */
	private LinearLayout					mListView			= (LinearLayout) getScreenLayout().findViewById(R.id.contacts_view_llPhoneContainer);
	private ContactPhoneAdapter				mAdapter			= new ContactPhoneAdapter(getMainActivity(), mListView, this);

	// Layout Views
	private final ContactScreenWrapper		mScreen;

	/**
	 * Entry type of the screen, carried as the first screen instance id. It is separate from the
	 * contact's own ContactFullInfoType, which decides the action buttons.
	 */
	public enum ContactViewScreenType {
		Regular, Genband, GenbandDirectory, GenbandFriend, Ldap, Buddy
	}

	public ContactDetailsScreen(MainActivity mainActivity) {
		super(mainActivity);

		// Wraps the inflated layout so later code reaches views through getters, so it must exist
		// before the listeners below are attached. All five buttons route to this class's onClick,
		// which tells them apart by view id.
		mScreen = new ContactScreenWrapper(getScreenLayout());

		// Set Listeners
		mScreen.getSendIMButton().setOnClickListener(this);
		mScreen.getSendEmailButton().setOnClickListener(this);
		mScreen.getEditContactButton().setOnClickListener(this);
		mScreen.getAddAsFriendButton().setOnClickListener(this);
		mScreen.getAddToNativeButton().setOnClickListener(this);

		// default_avatar must resolve to a BitmapDrawable for this cast to succeed.
		mDefaultImageDrawable = ((BitmapDrawable) getMainActivity().getResources().getDrawable(R.drawable.default_avatar)).getBitmap();

		Utils.applyFontsToAllChildViews(getScreenLayout(), true);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.contacts_view;
	}

	@Override
	protected void onRestoreScreenState(ScreenState aState) {

	}

	@Override
	protected void onSaveScreenState(ScreenState aState) {

	}

	/**
	 * Only starts the fade-out. onAnimationStart then starts the fly-out, and onAnimationEnd hides
	 * the container, detaches its click listener and clears mBigPictureShown. The listener is set
	 * on every call because both fades report to this class.
	 */
	private void hideFacebookBigPhotoContainer() {
		mFadeOut.setAnimationListener(this);
		mScreen.getFacebookBigPhotoContainer().startAnimation(mFadeOut);
	}

	protected void onCreate() {
		super.onCreate();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open enlarged picture and consumes the key; otherwise it leaves for
		// a list screen chosen by genbandEnabled and the entry type. Example: genband on with
		// GenbandFriend goes to eGBFriendsContactListScreen; genband off with Buddy goes to
		// BuddyListScreen; the remaining cases go to GBAllContacts or AllContacts.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mBigPictureShown) {
				hideFacebookBigPhotoContainer();
				return true;
			}

			EScreen link;
			if (getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().genbandEnabled()) {
				if (mContactType == ContactViewScreenType.GenbandFriend || mContactType == ContactViewScreenType.GenbandDirectory) {
					link = EScreen.eGBFriendsContactListScreen;
				} else {
					link = EScreen.GBAllContacts;
				}
			} else {
				if (mContactType == ContactViewScreenType.Buddy) {
					link = EScreen.BuddyListScreen;
				} else {
					link = EScreen.AllContacts;
				}
			}
			// The current screen is removed from the DetailsScreen container before the chosen
			// list is shown in that same container.
			getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, link, false);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Installs the photo tap handler, replacing any earlier one; onStart, onRefresh and
	 * setProfilePicture all call it. A tap does nothing unless getFriendProfilePicture returns a
	 * bitmap for the contact's uid.
	 */
	private void setupTouchToEnlarge() {
		Log.d(LOG_TAG, "Animation listener added: fade");
		mScreen.getContactImage().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View _v) {

				Bitmap bmp = mFacebookUICtrl.getFriendProfilePicture(mContact.getFacebookUid());
				if (bmp != null) {
					mScreen.getFacebookBigPhoto().setImageBitmap(bmp);

					// The container starts INVISIBLE so it does not appear before the fade.
					// onAnimationStart makes it VISIBLE as mFadeIn begins and starts the fly-in of
					// the photo.
					mScreen.getFacebookBigPhotoContainer().setVisibility(View.INVISIBLE);
					mFadeIn.setAnimationListener(ContactDetailsScreen.this);
					mScreen.getFacebookBigPhotoContainer().startAnimation(mFadeIn);
					mBigPictureShown = true;

					// Tapping the enlarged picture closes it the same way back does, and
					// onAnimationEnd removes this listener again.
					mScreen.getFacebookBigPhotoContainer().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							hideFacebookBigPhotoContainer();
						}
					});
				}
			}
		});
	}

	/**
	 * Resets the enlarged-picture state without animation: the flag is cleared, the container is
	 * gone and not clickable, and then the tap handler is reinstalled.
	 */
	protected void onRefresh() {
		super.onRefresh();
		mBigPictureShown = false;
		mScreen.getFacebookBigPhotoContainer().setVisibility(View.GONE);
		mScreen.getFacebookBigPhotoContainer().setClickable(false);
		setupTouchToEnlarge();
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}

	/**
	 * Nav bar views take ColorNavBar, with the title, note and edit icon in Inverse mode, and link
	 * texts and icons take ColorBrandTint. The add-as-friend and add-to-native buttons each get
	 * two mappings: a tinted icon, and a Simple mapping to ColorBrandDefault.
	 */
	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();

		// Top Action Bar
		addColorViewMapping(R.id.contacts_view_topActionBar, null, ESetting.ColorNavBar);
		addColorViewMapping(R.id.contacts_view_tvContactNameTitle, null, ESetting.ColorNavBar, EColoringMode.Inverse);
		addColorViewMapping(R.id.contacts_view_tvPresenceNote, null, ESetting.ColorNavBar, EColoringMode.Inverse);
		addColorViewMapping(R.id.contacts_view_ibEditContacts, null, ESetting.ColorNavBar, EColoringMode.Inverse);

		// Links
		addColorViewMapping(R.id.contacts_view_tvFacebook, ESetting.ColorBrandTint, null);
		addColorViewMapping(R.id.contacts_view_tvSendIM, ESetting.ColorBrandTint, null);
		addColorViewMapping(R.id.contacts_view_ibSendIM, ESetting.ColorBrandTint, null, EColoringMode.IconOnly);

		addColorViewMapping(R.id.contacts_view_tvSendMail, ESetting.ColorBrandTint, null);
		addColorViewMapping(R.id.contacts_view_ibSendMail, ESetting.ColorBrandTint, null, EColoringMode.IconOnly);

		addColorViewMapping(R.id.contacts_view_tvSendIM_bottom, ESetting.ColorBrandTint, null);
		addColorViewMapping(R.id.contacts_view_ibSendIM_bottom, ESetting.ColorBrandTint, null, EColoringMode.IconOnly);

		addColorViewMapping(R.id.contacts_view_ibAddAsFriend, ESetting.ColorBrandTint, null, EColoringMode.IconOnly);
		addColorViewMapping(R.id.contacts_view_ibAddToNative, ESetting.ColorBrandTint, null, EColoringMode.IconOnly);

		addColorViewMapping(R.id.contacts_view_ibAddAsFriend, null, ESetting.ColorBrandDefault, EColoringMode.Simple);
		addColorViewMapping(R.id.contacts_view_ibAddToNative, null, ESetting.ColorBrandDefault, EColoringMode.Simple);
	}

	@Override
	protected void onStart() {
		// Only the first instance id is read, and only when it is a ContactViewScreenType. Any
		// other value keeps the type from the previous start, or the Regular default.
		ArrayList<Object> instanceID = getScreenKey().getScreenInstanceId();
		if (instanceID != null && !instanceID.isEmpty()) {
			Object initial = instanceID.get(0);
			if (initial instanceof ContactViewScreenType) {
				mContactType = (ContactViewScreenType) initial;
			}
		}

		// With no contact handed over, the method logs and returns, leaving the views as they were
		// and skipping super.onStart().
		mContact = getContactUICtrl().getContactForScreens();
		if (mContact == null) {
			Log.e(LOG_TAG, "mContact is NULL");
			return;
		}
		mScreen.getContactNameTitle().setText(mContact.getDisplayNameForUI());
		mScreen.getContactNameInfo().setText(mContact.getDisplayNameForUI());

		boolean presenceEnabled = mSettingsUiCtrl.getBool(ESetting.ImPresence);
		boolean isGenband = mSettingsUiCtrl.genbandEnabled();

		Bitmap largePhotoBitmap = mContact.getLargePhoto();
		if (largePhotoBitmap == null) {
			largePhotoBitmap = mDefaultImageDrawable;
		}

		// hide status
		mScreen.getFacebookStatusLayout().setVisibility(View.GONE);
		mScreen.getFacebookIcon().setVisibility(View.GONE);

		// Merged and social-only contacts show the link row and icon, and keep the avatar
		// placeholder until setProfilePicture replaces it. Other contacts show their large photo,
		// or the default avatar when it is null, and hide every social view.
		if (mContact.getType() == ContactFullInfoType.eFacebookMerged || mContact.getType() == ContactFullInfoType.eFacebookOnly) {
			mScreen.getFacebookLayout().setVisibility(View.VISIBLE);
			mScreen.getFacebookDivider().setVisibility(View.VISIBLE);
			mScreen.getFacebookIcon().setVisibility(View.VISIBLE);
			mScreen.getFacebookLink().setText(mContact.getFacebookLink());

			final String fbContactId = mContact.getFacebookUid();
			final MainActivity main = getMainActivity();
			mScreen.getFacebookLink().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View _v) {
					try {
						if (!mFacebookUICtrl.isFacebookAppInstalled(getMainActivity())) {
							throw new Exception("Facebook native app not installed!");
						}

						String uri = "fb://profile/" + fbContactId;
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
						main.startActivity(i);
					} catch (Exception e) {
						e.printStackTrace();
						CustomToast.makeCustText(getMainActivity(), getMainActivity().getString(R.string.tFacebookNotInstalled), Toast.LENGTH_LONG)
								.show();
					}
				}
			});

			mScreen.getContactImage().setImageBitmap(mDefaultImageDrawable);
			// Both requests use the contact's uid. setProfilePicture reads the picture back
			// through getFriendProfilePicture, and setStatus reads the status through
			// getLastFriendStatus.
			mFacebookUICtrl.requestFriendProfilePicture(mContact.getFacebookUid());
			mFacebookUICtrl.requestLastStatus(mContact.getFacebookUid());
		} else {
			mScreen.getContactImage().setImageBitmap(largePhotoBitmap);
			mScreen.getFacebookLayout().setVisibility(View.GONE);
			mScreen.getFacebookDivider().setVisibility(View.GONE);
			mScreen.getFacebookIcon().setVisibility(View.GONE);
			mScreen.getFacebookStatusLayout().setVisibility(View.GONE);
		}

		String contactCompany = mContact.getCompany();

		setupTouchToEnlarge();

		// Reads back whatever bitmap the image view now holds (the default avatar or the large
		// photo) and replaces it with a circular crop. If cropToCircle returns null, the square
		// image stays.
		Bitmap roundedImage = null;
		Drawable drawableImage = mScreen.getContactImage().getDrawable();
		if (drawableImage instanceof BitmapDrawable) {
			Bitmap image = ((BitmapDrawable) drawableImage).getBitmap();
			if (image != null) {
				roundedImage = mImageUICtrl.cropToCircle(image);

				if (roundedImage != null) {
					mScreen.getContactImage().setImageBitmap(roundedImage);
				}
			}
		}

		// The company line is hidden for null or empty text.
		if (!TextUtils.isEmpty(contactCompany)) {
			mScreen.getCompany().setText(contactCompany);
			mScreen.getCompany().setVisibility(View.VISIBLE);
		} else {
			mScreen.getCompany().setVisibility(View.GONE);
		}

		// Presence is looked up by extension with domain, and the lookup is skipped entirely when
		// that is empty. With genband enabled, the contact's own presence wins and a buddy is
		// consulted only if it is a SipBuddy; otherwise only the buddy is used.
		String remoteAddress = mContact.getExtensionWithDomain();
		Presence presence = null;
		if (!TextUtils.isEmpty(remoteAddress)) {
			if (isGenband) {
				presence = mContact.getPresence();
				if (presence == null) {
					IBuddy buddy = getBuddyUICtrl().getBuddy(remoteAddress, null);
					if (buddy != null && buddy instanceof SipBuddy) {
						presence = buddy.getPresence();
					}
				}
			} else {
				IBuddy buddy = getBuddyUICtrl().getBuddy(remoteAddress, null);
				if (buddy != null)
					presence = buddy.getPresence();
			}
		}

		// Presence is shown only when one was found, ImPresence is on and the entry type is not
		// GenbandDirectory. With FeatureDisableMyStatusNote on, the note text is replaced by the
		// status name.
		if (presence != null && presenceEnabled && (mContactType.ordinal() != ContactViewScreenType.GenbandDirectory.ordinal())) {
			mScreen.getPresenceImage().setImageDrawable(presence.getStatus().getIcon());
			String presenceNote = presence.getPresenceNote();
			if (mSettingsUiCtrl.getBool(ESetting.FeatureDisableMyStatusNote)) {
				presenceNote = presence.getStatus().getString();
			}
			mScreen.getPresenceNote().setText(presenceNote);
			mScreen.getPresenceNote().setVisibility(View.VISIBLE);
			mScreen.getPresenceImage().setVisibility(View.VISIBLE);
		} else {
			mScreen.getPresenceNote().setVisibility(View.GONE);
			mScreen.getPresenceImage().setVisibility(View.GONE);
		}

		// The action buttons follow the contact's own type, not mContactType. Directory entries
		// offer only add-as-friend, and LDAP entries offer only edit; both also drop the presence
		// icon. Every other type offers only edit, so add-to-native is hidden in all three
		// branches.
		if (mContact.getType() == ContactFullInfoType.eGenbandDirectory) {
			mScreen.getEditContactButton().setVisibility(View.GONE);
			mScreen.getAddAsFriendButton().setVisibility(View.VISIBLE);
			mScreen.getAddToNativeButton().setVisibility(View.GONE);

			mScreen.getPresenceImage().setVisibility(View.GONE);
		} else if (mContact.getType() == ContactFullInfoType.eLdap) {
			Log.d(LOG_TAG, "viewing ldap");
			mScreen.getAddToNativeButton().setVisibility(View.GONE);
			mScreen.getPresenceImage().setVisibility(View.GONE);
			mScreen.getAddAsFriendButton().setVisibility(View.GONE);
			mScreen.getEditContactButton().setVisibility(View.VISIBLE);
		} else {
			mScreen.getEditContactButton().setVisibility(View.VISIBLE);
			mScreen.getAddAsFriendButton().setVisibility(View.GONE);
			mScreen.getAddToNativeButton().setVisibility(View.GONE);
		}

		// Only entries whose main type is ePhoneNumber are taken from getPhones(), and then every
		// softphone is appended.
		ArrayList<PhoneNumber> phones = new ArrayList<PhoneNumber>();

		for (PhoneNumber number : mContact.getPhones()) {
			if (number.getMainType() == EPhoneNumberType.ePhoneNumber) {
				phones.add(number);
			}
		}

		for (PhoneNumber number : mContact.getSoftphones()) {
			phones.add(number);
		}

		String sipAddress = mContact.getSipAddress();

		// The phone section hides only when there is no SIP address and no collected number. The
		// discovery entry appended further down is not counted here.
		int visibility = (TextUtils.isEmpty(sipAddress) && phones.size() <= 0) ? View.GONE : View.VISIBLE;
		mScreen.getPhoneContainer().setVisibility(visibility);
		mScreen.getPhoneDivider().setVisibility(visibility);

		// IM needs a remote address and either presence or genband, and the check below hides it
		// whenever ImPresence is off. Example: address set, ImPresence on and genband off gives
		// VISIBLE, while ImPresence off hides it even with genband on.
		visibility = (TextUtils.isEmpty(remoteAddress) || (!presenceEnabled && !isGenband)) ? View.GONE : View.VISIBLE;

		if (!mSettingsUiCtrl.getBool(ESetting.ImPresence)) {
			mScreen.getSendIMButton().setVisibility(View.GONE);
			mScreen.getSendIM().setVisibility(View.GONE);
		} else {
			mScreen.getSendIMButton().setVisibility(visibility);
			mScreen.getSendIM().setVisibility(visibility);
		}

		String email = mContact.getEmail();

		// The email row hides for a null or empty address, and the button shows the address itself
		// as its text.
		visibility = (TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
		mScreen.getSendEmailButton().setVisibility(visibility);
		mScreen.getSendEMail().setVisibility(visibility);

		if (isGenband)
			mScreen.getSendEmailButton().setText(email);

		mScreen.getSendEmailButton().setText(email);

		// When the display name is empty, it falls back to the first and last name joined by one
		// space.
		String contactName = mContact.getDisplayName();
		if (TextUtils.isEmpty(contactName)) {
			contactName = String.format("%s %s", mContact.getFirstName(), mContact.getLastName());
		}

		// The discovery controller is asked, by contact id, for a discovered number. If one
		// exists, it becomes an extra row labelled with the localized discovery type plus its num,
		// and its aor loses the first "sip:" (for example "sip:200@host" becomes "200@host").
		IContactDiscoveryCtrlActions discoveryCtrlEvent = BriaVoipService.Instance().GetController()
				.getContactDiscoveryCtrl().getEvents();

		ContactDiscoverySyncThread.Number n = discoveryCtrlEvent.getDiscoveryNumber(mContact.getId());

		if (n != null) {
			PhoneNumber newNumber = new PhoneNumber();
			newNumber.setMainType(EPhoneNumberType.eDiscovery);
			// Special subtype marking a discovery number
			newNumber.setSubType(-666);
			newNumber.setSubtypeLabel(getMainActivity().getResources().getString(R.string.tPhoneTypeDiscovery) + " (" + n.num + ")");
			newNumber.setNumber(n.aor.replaceFirst("sip:", ""));
			phones.add(newNumber);
		}

		// The adapter gets the final list, the SIP address and the name, and then redraws its
		// rows. The navigation screen hidden next is shown again in onStop.
		mAdapter.assignData(phones, sipAddress, contactName);
		mAdapter.refreshState();

		((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();

		super.onStart();

	}

	@Override
	protected void onStop() {
		// Closes the enlarged picture through the same fade-out that back uses, then restores the
		// navigation screen that onStart hid.
		super.onStop();

		hideFacebookBigPhotoContainer();

		((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
	}

	/**
	 * Subclasses decide what the edit button does; onClick passes them the clicked view and the
	 * current contact.
	 */
	abstract void onEditContactClicked(View aView, ContactFullInfo aContact);

	/**
	 * Ignores updates that arrive before a contact is loaded, that have an empty address, that
	 * come while ImPresence is off or on a GenbandDirectory entry, or whose address is not exactly
	 * equal to the contact's extension with domain. This method only ever shows the icon, never
	 * hides it, and skips showing it for directory and LDAP contacts. An empty note clears and
	 * hides the note line.
	 */
	public void onPresenceStatusChanged(Account aAccount, String aRemoteAddress, EPresenceStatus aStatus, String aPresenceNote) {

		if (mContact == null || TextUtils.isEmpty(aRemoteAddress) || !mSettingsUiCtrl.getBool(ESetting.ImPresence)
				|| mContactType == ContactViewScreenType.GenbandDirectory) {
			return;
		}

		String contactAddress = mContact.getExtensionWithDomain();
		if (!aRemoteAddress.equals(contactAddress)) {
			return;
		}

		if (mSettingsUiCtrl.getBool(ESetting.FeatureDisableMyStatusNote)) {
			aPresenceNote = aStatus.getString();
		}

		mScreen.getPresenceImage().setImageResource(aStatus.getIconResourceId());
		if (mContact.getType() != ContactFullInfoType.eGenbandDirectory && mContact.getType() != ContactFullInfoType.eLdap) {
			mScreen.getPresenceImage().setVisibility(View.VISIBLE);
		}

		if (!TextUtils.isEmpty(aPresenceNote)) {
			mScreen.getPresenceNote().setText(aPresenceNote);
			mScreen.getPresenceNote().setVisibility(View.VISIBLE);
		} else {
			mScreen.getPresenceNote().setText("");
			mScreen.getPresenceNote().setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View aView) {
		// Set only by the two duplicate checks below, and stays false for every other button.
		boolean isExists = false;
		if (aView.getId() == R.id.contacts_view_ibSendIM) {
			// The contact's own account is used if it is registered and IM-presence capable;
			// otherwise the first active IM account for the contact's domain. If neither
			// qualifies, a toast is shown and no session starts.
			Account account = null;

			account = mAccountsUICtrl.getAccount(mContact.getAccountId());
			if (account == null || !account.isRegistered() || !account.getIsIMPresence()) {
				List<Account> accounts = mAccountsUICtrl.getActiveImAccountsForDomain(mContact.getDomain());
				if (accounts.size() != 0) {
					account = accounts.get(0);
				}
			}

			if (account == null || !account.isRegistered() || !account.getIsIMPresence()) {
				CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
				return;
			}

			ImSession session;

			String selectedExtension = mContact.getExtensionWithDomain();
			String displayName = mContact.getDisplayNameForUI();

			if (!TextUtils.isEmpty(selectedExtension)) {
				// The session runs from the account nickname to the extension. It gets the
				// contact's display name and id before onSendImClicked stores it and opens the
				// conversation.
				session = getMainActivity().getUIController().getImUICBase().getUICtrlEvents().startImSession(account.getNickname(), selectedExtension, ESessionType.eIM);
				session.setNickname(displayName);
				session.setContactId(mContact.getId());
				onSendImClicked(aView, session);
				return;
			} else {
				CustomToast.makeCustText(getMainActivity(), R.string.tNoExtensionSelected, Toast.LENGTH_LONG).show();
				return;
			}
		} else if (aView.getId() == R.id.contacts_view_ibEditContacts) {
			onEditContactClicked(aView, mContact);

		} else if (aView.getId() == R.id.contact_edit_menu_addAsFriend) {
			getContactUICtrl().setContactForScreens(mContact);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
		} else if (aView.getId() == R.id.contact_edit_menu_addToNative) {
			getContactUICtrl().setContactForScreens(mContact);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);
		} else if (aView.getId() == R.id.contacts_view_ibSendMail) {
			// Email is blocked with a toast when Utils.isGoodDynamicsBuild() and
			// MdmUtils.isDataLeakagePolicyEnforced() are both true.
			if (Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()) {
				CustomToast.makeCustText(getMainActivity(), R.string.tMdmDisabledFeature, Toast.LENGTH_SHORT).show();
				return;
			}
			sendEmail(mContact.getEmail());
		} else if (aView.getId() == R.id.contacts_view_ibAddAsFriend) {
			// Each softphone number is checked against the friend list of the contact's account,
			// stopping at the first match. A match shows the already-exists toast instead of
			// opening eEditGBFriendScreen, and a contact with no softphones always proceeds.
			if(mContact.getSoftphones()!=null&&!mContact.getSoftphones().isEmpty()){
				IGenbandContactUICtrlEvents contactCtrl = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
				for (PhoneNumber phone : mContact.getSoftphones()) {
					isExists = contactCtrl.isFriendContact(phone.getNumber(), mContact.getAccountId());
					if (isExists) {
						break;
					}
				}
			}
			if (!isExists) {
				getContactUICtrl().setContactForScreens(mContact);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
			} else {
				CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.tContactAlreadyExists), Toast.LENGTH_LONG).show();
			}
		} else if (aView.getId() == R.id.contacts_view_ibAddToNative) {
			// Same check against existing local contacts. The edit screen opens with a ScreenKey
			// that carries ContactEditScreenType.Genband as its instance type.
			if(mContact.getSoftphones()!=null&&!mContact.getSoftphones().isEmpty()){
				IContactsUICtrlEvents contactCtrl = getContactUICtrl();
				for (PhoneNumber phone : mContact.getSoftphones()) {
					isExists = contactCtrl.isNumberExistingInContacts(phone.getNumber());
					if (isExists) {
						break;
					}
				}
			}
			if (!isExists) {
				getContactUICtrl().setContactForScreens(mContact);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
						new ScreenKey(EScreen.eEditContacts.getScreenID(), ContactEditScreenType.Genband));
			} else {
				CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.tContactAlreadyExists), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Stores the session as the last IM session, then shows the conversation screen in the details
	 * container.
	 */
	public void onSendImClicked(View aView, ImSession aSession) {
		Log.d(LOG_TAG, "onSendImClicked(" + aSession.getAccountId() + ", " + aSession.getRemoteAddress() + ")");
		getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(aSession);
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
	}

	/**
	 * Handles the session exactly like onSendImClicked, apart from the log text.
	 */
	public void onSendSmsClicked(View aView, ImSession aSession) {
		Log.d(LOG_TAG, "onSendSmsClicked(" + aSession.getAccountId() + ", " + aSession.getRemoteAddress() + ")");
		getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(aSession);
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
	}

	@Override
	public void onAnimationEnd(Animation _animation) {
		// Only the end of the fade-out acts. It detaches the container's click listener, hides the
		// container and clears mBigPictureShown, so the back key returns to leaving the screen.
		if ((_animation == mFadeOut)) {
			mScreen.getFacebookBigPhotoContainer().setOnClickListener(null);
			mScreen.getFacebookBigPhotoContainer().setVisibility(View.GONE);
			mScreen.getFacebookBigPhotoContainer().setClickable(false);
			mBigPictureShown = false;
		}
	}

	@Override
	public void onAnimationRepeat(Animation _animation) {
	}

	@Override
	public void onAnimationStart(Animation _animation) {
		// Fade and fly animations start together. On fade-in, the INVISIBLE container first
		// becomes visible and then the photo flies in; the fade-out is paired with the fly-out.
		if ((_animation == mFadeIn)) {
			mScreen.getFacebookBigPhotoContainer().setVisibility(View.VISIBLE);
			mScreen.getFacebookBigPhoto().startAnimation(mFlyIn);
		} else if ((_animation == mFadeOut)) {
			mScreen.getFacebookBigPhoto().startAnimation(mFlyOut);
		}
	}

	/**
	 * Builds an ACTION_SEND intent with the single address in EXTRA_EMAIL and the type
	 * "plain/text", then starts it directly from the activity.
	 */
	private void sendEmail(String _contactsMail) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { _contactsMail });
		getMainActivity().startActivity(emailIntent);
	}

	/**
	 * Acts only for merged or social-only contacts. It shows the last status message with its
	 * fuzzy time when the text is non-blank and mIsImageEnlarged is false, and otherwise hides the
	 * panel. It then requests layout and invalidates so the change reflows the screen.
	 */
	public void setStatus() {
		if (mContact.getType() == ContactFullInfoType.eFacebookMerged || mContact.getType() == ContactFullInfoType.eFacebookOnly) {
			FacebookStatus status = mFacebookUICtrl.getLastFriendStatus(mContact.getFacebookUid());
			if (status != null && status.getMessage().trim().length() != 0 && !mIsImageEnlarged) {
				String msg = status.getMessage();
				String time = status.getFuzzyTime();
				mScreen.getFacebookStatusLayout().setVisibility(View.VISIBLE);
				mScreen.getFacebookStatusMessage().setText(msg);
				mScreen.getFacebookStatusTimestamp().setText(time);
			} else {
				mScreen.getFacebookStatusLayout().setVisibility(View.GONE);
			}

			getScreenLayout().requestLayout();
			getScreenLayout().invalidate();
		}
	}

	/**
	 * For merged or social-only contacts, swaps in the friend picture and crops it to a circle the
	 * same way onStart does; with no picture available, the current image stays. The tap handler
	 * is reinstalled for every contact type.
	 */
	public void setProfilePicture(boolean show) {
		if (mContact.getType() == ContactFullInfoType.eFacebookMerged || mContact.getType() == ContactFullInfoType.eFacebookOnly) {
			Bitmap bmp = mFacebookUICtrl.getFriendProfilePicture(mContact.getFacebookUid());
			if (bmp != null) {
				mScreen.getContactImage().setImageBitmap(bmp);
				Bitmap roundedImage = null;

				Drawable drawableImage = mScreen.getContactImage().getDrawable();
				if (drawableImage instanceof BitmapDrawable) {
					Bitmap image = ((BitmapDrawable) drawableImage).getBitmap();
					if (image != null) {
						roundedImage = mImageUICtrl.cropToCircle(image);

						if (roundedImage != null) {
							mScreen.getContactImage().setImageBitmap(roundedImage);
						}
					}
				}

			}
		}
		setupTouchToEnlarge();
	}

	/**
	 * Returns the entry type chosen in onStart, which is Regular until then.
	 */
	public ContactViewScreenType getContactViewScreenType() {
		return mContactType;
	}

}
