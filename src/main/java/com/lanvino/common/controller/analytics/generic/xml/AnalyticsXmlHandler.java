package com.lanvino.common.controller.analytics.generic.xml;

import android.text.TextUtils;
import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

//======================================================================================================================
// PARSER
//======================================================================================================================
/**
 * Create analytics report structure from xml template
 */
public class AnalyticsXmlHandler extends DefaultHandler {

	private AnalyticsTreeNode mReport;
	private AnalyticsTreeNode mParentNode;
	private AnalyticsTreeNode mCurrentNode;
	private final StringBuilder mTextBuffer = new StringBuilder();

	/**
	 * Returns this handler report structure
	 * @return the root node of the report
	 */
	public AnalyticsTreeNode getReportTree() {
		return mReport;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Whitespace-only text trims to empty and is skipped. When the parser splits an element's
		// text over several calls, the chunks are gathered and the whole trimmed text is kept.
		if (length > 0) {
				mTextBuffer.append(ch, start, length);
				String data = mTextBuffer.toString().trim();

			if (mCurrentNode != null &&
					!TextUtils.isEmpty(data)) {
				mCurrentNode.setTemplateData(data);
			}
		}
		super.characters(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		// Steps back up one level. Once the root has closed, mParentNode is null and any further
		// end tag only logs.
		if (mParentNode != null) {
			mParentNode = mParentNode.getParent();
		} else {
			Log.e("AnalyticsXmlHandler", "endElement: unexpected case - error in analytics template.");
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		mCurrentNode = new AnalyticsTreeNode(qName,attributes);
		mTextBuffer.setLength(0);

		// The first element becomes the root. Each new element becomes the parent of the elements
		// that follow, until its own end tag.
		if (mReport == null) {
			mReport = mCurrentNode;
			mParentNode = mCurrentNode;
		} else {
			mParentNode.addChild(mCurrentNode);
			mParentNode = mCurrentNode;
		}

		super.startElement(uri, localName, qName, attributes);
	}
}
