package com.lanvino.common.controller.im;

/**
 * Told by ImSessionHistory while and after it loads sessions from its file.
 */
public interface ImSessionHistoryCallback {

	void finishedLoadSessionsFromFileTask();

	/**
	 * Unread IM total and unread total of the other session types.
	 */
	void finishedLoadSessionsFromFileTask(int activeChats, int rosterChats);

	void loadedSomeSessionsFromFile();
}
