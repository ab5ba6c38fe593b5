/*
 * Runs contact searches against an LDAP directory through native calls and turns each matching
 * entry into a contact object. search reads the server, SSL flag, credentials, base DNs, scope and
 * filter flags from the settings controller. It then connects, builds a filter from the query, and
 * walks the entries and their attributes with the native first/next calls. The settings that name
 * contact fields serve twice: as attribute names inside the filter, and as the keys that route
 * returned attribute values into contact fields. The native calls are issued in the order init,
 * connect, search, count, entry and attribute iteration, disconnect.
 */
package com.lanvino.common.suainterface;

import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.suainterface.jni.LdapJni_swig;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class LdapManager {

   private IController mController;
   private ISettingsCtrlActions mSettingsCtrl;
   private static LdapManager mInstance = null;
   
   static {
       // The native libraries load when the class loads, before the constructor's LdapInit call
       // reaches native code.
       Utils.loadCPLibraries();
   }
   
   public LdapManager(IController controller, ISettingsCtrlActions settingsCtrl) {
      Log.d("LdapManager","LdapManager constructor");
      mController = controller;
      mSettingsCtrl = settingsCtrl;
      // Native state is set up here and set up again at the start of each search.
      LdapJni_swig.LdapInit();
   }
   
   /**
    * The arguments only matter on the first call; later calls return the existing instance
    * whatever they pass.
    */
   public static LdapManager getInstance(IController controller, ISettingsCtrlActions settingsCtrl) {
      Log.i("LdapManager", "getInstance");
      if(mInstance == null) {
         mInstance = new LdapManager(controller, settingsCtrl);
      }
      return mInstance;
   }

   // Escapes characters that have a special meaning in LDAP search filters (RFC 4515)
   private static String escapeLdapFilterValue(String value) {
      // Null passes through; for other input each special character becomes a backslash and two
      // hex digits, so a*b becomes a\2ab, and every other character, spaces included, is copied.
      if (value == null) {
         return null;
      }
      StringBuilder sb = new StringBuilder(value.length());
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         switch (c) {
            case '\\':
               sb.append("\\5c");
               break;
            case '*':
               sb.append("\\2a");
               break;
            case '(':
               sb.append("\\28");
               break;
            case ')':
               sb.append("\\29");
               break;
            case '\0':
               sb.append("\\00");
               break;
            default:
               sb.append(c);
         }
      }
      return sb.toString();
   }

   public List<LdapContactDataObject> search(String exp) {
      List<LdapContactDataObject> list = new ArrayList<LdapContactDataObject>();
      
      String host = mSettingsCtrl.getStr(ESetting.LdapServer); 
      Boolean ldapSSLEnabledSetting = mSettingsCtrl.getBool(ESetting.LdapUseSSL);
      if ((host == null) || (host.length() == 0)) {
         Log.e("LdapManager", "Bad ldap server setting");
         return list;
      } else {
         if (ldapSSLEnabledSetting){
            host = "ldaps://" + host;
         } else {
            host = "ldap://" + host;
         }         
      }
            
      String userName = mSettingsCtrl.getStr(ESetting.LdapUserName);
      String password = mSettingsCtrl.getStr(ESetting.LdapPassword);
      LdapJni_swig.LdapInit();
      // A negative result means the connection or login failed; the empty list is returned and no
      // search is tried.
      int res = LdapJni_swig.LdapConnect(host, userName, password);
      if(res < 0) {
         Log.e("Login Failure");
         return list;
      }
      
      String searchBase = mSettingsCtrl.getStr(ESetting.LdapRootDN);
      String searchPath = mSettingsCtrl.getStr(ESetting.LdapSearchBaseDN);      
      int scopeSetting = mSettingsCtrl.getInt(ESetting.LdapSearchScope);      
      Log.d("LdapManager", "scopeSetting " + scopeSetting);
      
      boolean twoNamePart = false;
      String firstName = "";
      String lastName = "";
      String reverseName = "";
      
      // Escaping runs before the split, so the space survives for it; a null query comes back
      // null, and the contains call then throws NullPointerException.
      exp = escapeLdapFilterValue(exp);
      if(exp.contains(" ")) {
         //2 part name
         twoNamePart = true;
         
         // Splits at the first space only: "ann lee" gives firstName ann, lastName lee and
         // reverseName "lee* ann", while "a b c" gives lastName "b c".
         firstName = exp.substring(0, exp.indexOf(" "));
         lastName = exp.substring(exp.indexOf(" ") + 1);
         reverseName = lastName + "* " + firstName;
      }
      
      // Each enabled flag adds one clause of the form (attribute=query*), where the attribute name
      // is the value of the matching setting. With DisplayName set to cn and the query jo, the
      // clause is (cn=jo*). The clauses are joined in this fixed order and passed unchanged to
      // LdapSearch.
      String searchPattern = new String("");
      if (mSettingsCtrl.getBool(ESetting.LdapFilterDisplayName)) {
        searchPattern += "(" + mSettingsCtrl.getStr(ESetting.DisplayName) + "=" + exp + "*)";
         if(twoNamePart) {
            // For two-part queries the display name is also matched in reverse order, e.g.
            // (cn=lee* ann*), so a name stored last name first, such as lee, ann, is found too.
            searchPattern += "(" + mSettingsCtrl.getStr(ESetting.DisplayName) + "=" + reverseName + "*)";
         }
      }
      if (mSettingsCtrl.getBool(ESetting.LdapFilterFirstName)) {
        searchPattern += "(" + mSettingsCtrl.getStr(ESetting.FirstName) + "=" + exp + "*)";
      }
      if (mSettingsCtrl.getBool(ESetting.LdapFilterLastName)) {
        searchPattern += "(" + mSettingsCtrl.getStr(ESetting.LastName) + "=" + exp + "*)";
      }
      if (mSettingsCtrl.getBool(ESetting.LdapFilterSoftphone)) {
        searchPattern += "(" + mSettingsCtrl.getStr(ESetting.Softphone) + "=" + exp + "*)";
      }
      if (mSettingsCtrl.getBool(ESetting.LdapFilterJobTitle)) {
        searchPattern += "(" + mSettingsCtrl.getStr(ESetting.JobTitle) + "=" + exp + "*)";
      }
      if (mSettingsCtrl.getBool(ESetting.LdapFilterDepartment)) {
        searchPattern += "(" + mSettingsCtrl.getStr(ESetting.Department) + "=" + exp + "*)";
      }
      if (mSettingsCtrl.getBool(ESetting.LdapFilterCity)) {
        searchPattern += "(" + mSettingsCtrl.getStr(ESetting.City) + "=" + exp + "*)";
      }
      if (mSettingsCtrl.getBool(ESetting.LdapFilterWorkPhone)) {
        searchPattern += "(" + mSettingsCtrl.getStr(ESetting.WorkPhone) + "=" + exp + "*)";
      }
      if (mSettingsCtrl.getBool(ESetting.LdapFilterHomePhone)) {
        searchPattern += "(" + mSettingsCtrl.getStr(ESetting.HomePhone) + "=" + exp + "*)";
      }
      if (mSettingsCtrl.getBool(ESetting.LdapFilterMobilePhone)) {
        searchPattern += "(" + mSettingsCtrl.getStr(ESetting.MobilePhone) + "=" + exp + "*)";
      }
      if (mSettingsCtrl.getBool(ESetting.LdapFilterEmail)) {
        searchPattern += "(" + mSettingsCtrl.getStr(ESetting.Email) + "=" + exp + "*)";
      }
      if (mSettingsCtrl.getBool(ESetting.LdapFilterJabber)) {
        searchPattern += "(" + mSettingsCtrl.getStr(ESetting.Jabber) + "=" + exp + "*)";
      }
      
      Log.d("LdapManager", "searchPattern: " + searchPattern);
      res = LdapJni_swig.LdapSearch(searchPattern, searchBase, searchPath, scopeSetting);
      if(res >= 0) {
         // The count only decides whether iteration starts; the loop itself runs until
         // LdapSearchNextEntry returns a negative value.
         int resSize = LdapJni_swig.LdapSearchCount();
         Log.d("LdapManager", "Matched " + resSize);
         if(resSize > 0) {
            res = LdapJni_swig.LdapSearchFirstEntry();
            while (res >=0) {
               String name = "";
               String firstname = "";
               String lastname = "";
               String phone = "";
               String email = "";
               String worknumber = "";
               String homenumber = "";
               String softphone = "";
               String department = "";
               String jabber = "";

               String attrib = LdapJni_swig.LdapSearchFirstAttribute();
               // An empty attribute name ends the attribute loop for the current entry.
               while (attrib.length() != 0) {
                  if(!TextUtils.isEmpty(attrib))
                  {
                     Log.d("LdapManager", "attribute: " + attrib);
                     Log.d("LdapManager", "attribute value: " + LdapJni_swig.LdapSearchAttributeValues());
                  }
                  // Each attribute name is checked against the trimmed setting values in this
                  // order and the first match wins, so if two settings name the same attribute
                  // only the earlier field is filled. Job title and city take part in the filter
                  // but are not read back here.
                  if(attrib.equals(mSettingsCtrl.getStr(ESetting.DisplayName).trim())) {
                     name = LdapJni_swig.LdapSearchAttributeValues();
                     Log.d("LdapManager", "Display Name " + name);
                  } else if(attrib.equals(mSettingsCtrl.getStr(ESetting.FirstName).trim())) {
                     firstname = LdapJni_swig.LdapSearchAttributeValues();                  
                  } else if(attrib.equals(mSettingsCtrl.getStr(ESetting.LastName).trim())) {
                     lastname = LdapJni_swig.LdapSearchAttributeValues();
                  } else if(attrib.equals(mSettingsCtrl.getStr(ESetting.MobilePhone).trim())) {
                     phone = LdapJni_swig.LdapSearchAttributeValues();
                  } else if(attrib.equals(mSettingsCtrl.getStr(ESetting.Email).trim())) {
                     email = LdapJni_swig.LdapSearchAttributeValues();
                  } else if(attrib.equals(mSettingsCtrl.getStr(ESetting.WorkPhone).trim())) {
                     worknumber = LdapJni_swig.LdapSearchAttributeValues();
                  } else if(attrib.equals(mSettingsCtrl.getStr(ESetting.HomePhone).trim())) {
                     homenumber = LdapJni_swig.LdapSearchAttributeValues();
                  } else if(attrib.equals(mSettingsCtrl.getStr(ESetting.Softphone).trim())) {
                     softphone = LdapJni_swig.LdapSearchAttributeValues();
                  } else if(attrib.equals(mSettingsCtrl.getStr(ESetting.Department).trim())) {
                     department = LdapJni_swig.LdapSearchAttributeValues();
                  } else if(attrib.equals(mSettingsCtrl.getStr(ESetting.Jabber).trim())) {
                     jabber = LdapJni_swig.LdapSearchAttributeValues();
                  }
                  attrib = LdapJni_swig.LdapSearchNextAttribute();
               }
               
               // The mobile phone goes into the constructor; other fields are set only when
               // non-empty, so a missing attribute leaves the object's default.
               LdapContactDataObject obj = new LdapContactDataObject(name, -1, firstname, 
                     lastname, phone);
               
               if(email.length() != 0)
                  obj.setEmailAddress(email);
               if(worknumber.length() != 0)
                  obj.setBusinessPhoneNumber(worknumber);
               if(homenumber.length() != 0)
                  obj.setHomePhoneNumber(homenumber);
               if(softphone.length() != 0)
                  obj.setSoftphone(softphone);
               if(department.length() != 0)
                  obj.setDepartment(department);
               if(jabber.length() != 0)
                  obj.setJabber(jabber);
               
               list.add(obj);
               res = LdapJni_swig.LdapSearchNextEntry();
            }            
         }
         // Disconnect runs after both a successful and a failed search, including when nothing
         // matched.
         LdapJni_swig.LdapDisconnect();
      } else {
         Log.d("LdapManager", "search failure " + res);
         LdapJni_swig.LdapDisconnect();
      }
      
      return list;
   }
}
