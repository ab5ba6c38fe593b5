/*
 * Downloads account templates from a server named in the global settings and installs them into
 * the branding manager. A refresh runs as an AsyncTask: in the background it posts the
 * credentials, reads the body as text, parses each account element into a SIP template, then
 * removes the existing Itsp templates and adds the new ones; on the main thread it clears the
 * task, stores the result and tells the observer. The first refresh that succeeds uses a plain
 * replacement, and later ones carry icons over by template name. refresh() starts network work
 * only after scheduleRefresh() or a result other than Success; otherwise it reports Success at
 * once.
 */
package com.lanvino.common.controller.settings.itsp;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.BrandingManager;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ItspManager
{
	/**
	 * Gets every refresh outcome through fireOnItspResult; may be null, in which case outcomes are
	 * dropped.
	 */
	private IItspObserver mObserver;
	private BrandingManager mBrandingManager;
	/**
	 * URL and credentials are read once in the constructor; later changes to the global settings
	 * are not seen by this instance.
	 */
	private String mItspServerUrl = null;
	private String mItspServerUsername = null;
	private String mItspServerPassword = null;

	/**
	 * Starts true so the first refresh() always fetches; set by scheduleRefresh(), cleared by
	 * refreshAsyncDone() whatever the outcome and by a smart refresh that succeeds.
	 */
	private boolean mRefreshScheduled = true;
	/**
	 * Makes the background task take refreshAccountTemplates() until a refresh succeeds; only a
	 * success on either path clears it.
	 */
	private boolean mFirstRefresh = true;
	/**
	 * Non-null while a task runs; refreshAsync() checks it so only one task runs at a time.
	 */
	private RefreshAccTemplatesAsyncTask mRefreshTask = null;
	/**
	 * Starts as Failure so refresh() keeps fetching until one refresh has succeeded.
	 */
	private EItspResult mLastItspResult = EItspResult.Failure;
	
	/**
	 * Used only to look up the "Domain" and "AuthName" GUI keys whose visibility the server can
	 * set.
	 */
	private IGuiKeyMap mGuiKeyMap;

	// ===========================================================================
	public ItspManager(IItspObserver _observer, IGuiKeyMap _guiKeyMap, ISettings<ESetting> _globalSettings, BrandingManager _brandingManager)
	// ===========================================================================
	{
		mObserver = _observer;
		mGuiKeyMap = _guiKeyMap;
		mBrandingManager = _brandingManager;
		mItspServerUrl = _globalSettings.getStr(ESetting.ItspServerUrl);
		mItspServerUsername = _globalSettings.getStr(ESetting.ItspServerUsername);
		mItspServerPassword = _globalSettings.getStr(ESetting.ItspServerPassword);
	}

	// ===========================================================================
	private void clearItspAccountTemplates()
	// ===========================================================================
	{
		// Walks a copy, so the loop does not walk a list that removeAccountTemplates may change.
		for (AccTemplate accTemplate : (List<AccTemplate>)mBrandingManager.getAccountTemplates(EAccTemplateType.Itsp).clone())
			mBrandingManager.removeAccountTemplates(accTemplate);
	}

	// ===========================================================================
	private FetchItspServerResponseResult fetchItspServerResponse(
		String _itspServerUrl,
		String _username,
		String _password)
	// ===========================================================================
	{
		// Returns the body as text with result Success, or result Failure with a details message
		// and a null response; a status other than 200 also gives Failure.
		Log.d("ItspManager", "fetchItspServerResponse() called, itspServerUrl = " + _itspServerUrl);

		FetchItspServerResponseResult result = new FetchItspServerResponseResult();
		BasicHttpParams params=new BasicHttpParams();
		// Timeouts in milliseconds: 3000 to connect, 5000 waiting for data.
		int connTimeout = 3000;
		int soTimeout = 5000;
		HttpConnectionParams.setConnectionTimeout(params, connTimeout);
		HttpConnectionParams.setSoTimeout(params, soTimeout);

		HttpClient httpClient = MdmUtils.getAppropriateHttpUtils().getHttpClient(params);
		
		// On this build the same timeouts are also written straight into the returned client's
		// parameters by their string names.
		if(Utils.isGoodDynamicsBuild()){
			httpClient.getParams().setIntParameter("http.connection.timeout", connTimeout);
			httpClient.getParams().setIntParameter("http.socket.timeout", soTimeout);
		}
		InputStream serverResponseStream = null;
		int responseCode = 0;

		try
		{
			HttpPost httpPost = new HttpPost(_itspServerUrl);
			// Form fields are sent only for a non-empty username; otherwise the POST goes out with
			// no body.
			if (_username != null && !_username.equals(""))
			{
				List<NameValuePair> postParams = new ArrayList<NameValuePair>(2);
				postParams.add(new BasicNameValuePair("Username", _username));
				postParams.add(new BasicNameValuePair("Password", _password));
				httpPost.setEntity(new UrlEncodedFormEntity(postParams, HTTP.UTF_8));
			}
			HttpResponse httpResponse = httpClient.execute(httpPost);

			// Both the body stream and the status are taken before the status is checked, so a
			// non-200 reply still has a stream to close.
			serverResponseStream = httpResponse.getEntity().getContent();
			responseCode = httpResponse.getStatusLine().getStatusCode();
		}
		catch (Exception e)
		{
			// Any exception while building, sending or receiving returns Failure at once, with no
			// response text.
			Log.e("ItspManager", "Error performing HTTP post request", e);
			result.result = EItspResult.Failure;
			result.result.setMoreDetails("Error performing HTTP post request");
			return result;
		}

		// Example: a 404 reply gives details "Unable to retrieve ITSP data, server status code =
		// 404", closes the stream, and leaves response null.
		if (responseCode != 200)
		{
			String errMsg = "Unable to retrieve ITSP data, server status code = " + responseCode;

			Log.e("ItspManager", errMsg);
			result.result = EItspResult.Failure;
			result.result.setMoreDetails(errMsg);
			if (serverResponseStream != null)
				try { serverResponseStream.close(); } catch (IOException e) {}
		}
		else
		{
			// InputStreamReader with no charset decodes with the platform default; the text is
			// re-encoded as UTF-8 in parseItspResponseXml.
			BufferedReader reader = new BufferedReader(new InputStreamReader(serverResponseStream), 8192);
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String responseStr;

			try
			{
				while ((line = reader.readLine()) != null)
				{
					// Each line gets "\n", so line endings become "\n" and a last line without one
					// gains it.
					sb.append(line + "\n");
				}

				responseStr = sb.toString();
			}
			catch (IOException e)
			{
				Log.e("ItspManager", "Error reading ITSP data form server", e);
				result.result = EItspResult.Failure;
				result.result.setMoreDetails("Error reading ITSP data form server");
				return result;
			}
			finally
			{
				// Runs on both the success and the IOException path, closing the underlying stream
				// too.
				try { reader.close(); } catch (IOException e) {}
			}

			result.response = responseStr;
		}

		return result;
	}

	// ===========================================================================
	private void fireOnItspResult(EItspResult itspResult)
	// ===========================================================================
	{
		// Called on the main thread from refreshAsyncDone, or on the caller's thread from
		// refresh().
		if (mObserver != null)
			mObserver.onItspResult(itspResult);
	}

	// ===========================================================================
	private AccTemplate parseAccountXmlElement(Element _accountEl)
	// ===========================================================================
	{
		// Builds one SIP template for an account element, starting from the generic SIP template;
		// returns null on any exception so parseItspResponseXml skips that account while keeping
		// the others.
		AccTemplate resultAccTempl = null;

		try
		{
			resultAccTempl = new AccTemplate(mBrandingManager.getGenericTemplate(EAccountType.Sip));
			resultAccTempl.setTemplateType(EAccTemplateType.Itsp);
			resultAccTempl.setAccountType(EAccountType.Sip);

			// getElementsByTagName searches all descendants, so data elements nested inside codec
			// lists or deeper would be processed as well.
			NodeList dataNodes = _accountEl.getElementsByTagName("data");
			Node dataNode;
			int dataNodeCount = dataNodes.getLength();

			for (int i = 0; i < dataNodeCount; ++i)
			{
				dataNode = dataNodes.item(i);
				if (dataNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element dataEl = (Element)dataNode;
					String name = dataEl.getAttribute("name");
					// DOM getAttribute returns an empty string for a missing attribute, so
					// processData always gets non-null strings.
					String value = dataEl.getAttribute("value");

					processData(resultAccTempl, name, value);
				}
			}

			NodeList codecListCellNodes = _accountEl.getElementsByTagName("codec_list_cell");

			// The cellular codec list is used only when exactly one such element exists; zero or
			// several leave those codec settings as the generic template had them.
			if (codecListCellNodes.getLength() == 1)
			{
				Element codecListCellEl = (Element) codecListCellNodes.item(0);
				NodeList codecNodes = codecListCellEl.getElementsByTagName("codec");
				int codecNodeCount = codecNodes.getLength();

				for (int i = 0; i < codecNodeCount; ++i)
				{
					Element codecEl = (Element)codecNodes.item(i);
					String name = codecEl.getAttribute("name");
					String enabled = codecEl.getAttribute("enabled");

					processCellCodec(resultAccTempl, name, enabled);
				}
			}

			// Same rule for the wifi list, which is checked on its own regardless of the cellular
			// one.
			NodeList codecListWifiNodes = _accountEl.getElementsByTagName("codec_list_wifi");

			if (codecListWifiNodes.getLength() == 1)
			{
				Element codecListWifiEl = (Element) codecListWifiNodes.item(0);
				NodeList codecNodes = codecListWifiEl.getElementsByTagName("codec");
				int codecNodeCount = codecNodes.getLength();

				for (int i = 0; i < codecNodeCount; ++i)
				{
					Element codecEl = (Element)codecNodes.item(i);
					String name = codecEl.getAttribute("name");
					String enabled = codecEl.getAttribute("enabled");

					processWifiCodec(resultAccTempl, name, enabled);
				}
			}
		}
		catch (Exception e)
		{
			Log.e("ItspManager", "parseAccountXmlElement() - error:" + e);
			resultAccTempl = null;
		}

		return resultAccTempl;
	}

	// ===========================================================================
	private Boolean parseBoolean(String _val, String _sourceMethod, String _valName)
	// ===========================================================================
	{
		// Returns null when the Variant rejects the text, after logging the calling method and
		// value name; callers then skip the setting instead of writing a default.
		Variant v = new Variant(Variant.EVariantType.eBoolean, _val);
		Boolean result = null;

		if (v.isValid())
			result = v.getBoolean();
		else
			Log.e("ItspManager", _sourceMethod + " - invalid boolean value for name \"" + _valName + "\"");

		return result;
	}

	// ===========================================================================
	private ParseItspResponseXmlResult parseItspResponseXml(String _itspResponseXml)
	// ===========================================================================
	{
		// Collects a template for each account element that parses. If the document itself fails,
		// the result is Failure and any templates gathered so far are ignored by the callers.
		Log.d("ItspManager", "parseItspResponseXml() called.");

		ParseItspResponseXmlResult result = new ParseItspResponseXmlResult();

		try
		{
			// The text is turned back into bytes so the parser reads it as UTF-8.
			byte [] itspResponseXmlBytes = _itspResponseXml.getBytes("UTF-8");
			ByteArrayInputStream itspResponseStream = new ByteArrayInputStream(itspResponseXmlBytes);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Keep the server response from pulling in external entities; parsers without these features are left as they are
			try { dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); } catch (ParserConfigurationException e) {}
			try { dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); } catch (ParserConfigurationException e) {}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document itspDoc = db.parse(itspResponseStream);

			// normalize() merges adjacent text nodes; the parsing below reads only attributes.
			itspDoc.getDocumentElement().normalize();

			// Account elements are taken from anywhere in the document, in document order, which
			// is also the order they are added later.
			NodeList accountNodes = itspDoc.getElementsByTagName("account");

			for (int i = 0, numAccounts = accountNodes.getLength(); i < numAccounts; ++i)
			{
				Node accountNode = accountNodes.item(i);

				if (accountNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element accountEl = (Element)accountNode;
					AccTemplate accTemplate = parseAccountXmlElement(accountEl);

					// A null means that account threw while parsing; it is left out and the rest
					// are still used.
					if (accTemplate != null)
						result.templates.add(accTemplate);
				}
			}
		}
		catch (Exception e)
		{
			Log.d("ItspManager", "Error while parsing ITSP response XML", e);
			result.result = EItspResult.Failure;
			result.result.setMoreDetails("Error while parsing ITSP response XML");
		}

		return result;
	}

	// ===========================================================================
	private void processCellCodec(AccTemplate _accTempl, String _codecName, String _enabled)
	// ===========================================================================
	{
		// Matches exact, case-sensitive names; for example name "G729" with an enabled value the
		// Variant reads as true sets G729Cell to true on the template. An unreadable enabled value
		// leaves that codec unchanged, and unknown names are only logged.
		if (_codecName.equals("G722"))
		{
			Boolean bVal = parseBoolean(_enabled, "processCellCodec", "G722");

			if (bVal != null)
				_accTempl.setGlobal(ESetting.G722Cell, bVal);
		}
		else if (_codecName.equals("G729"))
		{
			Boolean bVal = parseBoolean(_enabled, "processCellCodec", "G729");

			if (bVal != null)
				_accTempl.setGlobal(ESetting.G729Cell, bVal);
		}
		else if (_codecName.equals("G711a"))
		{
			Boolean bVal = parseBoolean(_enabled, "processCellCodec", "G711a");

			if (bVal != null)
				_accTempl.setGlobal(ESetting.G711aCell, bVal);
		}
		else if (_codecName.equals("G711u"))
		{
			Boolean bVal = parseBoolean(_enabled, "processCellCodec", "G711u");

			if (bVal != null)
				_accTempl.setGlobal(ESetting.G711uCell, bVal);
		}
		else if (_codecName.equals("GSM"))
		{
			Boolean bVal = parseBoolean(_enabled, "processCellCodec", "GSM");

			if (bVal != null)
				_accTempl.setGlobal(ESetting.GSMCell, bVal);
		}
		else if (_codecName.equals("iLBC"))
		{
			Boolean bVal = parseBoolean(_enabled, "processCellCodec", "iLBC");

			if (bVal != null)
				_accTempl.setGlobal(ESetting.ILBCCell, bVal);
		}
		else
		{
			Log.e("ItspManager", "processCellCodec - unknown name attribute: " + _codecName);
		}
	}

	// ===========================================================================
	private void processData(AccTemplate _accTempl, String _name, String _value)
	// ===========================================================================
	{
		// Matches the exact, case-sensitive name. Boolean and integer values that fail to parse
		// leave the template unchanged; text values are stored as given, empty text included.
		if (_name.equals("enabled"))
		{
			Boolean bVal = parseBoolean(_value, "processData", "enabled");

			if (bVal != null)
				_accTempl.setAutoEnable(bVal);
		}
		else if (_name.equals("providerName"))
		{
			// The provider name becomes template name, nickname and account name; the smart
			// refresh matches icons by this name.
			_accTempl.setName(_value);
			_accTempl.set(EAccSetting.Nickname, _value);
			_accTempl.set(EAccSetting.AccountName, _value);
		}
		else if (_name.equals("iconUrl"))
		{
			_accTempl.setIconUrl(_value);
		}
		else if (_name.equals("domain"))
		{
			_accTempl.set(EAccSetting.Domain, _value);
		}
		else if (_name.equals("domainAskUser"))
		{
			// true shows the domain field as enabled when adding an account; false hides it so the
			// template's domain is used.
			Boolean bVal = parseBoolean(_value, "processData", "domainAskUser");

			if (bVal != null)
				_accTempl.setVisibilityForAdd(mGuiKeyMap.getGuiKeyByName("Domain"), bVal ? EGuiVisibility.Enabled : EGuiVisibility.Hidden);
		}
		else if (_name.equals("outboundProxy"))
		{
			_accTempl.set(EAccSetting.OutProxy, _value);
		}
		else if (_name.equals("authNameAskUser"))
		{
			Boolean bVal = parseBoolean(_value, "processData", "authNameAskUser");

			if (bVal != null)
				_accTempl.setVisibilityForAdd(mGuiKeyMap.getGuiKeyByName("AuthName"),  bVal ? EGuiVisibility.Enabled : EGuiVisibility.Hidden);
		}
		else if (_name.equals("vmNumber"))
		{
			_accTempl.set(EAccSetting.VMNumber, _value);
		}
		else if (_name.equals("dtmfMethod"))
		{
			// The integer is an index into EDtmfType.values(); for example "1" picks the second
			// constant. An index out of range throws, is caught and logged, and the setting is
			// skipped; a non-integer is skipped without a log.
			Variant v = new Variant(Variant.EVariantType.eInt, _value);
			if (v.isValid())
			{
				EDtmfType dtmfType = null;
				int dtmfTypeId = v.getInt();

				try { dtmfType = EDtmfType.values()[dtmfTypeId]; } catch (Exception e) { Log.e("ItspManager", "Unknown SIP transport type: " + _value); }

				if (dtmfType != null)
					_accTempl.set(EAccSetting.DtmfType, dtmfType.name());
			}
		}
		else if (_name.equals("useDns"))
		{
			// Unlike most keys here, this and the STUN, PRACK and rport keys go to global settings
			// held by the template, not per-account settings.
			Boolean bVal = parseBoolean(_value, "processData", "useDns");

			if (bVal != null)
				_accTempl.setGlobal(ESetting.DnsSrv, bVal);
		}
		else if (_name.equals("globalIp"))
		{
			Boolean bVal = parseBoolean(_value, "processData", "globalIp");

			if (bVal != null)
				_accTempl.set(EAccSetting.GlobalIP, bVal);
		}
		else if (_name.equals("globalIp3G"))
		{
			Boolean bVal = parseBoolean(_value, "processData", "globalIp3G");

			if (bVal != null)
				_accTempl.set(EAccSetting.GlobalIP3G, bVal);
		}
		else if (_name.equals("useICE"))
		{
			Boolean bVal = parseBoolean(_value, "processData", "useICE");

			if (bVal != null)
				_accTempl.set(EAccSetting.MediaIce, bVal);
		}
		else if (_name.equals("useICE3G"))
		{
			Boolean bVal = parseBoolean(_value, "processData", "useICE3G");

			if (bVal != null)
				_accTempl.set(EAccSetting.MediaIce3G, bVal);
		}
		else if (_name.equals("useStun"))
		{
			Boolean bVal = parseBoolean(_value, "processData", "useStun");

			if (bVal != null)
				_accTempl.setGlobal(ESetting.UseStun, bVal);
		}
		else if (_name.equals("useStun3G"))
		{
			Boolean bVal = parseBoolean(_value, "processData", "useStun3G");

			if (bVal != null)
				_accTempl.setGlobal(ESetting.UseStun3G, bVal);
		}
		else if (_name.equals("stunServer"))
		{
			_accTempl.setGlobal(ESetting.StunSrv, _value);
		}
		else if (_name.equals("singleRegister"))
		{
			Boolean bVal = parseBoolean(_value, "processData", "singleRegister");

			if (bVal != null)
				_accTempl.set(EAccSetting.SingleReg, bVal);
		}
		else if (_name.equals("connectionReuse"))
		{
			Boolean bVal = parseBoolean(_value, "processData", "connectionReuse");

			if (bVal != null)
				_accTempl.set(EAccSetting.ConnReuse, bVal);
		}
		else if (_name.equals("regRefresh"))
		{
			// The integer is stored as the registration interval; a non-integer is logged and
			// skipped.
			Variant v = new Variant(Variant.EVariantType.eInt, _value);
			if (v.isValid())
				_accTempl.set(EAccSetting.RegInterval, v.getInt());
			else
				Log.e("ItspManager", "processData - invalid boolean value for name \"regRefresh\"");
		}
		else if (_name.equals("enablePrack"))
		{
			Boolean bVal = parseBoolean(_value, "processData", "enablePrack");

			if (bVal != null)
				_accTempl.setGlobal(ESetting.UsePrack, bVal);
		}
		else if (_name.equals("enableRPort"))
		{
			Boolean bVal = parseBoolean(_value, "processData", "enableRPort");

			if (bVal != null)
				_accTempl.setGlobal(ESetting.UseRport, bVal);
		}
		else if (_name.equals("sipTransport"))
		{
			// Mapped by index into ESipTransportType.values(), the same way as dtmfMethod.
			Variant v = new Variant(Variant.EVariantType.eInt, _value);
			if (v.isValid())
			{
				ESipTransportType sipTransportType = null;
				int sipTransportTypeId = v.getInt();

				try { sipTransportType = ESipTransportType.values()[sipTransportTypeId]; } catch (Exception e) { Log.e("ItspManager", "Unknown SIP transport type: " + _value); }

				if (sipTransportType != null)
					_accTempl.set(EAccSetting.SipTransport, sipTransportType.name());
			}
		}
		else if (_name.equals("registerUrl"))
		{
			_accTempl.setRegisterUrl(_value);
		}
		else if (_name.equals("moreInfo"))
		{
			_accTempl.setMoreInfo(_value);
		}
		else if (_name.equals("shortNote"))
		{
			_accTempl.setShortNote(_value);
		}
		else
		{
			// Unknown names are logged and ignored, so an extra field from the server does not
			// make the account fail.
			Log.e("ItspManager", "processData - unknown name attribute: " + _name);
		}
	}

	// ===========================================================================
	private void processWifiCodec(AccTemplate _accTempl, String _codecName, String _enabled)
	// ===========================================================================
	{
		// Same mapping as processCellCodec, written to the wifi codec settings instead.
		if (_codecName.equals("G722"))
		{
			Boolean bVal = parseBoolean(_enabled, "processWifiCodec", "G722");

			if (bVal != null)
				_accTempl.setGlobal(ESetting.G722Wifi, bVal);
		}
		else if (_codecName.equals("G729"))
		{
			Boolean bVal = parseBoolean(_enabled, "processWifiCodec", "G729");

			if (bVal != null)
				_accTempl.setGlobal(ESetting.G729Wifi, bVal);
		}
		else if (_codecName.equals("G711a"))
		{
			Boolean bVal = parseBoolean(_enabled, "processWifiCodec", "G711a");

			if (bVal != null)
				_accTempl.setGlobal(ESetting.G711aWifi, bVal);
		}
		else if (_codecName.equals("G711u"))
		{
			Boolean bVal = parseBoolean(_enabled, "processWifiCodec", "G711u");

			if (bVal != null)
				_accTempl.setGlobal(ESetting.G711uWifi, bVal);
		}
		else if (_codecName.equals("GSM"))
		{
			Boolean bVal = parseBoolean(_enabled, "processWifiCodec", "GSM");

			if (bVal != null)
				_accTempl.setGlobal(ESetting.GSMWifi, bVal);
		}
		else if (_codecName.equals("iLBC"))
		{
			Boolean bVal = parseBoolean(_enabled, "processWifiCodec", "iLBC");

			if (bVal != null)
				_accTempl.setGlobal(ESetting.ILBCWifi, bVal);
		}
		else
		{
			Log.e("ItspManager", "processWifiCodec - unknown name attribute: " + _codecName);
		}
	}

	// ===========================================================================
	private EItspResult refreshAccountTemplates()
	// ===========================================================================
	{
		// The existing Itsp templates are removed only after both fetch and parse succeed, so a
		// failed refresh leaves the previous templates in place.
		Log.d("ItspManager", "refreshAccountTemplates called.");

		EItspResult result = EItspResult.Success;

		FetchItspServerResponseResult fetchItspServerResponseResult = fetchItspServerResponse(mItspServerUrl, mItspServerUsername, mItspServerPassword);

		if (fetchItspServerResponseResult.result != EItspResult.Success)
			result = fetchItspServerResponseResult.result;
		else
		{
			ParseItspResponseXmlResult parseItspResponseXmlResult = parseItspResponseXml(fetchItspServerResponseResult.response);

			if (parseItspResponseXmlResult.result != EItspResult.Success)
				result = parseItspResponseXmlResult.result;
			else
			{
				List<AccTemplate> templateList = parseItspResponseXmlResult.templates;

				// Removal comes before the adds, so after this the Itsp templates are exactly
				// those from this response, less any that failed to add.
				clearItspAccountTemplates();

				for (int i = 0; i < templateList.size(); ++i)
				{
					// A RuntimeException from one template is swallowed so the remaining templates
					// are still added.
					try { mBrandingManager.addAccountTemplate(templateList.get(i)); } catch (RuntimeException e) {}
				}

				// Cleared only on success, so later tasks take refreshAccountTemplatesSmart();
				// mRefreshScheduled is left for refreshAsyncDone to clear.
				mFirstRefresh  = false;
			}
		}

		return result;
	}

	// ===========================================================================
	private EItspResult refreshAccountTemplatesSmart()
	// ===========================================================================
	{
		// Same fetch, parse and replace steps as refreshAccountTemplates(), but icons already held
		// by the old templates are carried over by name.
		Log.d("ItspManager", "refreshAccountTemplatesSmart called.");

		EItspResult result = EItspResult.Success;
		FetchItspServerResponseResult fetchItspServerResponseResult = fetchItspServerResponse(mItspServerUrl, mItspServerUsername, mItspServerPassword);

		if (fetchItspServerResponseResult.result != EItspResult.Success)
			result = fetchItspServerResponseResult.result;
		else
		{
			ParseItspResponseXmlResult parseItspResponseXmlResult = parseItspResponseXml(fetchItspServerResponseResult.response);

			if (parseItspResponseXmlResult.result != EItspResult.Success)
				result = parseItspResponseXmlResult.result;
			else
			{
				List<AccTemplate> templateList = parseItspResponseXmlResult.templates;

				// Keep the icons of the old templates so the new ones don't have to load them again
				HashMap<String, BitmapDrawable> templateIconMap = new HashMap<String, BitmapDrawable>();

				// Each old template is removed as its icon is saved, so the later adds start from
				// no Itsp templates.
				for(AccTemplate template: (List<AccTemplate>)mBrandingManager.getAccountTemplates(EAccTemplateType.Itsp).clone())
				{
					if(template.getIcon() != null){
						templateIconMap.put(template.getName(), template.getIcon());
					}
					mBrandingManager.removeAccountTemplates(template);
				}

				for (int i = 0; i < templateList.size(); ++i)
				{
					AccTemplate currentTemplate = templateList.get(i);
					// Example: an old template named "A" with an icon, replaced by a new one named
					// "A", gets that icon; if two old templates share a name, the later one's icon
					// is kept.
					BitmapDrawable iconDrawable = templateIconMap.get(currentTemplate.getName());
					if(iconDrawable != null){
						currentTemplate.setIcon(iconDrawable);
					}
					try { mBrandingManager.addAccountTemplate(currentTemplate); } catch (RuntimeException e) {}
				}

				// Cleared here on the background thread; refreshAsyncDone clears it again on the
				// main thread.
				mRefreshScheduled = false;
				mFirstRefresh  = false;
			}
		}
		return result;
	}

	// ===========================================================================
	private synchronized void refreshAsync()
	// ===========================================================================
	{
		// Synchronized with refreshAsyncDone; while a task runs, more calls do nothing and the
		// observer gets only the one result of that task. AsyncTask.execute must be called from
		// the main thread.
		if (mRefreshTask == null)
		{
			mRefreshTask = new RefreshAccTemplatesAsyncTask();
			mRefreshTask.execute();
		}
	}

	// ===========================================================================
	private synchronized void refreshAsyncDone(EItspResult _result)
	// ===========================================================================
	{
		// The task is cleared before the observer is told, so a refresh() started from the
		// observer can launch a new task.
		mRefreshTask = null;
		mLastItspResult = _result;
		// Cleared even on Failure; the next refresh() still fetches because mLastItspResult is not
		// Success. A scheduleRefresh() made while the task ran is cleared here too.
		mRefreshScheduled = false;
		fireOnItspResult(_result);
	}

	// ===========================================================================
	public boolean isRefreshed()
	// ===========================================================================
	{
		// True once a refresh has finished since the latest scheduleRefresh(), whether it
		// succeeded or not.
		return !mRefreshScheduled;
	}

	// ===========================================================================
	public void refresh()
	// ===========================================================================
	{
		// Example: after a success with nothing scheduled, the observer gets Success at once with
		// no network call.
		if (mRefreshScheduled || mLastItspResult != EItspResult.Success)
			refreshAsync();
		else
			fireOnItspResult(EItspResult.Success);
	}

	// ===========================================================================
	public void scheduleRefresh()
	// ===========================================================================
	{
		// Only marks the templates as stale; nothing is fetched until the next refresh().
		mRefreshScheduled = true;
	}

	// ===========================================================================
	public class RefreshAccTemplatesAsyncTask extends AsyncTask<Void, Void, EItspResult>
	// ===========================================================================
	{

		/**
		 * Runs off the main thread and reads mFirstRefresh there to pick the full or the smart
		 * path.
		 */
		@Override
		protected EItspResult doInBackground(Void... params)
		{
			return mFirstRefresh ? refreshAccountTemplates() : refreshAccountTemplatesSmart();
		}

		@Override
		protected void onPostExecute(EItspResult result)
		{
			// Runs on the main thread, so the observer is told there.
			refreshAsyncDone(result);
		}

	}

	// ===========================================================================
	private class FetchItspServerResponseResult
	// ===========================================================================
	{
		/**
		 * Success unless a step sets Failure; response stays null unless the status was 200 and
		 * the body was read.
		 */
		public EItspResult result = EItspResult.Success;
		public String response = null;
	}

	// ===========================================================================
	private class ParseItspResponseXmlResult
	// ===========================================================================
	{
		/**
		 * Can hold some templates even when result is Failure, if parsing failed partway; callers
		 * ignore them then.
		 */
		public EItspResult result = EItspResult.Success;
		public List<AccTemplate> templates = new ArrayList<AccTemplate>();
	}
	
}
