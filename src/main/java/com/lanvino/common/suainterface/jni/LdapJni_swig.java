/*
 * Exposes directory connect, search and result-reading calls as static methods that forward
 * unchanged to same-named methods of LdapJni_swigJNI. Most of these methods take no arguments yet
 * return search data, so whatever they read is held on the LdapJni_swigJNI side, and their results
 * depend on the order in which they are called.
 */
package com.lanvino.common.suainterface.jni;

public class LdapJni_swig {
  public static int LdapConnect(String jarg1, String jarg2, String jarg3) {
    return LdapJni_swigJNI.LdapConnect(jarg1, jarg2, jarg3);
  }

  public static int LdapDisconnect() {
    return LdapJni_swigJNI.LdapDisconnect();
  }

  public static int LdapInit() {
    return LdapJni_swigJNI.LdapInit();
  }

  /**
   * Three Strings and then an int are passed by position, so swapping any two Strings compiles
   * silently.
   */
  public static int LdapSearch(String jarg1, String jarg2, String jarg3, int jarg4) {
    return LdapJni_swigJNI.LdapSearch(jarg1, jarg2, jarg3, jarg4);
  }

  /**
   * Takes no argument, so which entry and attribute its values belong to is decided entirely by
   * earlier first/next calls.
   */
  public static String LdapSearchAttributeValues() {
    return LdapJni_swigJNI.LdapSearchAttributeValues();
  }

  public static int LdapSearchCount() {
    return LdapJni_swigJNI.LdapSearchCount();
  }

  public static String LdapSearchFirstAttribute() {
    return LdapJni_swigJNI.LdapSearchFirstAttribute();
  }

  public static int LdapSearchFirstEntry() {
    return LdapJni_swigJNI.LdapSearchFirstEntry();
  }

  public static String LdapSearchNextAttribute() {
    return LdapJni_swigJNI.LdapSearchNextAttribute();
  }

  public static int LdapSearchNextEntry() {
    return LdapJni_swigJNI.LdapSearchNextEntry();
  }

}
