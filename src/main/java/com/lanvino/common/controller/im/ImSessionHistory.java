/*
 * Saves the IM controller's sessions to a private text file and reads them back into a caller's
 * map, each pass on an AsyncTask. The file opens with #B#, holds for each session a #S# line, its
 * #M# message lines and a #L# line, and closes with #E#, with fields joined by #!#!#. A load is
 * started only when no save task is held, and a save only when no load task is held. The deferred
 * task waits PENDING in its field and is started from the other's onPostExecute, and both passes
 * hold the controller's IM update lock around file work.
 */
package com.lanvino.common.controller.im;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.protocols.IImManager;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

public class ImSessionHistory implements IImSessionHistory {
	private final String LOG_TAG = "ImHistory";
	
	private static ImSessionHistory mSingletonInstance = null;
	private IController mController = null;
	private Context mContext = null;
	
	/**
	 * The two slots take a separator and the primary account's user name, e.g. "_" and "user1"
	 * give ImHistory{_user1}.dat, or two empty strings for ImHistory{}.dat.
	 */
	private final String TMP_FILENAME = "ImHistory{%s%s}.dat";
	/**
	 * Fallback name that readFile uses when the chosen file is absent; getFileName deletes it
	 * whenever a save picks its file name.
	 */
	private final String TMP_FILENAME_OLD = "ImHistory.dat";
	
	/**
	 * Each record starts with one of these tags and readFile matches them with startsWith, except
	 * #B#, which must be the whole first line.
	 */
	private final String TAG_BEGIN = "#B#";
	private final String TAG_SESSION = "#S#";
	private final String TAG_INSTANT_MESSAGE = "#M#";
	private final String TAG_SESSION_END = "#L#";
	private final String TAG_FILE_END = "#E#";
	
	/**
	 * Splits every record into fields with the tag itself at index 0, so a #S# line yields account
	 * at 1, session type at 2, remote address at 3, unread count at 4, external id at 5, remote
	 * name at 6 and, when present, MUC room at 7.
	 */
	private final String FIELD_SEPARATOR = "#!#!#";
	/**
	 * Stands in for newline inside message text so each message stays on one file line; loading
	 * maps it back to newline.
	 */
	private final char LINE_SEPARATOR = 0x1;
	private final char FILE_NEW_LINE = '\n';
	
	private final int BUFFER_SIZE = 8192;
	
	/**
	 * Read once from the MultipleImSessionSave setting in the constructor; when true the file name
	 * carries the primary account's user name.
	 */
	private boolean mMultipleNamingSessions;
	
	/**
	 * Each task field is non-null from creation until its task finishes, and a task created while
	 * the other kind is held sits here unexecuted until that one is done.
	 */
	public SaveImSessionsTask mSaveImSessionsTask = null;
	public LoadImSessionsTask mLoadImSessionsTask = null;	
	
	/**
	 * Set by a save request that could not start, and consumed only in
	 * SaveImSessionsTask.onPostExecute, which then runs one more save, so several requests during
	 * one save collapse into one.
	 */
	private boolean saveQueued = false;
	/**
	 * Becomes true when a load task is created, even one deferred behind a save; save tasks are
	 * created only after that.
	 */
	private boolean hasLoaded = false;
	
	/**
	 * Picks the history file name and, for Save, deletes the files it replaces. With per-account
	 * naming and a primary account, Load uses ImHistory{_name}.dat only if it exists, else
	 * ImHistory{}.dat, while Save always targets the suffixed name and deletes ImHistory{}.dat.
	 * Without per-account naming or a primary account both actions use ImHistory{}.dat. Save also
	 * deletes ImHistory.dat when present.
	 */
	@SuppressWarnings("deprecation")
	private String getFileName(IImSessionHistory.EFileAction action){
		String fileName = String.format(TMP_FILENAME, "", "");
		if(mMultipleNamingSessions){
		    final Account primaryAccount = mController.getAccountsCtrl().getEvents().getPrimaryAccount();
		    if(primaryAccount != null){
		    	fileName = String.format(TMP_FILENAME, "_", primaryAccount.getUserName());
			    if(action == EFileAction.Load){
			        if(!fileExists(fileName)) {
			        	fileName = String.format(TMP_FILENAME, "", "");

			        }
			    } else {
			        if(fileExists(String.format(TMP_FILENAME, "", ""))){ //delete no account ImHistory File
                        deleteFile(String.format(TMP_FILENAME, "", ""));
                    }
			    }
		    }
		}
        if(action == EFileAction.Save && fileExists(TMP_FILENAME_OLD)){ //delete the old ImHistory File
            deleteFile(TMP_FILENAME_OLD);
        }
		return fileName;
	}
	
	/**
	 * Joins the app's files directory and the name with the platform separator; returns null when
	 * there is no Context.
	 */
	private String getFilePath(String filename){
		String path = null;
		if(mContext != null){
			path = String.format("%s" + File.separatorChar + "%s", mContext.getFilesDir().getAbsolutePath(), filename);
		}
		return path;
	}
	
	/**
	 * Both helpers resolve the name under the app's files directory through the MDM file
	 * utilities.
	 */
	@SuppressWarnings("deprecation")
	private boolean fileExists(String filename){
		return MdmUtils.getAppropriateFileUtils().newFile(getFilePath(filename)).exists();
	}
	
	@SuppressWarnings("deprecation")
	private boolean deleteFile(String filename){
		return MdmUtils.getAppropriateFileUtils().newFile(getFilePath(filename)).delete();
	}
	
	/**
	 * String.split treats the separator as a regex, which is harmless here since #!#!# has no
	 * special characters, and drops trailing empty fields, so the single-space placeholders
	 * written by writeImSession keep those fields in the array.
	 */
	private String[] parseLine(String line){
		return line.split(FIELD_SEPARATOR);
	}
	
	/**
	 * Any stored value above 0, such as 1 for Outgoing or 3 for Local, loads as Outgoing; 0 and
	 * the -1 used for non-numeric text load as Incoming.
	 */
	private InstantMessage.EInstantMessageType getInstantMessageType(int value){
		InstantMessage.EInstantMessageType type = InstantMessage.EInstantMessageType.Incoming;
		if(value > 0){
			type = InstantMessage.EInstantMessageType.Outgoing;
		}
		return type;
	}
	
	/**
	 * "0" gives eSMS, while any other number or non-digit text such as "x" gives eIM.
	 */
	private ImSession.ESessionType getSessionType(String value){
		ImSession.ESessionType type = ImSession.ESessionType.eIM;
		int sType = 1;
		if(TextUtils.isDigitsOnly(value)){
			sType = Integer.parseInt(value);
		}
		if(sType == 0){
			type = ImSession.ESessionType.eSMS;
		}
		return type;
	}
	
	/**
	 * Returns the first account whose nickname equals the text, or null when none matches;
	 * readFile leaves sessions with no match out of the map.
	 */
	private Account getAccount(String strNickname) {
        Account account = null;
        for (Account acc : mController.getAccountsCtrl().getEvents().getAccounts()) {
			if(acc.getNickname().equals(strNickname)){
                account = acc;
                break;
            }
		}
        return account;        
    }
	
	private IImManager.EImErrorType getErrorType(int value){
		return IImManager.EImErrorType.eNoError;
	}
	
	/**
	 * Holds the collection returned by getAllSessions at construction and writes it in
	 * doInBackground while holding the IM update lock.
	 */
	class SaveImSessionsTask extends AsyncTask<Void, Void, Boolean>{

		Collection<ImSession> mImSessionList = null;
		/**
		 * True from the start of doInBackground until the finally block that releases the lock.
		 */
		public boolean mSaveInProgress = false;
		IImCtrlEvents mImCtrlEvents = null;
		
		public SaveImSessionsTask(IImCtrlEvents imCtrlEvents){
			mImSessionList = imCtrlEvents.getAllSessions();
			mImCtrlEvents = imCtrlEvents;
		}
		
		/**
		 * Writes one #S# line, one #M# line per non-timestamp message and a #L# line; any
		 * exception is logged and yields false, and whatever was already written stays in the
		 * buffer.
		 */
		private boolean writeImSession(BufferedWriter bufferedWriter, ImSession session){
			boolean returnValue = true;
			
			InstantMessage im;
			try {
			    String strSession;
			    // placeholder written for empty fields
			    String encrypted = " ";
			    // A null external id or remote name is written as a single space, which readFile
			    // trims to "" and sets as null.
			    strSession = String.format("%s%s%s%s%d%s%s%s%d%s%s%s%s", 
			            TAG_SESSION, FIELD_SEPARATOR, session.getAccountId(), FIELD_SEPARATOR, session.getSessionType().ordinal(), FIELD_SEPARATOR, session.getRemoteAddress(), FIELD_SEPARATOR, 
			            session.getNumberOfUnreadMessages(), FIELD_SEPARATOR, session.getExternalId() != null ? session.getExternalId() : encrypted, FIELD_SEPARATOR, session.getRemoteName()!=null? session.getRemoteName() : encrypted);					

			    // With a MUC room the line gains two fields: the room at index 7 and a single
			    // space at index 8.
			    String mucStr = session.getMUCRoom();
                if(mucStr != null) {
                    strSession = String.format("%s%s%s%s%d%s%s%s%d%s%s%s%s%s%s%s%s", 
                            TAG_SESSION, FIELD_SEPARATOR, session.getAccountId(), FIELD_SEPARATOR, session.getSessionType().ordinal(), FIELD_SEPARATOR, session.getRemoteAddress(), FIELD_SEPARATOR, 
                            session.getNumberOfUnreadMessages(), FIELD_SEPARATOR, session.getExternalId() != null ? session.getExternalId() : encrypted, FIELD_SEPARATOR, session.getRemoteName()!=null? session.getRemoteName() : encrypted, FIELD_SEPARATOR, session.getMUCRoom(), FIELD_SEPARATOR, encrypted);                 
                }
                
			    bufferedWriter.write(strSession);
                bufferedWriter.write(FILE_NEW_LINE);
                
				// TimeStamp entries are not written, so they are absent after a reload.
				for (Iterator<InstantMessage> iterator = session.getInstantMessageIterator(); iterator.hasNext();) {
					im = iterator.next();
					if(im.getMessageType() != InstantMessage.EInstantMessageType.TimeStamp){
					    // A null error type is stored as the ordinal of eNoError.
					    IImManager.EImErrorType errorType = IImManager.EImErrorType.eNoError;
					    if(im.getErrorType() != null){
					        errorType = im.getErrorType();
					    }
						// Fields are the type ordinal, the text with newlines swapped for
						// LINE_SEPARATOR, message and delivered dates as epoch milliseconds via
						// %tQ, the error ordinal, and the external id or a space; e.g. an Outgoing
						// "hi" dated 1000 ms starts #M##!#!#1#!#!#hi#!#!#1000.
						bufferedWriter.write(String.format("%s%s%d%s%s%s%tQ%s%tQ%s%d%s%s", 
						        TAG_INSTANT_MESSAGE, FIELD_SEPARATOR, 
						        im.getMessageType().ordinal(), FIELD_SEPARATOR, //message type
						        im.getMessage().replace('\n', LINE_SEPARATOR), FIELD_SEPARATOR, //text
						        im.getMessageDate(), FIELD_SEPARATOR, //date
                                im.getDeliveredDate(), FIELD_SEPARATOR, //delivered date
                                errorType.ordinal(), FIELD_SEPARATOR,  //error type
                                im.getExternalId() != null ? im.getExternalId() : encrypted))  ; //external id
						bufferedWriter.write(FILE_NEW_LINE);
					}
				}
				bufferedWriter.write(TAG_SESSION_END);
				bufferedWriter.write(FILE_NEW_LINE);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error writing to history file: " + e.getMessage());
				e.printStackTrace();
				returnValue = false;
			}
			
			return returnValue;
		}
				
		/**
		 * Takes the IM update lock before touching the file, so changes made under that lock don't
		 * interleave with the write; an interrupt while waiting ends the task without writing.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			Log.d(LOG_TAG, "Starting save IM sessions task.");
			
			mSaveInProgress = true;
			
			Log.d(LOG_TAG,"Acquiring IM update lock.");
			
			final Lock updateLock = mImCtrlEvents.getImUpdateLock();
			
			try {
				updateLock.lockInterruptibly();
			} catch (InterruptedException e) {				 
				return null;
			}
			
			Log.d(LOG_TAG,"Acquired IM update lock.");
			
			try {
				if(mImSessionList != null){
					OutputStream outputStream = null;
					BufferedWriter bufferedWriter = null;
					ImSession session;
					try {
						// getFileName(Save) runs here and may delete the unsuffixed and fallback
						// history files before the stream is opened.
						outputStream = MdmUtils.getAppropriateFileUtils().openOutputStream(mContext, getFileName(EFileAction.Save),
						        Context.MODE_PRIVATE);
						bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream), BUFFER_SIZE);
						bufferedWriter.write(TAG_BEGIN);
						bufferedWriter.write(FILE_NEW_LINE);
						if(mImSessionList != null){
							for (Iterator<ImSession> iterator = mImSessionList.iterator(); iterator.hasNext();) {
								session = iterator.next();
								// Sessions whose remote address is the "#SMS_SESSION#" marker are
								// not saved.
								if(!session.getRemoteAddress().equals("#SMS_SESSION#")){
									writeImSession(bufferedWriter, session);
								}
							}
						}
						// No newline follows #E#, yet readLine still returns it as the final line.
						bufferedWriter.write(TAG_FILE_END);
						bufferedWriter.flush();					
						bufferedWriter.close();
						outputStream.close();					
					} catch (Exception e) {
						Log.e(LOG_TAG, "Error writing to history file: " + e.getMessage());
						e.printStackTrace();
					} finally {
						// Closing the BufferedWriter also closes the stream it wraps, so the raw
						// stream is closed directly only when the writer was never built.
						try {
							if(bufferedWriter != null) { bufferedWriter.close(); }
							else if(outputStream != null) { outputStream.close(); }
						} catch (Exception closeEx) {
							Log.e(LOG_TAG, "Error closing history file: " + closeEx.getMessage());
						}
					}
				}
			} finally {
				Log.d(LOG_TAG,"Releasing IM update lock.");
				// Unlocking in finally keeps a failed write from leaving the lock held for the
				// next load or save.
				updateLock.unlock();
				mSaveInProgress = false;
			}
			
			return null;
		}
		
		/**
		 * Runs on the UI thread after the write. With a queued request it first starts any pending
		 * load and then calls saveImSessionList, which sees that load held and creates the next
		 * save without executing it, so the load's onPostExecute starts it; with nothing queued
		 * only the pending load, if any, is started.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			Log.d(LOG_TAG, "Finished save IM sessions task.");
			// Must be cleared before saveImSessionList below, which creates a new task only when
			// this field is null.
			mSaveImSessionsTask = null;
			
			if(saveQueued) {
			    saveQueued = false;
			    if(mLoadImSessionsTask != null) { mLoadImSessionsTask.execute(); }
			    saveImSessionList();
			} else if(mLoadImSessionsTask != null) { 
			    mLoadImSessionsTask.execute(); 
			}			
		}
		
	}
	
	/**
	 * Reads the history file into the caller's map under the IM update lock, reports each added
	 * session through the callback and returns unread totals.
	 */
	class LoadImSessionsTask extends AsyncTask<Void, Integer, Pair<Integer, Integer>>{

		/**
		 * Map supplied by the caller; committed sessions are put here under keys from
		 * getImSessionKey.
		 */
		ConcurrentHashMap<String, ImSession> mSessionList = null;
		IImCtrlEvents mImCtrlEvents = null;
		ImSessionHistoryCallback mImSHCallback = null; 
		
		public LoadImSessionsTask(ConcurrentHashMap<String, ImSession> sessionList, IImCtrlEvents imCtrlEvents, ImSessionHistoryCallback imSHCallback){
			mSessionList = sessionList;
			mImCtrlEvents = imCtrlEvents;
			mImSHCallback = imSHCallback;
		}
		
		/**
		 * Reads line by line as a small state machine: #S# starts a session and clears the
		 * collected messages, #M# adds to them, #L# commits the session, and #E#, a malformed #S#
		 * line or end of stream stops. Any exception ends reading, while sessions already
		 * committed stay in the map.
		 */
		private void readFile(){

			String line, remoteAddress, localAddress;
			ImSession.ESessionType sType;
			InstantMessage instantMessage;
			ImSession session = null;
			ArrayList<InstantMessage> iMsgList = new ArrayList<InstantMessage>();
			
			boolean processFile = true;
			InputStream inputStream = null;
			BufferedReader bufferedReader = null;
			
			String filename = getFileName(EFileAction.Load);
			
			try {
				// Falls back to ImHistory.dat and, without it, reads nothing.
				if(!fileExists(filename)){
					if(fileExists(TMP_FILENAME_OLD)){
						filename = TMP_FILENAME_OLD;
					} else {
						filename = null;
					}
				}
				
				if(filename != null){

					inputStream = MdmUtils.getAppropriateFileUtils().openInputStream(mContext, filename);
					InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
					bufferedReader = new BufferedReader(inputStreamReader, BUFFER_SIZE);
					
					line = bufferedReader.readLine();
					
					// A file whose first line is not exactly #B#, including an empty file, is
					// skipped.
					if(line != null && line.equals(TAG_BEGIN)){
						remoteAddress = "";
						localAddress = "";
				        String mucRoom = null;
				        sType = null;
				        Account account = null;
				        boolean useEncryption = false;
						
						while(processFile){
							line = bufferedReader.readLine();
							if(line != null){
								if(line.startsWith(TAG_SESSION)){
							        String[] fields = parseLine(line);
							        session = null;
							        localAddress = "";
							        iMsgList.clear();
							        
							        // A #S# line missing its account, type, remote address or
							        // unread count stops the whole read, not just this session.
							        if(fields != null && !TextUtils.isEmpty(fields[1]) && !TextUtils.isEmpty(fields[2]) && !TextUtils.isEmpty(fields[3]) && !TextUtils.isEmpty(fields[4])){
                                        // The account may be null here; the session is still
                                        // looked up or created but is left out of the map at #L#.
                                        account = getAccount(fields[1].trim());
                                        localAddress = fields[1].trim();
                                        sType = getSessionType(fields[2].trim());
                                        int unreadMessages = Integer.parseInt(fields[4].trim());
								        remoteAddress = fields[3].trim();
								        mucRoom = null;
								        String chatHead = " ";
								        // Lines with more than 7 fields carry a MUC room, a blank
								        // room counts as no room, and field 8 is read only when
								        // present.
								        if(fields.length > 7){
                                            mucRoom = fields[7].trim();
                                            if(mucRoom.equals(""))
                                                mucRoom = null;
                                            if(fields.length > 8)
                                                chatHead = fields[8].trim();
								        }
                                        // The stored account text serves as the local address when
                                        // looking up or creating the session.
                                        session = mImCtrlEvents.getImSessionOrCreateNew(localAddress, remoteAddress, sType, unreadMessages, mucRoom);
                                        if (mucRoom != null) {
                                            session.setMUCRoom(mucRoom);
                                            if(chatHead.equals(""))
                                                useEncryption =true;
                                        }
                                        // The single-space placeholder trims to "" and is set as
                                        // null.
                                        if (fields.length >= 6 && !TextUtils.isEmpty(fields[5])) {
                                            fields[5] = fields[5].trim();
                                            if (fields[5].equals(""))
                                                fields[5] = null;
                                            session.setExternalId(fields[5]);
                                        }
                                        if (fields.length >= 7 && !TextUtils.isEmpty(fields[6])) {
                                            fields[6] = fields[6].trim();
                                            if (fields[6].equals(""))
                                                fields[6] = null;
                                            session.setRemoteName(fields[6]);
                                        }
							        } else {
							        	processFile = false;
							        }
								} else if(line.startsWith(TAG_INSTANT_MESSAGE)){
							        String[] fields = parseLine(line);
									// Messages before any valid #S# line, or with an empty field
									// among 1 to 5, are dropped.
									if(session != null && fields != null && !TextUtils.isEmpty(fields[1]) && !TextUtils.isEmpty(fields[2]) && !TextUtils.isEmpty(fields[3]) && !TextUtils.isEmpty(fields[4]) && !TextUtils.isEmpty(fields[5])){
										String sMessageType = fields[1].trim();
										// Message text is not trimmed, so leading and trailing
										// spaces survive, unlike the other fields.
										String msg = fields[2].replace(LINE_SEPARATOR, '\n');
										String stringMessageDate = fields[3].trim();
										String stringMessageDateDelivered = fields[4].trim();
										String sErrorType = fields[5].trim();
										
										int intMessageType = -1;
										if(TextUtils.isDigitsOnly(sMessageType)){
											intMessageType = Integer.parseInt(sMessageType);
										}
										InstantMessage.EInstantMessageType messageType = getInstantMessageType(intMessageType);
										
										int intErrorType = -1;
										if(TextUtils.isDigitsOnly(sErrorType)){
											intErrorType = Integer.parseInt(sErrorType);
										}
										IImManager.EImErrorType errorType = getErrorType(intErrorType);
										// Both dates default to now and are parsed in order, so if
										// only the delivered value fails, e.g. "abc", the message
										// date keeps its stored value and the delivered date stays
										// at now.
										Date messageDate = new Date(), messageDateDelivered= new Date();
										try {
										    messageDate = new Date(Long.parseLong(stringMessageDate));
                                            messageDateDelivered = new Date(Long.parseLong(stringMessageDateDelivered));
										} catch(Exception ex) {
										    Log.e(LOG_TAG, "Error date converting, date: " + stringMessageDate + "/" + stringMessageDateDelivered + ", error: " + ex.getMessage());
										}
										instantMessage = new InstantMessage(session, messageType, msg, messageDate, messageDateDelivered);
										instantMessage.setErrorType(errorType);
                                        if(fields.length >= 7 && !TextUtils.isEmpty(fields[6])) {  
                                            fields[6] = fields[6].trim();
                                            if(fields[6].equals(""))
                                                fields[6] = null;
                                            instantMessage.setExternalId(fields[6]);
                                        }

										iMsgList.add(instantMessage);
									}
								} else if(line.startsWith(TAG_SESSION_END)){
									// A session is committed only with a remote address, a session
									// and a matched account; its key uses the account's nickname,
									// the remote address, the type and the room, and
									// publishProgress leads to onProgressUpdate on the UI thread.
									if(!TextUtils.isEmpty(remoteAddress) && session != null && account != null){										
										// Add session to list
										session.setAllSessionMessages(iMsgList);
										iMsgList.clear();
										session.sortMessageList();	
										session.updateLastMsgInfo();
										String strKey = mImCtrlEvents.getImSessionKey(account.getNickname(), remoteAddress, sType, session.getMUCRoom());
										mSessionList.put(strKey, session);
										this.publishProgress(0);
									}
								} else if(line.startsWith(TAG_FILE_END)){
										
										//Done with processing file
										processFile = false;
										remoteAddress = "";
										localAddress = "";
								        sType = null;
								}
							} else {
								// end of stream reached without an end tag
								processFile = false;
							}
						}
					}
					
					// Close input stream with file
					bufferedReader.close();
					inputStreamReader.close();
					inputStream.close();
				}

			} catch (Exception e) {
				Log.e(LOG_TAG, "Error reading from history file: " + e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					if(bufferedReader != null) { bufferedReader.close(); }
					else if(inputStream != null) { inputStream.close(); }
				} catch (Exception closeEx) {
					Log.e(LOG_TAG, "Error closing history file: " + closeEx.getMessage());
				}
			}
		}
		
		/**
		 * A null map or an interrupt while waiting for the lock returns null, which onPostExecute
		 * reports through the no-argument callback. Otherwise it sums unread counts over every
		 * session in the map, including any there before loading: eIM into first and all other
		 * types into second, e.g. an IM session with 2 unread and an SMS session with 3 give (2,
		 * 3).
		 */
		@Override
		protected Pair<Integer, Integer> doInBackground(Void... params) {
			
			Log.d(LOG_TAG, "Starting load IM sessions task.");
			
			if(mSessionList == null){ return null; }
				
			Log.d(LOG_TAG, "Acquiring IM update lock.");
			
			final Lock updateLock = mImCtrlEvents.getImUpdateLock();
			
			try {
				updateLock.lockInterruptibly();
			} catch (InterruptedException e) {				
				return null;
			}
			
			Log.d(LOG_TAG, "Acquired IM update lock.");
			
			try {				
				readFile();
			} finally {
				Log.d(LOG_TAG, "Releasing IM update lock.");
				updateLock.unlock();
			}
			
			int imCount = 0, smsCount = 0;
            for(ImSession session : mSessionList.values()) {
                if(session.getSessionType() == ImSession.ESessionType.eIM) {
                    imCount += session.getNumberOfUnreadMessages();
                } else {
                    smsCount += session.getNumberOfUnreadMessages();
                }
            }
            return new Pair<Integer, Integer>(imCount, smsCount);
		}
		
		/**
		 * Called on the UI thread once per session committed by readFile.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			mImSHCallback.loadedSomeSessionsFromFile();
		}
		
		/**
		 * Only the task still held in the field clears it, so an older cancelled task cannot erase
		 * a newer one.
		 */
		@Override
		protected void onCancelled() {
			if(mLoadImSessionsTask == this) {
				mLoadImSessionsTask = null;
				// start a save that was deferred while loading; a load cancelled before it ran
				// may have waited for a save that is still running
				if(mSaveImSessionsTask != null && mSaveImSessionsTask.getStatus() == AsyncTask.Status.PENDING) { mSaveImSessionsTask.execute(); }
			}
		}
		
		/**
		 * Clearing the field first means the deferred save, once finished, finds no load held.
		 */
		@Override
        protected void onPostExecute(Pair<Integer, Integer> counts) {
            Log.d(LOG_TAG, "Finished loading IM sessions task.");
            mLoadImSessionsTask = null;
            
            // start a save that was deferred while loading
            if(mSaveImSessionsTask != null) { mSaveImSessionsTask.execute(); }
            
            if (mImSHCallback != null) {
            	if (counts == null) { 
            		mImSHCallback.finishedLoadSessionsFromFileTask();
            	} else {
            		mImSHCallback.finishedLoadSessionsFromFileTask(counts.first, counts.second);
            	}
            }
        }
		
	}
		
	/**
	 * Reads the per-account naming setting once, so later changes to it don't affect this
	 * instance.
	 */
	private ImSessionHistory(IController controller) {
		mController = controller;
		mContext = mController.getContext();
	    final ISettingsCtrlActions settings = mController.getSettingsCtrl().getEvents();
	    mMultipleNamingSessions = settings.getBool(ESetting.MultipleImSessionSave);
	}
	
	/**
	 * Created by the first call; later calls return the same instance and ignore their controller
	 * argument.
	 */
	public static ImSessionHistory getInstance(IController controller){
		if(mSingletonInstance == null){
			mSingletonInstance = new ImSessionHistory(controller);
		}
		
		return mSingletonInstance;
	}
	
	/**
	 * cancel(true) interrupts a running load, which may end it inside lockInterruptibly; AsyncTask
	 * then calls onCancelled instead of onPostExecute.
	 */
	public void cancelLoadTask() {
        if(mLoadImSessionsTask != null) {
            mLoadImSessionsTask.cancel(true);
        }
    }
	
	/**
	 * Ignored while a load task is held. If a save is held, the load waits PENDING and is started
	 * from the save's onPostExecute; hasLoaded is set either way.
	 */
	public void loadImSessionList(ConcurrentHashMap<String, ImSession> sessionList, ImSessionHistoryCallback imSHCallback) {
		if(mLoadImSessionsTask == null){
			mLoadImSessionsTask = new LoadImSessionsTask(sessionList, mController.getImCtrl().getEvents(), imSHCallback);    			
			if(mSaveImSessionsTask == null){
				mLoadImSessionsTask.execute();
			}
			hasLoaded = true;
		}
	}
	
	/**
	 * Creates a save only after a load was requested and when none is held; it runs at once unless
	 * a load is held, in which case the load's onPostExecute starts it. In every other case the
	 * request is recorded in saveQueued.
	 */
	public void saveImSessionList(){

		if(hasLoaded && mSaveImSessionsTask == null){
			mSaveImSessionsTask = new SaveImSessionsTask(mController.getImCtrl().getEvents());
            if(mLoadImSessionsTask == null){
                mSaveImSessionsTask.execute();
            }
		}
		else{
			saveQueued = true;
		}
	}

}
