/*
 * Supplies JavaMail with login credentials from an IMAPAccount whenever a session asks for a
 * password.
 */
package com.lanvino.common.controller.sync;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class EmailAuthenticator extends Authenticator {
	
	private IMAPAccount account;
	
	public EmailAuthenticator(IMAPAccount account) {
		this.account = account;
	}
	
	//This is used for IMAP access. 
	protected PasswordAuthentication getPasswordAuthentication(){
		// Logs in with the full mailbox address rather than mUsername.
		return new PasswordAuthentication(account.mMailbox, account.mPassword);
	}
}
