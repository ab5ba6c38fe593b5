/*
 * Holds one photo option: a numeric code and its display text.
 */
package com.lanvino.voip.ui.contact;

class PhotoChooseType
{
   public int Code;
   public String Name;
   
   public PhotoChooseType(int code, String name)
   {
      Code = code;
      Name = name;
   }
   
}
