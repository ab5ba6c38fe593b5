/*
 * Holds one call-log record (country code, phone number, name, time and an id string) and turns
 * that id into an int through getIntCallLogId. Fields are filled by setters or the constructor,
 * and clone() makes a field-by-field copy.
 */
package com.lanvino.common.util.broadworks.object;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Random;

public class CallLogsEntry implements Serializable{
	private static final long serialVersionUID = 9085839603020547300L;
	private int countryCode;
	private String phoneNumber;
	private String name;
	private String time;
	private String callLogId;
	
	public CallLogsEntry(){}
	
	public CallLogsEntry(int countryCode, String phoneNumber, String name, String time, String callLogId){
		this.countryCode = countryCode;
		this.phoneNumber = phoneNumber;
		this.name = name;
		this.time = time;
		this.callLogId = callLogId;
	}
	
	public CallLogsEntry clone(){
		return new CallLogsEntry(countryCode, phoneNumber, name, time, callLogId);
	}

	// Numeric id taken from the part before ':' (at most its last 9 digits); random when no id is set.
	public int getIntCallLogId() {
		int result = 0;
		if(callLogId == null){
			// With no id, the result is random in 100000 to 199999, so two calls on the same entry
			// can return different numbers.
			result = new Random().nextInt(100000) + 100000;
		} else {
			// indexOf returns -1 when the id has no ':', and substring(0, -1) then throws
			// StringIndexOutOfBoundsException. An id such as ":x" gives an empty prefix and a
			// result of 0.
			String numberStr = callLogId.substring(0, callLogId.indexOf(":"));
			if(!TextUtils.isEmpty(numberStr)){
				if(numberStr.length() > 9){
					// For example, id 12345678901:x gives the eleven-digit prefix 12345678901,
					// which is trimmed to its last nine digits, 345678901, and fits in an int. A
					// non-digit prefix makes Integer.valueOf throw NumberFormatException.
					numberStr = numberStr.substring(numberStr.length() - 9, numberStr.length());
				}
				result = Integer.valueOf(numberStr);
			}
		}
		return result;
	}
	
	public String getName() {
		return name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getTime() {
		return time;
	}

	public void setCallLogId(String callLogId) {
		this.callLogId = callLogId;
	}
	public void setCountryCode(int countryCode) {
		this.countryCode = countryCode;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@Override
	public String toString() {
		return "CallLogsEntry [countryCode=" + countryCode + ", phoneNumber="
				+ phoneNumber + ", name=" + name + ", time=" + time
				+ ", callLogId=" + callLogId + "]";
	}

	
	
}
