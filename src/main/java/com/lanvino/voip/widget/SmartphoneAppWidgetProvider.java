/*
 * Fills in the home-screen widget's five tab buttons, each opening MainActivity with its own
 * action string, and shows or hides the IM tab according to a feature flag. Every refresh goes
 * through updateAll, which first asks isIMPSTurnedOn for that flag. Until a start-up broadcast has
 * set the serviceStarted preference, the flag is worked out by loading branding resources into
 * mBranding through parseBranding and decryptInputStream. After that it comes from the IMPSFeature
 * extra of a broadcast or from the stored isIMPSFeature preference. onReceive handles the custom
 * broadcasts before passing every intent to the base class, and onUpdate refreshes all of this
 * provider's widgets rather than only the IDs it is given.
 */
package com.lanvino.voip.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.BrandingXmlHandler;
import com.lanvino.common.controller.settings.types.SettingsStringEncoder;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.ui.MainActivity;
import com.solmetro.gd.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SmartphoneAppWidgetProvider extends AppWidgetProvider
{
	/**
	 * Assigned a new Branding in isIMPSTurnedOn just before parseBranding runs, because
	 * parseBranding's handler fills this object.
	 */
	private Branding mBranding;

	/**
	 * Decrypt input stream
	 */
	private InputStream decryptInputStream(final InputStream inStream) {
		// Reads the whole stream into memory, decrypts the full byte array in one call and returns
		// the plaintext as an in-memory stream.
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[32 * 1024];
			int count;
			while ((count = inStream.read(buffer, 0, buffer.length)) != -1) {
				byteStream.write(buffer, 0, count);
			}
			byteStream.flush();
			return new ByteArrayInputStream(SettingsStringEncoder.decrypt(byteStream.toByteArray()));

		} catch (Exception e) {
			Log.e("SmartphoneAppWidgetProvider", "Error while decrypting input stream.", e);
			// Any read or decrypt failure becomes a RuntimeException; parseBranding catches it and
			// falls back to the plain resource.
			throw new RuntimeException("Error while decrypting input stream.");
		}
	}
	
	/**
	 * Returns whether the IM tab should be visible, choosing its source by the serviceStarted
	 * preference and by whether an intent was passed.
	 */
	private boolean isIMPSTurnedOn(Context context, Intent intent)
	{
		boolean areIMPSturnedOn = true;
		// Mode 0 is Context.MODE_PRIVATE; the same preference file is written by onReceive on the
		// start-up broadcast.
		SharedPreferences preferences = context.getSharedPreferences("SmartphoneWidgetPrefs", 0);
	    SharedPreferences.Editor editor = preferences.edit();
		
		// Before the start-up broadcast, nothing has supplied the flag yet, so it is derived from
		// the branding resources instead.
		if(preferences.getBoolean("serviceStarted", false) == false)
		{
			UtilsController.init(context, false);
			
			mBranding = new Branding();
			parseBranding(true, false);
			
			boolean barebone = mBranding.getBool(ESetting.FeatureImps);
			boolean imPresence = mBranding.getBool(ESetting.ImPresence);
			boolean sms = mBranding.getBool(ESetting.Sms);
			
			// The tab needs FeatureImps plus at least one of ImPresence or Sms, e.g. true, false,
			// true gives true, while FeatureImps false gives false whatever the other two are.
			if(barebone == true && (imPresence == true || sms == true)){
				areIMPSturnedOn = true;				
			}
			else{
				areIMPSturnedOn = false;
			}
			editor.putBoolean("isIMPSFeature", areIMPSturnedOn);
		}
		else
		{
			if(intent != null)
			{
				// With an intent the extra wins and is saved, so a broadcast without IMPSFeature
				// turns the tab off; onUpdate passes null and gets the saved value instead.
				areIMPSturnedOn = intent.getBooleanExtra("IMPSFeature", false);
				editor.putBoolean("isIMPSFeature", areIMPSturnedOn);
				editor.commit();
			}
			else
			{
				areIMPSturnedOn = preferences.getBoolean("isIMPSFeature", false);
			}
		}
		
		return areIMPSturnedOn;
	}
	
	/**
	 * Parsing branding
	 */
	private void parseBranding(boolean needDecryption, boolean settingsReset)
	{
		// Parses three resources in order, generic, branding, then subbranding, all through the
		// same handler into mBranding; any parse failure is logged and rethrown as a
		// RuntimeException.
		try
		{
	    	SAXParserFactory spf = SAXParserFactory.newInstance();
	    	spf.setNamespaceAware(true); // the handler reads localName, which SAX fills only with namespace processing on
		    SAXParser parser = spf.newSAXParser();
		    XMLReader reader = parser.getXMLReader();
		    // needDecryption is handed to the handler; the stream-level decryption below is
		    // attempted regardless of it.
		    BrandingXmlHandler brHandler = new BrandingXmlHandler(mBranding, needDecryption, false, null);
		    
		    reader.setContentHandler(brHandler);
		    // For each resource the encrypted "_secure" variant is tried first, and the plain one
		    // is used only if loading or decrypting it throws.
		    InputStream is = null;
		    try {
		            is = decryptInputStream(Utils.getResourceRaw("generic_secure"));
		    } catch (Exception e) {
		            is = Utils.getResourceRaw("generic");
		    }
		    reader.parse(new InputSource(is));

		    try {
		    	is = decryptInputStream(Utils.getResourceRaw("branding_secure"));
		    } catch (Exception e) {
	        	is = Utils.getResourceRaw("branding");
		    }
		    reader.parse(new InputSource(is));

		    try {
		    	is = decryptInputStream(Utils.getResourceRaw("subbranding_secure"));
		    } catch (Exception e) {
	        	is = Utils.getResourceRaw("subbranding");
		    }
		    reader.parse(new InputSource(is));
		}
		catch(Exception e)
		{
			Log.e("SmartphoneAppWidgetProvider", "parseBranding() - exception while parsing XML", e);
			throw new RuntimeException("parseBranding() - exception while parsing XML");
		}
    
	}
	
	/**
	 * Builds fresh RemoteViews for each widget ID and pushes them; with an empty ID array only the
	 * flag lookup runs.
	 */
	private void updateAll(int[] _appWidgetIds, Context _context, AppWidgetManager _appWidgetManager, Intent intent)
	{
		// Computed once before the loop, so every widget instance gets the same IM visibility.
		boolean IMPSOnOrOFF = isIMPSTurnedOn(_context, intent);
			
		for (int i = 0; i < _appWidgetIds.length; i++)
		{
			// Each updateAppWidget call below pushes the views as built so far, so the last call
			// carries all five click handlers and the IM visibility.
			RemoteViews views = new RemoteViews(_context.getPackageName(),
	                R.layout.widget);
			
			Intent phoneIntent = new Intent(_context, MainActivity.class);
			phoneIntent.setAction("ACTION_WIDGET_SMP_PHONE");
            // All tabs share request code 0 yet stay distinct PendingIntents because Intent
            // matching compares the action string.
            PendingIntent phonePendingIntent = PendingIntent.getActivity(_context, 0, phoneIntent, 0);

            // Attach an on-click listener to the button
            views.setOnClickPendingIntent(R.id.widget_tab_phone, phonePendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            _appWidgetManager.updateAppWidget(_appWidgetIds[i], views);
            
            Intent contactsIntent = new Intent(_context, MainActivity.class);
            contactsIntent.setAction("ACTION_WIDGET_SMP_CONTACTS");
            PendingIntent contactsPendingIntent = PendingIntent.getActivity(_context, 0, contactsIntent, 0);
            views.setOnClickPendingIntent(R.id.widget_tab_contacts, contactsPendingIntent);
            _appWidgetManager.updateAppWidget(_appWidgetIds[i], views);
            
            Intent callLogIntent = new Intent(_context, MainActivity.class);
            callLogIntent.setAction("ACTION_WIDGET_SMP_CALL_LOG");
            PendingIntent callLogPendingIntent = PendingIntent.getActivity(_context, 0, callLogIntent, 0);
            views.setOnClickPendingIntent(R.id.widget_tab_call_log, callLogPendingIntent);
            _appWidgetManager.updateAppWidget(_appWidgetIds[i], views);
            
            Intent imIntent = new Intent(_context, MainActivity.class);

            // GONE rather than INVISIBLE, so the hidden IM tab also takes up no space in the
            // layout.
            if(IMPSOnOrOFF == true){     
            	views.setViewVisibility(R.id.widget_tab_im , View.VISIBLE);
            }else{
            	views.setViewVisibility(R.id.widget_tab_im , View.GONE);	
            }
            
            imIntent.setAction("ACTION_WIDGET_SMP_IM");
            PendingIntent imPendingIntent = PendingIntent.getActivity(_context, 0, imIntent, 0);
            views.setOnClickPendingIntent(R.id.widget_tab_im, imPendingIntent);
            _appWidgetManager.updateAppWidget(_appWidgetIds[i], views);
            
            Intent settingsIntent = new Intent(_context, MainActivity.class);
            settingsIntent.setAction("ACTION_WIDGET_SMP_SETTINGS");
            PendingIntent settingsPendingIntent = PendingIntent.getActivity(_context, 0, settingsIntent, 0);
            views.setOnClickPendingIntent(R.id.widget_tab_settings, settingsPendingIntent);
            _appWidgetManager.updateAppWidget(_appWidgetIds[i], views);
        }
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		Log.d("SmartphoneAppWidgetProvider", "smartphone:onDeleted");
        super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context)
	{
		Log.d("SmartphoneAppWidgetProvider", "smartphone:onDisabled");
        super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context)
	{
		Log.d("SmartphoneAppWidgetProvider", "smartphone:onEnabled");
        super.onEnabled(context);
	}

	/**
	 * Handles the custom widget actions, then lets the base class dispatch the standard widget
	 * broadcasts to onUpdate and the other callbacks.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("SmartphoneAppWidgetProvider", "smartphone:onReceive");
		
		Log.d("SmartphoneAppWidgetProvider", "smartphone:onReceive intent: " + intent.getAction());
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context, SmartphoneAppWidgetProvider.class);
		// IDs of every placed instance of this provider, since custom broadcasts carry no widget
		// IDs.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		
		// This action only logs an empty message and triggers no refresh.
		if("ACTION_WIDGET_SMP_PROBA".equals(intent.getAction()))
		{
			Log.d("SmartphoneAppWidgetProvider", "");
		}
		else if("ACTION_WIDGET_SMP_SETTINGS_CHANGED".equals(intent.getAction()))
		{
			updateAll(appWidgetIds, context, appWidgetManager, intent);
		}
		else if("ACTION_WIDGET_SMP_UPDATE_AT_START".equals(intent.getAction()))
		{
			SharedPreferences preferences = context.getSharedPreferences("SmartphoneWidgetPrefs", 0);
		    SharedPreferences.Editor editor = preferences.edit();
		    // Committed before updateAll so that isIMPSTurnedOn takes the started branch and reads
		    // this broadcast's IMPSFeature extra.
		    editor.putBoolean("serviceStarted", true);
		    editor.commit();
		    updateAll(appWidgetIds, context, appWidgetManager, intent);
		}
		
        // Runs for every action, including the custom ones already handled above.
        super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		Log.d("SmartphoneAppWidgetProvider", "smartphone:onUpdate");
		Log.d("SmartphoneAppWidgetProvider", "smartphone:onUpdate appWidgetIds size: " + appWidgetIds.length);
		
		for(int j = 0; j < appWidgetIds.length; ++j)
		{
			Log.d("SmartphoneAppWidgetProvider", "smartphone:onUpdate j: " + appWidgetIds[j]);
		}
		
		ComponentName thisWidget = new ComponentName(context, SmartphoneAppWidgetProvider.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		
		Log.d("SmartphoneAppWidgetProvider", "smartphone:onUpdate allWidgetIds size: " + allWidgetIds.length);
		
		for(int k = 0; k < allWidgetIds.length; ++k)
		{
			Log.d("SmartphoneAppWidgetProvider", "smartphone:onUpdate k: " + allWidgetIds[k]);
		}
		
        // Refreshes every instance of this provider, not just appWidgetIds; null makes the flag
        // come from branding before start-up, or from the saved preference after it.
        updateAll(allWidgetIds, context, appWidgetManager, null);
	}	
}
