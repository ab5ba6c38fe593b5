// Plain stand-in for the Facebook SDK 3 (not served by any registry): no Facebook sign-in here, called members only.
package com.facebook.model;

/**
 * A Facebook user as returned by the Graph API.
 */
public interface GraphUser extends GraphObject {
}
