/*
 * Observer callback fired once IMAP messages have finished syncing.
 */
package com.lanvino.common.controller.sync;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IIMAPSyncCtrlObserver extends IRealCtrlObserver{
    public void onIMAPMessagesSynced();
}
