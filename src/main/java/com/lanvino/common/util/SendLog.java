/*
 * Gathers the app's log files into a temporary zip archive on a background thread, uploads it over
 * HTTP and reports progress to one ISendLogObserver. Control passes from sendLog to run on the
 * worker thread, back through mHandler to checkLogDir, and then through the HttpOperation
 * callbacks. Those callbacks pick the next request by comparing the finished operation with the
 * operation fields. The server directory is checked with a HEAD request, created one level at a
 * time if missing, and the archive is PUT under it; when simplified sending is on, a POST follows.
 * setObserver must be called before sendLog, and the token and mRegularLogSent fields carry state
 * from the first upload to the second.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.http.EHttpOperationType;
import com.lanvino.common.util.http.sendlog.HttpOperation;
import com.lanvino.common.util.http.sendlog.IHttpOperationObserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Acts both as the Runnable that builds the archive and as the observer of every HttpOperation it
 * creates.
 */
public class SendLog implements IHttpOperationObserver, Runnable {
	private static final String TAG = "SendLog";
	private static final String LOG_SERVER_URL = "https://logs.vendor.example/androidlogs";

	private String mStrUsername;
	private String mStrSipDomain;
	private String httpUserAgent;
	
	/**
	 * Starts from the constructor argument; after that, only setParams4SimplifiedLog can change
	 * it, and only from true to false, when the simplified-log parameters are incomplete.
	 */
	private boolean mSendSimplified = false;
	/**
	 * Stays true unless the regular PUT fails while simplified sending is on. The
	 * simplified-upload callbacks read it to choose between success and the two failure messages.
	 */
	private boolean mRegularLogSent = true;
	/**
	 * Upper-cased random hex made for each upload. It names the archive on the server and is
	 * handed back to the observer as the operation's user data.
	 */
	private String token;

	private Thread mCreateArchiveThread;

	private ISendLogObserver mObserver;
	/**
	 * Written by cancel and read by the worker thread before each file and each buffer read, hence
	 * volatile.
	 */
	private volatile boolean mCancelOperation;
	HttpOperation mCheckLogDirOperation;
	HttpOperation mCreateLogDirOperation1;
	HttpOperation mCreateLogDirOperation2;
	HttpOperation mSendLogOperation;
	HttpOperation mSendSimplifiedLogOperation;
	
	private String serverURL_4Simplified = null;
	private String domain_4Simplified = null;
	private String user_4Simplified = null;
	private String postUser_4Simplified = null;
	private String postPass_4Simplified = null; 

	public SendLog(String strUsername, String strSipDomain, String httpUserAgent, boolean sendSimplifiedLog) {
		mStrUsername = strUsername;
		mStrSipDomain = strSipDomain;
		this.httpUserAgent = httpUserAgent;
		mSendSimplified = sendSimplifiedLog;
	}
	
	@Override
	public void OnHttpOperationFailed(HttpOperation operationBase, BriaError error) {
		if(operationBase == mCheckLogDirOperation) {
			// If the log dir does not exist, create it.
			if (error.getStatus() == HttpURLConnection.HTTP_NOT_FOUND) {
				createLogDirLevel1();
				return;
			}
		}
		else if(operationBase == mCreateLogDirOperation1) {
			// If first path component exists, create the second component.
			if (error.getStatus() == HttpURLConnection.HTTP_BAD_METHOD) {
				createLogDirLevel2();
				return;
			}
		}
		else if(operationBase == mSendLogOperation) {
			// With simplified sending on, a failed PUT is not reported yet. The flag records it,
			// and the simplified upload is still tried so the observer gets one combined outcome.
			if (mSendSimplified) {
				mRegularLogSent = false;
				sendSimplifiedLogToServer();
				return;
			}
		}
		else if(operationBase == mSendSimplifiedLogOperation) {
			if (mRegularLogSent) {
				// Regular log OK, simplified log failed
				String messageFormat = Utils.getResourceString("msgSendingSimplifiedLogFailure");
				// The format receives the token and the HTTP status of the failed simplified
				// upload.
				mObserver.OnSendLogFailed(String.format(messageFormat, token, error.getStatus()));
				return;
			}
			else {
				// Simplified log failed, regular log failed
				String messageFormat = Utils.getResourceString("msgSendingBothLogsFailure");
				mObserver.OnSendLogFailed(String.format(messageFormat, token, error.getStatus()));
				return;
			}
		}
		
		mObserver.OnSendLogFailed(""); 
	}

	@Override
	public void OnHttpOperationSucceeded(HttpOperation operationBase) {
		if(operationBase == mCheckLogDirOperation) {
			// The dir exists. Send the log.
			sendLogToServer();
		}
		else if(operationBase == mCreateLogDirOperation1) {
			createLogDirLevel2();
		}
		else if(operationBase == mCreateLogDirOperation2) {
			sendLogToServer();
		}
		else if(operationBase == mSendLogOperation) {
			// The local archive is removed as soon as it is uploaded, before any further request.
			deleteArchive();
						
			if (!mSendSimplified) {
				mObserver.OnSendLogSuccess(operationBase.getUserDataString());
			} else {			
				// Send other log
				sendSimplifiedLogToServer();
			}
		}
		else if(operationBase == mSendSimplifiedLogOperation) {
			if (mRegularLogSent) {
				mObserver.OnSendLogSuccess(operationBase.getUserDataString());
			}
			else {
				// Reached when the regular PUT failed earlier but the simplified POST worked, so
				// the overall result is still a failure that names the token.
				String messageFormat = Utils.getResourceString("msgSendingDebugLogFailure");
				mObserver.OnSendLogFailed(String.format(messageFormat, token));
			}
			
		}
	}
	
	/**
	 * Stops the worker through the flag and cancels every operation created so far, deleting the
	 * local archive alongside each archive-related one. The simplified POST does not use the
	 * archive, so it is only cancelled. Notifies the observer and returns true in every case.
	 */
	public boolean cancel() {
		if (mCreateArchiveThread != null && mCreateArchiveThread.isAlive()) {
			mCancelOperation = true;			
			// Dropping the reference means a later cancel will not set the flag through this
			// branch again.
			mCreateArchiveThread = null;
		}
		if (mCheckLogDirOperation != null) {
			mCheckLogDirOperation.cancel();
			deleteArchive();
		}
		if (mCreateLogDirOperation1 != null) {
			mCreateLogDirOperation1.cancel();	
			deleteArchive();
		}
		if (mCreateLogDirOperation2 != null) {
			mCreateLogDirOperation2.cancel();
			deleteArchive();
		}
		if (mSendLogOperation != null) {
			mSendLogOperation.cancel();
			deleteArchive();
		}
		if (mSendSimplifiedLogOperation != null) {
			mSendSimplifiedLogOperation.cancel();
		}

		mObserver.OnSendLogCanceled();
		return true;
	}

	@Override
	public void run() {
		ZipOutputStream zipos = null;
		try {
			Log.obtainSystemLog();

			zipos = createArchive();

			List<String> fileList = Log.getFileList();
			// A null or empty list is reported as a failure; the finally block still closes the
			// empty archive stream.
			if(fileList == null || fileList.isEmpty()){
				Log.e(TAG,"File list is empty");
				mHandler.sendMessage(mHandler.obtainMessage(2, new BriaError(BriaError.EErrorType.EERROR_GENERIC, 0, "File list empty")));
				return;
			}

			if(!addFilesToArchive(zipos, fileList)) {
				mHandler.sendMessage(mHandler.obtainMessage(3)); //CANCEL
			} else {
				// The stream is closed before the success message so the zip is complete on disk
				// before the upload chain starts.
				zipos.close();
				mHandler.sendMessage(mHandler.obtainMessage(1)); //SUCCESS
			}

		} catch (FileNotFoundException e) {
			mHandler.sendMessage(mHandler.obtainMessage(2, new BriaError(BriaError.EErrorType.EERROR_GENERIC, 0, e.getLocalizedMessage())));
		} catch (IOException e) {
			mHandler.sendMessage(mHandler.obtainMessage(2, new BriaError(BriaError.EErrorType.EERROR_GENERIC, 0, e.getLocalizedMessage())));
		} finally {
			// Closes the archive on every path, including errors and cancel.
			if (zipos != null) {
				try {
					zipos.close();
				} catch (IOException e) {
					Log.e(TAG, "Failed to close archive: " + e.getLocalizedMessage());
				}
			}
		}
	}
	
	/**
	 * Copies each listed file into its own zip entry named by its path, in list order, through a
	 * 64 KiB buffer. The cancel flag is checked before each file and before each read, so a cancel
	 * can leave a partial entry, and the method then returns false. Returns true only if the flag
	 * stayed clear to the end. A file that cannot be opened or read throws to run.
	 */
	private boolean addFilesToArchive(ZipOutputStream zipos, List<String> fileList) throws FileNotFoundException, IOException {
		int BUFFER_SIZE = 65536;
		byte[] buffer = new byte[BUFFER_SIZE];
		int bytesRead;
		int bytesWritten;
		InputStream streamIn;
		int i = 1;
		boolean allFiles = true;
		
		for(ListIterator<String> iter = fileList.listIterator(); iter.hasNext() && !mCancelOperation; i++) {
			// Now open an input file for each iteration of this loop
			final String tempFile = iter.next();	
            streamIn = MdmUtils.getAppropriateFileUtils().openInputStream(Utils.getContext(), tempFile);
            BufferedInputStream inputStream = new BufferedInputStream(streamIn, BUFFER_SIZE);
			
			ZipEntry ze = new ZipEntry(tempFile);
			zipos.putNextEntry(ze);
			bytesWritten = 0;
			while ((bytesRead = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1 && !mCancelOperation) {
				zipos.write(buffer, 0, bytesRead);
				bytesWritten += bytesRead;
			}
			inputStream.close();
						
		}
		if (mCancelOperation) {
			allFiles = false;
		}
		return allFiles;
	}
	
	/**
	 * Opens the temporary archive in private mode and wraps it in a zip stream with a 64 KiB
	 * buffer; deleteArchive and sendLogToServer use the same file name under
	 * Utils.getFilesDirectory().
	 */
	private ZipOutputStream createArchive() throws FileNotFoundException {
		OutputStream streamOut = MdmUtils.getAppropriateFileUtils().openOutputStream(Utils.getContext(), "Bria-temp.zip",
				Context.MODE_PRIVATE);
		int BUFFER_SIZE = 65536;
		BufferedOutputStream outStream = new BufferedOutputStream(streamOut, BUFFER_SIZE);
		return new ZipOutputStream(outStream);
	}

	/**
	 * Logs the parameters with the password masked. Returns true only when the server URL, domain
	 * and user name are all non-empty; the POST credentials are not required.
	 */
	private boolean simplifiedLogParametersReady(){
		Log.d(TAG, String.format("simplifiedLogParametersReady() url=%s, domain=%s, user=%s, postUser=%s, postPassword=%s",
				serverURL_4Simplified, domain_4Simplified, user_4Simplified, postUser_4Simplified,
				TextUtils.isEmpty(postPass_4Simplified) ? "" : "***"));
	
		// SimplifiedLog feature need at least 3 parameters ready:
		if( !TextUtils.isEmpty(serverURL_4Simplified)  &&
				!TextUtils.isEmpty(domain_4Simplified) &&
				!TextUtils.isEmpty(user_4Simplified) )
			return true;
		else
			return false;
	}
	
	/**
	 * Created without a looper argument, so its messages run on the thread that constructed this
	 * SendLog, and that thread then drives the HTTP chain. Message 1 reports the archive and
	 * starts the directory check; message 2 reports that the archive could not be made.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1: {
					mObserver.OnSendLogArchiveCreated();
					checkLogDir();
					break;
				}
				case 2: {
					mObserver.OnSendLogArchiveCreationFailed();
					break;
				}
			}
		}
	};

	/**
	 * Returns false without starting anything if no observer is set. Otherwise it starts a new
	 * archive thread and returns true at once; results arrive through the observer.
	 */
	public boolean sendLog() {
		if(mObserver == null) {
			return false;
		}

		mCreateArchiveThread = new Thread(this);
		mCreateArchiveThread.setName("CreateArchiveThread");
		mCreateArchiveThread.start();

		return true;
	}
	
	/**
	 * Builds "appName/domain", with spaces in the app name turned into underscores and "_unknown"
	 * for an empty domain; for example, app "My App" and domain "" give "My_App/_unknown".
	 */
	private String getLogPath() {

		StringBuilder logPath = new StringBuilder(100);
		logPath.append(Utils.getApplicationName().replace(' ', '_'));
		logPath.append('/');
		logPath.append(mStrSipDomain.length() > 0? mStrSipDomain: "_unknown");

		return logPath.toString();
	}
	
	/**
	 * Builds "user_deviceId_token.zip", with "_unknown" for an empty user name and the device id
	 * taken from TelephonyManager; for example, user "user1" and token "A1B2" give
	 * "user1_<deviceId>_A1B2.zip".
	 */
	private String getLogName(String token) {

		StringBuilder logName = new StringBuilder(100);
		TelephonyManager tm = (TelephonyManager) Utils.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();

		logName.append(mStrUsername.length() > 0 ? mStrUsername : "_unknown");
		logName.append('_');
		logName.append(deviceId);
		logName.append('_');
		logName.append(token);
		logName.append(".zip");
		logName.trimToSize();

		return logName.toString();
	}

	/**
	 * Starts the chain with a HEAD request on the full two-level directory URL. If the request
	 * cannot be sent, the observer is told at once through the overload with no message.
	 */
	private void checkLogDir() {

		String url = String.format("%s/%s",
				LOG_SERVER_URL,
				getLogPath());

		// The URL is logged only under a trial license.
		if(LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial) {
			Log.d(TAG, "checkLogDir() url=" + url);
		}

		mCheckLogDirOperation = new HttpOperation(EHttpOperationType.EHttpHead, url, httpUserAgent);
		mCheckLogDirOperation.setObserver(this);
		if(!mCheckLogDirOperation.sendRequest()) {
			mObserver.OnSendLogFailed();
		}
	}
	
	/**
	 * Creates only the top level (the app name with underscores), because the second level needs
	 * it to exist first.
	 */
	private void createLogDirLevel1() {

		String url = String.format("%s/%s",
				LOG_SERVER_URL,
				Utils.getApplicationName().replace(' ', '_'));

		if(LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial) {
			Log.d(TAG, "createLogDirLevel1() url=" + url);
		}

		mCreateLogDirOperation1 = new HttpOperation(EHttpOperationType.EHttpMakeDir, url, httpUserAgent);
		mCreateLogDirOperation1.setObserver(this);
		if(!mCreateLogDirOperation1.sendRequest()) {
			mObserver.OnSendLogFailed();
		}
	}

	/**
	 * Creates the full app/domain directory; success leads to the PUT and failure to a generic
	 * failure.
	 */
	private void createLogDirLevel2() {

		String url = String.format("%s/%s",
				LOG_SERVER_URL,
				getLogPath());

		if(LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial) {
			Log.d(TAG, "createLogDirLevel2() url=" + url);
		}

		mCreateLogDirOperation2 = new HttpOperation(EHttpOperationType.EHttpMakeDir, url, httpUserAgent);
		mCreateLogDirOperation2.setObserver(this);
		if(!mCreateLogDirOperation2.sendRequest()) {
			mObserver.OnSendLogFailed();
		}
	}
	
	/**
	 * Deletes the temporary archive if it exists as a regular file; with no archive present it
	 * does nothing.
	 */
	private void deleteArchive() {
		String fileName = Utils.getFilesDirectory() + File.separatorChar + "Bria-temp.zip";
		File fileToDelete = MdmUtils.getAppropriateFileUtils().newFile(fileName);
		if (fileToDelete.isFile()) {
			fileToDelete.delete();
		}
	}

	/**
	 * Makes a fresh token for every PUT and keeps it in the field, so the simplified POST that
	 * follows reuses it.
	 */
	private void sendLogToServer() {

		// Build the upload url.
		token = Utils.makeRandomHex(8);
		token = token.toUpperCase();
		
		String url = String.format("%s/%s/%s",
				LOG_SERVER_URL,
				getLogPath(),
				getLogName(token));

		if(LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial) {
			Log.d(TAG, "sendLogToServer() url=" + url);
		}

		// Put the archive on the server
        mSendLogOperation = new HttpOperation(EHttpOperationType.EHttpPut, url, httpUserAgent);
        mSendLogOperation.setObserver(SendLog.this);
		mSendLogOperation.setUserDataString(token);

		// The request body is the archive, read from the app's files directory under the fixed
		// temporary name.
		String fileName = Utils.getFilesDirectory() + File.separatorChar + "Bria-temp.zip";
		File file = new File(fileName);
        mSendLogOperation.setRequestBodyFile(file);
        if(!mSendLogOperation.sendRequest()) {
        	mObserver.OnSendLogFailed();
        }
	
	}
	
	/**
	 * POSTs the simplified log file, with query parameters built from the values given to
	 * setParams4SimplifiedLog. It reuses the token from the PUT and makes a new one only if no PUT
	 * has run.
	 */
	private void sendSimplifiedLogToServer() {
		
		if (token == null) {
			token = Utils.makeRandomHex(8);
			token = token.toUpperCase();
		}

		String appName = Utils.getApplicationName();
		String postUser = "";
		
		try {
			// If UTF-8 encoding throws, the app name stays unencoded and the user stays empty; the
			// domain, token and device id are never encoded.
			appName = URLEncoder.encode(appName, "UTF-8");
			postUser = URLEncoder.encode(user_4Simplified, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "sendSimplifiedLogToServer() UnsupportedEncodingException: " + "UTF-8");
		}
		
		// parameters 
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("user", postUser);
		paramMap.put("domain", domain_4Simplified);
		paramMap.put("token", token);
		paramMap.put("device", Utils.getDeviceId());
		paramMap.put("app", appName);
		
		// build url with parameters
		final char AND = '&';
		final char EQUAL = '=';
		final char QUESTION_MARK = '?';

		// Pairs are appended in HashMap order, which is unspecified, each one followed by '&'. The
		// map always has five entries, so there is always a final '&' to strip; for example,
		// "url?user=u&token=T&...&app=A&" becomes "url?user=u&token=T&...&app=A".
		String url = serverURL_4Simplified + QUESTION_MARK;	
		
		for(String param : paramMap.keySet()) {
			url += param + EQUAL + paramMap.get(param) + AND; 
		}

		// remove the last character '&'
		url = url.substring(0, url.length() - 1);

		// Send Simplified log to server
		mSendSimplifiedLogOperation = new HttpOperation(EHttpOperationType.EHttpPost4Simplified, url, httpUserAgent);
		mSendSimplifiedLogOperation.setObserver(SendLog.this);
		mSendSimplifiedLogOperation.setUserDataString(token);
		// The POST credentials are passed to the operation separately, not in the query string.
		mSendSimplifiedLogOperation.setPostUsernameAndPass( postUser_4Simplified, postPass_4Simplified );
		
		File file = MdmUtils.getAppropriateFileUtils().newFile(Log.getSimplifiedFilePath());
		Log.d(TAG, "sendSimplifiedLogToServer() url=" + url + " , file=" + file.getPath());
		mSendSimplifiedLogOperation.setRequestBodyFile(file);
		if(!mSendSimplifiedLogOperation.sendRequest()) 
		{
			mObserver.OnSendLogFailed();
		}
		
	}	
	

	public void setObserver(ISendLogObserver observer) {
		mObserver = observer;
	}
	
	/**
	 * Stores the simplified-upload settings and falls back to the SIP domain when the domain is
	 * empty. The flag is only recomputed while it is already true, so these settings can switch
	 * simplified sending off but never on. Call this before sendLog.
	 */
	public void setParams4SimplifiedLog(String serverURL, String domain, String userName, String postUser, String postPass) {
		serverURL_4Simplified = serverURL;
		domain_4Simplified = domain;
		user_4Simplified = userName;
		postUser_4Simplified = postUser;
		postPass_4Simplified = postPass;
		
		// if domain is empty, use primary account's domain
		if ( TextUtils.isEmpty(domain) ) {
			Log.d(TAG, "setParams4SimplifiedLog() Domain is null, using primary account domain instead: " + mStrSipDomain);
			domain_4Simplified = mStrSipDomain;
		}
		
		// Feature "Send simplified log" need:
		// 	1. mSendSimplified boolean variable to be true
		// 	2. serverURL, userDomain and userName are not empty
		if( mSendSimplified ) {
			mSendSimplified = simplifiedLogParametersReady();
		}
	}
	
}
