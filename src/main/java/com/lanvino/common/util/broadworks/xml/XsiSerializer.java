/*
 * Turns settings objects for individual call services into XML strings, one public serialize
 * overload per object type. Each overload creates a new StringBuffer, opens a root element that
 * carries one namespace attribute, and writes its child elements as start tag, escaped text, end
 * tag. It then closes the root and returns the buffer's contents. The private helpers only append
 * to the buffer they are handed and hold no state between calls, so each caller must close tags in
 * the reverse of the order it opened them. Boolean values go through String.valueOf, so they
 * appear as "true" or "false".
 */
package com.lanvino.common.util.broadworks.xml;

import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.CriteriaActivation;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimRingLocation;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class XsiSerializer {

	/**
	 * Closes the named element. Nothing tracks which tags are open, so each caller must pair every
	 * startTag with a matching endTag in the right nesting order, or the result is malformed XML.
	 */
	private static void endTag(final StringBuffer xml, final String name) {
		xml.append("</");
		xml.append(name);
		xml.append(">");
	}

	/**
	 * Writes the root with the namespace attribute and a single child holding the click-to-dial
	 * flag, for example a "true" element inside the root.
	 */
	public static String serialize(final BroadWorksAnywhere broadWorksAnywhere) throws Exception {
		final StringBuffer xml = new StringBuffer();
		// LinkedHashMap keeps insertion order, so attributes are written in the order they are
		// put; each overload puts only the namespace pair.
		final LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();
		attrs.put(XsiNames.XML_NAMESPACE_NAME, XsiNames.XML_NAMESPACE_VALUE);
		XsiSerializer.startTag(xml, XsiNames.BROADWORKS_ANYWHERE, attrs);

		XsiSerializer.startTag(xml, XsiNames.ALERT_ALL_LOCATIONS_FOR_CLICK_TO_DIAL_CALLS);
		XsiSerializer.text(xml, String.valueOf(broadWorksAnywhere.isAlertAllLocationsForClickToDialCalls()));
		XsiSerializer.endTag(xml, XsiNames.ALERT_ALL_LOCATIONS_FOR_CLICK_TO_DIAL_CALLS);

		XsiSerializer.endTag(xml, XsiNames.BROADWORKS_ANYWHERE);

		return xml.toString();
	}

	/**
	 * Children follow a fixed order. The phone number, the flags and the closing tag are always
	 * written. Description, outbound alternate number and the criteria block are written only when
	 * present.
	 */
	public static String serialize(final BroadWorksAnywhereLocation bwal) throws Exception {
		final StringBuffer xml = new StringBuffer();
		final LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();
		attrs.put(XsiNames.XML_NAMESPACE_NAME, XsiNames.XML_NAMESPACE_VALUE);
		XsiSerializer.startTag(xml, XsiNames.BROADWORKS_ANYWHERE_LOCATION, attrs);

		// Unlike description below, the phone number has no null check, so a null number still
		// produces an empty element.
		XsiSerializer.startTag(xml, XsiNames.PHONE_NUMBER);
		XsiSerializer.text(xml, bwal.getPhoneNumber());
		XsiSerializer.endTag(xml, XsiNames.PHONE_NUMBER);

		// Both null and "" leave the whole element out rather than writing it empty.
		if ((bwal.getDescription() != null) && !bwal.getDescription().equals("")) {
			XsiSerializer.startTag(xml, XsiNames.DESCRIPTION);
			XsiSerializer.text(xml, bwal.getDescription());
			XsiSerializer.endTag(xml, XsiNames.DESCRIPTION);
		}

		XsiSerializer.startTag(xml, XsiNames.ACTIVE);
		XsiSerializer.text(xml, String.valueOf(bwal.isActive()));
		XsiSerializer.endTag(xml, XsiNames.ACTIVE);

		if ((bwal.getOutboundAlternateNumber() != null) && !bwal.getOutboundAlternateNumber().equals("")) {
			XsiSerializer.startTag(xml, XsiNames.OUTBOUND_ALTERNATE_NUMBER);
			XsiSerializer.text(xml, bwal.getOutboundAlternateNumber());
			XsiSerializer.endTag(xml, XsiNames.OUTBOUND_ALTERNATE_NUMBER);
		}

		XsiSerializer.startTag(xml, XsiNames.BROADWORKS_CALL_CONTROL);
		XsiSerializer.text(xml, String.valueOf(bwal.isBroadworksCallControl()));
		XsiSerializer.endTag(xml, XsiNames.BROADWORKS_CALL_CONTROL);

		XsiSerializer.startTag(xml, XsiNames.USE_DIVERSION_INHIBITOR);
		XsiSerializer.text(xml, String.valueOf(bwal.isUseDiversionInhibitor()));
		XsiSerializer.endTag(xml, XsiNames.USE_DIVERSION_INHIBITOR);

		XsiSerializer.startTag(xml, XsiNames.ANSWER_CONFIRMATION_REQUIRED);
		XsiSerializer.text(xml, String.valueOf(bwal.isAnswerConfirmationRequired()));
		XsiSerializer.endTag(xml, XsiNames.ANSWER_CONFIRMATION_REQUIRED);

		// The nested block appears only when a criteria object is set. Inside it, a null criteria
		// name or uri still yields an empty element, because text appends nothing for null. The
		// active tag name is reused both here and at the location level.
		if (bwal.getCriteriaActivation() != null) {
			final CriteriaActivation ca = bwal.getCriteriaActivation();
			XsiSerializer.startTag(xml, XsiNames.CRITERIA_ACTIVATION);
			XsiSerializer.startTag(xml, XsiNames.CRITERIA_NAME);
			XsiSerializer.text(xml, ca.getCriteriaName());
			XsiSerializer.endTag(xml, XsiNames.CRITERIA_NAME);
			XsiSerializer.startTag(xml, XsiNames.ACTIVE);
			XsiSerializer.text(xml, String.valueOf(ca.isActive()));
			XsiSerializer.endTag(xml, XsiNames.ACTIVE);
			XsiSerializer.startTag(xml, XsiNames.URI);
			XsiSerializer.text(xml, ca.getUri());
			XsiSerializer.endTag(xml, XsiNames.URI);
			XsiSerializer.endTag(xml, XsiNames.CRITERIA_ACTIVATION);
		}
		XsiSerializer.endTag(xml, XsiNames.BROADWORKS_ANYWHERE_LOCATION);

		return xml.toString();
	}

	/**
	 * Writes three children in order: the active flag, the forward-to number (empty element if
	 * null) and the ring splash flag.
	 */
	public static String serialize(final CallForwardingAlways cfa) throws Exception {
		final StringBuffer xml = new StringBuffer();
		final LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();
		attrs.put(XsiNames.XML_NAMESPACE_NAME, XsiNames.XML_NAMESPACE_VALUE);
		XsiSerializer.startTag(xml, XsiNames.CALL_FORWARDING_ALWAYS, attrs);

		XsiSerializer.startTag(xml, XsiNames.ACTIVE);
		XsiSerializer.text(xml, String.valueOf(cfa.isActive()));
		XsiSerializer.endTag(xml, XsiNames.ACTIVE);

		XsiSerializer.startTag(xml, XsiNames.FORWARD_TO_PHONE_NUMBER);
		XsiSerializer.text(xml, cfa.getForwardToPhoneNumber());
		XsiSerializer.endTag(xml, XsiNames.FORWARD_TO_PHONE_NUMBER);

		XsiSerializer.startTag(xml, XsiNames.RING_SPLASH);
		XsiSerializer.text(xml, String.valueOf(cfa.isRingSplash()));
		XsiSerializer.endTag(xml, XsiNames.RING_SPLASH);

		XsiSerializer.endTag(xml, XsiNames.CALL_FORWARDING_ALWAYS);

		return xml.toString();
	}

	/**
	 * Same shape as the always-forward case but without the ring splash child.
	 */
	public static String serialize(final CallForwardingBusy cfb) throws Exception {
		final StringBuffer xml = new StringBuffer();
		final LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();
		attrs.put(XsiNames.XML_NAMESPACE_NAME, XsiNames.XML_NAMESPACE_VALUE);
		XsiSerializer.startTag(xml, XsiNames.CALL_FORWARDING_BUSY, attrs);

		XsiSerializer.startTag(xml, XsiNames.ACTIVE);
		XsiSerializer.text(xml, String.valueOf(cfb.isActive()));
		XsiSerializer.endTag(xml, XsiNames.ACTIVE);

		XsiSerializer.startTag(xml, XsiNames.FORWARD_TO_PHONE_NUMBER);
		XsiSerializer.text(xml, cfb.getForwardToPhoneNumber());
		XsiSerializer.endTag(xml, XsiNames.FORWARD_TO_PHONE_NUMBER);

		XsiSerializer.endTag(xml, XsiNames.CALL_FORWARDING_BUSY);

		return xml.toString();
	}

	/**
	 * Like the busy case, plus a ring count written with String.valueOf, so a count of 3 becomes
	 * the text "3".
	 */
	public static String serialize(final CallForwardingNoAnswer cfna) throws Exception {
		final StringBuffer xml = new StringBuffer();
		final LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();
		attrs.put(XsiNames.XML_NAMESPACE_NAME, XsiNames.XML_NAMESPACE_VALUE);
		XsiSerializer.startTag(xml, XsiNames.CALL_FORWARDING_NO_ANSWER, attrs);

		XsiSerializer.startTag(xml, XsiNames.ACTIVE);
		XsiSerializer.text(xml, String.valueOf(cfna.isActive()));
		XsiSerializer.endTag(xml, XsiNames.ACTIVE);

		XsiSerializer.startTag(xml, XsiNames.FORWARD_TO_PHONE_NUMBER);
		XsiSerializer.text(xml, cfna.getForwardToPhoneNumber());
		XsiSerializer.endTag(xml, XsiNames.FORWARD_TO_PHONE_NUMBER);

		XsiSerializer.startTag(xml, XsiNames.NUMBER_OF_RINGS);
		XsiSerializer.text(xml, String.valueOf(cfna.getNumberOfRings()));
		XsiSerializer.endTag(xml, XsiNames.NUMBER_OF_RINGS);

		XsiSerializer.endTag(xml, XsiNames.CALL_FORWARDING_NO_ANSWER);

		return xml.toString();
	}

	/**
	 * Only two boolean children, so the output depends on nothing but the two flags.
	 */
	public static String serialize(final DoNotDisturb donotdisturb) throws Exception {
		final StringBuffer xml = new StringBuffer();
		final LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();
		attrs.put(XsiNames.XML_NAMESPACE_NAME, XsiNames.XML_NAMESPACE_VALUE);
		XsiSerializer.startTag(xml, XsiNames.DO_NOT_DISTURB, attrs);

		XsiSerializer.startTag(xml, XsiNames.ACTIVE);
		XsiSerializer.text(xml, String.valueOf(donotdisturb.isActive()));
		XsiSerializer.endTag(xml, XsiNames.ACTIVE);

		XsiSerializer.startTag(xml, XsiNames.RING_SPLASH);
		XsiSerializer.text(xml, String.valueOf(donotdisturb.isRingSplash()));
		XsiSerializer.endTag(xml, XsiNames.RING_SPLASH);

		XsiSerializer.endTag(xml, XsiNames.DO_NOT_DISTURB);

		return xml.toString();
	}

	/**
	 * The remote office number is written without a null check, so a null number gives an empty
	 * element.
	 */
	public static String serialize(final RemoteOffice ro) throws Exception {
		final StringBuffer xml = new StringBuffer();
		final LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();
		attrs.put(XsiNames.XML_NAMESPACE_NAME, XsiNames.XML_NAMESPACE_VALUE);
		XsiSerializer.startTag(xml, XsiNames.REMOTE_OFFICE, attrs);

		XsiSerializer.startTag(xml, XsiNames.ACTIVE);
		XsiSerializer.text(xml, String.valueOf(ro.isActive()));
		XsiSerializer.endTag(xml, XsiNames.ACTIVE);

		XsiSerializer.startTag(xml, XsiNames.REMOTE_OFFICE_NUMBER);
		XsiSerializer.text(xml, ro.getRemoteOfficeNumber());
		XsiSerializer.endTag(xml, XsiNames.REMOTE_OFFICE_NUMBER);

		XsiSerializer.endTag(xml, XsiNames.REMOTE_OFFICE);

		return xml.toString();
	}

	/**
	 * The active flag and the incoming-calls text are always written. The locations wrapper is
	 * added only when the list object exists and reports at least one entry.
	 */
	public static String serialize(final SimultaneousRingPersonal srp) throws Exception {
		final StringBuffer xml = new StringBuffer();
		final LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();
		attrs.put(XsiNames.XML_NAMESPACE_NAME, XsiNames.XML_NAMESPACE_VALUE);
		XsiSerializer.startTag(xml, XsiNames.SIMULTANEOUS_RING, attrs);

		XsiSerializer.startTag(xml, XsiNames.ACTIVE);
		XsiSerializer.text(xml, String.valueOf(srp.isActive()));
		XsiSerializer.endTag(xml, XsiNames.ACTIVE);

		XsiSerializer.startTag(xml, XsiNames.INCOMING_CALLS);
		XsiSerializer.text(xml, srp.getIncomingCalls());
		XsiSerializer.endTag(xml, XsiNames.INCOMING_CALLS);

		// A null list and a list with zero entries both produce no wrapper at all, rather than an
		// empty one.
		if ((srp.getSimRingLocations() != null) && (srp.getSimRingLocations().getSimRingLocationCount() > 0)) {
			XsiSerializer.startTag(xml, XsiNames.SIM_RING_LOCATIONS);
			// Elements come out in the iterator's order, and each location writes its address,
			// then its answer-confirmation flag.
			final Iterator<SimRingLocation> it = srp.getSimRingLocations().iterateSimRingLocation();
			SimRingLocation srl;
			while (it.hasNext()) {
				srl = it.next();
				XsiSerializer.startTag(xml, XsiNames.SIM_RING_LOCATION);

				XsiSerializer.startTag(xml, XsiNames.ADDRESS);
				XsiSerializer.text(xml, srl.getAddress());
				XsiSerializer.endTag(xml, XsiNames.ADDRESS);

				XsiSerializer.startTag(xml, XsiNames.ANSWER_CONFIRMATION_REQUIRED);
				XsiSerializer.text(xml, String.valueOf(srl.isAnswerConfirmationRequired()));
				XsiSerializer.endTag(xml, XsiNames.ANSWER_CONFIRMATION_REQUIRED);

				XsiSerializer.endTag(xml, XsiNames.SIM_RING_LOCATION);
			}
			XsiSerializer.endTag(xml, XsiNames.SIM_RING_LOCATIONS);
		}

		XsiSerializer.endTag(xml, XsiNames.SIMULTANEOUS_RING);

		return xml.toString();
	}

	/**
	 * Passes null attributes; the three-argument form treats null and an empty map the same way
	 * and writes a bare tag.
	 */
	private static void startTag(final StringBuffer xml, final String name) {
		XsiSerializer.startTag(xml, name, null);
	}

	private static void startTag(final StringBuffer xml, final String name, final LinkedHashMap<String, String> attrs) {
		xml.append("<");
		xml.append(name);
		// Each attribute is written as a leading space, then name="value". With the namespace pair
		// alone, the tag looks like the root name followed by one such attribute.
		if ((attrs != null) && (attrs.size() > 0)) {
			for (final String attrName : attrs.keySet()) {
				xml.append(" ");
				xml.append(attrName);
				xml.append("=\"");
				// The value is looked up by key and appended as is; unlike element text, it does
				// not go through the escaping in text.
				xml.append(attrs.get(attrName));
				xml.append("\"");
			}
		}
		// The tag is always closed with ">" and never self-closed. An element with no text
		// therefore appears as an open and close pair.
		xml.append(">");
	}

	/**
	 * A null value appends nothing, so the surrounding tags become an empty element such as
	 * "<phoneNumber></phoneNumber>" rather than being left out. For example, "a<b & c" is written
	 * as "a&lt;b &amp; c". Quote characters are copied unchanged.
	 */
	private static void text(final StringBuffer xml, final String text) {
		// Checks and appends one character at a time. A replacement is never scanned again, so an
		// input of "&lt;" is written as "&amp;lt;" and reads back as the literal five characters.
		if (text != null) {
			// escape markup characters so values cannot break or inject elements
			for (int i = 0; i < text.length(); i++) {
				final char c = text.charAt(i);
				switch (c) {
					case '&':
						xml.append("&amp;");
						break;
					case '<':
						xml.append("&lt;");
						break;
					case '>':
						xml.append("&gt;");
						break;
					// Every other character, including quotes and non-ASCII text, is copied
					// unchanged.
					default:
						xml.append(c);
						break;
				}
			}
		}
	}
}
