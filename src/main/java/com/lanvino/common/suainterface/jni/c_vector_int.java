/*
 * Java handle for a native int vector that callers fill with add and pass as the flags argument of
 * TrieWrapper.set. The public constructor allocates it and owns it.
 */
package com.lanvino.common.suainterface.jni;

public class c_vector_int {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected c_vector_int(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(c_vector_int obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Clears ownership before freeing and zeroes the address, so repeated calls are harmless.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TrieWrapper_swigJNI.delete_c_vector_int(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public c_vector_int() {
    this(TrieWrapper_swigJNI.new_c_vector_int__SWIG_0(), true);
  }

  public void add(int value) {
    TrieWrapper_swigJNI.c_vector_int_add(swigCPtr, this, value);
  }

}
