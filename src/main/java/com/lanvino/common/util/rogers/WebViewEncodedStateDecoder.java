package com.lanvino.common.util.rogers;

import com.lanvino.common.util.Log;

public class WebViewEncodedStateDecoder {

	public boolean mIsRulePage = false;
	public boolean mIs911Page = false;
	public String mPageHash = "";
	public String mPageTitle = "";
	
	/**
	 * Get the hash portion of the encoded state
	 * @return mPageHash
	 */
	public String getHash(){
		return mPageHash;
	}
	
	/**
	 * Get the E911 page flag
	 * @return mIs911Page
	 */
	public boolean getIsE911Page(){
		return mIs911Page;
	}
	
	/**
	 * Get the Rule Page Flag
	 *  @return mIsRulePage
	 */
	public boolean getIsRulePage(){
		return mIsRulePage;
	}
	
	/**
	 * Check whether or not the encoded state is an E911 page
	 * @param pageTitle page title part of the encoded state
	 * @return true for the E911 page
	 */
	public boolean isE911Page(String pageTitle){
		
		boolean isE911 = false;
		
		if (pageTitle.equalsIgnoreCase("e911")){
			isE911 = true;
		}
		
		return isE911;
	}
	
	/**
	 * Check whether or not the encoded state is a rules
	 * page
	 * @param pageTitle page title part of the encoded state
	 * @return true for a rules page
	 */
	public boolean isRulePage(String pageTitle){
		
		boolean isRule = false;
		
		if (pageTitle.equalsIgnoreCase("callforwarding") || 
			pageTitle.equalsIgnoreCase("donotdisturb")   ||
			pageTitle.equalsIgnoreCase("ringmynumbers")) {
			isRule = true;
		}
		
		return isRule;
	}
	
	/**
	 * Parse the encoded state 
	 * @param encodedState state in the form "title:hash"
	 */
	public void parse(String encodedState) {
		
		Log.d("WebViewEncodedStateDecoder", encodedState);

		if ((encodedState!=null) && encodedState.contains(":")) {
			String[] states = encodedState.split(":");
			
			if ( (states.length >= 2) ) {
				if (isRulePage(states[0])){
					mIsRulePage = true;
					mIs911Page = false;
				} else if (isE911Page(states[0])){
					mIsRulePage = false;
					mIs911Page = true;
				} else {
					mIsRulePage = false;
					mIs911Page = false;
				}
				mPageHash = states[1];
				mPageTitle = states[0];
			} else {
				mIsRulePage = false;
				mIs911Page = false;
				mPageHash = "";
				mPageTitle = "";
			}
		} else {
			// Reset values, not what we are looking for
			mIsRulePage = false;
			mIs911Page = false;
			mPageHash = "";
			mPageTitle = "";
		}
		
	}
	
}
