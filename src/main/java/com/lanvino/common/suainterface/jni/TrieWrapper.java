/*
 * Wraps one native object created by new_TrieWrapper behind a raw address. set loads it from
 * native vector wrappers, and get, lookup, prefix and prefixWithValue query it and wrap the
 * returned native results.
 */
package com.lanvino.common.suainterface.jni;

public class TrieWrapper {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected TrieWrapper(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Ownership is cleared before the native delete and the address zeroed after, so a second call,
   * or finalize after an explicit delete, frees nothing again.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TrieWrapper_swigJNI.delete_TrieWrapper(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public TrieWrapper() {
    this(TrieWrapper_swigJNI.new_TrieWrapper(), true);
  }

  public void set(c_vector_long keys, c_vector_char data, c_vector_char valuesNames, c_vector_int flags) {
    TrieWrapper_swigJNI.TrieWrapper_set(swigCPtr, this, c_vector_long.getCPtr(keys), keys, c_vector_char.getCPtr(data), data, c_vector_char.getCPtr(valuesNames), valuesNames, c_vector_int.getCPtr(flags), flags);
  }

  public c_vector_char get(long key, int flags) {
    long cPtr = TrieWrapper_swigJNI.TrieWrapper_get(swigCPtr, this, key, flags);
    // A zero address becomes null; otherwise the wrapper is built without ownership, so deleting
    // it never frees the vector.
    return (cPtr == 0) ? null : new c_vector_char(cPtr, false);
  }

  public c_vector_long lookup(String data, int flags) {
    // lookup, prefix and prefixWithValue build owning wrappers, so their native memory is freed on
    // delete or finalization.
    return new c_vector_long(TrieWrapper_swigJNI.TrieWrapper_lookup(swigCPtr, this, data, flags), true);
  }

  public c_vector_long prefix(String data, int flags, int maxResults) {
    return new c_vector_long(TrieWrapper_swigJNI.TrieWrapper_prefix__SWIG_0(swigCPtr, this, data, flags, maxResults), true);
  }

  public c_vector_pair_long_char prefixWithValue(String data, int flags, int maxResults) {
    return new c_vector_pair_long_char(TrieWrapper_swigJNI.TrieWrapper_prefixWithValue__SWIG_0(swigCPtr, this, data, flags, maxResults), true);
  }

}
