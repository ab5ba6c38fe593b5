package com.lanvino.common.util.http;

/**
 * Told the URL a request finally reached, after any redirects.
 */
public interface RedirectHandler {
	void urlUpdated(String newUrl);
}
