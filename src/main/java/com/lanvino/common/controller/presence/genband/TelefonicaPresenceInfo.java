/*
 * Holds an ordered list of TelefonicaPresence entries. Each entry is a Presence built from raw
 * numeric fields: a timestamp, a status id, a precedence and a resource type. Entries are
 * appended, cleared together, and read by index.
 */
package com.lanvino.common.controller.presence.genband;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.Log;

import java.util.ArrayList;

public class TelefonicaPresenceInfo {
	final static String TAG = "TelefonicaPresenceInfo";

	private ArrayList<TelefonicaPresence>	mPresences = new ArrayList<TelefonicaPresence>();
	
	/**
	 * The base constructor first sets the default status and subscription. This constructor then
	 * replaces them with the decoded status id and a subscribed flag of true.
	 */
	public static class TelefonicaPresence extends Presence {

		public int		mTimestamp;
		public int		mPrecedence;
		public int      mResourceType;
		
		public String   mOtherText = null;
		
		public TelefonicaPresence(String address, Account account, int timestamp, int status, int precedence, int resourceType, String otherText, String note) {
			super(address, account);
			Log.i(TAG, "TelefonicaPresence 12 - " + timestamp + " " + status + " " + precedence + " " + resourceType + " " + otherText + " " + note);
			// Decodes the numeric status through getEPresenceStatusById, so an unlisted id such as
			// 14 becomes eUnknown.
			setStatus(EPresenceStatus.getEPresenceStatusById(status));
			setSubscription(true);
			// Uses the base setter, so notes longer than 64 characters are cut to 64.
			setPresenceNote(note);
			Log.i(TAG, "TelefonicaPresence 12.1 - " + getStatus() + " " + getStatus().getId());
			mTimestamp 		= timestamp;
			mPrecedence 	= precedence;
			mResourceType	= resourceType;
			mOtherText		= otherText;
		}
	}
	
	public TelefonicaPresenceInfo() {}
	
	public void addPresence(TelefonicaPresence p) {
		mPresences.add(p);
	}
	
	public void clearPresence() {
		mPresences.clear();
	}
	
	public TelefonicaPresence getPresence(int index) {
		// Returns null instead of throwing when the index is out of range. With three entries,
		// index 3 or -1 gives null.
		return ((index >= 0) && (index <= size() -1))?mPresences.get(index):null;  
	}
	
	public int size() {
		return mPresences.size();
	}
}
