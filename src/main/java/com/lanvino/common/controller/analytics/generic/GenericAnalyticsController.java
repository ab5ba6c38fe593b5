package com.lanvino.common.controller.analytics.generic;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.lanvino.common.connectivity.IConnectivityEvents;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDO;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDatabaseHelper;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.timer.ITimerTask;
import com.lanvino.common.util.timer.TimeoutTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * @brief Generic Analytics controller
 * <p>
 * Controller gathering and storing the analytics data collected
 * during one session (one session is defined as : user is logged
 * in the application, user is logged out from the application).
 * Periodically it extracts the data from the local database, fills
 * in the XML template with this data and post it to the server
 * through http according vqmon protocol.
 * <p>
 * Received events and data objects are stored to the local
 * database; call data is sent to the server immediately only
 * when sending after each call is enabled.
 */
public class GenericAnalyticsController implements
		IAccountsCtrlObserver,
		IAnalyticsCtrlActions,
		IProvisioningCtrlObserver,
		ITimerTask
{
	private IController mController;
	private ISettingsCtrlActions mSettingsCtrl;
	private IAccountsCtrlActions mAccountsCtrl;
	private AnalyticsDatabaseHelper mDbHelper;
	private AnalyticsTemplateManager mTemplateMngr;
	private java.util.Timer mAutoSendTimer;
	private TimeoutTask mAutoSendTask;

	private boolean mAnalyticsEnabled;
	private boolean mSendAfterCall;		// Send analytics data report to the server after each call
	private int mReportingFreq;			// Report frequency in seconds
	private boolean mReportCrash;
	private String mUserName;
	private ReentrantLock mSendReportLock;

	public GenericAnalyticsController(IController controller)
	{
		mAnalyticsEnabled = false;
		mSendAfterCall = false;
		mReportingFreq = 1;
		mReportCrash = false;
		mSendReportLock = new ReentrantLock();

		this.mController = controller;
		this.mSettingsCtrl = this.mController.getSettingsCtrl().getEvents();
		this.mAccountsCtrl = this.mController.getAccountsCtrl().getEvents();

		this.mController.getAccountsCtrl().getObservable().attachObserver(this);
		this.mController.getProvisioningCtrl().getObservable().attachObserver(this);

		this.mDbHelper = AnalyticsDatabaseHelper.getInstance(this.mController);
		this.mTemplateMngr = AnalyticsTemplateManager.getInstance(controller, mDbHelper);

		// The timer is created here but only scheduled after a login with analytics enabled.
		this.mAutoSendTimer = new java.util.Timer();
		this.mAutoSendTask = new TimeoutTask(this);
	}

	/**
	 * Checks for the initial misc data and fill the default values if necessary
	 */
	private void checkForInitialMiscData()
	{
		//do it in background thread because it is MAYBE called from main thread
		AsyncTask<Void, Void, Boolean> migratorTask = new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void...avoid)
			{
				// clientLaunchTime is overwritten on every login. installationDate and startTime
				// are written only when absent, so they survive later logins.
				String currTimeStr = getDateString(new Date());
				mDbHelper.setMiscDataValue("clientLaunchTime", currTimeStr);

				if (TextUtils.isEmpty(mDbHelper.getMiscDataValue(
						"installationDate"))) {
					mDbHelper.setMiscDataValue(
							"installationDate", currTimeStr);
				}

				if (TextUtils.isEmpty(mDbHelper.getMiscDataValue(
						"startTime"))) {
					mDbHelper.setMiscDataValue(
							"startTime", currTimeStr);

				}

				if (TextUtils.isEmpty(mDbHelper.getMiscDataValue(
						"successfulProvisionAttempts"))) {
					mDbHelper.setMiscDataValue(
							"successfulProvisionAttempts", "0");
				}

				if (TextUtils.isEmpty(mDbHelper.getMiscDataValue(
						"failedProvisionAttempts"))) {
					mDbHelper.setMiscDataValue(
							"failedProvisionAttempts", "0");
				}

				// The pending crash is counted once and then the flag is consumed. Without a
				// pending crash, the counter is only created as "0" when missing.
				if (mReportCrash) {
					mDbHelper.incMiscDataValue("numCrashes");
					mReportCrash = false;
				}else{
					if (TextUtils.isEmpty(mDbHelper.getMiscDataValue(
							"numCrashes"))) {
						mDbHelper.setMiscDataValue(
								"numCrashes", "0");
					}
				}

				//Remove data for account nicks which not exist anymore in the AccountController
				List <String> nicksList = mDbHelper.getAllAccountsNicks4User(mUserName);

				// Uses mUserName, so it must be set before this task runs. Rows whose account
				// nickname is no longer known to the accounts controller are deleted.
				for (String nick : nicksList) {
					Account acc = mAccountsCtrl.getAccount(nick);
					if (acc == null) {
						mDbHelper.deleteUserAccount(nick, mUserName);
					}
				}

				return null;
			}
		};

		// The task runs only when the analytics feature is on. Otherwise no defaults are written.
		if (mSettingsCtrl.getBool(ESetting.FeatureAnalytics)) {
			migratorTask.execute();
		}
	}

	/**
	 * Returns the specified time in milliseconds
	 * converted to seconds (UNIX time)
	 *
	 * @param date time in milliseconds
	 *
	 * @return time in seconds as string
	 */
	public static String getDateString(long date)
	{
		// Integer division truncates milliseconds to whole seconds. Example: 1,700,000,123,456
		// gives "1700000123".
		return String.valueOf(date / 1000);
	}

	/**
	 * Returns the converted in seconds (UNIX time) long value
	 * of the specified java.util.Date
	 *
	 * @param date java.util.Date, current time if null
	 *
	 * @return time in seconds as string
	 */
	public static String getDateString(Date date)
	{
		// A null date means the current time.
		if (date == null) date = new Date();
		return getDateString(date.getTime());
	}

	private void initializeTimer()
	{
		if (mAutoSendTimer != null) {
			mAutoSendTimer.cancel();
			mAutoSendTimer = null;
		}

		// A cancelled java.util.Timer cannot schedule again, and a TimerTask cannot be scheduled
		// twice. So each reschedule needs a new timer and a new task.
		mAutoSendTimer = new java.util.Timer();
		mAutoSendTask = new TimeoutTask(this);
	}

	/**
	 * Posts the specified string to the server
	 * as XML according the vqmon protocol.
	 *
	 * @return Response status code or -1 if the post
	 * 			task is not executed
	 */
	private int postToServer(String report)
	{
		// Stays -1 for an empty report, a thrown exception or a response without an entity.
		// Callers treat -1 as an unknown code.
		int responseCode = -1;

		if (TextUtils.isEmpty(report)) {
			//ignore this case, shouldn't be happened
			Log.e("GenericAnalyticsController", "postToServer error - unexpected case, analytics report is null/empty");
		}else{

			String postUrl = mSettingsCtrl.getStr(ESetting.VQmonFeedbackPostUrl);
			final String userName = mSettingsCtrl.getStr(ESetting.VQmonFeedbackUsername);
			final String userPsw = mSettingsCtrl.getStr(ESetting.VQmonFeedbackPassword);

			try {

				URL url = new URL(postUrl);
				// URL.getPort() is -1 when the URL has no explicit port. HttpHost then uses the
				// scheme's default port, and AuthScope matches any port.
				HttpHost targetHost = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());

				HttpClient httpClient = MdmUtils.getAppropriateHttpUtils().getHttpClient();

				AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
				UsernamePasswordCredentials upc = new UsernamePasswordCredentials(userName, userPsw);
				((DefaultHttpClient)httpClient).getCredentialsProvider().setCredentials(authScope, upc);

				String app = URLEncoder.encode(Utils.getApplicationName(), "utf-8");
				String user = URLEncoder.encode(mSettingsCtrl.getStr(ESetting.ProvisioningUsername), "utf-8");
				String token = Utils.makeRandomHex(8).toUpperCase(Locale.getDefault());
				String device = Utils.getDeviceId();

				// The query is built on the configured URL's external form. app and user are
				// URL-encoded, and token and device are appended as returned.
				postUrl = url.toExternalForm() + "?app="+app+"&user="+user+"&token="+token+"&device="+device;

				HttpPost httpPost = new HttpPost(postUrl);
				StringEntity strEntity = new StringEntity(report, "utf-8");
				httpPost.setEntity(strEntity);

				//HTTP headers
				String userAgent = LocalString.getBrandedString(mSettingsCtrl.getStr(ESetting.HttpUserAgent));
				httpPost.addHeader("User-Agent", userAgent);
				httpPost.addHeader("Accept", "text/plain");
				httpPost.addHeader("Cache-Control", "no-cache");
				httpPost.addHeader("Content-Type", "application/xml");
				// With expect-continue, the client sends the headers first and waits for a
				// 100-continue before it sends the body.
				httpPost.getParams().setParameter("http.protocol.expect-continue", true);

				//send post
				HttpResponse response = httpClient.execute(targetHost, httpPost);//send post method
				HttpEntity entity = response.getEntity();

				if (response == null || entity == null) {
					responseCode = -1;
				}else{
					//extract info
					String respStr = EntityUtils.toString(entity);
					responseCode = response.getStatusLine().getStatusCode();
					Log.d("GenericAnalyticsController", "postToServer - response status is " + responseCode + "; " + respStr);
				}
			}
			catch (MalformedURLException e) {
				//Ignore
				Log.e("GenericAnalyticsController", "postToServer error MalformedURLException " +e.getMessage());
			}
			catch (UnsupportedEncodingException e) {
				//Ignore
				Log.e("GenericAnalyticsController", "postToServer error UnsupportedEncodingException " +e.getMessage());
			}
			catch (ClientProtocolException e) {
				Log.e("GenericAnalyticsController", "postToServer error ClientProtocolException " +e.getMessage());
			}
			catch (IOException e) {
				Log.e("GenericAnalyticsController", "postToServer error IOException " +e.getMessage());
			}
		}

		return responseCode;
	}

	private void resetAnalyticsData()
	{
		mDbHelper.resetUserAccData(mUserName);
		mDbHelper.deleteAllUserCalls(mUserName);

		// Counters go back to "0", and startTime restarts, which drives the delay of the next
		// scheduled report. installationDate and clientLaunchTime are not touched.
		mDbHelper.setMiscDataValue("successfulProvisionAttempts", "0");
		mDbHelper.setMiscDataValue("failedProvisionAttempts", "0");
		mDbHelper.setMiscDataValue("numCrashes", "0");
		mDbHelper.setMiscDataValue("startTime", getDateString(new Date()));
	}

	private void scheduleAutoSendReport()
	{
		mAnalyticsEnabled = mSettingsCtrl.getBool(ESetting.FeatureAnalytics);

		if (mAnalyticsEnabled) {
			//update variables values
			mSendAfterCall = mSettingsCtrl.getBool(ESetting.AnalyticsSendAfterCallEnabled);
			mReportingFreq = mSettingsCtrl.getInt(ESetting.AnalyticsReportingFrequency);
			// The frequency is in seconds with a floor of 21600 (6 hours). Smaller or negative
			// settings are raised to it.
			if (mReportingFreq < 21600) {
				mReportingFreq = 21600;
			}

			initializeTimer();
			//Schedule a task to reports at the specified timer interval
			long interval = mReportingFreq * 1000L;//in mSec
			long delay = interval;

			//check how much time is passed since mStartTime and send immediately
			// if it is more than needed interval
			String miscData = mDbHelper.getMiscDataValue(
					"startTime");

			if (!TextUtils.isEmpty(miscData)
					&& TextUtils.isDigitsOnly(miscData)) {
				// startTime is stored in seconds, so it is scaled to milliseconds before it is
				// compared with the clock.
				long startTime = Long.parseLong(miscData) * 1000;

				Date now = new Date();
				// If the last reset is older than one interval, the first report goes out after 5
				// s instead of a full interval. Example: interval 21,600,000 ms and startTime 7 h
				// ago gives delay 5000.
				if (now.getTime() - startTime > interval) {
					delay = 5000;//launch the first timer task in 5 sec
				}
			}
			mAutoSendTimer.scheduleAtFixedRate(mAutoSendTask, delay, interval);
		}
	}

	/**
	 * Sends analytics data report to the server
	 *
	 * @see #sendReport(AnalyticsDO)
	 */
	private void sendReport()
	{
		sendReport(null);
	}

	/**
	 * Sends collected analytics data report to the server
	 * Note (!): if AnalyticsDO is NOT null this is the case of
	 * the "sendAfterCall" option - method add the call the the
	 * database and build a report template containing the all
	 * stored in the DB calls
	 * Runs an AsyncTask that sends the outgoing message to the server
	 */
	private void sendReport(AnalyticsDO call)
	{
		class SendReportTask extends AsyncTask <AnalyticsDO, Void, Boolean>
		{
			/*
			RC:
  			-200 OK
  			-400 Bad or malformed request
  			-413 Request entity too large
  			-401 Authorisation required
			-403 Forbidden
  			-503 Try again later
  			-500 Server error

  			Action:
  			-Try again for errors: 401, 403, 503
			-Flush the call data for errors: 400, 413, 500
			 */
			@Override
			protected Boolean doInBackground(AnalyticsDO...call)
			{
				boolean tryAgain = false;
				boolean result = false;

				// Held across insert, template build, post and reset/flush, so report tasks never
				// interleave. A waiting task sees the data after the previous task has reset or
				// flushed it.
				mSendReportLock.lock();
				//synchronize to save the indexes  and flush data in correct way

				try{
					// Set only on the send-after-call path. The call is inserted here, under the
					// lock, so it is part of this report.
					if (call != null && call.length > 0 && call[0] != null) {
						//insert call data
						mDbHelper.insertCall(call[0]);
					}

					//build report
					Log.d("GenericAnalyticsController", "sendReport - parse template");

					String report = mTemplateMngr.parseTemplate(100);

					if (TextUtils.isEmpty(report)) {
						//ignore this case, shouldn't be happened
						Log.e("GenericAnalyticsController", "sendReport error - unexpected case: analytics report is null/empty");
					}else{
						//make attempts to send the report data (POST) to the server

						int tryNum = 1;
						int MAX_NUM_TRIES = 4;

						int respCode;
						// 401, 403 and 503 repeat the post straight away, up to MAX_NUM_TRIES
						// posts in all. Any other code ends the loop after a single post.
						do {

							Log.d("GenericAnalyticsController", "sendReport - send report to server" + (tryNum > 1? ", attempt No " + tryNum : ""));

							respCode = postToServer(report);

							tryAgain = false;

							switch (respCode)
							{
							case 200: //ok

								Log.d("GenericAnalyticsController", "sendReport - success, reset all analytics data");

								// Only a 200 clears the collected data and restarts startTime. The
								// next report then covers just what arrives after this point.
								resetAnalyticsData();
								tryAgain = false;
								result = true;
								break;

							// These codes delete the stored calls only. Account data, counters and
							// startTime are kept and go into the next report.
							case 400://Bad or malformed request
							case 413://Request entity too large
							case 500://server error
								Log.w("GenericAnalyticsController", "sendReport error - code: " + respCode + " flushing all call data");
								mDbHelper.deleteAllUserCalls(mUserName);
								tryAgain = false;
								break;

							case 401://Authorisation required
							case 403://Forbidden
							case 503://Try again later
								Log.w("GenericAnalyticsController", "sendReport error - code: " + respCode + (tryNum < 3? " trying again" : ""));
								tryAgain = true;
								break;

							// This covers -1 from postToServer as well. A post that never got a
							// status is not retried, and the stored data is kept for the next
							// report.
							default://don't know what to do, ignore this
								Log.w("GenericAnalyticsController", "sendReport error - code: " + respCode+ " unexpected case, unknown error code");
								tryAgain = false;
								break;
							}

							tryNum++;

						}while (tryAgain && tryNum <= MAX_NUM_TRIES);
					}

				}finally {
					mSendReportLock.unlock();
				}

				return result;
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				super.onPostExecute(result);
			}
		}//SendReportTask

		new SendReportTask().execute(call);
	}

	private String[] splitCodecs(String inputStr)
	{
		List <String> arr = new ArrayList <String> ();
		int startIndex = 0;
		int endIndex = 0;

		// Splits on "+" and drops empty pieces. Example: "PCMU+H264" gives ["PCMU","H264"], and
		// "PCMU++H264" gives the same. A trailing piece is kept when it is non-empty.
		for (int i=0;i<inputStr.length();i++) {
			if (inputStr.charAt(i) == '+') {
				endIndex = i;
				if (endIndex > startIndex) {
					arr.add(inputStr.substring( startIndex, endIndex ) );//key
				}
				startIndex = i+1;//move after "+" char
			}
		}

		if (startIndex < inputStr.length()) {
			String str = inputStr.substring(startIndex);
			arr.add(str);//key
		}

		return arr.toArray(new String[arr.size()]);
	}

	/**
	 * Stops analytics reports sending timer
	 * and releases its objects
	 */
	private void stopTimer()
	{
		if (mAutoSendTimer != null) {
			mAutoSendTimer.cancel();
		}

		mAutoSendTimer = null;
		// Both are nulled. scheduleAutoSendReport creates new ones through initializeTimer.
		mAutoSendTask = null;
	}

	/*
	 * @see com.lanvino.common.controller.analytics.IAnalyticsCtrlActions#
	 * 	collectAnalyticsData(EAnalyticsEvents)
	 */
	@Override
	public void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents event)
	{
		// Crashes are recorded even while analytics is off. The flag is turned into a DB count by
		// the next login's initial-data task.
		if (event != null && event == AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_Application_Crash) {
			mReportCrash = true;
			//no need to make DB entry now because if crash happened provisioning logout is not performed
		}else{
			if (mAnalyticsEnabled) {
				collectAnalyticsData(new AnalyticsData(event));
			}
		}
	}

	/*
	 * @see com.lanvino.common.controller.analytics.IAnalyticsCtrlActions#
	 * 	collectAnalyticsData(AnalyticsData)
	 */
	@Override
	public synchronized void collectAnalyticsData(AnalyticsData data)
	{
		// Every event except a crash is dropped unless analytics was enabled by the last login.
		if (!mAnalyticsEnabled) {
			//generic analytics option is OFF - ignore event
			return;
		}

		if (data == null || data.getAnalyticsEvent() == null)
		{
			//ignore this case, shouldn't be happened
			Log.e("GenericAnalyticsController", "collectAnalyticsData error, analytics data or event is null");
		}else{

			AnalyticsControllerConstants.EAnalyticsEvents event = data.getAnalyticsEvent();

			Log.d("GenericAnalyticsController", "collectAnalyticsData Analytics event: " + event.name());

			switch (event)
			{
			case EAnalyticsEvent_CallEnd:

				if (data.containsParam("callData")
						&& data.getParam("callData") instanceof CallData)
				{
					CallData call = (CallData)data.getParam("callData");

					IPhoneCtrlEvents phoneEvents = mController.getPhoneCtrl().getEvents();
					INetworkCtrlEvents netEvents = mController.getNetworkCtrl().getEvents();

					AnalyticsDO callObj = new AnalyticsDO();

					callObj.setValue("userName", mUserName);
					callObj.setValue("accountId", call.getAccountNickname());
					callObj.setValue("callStart", getDateString(call.getCallStartTimestamp()));

					Object duration = 0;
					if (call.getCallAnswerTimestamp() > 0) {
						//...in seconds
						duration = getDateString(call.getCallDisconnectTimestamp() - call.getCallAnswerTimestamp());
					}
					callObj.setValue("callDuration", duration);// in sec

					callObj.setValue("incoming", call.getDirection() == 1);
					callObj.setValue("callSuccessful", call.getStatusCode() == 200);

					int failedDialedCallReason = -1;
					if (call.getStatusCode() >= 300) {
						failedDialedCallReason = call.getStatusCode();
					}
					callObj.setValue("failedDialedCallReason",
								failedDialedCallReason>0? failedDialedCallReason : "");

					String remoteUser = call.getRemoteUser();
					int numDigitsOfRemoteUser = 0;

					// Only outgoing calls (direction 0) count digits, and every non-digit
					// character is skipped. For example, "12-34" gives 4. Other calls store 0.
					if (call.getDirection() == 0)//outgoing call
					{
						int numDigits = 0;
						int len = remoteUser.length();

						for (int i=0; i<len; i++) {
							if (Character.isDigit(remoteUser.charAt(i))) {
								numDigits++;
							}
						}
						numDigitsOfRemoteUser = numDigits;
					}

					callObj.setValue("numDigitsDialed", numDigitsOfRemoteUser);

					callObj.setValue("callTransfer", call.getTransferStatus() != 0);
					callObj.setValue("localConference", call.getAnalyticsData().isWasInConference());
					callObj.setValue("maxConferenceParticipants", "2");
					callObj.setValue("videoConference", "false");

					String audioCodec = "";
					String videoCodec = "";
					// The media codec string is split on "+". The first token is the audio codec
					// and the second the video codec.
					if(call.getMediaCodec().contains("+")){
						
						String[] codecs = splitCodecs(call.getMediaCodec());
						audioCodec = codecs.length > 0 ? codecs[0].trim() : "";
						videoCodec = codecs.length > 1 ? codecs[1].trim() : "";
					}
					else{
						audioCodec = call.getMediaCodec();
					}
					
					callObj.setValue("audioInCodec", audioCodec);
					callObj.setValue("audioOutCodec", audioCodec);
					callObj.setValue("mediaEncryption", call.getIsEncrypted() ? "SRTP" : "None");
					callObj.setValue("recordedCall", call.isCallRecorded());
					callObj.setValue("bluetoothDevice", "none");

					switch (phoneEvents.getPhoneAudioOutput())
					{
					case eSpeakerPhone:
						callObj.setValue("usbDevice", "speackerphone");
						break;
					case eWiredHeadset:
						callObj.setValue("usbDevice", "headset");
						break;
					case eHandsetEarpiece:
						callObj.setValue("usbDevice", "handset");
						break;
					// For Bluetooth, only bluetoothDevice changes and usbDevice is left unset. For
					// the other outputs, bluetoothDevice keeps "none".
					case eBluetooth:
						callObj.setValue("bluetoothDevice", "headset");
						break;
					default:
						callObj.setValue("usbDevice", "none");
						break;
					}

					//video
					if (call.getVideoData() != null
							&& call.getVideoData().getRenderWidth() > 0)
					{
						if (call.getVideoData().getCameraFacing() == 1) {
							callObj.setValue("videoOutDevice", "front camera");
						}else{
							callObj.setValue("videoOutDevice", "rear camera");
						}

						callObj.setValue("videoOutCodec", videoCodec);
						callObj.setValue("videoOutLayout",
								call.getVideoData().getLocalOrientation() == CallData.EOrientation.LandscapeLeft
										|| call.getVideoData().getLocalOrientation() == CallData.EOrientation.LandscapeRight ?
												"landscape" : "portrait");

						// The capture quality level maps to two fixed sizes: above 11 gives
						// 352x288, and otherwise 176x144.
						if (call.getVideoData().getCaptureQualityLevel() > 11) {
							callObj.setValue("videoOutWidth", "352");
							callObj.setValue("videoOutHeight", "288");
						}else{
							callObj.setValue("videoOutWidth", "176");
							callObj.setValue("videoOutHeight", "144");
						}

						//all sent and received video data is in videoInCodec and videoOutCodec
						callObj.setValue("videoInCodec", videoCodec);
						callObj.setValue("videoInLayout",
								call.getVideoData().getRemoteRotation() == CallData.ERotation.Zero? "landscape" : "portrait");
						callObj.setValue("videoInWidth", call.getVideoData().getRenderWidth());
						callObj.setValue("videoInHeight", call.getVideoData().getRenderHeight());
					}

					callObj.setValue("oneWayAudio", call.getAnalyticsData().isOneWayAudio());
					callObj.setValue("poorNetworkQualityIndicated", call.isPoorNetwork());

					//network type
					switch (netEvents.getConnectivityCtrl().getConnectionType())
					{
					case eCell:
						{
							IConnectivityEvents.ECellType cellType = netEvents.getConnectivityCtrl().getCellModeType();
							Log.i("GenericAnalyticsController", "collectAnalyticsData cell network type: " + cellType);

							// This is the fallback for cell types that do not match below. Only
							// e4G reports "4G".
							callObj.setValue("dataNetworkType", "3G");

							switch (cellType)
							{
							case eEvDoA:
							case eEvDo0:
							case e3G:
							case e3_5G:
							case e3_75G:
								callObj.setValue("dataNetworkType", "3G");
								break;
							case e4G:
								callObj.setValue("dataNetworkType", "4G");
								break;

							default: callObj.setValue("dataNetworkType", "3G");
								break;
							}

							break;
						}

					case eWiFi:
						Log.i("GenericAnalyticsController", "collectAnalyticsData cell network type: wifi " );
						callObj.setValue("dataNetworkType", "WIFI");
						break;

					case eVPN:
						Log.i("GenericAnalyticsController", "collectAnalyticsData cell network type: wifi " );
						callObj.setValue("dataNetworkType", "VPN");
						break;

					// For an unknown connection type, dataNetworkType is left unset.
					default:
						Log.e("GenericAnalyticsController", "collectAnalyticsData cell unknown network type");
						break;
					}

					callObj.setValue("networkIpChange", call.getAnalyticsData().isNetworkAddressChanged());

					//get VQmon feedback string
					callObj.setValue("vqmReport",
							data.containsParam("vqmReport") ?
								data.getParam("vqmReport") : null
								);

					// With send-after-call, the insert is left to the report task so it happens
					// under the send lock. Otherwise the call is only stored and waits for the
					// timer.
					if (mSendAfterCall) {
						//send the call data immediately
						sendReport(callObj);
					}else{
						//save the call data to the DB only
						mDbHelper.insertCall(callObj);
					}
				}else{
					//ignore this event if it doesn't contains mandatory parameter
					Log.e("GenericAnalyticsController", "collectAnalyticsData error invalid callData set for analytics event: " + event.name());
				}
				break;

			case EAnalyticsEvent_NewIM:
				try
				{
					// Any failure here, including a missing or wrongly typed parameter, is logged
					// and the event is dropped.
					InstantMessage im = (InstantMessage) data.getParam("instantMessage");
					String accountId = im.getImSession().getAccountId();

					if (im.getMessageType() == InstantMessage.EInstantMessageType.Incoming) {
						mDbHelper.incAccountIncomingIMs(accountId, mUserName);
					}else if (im.getMessageType() == InstantMessage.EInstantMessageType.Outgoing) {
						mDbHelper.incAccountOutgoingIMs(accountId, mUserName);
					}

				}catch(Exception e) {
					Log.e("GenericAnalyticsController", "collectAnalyticsData error: " + e.getMessage());
				}

				break;

			case EAnalyticsEvent_AccountRegistation_Failed:

				// The event is counted only when accountId is present as a String.
				if (data.containsParam("accountId")
						&& data.getParam("accountId") instanceof String)
				{
					String accId = (String)data.getParam("accountId");
					mDbHelper.incAccountFailedRegs(accId, mUserName);
				}else{
					//ignore this event if it doesn't contains mandatory parameter
					Log.e("GenericAnalyticsController", "collectAnalyticsData error invalid accountId set for analytics event: " + event.name());
				}
				break;

			case EAnalyticsEvent_ProvisionAttempt_Successful:
				mDbHelper.incMiscDataValue("successfulProvisionAttempts");
				break;

			case EAnalyticsEvent_ProvisionAttempt_Failed:
				mDbHelper.incMiscDataValue("failedProvisionAttempts");
				break;

			// Reached only when an AnalyticsData carrying this event is passed in directly. The
			// event overload diverts crashes to mReportCrash instead.
			case EAnalyticsEvent_Application_Crash:
				mDbHelper.incMiscDataValue("numCrashes");
				break;

			default:break;
			}

		}
	}

	/*
	 * @see com.lanvino.common.controller.accounts.IAccountsCtrlObserver
	 * 	#onAccountVMNumberChanged(com.lanvino.common.controller.accounts.VoiceMail)
	 */
	@Override
	public void onAccountVMNumberChanged(VoiceMail voicemail)
	{
	}

	/*
	 * @see com.lanvino.common.controller.accounts.IAccountsCtrlObserver
	 * 	#onAccountChangedDeletedOrAdded(com.lanvino.common.controller.accounts.Account)
	 */
	@Override
	public void onAccountChangedDeletedOrAdded(Account account)
	{
		String accId = account.getNickname();
		// The account is looked up again to tell removal (null) from creation or edit.
		Account acc = mAccountsCtrl.getAccount(accId);

		// This can run before login has set the user name, so the name is read from the settings
		// instead.
		if (TextUtils.isEmpty(mUserName)) {
			mUserName = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
		}

		if (acc == null) {
			//account removed
			mDbHelper.deleteUserAccount(accId, mUserName);
		}else{
			//created or edited
			mDbHelper.insertUserAccount(accId, mUserName);
		}
	}

	/*
	 * @see com.lanvino.common.controller.accounts.IAccountsCtrlObserver
	 * 	#onAccountStatusChanged(com.lanvino.common.controller.accounts.Account, com.lanvino.common.controller.accounts.EAccountStatus, int, java.lang.String)
	 */
	@Override
	public void onAccountStatusChanged(Account account,
			EAccountStatus newStatus, int statusCode, String statusText)
	{
		// Only failures with a positive status code are counted. Going through
		// collectAnalyticsData means they are recorded only while analytics is enabled.
		if (statusCode > 0
				&& (newStatus == EAccountStatus.RegistrationFailed
						|| newStatus == EAccountStatus.Deregistered))
		{

			AnalyticsData d = new AnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccountRegistation_Failed);
			d.setParam("accountId", account.getNickname());
			collectAnalyticsData(d);
		}
	}

	/*
	 * @see com.lanvino.common.controller.accounts.IAccountsCtrlObserver
	 * 	#onPrimaryAccountChanged(com.lanvino.common.controller.accounts.Account)
	 */
	@Override
	public void onPrimaryAccountChanged(Account acc)
	{
	}

	/*
	 * @see com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver#
	 * 		onProvisioningLoginStateChanged(com.lanvino.common.controller.provisioning.EProvisioningLoginState)
	 */
	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState state) {
		if (state == EProvisioningLoginState.LoggedIn) {
			// The user name is set first because both the initial-data task and the template use
			// it.
			mUserName = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
			mTemplateMngr.setUserName(mUserName);

			checkForInitialMiscData();
			scheduleAutoSendReport();

		} else if (state == EProvisioningLoginState.LoggedOut) {
			mUserName = null;
			mTemplateMngr.setUserName(mUserName);

			// Logout stops reporting and puts the flags back to their constructor values. Events
			// are then ignored until the next login.
			stopTimer();

			mAnalyticsEnabled = false;
			mSendAfterCall = false;
			mReportingFreq = 1;
		}
	}

	/*
	 * @see com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver
	 * 	onProvisioningError(com.lanvino.common.controller.provisioning.ProvisioningError)
	 */
	@Override
	public void onProvisioningError(ProvisioningError error) {
	}

	/*
	 * @see com.lanvino.common.util.timer.ITimerTask#onTimeout()
	 */
	@Override
	public void onTimeout()
	{
		Log.d("GenericAnalyticsController", "onTimeout - timer task ends, send analytics report.");
		sendReport();
	}

	@Override
	public void onVpnConnectionFailed(int reason, String text) {
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
	}
}
