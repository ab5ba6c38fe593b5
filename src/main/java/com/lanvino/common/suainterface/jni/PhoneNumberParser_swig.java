/*
 * Static entry points that parse a number into a PhoneNumberData and look up a region's country
 * code through PhoneNumberParser_swigJNI.
 */
package com.lanvino.common.suainterface.jni;

public class PhoneNumberParser_swig {
  public static int getCountryCodeForRegion(String jarg1) {
    return PhoneNumberParser_swigJNI.getCountryCodeForRegion(jarg1);
  }

  public static PhoneNumberData parsePhoneNumber(String jarg1, String jarg2) {
    long cPtr = PhoneNumberParser_swigJNI.parsePhoneNumber(jarg1, jarg2);
    // Address 0 becomes null, and any other address is wrapped with ownership set, so the
    // PhoneNumberData releases it on delete() or on collection.
    return (cPtr == 0) ? null : new PhoneNumberData(cPtr, true);
  }

}
