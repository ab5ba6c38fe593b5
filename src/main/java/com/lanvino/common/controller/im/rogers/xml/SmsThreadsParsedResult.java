package com.lanvino.common.controller.im.rogers.xml;

import com.lanvino.common.controller.im.rogers.SmsThread;

import java.util.ArrayList;
import java.util.Collections;

public class SmsThreadsParsedResult {
	/**
	 * setThreads replaces this list reference rather than copying into it.
	 */
	private ArrayList<SmsThread> mThreads = new ArrayList<SmsThread>();
	private boolean mServerSideSyncCompleted;
	/**
	 * -1 means the server sent no numberOfThreadsInAccount value.
	 */
	private int mThreadCount = -1;
	public int messagesRequested;
	public int offset;
	public int count;
	/**
	 * Stays 1 unless the handler sees the v2 namespace on the root element.
	 */
	public int apiVersion = 1; // 1 default for message HTTP API v1
	
	public boolean getServerSideSyncCompleted() {
		return mServerSideSyncCompleted;
	}

	/**
	 * Return thread count if set from server or -1 if not set from server, e.g. when there was no "numberOfThreadsInAccount" in the XML.
	 */
	public int getThreadCount() {
		return mThreadCount;
	}
	
	public ArrayList<SmsThread> getThreads() {
		return mThreads;
	}
	
	/**
	 * Reverse the order of the threads.
	 */
	public void reverseThreads() {
		// Reverses in place, so the list already returned by getThreads changes too.
		Collections.reverse(mThreads);
	}
	
	public void setServerSideSyncCompleted(boolean complete) {
		mServerSideSyncCompleted = complete;
	}
	
	public void setThreadCount(int threadCount) {
		mThreadCount = threadCount;
	}
	
	public void setThreads(ArrayList<SmsThread> threads) {
		mThreads = threads;
	}
}
