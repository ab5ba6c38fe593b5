/*
 * Builds the call management menu from the branding settings and keeps each entry's active flag in
 * line with the active rule fetched from the portal API. requestActiveRule sends an authenticated
 * HTTP request, limited to one every 30 seconds. ActiveRuleXMLHandler parses the XML reply into
 * mCurrentActiveRule, and parseActiveRuleResponse compares it with mLastActiveRule, marks matching
 * items active, notifies observers and schedules the next refresh from the rule's expiry. A web
 * view page that carries a new rule hash triggers a request that bypasses the limiter. All timers
 * share one Handler and one refresh runnable, which shutDown removes.
 */
package com.lanvino.common.controller.callmanagement;

import android.os.Handler;
import android.telephony.SignalStrength;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.CustomGuiView;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.ERequestPriority;
import com.lanvino.common.util.http.HttpAuthUtil;
import com.lanvino.common.util.http.HttpRequestManager;
import com.lanvino.common.util.http.HttpRequestParams;
import com.lanvino.common.util.rogers.WebViewStateChangeMoniter;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class CallManagementController extends RCtrlBase<ICallManagementCtrlObserver,ICallManagementCtrlEvents> implements ICallManagementCtrlEvents 
{
	private IController mController;
    /**
     * Top-level menu entries in segment order; getItems returns this list itself.
     */
    private List<CallManagementItem> mItems = new ArrayList<CallManagementItem>();   
    ISettingsCtrlActions mSettingsCtrl;
    /**
     * Rule the parser is filling; each activeRule element replaces it, and a failed parse resets
     * it to the last rule.
     */
    private ActiveRule mCurrentActiveRule = new ActiveRule();
    /**
     * Rule from the previous comparison; after each parse both fields point to the same object.
     */
    private ActiveRule mLastActiveRule = new ActiveRule();
    /**
     * Bound to the looper of the thread that constructs the controller; all delayed refreshes run
     * there.
     */
    private Handler mHandler = new Handler();
    
    /**
     * Wall-clock ms of the last request that passed the limiter; 0 before the first one.
     */
    private long mLastARRequestTimestamp = 0;
    /**
     * Set when a web page hash differs from the known one; it lets the next request bypass the
     * limiter and is cleared once used.
     */
    private boolean mSkipLimiter = false;
    /**
     * Marks a request that came from a page hash; the flag is passed to observers with the update.
     */
    private boolean mIsFromTitleHash = false;
    private WebViewStateChangeMoniter mWebViewStateChangeMonitor;    
    
    /**
     * Starts with an empty name and hash and zero expiry, so the first parsed rule with any name
     * or hash counts as a change.
     */
    private class ActiveRule
    {
    	public String name;
    	public int expiryInSeconds;
    	public String hash;
    	
    	public ActiveRule()
    	{
    		name = "";
    		expiryInSeconds = 0;
    		hash = "";
    	}
    }
    
    /**
     * Writes into mCurrentActiveRule directly: the name attribute of activeRule, then the text of
     * expiryInSeconds and hashCode, tracked by the two flags.
     */
    private class ActiveRuleXMLHandler extends DefaultHandler
    {
    	private Boolean mParsingExpiry = false;
    	private Boolean mParsingHash = false;
    	
    	public void characters(char[] ch, int start, int length) throws SAXException 
    	{
    		String data = new String(ch, start, length);
    		
    		// A non-numeric expiry throws NumberFormatException out of the parse, and
    		// parseActiveRuleResponse handles it like any other parse failure.
    		if (mParsingExpiry)
    			mCurrentActiveRule.expiryInSeconds = Integer.parseInt(data);
    		else if (mParsingHash)
    			mCurrentActiveRule.hash = data;
    	}
    	
        public void endElement(String namespaceUri, String localName, String qName) throws SAXException 
        {
            if (localName.equalsIgnoreCase("expiryInSeconds"))
                mParsingExpiry = false;
            else if (localName.equalsIgnoreCase("hashCode"))
                mParsingHash = false;
        }
        
    	public void startElement(String namespaceUri, String localName, String qName, Attributes attributes) throws SAXException 
    	{
            if (localName.equalsIgnoreCase("activeRule"))
            {
                // Each activeRule element starts a new rule, so no values carry over from earlier
                // replies; a missing name attribute leaves the name empty.
                mCurrentActiveRule = new ActiveRule();
                
                if (attributes.getValue("name") != null)
                	mCurrentActiveRule.name = attributes.getValue("name").trim();
            }
            else if (localName.equalsIgnoreCase("expiryInSeconds"))
            	mParsingExpiry = true;
            else if (localName.equalsIgnoreCase("hashCode"))
            	mParsingHash = true;
    	}
    }

    @SuppressWarnings("unchecked")
    public CallManagementController(IController mController)
    {
    	this.mController = mController;
      	mSettingsCtrl = this.mController.getSettingsCtrl().getEvents();
      	mWebViewStateChangeMonitor = new WebViewStateChangeMoniter();
    	// Items are built only here, so later changes to the CustomGuiViews setting leave them as
    	// they are.
    	buildItemsFromSettings();
    	
    	// Every delayed request uses this same runnable, so removeCallbacks on it cancels any
    	// pending refresh.
    	mActiveRuleRefreshTask = new Runnable()
    	{
			@Override
			public void run()
			{
				requestActiveRule();
			}
    	};
    }
    
    private void buildItemsFromSettings()
    {
       	// Only the view keyed "Call Management" is used; with no map or no such view the item list
       	// stays empty.
       	Map<String, CustomGuiView> customGuiViewsMap = mSettingsCtrl.getMap(ESetting.CustomGuiViews, String.class, CustomGuiView.class);
       	CustomGuiView cgv = null;
       	
       	if (customGuiViewsMap != null)
       		cgv = customGuiViewsMap.get("Call Management");
       		
    	if (cgv != null)
    	{
    		for (int i=0;i<cgv.segments.size();i++)
    		{
    			CustomGuiView.CustomGuiViewSegment cgvs = cgv.segments.get(i);
    			CallManagementItem item = null;
    			
    			// A one-item segment is flattened into that item; other segments become a group
    			// named after the segment, with empty URL and icon. Three items give one parent
    			// with three sub-items; an empty segment gives a group with no sub-items, later
    			// treated as a leaf.
    			if (cgvs.items.size() == 1)
    			{
    				CustomGuiView.CustomGuiViewItem cgvi = cgvs.items.get(0);
    				item = new CallManagementItem(cgvi.name, cgvi.url, cgvi.icon);
    			}
    			else
    			{
    				item = new CallManagementItem(cgvs.name, "", "");
    				
    				for (CustomGuiView.CustomGuiViewItem cgvi : cgvs.items)
    					item.addSubItem(new CallManagementItem(cgvi.name, cgvi.url, cgvi.icon));
    			}
    			
    			mItems.add(item);
    		}
    	}
    }

    
    @Override
    public ICallManagementCtrlEvents getEvents()
    {
        return this;
    }
    
    @Override
    public List<CallManagementItem> getItems()
    {
    	return mItems;
    }
    
    @Override
    public void shutDown() throws Throwable
    {
    	Log.d("CallManagementController", "shutdown()");
    	mHandler.removeCallbacks(mActiveRuleRefreshTask);
    }
    
    private void parseActiveRuleResponse(String aActiveRuleDataXML, boolean aRetry)
    {
        Boolean anythingChanged = false;

        try
        {
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        // Do not resolve external entities from the server response
	        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        xr.setContentHandler(new ActiveRuleXMLHandler());
	        xr.parse(new InputSource(new ByteArrayInputStream(aActiveRuleDataXML.getBytes())));
        }
        catch (Exception e)
        {
        	// Undoes any partly parsed rule; since both fields now hold the same object, the
        	// comparisons below find no change and no observer is notified.
        	mCurrentActiveRule = mLastActiveRule;

        	if (aRetry)
        	{
        		Log.w("CallManagementController", "Retrying active rule request");
                Log.w("CallManagementController", "parseActiveRuleResponse - exception while parsing XML", e);
        	
                // Requests again with shouldRetry false, but the last request was under 30 seconds
                // ago, so unless mSkipLimiter is set the limiter defers it to the refresh task,
                // which goes through the public requestActiveRule.
                requestActiveRule(false, mSkipLimiter);
                return;
        	}
        	else
        	{
                Log.e("CallManagementController", "parseActiveRuleResponse - exception while parsing XML", e);
        	}
        }
	        
        Log.d("CallManagementController", "Current active RMR: " + mCurrentActiveRule.name + ", hash: " + mCurrentActiveRule.hash + ", expiry: " + mCurrentActiveRule.expiryInSeconds);
        
        // On a name change each leaf is marked active when its rule name matches, ignoring case:
        // the sub-items of a group, or the item itself otherwise. With name "BlockNumbers", only
        // the entry named "call_management_BlockNumbers" becomes active.
        if (!mCurrentActiveRule.name.equalsIgnoreCase(mLastActiveRule.name))
        {
        	for (CallManagementItem item : mItems)
        	{
        		if (item.hasSubItems())
        		{
        			for (CallManagementItem subItem : item.getSubItems())
        			{
        				subItem.setActive(subItem.getRuleName().equalsIgnoreCase(mCurrentActiveRule.name));
        			}
        		}
        		else
        		{
        			item.setActive(item.getRuleName().equalsIgnoreCase(mCurrentActiveRule.name));
        		}
        	}

            anythingChanged = true;
        }
        
        // A new hash also schedules the next refresh after the expiry: 300 seconds posts the task
        // 300000 ms later, and an expiry of 0 schedules nothing.
        if (!mCurrentActiveRule.hash.equalsIgnoreCase(mLastActiveRule.hash))
        {
        	anythingChanged = true;
        	
        	if (mCurrentActiveRule.expiryInSeconds != 0)
        		mHandler.postDelayed(mActiveRuleRefreshTask, mCurrentActiveRule.expiryInSeconds * 1000);
        }
        
        if (anythingChanged)
        {
        	Log.d("CallManagementController", "Current active RMR has changed, updating UI.");
        	fireOnActiveRuleUpdated(mIsFromTitleHash);
        }
        
        // Current becomes last even when nothing changed, so the next comparison runs against this
        // reply.
        mLastActiveRule = mCurrentActiveRule;
    }
    
	private Runnable mActiveRuleRefreshTask;

    @Override
    public boolean hasActiveRule()
    {
    	// True once a rule with a non-empty name has been parsed.
    	return !TextUtils.isEmpty(mCurrentActiveRule.name);
    }

    @Override
    public void requestActiveRule()
    {
    	// Retries on failure, and bypasses the limiter only while mSkipLimiter is set.
    	requestActiveRule(true, mSkipLimiter);
    }
    
    private void requestActiveRule(final boolean shouldRetry, boolean calledFromUI)
    {
    	// Cancels any pending refresh first, so one scheduled request at most remains.
    	mHandler.removeCallbacks(mActiveRuleRefreshTask);
    
        // Allows one request per 30 seconds: 12000 ms after the last one the wait is 18000 ms, and
        // the refresh task is posted for then unless calledFromUI skips the wait.
        long nextAllowedARRequestTimestamp = mLastARRequestTimestamp + 30000;
        long currentTimeMilli = Calendar.getInstance().getTimeInMillis();
        long msToWaitBeforeNextRequest = Math.max(nextAllowedARRequestTimestamp - currentTimeMilli, 0);
        
        if (msToWaitBeforeNextRequest > 0 && !calledFromUI)
        {
            mHandler.postDelayed(mActiveRuleRefreshTask, msToWaitBeforeNextRequest);
            return;
        }
        
        // The skip flag is used up here, so only this one request counts as coming from a page
        // hash.
        mIsFromTitleHash = false;
        if (mSkipLimiter)
        {
        	mSkipLimiter = false;
        	mIsFromTitleHash = true;
        }
        
        // The timestamp moves before the settings checks, so a request that is not sent still
        // starts a new 30-second window.
        mLastARRequestTimestamp = new Date().getTime();

        
    	String portalApiURL = mSettingsCtrl.getStr(ESetting.RogersPortalApiBaseURL);
    	String activeRuleURL = mSettingsCtrl.getStr(ESetting.RogersPortalApiActiveRule);
    	String password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
    	
    	// Sends only with a portal base URL, an active rule path, a password and a logged-in
    	// provisioning state; otherwise nothing is sent and no refresh is scheduled.
    	if (	!TextUtils.isEmpty(portalApiURL) 
    		 && EProvisioningLoginState.LoggedIn == mController.getProvisioningCtrl().getEvents().getLoginState()
			 && !TextUtils.isEmpty(password) 
			 && !TextUtils.isEmpty(activeRuleURL))
    	{
    		// The path is appended to the base URL as it is, with no separator added.
    		String fullRequestURL = portalApiURL + activeRuleURL;
    		Log.d("CallManagementController", "Requesting active reach me rule from URL: " + fullRequestURL);
    		
        	HttpRequestParams params = HttpAuthUtil.getRogersHTTPAuthParams(fullRequestURL, mSettingsCtrl.getStr(ESetting.ProvisioningUsername), password);
        	params.setRequestPriority(ERequestPriority.UIBackground);
        	
            HttpRequestManager.getInstance(mController).newRequest(params,
                    new Response.Listener<String>()
                    {
                        public void onResponse(String obj)
                        {
                        	parseActiveRuleResponse(obj, shouldRetry);
                        }
                    },
                    new Response.ErrorListener()
                    {
                        public void onErrorResponse(VolleyError aError)
                        {
                        	// Failures go through the same parser with empty text, which ends in
                        	// the exception path with its retry.
                        	parseActiveRuleResponse("", shouldRetry);
                        }
                    }, null);
    	}
    }
    
    public void updateCurrentActiveRuleForNewHash ()
    {    	
    	// Requests only when the page hash is neither "0" nor empty and differs from the last
    	// known hash, ignoring case.
    	if (!mWebViewStateChangeMonitor.mPageHash.equalsIgnoreCase("0") && 
    		!mWebViewStateChangeMonitor.mPageHash.equalsIgnoreCase("") &&
    		!mWebViewStateChangeMonitor.mPageHash.equalsIgnoreCase(mLastActiveRule.hash))
    	{
    		Log.d("CallManagementController", "Current active RMR has changed, Requesting new info from server.");
    		mSkipLimiter = true;
    		requestActiveRule();
    	}
    }
    
    @Override
    public void webViewFinishedLoading(String aTitle, String aUrl)
    {
    	mWebViewStateChangeMonitor.parseTitle(aTitle, aUrl);

    	// Only pages the monitor marks as rule pages, after parsing title and URL, can trigger a
    	// request.
    	if (mWebViewStateChangeMonitor.mIsRulePage)
    	{
    		updateCurrentActiveRuleForNewHash();
    	}    
    }
    
    private void fireOnActiveRuleUpdated(final boolean isFromTitleHash)
    {
        notifyObserver(new INotificationAction<ICallManagementCtrlObserver>()
        {
            public void execute(ICallManagementCtrlObserver aObserver)
            {
                aObserver.onActiveRuleUpdated(isFromTitleHash);
            }
        });
    }
    
    private void fireOnRefreshWebView(final CallManagementItem aCi)
    {
        notifyObserver(new INotificationAction<ICallManagementCtrlObserver>()
        {
            public void execute(ICallManagementCtrlObserver aObserver)
            {
                aObserver.onRefreshWebView(aCi);
            }
        });
    }

    @Override
    public void refreshBlockedNumberWebView()
    {
    	// Searches only top-level items by exact name and notifies once for each match.
    	for (CallManagementItem item : mItems)
    	{
    		if (item.getName().equals("call_management_BlockNumbers"))
    		{
    			fireOnRefreshWebView(item);
    		}
    	}
    }
    
    @Override
    public SignalStrength getSignalStrength() 
    {
    	SignalStrength signalStrength = null;

    	// Returns null when the network controller or its events are missing.
    	IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl = mController.getNetworkCtrl();
    	
        if (networkCtrl != null)
        {
            INetworkCtrlEvents networkEvents = networkCtrl.getEvents();
            
            if (networkEvents != null)
            {
            	signalStrength = networkEvents.getConnectivityCtrl().getSignalStrength();
            }
        }
        
        return signalStrength;
    }

}
