/*
 * Fetches the user's emergency address from a portal API over HTTP, parses the XML reply, and
 * notifies observers when the address hash changes. requestE911Address() builds the URL from two
 * settings and sends an authenticated request only while logged in. It also requires that more
 * than 30 seconds have passed since the last request or that the skip flag is set. Both the
 * success and error callbacks lead to parseE911AddressResponse(), which fills a fresh current item
 * through an inner SAX handler; on failure it restores the last known address and retries once.
 * webViewFinishedLoading() lets a web page report a new hash, which forces a request past the
 * limiter.
 */
package com.lanvino.common.controller.e911;

import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.ERequestPriority;
import com.lanvino.common.util.http.HttpAuthUtil;
import com.lanvino.common.util.http.HttpRequestManager;
import com.lanvino.common.util.http.HttpRequestParams;
import com.lanvino.common.util.rogers.WebViewStateChangeMoniter;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Calendar;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class E911AddressManagementController extends RCtrlBase<IE911AddressManagementCtrlObserver, IE911AddressManagementCtrlEvents> implements IE911AddressManagementCtrlEvents {

	/***********************************************/
	/*              Private Members                */
	/***********************************************/
	private Handler 						mHandler;

	private IController 					mController;
	/**
	 * Settings actions used to read the URL parts and the provisioning credentials.
	 */
	ISettingsCtrlActions 					mSettingsCtrl;

	/**
	 * Address from the latest parse. It is replaced by a new item at the start of each parse,
	 * filled by the SAX handler, and read by getFormattedE911Address().
	 */
	private E911AddressItem        			mCurrentE911Address;
	/**
	 * Last address announced to observers, or restored after a failure. New responses and web page
	 * hashes are compared against its hash.
	 */
	private E911AddressItem        			mLastE911Address;
	/**
	 * Calls requestE911Address(). shutDown() removes any pending post of it from mHandler.
	 */
	private Runnable						mE911AddressRefreshTask;
	private WebViewStateChangeMoniter 		mWebViewStateChangeMonitor;

	/**
	 * True while a failed parse may still trigger one retry.
	 */
	private boolean                         shouldRetryRequest;
	
	// Used for e911 request limiting
	private long                            mLastRequestTimestamp;				
	/**
	 * When true, the next request ignores the 30 s window. requestE911Address() clears it as soon
	 * as the login and time check pass.
	 */
	private boolean                         mSkipLimiter;

	/***********************************************/
	/*                 Public Methods              */
	/***********************************************/
	public E911AddressManagementController(IController controller) 
	{
		mE911AddressRefreshTask = new Runnable(){
        	@Override
        	public void run() {
        		requestE911Address();
        	}
        };
        
        // The no-argument Handler binds to the looper of the constructing thread, so this
        // constructor must run on a thread that has one.
        mHandler = new Handler();
        shouldRetryRequest = true;
		mLastRequestTimestamp = 0;
		mSkipLimiter = false;
        
		mCurrentE911Address = new E911AddressItem();
		mLastE911Address = new E911AddressItem();
		mController = controller;
		mSettingsCtrl = mController.getSettingsCtrl().getEvents();
		mWebViewStateChangeMonitor = new WebViewStateChangeMoniter();
	}

	@Override
	public IE911AddressManagementCtrlEvents getEvents() 
	{
		return this;
	}

	@Override
	public String getFormattedE911Address() {
		return mCurrentE911Address.getFormattedE911Address();
	}

	@Override
	public void requestE911Address() {		
		String baseUrl = mSettingsCtrl.getStr(ESetting.RogersPortalApiBaseURL);
		String api911Url = mSettingsCtrl.getStr(ESetting.RogersPortalApi911);

		// Nothing is sent if either URL setting is empty. The full URL is the base URL followed by
		// the 911 path.
		if (!TextUtils.isEmpty(baseUrl) && !TextUtils.isEmpty(api911Url)) {
			String query = baseUrl + api911Url;
			EProvisioningLoginState state = mController.getProvisioningCtrl().getEvents().getLoginState();
			long currentTime = Calendar.getInstance().getTimeInMillis();
			
			// Example: if the last request was at t=100000 ms, a call at t=125000 is postponed
			// (25000 is not over 30000) unless mSkipLimiter is set, while a call at t=130001 goes
			// through. The first request passes the time test because mLastRequestTimestamp starts
			// at 0.
			if(state == EProvisioningLoginState.LoggedIn && (currentTime - mLastRequestTimestamp > 30000 || mSkipLimiter))
			{
				Log.d("E911AddressManagementController", "Requesting emergency address from URL: " + query);
				// The skip flag and timestamp are used up before the password check. A request
				// dropped because the password is empty still starts a new 30 s window.
				mSkipLimiter = false;
				mLastRequestTimestamp = currentTime;
				
				// construct the request
				if (!TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.ProvisioningPassword)))
				{
					HttpRequestParams params = HttpAuthUtil.getRogersHTTPAuthParams(query, mSettingsCtrl.getStr(ESetting.ProvisioningUsername), mSettingsCtrl.getStr(ESetting.ProvisioningPassword));
					params.setRequestPriority(ERequestPriority.UIForeground);

					// Both callbacks go through the parser. The error path passes "", which SAX
					// rejects as having no root element, so it takes the restore-and-retry branch.
					HttpRequestManager.getInstance(mController).newRequest(params,  new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							parseE911AddressResponse(response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {							
							parseE911AddressResponse("");
						}
					}, null);
				}
			}
			else
				Log.d("E911AddressManagementController", "Postponing e911 address request, loginState: " + state.toString());
		}
	}
	
	@Override
	public void shutDown() throws Throwable {
		Log.d("E911AddressManagementController", "shutdown()");
		mHandler.removeCallbacks(mE911AddressRefreshTask);
	}

	@Override
	public void webViewFinishedLoading(String pageTitle, String currentUrl) {
		// The monitor parses the page title and URL. When it reports the E911 page, its page hash
		// is checked against the last known address.
		mWebViewStateChangeMonitor.parseTitle(pageTitle, currentUrl);
		
		if(mWebViewStateChangeMonitor.mIsE911Page)
			updateCurrentE911AddressForNewHash();
	}

	/***********************************************/
	/*              Private Methods                */
	/***********************************************/
	private void fireOnE911AddressUpdated() {
		// RCtrlBase runs onE911AddressUpdated() on the attached observers.
		notifyObserver( new INotificationAction<IE911AddressManagementCtrlObserver>(){
			@Override
			public void execute(IE911AddressManagementCtrlObserver observer) {
				observer.onE911AddressUpdated();
			}});
	}
	/**
	 * Parses the XML address response.
	 */
	private void parseE911AddressResponse(String response) {
		System.out.println(response);
		// Each response is parsed into a fresh item, so it gives only the address it holds.
		mCurrentE911Address = new E911AddressItem();
		try {
			// Extract data from xml response,
			// contains all pertinent info (Street number/name, suite, postal code, etc)
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			E911AddressXMLHandler xmlHandler = new E911AddressXMLHandler();
			
			// never resolve external entities
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			xr.setContentHandler(xmlHandler);
			// getBytes() uses the platform default charset. The handler writes into
			// mCurrentE911Address as elements are read, so a parse that fails midway can leave
			// fields partly set until the catch block replaces the item.
			xr.parse(new InputSource(new ByteArrayInputStream(response.getBytes())));
		} catch (Exception e) {
			Log.e("E911AddressManagementController", "parseE911AddressResponse - exception while parsing XML",e);
			// The current address becomes a copy of the last one, so the hash check below finds no
			// change and observers are not notified.
			mCurrentE911Address = new E911AddressItem(mLastE911Address);
			// One retry per run of failures. The flag is cleared here and set again only when a
			// parse completes or a second failure falls through. The retry bypasses the 30 s
			// limiter.
			if(shouldRetryRequest)
			{
				Log.w("E911AddressManagementController", "Retrying E911 address request");
				Log.w("E911AddressManagementController", "parseE911AddressResponse - exception while parsing XML", e);
				
				shouldRetryRequest = false;
				mSkipLimiter = true;
				requestE911Address();
				return;
			}
			Log.e("E911AddressManagementController", "parseE911AddressResponse - exception while parsing XML", e);
		}
		// Reached after a successful parse or a second failure in a row. Either way, the next
		// failure may retry again.
		shouldRetryRequest = true;
		// Only the hash decides whether observers are told. Two responses with identical hashes
		// but different street fields notify nobody.
		if(!mCurrentE911Address.getHash().equals(mLastE911Address.getHash()))
		{
			Log.d("E911AddressManagementController", "Current emergency address change, updating UI.");
			// Stored as a copy, separate from the item that the next parse replaces and fills.
			mLastE911Address = new E911AddressItem(mCurrentE911Address);
			fireOnE911AddressUpdated();
		}
	}

	private void updateCurrentE911AddressForNewHash(){	
		// A page hash of "0", an empty hash, or one equal to the last known hash (ignoring case)
		// triggers nothing. Any other value forces a request past the 30 s limiter.
		if(!mWebViewStateChangeMonitor.mPageHash.equalsIgnoreCase("0")
				&& !mWebViewStateChangeMonitor.mPageHash.equalsIgnoreCase("")
				&& !mWebViewStateChangeMonitor.mPageHash.equalsIgnoreCase(mLastE911Address.getHash())
		){
			Log.d("E911AddressManagementController", "Current e911 address has changed, updating UI.");
			
			mSkipLimiter = true;
			requestE911Address();			
		}
	}

	/***********************************************/
	/*                    Classes                  */
	/***********************************************/
	private class E911AddressXMLHandler extends DefaultHandler
	{
		/**
		 * One flag per tracked element. startElement sets the flag whose element matches the local
		 * name, ignoring case, and endElement clears it.
		 */
		private boolean mParsingStreetNumber = false;
		private boolean mParsingStreetName = false;
		private boolean mParsingSuiteApartment= false;
		private boolean mParsingCity = false;
		private boolean mParsingProvince = false;
		private boolean mParsingPostalCode = false;
		private boolean mParsingHash = false;
		/**
		 * Text of the element being read. SAX may deliver one text node across several
		 * characters() calls, so chunks are accumulated here.
		 */
		private StringBuilder mText = new StringBuilder();
		

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// The accumulated text is written again on every chunk, so the field holds the full
			// text once the last chunk arrives. If more than one flag is set, only the first in
			// this order receives the text.
			mText.append(ch, start, length);
			String parsedString = mText.toString();
			if(mParsingStreetNumber)
				mCurrentE911Address.setStreetNumber(parsedString);
			else if(mParsingStreetName)
				mCurrentE911Address.setStreetName(parsedString);
			else if(mParsingSuiteApartment)
				mCurrentE911Address.setSuiteApartment(parsedString);
			else if(mParsingCity)
				mCurrentE911Address.setCity(parsedString);
			else if(mParsingProvince)
				mCurrentE911Address.setProvince(parsedString);
			else if(mParsingPostalCode)
				mCurrentE911Address.setPostalCode(parsedString);
			else if(mParsingHash)
				mCurrentE911Address.setHash(parsedString);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {

			if (localName.equalsIgnoreCase("streetNumber"))
				mParsingStreetNumber = false;
			else if (localName.equalsIgnoreCase("streetName"))
				mParsingStreetName = false;
			else if (localName.equalsIgnoreCase("suiteApartment"))
				mParsingSuiteApartment = false;
			else if (localName.equalsIgnoreCase("city"))
				mParsingCity = false;
			else if (localName.equalsIgnoreCase("province"))
				mParsingProvince = false;
			else if (localName.equalsIgnoreCase("postalCode"))
				mParsingPostalCode = false;
			else if (localName.equalsIgnoreCase("hashCode"))
				mParsingHash = false;

		}

		@Override
		public void startElement(String uri, String localName,String qName, Attributes attributes) throws SAXException {
			// Clearing the buffer at each start tag keeps text from a previous element out of the
			// new one.
			mText.setLength(0);
			if (localName.equalsIgnoreCase("streetNumber"))
				mParsingStreetNumber = true;
			else if (localName.equalsIgnoreCase("streetName"))
				mParsingStreetName = true;
			else if (localName.equalsIgnoreCase("suiteApartment"))
				mParsingSuiteApartment = true;
			else if (localName.equalsIgnoreCase("city"))
				mParsingCity = true;
			else if (localName.equalsIgnoreCase("province"))
				mParsingProvince = true;
			else if (localName.equalsIgnoreCase("postalCode"))
				mParsingPostalCode = true;
			else if (localName.equalsIgnoreCase("hashCode"))
				mParsingHash = true;
		}
	}
}
