package com.lanvino.common.controller.commlog.local;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.commlog.CommLog;
import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.db.CallLogDBHelper;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.UtilsController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/**
 * The local call log that Controller builds: a finished call reported to it is stored, listed,
 * shown in detail and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalCommLogControllerTest {

	private ICommLogCtrlEvents mCallLog;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		Threading.Initialize(app);
		UtilsController.init(app, true);
		LocalString.setContext(app);
		Controller controller = new Controller(app);
		mCallLog = controller.getLocalCommLogCtrl().getEvents();
	}

	@After
	public void closeStore() {
		CallLogDBHelper.destroyInstance();
	}

	private static CommLog finishedCall(String number, int direction, ICommLog.ECallStatus status) {
		CommLog call = new CommLog();
		call.setRemoteExtension(number);
		call.setRemoteName("Bob");
		call.setRemoteDomain("example.com");
		call.setAccountUsername("alice");
		call.setAccountDomain("example.com");
		call.setAccountNickname("alice");
		call.setTime(new Date());
		call.setCallDuration(42);
		call.setDirection(direction);
		call.setCallStatus(status);
		return call;
	}

	@Test
	public void finishedCallIsListedShownAndDeleted() {
		mCallLog.createNewLog(finishedCall("2001", 0, ICommLog.ECallStatus.CALL_STATUS_TERMINATED));

		assertEquals(1, mCallLog.getListSize());
		CommLogDataObject item = mCallLog.getCommLogItem(0);
		assertEquals("2001", mCallLog.getNumberWithoutDomain(item));

		mCallLog.deleteLog(item.getId(), item.getRecordingFile(), item.getAction());
		assertEquals(0, mCallLog.getListSize());
	}

	@Test
	public void missedCallCountsAsMissed() {
		mCallLog.createNewLog(finishedCall("2002", 1, ICommLog.ECallStatus.CALL_STATUS_MISSED));
		mCallLog.createNewLog(finishedCall("2003", 1, ICommLog.ECallStatus.CALL_STATUS_TERMINATED));

		assertEquals(1, mCallLog.getMissedCallCount());
	}
}
