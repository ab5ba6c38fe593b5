package com.lanvino.common.controller.sync.callog;

/**
 * Call log IMAP sync; it offers no actions yet.
 */
public interface ICallLogIMAPSyncCtrlActions {
}
