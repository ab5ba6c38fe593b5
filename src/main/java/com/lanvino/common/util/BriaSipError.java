package com.lanvino.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A SIP failure: the response code and the reason text the server sent.
 */
public class BriaSipError extends BriaError {

	private static final Map<Integer, String> sReasonPhrases = new HashMap<Integer, String>();

	static {
		// RFC 3261 section 21 and the SIP extensions' reason phrases
		sReasonPhrases.put(100, "Trying");
		sReasonPhrases.put(180, "Ringing");
		sReasonPhrases.put(181, "Call Is Being Forwarded");
		sReasonPhrases.put(182, "Queued");
		sReasonPhrases.put(183, "Session Progress");
		sReasonPhrases.put(200, "OK");
		sReasonPhrases.put(202, "Accepted");
		sReasonPhrases.put(300, "Multiple Choices");
		sReasonPhrases.put(301, "Moved Permanently");
		sReasonPhrases.put(302, "Moved Temporarily");
		sReasonPhrases.put(305, "Use Proxy");
		sReasonPhrases.put(380, "Alternative Service");
		sReasonPhrases.put(400, "Bad Request");
		sReasonPhrases.put(401, "Unauthorized");
		sReasonPhrases.put(402, "Payment Required");
		sReasonPhrases.put(403, "Forbidden");
		sReasonPhrases.put(404, "Not Found");
		sReasonPhrases.put(405, "Method Not Allowed");
		sReasonPhrases.put(406, "Not Acceptable");
		sReasonPhrases.put(407, "Proxy Authentication Required");
		sReasonPhrases.put(408, "Request Timeout");
		sReasonPhrases.put(410, "Gone");
		sReasonPhrases.put(413, "Request Entity Too Large");
		sReasonPhrases.put(414, "Request-URI Too Long");
		sReasonPhrases.put(415, "Unsupported Media Type");
		sReasonPhrases.put(416, "Unsupported URI Scheme");
		sReasonPhrases.put(420, "Bad Extension");
		sReasonPhrases.put(421, "Extension Required");
		sReasonPhrases.put(423, "Interval Too Brief");
		sReasonPhrases.put(480, "Temporarily Unavailable");
		sReasonPhrases.put(481, "Call/Transaction Does Not Exist");
		sReasonPhrases.put(482, "Loop Detected");
		sReasonPhrases.put(483, "Too Many Hops");
		sReasonPhrases.put(484, "Address Incomplete");
		sReasonPhrases.put(485, "Ambiguous");
		sReasonPhrases.put(486, "Busy Here");
		sReasonPhrases.put(487, "Request Terminated");
		sReasonPhrases.put(488, "Not Acceptable Here");
		sReasonPhrases.put(491, "Request Pending");
		sReasonPhrases.put(493, "Undecipherable");
		sReasonPhrases.put(500, "Server Internal Error");
		sReasonPhrases.put(501, "Not Implemented");
		sReasonPhrases.put(502, "Bad Gateway");
		sReasonPhrases.put(503, "Service Unavailable");
		sReasonPhrases.put(504, "Server Time-out");
		sReasonPhrases.put(505, "Version Not Supported");
		sReasonPhrases.put(513, "Message Too Large");
		sReasonPhrases.put(600, "Busy Everywhere");
		sReasonPhrases.put(603, "Decline");
		sReasonPhrases.put(604, "Does Not Exist Anywhere");
		sReasonPhrases.put(606, "Not Acceptable");
	}

	public BriaSipError(int statusCode, String statusText) {
		super(EErrorType.EERROR_SIP, statusCode, statusText == null ? "" : statusText.trim());
	}

	/**
	 * The text shown to the user. With branded errors the standard reason phrase of the code is
	 * shown, whatever the server sent; otherwise the server's text. Each falls back to the other
	 * when it is missing, and an unknown code with no text gives "".
	 */
	public String getUserMsg(boolean branded) {
		String phrase = sReasonPhrases.get(getStatus());
		String text = getDescription();
		if (branded)
			return phrase != null ? phrase : text;
		return text.length() > 0 ? text : (phrase != null ? phrase : "");
	}
}
