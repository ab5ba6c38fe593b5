/*
 * Wraps an object held outside Java, known only by its address in swigCPtr, and reads its number
 * fields through PhoneNumberParser_swigJNI, passing both the address and this wrapper. delete()
 * releases the object at most once, and only when swigCMemOwn is set, then zeroes the address.
 * finalize() calls delete(), so an owned object is also released when the wrapper is collected.
 */
package com.lanvino.common.suainterface.jni;

public class PhoneNumberData {
  /**
   * Address handed to every getter; 0 means no object or already released.
   */
  private long swigCPtr;
  /**
   * True when this wrapper must release the object; delete() clears it so no second release
   * follows.
   */
  protected boolean swigCMemOwn;

  protected PhoneNumberData(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Synchronized so that two callers, such as user code and the finalizer, cannot both find a
   * nonzero address with ownership set. Example: swigCPtr 5 and ownership true leads to a release
   * and both being cleared, so a second call finds 0 and returns. A wrapper without ownership only
   * drops its address.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        // Cleared before the release call, so re-entry during or after the release cannot release
        // again.
        swigCMemOwn = false;
        PhoneNumberParser_swigJNI.delete_PhoneNumberData(swigCPtr);
      }
      swigCPtr=0;
    }
  }

  /**
   * Runs delete() on collection; after an explicit delete() this finds address 0 and does nothing.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Each getter passes the current address, which is 0 once delete() has run, together with this
   * wrapper.
   */
  public int getCountryCode() {
    return PhoneNumberParser_swigJNI.PhoneNumberData_getCountryCode(swigCPtr, this);
  }

  public String getExtension() {
    return PhoneNumberParser_swigJNI.PhoneNumberData_getExtension(swigCPtr, this);
  }

  public String getInternationalFormattedNumber() {
    return PhoneNumberParser_swigJNI.PhoneNumberData_getInternationalFormattedNumber(swigCPtr, this);
  }

  public String getLookupNumber() {
    return PhoneNumberParser_swigJNI.PhoneNumberData_getLookupNumber(swigCPtr, this);
  }

  public String getNationalFormattedNumber() {
    return PhoneNumberParser_swigJNI.PhoneNumberData_getNationalFormattedNumber(swigCPtr, this);
  }

  public String getNationalSignificantNumber() {
    return PhoneNumberParser_swigJNI.PhoneNumberData_getNationalSignificantNumber(swigCPtr, this);
  }

  public String getSubscriberNumber() {
    return PhoneNumberParser_swigJNI.PhoneNumberData_getSubscriberNumber(swigCPtr, this);
  }

}
