/*
 * A Volley string request whose body, body content type, headers and priority can be set after
 * construction, and which tells an optional RedirectHandler the URL its connection ended on.
 * OkHttpStack calls setConnection with the connection it opens for this request. Both delivery
 * paths later read that connection's URL, which reflects any redirects followed. Responses without
 * a charset in Content-Type are decoded here with the platform default charset; all others go to
 * Volley's own parsing.
 */
package com.lanvino.common.util.http;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.lanvino.common.util.Log;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StringRequest extends com.android.volley.toolbox.StringRequest implements Request {
	private final static String TAG = "HttpRequestManager - StringRequest";

	private byte[] mBody;
	String mBodyContentType = "text/plain; charset=UTF-8";

	private com.android.volley.Request.Priority mRequestPriority = com.android.volley.Request.Priority.NORMAL;
	private RedirectHandler mRedirectHandler = null;
	private Map<String, String> headers;
	private HttpURLConnection mConnection = null;

	public StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, RedirectHandler redirectHandler) {
		super(method, url, listener, errorListener);

		this.mRedirectHandler = redirectHandler;
	}

	/**
	 * Any exception from getHeaders is logged and swallowed, so the header is then silently not
	 * added.
	 */
	public void addHeader(String key, String value) {
		try {
			getHeaders().put(key, value);
		}
		catch (Exception e) {
			Log.w(TAG, "", e);
		}
	}

	@Override
	public void deliverError(VolleyError error) {
		// The connection is only present once OkHttpStack has opened it, so an error raised before
		// any connection skips the URL callback.
		if (this.mRedirectHandler != null && this.mConnection != null) {
			this.mRedirectHandler.urlUpdated(this.mConnection.getURL().toString());
		}

		Log.i(TAG, "Received error: networkReponse is null: " + (error.networkResponse == null));
		if (error.networkResponse == null) {

			Log.i(TAG, error.getMessage(), error);
		}

		super.deliverError(error);
		super.markDelivered();
	}

	@Override
	protected void deliverResponse(String response) {
		if (this.mRedirectHandler != null && this.mConnection != null) {
			this.mRedirectHandler.urlUpdated(this.mConnection.getURL().toString());
		}

		Log.v(TAG, "Received response. " + "Response is empty: " + TextUtils.isEmpty(response));
		super.deliverResponse(response);
		super.markDelivered();
	}

	@Override
	public byte[] getBody() {
		return mBody;
	}

	@Override
	public String getBodyContentType() {
		return mBodyContentType;
	}

	@Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Volley's base request returns an immutable empty map, so null or empty is replaced by a
        // new HashMap; later addHeader calls then write into this same stored map.
        if (headers == null || headers.equals(Collections.emptyMap())) {
            headers = new HashMap<String, String>();
        }

        return headers;
    }

	@Override
	public com.android.volley.Request.Priority getPriority() {
		return mRequestPriority;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		String mParsedHtml;

		// Looks for a charset parameter after the first ';'. Example: "text/html; charset=utf-8"
		// splits into "text/html" and "charset=utf-8", matching on index 1. "text/plain" or
		// "Charset=x" (case differs) does not match.
		boolean hasCharset = false;
		String contentType = response.headers.get("Content-Type");
		if ( contentType != null ) {
			String[] params = contentType.split(";");
			for ( int i = 1; i < params.length; i++ ) {
				String[] pair = params[i].trim().split("=");
				if ( pair.length == 2 ) {
					if ( pair[0].equals("charset") ) {
						hasCharset = true;
						break;
					}
				}
			}
		}

		if (!hasCharset) {
			// Without a declared charset the bytes are decoded with the platform default charset.
			parsed = new String(response.data);
			mParsedHtml = parsed;
			return Response.success(mParsedHtml, HttpHeaderParser.parseCacheHeaders(response));
		}

		// A charset was declared, so Volley's StringRequest decodes with it.
		return super.parseNetworkResponse(response);
	}

	public void setBody(byte[] mBody) {
		this.mBody = mBody;
	}

	public void setBodyContentType(String mBodyContentType) {
		this.mBodyContentType = mBodyContentType;
	}

	@Override
	public void setConnection(HttpURLConnection connection) {
		this.mConnection = connection;
	}

	public void setPriority(com.android.volley.Request.Priority requestPriority) {
		this.mRequestPriority = requestPriority;
	}
}
