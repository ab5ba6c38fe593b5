/*
 * Shows one call-log entry in detail and offers actions on it: call, video call, transfer, play or
 * delete a recording, send SMS or IM, and view, add or update a contact. onRefresh reads the
 * selected entry from the call-log UI controller, resolves a contact for it, fills the header,
 * photo and info views, and builds mCommLogEntries in display order. updateButtons binds up to
 * seven buttons to that list and tags each button with its list index, which onClick and
 * onLongClick use to find the chosen action. The constructor attaches the screen as an observer to
 * the log, contacts, phone and Facebook UI controllers, whose events re-run onRefresh or update
 * the photo, and onDestroy detaches all four. Facebook picture state is shared through
 * mFacebookFriendId.
 */
package com.lanvino.voip.ui.calllog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver.EServiceState;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.local.LocalCommLogController.ECallLogFilterType;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo.ContactFullInfoType;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.facebook.FacebookController.FacebookPublishState;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.coloring.ColoringHelper.EColoringMode;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.AccountChooserDialog;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.IAccountChooserDialogCallback;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contact.ContactDetailsScreen.ContactViewScreenType;
import com.lanvino.voip.ui.contact.ContactsAddToExisting;
import com.lanvino.voip.ui.contact.ContactsEditScreen;
import com.lanvino.voip.ui.contact.ContactsEditScreen.ContactEditScreenType;
import com.lanvino.voip.ui.contact.IContactsAddToExistingCallback;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlObserver;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents.EPhoneUIState;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage.EStatusMsgCategory;
import com.facebook.model.GraphUser;
import com.solmetro.gd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class CallLogDetailsScreen extends CallLogBaseScreen implements OnClickListener, OnLongClickListener,
		ICommLogUICtrlObserver, IContactsUICtrlObserver, IFacebookUiCtrlObserver, IPhoneUIObserver, IContactsAddToExistingCallback {
	public static final String LOG_TAG = "LogDetailScreen";

	/**
	 * Actions built by onRefresh in display order; a button's tag is its index here, so this list
	 * must not change between updateButtons and the click that reads it.
	 */
	private List<CommLogEntry> mCommLogEntries = new ArrayList<CommLogEntry>();

	static final int DTIME_COLUMN_INDEX = 0;
	static final int DURATION_COLUMN_INDEX = 1;
	static final int NUMBER_COLUMN_INDEX = 2;
	static final int CALL_TYPE_COLUMN_INDEX = 3;

	static final String[] CALL_LOG_PROJECTION = new String[] {
		"account",
		"name",
		"callstat",
		"dtime",
		"number",
		"duration"
	};

	static int mDtimeColIndex;

	//these numbers point to actual actions for buttons in commLogs list
	public final static int CALL = 1;
	public final static int ADD = 2;
	public final static int VIEW = 3;
	public final static int UPDATE_EXISTING = 4;
	public final static int TRANSFER = 5;
	public final static int VIDEOCALL = 6;
	public final static int CALL_RECORDING = 7;
	public final static int DELETE_CALL_RECORDING = 8;
	public final static int SEND_SMS = 9;
	public final static int SEND_IM = 10;
	public final static int REFRESH = 11;

	/**
	 * Parallel to mButtons and mViewIdsToShowOrHide: index i in each names the same action row,
	 * and the array length (seven) fixes mMaxButtonsCnt.
	 */
	private final int[] mButtonIds = new int[] {
			R.id.btn1_CommLogDetails,
			R.id.btn2_CommLogDetails,
			R.id.btn3_CommLogDetails,
			R.id.btn4_CommLogDetails,
			R.id.btn5_CommLogDetails,
			R.id.btn6_CommLogDetails,
			R.id.btn7_CommLogDetails };
	/**
	 * Filled in the constructor from mButtonIds, one entry per slot.
	 */
	private Button[] mButtons = new Button[] { null, null, null, null, null,
			null, null };

	/**
	 * Row containers (button plus divider) hidden or shown by updateButtons; slot i wraps the
	 * button in mButtons[i].
	 */
	private final int[] mViewIdsToShowOrHide = new int[] {
			R.id.llButtonAndDivider_1,
			R.id.llButtonAndDivider_2,
			R.id.llButtonAndDivider_3,
			R.id.llButtonAndDivider_4,
			R.id.llButtonAndDivider_5,
			R.id.llButtonAndDivider_6,
			R.id.llButtonAndDivider_7
	};

	/**
	 * Filled in the constructor from mViewIdsToShowOrHide.
	 */
	private View[] mViewsToShowOrHide = new View[] { null, null, null, null,
			null, null, null };

	/**
	 * Indexed directly by the comm log's call status in onRefresh, so the status must be 0, 1 or
	 * 2, in the order incoming, outgoing, missed.
	 */
	private final int[] mResIdsOfCommLogTypeIcon = { R.drawable.cl_call_incoming,
			R.drawable.cl_call_outgoing, R.drawable.cl_call_missed };
	/**
	 * Same indexing as mResIdsOfCommLogTypeIcon: the call status selects the label shown next to
	 * the icon.
	 */
	private final int[] mResIdsCommLogTypeString = {
			R.string.comm_log_incoming_call, R.string.comm_log_outgoing_call,
			R.string.comm_log_missed_call };

	/**
	 * Account name taken from the comm log on each refresh and reset to null before that; call,
	 * transfer, SMS and IM actions use it to pick the account the original call went through.
	 */
	private String mAccountName;

    /**
     * Position of the call log item shown on this screen.
     */
    private int mPosition = -1;

	/**
	 * Holds the call dialog from the most recent createDialog call; its click handlers dismiss
	 * this field, so a newer dialog replaces the older reference.
	 */
	private Dialog mDialog;

	/**
	 * Facebook id of the friend whose picture is shown; set by setupFacebookIcon and
	 * OnCallDataUpdated, and read by refreshFacebookData and onFacebookFriendPictureChanged. Null
	 * means no picture is requested.
	 */
	private String mFacebookFriendId;
    /**
     * The entry on display, reloaded on every refresh by initializeCallLogAndPosition; the action
     * handlers read it without a null check, so they rely on a refresh having loaded it.
     */
    private CommLogDataObject mCommLogDataObject;

    private IUIController mUiCtrl;

	// UI controller
    private IImUICtrlEvents mImUiCtrl;
    private IBuddyUICtrlEvents mBuddyUiCtrl;
    private ISettingsUiCtrlActions mSettingsUiCtrl;
    private IImageUICtrlActions mImageUiCtrl;


    private TextView mCallType;
    private ImageView mCallTypeIcon;
    private TextView mCallTime;
    private TextView mCallDuration;
    private ImageView mContactImage;
    private ImageView mFacebookThumbImage;

    private ImageView mIvAddViewIcon;
    private ImageButton mIbBackBtn;
    private TextView mTvNameTitle;
    private TextView mTvBasicName;
    private TextView mTvBasicCompany;

    private TextView mCallForward;
    private TextView mAccountInfo;

    /**
     * Set once from mButtonIds.length, so updateButtons never shows more buttons than the layout
     * has slots.
     */
    private final int mMaxButtonsCnt;

	/**
	 * Fallback avatar used whenever neither the contact nor Facebook supplies a photo.
	 */
	private Drawable mDefaultPhoto;

	/**
	 * Caches the UI controllers and views the screen uses, then registers the screen as an
	 * observer. The four attachObserver calls must stay paired with the detachObserver calls in
	 * onDestroy, or the controllers keep calling a destroyed screen.
	 */
	public CallLogDetailsScreen(MainActivity activity) {
		super(activity);

		mUiCtrl = getMainActivity().getUIController();
		mImUiCtrl = mUiCtrl.getImUICBase().getUICtrlEvents();
		mBuddyUiCtrl = mUiCtrl.getBuddyUICBase().getUICtrlEvents();
		mSettingsUiCtrl = getMainActivity().getUIController()
				.getSettingsUICBase().getUICtrlEvents();

		mImageUiCtrl = getMainActivity().getUIController().getImageUICBase().getUICtrlEvents();

		// The fixed maximum of seven slots comes from the ID array, not from the number of
		// actions.
		mMaxButtonsCnt = mButtonIds.length; //CallLog details has up to specified buttons

		mCallType = (TextView) getScreenLayout().findViewById(R.id.tvCommLogDetailType_CommLogDetails);
		mCallTypeIcon = (ImageView) getScreenLayout().findViewById(R.id.ivCommLogType_CommLogDetails);
		mCallTime = (TextView) getScreenLayout().findViewById(R.id.tvTimeOfTheCall_CommLogDetails);
		mCallDuration = (TextView) getScreenLayout().findViewById(R.id.tvCallDuration_CommLogDetails);
		mContactImage = (ImageView) getScreenLayout().findViewById(R.id.ivContactImage_CommLogDetails);
		mFacebookThumbImage = (ImageView) getScreenLayout().findViewById(R.id.ivFacebookThumbnail_CommLogDetails);
		mIvAddViewIcon = (ImageView) getScreenLayout().findViewById(R.id.ivViewAddContact_CommLogDetails);
		mIbBackBtn = (ImageButton) getScreenLayout().findViewById(R.id.ibBack_CommLogDetails);
		mIbBackBtn.setOnClickListener(this);
		mTvNameTitle = (TextView) getScreenLayout().findViewById(R.id.tvName_CommLogDetails);
		mTvBasicName = (TextView) getScreenLayout().findViewById(R.id.ivBasicName_CommLogDetails);
		mTvBasicCompany = (TextView) getScreenLayout().findViewById(R.id.ivBasicCompany_CommLogDetails);

		// With Facebook enabled, the thumbnail badge starts hidden; setupFacebookIcon and
		// OnCallDataUpdated make it visible only once a picture is found.
		if(mSettingsUiCtrl.getBool(ESetting.FeatureFacebook)) {
			mFacebookThumbImage.setVisibility(View.GONE); //hidden until a Facebook picture is available
		}

		mCallForward = (TextView) getScreenLayout().findViewById(R.id.tvCallLog_ForwardCallInfo);
		mAccountInfo = (TextView) getScreenLayout().findViewById(R.id.tvCallLog_AccountCallInfo);

		// From here the screen receives log-list, contact, phone-state and Facebook events,
		// several of which call onRefresh.
		getMainActivity().getUIController().getLogUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getContactsUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getPhoneUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getFacebookUICBase().getObservable().attachObserver(this);

		// Both loops fill the view arrays slot by slot, so updateButtons can address a button and
		// its row by the same index.
		for (int i = 0; i < mButtonIds.length; ++i) {
			mButtons[i] = (Button) getScreenLayout().findViewById(mButtonIds[i]);
		}

		for (int i = 0; i < mViewIdsToShowOrHide.length; i++) {
			mViewsToShowOrHide[i] = getScreenLayout().findViewById(mViewIdsToShowOrHide[i]);
		}

		mDefaultPhoto = getMainActivity().getResources().getDrawable(R.drawable.default_avatar);
	}
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.comm_log_details_2;
	}
	
	@Override
	public EScreen getScreen() {
		return EScreen.CommLogDetailScreen2;
	}

	/**
	 * Colors the top bar with the nav-bar color, draws its title, add/view icon and back button in
	 * the inverse scheme, and tints only the icons of all seven action buttons.
	 */
	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		
		addColorViewMapping(R.id.call_log_topActionBar, null, ESetting.ColorNavBar);
		
		addColorViewMapping(R.id.tvName_CommLogDetails, null, ESetting.ColorNavBar, EColoringMode.Inverse);
		addColorViewMapping(R.id.ivViewAddContact_CommLogDetails, null, ESetting.ColorNavBar, EColoringMode.Inverse);
		addColorViewMapping(R.id.ibBack_CommLogDetails, null, ESetting.ColorNavBar, EColoringMode.Inverse);
		
		addColorViewMapping(R.id.btn1_CommLogDetails, ESetting.ColorBrandTint, ESetting.ColorSelection, EColoringMode.IconOnly);
		addColorViewMapping(R.id.btn2_CommLogDetails, ESetting.ColorBrandTint, ESetting.ColorSelection, EColoringMode.IconOnly);
		addColorViewMapping(R.id.btn3_CommLogDetails, ESetting.ColorBrandTint, ESetting.ColorSelection, EColoringMode.IconOnly);
		addColorViewMapping(R.id.btn4_CommLogDetails, ESetting.ColorBrandTint, ESetting.ColorSelection, EColoringMode.IconOnly);
		addColorViewMapping(R.id.btn5_CommLogDetails, ESetting.ColorBrandTint, ESetting.ColorSelection, EColoringMode.IconOnly);
		addColorViewMapping(R.id.btn6_CommLogDetails, ESetting.ColorBrandTint, ESetting.ColorSelection, EColoringMode.IconOnly);
		addColorViewMapping(R.id.btn7_CommLogDetails, ESetting.ColorBrandTint, ESetting.ColorSelection, EColoringMode.IconOnly);		
	}

    @Override
    public void onCallLogCursorRefreshed() {
    }

    @Override
    public void onChangeCallLogFilterType(ECallLogFilterType filter) {
    }

	/**
	 * Handles three kinds of clicks: the back button, the add/view contact icon (tagged with a
	 * Pair of VIEW or ADD and the number in onRefresh), and the action buttons (tagged with an
	 * Integer index into mCommLogEntries by updateButtons). Call, video, transfer, recording, SMS
	 * and update-existing actions return at once; SEND_IM and REFRESH fall through to onRefresh at
	 * the end.
	 */
	@Override
	public void onClick(View v) {

		int clickedBtn = v.getId();
		if (clickedBtn == R.id.ibBack_CommLogDetails) {
			// Press back button on the phone to avoid code duplicated
			KeyEvent eMenu = new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_BACK);
				getMainActivity().dispatchKeyEvent(eMenu);
		} else if (clickedBtn == R.id.ivViewAddContact_CommLogDetails) {
			// add or view
			Pair<Integer, String> viewAddInfo = (Pair<Integer, String>) v.getTag();
			// The number stored in the tag is the formatted number from onRefresh, and may include
			// an '@' domain.
			String desplayPhoneOrName = viewAddInfo.second;

			int viewOrAdd = viewAddInfo.first;
			if (viewOrAdd == VIEW) {
				//If view contact, then get ID and show it
				//check first via phoneNumber
				ContactFullInfo contactFullInfo = null;

				// Removes '+', spaces and '-' before the lookup; multiSipNumber also drops
				// everything from the first '@'. For example "+1 555@host" gives "1555@host" and
				// then "1555".
				String phoneNumber = sanitizeNumber(desplayPhoneOrName);
				String multiSipNumber;
				if (phoneNumber.contains("@")) {
					int pos = phoneNumber.indexOf("@");
					multiSipNumber = phoneNumber.substring(0, pos);
				} else {
					multiSipNumber = phoneNumber;
				}

				// Lookup order: the comm log's own contact id first, then the number with the
				// domain part, then the number without it. Only an id of exactly -1 triggers the
				// lookups; other negative ids such as -3 or -5 skip them and also skip the id > -1
				// branch.
				int id = mCommLogDataObject.getContactId(); // look for contact Id directly inside CommLog;

				if(id == -1){ // CommLogDAtaObject clearly claims that there is no contact for this log
					id = getContactUICtrl().getContactIDByNumber(phoneNumber);
				}
				if (id == -1)
					id = getContactUICtrl().getContactIDByNumber(multiSipNumber);
				// A local contact wins; when Facebook is enabled and the contact has Facebook
				// data, the full info is marked as a Facebook-merged contact and carries its link
				// and uid.
				if (id > -1){
					FacebookContactDataObject facebookContact = null;
					if(mSettingsUiCtrl.getBool(ESetting.FeatureFacebook)) {
						facebookContact = getContactUICtrl().getFacebookDataByContactId(id);
					}

					contactFullInfo = getContactUICtrl().getFullContactData(id);
					if(contactFullInfo != null && facebookContact != null) {
						contactFullInfo.setType(ContactFullInfoType.eFacebookMerged);
						contactFullInfo.setFacebookLink(facebookContact.getLink());
						contactFullInfo.setFacebookUid(facebookContact.getId());
					}
				} else if (mSettingsUiCtrl.genbandEnabled() && !TextUtils.isEmpty(this.mCommLogDataObject.getGenbandKey())) {
					GenbandContactDataObject contact;
					try {
						contact = getMainActivity()
								.getUIController()
								.getGenbandContactUICBase()
								.getUICtrlEvents()
								.getContact(
								this.mCommLogDataObject.getGenbandKey(),
								this.mCommLogDataObject.getAccount());
						if (contact != null) {
							contactFullInfo = GenbandContactDataConversion
									.getFriendsContactFullInfo(contact);
						}
					} catch (GenbandException e) {
						e.printStackTrace();
					}
				}
				// When a contact was resolved, it is handed to the contact controller before the
				// view screen opens; the screen type follows genbandEnabled().
				if (contactFullInfo != null){
					getContactUICtrl().setContactForScreens(contactFullInfo);
					ScreenKey screenKey = new ScreenKey(
							EScreen.ViewContacts.getScreenID(),
							mSettingsUiCtrl.genbandEnabled() ? ContactViewScreenType.Genband
									: ContactViewScreenType.Regular);

					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey);
				}
				//check for XMPP-only contact
				if(mCommLogDataObject.getContactId() == -5) {
					// Runs independently of the branch above: a comm log contact id of -5 opens
					// the vCard screen for the first buddy that checkXMPPBuddiesOnly returns for
					// this entry.
					getContactUICtrl().setContactForScreens(contactFullInfo);
					XmppBuddy xmppBuddy = mCallLogUICtrl.checkXMPPBuddiesOnly(mCommLogDataObject).get(0);
					IBuddyUICtrlEvents buddyUICtrlEvents = mBuddyUiCtrl;
					buddyUICtrlEvents.setBuddyForDisplay(xmppBuddy);

					ScreenKey screenKey = new ScreenKey(
							EScreen.eViewVCard.getScreenID());
					
					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey);
				}

			} else {
				//Show Edit with new contact created
				String phoneNumber = desplayPhoneOrName;
				// Ensures the new contact's number carries a domain, taken from the remote host
				// or, when that is empty, from the account domain. For example "1234" with remote
				// host "h" becomes "1234@h".
				if (!phoneNumber.contains("@")) {
					if (!TextUtils.isEmpty(this.mCommLogDataObject.getRemoteHost())) {
						phoneNumber = phoneNumber + "@" + this.mCommLogDataObject.getRemoteHost();
					} else {
						phoneNumber = phoneNumber + "@" + this.mCommLogDataObject.getAccountDomain();
					}
				}

				// The subtype is -999 when the number is not numeric and the HaveSoftphoneType
				// setting is on; otherwise it is 2. The same rule is applied in
				// onExistingContactSelected.
				PhoneNumber phone = new PhoneNumber();
				phone.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
				if (!Validator.isNumeric(phoneNumber)
						&& mSettingsUiCtrl.getBool(ESetting.HaveSoftphoneType)) {
					phone.setSubType(-999);
				} else {
					phone.setSubType(2);
				}

				boolean hasToRemoveFullyQualified = mSettingsUiCtrl
						.getBool(ESetting.RemoveFullyQualifiedNameFromContacts);

				// An '@' part is always present at this point because of the block above, so only
				// the RemoveFullyQualifiedNameFromContacts setting decides whether the part before
				// '@' is stored.
				if (phoneNumber.contains("@") && hasToRemoveFullyQualified) {
					phone.setNumber(Utils.getPartBeforeAtSign(phoneNumber));
				} else {
					phone.setNumber(phoneNumber);
				}

				// A new contact holding only this phone is prepared as the contact for the edit
				// screen; the edit screen type is set on the contact controller before the screen
				// opens.
				ContactFullInfo contactFullInfo = new ContactFullInfo();
				contactFullInfo.getPhones().add(phone);

				// Open a dialog to edit with this phone
				getContactUICtrl().setContactForScreens(contactFullInfo);

				ContactEditScreenType editScreenType = mSettingsUiCtrl.genbandEnabled()
						? ContactEditScreenType.Genband : ContactsEditScreen.ContactEditScreenType.Regular;
				getContactUICtrl().setContactType(editScreenType);
				ScreenKey screenKey = new ScreenKey(EScreen.eEditContacts.getScreenID(), editScreenType);

				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey);
			}

		} else {
			// The tag is the index set by updateButtons and matches the position in
			// mCommLogEntries.
			Integer index = (Integer) v.getTag();
			CommLogEntry clItem = mCommLogEntries.get(index.intValue());
			int action = clItem.action;
			String phoneNumber = clItem.number;
			String displayPhoneNumber = mCommLogDataObject.getNumber();
			// The number to dial gets "@" plus the remote host when one is recorded. For example
			// number "1234" and host "h" give "1234@h"; with no host the bare number is dialed.
			String callNumber = TextUtils.isEmpty(mCommLogDataObject.getRemoteHost()) ? mCommLogDataObject.getNumber() : mCommLogDataObject.getNumber() + "@" + mCommLogDataObject.getRemoteHost();

			switch (action) {
			case CALL: {
				// Counts as having an active account only when a primary account exists and
				// reports itself registered; otherwise a toast is shown and no call is made.
				Account primaryAccount = getAccountUICtrl().getPrimaryAccount();
				boolean hasActiveAccounts = primaryAccount != null ? true
						&& primaryAccount.getAccountStatus().isRegistered()
						: false;
				if (!hasActiveAccounts) {
					CustomToast.makeCustText(getMainActivity(),
							LocalString.getStr(R.string.tNoActiveAccount),
							Toast.LENGTH_LONG).show();
					return;
				} else {
					String accName = ""; //when making call from call lod details, we should use account which was used to make original call
					if(mAccountName != null) {
						accName = mAccountName.trim();
					}
					//if single touch to call option is enabled we will make a call right now
					if (mSettingsUiCtrl.getBool(ESetting.SingleTouchtoCall) && !mSettingsUiCtrl.prefixCallingEnabled()) {
						// Calls immediately only when single-touch calling is on and prefix
						// calling is off; otherwise the choice dialog below is used, because only
						// the dialog offers the prefix-call row.
						if (!getPhoneUICtrl().call(callNumber, accName)) {
							BriaError error = getPhoneUICtrl().getLastError();
		    	            getMainActivity().getUIController()
									.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(
									error,	EStatusMsgCategory.OTHER_CATEGORY));
						} else {
							// After a successful direct call, a phone-controller code of 100 or
							// 101 shows a please-wait message dialog; every other code shows
							// nothing.
							switch (getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getGenbandSpecificCallCode()) {
							case 100:
							case 101:
								AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
								builder.setMessage(R.string.tCallInProgressWait)
									.setCancelable(true)
									.setPositiveButton(LocalString.getStr(R.string.tOk), new Dialog.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
					       		             dialog.dismiss();
										}
									});
								getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(builder.create());
							default:
							}
						}

					} else {
						// createDialog replaces mDialog; after showing it, the window is stretched
						// to full width and its height wraps the content.
						createDialog(callNumber, accName, false);
	
						getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mDialog);
						if (mDialog != null) {							
							WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
							params.width = WindowManager.LayoutParams.MATCH_PARENT;
							params.height = WindowManager.LayoutParams.WRAP_CONTENT;
							mDialog.getWindow().setAttributes(params);
						}
					}
				}
				return;
			}
			// Opens a chooser of existing contacts for the dialed number; the choice comes back
			// through onExistingContactSelected with the same (possibly shortened) number.
			case UPDATE_EXISTING:
				try {
					String pastePhoneNumber = callNumber;
					boolean hasToRemoveFullyQualified = mSettingsUiCtrl.getBool(ESetting.RemoveFullyQualifiedNameFromContacts);					
					if (pastePhoneNumber.contains("@") && hasToRemoveFullyQualified) {
						pastePhoneNumber = Utils.getPartBeforeAtSign(pastePhoneNumber);
					}

					// Zero selects the default dialog theme; only API levels up to GINGERBREAD_MR1
					// get the dedicated theme.
					int dialogTheme = 0;
					
					if (Utils.getApiLevel() <= Build.VERSION_CODES.GINGERBREAD_MR1){ // older API levels need a dedicated dialog theme
						dialogTheme = R.style.CustomDialog_v10;
					}
			
					ContactsAddToExisting contactsScreen = new ContactsAddToExisting(
							getMainActivity(), this, pastePhoneNumber, dialogTheme);
			
					getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(contactsScreen);
				} catch (Exception e) {
					// Any failure while building or showing the chooser is logged and rethrown as
					// an unchecked exception.
					Log.e(LOG_TAG, "caught exception #01");
					throw new RuntimeException(e);
				}
				return;	
			case VIDEOCALL: {
				// The account comes from the comm log this time, not mAccountName, and the literal
				// string "null" is treated as no account, so the empty name is passed on.
				String accName = mCommLogDataObject.getAccount() != null ? mCommLogDataObject.getAccount().trim() : null;
				if(accName == null || accName.equals("null")) 
					accName = "";
				Account primaryAccount = getAccountUICtrl().getPrimaryAccount();
				boolean hasActiveAccounts = primaryAccount != null ? true
						&& primaryAccount.getAccountStatus().isRegistered()
						: false;
				if (!hasActiveAccounts) {
					CustomToast.makeCustText(getMainActivity(),
							LocalString.getStr(R.string.tNoActiveAccount),
							Toast.LENGTH_LONG).show();
					return;
				} else if (mSettingsUiCtrl.getBool(ESetting.SingleTouchtoCall)) {
					// Unlike audio calls, the direct video path checks only single-touch calling,
					// not prefix calling; a failed call is reported on the status bar.
					if (!getPhoneUICtrl().callVideo(callNumber, accName)) {
						BriaError error = getPhoneUICtrl().getLastError();
	    	            getMainActivity().getUIController()
								.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(
								error,	EStatusMsgCategory.OTHER_CATEGORY));
					}
					return;
				}
			
				// Launch alert dialog
				createDialog(callNumber, mAccountName != null ? mAccountName.trim() : "", true);
				// The dialog path uses mAccountName rather than the comm log account chosen above.
				getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mDialog);

				if (mDialog != null) {
					WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
					params.width = WindowManager.LayoutParams.MATCH_PARENT;
					params.height = WindowManager.LayoutParams.WRAP_CONTENT;
					mDialog.getWindow().setAttributes(params);
				}
				return;
			}
			// Acts only when exactly one call is in progress: it transfers that call to callNumber
			// when transfer is possible, or posts a status message otherwise. With any other call
			// count nothing happens. No branch reaches the final onRefresh.
			case TRANSFER: {
				String accName = mAccountName != null ? mAccountName.trim() : "";

				if (getPhoneUICtrl().getCallCount() == 1) {
					CallData call = getPhoneUICtrl().getCallListCopy().get(0);
					if (call.isTransferPossible()) {
						getPhoneUICtrl().transfer(call.getCallId(), callNumber, accName);
						return;
					} else {
						String errorText = LocalString.getStr(R.string.tPhoneTabTransferNotPossible);
						getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents()
								.sendNewStatusMsg(errorText, EStatusMsgCategory.PHONE_CATEGORY);
					}
				}

				return;
			}
			case CALL_RECORDING: {
				Intent playIntent = new Intent();

				playIntent.setAction(android.content.Intent.ACTION_VIEW);

				// A missing file only logs and returns, so the button does nothing until a refresh
				// drops it.
				if (!RecordingUtils.fileExists(clItem.recFileName)) {
					
					Log.e(LOG_TAG, "User pressed play recording and recording file does not exist");
					
					return;
				}

				File file = new File(
						RecordingUtils.getAbsolutePath(clItem.recFileName));
				playIntent.setDataAndType(Uri.fromFile(file), "audio/*");
				
				Log.d(LOG_TAG, "Uri.fromFile(file)==" + Uri.fromFile(file));

				getMainActivity().startActivity(playIntent);
				return;
			}
			// Deletion waits for a Yes in the confirmation dialog; No only cancels it.
			case DELETE_CALL_RECORDING: {
				AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
				builder.setMessage(R.string.tAreYouSureToDeleteCallLog)
					.setCancelable(true)
					.setPositiveButton(R.string.tYes, new Dialog.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Deletes the current comm log's recording file, not the file name
							// stored on the entry, and then refreshes; the refresh adds the play
							// and delete buttons only while the file exists, so they disappear
							// once it is gone.
							if (mCommLogDataObject != null) {
								RecordingUtils.deleteFile(mCommLogDataObject.getRecordingFile());
								Log.d(LOG_TAG, "Deleted recording file!");
							} else {
								CustomToast
										.makeCustText(
												getMainActivity(),
												getMainActivity()
														.getString(
																R.string.tFailedToDeleteRecording),
												Toast.LENGTH_LONG).show();
								Log.w(LOG_TAG, "App went to background, cannot delete recording file.");
							}
							onRefresh();
						}
					})
					.setNegativeButton(R.string.tNo, new Dialog.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

				AlertDialog alert = builder.create();

				getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(alert);
				
				return;
			}

			// Picks the sending account. With a linked contact, the call's own account is used if
			// it supports SMS, else the primary account. Without a contact, the primary account is
			// used and both the target and the alias are the raw number.
			case SEND_SMS: {
				int contactID = mCommLogDataObject.getContactId();
				String alias = mCommLogDataObject.getName();

				// if we have contact, then check if account is present and
				// enabled for sms
				Account account = null;
				if (contactID > -1) {
					Account currentAccount = getAccountUICtrl().getAccount(
							mAccountName);
					if (currentAccount != null && currentAccount.getIsSms()) {
						// account might be unregiestered
						account = currentAccount;
					} else {
						// otherwise fall back to the primary account
						account = getAccountUICtrl().getPrimaryAccount();
					}
				} else {
					// no contact: use the primary account and the raw number
					account = getAccountUICtrl().getPrimaryAccount();
					displayPhoneNumber = mCommLogDataObject.getNumber();
					alias = mCommLogDataObject.getNumber();
				}

				// A session starts only when the account supports SMS and is registered; otherwise
				// a toast is shown.
				if (account != null && true == account.getIsSms()
						&& account.isRegistered()) {
					ImSession imSession = mImUiCtrl.startImSession(account.getNickname(),
									displayPhoneNumber, ESessionType.eSMS);
					if (imSession != null) {
						// set contact list id if we have it
						if ( contactID > -1 )
							imSession.setContactId( contactID );

						// The session gets a presence built from a fixed marker string and the
						// account, plus the alias as nickname, before it becomes the last IM
						// session and the conversation screen opens.
						Presence presence = new Presence("#SMS_SESSION#",
								account);
						imSession.setPresence(presence);
						imSession.setNickname( alias );
						getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(imSession);
						getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
					}

				} else {
					CustomToast.makeCustText(getMainActivity(),
							LocalString.getStr(R.string.tNoBuddiesToastAccountsSMS),
							Toast.LENGTH_SHORT).show();
				}
				return;
			}
			case SEND_IM: {
				// Get Id
				int contactId = mCommLogDataObject.getContactId();
				// IM is offered for a linked contact (id > -1) or an id of -3, the same condition
				// onRefresh uses to show this button; any other id only logs.
				if (contactId > -1 || contactId == -3) {
					Account account = getAccountUICtrl().getAccount(mAccountName);
					// Falls back to the first active IM account for the comm log's account domain
					// when the call's account is missing or unregistered; an empty list leaves the
					// account as it was.
					if (account == null || account.isRegistered() == false) {
						// go through all active accounts
						List<Account> accounts = getAccountUICtrl().getActiveImAccountsForDomain(mCommLogDataObject.getAccountDomain());
						if (accounts.size() != 0) {
							account = accounts.get(0);
						}
					}
					// only start in im mode, for sms uses SMS action
					if (account != null && true == account.getIsIMPresence() &&
						account.isRegistered() ) {
						
						// The IM target needs a domain, so the account's domain is appended when
						// the number has no '@'.
						if(!displayPhoneNumber.contains("@")){
							displayPhoneNumber = displayPhoneNumber + "@" + account.getDomain();
						}
						IImUICtrlEvents imUiCtrl = mImUiCtrl;
						ImSession imSession = imUiCtrl.startImSession(account.getNickname(),
								displayPhoneNumber, ESessionType.eIM);
						
						if (imSession != null) {
							imSession.setContactId(contactId);
							getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(imSession);
							getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
						}
					} else {
						CustomToast.makeCustText(getMainActivity(),
								LocalString.getStr(R.string.tNoBuddiesToastAccountsIM),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Log.e(LOG_TAG, "unexpected case: no contact for selected call log");
				}
				break;
			}
			case REFRESH: //as soon as logfilter has changed we should refresh to display only left elements
				break;
			// An unknown action returns without a refresh.
			default:
				Log.e(LOG_TAG, "No proper action assigned to this item!");
				return;
			}

			// Reached only by SEND_IM and REFRESH; rebuilds the screen so the buttons match the
			// current state.
			onRefresh();
		}
	}
	
	/**
	 * Builds the untitled call-choice dialog in mDialog but does not show it; the caller shows it
	 * through the dialog controller. Exactly one of the audio or video rows is left usable, plus a
	 * prefix-call row for audio when prefix calling is enabled.
	 */
	private void createDialog(final String phoneNumber, final String accountName, boolean isVideo){
		mDialog = new Dialog(getMainActivity());
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);						
		mDialog.setContentView(R.layout.commlog_actions);

		ISettingsUiCtrlActions settingsUiCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		boolean showDomainPart = settingsUiCtrl.getBool(ESetting.ShowUriDomain);
		
		String number = phoneNumber;
		// The number shown and dialed follows ShowUriDomain. When it is off, the part before an
		// '@' at index 1 or later is kept ("alice@host" becomes "alice"). When it is on and the
		// number has no '@', "@" plus accountName is added ("1234" with account "acc" becomes
		// "1234@acc").
		if(number != null && showDomainPart == false){
			int index = number.indexOf("@");
			if(index > 0)
				number = (String) number.subSequence(0, index);
		}
		//number should be with domain
		if(showDomainPart && !phoneNumber.contains("@")){
			number = phoneNumber + "@" + accountName;
		}
		TextView tvCallNumber;
		// The video dialog hides the audio row; the audio dialog hides the video row and its
		// divider.
		if(isVideo) {
			// Setup request video call
			tvCallNumber = (TextView) (mDialog
					.findViewById(R.id.commlog_accounts_tvVideoNumber));
			tvCallNumber.setText(LocalString.getStr(R.string.tVideoNumber) + " " + number);
			mDialog.findViewById(R.id.commlog_accounts_llCall).setVisibility(
					View.GONE);
		} else { //audio call dialog should be drawn
			// Setup request normal call
			tvCallNumber = (TextView) (mDialog
					.findViewById(R.id.commlog_accounts_tvCallNumber));
			tvCallNumber.setText(LocalString.getStr(R.string.tCallNumber) + " " + number);
			mDialog.findViewById(R.id.commlog_accounts_llVideoCall_div).setVisibility(
					View.GONE);
			mDialog.findViewById(R.id.commlog_accounts_llVideoCall).setVisibility(
					View.GONE);
			if (mSettingsUiCtrl.prefixCallingEnabled()) {
				mDialog.findViewById(R.id.commlog_accounts_llPrefixCalling)
						.setVisibility(View.VISIBLE);
				mDialog.findViewById(R.id.commlog_accounts_llPrefixCalling_div)
						.setVisibility(View.VISIBLE);
				TextView tvPrefixCallNumber = (TextView) mDialog.findViewById(R.id.commlog_accounts_tvPrefixCallNumber);
				tvPrefixCallNumber.setText(LocalString.getStr(R.string.tPrefixCall) + " " + number);

				// Captured for the listener because number is reassigned above; prefixCall gets
				// the same number and account with a null third argument, and the dialog is
				// dismissed whether or not the call succeeded.
				final String dialNumber = number;
				tvPrefixCallNumber.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						IUIController uiCtrl = getMainActivity().getUIController();
						if (!uiCtrl.getPhoneUICBase().getUICtrlEvents().prefixCall(dialNumber, accountName, null)) {
							BriaError error = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
							uiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(
									error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
						}
						if (mDialog != null && mDialog.isShowing()) {
							getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
						}
					}
				});
			}
		}
	
		final String dialNumber = number;
		// One listener serves both rows: the clicked view's ID picks video or audio, a failure
		// posts the last phone error to the status bar, and the dialog is closed in every case.
		tvCallNumber.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean success = true;
				IUIController uiCtrl = getMainActivity().getUIController();
				if(v.getId() == R.id.commlog_accounts_tvVideoNumber)
					success = uiCtrl.getPhoneUICBase().getUICtrlEvents().callVideo(dialNumber, accountName);
				else
					success = uiCtrl.getPhoneUICBase().getUICtrlEvents().call(dialNumber, accountName);
				
				if (!success) {
					BriaError error = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
		            uiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(
							error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
				}
				
				if (mDialog != null && mDialog.isShowing()) {
					getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
				}
			}
		});
	}

	@Override
	public void onContactDeleted() {

	}

	@Override
	public void onContactsLoaded() {

	}

	/**
	 * Each of these events rebuilds the whole screen through onRefresh.
	 */
	@Override
	public void onContactListChanged() {
		onRefresh();
	}

	@Override
	public void onDataConnectionStatusChanged(EConnType connType) {
	}

	@Override
	public void onMissedCallListUpdated(final int missedCallCount) {
	}

	/**
	 * Long-pressing a call or video button with more than one active SIP account opens an account
	 * chooser, preselected with the primary account, and then dials the button's number through
	 * the chosen account. The number must pass the user-name or phone-number check, else a toast
	 * is shown. CALL and VIDEOCALL return true even when the chooser is not shown, which consumes
	 * the long press; other actions return false.
	 */
	@Override
	public boolean onLongClick(View v) {
		Integer index = (Integer) v.getTag();
		CommLogEntry clItem = mCommLogEntries.get(index.intValue());
		int action = clItem.action;
		String phoneNumber = clItem.number;
		final String number = phoneNumber;

		boolean isOverriden = true;
		switch (action) {
		case CALL: {
            
			// With one or no active SIP accounts, no chooser appears and the long press still
			// counts as handled.
			final int mActiveAccountsCount = getAccountUICtrl().getNumberActiveAccounts(EAccountType.Sip);
			if (mActiveAccountsCount > 1) {
				final IPhoneUIEvents phoneUiCtrl = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
				
				AccountChooserDialog accountsDialog;
				
				accountsDialog = new AccountChooserDialog(getMainActivity(),
						getAccountUICtrl(), EAccountType.Sip, getAccountUICtrl()
								.getPrimaryAccount(), new IAccountChooserDialogCallback() {

							@Override
							public void onAccountChosen(String account) {
								if (Validator.isValidUserName(number) || Validator.isValidPhoneNumber(number)) {
									if (!phoneUiCtrl.call(number, account)) {
										BriaError error = phoneUiCtrl.getLastError();
			            	            getMainActivity().getUIController()
												.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(
												error,	StatusMessage.EStatusMsgCategory.PHONE_CATEGORY));
									}
								} else {
									
									CustomToast.makeCustText(getMainActivity(),
											R.string.tDialNumberIncorrect1, Toast.LENGTH_LONG).show();
								}
								
							}
				});
				
				accountsDialog.show();
			}
			break;
		}
		case VIDEOCALL: {
	        final int mActiveAccountsCount = getAccountUICtrl().getNumberActiveAccounts(EAccountType.Sip);

			if( mActiveAccountsCount > 1 ) {
				final IPhoneUIEvents phoneUiCtrl = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
				AccountChooserDialog accountsDialog = new AccountChooserDialog(getMainActivity(), 
						getAccountUICtrl(), EAccountType.Sip, getAccountUICtrl().getPrimaryAccount(), new IAccountChooserDialogCallback() {

							@Override
							public void onAccountChosen(String account) {
								if (Validator.isValidUserName(number) || Validator.isValidPhoneNumber(number)) {
									if (!phoneUiCtrl.callVideo(number, account)) {
										BriaError error = phoneUiCtrl.getLastError();
			            	            getMainActivity().getUIController()
												.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(
												error,	StatusMessage.EStatusMsgCategory.PHONE_CATEGORY));
									}
								} else {
									
									CustomToast.makeCustText(getMainActivity(),
											R.string.tDialNumberIncorrect1, Toast.LENGTH_LONG).show();
								}
								
							}
					
				});
				
				accountsDialog.show();
			} 
			break;
		}
		default:
			isOverriden = false;
			break;
		}
		return isOverriden;
	}

	@Override
	public void onNativeCallTerminated() {

	}

	@Override
	public void onGoodQualityProven() {

	}

	@Override
	public void onPoorNetworkQuality(boolean forbidCalls) {

	}

	@Override
	public void OnCallVideoStateChanged(CallData call) {

	}

	/**
	 * Shows the remote user's Facebook picture from the updated call data, or the default avatar
	 * with the badge invisible, and then reshapes the image to a circle.
	 */
	@Override
	public void OnCallDataUpdated(CallData call) {
        mFacebookFriendId = call.getRemoteUserFacebookUid();
        Bitmap photo = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents().getFriendProfilePicture(mFacebookFriendId);
        
        if( photo != null ) {
            mContactImage.setImageBitmap( photo );
            mFacebookThumbImage.setVisibility( View.VISIBLE );
        } else {
            mContactImage.setImageDrawable( mDefaultPhoto );
            mFacebookThumbImage.setVisibility( View.INVISIBLE );
        }
		correctImageShape();
	}
    
	@Override
	public void onNoAudioFix(CallData call, EConnType connType) {
    }

	@Override
	public void onPktLossInfo(int percentPaketsLost) {

	}

	@Override
	public void onFacebookPublishCompleted(FacebookPublishState status) {
	}

	@Override
	public void onPhoneUIShutdown() {
	}

	/**
	 * Callback from the chooser opened by UPDATE_EXISTING: appends the number to the selected
	 * contact and opens it in the edit screen. Facebook-only contacts are ignored.
	 */
	@Override
	public void onExistingContactSelected(ContactFullInfo contactFullInfo, String pastePhoneNumber) {
		if(!contactFullInfo.isFacebookOnly()){
			PhoneNumber phone = new PhoneNumber();
			phone.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
			// Same subtype rule as the add branch of onClick, with the condition inverted:
			// numeric, or HaveSoftphoneType off, gives 2; otherwise -999.
			if (Validator.isNumeric(pastePhoneNumber) || !mSettingsUiCtrl.getBool(ESetting.HaveSoftphoneType)) {
				phone.setSubType(2);
			} else {
				int phoneType = -999;
				phone.setSubType(phoneType);
			}
			phone.setNumber(pastePhoneNumber);

			contactFullInfo.getPhones().add(phone);

			ContactEditScreenType editScreenType = mSettingsUiCtrl.genbandEnabled()
					? ContactEditScreenType.Genband : ContactsEditScreen.ContactEditScreenType.Regular;
			getContactUICtrl().setContactType(editScreenType);
			getContactUICtrl().setContactForScreens(contactFullInfo);
			ScreenKey screenKey = new ScreenKey(EScreen.eEditContacts.getScreenID(), editScreenType);

			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey);
		}
	}

	@Override
	public void onFacebookLoginStateChanged() {
		refreshFacebookData();
	}

	public void onFacebookCurrentUserChanged(GraphUser user) {
	}

	@Override
	public void onFacebookFriendStatusChanged() {
	}

	/**
	 * Replaces the photo only when logged in, a friend id is known and a picture is available;
	 * otherwise the current image stays. Either way the image is reshaped afterwards.
	 */
	@Override
	public void onFacebookFriendPictureChanged() {
        IFacebookUiCtrlEvents fbUICtrl = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();

        if( fbUICtrl.isLoggedIn() && mFacebookFriendId != null ) {
            Bitmap thumb = fbUICtrl.getFriendProfilePicture( mFacebookFriendId );

            if( thumb != null ) {
                mContactImage.setImageBitmap( thumb );
                mFacebookThumbImage.setVisibility( View.VISIBLE );
            }
        }
		correctImageShape();
	}

	@Override
	protected void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Rebuilds everything from the current comm log: resolves number forms and a contact, fills
	 * photo, duration, forward, account, type and time views, then appends actions to
	 * mCommLogEntries in a fixed order: update-existing, call, video, transfer, recording play and
	 * delete, SMS, IM. updateButtons binds them at the end. Nothing is updated when no comm log
	 * can be loaded.
	 */
	@Override
	protected void onRefresh() {
		super.onRefresh();

		// Falls back from the controller's stored object to the item at the stored position.
		initializeCallLogAndPosition(); // get commLogDataObject and mPosition
		ISettingsUiCtrlActions settingsUICBaseEvents = getMainActivity()
				.getUIController().getSettingsUICBase()
				.getUICtrlEvents();
		
		final boolean hasToUseDomain = settingsUICBaseEvents
				.getBool(ESetting.ShowUriDomain);
		
		if (mCommLogDataObject != null) {
			
			final boolean isAnonymous = mCommLogDataObject.isAnonymous();
			
			// Sends one analytics event per view, chosen by the active filter; other filter types
			// send nothing.
			switch(getCallLogUICtrl().getCallLogFilterType()) {
				case eAll:
					sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_All_ViewContact);
					break;
				case eIn:
					sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_In_ViewContact);
					break;
				case eOut:
					sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_Out_ViewContact);
					break;
				case eMissed:
					sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_Missed_ViewContact);
					break;
			}
			
			// The list and the account name are reset before the rebuild so no stale action or
			// account survives.
			mCommLogEntries.clear();

			mAccountName = null;

			String phoneNumber = mCommLogDataObject.getNumber();

			Account account = mUiCtrl.getAccountsUICBase().getUICtrlEvents().getAccount(mCommLogDataObject.getAccount());
			
			String desiplayPhoneNumber;
			// desiplayPhoneNumber is the part before the first '@'; phoneNumber then gains a
			// domain (remote host, else account domain) when ShowUriDomain is on, or becomes that
			// bare part when it is off. Both are passed through the phone controller's formatter.
			if(phoneNumber.contains("@")) {
				StringTokenizer st = new StringTokenizer(phoneNumber, "@");
				desiplayPhoneNumber = st.nextToken();
			} else {
				desiplayPhoneNumber = phoneNumber;
			}

			if (hasToUseDomain) {
				if (!phoneNumber.contains("@")) {
					if (!TextUtils.isEmpty(mCommLogDataObject.getRemoteHost())) {
						phoneNumber = phoneNumber + "@" + mCommLogDataObject.getRemoteHost();
					} else {
						phoneNumber = phoneNumber + "@" + mCommLogDataObject.getAccountDomain();
					}
				}
			} else {
				phoneNumber = desiplayPhoneNumber; //setting number without @domain if setting is off
			}
			
			phoneNumber = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents()
					.getFormattedNumber(phoneNumber, false);			
			
			// The contact lookup tries the sanitized bare number first and then the formatted full
			// number, and only when the comm log's id is exactly -1.
			String sanitizedNumber = sanitizeNumber(desiplayPhoneNumber); // number without domain
			int contactId = mCommLogDataObject.getContactId(); // look for contact Id directly inside CommLog;
			
			if (contactId == -1) { // CommLogDataObject clearly claims that there
									// is no contact for this log
				contactId = getContactUICtrl()
						.getContactIDByNumber(sanitizedNumber);
			}
			if (contactId == -1) {
				contactId = getContactUICtrl().getContactIDByNumber(phoneNumber);
			}


			String displayName = "";
			
			// When Utils.isMetaswitch() is true, the name comes from the contact id, with a
			// specially formatted number as fallback. Otherwise the order is the logged name, then
			// the SIP remote name, then the number (sanitized if it has a domain, else formatted).
			if (Utils.isMetaswitch()) {
				displayName = getContactUICtrl().getDisplayName(contactId);
				if (TextUtils.isEmpty(displayName))
					displayName = Validator.getMetaswitchFormattedNumber(phoneNumber);
			} else {
				
				displayName = mCommLogDataObject.getName();
				String remoteName = mCommLogDataObject.getRemoteName(); // sip user name
				
				if(TextUtils.isEmpty(displayName)) {
					if(!TextUtils.isEmpty(remoteName))
						displayName = remoteName;
					else {
						if(phoneNumber.contains("@"))
							displayName = sanitizedNumber;
						else
							displayName = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents()
								.getFormattedNumber(sanitizedNumber, true);
					}
				}
				else if (!hasToUseDomain && displayName.contains("@") && displayName.length() > 1) {
						int accountNameIndex = displayName.lastIndexOf("@");
						String displayWithoutAccountName = displayName.substring(0, accountNameIndex);
						String account2Test = displayName.substring(accountNameIndex + 1);
						if(account2Test != null  && 
								!account2Test.equals("") && 
								account2Test.equals(mCommLogDataObject.getAccountDomain())) {
							displayName = displayWithoutAccountName;
						}
				}
			}
			
			// callstat indexes the icon and label arrays below; 2 is the missed-call slot, for
			// which the duration is hidden.
			int callstat = mCommLogDataObject.getCallStatus();
			long dtime = mCommLogDataObject.getTime();
			long duration = mCommLogDataObject.getDuration();

			ContactFullInfo contactFullInfo = null;
			
			// An empty genband key triggers a lookup that stores the found key, or "" again, on
			// the comm log object itself, so the branch below can use it.
			if (TextUtils.isEmpty(mCommLogDataObject.getGenbandKey())) {
				checkGenbandFriends(); // try to find contact through genband
			}

			// Contact sources, in order: the local contact id, then a genband contact by key when
			// genband is enabled, then for id -5 the first buddy from checkXMPPBuddiesOnly
			// converted to contact info.
			if (contactId > -1) {
				contactFullInfo = getContactUICtrl().getFullContactData(contactId);
			} else if (mSettingsUiCtrl.genbandEnabled() && !TextUtils.isEmpty(this.mCommLogDataObject.getGenbandKey())) {
					GenbandContactDataObject contact;
					try {
						contact = getMainActivity()
								.getUIController()
								.getGenbandContactUICBase()
								.getUICtrlEvents()
								.getContact(
								this.mCommLogDataObject.getGenbandKey(),
								this.mCommLogDataObject.getAccount());
						if (contact != null) {
							contactFullInfo = GenbandContactDataConversion
									.getFriendsContactFullInfo(contact);
						}
					} catch (GenbandException e) {
						e.printStackTrace();
					}
			} else if (contactId == -5){ // XMPP-only contact: take the data from the buddy
				XmppBuddy xmppBuddy = mCallLogUICtrl.checkXMPPBuddiesOnly(mCommLogDataObject).get(0);
				if(xmppBuddy != null) {
					contactFullInfo = mBuddyUiCtrl.getContactFromXmppBuddy(xmppBuddy);
				}
			}

			Bitmap contactImage = null;

			// The large contact photo is used when present; otherwise the default avatar, which
			// setupFacebookIcon may later replace.
			if (contactFullInfo != null) {
				contactImage = contactFullInfo.getLargePhoto();
			}

			if (contactImage != null) {
				mContactImage.setImageBitmap(contactImage);
			} else {
				mContactImage.setImageDrawable(mDefaultPhoto);
			}
			
			// Stored after the contact is resolved; the action handlers and the video-account
			// choice below read it.
			mAccountName = mCommLogDataObject.getAccount();

			// --- Duration component (hidden for missed calls).
			if (callstat == 2) {
				mCallDuration.setVisibility(View.GONE);
			} else {
				mCallDuration.setVisibility(View.VISIBLE);
				String durationString = formatDuration(duration);
				mCallDuration.setText(durationString);
			}

			// forwardedToName or number
			if(TextUtils.isEmpty(mCommLogDataObject.getForwardedTo())) {
				mCallForward.setVisibility(View.GONE);
			} else {
				mCallForward.setVisibility(View.VISIBLE);
				String forwardTo = LocalString.getStr(R.string.tCallLogForwardedTo) + " " + mCommLogDataObject.getForwardedTo();
				mCallForward.setText(forwardTo);
			}

			// account
			String accDomain = mCommLogDataObject.getAccountDomain();
			// When the logged account is empty or unknown locally, the text is built from the
			// logged user name and domain, for example "Account: alice" followed by the account
			// sign and "example.org". With both empty the text is blank. A known account shows its
			// configured name instead.
			String accountName = mCommLogDataObject.getAccountUsername();
			String accountString = getMainActivity().getString(R.string.tAccount);
			
			if (TextUtils.isEmpty(mCommLogDataObject.getAccount()) || account == null) {
				StringBuilder accountInfo = new StringBuilder();
				
				if (!TextUtils.isEmpty(accountName) || !TextUtils.isEmpty(accDomain)) {
					accountInfo.append(accountString + ": ");
					if (!TextUtils.isEmpty(accountName)) {
						accountInfo.append(accountName);
					}
					if (!TextUtils.isEmpty(accDomain)) {
						accountInfo.append(LocalString.getStr(R.string.account_sign)
								+ accDomain);
					}
				}
				if (TextUtils.isEmpty(accountName) && TextUtils.isEmpty(accDomain)) {
					accountInfo.setLength(0);
				}
				mAccountInfo.setText(accountInfo);
			} else {
				String localizedAccount = getMainActivity().getString(R.string.tAccount); 
				String accountInfoString = account.getAccountName();
				if(!TextUtils.isEmpty(accountInfoString)) {
					accountInfoString = localizedAccount + ": " + accountInfoString;
					mAccountInfo.setText(accountInfoString);
				}
			}
			
			// A GUI-visibility key can hide the account line; any value other than Hidden,
			// including null, shows it.
			IGuiKey guiKeyByName = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("CallLogDetailsAccountInfo");
			EGuiVisibility guiVisibility = mSettingsUiCtrl.getGuiVisibility(guiKeyByName);
	
			if (guiVisibility != null && (guiVisibility == EGuiVisibility.Hidden)) {
				mAccountInfo.setVisibility(View.GONE);
			} else {
				mAccountInfo.setVisibility(View.VISIBLE);
			}

			// --- Call type component.
			mCallTypeIcon.setImageResource(mResIdsOfCommLogTypeIcon[callstat]);

			// The call status must be 0, 1 or 2 here or the array lookup throws.
			mCallType.setText(LocalString.getStr(mResIdsCommLogTypeString[callstat]));

			// --- Date/time component.
			String timestamp = DateUtils.formatDateTime(getMainActivity(), dtime,
					DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_NUMERIC_DATE|DateUtils.FORMAT_SHOW_YEAR);

			// Shown as numeric date with year, a tab, then the time of day, both from the same
			// timestamp in milliseconds.
			String hour = DateUtils.formatDateTime(getMainActivity(), dtime,
					DateUtils.FORMAT_SHOW_TIME);

			mCallTime.setText(timestamp + "\t" + hour);
	
			// company and name
			String company = contactFullInfo == null ? "" : contactFullInfo.getCompany();
			String basicName = contactFullInfo == null ? "" : contactFullInfo.getDisplayName();

			mTvBasicCompany.setText(company);
			int visibility = TextUtils.isEmpty(company) ? View.GONE : View.VISIBLE;
			mTvBasicCompany.setVisibility(visibility);

			mTvBasicName.setText(basicName);
			visibility = TextUtils.isEmpty(basicName) ? View.GONE : View.VISIBLE;
			mTvBasicName.setVisibility(visibility);

			// The icon becomes "view" when a contact with a local id, a genband friend, or an
			// XMPP-only entry (-5) was resolved; the pair tag carries VIEW and the number for
			// onClick.
			if (contactFullInfo != null 
						&& (contactFullInfo.getId() > -1 || 
								contactFullInfo.getType() == ContactFullInfoType.eGenbandFriends || 
								mCommLogDataObject.getContactId() == -5)) {
				mIvAddViewIcon.setVisibility(View.VISIBLE);
				mTvNameTitle.setText(basicName);

				mIvAddViewIcon.setTag(new Pair<Integer, String>(VIEW, phoneNumber));
				mIvAddViewIcon.setImageResource(R.drawable.btn_view__comm_log_details);
				mIvAddViewIcon.setOnClickListener(this);
			} else {
				// An anonymous call without genband gets no add icon and the title "Unknown";
				// every other case offers add-contact plus an update-existing button.
				if(isAnonymous && !mSettingsUiCtrl.genbandEnabled()) {
					mIvAddViewIcon.setVisibility(View.GONE);
					mTvNameTitle.setText(LocalString.getStr(R.string.tUnknown));
				} else {
					mIvAddViewIcon.setVisibility(View.VISIBLE);
					mTvNameTitle.setText(phoneNumber);
	
					mIvAddViewIcon.setTag(new Pair<Integer, String>(ADD, phoneNumber));
					mIvAddViewIcon.setImageResource(R.drawable.btn_add__comm_log_details);
					mIvAddViewIcon.setOnClickListener(this);
	
					CommLogEntry clItem = new CommLogEntry(R.drawable.btn_update__comm_log_details,
							LocalString.getStr(R.string.updateExistingLogContactDetails));
					clItem.number = phoneNumber;
					clItem.name = displayName;
					// For anonymous calls the update button's action is REFRESH, which in onClick
					// only rebuilds the screen.
					clItem.action = isAnonymous? REFRESH : UPDATE_EXISTING;
					mCommLogEntries.add(clItem);
				}
			}

			// Fill the second part of UI buttons, here decides which button
			// has to be shown
			// --- Add call button.
			// for anonymous there is no phone, so the only thing user can trigger
			// is update existing contact with the state from call log
			if (!isAnonymous){
				// Anonymous calls have no number to dial, so no call button is added; the button
				// text is the number, trimmed later by updateButtons.
				CommLogEntry clItem = new CommLogEntry(
						R.drawable.btn_call__comm_log_details, phoneNumber);
				clItem.number = phoneNumber;
				clItem.name = displayName;
				clItem.action = CALL;
				mCommLogEntries.add(clItem);
			}
			
			// --- Add video call button.
			Account primaryAccount;
			// The account for the video check is the call's own account, or the primary account
			// when the name is empty or the literal "null".
			String accName = mAccountName;
			if (accName == null || accName.equals("null"))
				accName = "";
			if (accName.equals("")) {
				primaryAccount = getAccountUICtrl().getPrimaryAccount();
			} else {
				primaryAccount = getAccountUICtrl().getAccount(accName);
			}
			boolean hasCamera = true;
			if (primaryAccount != null) {
				// b is true when video is disabled for the account, when AlwaysOfferVideo is set,
				// or when the call was anonymous; the video button is added only when b is false
				// and an account was found.
				boolean b = (!getAccountUICtrl().isVideoEnabled(primaryAccount))
						|| (primaryAccount.getBool(EAccSetting.AlwaysOfferVideo));
				
				if(isAnonymous){
					//There is no real phone for anonymous call
					b = true;
				}
				hasCamera = (b == true ? false : true);
			} else {
				hasCamera = false;
			}
			
			if(hasCamera){
				CommLogEntry logEntryVideo = new CommLogEntry( R.drawable.btn_camera_comm_log_details, phoneNumber);
				logEntryVideo.number = phoneNumber;
				logEntryVideo.name = displayName;
				logEntryVideo.action = VIDEOCALL;
				mCommLogEntries.add(logEntryVideo);
			}
			
			// --- Add transfer call button.
			boolean isTransfer;
			// isTransfer being true means transfer is hidden: by the GUI key in all cases, and
			// also by the account's transfer-disable flag when genband is enabled. Java groups the
			// condition as (account present and flag set) or key hidden.
			if(mSettingsUiCtrl.genbandEnabled())
				isTransfer = (primaryAccount != null
						&& primaryAccount.getBool(EAccSetting.GenbandAccDisableCallTransfer) == true ||
						mSettingsUiCtrl.getGuiVisibility(mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("CallControlTransfer")) == EGuiVisibility.Hidden) ? true : false;
			else
				isTransfer = mSettingsUiCtrl.getGuiVisibility(mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("CallControlTransfer")) == EGuiVisibility.Hidden ? true : false;
			
			// transfer is offered only with exactly one call in progress
			if (getPhoneUICtrl().getCallCount() == 1 &&
					mUiCtrl.getPhoneUICBase().getState().getPhoneState() == EPhoneState.eInCall && !isTransfer &&
					!isAnonymous) {
				
				// The transfer button label is the localized "transfer" text followed by the
				// display name.
				String transerCallTo = LocalString.getStr(R.string.callTransfer) + " " + displayName;
				CommLogEntry clItem = new CommLogEntry(
						R.drawable.btn_transfer__comm_log_details, transerCallTo);
				clItem.number = phoneNumber;
				clItem.name = displayName;
				clItem.action = TRANSFER;
				mCommLogEntries.add(clItem);
			}

			//add play call recording button
			if (RecordingUtils.fileExists(mCommLogDataObject.getRecordingFile())) {
				// Play and delete are added together, and only while the recording file exists.
				CommLogEntry clItem = new CommLogEntry( R.drawable.btn_call_recording__comm_log_details, LocalString.getStr(R.string.tCallRecordingBtn));
				clItem.recFileName = mCommLogDataObject.getRecordingFile();
				clItem.action = CALL_RECORDING;
				mCommLogEntries.add(clItem);

				CommLogEntry clItemDelete = new CommLogEntry( R.drawable.btn_delete_call_recording__comm_log_details, LocalString.getStr(R.string.tDeleteCallRecording));
				clItemDelete.recFileName = mCommLogDataObject.getRecordingFile();
				clItemDelete.action = DELETE_CALL_RECORDING;
				mCommLogEntries.add(clItemDelete);
			}

			// --- Add send messages
			boolean implEnabled = mSettingsUiCtrl.checkAppFeature(ESetting.FeatureImps);
			// SMS needs the IMPS feature, the SMS setting, a locally known account with SMS
			// support, and a non-anonymous call.
			if (implEnabled && mSettingsUiCtrl.getBool(ESetting.Sms) && account != null && account.getIsSms() && !isAnonymous) {
				String addText = LocalString.getStr(R.string.tSendSms);
				CommLogEntry clItem = new CommLogEntry(
						R.drawable.btn_sms_comm_log_details, addText);
				clItem.action = SEND_SMS;
				mCommLogEntries.add(clItem);
			}
			// feature needs to be supported, should be an active account with
			// im presence
			if (implEnabled && mSettingsUiCtrl.getBool(ESetting.ImPresence) && account != null && account.getIsIMPresence() 
							&& (mCommLogDataObject.getContactId() > -1 || mCommLogDataObject.getContactId() == -3) //checking if there is contactId
									&& !isAnonymous) { 

				// builds SIP uri
				String buddySipUri = sanitizedNumber + "@"
						+ account.getDomain();
				IBuddy buddy = mBuddyUiCtrl.getBuddy(buddySipUri, mAccountName );
				
				GenbandContactDataObject gbContact = null;
				
				if (mSettingsUiCtrl.genbandEnabled() && !TextUtils.isEmpty(mCommLogDataObject.getGenbandKey())) {
						try {
							gbContact = getMainActivity()
									.getUIController()
									.getGenbandContactUICBase()
									.getUICtrlEvents()
									.getContact(
									mCommLogDataObject.getGenbandKey(),
									mCommLogDataObject.getAccount());
						} catch (GenbandException e) {
							e.printStackTrace();
						}
				}

				// if having buddy, then permit open session
				if (buddy != null || gbContact != null) {
					String addText = LocalString.getStr(R.string.contact_view_button_send_im);
					CommLogEntry clItem = new CommLogEntry(
							R.drawable.btn_im_comm_log_details, addText);
					clItem.action = SEND_IM;
					mCommLogEntries.add(clItem);
				}
			}

			updateButtons(mCommLogEntries); // fixing layout
			
			// Fonts and colors are applied after the buttons are bound so that newly shown rows
			// are styled too.
			Utils.applyFontsToAllChildViews(getScreenLayout(), true);
			
			//since layout is recreated on Refresh, we should recolor it again
			recolorScreen();
			
			//setup Facebook photo
			setupFacebookIcon();
			// Runs last so that whichever photo ended up in the view, contact or Facebook, is
			// cropped.
			correctImageShape();
		}
	}
	
	/**
	 * Only bitmap drawables are cropped to a circle by the image controller and put back into the
	 * view; any other drawable type is left as is.
	 */
	private void correctImageShape() {
			if(mContactImage.getDrawable() instanceof BitmapDrawable) {
				 Bitmap contactImage = ((BitmapDrawable) mContactImage.getDrawable()).getBitmap();
				 if(contactImage != null) {
					 //crop image here
					 Bitmap circularBitmap = mImageUiCtrl.cropToCircle(contactImage);
					  
					 mContactImage.setImageBitmap(circularBitmap);
				 }
			}
	}
	
	/**
	 * Rebuilds the string only when it contains '+', ' ' or '-', dropping every such character one
	 * at a time. For example "+1 555-0100" gives "15550100"; other characters, including '@', are
	 * kept.
	 */
	private String sanitizeNumber(String number) {
		if (number.indexOf("+") >= 0 ||
				number.indexOf(" ") >= 0 ||
				number.indexOf("-") >= 0) {
			String str = "";
			for (int i = 0; i < number.length(); i++ ) {
				if ((number.substring(i, i + 1).compareTo("+") != 0) &&
					(number.substring(i, i + 1).compareTo(" ") != 0) &&
					(number.substring(i, i + 1).compareTo("-") != 0)) {
					str = str.concat(number.substring(i, i+1));
				}
			}
			number = str;
		}
		return number;
	}
	
	/**
	 * Shows the first min(entries, 7) rows and hides the rest. For example 3 entries show slots 0
	 * to 2 and hide 3 to 6. With more than seven entries the extras get no button and an error is
	 * logged.
	 */
	private void updateButtons(List<CommLogEntry> entries) {
		boolean hasToUseDomain = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowUriDomain);		

		int visibleBtnsCnt = 0; // number of buttons to be shown on layout
		if (entries.size() < mMaxButtonsCnt) {
			visibleBtnsCnt = entries.size();
		} else {
			visibleBtnsCnt = mMaxButtonsCnt;
		}
		
		if(visibleBtnsCnt < entries.size()) {
			Log.e(LOG_TAG, "unhendled case when there are more actions than buttons on CommLogDetailsScreen");
		}
		
		Log.d(LOG_TAG, "updateButtons - visibleBtnsCnt = " + visibleBtnsCnt);

		// hide some buttons and their dividers since not necessary
		for (int i = visibleBtnsCnt; i < mButtons.length; i++) {
			// Hiding the whole row also hides its divider.
			mViewsToShowOrHide[i].setVisibility(View.GONE);
		}

		for (int i = 0; i < visibleBtnsCnt; i++) {
			Button btn = mButtons[i];
			CommLogEntry entry = entries.get(i);
			mViewsToShowOrHide[i].setVisibility(View.VISIBLE);
			btn.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					entry.icon, 0);
			btn.setText(entry.text);

			// Call and video buttons show the number as text: cut at the first '@' when
			// ShowUriDomain is off, or at the first ';' when it is on, in each case only when that
			// character is past the first position.
			if (entry.icon == R.drawable.btn_call__comm_log_details
					|| entry.icon == R.drawable.btn_camera_comm_log_details) {

				if (!hasToUseDomain) {					
					int pos = entry.text.indexOf("@");
					
					if (pos > 0) {
						btn.setText(entry.text.subSequence(0, pos));
					}					
				} else {
					int pos = entry.text.indexOf(";");

					if (pos > 0) {
						btn.setText(entry.text.subSequence(0, pos));
					}
				}
			}

			// The index tag links the button back to entries.get(i), which onClick and onLongClick
			// read from mCommLogEntries.
			btn.setTag(Integer.valueOf(i));
			btn.setOnClickListener(this);
			btn.setOnLongClickListener(this);
		}

	}

    /**
     * Splits whole seconds into minutes and remainder for the localized format. For example 125
     * gives 2 and 5, and 45 gives 0 and 45.
     */
    private String formatDuration(long duration) {
        long min = 0;
        long sec = 0;

        if (duration >= 60) {
            min = duration / 60;
            sec = duration - (min * 60);
        } else {
            sec = duration;
        }

        String secondsMinutesText = getMainActivity().getString(R.string.logMinutesAndSeconds, min, sec);
        return secondsMinutesText;
    }

    /**
     * Does nothing unless genband is enabled. Otherwise it always overwrites the comm log's
     * genband key: with the name of the first contact matched by number, or with "" when none
     * match.
     */
    private void checkGenbandFriends() {
    	if (mSettingsUiCtrl.genbandEnabled()) {
            IGenbandContactUICtrlEvents uiCtrlEvents = getMainActivity()
    				.getUIController().getGenbandContactUICBase().getUICtrlEvents();
            List<GenbandContactDataObject> contact = uiCtrlEvents.getContactByNumber(
                mCommLogDataObject.getNumber(), mCommLogDataObject.getAccount());

            // A second lookup uses the other form of the number: "1234@d" becomes "1234", or
            // "1234" becomes "1234@d" using the account's domain. It is skipped when the logged
            // account is not known locally.
            if (contact == null || contact.isEmpty()) {
                Account account = getAccountUICtrl().getAccount(mCommLogDataObject.getAccount());
                
                if (account != null) {
                    String domain = account.getDomain();
                    String number = mCommLogDataObject.getNumber();
                    
                    // retry without the domain part, or with the account domain appended
                    if(number.contains("@")) {
                    	number = number.substring(0, number.indexOf("@"));
                    } else {
                    	number = String.format("%s@%s", number, domain);
                    }
                    
                    contact = uiCtrlEvents.getContactByNumber(number, mCommLogDataObject.getAccount());
                }
            }

            if (contact != null && !contact.isEmpty()) {
            	mCommLogDataObject.setGenbandKey(contact.get(0).getName());
            } else {
            	mCommLogDataObject.setGenbandKey("");
            }
        }
    }

    /**
     * With Facebook enabled, it finds the Facebook friend linked to the comm log's contact id and
     * shows that friend's cached picture with its badge, or hides the badge. It then asks for a
     * fresh picture.
     */
    private void setupFacebookIcon() {
    	if (mSettingsUiCtrl.getBool(ESetting.FeatureFacebook)) {
			int contactId = mCommLogDataObject.getContactId();
			FacebookContactDataObject facebookData = getMainActivity().getUIController().getContactsUICBase()
					.getUICtrlEvents().getFacebookDataByContactId(contactId);
			
			if(facebookData != null) {
				mFacebookFriendId = facebookData.getId();
			} else {
				mFacebookFriendId = null;
			}
			
			//check if available and retrieve image from Facebook
			Bitmap img = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents()
					.getFriendProfilePicture(mFacebookFriendId);
			
			if(img != null) { 
				//means facebook is available for this contact
				mContactImage.setImageBitmap(img);
				mFacebookThumbImage.setVisibility(View.VISIBLE);
    		} else {
    			mFacebookThumbImage.setVisibility(View.GONE);
    		}
			// The request is made only when logged in with a known friend id; the photo changes
			// later only through onFacebookFriendPictureChanged or OnCallDataUpdated.
			refreshFacebookData();
    	}
    }

	private void refreshFacebookData() {
		IFacebookUiCtrlEvents fbUICtrl = getMainActivity()
				.getUIController().getFacebookUICBase().getUICtrlEvents();
		
		if (fbUICtrl.isLoggedIn() && mFacebookFriendId != null) {
			fbUICtrl.requestFriendProfilePicture(mFacebookFriendId);
		}
	}
	
    /**
     * Returns false, and leaves mCommLogDataObject null, when neither the controller's stored
     * object nor the item at the stored position exists; mPosition is updated in both cases.
     */
    private boolean initializeCallLogAndPosition() {
    	//get CommLogObject and current position
    	boolean success = true;
    	mCommLogDataObject = getCallLogUICtrl().getCommLogDataObject();
    	mPosition = getCallLogUICtrl().getPositionForScreen();
    	if (mCommLogDataObject == null) {
    		mCommLogDataObject = getCallLogUICtrl().getCommLogItem(mPosition);
    		if(mCommLogDataObject == null) {
    			Log.e(LOG_TAG, "mCommLogDataObject is null, mPosition = " + mPosition);
    			success = false;
    		}
    	}
		return success;
	}

	public void onNewContactAdded(ContactData contact) {
		
	}

	@Override
	public void onSetPhoneNumber(String phoneNumber) {
	}
	
	@Override
	public void onSetAddCallPhoneNumber(String phoneNumber) {
	}

	/**
	 * Any phone state change rebuilds the screen, which keeps the transfer button in step with the
	 * current call count and phone state.
	 */
	@Override
	public void onPhoneStatusChanged(EPhoneUIState phoneStateEnum, Object[] params) {
		onRefresh();
	}

	@Override
	public void onWiredHeadsetStateChanged(boolean plugged) {
	}

	@Override
	public void onMicrophoneMuteStateChanged() {
	}

	@Override
	public void onLogListUpdated() {
		onRefresh();
	}

	/**
	 * A new log is inserted ahead of the displayed one in the list, so the stored position moves
	 * up by one when the filter shows all logs or matches the new log's type. For example position
	 * 3 under eAll becomes 4. The position is written back in every case.
	 */
	@Override
	public void onNewCommLog(ICommLog icl) {
		ECallLogFilterType currFilterType = getCallLogUICtrl().getCallLogFilterType();
		ECallLogFilterType filterTypeOfNewItem = icl.getCallFilterType();
		if(currFilterType == ECallLogFilterType.eAll || currFilterType == filterTypeOfNewItem) {
			mPosition++; // incrementing position if we watch * category OR if it is the same category as we  have displayed right now
		} 
		getCallLogUICtrl().setPositionForScreen(mPosition);
	}

	/**
	 * Detaches exactly the four observers attached in the constructor before the base teardown.
	 */
	@Override
	protected void onDestroy() {
		getMainActivity().getUIController().getLogUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getContactsUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getFacebookUICBase().getObservable().detachObserver(this);
		mSettingsUiCtrl = null;

		super.onDestroy();
	}

	@Override
	public void onServiceStatusChanged(EServiceState status) {
	}

	@Override
	protected void onRestoreScreenState(ScreenState screenState) {
	}

	@Override
	protected void onSaveScreenState(ScreenState screenState) {
	}

	/**
	 * Loads the entry and the genband key and sets up the Facebook picture before the screen
	 * shows, then hides the navigation screen; onStop shows it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(LOG_TAG, "showScreen()");
		// The genband lookup here runs even when a key is already stored, and replaces it.
		initializeCallLogAndPosition();
		checkGenbandFriends();
		setupFacebookIcon();
		NavigationScreen navigationScreen = (NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		navigationScreen.hideNavigationScreen();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		NavigationScreen navigationScreen = (NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		navigationScreen.showNavigationScreen();
	}
	
	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.CallLog;
	}
}
