package com.lanvino.voip.host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's SAXParserFactory.newInstance() (surefire names this class in the system property
 * javax.xml.parsers.SAXParserFactory): on a device it gives the Expat-based factory, whose parsers
 * process namespaces unless told otherwise, so handlers get localName; this is the JDK's factory
 * with that default.
 */
public class ExpatSAXParserFactory extends SAXParserFactory {
	private final SAXParserFactory mJdk = SAXParserFactory.newDefaultInstance();

	public ExpatSAXParserFactory() {
		setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, org.xml.sax.SAXException {
		mJdk.setNamespaceAware(isNamespaceAware());
		mJdk.setValidating(isValidating());
		return mJdk.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		mJdk.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return mJdk.getFeature(name);
	}
}
