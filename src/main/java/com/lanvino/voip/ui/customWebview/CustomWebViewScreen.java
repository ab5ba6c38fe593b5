/*
 * Shows a web page inside the Settings screen group, loading either the URL of the current
 * call-management item or a URL and title passed in by the caller. Before each load it sets an
 * embedded-browser cookie on the URL, and it mirrors load progress in a progress bar. When
 * provisioning is logged in, it answers HTTP auth challenges with the provisioning username and
 * password. Finished page loads are forwarded to the call-management controller, and also to the
 * E911 controller when that feature setting is on. The back key removes the web view and returns
 * to the main More screen.
 */
package com.lanvino.voip.ui.customWebview;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.ui.webview.IWebViewListener;
import com.lanvino.common.ui.webview.WebView;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.CookieUtils;
import com.lanvino.common.util.http.HttpAuthUtil;
import com.lanvino.common.util.http.HttpRequestParams;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.webview.IWebViewUICtrlEvents;
import com.solmetro.gd.R;

public class CustomWebViewScreen extends BaseScreen implements IWebViewListener{

    private static final String LOG_TAG = "CustomWebViewDetailsScreen";
    private ISettingsUiCtrlActions mSettingsUiCtrl;
    private IProvisioningUiCtrlActions mProvisioningUiCtrl;
    private IWebViewUICtrlEvents mWebViewUICtrl;
    private MainActivity mMainActivity;
    private ICallManagementUICtrlActions mCallManagementUICtrl;
    private IE911AddressManagementUICtrlActions mE911UICtrl;
    private ProgressBar mProgress;
    private WebView mWebView;
    private String mUrl = "";

    public CustomWebViewScreen(MainActivity aActivity)
    {
        super(aActivity);
        mMainActivity = aActivity;
        mSettingsUiCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        mProvisioningUiCtrl = mMainActivity.getUIController().getProvisioningUICBase().getUICtrlEvents();
        // The E911 controller is fetched only when its feature flag is on, so mE911UICtrl stays
        // null otherwise; onPageFinished checks for that null.
        if (mSettingsUiCtrl.getBool(ESetting.FeatureRogersE911Address)) {
        	mE911UICtrl = mMainActivity.getUIController().getE911AddressManagementUICBase().getUICtrlEvents();
        }
        mCallManagementUICtrl = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
        mWebViewUICtrl = mMainActivity.getUIController().getWebViewUICBase().getUICtrlEvents();
        // This constructor needs a current call-management item, because both the URL and the
        // title come from it.
        mUrl = mCallManagementUICtrl.getCallManagementItem().getUrl();
        mWebView = (WebView) getScreenLayout().findViewById(R.id.custom_web_view);
        mWebView.setController(BriaVoipService.Instance().GetController());
        // The item name is treated as a string resource name. getIdentifier returns 0 when no such
        // resource exists, and that case shows "Unknown" instead of a localized title.
        int titleRes = mMainActivity.getResources().getIdentifier(mCallManagementUICtrl.getCallManagementItem().getName(),
        		"string", mMainActivity.getPackageName());
        mWebView.setPageTitle(titleRes != 0 ? mMainActivity.getString(titleRes) : "Unknown");
        mWebView.setWebViewListener(this);
        // The cookie is set before refreshUrl so that the very first request already carries it.
        CookieUtils.setCookie(mUrl, "embeddedbrowser=1");
        mProgress = (ProgressBar) getScreenLayout().findViewById(R.id.custom_webview_progressBar);
        // Loading starts at construction; refresh() repeats this same call later.
        mWebView.refreshUrl(mUrl);
    }

    /**
     * Does the same wiring as the other constructor but takes the URL and title from the caller,
     * so it never reads the call-management item.
     */
    public CustomWebViewScreen(MainActivity aActivity, String aUrl, String aTitle) {
        super(aActivity);
        mMainActivity = aActivity;
        mSettingsUiCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        mProvisioningUiCtrl = mMainActivity.getUIController().getProvisioningUICBase().getUICtrlEvents();
        if (mSettingsUiCtrl.getBool(ESetting.FeatureRogersE911Address)) {
            mE911UICtrl = mMainActivity.getUIController().getE911AddressManagementUICBase().getUICtrlEvents();
        }
        mCallManagementUICtrl = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
        mWebViewUICtrl = mMainActivity.getUIController().getWebViewUICBase().getUICtrlEvents();
        mUrl = aUrl;
        mWebView = (WebView) getScreenLayout().findViewById(R.id.custom_web_view);
        mWebView.setController(BriaVoipService.Instance().GetController());
        mWebView.setPageTitle(aTitle);
        mWebView.setWebViewListener(this);
        CookieUtils.setCookie(mUrl, "embeddedbrowser=1");
        mProgress = (ProgressBar) getScreenLayout().findViewById(R.id.custom_webview_progressBar);
        mWebView.refreshUrl(mUrl);
    }


    @Override
    protected int getLayoutResourceId() {
        return R.layout.custom_webview_details_screen;
    }

    @Override
    public EScreen getScreen() {
        return EScreen.CustomWebViewScreen;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Settings;
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState aState) {

    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is consumed; every other key returns false so it passes on to the
        // default handling.
        boolean isConsumed = false;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // The web view is detached through the web view controller before the screen
                // manager switches to the More screen.
                mWebViewUICtrl.removeWebView(mMainActivity, this);
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.MainMoreScreen, false);
                isConsumed = true;
        }

        return isConsumed;
    }

    @Override
    public HttpRequestParams handleHTTPAuth(String host) {
        HttpRequestParams p = null;

        // Credentials are supplied only in the LoggedIn state; in any other state null is returned
        // and no auth parameters are given.
        if(EProvisioningLoginState.LoggedIn == mProvisioningUiCtrl.getLoginState())
        {
            // The POST target is the base URL and path settings joined directly, with no separator
            // added, so any slash must already be in one of the stored values.
            String pathToPost = mSettingsUiCtrl.getStr(ESetting.CustomPostAuthBaseURL) +
                    mSettingsUiCtrl.getStr(ESetting.CustomPostAuthPathToPOST);
            String username = mSettingsUiCtrl.getStr(ESetting.ProvisioningUsername);
            String pass = mSettingsUiCtrl.getStr(ESetting.ProvisioningPassword);

            // An empty password skips auth. Any exception from building the parameters is logged
            // and leaves p null.
            if(!TextUtils.isEmpty(pass)) {
                try {
                    p = HttpAuthUtil.getRogersWebViewAuthParams(host, pathToPost, username, pass);
                } catch (Exception e) {
                    Log.w(LOG_TAG,
                            "Could not generate auth parameters for Acme", e);
                }
            }
        }

        return p;
    }

    @Override
    public void onStart() {
        // Adjust-resize makes the soft keyboard shrink the window instead of covering form fields
        // on the page; onStop puts the mode back to unspecified.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onStop() {
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
    }

    @Override
    public void onPageLoadProgress(int aNewProgress) {
        // 100 marks a complete load, so the bar is hidden; any smaller value shows it with that
        // value.
        if (aNewProgress == 100)
        {
            mProgress.setVisibility(View.GONE);
        }
        else
        {
            mProgress.setVisibility(View.VISIBLE);
        }
        mProgress.setProgress(aNewProgress);
    }

	@Override
	public void onPageFinished(String url, String pageTitle) {
		// The bar is forced to hidden at 100 here in case the progress callbacks never reported
		// 100 themselves.
		mProgress.setVisibility(View.GONE);
        mProgress.setProgress(100);
        mCallManagementUICtrl.webViewFinishedLoading(pageTitle, url);
        if (mE911UICtrl != null)
        	mE911UICtrl.webViewFinishedLoading(pageTitle, url);
	}

	@Override
	public void onPageStarted(String url) {
		mProgress.setVisibility(View.VISIBLE);
		mProgress.setProgress(0);
	}

	@Override
	public boolean shouldOverrideUrlLoading(String url) {
		// Returning false lets the web view load every link itself instead of handing it
		// elsewhere.
		return false;
	}

	@Override
	public void onRedirect(String url) {
	}
	
	@Override
	public boolean onPageError() {
		// An error clears the progress bar the same way a finished load does.
		mProgress.setVisibility(View.GONE);
        mProgress.setProgress(100);
		return false;
	}

    /**
     * Reloads the URL given at construction, not whatever page the user has navigated to since.
     */
    public void refresh() {
        mWebView.refreshUrl(mUrl);
    }

}
