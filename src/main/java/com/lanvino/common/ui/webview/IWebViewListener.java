package com.lanvino.common.ui.webview;

import com.lanvino.common.util.http.HttpRequestParams;

/**
 * Told about page loads of a WebView.
 */
public interface IWebViewListener {
	void onPageStarted(String url);

	void onPageFinished(String url, String title);

	void onPageLoadProgress(int progress);

	/** Returns true when the listener shows the error itself. */
	boolean onPageError();

	void onRedirect(String url);

	boolean shouldOverrideUrlLoading(String url);

	/** Credentials for a page that asks for HTTP authentication; none by default. */
	default HttpRequestParams handleHTTPAuth(String url) {
		return null;
	}
}
