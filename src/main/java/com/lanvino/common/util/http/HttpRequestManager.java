/*
 * Queues Volley requests described by HttpRequestParams and keeps them reachable by URL.
 * newRequest maps the method and wraps both listeners so they can be swapped later. It builds a
 * string request through newStringRequst, adds Accept-Language, User-Agent and a retry policy, and
 * queues it. Each built request is kept in mStringRequestCache under its URL and, through
 * StringRequestRedirectWrapper, under every URL it is redirected to. cachedStringRequest looks
 * requests up there and drops the whole cache when the default locale's display name has changed
 * since the last check.
 */
package com.lanvino.common.util.http;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.LocalString;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HttpRequestManager {
    RequestQueue mRequestQueue;
    private String 						mUserAgent;
    
    /**
     * Maps original and redirected URLs to the latest request built for them; a new request for
     * the same URL replaces the entry, and only clearCache empties it.
     */
    HashMap<String, CachedRequest<String>> mStringRequestCache = new HashMap<String, CachedRequest<String>>();
    
    /**
     * Built by the first getInstance call; later calls ignore their controller argument.
     */
    private static HttpRequestManager mInstance = null;
    
    /**
     * Display name of the locale seen at construction or at the last flush, compared in
     * cachedStringRequest.
     */
    private String mLastLocale = null;
    
    public HttpRequestManager(IController aController) {
        super();
        ISettingsCtrlActions settings = aController.getSettingsCtrl().getEvents();
        String userAgentFormat = settings.getStr(ESetting.HttpUserAgent);
        mUserAgent = LocalString.getBrandedString(userAgentFormat);
        mRequestQueue = Volley.newRequestQueue(aController.getContext(), new OkHttpStack());
        mLastLocale = Locale.getDefault().getDisplayName();
    }
    public static HttpRequestManager getInstance(IController aController) {
        if(mInstance==null)
            mInstance = new HttpRequestManager(aController);
        return mInstance;
    }
    /**
     * Background maps to LOW, UIBackground to NORMAL, UIPrefetch to HIGH and UIForeground to
     * IMMEDIATE; any other value gets NORMAL.
     */
    private com.android.volley.Request.Priority getRequestPriority(ERequestPriority aRequestPriority) {
    	com.android.volley.Request.Priority retVal = com.android.volley.Request.Priority.NORMAL;

    	switch (aRequestPriority) {
		case Background:
			retVal = com.android.volley.Request.Priority.LOW;
			break;
		case UIBackground:
			retVal = com.android.volley.Request.Priority.NORMAL;
			break;
		case UIPrefetch:
			retVal = com.android.volley.Request.Priority.HIGH;
			break;
		case UIForeground:
			retVal = com.android.volley.Request.Priority.IMMEDIATE;
			break;
		default:
			retVal = com.android.volley.Request.Priority.NORMAL;
			break;
		}
    	
    	return retVal;
    }
    /**
     * The request type keeps its String default, so newRequest will build a string request from
     * these params.
     */
    public static HttpRequestParams newGetParams (
    		String aUrl,
    		ERequestPriority aRequestPriority) {
    	HttpRequestParams retVal = new HttpRequestParams();
    	retVal.setUrl(aUrl);
    	retVal.setMethod(EHttpOperationType.EHttpGet);
    	retVal.setRequestPriority(aRequestPriority);
    	return retVal;
    }
    /**
     * Returns null and caches nothing when the params have no URL. Otherwise it copies headers,
     * body, content type and priority onto a StringRequest, records the request under its URL and
     * links the redirect wrapper to that cache entry.
     */
    private com.android.volley.Request<String> newStringRequst (
             int aMethod,
             HttpRequestParams aParams,
             ListenerWrapper<String> aListener,
             ErrorListenerWrapper aErrorListener,
             RedirectHandler aRedirectHandler) {
    	com.android.volley.Request<String> retVal = null;
    	if(aParams.getUrl()!=null) {
    		// The wrapper must exist before the request, which takes it as its redirect handler,
    		// but it can only point at the cache entry made afterwards, hence setCachedRequest
    		// below.
    		StringRequestRedirectWrapper wrapper = new StringRequestRedirectWrapper(aRedirectHandler);
	        StringRequest stringRequest = new StringRequest(aMethod, aParams.getUrl(), aListener, aErrorListener, wrapper);
	
	        for(Map.Entry<String, String> headerEntry : aParams.getHeaders().entrySet()) {
	        			stringRequest.addHeader(headerEntry.getKey(), headerEntry.getValue());
	        }
	        if(aParams.getBody()!=null) {
	        	stringRequest.setBody(aParams.getBody());
	        }
	        if(aParams.getContentType()!=null) {
	        	stringRequest.setBodyContentType(aParams.getContentType());
	        }
	        if(aParams.getRequestPriority()!=null) {
	        	stringRequest.setPriority(getRequestPriority(aParams.getRequestPriority()));
	        }
	        CachedRequest<String> cachedRequest = new CachedRequest<String>(stringRequest, aListener, aErrorListener);
	        mStringRequestCache.put(aParams.getUrl(), cachedRequest);
	        wrapper.setCachedRequest(cachedRequest);
	        retVal = stringRequest;
    	}
    	return retVal;
    }
    public CachedRequest<String> cachedStringRequest(String aUrl) {
        // A changed default locale flushes both caches first, so nothing cached under the old
        // language is returned.
        if(!mLastLocale.equals(Locale.getDefault().getDisplayName())) {
            clearCache();
            mLastLocale = Locale.getDefault().getDisplayName();
        }
        return mStringRequestCache.get(aUrl);
    }
    public void clearCache() {
        mStringRequestCache.clear();
        mRequestQueue.getCache().clear();
    }
    /**
     * aTimeout is in milliseconds, and 0 or less means 59000. GET and both POST kinds are
     * accepted; any other method throws UnsupportedOperationException. T must be String for the
     * String request type because the listener is cast unchecked. Other request types build and
     * queue nothing.
     */
    public <T> void newRequest (
            HttpRequestParams aParams,
            int aTimeout,
            Response.Listener<T> aListener,
            Response.ErrorListener aErrorListener,
            RedirectHandler aRedirectHandler) {

    	int method = 0;

    	switch (aParams.getMethod()) {
		case EHttpGet:
			method = com.android.volley.Request.Method.GET;
			break;
		case EHttpPost:
		case EHttpPost4Simplified:
			method = com.android.volley.Request.Method.POST;
			break;
		default:
			throw new UnsupportedOperationException();
		}
    	ListenerWrapper<T> listener = new ListenerWrapper<T>(aListener);
    	ErrorListenerWrapper errListener = new ErrorListenerWrapper(aErrorListener);
    	
        com.android.volley.Request<?> request = null;
    	switch (aParams.getRequestType()) {
		case String:
			request = newStringRequst (method, aParams, (ListenerWrapper<String>)listener, errListener, aRedirectHandler);
			break;
		default:
			break;
		}
        
		if(request!=null) {
			try {
	            // The language code, such as "en", comes from the default locale at queue time.
	            request.getHeaders().put("Accept-Language", Locale.getDefault().getLanguage());
				request.getHeaders().put("User-Agent", mUserAgent);
				// Volley adds timeout times multiplier on each retry, so with the 59000 ms default
				// the single retry waits up to 118000 ms.
				request.setRetryPolicy(new DefaultRetryPolicy(
						aTimeout > 0 ? aTimeout : 59000,
						1, 
						1.0f));
			} catch (AuthFailureError e) {
			}
			// If getHeaders threw AuthFailureError, the headers and retry policy were skipped but
			// the request is still queued.
			mRequestQueue.add(request);
		}
    }

	/**
	 * Passing 0 selects the 59000 ms default timeout.
	 */
	public void newRequest (
            HttpRequestParams aParams,
            Response.Listener<String> aListener,
            Response.ErrorListener aErrorListener,
            RedirectHandler aRedirectHandler) {
		newRequest (aParams, 0, aListener, aErrorListener, aRedirectHandler);
	}
    /**
     * Forwards redirect notifications to the caller's handler after registering the cached request
     * under the new URL too, so cachedStringRequest finds it by either address.
     */
    class StringRequestRedirectWrapper implements RedirectHandler {
    	private RedirectHandler mRedirectHandler = null;
    	private CachedRequest<String> m_CachedRequest = null;
    	public StringRequestRedirectWrapper(RedirectHandler aRedirectHandler) {
			mRedirectHandler = aRedirectHandler;
		}
		public void setCachedRequest(CachedRequest<String> aCachedRequest) {
			m_CachedRequest = aCachedRequest;
		}
		@Override
		public void urlUpdated(String aNewUrl) {
	        if(m_CachedRequest!=null) {
	            mStringRequestCache.put(aNewUrl, m_CachedRequest);
	        }
			if(mRedirectHandler!=null) {
				mRedirectHandler.urlUpdated(aNewUrl);
			}
		}
    }
    
    /**
     * Keeping the request together with its wrapped listeners lets whoever looks it up by URL
     * retarget the callbacks with setListener.
     */
    public class CachedRequest<T> {
        public com.android.volley.Request<T> mRequest;
        public ListenerWrapper<T> mSuccessListener;
        public ErrorListenerWrapper mErrorListener;
        public CachedRequest(com.android.volley.Request<T> aRequest, ListenerWrapper<T> aSucListener, ErrorListenerWrapper aErrorListener) {
            mRequest = aRequest;
            mSuccessListener = aSucListener;
            mErrorListener = aErrorListener;
        }
    }
}
