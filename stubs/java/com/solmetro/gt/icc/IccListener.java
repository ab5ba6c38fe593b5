// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gt.icc;

public interface IccListener {
    /**
     * The application is to come to the foreground to handle a request.
     */
    void onBringToFront();
}
