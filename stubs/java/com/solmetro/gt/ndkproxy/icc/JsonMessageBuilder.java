// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gt.ndkproxy.icc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON messages sent on a connection: requests, replies and error replies.
 */
final class JsonMessageBuilder {

    private JsonMessageBuilder() {
    }

    static String createRequest(String requestId, String packageName, String type, String version, Object payLoad)
            throws JSONException {
        JSONObject message = new JSONObject();
        message.put("request-id", requestId);
        message.put("package-name", packageName);
        message.put("type", type);
        message.put("version", version);
        putPayLoad(message, payLoad);
        return message.toString();
    }

    static String createReply(String requestId, Object payLoad) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("reply-id", requestId);
        putPayLoad(message, payLoad);
        return message.toString();
    }

    static String createErrorReply(String requestId, int errorCode, String errorMessage, Object payLoad) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("reply-id", requestId);
        JSONObject error = new JSONObject();
        error.put("code", errorCode);
        error.put("message", errorMessage);
        message.put("error", error);
        putPayLoad(message, payLoad);
        return message.toString();
    }

    private static void putPayLoad(JSONObject message, Object payLoad) throws JSONException {
        if (payLoad != null) {
            message.put("payload", JSONObject.wrap(payLoad));
        }
    }
}
