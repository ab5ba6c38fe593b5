/*
 * Builds SMS thread and message objects from a SAX stream of thread-list or message-response XML.
 * startElement pushes the enclosing tag on a stack, makes the new tag current, creates the thread
 * or message it opens and gives it a fresh text buffer. characters appends text to that buffer.
 * When the closing tag matches the current one, endElement stores the buffered text in the working
 * message, or files the finished message into its thread and the thread into the list, and then
 * pops the enclosing tag back. After parsing, callers read getParsedThreadsResults or
 * getParsedMessagesResults, which stamp the paging values given to the constructor.
 */
package com.lanvino.common.controller.im.rogers.xml;

import com.lanvino.common.controller.im.rogers.SmsMessage;
import com.lanvino.common.controller.im.rogers.SmsSyncController;
import com.lanvino.common.controller.im.rogers.SmsThread;

import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handle parsing of SMS thread lists as well as the XML received for an SMS message response.
 */
public class SmsXmlHandler extends DefaultHandler {
	public SmsSyncController.ESmsSyncFailureReason error = null;
	private SmsThreadsParsedResult mSmsThreadsParsedResult;
	private SmsMessagesParsedResult mSmsMessagesParsedResult;
	
	/* The threads XML is modeled as follows:
	 * 
	 * SMSThreads [status]
	 * 	SMSThread / SMSThreadSummary [threadId]
	 * 		SMSMessage / mostRecentSMSMessage [messageId]
	 * 			from / to
	 * 				contact
	 * 			date
	 * 			direction
	 * 			subject
	 * 			bodySummary
	 * 			bodySize
	 * 	numberOfThreadsInAccount
	 * 	messageLifeInDays
	 */
	private enum EXmlTag {
		SMSTHREADS,
		SMSTHREAD,
		SMSMESSAGE,
		MESSAGELIFEINDAYS,
		NUMBEROFTHREADSINACCOUNT,
		SMSTHREADSUMMARY,
		MOSTRECENTSMSMESSAGE,
		TO,
		FROM,
		CONTACT,
		DATE,
		SUBJECT,
		BODYSUMMARY,
		BODYSIZE,
		DIRECTION,
		UNKNOWN
	}
	
	/**
	 * Threads completed so far, in document order; both result getters read this list.
	 */
	private ArrayList<SmsThread> mThreads = new ArrayList<SmsThread>();
	private SmsThread mWorkingThread = null;
	private SmsMessage mWorkingMessage = null;
	private EXmlTag mWorkingTag = null;
	private StringBuilder mWorkingBuffer = null;
	/**
	 * Enclosing tags of the current element, innermost on top; CONTACT peeks at it to tell whether
	 * it sits inside TO or FROM.
	 */
	private Stack<EXmlTag> mTags = new Stack<EXmlTag>();
	private int mMessagesRequested;
	private int mOffset;
	private int mCount;
	
	public SmsXmlHandler(int messagesRequested, int offset, int count) {
		mMessagesRequested = messagesRequested;
		mOffset = offset;
		mCount = count;
	}
	
	/**
	 * Matching ignores case. Any tag not listed maps to UNKNOWN, which is still pushed and popped
	 * like the others.
	 */
	private EXmlTag stringToEnum( String tagname ) {
		if ( tagname.equalsIgnoreCase("contact") ) {
			return EXmlTag.CONTACT;
		} else if ( tagname.equalsIgnoreCase("to") ) {
			return EXmlTag.TO;
		} else if ( tagname.equalsIgnoreCase("from") ) {
			return EXmlTag.FROM;
		} else if ( tagname.equalsIgnoreCase("date") ) {
			return EXmlTag.DATE;
		} else if ( tagname.equalsIgnoreCase("subject") ) {
			return EXmlTag.SUBJECT;
		} else if ( tagname.equalsIgnoreCase("bodySummary") ) {
			return EXmlTag.BODYSUMMARY;
		} else if ( tagname.equalsIgnoreCase("bodySize") ) {
			return EXmlTag.BODYSIZE;
		} else if ( tagname.equalsIgnoreCase("direction") ) {
			return EXmlTag.DIRECTION;
		} else if ( tagname.equalsIgnoreCase("mostRecentSMSMessage") ) {
			return EXmlTag.MOSTRECENTSMSMESSAGE;
		} else if ( tagname.equalsIgnoreCase("SMSThreadSummary") ) {
			return EXmlTag.SMSTHREADSUMMARY;
		} else if ( tagname.equalsIgnoreCase("numberOfThreadsInAccount") ) {
			return EXmlTag.NUMBEROFTHREADSINACCOUNT;
		} else if ( tagname.equalsIgnoreCase("messageLifeInDays") ) {
			return EXmlTag.MESSAGELIFEINDAYS;
		} else if ( tagname.equalsIgnoreCase("SMSMessage") ) {
			return EXmlTag.SMSMESSAGE;
		} else if ( tagname.equalsIgnoreCase("SMSThread") ) {
			return EXmlTag.SMSTHREAD;
		} else if ( tagname.equalsIgnoreCase("SMSThreads") ) {
			return EXmlTag.SMSTHREADS;
		}
		return EXmlTag.UNKNOWN;
	}
	
	/**
	 * Implement SAXHandler method.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// One element's text can arrive in several chunks, so it is appended rather than assigned.
		mWorkingBuffer.append(ch,start,length);
	}
	
	/**
	 * Implement SAXHandler method; clean up working buffer.
	 */
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		// A closing tag whose enum differs from the current tag is ignored and leaves the stack
		// unchanged.
		if (stringToEnum(localName) == mWorkingTag) {
			// Clean up.
			switch (mWorkingTag) {
				case SMSTHREAD:
				case SMSTHREADSUMMARY:
					mThreads.add(mWorkingThread);
					mWorkingThread = null;
					break;
					
				case SMSMESSAGE:
				case MOSTRECENTSMSMESSAGE:
					mWorkingThread.messages.add(mWorkingMessage);
					mWorkingMessage = null;
					break;

				case CONTACT: {
					// The parent tag is on top of the stack here. A contact under TO sets the
					// recipient; under any other parent, normally FROM, it sets the sender.
					if(EXmlTag.TO == mTags.peek()) {
						mWorkingMessage.to = mWorkingBuffer.toString();
					} else {
						mWorkingMessage.from = mWorkingBuffer.toString();
					}
					break;
				}
				case DATE:
					mWorkingMessage.date = SmsSyncController.convertDateFromISO8601String(mWorkingBuffer.toString());
					break;
				case SUBJECT:
					mWorkingMessage.subject = mWorkingBuffer.toString();
					break;
				case BODYSUMMARY:
					mWorkingMessage.body = mWorkingBuffer.toString();
					break;
				case DIRECTION:
					// Only the first character decides: text starting with R or r means received,
					// anything else means sent.
					if (mWorkingBuffer.charAt(0) == 'R'
						|| mWorkingBuffer.charAt(0) == 'r') {
						mWorkingMessage.direction = SmsSyncController.ESmsMessageDirection.eSMSMessageDirectionReceived;
					} else {
						mWorkingMessage.direction = SmsSyncController.ESmsMessageDirection.eSMSMessageDirectionSent;
					}
					break;
					
				case NUMBEROFTHREADSINACCOUNT:
					// The text must parse as a decimal integer, and it replaces the -1 default in
					// the threads result.
					mSmsThreadsParsedResult.setThreadCount(Integer.parseInt(mWorkingBuffer.toString()));
					break;
				case MESSAGELIFEINDAYS:
					break;
				default:
					;
			}

			// Grab next element from stack.
			if ( ! mTags.isEmpty() ) {
				// Restores the enclosing element as current; once the root closes the stack is
				// empty and the current tag is left as it was.
				mWorkingTag = mTags.pop();
			}
		}
	}

	/**
	 * Returns null unless a thread element without threadId was seen; its messages are those of
	 * the first thread in the list.
	 */
	public SmsMessagesParsedResult getParsedMessagesResults() {
		if (mSmsMessagesParsedResult != null) {
			mSmsMessagesParsedResult.messagesRequested = mMessagesRequested;
			mSmsMessagesParsedResult.offset = mOffset;
			mSmsMessagesParsedResult.count = mCount;
			if (mThreads.size() > 0) {
				mSmsMessagesParsedResult.setMessages(mThreads.get(0).messages);
			}
		}
		return mSmsMessagesParsedResult;
	}
	
	/**
	 * Returns null unless an SMSThreads root was parsed; that result then takes the handler's own
	 * thread list.
	 */
	public SmsThreadsParsedResult getParsedThreadsResults() {
		if (mSmsThreadsParsedResult != null) {
			mSmsThreadsParsedResult.messagesRequested = mMessagesRequested;
			mSmsThreadsParsedResult.offset = mOffset;
			mSmsThreadsParsedResult.count = mCount;
			mSmsThreadsParsedResult.setThreads(mThreads);
		}
		return mSmsThreadsParsedResult;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		EXmlTag tag = stringToEnum(localName);
		
	    // put previous tag/enum on stack
	    if (mWorkingTag != null) {
	    	// The parent tag is saved before it is replaced, so endElement can restore it.
	    	mTags.push(mWorkingTag);
	    }

	    // set variables and do some initialization for some tags
	    switch (tag) {
			case SMSTHREADS:
				mSmsThreadsParsedResult = new SmsThreadsParsedResult();
				if ( attributes.getValue("status") != null ) {
					String status = attributes.getValue("status").trim();
					// The sync counts as completed only when the trimmed status equals "completed"
					// in any letter case; with no status attribute the flag stays false.
					mSmsThreadsParsedResult.setServerSideSyncCompleted(status.equalsIgnoreCase("completed"));
				}
				// A root in the version 2 schema namespace raises the API version from the default
				// 1 to 2.
				if (uri.equalsIgnoreCase("urn:com:rogers:rci:cloe:sms:model:schema:v2")) {
					mSmsThreadsParsedResult.apiVersion = 2;
				}
				break;

			case SMSTHREAD:
			case SMSTHREADSUMMARY:
				// When there is no threadId, this is a message response, so it is
				// treated as a message response to share the same XML parsing for
				// both message responses and thread summaries.
				if ( attributes.getValue("threadId") == null ) {
					// A thread element without threadId marks a message response, so a messages
					// result is created and the messages collect in a thread with no ID.
					mSmsMessagesParsedResult = new SmsMessagesParsedResult();
					mWorkingThread = new SmsThread();
					break;
				} else {
					mWorkingThread = new SmsThread(attributes.getValue("threadId").trim());
				}
				break;

			case SMSMESSAGE:
			case MOSTRECENTSMSMESSAGE:
				// The trimmed messageId attribute becomes the message ID.
				mWorkingMessage = new SmsMessage(attributes.getValue("messageId").trim());
				break;
	    }

	    // set the current tag
	    mWorkingTag = tag;
	    
	    // allocate buffer for element contents
	    if ( EXmlTag.BODYSUMMARY == tag || EXmlTag.SUBJECT == tag ) {
	    	// If we expect long strings, e.g. BODYSUMMARY and SUBJECT, allocate a larger buffer
	    	// to avoid repeated re-allocations.
	    	mWorkingBuffer = new StringBuilder(200);
	    } else {
	    	// Other elements start with room for 20 characters. Every start tag replaces the
	    	// buffer, so it holds only text that came after the most recent start tag.
	    	mWorkingBuffer = new StringBuilder(20);
	    }
	}

}
