/*
 * Holds voicemail status for one account: its ID, nickname, message-waiting text, and new and
 * saved message counts, plus a numeric flag. All are set and read through plain accessors with no
 * checks. The ID and the flag have setters but no getter, so only code in this package reads them.
 */
package com.lanvino.common.controller.accounts;

public class VoiceMail {

	int _accountId;
	String _mwiWaitingMsg;
	String _nickname;
	int _newMessageCount;
	int _savedMessageCount;
	boolean _isNumericValue;
	
	public String getAccountNickname() {
		return _nickname;
	};
	
	public String getMwiWaitingMsg() {
		return _mwiWaitingMsg;
	};
	
	public int getNewMessageCount() {
		return _newMessageCount;
	};
	
	public int getSavedMessageCount() {
		return _savedMessageCount;
	};
	
	/**
	 * Used to set the account ID of the account this object represents.
	 */
	public void setAccountID(int accountID) {
		_accountId = accountID;
	};
	
	public void setAccountNickname(String nick) {
		_nickname = nick;	
	};
	
	public void setIsNumericValue(boolean numeric) {
		_isNumericValue = numeric;
	};
	
	public void setMwiWaitingMsg(String waitingMsg) {
		_mwiWaitingMsg = waitingMsg;
	};
	
	public void setNewMessageCount(int newMsgs) {
		_newMessageCount = newMsgs;
	};
	
	public void setSavedMessageCount(int savedMsgs) {
		_savedMessageCount = savedMsgs;
	};
}
