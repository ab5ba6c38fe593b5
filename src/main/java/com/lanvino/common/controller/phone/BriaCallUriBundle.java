/*
 * Parses the data URI of a call Intent into a number, an account, a display name and a dial flag,
 * which are then read through getters. The constructor rejects a missing Intent or URI. It takes
 * the number from the URI host; if there is none, it retries with "//" inserted after the scheme,
 * and failing that it cuts the number by hand from the scheme-specific part. It then puts any user
 * info in front of the number and reads account, display and dial from the query. A blank scheme
 * leaves every string null and dial false.
 */
package com.lanvino.common.controller.phone;

import android.content.Intent;

import com.lanvino.common.util.Validator;

import java.net.URI;
import java.net.URLDecoder;

public class BriaCallUriBundle {

    /**
     * Replaced by a rewritten copy when the original URI has no host.
     */
    private URI mData;
    private Intent mIntent;
    private String mAccount;
    private String mScheme;
    private String mNumber;
    private String mDisplayName;
    /**
     * Stays false when the query has no dial parameter at all; see the parsing at the end of the
     * constructor.
     */
    private boolean mDial;

    /*
     * Valid uri examples:
     * address-only = tel:number?dial=true
     * address-only = tel:number (display name will be null)
     * address-only = sip:number
     * address+account = sip:number@host?account=name
     * address+display-name (no protocol) = tel:number?dial=false&display=name
     * address+display-name (no protocol + no dial param) = tel:number?display=name
     * address+display-name (with protocol) = sip:number@host?account=name&display=name
     * no data = null (dial panel used with empty text box)
     * only account supplied = null (account and display name will be ignored)
     */

    public BriaCallUriBundle(Intent _intent) throws Exception {

        if ((_intent == null) || (_intent.getData() == null)) {
            throw new IllegalArgumentException("Intent and Intent.data must be non-null values!");
        } else {
            mIntent = _intent;
            // new URI throws URISyntaxException for text that is not a valid URI, and that
            // exception leaves the constructor through its throws clause.
            mData = new URI(mIntent.getData().toString());
        }

        // Scheme (tel, sip...)
        if (mData != null) {
            mScheme = mData.getScheme();
            if ((mScheme != null) && (!mScheme.trim().isEmpty())) {
                mNumber = mData.getHost();

                // getHost() failed, so now get scheme-specific part and parse it
                // the problem is that the host name is included unencoded... fix it.
                if ((mNumber == null) || (mNumber.trim().isEmpty())) {

                    boolean goodHostName = mData.getSchemeSpecificPart().startsWith("//");

                    if (!goodHostName) {
                        mData = new URI(mData.toString().replaceFirst(mScheme + ":", mScheme + "://"));
                        mNumber = mData.getHost();
                    }

                    if ((mNumber == null) || (mNumber.trim().isEmpty())) {
                        // ok, maybe all's good and just needs parsing...
                        String sup = mData.getSchemeSpecificPart();
                        if ((sup != null) && (sup.contains("?"))) {
                            // Still no host, for instance when the authority is not a valid host
                            // name: skip the two leading slashes of the scheme-specific part and
                            // stop before the first "?". Example: //123?dial=true gives 123.
                            mNumber = sup.substring(2, sup.indexOf('?'));
                        } else if (sup != null) {
                            mNumber = sup.substring(2);
                        }
                    }
                }
                if ((mData.getUserInfo() != null) && (!mData.getUserInfo().trim().isEmpty())) {
                    mNumber = mData.getUserInfo().trim() + "@" + mNumber;
                }

                // The raw query keeps percent escapes, so an escaped "&" or "=" inside a value
                // does not split it; each word is decoded only after splitting.
                String queryString = mData.getRawQuery(); // query, not fragment
                if ((queryString != null) && (!queryString.trim().isEmpty())) {
                    if (queryString.trim().startsWith("?")) {
                        queryString = queryString.replaceFirst("\\?", "").trim();
                    }
                    String[] parms = queryString.split("&");
                    for (String parmPair : parms) {
                        if ((parmPair != null) && (!parmPair.trim().isEmpty())) {
                            String key = null;
                            String value = null;

                            String[] pair = parmPair.split("=");
                            for (String rawWord : pair) {
                                // "+" is escaped to %2B before decoding so that URLDecoder keeps
                                // it as a plus sign, as a leading plus in a number needs, instead
                                // of turning it into a space.
                                String word = URLDecoder.decode(rawWord.replace("+", "%2B"), "UTF-8");
                                if ((word != null) && (!word.trim().isEmpty())) {
                                    // The first non-blank word is the key and every later word
                                    // overwrites the value, so a=b=c gives value c, and a blank
                                    // key such as =x makes x the key.
                                    if (key == null) {
                                        key = word.trim();
                                    } else {
                                        value = word.trim();
                                    }
                                }
                            }

                            // Keys match case-insensitively; account and display need a value,
                            // unknown keys are ignored, and a repeated key keeps its last value.
                            if ((key != null) && (key.equalsIgnoreCase("account")) && (value != null)) {
                                mAccount = value.trim();
                            } else if ((key != null) && (key.equalsIgnoreCase("display")) && (value != null)) {
                                mDisplayName = value.trim();
                            } else if ((key != null) && (key.equalsIgnoreCase("dial"))) {
                                // dial with no value, or with any value other than false, turns
                                // dialing on.
                                if ((value != null) && (value.trim().equalsIgnoreCase("false"))) {
                                    mDial = false;
                                } else {
                                    mDial = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public boolean getDial() {
        return mDial;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getNumber() {
        return mNumber;
    }

    /**
     * Passes the parsed number, which is null when the scheme was blank, to Validator.cleanSipUri.
     */
    public String getCleanNumber() {
        return Validator.cleanSipUri(getNumber());
    }

    public String getAccount() {
        return mAccount;
    }
}
