// Plain stand-in for Google Play services (not served by any registry): no Play services here, called members only.
package com.google.android.gms.common.api;

/**
 * The result of an API call, carrying its status.
 */
public interface Result {
    Status getStatus();
}
