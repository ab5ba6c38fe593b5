/*
 * Declares the operations that BroadWorks settings screens may call on their UI controller, and
 * the UI states those screens can be in. Each BroadWorks service has a getter paired with a
 * setter. Only the setters, the location create and delete calls, and callEnterpriseNumber declare
 * BroadWorksException; the getters declare none.
 */
package com.lanvino.voip.uicontroller.settings.bw;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;

/**
 * Extends the generic UI-controller events type so that a controller can return an implementation
 * from getUICtrlEvents.
 */
public interface IBWServiceMgtUICtrlActions extends IUICtrlEvents
{
    //
    // API
    //
    public void reloadAllBroadWorksData();

    /**
     * The getter declares no checked exception, so callers handle no BroadWorksException when
     * reading.
     */
    public BroadWorksAnywhere getBroadWorksAnywhere();
    public void setBroadWorksAnywhere(BroadWorksAnywhere broadWorksAnywhere) throws BroadWorksException;

    /**
     * Locations are created from a full object but deleted by id, as the next method shows.
     */
    public void createBWBroadWorksAnywhereLocation(BroadWorksAnywhereLocation broadWorksAnywhereLocation) throws BroadWorksException;
    public void deleteBWBroadWorksAnywhereLocation(String broadWorksAnywhereLocationId) throws BroadWorksException;

    public CallForwardingAlways getCallForwardingAlways();
    public void setCallForwardingAlways(CallForwardingAlways callForwardingAlways) throws BroadWorksException;

    public CallForwardingBusy getCallForwardingBusy();
    public void setCallForwardingBusy(CallForwardingBusy callForwardingBusy) throws BroadWorksException;

    public CallForwardingNoAnswer getCallForwardingNoAnswer();
    public void setCallForwardingNoAnswer(CallForwardingNoAnswer callForwardingNoAnswer) throws BroadWorksException;

    public DoNotDisturb getDoNotDisturb();
    public void setDoNotDisturb(DoNotDisturb doNotDisturb) throws BroadWorksException;

    public RemoteOffice getRemoteOffice();
    public void setRemoteOffice(RemoteOffice remoteOffice) throws BroadWorksException;

    public SimultaneousRingPersonal getSimultaneousRingPersonal();
    public void setSimultaneousRingPersonal(SimultaneousRingPersonal simultaneousRingPersonal) throws BroadWorksException;

    /**
     * Can fail with BroadWorksException, so callers must handle it like the setters.
     */
    public void callEnterpriseNumber(String destination) throws BroadWorksException;

    //
    // UI STATES DEFINITION
    //
    public enum EBWServiceMgtUIState implements IUIStateEnum{
        eDefault,                    /**< Default UI state.*/
        eMainScreen,                 /**< BW service management main UI state.*/
        eDetailedScreen,              /**< BW service management detailed UI state.*/
    }
}
