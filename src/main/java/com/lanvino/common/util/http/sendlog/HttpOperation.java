/*
 * Runs one HTTP request (GET, POST, PUT, HEAD, MKCOL or a chunked log-upload POST) on its own
 * thread and reports the outcome to an observer. Callers set the observer, body and credentials,
 * then call sendRequest, which builds the Apache request, adds headers and starts a thread that
 * runs run(). run() builds a client, retries on IOException, and posts success or failure messages
 * to mHandler. mHandler invokes the observer on the thread that created the operation. mThread and
 * mTransactionCanceled are shared with cancel(): clearing them stops the retry loop and drops any
 * pending callbacks.
 */
package com.lanvino.common.util.http.sendlog;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lanvino.common.mdm.MdmHttpUtils;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.BriaHttpError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.EHttpOperationType;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HttpOperation implements Runnable {
	/**
	 * Incremented by each constructor; the resulting id only names the worker thread.
	 */
	private static int sTransId = 0;

	private int mTransactionId;

	private DefaultHttpClient mHttpClient;

	private EHttpOperationType mType;
	private String mUrl;

	private IHttpOperationObserver mObserver;

	private HttpUriRequest mHttpRequest;
	private String mRequestBodyData;
	private File mRequestBodyFile;

	private Thread mThread;
	
	/**
	 * Set by closeRequest, both on cancel and after the first delivered result, so at most one
	 * observer callback is made.
	 */
	private boolean mTransactionCanceled;
	private String httpUserAgent;

	private String mUserDataString;
	private String postPass_4Simplified;
	private String postUser_4Simplified;


	public HttpOperation(EHttpOperationType eType, String url, String httpUserAgent) {
		// Example: the first operation created gets id 1, so its thread is "LOG_THREAD 1".
		sTransId++;
		mTransactionId = sTransId;

		this.mType = eType;
		// spaces in the url are encoded as %20
		this.mUrl = url.replaceAll(" ", "%20");
		this.httpUserAgent = httpUserAgent;

	}

	// //////////////////////////////////////////////////////////////////////////////////////

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Messages arriving after cancel or after an earlier result are logged and dropped.
			if (mTransactionCanceled) {
				Log.i("HttpOperation", "handleMessage - transaction canceled");
			} else {

				switch (msg.what) {
				case 1:
					// succeeded - notify observer
					closeRequest();
					mObserver.OnHttpOperationSucceeded(HttpOperation.this);
					break;
				case 2:
					// failed - notify observer with the error
					BriaHttpError httpError = (BriaHttpError) msg.obj;
					closeRequest();
					mObserver.OnHttpOperationFailed(HttpOperation.this, httpError);
					break;
				default:
					break;
				}
				
			}
		}
	};

	/**
	 * Clearing mThread makes the worker loop's identity check fail, so run() exits at its next
	 * iteration.
	 */
	private void closeRequest() {
		
		mThread = null;
		mTransactionCanceled = true;
		mHttpRequest = null;
		mHttpClient = null;
	}

	// //////////////////////////////////////////////////////////////////////////////////////

	private boolean setEntity(HttpEntityEnclosingRequestBase entityEnclosingRequest) {

		// INITIALIZE POST REQUEST ENTITY
		if (mRequestBodyFile != null) {

			// fill file as entity
			FileEntity fileEntity = new FileEntity(mRequestBodyFile, "text/plain");
			// A file body takes precedence over string data when both are set.
			entityEnclosingRequest.setEntity(fileEntity);
		} else if (mRequestBodyData != null) {

			// Fill String as entity
			StringEntity stringEntity;
			try {
				stringEntity = new StringEntity(mRequestBodyData);
			} catch (UnsupportedEncodingException e) {
				return false;
			}
			entityEnclosingRequest.setEntity(stringEntity);
		} else {

			// Neither a file nor string data was set; the request is left without a body.
			return false;
		}

		return true;
	}

	// //////////////////////////////////////////////////////////////////////////
	// Sets the entity for the simplified client log upload; a file is posted chunked
	// /////////////////////////////////////////////////////////////////////////
	private boolean setEntity4SimplifiedClientLogs(HttpEntityEnclosingRequestBase entityEnclosingRequest) {

		// for debugging with logcat
		String logMessage = "";

		// INITIALIZE POST REQUEST ENTITY
		if (mRequestBodyFile != null) {
			// fill file as entity
			logMessage = "StringEntity (" + mRequestBodyFile.getPath() + ")";
			// Chunked transfer, so no Content-Length is sent for the file.
			FileEntity fileEntity = new FileEntity(mRequestBodyFile, "binary/octet-stream");
			fileEntity.setChunked(true);
			entityEnclosingRequest.setEntity(fileEntity);

		} else if (mRequestBodyData != null) {
			// Fill String as entity
			try {
				entityEnclosingRequest.setEntity(new StringEntity(mRequestBodyData));
			} catch (UnsupportedEncodingException e) {
				Log.d("HttpOperation", "setEntity4SimplifiedClientLogs() - unsupported encoding exception");
				return false;
			}
		} else {
			// No body source set; the caller's request stays without an entity.
			return false;
		}

		Log.d("HttpOperation", "setEntity4SimplifiedClientLogs() - entity set:" + logMessage);

		return true;
	}

	// //////////////////////////////////////////////////////////////////////////////////////

	private void setHttpHeaders() {
		// Applied to every request type built in sendRequest, before the thread starts.
		if (mHttpRequest != null) {
			mHttpRequest.addHeader("User-Agent", httpUserAgent);
			
			mHttpRequest.addHeader("Accept", "text/plain");
			mHttpRequest.addHeader("Cache-Control", "no-cache");
			mHttpRequest.addHeader("Content-Type", "text/plain");
		}
	}
	
	// //////////////////////////////////////////////////////////////////////////////////////
	private char transformPwdChar(char pwdChar) {
    	return Character.toUpperCase(pwdChar);
    }
	
	// //////////////////////////////////////////////////////////////////////////////////////
	public void cancel(){
		// Stops retries and suppresses callbacks; a request already executing is not aborted here.
		closeRequest();
	}
	
	/**
	 * Get the user data string if provided.
	 * 
	 * @return		User data string
	 */
	public String getUserDataString(){
		return mUserDataString;
	}

	// //////////////////////////////////////////////////////////////////////////////////////

	public void run() {

		// Kept to compare with mThread on each loop pass; cancel() sets mThread to null so the
		// comparison fails.
		Thread condThread = Thread.currentThread();

		// set timeout parameters
		BasicHttpParams httpParameters = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 5000;
		// Only the connect phase is limited to 5000 ms here.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        
        // create and initialize scheme registry 
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(
                new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        
        // create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);

		final MdmHttpUtils mdmHttpUtils = MdmUtils.getAppropriateHttpUtils();
		// The MDM utility class decides which client implementation is used; the cast requires it
		// to be a DefaultHttpClient.
		mHttpClient = (DefaultHttpClient) mdmHttpUtils.getHttpClient(cm, httpParameters);

		// For this build type the timeout and both schemes are applied again directly on the
		// returned client.
		if (Utils.isGoodDynamicsBuild()) {
			mHttpClient.getParams().setParameter("http.connection.timeout", timeoutConnection);
			mHttpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        	mHttpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		}

		String basicAuthPwd = transformPwdChar('l') + "()" + transformPwdChar('g') + transformPwdChar('s');
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials("bria", basicAuthPwd);
        // These credentials answer authentication challenges from any host and port.
        AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT);
        mHttpClient.getCredentialsProvider().setCredentials(authScope, credentials);

        // a simplified client post uses the credentials set through setPostUsernameAndPass
		if(mType == EHttpOperationType.EHttpPost4Simplified) {
            // The simplified upload replaces the client with one built without cm, so the
            // credentials set above are applied to the previous client, not this one.
            mHttpClient = (DefaultHttpClient) mdmHttpUtils.getHttpClient(httpParameters);
			if (Utils.isGoodDynamicsBuild()) {
				mHttpClient.getParams().setParameter("http.connection.timeout", timeoutConnection);
				mHttpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				mHttpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			}

            // Both values must be non-empty; otherwise the request goes out without credentials on
            // this client and only an error is logged.
            if(!TextUtils.isEmpty(postUser_4Simplified) && !TextUtils.isEmpty(postPass_4Simplified)) {
                UsernamePasswordCredentials credentials2 = new UsernamePasswordCredentials(postUser_4Simplified, postPass_4Simplified);
                mHttpClient.getCredentialsProvider().setCredentials(authScope, credentials2);
            }else{
                Log.e("HttpOperation","POST username and password for simplified client logs are empty.");
            }
		}
		
		// Local copy so the connection manager can still be shut down after closeRequest nulls
		// mHttpClient from another thread.
		final DefaultHttpClient client = mHttpClient;
		HttpResponse httpResponse = null;
		// Counts attempts, incremented before each execute. Example: IOExceptions on attempts 1 to
		// 3 retry; an IOException on attempt 4 reports error 1002.
		int exceptionRetryCount = 0;
		boolean internalErrorOccured = false;
		
		// Exits on cancel, on any response, on a reported error, or after more than three
		// attempts.
		while (true) {
			
			// Thread canceled - break out of the loop
			if (mThread != condThread) {
				break;
			}
			
			// Http request succeed - break out of the loop
			if (httpResponse != null) {
				break;
			}

			// Error already reported - break out of the loop
			if (internalErrorOccured) {
				break;
			}

			// Give up due to unhandled problems - break out of the loop
			if (exceptionRetryCount > 3) {
				// Reached only if attempts exceed three without a response or a reported error.
				Log.e("HttpOperation", "Give up due to unknown problems");
				
				BriaHttpError bhe = new BriaHttpError(-100);
				bhe.setDescription("Unknown error");
				
				Message msg = mHandler.obtainMessage(2, 0, 0, bhe);
				mHandler.sendMessage(msg);
				
				break;
			}

			try {
				
				Log.d("HttpOperation", "execute http request, type" + mType);
				
				// SEND HTTP REQUEST
				exceptionRetryCount++;
				// A non-null response ends the loop on the next pass, whatever its status code.
				httpResponse = mHttpClient.execute(mHttpRequest);
				
				if (httpResponse != null) {
					
					int responseCode = httpResponse.getStatusLine().getStatusCode();
					Log.d("HttpOperation", "The Response Status is " + responseCode);
					// Status codes below 300 count as success; 3xx and above are reported as
					// failures carrying that code.
					if (responseCode < 300) {
						
						// INFORM USER OF SUCCESSFUL TRANSACTION
						Message msg = mHandler.obtainMessage(1, 0, 0, httpResponse);
						mHandler.sendMessage(msg);
					} else {
						
						// SEND ERROR MESSAGES
						BriaHttpError bhe = new BriaHttpError(responseCode);
						Message msg = mHandler.obtainMessage(2, 0, 0, bhe);
						mHandler.sendMessage(msg);
					}
				}
			}
			catch (ClientProtocolException e) {
				Log.e("HttpOperation", "http client throw ClientProtokolException msg: " + e.getCause());
				
				internalErrorOccured = true;

				BriaHttpError bhe = new BriaHttpError(1001);
				bhe.setDescription(e.getLocalizedMessage());
				
				Message msg = mHandler.obtainMessage(2, 0, 0, bhe);
				mHandler.sendMessage(msg);
			}
			catch (IOException e) {
				Log.e("HttpOperation", "http client throw IOException msg: " + e.getLocalizedMessage(), e);
				
				// Retries immediately, without delay, while attempts are three or fewer.
				if (exceptionRetryCount <= 3) {
					Log.d("HttpOperation", "Trying again.");
				} else {
					internalErrorOccured = true;
					
					BriaHttpError bhe = new BriaHttpError(1002);
					bhe.setDescription(e.getLocalizedMessage());
					
					Message msg = mHandler.obtainMessage(2, 0, 0, bhe);
					mHandler.sendMessage(msg);					
				}
			}
			catch (IllegalArgumentException e) {
				Log.e("HttpOperation", "http client throw IllegalArgumentException msg: " + e.getLocalizedMessage());
				
				internalErrorOccured = true;
				
				BriaHttpError bhe = new BriaHttpError(2001);
				bhe.setDescription(e.getLocalizedMessage());
				
				Message msg = mHandler.obtainMessage(2, 0, 0, bhe);
				mHandler.sendMessage(msg);
			}
			catch (Exception e) {
				Log.e("HttpOperation", "http client throw Exception msg: " + e.getLocalizedMessage());
				
				internalErrorOccured = true;	

				BriaHttpError bhe = new BriaHttpError(-100);
				bhe.setDescription(e.getLocalizedMessage());
				
				Message msg = mHandler.obtainMessage(2, 0, 0, bhe);
				mHandler.sendMessage(msg);
			}
		}
		// Shut down separately because the simplified upload's client does not use cm.
		cm.shutdown();
		client.getConnectionManager().shutdown();
	}

	// //////////////////////////////////////////////////////////////////////////////////////

	public boolean sendRequest() {

        Log.d("HttpOperation", "sendRequest - " + mType);

		// Without an observer the result could not be delivered, so nothing is started.
		if (mObserver == null) {
			return false;
		}

		if (mUrl.length() == 0) {
			return false;
		}

        // A request is built only once, so a second sendRequest returns false.
        if(mHttpRequest == null) {
            switch (mType) {
                case EHttpGet:
                    mHttpRequest = new HttpGet(mUrl);
                    break;
                case EHttpPost:
                    HttpPost httpPost = new HttpPost(mUrl);
                    setEntity(httpPost);
                    mHttpRequest = httpPost;
                    break;
                case EHttpPost4Simplified:
                    HttpPost httpPost2 = new HttpPost(mUrl);
                    // Makes the client send Expect: 100-continue, so the server can reject before
                    // the file is streamed.
                    httpPost2.getParams().setParameter("http.protocol.expect-continue", Boolean.TRUE);
                    setEntity4SimplifiedClientLogs(httpPost2);
                    mHttpRequest = httpPost2;
                    break;
                case EHttpPut:
                    HttpPut httpPut = new HttpPut(mUrl);
                    setEntity(httpPut);
                    mHttpRequest = httpPut;
                    break;
                case EHttpHead:
                    mHttpRequest = new HttpHead(mUrl);
                    break;
                case EHttpMakeDir:

                    // Anonymous request type with the WebDAV MKCOL method, which creates a
                    // collection at the URL.
                    HttpRequestBase mkCol = new HttpRequestBase() {
                        @Override
                        public String getMethod() {
                            return "MKCOL";
                        }
                    };

                    // Parse uri string
                    try {
                        mkCol.setURI(new URI(mUrl));
                    }
                    catch (URISyntaxException e) {
                        Log.e("HttpOperation", "Unable to create MKCOL uri msg:" + e.getMessage());
                    }
                    mHttpRequest = mkCol;
                    break;
                default:
                    return false;
            }

            // SET HTTP HEADER
            setHttpHeaders();

            // START HTTP REQUEST TRANSACTION
            mThread = new Thread(this);
            // Thread name carries the transaction id for log output.
            mThread.setName("LOG_THREAD " + this.mTransactionId);
            mThread.start();
            return true;
        }

		return false;
	}
	
	// //////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Set observer to notify user about failure or success
	 * of http operation
	 * 
	 * @param observer		Observer used to send callback result to Log Manager
	 */
	public void setObserver(IHttpOperationObserver observer) {
		this.mObserver = observer;
	}
	
	// //////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Set POST body with file data
	 * 
	 * @param data		Data to send
	 */
	public void setRequestBodyFile(File data) {
		// Must be set before sendRequest, which reads it when building the entity.
		this.mRequestBodyFile = data;
	}

	/**
	 * Set user data string
	 * 
	 * @param userDataString		Additional data (String)
	 */
	public void setUserDataString(String userDataString) {
		this.mUserDataString = userDataString;
	}

	// //////////////////////////////////////////////////////////////////////////////////////
	public void setPostUsernameAndPass(String postUser_4Simplified, String postPass_4Simplified){
		// Read by run() on the worker thread, so set before sendRequest; only used for
		// EHttpPost4Simplified.
		this.postUser_4Simplified = postUser_4Simplified;
		this.postPass_4Simplified = postPass_4Simplified;
	}

}
