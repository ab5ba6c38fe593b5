/*
 * Java handle for a native vector of pairs, returned with ownership by
 * TrieWrapper.prefixWithValue; its elements are read with size and get.
 */
package com.lanvino.common.suainterface.jni;

public class c_vector_pair_long_char {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected c_vector_pair_long_char(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if(swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TrieWrapper_swigJNI.delete_c_vector_pair_long_char(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public c_vector_pair_long_char() {
    this(TrieWrapper_swigJNI.new_c_vector_pair_long_char__SWIG_0(), true);
  }

  public c_pair_long_char get(int n) {
    long cPtr = TrieWrapper_swigJNI.c_vector_pair_long_char_get(swigCPtr, this, n);
    // A zero address becomes null; other elements are wrapped without ownership, so deleting the
    // returned pair frees nothing and the vector keeps its storage.
    return (cPtr == 0) ? null : new c_pair_long_char(cPtr, false);
  }

  public long size() {
    return TrieWrapper_swigJNI.c_vector_pair_long_char_size(swigCPtr, this);
  }

}
