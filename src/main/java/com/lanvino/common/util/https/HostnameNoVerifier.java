/*
 * Hostname verifier that accepts every hostname for any session, kept as a lazily created single
 * instance.
 */
package com.lanvino.common.util.https;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class HostnameNoVerifier implements HostnameVerifier 
{
	private static HostnameNoVerifier instance = null;
	
	private HostnameNoVerifier() {/*no ctor required*/}
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static HostnameNoVerifier getInstance()
	{
		if(instance == null)
		{
			instance = new HostnameNoVerifier();
		}
		return instance;
	}
	
	
    public boolean verify(String hostname, SSLSession session) 
    {
		return true;
	}
	
}
