/*
 * Java handle for a native vector of longs, both filled by callers for TrieWrapper.set and
 * returned as owned results from lookup and prefix.
 */
package com.lanvino.common.suainterface.jni;

public class c_vector_long {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected c_vector_long(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(c_vector_long obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if(swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TrieWrapper_swigJNI.delete_c_vector_long(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public c_vector_long() {
    this(TrieWrapper_swigJNI.new_c_vector_long__SWIG_0(), true);
  }

  /**
   * size returns a long but get takes an int index, so elements past Integer.MAX_VALUE cannot be
   * reached from Java.
   */
  public long get(int n) {
    return TrieWrapper_swigJNI.c_vector_long_get(swigCPtr, this, n);
  }

  public long size() {
    return TrieWrapper_swigJNI.c_vector_long_size(swigCPtr, this);
  }

  public void add(long value) {
    TrieWrapper_swigJNI.c_vector_long_add(swigCPtr, this, value);
  }

  /**
   * The caller allocates output; this method passes it to native code without checking its length.
   */
  public void getArray(long[] output) {
    TrieWrapper_swigJNI.c_vector_long_getArray(swigCPtr, this, output);
  }

}
