/*
 * Adapts the Facebook contact controller, reached through the application controller, to the UI
 * layer. Queries for avatars, for whether Facebook was used and for filtered friends pass straight
 * through to the controller. Friend-list change callbacks from the controller are re-broadcast to
 * UI observers. The constructor attaches this object as an observer of the Facebook controller and
 * onUiCtrlShutDown detaches it, so those two calls bound the period in which change events are
 * relayed.
 */
package com.lanvino.voip.uicontroller.contact.facebook;

import android.graphics.Bitmap;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.facebook.IFacebookContactCtrlEvents;
import com.lanvino.common.controller.contact.facebook.IFacebookContactCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

import java.util.Map;

public class FacebookContactUICtrl extends SpecUICtrl<IFacebookContactUICtrlObserver, IFacebookContactUICtrlEvents, IFacebookContactUICtrlEvents.EFacebookContactUIState>
													implements IFacebookContactCtrlObserver, IUIBaseType.FacebookContact, IFacebookContactUICtrlEvents
{

	private IRealCtrlBase<IControllerObserver, IController>			mController;
	private IFacebookContactCtrlEvents								mFacebookController;
	
	public FacebookContactUICtrl(UIController parent, IRealCtrlBase<IControllerObserver, IController> controller) {
		mController = controller;
		// The events interface is fetched once and cached here, so later queries do not walk the
		// controller chain again.
		mFacebookController = mController.getEvents().getFacebookContactCtrl().getEvents();
		mController.getEvents().getFacebookContactCtrl().getObservable().attachObserver(this);
	}

	@Override
	public Bitmap getFacebookAvatarByUid(String fbAccountId) {
		return mFacebookController.getFacebookAvatarByUid(fbAccountId);
	}

	@Override
	public boolean wasFacebookUsed() {
		return mFacebookController.wasFacebookUsed();
	}

	@Override
	public Map<String, FacebookContactDataObject> getFilteredFbFriends(String pFilter) {
		return mFacebookController.getFilteredFbFriends(pFilter);
	}

	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> controller) {}

	/**
	 * This must run before the object is dropped; until it does, the Facebook controller keeps a
	 * reference to it and keeps calling onFacebookFriendListChanged.
	 */
	public void onUiCtrlShutDown() {
		mController.getEvents().getFacebookContactCtrl().getObservable().detachObserver(this);
	}
	
	@Override
	public void onFacebookFriendListChanged() {
		fireOnFacebookFriendListChanged();
	}	
	
	@Override
	public IFacebookContactUICtrlEvents getUICtrlEvents() {
		return this;
	}

	/**
	 * Wraps the callback in an action that the base class's notifyObserver applies to the
	 * registered UI observers.
	 */
	private void fireOnFacebookFriendListChanged() {
		notifyObserver(new INotificationAction<IFacebookContactUICtrlObserver>() {
			@Override
			public void execute(IFacebookContactUICtrlObserver aObserver) {
				aObserver.onFacebookFriendListChanged();
			}
		});
		
	}


}
