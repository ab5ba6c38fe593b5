/*
 * Loads stored IM conversations into a shared concurrent map of sessions, choosing between a
 * straight database load and a one-time migration from file-based history. loadConversations keeps
 * the map, then starts LoadFromDBTask at once when the "Migration" metadata is non-empty or the
 * sync feature setting is on. Otherwise it has ImSessionHistory load sessions from file, with this
 * object as the callback, and the callback starts LoadFromDBTask. When migrating, SaveToDBTask
 * runs after the load, inserts messages without a database id and marks the migration done.
 * mSessionList must be set by loadConversations before either task runs.
 */
package com.lanvino.common.controller.im.db;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSessionHistory;
import com.lanvino.common.controller.im.ImSessionHistoryCallback;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

public class ImConversationsHistory implements ImSessionHistoryCallback 
{
    private IController mController;
    private IImCtrlEvents mImCtrl;
    private ImDatabaseHelper mImDbHelper;
    /**
     * Set only on the file-migration path; LoadFromDBTask reads it to decide whether to chain a
     * SaveToDBTask.
     */
    private boolean mMigration = false;
	/**
	 * Supplied by the caller of loadConversations and filled in place by both the file loader and
	 * LoadFromDBTask; it stays null until loadConversations runs.
	 */
	private ConcurrentHashMap<String, ImSession> mSessionList;
    
	public ImConversationsHistory(IController controller, String accountId)
	{
		mController = controller;
		mImCtrl = mController.getImCtrl().getEvents();
        mImDbHelper = ImDatabaseHelper.getInstance(mController, accountId);
	}
	
	class SaveToDBTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
        	Log.d("ImConversationsHistory", "SaveToDBTask start. Save sessions to DB");
    		for ( ImSession imSession : mSessionList.values() )
    		{
    			Iterator<InstantMessage> msgIterator = imSession.getInstantMessageIterator();
    			while ( msgIterator.hasNext() )
    			{
    				InstantMessage m = msgIterator.next();
    				// A non-positive id means the message has no database row yet, so messages
    				// that already have an id are not inserted again.
    				if (m.getId() <= 0)
    				{
    					mImDbHelper.createImMessage(m);
    				}
    			}
    		}
    		return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
        	Log.d("ImConversationsHistory", "SaveToDBTask end. Sassions saved to DB");
        	// Mark migration as complete
        	mImDbHelper.updateImMetadata("Migration", "done");
        }
    }	
	
	
	
	
    class LoadFromDBTask extends AsyncTask<Void, Void, Void>
    {
        private void populateImSession(ImSession imSession)
        {
        	IBuddyCtrlEvents buddyCtrl = mController.getBuddyCtrl().getEvents();
        	// XMPP sessions take presence, display name and avatar from their buddy; every other
        	// account type goes the SIP way and takes presence and contact id, or falls back to
        	// the remote name as nickname when no buddy is found.
        	if (imSession.getAccount().getType() == EAccountType.Xmpp)
        	{
        		XmppBuddy xmppBuddy = (XmppBuddy) buddyCtrl.getBuddy(imSession.getRemoteAddress(), imSession.getAccountId());
	        	if (xmppBuddy != null)
	        	{
	        		imSession.setPresence(xmppBuddy.getPresence());
	        		imSession.setNickname(xmppBuddy.getDisplayName());
	        		VCard vCard = xmppBuddy.getVCard();
	        		if (vCard != null)
	        		{
	        			imSession.setContactPhoto(vCard.getAvatar());
	        		}
	        	}
        	}
        	else
        	{
	    		SipBuddy buddy = (SipBuddy) buddyCtrl.getBuddy(imSession.getRemoteAddress(), imSession.getAccountId());
	    		if (buddy != null)
	    		{
	    			imSession.setPresence(buddy.getPresence());
	    			imSession.setContactId(buddy.getContactId());	    			
	    		}
	    		else
	    		{
	    			imSession.setNickname(imSession.getRemoteName());
	    		}	    		
        	}
        }

        @Override
        protected Void doInBackground(Void... params)
        {
        	Log.d("ImConversationsHistory", "Acquiring IM update lock.");
            Lock lock = mImCtrl.getImUpdateLock();

            try
            {
                // The IM update lock is held for the whole load so other updates to the session
                // map wait; if the wait is interrupted the task returns without loading, and
                // onPostExecute still reports the load as finished.
                lock.lockInterruptibly();
            }
            catch (InterruptedException e)
            {
                return null;
            }

    		Log.d("ImConversationsHistory", "Acquired IM update lock.");
    		try
    		{
	    		Log.d("ImConversationsHistory", "Starting load IM conversation task from DB.");

	            List<ImSession> modifiableConversations = mImDbHelper.getAllImConversations();
	            
	            this.publishProgress(params);
	            
	            for (ImSession imSession : modifiableConversations)
	            {
	            	populateImSession(imSession);
	            	String key = mImCtrl.getImSessionKey(imSession);
	            	// putIfAbsent keeps a session already in the map under the same key, such as
	            	// one loaded from file, so the database copy never replaces it.
	            	mSessionList.putIfAbsent(key, imSession);
	            }
    		}
    		finally
    		{
    			Log.d("ImConversationsHistory", "Releasing IM update lock.");
    			// Released in finally so an exception from the database or a buddy lookup still
    			// frees the lock.
    			lock.unlock();
    		}
    		return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            Log.d("ImConversationsHistory", "Finished loading IM conversation task from DB.");
            mImCtrl.finishedLoadSessions();
            
            // Perform migration if needed
            if (mMigration)
            {
            	SaveToDBTask saveToDb = new SaveToDBTask();
            	saveToDb.execute();
            }
        }
    }	
    
	public void loadConversations(ConcurrentHashMap<String, ImSession> sessionList)
	{
		mSessionList = sessionList;
		String val = mImDbHelper.getMetaData("Migration");
		ISettingsCtrlActions settingsCtrl = mController.getSettingsCtrl().getEvents();
		// With this setting on, the migration marker is treated as present and the file migration
		// never runs.
		if ( settingsCtrl.getBool(ESetting.FeatureRogersSmsSync) )
			val = "done";
		
		// A null or empty marker means no migration has been recorded for this database.
		if (!TextUtils.isEmpty(val))
		{
			new LoadFromDBTask().execute();
		}
		else
		{
			mMigration = true;
			Log.d("ImConversationsHistory", "Migration starting");
	        ImSessionHistory imSessionHistory = ImSessionHistory.getInstance(mController);
	        imSessionHistory.loadImSessionList(mSessionList, this);
		}
	}

	@Override
	public void finishedLoadSessionsFromFileTask()
	{
		mImCtrl.loadedSomeSessions();
		new LoadFromDBTask().execute();
	}

	@Override
	public void finishedLoadSessionsFromFileTask(int activeChats, int rosterChats)
	{
		// The chat counts are ignored; both overloads end in the same path.
		finishedLoadSessionsFromFileTask();
	}
	
	@Override
	public void loadedSomeSessionsFromFile()
	{
		mImCtrl.loadedSomeSessions();
	}
}
