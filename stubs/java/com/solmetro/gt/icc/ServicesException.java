// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gt.icc;

public class ServicesException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum Code {
        SERVICES_GENERAL,
        SERVICES_APP_NOT_FOUND,
        SERVICES_INVALID_PARAMS,
        SERVICES_IN_USE,
        SERVICES_NOT_ALLOWED,
        SERVICES_SENDING_APP_IN_BACKGROUND
    }

    private final Code mCode;

    public ServicesException(Code code) {
        this(code, code.name());
    }

    public ServicesException(Code code, String message) {
        super(message);
        mCode = code;
    }

    public Code getCode() {
        return mCode;
    }
}
