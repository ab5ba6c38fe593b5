/*
 * Static, stateless client for the BroadWorks Xsi-Actions HTTP interface, covering user service
 * settings, call logs, the enterprise directory, BroadWorks Anywhere locations and starting a
 * call. Load methods GET a resource, parse the reply with XsiParser and return a typed object. Set
 * methods serialize an object with XsiSerializer and PUT it, while creating a location and
 * starting a call use POST and the delete methods use DELETE. Each URL is built from the server,
 * the user id and an endpoint, HttpBasicUtility authenticates with userId and dbPassword, and
 * every failure reaches the caller as a BroadWorksException carrying only the original message.
 */
package com.lanvino.common.util.broadworks;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.CallLogs;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.Enterprise;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;
import com.lanvino.common.util.broadworks.xml.XsiNames;
import com.lanvino.common.util.broadworks.xml.XsiParser;
import com.lanvino.common.util.broadworks.xml.XsiSerializer;
import com.lanvino.common.util.http.HttpBasicUtility;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class BroadWorksConnectionManager {

	/**
	 * Starts a call by POSTing the fixed CallStartInfo body to the user's calls/new action, with
	 * the target number URL-encoded in the address query parameter.
	 */
	public static void callEnterpriseNumber(String enterpriseNumber, 
			                                String userId, 
			                                String password,
			                                String dbPassword,
			                                String domain) 
																		throws BroadWorksException {
		
		xsiPOSTConnection(createCallXsiUrl(enterpriseNumber, userId, password, domain), 
						  createXsiCallNumber(), 
						  userId, 
						  password,
						  dbPassword);
	}
	
	
	/**
	 * The location is serialized before any connection opens, so a serialization failure throws
	 * without a request. It is then POSTed to the services path
	 * BROADWORKS_ANYWHERE/BW_ANYWHERE_LOCATION.
	 */
	public static void createBroadWorksAnywhereLocation(BroadWorksAnywhereLocation location, 
			                                String userId, 
			                                String password,
			                                String dbPassword,
			                                String domain) 
																		throws BroadWorksException {
		
		String xmlContent = "";
		
		try {
			xmlContent = XsiSerializer.serialize(location);
		} catch(Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		
		xsiPOSTConnection(createXsiUrl(XsiNames.BROADWORKS_ANYWHERE + "/" + XsiNames.BW_ANYWHERE_LOCATION, userId, password, domain), 
				xmlContent, 
				  userId, 
				  password,
				  dbPassword);
	}
	
	
	/**
	 * Builds the URL from the normalized server, the Xsi-Actions v2.0 user prefix, the user id,
	 * and calls/new with the encoded number. For example, "+12 34" becomes address=%2B12+34,
	 * because URLEncoder turns '+' into %2B and a space into '+'.
	 */
	private static String createCallXsiUrl(String enterpriseNumber, 
                                           String userId, 
										   String password,
										   String server) {
		
		String xsiUrl;
		
		xsiUrl = getXsiServerName(server) + "/com.broadsoft.xsi-actions/v2.0/user" + "/" + userId;
		
		try {
			xsiUrl += "/calls/new?address=" + URLEncoder.encode(enterpriseNumber, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		
		return xsiUrl;
	}
	
	/**
	 * Call logs and the enterprise directory are served under /directories/ rather than
	 * /services/; endPoint is appended as given, without encoding.
	 */
	private static String createDirectoriesXsiUrl(String endPoint,
                                        	      String userId,
												  String password,
												  String server) {

		String xsiUrl;
		
		xsiUrl = getXsiServerName(server) + "/com.broadsoft.xsi-actions/v2.0/user" + "/" + userId;
		
		xsiUrl += "/directories/" + endPoint;
		
		return xsiUrl;
	}	
	
	/**
	 * Builds the request body for starting a call: a CallStartInfo element in the Xsi namespace
	 * with a constant externalTrackingId. It depends on no argument.
	 */
	private static String createXsiCallNumber() {
		
		String xsiCallNumber =  "<?xml version='1.0' encoding='UTF-8'?>";
		xsiCallNumber += "<CallStartInfo xmlns='http://schema.broadsoft.com/xsi'>";
		xsiCallNumber += "<externalTrackingId>70:1</externalTrackingId>";
		xsiCallNumber += "</CallStartInfo>";
		
		return xsiCallNumber;
	}	
	
	/**
	 * Builds a service-settings URL from the server, the v2.0 user prefix, the user id, /services/
	 * and endPoint. endPoint may itself contain slashes, as the Anywhere location paths do.
	 */
	private static String createXsiUrl(String endPoint, 
									   String userId, 
									   String password,
									   String server) {
		
		String xsiUrl;
		
		xsiUrl = getXsiServerName(server) + "/com.broadsoft.xsi-actions/v2.0/user" + "/" + userId;
		
		xsiUrl += "/services/" + endPoint;
		
		return xsiUrl;
	}	
	
	public static void deleteAllCallLogs(String userId, 
            							 String password,
            							 String dbPassword,
            							 String server) throws BroadWorksException {
		
		deleteFromDirectoryServer(XsiNames.CALL_LOGS, userId, password, dbPassword, server);
	}
	
	/**
	 * numberToDelete becomes the last path segment exactly as given, without URL encoding.
	 */
	public static void deleteBroadWorksAnywhereLocation(String userId, 
            							 String password,
            							 String dbPassword,
            							 String server,
            							 String numberToDelete) throws BroadWorksException {
		
		xsiDELETEConnection(createXsiUrl(XsiNames.BROADWORKS_ANYWHERE + "/" + XsiNames.BW_ANYWHERE_LOCATION  + "/" + numberToDelete, userId, password, server), userId, password, dbPassword);
	}	
	
	private static void deleteFromDirectoryServer(String endPoint,
	               								  String userId, 
	                                              String password,
	                                              String dbPassword,
	                                              String server) throws BroadWorksException {
		
		xsiDELETEConnection(createDirectoriesXsiUrl(endPoint, userId, password, server), userId, password, dbPassword);
	}	
	
	/**
	 * The GET helpers return the raw response text for XsiParser. The directory variant serves
	 * call logs and the enterprise directory, and the services variant serves every other load
	 * method.
	 */
	private static String getFromDirectoryServer(String endPoint,
	               								 String userId, 
	                                             String password,
	                                             String dbPassword,
	                                             String server) throws BroadWorksException {
		
		return xsiGETConnection(createDirectoriesXsiUrl(endPoint, userId, password, server), userId, password, dbPassword);
	}	
	
	private static String getFromServer(String endPoint,
	               							 String userId, 
	               							 String password,
	               							 String dbPassword,
	                                         String server) throws BroadWorksException {

		return xsiGETConnection(createXsiUrl(endPoint, userId, password, server), userId, password, dbPassword);
	}
	
	private static String getXsiServerName(String server) {
		String xsiUrl = "http://";

		if(!(server.startsWith("http://") || server.startsWith("https://"))) {
			xsiUrl += server;
		} else {
			xsiUrl = server;
		}
		
		return xsiUrl;
	}
	
	/**
	 * Every load method follows this pattern. Network errors arrive already wrapped by the GET
	 * helper and parse errors are wrapped here, so only BroadWorksException escapes.
	 */
	public static BroadWorksAnywhere loadBroadWorksAnywhere(String userId, 
            							        String password,
            							        String dbPassword,
            							        String server) throws BroadWorksException {
		
		String response = getFromServer(XsiNames.BROADWORKS_ANYWHERE, userId, password, dbPassword, server);
		
		BroadWorksAnywhere broadWorksAnywhere = null;
		
		try {
			broadWorksAnywhere = XsiParser.parseBroadWorksAnywhere(response);
		} catch(Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		
		return broadWorksAnywhere;	
	}
	
	public static CallForwardingAlways loadCallForwardingAlways(String userId, 
													            String password,
													            String dbPassword,
													            String server) throws BroadWorksException {
		
		String response = getFromServer(XsiNames.CALL_FORWARDING_ALWAYS, userId, password, dbPassword, server);
		
		CallForwardingAlways callForwardingAlways = null;
		
		try {
			callForwardingAlways = XsiParser.parseCallForwardingAlways(response);
		} catch(Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		
		return callForwardingAlways;	
	}
	
	public static CallForwardingBusy loadCallForwardingBusy(String userId, 
            							 String password,
            							 String dbPassword,
            							 String server) throws BroadWorksException {
		
		String response = getFromServer(XsiNames.CALL_FORWARDING_BUSY, userId, password, dbPassword, server);
		
		CallForwardingBusy callForwardingBusy = null;
		
		try {
			callForwardingBusy = XsiParser.parseCallForwardingBusy(response);
		} catch(Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		
		return callForwardingBusy;	
	}
	
	public static CallForwardingNoAnswer loadCallForwardingNoAnswer(String userId, 
            							            String password,
            							            String dbPassword,
            							            String server) throws BroadWorksException {
		
		String response = getFromServer(XsiNames.CALL_FORWARDING_NO_ANSWER, userId, password, dbPassword, server);
		
		CallForwardingNoAnswer callForwardingNoAnswer = null;
		
		try {
			callForwardingNoAnswer = XsiParser.parseCallForwardingNoAnswer(response);
		} catch(Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		
		return callForwardingNoAnswer;	
	}
		
	/**
	 * Unlike the service settings, call logs are read through the directories path.
	 */
	public static CallLogs loadCallLogs(String userId, 
            							String password,
            							String dbPassword,
            							String server) throws BroadWorksException {
		
		String response = getFromDirectoryServer(XsiNames.CALL_LOGS, userId, password, dbPassword, server);
		
		CallLogs callLogs = null;
		
		try {
			callLogs = XsiParser.parseCallLogs(response);
		} catch(Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		
		return callLogs;	
	}
	
	public static DoNotDisturb loadDoNotDisturb(String userId, 
	                                                  String password,
	                                                  String dbPassword,
	                                                  String server) throws BroadWorksException {
		
		String response = getFromServer(XsiNames.DO_NOT_DISTURB, userId, password, dbPassword, server);
		
		DoNotDisturb doNotDisturb = null;
		
		try {
			doNotDisturb = XsiParser.parseDoNotDisturb(response);
		} catch(Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		
		return doNotDisturb;	
	}
	
	/**
	 * The enterprise directory also comes from the directories path;
	 * BroadWorksObjectConversion.toDataObjects can turn the result into contact objects.
	 */
	public static Enterprise loadEnterprise(String userId, 
            								String password,
            								String dbPassword,
            								String server) throws BroadWorksException {
		
		String response = getFromDirectoryServer(XsiNames.ENTERPRISE, userId, password, dbPassword, server);
		
		Enterprise enterprise = null;
		
		try {
			enterprise = XsiParser.parseEnterprise(response);
		} catch(Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		
		return enterprise;	
	}
	
	public static RemoteOffice loadRemoteOffice(String userId, 
            								    String password,
            								    String dbPassword,
            								    String server) throws BroadWorksException {
		
		String response = getFromServer(XsiNames.REMOTE_OFFICE, userId, password, dbPassword, server);
		
		RemoteOffice remoteOffice = null;
		
		try {
			remoteOffice = XsiParser.parseRemoteOffice(response);
		} catch(Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		
		return remoteOffice;	
	}
	
	public static SimultaneousRingPersonal loadSimultaneousRingPersonal(String userId, 
												        String password,
												        String dbPassword,
												        String server) throws BroadWorksException {
		
		String response = getFromServer(XsiNames.SIMULTANEOUS_RING, userId, password, dbPassword, server);
		
		SimultaneousRingPersonal widget = null;
		
		try {
			widget = XsiParser.parseSimultaneousRingPersonal(response);
		} catch(Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		
		return widget;	
	}
	
	/**
	 * Every set method follows this pattern: serialize first, so a bad object fails before any
	 * request, then PUT the XML to the same services endpoint the matching load method reads.
	 */
	public static void setBroadWorksAnywhere(BroadWorksAnywhere broadWorksAnywhere, String userId, 
            							     String password,
            							     String dbPassword,
            							     String server) throws BroadWorksException {

		String xmlContent = "";
		
		try {
			xmlContent = XsiSerializer.serialize(broadWorksAnywhere);
		} catch(Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		
		setToServer(XsiNames.BROADWORKS_ANYWHERE, xmlContent, userId, password, dbPassword, server);
	}
	
	public static void setCallForwardingAlways(CallForwardingAlways callForwardingAlways, String userId, 
	     								 String password,
	     								 String dbPassword,
	     								 String server) throws BroadWorksException {

		String xmlContent = "";

		try {
			xmlContent = XsiSerializer.serialize(callForwardingAlways);
		} catch(Exception e) {
			throw new BroadWorksException(e.getMessage());
		}

		setToServer(XsiNames.CALL_FORWARDING_ALWAYS, xmlContent, userId, password, dbPassword, server);
	}
	
	public static void setCallForwardingBusy(CallForwardingBusy callForwardingBusy, String userId, 
				 						     String password,
				 						     String dbPassword,
				 						     String server) throws BroadWorksException {

		String xmlContent = "";

		try {
			xmlContent = XsiSerializer.serialize(callForwardingBusy);
		} catch(Exception e) {
			throw new BroadWorksException(e.getMessage());
		}

		setToServer(XsiNames.CALL_FORWARDING_BUSY, xmlContent, userId, password, dbPassword, server);
	}
	
	public static void setCallForwardingNoAnswer(CallForwardingNoAnswer callForwardingNoAnswer, String userId, 
			                                     String password,
			                                     String dbPassword,
			                                     String server) throws BroadWorksException {

		String xmlContent = "";

		try {
			xmlContent = XsiSerializer.serialize(callForwardingNoAnswer);
		} catch(Exception e) {
			throw new BroadWorksException(e.getMessage());
		}

		setToServer(XsiNames.CALL_FORWARDING_NO_ANSWER, xmlContent, userId, password, dbPassword, server);
	}
	
	public static void setDoNotDisturb(DoNotDisturb doNotDisturb, String userId, 
            						   String password,
            						   String dbPassword,
            						   String server) throws BroadWorksException {

		String xmlContent = "";

		try {
			xmlContent = XsiSerializer.serialize(doNotDisturb);
		} catch(Exception e) {
			throw new BroadWorksException(e.getMessage());
		}

		setToServer(XsiNames.DO_NOT_DISTURB, xmlContent, userId, password, dbPassword, server);
	}
	
	public static void setRemoteOffice(RemoteOffice remoteOffice, String userId, 
            						   String password,
            						   String dbPassword,
            						   String server) throws BroadWorksException {

		String xmlContent = "";

		try {
			xmlContent = XsiSerializer.serialize(remoteOffice);
		} catch(Exception e) {
			throw new BroadWorksException(e.getMessage());
		}

		setToServer(XsiNames.REMOTE_OFFICE, xmlContent, userId, password, dbPassword, server);
	}
	
	public static void setSimultaneousRingPersonal(SimultaneousRingPersonal simultaneousRingPersonal, 
								   String userId, 
								   String password,
								   String dbPassword,
								   String server) throws BroadWorksException {

		String xmlContent = "";

		try {
			xmlContent = XsiSerializer.serialize(simultaneousRingPersonal);
		} catch(Exception e) {
			throw new BroadWorksException(e.getMessage());
		}

		setToServer(XsiNames.SIMULTANEOUS_RING, xmlContent, userId, password, dbPassword, server);
	}
	
	/**
	 * All setters go through PUT on the services path; only creating a location and starting a
	 * call use POST.
	 */
	private static void setToServer(String endPoint, String content, String userId, String password,
            						   String dbPassword,
            						   String server) throws BroadWorksException {

		xsiPUTConnection(createXsiUrl(endPoint, userId, password,server), content, userId, password, dbPassword);
	}
	
	/**
	 * Each request helper opens a new HttpURLConnection, logs the URL, lets HttpBasicUtility apply
	 * the method, userId, dbPassword and any body, and then processes the response. Every
	 * exception, including a malformed URL, becomes a BroadWorksException with only its message,
	 * and that message is null when the original had none.
	 */
	private static void xsiDELETEConnection(String xsiURL, 
			String userId,
            String password,
            String dbPassword) throws BroadWorksException {
		
		try {
			URL url = new URL(xsiURL);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

			Log.d("BroadWorksConnectionManager", "Sent to Broadsoft server: ");
			Log.d("BroadWorksConnectionManager", "xsiURL = " + xsiURL);
		
			// DELETE passes null as content, so no body is sent; the response is processed but its
			// text is discarded.
			urlConnection = HttpBasicUtility.handleHttpAuthentication(urlConnection, userId, dbPassword, "DELETE", 0, null, false, false, null);

			HttpBasicUtility.handleHttpResponse(urlConnection);
		} catch(Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
	}
	
	private static String xsiGETConnection(String xsiURL, 
			                               String userId,
			                               String password,
			                               String dbPassword) throws BroadWorksException {
		
		try {
			URL url = new URL(xsiURL);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

			Log.d("BroadWorksConnectionManager", "Sent to Broadsoft server: ");
			Log.d("BroadWorksConnectionManager", "xsiURL = " + xsiURL);
		
			// Only GET returns the response text, which the load methods hand to XsiParser.
			urlConnection = HttpBasicUtility.handleHttpAuthentication(urlConnection, userId, dbPassword, "GET", 0, null, true, false, null);

			return HttpBasicUtility.handleHttpResponse(urlConnection);
		} catch(Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
	}

	private static void xsiPOSTConnection(String xsiURL, 
            							  String content, 
			                              String userId,
			                              String password,
			                              String dbPassword) throws BroadWorksException {
		
		try {
			URL url = new URL(xsiURL);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

			Log.d("BroadWorksConnectionManager", ">>>>>>>>>>>> Sent to Broadsoft server:");
			Log.d("BroadWorksConnectionManager", "xsiURL = " + xsiURL);
			// The full request body is logged at debug level before the request is sent.
			Log.d("BroadWorksConnectionManager", "Content = " + content);
			
			urlConnection = HttpBasicUtility.handleHttpAuthentication(urlConnection, userId, dbPassword, "POST", 0, null, true, true, content);
			
			HttpBasicUtility.handleHttpResponse(urlConnection);
		} catch(Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
	}
	
	private static void xsiPUTConnection(String xsiURL, 
            							  String content, 
			                              String userId,
			                              String password,
			                              String dbPassword) throws BroadWorksException {
		
		try {
			URL url = new URL(xsiURL);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

			Log.d("BroadWorksConnectionManager", ">>>>>>>>>>>> Sent to Broadsoft server:");
			Log.d("BroadWorksConnectionManager", "xsiURL = " + xsiURL);
			Log.d("BroadWorksConnectionManager", "Content = " + content);
			
			// PUT sends the serialized settings as the body; the response is processed but nothing
			// is returned.
			urlConnection = HttpBasicUtility.handleHttpAuthentication(urlConnection, userId, dbPassword, "PUT", 0, null, false, true, content);
			
			HttpBasicUtility.handleHttpResponse(urlConnection);
		} catch(Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
	}	
}
