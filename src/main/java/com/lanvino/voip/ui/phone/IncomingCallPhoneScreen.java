/*
 * Runs the incoming-call screen. On create and on each refresh it copies the phone controller's
 * call list, picks the ringing call (incoming or early state) from the first two entries, and
 * fills in the caller name, account label and contact image from it. The user drags one of two
 * slider panels, answer or decline: onPanelMoved swaps drawables as drag thresholds are crossed,
 * and onPanelOpened passes the chosen action, with the stored incoming call id, to the phone
 * controller. A static wake lock is acquired in onRefresh and released in onStop, keeping the
 * screen on and over the lock screen while the call rings. Phone and Facebook observers attached
 * in the constructor are detached in onDestroy.
 */
package com.lanvino.voip.ui.phone;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.genband.GenbandUtils;
import com.lanvino.voip.ui.GuiUtils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.Panel;
import com.lanvino.voip.ui.SettingsActivityBase;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.facebook.model.GraphUser;
import com.solmetro.gd.R;

import java.util.ArrayList;

public class IncomingCallPhoneScreen
	extends PhoneBaseScreen
	implements View.OnClickListener, Panel.OnPanelListener, 
			   IFacebookUiCtrlObserver, IPhoneUIObserver
{
	// ============================================================================
    //     Private members
    // ============================================================================
	
	private static final String       LOG_TAG               = "IncomingCallPhoneScreen";
	/**
	 * Shared by every instance of this screen. It is created lazily in onRefresh and set back to
	 * null in onStop after release, so the next ringing call builds a fresh lock.
	 */
	static 				 PowerManager.WakeLock     mWakelock             = null;
	static 				 KeyguardManager      mKeyguardManager	= null;

	/**
	 * Id of the ringing call, or -1 before one is found. It is written by refreshCallData and
	 * refreshDisplayName and keeps its value between refreshes. Dispositions, accept, decline and
	 * the OnCallDataUpdated filter all read it.
	 */
	private int mIncomingCallId = -1;
	/**
	 * Id of the listed call that is not ringing, which must be put on hold before answering. It is
	 * forced to -1 when the list holds a single call.
	 */
	private int mActiveCallId   = -1;
	/**
	 * mCall is the ringing call, or null if none was found on the last refresh; mCall1 and mCall2
	 * are the first and second entries of mCalls.
	 */
	private CallData mCall, mCall1, mCall2;
	/**
	 * A copy taken from the controller on each refresh. Later changes in the controller only show
	 * up here after the next refreshCallData.
	 */
	private ArrayList<CallData> mCalls;

	private ImageView mIvContactImage, mIvArrows;
	private Panel mAcceptPanel, mDeclinePanel;
	private String mFacebookFriendId;
	
	TextView mTvDisplayName, mTvIncomingInfo, mTvAccountName;
	LinearLayout mLlAccountName;
	private ImageView mIvContactDetailsChevron;
	
	// genband specific settings that are controlled through system settings
	private ISettingsUiCtrlActions mSettingsUiCtrl;


	/**
	 * Records which panel is being dragged and which distance band it is in, so onPanelMoved swaps
	 * drawables only when a band boundary is crossed. onPanelClosed puts it back to Closed.
	 */
	private enum PanelState {
		Closed,
		AcceptLessThanHalf,
		DeclineLessThanHalf,
		AcceptMoreThanHalf, 
		DeclineMoreThanHalf,
		AcceptMoreThanThreeQuarters,
		DeclineMoreThanThreeQuarters
	};
	
	private PanelState mPanelState = PanelState.Closed;
	/**
	 * Taken from the phone controller in onStart and cleared as soon as the user answers or
	 * declines. If it is still true in onStop, the main activity is finished.
	 */
	private boolean mbDestroyMainActIfUserMissesCall  = false;
	
	/**
	 * True when the settings activity was alive at the last create or refresh. In that case onStop
	 * does not finish the main activity.
	 */
	private boolean mCallArrivedWhenSettingsOpen = false;
	
	/**
	 * Set in onCreate when incoming VoIP is not available for the call's account. It keeps the
	 * answer panel hidden while onPanelMoved and onPanelClosed restore the other panel states.
	 */
	private boolean mHideAnswerButton = false;

	// ============================================================================
    //     Public methods
    // ============================================================================
	
	public IncomingCallPhoneScreen(MainActivity aMainActivity) {
		// The base constructor runs first because every view lookup below reads getScreenLayout().
		super(aMainActivity);

		mSettingsUiCtrl = aMainActivity.getUIController().
					             getSettingsUICBase().getUICtrlEvents();
		
		// Both observers stay attached until onDestroy detaches them.
		getMainActivity().getUIController().getPhoneUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getFacebookUICBase().getObservable().attachObserver(this);

		mAcceptPanel = (Panel) getScreenLayout().findViewById(R.id.acceptPanel);
        mDeclinePanel = (Panel) getScreenLayout().findViewById(R.id.declinePanel);

        mAcceptPanel.setOnPanelListener(this);
        mDeclinePanel.setOnPanelListener(this);

        mAcceptPanel.setCanFling(false);
		mDeclinePanel.setCanFling(false);
        
		// - Set the various informational elements to their initial values
        mTvDisplayName = (TextView) getScreenLayout().findViewById(R.id.tvDisplayName_Incoming);
        mTvIncomingInfo = (TextView) getScreenLayout().findViewById(R.id.tvIncomingInfo);
        mLlAccountName = (LinearLayout) getScreenLayout().findViewById(R.id.llAccountName_Incoming);
        mTvAccountName = (TextView) getScreenLayout().findViewById(R.id.tvAccountName_Incoming);
        
        mIvContactDetailsChevron = (ImageView) getScreenLayout().findViewById(R.id.ivContactDetailsChevron);
        mIvContactDetailsChevron.setOnClickListener(this);
        
        mIvContactImage = (ImageView) getScreenLayout().findViewById(R.id.ivContactImage_Incoming);

        // Its background is swapped by onPanelMoved while a slider is dragged far from its edge
        // and restored in onPanelClosed.
        mIvArrows = (ImageView) getScreenLayout().findViewById(R.id.incomingArrows);
        mIvArrows.setBackgroundResource(R.drawable.slider_arrows);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.phone_incoming_call_2;
	}
	
	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		
		addColorViewMapping(R.id.incoming_topDimmedArea,		null,						   	ESetting.ColorCallBackground);
        addColorViewMapping(R.id.tvDisplayName_Incoming,		ESetting.ColorCallText,         null);
        addColorViewMapping(R.id.tvIncomingInfo,				ESetting.ColorCallText,         null);
		addColorViewMapping(R.id.ivContactDetailsChevron,		ESetting.ColorCallText, 		ESetting.ColorBrandDefault); 
		addColorViewMapping(R.id.incoming_topDimmedArea,		null,						   	ESetting.ColorCallBackground);
		addColorViewMapping(R.id.btnPushToMobile,				ESetting.ColorCallText,         ESetting.ColorBrandDefault);
		
		addColorViewMapping(R.id.btnSendToVM,					ESetting.ColorCallText,         ESetting.ColorBrandDefault);
		
		addColorViewMapping(R.id.incoming_bottomDimmedArea,		null,						   	ESetting.ColorCallBackground);
	}

	@Override
	public void onClick(View v) {

		// Only the two disposition buttons are handled here. onCreate attaches their listeners
		// only for a registered primary account that has the call-disposition setting enabled.
		switch (v.getId()) {
		
		case R.id.btnPushToMobile:
			
			// Uses the incoming call id found by the last refreshCallData.
			getPhoneUICtrl().dispositionPushToMobile(mIncomingCallId);
			
			break;
			
		case R.id.btnSendToVM:
			
			getPhoneUICtrl().dispositionSendToVoicemail(mIncomingCallId);
			
			break;
			
		default:
			Log.w(LOG_TAG, "Clickable component not handled!");
		}
	}

	/* (non-Javadoc)
	 * @see com.lanvino.voip.ui.phone.PhoneBaseScreen#getScreen()
	 */
	@Override
	public EScreen getScreen() {
		return EScreen.IncomingCallPhoneScreen;
	}
	
	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Phone;
	}

	@Override
	protected void onCreate() {
		Log.i(LOG_TAG, "IncomingCallPhoneScreen.onCreate() called.");

		// Captured before super.onCreate so that onStop can tell whether the call arrived while
		// settings were open.
		mCallArrivedWhenSettingsOpen = SettingsActivityBase.isSettingsActAlive();
		
		super.onCreate();
		
		// A null result means the call list was empty or no ringing call was found. An error has
		// then already been posted to the status bar, and all setup below is skipped.
		if (refreshCallData(true)!=null) {

			Bitmap photo = (mCall!=null && mCall.getRemotePhotoId()!=null) ? mCall.getPhoto() : null;
			// The default avatar is set first and may be replaced below: first by the contact
			// photo, then by the remote photo when call info is present and Genband is enabled, or
			// by the company avatar when call info is empty.
			mIvContactImage.setImageResource(R.drawable.default_avatar);
			mIvContactDetailsChevron.setVisibility(View.GONE);
	
			if(mSettingsUiCtrl.getBool(ESetting.ContactImage)) {
				if (photo!=null) {	
					mIvContactImage.setImageBitmap(photo);
				} else {
					if(mCall!=null && mCall.getCallInfo()!=null && !mCall.getCallInfo().equals("")) {
						// call info is available
						if(mSettingsUiCtrl.genbandEnabled()) {
							if(mCall.getRemotePhoto()==null) {
								// When no remote photo is cached yet, it is loaded off the UI
								// thread straight into the image view.
								GenbandUtils.loadPhotoBitmapOnDifferentThread(mIvContactImage, mCall);
							} else {
								mIvContactImage.setImageBitmap(mCall.getRemotePhoto());
							}	
						}
					} else {
						// no call info
						mIvContactImage.setImageResource(R.drawable.company_avatar);
					}
				}
			}
		    
		    if(mSettingsUiCtrl.genbandEnabled()) {
		    	Log.d(LOG_TAG, "Incoming Call - setting genband specific elements");
		    	
			    // The answer slider is hidden, and its listener removed, when incoming VoIP is not
			    // available for the call's account. mHideAnswerButton records this for the panel
			    // callbacks.
			    if(getPhoneUICtrl().isIncomingVoIPAvailable(mCall.getAccountNickname())) {
				    mHideAnswerButton = false;
			    	mAcceptPanel.setVisibility(View.VISIBLE);
			        mAcceptPanel.setOnPanelListener(this);

			    } else {
				    mHideAnswerButton = true;
			    	mAcceptPanel.setVisibility(View.GONE);
			    	mAcceptPanel.setOnPanelListener(null);
			    }
			    
			    // call disposition buttons
			    Account primaryAcc = getAccountsController().getPrimaryAccount();
			    // The disposition row is shown only for a primary account that is Registered and
			    // has GenbandAccCCCDEnable set. Otherwise it keeps its layout visibility.
			    if(primaryAcc!=null
			       && primaryAcc.getAccountStatus().equals(EAccountStatus.Registered)
			       && primaryAcc.getBool(EAccSetting.GenbandAccCCCDEnable)) {
			    	View llCallDispositionView = 
			    			getScreenLayout().findViewById(R.id.llCallDisposition);
			    	if(llCallDispositionView!=null) {
			    		
				    	llCallDispositionView.setVisibility(View.VISIBLE);
					    getScreenLayout().findViewById(R.id.btnPushToMobile).setOnClickListener(this);
					    getScreenLayout().findViewById(R.id.btnSendToVM).setOnClickListener(this);
			    	
			    	} else {
			    		// Without the container the buttons must not react, so their click
			    		// listeners are cleared.
			    		Log.e(LOG_TAG, "Can not find llCallDisposition view, removing listeners");
	
					    getScreenLayout().findViewById(R.id.btnPushToMobile).setOnClickListener(null);
					    getScreenLayout().findViewById(R.id.btnSendToVM).setOnClickListener(null);
			    	}
		    	}
		    }

		    // reset both slider panels
			int [] panelsIds = new int[] {R.id.acceptPanel, R.id.declinePanel};
			
			for(int panelId : panelsIds) {
				Panel curPanel = (Panel) getScreenLayout().findViewById(panelId);
			    curPanel.setOpen(false, false);
			    curPanel.setContent(R.drawable.slider_content);
			}
		}
	}

	/**
	 * Nothing is restored, because onRefresh rebuilds all state from the controller's call list.
	 */
	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
	}

	@Override
	protected void onDestroy() {
		// Mirrors the two attachObserver calls in the constructor, so a destroyed screen gets no
		// more phone or Facebook callbacks.
		getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getFacebookUICBase().getObservable().detachObserver(this);
		super.onDestroy();
	}

	@Override
	protected void onRefresh() {
		mCallArrivedWhenSettingsOpen = SettingsActivityBase.isSettingsActAlive();

		// Refresh all GUI elements
		super.onRefresh();

		// Passing false keeps a refresh from posting status-bar errors; only onCreate reports
		// them.
		String accountName = refreshCallData(false);

		if (mCall != null) {
			
			Log.i(LOG_TAG, "Current state: " + mCall.getCallState().name());
			
			// A null name means no ringing call was found, so the labels, wake lock and fonts are
			// left untouched. An empty name, used when the account is unknown, still proceeds.
			if(accountName!=null) {
				mTvIncomingInfo.setText(R.string.tIncomingCallFrom);
				mTvAccountName.setText(accountName);
				// The account row is shown only when more than one account is configured, since
				// with one account it adds nothing.
				if (getAccountsController().getAccountsSize() > 1) {
					mLlAccountName.setVisibility(View.VISIBLE);
				} else {
					mLlAccountName.setVisibility(View.GONE);
				}
	
				refreshDisplayName();
	
			    // The lock is built once and shared through the static field.
			    // FLAG_SHOW_WHEN_LOCKED lets the window show above the keyguard, and
			    // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired.
			    if(mWakelock==null)
			    {
			    	PowerManager pm = (PowerManager)getMainActivity().getSystemService(Context.POWER_SERVICE);
			    	getMainActivity().getWindow().setFlags(
			    			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, 
			    			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			    	mWakelock = pm.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
			    						        PowerManager.ACQUIRE_CAUSES_WAKEUP,
			    						        "IncomingCallPhoneScreen2");
			    	// Without reference counting, the acquire on every refresh is undone by the
			    	// single release in onStop.
			    	mWakelock.setReferenceCounted(false);
			    }
	
			    // Acquired with no timeout, so the screen stays bright until onStop releases it.
			    mWakelock.acquire();
	
			    GuiUtils.sCollapseNotificationBar(getMainActivity());
			    Utils.applyFontsToAllChildViews(getScreenLayout(), false);
			}
		} else {
		    // dismiss the screen
		    Log.w(LOG_TAG, "mCall is null (probably after missed native call)!");
		    // Reached when the ringing call vanished from the list, so the phone UI is moved to
		    // the right state instead of staying on this screen.
		    fixPhoneState();
		}
	}

	/**
	 * Decides where the phone UI goes once the ringing call is gone. If any copied call is
	 * confirmed or on hold, the UI returns to eInCall unless it is already there. Otherwise it
	 * resets to idle and loads the comm log into the details container; an empty or null mCalls
	 * also counts as not connected.
	 */
	private void fixPhoneState() {
		boolean connected = false;

		if (mCalls != null) {
		    for(CallData call : mCalls) {
		        if(call.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED || call.getCallState() == ICallStateObserver.ECallStates.STATE_ON_HOLD) {
		            connected = true;
		        }
		    }
		}

		if(!connected) {
		    getPhoneUICtrl().resetPhoneUIState(IPhoneUIEvents.EPhoneUIState.eIdle);
		    // The details screen is removed before the comm log is shown, so the container is
		    // rebuilt rather than left on this screen.
		    getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.CommLogMainScreen);
		} else if (getPhoneUICtrl().getPhoneUIState().getPhoneState() != IPhoneCtrlEvents.EPhoneState.eInCall) {
		    // if we are still connected but we are out of IN CALL mode - go back there
		    getPhoneUICtrl().resetPhoneUIState(IPhoneUIEvents.EPhoneUIState.eInCall);
		}
	}

	/**
	 * Scans only the first two list entries; if both are ringing, the second one wins. For
	 * example, a confirmed call with id 3 followed by an incoming call with id 7 gives
	 * mActiveCallId 3, mIncomingCallId 7 and mCall as the second call. Returns that call's account
	 * name, an empty string when its account is unknown, or null on failure.
	 */
	private String refreshCallData(boolean showError) {

		// resolve the incoming and the active call and the incoming call's account name
		mCall = null;
		
		String accountName = "";
		mCalls = getPhoneUICtrl().getCallListCopy();
		if (mCalls.size()>0) {
			mCall1 = mCalls.get(0);
			Log.d(LOG_TAG, "mCall1 state " + mCall1.getCallState().name());
			if (mCall1.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING ||
				mCall1.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY) {
				mIncomingCallId = mCall1.getCallId();
				mCall = mCalls.get(0);
				
				// This block only logs; the lookup below still falls back to an empty name.
				if(getAccountsController().getAccount(mCall1.getAccountNickname())==null) {
					Log.e(LOG_TAG, "mCall1.accNick: " + mCall1.getAccountNickname() + " is not in acc list"
							+ " | " + mCall1.getCallInfo() + ", mCall1.callInfo: " + mCall1.getCallInfo());
					for(Account act : getAccountsController().getAccounts()) {
						Log.e(LOG_TAG, "available accounts: " + act.getNickname() + "act.getNickname()");
					}
				}
				
				Account callAccount1 = getAccountsController().getAccount(mCall1.getAccountNickname());
				accountName = (callAccount1 != null) ? callAccount1.getAccountName() : "";
			} else {
				mActiveCallId = mCall1.getCallId();
			}

			if (mCalls.size() > 1) {
				// second call
				mCall2 = mCalls.get(1);
				if (mCall2.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING ||
					mCall2.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY) {
					mIncomingCallId = mCall2.getCallId();
					mCall = mCalls.get(1);
					
					if(getAccountsController().getAccount(mCall2.getAccountNickname())==null) {
						Log.e(LOG_TAG, "mCall2.accNick: " + mCall2.getAccountNickname() + " is not in acc list"
								+ " | " + mCall2.getCallInfo() + ", mCall2.callInfo: " + mCall2.getCallInfo());
						for(Account act : getAccountsController().getAccounts()) {
							Log.e(LOG_TAG, "available accounts: " + act.getNickname() + "act.getNickname()");
						}
					}
					Account callAccount2 = getAccountsController().getAccount(mCall2.getAccountNickname());
					accountName = (callAccount2 != null) ? callAccount2.getAccountName() : "";
				} else {
					mActiveCallId = mCall2.getCallId();
				}
				Log.d(LOG_TAG, "mCall2 state " + mCall2.getCallState().name());
			} else {
				mCall2 = null;
			}

			// A single call leaves nothing to hold, so onPanelOpened skips the hold step.
			if (mCalls.size() == 1) {
				mActiveCallId  = -1;
			}
			
			// - report an error if no call is in incoming state
			if (mIncomingCallId == -1) {
				Log.e(LOG_TAG, "Incoming Call State Failure");
				if(showError) {
					getStatusBarUICtrl().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabIncomingCallFailure), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
				}
				accountName = null;
			}
		
		} else {

			Log.e(LOG_TAG, "Call list is corrupt");
			if(showError) {
				getStatusBarUICtrl().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabIncomingCallFailure), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
			}
			accountName = null;
		}
		
		return accountName;
	}

	/**
	 * Builds the caller label. With one call it reads entry 0, and with more it reads only entry
	 * 1. If that entry is not ringing, all three strings stay empty and the label falls back to
	 * the unknown-caller text.
	 */
	private void refreshDisplayName() {
		
		if(mCalls!=null)
		{
			//Extraction of phone number, contact method and remote display name
			String phoneNumber = "", displayName = "", contactMethod = "";
			if (mCalls.size() == 1) {
				CallData incomingCall = mCalls.get(0);
				if (incomingCall.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING || 
					incomingCall.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY) {
					phoneNumber = incomingCall.getRemoteUser();
					contactMethod = incomingCall.getContactMethod();
					displayName = incomingCall.getRemoteDisplayName();
				}
			} else if (mCalls.size() > 1) {
				CallData incomingCall = mCalls.get(1);
				if (incomingCall.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING || 
					incomingCall.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY) {
					mIncomingCallId = incomingCall.getCallId();
					phoneNumber = incomingCall.getRemoteUser();
					contactMethod = incomingCall.getContactMethod();
					displayName = incomingCall.getRemoteDisplayName();
				}
			}
			
			//Make it lookup friendly
			if (Utils.isMetaswitch()) {
				String formatted = Validator.getMetaswitchFormattedNumber(phoneNumber);
				if (displayName.length() > 0)
					phoneNumber = formatted;
				else
					displayName = formatted;
			}
			else {
				phoneNumber = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(phoneNumber, true);
					
			}
						
			// The count of matching contacts minus one. It stays -1 without mCall, and a single
			// match gives 0; in both cases no suffix is added. Three matches give a suffix of (+2
			// followed by the extra-contacts text.
			int extraContactSize = -1;
			if(mCall!=null) {
				extraContactSize = getMainActivity().getUIController().
					getContactsUICBase().
					getUICtrlEvents().
					getNumberOfContactsByPhoneNumber(mCall.getRemoteUser()) - 1;
			}
			
			if(TextUtils.isEmpty(displayName)) {
				// For example, an empty display name with number 5551234 and contact method mobile
				// gives "5551234 (mobile)".
				displayName = phoneNumber + (TextUtils.isEmpty(contactMethod)? "" : " (" + contactMethod + ")");
			}
			if(extraContactSize > 0)
			{
				displayName = displayName + "(+" + extraContactSize + " " + LocalString.getStr(R.string.tInCallExtraContacts) + ")";
			}
			// Empty only when the number, the contact method and the extra-contact suffix are all
			// empty.
			if(TextUtils.isEmpty(displayName)) {
				displayName = getMainActivity().getString(R.string.tUnknown);  			
			}
			mTvDisplayName.setText(displayName);
			mTvDisplayName.setVisibility(TextView.VISIBLE);
			mTvDisplayName.invalidate();
		}
	}
	
	@Override
	protected void onStart() {
		// The navigation screen is hidden while this screen is shown, and onStop shows it again.
		Log.i(LOG_TAG, "#3# IncomingCallPhoneScreen::onStart() called: mbDestroyMainAct="+mbDestroyMainActIfUserMissesCall);
		
		super.onStart();
		
		((NavigationScreen)getMainActivity().
			getScreenManager().
			getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
		
		// for App destruction
		mbDestroyMainActIfUserMissesCall = getPhoneUICtrl().getDestroyMainActIfUserMissesCall();
		// The controller's flag is moved into this screen and cleared at the source, so it applies
		// to this one screen session only.
		getPhoneUICtrl().setDestroyMainActIfUserMissesCall(false);
	}

	@Override
	protected void onStop() {
		Log.i(LOG_TAG, "#3# -> IncomingCallPhoneScreen::onStop() "
						  + "mbDestroyMainActIfUserMissesCall="
						  +mbDestroyMainActIfUserMissesCall+" "
						  + "mCallArrivedWhenSettingsOpen="
						  +mCallArrivedWhenSettingsOpen);
		
		// Released only while held. A lock that is present but not held stays in the field and is
		// reused on the next refresh.
		if(mWakelock!=null
		   && mWakelock.isHeld()) {
			mWakelock.release();
			mWakelock = null;
		}
		
		((NavigationScreen)getMainActivity().
			getScreenManager().
			getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
		
		super.onStop();
		
		// The activity is finished only when the user neither answered nor declined, since both
		// clear the flag, and the settings activity was not alive at the last create or refresh.
		if(mbDestroyMainActIfUserMissesCall
		   && !mCallArrivedWhenSettingsOpen) {
			Log.d(LOG_TAG, "#3# IncomingCallPhoneScreen::onStop() : mbDestroyMainActIfUserMissesCall="+mbDestroyMainActIfUserMissesCall
				  		       + "; calling MainActivity::finish() #4");
			getMainActivity().doNotCallMainActDestroyed();
			getMainActivity().finish();
		}
	}

	/**
	 * dx is the drag offset. For the accept panel, a larger dx, closer to zero, means further
	 * along. With a content width of 300, dx of -200 is the start band, -120 the half band, and
	 * -50 the end band, which hides the decline panel. For the decline panel, dx of 250 is the
	 * start band, 120 the half band, and 80 the end band, which hides the answer panel.
	 */
	@Override
	public void onPanelMoved(Panel panel, float dx, float dy) {
		
		if (panel.getId() == R.id.acceptPanel) {
			
			if (dx > -panel.getContentWidth() / 3) {
				
				if (mPanelState != PanelState.AcceptMoreThanThreeQuarters) {
					
					mPanelState = PanelState.AcceptMoreThanThreeQuarters;
					panel.setContent(R.drawable.slider_answer_content);
					panel.setHandle(R.drawable.slider_answer_end);
					
					mDeclinePanel.setVisibility(View.GONE);
				}
			} else if (dx > -panel.getContentWidth() / 2) {
				
				if (mPanelState != PanelState.AcceptMoreThanHalf) {
					
					mPanelState = PanelState.AcceptMoreThanHalf;
					panel.setContent(R.drawable.slider_answer_content);
					panel.setHandle(R.drawable.slider_answer_end);
					
					mDeclinePanel.setVisibility(View.VISIBLE);
				}
			} else {
				
				// Set on every move event in this band, outside the state check, so the arrows
				// follow the drag.
				mIvArrows.setBackgroundResource(R.drawable.slider_answer_arrows);
				
				if (mPanelState != PanelState.AcceptLessThanHalf) {
					
					mPanelState = PanelState.AcceptLessThanHalf;
					
					panel.setContent(R.drawable.slider_content);
					panel.setHandle(R.drawable.slider_answer_start);
					
					mDeclinePanel.setVisibility(View.VISIBLE);
					// The other slider shows a disabled handle while this one is being dragged;
					// onPanelClosed restores it.
					mDeclinePanel.setHandle(R.drawable.slider_decline_disabled);
				}
			}
		} else if (panel.getId() == R.id.declinePanel) {
			
			if (dx < panel.getContentWidth() / 3) {
				
				if (mPanelState != PanelState.DeclineMoreThanThreeQuarters) {
					
					mPanelState = PanelState.DeclineMoreThanThreeQuarters;
					panel.setContent(R.drawable.slider_decline_content);
					panel.setHandle(R.drawable.slider_decline_end);
					
					mAcceptPanel.setVisibility(View.GONE);
				}
			} else if (dx < panel.getContentWidth() / 2) {
				
				if (mPanelState != PanelState.DeclineMoreThanHalf) {
					
					mPanelState = PanelState.DeclineMoreThanHalf;
					panel.setContent(R.drawable.slider_decline_content);
					panel.setHandle(R.drawable.slider_decline_end);
					
					// The answer panel is brought back only when onCreate did not hide it for a
					// call without VoIP.
					if(!mHideAnswerButton) {
						mAcceptPanel.setVisibility(View.VISIBLE);
					}
				}
			} else {
				mIvArrows.setBackgroundResource(R.drawable.slider_decline_arrows);
				
				if (mPanelState != PanelState.DeclineLessThanHalf) {
					
					mPanelState = PanelState.DeclineLessThanHalf;
					panel.setContent(R.drawable.slider_content);
					panel.setHandle(R.drawable.slider_decline_start);
					
					if(!mHideAnswerButton) {
						mAcceptPanel.setVisibility(View.VISIBLE);
					}
					
					mAcceptPanel.setHandle(R.drawable.slider_answer_disabled);
				}
			}
		} else {
			Log.e(LOG_TAG, "onPanelMoved(), error: unexpected button pressed !");
		}
	}

	/**
	 * An opened panel commits the action. Every Throwable is caught and logged so that a
	 * controller failure does not escape into the panel's callback.
	 */
	@Override
	public void onPanelOpened(Panel panel) {
		try {
			if (panel.getId() == R.id.acceptPanel) {
				
				Log.d(LOG_TAG, "#3# IncomingCallPhoneScreen::onPanelOpened(): "
							  + "user accepted call, setting mbDestroyMainActIfUserMissesCall to FALSE");
				mbDestroyMainActIfUserMissesCall = false;
				
				// Uses the ids and the list from the last refresh. The active call is put on hold
				// before the incoming call is accepted.
				if (mActiveCallId >= 0 && mCalls.size() > 1) { //put on hold the active call in order to set the incoming one
					
					CallData activeCall = null;
					for (int i = 0; i < mCalls.size(); i++) {
						if (mActiveCallId == mCalls.get(i).getCallId()) {
							activeCall = mCalls.get(i);
							break;
						}
					}
					
					if (activeCall != null) {
						// Marked as held because of this answer only when it was not already on
						// hold.
						if (!activeCall.getOnHold()) {
							activeCall.setForcedHoldByVOIPCall(true);
						}
					}
					
					// hold is requested even if the active id was not found in the copied list.
					getPhoneUICtrl().hold(mActiveCallId);
				}
				
				getPhoneUICtrl().incomingVoipCallAccepted(mIncomingCallId);

			} else if (panel.getId() == R.id.declinePanel) {

				Log.d(LOG_TAG, "#3# IncomingCallPhoneScreen::onPanelOpened(): "
							  + "user declined call, setting mbDestroyMainActIfUserMissesCall to FALSE");
				mbDestroyMainActIfUserMissesCall = false;
				getPhoneUICtrl().incomingVoipCallDeclined(mIncomingCallId);
				// After the decline request, the call object is flagged as cancelled.
				if (mCall != null) {
					mCall.setCallCancelled(true);
				}

			} else {
				Log.e(LOG_TAG, "onClick(), error: unexpected button pressed !");
			}
		} catch (Throwable e) {
			Log.e(LOG_TAG, "Unable to handle user action: " + e.getMessage());
		}
	}

	/**
	 * Restores both sliders, the arrows and the state to their closed look, while still respecting
	 * mHideAnswerButton.
	 */
	@Override
	public void onPanelClosed(Panel panel) {
		if(mHideAnswerButton) {
			mAcceptPanel.setVisibility(View.GONE);
		} else {
			mAcceptPanel.setVisibility(View.VISIBLE);
		}
		mDeclinePanel.setVisibility(View.VISIBLE);

		mAcceptPanel.setHandle(R.drawable.slider_answer_start);
		mDeclinePanel.setHandle(R.drawable.slider_decline_start);
		
		mIvArrows.setBackgroundResource(R.drawable.slider_arrows);
		
		mPanelState = PanelState.Closed;
	}
	
	@Override
	public void onPanelFling(Panel panel, float velocity) {
	}
	
	/**
	 * Runs once a requested friend picture has arrived. It shows the picture for the caller's
	 * Facebook id, set in OnCallDataUpdated, only while logged in and only if contact images are
	 * enabled.
	 */
	@Override
	public void onFacebookFriendPictureChanged() {
		IFacebookUiCtrlEvents facebookUICtrlEvents =
			 getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
		if(facebookUICtrlEvents.isLoggedIn()) {
			if(mFacebookFriendId!=null) {
				Bitmap friendPhoto = facebookUICtrlEvents.getFriendProfilePicture(mFacebookFriendId);
				if(friendPhoto!=null) {
					if(mSettingsUiCtrl.getBool(ESetting.ContactImage)) {
						mIvContactImage.setImageBitmap(friendPhoto);
					}
				}
			}
		}
	}

	@Override
	public void onFacebookFriendStatusChanged() {
	}

	@Override
	public void onFacebookLoginStateChanged() {
		// A new request is sent after a login change; its result comes back through
		// onFacebookFriendPictureChanged.
		refreshFacebookData();
	}
	
	@Override
	public void onFacebookPublishCompleted(FacebookController.FacebookPublishState publishStatus) {
	}

	public void onFacebookCurrentUserChanged(GraphUser newFacebookUser) {
	}

	/**
	 * Sends an asynchronous picture request. The picture is applied later in
	 * onFacebookFriendPictureChanged, not here.
	 */
	private void refreshFacebookData() {
		IFacebookUiCtrlEvents facebookUICtrlEvents =
			 getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
		// we only request the picture if a valid facebook id is associated with the call
		if(facebookUICtrlEvents.isLoggedIn() && mFacebookFriendId!=null) {
			facebookUICtrlEvents.requestFriendProfilePicture(mFacebookFriendId);
		}
	}

	@Override
	public void OnCallDataUpdated(CallData call) {
		// Updates for any call other than the ringing one are ignored.
		if (call!=null &&
			call.getCallId() == mIncomingCallId) {
			super.OnCallDataUpdated(call);
			if(call.getRemotePhotoId() != null
			   && getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().
					  getBool(ESetting.ContactImage) ) {
				mIvContactImage.setImageBitmap(call.getPhoto());
			}
			refreshDisplayName();
			
			// - retrieve facebook attributes automatically
			mFacebookFriendId = call.getRemoteUserFacebookUid();
			
			IFacebookUiCtrlEvents facebookUICtrlEvents =
						 getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
			Bitmap friendPhoto = facebookUICtrlEvents.getFriendProfilePicture(mFacebookFriendId);
			// A cached friend picture replaces the contact photo set above. A fresh picture is
			// still requested right after, for the callback to apply.
			if(friendPhoto!=null
			   && mSettingsUiCtrl.getBool(ESetting.ContactImage)) {
				mIvContactImage.setImageBitmap(friendPhoto);
			}
				
			refreshFacebookData();
		}
	}
	
	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState aPhoneUIState, Object[] args) {
	    Log.d(LOG_TAG, "onPhoneStatusChanged -- State: "+aPhoneUIState);
	    // Only logs the new state; the base screen handles it.
	    super.onPhoneStatusChanged(aPhoneUIState, args);
	}
}
