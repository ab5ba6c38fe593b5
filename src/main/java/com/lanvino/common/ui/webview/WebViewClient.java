package com.lanvino.common.ui.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.ERequestPriority;
import com.lanvino.common.util.http.HttpRequestManager;
import com.lanvino.common.util.http.HttpRequestParams;
import com.lanvino.common.util.http.RedirectHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class WebViewClient extends android.webkit.WebViewClient {
	private Context mContext;
	private IController mController;
	private WebView mWebView; // kind of private to main program WebView class
								// hack
	private Boolean mVerifySsl;

	private boolean mShowingErrorPage = false;
	private String mPageTitle = "";
	private String mUrl;

	public WebViewClient(IController controller, WebView cwv, Context context) {
		mController = controller;
		mContext = context;
		mWebView = cwv;

		if (mController != null) {
			mVerifySsl = mController.getSettingsCtrl()
					.getEvents().getBool(ESetting.VerifyHttpsCert);
		}
	}
	
	/**
	 * Error listener for authentication. We just never resend http requests from this class.
	 * Error is in sending the original request, or the request has failed despite sending authentication properly.  
	 * @return Error listener
	 */
	private Response.ErrorListener AuthErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(!mWebView.isDestroyed()){
					showErrorPage(mWebView);
				}
			}
		};
	}
	
	/**
	 * Volley HTTP request error listener for WebView. If the server sends 4XX error, we fetch
	 * the credentials and resend the request as authenticated. 
	 * @param aUrl Url for making the request
	 * @return
	 * 		Error listener
	 */
	private Response.ErrorListener ErrorListener(final String aUrl) {
		return new Response.ErrorListener() {
			private String mUrl = aUrl;

			@Override
			public void onErrorResponse(VolleyError error) {			
				if (error.networkResponse != null
						&& error.networkResponse.statusCode / 100 == 4) {
					HttpRequestParams httpParams = mWebView.handleHTTPAuth(mUrl);
					if (httpParams != null) {
						HttpRequestManager.getInstance(mController).newRequest(
								httpParams,
								SuccessListener(mUrl),
								AuthErrorListener(),
								RedirectListener());
					} else {
						if(!mWebView.isDestroyed()){
							showErrorPage(mWebView);
						}
					}
				} else {
					if(!mWebView.isDestroyed()){
						showErrorPage(mWebView);
					}
				}
			}
		};
	}

	/**
	 * Volley HTTP response redirect listener for WebView.
	 * @return
	 * 		On redirect listener
	 */
	private RedirectHandler RedirectListener() {
		return new RedirectHandler() {
			@Override
			public void urlUpdated(String actualURL) {
				if(!mWebView.isDestroyed()){
					mWebView.onUrlRedirect(actualURL);
				}
			}
		};
	}
	
	/**
	 * Volley HTTP response success listener for WebView
	 * @param aUrl Url for making the request
	 * @return Success listener
	 */
	private Response.Listener<String> SuccessListener(final String aUrl) {
		return new Response.Listener<String>() {
			private String mUrl = aUrl;

			@Override
			public void onResponse(String response) {
				if (!TextUtils.isEmpty(response)) {
					if(!mWebView.isDestroyed()){
						mWebView.loadDataWithBaseURL(mUrl,response,"text/html", "UTF-8", mUrl);
					}
					mShowingErrorPage = false;
				} else {
					showErrorPage(mWebView);
				}
			}
		};
	}

	/**
	 * Returns a string buffer from the provided InputStream
	 * 
	 * @param is InputStream to read into a string buffer
	 * 
	 * @return String buffer of the input stream
	 */
	private String readStreamToString(InputStream is) throws Exception {
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		StringBuilder content = new StringBuilder();
		String line = "";
		while ((line = rd.readLine()) != null)
			content.append(line);
		is.close();
		return content.toString();
	}

	/**
	 * This has to be called prior to destroying the webview to prevent crash due too being has the listener on manager which is called delay in the HTTP request succes or error
 	 */
	public void destroy(){
		HttpRequestManager.CachedRequest request = HttpRequestManager.getInstance(mController).cachedStringRequest(mUrl);
		
		if(request != null && request.mRequest != null){
			request.mSuccessListener.setListener(null);
			request.mErrorListener.setListener(null);
		}
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	/**
	 * Called when page loading completed successfully.
	 * This will not get called if the error page is displayed. 
	 */
	@Override
	public void onPageFinished(android.webkit.WebView view, String url) {
		Log.d("CustomWebViewClient", "Page Finished: url: " + url);
		
		if(!mShowingErrorPage){
			mWebView.fireOnPageFinished(url, view.getTitle());
		}
	}
	
	

	/**
	 * Called when page loading starts
	 */
	@Override
	public void onPageStarted(android.webkit.WebView view, String url,
			Bitmap favicon) {
		Log.d("CustomWebViewClient", "Page Started: url: " + url);
		
		mWebView.fireOnPageStarted(url);
	}

	/**
	 * Called to handle error during secure URL loading
	 */
	@Override
	public void onReceivedSslError(android.webkit.WebView view,
			SslErrorHandler handler, SslError error) {
		if (mVerifySsl == null || mVerifySsl) {
			handler.cancel();
			showErrorPage(view);
		} else {
			handler.proceed();
		}
	}

	public void refreshUrl(String url){
		mUrl = url;
		HttpRequestManager.CachedRequest request = HttpRequestManager.getInstance(mController).cachedStringRequest(url);
		boolean refresh= true;
		if(request != null && request.mRequest != null){
			if(!request.mRequest.hasHadResponseDelivered()){
				refresh = false;
			}
		}
		if(refresh){
			HttpRequestManager.getInstance(mController).newRequest(
					HttpRequestManager.newGetParams(url, ERequestPriority.UIForeground),
					SuccessListener(url),
					ErrorListener(url),
					RedirectListener());
		}
	}
	
	public void setController(IController controller){
		mController = controller;
		mVerifySsl = mController.getSettingsCtrl().getEvents()
				.getBool(ESetting.VerifyHttpsCert);
	}
	
	public void setPageTitle(String title) {
		mPageTitle = title;
	}
	
	/**
	 * Loads http urls through the HTTP request manager, file urls directly,
	 * and hands other schemes to an external activity
	 */
	@Override
	public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
		if (mWebView.shouldOverrideUrlLoading(url)) {
			return true;
		}
		else if(url == null){
			return false;
		}
		Uri uri = Uri.parse(url);
		
		if (!uri.getScheme().toLowerCase(Locale.getDefault()).startsWith("http") &&
				!uri.getScheme().toLowerCase(Locale.getDefault()).startsWith("file")) { 
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				mContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e("CustomWebViewClient", "No activity to handle url: " + url);
			}
			return true;
		} else {
			mUrl = url;
			INetworkCtrlEvents netCtrl = mController.getNetworkCtrl().getEvents(); 
			if (uri.getScheme().toLowerCase(Locale.getDefault()).startsWith("http") &&
					netCtrl.getConnectivityCtrl().getConnectionType() == null) {
				// No way we can load page if not connected
				showErrorPage(view);
			} else {
				mWebView.fireOnPageLoadProgress(15);
				if(uri.getScheme().toLowerCase(Locale.getDefault()).startsWith("http")){
					HttpRequestManager.getInstance(mController).newRequest(
							HttpRequestManager.newGetParams(mUrl, ERequestPriority.UIForeground),
							SuccessListener(url),
							ErrorListener(url),
							RedirectListener());
				} else {
					mWebView.loadUrl(mUrl); 
				}
				mShowingErrorPage = false;
			}
			return true;
		}
	}
	
	public void showErrorPage(android.webkit.WebView view) {
		if(!mWebView.fireOnPageError()){
			Log.d("CustomWebViewClient", "Displaying custom WebView error page");
			mShowingErrorPage = true;
			String shownUrl = view.getUrl() != null ? TextUtils.htmlEncode(view.getUrl()) : null;
			String data = "<html><body>Could not access url: " + shownUrl
					+ "<br><a href=\"" + shownUrl
					+ "\">RETRY</a></body></html>";
			String base_url = null;
					try {
						data = readStreamToString(view.getContext().getResources().getAssets()
								.open("customwebview/AndroidBRIAClientErrorPage.html"));
						data = data.replace("${PAGE_TITLE}", TextUtils.htmlEncode(mPageTitle));
						if (view != null && view.getUrl() != null) {
							data = data.replace("${RETRY_URL}", TextUtils.htmlEncode(view.getUrl()));
						}
						else {
							data = data.replace("${RETRY_URL}", TextUtils.htmlEncode(mUrl));
						}
						base_url = "file:///android_asset/customwebview/";
					} catch (Exception e) {
						Log.e("CustomWebViewClient", "Cannot retrieve error page, exception: "
								+ e.getMessage());
					}
					view.loadDataWithBaseURL(base_url, data, "text/html", "utf-8", view.getUrl());
		}
	}
}
