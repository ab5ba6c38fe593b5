package com.lanvino.common.controller.sync.im;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.InstantMessage;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.UIDFolder;

/**
 * Turns IMAP messages of the IM sync folder back into instant messages.
 */
public interface IImIMAPSyncCtrlActions {

	InstantMessage convertIMAPToIMMessage(UIDFolder folder, Message msg, Account account) throws MessagingException;
}
