/*
 * Mutable holder of one request's method, URL, headers, body, content type, priority and request
 * type, read by HttpRequestManager when it builds a Volley request. Defaults are the String type,
 * Background priority, no headers and a null body and content type. The method has no default and
 * must be set before newRequest switches on it.
 */
package com.lanvino.common.util.http;

import java.util.HashMap;
import java.util.Map;

public class HttpRequestParams {
	private EHttpOperationType mMethod;
	private String mUrl;
	private ERequestType mRequestType = ERequestType.String;
	private ERequestPriority mRequestPriority = ERequestPriority.Background;
	/**
	 * addHeader replaces an earlier value of the same name, and getHeaders returns this live map,
	 * not a copy.
	 */
	private Map<String, String> mHeaders = new HashMap<String, String>();
	private byte[] mBody = null;
	private String mContentType = null;
	
	public HttpRequestParams() {
		super();
	}
	
	public void addHeader(String aHeader, String aValue) {
		mHeaders.put(aHeader, aValue);
	}
	
	public byte[] getBody() {
		return mBody;
	}
	
	public String getContentType() {
		return mContentType;
	}
	
	public Map<String, String> getHeaders() {
		return mHeaders;
	}
	
	public EHttpOperationType getMethod() {
		return mMethod;
	}
	
	public ERequestPriority getRequestPriority() {
		return mRequestPriority;
	}
	
	public ERequestType getRequestType() {
		return mRequestType;
	}
	
	public String getUrl() {
		return mUrl;
	}
	public void setBody(byte[] aBody) {
		mBody = aBody;
	}
	public void setContentType(String aContentType) {
		mContentType = aContentType;
	}
	public void setMethod(EHttpOperationType aMethod) {
		mMethod = aMethod;
	}
	public void setRequestPriority(ERequestPriority aRequestPriority) {
		mRequestPriority = aRequestPriority;
	}
	public void setRequestType(ERequestType aRequestType) {
		mRequestType = aRequestType;
	}
	public void setUrl(String aUrl) {
		mUrl = aUrl;
	}
}
