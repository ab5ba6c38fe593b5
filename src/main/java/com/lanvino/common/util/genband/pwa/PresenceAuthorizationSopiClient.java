/*
 * Sends one of three SOAP 1.1 presence-authorization operations: addAuthorizedUser, addBannedUser
 * or addPoliteBlockedUser. Each carries a single PresenceAuthorizationUserDO whose name is the
 * user to authorize, ban or politely block. Each public method builds the data object, wraps it in
 * an RPC object named after its operation in the url namespace, registers the type mapping and
 * calls SopiClient.call against the PresenceAuthorizationUserService endpoint. The three methods
 * differ only in the operation name. A socket timeout becomes the localized tSocketTimeout
 * message, and every other exception is rewrapped as a GenbandException carrying just its message.
 */
package com.lanvino.common.util.genband.pwa;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.SopiClient;

import java.net.SocketTimeoutException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class PresenceAuthorizationSopiClient {

    /**
     * Used both as the parameter name and as the envelope mapping name, so the two always match.
     */
    private static String PRESENCE_AUTHORIZATION_USER_DO = "PresenceAuthorizationUserDO";
    private static String ADD_AUTHORIZED_USER_REQUEST = "addAuthorizedUser";
    private static String ADD_BANNED_USER_REQUEST = "addBannedUser";
    private static String ADD_POLITE_BLOCKED_USER_REQUEST = "addPoliteBlockedUser";
    private static String PRESENCE_AUTHORIZATION_USER_SERVICE = "PresenceAuthorizationUserService";
    
    /**
     * Marks authUser as authorized. The method returns normally only if SopiClient.call threw
     * nothing, since no response is read.
     */
    public static void addAuthorizedUserRequest(String username, String password, String url, String authUser,
                                        String serverName, boolean ignoreWrongServerName)
                                                throws GenbandException {

        PresenceAuthorizationUserDO paudo = new PresenceAuthorizationUserDO();
        // Index 0 is the object's only property, name, and the value must be a String or null or
        // setProperty's cast fails.
        paudo.setProperty(0, authUser);

        PropertyInfo prop = new PropertyInfo();
        prop.setName(PRESENCE_AUTHORIZATION_USER_DO);
        prop.setValue(paudo);
        prop.setType(paudo.getClass());

        SoapObject rpc = new SoapObject(url, ADD_AUTHORIZED_USER_REQUEST);
        rpc.addProperty(prop);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);
        // Registers PresenceAuthorizationUserDO under its element name in the url namespace so the
        // envelope can serialize it through its KvmSerializable properties.
        envelope.addMapping(url, PRESENCE_AUTHORIZATION_USER_DO, new PresenceAuthorizationUserDO().getClass());

        try {
            
            // Both endpoint arguments are url followed by the service name.
            SopiClient.call(envelope, url, ADD_AUTHORIZED_USER_REQUEST, username,
                    password, url + PRESENCE_AUTHORIZATION_USER_SERVICE, url
                            + PRESENCE_AUTHORIZATION_USER_SERVICE, serverName,
                    ignoreWrongServerName);

            // Reached, and logged, only after call returns without an exception.
            Log.d("PresenceAuthorizationSopiClient", "Request finished.");

        } catch (SocketTimeoutException ex) {
            throw new GenbandException(Utils.getResourceString("tSocketTimeout"));
        } catch (Exception ex) {
            // A GenbandException thrown by call is also caught here and rebuilt from its message
            // alone.
            throw new GenbandException(ex.getMessage());
        }
    }
    
    /**
     * Same flow as addAuthorizedUserRequest, but with the operation addBannedUser and banUser as
     * the name.
     */
    public static void addBannedUserRequest(String username, String password, String url, String banUser,
                                        String serverName, boolean ignoreWrongServerName)
                                                throws GenbandException {

        PresenceAuthorizationUserDO paudo = new PresenceAuthorizationUserDO();
        paudo.setProperty(0, banUser);

        PropertyInfo prop = new PropertyInfo();
        prop.setName(PRESENCE_AUTHORIZATION_USER_DO);
        prop.setValue(paudo);
        prop.setType(paudo.getClass());

        SoapObject rpc = new SoapObject(url, ADD_BANNED_USER_REQUEST);
        rpc.addProperty(prop);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);
        envelope.addMapping(url, PRESENCE_AUTHORIZATION_USER_DO, new PresenceAuthorizationUserDO().getClass());

        try {
            
            SopiClient.call(envelope, url, ADD_BANNED_USER_REQUEST, username,
                    password, url + PRESENCE_AUTHORIZATION_USER_SERVICE, url
                            + PRESENCE_AUTHORIZATION_USER_SERVICE, serverName,
                    ignoreWrongServerName);

            Log.d("PresenceAuthorizationSopiClient", "Request finished.");

        } catch (SocketTimeoutException ex) {
            throw new GenbandException(Utils.getResourceString("tSocketTimeout"));
        } catch (Exception ex) {
            throw new GenbandException(ex.getMessage());
        }
    }
    
    /**
     * Same flow again, with the operation addPoliteBlockedUser and politeBlockedUser as the name.
     */
    public static void addPoliteBlockedUserRequest(String username, String password, String url, String politeBlockedUser,
                                        String serverName, boolean ignoreWrongServerName)
                                                throws GenbandException {

        PresenceAuthorizationUserDO paudo = new PresenceAuthorizationUserDO();
        paudo.setProperty(0, politeBlockedUser);

        PropertyInfo prop = new PropertyInfo();
        prop.setName(PRESENCE_AUTHORIZATION_USER_DO);
        prop.setValue(paudo);
        prop.setType(paudo.getClass());

        SoapObject rpc = new SoapObject(url, ADD_POLITE_BLOCKED_USER_REQUEST);
        rpc.addProperty(prop);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);
        envelope.addMapping(url, PRESENCE_AUTHORIZATION_USER_DO, new PresenceAuthorizationUserDO().getClass());

        try {
            
            SopiClient.call(envelope, url, ADD_POLITE_BLOCKED_USER_REQUEST, username,
                    password, url + PRESENCE_AUTHORIZATION_USER_SERVICE, url
                            + PRESENCE_AUTHORIZATION_USER_SERVICE, serverName,
                    ignoreWrongServerName);

            Log.d("PresenceAuthorizationSopiClient", "Request finished.");

        } catch (SocketTimeoutException ex) {
            throw new GenbandException(Utils.getResourceString("tSocketTimeout"));
        } catch (Exception ex) {
            throw new GenbandException(ex.getMessage());
        }
    }
}
