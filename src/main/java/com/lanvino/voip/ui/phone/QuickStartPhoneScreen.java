/*
 * Builds and shows a list of quick phone actions (meet-me conference, call grabber, push to cell,
 * push to VoIP, pull call, voicemail) chosen from the primary account's flags, the current call
 * count and VoIP or cell availability, and runs the action the user taps. The constructor caches
 * the primary account and its nickname once. onCreate binds the adapter to the shared mQsItems
 * list, and onStart either closes the screen or calls refreshList, which refills that list through
 * createDataLists and tells the adapter to redraw. onItemClick maps the tapped row's id to a phone
 * controller call, sends any error text to the status bar, and otherwise may show a wait dialog.
 * The navigation screen is hidden while this screen is started and shown again when it stops.
 */
package com.lanvino.voip.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;

public class QuickStartPhoneScreen extends PhoneBaseScreen implements AdapterView.OnItemClickListener {

	/**
	 * Item ids are stored in QSItem.mId and switched on in onItemClick. They are independent of
	 * list position, which shifts with the set of items shown.
	 */
	final static public int ITEM_VOICEMAIL = 0;
	final static public int ITEM_CALL_GRABBER = 1;
	final static public int ITEM_PUSH_TO_CELL = 2;
	final static public int ITEM_PUSH_TO_VOIP = 3;
	final static public int ITEM_MEET_ME_CONF = 4;
	final static public int ITEM_PULL_CALL = 5;

	private ListView mLvMain;
	private List<QSItem> mQsItems;
	private QuickStartPhoneScreenAdapter mAdapter;
	private ISettingsUiCtrlActions mSettings;

	/**
	 * Captured once in the constructor; createDataLists and onItemClick read this cached copy,
	 * while the pull-call checks fetch the current primary account again.
	 */
	private Account mPrimaryAccount;
	/**
	 * Stays null when there was no primary account at construction; voicemail then does nothing,
	 * while the other actions still receive null.
	 */
	private String mPrimAccNickName;
	/**
	 * Set on each createDataLists run and later passed to callGrabber, so a click uses the value
	 * from the last refresh.
	 */
	private boolean mVoipAvailable;

	private static final String LOG_TAG = "QuickStartPhoneScreen";

	public QuickStartPhoneScreen(MainActivity aActivity) {
		super(aActivity);
		mPrimaryAccount = aActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
		if(mPrimaryAccount != null){
			mPrimAccNickName = mPrimaryAccount.getNickname();
		}
		else
			Log.w(LOG_TAG, "No valid active account!");

		// Only looked up here; the adapter and click listener are attached in onCreate.
		mLvMain = ((ListView) getScreenLayout().findViewById(R.id.quickstart_list));

		mSettings = aActivity.getUIController().getSettingsUICBase().getUICtrlEvents();

		// This same list instance is given to the adapter in onCreate and cleared and refilled in
		// place by createDataLists, so the adapter sees new items once notified.
		mQsItems = new ArrayList<QSItem>();
	}
	
	/**
	 * Rebuilds mQsItems in a fixed order: meet-me first, then at most one call-transfer item, then
	 * pull call, and voicemail always last, so the list is never empty.
	 */
	private void createDataLists() {
		int nCalls = getPhoneUICtrl().getCallCount();
		final boolean bPushedToCell = getPhoneUICtrl().isPushedToCell();
		mVoipAvailable = getPhoneUICtrl().isVoIPOutgoingCallAvailable();
		
		boolean bEnableCG = false;
		boolean bEnableMeetMe = false;
		boolean bEnableGC = false;
		boolean bEnablePushToCell = false;
		// Remains -1 when the account is null or unregistered, so every mode test below (> 0, ==
		// 2) fails and only pull call and voicemail can appear.
		int nMobileDataCallingMode = -1;
		if(mPrimaryAccount != null && mPrimaryAccount.isRegistered())
		{
			bEnableCG = mPrimaryAccount.getBool(EAccSetting.GenbandAccEnableCallGrabber);
			bEnableMeetMe = mPrimaryAccount.getBool(EAccSetting.GenbandAccEnableMeetMeConference);
			bEnableGC = mPrimaryAccount.getBool(EAccSetting.GenbandAccGrabCallEnabled);
			bEnablePushToCell = mPrimaryAccount.getBool(EAccSetting.GenbandAccEnablePushToCell);
			nMobileDataCallingMode = mPrimaryAccount.getInt(EAccSetting.GenbandMobileDataCallingMode);
		}
		else
			Log.w(LOG_TAG, "Primary account is null or not registered!");
		
		// Needed because the list is reused; without clearing, every onStart would append
		// duplicates.
		mQsItems.clear();
		
		
		QSItem meetMeItem = null;
		// Requires the account flag, VoIP availability and a mode that isMeetMeConfAllowed
		// accepts: mode 1 shows the item, mode 2 hides it.
		if(bEnableMeetMe && mVoipAvailable &&
		   isMeetMeConfAllowed(nMobileDataCallingMode)) {
			meetMeItem = new QSItem(ITEM_MEET_ME_CONF, R.string.tMeetMeConferenceItem, R.drawable.ic_meet);
			mQsItems.add(meetMeItem);

			// mPrimaryAccount is non-null here because bEnableMeetMe can only be true when the
			// account was present and registered.
			Log.d(LOG_TAG, "meet-me-conference Uri: " + mPrimaryAccount.getStr(EAccSetting.GenbandAccMeetMeConferenceSipUri));
			Log.d(LOG_TAG, "meet-me-conference access code set: " + !TextUtils.isEmpty(mPrimaryAccount.getStr(EAccSetting.GenbandAccMeetMeAccessCode)));
		}
		if(meetMeItem != null) {
			Log.d(LOG_TAG, "Added item "+getMainActivity().getString(meetMeItem.mName));
		}
		
		// Holds whichever call-transfer item gets added, only for the log below; the branches are
		// exclusive, so at most one is added.
		QSItem grabCalItem = null;
		// With no calls and the call pushed to cell, push to VoIP needs the grab-call flag, VoIP
		// availability and a mode above 0.
		if(nCalls == 0) {
			if(bPushedToCell) { //move back of Cell call
				if(bEnableGC && mVoipAvailable) { 
					if(nMobileDataCallingMode > 0) 
					{
						grabCalItem = new QSItem(ITEM_PUSH_TO_VOIP, R.string.tPushToVoIPItem, R.drawable.icon_callvoip);
						mQsItems.add(grabCalItem);						
					}
				} 
				else {
					Log.w(LOG_TAG, "PushToVoIP is not available. Can not move back to VoIP!");
				}
			} 
			else {
				// Call grabber example: mode 2 shows it even without VoIP, mode 1 needs VoIP, and
				// mode 0 or -1 never shows it.
				if(bEnableCG && 
					( (mVoipAvailable && nMobileDataCallingMode > 0) ||
					   nMobileDataCallingMode == 2) ) {
					grabCalItem = new QSItem(ITEM_CALL_GRABBER, R.string.tCallGrabberItem, R.drawable.icon_callgrabber);
					mQsItems.add(grabCalItem);
				}
			}
		} 
		else if (nCalls == 1){
			if(bEnablePushToCell) {
				if(getPhoneUICtrl().isCellServiceAvailable())
				{
					grabCalItem = new QSItem(ITEM_PUSH_TO_CELL, R.string.tPushToCellItem, R.drawable.icon_pushcell);
					mQsItems.add(grabCalItem);
				}
			}
		}
		if(grabCalItem != null)
			Log.d(LOG_TAG, "Added item "+getMainActivity().getString(grabCalItem.mName));

        // Fetched again from the controller instead of using mPrimaryAccount, so pull call
        // reflects whichever account is primary now.
        Account primAcc = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();

        //If account supports call pulling, add "Pull Call"
        boolean bFeaturePullCall = false;
        if(primAcc != null)
        {
            // Both the global feature setting and the account flag must be on, plus a non-empty
            // hand-off number. onStart repeats this same test.
            boolean bPullCallEnabled = mSettings.getBool(ESetting.FeaturePullCall) && primAcc.getBool(EAccSetting.PullCallEnabled);
            if (bPullCallEnabled && primAcc.getHandOffNumber() != null && !primAcc.getHandOffNumber().equals(""))
            {
                bFeaturePullCall = true;
            }
        }

        if (bFeaturePullCall)
        {
            QSItem pullCallItem = new QSItem(ITEM_PULL_CALL, R.string.tPullCall, R.drawable.icon_pushcell);
            mQsItems.add(pullCallItem);
        }

		// Added unconditionally; its click does nothing when the nickname is empty.
		QSItem voicemailItem = new QSItem(ITEM_VOICEMAIL, R.string.tVoiceMail, R.drawable.btn_dialpad_voice_mail);
		mQsItems.add(voicemailItem);
	}

	/**
	 * True only for positive modes other than 2: for example 1 and 3 give true, while 0, -1 and 2
	 * give false.
	 */
	private boolean isMeetMeConfAllowed(int gMobileDataCallingMode)
	{
		if(gMobileDataCallingMode > 0 && gMobileDataCallingMode != 2)
		{
			return true;
		}
		return false;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.phone_quick_start;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.eQuickStart;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Phone;
	}

	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		// Ties the action bar, title (inverse coloring), and list to the configured color
		// settings.
		addColorViewMapping(R.id.quickstart_topActionBar, null, ESetting.ColorNavBar);
		addColorViewMapping(R.id.quickstart_title, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
		addColorViewMapping(R.id.quickstart_list, null, ESetting.ColorSelection);
	}

	@Override
	protected void onCreate() {
		super.onCreate();	
		
		
		// The adapter gets mQsItems, which is still empty until onStart calls refreshList.
		mAdapter = new QuickStartPhoneScreenAdapter(getMainActivity(), R.layout.phone_quick_menu_item, mQsItems);
		mLvMain.setAdapter(mAdapter);
		mLvMain.setOnItemClickListener(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The position indexes mQsItems directly, which matches the adapter's rows because
		// refreshList hands it the same list.
		QSItem qsItem = mQsItems.get(position);
		// Flags are read again at click time, so an item whose feature was turned off since the
		// list was built does nothing.
		boolean bEnableCG = false;
		boolean bEnableMeetMe = false;
		if(mPrimaryAccount != null && mPrimaryAccount.isRegistered())
		{
			bEnableCG = mPrimaryAccount.getBool(EAccSetting.GenbandAccEnableCallGrabber);
			bEnableMeetMe = mPrimaryAccount.getBool(EAccSetting.GenbandAccEnableMeetMeConference);
		}		
		// A non-null string here is shown as an error; pushToCell and pullCall report failure by
		// boolean, which is mapped to fixed text.
		String error = null;
		switch(qsItem.mId)
		{
			case ITEM_VOICEMAIL:
				// With an empty nickname no call is made and error stays null, so the call-code
				// check below still runs.
				if(!TextUtils.isEmpty(mPrimAccNickName))
					error = getPhoneUICtrl().callVoiceMail(mPrimAccNickName);
				break;
				
			case ITEM_CALL_GRABBER:				
				if(bEnableCG)
					error = getPhoneUICtrl().callGrabber(mPrimAccNickName, mVoipAvailable);				
				break;
				
			case ITEM_PUSH_TO_CELL:
				if(!getPhoneUICtrl().pushToCell(mPrimAccNickName))
					error = "Failed to place Cell Call!";
				break;
				
			case ITEM_PUSH_TO_VOIP:
				error = getPhoneUICtrl().pushToVoIP(mPrimAccNickName);
				break;

			case ITEM_MEET_ME_CONF:
				if(bEnableMeetMe)
					error = getPhoneUICtrl().meetMeConference(mPrimAccNickName);
				break;

			case ITEM_PULL_CALL:
				if(!getPhoneUICtrl().pullCall(mPrimAccNickName))
				{
					error = "Failed to pull Call!";
				}
				break;
				
			default:
				Log.w(LOG_TAG, " Pressed an inactive option!");
				break;
		}
		
		if(error != null)
			getStatusBarUICtrl().sendNewErrorMsg(error, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
		else {
			// Reached on success or when no action ran; call codes 100 and 101 show a cancelable
			// dialog with the wait message and an OK button.
			switch (getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getGenbandSpecificCallCode()) {
			case 100:
			case 101: 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
				builder.setMessage(R.string.tCallInProgressWait)
					   .setCancelable(true)
					   .setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.dismiss();
							}
					});    		
				AlertDialog alert = builder.create();
				// Shown through the dialog controller rather than by calling show on the dialog
				// directly.
				getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(alert);
				break;
			}
			default:
				break;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The back key is always consumed; other keys go to the base class and return its result.
		boolean bReturnValue = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Leaving is done by switching the phone controller to idle rather than removing the
			// screen here.
			if (getScreen() == EScreen.eQuickStart) { 
				getPhoneUICtrl().switchToState(IPhoneUIEvents.EPhoneUIState.eIdle); //Leave the quick start screen to the idle phone state
			}
			else {
				getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
			}
		}
		else {
			bReturnValue = super.onKeyDown(keyCode, event);
		}
		return bReturnValue;
	}
	@Override
	protected void onStart() {
		super.onStart();
        // Same pull-call test as in createDataLists, using the current primary account.
        Account primAcc = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
        boolean bFeaturePullCall = false;
        if(primAcc != null)
        {
            boolean bPullCallEnabled = mSettings.getBool(ESetting.FeaturePullCall) && primAcc.getBool(EAccSetting.PullCallEnabled);
            if (bPullCallEnabled && primAcc.getHandOffNumber() != null && !primAcc.getHandOffNumber().equals(""))
            {
                bFeaturePullCall = true;
            }
        }
        // Removes the screen when neither an outgoing call is permitted nor pull call is
        // available; otherwise the list is rebuilt on every start so it matches current calls and
        // account flags.
        if (! getPhoneUICtrl().isAnyOutgoingCallPermitted() && !bFeaturePullCall)    //no need for Quick Start when no outgoing call is permitted
        {
            getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
        }
        else
        {
            refreshList();
        }
		((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
	}
	
	@Override
	protected void onStop() {
		// Restores the navigation screen hidden in onStart.
		super.onStop();
		((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
	}
	
	/**
	 * Nothing is kept across state saves; the list is rebuilt from controller state in onStart.
	 */
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aOutState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aInState) {
	}

	/**
	 * Needs onCreate to have run first, since mAdapter is created there; updateItems receives the
	 * same list instance that was just refilled.
	 */
	public void refreshList() {
		createDataLists();
		mAdapter.updateItems(mQsItems);
		mAdapter.notifyDataSetChanged(); 
	}
}
