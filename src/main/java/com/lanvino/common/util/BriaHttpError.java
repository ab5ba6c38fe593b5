package com.lanvino.common.util;

import org.apache.http.impl.EnglishReasonPhraseCatalog;

import java.util.Locale;

/**
 * An HTTP failure. The status is the HTTP response code, or one of the program's own codes below
 * 100 or above 599 (then the caller sets the description). A standard response code starts with
 * its reason phrase as description, e.g. 404 gives "Not Found".
 */
public class BriaHttpError extends BriaError {

	public BriaHttpError(int status) {
		super(EErrorType.EERROR_HTTP, status, reasonPhrase(status));
	}

	private static String reasonPhrase(int status) {
		if (status < 100 || status > 599)
			return "";
		String reason = EnglishReasonPhraseCatalog.INSTANCE.getReason(status, Locale.ENGLISH);
		return reason == null ? "" : reason;
	}
}
