/*
 * Turns cast state into JSON text messages for the receiver application and hands each one to
 * CastCtrl.sendMessage. Every public method builds one object whose "action" key names the
 * operation, adds that action's fields, and sends it as a string. Failures, including a null
 * argument or an error from sendMessage, are caught and logged rather than thrown, so callers get
 * no signal that a message was lost.
 */
package com.lanvino.common.controller.cast;

import com.lanvino.common.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class CastMessageStream {
	private CastCtrl mCastCtrl;

	/**
	 * @param castCtrl controller used to send the messages
	 * @param appID unused
	 * @throws IllegalArgumentException
	 */
	protected CastMessageStream(CastCtrl castCtrl, final String appID) throws IllegalArgumentException {
		mCastCtrl  = castCtrl;
	}

	/**
	 * Send call stats to receiver application
	 */
	public final void sendCallStats(String stats) {
		final JSONObject payload = new JSONObject();
		try {
			payload.put("action", "call_stats");
			// The stats go in as a single string, and with org.json a null value leaves the "data"
			// key out of the object.
			payload.put("data", stats);
			mCastCtrl.sendMessage(payload.toString());
		} catch (Exception ex) {
			Log.e("TestMessageStream", "Error sending call statistics: " + ex.toString());
		}
	}
	
	/**
	 * Send messages to receiver application
	 */
	public final void sendMessages(CastData.CastMessagingData aData) {
		final JSONObject payload = new JSONObject();
		try {
			payload.put("action", "messages");
			final JSONArray list = new JSONArray();
			// Each item becomes an object with message_text, message_direction and message_time in
			// list order; a null aData fails here and ends in the catch block.
			for(CastData.CastMessagingItem message : aData.messages) {
				JSONObject item = new JSONObject();
				item.put("message_text", message.text);
				item.put("message_direction", message.direction);
				item.put("message_time", message.time);
				list.put(item);
			}
			payload.put("data", list);
			mCastCtrl.sendMessage(payload.toString());
		} catch (Exception ex) {
			Log.e("TestMessageStream", "Error sending messages: " + ex.toString());
		}
	}
	
	/**
	 * Send social data items to receiver application
	 */
	public final void sendSocialData(CastData.CastSocialData aData) {
		final JSONObject payload = new JSONObject();
		try {
			payload.put("action", "social");
			final JSONArray list = new JSONArray();
			// Same shape as sendMessages but with social_text and social_time keys per item; an
			// empty list sends "data" as an empty array.
			for(CastData.CastTextItem post : aData.items) {
				JSONObject item = new JSONObject();
				item.put("social_text", post.text);
				item.put("social_time", post.time);
				list.put(item);
			}
			payload.put("data", list);
			mCastCtrl.sendMessage(payload.toString());
		} catch (Exception ex) {
			Log.e("TestMessageStream", "Error sending social data: " + ex.toString());
		}
	}
	
	/**
	 * Notify receiver application that there is an active call
	 */
	public final void startCall(CastData.CastCallData aData) {
		final JSONObject payload = new JSONObject();
		try {
			payload.put("action", "start_call");
			payload.put("name", aData.contactName);
			// callTime is written as a number while the other fields are strings; the avatar is
			// sent as the Base64 text it already holds.
			payload.put("calltime", aData.callTime);
			payload.put("avatar", aData.contactAvatarBase64);
			payload.put("local_ip", aData.localIp);
			payload.put("remote_ip", aData.remoteIp);
			mCastCtrl.sendMessage(payload.toString());
		} catch (Exception ex) {
			Log.e("TestMessageStream", "Error starting call: " + ex.toString());
		}
	}
	
	/**
	 * Notify receiver application that the call has stopped
	 */
	public final void stopCall() {
		final JSONObject payload = new JSONObject();
		try {
			// The stop messages carry nothing beyond their action name.
			payload.put("action", "stop_call");
			mCastCtrl.sendMessage(payload.toString());
		} catch (Exception ex) {
			Log.e("TestMessageStream", "Error stopping video stream: " + ex.toString());
		}
	}
	
	/**
	 * Notify receiver application to start displaying the video url contained in the data 
	 */
	public final void startVideo(CastData.CastVideoData aData) {
		final JSONObject payload = new JSONObject();
		try {
			// Only the URL and the rotate flag are sent; the width and height in CastVideoData are
			// not part of this message.
			payload.put("action", "start_video");
			payload.put("video_url", aData.streamUrl);
			payload.put("rotate", aData.rotate);
			mCastCtrl.sendMessage(payload.toString());
		} catch (Exception ex) {
			Log.e("TestMessageStream", "Error starting video stream: " + ex.toString());
		}
	}

	/**
	 * Signal receiver application to stop displaying video
	 */
	public final void stopVideo() {
		final JSONObject payload = new JSONObject();
		try {
			payload.put("action", "stop_video");
			mCastCtrl.sendMessage(payload.toString());
		} catch (Exception ex) {
			Log.e("TestMessageStream", "Error stopping video stream: " + ex.toString());
		}
	}
}
