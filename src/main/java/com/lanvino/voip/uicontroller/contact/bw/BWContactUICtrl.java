/*
 * Gives the UI read access to the BroadWorks contact list through a thin pass-through. The
 * constructor takes the real controller, casts it to IController and caches its BroadWorks contact
 * events. The search, size and item methods forward to those events unchanged. No observer is
 * registered, so the shutdown hooks have nothing to release.
 */
package com.lanvino.voip.uicontroller.contact.bw;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlEvents;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.UIController;

public class BWContactUICtrl extends SpecUICtrl<IBWContactUICtrlObserver, IBWContactUICtrlEvents, IBWContactUICtrlEvents.EBWContactUIState>
        implements IUIBaseType.BWContact, IBWContactUICtrlEvents {

    private IUIController mUIController;
    private IRealCtrlBase<IControllerObserver, IController> mCtrl;
    private IController mController;
    private IBWContactCtrlEvents mBroadWorksContactCtrlEvents;

    public BWContactUICtrl(UIController aUIC, IRealCtrlBase<IControllerObserver, IController> aCtrl) {
        mUIController = aUIC;
        mCtrl = aCtrl;
        // Casts the real-controller base to IController; a controller object that does not
        // implement IController fails here with a ClassCastException.
        mController = (IController) aCtrl;

        mState = EBWContactUIState.eDefault;

        mBroadWorksContactCtrlEvents = mController.getBWContactCtrl().getEvents();
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aCtrl) {
    }

    @Override
    public void onUiCtrlShutDown() {
    }

    @Override
    public IBWContactUICtrlEvents getUICtrlEvents() {
        return this;
    }

    @Override
    public void setSearchString(String aString) {
        // Setting the search string happens in the controller, so the size and items read
        // afterwards reflect that filter.
        mBroadWorksContactCtrlEvents.setSearchString(aString);
    }

    @Override
    public int getListSize() {
        return mBroadWorksContactCtrlEvents.getListSize();
    }
    
    @Override
    public BWContactDataObject getContactItem(int aRowId) {
        // The row id is passed on as given; range checks, if any, are the controller's.
        return mBroadWorksContactCtrlEvents.getContactItem(aRowId);
    }

}
