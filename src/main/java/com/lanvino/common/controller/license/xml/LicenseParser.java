/*
 * Builds and reads the XML documents of a license exchange on Android. serializeRequest writes a
 * licenseRequest document from a LicenseRequest using XmlSerializer. parseResponse and
 * parseResponseError read a clientLicense or error document with the android.sax element tree.
 * They register listeners on a RootElement, then one Xml.parse call runs those listeners, which
 * fill a result object they captured. Element and attribute names come from the public static
 * string fields, and some of them (version, language, state, type) serve both the written request
 * and the parsed response. Each call builds its own objects, so calls share nothing except those
 * name fields.
 */
package com.lanvino.common.controller.license.xml;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Xml;

import com.lanvino.common.controller.license.xml.element.CanonicalizationMethod;
import com.lanvino.common.controller.license.xml.element.ClientLicense;
import com.lanvino.common.controller.license.xml.element.DigestMethod;
import com.lanvino.common.controller.license.xml.element.Hardware;
import com.lanvino.common.controller.license.xml.element.Item;
import com.lanvino.common.controller.license.xml.element.KeyInfo;
import com.lanvino.common.controller.license.xml.element.LicenseRequest;
import com.lanvino.common.controller.license.xml.element.MachineInformation;
import com.lanvino.common.controller.license.xml.element.Message;
import com.lanvino.common.controller.license.xml.element.Reference;
import com.lanvino.common.controller.license.xml.element.Refresh;
import com.lanvino.common.controller.license.xml.element.Signature;
import com.lanvino.common.controller.license.xml.element.SignatureMethod;
import com.lanvino.common.controller.license.xml.element.SignedInfo;
import com.lanvino.common.controller.license.xml.element.Transform;
import com.lanvino.common.controller.license.xml.element.Transforms;
import com.lanvino.common.controller.license.xml.element.X509Data;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds only static helpers and name fields; no instance is needed or kept.
 */
public class LicenseParser {

	//Request element names
	public static String LICENSEREQUEST	= "licenseRequest";
	/**
	 * Written as an attribute on the request root and read as an attribute on the response root.
	 */
	public static String VERSION		= "version";
	public static String LICENSEMODE	= "licenseMode";
	public static String LANGUAGE		= "language";
	public static String MACHINEHASH	= "machineHash";
	public static String MACHINENAME	= "machineName";
	public static String INSTANCEKEY	= "instanceKey";
	public static String USERPORTIONAOR	= "userPortionAor";
	public static String KEY			= "key";
	public static String BRAND			= "brand";
	public static String CLIENTVERSION	= "clientVersion";
	public static String CLIENTTIME 	= "clientTime";
	public static String MACHINEINFORMATION = "machineInformation";
	public static String HARDDISKSN 	= "harddiskSn";
	public static String HARDDISKPNPID 	= "harddiskPnpId";
	public static String MOTHERBOARD 	= "motherboard";
	public static String MACADDRESS		= "macAddress";
	public static String HARDWARE		= "hardware";	
	public static String ITEM			= "item";
	/**
	 * Used as the attribute name on both hardware item elements and account elements.
	 */
	public static String TYPE			= "type";
	public static String CERTIFICATEID	= "certificateId";
	public static String MAXIMUMSUBSCRIBERS	= "maximumSubscribers";
	public static String ACCOUNTS		= "accounts";
	public static String ACCOUNT		= "account";
	public static String KEYSOURCEURL	= "keySourceUrl";
	
	//Response element names	
	public static String CLIENTLICENSE             = "clientLicense";
	/**
	 * Read as a root attribute of the response and written as an attribute of each account in the
	 * request.
	 */
	public static String STATE			= "state";
	public static String EXPIRES		= "expires";
	public static String DURATION		= "duration";
	public static String REFRESH		= "refresh";
	public static String INITIALCHECKDELAYSECONDS 	 = "initialCheckDelaySeconds";
	public static String MINIMUMCHECKINTERVALSECONDS = "minimumCheckIntervalSeconds";
	public static String CHECKINTERVALRANGEPERCENT	 = "checkIntervalRangePercent";
	public static String MESSAGE					 = "message";
	public static String TEXT						 = "text";
	public static String URLDESCRIPTION				 = "urlDescription";
	public static String ERRORCODE					 = "errorCode";
	
	//Response signature element names
	public static String SIGNATURE		= "Signature";
	public static String SIGNEDINFO		= "SignedInfo";
	public static String CANONICALIZATIONMETHOD	= "CanonicalizationMethod";
	public static String ALGORITHM		= "Algorithm";
	public static String SIGNATUREMETHOD= "SignatureMethod";
	public static String REFERENCE		= "Reference";
	public static String URI			= "URI";
	public static String TRANSFORMS		= "Transforms";
	public static String TRANSFORM		= "Transform";
	public static String DIGESTMETHOD 	= "DigestMethod";
	public static String DIGESTVALUE	= "DigestValue";
	public static String SIGNATUREVALUE	= "SignatureValue";
	public static String KEYINFO		= "KeyInfo";
	public static String X509DATA		= "X509Data";
	public static String X509CERTIFICATE = "X509Certificate";
	
	//Error response element names
	public static String ERROR 			= "error";
	public static String URL			= "URL";
	public static String CONSTRAINTS	= "constraints";
	
	//Namespace names
	public static String XML_NAMESPACE_NAME = "xmlns";
	/**
	 * Namespace URI that every signature lookup in parseResponse passes to getChild, so signature
	 * elements outside this namespace are not matched.
	 */
	public static String XML_SIGNATURE_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";
	public static String XML_SCHEMA_NAMESPACE_NAME = "xmlns:xsd";
	public static String XML_SCHEMA_NAMESPACE_VALUE = "http://www.w3.org/2001/XMLSchema";
	public static String XML_SCHEMA_INSTANCE_NAMESPACE_NAME = "xmlns:xsi";
	public static String XML_SCHEMA_INSTANCE_NAMESPACE_VALUE = "http://www.w3.org/2001/XMLSchema-instance";
		
	
	/**
	 * Every listener closes over clientLicense or a sub-object created here before parsing, so the
	 * returned object is complete once Xml.parse returns. Sub-objects are attached up front, so
	 * getters such as getRefresh or getSignature return objects even when the matching element is
	 * absent, and their fields then keep their initial values. Malformed XML and numeric fields
	 * whose text is not a number both end the parse with an exception.
	 */
	public static ClientLicense parseResponse(String response) throws Exception {
		
		final ClientLicense clientLicense = new ClientLicense();
		
		// getChild with only a local name matches children in the empty namespace, so response
		// elements must not carry a default namespace.
		RootElement root = new RootElement(CLIENTLICENSE);		
		root.setStartElementListener(
			    new StartElementListener() {		    	
			      public void start(Attributes attributes) {
			      
			    	  // Extract packet attributes
			    	  clientLicense.setState(attributes.getValue(STATE));
			    	  // A missing version attribute gives null, and new Integer(null) throws
			    	  // NumberFormatException, which stops the whole parse.
			    	  clientLicense.setVersion(new Integer(attributes.getValue(VERSION)));
			    	  clientLicense.setLanguage(attributes.getValue(LANGUAGE));			    	 
			      }
		});		
		
		// The listener fires only for machineHash directly under the root; an element of the same
		// name nested deeper is not matched.
		Element machineHash = root.getChild(MACHINEHASH);
		// EndTextElementListener receives the element's body text once its end tag is reached.
		machineHash.setEndTextElementListener(
				    new EndTextElementListener() {
				    	public void end(String text) {
				    		// Store in our completed packet
				    		clientLicense.setMachineHash(text);
				    	}
		});

		Element machinehName = root.getChild(MACHINENAME);
		machinehName.setEndTextElementListener(
				    new EndTextElementListener() {
				    	public void end(String text) {
				    		// Store in our completed packet
				    		clientLicense.setMachineName(text);
				    	}
		});
		
		Element instanceKey = root.getChild(INSTANCEKEY);
		instanceKey.setEndTextElementListener(
				    new EndTextElementListener() {
				    	public void end(String text) {
				    		// Store in our completed packet
				    		clientLicense.setInstanceKey(text);
				    	}
		});		
		
		Element userPortionAor = root.getChild(USERPORTIONAOR);
		userPortionAor.setEndTextElementListener(
				    new EndTextElementListener() {
				    	public void end(String text) {
				    		// Store in our completed packet
				    		clientLicense.setUserPortionAor(text);
				    	}
		});
		
		Element brand = root.getChild(BRAND);
		brand.setEndTextElementListener(
				    new EndTextElementListener() {
				    	public void end(String text) {
				    		// Store in our completed packet
				    		clientLicense.setBrand(text);
				    	}
		});
		
		Element key = root.getChild(KEY);
		key.setEndTextElementListener(
				    new EndTextElementListener() {
				    	public void end(String text) {
				    		// Store in our completed packet
				    		clientLicense.setKey(text);
				    	}
		});
		
		// Text must parse as an int, so "3600" gives 3600, while empty text or a value above
		// Integer.MAX_VALUE throws NumberFormatException.
		Element expires = root.getChild(EXPIRES);
		expires.setEndTextElementListener(
				    new EndTextElementListener() {
				    	public void end(String text) {
				    		// Store in our completed packet
				    		clientLicense.setExpires(new Integer(text));
				    	}
		});
		
		Element duration = root.getChild(DURATION);
		duration.setEndTextElementListener(
				    new EndTextElementListener() {
				    	// Same int rule as expires: the duration text must be a whole number
				    	// within int range.
				    	public void end(String text) {
				    		// Store in our completed packet
				    		clientLicense.setDuration(new Integer(text));
				    	}
		});
		
		Element clientVersion = root.getChild(CLIENTVERSION);
		clientVersion.setEndTextElementListener(
				    new EndTextElementListener() {
				    	public void end(String text) {
				    		// Store in our completed packet
				    		clientLicense.setClientVersion(text);
				    	}
		});
		
		Element clientTime = root.getChild(CLIENTTIME);
		clientTime.setEndTextElementListener(
				    new EndTextElementListener() {
				    	// Parsed as a 64-bit long, so values beyond int range are accepted here,
				    	// unlike expires and duration.
				    	public void end(String text) {
				    		// Store in our completed packet
				    		clientLicense.setClientTime(new Long(text));
				    	}
		});
		
		Element certificateId = root.getChild(CERTIFICATEID);
		certificateId.setEndTextElementListener(
				    new EndTextElementListener() {
				    	// certificateId must be int text, matching how serializeRequest writes it
				    	// with String.valueOf.
				    	public void end(String text) {
				    		// Store in our completed packet
				    		clientLicense.setCertificateId(new Integer(text));
				    	}
		});		
				
		// Attached before parsing so clientLicense always carries a Refresh; its three values come
		// only from attributes of the refresh element.
		final Refresh refresh = new Refresh();
		clientLicense.setRefresh(refresh);
		
		Element refreshs = root.getChild(REFRESH);
		refreshs.setStartElementListener(
			    new StartElementListener() {		    	
			      public void start(Attributes attributes) {
			      
			    	  // Extract packet attributes
			    	  refresh.setInitialCheckDelaySeconds(new Integer(attributes.getValue(INITIALCHECKDELAYSECONDS)));
			    	  refresh.setMinimumCheckIntervalSeconds(new Integer(attributes.getValue(MINIMUMCHECKINTERVALSECONDS)));
			    	  refresh.setCheckIntervalRangePercent(new Integer(attributes.getValue(CHECKINTERVALRANGEPERCENT)));			    	 
			      }
		});	
		
		// Message children are registered under the message element, so text, urlDescription and
		// errorCode are read only when nested there.
		final Message message = new Message();
		clientLicense.setMessage(message);
		
		Element messages = root.getChild(MESSAGE);
		
		Element msgText = messages.getChild(TEXT);
		msgText.setEndTextElementListener(
				    new EndTextElementListener() {
				    	public void end(String text) {
				    		// Store in our completed packet
				    		message.setText(text);
				    	}
		});
		
		Element msgUrlDescription = messages.getChild(URLDESCRIPTION);
		msgUrlDescription.setEndTextElementListener(
				    new EndTextElementListener() {
				    	public void end(String text) {
				    		// Store in our completed packet
				    		message.setUrlDescription(text);
				    	}
		});
		
		Element msgErrorCode = messages.getChild(ERRORCODE);
		msgErrorCode.setEndTextElementListener(
				    new EndTextElementListener() {
				    	public void end(String text) {
				    		// Store in our completed packet
				    		message.setErrorCode(new Integer(text));
				    	}
		});		
		
		// Read back from the response, where the request writes the same nested structure from
		// serializeRequest.
		final MachineInformation machineInformation = new MachineInformation();
		clientLicense.setMachineInformation(machineInformation);
		
		Element machineInformations = root.getChild(MACHINEINFORMATION);
		
		Element machineInformationHarddiskSn = machineInformations.getChild(HARDDISKSN);
		machineInformationHarddiskSn.setEndTextElementListener(
				    new EndTextElementListener() {
				    	public void end(String text) {
				    		// Store in our completed packet
				    		machineInformation.setHarddiskSn(text);
				    	}
		});
		
		Element machineInformationHarddiskPnpId = machineInformations.getChild(HARDDISKPNPID);
		machineInformationHarddiskPnpId.setEndTextElementListener(
				    new EndTextElementListener() {
				    	public void end(String text) {
				    		// Store in our completed packet
				    		machineInformation.setHarddiskPnpId(text);
				    	}
		});			
		
		Element machineInformationMotherboard = machineInformations.getChild(MOTHERBOARD);
		machineInformationMotherboard.setEndTextElementListener(
				    new EndTextElementListener() {
				    	public void end(String text) {
				    		// Store in our completed packet
				    		machineInformation.setMotherboard(text);
				    	}
		});
		
		Element machineInformationMacAddress = machineInformations.getChild(MACADDRESS);
		machineInformationMacAddress.setEndTextElementListener(
				    new EndTextElementListener() {
				    	public void end(String text) {
				    		// Store in our completed packet
				    		machineInformation.setMacAddress(text);
				    	}
		});		
		
		final Hardware hardware = new Hardware();
		machineInformation.setHardware(hardware);	
		
		Element hardwares = machineInformations.getChild(HARDWARE);
		
		// One scratch Item is shared by both listeners below. The start listener sets its type,
		// and the end listener sets its content and then adds it.
		final Item item = new Item();
		
		Element items = hardwares.getChild(ITEM);
		items.setStartElementListener(
			    new StartElementListener() {		    	
			      public void start(Attributes attributes) {
			      
			    	  // Extract packet attributes into temporary storage
			    	  item.setType(attributes.getValue(TYPE));		    	 
			      }
		});		
		items.setEndTextElementListener(
			    new EndTextElementListener() {
			    	public void end(String text) {
			    		
			    		item.setContent(text);
			    		// The copy is added instead of the scratch instance, because the next item
			    		// overwrites this same object. For example, type="a" with text x followed
			    		// by type="b" with text y adds (a,x) and then (b,y).
			    		hardware.addItem(item.copy());
			    		
			    	}
		});						
						
		final Signature signature = new Signature();
		clientLicense.setSignature(signature);
		
		// Only a Signature element in the xmldsig namespace directly under clientLicense matches;
		// a Signature without that namespace is ignored.
		Element signatures = root.getChild(XML_SIGNATURE_NAMESPACE, SIGNATURE);
		
		Element signatureValue = signatures.getChild(XML_SIGNATURE_NAMESPACE, SIGNATUREVALUE);
		signatureValue.setEndTextElementListener(
				    new EndTextElementListener() {
				    	public void end(String text) {
				    		// Store in our completed packet
				    		signature.setSignatureValue(text);
				    	}
		});
		
		// Listeners are registered here before SignatureValue's would be in document terms, but
		// registration order does not matter; callbacks follow the order of elements in the
		// response.
		final SignedInfo signedInfo = new SignedInfo();
		signature.setSignedInfo(signedInfo);
		
		Element signedInfos = signatures.getChild(XML_SIGNATURE_NAMESPACE, SIGNEDINFO);
		
		final CanonicalizationMethod canonicalizationMethod = new CanonicalizationMethod();
		signedInfo.setCanonicalizationMethod(canonicalizationMethod);
		
		Element canonicalizationMethods = signedInfos.getChild(XML_SIGNATURE_NAMESPACE, CANONICALIZATIONMETHOD);
		canonicalizationMethods.setStartElementListener(
			    new StartElementListener() {		    	
			      public void start(Attributes attributes) {
			      
			    	  // Extract packet attributes
			    	  canonicalizationMethod.setAlgorithm(attributes.getValue(ALGORITHM));		    	 
			      }
		});
		
		final SignatureMethod signatureMethod = new SignatureMethod(); 
		signedInfo.setSignatureMethod(signatureMethod);
		
		Element signatureMethods = signedInfos.getChild(XML_SIGNATURE_NAMESPACE, SIGNATUREMETHOD);
		signatureMethods.setStartElementListener(
			    new StartElementListener() {		    	
			      public void start(Attributes attributes) {
			      
			    	  // Extract packet attributes
			    	  signatureMethod.setAlgorithm(attributes.getValue(ALGORITHM));		    	 
			      }
		});
		
		// A single Reference object receives every matching Reference element, so if several
		// appear, the last one's values win.
		final Reference reference = new Reference();
		signedInfo.setReference(reference);
		
		Element references = signedInfos.getChild(XML_SIGNATURE_NAMESPACE, REFERENCE);
		references.setStartElementListener(
			    new StartElementListener() {		    	
			      public void start(Attributes attributes) {
			    	  
			    	  reference.setURI(attributes.getValue(URI));		    	 
			      }
		});				
		
			
		final Transforms transforms = new Transforms();
		reference.setTransforms(transforms);
		
		Element transformss = references.getChild(XML_SIGNATURE_NAMESPACE, TRANSFORMS);
		
		// One Transform object is shared, so with two Transform elements only the second one's
		// Algorithm is kept.
		final Transform transform = new Transform();
		transforms.setTransform(transform);
		
		Element transformElement = transformss.getChild(XML_SIGNATURE_NAMESPACE, TRANSFORM);
		transformElement.setStartElementListener(
			    new StartElementListener() {		    	
			      public void start(Attributes attributes) {			      
			    	  transform.setAlgorithm(attributes.getValue(ALGORITHM));		    	 
			      }
		});
		
		final DigestMethod digestMethod = new DigestMethod();
		reference.setDigestMethod(digestMethod);
		
		Element digestMethods = references.getChild(XML_SIGNATURE_NAMESPACE, DIGESTMETHOD);
		digestMethods.setStartElementListener(
			    new StartElementListener() {		    	
			      public void start(Attributes attributes) {
			    	  digestMethod.setAlgorithm(attributes.getValue(ALGORITHM));		    	 
			      }
		});		
		
		// DigestValue is read as raw text and stored unchanged; nothing here decodes or checks it.
		Element digestValue = references.getChild(XML_SIGNATURE_NAMESPACE, DIGESTVALUE);
		digestValue.setEndTextElementListener(
				    new EndTextElementListener() {
				    	public void end(String text) {
				    		// Store in our completed packet
				    		reference.setDigestValue(text);
				    	}
		});		
		
		final KeyInfo keyInfo = new KeyInfo();
		signature.setKeyInfo(keyInfo);
		
		Element keyInfos = signatures.getChild(XML_SIGNATURE_NAMESPACE, KEYINFO);
		
		final X509Data x509Data = new X509Data();
		keyInfo.setX509Data(x509Data);
		
		Element x509Datas = keyInfos.getChild(XML_SIGNATURE_NAMESPACE, X509DATA);
		// Only the first-level path KeyInfo/X509Data/X509Certificate under Signature is matched,
		// and its text is stored as-is.
		Element x509Certificates = x509Datas.getChild(XML_SIGNATURE_NAMESPACE, X509CERTIFICATE);
		x509Certificates.setEndTextElementListener(
				    new EndTextElementListener() {
				    	public void end(String text) {
				    		// Store in our completed packet
				    		x509Data.setX509Certificate(text);
				    	}
		});		
		
		// getBytes uses the platform default charset, which is UTF-8 on Android and matches the
		// encoding passed to the parser. The parse is synchronous, so every listener above has run
		// before the return.
		Xml.parse(new ByteArrayInputStream(response.getBytes()), Xml.Encoding.UTF_8, root.getContentHandler());
		
		return clientLicense;
	}
	
	/**
	 * The same listener-tree approach as parseResponse, but for an error root. Error is fully
	 * qualified because, without an import, the simple name would mean java.lang.Error.
	 */
	public static com.lanvino.common.controller.license.xml.element.Error parseResponseError(String response) throws Exception {

		// Captured by the listeners below; fields stay at their initial values when their elements
		// are absent.
		final com.lanvino.common.controller.license.xml.element.Error error = new com.lanvino.common.controller.license.xml.element.Error();	
		
		RootElement root = new RootElement(ERROR);
		
		Element errorText = root.getChild(TEXT);
		errorText.setEndTextElementListener(
			    new EndTextElementListener() {
			    	public void end(String text) {
			    		// Store in our completed packet
			    		error.setText(text);
			    	}
		});
		
		// Matches an element literally named "URL" in upper case, directly under error.
		Element errorUrl = root.getChild(URL);
		errorUrl.setEndTextElementListener(
				    new EndTextElementListener() {
				    	public void end(String text) {
				    		// Store in our completed packet
				    		error.setUrl(text);
				    	}
		});
		
		Element errorErrorCode = root.getChild(ERRORCODE);
		errorErrorCode.setEndTextElementListener(
				    new EndTextElementListener() {
				    	// A non-numeric or empty errorCode throws NumberFormatException out of
				    	// this method.
				    	public void end(String text) {
				    		// Store in our completed packet
				    		error.setErrorCode(new Integer(text));
				    	}
		});		
		
		// The root must be named error for any of the listeners above to fire.
		Xml.parse(new ByteArrayInputStream(response.getBytes()), Xml.Encoding.UTF_8, root.getContentHandler());

		return error;
	}	
	
	/**
	 * Writes elements in a fixed order with no namespace. getMachineInformation() and its
	 * getHardware() are dereferenced without checks, so both must be non-null. Text values are
	 * escaped by the serializer, so characters such as < and & in field values are safe to pass.
	 */
	public static String serializeRequest(LicenseRequest licenseRequest) throws Exception {
		
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter sw = new StringWriter();
		serializer.setOutput(sw);
				
		// Writes an XML declaration naming UTF-8 with standalone set; the StringWriter holds
		// characters, so the encoding is only declared here, not applied.
		serializer.startDocument("UTF-8", Boolean.valueOf(true));
		
		serializer.startTag("", LICENSEREQUEST);
		// Attributes must be written right after startTag and before any text, which XmlSerializer
		// requires; that is why version, licenseMode and language come first.
		serializer.attribute("", VERSION, String.valueOf(licenseRequest.getVersion()));
		serializer.attribute("", LICENSEMODE, licenseRequest.getLicenseMode());
		serializer.attribute("", LANGUAGE, licenseRequest.getLanguage());
	
		serializer.startTag("", MACHINEHASH);
		serializer.text(licenseRequest.getMachineHash());
		serializer.endTag("", MACHINEHASH);
		
		serializer.startTag("", MACHINENAME);
		serializer.text(licenseRequest.getMachineName());
		serializer.endTag("", MACHINENAME);
		
		serializer.startTag("", INSTANCEKEY);
		serializer.text(licenseRequest.getInstanceKey());
		serializer.endTag("", INSTANCEKEY);
				
		serializer.startTag("", USERPORTIONAOR);
		serializer.text(licenseRequest.getUserPortionAor());
		serializer.endTag("", USERPORTIONAOR);
						
		serializer.startTag("", KEY);
		serializer.text(licenseRequest.getKey());
		serializer.endTag("", KEY);
		
		serializer.startTag("", BRAND);
		serializer.text(licenseRequest.getBrand());
		serializer.endTag("", BRAND);
				
		serializer.startTag("", CLIENTVERSION);
		serializer.text(licenseRequest.getClientVersion());
		serializer.endTag("", CLIENTVERSION);		
			
		serializer.startTag("", CLIENTTIME);
		// The client time is written as its decimal string, the same form parseResponse reads back
		// as a long.
		serializer.text(String.valueOf(licenseRequest.getClientTime()));
		serializer.endTag("", CLIENTTIME);	
		
		serializer.startTag("", MACHINEINFORMATION);
		
		serializer.startTag("", HARDDISKSN);	
		serializer.text(licenseRequest.getMachineInformation().getHarddiskSn());
		serializer.endTag("", HARDDISKSN);		
		
		serializer.startTag("", HARDDISKPNPID);	
		serializer.text(licenseRequest.getMachineInformation().getHarddiskPnpId());
		serializer.endTag("", HARDDISKPNPID);
		
		serializer.startTag("", MOTHERBOARD);	
		serializer.text(licenseRequest.getMachineInformation().getMotherboard());
		serializer.endTag("", MOTHERBOARD);	
			
		serializer.startTag("", MACADDRESS);	
		serializer.text(licenseRequest.getMachineInformation().getMacAddress());
		serializer.endTag("", MACADDRESS);	
		
		serializer.startTag("", HARDWARE);	
		
		// Counts from 0 to getItemCount(); with zero items the hardware element is written empty.
		for (int i = 0; i< licenseRequest.getMachineInformation().getHardware().getItemCount(); i++) {			
			
			serializer.startTag("", ITEM);
			// The type attribute is written before the text, because XmlSerializer rejects
			// attributes once content has started.
			serializer.attribute("", TYPE, licenseRequest.getMachineInformation().getHardware().getItem(i).getType());			
			serializer.text(licenseRequest.getMachineInformation().getHardware().getItem(i).getContent());
			serializer.endTag("", ITEM);
			
		}

		// Closing tags follow reverse nesting order, hardware inside machineInformation.
		serializer.endTag("", HARDWARE);	
		serializer.endTag("", MACHINEINFORMATION);
	
		serializer.startTag("", CERTIFICATEID);
		serializer.text(String.valueOf(licenseRequest.getCertificateId()));
		serializer.endTag("", CERTIFICATEID);
		
		// The element is omitted when getMaximumSubscribers() equals the string "-1"; a null value
		// throws here because equals is called on it.
		if(!licenseRequest.getMaximumSubscribers().equals("-1")) {
			
			serializer.startTag("", MAXIMUMSUBSCRIBERS);
			serializer.text(String.valueOf(licenseRequest.getMaximumSubscribers()));
			serializer.endTag("", MAXIMUMSUBSCRIBERS);
		}
		
		
		// Both null and an empty list skip the element, so an empty accounts wrapper is never
		// written.
		if(licenseRequest.getAccounts() != null && licenseRequest.getAccounts().size() > 0) {
			
			serializer.startTag("", ACCOUNTS);
			for(LicenseRequest.AccountInfo element : licenseRequest.getAccounts()) {
			
				serializer.startTag("", ACCOUNT);
				// Both attributes go out before the user text, for the same serializer rule as the
				// item type.
				serializer.attribute("", TYPE, element.getType());
				serializer.attribute("", STATE, element.getState());
				serializer.text(element.getUser());
				serializer.endTag("", ACCOUNT);
			}
			serializer.endTag("", ACCOUNTS);
		}
		
		// TextUtils.isEmpty is true for both null and "", so either one leaves keySourceUrl out.
		if(!TextUtils.isEmpty(licenseRequest.getKeySourceUrl())) {
			
			serializer.startTag("", KEYSOURCEURL);
			serializer.text(licenseRequest.getKeySourceUrl());
			serializer.endTag("", KEYSOURCEURL);
		}
		
		serializer.endTag("", LICENSEREQUEST);
		
		// endDocument closes any open tags and flushes the output to the StringWriter before its
		// contents are read.
		serializer.endDocument();
		
		return sw.toString();
	}
}
