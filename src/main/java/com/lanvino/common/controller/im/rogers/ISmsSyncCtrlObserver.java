package com.lanvino.common.controller.im.rogers;

import com.lanvino.common.controller.im.rogers.xml.SmsMessagesParsedResult;
import com.lanvino.common.controller.im.rogers.xml.SmsThreadsParsedResult;
import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Results and state changes of the SMS sync.
 */
public interface ISmsSyncCtrlObserver extends IRealCtrlObserver {

	void onFailedToRetrieveSmsMessagesOlderOrEqual(String threadId);

	void onSmsMessagesOlderOrEqualRetrieved(SmsMessagesParsedResult messages, String threadId);

	void onSmsSyncFailed(SmsSyncController.ESmsSyncFailureReason reason);

	void onSmsSyncPaused();

	void onSmsSyncResumed();

	void onSmsSyncSucceeded();

	void onSmsThreadsRetrieved(SmsThreadsParsedResult threads);
}
