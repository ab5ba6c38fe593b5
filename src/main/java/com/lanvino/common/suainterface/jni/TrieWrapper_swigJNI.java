package com.lanvino.common.suainterface.jni;

/**
 * Static native entry points behind TrieWrapper and the c_vector and c_pair proxies, implemented
 * by the nativelib library. Every object lives natively and is reached by pointer; the proxy is
 * passed beside its pointer so it stays reachable during the call.
 */
public class TrieWrapper_swigJNI {
  public final static native long new_TrieWrapper();
  public final static native void delete_TrieWrapper(long jarg1);
  public final static native void TrieWrapper_set(long jarg1, TrieWrapper jarg1_, long jarg2, c_vector_long jarg2_, long jarg3, c_vector_char jarg3_, long jarg4, c_vector_char jarg4_, long jarg5, c_vector_int jarg5_);
  public final static native long TrieWrapper_get(long jarg1, TrieWrapper jarg1_, long jarg2, int jarg3);
  public final static native long TrieWrapper_lookup(long jarg1, TrieWrapper jarg1_, String jarg2, int jarg3);
  public final static native long TrieWrapper_prefix__SWIG_0(long jarg1, TrieWrapper jarg1_, String jarg2, int jarg3, int jarg4);
  public final static native long TrieWrapper_prefixWithValue__SWIG_0(long jarg1, TrieWrapper jarg1_, String jarg2, int jarg3, int jarg4);
  public final static native long new_c_vector_char__SWIG_0();
  public final static native void delete_c_vector_char(long jarg1);
  public final static native String c_vector_char_get(long jarg1, c_vector_char jarg1_, int jarg2);
  public final static native long c_vector_char_size(long jarg1, c_vector_char jarg1_);
  public final static native void c_vector_char_add(long jarg1, c_vector_char jarg1_, String jarg2, int jarg3);
  public final static native long new_c_vector_int__SWIG_0();
  public final static native void delete_c_vector_int(long jarg1);
  public final static native void c_vector_int_add(long jarg1, c_vector_int jarg1_, int jarg2);
  public final static native long new_c_vector_long__SWIG_0();
  public final static native void delete_c_vector_long(long jarg1);
  public final static native long c_vector_long_get(long jarg1, c_vector_long jarg1_, int jarg2);
  public final static native long c_vector_long_size(long jarg1, c_vector_long jarg1_);
  public final static native void c_vector_long_add(long jarg1, c_vector_long jarg1_, long jarg2);
  public final static native void c_vector_long_getArray(long jarg1, c_vector_long jarg1_, long[] jarg2);
  public final static native long new_c_vector_pair_long_char__SWIG_0();
  public final static native void delete_c_vector_pair_long_char(long jarg1);
  public final static native long c_vector_pair_long_char_get(long jarg1, c_vector_pair_long_char jarg1_, int jarg2);
  public final static native long c_vector_pair_long_char_size(long jarg1, c_vector_pair_long_char jarg1_);
  public final static native long new_c_pair_long_char__SWIG_0();
  public final static native void delete_c_pair_long_char(long jarg1);
  public final static native long c_pair_long_char_first_get(long jarg1, c_pair_long_char jarg1_);
}
