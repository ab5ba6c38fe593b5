/*
 * Java handle for a native vector whose elements cross as Strings, used for TrieWrapper.set
 * arguments and get results. get, size and add each call native code with the stored address.
 */
package com.lanvino.common.suainterface.jni;

public class c_vector_char {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected c_vector_char(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Maps null to 0, so a missing argument reaches native code as a null pointer rather than
   * throwing here.
   */
  protected static long getCPtr(c_vector_char obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if(swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TrieWrapper_swigJNI.delete_c_vector_char(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public c_vector_char() {
    this(TrieWrapper_swigJNI.new_c_vector_char__SWIG_0(), true);
  }

  public String get(int n) {
    return TrieWrapper_swigJNI.c_vector_char_get(swigCPtr, this, n);
  }

  public long size() {
    return TrieWrapper_swigJNI.c_vector_char_size(swigCPtr, this);
  }

  public void add(String value, int len) {
    TrieWrapper_swigJNI.c_vector_char_add(swigCPtr, this, value, len);
  }

}
