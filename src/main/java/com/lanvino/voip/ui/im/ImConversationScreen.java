/*
 * Drives the chat conversation screen for one ImSession, used for both IM and SMS sessions. The
 * constructor binds the layout, adapter and listeners. onCreate picks the controller's last
 * session and configures the title, presence, counters, limits and the emoticon dialog. onStart
 * and onStop restore and save the unsent draft, plus orientation, navigation and keyboard state.
 * Controller callbacks (onMessageReceived, onUserTyping, onMessagesAddedToSession and the others)
 * refresh the adapter from mImSession's read-only list. Because the buddy picker can replace
 * mImSession with a new group session, every later callback works on whichever session is current.
 */
package com.lanvino.voip.ui.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ITypingNotificator;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.TypingNotificator;
import com.lanvino.common.controller.im.protocols.IImManager;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.OnListDataChangedListener;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.presence.XmppManager;
import com.lanvino.common.ui.EMessageEmoticon;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contact.ContactDetailsScreen;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;
import com.lanvino.voip.uicontroller.im.rogers.ISmsSyncUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.util.GenbandUIUtil;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Several controllers used here (mImUICtrl, mAccountsUICtrl, mSettingsUICtrl, mBuddyUICtrl,
 * mDialogUICtrl, mGenbandContactUICtrl, mStBarUICtrl) are inherited from IMBaseScreen. The
 * listener interfaces let the same instance handle clicks, keys, list scrolling, typing timer
 * events, canned-message picks and IM controller events.
 */
public class ImConversationScreen extends IMBaseScreen 
									implements View.OnClickListener, View.OnKeyListener, 
									AbsListView.OnScrollListener, ITypingNotificator, 
									OnListDataChangedListener,
									ICannedIMChooseCallback,
									IImUICtrlObserver, ISettingsUiObserver
{
	private static final String LOG_TAG = "IMBaseScreen";
	/**
	 * These keys store the emoticon cursor selection and the dialog-visibility flag in
	 * ScreenStateStorage. onSaveScreenState and onRestoreScreenState must use the same strings.
	 */
	private static final String CURSOR_POSITION_KEY = "positionOfCursor";
	private static final String BRING_EMO_DIALOG_BACK_KEY = "shouldReturnEmoticonDialog";
	
	/**
	 * Kept as a fallback for getMainActivity() when the base class reports no activity.
	 */
	private MainActivity mMainActivity = null;
	private Handler mHandler = new Handler();
	private ImSession mImSession;
	private ListView mListView;
	private Dialog mCannedMsgsDialog;
    private LinearLayout mCannedIMListView;
	private Dialog mBuddySelectDialog;
	private ImConversationScreenWrapper mScreen;
	private ImMessageListAdapter mAdapter;
	private ImCannedMessageListAdapter mCannedAdapter;
	private IPhoneUIEvents mPhoneUICtrl;
	private IContactsUICtrlEvents mContactsUICtrl;
	private ISmsSyncUICtrlEvents mSmsSyncUICtrl;
	private View mLoadingView;
	private Dialog mMoreOptionsDialog;
	/**
	 * Adapter count recorded just before older messages are requested. updateMessageList uses it
	 * to keep the previously top message in view after the older page is prepended.
	 */
	private int mPreviousListPosition = 0;
	/**
	 * Set in onStart just before the saved draft is written into the editor, so the resulting
	 * afterTextChanged does not count as the user typing. It is cleared after that one callback.
	 */
	private boolean mRestoreUnsentMessage = false;
	private Dialog mEmoticonDialog;
	/**
	 * Selection start and end of the editor, captured when the emoticon dialog opens, because
	 * hiding the keyboard and showing the dialog can move the cursor. onEmoticonSelected inserts
	 * at this range.
	 */
	private int[] mTempSelection = new int[2];
	/**
	 * Records whether the emoticon dialog was showing when state was saved. It is written in
	 * onSaveScreenState and read back in onRestoreScreenState.
	 */
	private boolean mReturnEmoticonDialogToForeground;
	
	/**
	 * Typing notifications
	 */
    TextWatcher mMessageTextWatcher = new TextWatcher()
	{
		private final String LOG_TAG = "ImConversationScreen TextWatcher";
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		
		// Runs after every edit, including programmatic setText calls from onStart, onStop,
		// onCreate and the emoticon and canned-message paths. Every text change, including those,
		// updates the typing state and the SMS counter.
		@Override
		public void afterTextChanged(Editable s)
		{
			String chars = s.toString();

			// Non-empty text counts as typing, unless this edit is the draft restore from onStart.
			// Empty text, or the restore, sends an explicit stop and ends the notificator's
			// pending typing state.
			if (chars.length() > 0  && !mRestoreUnsentMessage)
			{
				// send typing
				mTypingNotificator.sendTypingNotification();
			}
			else
			{
				// stop typing
				sendTypingNotification(false);
				mTypingNotificator.stopLastTyping();
			}
			
            // Clearing the flag here limits the suppression to exactly one text change after the
            // draft is restored.
            mRestoreUnsentMessage = false;
			setSMSCounters(chars.length());
		}
	};
	
	
	/**
	 * Timer-based helper that calls back into onNotifyEvent with SendTyping, StillTyping,
	 * StopTyping or ClearTyping. sendTypingNotification and the typing image react to those calls.
	 */
	private TypingNotificator mTypingNotificator;
	/**
	 * Frame animation taken from the typing image's background. animateTyping starts and stops it.
	 */
	private AnimationDrawable mAnimationDrawable;
	
    /*----------------------------------*/
    /* Constructors                     */
    /*----------------------------------*/
	public ImConversationScreen(MainActivity mainActivity)
	{
		// The base constructor inflates the layout from getLayoutResourceId, so getScreenLayout()
		// is usable from this point on.
		super(mainActivity);
		mMainActivity = mainActivity;
		
		// Find views and set listeners
		mListView = (ListView)getScreenLayout().findViewById(R.id.im_message_screen_lvMessages);
		
		// The adapter also serves as the list's context-menu listener, so long-press menus on
		// messages come from it.
		mAdapter = new ImMessageListAdapter(getMainActivity(), this);
		mListView.setOnCreateContextMenuListener(mAdapter);
		
		mScreen = new ImConversationScreenWrapper(getScreenLayout());
		// This key listener only watches for Back to stop the typing animation. The text watcher
		// drives outgoing typing notifications.
		mScreen.getMessageText().setOnKeyListener(this);
		mScreen.getMessageText().addTextChangedListener(mMessageTextWatcher);
		mScreen.getSendBtn().setOnClickListener(this);
		mScreen.getAddMoreParticipantBtn().setOnClickListener(this);
		mScreen.getCannedMessagesButton().setOnClickListener(this);
		mScreen.getBackButton().setOnClickListener(this);
		mScreen.getMoreOptions().setOnClickListener(this);
		mScreen.getEmoticonButton().setOnClickListener(this);
		
		mPhoneUICtrl = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
		mContactsUICtrl = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
		
		// The "loading older messages" header exists only when an SMS sync controller is present.
		// onScroll and onMessagesAddedToSession use mLoadingView, which is otherwise never
		// assigned.
		if (getMainActivity().getUIController().getSmsSyncUICBase() != null)
		{
			mSmsSyncUICtrl = getMainActivity().getUIController().getSmsSyncUICBase().getUICtrlEvents();
		    mLoadingView =
		            View.inflate(getMainActivity(), R.layout.im_message_screen_loading_list_item, null);
    		// The header is added before setAdapter because older Android ListView versions reject
    		// addHeaderView after an adapter is set. Its text starts hidden until onScroll
    		// requests older messages.
    		mListView.addHeaderView(mLoadingView);
        	mLoadingView.findViewById(R.id.im_message_screen_loading_list_item_tv).
    			setVisibility(View.GONE);
		}
		
		// Finalize list view
		mListView.setAdapter(mAdapter);
		// onScroll uses this to fetch older SMS history when the user reaches the top of the list.
		mListView.setOnScrollListener(this);

		// The notificator reports its timer events back through this screen's onNotifyEvent.
		mTypingNotificator = new TypingNotificator(this);
		
		// The AnimationDrawable is the image's background, so the background must be set before it
		// is cast and stored. The image then stays hidden until the remote party types.
		mScreen.getTypingImage().setBackgroundResource(R.drawable.chat_typing);
		mAnimationDrawable = (AnimationDrawable)mScreen.getTypingImage().getBackground();
		mScreen.getTypingImage().setVisibility(View.GONE);
		
		Utils.applyFontsToAllChildViews(getScreenLayout(), true);
	}
	
	/*----------------------------------*/
    /* Own methods                      */
    /*----------------------------------*/
	private void activateBuddySelectorForGroupChat(ArrayList<IBuddy> availableForChatBuddies)
	{
        // Passes the Sms setting to the adapter. The list can be null when it comes from the
        // genbandEnabled() branch of onClick.
        final BuddyListAdapter adapter = new BuddyListAdapter(getMainActivity(), availableForChatBuddies,
                mSettingsUICtrl.getBool(ESetting.Sms));

        // Newer API levels use the default dialog theme. Gingerbread and older use the
        // CustomDialog_v10 style and get a white list background below.
        if(Utils.getApiLevel() > Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            mBuddySelectDialog = new Dialog(getMainActivity());
        }
        else
        {
            mBuddySelectDialog = new Dialog(getMainActivity(), R.style.CustomDialog_v10);
        }
        mBuddySelectDialog.setContentView(R.layout.im_buddy_list);
        mBuddySelectDialog.setTitle(R.string.tChooseBuddyToAdd);

        ListView lv = (ListView)mBuddySelectDialog.findViewById(R.id.im_buddy_list_lvBuddies);
        if(Utils.getApiLevel() <= Build.VERSION_CODES.GINGERBREAD_MR1 && getMainActivity() != null)
        {
            lv.setBackgroundColor(getMainActivity().getResources().getColor(R.color.white));
        }
        lv.setAdapter(adapter);

        // The dialog is shown through mDialogUICtrl under a named tag before the item listener is
        // attached. A pick only matters after the user taps, so the order has no effect.
        mDialogUICtrl.show(mBuddySelectDialog, "ImConversationScreen.mBuddySelectDialog");
        
        // A pick adds the chosen presence to a group chat. For a one-to-one session it first
        // creates a new group session and makes it current. For an existing room it invites the
        // extra participant. In both cases it posts a local "(added participant)" line once the
        // room or invite call succeeds, then closes the dialog.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            	// Each adapter item is read as a Presence, which supplies the account id, address,
            	// nickname and account type used below.
            	Presence pS = (Presence)adapter.getItem(position);
            	
            	// use the buddy's account, or the primary account as a fallback
        		Account acc = mAccountsUICtrl.getAccount(pS.getAccountId());
        		// Falls back to the primary account when the picked buddy's account no longer
        		// exists. If both are missing, a one-to-one session cannot be upgraded and only a
        		// toast is shown.
        		if(acc == null)
        			acc = mAccountsUICtrl.getPrimaryAccount();

            	// A session without a MUC room is one-to-one, so it must be turned into a new
            	// group session. A session with a room only needs another participant.
            	if (mImSession.getMUCRoom() == null)
            	{
					if (acc == null)
					{
						if (getMainActivity() != null)
							CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
						return;
					}
					else
					{
						// This is the original chat session which is peer to peer
						Log.d(LOG_TAG, "Initiate a group chat for: " + mImSession.getRemoteAddress() + "; " + pS.getAddress());

						// If there is no any message in this session, then delete this session and create a new one
						if(mImSession.getNumberOfTotalMessages() < 1)
				        {
				            // An empty one-to-one session would otherwise stay in the session list
				            // next to the new group session, so it is deleted before the
				            // replacement is created.
				            Log.d(LOG_TAG, "The original IM session doesn't have message. Delete it");

				            mImUICtrl.deleteImSession(mImSession);
				        }

						// The group session starts with the current remote party and the picked
						// address, using the current session type, so SMS and IM stay separate.
						ImSession newImSession = addNewSessionForGroupChat(acc.getNickname(), mImSession.getRemoteAddress(), pS.getAddress());
						newImSession.setPresence(pS);
						
						// Both the local user and the picked buddy are marked as participants. The
						// bare address comes from SplittedAddress, which strips any extra parts of
						// the presence address.
						newImSession.addRemoveParticipant(newImSession.getUser(), true);
						newImSession.addRemoveParticipant(new IImCtrlEvents.SplittedAddress(pS.getAddress()).Address, true);
						
						// Marking the room active keeps the editor enabled, keeps the add-more
						// button visible and selects the "available" group icon in the other
						// methods.
						newImSession.setMUCRoomActive(true);
						
						//	Add contact id to the newly created ImSession contact
			        	if(pS.getAccountType() == EAccountType.Sip)
			        	{
			            	// Only SIP buddies carry a local contact id. XMPP buddies leave the
			            	// new session's contact id at its default.
			            	SipBuddy sipBuddy = (SipBuddy)mBuddyUICtrl.getBuddy(pS.getAddress(), pS.getAccountId());
			            	if(sipBuddy != null)
			            		newImSession.setContactId(sipBuddy.getContactId());
			        	}
			        
			        	// The original remote address is captured before mImSession is swapped,
			        	// because createMUCRoom below still needs it as the first address.
			        	mImUICtrl.setLastIMSession(newImSession);
			        	String otherParty = mImSession.getRemoteAddress();
			        	// From here on, every screen method and callback operates on the new group
			        	// session.
			        	mImSession = newImSession;
			        	
			        	if( getMainActivity() != null )
			        	{
			        		// The screen manager is asked for the SMS or IM conversation screen,
			        		// chosen by the controller's session type, so the view reflects the
			        		// new session.
			        		if( mImUICtrl.getSessionType() == ImSession.ESessionType.eSMS )
			        			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen);
			        		else
			        			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
			        	}
			        	
			        	// createMUCRoom uses mImSession, which is already the new session. The
			        	// notice goes through sendMessage with override text, so it is stored as a
			        	// Local message and skips the account checks.
			        	if(createMUCRoom(otherParty, pS.getAddress()))
			        	{
			        		sendMessage("(" + LocalString.getStr(R.string.tAddedParticipant, pS.getNickname()) + ")");
			        	}
					}
           	}
           	else
        	{
        		// Existing group chat: the room already exists, so only this participant is added
        		// and invited.
        		Log.d(LOG_TAG, "Already a group chat. MUCRoom is " + mImSession.getMUCRoom());
        		Log.d(LOG_TAG, "Add a new participant: " + pS.getAddress());
        		
        		// The participant is recorded before the invite, so getParticipants() already
        		// includes it when the title refreshes.
        		mImSession.addRemoveParticipant(new IImCtrlEvents.SplittedAddress(pS.getAddress()).Address, true);
        		mImUICtrl.setLastIMSession(mImSession);
        		
        		if( getMainActivity() != null )
        		{
            		if( mImUICtrl.getSessionType() == ImSession.ESessionType.eSMS )
            		{
            			Log.d(LOG_TAG, "Show SMS screen");
            			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen);
            		}
            		else
            		{
            			Log.d(LOG_TAG, "Show IM screen");
            			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
            		}
        		}
        		
        		// The "(added participant)" notice is posted only when the controller reports that
        		// the invite went out.
        		if(sendInvite(pS.getAddress()))
        		{
            		sendMessage("(" + LocalString.getStr(R.string.tAddedParticipant, pS.getNickname()) + ")");
        		}
        	}
            	
            	// The field is cleared after dismissal so onStop's dismissDialog call does not act
            	// on a dialog that is already closed.
            	dismissDialog(mBuddySelectDialog);
            	
            	mBuddySelectDialog = null;
            }
        });
    }
	
	/**
	 * Delegates to the controller, which builds and registers a session holding both remote
	 * addresses under the given nickname.
	 */
	private ImSession addNewSessionForGroupChat(String nickname, String address1, String address2)
	{
		Log.d(LOG_TAG, "addNewSessionForGroupChat a:" + nickname + " address1:" + address1 + " address2:" + address2);
		return mImUICtrl.startGroupChatSession(nickname, address1, address2, mImUICtrl.getSessionType());
	}
	
	/**
	 * Shows or hides the "remote party is typing" indicator, together with its frame animation.
	 */
	private void animateTyping(boolean isTyping)
	{
		int visibity;
		if (isTyping)
		{
			// The animation is started only when it is not already running. Repeated typing events
			// would otherwise restart it from the first frame.
			if (!mAnimationDrawable.isRunning())
				mAnimationDrawable.start();
			visibity = View.VISIBLE;
		}
		else
		{
			mAnimationDrawable.stop();
			visibity = View.GONE;
		}
		
		mScreen.getTypingImage().setVisibility(visibity);
    }
	
	private void callNumber() 
    {
        // Calling is offered only for SIP sessions. For other account types this method does
        // nothing.
        if(mImSession != null && mImSession.getAccountType() == EAccountType.Sip)
        {
        	String number = "";
        	if(mImSession.getRemoteAddress() != null)
        		number = mImSession.getRemoteAddress();
        	
        	// The display name is taken from the first source that yields one: the SIP buddy's
        	// display name, then the title label when the session has a local contact id, then the
        	// first genband contact matching the address. It stays null if none match.
        	String contactName = null;
        	IBuddy sipBuddy = mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId());
        	if(sipBuddy != null)
        		contactName = sipBuddy.getDisplayName();
        	//try getting data from local contacts list
        	else if ( mImSession.getContactId() > -1 && !TextUtils.isEmpty(mScreen.getContactName().getText()) )
        		contactName = mScreen.getContactName().getText().toString();
        	//try getting data from Genband contacts list
        	else if(mSettingsUICtrl.genbandEnabled())
        	{
        		// Several genband contacts can share an address. Only the first one's display name
        		// is used.
        		List<GenbandContactDataObject> genBuddies = mGenbandContactUICtrl.getContactByAddress(mImSession.getRemoteAddress(), mImSession.getAccountId());
        		if(!genBuddies.isEmpty())
        		{
        			contactName = genBuddies.get(0).getDisplayName();
        		}
        		else
        		{
        			Log.w("There is no Genband firend with address " + mImSession.getRemoteAddress());
        		}
        	}
        	
            // When the call cannot be placed, the phone controller's last error is posted to the
            // status bar instead of a toast.
            if(!mPhoneUICtrl.call(number, null, contactName))
            {
                BriaError lastError = mPhoneUICtrl.getLastError();
                mStBarUICtrl.sendNewMsg(new StatusMessage(lastError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
            }
        }
    }
	
	/**
	 * Decides whether the current session may send, returning true only when its account exists,
	 * is enabled and registered, and supports the session type. With showToast set, each failure
	 * shows its own reason. A null session returns false silently.
	 */
	private boolean checkSendingMessage(boolean showToast)
	{
    	// ret stays false on every path except the final capability check, so all early failures
    	// report false.
    	boolean ret = false;
    	
        if(mImSession != null)
        {
        	// The session's own account is checked, not the primary one. A deleted account yields
        	// null and the "no account active" toast.
        	Account imAcc = mAccountsUICtrl.getAccount(mImSession.getAccountId());

        	if(imAcc != null && imAcc.isEnabled())
        	{
                // Defaults to the SMS hint. The IM branch swaps in the IM hint, so the toast
                // matches the session type.
                int id = R.string.tNoBuddiesToastAccountsSMS;
            	boolean isAccEnabled = false;
        		// IM needs a registered account with IM presence. SMS also needs the global Sms
        		// setting, because an SMS-capable account alone is not enough.
        		if(mImSession.getSessionType() == ImSession.ESessionType.eIM)
        		{
                    isAccEnabled = imAcc.isRegistered() && imAcc.getIsIMPresence();
    				id = R.string.tNoBuddiesToastAccountsIM;
        		}
        		else
        		{
            		boolean smsEnabled = mSettingsUICtrl.getBool(ESetting.Sms);
                    isAccEnabled = imAcc.isRegistered() && imAcc.getIsSms() && smsEnabled;
        		}
        		
            	if(!isAccEnabled)
            	{
            		if(showToast)
                		CustomToast.makeCustText(getMainActivity(), id, Toast.LENGTH_SHORT).show();
            	}
            	else
            	{
            		// Only SIP accounts go through this second check. Any other registered,
            		// capable account (XMPP) passes immediately.
            		if(imAcc.getType() == EAccountType.Sip)
            		{
            			boolean genbandEnabled = mSettingsUICtrl.genbandEnabled();

            			// For SIP, the account must support the session's own type (SMS for SMS,
            			// IM presence for IM). genbandEnabled() alone also allows sending.
            			if((imAcc.getIsSms() && mImSession.getSessionType() == ImSession.ESessionType.eSMS) ||
            			   (imAcc.getIsIMPresence() && mImSession.getSessionType() == ImSession.ESessionType.eIM) ||
            			   genbandEnabled)
            				ret = true;
            		}
            		else
            			ret = true;
            		
            		// This toast distinguishes "account cannot do this message type" from the "not
            		// registered or capable" toast above.
            		if( !ret && showToast )
                		CustomToast.makeCustText(getMainActivity(), R.string.tSMSandIMDisabled, Toast.LENGTH_LONG).show();
            	}
        	}
        	else
        	{
        		// Reached when the session's account is missing or disabled.
        		if(showToast)
            		CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
        	}
        }
        
    	return ret;
	}
	
	/**
	 * The room is built for the current mImSession from the two remote addresses. The boolean
	 * result decides whether the "added participant" notice is posted.
	 */
	private boolean createMUCRoom(String address1, String address2)
	{
		return mImUICtrl.createMUCRoom(mImSession, address1, address2);
		
	}
	
	private void displayCannedIM()
	{
		// The canned-message dialog opens for no session, a one-to-one session or an active group
		// room. Only a closed group room skips it.
		if( mImSession == null || mImSession.getMUCRoom() == null || (mImSession.getMUCRoom() != null && mImSession.getMUCRoomActive()) )
		{
	        // Old API levels need the CustomDialog_v10 style, the same split used for the buddy
	        // dialog.
	        if(Utils.getApiLevel() <= Build.VERSION_CODES.GINGERBREAD_MR1)
	        {
	            mCannedMsgsDialog = new Dialog(getMainActivity(), R.style.CustomDialog_v10);
	        }
	        else
	        {
	            mCannedMsgsDialog = new Dialog(getMainActivity());
	        }
	        
	        // The no-title feature must be requested before setContentView, otherwise Android
	        // throws.
	        mCannedMsgsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        mCannedMsgsDialog.setContentView(R.layout.canned_im_actions);
			// The fixed "new line" row is handled in onClick by reading the tag of its text view.
			mCannedMsgsDialog.findViewById(R.id.canned_im_actions_llCannedIM_newLine).setOnClickListener(this);
			
            mCannedIMListView = (LinearLayout)mCannedMsgsDialog.findViewById(R.id.canned_im_actions_lvMessages);
            // The adapter renders rows into the LinearLayout and reports picks through
            // onCannedIMChoosen.
            mCannedAdapter = new ImCannedMessageListAdapter(getMainActivity(), mCannedIMListView, this);
            fillCannedIM();
			
            // color cannedIM dialog
    		ViewGroup layout = (ViewGroup)mCannedMsgsDialog.findViewById(android.R.id.content);
    		// Only the "new line" row is colored explicitly with the selection color. The
    		// remaining rows are left to the adapter.
    		ArrayList<ColoringData> coloringList = new ArrayList<ColoringData>();
    		coloringList.add(new ColoringData(R.id.canned_im_actions_llCannedIM_newLine, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
    		ColoringHelper.colorViews(layout, coloringList);

            mDialogUICtrl.show(mCannedMsgsDialog);
		}
	}
	
	private void displayMoreOptionsDialog()
	{
		// A fresh dialog is built on every open, so its row visibility always reflects the
		// session's current state.
		mMoreOptionsDialog = new Dialog(getMainActivity());
		mMoreOptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mMoreOptionsDialog.setContentView(R.layout.im_message_screen_options);
        // The wrapper looks up the option rows, icons, dividers and title inside the dialog
        // layout.
        ImMessageScreenOptionsWrapper wrapper = new ImMessageScreenOptionsWrapper(mMoreOptionsDialog);
        
        //Set clickable controls
		wrapper.getCannedMsgLayout().setOnClickListener(this);
		wrapper.getCallLayout().setOnClickListener(this);
		wrapper.getContactInfoLayout().setOnClickListener(this);
		
		//Only canned messages are visible by default
		wrapper.getCannedMsgLayout().setVisibility(View.VISIBLE);
		// Call and contact-info rows start hidden and are turned on below only when the session
		// can use them.
		wrapper.getCallLayout().setVisibility(View.GONE);
		wrapper.getContactInfoLayout().setVisibility(View.GONE);
		
		// XMPP sessions never get a call row. Contact info appears only for a one-to-one session
		// whose remote party is a known XMPP buddy.
		if ( mImSession.getAccountType() == EAccountType.Xmpp )
		{
			if ( mImSession.getMUCRoom() == null )
			{
				XmppBuddy xmppBuddy = (XmppBuddy)mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId());
				if ( xmppBuddy != null )
				{
					wrapper.getContactInfoLayout().setVisibility(View.VISIBLE);
				}
			}
		}
		else
		{
			wrapper.getCallLayout().setVisibility(View.VISIBLE);
			
			// SIP with genbandEnabled(): contact info appears when the session has a local contact
			// id or a genband contact matches the remote address.
			if ( mSettingsUICtrl.genbandEnabled() && mGenbandContactUICtrl != null )
			{
				List<GenbandContactDataObject> genbandContactList = mGenbandContactUICtrl.
						getContactByAddress(mImSession.getRemoteAddress(), mImSession.getAccountId());
				GenbandContactDataObject genbandContact = null;
				if ( genbandContactList != null && !genbandContactList.isEmpty() )
				{
					genbandContact = genbandContactList.get(0);
				}
				
				// A contact id of -1 means no local contact. Any value of zero or more counts as
				// linked here.
				if ( mImSession.getContactId() > -1 || genbandContact != null )
					wrapper.getContactInfoLayout().setVisibility(View.VISIBLE);
			}
			//check as SIP contact
			else
			{
				// Without genband, IM sessions need a SIP buddy with a positive contact id, while
				// SMS sessions need a session contact id of zero or more.
				if ( mImSession.getSessionType().ordinal() == ImSession.ESessionType.eIM.ordinal() )
				{
					SipBuddy sipBuddy = (SipBuddy)mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId());
					if ( sipBuddy != null && sipBuddy.getContactId() > 0 )
					{
						wrapper.getContactInfoLayout().setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( mImSession.getSessionType().ordinal() == ImSession.ESessionType.eSMS.ordinal() &&
							mImSession.getContactId() > -1 )
					{
						wrapper.getContactInfoLayout().setVisibility(View.VISIBLE);
					}
				}
			}
		}
		
		// The title repeats the conversation header, so it shows the formatted number, nickname or
		// participant list already chosen for the screen.
		wrapper.getTitleText().setText(mScreen.getContactName().getText());
		
		// Title colors follow the nav-bar setting, with the text inverted. Rows use the selection
		// color and icons use the brand default color.
		List<ColoringData> coloringViewList = new ArrayList<ColoringData>();
		coloringViewList.add(new ColoringData(wrapper.getTitleLayout().getId(), null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple, false));
		coloringViewList.add(new ColoringData(wrapper.getTitleText().getId(), null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse, false));
		coloringViewList.add(new ColoringData(wrapper.getCannedMsgLayout().getId(), null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		coloringViewList.add(new ColoringData(wrapper.getCallLayout().getId(), null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		coloringViewList.add(new ColoringData(wrapper.getContactInfoLayout().getId(), null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		coloringViewList.add(new ColoringData(wrapper.getCannedMsgImage().getId(), ESetting.ColorBrandDefault, null, ColoringHelper.EColoringMode.Simple, false));
		coloringViewList.add(new ColoringData(wrapper.getCallImage().getId(), ESetting.ColorBrandDefault, null, ColoringHelper.EColoringMode.Simple, false));
		coloringViewList.add(new ColoringData(wrapper.getContactInfoImage().getId(), ESetting.ColorBrandDefault, null, ColoringHelper.EColoringMode.Simple, false));
		ViewGroup layout = (ViewGroup)mMoreOptionsDialog.findViewById(android.R.id.content);
		ColoringHelper.colorViews(layout, coloringViewList);
		Utils.applyFontsToAllChildViews(layout, false);
		Utils.applyFontToTextView((TextView)layout.findViewById(wrapper.getTitleText().getId()), true);
		
		// Each divider takes its row's visibility, so hidden rows leave no stray separator.
		wrapper.getCannedMsgDivider().setVisibility(wrapper.getCannedMsgLayout().getVisibility());
		wrapper.getCallDivider().setVisibility(wrapper.getCallLayout().getVisibility());
		wrapper.getContactInfoDivider().setVisibility(wrapper.getContactInfoLayout().getVisibility());
		
        mDialogUICtrl.show(mMoreOptionsDialog);
	}
	
	private void fillCannedIM() {
        // Canned messages come from string resources named tCannedIM1 through tCannedIM10, looked
        // up by name.
        ArrayList<CannedIM> cannedIMs = new ArrayList<CannedIM>();
        // The loop bound 11 makes the indexes run from 1 to 10. A missing or empty resource is
        // skipped, so the list holds only the defined entries, in number order.
        for (int i = 1; i < 11; i++) {
            CannedIM cannedIM = new CannedIM();
            String cannedText = "tCannedIM" + i;
            String message = Utils.getResourceString(cannedText);
            if(!TextUtils.isEmpty(message)) {
                cannedIM.setMessage(message);
                cannedIMs.add(cannedIM);
            }
        }
        // Replaces the adapter's data in one call, so the dialog shows exactly the entries that
        // passed the check.
        mCannedAdapter.assignData(cannedIMs);
    }
	
	/**
	 * Invites the given address into the current session's room and returns whether the controller
	 * accepted the request.
	 */
	private boolean sendInvite(String address1)
	{
		return mImUICtrl.sendInvite(mImSession, address1);
	}
	
	/**
	 * With overrideText, the text is stored as a Local message without account checks and true is
	 * returned. Otherwise the editor's text is sent as Outgoing after checkSendingMessage(true).
	 * The result is false when that check fails or the editor is empty.
	 */
	private boolean sendMessage(String overrideText)
	{
		boolean ret = true;
		
		if(overrideText != null)
		{
	        // Local messages are used for screen-generated notices such as "(added participant)".
	        // They bypass checkSendingMessage and leave the editor alone.
	        InstantMessage im = new InstantMessage(mImSession, InstantMessage.EInstantMessageType.Local, overrideText);
	        mImUICtrl.sendMessage(im);
		}
		else if(checkSendingMessage(true))
		{
			// getText() on an EditText returns an Editable, never null, so this check in practice
			// only rejects empty text.
			String message = mScreen.getMessageText().getText().toString();
			if(message != null && message.length() > 0)
			{
				InstantMessage im = new InstantMessage(
				        mImSession, InstantMessage.EInstantMessageType.Outgoing, message);
	
				// The editor is cleared only when the controller accepts the message, so rejected
				// text stays for a retry. Clearing also fires the text watcher, which sends "stop
				// typing".
				if(mImUICtrl.sendMessage(im))
	        	{
	        		// Clear EditText
					mScreen.getMessageText().setText("");
	        	}
			}
    		else
    			ret = false;
		}
		else
			ret = false;
		
		return ret;
	}
	
	/**
	 * Logs and forwards the typing state to the IM controller. This is the single place outgoing
	 * typing notifications leave the screen.
	 */
	private void sendTypingNotification(boolean sendTyping)
	{
		Log.d(LOG_TAG, "sendTypingNotification(" + sendTyping + ")");
		mImUICtrl.sendTypingNotification(sendTyping);
    }
	
	/**
	 * The length limit is reset first, so only SMS sessions with a non-splitting account keep a
	 * 160-character cap. Every other case is left unlimited.
	 */
	private void setMessageLimit()
	{
    	// set the message limit for the SMS
    	mScreen.getMessageText().setFilters(new InputFilter[] {}) ;
    	if(mImSession != null && mImSession.getSessionType() == ImSession.ESessionType.eSMS)
    	{
    		// With a missing account the filters stay cleared, so the editor is unlimited.
    		Account acc = mAccountsUICtrl.getAccount(mImSession.getAccountId());
    		if(acc != null)
	    		if( !acc.getSplitSMS() )
	    		{
	    			// restrict size
	    	    	InputFilter[] inputFilters = new InputFilter[1];
	    	    	// An account that does not split long SMS is capped at one 160-character
	    	    	// message.
	    	    	inputFilters[0] = new InputFilter.LengthFilter(160);
	    	    	mScreen.getMessageText().setFilters(inputFilters) ;
	    		}
    	}
	}
	
	/**
	 * Writes the remaining-character text for SMS sessions. A negative length means "measure the
	 * editor now". IM sessions leave the counter untouched.
	 */
	private void setSMSCounters(int msgLen)
	{
		if(mImSession.getSessionType().ordinal() == ImSession.ESessionType.eSMS.ordinal())
		{
			if (msgLen < 0)
				msgLen = mScreen.getMessageText().getText().length();
			// Integer division truncates toward zero, so msgLen 0 gives 1 + (-1)/160 = 1 segment.
			// 160 gives 1, 161 gives 2 and 320 gives 2.
			int numberOfScreens = 1 + (msgLen - 1) / 160;
			// Remaining space in the current segment. Lengths 0, 1, 160 and 161 give 160, 159, 0
			// and 159 respectively.
			String text = "" + (160 - ( msgLen - (numberOfScreens - 1) * 160 ));
			// The segment count is appended only past the first segment, so 161 characters show
			// "159 / 2".
			if(numberOfScreens > 1)
				text += " / " + numberOfScreens;
			
			mScreen.getCounter().setText(text);
		}
	}

	/**
	 * Refreshes the header (avatar, presence icon and note, title) from a presence, and re-enables
	 * or disables the editor based on whether sending is possible. A null presence leaves the
	 * screen unchanged.
	 */
	private void setupPageScreen(Presence pS, boolean checkMessageSending)
	{
		if( pS != null )
		{
			// One-to-one sessions show the contact photo, falling back to the default avatar.
			// Group rooms show the available or disabled group icon.
			if( mImSession.getMUCRoom() == null )
			{
		        // Set a preferred appearance of a page
		        Bitmap pic = mImSession.getContactPhoto();
		        if (pic == null)
		        	pic = ((BitmapDrawable)
		        		getMainActivity().getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
				mScreen.getContactImage().setImageBitmap(pic);
		        
			}
			else
			{
				// The group icon follows the room's active flag, matching the refresh in
				// onMessageReceived.
				mScreen.getContactImage().setImageBitmap(((BitmapDrawable)
		        		getMainActivity().getResources().getDrawable(
		        				mImSession.getMUCRoomActive() ?
		        				R.drawable.icon_group_available50x50 :
		        				R.drawable.icon_group_disabled50x50)).getBitmap());
			}
			
			Drawable pDr = null;
			// SMS sessions use a fixed SMS icon, which the
			// showPresenceDrawableOnSmsConversationScreen resource can turn off. IM sessions use
			// the presence status icon and note.
			if(mImSession.getSessionType() == ImSession.ESessionType.eSMS)
			{
				pDr = getMainActivity().getResources().getDrawable(R.drawable.im_sms_icon);
				if (!getMainActivity().getResources().getBoolean(R.bool.showPresenceDrawableOnSmsConversationScreen))
					pDr = null;
			}
			else
			{
				// GenbandUIUtil decides whether the status icon is shown at all. When it declines,
				// pDr stays null and the presence image is hidden below.
				if(GenbandUIUtil.showPresenceStatus(pS))
					pDr = getMainActivity().getResources().getDrawable(pS.getStatus().getIconResourceId());
				if(!TextUtils.isEmpty(pS.getPresenceNote()))
				{
		        	mScreen.getPresenceNote().setText(pS.getPresenceNote());
		        	mScreen.getPresenceNote().setVisibility(View.VISIBLE);
				}
			}
			
			// Presence is shown only for one-to-one sessions with an icon. Otherwise both the
			// image and the note are hidden, including a note set just above.
			if(pDr != null && mImSession.getMUCRoom() == null)
			{
				mScreen.getPresenceImage().setVisibility(View.VISIBLE);
			}
			else
			{
				mScreen.getPresenceImage().setVisibility(View.GONE);
				mScreen.getPresenceNote().setVisibility(View.GONE);
			}
			mScreen.getPresenceImage().setImageDrawable(pDr);

			if(mImSession.getMUCRoom() == null)
			{
			}

			// Without a linked contact (id below zero), the nickname is treated as a number and
			// formatted. Group rooms show the participant list instead.
			if (mImSession.getMUCRoom() == null)
			{
	        	String text = mImSession.getNickname();
	        	if (mImSession.getContactId() < 0)
	        		text = mPhoneUICtrl.getFormattedNumber(text, false);
	            mScreen.getContactName().setText(text);
			}
			else
			{
				mScreen.getContactName().setText(mImSession.getParticipants());
			}
			
			// The toast is requested only when checkMessageSending is set. onCreate passes true,
			// while presence updates pass false to stay silent.
			boolean cmAccount = checkMessageSending ? checkSendingMessage(true) : checkSendingMessage(false);
			mScreen.getMessageText().setEnabled(cmAccount);
			if(cmAccount)
				mScreen.getMessageText().clearFocus();
		}
	}
	
	private void showSoftKeyboard()
	{
    	// The 200 ms delay gives the layout time to settle before the keyboard is forced up.
    	// onStop cancels the runnable if the screen leaves first.
    	mHandler.postDelayed(new Runnable()
		{
    		@Override
			public void run()
    		{
    	        // The selection is saved because the simulated touch at (0, 0) would move the
    	        // cursor to the start of the text.
    	        int start = mScreen.getMessageText().getSelectionStart();
    	        int end = mScreen.getMessageText().getSelectionEnd();
        		//A hack to make the keyboard to show, just simulate a touch event
    	        mScreen.getMessageText().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
    	        // A full down and up pair is needed for the EditText to treat it as a tap and
    	        // request the soft keyboard.
    	        mScreen.getMessageText().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
    	        // Puts back the cursor or selection that existed before the simulated tap.
    	        mScreen.getMessageText().setSelection(start, end);
    		}
		}, 200);
	}
	
	private void updateMessageList()
	{
        // Reloads the adapter from the session's current read-only message list.
        mAdapter.assignData(mImSession.getReadOnlyList());
        // The bookmark keeps the view on the message that was at the top before older messages
        // were prepended. Example: 20 messages shown, 20 older loaded, count 40 gives 40 - 20 + 1
        // = 21, which is list position 21 past the loading header, the old first message. With no
        // pending load, mPreviousListPosition is 0 and the bookmark is count + 1.
        final int bookmark = mAdapter.getCount() - mPreviousListPosition + 1;
        mListView.post(new Runnable()
        {
			@Override
			public void run()
			{
				// The selection is posted so it runs after the list has laid out the new data. A
				// non-positive bookmark leaves the scroll position alone.
				if (bookmark > 0)
		        	mListView.setSelection(bookmark);
			}
		});
	}
	
	private void viewContact()
	{
        // XMPP buddies open the vCard screen. A session without a matching buddy does nothing.
        if(mImSession.getAccountType() == EAccountType.Xmpp)
        {
            XmppBuddy buddy = (XmppBuddy)mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId());
            if(buddy != null)
            {
            	mBuddyUICtrl.setBuddyForDisplay(buddy);
                getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImVCardScreen);
            }
        }
        else
        {
            // regular SIP account
            ContactFullInfo sipContact = null;
        	// The screen type is part of the ScreenKey, so the genband and regular contact views
        	// get separate screen states.
        	ContactDetailsScreen.ContactViewScreenType screenType = ContactDetailsScreen.ContactViewScreenType.Regular;
            boolean genbandEnabled = mSettingsUICtrl.genbandEnabled();
            
            // With genbandEnabled(), a local contact (from the session, or looked up by the user
            // number) is preferred. Only when none is found is the first genband contact converted
            // into a ContactFullInfo.
            if ( genbandEnabled )
            {
            	screenType = ContactDetailsScreen.ContactViewScreenType.Genband;
            	
            	// A negative contact id means the session is not linked to a local contact, so a
            	// lookup by number is tried.
            	int contactID = mImSession.getContactId();
            	if ( contactID < 0 )
            	{
            		contactID = mContactsUICtrl.getContactIDByNumber(mImSession.getUser());
            	}
            	
            	// A contact id of zero or more is treated as a real local contact.
            	if ( contactID > -1 )
            	{
            		sipContact = mContactsUICtrl.getFullContactData(contactID);
            	}
            	//Genband Contact
            	else
            	{
	            	// The genband list can be null or empty, and then sipContact stays null, which
	            	// leads to the error log below.
	            	List<GenbandContactDataObject> dataObjList = mGenbandContactUICtrl.getContactByAddress(mImSession.getRemoteAddress(), mImSession.getAccountId());
	            	if(dataObjList != null && !dataObjList.isEmpty())
	            	{
	            		sipContact = GenbandContactDataConversion.getFriendsContactFullInfo(dataObjList.get(0));
	            	}
            	}
            }
            else if(mImSession.getSessionType() == ImSession.ESessionType.eIM)
            {
            	// Without genband, IM sessions take the contact id from the SIP buddy, and only a
            	// positive id is loaded.
            	SipBuddy sipBuddy = (SipBuddy)mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId());
            	if(sipBuddy.getContactId() > 0)
            		sipContact = mContactsUICtrl.getFullContactData(sipBuddy.getContactId());
            }
            else if(mImSession.getSessionType() == ImSession.ESessionType.eSMS)
        	{
        		// SMS sessions use the session's own contact id.
        		sipContact = mContactsUICtrl.getFullContactData(mImSession.getContactId());
        	}
            
            // The contact is handed to the contacts controller before the screen opens, because
            // the contact view reads it from there.
            if(sipContact != null)
            {
            	mContactsUICtrl.setContactForScreens(sipContact);
            	ScreenStateStorage.ScreenKey screenKey = new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(),
            			screenType);
                getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
                		screenKey);
            }
            else
            	Log.e(LOG_TAG, "Contact is NULL!!");
        }
	}

    /*----------------------------------*/
    /* Class methods                    */
    /*----------------------------------*/
	@Override
	protected int getLayoutResourceId()
	{
		// The layout inflated by the base class, which holds every view looked up in the
		// constructor.
		return R.layout.im_message_screen;
	}
	
	@Override
	public MainActivity getMainActivity()
	{
		// Prefers the activity the base class currently holds and falls back to the one passed to
		// the constructor.
		return super.getMainActivity() != null ? super.getMainActivity() : mMainActivity;
	}
	
	@Override
	public EScreen getScreen()
	{
		return EScreen.ImConversationScreen;
	}
	
	@Override
	public EScreenGroup getScreenGroup()
	{
		return EScreenGroup.Im;
	}
	
    @Override
    protected void mapColoringViews()
    {
    	// Base mappings are applied first. The header and its controls follow the nav-bar color
    	// (text and icons inverted), and the compose buttons use the brand default color.
    	super.mapColoringViews();
    	
    	addColorViewMapping(R.id.im_message_screen_topElementLayout, null, ESetting.ColorNavBar);
    	addColorViewMapping(R.id.im_message_screen_tvContactName, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
    	addColorViewMapping(R.id.im_message_screen_tvPresenceNote, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
    	addColorViewMapping(R.id.im_message_screen_ibAddMore, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
    	addColorViewMapping(R.id.im_message_screen_btnCannedMessage, null, ESetting.ColorBrandDefault);
    	addColorViewMapping(R.id.im_message_screen_ibSendMessage, null, ESetting.ColorBrandDefault);
    	addColorViewMapping(R.id.im_message_screen_ibBack, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
    	addColorViewMapping(R.id.im_message_screen_tvMoreOptions, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
        addColorViewMapping(R.id.im_message_screen_btnAddEmoticon, null, ESetting.ColorBrandDefault);
    }
	
	@Override
	public void onAccountChangedDeletedOrAdded()
	{
    	// Account changes can add or remove the ability to send, so the editor's enabled state is
    	// re-evaluated. No toast is shown, to avoid interrupting the user.
    	boolean cmAccount = checkSendingMessage(false);
    	mScreen.getMessageText().setEnabled(cmAccount);
    	if(cmAccount)
    		mScreen.getMessageText().clearFocus();
	}
	
	@Override
	public void onCannedIMChoosen(String string) {
        // A newline separates the pick from existing text. Whitespace-only content counts as
        // empty, so the message is appended directly after it.
        if (mScreen.getMessageText().getText().toString().trim().length() > 0)
            mScreen.getMessageText().append("\n");
		mScreen.getMessageText().append(string);
		dismissDialog(mCannedMsgsDialog);
        showSoftKeyboard();
	}

	@Override
	public void onClick(View v)
	{
    	// The send button is matched by its id. Other rows in the canned and options dialogs are
    	// also routed to this listener by id.
    	if(v.getId() == mScreen.getSendBtn().getId())
    	{
    		sendMessage(null);
    	}
		else if(v.getId() == R.id.im_message_screen_ibBack)
		{
			// The header back button goes through the same path as the hardware Back key.
			onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
		else if(v.getId() == R.id.im_message_screen_ibAddMore)
		{
        	Log.d(LOG_TAG, "Add extra participant");
        	
        	// The buddy list stays null in the genband and SMS paths. id holds the toast text
        	// shown when no one is available.
        	ArrayList<IBuddy> availableForChatBuddies = null;
        	boolean available = false;
        	int id = R.string.tNoBuddiesToast;
        	
        	// The controller's current session type decides which check applies: IM needs accounts
        	// with IM capability and available buddies, while SMS needs SMS enabled on some active
        	// SIP account.
        	if(mImUICtrl.getSessionType() == ImSession.ESessionType.eIM)
        	{
        		//count active XMPP accounts and active SIP accounts with IM presence
        		int num = 0;
	            // Every active XMPP account counts. SIP accounts count only when they carry IM
	            // presence.
	            List<Account> accounts = mAccountsUICtrl.getActiveAccounts(EAccountType.Xmpp);
	            num += accounts.size();
	            
	            accounts = mAccountsUICtrl.getActiveAccounts(EAccountType.Sip);
	            for (Account acc : accounts)
	            {
                    if (acc.getIsIMPresence())
                    {
                        num++;
                    }
                }
	            
	            if(num > 0)
	            {
	            	// With genbandEnabled(), availability comes from the genband contact list size
	            	// rather than from buddies.
	            	if(mSettingsUICtrl.genbandEnabled())
	            	{
	            		try 
						{
							// A failing list query shows the exception's message as a toast and
							// ends the click, so no dialog and no "no buddies" toast follow.
							if(mGenbandContactUICtrl.getListSize(true, true) == 0)
								available = false;
							else
								available = true;
						} 
						catch (GenbandException e) 
						{
							CustomToast.makeCustText(Utils.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
							Log.e(LOG_TAG, "", e);
							return;
						}
	            	}
	            	else
	            	{
	            		// Each removal below shifts only later indices, and the loop walks from
	            		// the end, so it never skips an unvisited entry.
	            		availableForChatBuddies = mBuddyUICtrl.getListOfBuddies();
		                // Collect an account's available for chat, except remote address
		                for (int i = availableForChatBuddies.size()-1; i > -1 ; i--)
		                {
		                    IBuddy pS = availableForChatBuddies.get(i);
		                    if( pS.getImAddress().equals(mImSession.getRemoteAddress()) )
		                    {
	        		            availableForChatBuddies.remove(i);
		                    }
		                    else
		                    {
	        		            int index = pS.getImAddress().indexOf('@');
	        		            if(index > -1)
	        		            {
	        		            	String domain = pS.getImAddress().substring(index + 1);
	        		            	// Group chat is built on the session's domain, so buddies from
	        		            	// other domains are excluded.
	        		            	if( !mImSession.getDomain().equals(domain) )
	        		            	{
	        		            		Log.d(LOG_TAG, "NOT SAME DOMAIN. Ignore.");
		        		                availableForChatBuddies.remove(i);
	        		            	}
	        		            	else if( mImSession.isInParticipants(pS.getImAddress()) )
	        		            	{
	        		            		Log.d(LOG_TAG, "Already in participants. Ignore.");
		        		                availableForChatBuddies.remove(i);
	        		            	}
	        		            }
	        		            else
	        		            {
	        		                availableForChatBuddies.remove(i);
	        		            }
		                    }
		                }
		                // An empty filtered list falls through to the "no buddies" toast.
		                if(availableForChatBuddies.size() == 0)
		                    available = false;
		                else
		                    available = true;
	            	}


	            }
	            else
	            {
	                // No IM-capable account is active, so the toast explains that accounts are
	                // missing rather than buddies.
	                id = R.string.tNoBuddiesToastAccountsIM;
	            }
        	}
        	else
        	{
                // SMS
                boolean smsEnabled = mSettingsUICtrl.getBool(ESetting.Sms);
                boolean accountEnabled = false;
                // SMS availability only needs any active SIP account with SMS and the global Sms
                // setting. The |= keeps it true once one account qualifies.
                List<Account> sipAccounts = mAccountsUICtrl.getActiveAccounts(EAccountType.Sip);
                for(Account smsAccount : sipAccounts)
                {
                    accountEnabled |= smsAccount.getIsSms();
                }
                
                if(smsEnabled && accountEnabled)
                {
                	available = true;
                    // The compose-SMS analytics event is sent only when the SMS picker will
                    // actually open.
                    sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_ComposeSMS);
                }
                else
                {
                    id = R.string.tNoBuddiesToastAccountsSMS;
                }
            }

        	// The picker receives the filtered list, or null in the genband and SMS paths.
        	if(available)
        	{
        		activateBuddySelectorForGroupChat(availableForChatBuddies);
        	}
        	else
        	{
        		CustomToast.makeCustText(getMainActivity(), id, Toast.LENGTH_LONG).show();
        	}
		}
		else if(v.getId() == mScreen.getCannedMessagesButton().getId())
		{
		    displayCannedIM();
		}
		else if(v.getId() == R.id.canned_im_actions_llCannedIM_newLine)
		{
		    // The string appended for the "new line" row is stored as the tag of its text view,
		    // not as its visible text.
		    String msg = ((TextView)mCannedMsgsDialog.findViewById(R.id.canned_im_actions_tvCannedIM_newLine)).getTag().toString();
		    mScreen.getMessageText().append(msg);
			dismissDialog(mCannedMsgsDialog);
	        showSoftKeyboard();
		}
		else if(v.getId() == mScreen.getMoreOptions().getId())
		{
			displayMoreOptionsDialog();
		}
		else if (v.getId() == R.id.im_msgscr_opt_layoutCannedMsg)
		{
			// The canned dialog opens before the options dialog is dismissed, so the two overlap
			// only briefly.
			displayCannedIM();
			dismissDialog(mMoreOptionsDialog);
		}
		else if (v.getId() == R.id.im_msgscr_opt_layoutCall)
		{
			// The options dialog is dismissed before the call or contact screen opens.
			dismissDialog(mMoreOptionsDialog);
			callNumber();
		}
		else if (v.getId() == R.id.im_msgscr_opt_layoutContactInfo)
		{
			dismissDialog(mMoreOptionsDialog);
			viewContact();
		}
		else if(v.getId() == mScreen.getEmoticonButton().getId())
		{
		    // The keyboard is hidden so the full-screen emoticon grid is unobstructed. The
		    // selection is saved first because the editor may lose it.
		    getMainActivity().forceHideKeyboard();
			mTempSelection[0] = mScreen.getMessageText().getSelectionStart();
            mTempSelection[1] = mScreen.getMessageText().getSelectionEnd();
            mDialogUICtrl.show(mEmoticonDialog);
		}
	}
	
	@Override
	protected void onCreate()
	{
		// The base screen is created first. This method then registers observers and binds the
		// controller's last session, which the constructor could not yet know.
		super.onCreate();

		// IM controller events reach this screen only after this attach. onDestroy detaches it
		// again.
		getMainActivity().getUIController().getImUICBase().getObservable().attachObserver(this);
		// Settings changes for the AppFeatures group are observed only in Good Dynamics builds
		// (Utils.isGoodDynamicsBuild()). onSettingsChanged checks the same flag.
		if(Utils.isGoodDynamicsBuild())
			mSettingsUICtrl.attachObserver(this, new ESettingGroup[] { ESettingGroup.AppFeatures });
		
		// The screen always shows the session the controller last selected. A null session leaves
		// everything below unset.
		mImSession = mImUICtrl.getLastIMSession();
		if(mImSession == null)
		{
			Log.e(LOG_TAG, "mImSession is null, no last im session");
		}
		else
		{
			// Leave the screen if the session's messaging type is disabled
			if((mImSession.getSessionType() == ImSession.ESessionType.eIM && !mSettingsUICtrl.getBool(ESetting.ImPresence)) ||
			   (mImSession.getSessionType() == ImSession.ESessionType.eSMS && !mSettingsUICtrl.getBool(ESetting.Sms)))
			{
				// The details container drops this screen when IM presence or SMS is disabled for
				// the session's type. The editor listener and emoticon dialog below are still set
				// up.
				getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
			}
			else
			{
				Log.d(LOG_TAG, "using ImSession for account " + mImSession.getAccountId());
				// Messages are loaded through the controller here. Later refreshes read the
				// session's own read-only list.
				mAdapter.assignData(mImUICtrl.getMessages4Session(mImSession));
				// Keeps the controller's current session type in step with the shown session.
				// Add-participant and other paths read it from there.
				mImUICtrl.setSessionType(mImSession.getSessionType());
				
				if (mImSession.getMUCRoom() == null)
				{
		        	String text = mImSession.getNickname();
		        	if (mImSession.getContactId() < 0)
		        		text = mPhoneUICtrl.getFormattedNumber(text, false);
		            mScreen.getContactName().setText(text);
				}
				else
				{
					mScreen.getContactName().setText(mImSession.getParticipants());
				}
				
				// Presence views are reset before setupPageScreen, so a previous note or icon
				// doesn't linger when the new presence lacks one.
				mScreen.getPresenceNote().setText("");
				mScreen.getPresenceNote().setVisibility(View.GONE);
				mScreen.getPresenceImage().setImageDrawable(null);
				mScreen.getPresenceImage().setVisibility(View.GONE);
				
				// Passing true shows a toast when the session cannot send, so the user learns why
				// the editor is disabled.
				setupPageScreen(mImSession.getPresence(), true);
				
				// The counter appears only for SMS, and only when FeatureLimitSMSCompositionLength
				// is on.
				if(mImSession.getSessionType().ordinal() == ImSession.ESessionType.eSMS.ordinal())
				{
					if(mSettingsUICtrl.getBool(ESetting.FeatureLimitSMSCompositionLength))
						mScreen.getCounter().setVisibility(View.VISIBLE);
					else
						mScreen.getCounter().setVisibility(View.GONE);
				}
				else
				{
					mScreen.getCounter().setVisibility(View.GONE);
				}
				
				// The 160-character cap also depends on the feature flag. With the flag off, no
				// filter is installed here.
				if(mSettingsUICtrl.getBool(ESetting.FeatureLimitSMSCompositionLength))
					setMessageLimit();
				// Initializes the counter to "160" for SMS sessions.
				setSMSCounters(0);
				
				// Adding participants needs a group chat server for the session's domain
				if(mImSession.getDomain() != null && XmppManager.getGroupChatServer(mImSession.getDomain()) != null)
				{
					// A closed group room cannot gain participants, so the button hides. Active
					// rooms and one-to-one sessions show it.
					if(mImSession.getMUCRoom() != null && !mImSession.getMUCRoomActive())
						mScreen.getAddMoreParticipantBtn().setVisibility(View.GONE);
					else
						mScreen.getAddMoreParticipantBtn().setVisibility(View.VISIBLE);
				}
				else
				{
					mScreen.getAddMoreParticipantBtn().setVisibility(View.GONE);
				}
				
				// Focus is removed from the layout so the editor doesn't grab it and pop the
				// keyboard on entry.
				getScreenLayout().clearFocus();
			}
			
			// The keyboard's Send action sends the editor text, the same as the send button.
			mScreen.getMessageText().setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
				{
					if(actionId == EditorInfo.IME_ACTION_SEND)
						sendMessage(null);
					// Returning false lets the IME continue its default handling after the send.
					return false;
				}
			});
			
			EditText msgText = mScreen.getMessageText();
			// Group rooms set the editor here. A closed room shows a placeholder and disables
			// input, while an active room restores the draft.
			if(msgText != null && mImSession.getMUCRoom() != null)
			{
		        if(!mImSession.getMUCRoomActive())
		        {
		        	// The placeholder is "(" + tGroupChatClosed + ")". The draft check below
		        	// relies on that prefix so the placeholder is never restored as real text.
		        	msgText.setText("(" + LocalString.getStr(R.string.tGroupChatClosed) + ")");
	        		msgText.setEnabled(false);
		        }
		        else
		        {
		            // A draft starting with the closed-room placeholder is discarded, so a
		            // reopened room does not show the stale notice as input.
		            if ( mImSession.getLastUnsentMessage() != null && !mImSession.getLastUnsentMessage().startsWith("(" + LocalString.getStr(R.string.tGroupChatClosed) + ")"))
		            {
		            	msgText.setText(mImSession.getLastUnsentMessage());
		            }
		            else
		            {
		            	// Resetting the stored draft keeps onStart from writing the placeholder
		            	// back into the editor.
		            	mImSession.setLastUnsentMessage("");
		            	msgText.setText("");
		            }
		            msgText.setEnabled(true);
		        }
			}
			
			// The emoticon dialog is built once here and reused. onDestroy dismisses it.
			mEmoticonDialog = new Dialog(getMainActivity(), R.style.FullScreenTransparentDialogStyle);
			mEmoticonDialog.setContentView(R.layout.emoticon_layout);
			GridView gridView = (GridView)mEmoticonDialog.findViewById(R.id.gridviewForEmoticons);
			// Each grid column is the emoticon's intrinsic width plus 16 dp converted to pixels
			// with the display density.
			gridView.setColumnWidth((int)(getMainActivity().getResources().getDrawable(R.drawable.emo_emo).getIntrinsicWidth()
					+ 16.0f * getMainActivity().getResources().getDisplayMetrics().density));
			gridView.setAdapter(new ImageAdapter(mEmoticonDialog.getContext(), this));
		}
	}

	@Override
    protected void onDestroy()
    {
        // Teardown mirrors onCreate. The IM observer and the optional settings observer are
        // detached, and a showing emoticon dialog is dismissed.
        Log.d(LOG_TAG, "onDestroy() - ImConversationScreen");
        mAdapter = null;
        // Detaching stops controller callbacks, which would otherwise reach this screen after it
        // is destroyed.
        getMainActivity().getUIController().getImUICBase().getObservable().detachObserver(this);
        // The emoticon dialog is dismissed only if it is still showing. A hidden one is left as
        // is.
        if(mEmoticonDialog != null && mEmoticonDialog.isShowing())
        {
            mEmoticonDialog.dismiss();
            mEmoticonDialog = null;
        }
        
        // Detaching uses the same build check as onCreate's attach, so attach and detach stay
        // paired.
        if(Utils.isGoodDynamicsBuild())
			mSettingsUICtrl.detachObserver(this);
        
        super.onDestroy();
    }

	/**
	 * Inserts an emoticon's dialog string at the range saved in mTempSelection and adjusts its
	 * surrounding spaces to the neighbouring characters. It then re-renders the text with UTF-8
	 * emoticons, places the cursor after the insert, closes the dialog and shows the keyboard
	 * again.
	 */
	protected void onEmoticonSelected(EMessageEmoticon emoticon)
    {
        // The saved range is reused because the live selection may have changed while the dialog
        // was open.
        int start = mTempSelection[0];
        int end = mTempSelection[1];
        mScreen.getMessageText().setSelection(start, end);
        // The edit is made on a copy. The editor is then reset from the rendered string.
        SpannableStringBuilder s = new SpannableStringBuilder(mScreen.getMessageText().getText());
        // The branches below trim the string's padding instead of adding spaces. substring(1)
        // drops the first character, the shortened form drops the last one, and trim() removes
        // whitespace at both ends.
        String imageCode = emoticon.getDialogString();

        // Any exception while probing characters is logged. imageCode keeps its last value and the
        // insert still happens.
        try
        {
            // Length of the current text, used to bound every charAt probe below.
            int editorContentSize = s.length();
            
            // Collapsed cursor. In an empty editor or at position 0 with no following space, the
            // first character is dropped. When spaces sit on both sides, or at position 0 with a
            // following space, both ends are trimmed. After a space, the first character is
            // dropped. Before a space, the last one is dropped. Example: "hi " with the cursor at
            // 3 follows a space and loses its first character, while "hi" with the cursor at 2
            // inserts the full string.
            if(start == end)
            {
	            if(editorContentSize > 0)
	            {
	                if(start == 0) 
	                {
	                    if ( start + 1 < editorContentSize && s.charAt(start) == ' ' )
	                    {
	                        // a space already follows the cursor, so no padding is needed
	                        imageCode = imageCode.trim();
	                    }
	                    else
	                    {
	                    	//remove the leading space
	                    	imageCode = imageCode.substring(1);
	                    }
	                }
	                else if(start < editorContentSize - 1 && s.charAt(start - 1) == ' ' && s.charAt(start) == ' ') 
	                {
	                    // there are spaces on both sides of the cursor, so no padding is needed
	                    imageCode = imageCode.trim();
	                }
	                else if (s.charAt(start - 1) == ' ')
	                {
	                	//remove the leading space
	                	imageCode = imageCode.substring(1);
	                }
	                else if ( start < editorContentSize && s.charAt(start) == ' ')
	                {
	                	// a space follows the cursor
	                	//remove the trailing space
	                	if(start == editorContentSize - 2 && s.charAt(start + 1) == ' ')
	                		imageCode = imageCode.trim();
	                	else
	                		imageCode = imageCode.substring(0, imageCode.length() - 1);
	                }
	            }
	            else
	            	imageCode = imageCode.substring(1);
            }
            else
            {
            	// Selection. The same rules apply, with end taking the cursor's place for the
            	// following character, so the replaced text is surrounded by the right spacing.
            	if(start == 0) 
                {
                    // The extra end + 1 check keeps a space that is the very last character from
                    // counting as "followed by a space".
                    if ( end + 1 < editorContentSize && s.charAt(end) == ' ' )
                    {
                        // a space already follows the selection, so no padding is needed
                        imageCode = imageCode.trim();
                    }
                    else
                    {
                    	//remove the leading space
                    	imageCode = imageCode.substring(1);
                    }
                }
                else if(end < editorContentSize && s.charAt(start - 1) == ' ' && s.charAt(end) == ' ') 
                {
                    // there are spaces on both sides of the selection, so no padding is needed
                    imageCode = imageCode.trim();
                }
                else if (s.charAt(start - 1) == ' ')
                {
                	//remove the leading space
                	imageCode = imageCode.substring(1);
                }
                else if ( end < editorContentSize && s.charAt(end) == ' ')
                {
                	// a space follows the selection
                	//remove the trailing space
                	if(end == editorContentSize - 2 && s.charAt(end + 1) == ' ')
                		imageCode = imageCode.trim();
                	else
                		imageCode = imageCode.substring(0, imageCode.length() - 1);
                }
            }

        }
        catch(Exception e)
        {
            // An exception here leaves imageCode with whatever adjustment had been applied so far.
            Log.w(LOG_TAG, "An error occurred while trying to insert an emoticon into the text field", e);
        }

        // Replaces the saved range, which also covers plain insertion when start equals end.
        s.replace(start, end, imageCode);
        // Setting the text fires the watcher, so the insert counts as typing and updates the SMS
        // counter.
        mScreen.getMessageText().setText(EMessageEmoticon.getMessageWithUTF8Emoticons(getMainActivity(), s.toString()));
        // The cursor goes just after the inserted text, measured from the original start.
        mScreen.getMessageText().setSelection(start + imageCode.length());
        mEmoticonDialog.dismiss();
        showSoftKeyboard();
    }

	@Override
	public void onError(IImManager.EImErrorType type, BriaError error, Object obj)
	{
		// Errors are shown only when genbandEnabled() is true. Otherwise this callback does
		// nothing.
		if(mSettingsUICtrl.genbandEnabled())
		{
			// The BriaError is wrapped in a StatusMessage only to obtain its user-facing Message
			// text.
			StatusMessage msg = new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
	        new AlertDialog.Builder(getMainActivity())
	    	   .setTitle(getMainActivity().getResources().getString(R.string.tMessageErrorHeader))
	           .setMessage(msg.Message)
	           .setCancelable(false)
	           .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
	           {
	        	   @Override
				public void onClick(DialogInterface dialog, int which) {}
	           })
	           .setIcon(R.drawable.icon)
	           .show();
		}
	}
	
	@Override
	public void onImSessionListChanged()
	{
		Log.d(LOG_TAG, "onImSessionListChanged called");
		// A changed session list can change this session's messages, so the list reloads and keeps
		// its position.
		updateMessageList();
	}
	
	@Override
	public void onImUIShutdown() {}

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
    {
    	Log.d(LOG_TAG, "ImConversation.onKey - keyCode: "+keyCode+" event: " + keyEvent);
    	
    	// Back on the editor stops the typing animation. The screen's Back handling still runs
    	// because false is returned.
    	if(keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
    		animateTyping(false);
    	
        // Returning false passes every key on to the editor's normal handling.
        return false;
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is always reported as handled. Other keys use the base screen's result.
        boolean pressedBack = true;
        // Back navigation
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
        	// The keyboard is hidden and the session type is written back before navigation, so
        	// the session list opens with the right type.
        	getMainActivity().forceHideKeyboard();
        	if(mImSession != null)
        		mImUICtrl.setSessionType(mImSession.getSessionType());
    		// A one-to-one session with no messages is deleted on leaving, so empty conversations
    		// don't pile up. Group rooms are kept even when empty.
    		if(mImSession != null && mImSession.getMUCRoom() == null && mImSession.getNumberOfTotalMessages() < 1)
            {
                mImUICtrl.deleteImSession(mImSession);
            }
	        
	        // Back returns to the session list instead of the previous screen in the stack.
	        getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen, false);
        }
        else
        {
            pressedBack = super.onKeyDown(keyCode, event);
        }
        
        return pressedBack;
    }
	
	@Override
	public void onListDataChanged()
	{
		// Always-scroll transcript mode keeps new rows in view. Jumping to the last row shows the
		// newest message now.
		mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		mListView.setSelection(mListView.getCount() - 1);
	}
	
	@Override
	public void onMessageDeliveryFailed(InstantMessage message)
	{
		// A failed delivery changes the message's state, so the adapter reloads to redraw it.
		mAdapter.assignData(mImSession.getReadOnlyList());
	}
	
    @Override
	public void onMessageQueued(InstantMessage message, String file)
    {
        // A queued message is already in the session, so reloading shows it immediately.
        mAdapter.assignData(mImSession.getReadOnlyList());
    }

	@Override
	public void onMessageReceived(InstantMessage newMessage)
	{
		// An incoming message also means the remote side has stopped typing, so the indicator is
		// hidden.
		mAdapter.assignData(mImSession.getReadOnlyList());
		animateTyping(false);
		// For group rooms, a received message can change the participants or close the room. The
		// title, editor and icon are refreshed here.
		if (mImSession.getMUCRoom() != null)
		{
			mScreen.getContactName().setText(mImSession.getParticipants());
			
			EditText msgText = mScreen.getMessageText();
			
            if(msgText != null)
	        {
		        // A closed room replaces the editor text with the placeholder and disables it. A
		        // disabled editor in an active room means the room reopened, so the draft is
		        // restored.
		        if(!mImSession.getMUCRoomActive())
		        {
		        	// A received message can close the room, so the editor state is re-evaluated
		        	// here. Text in an enabled editor is kept as typed.
		        	msgText.setText("(" + LocalString.getStr(R.string.tGroupChatClosed) + ")");
	        		msgText.setEnabled(false);
		        }
		        else if(!msgText.isEnabled())
		        {
		            // Same rule as in onCreate: a draft starting with the closed-room placeholder
		            // is cleared, never shown.
		            if ( mImSession.getLastUnsentMessage() != null && !mImSession.getLastUnsentMessage().startsWith("(" + LocalString.getStr(R.string.tGroupChatClosed) + ")"))
		            {
		            	msgText.setText(mImSession.getLastUnsentMessage());
		            }
		            else
		            {
		            	mImSession.setLastUnsentMessage("");
		            	msgText.setText("");
		            }
		            msgText.setEnabled(true);
		        }
	        }
			
			// The room icon follows the active flag after each message.
			mScreen.getContactImage().setImageBitmap(((BitmapDrawable)
		        		getMainActivity().getResources().getDrawable(
		        				mImSession.getMUCRoomActive() ?
		        				R.drawable.icon_group_available50x50 :
		        				R.drawable.icon_group_disabled50x50)).getBitmap());
		}
	}

    @Override
	public void onMessagesAddedToSession()
    {
        // After older messages arrive, the list reloads and the old top message is restored, as
        // traced in updateMessageList.
        updateMessageList();
		// Hides the loading text that onScroll showed when the request went out.
		mLoadingView
				.findViewById(R.id.im_message_screen_loading_list_item_tv)
				.setVisibility(View.GONE);
    }
	
	@Override
	public void onNotifyEvent(ETypingNotification typingNotification)
	{
		Log.d(LOG_TAG, "onNotifyEvent(" + typingNotification.name() + ")");
		// SendTyping and StillTyping both send "typing", while StopTyping sends "stopped".
		// ClearTyping only hides the local indicator and sends nothing.
		switch(typingNotification)
		{
		case SendTyping: 	sendTypingNotification(true);	break;
		case StopTyping:	sendTypingNotification(false);	break;
		case StillTyping:	sendTypingNotification(true);	break;
		// ClearTyping comes from the notificator's timer for the remote side and only affects the
		// indicator.
		case ClearTyping:	animateTyping(false);			break;
		default:											break;
		}
	}
	
	@Override
	public void onPresenceUpdate(Presence pS) {}

	@Override
	public void onRemotePartyPresenceUpdate(Presence pS)
	{
    	if(mImSession != null)
        {
    		Presence curPres = mImSession.getPresence();
    		// Updates are applied only when isPresenceEqual matches the session's current
    		// presence. Presence for other contacts, or a session without presence, is ignored.
    		if(curPres != null && curPres.isPresenceEqual(pS))
    		{
    			mImSession.setPresence(pS);
    			// false keeps presence updates from showing the "cannot send" toast each time.
    			setupPageScreen(pS, false);
    		}
        }
	}
	
	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state)
	{
	    if (state != null)
	    {
	        // Restores the flag and saved selection written by onSaveScreenState. A null state
	        // keeps the current values.
	        mReturnEmoticonDialogToForeground = (Boolean)state.getData(BRING_EMO_DIALOG_BACK_KEY);
	        mTempSelection = (int[])state.getData(CURSOR_POSITION_KEY);
	    }
	}
	
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state)
	{
	    // Only a dialog that exists and is showing counts as open. The selection is saved as the
	    // same array, so restore gets the last values.
	    mReturnEmoticonDialogToForeground = (mEmoticonDialog != null) && mEmoticonDialog.isShowing();
	    state.setData(BRING_EMO_DIALOG_BACK_KEY, mReturnEmoticonDialogToForeground);
	    state.setData(CURSOR_POSITION_KEY, mTempSelection);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
        // Paging starts only when the first row, the loading header or oldest message, is visible.
        if(mImSession != null && firstVisibleItem == 0)
        {
			// A request goes out only when older messages exist, none is already in flight and an
			// SMS sync controller is present.
			if (mImSession.isOlderMessagesAvailable() &&
			        ! mImSession.isQueryingOlderMessages() && mSmsSyncUICtrl != null)
			{
				if (mSmsSyncUICtrl.canRequestMoreMessages())
				{
					// Requests 20 older messages for this session. They arrive later through
					// onMessagesAddedToSession.
					mSmsSyncUICtrl.requestOlderMessagesForImSession(mImSession, 20);
					// Marked before any results arrive, so further scroll events at the top don't
					// send duplicate requests.
					mImSession.setQueryingOlderMessages(true);
					// The count before the load is kept so updateMessageList can restore the
					// scroll position.
					mPreviousListPosition = mAdapter.getCount();
					mLoadingView.findViewById(R.id.im_message_screen_loading_list_item_tv).
						setVisibility(View.VISIBLE);
				}
			}
        }
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onSettingsChanged(Set<ESetting> settings)
    {
        // Only Good Dynamics builds observe settings. A change to FeatureSocialMediaShare redraws
        // the rows so their sharing options update.
        if(Utils.isGoodDynamicsBuild())
        {
            // Refresh the list so the changed sharing setting is applied
            if( settings.contains(ESetting.FeatureSocialMediaShare))
                mAdapter.notifyDataSetChanged();
        }
        
    }

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Clear unread messages
		if(mImUICtrl != null && mImSession != null)
		{
			// Opening the conversation marks its messages as read.
			mImUICtrl.markImSessionAsRead(mImSession);
		}
		
		if (mImSession != null && mImSession.getLastUnsentMessage() != null)
		{
			// The flag is set before setText, so the watcher skips the typing notification for the
			// restored draft.
			mRestoreUnsentMessage = true;
			mScreen.getMessageText().setText(mImSession.getLastUnsentMessage());
			mScreen.getMessageText().setSelection(mScreen.getMessageText().getText().length());
		}
        
		// The conversation allows user rotation and hides the navigation bar. onStop restores
		// portrait and shows it again.
		getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();

        // Resize mode keeps the editor above the keyboard by shrinking the layout.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // A new, empty conversation focuses the editor and opens the keyboard so the user can type
        // right away.
        if (mImSession != null && mImSession.getNumberOfTotalMessages() == 0)
        {
        	mScreen.getMessageText().requestFocus();
        	showSoftKeyboard();
        }
        
        //Block copy/paste
        if(Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced())
        	MdmUtils.blockCopyPasteOnEditText(mScreen.getMessageText());
	}
	
	@Override
	protected void onStop()
	{
		// stop typing
		sendTypingNotification(false);
		// The editor text is saved as the session's draft, so onStart can restore it next time.
		if (mImSession != null)
		{
		    mImSession.setLastUnsentMessage(mScreen.getMessageText().getText().toString());
		}
		// Clearing the editor fires the watcher with empty text, which also stops typing state
		// locally.
		mScreen.getMessageText().setText("");
    	InputMethodManager imm =
            	(InputMethodManager)getMainActivity().getSystemService(
            			Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);
        
        // Returns to portrait and brings the navigation bar back, undoing onStart.
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
		
        // super.onStop() runs before pending keyboard tasks are cancelled and the soft input mode
        // is reset.
        super.onStop();
        
		//remove any pending keyboard tasks
		mHandler.removeCallbacksAndMessages(null);
		
		// Resets the resize mode that onStart set, so other screens get the default soft input
		// behaviour.
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		
		// All three dialogs created by this screen are closed. The emoticon dialog stays until
		// onDestroy.
		dismissDialog(mCannedMsgsDialog);
		dismissDialog(mBuddySelectDialog);
		dismissDialog(mMoreOptionsDialog);
	}

	@Override
	public void onUnreadMessageNumberUpdated(int unreadMsgNumber)
	{
		((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).updateNotificationInIMTab(unreadMsgNumber);
	}

	@Override
	public void onUserTyping(ImSession imSession)
	{
		// The indicator appears only when the remote user is typing and the current session's
		// account has IM presence.
		boolean userTyping = imSession.isUserTyping()
		        && mAccountsUICtrl.getAccount(mImSession.getAccountId()).getIsIMPresence();
		animateTyping(userTyping);
		Log.d(LOG_TAG, "onUserTyping(" + userTyping + ")");
        // While the remote side types, the notificator's timer is reset. When it stops, the timer
        // is stopped.
        if (userTyping)
        {
       		mTypingNotificator.resetClientStopedTyping();
        }
		else
		{
			mTypingNotificator.stopClientStopedTyping();
		}
	}
}
