/*
 * A WebView whose page loads go through its own WebViewClient and whose load events are forwarded
 * to a single IWebViewListener. The constructor wires up the client, zoom and JavaScript settings,
 * tap-to-focus handling, and a chrome client that logs JavaScript console output and reports
 * progress. The fire methods call the listener without a null check, so setWebViewListener must
 * come before any load. mDestroyed is cleared at the end of construction and by setController, and
 * set again by destroy.
 */
package com.lanvino.common.ui.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import com.lanvino.common.controller.IController;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.HttpRequestParams;

/**
 * Wrapper of WebView that handles basic errors internally 
 *
 * Standard page load events are reported to IWebViewListener.onPageStarted,
 * IWebViewListener.onPageFinished and IWebViewListener.onPageLoadProgress. If
 * an error occurs during loading, a default screen is displayed with the error
 * message.
 * 
 * @category UI, Custom Views
 * 
 */

public class WebView extends android.webkit.WebView {

	private final String LOG_TAG = "CustomWebView";
	private IController mController;
	private IWebViewListener mWebViewListener;
	private WebViewClient mWebViewClient;
	private boolean mPreparedToDestroy = false;
	private boolean mDestroyed = true;

	@SuppressLint("SetJavaScriptEnabled")
	public WebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// mController is still null at this point, so the client starts without a controller;
		// setController supplies it later along with the SSL verification setting.
		mWebViewClient = new WebViewClient(mController, this, context);
		setWebViewClient(mWebViewClient);
		getSettings().setSupportZoom(true);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		requestFocus(View.FOCUS_DOWN);
		// A down or up touch gives the view focus if it lacks it; returning false lets the WebView
		// still process the touch itself.
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		
		setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onConsoleMessage(ConsoleMessage msg) {
				Log.d(LOG_TAG, "JS Console.log: Source " + msg.sourceId() + " Line " + 
						msg.lineNumber() + " Message " + msg.message());
				// Returning true marks the console message as handled after it is logged.
				return true;
			}

			public void onProgressChanged(android.webkit.WebView view, int progress)
			{
				super.onProgressChanged(view, progress);
				fireOnPageLoadProgress(progress);
			};
		});
		mDestroyed = false;
	}

	@Override
	public void destroy(){
		super.destroy();
		// prepareForDestroy detaches the pending request listeners only once, because
		// mPreparedToDestroy stops a second call from repeating the work.
		prepareForDestroy();
		mDestroyed = true;
	}
	
	public boolean fireOnPageError() {
		return mWebViewListener.onPageError();
	}
	public void fireOnPageFinished(String url, String title) {
		mWebViewListener.onPageFinished(url,title);
	};
	public void fireOnPageLoadProgress(int progress) {
		mWebViewListener.onPageLoadProgress(progress);
	}
	
	public void fireOnPageStarted(String url) {
		mWebViewListener.onPageStarted(url);
	}
	
	@Override
	public String getUrl() {
		// Pages are loaded through the client, so the URL it last requested is reported here.
		return mWebViewClient.getUrl();
	}
	
	public HttpRequestParams handleHTTPAuth(String url) {
		
		if(mWebViewListener != null){
			return mWebViewListener.handleHTTPAuth(url);
		}
		return null;
	}
	
	public boolean isDestroyed(){
		return mDestroyed;
	}
	
	public void onUrlRedirect(String url) {
		if(mWebViewListener != null){
			mWebViewListener.onRedirect(url);
		}
	}
	
	public void prepareForDestroy(){
		if(!mPreparedToDestroy){
			mWebViewClient.destroy();
			mPreparedToDestroy = true;
		}
	}
	
	public void refreshUrl(String url) {
		// Reporting a progress of 1 signals that the load has begun before the request is sent.
		fireOnPageLoadProgress(1);
		mWebViewClient.refreshUrl(url);
	}
	
	public void setController(IController controller){
		mController = controller;
		mWebViewClient.setController(mController);
		// Clearing mDestroyed lets the client's callbacks update this view again.
		mDestroyed = false;
	}
	
	public void setPageTitle(String title) {
		mWebViewClient.setPageTitle(title);
	}
	
	public void setWebViewListener(IWebViewListener callback) {
		mWebViewListener = callback;
	}
	
	/**
	 * With no listener this returns false, so the client decides how to load the URL.
	 */
	public boolean shouldOverrideUrlLoading(String url) {
		if(mWebViewListener != null){
			return mWebViewListener.shouldOverrideUrlLoading(url);
		}
		return false;
	}
	
}
