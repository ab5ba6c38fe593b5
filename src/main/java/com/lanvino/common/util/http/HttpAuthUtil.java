/*
 * Builds HttpRequestParams for two login styles: a GET carrying Basic credentials and a fixed
 * challenge cookie, and a form-encoded POST of user, password and target path sent to a redirect
 * URL.
 */
package com.lanvino.common.util.http;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class HttpAuthUtil {
	
	public static HttpRequestParams getRogersHTTPAuthParams (String aUrl, String aUserName, String aPassword){
		HttpRequestParams retVal = new HttpRequestParams();
		retVal.setUrl(aUrl);
		retVal.setMethod(EHttpOperationType.EHttpGet);
		retVal.addHeader("Cookie", "SMCHALLENGE=YES");
		// Joins user:password in the platform default charset; NO_WRAP keeps the Base64 text free
		// of line breaks, which would end the header value.
		byte[] authToken = (aUserName+":"+aPassword).getBytes();
		retVal.addHeader("Authorization", "Basic "+Base64.encodeToString(authToken, Base64.NO_WRAP));
		return retVal;
	}
	public static HttpRequestParams getRogersWebViewAuthParams (
			String aUrl,
			String aRedirectUrl,
			String aUserName,
			String aPassword) throws UnsupportedEncodingException, MalformedURLException {
		HttpRequestParams retVal = new HttpRequestParams();
		retVal.setUrl(aRedirectUrl);
		retVal.setMethod(EHttpOperationType.EHttpPost);
		URL url = new URL(aUrl);
		// TARGET is the path and query of aUrl, URL-encoded, so "/a b?x=1" becomes
		// "%2Fa+b%3Fx%3D1". The body ends with CRLF, and no content type is set here.
		String postParms = "USER="+URLEncoder.encode(aUserName, "UTF-8")+"&PASSWORD="+URLEncoder.encode(aPassword, "UTF-8")+"&TARGET="+URLEncoder.encode(url.getFile(), "UTF-8")+"&SM_AUTHREASON=0\r\n";
		retVal.setBody(postParms.getBytes("UTF-8"));
		// UIForeground becomes Volley's IMMEDIATE priority in HttpRequestManager.
		retVal.setRequestPriority(ERequestPriority.UIForeground);
		return retVal;
	}
}
