/*
 * Serves as the UI-side entry point for the call log. UI requests are relayed to the chosen call
 * log controller. That controller's callbacks, along with contact and phone UI events, become
 * notifications to call log UI observers through notifyObserver. The constructor stores a new
 * timestamp in the settings, registers as a phone UI observer, picks the local or BroadWorks
 * controller and attaches to it. onUiCtrlShutDown later detaches from that same controller. A
 * Handler turns an asynchronous message into a log-list refresh, so observers re-read the list.
 */
package com.lanvino.voip.uicontroller.commlog;

import android.os.Handler;
import android.os.Message;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.local.LocalCommLogController;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.contact.local.ContactsUICtrl;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.phone.PhoneUICtrl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Forwards every call log operation to either the local or the BroadWorks controller. Only the one
 * chosen in the constructor is assigned and observed, and the other field stays null. Each method
 * calls isLocalCommLog(), which keeps the constructor's choice once a controller has been
 * assigned.
 */
public class CommLogUICtrl extends SpecUICtrl<ICommLogUICtrlObserver, ICommLogUICtrlEvents, ICommLogUICtrlEvents.ECommLogUIState>
	implements ICommLogCtrlObserver, IUIBaseType.CommLog, ICommLogUICtrlEvents, IContactsUICtrlObserver, IPhoneUIObserver {

	// message 100 signals that contacts synchronization has finished
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message aMessage) {
			if (aMessage.what == 100) {
				Log.i(THIS_CLASS, "Contacts synchronization finished!");
				// Any message code other than 100 is ignored.
				fireOnLogListUpdated();
			}
		}
	};

	private ICommLogCtrlEvents mCommLogCtrlEvents;
	private ICommLogCtrlEvents mBroadWorksCommLogCtrlEvents;	
	private IUIController mUic;
	/**
	 * The UI controllers this one is built on.
	 */
	private Class<?>[] mDependentUics;
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	private IController mController;
	private ISettingsCtrlActions mSettingsCtrl;
	/**
	 * Starts as the stored TimeStamp setting and is then replaced by the current time in
	 * checkUser.
	 */
	private long mTimeStamp;
	/**
	 * Read from settings in the constructor and written back unchanged by checkUser.
	 */
	private String mLastUser;
	private IContactsCtrlEvents mContactsCtrl;

	private final static String THIS_CLASS = "CommLogUICtrl";

	public CommLogUICtrl(IUIController aUiCtrl, IRealCtrlBase<IControllerObserver, IController> aController) {
		super();
		// Initial UI state before any screen change.
		mState = ICommLogUICtrlEvents.ECommLogUIState.eMainScreen;
		mUic = aUiCtrl;
		mCtrl = aController;
		// The base controller object must also implement IController, or this cast throws
		// ClassCastException.
		mController = (IController)mCtrl;
		mSettingsCtrl = mController.getSettingsCtrl().getEvents();
		mTimeStamp = mSettingsCtrl.getLong(ESetting.TimeStamp);
		mLastUser = mSettingsCtrl.getStr(ESetting.LastUser);
		mDependentUics = new Class[]{PhoneUICtrl.class, ContactsUICtrl.class};
		mUic.getPhoneUICBase().getObservable().attachObserver(this);
		// Runs before the controller choice. It writes TimeStamp and LastUser, neither of which is
		// read by isLocalCommLog.
		checkUser();
		// Both controller fields are still null here, so this first call decides from the settings
		// alone. Every later call returns the cached result.
		if (isLocalCommLog()) {
			mCommLogCtrlEvents = mController.getLocalCommLogCtrl().getEvents();
			mController.getLocalCommLogCtrl().getObservable().attachObserver(this);
		} else {
			mBroadWorksCommLogCtrlEvents = mController.getBroadWorksCommLogCtrl().getEvents();
			mController.getBroadWorksCommLogCtrl().getObservable().attachObserver(this);
		}
		mContactsCtrl = mController.getContactsCtrl().getEvents();
	}

	private void checkUser() {
		Log.i(THIS_CLASS,"OnRCCreated. CommLogRequest, Timestamp is " + mTimeStamp);
		// The stored timestamp was logged above, and it is now overwritten with the current time
		// in milliseconds since the epoch.
		mTimeStamp = (new Date()).getTime(); // current TS
		// Both values go through one transaction and are applied together by commitUpdates.
		SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
		transaction.set(ESetting.TimeStamp, mTimeStamp);
		transaction.set(ESetting.LastUser, mLastUser);
		Log.i(THIS_CLASS,"OnRCCreated. Saving new CommLogs, User:  " + mSettingsCtrl.getStr(ESetting.LastUser) + " and time " + mSettingsCtrl.getLong(ESetting.TimeStamp));
		transaction.commitUpdates();
	}

	// the BroadWorks call log is used only when BroadWorks and its enterprise call log are both enabled
	private boolean isLocalCommLog() {
		// The assigned field is checked before the settings, so later setting changes never switch
		// controllers. Example: with both BroadWorks settings on at construction, the BroadWorks
		// field is set, and this keeps returning false even if the setting is turned off later.
		if (mCommLogCtrlEvents != null) return true;
		if (mBroadWorksCommLogCtrlEvents != null) return false;
    	if (!mSettingsCtrl.broadWorksEnabled() || !mSettingsCtrl.getBool(ESetting.BroadWorksEnterpriseCallLog)) {
    		return true;
    	} else {
    		return false;
    	}
	}

	@Override
	public int markAllRead() {
		if (isLocalCommLog())
			return mCommLogCtrlEvents.markAllRead();
		else
			return mBroadWorksCommLogCtrlEvents.markAllRead();
	}

	@Override
	public void refreshCallList() {
		if (isLocalCommLog()) {
			mCommLogCtrlEvents.refreshCallList();
		} else {
			mBroadWorksCommLogCtrlEvents.refreshCallList();
		}
	}

	/**
	 * Not an interface override; onNewCommLog also uses it to store incoming entries.
	 */
	public void createNewLog(ICommLog commLogEntry) {
		if (isLocalCommLog()) {
			mCommLogCtrlEvents.createNewLog(commLogEntry);
		} else {
			mBroadWorksCommLogCtrlEvents.createNewLog(commLogEntry);
		}
	}

	@Override
	public void deleteAllLog() {
		if (isLocalCommLog()) {
			mCommLogCtrlEvents.deleteAllLog();
		} else {
			mBroadWorksCommLogCtrlEvents.deleteAllLog();
		}
	}

	@Override
	public void deleteIncomingCallsLog() {
		if (isLocalCommLog()) {
			mCommLogCtrlEvents.deleteIncomingCallsLog();
		} else {
			mBroadWorksCommLogCtrlEvents.deleteIncomingCallsLog();
		}
	}

	@Override
	public void deleteLog(int type, String order, int which) {
		if (isLocalCommLog()) {
			mCommLogCtrlEvents.deleteLog(type, order, which);
		} else {
			mBroadWorksCommLogCtrlEvents.deleteLog(type, order, which);
		}
	}

	@Override
	public void deleteMissedCallsLog() {
		if (isLocalCommLog()) {
			mCommLogCtrlEvents.deleteMissedCallsLog();
		} else {
			mBroadWorksCommLogCtrlEvents.deleteMissedCallsLog();
		}		
	}

	@Override
	public void deleteOutgoingCallsLog() {
		if (isLocalCommLog()) {
			mCommLogCtrlEvents.deleteOutgoingCallsLog();
		} else {
			mBroadWorksCommLogCtrlEvents.deleteOutgoingCallsLog();
		}		
	}

	@Override
	public List<GenbandContactDataObject> checkGenbandOnly(CommLogDataObject dataObject) {
		if (isLocalCommLog()) {
			return mCommLogCtrlEvents.checkGenbandOnly(dataObject);
		} else {
			return mBroadWorksCommLogCtrlEvents.checkGenbandOnly(dataObject);
		}
	}

	@Override
	public ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CommLogDataObject dataObject) {
		if (isLocalCommLog()) {
			return mCommLogCtrlEvents.checkGenericOnly(dataObject);
		} else {
			return mBroadWorksCommLogCtrlEvents.checkGenericOnly(dataObject);
		}
	}

	@Override
	public ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CommLogDataObject dataObject) {
		if (isLocalCommLog()) {
			return mCommLogCtrlEvents.checkXMPPBuddiesOnly(dataObject);
		} else {
			return mBroadWorksCommLogCtrlEvents.checkXMPPBuddiesOnly(dataObject);
		}
	}

	@Override
	public LocalCommLogController.ECallLogFilterType getCallLogFilterType() {
		if (isLocalCommLog()) {
			return mCommLogCtrlEvents.getCallLogFilterType();
		} else {
			return mBroadWorksCommLogCtrlEvents.getCallLogFilterType();
		}
	}

	@Override
	public CommLogDataObject getCommLogDataObject() {
		if (isLocalCommLog()) {
			return mCommLogCtrlEvents.getCommLogDataObject();
		} else {
			return mBroadWorksCommLogCtrlEvents.getCommLogDataObject();
		}
	}

	@Override
	public CommLogDataObject getCommLogItem(int num) {
		if (isLocalCommLog()) {
			return mCommLogCtrlEvents.getCommLogItem(num);
		} else {
			return mBroadWorksCommLogCtrlEvents.getCommLogItem(num);
		}
	}

	@Override
	public CommLogDataObject getLastMissedCall() {
		if (isLocalCommLog()) {
			return mCommLogCtrlEvents.getLastMissedCall();
		} else {
			return mBroadWorksCommLogCtrlEvents.getLastMissedCall();
		}
	}

	@Override
	public int getListSize() {
		if (isLocalCommLog()) {
			return mCommLogCtrlEvents.getListSize();
		} else {
			return mBroadWorksCommLogCtrlEvents.getListSize();
		}
	}

	@Override
	public int getMissedCallCount() {
		if (isLocalCommLog()) {
			return mCommLogCtrlEvents.getMissedCallCount();
		} else {
			return mBroadWorksCommLogCtrlEvents.getMissedCallCount();
		}
	}

	@Override
	public String getNumberWithDomain(CommLogDataObject aCommLogDataObject) {
		if (isLocalCommLog()) {
			return mCommLogCtrlEvents.getNumberWithDomain(aCommLogDataObject);
		} else {
			return mBroadWorksCommLogCtrlEvents.getNumberWithDomain(aCommLogDataObject);
		}
	}

	@Override
	public String getNumberWithoutDomain(CommLogDataObject aCommLogDataObject) {
		if (isLocalCommLog()) {
			return mCommLogCtrlEvents.getNumberWithoutDomain(aCommLogDataObject);
		} else {
			return mBroadWorksCommLogCtrlEvents.getNumberWithoutDomain(aCommLogDataObject);
		}
	}

	@Override
	public int getPositionForScreen() {
		if (isLocalCommLog()) {
			return mCommLogCtrlEvents.getPositionForScreen();
		} else {
			return mBroadWorksCommLogCtrlEvents.getPositionForScreen();
		}
	}

	@Override
	public void setCallLogFilterType(LocalCommLogController.ECallLogFilterType callLogFilterType) {
		if (isLocalCommLog()) {
			mCommLogCtrlEvents.setCallLogFilterType(callLogFilterType);
		} else {
			mBroadWorksCommLogCtrlEvents.setCallLogFilterType(callLogFilterType);
		}
		fireOnChangeFilterType(getCallLogFilterType());
	}

	@Override
	public void setCommLogDataObject(CommLogDataObject commLog) {
		if (isLocalCommLog()) {
			mCommLogCtrlEvents.setCommLogDataObject(commLog);
		} else {
			mBroadWorksCommLogCtrlEvents.setCommLogDataObject(commLog);
		}		
	}

	@Override
	public void setPositionForScreen(int pos) {
		if (isLocalCommLog()) {
			mCommLogCtrlEvents.setPositionForScreen(pos);
		} else {
			mBroadWorksCommLogCtrlEvents.setPositionForScreen(pos);
		}		
	}

	@Override
	public int updateContactIdByPhoneNumberAndName(String phoneNumber, String name, long contactId) {
		if (isLocalCommLog()) {
			return mCommLogCtrlEvents.updateContactIdByPhoneNumberAndName(phoneNumber, name, contactId);
		} else {
			return mBroadWorksCommLogCtrlEvents.updateContactIdByPhoneNumberAndName(phoneNumber, name, contactId);
		}
	}

	@Override
	public int updateContactNameById(String name, long contactId) {
		if (isLocalCommLog()) {
			return mCommLogCtrlEvents.updateContactNameById(name, contactId);
		} else {
			return mBroadWorksCommLogCtrlEvents.updateContactNameById(name, contactId);
		}
	}

	@Override
	public int updateGenband(List<GenbandContactDataObject> resultList, CommLogDataObject commLogEntryCurrent) {
		if (isLocalCommLog()) {
			return mCommLogCtrlEvents.updateGenband(resultList, commLogEntryCurrent);
		} else {
			return mBroadWorksCommLogCtrlEvents.updateGenband(resultList, commLogEntryCurrent);
		}
	}

	@Override
	public int updateGenericList(ArrayList<ContactIDPhoneNumberPair> list, CommLogDataObject logCurr) {
		if (isLocalCommLog()) {
			return mCommLogCtrlEvents.updateGenericList(list, logCurr);
		} else {
			return mBroadWorksCommLogCtrlEvents.updateGenericList(list, logCurr);
		}
	}

	@Override
	public int updateNumberType(String phoneNumber, int numberType) {
		if (isLocalCommLog()) {
			return mCommLogCtrlEvents.updateNumberType(phoneNumber, numberType);
		} else {
			return mBroadWorksCommLogCtrlEvents.updateNumberType(phoneNumber, numberType);
		}
	}

	@Override
	public int updateXMPPBuddies(ArrayList<XmppBuddy> resultList, CommLogDataObject logCurr) {
		if (isLocalCommLog()) {
			return mCommLogCtrlEvents.updateXMPPBuddies(resultList, logCurr);
		} else {
			return mBroadWorksCommLogCtrlEvents.updateXMPPBuddies(resultList, logCurr);
		}
	}

	@Override
	public void onLogListUpdated() {
		fireOnLogListUpdated();
	}

	@Override
	public void onMissedCallListUpdated(final int aMissedCallCount) {
		fireOnMissedCallCountChanged(aMissedCallCount);
	}

	@Override
	public void OnCallDataUpdated(CallData aCallData) {
	}

	@Override
	public void onWiredHeadsetStateChanged(boolean aConnected) {
	}

	@Override
	public void onMicrophoneMuteStateChanged() {
	}

	@Override
	public void onNewCommLog(ICommLog aInLogEntry) {
		createNewLog(aInLogEntry);
		fireOnLogListUpdated();
	}

	@Override
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType aConnType) {
	}

	@Override
	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState aServiceState) {
	}

	@Override
	public void onNativeCallTerminated() {
	}

	@Override
	public void onSetPhoneNumber(String aPhoneNumber) {
	}

	@Override
	public void onSetAddCallPhoneNumber(String aPhoneNumber) {
	}

	@Override
	public void OnCallVideoStateChanged(CallData callData) {
	}

	@Override
	public void onPktLossInfo(int aPktLoss) {
	}

	@Override
	public void onPoorNetworkQuality(boolean aPoor) {
	}

	@Override
	public void onNoAudioFix(CallData aCallData, INetworkCtrlObserver.EConnType aConnType) {
	}

	@Override
	public void onGoodQualityProven() {
	}

	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState aNewState, Object[] aArgs) {
		if (aNewState.equals(IPhoneUIEvents.EPhoneUIState.eIdle)){
		}
	}

	@Override
	public void onPhoneUIShutdown() {
	}

	/**
	 * Package-private, and also called by the Handler when message 100 arrives.
	 */
	void fireOnLogListUpdated() {
		notifyObserver(new INotificationAction<ICommLogUICtrlObserver>() {
			@Override
			public void execute(ICommLogUICtrlObserver aObserver) {
				aObserver.onLogListUpdated();
			}
		});
	}
	
	/**
	 * Triggered by contact loading, contact list changes and call log cursor refreshes.
	 */
	void fireOnCursorRefreshed() {
		notifyObserver(new INotificationAction<ICommLogUICtrlObserver>() {
			@Override
			public void execute(ICommLogUICtrlObserver aObserver) {
				aObserver.onCallLogCursorRefreshed();
			}
		});
	}

	private void fireOnMissedCallCountChanged(final int aMissedCallCount) {
		notifyObserver(new INotificationAction<ICommLogUICtrlObserver>() {
			@Override
			public void execute(ICommLogUICtrlObserver aObserver) {
				aObserver.onMissedCallListUpdated(aMissedCallCount);
			}
		});
	}

	private void fireOnChangeFilterType(final LocalCommLogController.ECallLogFilterType aCallLogFilterType) {
		notifyObserver(new INotificationAction<ICommLogUICtrlObserver>() {
			@Override
			public void execute(ICommLogUICtrlObserver aObserver) {
				aObserver.onChangeCallLogFilterType(aCallLogFilterType);
			}
		});
	}

	/**
	 * Contact load and list changes are relayed as a call log cursor refresh, while contact
	 * deletion triggers nothing.
	 */
	@Override public void onContactsLoaded() {fireOnCursorRefreshed();}
	@Override public void onContactListChanged() {fireOnCursorRefreshed();}
	@Override public void onContactDeleted() {}

	@Override public void onCallLogCursorRefreshed() {fireOnCursorRefreshed();}
	/**
	 * Nothing happens on real-controller shutdown; detaching is left to onUiCtrlShutDown.
	 */
	@Override public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aCtrl) {}
	/**
	 * Detaches from the controller named by isLocalCommLog(). Because that choice is cached, it is
	 * the same controller attached in the constructor.
	 */
	@Override public void onUiCtrlShutDown() {(isLocalCommLog() ? mController.getLocalCommLogCtrl() : mController.getBroadWorksCommLogCtrl()).getObservable().detachObserver(this);}
	@Override public ICommLogUICtrlEvents getUICtrlEvents() {return this;}

}
