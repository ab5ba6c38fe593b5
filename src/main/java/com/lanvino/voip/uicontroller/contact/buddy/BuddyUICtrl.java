/*
 * Bridges the buddy (contact-presence) controller to the UI layer. Almost every query and action
 * is forwarded unchanged to the buddy controller's event interface, which the constructor looks up
 * once. The class registers itself as that controller's observer at construction and detaches on
 * UI shutdown, turning each controller callback into a notification to its own UI observers. Two
 * pieces of state live only here: the buddy chosen for display and the contact filter type.
 * Changing the filter type notifies observers.
 */
package com.lanvino.voip.uicontroller.contact.buddy;

import android.os.Handler;
import android.util.Pair;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.UIController;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves both as the UI-facing event interface and as the observer of the lower buddy controller,
 * so events flow in from the controller and out to UI observers through one object.
 */
public class BuddyUICtrl extends SpecUICtrl<IBuddyUICtrlObserver, IBuddyUICtrlEvents, IBuddyUICtrlEvents.EBuddyUIState>
        implements IBuddyUICtrlEvents, IUIBaseType.BuddyInterface, IBuddyCtrlObserver {

    private ArrayList<Pair<String, String>> mRequestPairList;
    private IBuddy mBuddy;
    private Handler mMainThreadHandler;
    private IUIController mUIController;
    /**
     * Held only here and never forwarded to the buddy controller, unlike the buddy filter type,
     * which lives in the controller.
     */
    private EContactFilterType mContactFilterType;
    private IRealCtrlBase<IControllerObserver, IController> mCtrl;
    private IBuddyCtrlEvents mBuddyController;

    public BuddyUICtrl(UIController aUIC, IRealCtrlBase<IControllerObserver, IController> aCtrl) {
        mUIController = aUIC;
        mCtrl = aCtrl;

        // Built on the application context's main looper, so anything posted to it would run on
        // the UI thread.
        mMainThreadHandler = new Handler(mUIController.getContext().getMainLooper());

        mRequestPairList = new ArrayList<>();

        // Starts in the ready state and starts with the plain contacts filter.
        mState = EBuddyUIState.eReady;
        mContactFilterType = IBuddyUICtrlEvents.EContactFilterType.eContacts;

        // mCtrl must be assigned before this line; the buddy controller's events are resolved once
        // and cached for every later delegated call.
        mBuddyController = mCtrl.getEvents().getBuddyCtrl().getEvents();
        // Registration pairs with the detach in onUiCtrlShutDown; the controller calls back
        // through onBuddyListUpdated and the other observer methods below.
        mCtrl.getEvents().getBuddyCtrl().getObservable().attachObserver(this);
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aCtrl) {
    }

    @Override
    public void onUiCtrlShutDown() {
        // Without this detach the buddy controller would keep notifying this instance after the UI
        // controller shut down.
        mCtrl.getEvents().getBuddyCtrl().getObservable().detachObserver(this);
    }

    @Override
    public IBuddyUICtrlEvents getUICtrlEvents() {
        return this;
    }

    @Override
    public IBuddyCtrlEvents.EBuddyFilterType getBuddyFilterType() {
        return mBuddyController.getBuddyFilterType();
    }

    @Override
    public void setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType aType) {
        mBuddyController.setBuddyFilterType(aType);

    }

    @Override
    public void removeBuddy(String aBuddyId) {
        // The single-argument form passes a null account id, so the buddy controller decides how
        // to handle a buddy with no account given.
        mBuddyController.removeBuddy(null, aBuddyId);        
    }

    @Override
    public void removeBuddy(String aAccountId, String aBuddyId) {
        mBuddyController.removeBuddy(aAccountId, aBuddyId);        
    }

    @Override
    public ArrayList<IBuddy> getListOfBuddies() {
        return mBuddyController.getListOfBuddies();
    }

    @Override
    public void editBuddyName(String aAccountId, String aUri, String aDisplayName) {
        mBuddyController.editBuddyName(aAccountId, aUri, aDisplayName);
        
    }

    @Override
    public ArrayList<IBuddy> getListOfSubscribedBuddies() {
        return mBuddyController.getListOfSubscribedBuddies();
    }

    @Override
    public ArrayList<IBuddy> getListOfOnlineBuddies() {
        return mBuddyController.getListOfOnlineBuddies();
    }

    @Override
    public boolean addNewBuddyWithName(String aAccountId, String aUri, int aContactId, String aFullName, String aVCard, EAccountType aBuddyType) {
        return mBuddyController.addNewBuddyWithName(aAccountId, aUri, aContactId, aFullName, aVCard, aBuddyType);
    }

    @Override
    public boolean addNewBuddyWithName(String aAccountId, String aUri, int aContactId, String aFirstName, String aLastName, String aVCard, EAccountType aBuddyType) {
        return mBuddyController.addNewBuddyWithName(aAccountId, aUri, aContactId, aFirstName, aLastName, aVCard, aBuddyType);
    }

    /**
     * Each fire method wraps one observer callback in an INotificationAction and hands it to the
     * inherited notifyObserver, which applies it to the registered UI observers.
     */
    private void fireOnBuddyListUpdated() {
        notifyObserver(new INotificationAction<IBuddyUICtrlObserver>() {
            @Override
            public void execute(IBuddyUICtrlObserver aObserver) {
                aObserver.onBuddyListUpdated();
            }
        });
    }

    private void fireOnBuddyRequestNumberChanged(final int aNumber, final int aAllRequests) {
        notifyObserver(new INotificationAction<IBuddyUICtrlObserver>() {
            @Override
            public void execute(IBuddyUICtrlObserver aObserver) {
                aObserver.onBuddyRequestNumberChanged(aNumber, aAllRequests);
            }
        });
    }

    private void fireOnBuddyFilterChanged(final IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {
        notifyObserver(new INotificationAction<IBuddyUICtrlObserver>() {
            @Override
            public void execute(IBuddyUICtrlObserver aObserver) {
                aObserver.onBuddyFilterChanged(aBuddyFilterType);
            }
        });

    }

    private void fireOnContactFilterChanged() {
        notifyObserver(new INotificationAction<IBuddyUICtrlObserver>() {
            @Override
            public void execute(IBuddyUICtrlObserver aObserver) {
                // Reads the field when the action executes, not when it was created, so observers
                // see the filter value current at that moment.
                aObserver.onContactFilterChanged(mContactFilterType);
            }
        });

    }

    @Override
    public IBuddy getBuddyForDisplay() {
        return mBuddy;
    }

    @Override
    public void setBuddyForDisplay(IBuddy aBuddy) {
        // Stored only on this UI controller for the detail screen to read back; the buddy
        // controller never sees it.
        mBuddy = aBuddy;

    }

    @Override
    public int getNewRequestsCount() {
        return mBuddyController.getNewRequestsCount();
    }

    @Override
    public ContactFullInfo getContactFromXmppBuddy(XmppBuddy aBuddy) {
        return mBuddyController.getContactFromXmppBuddy(aBuddy);
    }

    @Override
    public void onBuddyFilterChanged(final IBuddyCtrlEvents.EBuddyFilterType aFilterType) {
        fireOnBuddyFilterChanged(aFilterType);
    }

    @Override
    public void onBuddyListUpdated() {
        fireOnBuddyListUpdated();
    }

    @Override
    public void onBuddyRequestNumberChanged(int aNumber, int aAllRequests) {
        fireOnBuddyRequestNumberChanged(aNumber, aAllRequests);
        // Besides relaying the counts, always refreshes the status-bar subscription-request
        // notification, passing true whatever the new counts are.
        mUIController.getStatusBarUICBase().getUICtrlEvents().updateBuddySubscReqNotification(true);
    }

    @Override
    public void onBuddyPresenceChanged(Presence aPresence) {
        // The Presence argument is dropped; a presence change is reported to UI observers as a
        // general list update so they reload the whole list.
        fireOnBuddyListUpdated();
    }

    @Override
    public int getBuddyRequestsCount() {
        return mBuddyController.getBuddyRequestsCount();
    }

    @Override
    public List<BuddyRequest> getBuddyRequestsList() {
        return mBuddyController.getBuddyRequestsList();
    }

    @Override
    public void handleGenbandResponse(BuddyRequest req, IBuddyRequest.EGenbandResponseType aResponse) {
        mBuddyController.handleGenbandResponse(req, aResponse);
    }

    @Override
    public void handleXmppResponse(BuddyRequest req, IBuddyRequest.EXmppResponseType aResponse) {
        mBuddyController.handleXmppResponse(req, aResponse);
    }

    @Override
    public void setAllBuddyRequestsSeen() {
        mBuddyController.setAllBuddyRequestsSeen();        
    }

    @Override
    public IBuddy getBuddy(String aBuddyUri, String aAccountId) {
        return mBuddyController.getBuddy(aBuddyUri, aAccountId);
    }

    @Override
    public void declineAllBuddyRequests() {
        mBuddyController.declineAllBuddyRequests();
    }

    @Override
    public void acceptAllBuddyRequests() {
        mBuddyController.acceptAllBuddyRequests();
    }

    @Override
    public void setContactFilterType(EContactFilterType aContactFilterType) {
        // Stores the filter first and then notifies, so observers that query during the callback
        // read the new value.
        mContactFilterType = aContactFilterType;
        fireOnContactFilterChanged();
    }

}
