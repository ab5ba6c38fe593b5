/*
 * Bridges the BroadWorks service settings screens to the real BroadWorks service-management
 * controller. Each get, set, create, delete and call request from the UI is passed straight to the
 * real controller's actions object. The real controller's data-changed and reload-finished
 * callbacks are relayed to this controller's UI observers. The constructor must run first: it
 * fetches the actions object and attaches this instance as an observer, and onUiCtrlShutDown
 * detaches it again.
 */
package com.lanvino.voip.uicontroller.settings.bw;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

/**
 * Implements its own UI actions interface, so the same instance is both the observer of the real
 * controller and the events object handed to the UI.
 */
public class BWServiceMgtUICtrl extends SpecUICtrl<IBWServiceMgtUICtrlObserver, IBWServiceMgtUICtrlActions, IBWServiceMgtUICtrlActions.EBWServiceMgtUIState>
    implements  IBWServiceMgtCtrlObserver, IUIBaseType.BWServiceMgt, IBWServiceMgtUICtrlActions
{
    /**
     * Set once in the constructor and used to reach the BroadWorks service-management controller
     * on both attach and detach.
     */
    private IController                                     controller;
    /**
     * Cached once in the constructor; every forwarding method below calls through this reference.
     */
    private IBWServiceMgtCtrlActions                        bwServiceMgtCtrlActions;

    public BWServiceMgtUICtrl(UIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl)
    {
        // The cast assumes ctrl is an IController; any other implementation fails here with a
        // ClassCastException.
        controller       = (IController) ctrl;
        // Every new instance starts in the default UI state, not on the main or detailed screen.
        mState           = EBWServiceMgtUIState.eDefault;
        bwServiceMgtCtrlActions     = controller.getBWServiceMgtCtrl().getEvents();
        // Without this registration the onDataChanged and onReloadDataFinished callbacks below
        // never arrive; onUiCtrlShutDown must remove it.
        controller.getBWServiceMgtCtrl().getObservable().attachObserver((IBWServiceMgtCtrlObserver) this);
    }

    private void fireOnDataChanged()
    {
       // Wraps the callback in an INotificationAction so that notifyObserver can apply it to the
       // registered UI observers.
       notifyObserver(new INotificationAction<IBWServiceMgtUICtrlObserver>()
       {
           @Override
           public void execute(IBWServiceMgtUICtrlObserver observer)
           {
               observer.onDataChanged();
           }
       });
    }
    
    private void fireOnReloadDataFinished()
    {
       notifyObserver(new INotificationAction<IBWServiceMgtUICtrlObserver>()
       {
           @Override
           public void execute(IBWServiceMgtUICtrlObserver observer)
           {
               observer.onReloadDataFinished();
           }
       });
    }
    
    //
    // EVENTS
    //

    @Override
    public IBWServiceMgtUICtrlActions getUICtrlEvents()
    {
        // Returns this because the class itself implements the actions interface.
        return this;
    }
    
    /**
     * Nothing is released here; the observer registration is removed only in onUiCtrlShutDown.
     */
    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> rc)
    {
    }

    @Override
    public void onUiCtrlShutDown()
    {
        // Removes this instance from the real controller's observable so that the shut-down UI
        // controller receives no further callbacks.
        controller.getBWServiceMgtCtrl().getObservable().detachObserver((IBWServiceMgtCtrlObserver) this);
    }
    
    @Override
    public void onDataChanged()
    {
        // Relays the real controller's change notice unchanged to the UI observers.
        fireOnDataChanged();
    }
    
    @Override
    public void onReloadDataFinished()
    {
        fireOnReloadDataFinished();
    }

    @Override
    public void reloadAllBroadWorksData()
    {
        // Completion is reported asynchronously through onReloadDataFinished, which this class
        // relays to its own observers.
        bwServiceMgtCtrlActions.reloadAllBroadWorksData();
    }

    @Override
    public BroadWorksAnywhere getBroadWorksAnywhere()
    {
        // Returns whatever object the real controller hands back; nothing is copied or cached
        // here.
        return bwServiceMgtCtrlActions.getBroadWorksAnywhere();
    }

    @Override
    public void setBroadWorksAnywhere(BroadWorksAnywhere broadWorksAnywhere) throws BroadWorksException
    {
        // Any BroadWorksException from the real controller propagates unchanged to the UI caller.
        bwServiceMgtCtrlActions.setBroadWorksAnywhere(broadWorksAnywhere);
    }

    @Override
    public void createBWBroadWorksAnywhereLocation(BroadWorksAnywhereLocation broadWorksAnywhereLocation) throws BroadWorksException
    {
        bwServiceMgtCtrlActions.createBWBroadWorksAnywhereLocation(broadWorksAnywhereLocation);
    }

    @Override
    public void deleteBWBroadWorksAnywhereLocation(String broadWorksAnywhereLocationId) throws BroadWorksException
    {
        // The location is addressed by its id string; that string is passed on unchecked.
        bwServiceMgtCtrlActions.deleteBWBroadWorksAnywhereLocation(broadWorksAnywhereLocationId);
    }

    @Override
    public CallForwardingAlways getCallForwardingAlways()
    {
        return bwServiceMgtCtrlActions.getCallForwardingAlways();
    }

    @Override
    public void setCallForwardingAlways(CallForwardingAlways callForwardingAlways) throws BroadWorksException
    {
        bwServiceMgtCtrlActions.setCallForwardingAlways(callForwardingAlways);
    }

    @Override
    public CallForwardingBusy getCallForwardingBusy()
    {
        return bwServiceMgtCtrlActions.getCallForwardingBusy();
    }

    @Override
    public void setCallForwardingBusy(CallForwardingBusy callForwardingBusy) throws BroadWorksException
    {
        bwServiceMgtCtrlActions.setCallForwardingBusy(callForwardingBusy);
    }

    @Override
    public CallForwardingNoAnswer getCallForwardingNoAnswer()
    {
        return bwServiceMgtCtrlActions.getCallForwardingNoAnswer();
    }

    @Override
    public void setCallForwardingNoAnswer(CallForwardingNoAnswer callForwardingNoAnswer) throws BroadWorksException
    {
        bwServiceMgtCtrlActions.setCallForwardingNoAnswer(callForwardingNoAnswer);
    }

    @Override
    public DoNotDisturb getDoNotDisturb()
    {
        return bwServiceMgtCtrlActions.getDoNotDisturb();
    }

    @Override
    public void setDoNotDisturb(DoNotDisturb doNotDisturb) throws BroadWorksException
    {
        bwServiceMgtCtrlActions.setDoNotDisturb(doNotDisturb);
    }

    @Override
    public RemoteOffice getRemoteOffice()
    {
        return bwServiceMgtCtrlActions.getRemoteOffice();
    }
    
    @Override
    public void setRemoteOffice(RemoteOffice remoteOffice) throws BroadWorksException
    {
        bwServiceMgtCtrlActions.setRemoteOffice(remoteOffice);
    }

    @Override
    public SimultaneousRingPersonal getSimultaneousRingPersonal()
    {
        return bwServiceMgtCtrlActions.getSimultaneousRingPersonal();
    }

    @Override
    public void setSimultaneousRingPersonal(SimultaneousRingPersonal simultaneousRingPersonal) throws BroadWorksException
    {
        bwServiceMgtCtrlActions.setSimultaneousRingPersonal(simultaneousRingPersonal);
    }

    /**
     * Passes the destination string on as given, with no formatting or validation here.
     */
    @Override
    public void callEnterpriseNumber(String destination) throws BroadWorksException
    {
        bwServiceMgtCtrlActions.callEnterpriseNumber(destination);
    }
}
