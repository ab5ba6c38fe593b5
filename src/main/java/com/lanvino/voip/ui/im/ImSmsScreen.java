/*
 * Composes and sends SMS from an IM session chosen elsewhere: onCreate takes the last IM session,
 * resolves its contact (local id, or a Genband lookup by address), and picks one of two recipient
 * modes. With a contact that has numbers, a "send from" picker is shown, backed by the
 * index-aligned lists mContactPhones ("number#subType") and mContactLabels, with
 * mSelectedItemPosition selecting the entry. Otherwise a chips recipient field is shown and
 * prefilled from the session address. Text watchers keep the Send, canned and options buttons and
 * the character counter in step with both fields. checkMessageAndSend validates the chosen
 * numbers, then starts one SMS session per number, sends the text and moves to the conversation
 * screen.
 */
package com.lanvino.voip.ui.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ex.chips.RecipientEntry;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contact.ContactsAddToExisting;
import com.lanvino.voip.ui.contact.IContactsAddToExistingCallback;
import com.lanvino.voip.ui.im.chips.ChipsRecipientAdapter;
import com.lanvino.voip.ui.im.chips.OnClearRunnable;
import com.lanvino.voip.ui.im.chips.OnSelectChipRunnable;
import com.lanvino.voip.ui.im.chips.OnShowContactRunnable;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Also observes phone UI events, but only an incoming VoIP call changes anything; the other phone
 * callbacks are empty.
 */
public class ImSmsScreen extends IMBaseScreen implements View.OnClickListener, View.OnKeyListener, IContactsAddToExistingCallback,
		ICannedIMChooseCallback, IPhoneUIObserver {

	private static final String LOG_TAG = "ImSmsScreen";

	/**
	 * Session the screen was opened for; the send loop replaces it with each session it starts, so
	 * after sending it holds the last one.
	 */
	private ImSession mImSession;
	private ContactsAddToExisting mContAdd2ExistingDlg;

	private ImCannedMessageListAdapter mCannedAdapter;
	private LinearLayout mCannedIMListView;
	private Dialog mCannedMsgsDialog;

	private ImSmsScreenWrapper mScreen;
	/**
	 * Each entry is "number#subType" and lines up by index with mContactLabels, since both are
	 * filled under the same non-empty-number check in onCreate.
	 */
	private List<String> mContactPhones;
	private List<String> mContactLabels;
	/**
	 * Index into both mContactPhones and mContactLabels; set to 0 in onCreate, then moved to a
	 * matching label or changed from the picker dialog.
	 */
	private int mSelectedItemPosition;

	private Dialog mMoreOptionsDialog;
	private Dialog mErrorDialog;
	/**
	 * Recomputed by mMessageToWatcher on every change of the recipients field; while true, sending
	 * stops at a toast.
	 */
	private boolean mTooManyRecipients = false;
	/**
	 * Read from settings in onCreate; when false, the part of an address from '@' on is hidden in
	 * stored numbers and prefilled recipients.
	 */
	private boolean showUriDomain = false;
	/**
	 * Runs the delayed keyboard runnable; onStop clears its queue so a pending one does not fire
	 * after the screen stops.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Only wires views and listeners here; session-dependent setup waits for onCreate.
	 */
	public ImSmsScreen(MainActivity aMainActivity) {
		super(aMainActivity);
		mContactPhones = new ArrayList<String>();
		mContactLabels = new ArrayList<String>();
		mScreen = new ImSmsScreenWrapper(getScreenLayout());

		mScreen.getMessageText().setOnKeyListener(this);
		mScreen.getCannedMessagesButton().setOnClickListener(this);
		mScreen.getBtnSendFrom().setOnClickListener(this);
		mScreen.getSendBtn().setOnClickListener(this);
		mScreen.getMessageToBtn().setOnClickListener(this);
		mScreen.getMoreOptions().setOnClickListener(this);

		mScreen.getMessageTo().setAdapter(
				new ChipsRecipientAdapter(getMainActivity(), getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents(), getMainActivity()
						.getUIController().getSettingsUICBase().getUICtrlEvents(), getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents(),
						mScreen.getMessageTo()));
		// Moves focus to the message body on Next or Done, but only if the recipients field holds
		// non-blank text; returning false otherwise lets the IME handle the action as usual.
		mScreen.getMessageTo().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ret = false;
				// A null event comes from the soft keyboard; for hardware keys only the
				// ACTION_DOWN half is taken, so one press moves focus once.
				if ((actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE)
						&& (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
					if (!TextUtils.isEmpty(mScreen.getMessageTo().getText().toString().trim())) {
						mScreen.getMessageText().requestFocus();
						ret = true;
					}
				}
				return ret;
			}
		});

		// After a chip is picked, focus jumps to the body only when it is the single recipient and
		// the IME is not in fullscreen mode.
		OnSelectChipRunnable select = new OnSelectChipRunnable() {
			@Override
			public void run() {
				if (mScreen.getMessageTo().getRecipientsCount() == 1) {
					InputMethodManager im = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (im == null || !im.isFullscreenMode())
						mScreen.getMessageText().requestFocus();
				}
			}
		};

		mScreen.getMessageTo().setOnSelectChipRunnable(select);

		mScreen.getMessageTo().setOnShowContactRunnable(new OnShowContactRunnable() {
			// -1 means the chip has no stored contact; both fields are filled by run(long, String)
			// just before it calls run().
			long mContactId = -1;
			String mSelectedText = "";

			@Override
			public void run(long contactId, String selectedText) {
				mContactId = contactId;
				mSelectedText = selectedText;
				run();
			}

			@Override
			public void run() {
				IContactsUICtrlEvents contactCtrl = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
				// Unknown contact: builds a new contact holding the chip text as a mobile number
				// and opens the editor; a known id opens the contact view instead.
				if (mContactId == -1) {
					// create contact and open
					PhoneNumber phoneNumber = new PhoneNumber();
					// by default, this guy can be placed in phoneNumber (field
					// will be hidden)
					phoneNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
					phoneNumber.setSubType(Phone.TYPE_MOBILE);
					phoneNumber.setNumber(mSelectedText);
					ContactFullInfo contact = new ContactFullInfo();
					contact.setDisplayName("");
					contact.addPhone(phoneNumber);
					contactCtrl.setContactForScreens(contact);
					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);
				} else {
					// open contact
					contactCtrl.setContactForScreens(contactCtrl.getFullContactData((int) mContactId));
					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ViewContacts);
				}
			}
		});

		// Clearing the recipients also empties the message body.
		mScreen.getMessageTo().setOnClearRunnable(new OnClearRunnable() {
			@Override
			public void run() {
				mScreen.getMessageText().clearComposingText();
				mScreen.getMessageText().setText("");
			}
		});
		mScreen.getMessageTo().setControllerReferences(getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents(),
				getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents());

		setupPageScreen();
		Utils.applyFontsToAllChildViews(getScreenLayout(), true);
	}

	/**
	 * Turns a contact and one of its numbers into a recipient chip; the destination is the
	 * formatted number, and a null data id is stored as 0.
	 */
	private void addContact(ContactDataPhoneNumberPair aPair) {
		String nameToDisplay = aPair.contactData.getDisplayNameForAutocomplete();
		int nameToDisplaySource = aPair.contactData.getDisplayNameForAutocompleteSource();
		String destination = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(aPair.phoneNumber.getNumber(), false);
		String destinationLabel = aPair.phoneNumber.getSubTypeString();
		long destinationTypeInt = (aPair.phoneNumber.getDataId() == null) ? 0 : aPair.phoneNumber.getDataId();
		RecipientEntry re = RecipientEntry.constructTopLevelEntry(nameToDisplay, nameToDisplaySource, destination, 0, destinationLabel,
				aPair.contactData.getId(), destinationTypeInt, aPair.contactData.getPhotoURI().toString(), true, false);
		mScreen.getMessageTo().createChip(destination, re);
	}

	private void addContactPhone(PhoneNumber aPhone) {
		if (aPhone != null)
			addContactPhone(aPhone.getNumber(), aPhone.getSubType());
	}

	/**
	 * Empty numbers are skipped. With showUriDomain false, "5550100@host" with subtype 2 is stored
	 * as "5550100#2"; the '#' suffix is what getSelectedPhoneNumber and getSelectedPhoneNumberType
	 * split on.
	 */
	private void addContactPhone(String aPhone, int aSubType) {
		if (!TextUtils.isEmpty(aPhone)) {
			String phone = aPhone;
			if (!showUriDomain && aPhone.contains("@"))
				phone = aPhone.substring(0, aPhone.indexOf("@"));

			mContactPhones.add(phone + "#" + aSubType);
		}
	}

	/**
	 * Check entered data and send SMS.
	 * 
	 * @return true if the SMS has been sent.
	 */
	private boolean checkMessageAndSend() {
		// Returns false whenever it stops early: too many recipients, empty body, invalid
		// recipients, or an account that cannot send SMS.
		boolean ret = false;
		List<String> validNums = new ArrayList<String>();
		List<String> invNums = new ArrayList<String>();
		if (mTooManyRecipients) {
			String errorMsg = String.format(getMainActivity().getString(R.string.tExceededRecipientLimit), mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients));
			CustomToast.makeCustText(getMainActivity(), errorMsg, Toast.LENGTH_LONG).show();
			mScreen.getMessageTo().requestFocus();
		} else {
			// A visible recipients field means chips mode; otherwise the number comes from the
			// picker entry at mSelectedItemPosition.
			if (mScreen.getMessageToLayout().getVisibility() == View.VISIBLE) {
				// The LinkedHashSet drops repeated numbers and keeps first-seen order, e.g.
				// ["555","555","777"] becomes ["555","777"].
				List<String> numbers = new ArrayList<String>((new LinkedHashSet<String>(mScreen.getMessageTo().getNumbers())));
				// An empty body returns false with no dialog.
				if (mScreen.getMessageText().getText().toString().length() > 0) {
					if (numbers != null && numbers.size() != 0) {
						for (int i = 0; i < numbers.size(); i++) {
							if (numbers.get(i) != null) {
								// Keeps the part before '@' and sanitizes it, e.g. "+1 (555)
								// 0100@x" gives "+15550100"; a single bad recipient cancels the
								// whole send.
								String num = getSanitizedSmsNumber(Utils.getPartBeforeAtSign(numbers.get(i)));
								if (!TextUtils.isEmpty(num))
									validNums.add(num);
								else
									invNums.add(numbers.get(i));
							}
						}
						if (!(validNums.size() >= 1) || invNums.size() > 0) {
							displayErrorDialog(R.string.tInvalidRecipientsDialogTitle, R.string.tInvalidRecipientsDialogMessage);
							return ret;
						}
					} else {
						displayErrorDialog(R.string.tInvalidRecipientsDialogTitle, R.string.tInvalidRecipientsDialogMessage);
						return ret;
					}
				} else {
					return ret;
				}
			} else {
				// Picker mode: the selected entry must pass the platform's well-formed SMS address
				// check before it is used.
				String destCode = getSelectedPhoneNumber(mSelectedItemPosition);
				if (!PhoneNumberUtils.isWellFormedSmsAddress(destCode)) {
					displayErrorDialog(R.string.tInvalidRecipientsDialogTitle, R.string.tInvalidRecipientsDialogMessage);
					return ret;
				} else {
					int type = getSelectedPhoneNumberType(mSelectedItemPosition);
					// -888 marks a SIP address, -999 a softphone; those are kept as they are
					if (type != -888 && type != -999) {
						// Keeps only digits, so "+1 555-0100" becomes "15550100" and the '+' is
						// lost; the SIP and softphone types skip this.
						StringBuilder sb = new StringBuilder(destCode.length());
						for (int i = 0; i < destCode.length(); i++)
							if (Character.isDigit(destCode.charAt(i)))
								sb.append(destCode.charAt(i));
						validNums.add(sb.toString());
					} else {
						validNums.add(destCode);
					}
				}
			}

			if (!(validNums.size() >= 1)) {
				displayErrorDialog(R.string.tInvalidRecipientsDialogTitle, R.string.tInvalidRecipientsDialogMessage);
			} else {
				String msg = mScreen.getMessageText().getText().toString();
				if (msg.length() > 0) {
					// The session's account supplies the domain appended to bare numbers; with no
					// account the domain stays empty and nothing is sent.
					Account acc = mAccountsUICtrl.getAccount(mImSession.getAccountId());
					String domain = "";
					if (acc != null)
						domain = acc.getDomain();
					// Sends only through an SMS-enabled account that is Registered or
					// RegisteredOutboundOnly; any other state shows a toast.
					if (acc != null && acc.getIsSms()
							&& (EAccountStatus.Registered == acc.getAccountStatus() || EAccountStatus.RegisteredOutboundOnly == acc.getAccountStatus())) {
						// Fields are cleared and the keyboard hidden before the loop, so the typed
						// text survives only in msg.
						mScreen.getMessageText().setText("");
						mScreen.getMessageTo().setText("");
						InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);
						for (int i = 0; i < validNums.size(); i++) {

							String remoteSession = validNums.get(i);

							// A bare number gets the account domain, e.g. "5550100" with domain
							// "d" becomes "5550100@d"; addresses that already contain '@' are
							// kept.
							if (!remoteSession.contains("@"))
								remoteSession = String.format("%s@%s", validNums.get(i), domain);

							// One session per recipient, each sent the same text and set as the
							// last session, so the conversation screen opens on the final
							// recipient.
							mImSession = mImUICtrl.startImSession(mImSession.getAccountId(), remoteSession, ImSession.ESessionType.eSMS);
							mImUICtrl.sendMessage(new InstantMessage(mImSession, InstantMessage.EInstantMessageType.Outgoing, msg));
							mImUICtrl.setLastIMSession(mImSession);
						}
						getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen, false);
						CustomToast.makeCustText(getMainActivity(), R.string.tMessageSent, Toast.LENGTH_SHORT).show();
						ret = true;
					} else {
						CustomToast.makeCustText(getMainActivity(), R.string.tNoBuddiesToastAccountsSMS, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		return ret;
	}

	private void displayCannedIM() {
		// Shows the dialog for a non-group session, or for a group whose room is active; otherwise
		// the click does nothing.
		if (mImSession == null || mImSession.getMUCRoom() == null || mImSession.getMUCRoomActive() == true) {
			// only display option if this is not a group window (or if its a group window, must be joined to it) (SMS won't have any of this)
			if (Utils.getApiLevel() <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				// API 10 and lower get a dedicated dialog style.
				mCannedMsgsDialog = new Dialog(getMainActivity(), R.style.CustomDialog_v10);
			} else {
				mCannedMsgsDialog = new Dialog(getMainActivity());
			}
			mCannedMsgsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mCannedMsgsDialog.setContentView(R.layout.canned_im_actions);
			// The fixed "new line" entry is handled in onClick by its id, not by the adapter.
			mCannedMsgsDialog.findViewById(R.id.canned_im_actions_llCannedIM_newLine).setOnClickListener(this);
			mCannedIMListView = (LinearLayout) mCannedMsgsDialog.findViewById(R.id.canned_im_actions_lvMessages);
			mCannedAdapter = new ImCannedMessageListAdapter(getMainActivity(), mCannedIMListView, this);
			fillCannedIM();
			// setup coloring
			ViewGroup contentView = (ViewGroup) mCannedMsgsDialog.findViewById(android.R.id.content);
			List<ColoringData> coloringData = new ArrayList<ColoringData>();
			coloringData.add(new ColoringData(R.id.canned_im_actions_llCannedIM_newLine, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
			ColoringHelper.colorViews(contentView, coloringData);
			getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mCannedMsgsDialog);
		}
	}

	/**
	 * Kept in a field so an incoming VoIP call can dismiss it; pressing OK returns focus to the
	 * recipients field and drops the reference.
	 */
	private void displayErrorDialog(int aTitle, int aMessage) {
		mErrorDialog = new AlertDialog.Builder(getMainActivity()).setTitle(aTitle).setMessage(aMessage).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
				mScreen.getMessageTo().requestFocus();
				mErrorDialog = null;
			}
		}).create();
		mErrorDialog.show();
	}

	/**
	 * Builds the options dialog with only the canned-message entry visible; its click reaches
	 * onClick through R.id.im_msgscr_opt_layoutCannedMsg.
	 */
	private void displayMoreOptionsDialog() {
		mMoreOptionsDialog = new Dialog(getMainActivity());
		mMoreOptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mMoreOptionsDialog.setContentView(R.layout.im_message_screen_options);
		ImMessageScreenOptionsWrapper screen = new ImMessageScreenOptionsWrapper(mMoreOptionsDialog);
		screen.getCannedMsgLayout().setOnClickListener(this);

		screen.getCallLayout().setVisibility(View.GONE);
		screen.getContactInfoLayout().setVisibility(View.GONE);
		screen.getCannedMsgLayout().setVisibility(View.VISIBLE);

		// The title copies the contact name shown at the top of this screen.
		screen.getTitleText().setText(mScreen.getContactName().getText());

		// apply coloring
		List<ColoringData> coloringData = new ArrayList<ColoringData>();
		coloringData.add(new ColoringData(screen.getTitleLayout().getId(), null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple, false));
		coloringData.add(new ColoringData(screen.getTitleText().getId(), null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse, false));
		coloringData.add(new ColoringData(screen.getCannedMsgLayout().getId(), null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		coloringData.add(new ColoringData(screen.getCannedMsgImage().getId(), ESetting.ColorBrandDefault, null, ColoringHelper.EColoringMode.Simple, false));
		ViewGroup contentView = (ViewGroup) mMoreOptionsDialog.findViewById(android.R.id.content);
		ColoringHelper.colorViews(contentView, coloringData);

		// change version specific fonts
		Utils.applyFontsToAllChildViews(contentView, false);
		Utils.applyFontToTextView((TextView) contentView.findViewById(screen.getTitleText().getId()), true);

		// All three dividers are hidden.
		screen.getCannedMsgDivider().setVisibility(View.GONE);
		screen.getCallDivider().setVisibility(View.GONE);
		screen.getContactInfoDivider().setVisibility(View.GONE);

		mDialogUICtrl.show(mMoreOptionsDialog);
	}

	private void fillCannedIM() {
		ArrayList<CannedIM> list = new ArrayList<CannedIM>();
		// Looks up resource strings tCannedIM1 to tCannedIM10 and skips empty ones, so the list
		// has at most ten entries.
		for (int i = 1; i < 11; i++) {
			CannedIM msg = new CannedIM();
			String msgStr = Utils.getResourceString("tCannedIM" + i);
			if (!TextUtils.isEmpty(msgStr)) {
				msg.setMessage(msgStr);
				list.add(msg);
			}
		}

		mCannedAdapter.assignData(list);
	}

	/**
	 * It processes given number and concatenates (with no space between) only
	 * digits, '@' characters and a leading '+'.
	 * 
	 * @param aNumber
	 *            Number to sanitize.
	 * @return Sanitized number or empty String if the input wasn't valid number.
	 */
	private String getSanitizedSmsNumber(String aNumber) {
		// '+' is kept only when nothing has been kept yet, so "+44 20" gives "+4420" and "1+2"
		// gives "12"; all other characters except digits and '@' are dropped.
		int length = aNumber.length();
		StringBuilder currentNumber = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			char ch = aNumber.charAt(i);
			if (ch == Character.valueOf('+') && currentNumber.length() == 0)
				currentNumber.append(ch);
			if (Character.isDigit(ch))
				currentNumber.append(ch);
			if (ch == Character.valueOf('@'))
				currentNumber.append(ch);
		}
		return currentNumber.toString();
	}

	/**
	 * Returns the text before '#', e.g. "5550100#2" gives "5550100"; an empty list is logged and
	 * yields "".
	 */
	private String getSelectedPhoneNumber(int aIndex) {
		if (mContactPhones != null && !mContactPhones.isEmpty()) {
			String phone = mContactPhones.get(aIndex);
			if (phone != null) {
				return phone.substring(0, phone.indexOf("#"));
			}
		}
		Log.e(LOG_TAG, "Unexpected case, getSelectedPhoneNumber() index=" + aIndex);
		return "";
	}

	/**
	 * Parses the text after '#', e.g. "5550100#2" gives 2; a missing '#' or an unparsable value is
	 * logged and gives -1.
	 */
	private int getSelectedPhoneNumberType(int aIndex) {
		String phone = "";
		int ret = -1;
		if (mContactPhones != null) {
			phone = mContactPhones.get(aIndex);
			if (phone != null && phone.contains("#")) {
				try {
					String tmp = phone.substring(phone.indexOf("#") + 1, phone.length());
					return Integer.parseInt(tmp);
				} catch (Exception e) {
					// do nothing
				}
			}
		}
		Log.e(LOG_TAG, "Unexpected case - getSelectedPhoneNumberType() phone = " + phone + " index=" + aIndex);
		return ret;
	}

	private void initRecipientList() {
		// Above the recipient limit the field gets TYPE_NULL, which stops typed input; otherwise
		// it is set to visible-password text with the multi-line flag.
		if (mScreen.getMessageTo().getRecipientsCount() > mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients)) {
			mScreen.getMessageTo().setInputType(InputType.TYPE_NULL);
		} else {
			mScreen.getMessageTo().setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		}
	}

	/**
	 * Set length filter according to account preferences.
	 */
	private void setMessageLimit() {
		// Needs a session with a known account, else the filters are left as they were; an empty
		// filter array removes the length cap.
		if (mImSession != null) {
			Account acc = mAccountsUICtrl.getAccount(mImSession.getAccountId());
			if (acc != null) {
				if (acc.getSplitSMS()) {// SMS splitting enabled - no length limit
					mScreen.getMessageText().setFilters(new InputFilter[] {});
				} else {
					InputFilter[] FilterArray = new InputFilter[1];
					FilterArray[0] = new InputFilter.LengthFilter(160);
					mScreen.getMessageText().setFilters(FilterArray);
				}
			}
		}
	}

	private void setSMSCounters(int aLength) {
		// if length is negative, get length from edittext
		if (aLength < 0)
			aLength = mScreen.getMessageText().getText().length();

		// Splits into 160-character parts: length 0 gives 1 part and "160" (since -1/160 is 0 in
		// integer division), length 160 gives "0", length 161 gives 2 parts and "159 / 2".
		int parts = ((aLength - 1) / 160) + 1;
		int remLength = (aLength - ((parts - 1) * 160));
		String counterText = (160 - remLength) + "";
		if (parts > 1)
			counterText += " / " + parts;

		mScreen.getCounter().setText(counterText);
	}

	/**
	 * Setup initial screen by setting message text to empty String and contact photo to default.
	 */
	private void setupPageScreen() {
		// Only resets the body and shows the default avatar; recipient views are set up in
		// onCreate.
		mScreen.getMessageText().setText("");
		mScreen.getContactPhoto().setImageBitmap(((BitmapDrawable) getMainActivity().getResources().getDrawable(R.drawable.default_avatar)).getBitmap());
	}

	private void showSoftKeyboard() {
		// The 200 ms delay and the synthetic tap on the message body bring up the keyboard; the
		// stored selection is put back afterwards.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int start = mScreen.getMessageText().getSelectionStart();
				int end = mScreen.getMessageText().getSelectionEnd();
				// doing this, selected text gets de-selected, and then the
				// keyboard shows up, that's why there is a delay before that to
				// show keyboard...
				// selection is also stored before doing the touch event,
				// and set back afterwards
				mScreen.getMessageText().dispatchTouchEvent(
						MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
				mScreen.getMessageText().dispatchTouchEvent(
						MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
				mScreen.getMessageText().setSelection(start, end);
			}
		}, 200);
	}

	/**
	 * Update states of the text area, Send and canned msg buttons.
	 */
	private void updateMessageTextState() {
		// enable/disable buttons and text area depending on state of receivers
		// edit text
		if (TextUtils.isEmpty(mScreen.getMessageTo().getText().toString().trim()) && mScreen.getBtnSendFrom().getVisibility() == View.GONE) {
			// Recipients blank and picker hidden means no target, so body, Send, canned and
			// options are all disabled.
			mScreen.getMessageText().setEnabled(false);
			mScreen.getSendBtn().setEnabled(false);
			mScreen.getCannedMessagesButton().setEnabled(false);
			mScreen.getMoreOptions().setEnabled(false);
		} else {
			mScreen.getMessageText().setEnabled(true);
			mScreen.getCannedMessagesButton().setEnabled(true);
			// also check if text content is empty
			if (mScreen.getMessageText().getText().toString().length() < 1)
				mScreen.getSendBtn().setEnabled(false);
			else
				mScreen.getSendBtn().setEnabled(true);

			mScreen.getMoreOptions().setEnabled(true);
		}
	}

	/**
	 * Phone observer callback; this screen does not use it.
	 */
	@Override
	public void OnCallDataUpdated(CallData aCallData) {
		// this event is for phone screen only
	}

	@Override
	public void OnCallVideoStateChanged(CallData calldata) {
		// this event is for phone screen only
	}

	/**
	 * Compares the chip count with the MaxSmsRecipients setting; equal to the limit still counts
	 * as allowed.
	 */
	protected void checkForTooManyRecipients() {
		mTooManyRecipients = mScreen.getMessageTo().getRecipientsCount() > mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients) ? true
				: false;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.im_sms_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ImSmsScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Im;
	}

	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();

		addColorViewMapping(R.id.im_sms_screen_ContactLayout, null, ESetting.ColorNavBar);
		addColorViewMapping(R.id.im_sms_screen_tvContactName, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
		addColorViewMapping(R.id.im_sms_screen_btnMessageTo, null, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.im_sms_screen_btnCannedMessage, null, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.im_sms_screen_ibSend, null, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.im_sms_screen_tvMoreOptions, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);

	}

	@Override
	public void onCannedIMChoosen(String aMessage) {
		// A newline separates the canned text only when the body already holds non-blank text.
		if (mScreen.getMessageText().getText().toString().trim().length() > 0)
			mScreen.getMessageText().append("\n");
		mScreen.getMessageText().append(aMessage);
		dismissDialog(mCannedMsgsDialog);
		showSoftKeyboard();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == mScreen.getBtnSendFrom().getId()) {
			// The picker lists mContactLabels with the current index checked; a choice updates the
			// index and button text, and mContactPhones at that index is what gets sent.
			CharSequence[] items = new CharSequence[mContactLabels.size()];
			for (int i = 0; i < mContactLabels.size(); i++) {
				items[i] = mContactLabels.get(i);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
			builder.setSingleChoiceItems(items, mSelectedItemPosition, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					mSelectedItemPosition = item;
					mScreen.getBtnSendFrom().setText(mContactLabels.get(mSelectedItemPosition));
					dismissDialog((Dialog) dialog);
				}
			});
			AlertDialog alert = builder.create();
			mDialogUICtrl.show(alert);
		} else if (v.getId() == mScreen.getSendBtn().getId()) {
			checkMessageAndSend();
		} else if (v.getId() == mScreen.getMessageToBtn().getId()) {
			try {
				// Style 0 leaves the dialog on its default theme; API 10 and lower get the custom
				// style.
				int style = 0;
				if (Utils.getApiLevel() <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					style = R.style.CustomDialog_v10;
				}
				mContAdd2ExistingDlg = new ContactsAddToExisting(getMainActivity(), this, null, style);
				mContAdd2ExistingDlg.setTitle(R.string.tSelectContact);
				getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mContAdd2ExistingDlg);
			} catch (Exception e) {
				Log.e(LOG_TAG, "caught exception #01");
				// Any failure while opening the contact chooser is rethrown unchecked after
				// logging.
				throw new RuntimeException(e);
			}
		} else if (v.getId() == mScreen.getCannedMessagesButton().getId()) {
			displayCannedIM();
		} else if (v.getId() == R.id.canned_im_actions_llCannedIM_newLine) {
			TextView tv = (TextView) mCannedMsgsDialog.findViewById(R.id.canned_im_actions_tvCannedIM_newLine);
			// The text appended for the new-line entry comes from the view's tag, not its visible
			// text.
			String msg = tv.getTag().toString();
			mScreen.getMessageText().append(msg);
			dismissDialog(mCannedMsgsDialog);
			showSoftKeyboard();
		} else if (v.getId() == mScreen.getMoreOptions().getId()) {
			displayMoreOptionsDialog();
		} else if (v.getId() == R.id.im_msgscr_opt_layoutCannedMsg) {
			// Opens the canned dialog and closes the options dialog it came from.
			displayCannedIM();
			dismissDialog(mMoreOptionsDialog);
		}
	}

	@Override
	protected void onCreate() {
		super.onCreate();

		// Watchers are removed during the setText calls below, so setup does not trigger state
		// updates, and are added back at the end.
		mScreen.getMessageText().removeTextChangedListener(mMessageTextWatcher);
		mScreen.getMessageTo().removeTextChangedListener(mMessageToWatcher);

		// With SMS disabled in settings the screen removes itself and does no other setup.
		if (!mSettingsUICtrl.getBool(ESetting.Sms)) {
			getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
		} else {
			// Matched by detachObserver in onDestroy.
			getMainActivity().getUIController().getPhoneUICBase().getObservable().attachObserver(this);
			Log.d(LOG_TAG, "onCreate() called");
			mSelectedItemPosition = 0;
			mImSession = mImUICtrl.getLastIMSession();

			// The counter shows only for SMS sessions with the length-limit feature on; the same
			// setting turns on the length filter below.
			if (mImSession.getSessionType() == ImSession.ESessionType.eSMS) {
				// check settings - do we want to limit the length of sms?
				if (mSettingsUICtrl.getBool(ESetting.FeatureLimitSMSCompositionLength))
					mScreen.getCounter().setVisibility(View.VISIBLE);
				else
					mScreen.getCounter().setVisibility(View.GONE);
			} else
				mScreen.getCounter().setVisibility(View.GONE);

			if (mSettingsUICtrl.getBool(ESetting.FeatureLimitSMSCompositionLength))
				setMessageLimit(); // limit maximum length of typed sms

			initRecipientList();// if we have maximum number of recipients, switch off chipify list
			showUriDomain = mSettingsUICtrl.getBool(ESetting.ShowUriDomain);

			ContactFullInfo contactData = null;
			String address = mImSession.getRemoteAddress();

			// A positive contact id uses the local contact; otherwise Genband is asked by full
			// address, then by the part before '@', and the first match is converted.
			if (mImSession.getContactId() > 0) {
				contactData = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getFullContactData(mImSession.getContactId());
			} else if (mSettingsUICtrl.genbandEnabled() && address != null && !address.contains("#SMS_SESSION#")) {

				IGenbandContactUICtrlEvents gbCtrl = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
				List<GenbandContactDataObject> genbandContacts = gbCtrl.getContactByAddress(address, mImSession.getAccountId());
				if ((genbandContacts == null || genbandContacts.isEmpty()) && address != null && address.contains("@"))
					genbandContacts = gbCtrl.getContactByNumber(address.substring(0, address.indexOf("@")), mImSession.getAccountId());

				GenbandContactDataObject gcdo = null;
				if (genbandContacts != null && !genbandContacts.isEmpty())
					gcdo = genbandContacts.get(0);
				if (gcdo != null)
					contactData = GenbandContactDataConversion.getFriendsContactFullInfo(gcdo);
			}

			String phoneNumber = null;

			// Contact mode: recipient lists are rebuilt and the picker replaces the recipients
			// field.
			if (contactData != null) {
				mScreen.getMessageTo().setText("");
				mContactPhones.clear();
				mContactLabels.clear();
				phoneNumber = mImSession.getRemoteAddress();

				// A remote address like "x#SMS_SESSION#5550100@d" yields "5550100"; a part that
				// starts with '@' leaves phoneNumber null.
				if (mImSession.getRemoteAddress().contains("#SMS_SESSION#")) {
					String[] split = mImSession.getRemoteAddress().split("#SMS_SESSION#");
					if (split.length > 1) {
						phoneNumber = split[1];
						if (!phoneNumber.startsWith("@")) {
							if (phoneNumber.contains("@")) {
								phoneNumber = phoneNumber.substring(0, phoneNumber.indexOf("@"));
							}
						} else {
							phoneNumber = null;
						}
					}

				}

				mScreen.getMessageToLayout().setVisibility(View.GONE);
				mScreen.getBtnSendFrom().setVisibility(View.VISIBLE);
				mScreen.getContactLayout().setVisibility(View.VISIBLE);
				if (mImSession.getMUCRoom() == null) {
					mScreen.getContactName().setText(contactData.getDisplayName());
				} else {
					// this is a group chat
					mScreen.getContactName().setText(mImSession.getParticipants());
				}
				if (contactData.getPhoto() != null) {
					mScreen.getContactPhoto().setImageBitmap(contactData.getPhoto());
					mImSession.setContactPhoto(contactData.getPhoto());
				} else {
					// contact was set but has no photo - that can happen quite
					// easily
					Bitmap photo = ((BitmapDrawable) getMainActivity().getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
					mScreen.getContactPhoto().setImageBitmap(photo);
					mImSession.setContactPhoto(photo);
				}

				// Labels read "subtype: number", and phones, the SIP address and softphones are
				// appended in that order, matching mContactPhones.
				if (contactData.getPhones() != null && !contactData.getPhones().isEmpty()) {
					for (PhoneNumber pn : contactData.getPhones()) {
						addContactPhone(pn);
						if (!TextUtils.isEmpty(pn.getNumber()))
							mContactLabels.add(pn.getSubTypeString() + ": " + pn.getNumber());
					}
				}
				// api level is 9 or higher => sip addresses are supported
				if (Utils.isCompatible(Build.VERSION_CODES.GINGERBREAD)) {
					if (!TextUtils.isEmpty(contactData.getSipAddress())) {
						addContactPhone(contactData.getSipAddress(), -888);
						mContactLabels.add(LocalString.getStr(R.string.ce_contact_sip_address_label) + ": " + contactData.getSipAddress());
					}
				}
				if (contactData.getSoftphones() != null && !contactData.getSoftphones().isEmpty()) {
					for (PhoneNumber pn : contactData.getSoftphones()) {
						addContactPhone(pn);
						if (!TextUtils.isEmpty(pn.getNumber()))
							mContactLabels.add(LocalString.getStr(R.string.tPhoneTypeSoftphone) + ": " + pn.getNumber(showUriDomain));
					}
				}
				// Index 0 is the default; a known phoneNumber selects the label whose text after
				// ':' matches it up to any '@', otherwise the first label whose type is the mobile
				// type string.
				if (mContactLabels.size() > 0) {
					mScreen.getMessageToLayout().setVisibility(View.GONE);
					mScreen.getBtnSendFrom().setVisibility(View.VISIBLE);
					mScreen.getBtnSendFrom().setText(mContactLabels.get(mSelectedItemPosition));

					if (phoneNumber != null) {
						if (phoneNumber.contains("@")) {
							phoneNumber = phoneNumber.substring(0, phoneNumber.indexOf("@"));
						}
						for (String label : mContactLabels) {
							// "Mobile: 5550100@d" splits into "Mobile" and " 5550100@d", which
							// becomes "5550100" for the comparison.
							String[] arr = label.split(":");
							if (arr.length > 1) {
								String number = arr[1].trim();
								if (number.contains("@")) {
									number = number.substring(0, number.indexOf("@"));
								}
								if (phoneNumber.equals(number)) {
									mScreen.getBtnSendFrom().setText(label);
									mSelectedItemPosition = mContactLabels.indexOf(label);
									break;
								}
							}
						}
					} else {
						for (String label : mContactLabels) {
							String[] arr = label.split(":");
							String type = arr[0];
							if (type.equals(LocalString.getStr(R.string.tPhoneTypeMobile))) {
								mScreen.getBtnSendFrom().setText(label);
								mSelectedItemPosition = mContactLabels.indexOf(label);
								break;
							}
						}
					}
				} else {
					// A contact without usable numbers falls back to the recipients field,
					// prefilled with the remote address.
					mScreen.getBtnSendFrom().setVisibility(View.GONE);
					mScreen.getMessageToLayout().setVisibility(View.VISIBLE);
					String remAddress = mImSession.getRemoteAddress();
					remAddress = (!showUriDomain && remAddress.contains("@")) ? Utils.getPartBeforeAtSign(remAddress) : remAddress;
					mScreen.getMessageTo().setText(remAddress);
				}
			} else {
				// No contact: the recipients field is prefilled unless the session user is the SMS
				// session marker.
				mScreen.getBtnSendFrom().setVisibility(View.GONE);
				mScreen.getMessageToLayout().setVisibility(View.VISIBLE);
				String remoteAddress = mImSession.getRemoteAddress();
				if (remoteAddress != null && mImSession.getUser() != null && !mImSession.getUser().equals("#SMS_SESSION#")) {
					String remAddress = mImSession.getRemoteAddress();
					remAddress = (!showUriDomain && remAddress.contains("@")) ? Utils.getPartBeforeAtSign(remAddress) : remAddress;
					mScreen.getMessageTo().setText(remAddress);
				}
			}

			// Added back only after the views are filled, so later edits keep buttons and counter
			// current.
			mScreen.getMessageText().addTextChangedListener(mMessageTextWatcher);
			mScreen.getMessageTo().addTextChangedListener(mMessageToWatcher);

			// After 200 ms a synthetic tap focuses the recipients field, and a second tap moves to
			// the body if a recipient is already known from text, chips or labels.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					EditText toEdit = mScreen.getMessageTo();
					toEdit.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
					toEdit.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));

					if (!TextUtils.isEmpty(toEdit.getText()) || mScreen.getMessageTo().getRecipientsCount() > 0 || mContactLabels.size() > 0) {
						EditText toText = mScreen.getMessageText();
						toText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
						toText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
					}
				}
			}, 200);
		}
	}

	@Override
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType aType) {
	}

	@Override
	protected void onDestroy() {
		// Detaches the observer attached in onCreate.
		getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
		super.onDestroy();
	}

	@Override
	public void onExistingContactSelected(ContactFullInfo aContactData, String aPhoneNumber) {
		// Facebook-only contacts get a toast; any other contact is added as a chip using its
		// default number.
		if (aContactData != null) {
			if (!aContactData.isFacebookOnly()) {
				ContactDataPhoneNumberPair dataPhoneNum = new ContactDataPhoneNumberPair(aContactData, getMainActivity().getUIController().getContactsUICBase()
						.getUICtrlEvents().getDefaultPhoneNumberForContact(aContactData));
				addContact(dataPhoneNum);
				updateMessageTextState();
			} else {
				CustomToast.makeCustText(getMainActivity(), R.string.tFacebookSmsError, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onGoodQualityProven() {
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		Log.d(LOG_TAG, "onKey code " + keyCode + " event " + event);
		boolean ret = true;

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (event.getRepeatCount() == 0) {
					Log.d(LOG_TAG, "SMS Abandoned - delete session");
					boolean empty = true;
					if (mImSession == null)
						Log.d(LOG_TAG, "mImSession is null");
					if (mImSession.getNumberOfTotalMessages() == 0) {
					} else {
						empty = false;
					}
					if (empty) {
						mImUICtrl.deleteImSession(mImSession);
					}

					mScreen.getMessageText().clearComposingText();
					mScreen.getMessageText().setText("");
					mScreen.getMessageTo().clear();

					// When no screen was removed, the IM session list opens for this session's
					// type.
					if (getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false) == null) {
						mImUICtrl.setSessionType(mImSession.getSessionType());
						getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen, false);
					}
				} else {
					// Repeated Back presses and all other keys and actions are left unhandled.
					ret = false;
				}
				break;
			default:
				ret = false;
				break;
			}
		} else {
			ret = false;
		}

		return ret;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean ret;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mImUICtrl.setSessionType(mImSession.getSessionType());
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen, false);
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, msg);
		}

		return ret;
	}

	@Override
	public void onMicrophoneMuteStateChanged() {
		// this event is for phone screen only
	}

	@Override
	public void onNativeCallTerminated() {
		// this event is for phone screen only
	}

	@Override
	public void onNewCommLog(ICommLog aCallLog) {
		// this event is for phone screen only
	}

	@Override
	public void onNoAudioFix(CallData aCallData, INetworkCtrlObserver.EConnType aType) {
		// this event is for phone screen only
	}

	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState aState, Object[] parameters) {
		// An incoming VoIP call drops recipient focus and closes any open error dialog.
		if (aState == IPhoneUIEvents.EPhoneUIState.eIncomingVoipCall) {
			mScreen.getMessageTo().clearFocus();

			if (mErrorDialog != null && mErrorDialog.isShowing())
				mErrorDialog.dismiss();
		}
	}

	@Override
	public void onPhoneUIShutdown() {
	}

	@Override
	public void onPktLossInfo(int aInfo) {
		// this event is for phone screen only
	}

	@Override
	public void onPoorNetworkQuality(boolean aBool) {
		// this event is for phone screen only
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aScreenState) {
		// The body comes from the "MessageText" key; the chips field restores its own part.
		if (aScreenState != null) {
			Object obj = aScreenState.getData("MessageText");
			if (obj != null && obj instanceof String)
				mScreen.getMessageText().setText((String) obj);
			mScreen.getMessageTo().onRestoreScreenState(aScreenState);
		}
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aScreenState) {
		// Same key that onRestoreScreenState reads.
		aScreenState.setData("MessageText", mScreen.getMessageText().getText().toString());
		mScreen.getMessageTo().onSaveScreenState(aScreenState);
	}

	@Override
	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState aState) {
		// this event is for phone screen only
	}

	@Override
	public void onSetAddCallPhoneNumber(String aPhoneNumber) {
		// this event is for phone screen only
	}

	@Override
	public void onSetPhoneNumber(String aPhoneNumber) {
		// this event is for phone screen only
	}

	@Override
	protected void onStart() {
		// The counter starts from length 0, i.e. "160".
		super.onStart();
		// check state of receivers and edittext box, enable/disable send button and text area
		updateMessageTextState();
		// update length counters
		setSMSCounters(0);

		// Resize mode and free orientation apply only while this screen runs; onStop sets them
		// back.
		getMainActivity().getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

		((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Undoes onStart, then cancels pending keyboard runnables, chip popups and any dialogs
		// this screen opened.
		getMainActivity().getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
		getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();

		mHandler.removeCallbacksAndMessages(null);

		mScreen.getMessageTo().clearPopups();

		dismissDialog(mContAdd2ExistingDlg);
		dismissDialog(mCannedMsgsDialog);
		dismissDialog(mMoreOptionsDialog);
	}

	@Override
	public void onWiredHeadsetStateChanged(boolean aPlugged) {
		// this event is for phone screen only
	}

	/**
	 * Keeps the newest text from onTextChanged so afterTextChanged can refresh button state and
	 * set the counter from its length.
	 */
	TextWatcher mMessageTextWatcher = new TextWatcher() {
		private String mNewText;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mNewText = s.toString();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			updateMessageTextState();
			// update character counters every time message text is changed
			setSMSCounters(mNewText.toString().length());
		}
	};

	/**
	 * Each recipient edit refreshes button state and the too-many-recipients flag used by
	 * checkMessageAndSend.
	 */
	TextWatcher mMessageToWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			updateMessageTextState();
			// check number of recipients each time something changes
			checkForTooManyRecipients();
		}
	};
}
