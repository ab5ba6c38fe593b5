/*
 * Runs queued IMAP sync tasks one at a time on a worker thread, handing each to the shared
 * IMAPSyncController. Callers add QueueElement items with addToQueue and start the thread. run
 * takes them oldest first, and once it finds the queue empty it interrupts itself and ends; a Java
 * Thread cannot be started twice, so later work needs a new thread. Every task except InitStore
 * first calls checkState so the store is opened before the controller is used.
 */
package com.lanvino.common.controller.sync;

import android.util.Log;

import com.lanvino.common.controller.accounts.Account;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

public class IMAPThread extends Thread {
	
	private IMAPSyncController mIMAPSyncCtrl;
	
	/**
	 * Pending tasks in arrival order; index 0 is the next to run.
	 */
	private ArrayList<IMAPSyncController.QueueElement> queue = new ArrayList<IMAPSyncController.QueueElement>();
	
	public IMAPThread(IMAPSyncController imapSyncCtrl) {
		mIMAPSyncCtrl = imapSyncCtrl;
	}
	
	/**
	 * Calls initStore whenever the controller does not report Opened. A failure is only printed,
	 * so the task that follows still runs against whatever state the store is in.
	 */
	private void checkState() {
		if( mIMAPSyncCtrl.getIMAPConnectionState() != IMAPSyncController.EIMAPConnectionState.Opened) {
			try {
				mIMAPSyncCtrl.initStore();
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Marks the given messages DELETED in each account's IM folder. Accounts whose folder lookup
	 * returns null are skipped, and an error for one account does not stop the rest.
	 */
	private void deleteMessages(Message[] msgs, List<Account> accounts) {
		for(Account account : accounts) {
			try {
				Folder destinationFolder = mIMAPSyncCtrl.getFolderForMessage(account, IMAPSyncController.EIMAPMessageType.IM);
				if(destinationFolder != null) {
					destinationFolder.setFlags(msgs, new Flags(Flags.Flag.DELETED), true);
				}
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
	}
		
	
	/**
	 * Removes and returns the oldest task, or null when none is left; run treats null as the
	 * signal to stop.
	 */
	private IMAPSyncController.QueueElement getFromQueue() {
		Log.d("IMAPThread", "queue.size(): " + queue.size());	
		return queue.size() == 0 ? null : queue.remove(0);
	}

	public void addToQueue(IMAPSyncController.QueueElement qelem) {
		queue.add(qelem);
	}

	public void run() {
		super.run();
		// interrupt sets the flag tested here, so the pass that found the queue empty is the last
		// one.
		while( !isInterrupted() ){
			IMAPSyncController.QueueElement qelem = null;
			// The queue is read while holding the controller's monitor.
			synchronized (mIMAPSyncCtrl) {
				qelem = getFromQueue();
				if( qelem == null ) {
					Log.i("IMAPThread", "IMAPThread() - empty queue, stopping thread.");
					this.interrupt();
				}
			}
			if( qelem != null ) {
				switch (qelem._task) {
				case InitStore:
					try {
						mIMAPSyncCtrl.initStore();
					} catch (MessagingException e) {
						e.printStackTrace();
					}
					break;
				case CreateFolder:
					checkState();
					
					// The folder name is built from INBOX and IMSYNC, with "." passed as the
					// separator.
					String imapIMFolderName = mIMAPSyncCtrl.makeFolderName("INBOX", ".", "IMSYNC");
					try {
						mIMAPSyncCtrl.createFolder(imapIMFolderName);
					} catch (MessagingException e) {
						e.printStackTrace();
					}
						
					break;
				case CreateAccountFolder:
					
					checkState();
					
					List<Account> accounts = qelem._accounts;
					for(int i=0; i<accounts.size(); i++) {
						mIMAPSyncCtrl.createIMSingleAccountFolder(accounts.get(i));
					}
					
					break;
				case AppendMessages:
					checkState();
					
					// The same message array is appended to the IM folder of every listed account.
					// Null folders are skipped, and an error on one account leaves the others
					// unaffected.
					for(Account account : qelem._accounts) {
						try {
							Folder destinationFolder = mIMAPSyncCtrl.getFolderForMessage(account, IMAPSyncController.EIMAPMessageType.IM);
							if(destinationFolder != null) {
								destinationFolder.appendMessages(qelem._messages);
							}
						} catch (MessagingException e) {
							e.printStackTrace();
						}
					}
					
					break;
				case FetchMessages:
					checkState();
					try {
						mIMAPSyncCtrl.fetchFromIMAP(qelem._accounts);
					} catch (MessagingException e) {
						e.printStackTrace();
					}					
					break;
				
				case DeleteMessages:
					checkState();
					deleteMessages(qelem._messages, qelem._accounts);						
					break;
					
				case DeleteAllMessagesForAccount:
					checkState();
					break;
							
				}
			}
			
		}
	}
	
	
}
