/*
 * Holds a native pair through a raw address and frees it only when constructed as its owner. Pairs
 * returned by c_vector_pair_long_char.get are non-owning, while the public constructor creates and
 * owns a new pair.
 */
package com.lanvino.common.suainterface.jni;

public class c_pair_long_char {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected c_pair_long_char(long cPtr, boolean cMemoryOwn) {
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
        TrieWrapper_swigJNI.delete_c_pair_long_char(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long getFirst() {
    return TrieWrapper_swigJNI.c_pair_long_char_first_get(swigCPtr, this);
  }

  public c_pair_long_char() {
    this(TrieWrapper_swigJNI.new_c_pair_long_char__SWIG_0(), true);
  }

}
