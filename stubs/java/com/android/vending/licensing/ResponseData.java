// Stand-in for the market licensing library (not served by any registry): called members only.
package com.android.vending.licensing;

/**
 * The data of a license server response; extra holds the policy's parameters.
 */
public class ResponseData {
    public String extra;
}
