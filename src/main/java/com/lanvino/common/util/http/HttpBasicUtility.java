/*
 * Performs HTTP Basic or Digest authentication over HttpURLConnection and reads response bodies.
 * handleHttpAuthentication prepares and connects the given connection. If the reply carries a
 * WWW-Authenticate header, identifyAuthentication parses the first challenge into a map and an
 * Authorization value is built, using digestResponseParam and the MD5 helpers for Digest. A fresh
 * connection to the same URL then gets that header, is prepared again and is connected. The caller
 * passes the returned connection to handleHttpResponse, which reads the body and throws unless the
 * status is 200 or 201.
 */
package com.lanvino.common.util.http;

import android.text.TextUtils;
import android.util.Base64;

import com.lanvino.common.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class HttpBasicUtility {
	/**
	 * Supplies the client nonce characters in randomString.
	 */
	private static final Random RAND = new SecureRandom();
	@SuppressWarnings("deprecation")
	private static String calculateMD5(String aInput) throws NoSuchAlgorithmException {
		String md5Str = null;
		java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
		if (aInput == null) {
			md5Str = toHexString(md5.digest());
		} else {
			md5Str = toHexString(md5.digest(aInput.getBytes()));
		} 
		return md5Str;
	}

	@SuppressWarnings("deprecation")
	private static String calculateMD5(byte[] aInput) throws NoSuchAlgorithmException {
		String md5Str = null;
		java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
		if (aInput == null) {
			md5Str = toHexString(md5.digest());
		} else {
			md5Str = toHexString(md5.digest(aInput));
		} 
		return md5Str;
	}
	
	/**
	 * Formats the nonce count as 8 lowercase hex digits, left-padded with zeros, as Digest's nc
	 * field expects: 1 gives "00000001" and 255 gives "000000ff". A negative count already has 8
	 * digits, so -1 gives "ffffffff".
	 */
	private static String completeNcValue(int aNc) {
		String hex = Integer.toHexString(aNc);
		StringBuffer buf = new StringBuffer(hex);
		for (int i = 0; i < (8 - hex.length()); i++) {
			buf.insert(0,"0");
		}
		return buf.toString();
	}
	
	/**
	 * HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri), with ":" and MD5(body) appended
	 * inside HA2 for auth-int. The response is the MD5 of HA1 and HA2 with the nonce between them,
	 * plus nc, cnonce and qop when qop is set. All hashes are lowercase hex strings.
	 */
	private static String digestResponseParam(String aUserName, String aPassword, String aRealm, String aHttpMethod, String aUri, String aNonce, String aQop, int aNc, byte[] aBody, String aCnonce) throws NoSuchAlgorithmException {
        String ha1str = aUserName + ":" + aRealm + ":" + aPassword;
        String ha2str = null;
        
        // As per RFC 2617 and common sense, there are two possible types of digest authentication "process" depending on qop:
        // auth => digest authentication
        // auth-int => digest authentication + integrity check
        // Only the auth-int is able to verify the integrity of the EntityBody
        if (aQop != null && aQop.equals("auth-int")) {
        	if (aBody == null) {
        		ha2str = aHttpMethod + ":" + aUri + ":" + calculateMD5((byte[])null);
        	} else {
        		ha2str = aHttpMethod + ":" + aUri + ":" + calculateMD5(aBody);
        	} 
        } else {
        	ha2str = aHttpMethod + ":" + aUri;
        } 
    
        String digestResponse = null;
        // Without qop the shorter form MD5(HA1:nonce:HA2) is used, and aNc and aCnonce are
        // ignored.
        if (aQop == null) {
        	digestResponse = calculateMD5(calculateMD5(ha1str) + ":" + aNonce + ":" + calculateMD5(ha2str));
        } else {
        	digestResponse = calculateMD5(calculateMD5(ha1str) + ":" + aNonce + ":" + completeNcValue(aNc) + ":" + aCnonce + ":" + aQop + ":" + calculateMD5(ha2str));
        } 
    
        return digestResponse;
    }
	
	/**
	 * Returns the connection to read from: the original one when no WWW-Authenticate header came
	 * back, otherwise a new one opened with Proxy.NO_PROXY and carrying the Authorization header.
	 * aData is written on each prepare, so a challenged POST sends its body twice. Exceptions are
	 * logged, not thrown, and whatever connection resP last held is returned.
	 */
	public static HttpURLConnection handleHttpAuthentication(
			HttpURLConnection aConnection, String aUserName,
			String aPassword, String aRequestMethod, int aTimeout, String aUserAgent,
			boolean aNeedInput, boolean aNeedOutput, String aData) {
		
		HttpURLConnection resP = aConnection;
		try {
			prepareHttpConnection(aConnection, aUserName, aPassword, aRequestMethod, aTimeout, aUserAgent, aNeedInput, aNeedOutput, aData);
			aConnection.connect();
			URL url = aConnection.getURL();
			// The presence of the header alone triggers the second attempt; the status code is not
			// checked.
			if(aConnection != null && aConnection.getHeaderFields() != null && aConnection.getHeaderFields().get("WWW-Authenticate") != null) {
				Map<String, String> authentications = identifyAuthentication(aConnection);
				String headerValue = null;
				if (authentications.get("challenge").equals("Basic")) {
					String authorization = aUserName + ":" + aPassword;
					headerValue = "Basic " + Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP);
				} else if (authentications.get("challenge").equals("Digest")) {
					// A 16-character client nonce, hashed into the response and echoed in the
					// header so the server can recompute it.
					String cnonce = randomString(16);
					// The digest uri is the request-target: the path ("/" when empty) with the query string (RFC 2617 3.2.2).
					String uri = url.getFile().startsWith("/") ? url.getFile() : "/" + url.getFile();
					// A challenge may offer a list (qop="auth,auth-int"); the response names the one it uses, auth where offered.
					String qop = authentications.get("qop");
					if (qop != null && qop.contains(",")) {
						// For example "auth-int, auth" becomes ",auth-int,auth,", which contains
						// ",auth,", so auth is chosen; "auth-int,x" picks auth-int.
						qop = ("," + qop.replace(" ", "") + ",").contains(",auth,") ? "auth" : qop.split(",")[0].trim();
					}
					// nc is fixed at 1 and the body is null, so under auth-int HA2 uses the MD5 of
					// empty input.
					String digestResponse = digestResponseParam(
							aUserName,
							aPassword,
							authentications.get("realm"),
							aRequestMethod,
							uri,
							authentications.get("nonce"),
							qop,
							1,
							null,
							cnonce);
					// Produces Digest username="u", realm="r", nonce="n", uri="/p",
					// response="<hex>" followed by the optional parts below; qop and nc are
					// written unquoted.
					headerValue = authentications.get("challenge")
							+ " "
							+ "username" + "=\""
							+ aUserName + "\""
							+ ", "
							+ "realm"
							+ "="
							+ "\""
							+ authentications.get("realm")
							+ "\""
							+ ", "
							+ "nonce"
							+ "="
							+ "\""
							+ authentications.get("nonce")
							+ "\""
							+ ", "
							+ "uri"
							+ "="
							+ "\""
							+ uri
							+ "\""
							+ ", "
							+ "response"
							+ "="
							+ "\""
							+ digestResponse
							+ "\""
							// opaque only when the challenge gave one; qop, nc and cnonce only when it gave a qop (RFC 2617 3.2.2)
							+ (authentications.get("opaque") == null ? "" : ", "
							+ "opaque"
							+ "="
							+ "\""
							+ authentications.get("opaque")
							+ "\"")
							+ (qop == null ? "" : ", "
							+ "qop"
							+ "="
							+ qop
							+ ", "
							+ "nc"
							+ "="
							+ completeNcValue(1)
							+ ", "
							+ "cnonce"
							+ "="
							+ "\""
							+ cnonce
							+ "\"")
							;

				}
				Log.d("HttpBasicUtility", "Authorization scheme: " + authentications.get("challenge"));
				// A connected HttpURLConnection cannot send a second request, so it is closed and
				// the URL is reopened; NO_PROXY bypasses any system proxy for this attempt.
				aConnection.disconnect();
				aConnection = (HttpURLConnection)url.openConnection(java.net.Proxy.NO_PROXY);
				resP = aConnection;
				// Added before prepareHttpConnection, which may open the connection by writing the
				// body; request properties can no longer change after that.
				aConnection.addRequestProperty("Authorization", headerValue);
				prepareHttpConnection(aConnection, aUserName, aPassword, aRequestMethod, aTimeout, aUserAgent, aNeedInput, aNeedOutput, aData);
				aConnection.connect();
			}
		} catch (Exception e) {
			Log.e("HttpBasicUtility", "", e);
		}		
		return resP;
	}
	
	/**
	 * Reads the whole body as text in the platform default charset, one char at a time, then
	 * disconnects. An IOException while reading, such as getInputStream on an error status, leaves
	 * the body empty. The status check then throws an Exception naming the code unless it is 200
	 * or 201.
	 */
	public static String handleHttpResponse(HttpURLConnection aUrlConnection) throws Exception {
		int i = 0;
		do {
			String headerKey = aUrlConnection.getHeaderFieldKey(i);
			String headerValue = aUrlConnection.getHeaderField(i);
			i++;
			if (headerKey == null && headerValue == null) {
				break;
			}
		} while (true);
		try {
			System.out.println("Http response code: " + aUrlConnection.getResponseCode() + "; message:" + aUrlConnection.getResponseMessage());
			String res = "";
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(aUrlConnection.getInputStream()));
				if (reader != null) {
				    StringBuffer resStrBuf = new StringBuffer(4096);
					do {
						int readChar = reader.read();
						if (readChar == -1) 
						{
							break; 
						}
						resStrBuf.append((char)readChar);
					} while (true);
					aUrlConnection.disconnect(); 
					res = resStrBuf.toString();
			    }
			} catch(IOException ex) {
				// body stays empty; the status check below reports the failure
			}
			System.out.println("Http response body: [" + res + "]");

			if (aUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK &&
					aUrlConnection.getResponseCode() != HttpURLConnection.HTTP_CREATED
					) {
				throw new Exception("Http response status is not OK. The status is: " + aUrlConnection.getResponseCode());
			} 
			
			return res;
		} catch(IOException ex) {
			throw new Exception(ex.getMessage());
		}
	}
	
	/**
	 * Parses only the first WWW-Authenticate value into a map with "challenge" set to the scheme
	 * plus one entry per parameter, quotes removed; any other scheme gives an empty map. For Basic
	 * only the first parameter is kept, so 'Basic realm="r", charset="UTF-8"' yields
	 * challenge=Basic and realm=r.
	 */
	private static Map<String, String> identifyAuthentication (URLConnection aConnection) {
		Map<String, String> parms = new HashMap<String, String>();
		if (aConnection.getHeaderFields().get("WWW-Authenticate") != null) {
			List<String> challenges = aConnection.getHeaderFields().get("WWW-Authenticate");
			if (challenges.size() > 0) {
				String challenge = challenges.get(0);
				if(challenge.startsWith("Basic")) {
					challenge = challenge.split(",")[0];
					String[] tmps = challenge.split(" ");
					parms.put("challenge", tmps[0]);
					String[] eqTmps = tmps[1].split("=");
					parms.put(eqTmps[0], eqTmps[1].replace("\"", ""));
				} else if (challenge.startsWith("Digest")) {
					// Parameters are split at the commas outside quoted values (qop="auth,auth-int"), each at its first "=".
					String[] tmps = challenge.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
					String[] eqTmps = tmps[0].split(" ", 2);
					parms.put("challenge", eqTmps[0]);
					tmps[0] = eqTmps[1];
					for (String param : tmps) {
						String[] tmp = param.split("=", 2);
						parms.put(tmp[0].trim(), tmp[1].trim().replace("\"", ""));
					}
				}
			}
		}
		return parms;
	}
	
    /**
     * Must run before connect: the method and properties cannot be set on a connected instance,
     * and getOutputStream itself connects. The credential arguments are not used here.
     */
    public static void prepareHttpConnection(HttpURLConnection aConnection, String aUserName, String aPassword, String reqMethod, int aTimeout, String aUserAgent,
    		boolean aNeedInput, boolean aNeedOutput, String aData) throws IOException {
    	// A static switch, so it turns on redirect following for every HttpURLConnection in the
    	// process, not only this one.
    	HttpURLConnection.setFollowRedirects(true);
    	aConnection.setRequestMethod(reqMethod);
        // Zero or less keeps the connection's own defaults; a positive value in milliseconds is
        // used both for connecting and for each read.
        if(aTimeout>0) {
        	aConnection.setConnectTimeout(aTimeout);
        	aConnection.setReadTimeout(aTimeout);
        }
    	if(!TextUtils.isEmpty(aUserAgent)) {
    		aConnection.setRequestProperty("User-Agent", aUserAgent);
    	}
    	aConnection.setDoInput(aNeedInput);
    	if (aNeedOutput) {
    		aConnection.setDoOutput(true);
			OutputStream outputStream = aConnection.getOutputStream();
			// PrintWriter encodes aData in the platform default charset; closing it also closes
			// the request stream, which ends the body.
			PrintWriter writer = new PrintWriter(outputStream);
			writer.print(aData);
			writer.flush();
			writer.close();
    	} 

    }
	
	/**
	 * Builds aSize characters from 0-9 and a-z: nextFloat()*35 is rounded to 0..35, and
	 * Character.forDigit with radix 36 maps it to a character, so 10 gives 'a' and 35 gives 'z'.
	 */
	private static String randomString(int aSize) {
		StringBuffer strBuf = new StringBuffer(aSize);
		for (int i = 0; i < aSize; i++) {
			int digit = Math.round(RAND.nextFloat() * 35f);
			strBuf.append(Character.forDigit(digit,36));
		}
		return strBuf.toString();
	}

	private static final char[] toHex = {'0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	
	/**
	 * Two lowercase hex digits per byte, high nibble first. Masking with 0xf removes sign
	 * extension, so byte 0xAB (-85) gives 'a' then 'b'.
	 */
	private static String toHexString(byte bytes[])
    {
        char hexChars[] = new char[bytes.length * 2];
        int i = 0;
        for(int j = 0; j < bytes.length; j++)
        {
            hexChars[i++] = toHex[bytes[j] >> 4 & 0xf];
            hexChars[i++] = toHex[bytes[j] & 0xf];
        }
        return new String(hexChars);
    }
}
