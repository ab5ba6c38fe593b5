/*
 * Holds a string of DTMF digits and an integer time as plain fields with getters and setters, and
 * checks neither value.
 */
package com.lanvino.common.controller.phone;

public class DialingPauseBean {
    private String dtmfDigits;
    private int time;


    public String getDtmfDigits() {
        return dtmfDigits;
    }

    public int getTime() {
        return time;
    }

    public void setDtmfDigits(String dtmfDigits) {
        this.dtmfDigits = dtmfDigits;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
