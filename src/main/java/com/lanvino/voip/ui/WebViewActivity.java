/*
 * Shows a full-screen WebView for a URL handed over in the launching intent's extras. When a
 * username is given it posts the username and password as a form; otherwise it loads the page with
 * a plain request. The WebViewClient keeps navigation inside the view and cancels SSL errors, HTTP
 * auth challenges, redirect loops and form resubmissions. Most GDStateListener callbacks only log.
 * onUpdateConfig applies the data-leakage policy to the clipboard and the sharing setting, then
 * restarts the activity with its original intent, and onWiped erases data through MdmUtils.
 */
package com.lanvino.voip.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TableLayout;
import android.widget.Toast;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Log;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.GDStateListener;
import com.solmetro.gd.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

public class WebViewActivity extends Activity implements GDStateListener {
	
	private WebView mWebView;
	private String 	mUrl;
	private String 	mUsername;
	private String 	mPassword;
	
	@Override
	public void onAuthorized() 
	{
		Log.d("WebViewActivity", "GD: WebViewActivity.onAuthorized() called.");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("WebViewActivity","WebViewActivity::onCreate()");
		super.onCreate(savedInstanceState);
		
		mWebView = new WebView(this);
		mWebView.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));
		
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		
		
		mWebView.setWebViewClient(new WebViewClient(){
			public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
				return false;
			}
			public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
			}
			
			// Sending cancelMsg stops the load instead of following more redirects.
			public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
				cancelMsg.sendToTarget();
			}
			// Returning false lets the WebView load every link itself rather than handing it to
			// another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
			public void onScaleChanged(WebView view, float oldScale, float newScale) {
			}
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// reject connections with unverified certificates
				handler.cancel();
			}
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				// HTTP authentication is not supported, cancel the login
				handler.cancel();
			}
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			}
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

			}
			public void onPageFinished(WebView view, String url) {

			}
			public void onLoadResource(WebView view, String url) {
			}
			// Sending dontResend keeps a POSTed page, such as the credential login, from being
			// submitted again.
			public void onFormResubmission(WebView view, Message dontResend, Message resend) {
				dontResend.sendToTarget();
			}
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			}
		});
		setContentView(mWebView);
		
		// read the url and the optional credentials to post
		Bundle b = getIntent().getExtras();
		mUrl = b.getString("webview_url");
		mUsername = b.getString("webview_username");
		mPassword = b.getString("webview_password");
		
		// An empty or missing username means no credentials are posted, even if a password is
		// present.
		boolean postCredentials = mUsername != null && !mUsername.equals("");
		if (!mUrl.startsWith("http://") && !mUrl.startsWith("https://")) 
			mUrl = (postCredentials ? "https://" : "http://") + mUrl;
		Log.d("WebViewActivity","URL: " + mUrl);
		if (postCredentials) {
			// Both values are form-encoded so characters like & and = cannot split fields; for
			// example, "a b&c" becomes "a+b%26c".
			String postData = "username=" + formEncode(mUsername) + "&password=" + formEncode(mPassword);
			mWebView.postUrl(mUrl, EncodingUtils.getBytes(postData, "BASE64"));
		} else	
			mWebView.loadUrl(mUrl);
	}

	private static String formEncode(String value) {
		try {
			// String.valueOf turns a null value into the text "null" before encoding.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// On failure the value is returned as-is, unencoded.
			return String.valueOf(value);
		}
	}

	@Override
	public void onLocked() {
		Log.d("WebViewActivity", "GD: WebViewActivity.onLocked() called.");
		
	}
	@Override
	public void onUpdateConfig(Map<String, Object> config) 
	{
		Log.d("WebViewActivity", "GD: WebViewActivity.onUpdateConfig() called. Parameter: "+config);
		
		// The policy is read once so the sharing setting, the clipboard and the toast all follow
		// the same decision.
		boolean mDataLeakagePolicyEnforced = MdmUtils.isDataLeakagePolicyEnforced();
		
		final BriaVoipService service = BriaVoipService.Instance();
		
		// Without a running service, only the clipboard and the toast are updated.
		if (service != null) 
		{
			final ISettingsUiCtrlActions actionHandler = service.GetUIController().getSettingsUICBase().getUICtrlEvents();
		
			actionHandler.set(ESetting.FeatureSocialMediaShare, !mDataLeakagePolicyEnforced);
		}	
		
		if (mDataLeakagePolicyEnforced) {
			MdmUtils.restrictClipboard();
		} else {
			MdmUtils.unrestrictClipboard();
		}

		StringBuilder builder = new StringBuilder();
		builder.append(getResources().getString(R.string.tDataLeakageMessage));
		builder.append(" ");
			if (mDataLeakagePolicyEnforced) {
				builder.append(getResources().getString(R.string.tDataLeakageEnforced));
			} else {
				builder.append(getResources().getString(R.string.tDataLeakageNotEnforced));
			}
		CustomToast.makeCustText(this, builder.toString(), Toast.LENGTH_SHORT).show();
							
		// Restarting with the same intent repeats onCreate, so the page is loaded again and
		// credentials are reposted when a username was supplied.
		Intent restartActivity = getIntent();
		finish();
		startActivity(restartActivity);
				
	}
	
	@Override
	public void onUpdatePolicy(Map<String, Object> policy) 
	{
		Log.d("WebViewActivity", "GD: WebViewActivity.onUpdatePolicy() called. Parameter: "+policy);
	}

	@Override
	public void onUpdateServices() 
	{
		Log.d("WebViewActivity", "GD: WebViewActivity.onUpdateServices() called.");
	}

	@Override
	public void onWiped() 
	{
		Log.d("WebViewActivity", "GD: WebViewActivity.onWiped() called.");
		
		// A wipe only erases data through MdmUtils; the activity itself is not finished here.
		MdmUtils.wipeAllData();
		
		Log.d("WebViewActivity", "GD: WebViewActivity.onWiped() finished. The wipe method has been executed.");
	}

}
