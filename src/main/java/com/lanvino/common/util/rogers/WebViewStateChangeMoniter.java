package com.lanvino.common.util.rogers;

/**
 * Follows which page the self-care web view shows, from the "title:hash" state the page puts in
 * its title (decoded by WebViewEncodedStateDecoder).
 */
public class WebViewStateChangeMoniter extends WebViewEncodedStateDecoder {

	public boolean mIsE911Page = false;

	/**
	 * Decodes the title of the page just loaded; the URL does not take part.
	 */
	public void parseTitle(String pageTitle, String url) {
		parse(pageTitle);
		mIsE911Page = mIs911Page;
	}
}
