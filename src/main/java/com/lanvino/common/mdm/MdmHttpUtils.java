package com.lanvino.common.mdm;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * HTTP clients for the program. These go straight to the network; a managed (MDM) build would
 * hand out clients that go through its gateway (see MdmUtils.getAppropriateHttpUtils()).
 */
public class MdmHttpUtils {

	public HttpClient getHttpClient() {
		return new DefaultHttpClient();
	}

	public HttpClient getHttpClient(HttpParams params) {
		return new DefaultHttpClient(params);
	}

	public HttpClient getHttpClient(ClientConnectionManager manager, HttpParams params) {
		return new DefaultHttpClient(manager, params);
	}
}
