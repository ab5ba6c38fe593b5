/*
 * Holds the outcome of an IMRN request. SingleStageDialingWamClient fills in the HTTP status, the
 * service's statusCode and, when present, the imrn, and callers read them back through the
 * getters.
 */
package com.lanvino.common.util.genband.ssd;

public class ImrnResponseDO {

    /**
     * -1 marks a status not yet set, for example when the response body could not be parsed.
     */
    private int statusCode = -1;
    private String imrn = null;
    /**
     * Set and printed by toString only, since no getter reads it back.
     */
    private String errorDescription = "";
    private int httpStatusCode = -1;

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getImrn() {
        return imrn;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    public void setImrn(String imrn) {
        this.imrn = imrn;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
    
    @Override
    public String toString() {
        return "ImrnResponseDO [statusCode=" + statusCode + ", imrn=" + imrn
                + ", errorDescription=" + errorDescription + ", httpStatusCode="
                + httpStatusCode + "]";
    }
}
