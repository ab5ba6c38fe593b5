package com.lanvino.common.suainterface.jni;

/**
 * Static native entry points behind PhoneNumberParser_swig and PhoneNumberData, implemented by the
 * nativelib library. Parsed numbers live natively and are reached by pointer.
 */
public class PhoneNumberParser_swigJNI {
  public final static native int getCountryCodeForRegion(String jarg1);
  public final static native long parsePhoneNumber(String jarg1, String jarg2);
  public final static native void delete_PhoneNumberData(long jarg1);
  public final static native int PhoneNumberData_getCountryCode(long jarg1, PhoneNumberData jarg1_);
  public final static native String PhoneNumberData_getExtension(long jarg1, PhoneNumberData jarg1_);
  public final static native String PhoneNumberData_getInternationalFormattedNumber(long jarg1, PhoneNumberData jarg1_);
  public final static native String PhoneNumberData_getLookupNumber(long jarg1, PhoneNumberData jarg1_);
  public final static native String PhoneNumberData_getNationalFormattedNumber(long jarg1, PhoneNumberData jarg1_);
  public final static native String PhoneNumberData_getNationalSignificantNumber(long jarg1, PhoneNumberData jarg1_);
  public final static native String PhoneNumberData_getSubscriberNumber(long jarg1, PhoneNumberData jarg1_);
}
