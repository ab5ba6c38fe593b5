package com.lanvino.voip.ui.more;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.CustomNotificDlg;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.NotificationDialog;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.Map;

public class AboutDialog
{
	// ==== Attributes =================================================================================================
	private MainActivity						mMainActivity;
	/**
	 * Settings controller looked up once in the constructor. All visibility checks in this class
	 * go through it.
	 */
	private ISettingsUiCtrlActions				mSettingsUICtrl;
	private IGuiKey 							mAboutAppendAppNameGuiKey;
	private IGuiKey 							mAboutCopyRightsLicensorsGuiKey;
	private IGuiKey 							mAboutCounterPathCopyRightsGuiKey;
	private IGuiKey 							mAboutThirdPartyCreditsGuiKey;
	private IGuiKey								mCoBrandingLogo;
	
	// ==== Constructors ===============================================================================================
	public AboutDialog(MainActivity mainActivity) {
		super();
		mMainActivity = mainActivity;
		
		// A failure anywhere in the controller chain is logged as a warning here instead of being
		// thrown from this block.
		try {
			mSettingsUICtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		} catch(Exception e) {
			Log.w("AboutDialog", "Main activity or some controller is null - dialog cannot be shown");
		}
		
		// Each key is found by its string name in the branding key map, so renaming an entry there
		// changes what these fields hold.
		mAboutAppendAppNameGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("AboutAppendAppName");
		mAboutCopyRightsLicensorsGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("AboutCopyRightsLicensors");
		mAboutCounterPathCopyRightsGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("AboutCounterPathCopyRights");
		mAboutThirdPartyCreditsGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("AboutThirdPartyCredits");
		mCoBrandingLogo = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("CoBrandingLogo");
	}

	// ==== Public Methods =============================================================================================
	public IGuiKey getAboutAppendAppNameGuiKey() {
		return mAboutAppendAppNameGuiKey;
	}
	
	public IGuiKey getAboutCopyRightsLicensorsGuiKey() {
		return mAboutCopyRightsLicensorsGuiKey;
	}
	
	public IGuiKey getAboutCounterPathCopyRightsGuiKey() {
		return mAboutCounterPathCopyRightsGuiKey;
	}
	
	public IGuiKey getAboutThirdPartyCreditsGuiKey() {
		return mAboutThirdPartyCreditsGuiKey;
	}
	
	public IGuiKey getCoBrandingLogo() {
		return mCoBrandingLogo;
	}

	
	public MainActivity getMainActivity() {
		return mMainActivity;
	}
	
	public ISettingsUiCtrlActions getSettingsUICtrl() {
		return mSettingsUICtrl;
	}
	

	/**
	 * Returns true only when the controller reports Enabled for the append-app-name key. Null or
	 * any other visibility gives false. showAboutDialog uses the result to choose the branded app
	 * title over the plain About title.
	 */
	public Boolean isAboutAppendAppName()
	{	
		EGuiVisibility appendAppName = getSettingsUICtrl().getGuiVisibility(getAboutAppendAppNameGuiKey());
		
		if(appendAppName != null && appendAppName == EGuiVisibility.Enabled){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Applies the same rule to any key: only Enabled counts as shown. Null, for example for an
	 * unresolved key, and every other visibility value give false.
	 */
	public Boolean isShowThisGui(IGuiKey gui)
	{
		EGuiVisibility guiVisibility = getSettingsUICtrl().getGuiVisibility(gui);
		
		if(guiVisibility != null && guiVisibility == EGuiVisibility.Enabled) {
			return true;
		} else {
				return false;
		}
	}
	
	public void showAboutDialog()
	{
		// The controller is fetched again here, so settings and visibilities come from the
		// controller current at display time.
		ISettingsUiCtrlActions uiCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();

		String title = LocalString.getStr(R.string.tAbout);
		if(isAboutAppendAppName()){
			title = LocalString.getBrandedString(LocalString.getStr(R.string.tAboutApp));
		}

		// START version info part
		String versionInfo = LocalString.getStr(R.string.tVersion)+" "+Utils.getFullVersion();
		// With FeatureSimpleVersionInfo off, the line gains the debug or release label and a
		// second line with build date and SDK, e.g. "<tVersion> 1.2 <tRelease>" then "<tBuiltOn> D
		// (SDK N)". With it on, only "<tVersion> 1.2" remains.
		if (! uiCtrl.getBool(ESetting.FeatureSimpleVersionInfo))
		{
			versionInfo += ' ' + (Utils.isDebug()? LocalString.getStr(R.string.tDebug) : LocalString.getStr(R.string.tRelease)) + '\n';
			versionInfo += LocalString.getStr(R.string.tBuiltOn) + " " + Utils.getBuildDate() + " (SDK " + Utils.getBuildPlatform() + ")";
		}
		// END version info part

		// copyrights/credits part
		String cc= LocalString.getStr(R.string.tCopyrightCredits) + "\n\n" +
				  LocalString.getStr(R.string.tCopyright) + "\n" +
				  Utils.getLongVendorName()+ "\n" +
				  LocalString.getStr(R.string.tLicensors)+ "\n" +
				  LocalString.getStr(R.string.tAllRights)+ "\n\n";
		
		boolean show_powered_by = false;
		
		if (isShowThisGui(getCoBrandingLogo())) {
			cc= LocalString.getStr(R.string.tCopyrightCredits) + "\n\n";
			show_powered_by = true;
		}

		if ( isShowThisGui(getAboutCounterPathCopyRightsGuiKey()) )
		{
			cc= LocalString.getStr(R.string.tCopyrightCredits) + "\n\n";
		}

		if (mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureGenband)) {
			cc= LocalString.getStr(R.string.tCopyrightCredits) + "\n\n" +
					LocalString.getBrandedString(LocalString.getStr(R.string.tGenbandAboutCopyrightContent)) + "\n\n";
		}

		// Checked last, so an enabled licensors key overrides every earlier choice of cc.
		if ( isShowThisGui(getAboutCopyRightsLicensorsGuiKey()) )
		{
			cc = LocalString.getStr(R.string.tCopyrightCredits) + "\n\n" +
					LocalString.getBrandedString(LocalString.getStr(R.string.tBrandedAboutCopyrightContent)) + "\n\n";
		}

		// codecs part
		Map<IGuiKey,EGuiVisibility> visMap = uiCtrl.getGuiVisibilities();
		IGuiKeyMap keyMap = uiCtrl.getGuiKeyMap();
		// A codec's credit is listed when its preference is not Hidden or the codec is enabled for
		// that network. A key missing from visMap yields null, which is not Hidden, so that codec
		// also counts as shown.
		boolean showIlbcWifi = visMap.get(keyMap.getGuiKey(R.string.ILBC_Wifi_PrefKey))!=EGuiVisibility.Hidden || uiCtrl.getBool(ESetting.ILBCWifi);
		boolean showIlbcCell = visMap.get(keyMap.getGuiKey(R.string.ILBC_PrefKey))!=EGuiVisibility.Hidden || uiCtrl.getBool(ESetting.ILBCCell);
		boolean showGsmWifi = visMap.get(keyMap.getGuiKey(R.string.GSM_Wifi_PrefKey))!=EGuiVisibility.Hidden || uiCtrl.getBool(ESetting.GSMWifi);
		boolean showGsmCell = visMap.get(keyMap.getGuiKey(R.string.GSM_PrefKey))!=EGuiVisibility.Hidden || uiCtrl.getBool(ESetting.GSMCell);

		boolean showSilkNbWifi = visMap.get(keyMap.getGuiKey(R.string.SILK_Wifi_PrefKey))!=EGuiVisibility.Hidden || uiCtrl.getBool(ESetting.SILKNBWifi);
		boolean showSilkWbWifi = visMap.get(keyMap.getGuiKey(R.string.SILKWB_Wifi_PrefKey))!=EGuiVisibility.Hidden || uiCtrl.getBool(ESetting.SILKWBWifi);
		boolean showSilkHdWifi = visMap.get(keyMap.getGuiKey(R.string.SILKHD_Wifi_PrefKey))!=EGuiVisibility.Hidden || uiCtrl.getBool(ESetting.SILKHDWifi);
		boolean showSilkNbCell = visMap.get(keyMap.getGuiKey(R.string.SILK_PrefKey))!=EGuiVisibility.Hidden || uiCtrl.getBool(ESetting.SILKNBCell);
		boolean showSilkWbCell = visMap.get(keyMap.getGuiKey(R.string.SILKWB_PrefKey))!=EGuiVisibility.Hidden || uiCtrl.getBool(ESetting.SILKWBCell);
		boolean showSilkHdCell = visMap.get(keyMap.getGuiKey(R.string.SILKHD_PrefKey))!=EGuiVisibility.Hidden || uiCtrl.getBool(ESetting.SILKHDCell);

		boolean showVp8Wifi = visMap.get(keyMap.getGuiKey(R.string.VP8_Wifi_PrefKey))!=EGuiVisibility.Hidden || uiCtrl.getBool(ESetting.VP8Wifi);
		boolean showVp8Cell = visMap.get(keyMap.getGuiKey(R.string.VP8_PrefKey))!=EGuiVisibility.Hidden || uiCtrl.getBool(ESetting.VP8Cell);

		boolean showOpusFbWifi = visMap.get(keyMap.getGuiKey(R.string.OPUSFB_Wifi_PrefKey))!=EGuiVisibility.Hidden || uiCtrl.getBool(ESetting.OPUSFBWifi);
		boolean showOpusFbCell = visMap.get(keyMap.getGuiKey(R.string.OPUSFB_PrefKey))!=EGuiVisibility.Hidden || uiCtrl.getBool(ESetting.OPUSFBCell);
		// END codecs part

		String text1 = Utils.getLongApplicationName() + '\n' +
					   (uiCtrl.getBool(ESetting.FeatureHideLicenseType) ? "" : '(' + LicenseUtil.getAppBaseLicenseType().getLicenseTypeString() + " version)\n") + '\n' +
					   versionInfo;
		String text2 = cc;

		// 3rd party software credits

		if ( isShowThisGui(getAboutThirdPartyCreditsGuiKey()))
		{
			text2 = LocalString.getStr(R.string.tThirdPartyCredits) + ":\n\n";
		} 
		if (uiCtrl.getBool(ESetting.FeatureFacebook))
		{
			text2 += LocalString.getStr(R.string.FacebookCreditsLabel) + "\n";
			text2 += LocalString.getStr(R.string.FacebookCreditsText) + "\n\n";
		}
		if (uiCtrl.getBool(ESetting.FeatureSpecialXmppIcons))
		{
			text2 += LocalString.getStr(R.string.tGoogleIconCopyrightTitle) + "\n";
			text2 += LocalString.getStr(R.string.tGoogleIconCopyrightText) + "\n\n";				
		}
		// The library version is read from native code. An empty result is logged and shown as
		// "non-valid" so the entry still appears.
		if (uiCtrl.getBool(ESetting.FeatureTsmTunnel)) {
			String libtsc_Version = SipMain_swig.getTscfLibVersion();
			if (TextUtils.isEmpty(libtsc_Version)) {
				Log.e("MoreScreen", "Couldn't get TSCF lib version!");
				libtsc_Version = "non-valid";
			}
			text2 += "libtsc\n" + libtsc_Version + "\n"+
					"Copyright (c) 2011-2013 Acme Packet, Inc.\n"+
					LocalString.getStr(R.string.tAllRights) + "\n\n";
		}
		
		// These library credits are always appended. The codec credits after them depend on the
		// flags computed earlier.
		text2 += "libyuv\n"; 
		text2 += "Copyright (c) 2011 The LibYuv Project Authors.\n";
		text2 += LocalString.getStr(R.string.tAllRights) + "\n";
		text2 += "\nlibSRTP\n"; 
		text2 += "Copyright (c) 2001-2006 Cisco Systems, Inc.\n";
		text2 += LocalString.getStr(R.string.tAllRights) + "\n";
		text2 += "\nOpenSSL 1.0.1h\n"; 
		text2 += "Copyright (c) 1998-2014 The OpenSSL Project.\n";
		text2 += LocalString.getStr(R.string.tAllRights) + "\n";
		text2 += "Copyright (c) 1995-1998 Sam Sample (sam@mail.example)\n";
		text2 += LocalString.getStr(R.string.tAllRights) + "\n";
		if (showIlbcWifi || showIlbcCell) {
			text2 += "\niLBC\n"; 
			text2 += "Copyright (c) 1999-2005 Global IP Sound Inc.\n";
			text2 += LocalString.getStr(R.string.tAllRights) + "\n";
		}

		if (showGsmWifi || showGsmCell) {
			text2 += "\nGSM Codec 06.10\n"; 
			text2 += "Copyright 1992, 1993, 1994 by Jane Doe and John Roe\n";
			text2 += "Technische Universitaet Berlin\n";
		}
		
		// Any of the six variants on either network is enough to list this codec once.
		if (showSilkNbCell || showSilkWbCell || showSilkHdCell || 
			showSilkNbWifi || showSilkWbWifi || showSilkHdWifi) 
		{
			text2 += "\nSILK Codec 1.0.8\n"; 
			text2 += "Copyright (c) 2006-2011, Skype Limited.\n";
			text2 += LocalString.getStr(R.string.tAllRights) + "\n";
		}

		if (showOpusFbWifi || showOpusFbCell)
		{
			text2 += "\nOpus Codec 1.0.1\n";
			text2 += "Copyright (c) 2010-2011, Xiph.org Foundation, Skype Limited.\n";
			text2 += LocalString.getStr(R.string.tAllRights) + "\n";
		}

		if (showVp8Wifi || showVp8Cell) {
			text2 += "\nVP8 Codec 1.1.0\n"; 
			text2 += "Copyright (c) 2010 The WebM project authors.\n";
			text2 += LocalString.getStr(R.string.tAllRights) + "\n";
		}

		
		if(isShowThisGui(getAboutCounterPathCopyRightsGuiKey()) || isShowThisGui(getCoBrandingLogo()))
		{
			text2 += "\n" + LocalString.getStr(R.string.tAboutCounterPathCopyRights) + "\n";
		}

		// Both URLs are trimmed, so whitespace-only settings become empty and
		// showNotificationDialog does not make their links visible.
		showNotificationDialog(title, text1, text2, 
				   mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getStr(ESetting.AboutUrl1).trim(),
				   mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getStr(ESetting.AboutUrl2).trim(),
				   NotificationDialog.ETextType.eSimpleHtml, show_powered_by);
	}

	/**
	 * Inflates about_dlg, puts text1 and text2 into its two text views and shows it through the
	 * dialog UI controller. Each URL link is set up only when its URL is non-empty.
	 */
	public void showNotificationDialog(String title, String text1, String text2, 
			final String aboutUrl1, final String aboutUrl2, NotificationDialog.ETextType textType, boolean showPoweredBy)
	{
		// Kept in a final local so the click listeners below can capture it.
		final Activity activity = mMainActivity;
		View layout = View.inflate(getMainActivity(), R.layout.about_dlg, null);

		((TextView)layout.findViewById(R.id.tvText1_aboutDlg)).setText(text1);

		((TextView)layout.findViewById(R.id.tvText2_aboutDlg)).setText(text2);
		
		if(! TextUtils.isEmpty(aboutUrl1)) {
			TextView tvUrlLink = (TextView)layout.findViewById(R.id.tvAboutUrl1Link);
			// If the label string is non-empty, the view shows that label as HTML link text and
			// the click listener opens the URL. Otherwise the raw URL is shown and autolinked as a
			// web URL.
			if(!TextUtils.isEmpty(mMainActivity.getString(R.string.tAboutUrl1Label))){
				tvUrlLink.setText(Html.fromHtml("<html><a href=\"\">" + mMainActivity.getString(R.string.tAboutUrl1Label) ));
			}
			else{
				tvUrlLink.setText(aboutUrl1);
				tvUrlLink.setAutoLinkMask(Linkify.WEB_URLS);
			}
			tvUrlLink.setVisibility(View.VISIBLE);
			tvUrlLink.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(aboutUrl1));
					// NEW_TASK lets the viewer start in its own task. REORDER_TO_FRONT brings an
					// already running instance of the target activity forward instead of stacking
					// a new one.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					activity.startActivity(i);
				}
			});
		}

		// Same handling as the first link, using its own view and label string.
		if(! TextUtils.isEmpty(aboutUrl2)) {
			TextView tvUrlLink = (TextView)layout.findViewById(R.id.tvAboutUrl2Link);
			if(!TextUtils.isEmpty(mMainActivity.getString(R.string.tAboutUrl2Label))){
				tvUrlLink.setText(Html.fromHtml("<html><a href=\"\">" + mMainActivity.getString(R.string.tAboutUrl2Label) ));
			}
			else {
				tvUrlLink.setText(aboutUrl2);
				tvUrlLink.setAutoLinkMask(Linkify.WEB_URLS);
			}
			tvUrlLink.setVisibility(View.VISIBLE);			

			tvUrlLink.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(aboutUrl2));
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					activity.startActivity(i);
				}
			});

		}
		
		// Unless the co-branding key was enabled, the powered-by image is set to GONE, so it takes
		// no space in the layout.
		if (showPoweredBy == false) {
			ImageView poweredBy = (ImageView) layout.findViewById(R.id.ivPoweredBy_aboutDlg);
			poweredBy.setVisibility(View.GONE);
		}
		
		CustomNotificDlg dlg = new CustomNotificDlg(getMainActivity());
		dlg.setContentView(layout);
		dlg.setTitle(title);
		
		getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(dlg);
	}
}
