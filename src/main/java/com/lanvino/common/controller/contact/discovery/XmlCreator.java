package com.lanvino.common.controller.contact.discovery;

import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * This class is used for creating a (possibly very large) xml document, the caller should make sure
 * he closes all the opened tags by using openTag() and closeTag().
 */
public class XmlCreator {

	/**
	 * Holds the trimmed names of the open tags, newest first, so closeTag() always closes the most
	 * recently opened one.
	 */
	private LinkedBlockingDeque<String> tagStack = new LinkedBlockingDeque<String>();
	private StringBuilder sb;
	
	public XmlCreator(StringBuilder existingStringBuilderOrNull) {
		if (existingStringBuilderOrNull == null) {
			sb = new StringBuilder();
		} else {
			// The caller's builder is appended to directly, so any content it already holds stays
			// ahead of everything written here.
			sb = existingStringBuilderOrNull;
		}
	}
	
	/**
	 * Closes the last opened tag with the provided name.
	 */
	private synchronized void closeTag(String name) {
		if (name != null) {
			sb.append("</" + name.trim() + ">");
		}
	}

	/**
	 * Adds provided data into the xml, data should be escaped before given to method.
	 */
	public synchronized void addData(String data) {
		if (data != null) {
			sb.append(data.trim());
		}
	}
	
	/**
	 * Appends the xml document header so the xml cas be consumed.
	 * 
	 * This should be called first in order to produce valid xml.
	 */
	public synchronized void addHeader() {
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	}

	/**
	 * Clears the XmlCreator from all the previously added data, tag-stacks are also purged.
	 */
	public synchronized void clear() {
		// When a builder was passed in, this also empties the caller's builder.
		sb.setLength(0);
		tagStack.clear();
	}

	/**
	 * Closes the last opened tag.
	 */
	public synchronized void closeTag() {
		// pop() throws NoSuchElementException when no tag is open.
		closeTag(tagStack.pop());
	}
	
	/**
	 * Adds a tag into the xml document with the provided name.
	 */
	public synchronized void openTag(String name) {
		if (name != null) {
			sb.append("<" + name.trim() + ">");
			tagStack.push(name.trim());
		}
	}

	
	/**
	 * Adds a tag into the xml document with the provided name and attributes.
	 */
	public synchronized void openTagWithAttributes(String name, List<String[]> attributes) {
		// With a null name or a null list nothing is written and nothing is pushed, so a matching
		// closeTag() would close an outer tag.
		if (name != null && attributes != null) {
			
			StringBuilder attributesBuilder = new StringBuilder();
			for (int i = 0; i < attributes.size(); i++) {
				// Entries that are null, not exactly two elements long, or contain a null part are
				// skipped.
				if (attributes.get(i) != null && attributes.get(i).length == 2 && attributes.get(i)[0] != null && attributes.get(i)[1] != null) {
					attributesBuilder.append(attributes.get(i)[0].trim() + "=\"" + attributes.get(i)[1].trim() + "\" ");
				}
			}
			// Each pair ends with a space; trimming drops the last one and the leading space is
			// added back only when there is at least one pair. Example: [["a","1"],["b","2"]]
			// gives <x a="1" b="2">.
			String atts = attributesBuilder.toString().trim();
			if (atts.length() > 0) {
				atts = " " + atts;
			}
			
			sb.append("<" + name.trim() + atts + ">");
			tagStack.push(name.trim());
		}
	}
	
	/**
	 * Returns XML data.
	 */
	@Override
	public synchronized String toString() {
		return sb.toString();
	}
	
}
