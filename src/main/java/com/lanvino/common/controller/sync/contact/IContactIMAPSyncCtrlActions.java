package com.lanvino.common.controller.sync.contact;

/**
 * Contact IMAP sync; it offers no actions yet.
 */
public interface IContactIMAPSyncCtrlActions {
}
