/*
 * Converts remote debug messages between JSON text and an object holding a type, a source,
 * content, a reference id, a user and a key. `deserialize` parses the JSON and requires `type` and
 * `source` to name an enum constant, ignoring case. It then reads the remaining fields as optional
 * strings. `serialize` writes all six fields back, with the enum names in lower case. JSON parse
 * failures and fields that hold non-string values are both rethrown as `RemoteDebugException`, so
 * callers handle a single exception type.
 */
package com.lanvino.common.controller.remotedebug;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDebugMessage {

	enum Type {REQUEST, RESPONSE, ERROR}
	enum Source {REMOTE_DEBUG_DASHBOARD, REMOTE_DEBUG_SERVER, MOBILE_CLIENT, DESKTOP_CLIENT}
	
	private Type type;
	private String content;
	private Source source;
	private String refId;
	private String user;
	private String key;
	
	public RemoteDebugMessage(Type type, String content, Source source,
			String refId, String user, String key) {
		this.type = type;
		this.content = content;
		this.source = source;
		this.refId = refId;
		this.user = user;
		this.key = key;
	}

	public static RemoteDebugMessage deserialize(String message) throws RemoteDebugException {
		Type type = null;
		String content;
		Source source = null;
		String refId;
		String user;
		String key;
		
		try {
			JSONObject json = new JSONObject(message);
			String typeName = jsonObjectGet("type", json);
			
			// Matching ignores case, so the lower-case names that `serialize` writes, such as
			// "request", read back as `REQUEST`; a missing or unrecognised type stops parsing
			// before any other field is read.
			if(typeName != null) {
				if(typeName.equalsIgnoreCase(Type.REQUEST.name())) {
					type = Type.REQUEST;
				} else if(typeName.equalsIgnoreCase(Type.RESPONSE.name())) {
					type = Type.RESPONSE;
				} else if(typeName.equalsIgnoreCase(Type.ERROR.name())) {
					type = Type.ERROR;
				} else {
					throw new RemoteDebugException("Unknown " + typeName + " Remote Debug message type.");
				}
			} else {
				throw new RemoteDebugException("Undefined Remote Debug message type.");
			}
			
			String sourceName = jsonObjectGet("source", json);
			// Source is required like type: a missing key and an unmatched name both fail with the
			// same message.
			if(sourceName != null) {
				if(sourceName.equalsIgnoreCase(Source.REMOTE_DEBUG_DASHBOARD.name())) {
					source = Source.REMOTE_DEBUG_DASHBOARD;
				} else if(sourceName.equalsIgnoreCase(Source.MOBILE_CLIENT.name())) {
					source = Source.MOBILE_CLIENT;
				} else if(sourceName.equalsIgnoreCase(Source.DESKTOP_CLIENT.name())) {
					source = Source.DESKTOP_CLIENT;
				} else if(sourceName.equalsIgnoreCase(Source.REMOTE_DEBUG_SERVER.name())) {
					source = Source.REMOTE_DEBUG_SERVER;
				} else {
					throw new RemoteDebugException("Undefined Remote Debug message source.");
				}
			} else {
				throw new RemoteDebugException("Undefined Remote Debug message source.");
			}
			
			// These four fields are optional: `jsonObjectGet` returns null for an absent key, so
			// the built message may carry null content, refId, user or key.
			content = jsonObjectGet("content", json);
			refId = jsonObjectGet("refId", json);
			user = jsonObjectGet("user", json);
			key  = jsonObjectGet("key", json);

			return new RemoteDebugMessage(type, content, source, refId, user, key);

		} catch (JSONException e) {
			throw new RemoteDebugException(e);
		} catch (ClassCastException e) {
			throw new RemoteDebugException("Invalid Remote Debug message field type.");
		}
	}
	
	/**
	 * Swallows only the `JSONException` that `JSONObject.get` throws for a missing key, turning it
	 * into null; a present value of another type still fails the cast and reaches the caller.
	 */
	private static String jsonObjectGet(String key, JSONObject jsonObject) {
		String value = null;
		try {
			value = (String)jsonObject.get(key);
		} catch (JSONException e) {
		}
		return value;
	}
	
	public String getContent() {
		return content;
	}
	
	public String getRefId() {
		return refId;
	}
	
	public String serialize() throws RemoteDebugException {

		try {
			JSONObject json = new JSONObject();
			// Enum names go out in lower case, for example `RESPONSE` as "response". `deserialize`
			// matches them ignoring case, so a round trip keeps the type and source.
			json.put("type", type.name().toLowerCase());
			json.put("content", content);
			json.put("source", source.name().toLowerCase());
			// `JSONObject.put` with a null value leaves the key out, and `deserialize` reads an
			// absent key back as null.
			json.put("refId", refId);
			json.put("user", user);
			json.put("key", key);

			return json.toString();
		} catch (JSONException e) {
			throw new RemoteDebugException(e);
		}
	}
}
