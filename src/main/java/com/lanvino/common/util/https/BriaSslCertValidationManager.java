/*
 * Chooses, for each HTTPS connection, whether TLS certificate checks are applied or bypassed. A
 * static initializer builds two socket factories once. One comes from EasySSLSocketFactory's
 * context and is used when checks are ignored. The other comes from a TLS context whose only trust
 * manager is a CustomX509TrustManager. Callers set process-wide static ignore flags through the
 * setters, then pass each connection to one of the public methods, which hands the matching flag
 * to setCertValidation.
 */
package com.lanvino.common.util.https;

import com.lanvino.common.controller.license.EasySSLSocketFactory;
import com.lanvino.common.util.CustomX509TrustManager;
import com.lanvino.common.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * allows TLS connections override the certificate problems
 */
public class BriaSslCertValidationManager {

	
	/**
	 * Compared with the lowercased URL protocol, so "HTTPS" and "https" both match.
	 */
	private static String HTTPS_PREFIX = "https";
	
	/**
	 * Stays null if the EasySSLSocketFactory context throws IOException in the static block.
	 */
	private static SSLSocketFactory ignoreSSLSocketFactory  = null;
	private static SSLSocketFactory customSSLSocketFactory = null;
	
	private static boolean ignoreTlsCertVerify = false;
	private static boolean ignoreSopiCertVerify = false;
	private static boolean ignoreWamCertVerify = false;
	private static boolean ignoreHttpsCert = false;
	
	
	/**
	 * Runs once when the class is first loaded, before any setter or validation call. A failure in
	 * either block is only logged, leaves that factory null, and does not stop the other block.
	 */
	static
	{
		EasySSLSocketFactory easySSLSocketFactory = new EasySSLSocketFactory();
		
		try
		{
			ignoreSSLSocketFactory = easySSLSocketFactory.getSSLContext().getSocketFactory();
		}
		catch (IOException e)
		{
			Log.e("BriaSslCertValidationManager", "" + e);
		}
		
		
		
		SSLContext context;
		try
		{
			context = SSLContext.getInstance("TLS");
			// A null key manager array means no client certificate is offered, and trust decisions
			// come only from CustomX509TrustManager.
			context.init(null, new TrustManager[] { new CustomX509TrustManager(null) }, new SecureRandom());
			customSSLSocketFactory = context.getSocketFactory();
		}
		catch (KeyManagementException e)
		{
			Log.e("BriaSslCertValidationManager", "" + e);
		}
		catch (KeyStoreException e)
		{
			Log.e("BriaSslCertValidationManager", "" + e);
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.e("BriaSslCertValidationManager", "" + e);
		}
		
	}

	/**
	 * Flags are read when a connection is configured, so a change affects only connections passed
	 * in afterwards.
	 */
	public static void setIgnoreTlsCertVerify(boolean val)
	{
		ignoreTlsCertVerify = val;
	}
	
	public static void setIgnoreSopiCertVerify(boolean val)
	{
		ignoreSopiCertVerify = val;
	}
	
	public static void setIgnoreWamCertVerify(boolean val)
	{
		ignoreWamCertVerify = val;
	}
	
	public static void setIgnoreHttpsCert(boolean value)
	{
		ignoreHttpsCert = value;
	}
	
	/**
	 * Reads ignoreHttpsCert, which is separate from the flag that setGeneralCertValidation uses.
	 */
	public static void setVerifyHttpsCert(HttpURLConnection urlConnection){
		
		setCertValidation(urlConnection, ignoreHttpsCert);
	}

	
	public static void setGeneralCertValidation(HttpURLConnection urlConnection)
	{
		setCertValidation(urlConnection, ignoreTlsCertVerify);
	}
	
	public static void setSopiCertValidation(HttpURLConnection urlConnection)
	{
		setCertValidation(urlConnection, ignoreSopiCertVerify);
	}
	
	
	/**
	 * For an https URL, installs either the ignore factory plus a verifier that accepts every
	 * hostname, or the custom-trust factory with the connection's own hostname verifier left as
	 * is. Other protocols are left untouched, so the cast only runs on https connections. This
	 * takes effect only if called before the connection connects, because the factory and verifier
	 * are used during the handshake.
	 */
	private static void setCertValidation(HttpURLConnection urlConnection, boolean ignoreCert)
	{
		if(urlConnection.getURL().getProtocol().toLowerCase().equals(HTTPS_PREFIX))
		{
			HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) urlConnection;
			
			//Set custom hostnameVerifier which return true always for HTTPS Certificate Errors
		    if(ignoreCert)
			{
		    	
		    	//inform system to ignore certificate
		    	httpsUrlConnection.setSSLSocketFactory(ignoreSSLSocketFactory);
		    	
		    	//setVerificationHostname
		        httpsUrlConnection.setHostnameVerifier(HostnameNoVerifier.getInstance());
			}
		    else
		    {
				//inform system to validate certificate
		    	httpsUrlConnection.setSSLSocketFactory(customSSLSocketFactory);
		    }
		}
	}	

	
	
}
