/*
 * Requests an IMRN over the WAM REST interface. placeCall builds a JSON imrnRequest body from
 * realm, source and destination, and sends it with an HTTP PUT to the user's imrn resource with
 * base64 username:password credentials. It then parses the JSON reply into the caller's
 * ImrnResponseDO and maps the HTTP status to an exception. Parsing runs before processResponse
 * because the 400 branch reads the service statusCode that parsing stores. Results reach the
 * caller only through irdo, which may be partly filled even when an exception is thrown.
 */
package com.lanvino.common.util.genband.ssd;

import com.lanvino.common.util.Base64;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.WamClient;
import com.lanvino.common.util.genband.WamResponseDO;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleStageDialingWamClient {

    private static String getEncodedAuthorizationString(String username, String password) {

        // Base64 of the bytes of "username:password", encoded in the platform default charset.
        return Base64.encodeBytes((username + ":" + password).getBytes());
    }

    private static void parseImrnResponse(WamResponseDO wrdo, ImrnResponseDO irdo)
            throws GenbandException {

        JSONObject userJson = null;

        try {

            // Parse our json
            JSONObject root = new JSONObject(wrdo.getBody());

            // Set only once the body parses as a JSON object, so an unparsable body leaves irdo's
            // httpStatusCode unchanged.
            irdo.setHttpStatusCode(wrdo.getHttpStatusCode());

            userJson = root.getJSONObject("imrnResponse");

            // Status code
            irdo.setStatusCode(userJson.getInt("statusCode"));
            
        } catch (JSONException ex) {

            // A body that is not JSON, or that lacks imrnResponse or statusCode, fails here
            // whatever the HTTP status. placeCall then still runs processResponse, so an error
            // status that it lists gets its own message and any other status gets this one.
            throw new GenbandException(Utils.getResourceString("tTheOperationCouldnotBeCompleted"));

        }

        // IMRN is optional in the response
        try {
            // A missing imrn leaves irdo's imrn as it was, which is null on a new object.
            irdo.setImrn(userJson.getString("imrn"));
        } catch (JSONException ex) {
        }
    }
    
    public static void placeCall(String username, String password,
                                 String host, String realm, String source, String destination,
                                 String serverName, boolean ignoreWrongServerName, ImrnResponseDO irdo)
                                         throws GenbandException {
        
        String body = writeJsonImrnRequest(realm, source, destination);
        
        String baseUrl;
        try {
            // username is form-URL-encoded, so "a b@c" becomes "a+b%40c", giving host +
            // "/rest/version/1/user/a+b%40c/imrn".
            baseUrl = host + "/rest/version/1/user/" + URLEncoder.encode(username, "UTF-8") + "/imrn";
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset every JVM supports, so this only converts the checked
            // exception.
            throw new GenbandException(e.getMessage());
        }

        WamResponseDO wrdo = WamClient.put(body, baseUrl, host,
                                            getEncodedAuthorizationString(username, password), serverName,
                                            ignoreWrongServerName);
        
        // Parse our response
        try {
            // On a parse failure processResponse still runs, so an HTTP error status it handles
            // replaces the parse message. The parse exception is rethrown only if processResponse
            // returns.
            parseImrnResponse(wrdo, irdo);
        } catch (GenbandException ex) {
            processResponse(wrdo, irdo);
            throw ex;
        }
        
        processResponse(wrdo, irdo);
    }
    
    private static void processResponse(WamResponseDO wrdo, ImrnResponseDO irdo)
            throws GenbandException {

        // Only the listed statuses throw. 200 and any unlisted status, such as 302 or 409, return
        // normally.
        switch (wrdo.getHttpStatusCode()) {
        case 200:
            break;
        case 400:

            String error = Utils.getResourceString("tBadRequest");
            
            // Refines a 400 by the service statusCode, so 27 gives tAuthorizationFailure. Any
            // unlisted code keeps tBadRequest, including the -1 left on a new irdo by a failed
            // parse.
            switch (irdo.getStatusCode()) {
                case 5:
                    error = Utils.getResourceString("tInsufficientInfo");
                    break;
                case 7:
                    error = Utils.getResourceString("tMalformedClientId");
                    break;
                case 8:
                    error = Utils.getResourceString("tMalformedVersion");
                    break;
                case 9:
                    error = Utils.getResourceString("tDbException");
                    break;
                case 27:
                    error = Utils.getResourceString("tAuthorizationFailure");
                    break;
                case 35:
                    error = Utils.getResourceString("tServiceNotAuthorized");
                    break;
                case 37:
                    error = Utils.getResourceString("tInvalidParameterValue");
                    break;
            }

            Log.w("SingleStageDialingWamClient", error);
            throw new GenbandException(error);

        // Each remaining case logs a diagnostic text and throws a separate user-facing message.
        case 401:

            Log.w("SingleStageDialingWamClient",
                    Utils.getResourceString("tDeviceAuthenticationIsNotSupported"));

            throw new GenbandException(Utils.getResourceString("tUnauthorized"));

        case 403:

            // Logged at debug level, unlike the other error cases, which log a warning.
            Log.d("SingleStageDialingWamClient", Utils.getResourceString("tAuthenticationFailed"));

            throw new GenbandException(Utils.getResourceString("tUsernameOrPasswordIsIncorrect"));

        case 404:

            Log.w("SingleStageDialingWamClient",
                    Utils.getResourceString("tUriNotSyntacticallyValidRestApiRequest"));

            throw new GenbandException(Utils.getResourceString("tNotFound"));

        case 405:

            Log.w("SingleStageDialingWamClient", Utils.getResourceString("tHttpMethodOtherThanPost"));

            throw new GenbandException(Utils.getResourceString("tMethodNotAllowed"));

        case 500:

            Log.w("SingleStageDialingWamClient", Utils.getResourceString("tInternalServerError"));

            throw new GenbandException(Utils.getResourceString("tInternalServerError"));

        case 503:

            Log.w("SingleStageDialingWamClient",
                    Utils.getResourceString("tComponentsWithinServerAreUnableToCommunicateCorrectly"));
            
            throw new GenbandException(Utils.getResourceString("tServiceUnavailable"));
        }
        return;
    }

    /**
     * Produces {"imrnRequest":{"realm":...,"sourceAddress":...,"destinationAddress":...}}. With
     * org.json, putting a null value removes the key, so a null argument leaves that field out.
     */
    private static String writeJsonImrnRequest(String realm, String source, String destination)
            throws GenbandException {
        JSONObject root = new JSONObject();
        JSONObject payload = null;

        try {

            payload = new JSONObject();
            // The payload is attached before it is filled, which works because root holds a
            // reference to the same object.
            root.put("imrnRequest", payload);

            payload.put("realm", realm);
            payload.put("sourceAddress", source);
            payload.put("destinationAddress", destination);

        } catch (JSONException ex) {
            throw new GenbandException(ex.getMessage());
        }

        return root.toString();
    }
}
