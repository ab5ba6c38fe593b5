package com.lanvino.common.controller.settings.bw;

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
 * Reads and writes the user's BroadWorks service settings.
 */
public interface IBWServiceMgtCtrlActions {

	void callEnterpriseNumber(String phoneNumber) throws BroadWorksException;

	void createBWBroadWorksAnywhereLocation(BroadWorksAnywhereLocation location) throws BroadWorksException;

	void deleteBWBroadWorksAnywhereLocation(String number) throws BroadWorksException;

	BroadWorksAnywhere getBroadWorksAnywhere();

	CallForwardingAlways getCallForwardingAlways();

	CallForwardingBusy getCallForwardingBusy();

	CallForwardingNoAnswer getCallForwardingNoAnswer();

	DoNotDisturb getDoNotDisturb();

	RemoteOffice getRemoteOffice();

	SimultaneousRingPersonal getSimultaneousRingPersonal();

	boolean isEnterpriseCallTimePeriod();

	void loadBroadWorksAnywhere() throws BroadWorksException;

	void loadCallForwardingAlways() throws BroadWorksException;

	void loadCallForwardingBusy() throws BroadWorksException;

	void loadCallForwardingNoAnswer() throws BroadWorksException;

	void loadDoNotDisturb() throws BroadWorksException;

	void loadRemoteOffice() throws BroadWorksException;

	void loadSimultaneousRingPersonal() throws BroadWorksException;

	void reloadAllBroadWorksData();

	void setBroadWorksAnywhere(BroadWorksAnywhere broadWorksAnywhere) throws BroadWorksException;

	void setCallForwardingAlways(CallForwardingAlways callForwardingAlways) throws BroadWorksException;

	void setCallForwardingBusy(CallForwardingBusy callForwardingBusy) throws BroadWorksException;

	void setCallForwardingNoAnswer(CallForwardingNoAnswer callForwardingNoAnswer) throws BroadWorksException;

	void setDoNotDisturb(DoNotDisturb doNotDisturb) throws BroadWorksException;

	void setRemoteOffice(RemoteOffice remoteOffice) throws BroadWorksException;

	void setSimultaneousRingPersonal(SimultaneousRingPersonal simultaneousRingPersonal) throws BroadWorksException;
}
