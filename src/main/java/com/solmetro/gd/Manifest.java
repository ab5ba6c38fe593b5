/*
 * Exposes one custom permission name, C2D_MESSAGE, as a string constant.
 */
package com.solmetro.gd;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "com.briaccs.voip.permission.C2D_MESSAGE";
  }
}
