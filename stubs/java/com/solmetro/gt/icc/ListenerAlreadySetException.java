// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gt.icc;

public class ListenerAlreadySetException extends Exception {

    private static final long serialVersionUID = 1L;

    public ListenerAlreadySetException() {
        super("listener already set");
    }
}
