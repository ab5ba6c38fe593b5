/*
 * Keeps one web view screen per call management item and shows it in the details screen container
 * of the main activity. showWebView creates a screen or reuses one from the cache, then records it
 * as current. removeWebView and clearWebViews take the details screen down only when the current
 * screen is involved, and the refresh methods call refresh on cached screens. The map and the
 * current field are shared by all methods.
 */
package com.lanvino.voip.uicontroller.webview;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.IBaseScreen;
import com.lanvino.voip.ui.customWebview.CustomWebViewScreen;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

import java.util.HashMap;
import java.util.Map;

public class WebViewUICtrl extends SpecUICtrl<IWebViewUICtrlObserver, IWebViewUICtrlEvents, IWebViewUICtrlEvents.EWebViewUIState>
		implements IWebViewUICtrlEvents, IUIBaseType.WebViewUI {
	
	/**
	 * Keyed by item, so lookups rely on CallManagementItem equality; entries are added in
	 * showWebView and the map is emptied only by clearWebViews.
	 */
	private HashMap<CallManagementItem, CustomWebViewScreen> mCachedCallManagementWebViews;
	/**
	 * The screen last passed to showScreen, or null once it has been removed; removeWebView
	 * compares it by reference.
	 */
	private Object currentCallManagementWebView;
	
	public WebViewUICtrl(UIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mCachedCallManagementWebViews = new HashMap<CallManagementItem, CustomWebViewScreen>();
	}
	
	@Override
	public IWebViewUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {
		
	}

	@Override
	public void onUiCtrlShutDown() {
		
	}
	
	@Override
	public void clearWebViews(MainActivity mainActivity) {
		// The details screen is removed only while a call management web view is tracked as shown.
		mCachedCallManagementWebViews.clear();
		if (currentCallManagementWebView != null) {
			mainActivity.getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
			currentCallManagementWebView = null;
		}
	}

	@Override
	public void refreshAllCallManagementWebViews() {
		for (Map.Entry<CallManagementItem, CustomWebViewScreen> entry : mCachedCallManagementWebViews.entrySet()) {
			entry.getValue().refresh();
		}
	}

	@Override
	public void refreshAllCallManagementWebViewsExceptCurrent(CallManagementItem cmi) {
		for (Map.Entry<CallManagementItem, CustomWebViewScreen> entry : mCachedCallManagementWebViews.entrySet()) {
			// Entries whose key equals cmi are skipped; under the usual equals contract a null cmi
			// matches nothing, so every screen refreshes.
			if (!entry.getKey().equals(cmi)) {
				entry.getValue().refresh();
			}
		}
	}

	@Override
	public void refreshCallManagementWebView(CallManagementItem cmi) {
		CustomWebViewScreen webView = mCachedCallManagementWebViews.get(cmi);
		if (webView != null) {
			webView.refresh();
		}
	}

	@Override
	public void removeWebView(MainActivity mainActivity, CustomWebViewScreen webview) {
		// The screen must both be cached and be the current one, otherwise nothing happens; its
		// cache entry stays either way, so a later showWebView for the same item can reuse it.
		if (mCachedCallManagementWebViews.containsValue(webview)) {
			if (webview == currentCallManagementWebView) {
				mainActivity.getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
				currentCallManagementWebView = null;
			}
		}
	}

	@Override
	public void showWebView(MainActivity mainActivity, CallManagementItem item) {
		CustomWebViewScreen webView = mCachedCallManagementWebViews.get(item);
		// A destroyed screen is treated like a missing one and replaced in the map.
		if (webView == null || IBaseScreen.EScreenState.Destroyed == webView.getScreenState()) {
			// Looks up a string resource named after the item; getIdentifier returns 0 when no
			// such resource exists, which selects the fallback title.
			int rid = mainActivity.getResources().getIdentifier(item.getName(), "string", mainActivity.getPackageName());
			String title = rid != 0 ? mainActivity.getString(rid) : "Unknown";
			webView = new CustomWebViewScreen(mainActivity, item.getUrl(), title);
			mCachedCallManagementWebViews.put(item, webView);
		}
		mainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, webView);
		currentCallManagementWebView = webView;
	}
}
