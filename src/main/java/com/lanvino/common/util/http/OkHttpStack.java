package com.lanvino.common.util.http;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.HurlStack;
import com.lanvino.common.util.https.BriaSslCertValidationManager;
import com.squareup.okhttp.OkHttpClient;

import org.apache.http.HttpResponse;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stack based on {@link HttpURLConnection}, but using the OkHttp library to open
 * the connections. Cookies are kept through {@link CookieUtils}.
 */
public class OkHttpStack extends HurlStack {
    private final OkHttpClient client;
    private final ThreadLocal<com.android.volley.Request<?>> mRequest = new ThreadLocal<com.android.volley.Request<?>>();

    public OkHttpStack() {
        this(new OkHttpClient());
    }

    /**
     * @param client {@link OkHttpClient} instance
     */
    public OkHttpStack(OkHttpClient client) {
        // Rejecting null here makes a missing client fail at construction rather than on the first
        // request.
        if (client == null) {
            throw new NullPointerException("Client must not be null.");
        }
        this.client = client;
        // Any cookie handler already on the given client is replaced, so all cookies for this
        // stack go through CookieUtils, keyed by the full URI string.
        this.client.setCookieHandler(new LocalCookieHandler());
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = client.open(url);

        BriaSslCertValidationManager.setVerifyHttpsCert(connection);
        setConnectionParametersForRequest(connection, mRequest.get());

        return connection;
    }

    /**
     * Volley's own setup of the connection is static in HurlStack; performRequest keeps the
     * request for this thread so createConnection can hand the connection to it.
     */
    @Override
    public HttpResponse performRequest(com.android.volley.Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        mRequest.set(request);
        try {
            return super.performRequest(request, additionalHeaders);
        } finally {
            mRequest.remove();
        }
    }

	protected void setConnectionParametersForRequest(HttpURLConnection connection, com.android.volley.Request<?> request) {
		// Our own Request keeps the connection to read the URL reached after redirects.
		if (request instanceof com.lanvino.common.util.http.Request) {
			com.lanvino.common.util.http.Request r = (com.lanvino.common.util.http.Request) request;
			r.setConnection(connection);
		}
	}

    class LocalCookieHandler extends CookieHandler {
        @Override
        public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {

            // Works on a copy so the caller's map stays untouched; when CookieUtils has cookies,
            // any Cookie entry already in the headers is replaced, not merged.
            Map<String, List<String>> map = new HashMap<String, List<String>>(requestHeaders);
            String cookies = CookieUtils.getCookies(uri.toString());

            if (!TextUtils.isEmpty(cookies)) {
                map.put("Cookie", Collections.singletonList(cookies));
            }

            return Collections.unmodifiableMap(map);
        }

        @Override
        public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {

            // Only the exact key "Set-Cookie" is read; other casings and Set-Cookie2 are not
            // stored.
            List<String> cookies = responseHeaders.get("Set-Cookie");
            if (cookies != null) {
                CookieUtils.setCookies(uri.toString(), cookies);
            }
        }
    }
}
