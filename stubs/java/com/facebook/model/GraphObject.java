// Plain stand-in for the Facebook SDK 3 (not served by any registry): no Facebook sign-in here, called members only.
package com.facebook.model;

import org.json.JSONObject;

/**
 * An object of the Graph API, backed by its JSON.
 */
public interface GraphObject {
    JSONObject getInnerJSONObject();
}
