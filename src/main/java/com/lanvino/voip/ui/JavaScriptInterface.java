/*
 * Gives callers string and boolean access to provisioning data held by the running VoIP service:
 * onboarding URL, local page names, saved key/value parameters and cookies, plus localized
 * strings, a connectivity check and short toast messages. Every provisioning call reaches the data
 * through the service singleton and its controller on each call, and nothing is cached here. The
 * stored context is shared by the connectivity check, the cookie save and restore calls, and the
 * toasts.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.widget.Toast;

import com.lanvino.common.util.Utils;
import com.lanvino.voip.controller.service.BriaVoipService;

public class JavaScriptInterface {
	private Context context;
	
	public JavaScriptInterface(final Context ctx){
		context = ctx;
	}

	/**
	 * A non-null cookie string is restored at once through revertCookies, so constructing the
	 * object has that side effect, and its boolean result is dropped. Null skips the restore.
	 */
	public JavaScriptInterface(final Context context, final String cookies){
		this.context = context;
		if (cookies != null)
			revertCookies(cookies);
	}




	public String getCcsOnboardingURL(){
		return (BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents()).getCcsOnboardingURL();
	}

	public String getLocalConnectingPageName(){
		return (BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents()).getLocalConnectingPageName();
	}
	
	public String getLocalFailedToConnectPageName(){
		return (BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents()).getLocalFailedToConnectPageName();
	}

	public String getLocalizedString(final String muid) 
	{
		// Starts empty so any RuntimeException from the lookup or HTML parsing yields "" instead
		// of propagating. Html.fromHtml(...).toString() strips markup, e.g. "<b>Hi</b>" becomes
		// "Hi".
		String value = "";
		try 
		{
			value = Html.fromHtml(Utils.getResourceString(muid)).toString();
		} 
		catch (RuntimeException e) {}
		return value;
	}

	public String getParameter(String key){
		// The key is trimmed, so " url " and "url" address the same entry, and it must be
		// non-null.
		return (BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents()).getCcsOnboardingData(key.trim());
	}

	public String getSavedCookies(String key){
		return (BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents()).getSavedCookies();
	}

	public boolean isInternetConnected(){
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();

		// False both when there is no active network (null info) and when one exists but is not
		// connected.
		return info != null && info.isConnected();
	}

	public void removeAllCookies(){
		BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents().removeAllCookies();
	}
	
	public boolean revertCookies(String allCookies){
		return (BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents()).revertCookies(allCookies, context);
	}
	
	public void saveAllCookies(String allCookies){
		BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents().saveAllCookies(allCookies, context);
	}

	public void saveParameter(String key, String value){
		// Key and value are both trimmed before saving and must both be non-null.
		BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents().saveCcsOnboardingData(key.trim(), value.trim());
	}

	public void sendMessage(String message){
		// A null message is ignored. Otherwise the trimmed text is shown as a short toast.
		if ( message != null )
		{
			CustomToast
				.makeCustText(context, message.trim(), Toast.LENGTH_SHORT)
				.show();
		}
	}
}
