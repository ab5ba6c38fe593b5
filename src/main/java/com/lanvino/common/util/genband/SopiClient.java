/*
 * Makes SOAP calls through ksoap2. Each request carries Basic authorization, User-Agent and
 * keep-alive HTTP headers, plus two SOAP headers: a version element and one holding the device
 * locale. It is sent to the given service URL with the given SOAP action. The short call overload
 * builds an empty request for the method and delegates to the full one, and callers can also pass
 * an envelope they filled themselves. The certificate-check flag goes to a static setter just
 * before sending, and all failures propagate as exceptions.
 */
package com.lanvino.common.util.genband;

import android.util.Base64;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.https.BriaSslCertValidationManager;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;

public class SopiClient
{

    private static Element buildSopiLocaleHeader(String namespace)
    {
        // create the locale header.
        Element header = new Element().createElement("SOPI", "locale");
        // The text is the current configuration locale in Locale.toString form, for example
        // "en_US".
        header.addChild(Element.TEXT, Utils.getContext().getResources().getConfiguration().locale.toString());
        return header;
    }

    private static Element buildSopiVersionHeader(String namespace)
    {
        // create the version header.
        Element versionHeader = new Element().createElement(namespace, "version");

        // create sub-element under version header.
        Element sopi = new Element().createElement(namespace, "SOPI");
        sopi.addChild(Element.TEXT, "1.0");

        // add sub element into version header
        versionHeader.addChild(Element.ELEMENT, sopi);
        // The result nests as version, then SOPI with the text 1.0, both in the caller's
        // namespace.
        return versionHeader;
    }

    public static Object call(String nameSpace,
                       String methodName,
                       String userName,
                       String password,
                       String wsdlUrl,
                       String soapAction,
                       String httpUserAgent,
                       boolean ignoreSopiCertVerify) throws Exception
    {
        // Building request SOAP envelope header.
        SoapObject request = new SoapObject(nameSpace, methodName);

        // 110 is the ksoap2 version code for SOAP 1.1 envelopes; the request has no properties, so
        // only the method element is sent.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        envelope.setOutputSoapObject(request);
        return call(envelope, nameSpace, methodName, userName, password, wsdlUrl, soapAction, httpUserAgent, ignoreSopiCertVerify);
    }

    public static Object call(SoapSerializationEnvelope envelope,
                              String nameSpace,
                              String methodName,
                              String userName,
                              String password,
                              String wsdlUrl,
                              String soapAction,
                              String httpUserAgent,
                              boolean ignoreSopiCertVerify) throws Exception
    {
        // Setting up the Authorization header.
        List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
        String authorizationString = getEncodedAuthorizationString(userName, password);
        // Basic authorization carries the Base64 form of "user:password"; for example, "user:pw"
        // becomes "dXNlcjpwdw==".
        headers.add(new HeaderProperty("Authorization", "Basic " + authorizationString));
        headers.add(new HeaderProperty("User-Agent", httpUserAgent));
        headers.add(new HeaderProperty("Connection", "keep-alive"));

        // Building request SOAP envelope header.
        envelope.headerOut = new Element[2];
        envelope.headerOut[0] = buildSopiVersionHeader(nameSpace);
        envelope.headerOut[1] = buildSopiLocaleHeader(nameSpace);

        // log request details
        Log.d("SopiClient", " nameSpace=" + nameSpace + "\n methodName=" + methodName + "\n userName=" + userName + "\n password="
                + (password == null ? "blank" : password.length() + " characters") + "\n authorizationString="
                + authorizationString.length() + " characters" + "\n wsdlUrl=" + wsdlUrl + "\n soapAction=" + soapAction + "\n httpUserAgent="
                + httpUserAgent + "\n ignoreSopiCertVerify=" + ignoreSopiCertVerify);

        // The log above prints only the lengths of the password and the authorization string,
        // never their values. The certificate flag is handed over here, before anything is sent.
        BriaSslCertValidationManager.setIgnoreSopiCertVerify(ignoreSopiCertVerify);

        // Calling client SOAP service.
        HttpTransportSE httpTransport = new HttpTransportSE(wsdlUrl);
        // Sends the envelope and blocks until the reply is parsed back into the same envelope,
        // which getResponse then reads; errors are thrown, not returned.
        httpTransport.call(soapAction, envelope, headers);
       
        // Returning result.
        return envelope.getResponse();
    }

    /**
     * Generates the Base64 encoded Basic authorization string based on the username and password.
     */
    private static String getEncodedAuthorizationString(String userName, String password)
    {
        // A null user or password becomes the text "null" through concatenation; the bytes use the
        // platform default charset.
        String key = userName + ":" + password;
        byte[] keyBytes = key.getBytes();
        // NO_WRAP keeps the result on one line with no trailing newline, which an HTTP header
        // value cannot contain.
        return Base64.encodeToString(keyBytes, Base64.NO_WRAP);

    }

    public static String getProperty(SoapObject object, String propertyName)
    {
        // A null property value reads as an empty string; otherwise the value's toString text is
        // returned.
        return object.getProperty(propertyName) == null ? "" : object.getProperty(propertyName).toString();
    }
}
