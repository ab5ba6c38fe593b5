package com.lanvino.common.controller.im.rogers;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Pair;
import android.util.TimeFormatException;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.im.rogers.xml.SmsMessagesParsedResult;
import com.lanvino.common.controller.im.rogers.xml.SmsThreadsParsedResult;
import com.lanvino.common.controller.im.rogers.xml.SmsXmlHandler;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.EHttpOperationType;
import com.lanvino.common.util.http.ERequestPriority;
import com.lanvino.common.util.http.ERequestType;
import com.lanvino.common.util.http.HttpAuthUtil;
import com.lanvino.common.util.http.HttpRequestManager;
import com.lanvino.common.util.http.HttpRequestParams;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The state goes Idle to PollingServer when the thread list is requested. It moves to
 * ProcessingSyncResults when threads arrive, and back to Idle on smsSyncSucceeded or failure.
 * Losing data while polling moves it to PausedPolling, and regaining data requests the thread list
 * again.
 */
public class SmsSyncController extends RCtrlBase<ISmsSyncCtrlObserver, ISmsSyncCtrlActions>
		implements ISmsSyncCtrlActions, INetworkCtrlObserver, IProvisioningCtrlObserver
{
	/** Timer used to check CLOE if SMS thread list is ready on server */
	private Timer mSmsSyncPollingTimer;
	/**
	 * Delay in milliseconds before a failed thread request is reported. It is static, so every
	 * instance shares it. It doubles on each failure up to 30 minutes and is set to 1 on any
	 * successful response.
	 */
	private static int backoff = 100;
	private Handler mScheduler;

	public enum ESmsMessageDirection
	{
		eSMSMessageDirectionSent,
		eSMSMessageDirectionReceived
	}

	public enum ESmsSyncFailureReason
	{
		eSmsSyncFailureReason_Unavailable, // Server did not return data
		eSmsSyncFailureReason_NoInternet, // Device does not have Internet
											// connectivity
		eSmsSyncFailureReason_Unknown // Unknown error has occurred
	}

	/**
	 * Values for the Private state machine variable <code>mSmsSyncState</code>.
	 * 
	 */
	private enum ESmsSyncStatus
	{
		eSmsSyncState_Idle, // No application activity
		eSmsSyncState_PollingServer, // Waiting for server to pull Message
										// Threads
		eSmsSyncState_PausedPolling, // Waiting to continue waiting for Message
										// Threads from server
		eSmsSyncState_ProcessingSyncResults // Client is updating database in
											// response to HTTP response
	}

	private IController mController;
	private INetworkCtrlEvents mNetworkCtrl;
	private ISettingsCtrlActions mSettingsCtrl;
	private SmsThreadsParsedResult mSmsThreadsParsedResult;
	private SmsMessagesParsedResult mSmsMessagesParsedResult;
	private ESmsSyncStatus mSmsSyncState;
	private boolean mIsSmsSyncScheduled = false;
	/**
	 * Assumed connected until a disconnect event arrives.
	 */
	private boolean mDataConnected = true;
	private Date mSmsSyncRequestDate;
	private Date mSmsSyncSucceededDate;
	private ImDatabaseHelper mIMDBHelper;

	public SmsSyncController(IController ctrl)
	{
		mController = ctrl;
		mSettingsCtrl = mController.getSettingsCtrl().getEvents();
		mNetworkCtrl = mController.getNetworkCtrl().getEvents();

		// These observers are detached in onRCShuttingDown.
		mController.getNetworkCtrl().getObservable().attachObserver(this);
		mController.getProvisioningCtrl().getObservable().attachObserver(this);

		mSmsSyncState = ESmsSyncStatus.eSmsSyncState_Idle;
		// Bound to the Looper of the constructing thread. Backoff callbacks run there, so
		// construction must happen on a Looper thread.
		mScheduler = new Handler();
	}

	/* Start - Private Functions */

	/**
	 * Cancels the timer that checks the server for the SMS thread list
	 */
	private void cancelSmsThreadsPollingTimer()
	{
		if (mSmsSyncPollingTimer != null)
		{
			mSmsSyncPollingTimer.cancel();
			// The state goes back to Idle only when a timer exists. With no timer the caller's
			// state is kept.
			this.mSmsSyncState = ESmsSyncStatus.eSmsSyncState_Idle;
		}
	}

	/**
	 * Converts from a string in ISO8601 format to a Date object
	 * 
	 * @param dateString
	 *            the input string to be converted
	 * @return date with parsed date
	 */
	public static Date convertDateFromISO8601String(String dateString)
	{
		Time time = new Time();
		try
		{
			// Ten characters is the length of a date-only value in YYYY-MM-DD form. Shorter
			// strings are not parsed.
			if (dateString.length() >= 10)
			{
				time.parse3339(dateString);
			}
			else
			{
				Log.e("SmsSyncController", "Exception caught when converting date " + dateString + ". Date is too short.");
			}
		}
		catch (TimeFormatException exception)
		{
			Log.e("SmsSyncController", "Exception caught when converting date:" + dateString);
		}

		// Short strings and parse failures do not throw. The Date is built from whatever the Time
		// holds after the failed or skipped parse.
		return new Date(time.toMillis(false));
	}

	private void createSmsThreadsPollingTimer()
	{
		final Timer timer = new Timer();
		mSmsSyncPollingTimer = timer;

		// A one-shot check 2 seconds later, run on the Timer's thread. Each call creates a new
		// Timer, which ends its thread once the check has run.
		mSmsSyncPollingTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				timer.cancel();
				requestSmsThreads();
			}
		}, 2 * 1000); // 2 seconds
	}

	/**
	 * Notifies the observer that a response from server was not retrieved
	 * correctly
	 */
	private void fireOnFailedToRetrieveSmsMessagesOlderOrEqual(final String threadId)
	{
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>()
		{
			@Override
			public void execute(ISmsSyncCtrlObserver observer)
			{
				observer.onFailedToRetrieveSmsMessagesOlderOrEqual(threadId);
			}
		});
	}

	/**
	 * Provides the requested historical messages to the observer
	 */
	private void fireOnSmsMessagesOlderOrEqualRetrieved(final SmsMessagesParsedResult messages, final String threadId)
	{
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>()
		{
			@Override
			public void execute(ISmsSyncCtrlObserver observer)
			{
				observer.onSmsMessagesOlderOrEqualRetrieved(messages, threadId);
			}
		});
	}

	/**
	 * Notifies the observer that message thread update failed
	 */
	private void fireOnSmsSyncFailed(final ESmsSyncFailureReason reason)
	{
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>()
		{
			@Override
			public void execute(ISmsSyncCtrlObserver observer)
			{
				observer.onSmsSyncFailed(reason);
			}
		});
	}

	/**
	 * Notifies the observer that an Sms Sync is no longer running, but may be
	 * resumed later.
	 */
	private void fireOnSmsSyncPaused()
	{
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>()
		{
			@Override
			public void execute(ISmsSyncCtrlObserver observer)
			{
				observer.onSmsSyncPaused();
			}
		});
	}

	/**
	 * Notifies the observer that an a sync immediately follows on from its most
	 * recent paused state.
	 */
	private void fireOnSmsSyncResumed()
	{
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>()
		{
			@Override
			public void execute(ISmsSyncCtrlObserver observer)
			{
				observer.onSmsSyncResumed();
			}
		});
	}

	/**
	 * Notifies the observer that SMS threads have successfully synchronized
	 */
	private void fireOnSmsSyncSucceeded()
	{
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>()
		{
			@Override
			public void execute(ISmsSyncCtrlObserver observer)
			{
				observer.onSmsSyncSucceeded();
			}
		});
	}

	/**
	 * Notifies the observer that SMS threads were retrieved from server
	 */
	private void fireOnSmsThreadsRetrieved(final SmsThreadsParsedResult threads)
	{
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>()
		{
			@Override
			public void execute(ISmsSyncCtrlObserver observer)
			{
				observer.onSmsThreadsRetrieved(threads);
			}
		});
	}

	/**
	 * Parses the cloe2 SMS HTTP XML response to a handler that interperets
	 * either the new entity or entity list produced from the server data
	 * 
	 * @param xmlResponse
	 *            - XML as String
	 * @return Handler that contains the parsed results or the error
	 */
	private SmsXmlHandler parseResponse(String xmlResponse, int requested, int offset, int count)
	{
		// On return, error is null only if parsing succeeded. Empty or null input gives
		// Unavailable, and any parse exception gives Unknown.
		SmsXmlHandler handler = new SmsXmlHandler(requested, offset, count);

		// If the response object is empty or null, the service was not
		// available
		if (TextUtils.isEmpty(xmlResponse))
		{
			handler.error = ESmsSyncFailureReason.eSmsSyncFailureReason_Unavailable;
		}
		// Else, parse the XML response
		else
		{
			try
			{

				// Create a new instance of the SAX parser
				SAXParserFactory sax_factory = SAXParserFactory.newInstance();
				// SmsXmlHandler matches elements by local name and reads the namespace URI
				sax_factory.setNamespaceAware(true);

				// Turn off validation of the XML
				try
				{
					sax_factory.setValidating(false);
				}
				catch (UnsupportedOperationException e)
				{
					Log.w("SmsSyncController", "Could not turn off validation. This may slow down parsing. " + e.getMessage());
				}

				SAXParser sax_parser = sax_factory.newSAXParser();

				// Create the XMLReader and pass it the DefaultHandler
				XMLReader xr = sax_parser.getXMLReader();

				// Do not resolve external entities in server responses
				try
				{
					// If the reader rejects these features, the warning is logged and parsing
					// continues.
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}
				catch (Exception e)
				{
					Log.w("SmsSyncController", "Could not disable external entities. " + e.getMessage());
				}

				xr.setContentHandler(handler);

				// Give the XMLReader the data to parse
				xr.parse(new InputSource(new ByteArrayInputStream(xmlResponse.getBytes())));

			}
			catch (Exception e)
			{
				Log.e("SmsSyncController", "Error while parsing SMS XML.", e);
				handler.error = ESmsSyncFailureReason.eSmsSyncFailureReason_Unknown;
			}
		}
		return handler;
	}

	/**
	 * Requests SMS threads from server
	 */
	private void requestSmsThreads()
	{
		new AsyncTask<Void, Void, HashMap<String, Object>>()
		{
			@Override
			protected HashMap<String, Object> doInBackground(Void... params)
			{
				ArrayList<Pair<String, String>> rogersExtIds;

				// The IM update lock keeps this database read from interleaving with IM updates.
				// It is released in finally, even if the read throws.
				Lock lock = mController.getImCtrl().getEvents().getImUpdateLock();
				lock.lock();
				try
				{
					// mIMDBHelper is assigned only once provisioning reports LoggedIn, so this
					// must not run before login.
					rogersExtIds = mIMDBHelper.getRogersExtIdsPairs();
				}
				finally
				{
					lock.unlock();
				}

				return updateSmsThreads(rogersExtIds);
			}

			@Override
			protected void onPostExecute(HashMap<String, Object> request)
			{
				// A null map means the POST body could not be built. No request is sent and the
				// state is left unchanged.
				if (request != null)
				{
					String body = (String) request.get("body");
					int requested = (Integer) request.get("requested");
					int count = (Integer) request.get("count");
					int offset = (Integer) request.get("offset");
					smsThreadsRequest(mSettingsCtrl.getStr(ESetting.RogersPortalApiBaseURL), body,
							requested, count, offset);
				}
			}

		}.execute(new Void[0]);
	}

	private void smsMessagesOlderOrEqualRequest(String rogerseBaseUrl, String threadId, String newestMessageId)
	{
		// Fixed page of 20 messages from offset 0.
		smsMessagesOlderOrEqualRequest(rogerseBaseUrl, threadId, newestMessageId, 20, 0);
	}

	/**
	 * Requests SMS History threads from server
	 */
	private void smsMessagesOlderOrEqualRequest(String rogerseBaseUrl, final String aThreadId, String newestMessageId,
			final int aCount, final int aOffset)
	{
		if (!TextUtils.isEmpty(rogerseBaseUrl))
		{
			String smsMessagesURL = rogerseBaseUrl + String.format(Locale.US, "/sms/threads/%s?count=%d&offset=%d&newestMessageId=%s",
							aThreadId, aCount, aOffset, newestMessageId);
			// With no password, or when not logged in, no request is sent and the observer gets no
			// callback.
			if (!TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.ProvisioningPassword)))
			{
				// Ensure we are logged in
				EProvisioningLoginState loginState = mController.getProvisioningCtrl().getEvents().getLoginState();
				if (EProvisioningLoginState.LoggedIn == loginState)
				{
					// Construct HTTP request with authorization header
					HttpRequestParams request = HttpAuthUtil.getRogersHTTPAuthParams(smsMessagesURL,
							mSettingsCtrl.getStr(ESetting.ProvisioningUsername), mSettingsCtrl.getStr(ESetting.ProvisioningPassword));

					request.setRequestPriority(ERequestPriority.UIForeground);
					request.setRequestType(ERequestType.String);

					HttpRequestManager mgr = HttpRequestManager.getInstance(mController);
					mgr.newRequest(request, new Response.Listener<String>()
					{
						@Override
						public void onResponse(String response)
						{
							new SmsMessagesOlderOrEqualRequestAsync(aThreadId, aCount, aCount, aOffset).execute(response);
						}
					}, new Response.ErrorListener()
					{
						@Override
						public void onErrorResponse(VolleyError error)
						{
							// A network error becomes an empty response, which the parser reports
							// as Unavailable. The observer then gets
							// onFailedToRetrieveSmsMessagesOlderOrEqual.
							new SmsMessagesOlderOrEqualRequestAsync(aThreadId, aCount, aCount, aOffset).execute("");
						}
					}, null);
				}
			}
		}
	}

	/**
	 * Posts the known thread and message ids to the server and requests the
	 * SMS threads; failed requests are retried with an increasing delay
	 */
	private void smsThreadsRequest(String rogerseBaseUrl, String body, final int aRequested, final int aCount, final int aOffset)
	{
		if (!TextUtils.isEmpty(rogerseBaseUrl))
		{
			// Recorded on every thread request, even one that is not sent because of the login
			// checks below.
			mSmsSyncRequestDate = new Date();

			// Drops the last two characters of the base URL so the v2 path takes their place. The
			// setting must be at least two characters long, or substring throws.
			String accountThreadsURL = rogerseBaseUrl.substring(0, rogerseBaseUrl.length() - 2) + 
					String.format(Locale.US, "v2/sms/threads?maxMessagesPerThread=%d&count=%d&offset=%d", aRequested, aCount, aOffset);
			if (!TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.ProvisioningPassword)))
			{
				// Ensure we are logged in
				EProvisioningLoginState loginState = mController.getProvisioningCtrl().getEvents().getLoginState();

				if (EProvisioningLoginState.LoggedIn == loginState)
				{
					// Change the state to "polling the server"
					mSmsSyncState = ESmsSyncStatus.eSmsSyncState_PollingServer;
					// Construct HTTP request with authorization header
					HttpRequestParams request = HttpAuthUtil.getRogersHTTPAuthParams(accountThreadsURL, mSettingsCtrl.getStr(ESetting.ProvisioningUsername), mSettingsCtrl.getStr(ESetting.ProvisioningPassword));
					request.setMethod(EHttpOperationType.EHttpPost);
					// Background priority, while history requests use UIForeground.
					request.setRequestPriority(ERequestPriority.Background);
					request.setRequestType(ERequestType.String);
					request.setContentType("application/xml");
					request.setBody(body.getBytes());
					HttpRequestManager mgr = HttpRequestManager.getInstance(mController);

					mgr.newRequest(request, new Response.Listener<String>()
					{
						@Override
						public void onResponse(String response)
						{
							new SmsThreadsRequestAsync(aRequested, aCount, aOffset).execute(response);
							// After a success the next failure waits 1 ms, then 2, 4 and so on.
							backoff = 1;
						}
					}, new Response.ErrorListener()
					{
						@Override
						public void onErrorResponse(VolleyError error)
						{
							// The request is not resent here: after the current backoff delay, an
							// empty string is handed to the parser, which reports Unavailable, so
							// the observer gets onSmsSyncFailed.
							mScheduler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									new SmsThreadsRequestAsync(aRequested, aCount, aOffset).execute("");

								}
							}, backoff);
							// Starting from 100 the delays run 100, 200, 400 and so on; the
							// sixteenth value would be 3,276,800 ms, so the cap of 1,800,000 ms
							// (30 minutes) applies from there. The cap keeps the int from
							// overflowing.
							backoff *= 2;
							backoff = Math.min(backoff, 30 * 60 * 1000);
						}
					}, null);
				}
			}
		}
	}

	private HashMap<String, Object> updateSmsThreads(ArrayList<Pair<String, String>> rogersExtIds)
	{
		return updateSmsThreads(rogersExtIds, null, null, null);
	}
	
	/**
	 * Builds the XML POST body with the known thread and message ids
	 */
	private HashMap<String, Object> updateSmsThreads(ArrayList<Pair<String, String>> rogersExtIds, Integer requested, Integer count, Integer offset)
	{
		HashMap<String, Object> toRet = null;
		String body;
		try
		{
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			// Only the root element is namespaced with the ns2 prefix. The child elements are
			// created without a namespace.
			Element threadIds = doc.createElementNS("urn:com:rogers:rci:cloe:sms:model:schema:v2", "ns2:ThreadedMessageIds");
			doc.appendChild(threadIds);
			// One ThreadedMessageId per pair: first goes into ThreadId, second into MessageId. An
			// empty list gives a root element with no children.
			for (Pair<String, String> rogersExtId : rogersExtIds)
			{
				Element threadedMessageId = doc.createElement("ThreadedMessageId");
				threadIds.appendChild(threadedMessageId);
				
				Element threadId = doc.createElement("ThreadId");
				threadId.setTextContent(rogersExtId.first);
				threadedMessageId.appendChild(threadId);
				
				Element messageId = doc.createElement("MessageId");
				messageId.setTextContent(rogersExtId.second);
				threadedMessageId.appendChild(messageId);
			}

			TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();
			Properties props = new Properties();
			props.setProperty(OutputKeys.INDENT, "no");
			props.setProperty(OutputKeys.METHOD, "xml");
			// The XML declaration is written, and it declares UTF-8.
			props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			props.setProperty(OutputKeys.VERSION, "1.0");
			props.setProperty(OutputKeys.ENCODING, "UTF-8");
			trans.setOutputProperties(props);

			DOMSource source = new DOMSource(doc.getDocumentElement());
			StringWriter stringWriter = new StringWriter();
			StreamResult result = new StreamResult(stringWriter);
			trans.transform(source, result);
			body = stringWriter.toString();
			// Missing arguments default to 20 per thread, a count of 1,000,000 and offset 0.
			int aRequested = requested != null ? requested : 20;
			int aCount = count != null ? count : 1000000; // One million - max
															// range
			int aOffset = offset != null ? offset : 0;
			toRet = new HashMap<String, Object>();
			toRet.put("body", body);
			toRet.put("requested", aRequested);
			toRet.put("count", aCount);
			toRet.put("offset", aOffset);
		}
		catch (Exception e)
		{
			Log.e("SmsSyncController", "Could not generate POST body for SMS incremental sync", e);
			toRet = null;
		}
		return toRet;
	}


	/**
	 * AsyncTask class to implement the retrieval of more historical SMS from
	 * Cloe and parse the response
	 */
	private class SmsMessagesOlderOrEqualRequestAsync extends AsyncTask<String, Void, SmsXmlHandler>
	{
		private String mThreadId;
		public int mCount = 20;
		public int mOffset = 0;
		public int mRequested = 20;

		public SmsMessagesOlderOrEqualRequestAsync(String aThreadId, int aRequested, int aCount, int aOffset)
		{
			mThreadId = aThreadId;
			mCount = aCount;
			mOffset = aOffset;
			mRequested = aRequested;
		}

		@Override
		protected SmsXmlHandler doInBackground(String... params)
		{
			return parseResponse(params[0], mRequested, mOffset, mCount);
		}

		@Override
		protected void onPostExecute(SmsXmlHandler result)
		{
			// If there was an error, notify the user
			if (result.error != null)
			{
				if (ESmsSyncFailureReason.eSmsSyncFailureReason_Unavailable == result.error)
				{
					Log.e("SmsSyncController", "parseSmsMessagesOlderOrEqualResponse - response is empty");
				}
				else
				{
					Log.e("SmsSyncController", "parseSmsMessagesOlderOrEqualResponse - exception while parsing XML");
				}

				fireOnFailedToRetrieveSmsMessagesOlderOrEqual(mThreadId);
			}
			else
			{
				mSmsMessagesParsedResult = result.getParsedMessagesResults();

				// Notify of success only if there are messages returned
				if (mSmsMessagesParsedResult != null)
				{
					// An empty message list is reported to the observer as a failure, not as a
					// retrieval.
					if (mSmsMessagesParsedResult.getMessages().size() > 0)
					{
						fireOnSmsMessagesOlderOrEqualRetrieved(mSmsMessagesParsedResult, mThreadId);
					}
					else
					{
						Log.d("SmsSyncController", "parseSmsMessagesOlderOrEqualResponse - returned empty message list");
						fireOnFailedToRetrieveSmsMessagesOlderOrEqual(mThreadId);
					}
				}
			}
		}
	}

	/**
	 * AsyncTask class to implement the retrieval of Message Threads from Cloe
	 * and parse the response
	 */
	private class SmsThreadsRequestAsync extends AsyncTask<String, Void, SmsXmlHandler>
	{
		public int mCount = 1000000;
		public int mOffset = 0;
		public int mRequested = 20;

		public SmsThreadsRequestAsync(int aRequested, int aCount, int aOffset)
		{
			mCount = aCount;
			mOffset = aOffset;
			mRequested = aRequested;
		}

		@Override
		protected SmsXmlHandler doInBackground(String... params)
		{
			return parseResponse(params[0], mRequested, mOffset, mCount);
		}

		@Override
		protected void onPostExecute(SmsXmlHandler result)
		{
			// If there was an error, notify the user
			if (result.error != null)
			{
				if (ESmsSyncFailureReason.eSmsSyncFailureReason_Unavailable == result.error)
				{
                    Log.e("SmsSyncController", "parseSmsThreadsResponse - response is empty");
				}
				else
				{
                    Log.e("SmsSyncController", "parseSmsThreadsResponse - exception while parsing XML");
				}

				// Only change state to IDLE if we're still connected to data
				if (mDataConnected == true)
				{
					mSmsSyncState = ESmsSyncStatus.eSmsSyncState_Idle;
				}
				fireOnSmsSyncFailed(result.error);
			}
			else
			{
				// With no parse error, the threads result is used without a null check.
				mSmsThreadsParsedResult = result.getParsedThreadsResults();
				// Check whether server has finished querying CLOE for all
				// message threads
				if (mSmsThreadsParsedResult.getServerSideSyncCompleted())
				{
					// Notify of success only if there are threads returned
					if (mSmsThreadsParsedResult.getThreadCount() < 0)
					{
						Log.d("SmsSyncController", "No threads returned for account - Threads are NULL");
						mSmsSyncState = ESmsSyncStatus.eSmsSyncState_Idle;
						fireOnSmsSyncFailed(ESmsSyncFailureReason.eSmsSyncFailureReason_Unavailable);
					}
					else
					{
						// The state stays here until smsSyncSucceeded is called. Until then
						// startSmsSync only logs and sends nothing.
						mSmsSyncState = ESmsSyncStatus.eSmsSyncState_ProcessingSyncResults;
						fireOnSmsThreadsRetrieved(mSmsThreadsParsedResult);
					}
				}
				// Server does not have the SMS Thread list ready yet
				else if (ESmsSyncStatus.eSmsSyncState_PollingServer == mSmsSyncState)
				{
					Log.d("SmsSyncController", "Server does not have SMS thread list ready; checking back later");
					createSmsThreadsPollingTimer();
				}
				else
				{
					mSmsSyncState = ESmsSyncStatus.eSmsSyncState_Idle;
				}
			}
		}
	}

	/* End - Private Functions */

	/* Start - Public Functions */

	@Override
	public boolean canRequestMoreMessages()
	{
		return EConnType.None != mNetworkCtrl.getConnectionStatus();
	}

	@Override
	public SmsSyncController getEvents()
	{
		return this;
	}

	@Override
	public Date getSmsSyncRequestDate()
	{
		return mSmsSyncRequestDate;
	}

	@Override
	public void onConnectionLost(String reason)
	{
		// Do nothing
	}

	@Override
	public void onDataConnected(EConnType eCnType)
	{
		// Resume only acts from PausedPolling. In any other state it logs a warning and does
		// nothing.
		if (eCnType != EConnType.None)
		{
			mDataConnected = true;

			resumeSmsSync();
		}
	}

	@Override
	public void onDataDisconnected()
	{
		pauseSmsSync();
		// The flag is cleared after pausing. While it is false, a failed thread response leaves
		// the paused state untouched.
		mDataConnected = false;
	}

	@Override
	public void onProvisioningError(ProvisioningError eError)
	{
		// Do nothing
	}

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState eLoginState)
	{
		if (eLoginState == EProvisioningLoginState.LoggedIn)
		{
			mIMDBHelper = ImDatabaseHelper.getInstance(mController, mSettingsCtrl.getStr(ESetting.ProvisioningUsername));
		}
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> controller)
	{
		mController.getNetworkCtrl().getObservable().detachObserver(this);
		mController.getProvisioningCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void pauseSmsSync()
	{
		if (ESmsSyncStatus.eSmsSyncState_PollingServer == mSmsSyncState)
		{
            Log.d("SmsSyncController", "State change from polling to paused");
			cancelSmsThreadsPollingTimer();
			mSmsSyncState = ESmsSyncStatus.eSmsSyncState_PausedPolling;
			// This flag is set here but is not read anywhere in this class.
			mIsSmsSyncScheduled = true;

			fireOnSmsSyncPaused();
		}
		else
		{
            Log.w("SmsSyncController", "Invalid state change from " + mSmsSyncState + " to paused");
		}
	}
	
	@Override
	public void requestSmsMessagesOlderOrEqual(ImSession session, int count, int offset)
	{
		String rogersBasePath = mSettingsCtrl.getStr(ESetting.RogersPortalApiBaseURL);
		// This needs mIMDBHelper, which is set only after login.
		String newestMessageId = mIMDBHelper.getRogersNewestExtId(session);
		smsMessagesOlderOrEqualRequest(rogersBasePath, session.getExternalId(), newestMessageId, count, offset);
	}

	public void resumeSmsSync()
	{

		if (ESmsSyncStatus.eSmsSyncState_PausedPolling == mSmsSyncState)
		{
			Log.d("SmsSyncController", "State change from paused to polling");
			requestSmsThreads();
			fireOnSmsSyncResumed();
		}
		else
		{
            Log.w("SmsSyncController", "Invalid state change from " + mSmsSyncState + " to polling");
		}
	}

	@Override
	public void shutDown() throws Throwable
	{
	}

	@Override
	public void smsSyncSucceeded(Date smsSyncSuccesdDate)
	{
		Log.d("SmsSyncController", "Message threads successfully synchronized");
		mSmsSyncSucceededDate = smsSyncSuccesdDate;
		mSmsSyncState = ESmsSyncStatus.eSmsSyncState_Idle;

		fireOnSmsSyncSucceeded();
	}

	@Override
	public void startSmsSync()
	{
		// Without data the sync fails at once with NoInternet and is forced to Idle, whatever
		// state it was in.
		if (mDataConnected == false)
		{
			Log.d("SmsSyncController", "SMS Sync Failed Due to No Internet Connection");
			fireOnSmsSyncFailed(ESmsSyncFailureReason.eSmsSyncFailureReason_NoInternet);
			
			mSmsSyncState = ESmsSyncStatus.eSmsSyncState_Idle;
		}
		else if (ESmsSyncStatus.eSmsSyncState_Idle == mSmsSyncState)
		{
			Log.d("SmsSyncController", "State change from idle to polling");
			requestSmsThreads();
		}
		else if (ESmsSyncStatus.eSmsSyncState_PausedPolling == mSmsSyncState)
		{
			resumeSmsSync();
		}
		else
		{
            Log.w("SmsSyncController", "Invalid state change from " + mSmsSyncState + " to polling");
		}
	}
}
