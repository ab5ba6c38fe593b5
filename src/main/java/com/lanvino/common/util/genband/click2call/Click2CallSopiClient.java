/*
 * Sends a SOAP 1.1 subscriberClickToCall request. placeCall wraps the calling and called parties
 * in a ClickToCallInputDO and makes it the single parameter of an RPC object in the namespace
 * given by url. It then registers the type mapping on the envelope and hands everything to
 * SopiClient.call. Nothing is returned, and any failure reaches the caller as a GenbandException.
 */
package com.lanvino.common.util.genband.click2call;

import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.SopiClient;

import java.net.SocketTimeoutException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class Click2CallSopiClient {

    private static String CLICKTOCALL_INPUT_DO = "ClickToCallInputDO";
    private static String SUBSCRIBER_CLICKTOCALL_METHOD = "subscriberClickToCall";
    private static String CLICKTOCALL_USER_SERVICE = "ClickToCallUserService";
    
    /**
     * The result of SopiClient.call is not read, so a normal return means only that it threw
     * nothing.
     */
    public static void placeCall(String username, String password, String url,
            String ctcFromParty, String ctcToParty, String serverName,
            boolean ignoreWrongServerName) throws GenbandException {

        // Our request
        ClickToCallInputDO ctcido = new ClickToCallInputDO();
        ctcido.setCtcFromParty(ctcFromParty);
        ctcido.setCtcToParty(ctcToParty);
        PropertyInfo prop = new PropertyInfo();
        prop.setName(CLICKTOCALL_INPUT_DO);
        prop.setValue(ctcido);
        prop.setType(ctcido.getClass());

        SoapObject rpc = new SoapObject(url, SUBSCRIBER_CLICKTOCALL_METHOD);
        rpc.addProperty(prop);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);
        // Maps the ClickToCallInputDO element name in the url namespace to this class, so the
        // envelope can write the parameter through its KvmSerializable properties.
        envelope.addMapping(url, CLICKTOCALL_INPUT_DO, new ClickToCallInputDO().getClass());

        try {
            
            // Both endpoint arguments are url with the service name appended.
            SopiClient.call(envelope, url, SUBSCRIBER_CLICKTOCALL_METHOD, username, password,
                    url + CLICKTOCALL_USER_SERVICE, url + CLICKTOCALL_USER_SERVICE, serverName,
                    ignoreWrongServerName);
            
        } catch (SocketTimeoutException ex) {

            throw new GenbandException(Utils.getResourceString("tSocketTimeout"));

        } catch (Exception ex) {

            // Any other failure is rewrapped keeping only its message, including a
            // GenbandException raised inside call.
            throw new GenbandException(ex.getMessage());
        }
    }
}
