/*
 * Passes UI requests to the Facebook controller taken from the core controller, and relays that
 * controller's change callbacks to UI observers. Login, logout, picture and status requests and
 * the getters forward unchanged, returning whatever the controller returns. The constructor caches
 * the controller's actions and attaches as its observer. onUiCtrlShutDown detaches through the
 * stored core controller, while onRCShuttingDown does nothing, so both references stay set. Each
 * incoming callback is logged, and all but onFacebookFriendStatusesDelivered are re-sent to UI
 * observers through a matching private fire method built on notifyObserver.
 */
package com.lanvino.voip.uicontroller.facebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.facebook.FacebookStatus;
import com.lanvino.common.controller.facebook.IFacebookCtrlActions;
import com.lanvino.common.controller.facebook.IFacebookCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class FacebookUiCtrl extends SpecUICtrl<IFacebookUiCtrlObserver, IFacebookUiCtrlEvents, IFacebookUiCtrlEvents.EFacebookUiState>
		implements IFacebookCtrlObserver, IUIBaseType.Facebook, IFacebookUiCtrlEvents, IFacebookUiCtrlObserver
{

	/**
	 * All debug lines from this class share this tag, so they can be filtered together.
	 */
	private final String LOG_TAG = "FacebookUiCtrl";

	private IFacebookCtrlActions mFacebookController;
	private IRealCtrlBase<IControllerObserver, IController> mController;

	public FacebookUiCtrl(IUIController iUiCtrl, IRealCtrlBase<IControllerObserver, IController> mCtrl)
	{
		mController = mCtrl;
		// The actions are cached once, while mController is kept so the same observable can be
		// reached again on shutdown.
		mFacebookController = mController.getEvents().getFacebookCtrl().getEvents();
		// The attachment lasts until onUiCtrlShutDown; until then, each controller change is
		// relayed to UI observers.
		mController.getEvents().getFacebookCtrl().getObservable().attachObserver(this);
		
	}

	@Override
	public IFacebookUiCtrlEvents getUICtrlEvents()
	{
		return this;
	}

	@Override
	public void onUiCtrlShutDown()
	{
		// This works after onRCShuttingDown as well, because that hook never clears mController.
		mController.getEvents().getFacebookCtrl().getObservable().detachObserver(this);
	}
	
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> iRC)
	{
		
	}

	@Override
	public void clearMemory()
	{
		mFacebookController.clearMemory();
	}

	@Override
	public void doLogin(Activity iActivity)
	{
		mFacebookController.doLogin(iActivity);

	}

	@Override
	public void doLogout()
	{
		mFacebookController.doLogout();
	}

	@Override
	public Bitmap getFriendProfilePicture(String iFriendId)
	{
		return mFacebookController.getFriendProfilePicture(iFriendId);
	}

	@Override
	public FacebookStatus getLastFriendStatus(String iFriendId)
	{
		
		return mFacebookController.getLastFriendStatus(iFriendId);
	}

	@Override
	public boolean isFacebookAppInstalled(Context iContext)
	{
		return mFacebookController.isFacebookAppInstalled(iContext);
	}

	@Override
	public boolean isLoggedIn()
	{
		return mFacebookController.isLoggedIn();
	}

	@Override
	public void requestFriendProfilePicture(String iFriendId)
	{
		mFacebookController.requestFriendProfilePicture(iFriendId);
	}

	@Override
	public void requestLastStatus(String iFriendId)
	{
		// The UI method requestLastStatus maps onto the controller's requestLastFriendStatus.
		mFacebookController.requestLastFriendStatus(iFriendId);
	}

	@Override
	public void onFacebookFriendStatusChanged()
	{
		Log.d(LOG_TAG, "onFacebookFriendStatusChanged");
		fireOnFacebookFriendStatusChanged();
	}

	/**
	 * This event is only logged and is not passed on, so UI observers learn of status changes only
	 * through onFacebookFriendStatusChanged.
	 */
	@Override
	public void onFacebookFriendStatusesDelivered()
	{
		Log.d(LOG_TAG, "onFacebookFriendStatusesDelivered");
	}

	@Override
	public void onFacebookLoginStateChanged()
	{
		Log.d(LOG_TAG, "onFacebookLoginStateChanged()");
		fireOnFacebookLoginStateChanged();
		
	}

	/**
	 * The publish state goes through unchanged, so UI observers receive the same value the
	 * controller reported.
	 */
	@Override
	public void onFacebookPublishCompleted(FacebookController.FacebookPublishState iState)
	{
		Log.d(LOG_TAG, "onFacebookPublishCompleted");
		fireOnFacebookPublishCompleted(iState);
		
	}

	@Override
	public void onFacebookFriendPictureChanged()
	{
		Log.d(LOG_TAG, "onFacebookFriendPictureChanged");
		fireOnFacebookFriendPictureChanged();
		
	}
	
	private void fireOnFacebookFriendStatusChanged()
	{
		notifyObserver(new INotificationAction<IFacebookUiCtrlObserver>()
		{
			@Override
			public void execute(IFacebookUiCtrlObserver aObserver)
			{
				aObserver.onFacebookFriendStatusChanged();
			}
		});
	}
	
	private void fireOnFacebookLoginStateChanged()
	{
		notifyObserver(new INotificationAction<IFacebookUiCtrlObserver>()
		{
			@Override
			public void execute(IFacebookUiCtrlObserver aObserver)
			{
				aObserver.onFacebookLoginStateChanged();
			}
		});
	}
	/**
	 * iState is final so that the anonymous action can capture it and hand the same value to every
	 * observer it is executed for.
	 */
	private void fireOnFacebookPublishCompleted(final FacebookController.FacebookPublishState iState)
	{
		notifyObserver(new INotificationAction<IFacebookUiCtrlObserver>()
		{
			@Override
			public void execute(IFacebookUiCtrlObserver aObserver)
			{
				aObserver.onFacebookPublishCompleted(iState);
			}
		});
	}
		/**
		 * Follows the same pattern as the other fire methods: one anonymous action per event, run
		 * by notifyObserver for the attached observers.
		 */
		private void fireOnFacebookFriendPictureChanged()
	{
		notifyObserver(new INotificationAction<IFacebookUiCtrlObserver>()
		{
			@Override
			public void execute(IFacebookUiCtrlObserver aObserver)
			{
				aObserver.onFacebookFriendPictureChanged();
			}
		});
	}
	
}
