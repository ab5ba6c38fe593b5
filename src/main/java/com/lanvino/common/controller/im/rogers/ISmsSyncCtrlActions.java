package com.lanvino.common.controller.im.rogers;

import com.lanvino.common.controller.im.ImSession;

import java.util.Date;

/**
 * Controls the synchronisation of SMS threads with the SMS sync server.
 */
public interface ISmsSyncCtrlActions {

	boolean canRequestMoreMessages();

	Date getSmsSyncRequestDate();

	void pauseSmsSync();

	void requestSmsMessagesOlderOrEqual(ImSession session, int count, int offset);

	void smsSyncSucceeded(Date smsSyncSucceededDate);

	void startSmsSync();
}
