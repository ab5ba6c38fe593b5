/*
 * Plain data holders for what a cast receiver shows, with CastData keeping the latest instance of
 * each kind. CastMessageStream reads their package-private fields to build the JSON for each
 * action.
 */
package com.lanvino.common.controller.cast;

import java.util.ArrayList;
import java.util.List;

public class CastData {
	
	/**
	 * One chat line; direction and time are passed through as strings without being parsed.
	 */
	public static class CastMessagingItem {
		String text;
		String direction;
		String time;
	}
	
	public static class CastMessagingData {
		/**
		 * Starts as an empty list, so a fresh instance sends an empty array instead of failing.
		 */
		List<CastMessagingItem> messages = new ArrayList<CastMessagingItem>();
	}
	
	public static class CastVideoData {
		String streamUrl;
		boolean rotate;
		int width;
		int height;
	}
	
	public static class CastTextItem {
		String text;
		String time;
	}
	
	public static class CastSocialData {
		List<CastTextItem> items = new ArrayList<CastTextItem>();
	}
	
	public static class CastCallData {
		String contactName;
		String contactAvatarBase64;
		/**
		 * Sent by startCall as a JSON number under "calltime".
		 */
		int callTime;
		String localIp;
		String remoteIp;
	}
	
	private CastCallData mCallData = null;
	private CastVideoData mVideoData = null;
	private CastSocialData mSocialData = null;
	private CastMessagingData mMessagingData = null;
	private String mCallStatsData = null;
	
	
	public CastMessagingData getMessagingData() { return mMessagingData; }
	public CastVideoData getVideoData() { return mVideoData; }
	
	public void setCallData(CastCallData aCallData) { mCallData = aCallData; }
	public void setCallStatsData(String aCallStatsData) { mCallStatsData = aCallStatsData; }
	public void setMessagingData(CastMessagingData aMessagingData) { mMessagingData = aMessagingData; }
	public void setSocialData(CastSocialData aSocialData) { mSocialData = aSocialData; }
	public void setVideoData(CastVideoData aVideoData) { mVideoData = aVideoData; }
}
