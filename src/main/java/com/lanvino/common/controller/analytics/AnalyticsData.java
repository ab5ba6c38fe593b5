/*
 * Pairs one analytics event with a map of named parameters of any type; the map starts empty and
 * is filled through setParam.
 */
package com.lanvino.common.controller.analytics;

import android.text.TextUtils;

import java.util.HashMap;

public class AnalyticsData {
	
	private AnalyticsControllerConstants.EAnalyticsEvents mAnalyticsEvent;
	private HashMap<String, Object> mParams;
	
	public AnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents analyticsEvent){
		// A null event becomes EAnalyticsEvent_None, so getAnalyticsEvent never returns null.
		mAnalyticsEvent = analyticsEvent != null ? analyticsEvent 
				: AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_None;
		
		mParams = new HashMap<String, Object>();
	}
	

	public boolean containsParam(String paramName){
		// A null or empty name reports false here, even if setParam stored a value under that key.
		if(TextUtils.isEmpty(paramName)){
			return false;
		}
		return mParams.containsKey(paramName);
	}
	
	public AnalyticsControllerConstants.EAnalyticsEvents getAnalyticsEvent(){
		return mAnalyticsEvent;
	}
	
	public Object getParam(String paramName){
		return mParams.get(paramName);
	}
	
	public void setParam(String paramName, Object obj){
		mParams.put(paramName, obj);
	}
	
}
