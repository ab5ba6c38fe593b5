/*
 * A full-screen onboarding dialog that cannot be cancelled; it hosts a WebView and reacts to the
 * WebView's page events. The constructor stores the manager, the truncated flag and the
 * parameters. _create then builds the view, adds the "AndroidLink" JavaScript bridge, and loads
 * either the configured onboarding URL or a local page, depending on ExternalOnboarding. When the
 * onboarding page finishes loading in truncated mode, onPageFinished calls the page's login
 * function with the stored credentials and CTN. Page errors switch to a local failure page, chosen
 * links open in other apps, and BACK is routed by three onboarding settings.
 */
package com.lanvino.voip.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.ui.webview.IWebViewListener;
import com.lanvino.common.ui.webview.WebView;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.HttpRequestParams;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.Map;

/**
 * Dialog displaying internal(local) or external WEB-page depending on
 * "ExternalOnboarding" setting's value.
 */
public class CcsOnboardingProvisDialog extends ProvisDialogBase implements IWebViewListener {
	private WebView			mWebView;
	/**
	 * When true, onPageFinished auto-fills the login; it is cleared when BACK sends the user back
	 * to provisioning login.
	 */
	private boolean mTruncated = false;
	/**
	 * Supplied by the caller; only its "CTN" entry is read, in onPageFinished.
	 */
	private Map<String, String>	mParameters;
	private TextView mTvProvisLoginErr;
	/**
	 * Receives doProvisioningLogin when the user backs out of non-forced onboarding.
	 */
	private ProvisioningDialogMgr mProvDlgMgr;
	/**
	 * Read once in _create; passed to the bridge and compared against in shouldOverrideUrlLoading.
	 */
	private String mOnboardingUrl;

	public CcsOnboardingProvisDialog(MainActivity mainActivity, ProvisioningDialogMgr provisioningDialogMgr, boolean bTruncated, Map<String, String> parameters) {
		super(mainActivity, R.style.ThemeBorderLessDialog);
		
		mProvDlgMgr = provisioningDialogMgr;
		mTruncated = bTruncated;
		mParameters = parameters;
		_create();
	}

	/**
	 * initialization of the dialog itself here
	 */
	private void _create() {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		View oView = View.inflate( mMainActivity, R.layout.ccs_onboarding_provis_dlg, null );

		// make the dialog fill the whole screen
		int nDlgHeight = mMainActivity.getResources().getDisplayMetrics().heightPixels;
		int nDlgWidth  = mMainActivity.getResources().getDisplayMetrics().widthPixels;
		oView.setMinimumHeight(nDlgHeight);
		oView.setMinimumWidth(nDlgWidth);
		
		setContentView(oView);
		setCancelable(false);

		ISettingsUiCtrlActions settingsActions = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mOnboardingUrl = settingsActions.getStr( ESetting.UrlToOnboardingWebPage );
		
		// The bridge gets the application context and the onboarding URL, and is registered below
		// under "AndroidLink", the name page scripts use to reach it.
		JavaScriptInterface jsi = new JavaScriptInterface(mMainActivity.getApplicationContext(), mOnboardingUrl);
		mWebView = (WebView) findViewById(R.id.webView_ccsOnboarding);
		
		mTvProvisLoginErr = (TextView) findViewById(R.id.tvProvisLoginError_ccsOnboarding);
		// mLoginError comes from the base dialog; the error row appears only when that text is
		// non-empty, and refresh repeats this check.
		if(TextUtils.isEmpty(mLoginError)){
			mTvProvisLoginErr.setVisibility(View.GONE);
		}else{
			mTvProvisLoginErr.setText(mLoginError);
			mTvProvisLoginErr.setVisibility(View.VISIBLE);
		}
		
		mWebView.setController(BriaVoipService.Instance().GetController());
		
		mWebView.setWebViewListener(this);
		
		mWebView.clearCache(true);
		mWebView.addJavascriptInterface(jsi, "AndroidLink");

		settingsActions = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		// With ExternalOnboarding on, the remote onboarding URL loads; otherwise the local
		// connecting page named in resources loads.
		String strUrl = settingsActions.getBool(ESetting.ExternalOnboarding) ?  mOnboardingUrl : mMainActivity.getResources().getString(R.string.LocalConnectingHtmlPage);
		
		Log.i("CcsOnboardProvisDlg", "UrlToOnboardingWebPage=" + strUrl);
		mWebView.loadUrl(strUrl);
	}
	
	@Override
	public HttpRequestParams handleHTTPAuth(String host) {
		// Supplies no HTTP authentication parameters for any host.
		return null;
	}

	public boolean isTruncated() {
		return mTruncated;
	}

	@Override
	ProvisDialogBase refresh() {
		Log.d("CcsOnboardProvisDlg", "CcsOnbardProvisDlg::refresh() called");

		if(TextUtils.isEmpty(mLoginError)){
			mTvProvisLoginErr.setVisibility(View.GONE);
		}else{
			mTvProvisLoginErr.setText(mLoginError);
			mTvProvisLoginErr.setVisibility(View.VISIBLE);
		}

		// Re-applies the error text and reloads the current page, returning this same dialog.
		mWebView.reload();

		return this;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandled = false;

		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				// Only the first BACK event is acted on; auto-repeats while the key is held go to
				// default handling.
				if( event.getRepeatCount() == 0 ){
					Log.d("CcsOnboardProvisDlg", "CcsOnbardProvisDlg::onKeyDown() pressed BACK key");

					boolean isForced = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.OnboardingForce);
					boolean isExternal = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ExternalOnboarding);
					boolean isOnboarding = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.OnboardingInProgress);

					// Forced onboarding exits the app. Otherwise the dialog closes and login
					// restarts unless external onboarding is in progress; for example,
					// external=true with inProgress=true matches neither branch and the dialog
					// stays open.
					if (isForced)
					     exitApp();
					else if (!isOnboarding || !isExternal) {
						mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().set(ESetting.OnboardingInProgress, false);
						this.dismiss();
						// Cleared so a later load of the onboarding page by this instance skips
						// the auto-fill.
						mTruncated = false;
						mProvDlgMgr.doProvisioningLogin();
					}
				
					// A first BACK press is reported as handled in all three outcomes, including
					// when nothing happens.
					bHandled = true;
				}
				else {
					bHandled = super.onKeyDown(keyCode, event);
				}

				break;
			default:
				bHandled = super.onKeyDown(keyCode, event);
		}	

		return bHandled;
	}

	@Override
	public void onRedirect(String url) {
	}
	
	@Override
	public void onPageStarted(String url) {
	}
	
	@Override
	public void onPageFinished(String url, String title) {
		ISettingsUiCtrlActions settingsActions = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();

		// fill in username and password on Onboarding page
		if(url.equals(settingsActions.getStr( ESetting.UrlToOnboardingWebPage )) && mTruncated == true)
		{
			String username = settingsActions.getStr( ESetting.ProvisioningUsername ); 
			String password = settingsActions.getStr( ESetting.ProvisioningPassword );
			String activationCode = mParameters.get("CTN");
			// A missing CTN becomes empty, so the script receives '' instead of the text null
			// joined into the string.
			if(activationCode==null) activationCode = "";
			
		    // Each argument is escaped and wrapped in single quotes; for example, the password
		    // it's\x is sent as 'it\'s\\x'.
		    mWebView.loadUrl("javascript:login('" + _escapeJs(username) + "','" + _escapeJs(password) + "','" + _escapeJs(activationCode) + "')");
		}
	}

	/**
	 * Escapes a value for use inside a single-quoted JavaScript string literal.
	 */
	private static String _escapeJs(String s) {
		if (s == null) return null;
		// Backslashes are doubled first: escaping quotes first would let the added backslash be
		// doubled too, turning \' into \\' and ending the literal early.
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	@Override
	public void onPageLoadProgress(int nProgress) {
	}
	
	@Override
	public boolean onPageError() {
		// Any load error swaps in the local failure page named in resources and reports true.
		mWebView.loadUrl(mMainActivity.getResources().getString(R.string.LocalFailedToConnectHtmlPage));
		return true;
	}

	@Override
	public boolean shouldOverrideUrlLoading(String url) {
		boolean bOverrideUrlLoading = false;
		
		String scheme = null;
		Uri u = null;

		try{
			// If parsing throws, the warning is logged and u and scheme stay null, so the URL is
			// not overridden.
			u = Uri.parse(url);

			scheme = u.getScheme();
		}
		catch (Exception e) {
			Log.w("CcsOnboardProvisDlg", "WebViewClient - not a link: " + url);
		}
		
		if ((u != null) && (scheme != null)) {
			// The scheme is matched against a resource string, ignoring case.
			boolean bIsSchemeToIntercept = mMainActivity.getResources().getString( R.string.UrlSchemeToIntercept ).equalsIgnoreCase( scheme );
			boolean bExternalOnboarding = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ExternalOnboarding);
			
			// Handed to an ACTION_VIEW activity: any URL with the intercept scheme, or, in
			// external mode, any URL other than the onboarding URL (compared ignoring case).
			// Example: in external mode, a link to another page opens in another app, and the
			// WebView keeps the onboarding page.
			if (bIsSchemeToIntercept || (bExternalOnboarding && !url.equalsIgnoreCase(mOnboardingUrl))) {
		    	Intent intent = new Intent(Intent.ACTION_VIEW, u);
		    	mMainActivity.startActivity(intent);
		    	bOverrideUrlLoading = true;
		    }
		}
	
		return bOverrideUrlLoading;
	}	
}
