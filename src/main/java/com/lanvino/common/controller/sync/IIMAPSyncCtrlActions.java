package com.lanvino.common.controller.sync;

import com.lanvino.common.controller.accounts.Account;

import java.io.IOException;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;

/**
 * Mirrors messages to the IMAP sync mailbox.
 */
public interface IIMAPSyncCtrlActions {

	void appendToIMAP(Message msg, Account account, IMAPSyncController.EIMAPMessageType msgType) throws MessagingException;

	boolean checkIMAPAccount();

	void deleteMessages(Message[] messages, List<Account> accounts);

	Session getIMAPSession();

	String getText(Part p) throws MessagingException, IOException;

	boolean isSyncEnabledForAccount(Account account);
}
