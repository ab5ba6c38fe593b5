/*
 * Builds an XML analytics report from a raw template resource and returns it as a string.
 * parseTemplate parses the template into an AnalyticsTreeNode tree. populateAccounts and
 * populateCalls then clone or remove the repeating account and call nodes. gatherReportData
 * replaces each "#<id>:<arg>" placeholder through getData, and writeElement serializes the filled
 * tree. Placeholder resolution is stateful: custom placeholders pop the next item from the account
 * and call lists and set mCurrAccount or mCurrDO. Placeholders of types 3 and 5 that are resolved
 * afterwards read those fields.
 */
package com.lanvino.common.controller.analytics.generic;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDO;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDatabaseHelper;
import com.lanvino.common.controller.analytics.generic.xml.AnalyticsAttributeData;
import com.lanvino.common.controller.analytics.generic.xml.AnalyticsTreeNode;
import com.lanvino.common.controller.analytics.generic.xml.AnalyticsXmlHandler;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.http.conn.util.InetAddressUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class AnalyticsTemplateManager {

	/**
	 * Placeholder type ids, matched against the integer between "#" and ":" in a template value;
	 * for example "#6:endTime" selects GET_METHOD_CUSTOM with argument "endTime".
	 */
	private static int GET_METHOD_REFLECTION = 1;
	private static int GET_METHOD_APP_SETTINGS = 2;
	private static int GET_METHOD_ACC_SETTINGS = 3;
	private static int GET_METHOD_DB_VALUE = 4;
	private static int GET_METHOD_HM_VALUE = 5;
	private static int GET_METHOD_CUSTOM = 6;

	/**
	 * Lazily created single instance; only the arguments of the first getInstance call are used,
	 * and later calls return the same object whatever they pass.
	 */
	private static AnalyticsTemplateManager mInstance;

	/**
	 * Set to true and never changed in this class, so parseTemplate always re-indents the output.
	 */
	private boolean mPrettyXmlPrint = true;

	private IController mCtrl;
	private ISettingsCtrlActions mSettingsCtrl;
	private IAccountsCtrlActions mAccSettingsCtrl;

	private AnalyticsDatabaseHelper mDbHelper;
	private String mUserName;

	/**
	 * Account and data object chosen by the most recent custom placeholder; later account-setting
	 * and DB-object placeholders read from them, so a node's values depend on which custom
	 * placeholder was resolved before it in tree order.
	 */
	private Account mCurrAccount;
	private AnalyticsDO mCurrDO;

	/**
	 * Working queues filled by populateAccounts and populateCalls and drained one element per
	 * matching custom placeholder during gatherReportData.
	 */
	private List<Account> mSipAccountsList;
	private List<Account> mXmppAccountsList;
	private List<String> mAllAccountsNicksList;
	private ArrayList<AnalyticsDO> mCallsBasicDOList;

	public static AnalyticsTemplateManager getInstance(IController ctrl, AnalyticsDatabaseHelper dbHelper){
		if (mInstance == null) {
			mInstance = new AnalyticsTemplateManager(ctrl, dbHelper);
		}
		return mInstance;
	}

	private AnalyticsTemplateManager(IController ctrl, AnalyticsDatabaseHelper dbHelper){
		mCtrl = ctrl;
		// Both event interfaces are fetched once here and reused for every report built by this
		// instance.
		mSettingsCtrl = ctrl.getSettingsCtrl().getEvents();
		mAccSettingsCtrl = ctrl.getAccountsCtrl().getEvents();
		mDbHelper = dbHelper;
	}

	public void setUserName(String userName){
		mUserName = userName;
	}

	/**
	 * Reads the whole stream in 32 KB chunks into memory and returns an in-memory copy, so the
	 * caller can close the original before parsing. Returns null if reading fails.
	 */
	private InputStream decryptInputStream(InputStream is){
		ByteArrayInputStream result = null;
		try{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buffer = new byte[32768];
			int read;
			while((read = is.read(buffer, 0, buffer.length)) != -1){
				os.write(buffer, 0, read);
			}
			os.flush();
			result = new ByteArrayInputStream(os.toByteArray());
		}catch(IOException e){
			Log.e("AnalyticsManager", "decryptInputStream - IOException", e);
		}
		return result;
	}

	/**
	 * Emits one node and, recursively, its subtree as SAX events in document order: start tag with
	 * resolved attribute values, optional text, children, end tag.
	 */
	private void writeElement(TransformerHandler hd, AnalyticsTreeNode node){
		try{
			// Stays null when the node has no attributes, so startElement receives no attribute
			// set in that case.
			AttributesImpl atts = null;
			if(!node.getAtributesList().isEmpty()){
				atts = new AttributesImpl();
				for(AnalyticsAttributeData attributeData : node.getAtributesList()){
					atts.addAttribute("", "", attributeData.getName(), "", attributeData.getRealValue());
				}
			}
			hd.startElement("", "", node.getElementName(), atts);
			// Text is emitted only when it is non-empty, so an element whose value resolved to ""
			// is written with no content.
			if(!TextUtils.isEmpty(node.getRealData())){
				if(node.isCDATA()){
					hd.startCDATA();
				}
				char[] val = node.getRealData().toCharArray();
				hd.characters(val, 0, val.length);
				if(node.isCDATA()){
					hd.endCDATA();
				}
			}
			for(AnalyticsTreeNode childNode : node.getChildren()){
				writeElement(hd, childNode);
			}
			hd.endElement("","", node.getElementName());
		}catch(SAXException e){
			Log.e("AnalyticsManager", "writeElement error: ", e);
		}
	}

	/**
	 * Resolves placeholders depth first: the node's attributes first, then its own text, then its
	 * children. A custom placeholder in an attribute therefore sets the current account or DB
	 * object before the node's text and children are resolved.
	 */
	private void gatherReportData(AnalyticsTreeNode node){
		for(AnalyticsAttributeData attr : node.getAtributesList()){
			attr.setRealValue(getData(attr.getTemplateValue()));
		}
		if(!TextUtils.isEmpty(node.getTemplateData())){
			node.setRealData(getData(node.getTemplateData()));
		}
		for(AnalyticsTreeNode childNode : node.getChildren()){
			gatherReportData(childNode);
		}
	}

	/**
	 * Sizes each repeating account section to the number of items before values are resolved. An
	 * empty list removes the template node; n items add n-1 duplicates, so 3 SIP accounts give 3
	 * nodes. The lists loaded here are consumed later by getCustomValue.
	 */
	private void populateAccounts(AnalyticsTreeNode analyticsDataNode){
		mSipAccountsList = mAccSettingsCtrl.getAccounts(EAccountType.Sip);
		mXmppAccountsList = mAccSettingsCtrl.getAccounts(EAccountType.Xmpp);
		// Activity nicknames come from the database for the current user name, so setUserName
		// should be called before parseTemplate.
		mAllAccountsNicksList = mDbHelper.getAllAccountsNicks4User(mUserName);
		AnalyticsTreeNode sipAccInfoNode = analyticsDataNode.findNodeByTemplateValue("#" + GET_METHOD_CUSTOM +":SipAccountInfo_SettingsData");
		AnalyticsTreeNode xmppAccInfoNode = analyticsDataNode.findNodeByTemplateValue("#" + GET_METHOD_CUSTOM +":XmppAccountInfo_SettingsData");
		AnalyticsTreeNode accInfoNode = analyticsDataNode.findNodeByTemplateValue("#" + GET_METHOD_CUSTOM + ":AccountInfo_ActivityData");
		if(sipAccInfoNode != null){
			if(mSipAccountsList.isEmpty()){
				sipAccInfoNode.removeFromParent();
			}else{
				for(int i = 0; i < mSipAccountsList.size()-1; i++){
					sipAccInfoNode.duplicateInParent();
				}
			}
		}else{
			Log.w("AnalyticsManager", "populateAccounts - no template for SIP account in analytics template");
		}
		if(xmppAccInfoNode != null){
			if(mXmppAccountsList.isEmpty()){
				xmppAccInfoNode.removeFromParent();
			}else{
				for(int i = 0; i < mXmppAccountsList.size()-1; i++){
					xmppAccInfoNode.duplicateInParent();
				}
			}
		}else{
			Log.w("AnalyticsManager", "populateAccounts - no template for XMPP account in analytics template");
		}
		if(accInfoNode != null){
			if(mAllAccountsNicksList.isEmpty()){
				accInfoNode.removeFromParent();
			}else{
				for(int i = 0; i < mAllAccountsNicksList.size()-1; i++){
					accInfoNode.duplicateInParent();
				}
			}
		}else{
			Log.w("AnalyticsManager", "populateAccounts - no template for account activity data");
		}
	}

	/**
	 * Same sizing as populateAccounts for the call section, using at most limit calls from the
	 * database. Then it prunes optional video and VQM children per call.
	 */
	private void populateCalls(AnalyticsTreeNode analyticsDataNode, Integer limit){
		mCallsBasicDOList = mDbHelper.getCallsBasic4User(mUserName, limit);
		AnalyticsTreeNode callInfoNode = analyticsDataNode.findNodeByTemplateValue("#" + GET_METHOD_CUSTOM + ":CallInfo_ActivityData");
		if(callInfoNode != null){
			AnalyticsTreeNode childVqmNode = callInfoNode.getChildByName("vqm_report");
			if(childVqmNode != null){
				// Done on the template before it is duplicated; the VQM report text is written as
				// CDATA.
				childVqmNode.setIsCDATA(true);
			}
			if(mCallsBasicDOList.isEmpty()){
				callInfoNode.removeFromParent();
			}else{
				for(int i = 0; i < mCallsBasicDOList.size()-1; i++){
					callInfoNode.duplicateInParent();
				}
				// The call nodes (the template node and its copies, inserted just before it) are
				// paired with the calls of mCallsBasicDOList in order. Optional children whose
				// value is empty for that call are dropped.
				List<AnalyticsTreeNode> children = callInfoNode.getParent().getChildren();
				// Worked example: with 3 calls, two copies sit before the template, so if the
				// template is now at index 5 the copies are at 3 and 4 and first is 5 - 2 = 3.
				int first = children.indexOf(callInfoNode) - (mCallsBasicDOList.size() - 1);
				for(int i = 0; i < mCallsBasicDOList.size(); i++){
					AnalyticsTreeNode callNode = children.get(first + i);
					AnalyticsDO callDO = mCallsBasicDOList.get(i);
					boolean hasVideoOut = !TextUtils.isEmpty(callDO.getValue("videoOutCodec"));
					boolean hasVideoIn = !TextUtils.isEmpty(callDO.getValue("videoInCodec"));
					boolean hasVqm = !TextUtils.isEmpty(callDO.getValue("vqmReport"));
					if(!hasVideoOut){
						AnalyticsTreeNode videoOutNode = callNode.getChildByName("videoOut");
						if(videoOutNode != null){
							videoOutNode.removeFromParent();
						}else{
							Log.w("AnalyticsManager", "populateCalls - no videoOut element for calls activity data in template");
						}
					}
					if(!hasVideoIn){
						AnalyticsTreeNode videoInNode = callNode.getChildByName("videoIn");
						if(videoInNode != null){
							videoInNode.removeFromParent();
						}else{
							Log.w("AnalyticsManager", "populateCalls - no videoIn element for calls activity data in template");
						}
					}
					if(!hasVqm){
						AnalyticsTreeNode vqmNode = callNode.getChildByName("vqm_report");
						if(vqmNode != null){
							vqmNode.removeFromParent();
						}else{
							Log.w("AnalyticsManager", "populateCalls - no vqm_report element for calls activity data in template");
						}
					}
				}
			}
		}else{
			Log.w("AnalyticsManager", "populateAccounts - no template for call activity data");
		}
	}

	/**
	 * Produces the report XML, or null when parsing, reading or transforming fails. A factory
	 * without SAX support throws a RuntimeException instead. Step order matters. The tree must be
	 * resized by populateAccounts and populateCalls before gatherReportData, because each resolved
	 * custom placeholder pops one list item, so node count and list size must match.
	 */
	public String parseTemplate(Integer limit){	
		String result = null;
		try{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser sp = factory.newSAXParser();
			XMLReader xmlReader = sp.getXMLReader();
			AnalyticsXmlHandler xmlHandler = new AnalyticsXmlHandler();
			xmlReader.setContentHandler(xmlHandler); 
			InputStream inputStream = Utils.getResourceRaw("analytics_report_template");
			InputStream templateStream = decryptInputStream(inputStream);
			// The template has already been copied into memory, so the resource stream can be
			// closed before parsing.
			inputStream.close();
			xmlReader.parse(new InputSource(templateStream));
			AnalyticsTreeNode reportTree = xmlHandler.getReportTree();
			// Calls must come after accounts here, but both fill queues that gatherReportData
			// drains in tree order.
			populateAccounts(reportTree);
			populateCalls(reportTree, limit);
			gatherReportData(reportTree);
			TransformerFactory tf = TransformerFactory.newInstance();
			if (!tf.getFeature(SAXTransformerFactory.FEATURE)){
	           throw new RuntimeException("Did not find a SAX-compatible TransformerFactory.");
	        }
			SAXTransformerFactory saxTransFactory = (SAXTransformerFactory) tf;
			TransformerHandler hd = saxTransFactory.newTransformerHandler();			
			StringWriter stringWriter = new StringWriter();
			hd.setResult(new StreamResult(stringWriter));
			hd.startDocument();			
			writeElement(hd, reportTree);
			hd.endDocument();
			stringWriter.flush();
			stringWriter.close();
			// The first pass writes compact XML; this pass parses that string again and
			// re-serializes it with indentation of 2 spaces.
			if(mPrettyXmlPrint){
				Transformer serializer = saxTransFactory.newTransformer();
				serializer.setOutputProperty(OutputKeys.INDENT, "yes");
				serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
				Source xmlSource = new StreamSource(new StringReader(stringWriter.toString()));
				StreamResult res =  new StreamResult(new StringWriter());
				serializer.transform(xmlSource, res);
				result = res.getWriter().toString();
			}else{
				result = stringWriter.toString();
			}
		}catch(ParserConfigurationException e){
			Log.e("AnalyticsManager", "parseAnalyticsTemplate - ParserConfigurationException", e);
			return null;
		}catch(SAXException e){
			Log.e("AnalyticsManager", "parseAnalyticsTemplate - SAXException", e);
			return null;
		}catch(IOException e){
			Log.e("AnalyticsManager", "parseAnalyticsTemplate - IOException", e);
			return null;
		}catch(TransformerConfigurationException e){
			Log.e("AnalyticsManager", "parseAnalyticsTemplate - TransformerConfigurationException", e);
			return null;
		}catch(TransformerException e){
			Log.e("AnalyticsManager", "parseAnalyticsTemplate - TransformerException", e);
			return null;
		}
		return result;
	}

	/**
	 * Turns one template value into report text. Empty gives "", a value without a leading "#" is
	 * returned literally, and "#<id>:<arg>" is dispatched by id. A value with "#" but no ":" or a
	 * non-numeric id returns the original text with an error note appended. An unknown numeric id
	 * returns the template value unchanged.
	 */
	private String getData(String templateValue){
		String result = templateValue;
		if(TextUtils.isEmpty(templateValue)){
			result = "";
		}else if(templateValue.startsWith("#")){			
			if(!templateValue.contains(":")){
				Log.e("AnalyticsManager", "getData: value " + templateValue + " is not formatted good");
				result += " (value_not_good_formatted:no ':' in " + templateValue + ")";
			}else{
				int methodId;
				String cleanTemplateValue = templateValue.substring(1);
				// Only the part between the first and second colon is passed on as the argument;
				// any text after a further colon is dropped.
				String[] methodValue = cleanTemplateValue.split(":");
				try{
					methodId = Integer.parseInt(methodValue[0]);
				}catch(NumberFormatException e){
					Log.e("AnalyticsManager", "getData: error parsing integer: /'" + methodValue[0] + "/' from " + templateValue);
					result += " (value_not_good_formatted:error parsing integer " + methodValue[0] + ")";
					return result;
				}
				if(methodId == GET_METHOD_REFLECTION){
					result = getReflectionValue(templateValue, methodValue[1]);
				}else if(methodId == GET_METHOD_APP_SETTINGS){
					result = getSettingValue(templateValue, methodValue[1]);
				}else if(methodId == GET_METHOD_ACC_SETTINGS){
					result = getAccSettingValue(templateValue, methodValue[1]);
				}else if(methodId == GET_METHOD_DB_VALUE){
					result = getDatabaseValue(templateValue, methodValue[1]);
				}else if(methodId == GET_METHOD_HM_VALUE){
					result = getDBObjectValue(templateValue, methodValue[1]);
				}else if(methodId == GET_METHOD_CUSTOM){
					result = getCustomValue(templateValue, methodValue[1]);
				}
			}
		}
		else{
			result = templateValue;
		}
		return result;
	}

	/**
	 * Calls a public static no-argument method named by a dotted path. For example
	 * "a.b.Utils.getApiLevel" gives class "a.b.Utils" and method "getApiLevel". The return value
	 * is converted with string concatenation, so a null return becomes "null". Any reflection
	 * failure falls back to recoverFromReflectionError, and an empty fallback result becomes
	 * "error".
	 */
	private String getReflectionValue(String templateValue, String methodPath){
		String result = "invalid_value";
		if(!methodPath.contains(".")){
			Log.e("AnalyticsManager", "getReflectionValue: Unexpected case, invalid method path " + methodPath);
			result = "error";
		}
		else{
			String[] methodPathSp = methodPath.split("\\.");
			String className;
			Method method = null;
			Object obj = null;

			String methodName = methodPathSp[methodPathSp.length-1];
			// Removing ".methodName" from the path leaves the class name.
			className = methodPath.replace("." + methodName, "");			
			String errorMethod = "";
			try{
				method = Class.forName(className).getMethod(methodName);
				obj = method.invoke(null);				
				result = obj + "";
			}catch(NoSuchMethodException e){
				errorMethod = "NoSuchMethodException";
			}catch(ClassNotFoundException e){
				errorMethod = "ClassNotFoundException";
			}catch(IllegalAccessException e){
				errorMethod = "IllegalAccessException";
			}catch(IllegalArgumentException e){
				errorMethod = "IllegalArgumentException";
			}catch(InvocationTargetException e){
				errorMethod = "InvocationTargetException";
			}
			if(!TextUtils.isEmpty(errorMethod)){
				Log.e("AnalyticsManager", "getReflectionValue: " + errorMethod + " for '" + templateValue + "' className=" + className + " methodName=" + methodName);
				result = recoverFromReflectionError(className, methodName);
				if(TextUtils.isEmpty(result)){
					result = "error";
				}
			}
		}
		return result;
	}

	/**
	 * Looks up an app setting by enum constant name. Unknown names and settings without a type
	 * return the template value with an error note; otherwise the setting's value is converted
	 * with toString.
	 */
	private String getSettingValue(String templateValue, String methodPath){
		String result = templateValue;
		ESetting setting;
		try{
			setting = ESetting.valueOf(methodPath);
		}catch(IllegalArgumentException e){
			setting = null;
		}
		if(setting == null){
			Log.e("AnalyticsManager", "getSettingsValue: Unexpected case, no setting for " + methodPath);
			result += "(error: no setting '" + methodPath + "')";
		}else{
			if(setting.getType() == null){
				Log.e("AnalyticsManager", "getSettingsValue: Unexpected case, no type for setting " + methodPath);
				result += "(error: no type defined for setting '" + methodPath + "')";
			}else{
				result = mSettingsCtrl.getSettingValue(setting).toString();
			}
		}
		return result;
	}

	@SuppressLint("DefaultLocale")
	private String getAccSettingValue(String templateValue, String methodPath){
		String result = templateValue;
		if(mCurrAccount == null){
			Log.e("AnalyticsManager", "getAccSettingValue: Unexpected case, no account to get " + methodPath);
			result += "(error: no account to get '" + methodPath + "')";
		}else{
			// EncryptAudio is mapped by hand: Optionally to "Option", Always and BestEffort to
			// their names, and any other value, including null, to "None".
			if(TextUtils.equals(methodPath, "EncryptAudio")){
				result = "None";
				EEncryptAudio encType = mCurrAccount.getEncryptAudioType();
				if(encType == EEncryptAudio.Optionally){
					result = "Option";
				}else if(encType == EEncryptAudio.Always){
					result = "Always";
				}else if(encType == EEncryptAudio.BestEffort){
					result = "BestEffort";
				}
			}else{
				EAccSetting accSetting;
				try{
					accSetting = EAccSetting.valueOf(methodPath);
				}catch(IllegalArgumentException e){
					Log.e("AnalyticsManager", "getAccSettingValue: Unexpected case, no account setting for " + methodPath);
					return templateValue + "(error: no account setting '" + methodPath + "')";
				}
				if(accSetting.getType() == null){
					Log.e("AnalyticsManager", "getAccSettingValue: Unexpected case, no type for account setting " + methodPath);
					result = templateValue + "(error: no type defined for account setting '" + methodPath + "')";
				}else{
					// Any other account setting is read from the account's settings map by enum
					// key and converted with toString.
					result = mCurrAccount.getAccountSettings().get(accSetting).toString();
				}
			}
		}
		return result;
	}

	/**
	 * Resolves "table.column where conditions" to a single database value. The conditions are
	 * split on "and"/"or". Each literal value is replaced by "?" in the where text and collected
	 * in order as an argument. For example "calls.duration where id=5 and type=2" queries with
	 * "id=? and type=?" and arguments ["5", "2"]. Malformed input returns the template value with
	 * an error note.
	 */
	private String getDatabaseValue(String templateValue, String dbPath){
		String result = templateValue;
		if(!dbPath.contains(" where ")){
			result += " (error, no where part)";
			Log.e("AnalyticsManager", "getDatabaseValue: Unexpected case, expression has no where part: " + templateValue);

		}else{
			String[] mainDbSp = dbPath.split(" where ");
			String tableColumnString = mainDbSp[0];
			String whereString = mainDbSp[1];
			if(tableColumnString.contains(".")){
				String[] tableColumnValues = tableColumnString.split("\\.");
				String table = tableColumnValues[0];
				String column = tableColumnValues[1];
				// split the where part into its conditions, each value becomes a query argument
				String[] whereStringSplit = whereString.split("(?i)\\b(?:and|or)\\b");
				String[] whereArgs = new String[whereStringSplit.length];
				int index = 0;
				int searchFrom = 0;
				for(String whereArgString : whereStringSplit){
					String whereArgValueString = whereArgString.trim();
					String[] whereArgFinalString = whereArgValueString.split("=|<>|<|>|!=");
					if(whereArgFinalString.length < 2){
						result += " (error, where part not well formated)";
						Log.e("AnalyticsManager", "getDatabaseValue: Unexpected case, where part not well formated " + templateValue);
						return result;
					}
					whereArgs[index++] = whereArgFinalString[1];
					// Searching resumes after the previous replacement, so a repeated condition
					// text is matched at its next occurrence rather than again at the first.
					int conditionStart = whereString.indexOf(whereArgValueString, searchFrom);
					// The value is searched for only after the left-hand side. In "v5=5", left
					// "v5" has length 2, so indexOf("5", 2) finds index 3 and the digit inside the
					// column name is left alone.
					int valueStart = whereString.indexOf(whereArgFinalString[1], conditionStart + whereArgFinalString[0].length());
					whereString = whereString.substring(0, valueStart) + "?" + whereString.substring(valueStart + whereArgFinalString[1].length());
					searchFrom = valueStart + 1;
				}
				result = mDbHelper.getValueFromDB(table, column, whereString, whereArgs);
			}else{
				result += " (error, path not well formated)";
				Log.e("AnalyticsManager", "getDatabaseValue: Unexpected case, path not well formated " + templateValue);
			}
		}
		return result;
	}

	/**
	 * Reads a named field from mCurrDO, which is set by the account activity or call placeholder
	 * resolved earlier. A missing field gives "". With no current object it returns the template
	 * value plus an error note.
	 */
	private String getDBObjectValue(String templateValue, String dbPath){
		String result = templateValue;
		if(mCurrDO == null){
			result += "(error: no DB object to get '" + dbPath + "')";
		}else{
			result = mCurrDO.getValue(dbPath);
			if(result == null){
				result = "";
			}
		}
		return result;
	}

	/**
	 * Computes values that have no generic source. The four list-backed cases each pop the head of
	 * their queue, so the k-th duplicated node receives the k-th account or call. They also set
	 * mCurrAccount or mCurrDO for the placeholders that follow. An empty queue clears that field
	 * and returns an error note, and unknown names return the template value marked as not
	 * implemented.
	 */
	private String getCustomValue(String templateValue, String customMethodName){
		String result;
		if(TextUtils.equals(customMethodName, "endTime")){
			result = GenericAnalyticsController.getDateString(new Date());
		}else if(TextUtils.equals(customMethodName, "deviceLanguage")){
			result = Locale.getDefault().getLanguage();
		}else if(TextUtils.equals(customMethodName, "timezone")){
			String JAVA_TIME_ZONE_FORMAT = "Z";
			SimpleDateFormat sdf = new SimpleDateFormat(JAVA_TIME_ZONE_FORMAT, Locale.getDefault());
			// The "Z" pattern yields an offset such as "+0530"; keeping the first three characters
			// gives "UTC+05:00", so minutes are always written as ":00".
			String timeZoneString = sdf.format(new Date()).substring(0, 3) + ":00";
			result = "UTC" + timeZoneString;
		}else if(TextUtils.equals(customMethodName, "runInBackground")){
			// Reported as the inverse of the battery-saver flag.
			result = !mAccSettingsCtrl.getInBatterySaver() + "";
		}else if(TextUtils.equals(customMethodName, "clientPublicIpAddress")){
			result = getLocalIpAddress();
		}else if(TextUtils.equals(customMethodName, "SipAccountInfo_SettingsData")){
			if(mSipAccountsList.size() > 0){
				mCurrAccount = mSipAccountsList.get(0);
				result = mCurrAccount.getNickname();
				mSipAccountsList.remove(0);
			}else{
				mCurrAccount = null;
				result = templateValue + " (error: no account)";
				Log.e("AnalyticsManager", "getCustomValue: Unexpected case, no sip account for " + templateValue);
			}
		}else if(TextUtils.equals(customMethodName, "XmppAccountInfo_SettingsData")){
			if(mXmppAccountsList.size() > 0){
				mCurrAccount = mXmppAccountsList.get(0);
				result = mCurrAccount.getNickname();
				mXmppAccountsList.remove(0);
			}else{
				mCurrAccount = null;
				result = templateValue + " (error: no account)";
				Log.e("AnalyticsManager", "getCustomValue: Unexpected case, no xmpp account for " + templateValue);
			}
		}else if(TextUtils.equals(customMethodName, "AccountInfo_ActivityData")){
			if(mAllAccountsNicksList.size() > 0){
				result = mAllAccountsNicksList.get(0);
				mAllAccountsNicksList.remove(0);
				mCurrDO = mDbHelper.getAccountDO(result, mUserName);
			}else{
				mCurrDO = null;
				result = templateValue + " (error: no account)";
				Log.e("AnalyticsManager", "getCustomValue: Unexpected case, no account for " + templateValue);
			}
		}else if(TextUtils.equals(customMethodName, "CallInfo_ActivityData")){
			if(mCallsBasicDOList.size() > 0){
				mCurrDO = mCallsBasicDOList.get(0);
				mCallsBasicDOList.remove(0);
				// The queued entry carries only basic columns, so the full call record is reloaded
				// by its "id" and becomes the current object.
				mCurrDO = mDbHelper.getCallDO(mCurrDO.getValue("id"));
				result = "acc_" + mCurrDO.getValue("accountId");
			}else{
				mCurrDO = null;
				result = templateValue + " (error: no call)";
				Log.e("AnalyticsManager", "getCustomValue: Unexpected case, no call for " + templateValue);
			}
		}else if(TextUtils.equals(customMethodName, "numContacts")){
			result = mCtrl.getContactsCtrl().getEvents().getNumberOfContacts() + "";
		}else if(TextUtils.equals(customMethodName, "numContactsWithPresence")){
			result = mCtrl.getBuddyCtrl().getEvents().getNumberOfContactsWithPresence() + "";
		}else{
			Log.w("AnalyticsManager", "getCustomValue: custom value '" + customMethodName + "' not implemented");
			result = templateValue + "(not implemented)";
		}
		return result;
	}

	/**
	 * Returns the first non-loopback IPv4 address found on any interface. If only non-loopback
	 * IPv6 addresses exist, it returns the last one seen, upper-cased with a fixed locale. With no
	 * candidates it returns "no IP", and on a SocketException it returns an "error: " message.
	 */
	private String getLocalIpAddress() {
		String result = "no IP";
		try { 
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) { 
				NetworkInterface intf = en.nextElement(); 
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) { 
					InetAddress inetAddress = enumIpAddr.nextElement(); 
					if (!inetAddress.isLoopbackAddress()){ 
						result = inetAddress.getHostAddress().toUpperCase(Locale.CANADA); 
						if (InetAddressUtils.isIPv4Address(result)) { 
							return result;
						} 
					} 
				} 
			} 
		} catch (SocketException e) { 
			Log.e("AnalyticsManager", "getLocalIpAddress error - " + e.getMessage());
			result = "error: " + e.getMessage();
		} 
		return result; 
	}
	
	/**
	 * Fallback when reflection fails: a fixed set of Utils method names is called directly; any
	 * other class or method returns null, which getReflectionValue turns into "error".
	 */
	private String recoverFromReflectionError(String className, String methodName){
		Log.d("AnalyticsManager", "recoverFromReflectionError className=" + className + " methodName=" + methodName);
		String result = null;
		if(TextUtils.equals(className, "com.lanvino.common.util.Utils")){
			if(TextUtils.equals(methodName, "getDeviceManufacturerAndModel")){
				result = Utils.getDeviceManufacturerAndModel();
			}else if(TextUtils.equals(methodName, "getDeviceId")){
				result = Utils.getDeviceId();
			}else if(TextUtils.equals(methodName, "getFullVersion")){
				result = Utils.getFullVersion();
			}else if(TextUtils.equals(methodName, "getApiLevel")){
				result = Utils.getApiLevel() + "";
			}else if(TextUtils.equals(methodName, "isMobileNetworkEnabled")){
				result = Utils.isMobileNetworkEnabled() + "";
			}
		}
		if(TextUtils.isEmpty(result)){
			Log.d("AnalyticsManager", "recoverFromReflectionError - unsuccessful");
		}else{
			Log.d("AnalyticsManager", "recoverFromReflectionError - successful value=" + result);
		}
		return result;
	}

}
