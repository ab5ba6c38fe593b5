/*
 * Holds a custom GUI view, made of a name, an icon, a url, an expandable flag and named segments
 * of items, and converts it to and from XML as setting data. composeXml writes the fields as a
 * gui_custom_view element with escaped attributes. parseXml reads such a string with a
 * namespace-aware SAX parser whose inner handler writes straight into this object's fields,
 * replacing the previous segments.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.types.SettingXml;
import com.lanvino.common.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class CustomGuiView implements SettingXml.ISettingXmlData {

	/**
	 * Non-static inner class, so it fills the enclosing view's fields; mCurrentSegment ties each
	 * item to the latest open segment.
	 */
	public class CustomGuiViewXmlHandler extends DefaultHandler {
		 
		private CustomGuiViewSegment mCurrentSegment = null;
		
		public CustomGuiViewXmlHandler() {
		}
		
		public void endElement(String namespaceUri, String localName, String qualifiedName) throws SAXException {  
			if(localName.equalsIgnoreCase("segment")) {
				mCurrentSegment = null;
			}
		}

		public void startElement(String namespaceUri, String localName, String qualifiedName, Attributes atts) throws SAXException {		 
			if(localName.equalsIgnoreCase("gui_custom_view")) {
				name = atts.getValue("name").trim();
				icon = atts.getValue("icon").trim();	
				url = atts.getValue("url").trim();
				String exp = atts.getValue("expandable");
				// A missing expandable attribute means false; otherwise Variant converts the text,
				// which composeXml writes as 1 or 0.
				expandable = (exp == null) ? false : new Variant(Variant.EVariantType.eBoolean, exp).getBoolean();
				// Clearing makes a repeated parse replace the segments instead of appending to
				// them.
				segments.clear();
			}
			else if(localName.equalsIgnoreCase("segment")) {
				mCurrentSegment = new CustomGuiViewSegment();
				segments.add(mCurrentSegment);
				mCurrentSegment.name = atts.getValue("name").trim();
			}
			else if(localName.equalsIgnoreCase("item") && mCurrentSegment != null) {
				// Items outside a segment are skipped; name, icon and url are required, and a
				// missing one throws, which parseXml turns into a RuntimeException.
				CustomGuiViewItem itm = new CustomGuiViewItem();
				itm.name = atts.getValue("name").trim();
				itm.icon = atts.getValue("icon").trim();
				itm.url = atts.getValue("url").trim();
				
				mCurrentSegment.items.add(itm);
			}
		}
	}
	
	public class CustomGuiViewSegment {
		public String name;
		public ArrayList<CustomGuiViewItem> items = new ArrayList<CustomGuiView.CustomGuiViewItem>();
	}
	
	public class CustomGuiViewItem {
		public String name;
		public String icon;
		public String url;
	}
	
	public String name;
	public String icon;
	public String url;
	public boolean expandable;
	public ArrayList<CustomGuiViewSegment> segments = new ArrayList<CustomGuiViewSegment>();
	
	public String composeXml() {
		StringBuilder ss = new StringBuilder();
		ss.append(String.format("<gui_custom_view name=\"%s\" icon=\"%s\" url=\"%s\" expandable=\"%s\">", escapeAttr(name), escapeAttr(icon), escapeAttr(url), (expandable) ? "1" : "0"));
		for(CustomGuiViewSegment sg : segments) {
			ss.append("<segment name=\"" + escapeAttr(sg.name) + "\">");
			for(CustomGuiViewItem itm : sg.items) {
				ss.append(String.format("<item name=\"%s\" icon=\"%s\" url=\"%s\"/>", escapeAttr(itm.name), escapeAttr(itm.icon), escapeAttr(itm.url)));
			}
			ss.append("</segment>");
		}
		ss.append("</gui_custom_view>");
		return ss.toString();
	}
	
	private static String escapeAttr(String s) {
		if(s == null) {
			return null;
		}
		// The ampersand is replaced first so entities added by the later replacements are not
		// escaped again; e.g. a<b becomes a&lt;b, not a&amp;lt;b.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	public void parseXml(String xml) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true); // the handler reads localName
			SAXParser saxParser = factory.newSAXParser();
		    XMLReader xmlr = saxParser.getXMLReader();
		    xmlr.setContentHandler(new CustomGuiViewXmlHandler());
		    
		    InputStream stream = new ByteArrayInputStream(xml.getBytes());  
		    InputSource is = new InputSource(stream);
		    xmlr.parse(is);
		} catch(Exception e) {
			// Any failure, such as malformed XML or a missing required attribute, is logged with
			// its cause and rethrown unchecked.
			Log.e("CustomGuiView", "parseBranding() - exception while parsing XML", e);
			throw new RuntimeException("parseBranding() - exception while parsing XML");
		}
	}
	
}
