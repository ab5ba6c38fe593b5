package com.lanvino.common.util;

import android.content.Context;
import android.content.res.Resources;

import com.lanvino.common.controller.contact.local.data.PhoneNumber;

/** 
 * <h3>
 * Class Description:
 * </h3>
 * LocalString is the storage
 * for the applications resource strings.
 * 
 * <h3>
 * Class Usage:
 * </h3>
 * The application should call <b>LocalString.setContext()</b> before
 * any resource string is queried. Other than this, all methods are only
 * for resource string query.
 * 
 * <h3>
 * Thread Safety:
 * </h3>
 * LocalString is not thread safe. setContext() replaces the resources
 * used by all queries, so call it from the same thread in which resource
 * string queries are made.
 *	
 */
public class LocalString
{
    /**
     * Null until setContext runs; any query before then throws NullPointerException.
     */
    private static Resources msResources;

    /**
     * Replaces the brand template variables (e.g. ${appName}) in a string.
     * 
     * @param string
     *            import string
     * @return if string contains brand templated variables translation will be performed
     *         otherwise string will be return as it is
     */
    public static String getBrandedString(String string) {
        // A string without "${" is returned untouched, with no replacement or logging.
        if(string.contains("${")) {
            if(string.contains("${appPlatform}"))               string = string.replace("${appPlatform}",       Utils.getPlatform());
            if(string.contains("${appBrand}"))                  string = string.replace("${appBrand}",          Utils.getBrandName());
            if(string.contains("${appBaseBrand}"))              string = string.replace("${appBaseBrand}",      Utils.getBaseBrandName());
            // Each token includes its closing brace, so "${appName}" never matches inside
            // "${appNameUpper}" or "${appNameLong}", and the order of these lines does not matter.
            if(string.contains("${appName}"))                   string = string.replace("${appName}",           Utils.getApplicationName());
            if(string.contains("${appNameUpper}"))              string = string.replace("${appNameUpper}",      Utils.getApplicationName().toUpperCase());
            if(string.contains("${appNameLong}"))               string = string.replace("${appNameLong}",       Utils.getLongApplicationName());
            if(string.contains("${appNameAlt}"))               	string = string.replace("${appNameAlt}",        Utils.getAltApplicationName());
            if(string.contains("${appVendor}"))                 string = string.replace("${appVendor}",         Utils.getVendorName());
            if(string.contains("${appVendorLong}"))             string = string.replace("${appVendorLong}",     Utils.getLongVendorName());
            if(string.contains("${appVersion}"))                string = string.replace("${appVersion}",        Utils.getVersion());
            if(string.contains("${appVersion3}"))               string = string.replace("${appVersion3}",       Utils.getVersion3());
            if(string.contains("${appRevision}"))               string = string.replace("${appRevision}",       Utils.getRevision());
            // Leftover tokens are logged but not removed. A replacement value that itself contains
            // "${" also triggers this warning.
            if(string.contains("${"))                           Log.w("LocalString", "getBrandedString() String may contain unknown template variables: " + string);
        }
        
        return string;
    }
    
    /**
     * Loads a string resource that contains brand template variables and
     * replaces them; an error is logged if the string contains none.
     * 
     * @param resourceID
     *            import index of a string in the language file
     */
    public static  String getExtStr(int resourceID) {
        // This method expects a templated string. A plain string is still returned unchanged, but
        // logged as an error.
        String s = msResources.getString( resourceID );
        if (s.indexOf("${") != -1)
            s = getBrandedString(s);
        else
            Log.e("LocalString", "getExtStr() String does not contain template variables: " + s);
        
        return s;
    }
    
    /**
     * Loads a string resource as it is.
     * 
     * @param resourceID
     *            import index of a string in the language file
     */
    public static  String getStr(int resourceID) {
        return msResources.getString( resourceID );
    }
    
    /**
     * Loads a format string resource and formats it with the given arguments.
     * 
     * @param resID
     *            import string ID
     * @param a
     *           import format arguments
     * @return the formatted string
     */
    public static  String getStr(int resID, Object... a ) {        
        // The arguments are applied with Resources.getString(int, Object...) format rules; a count
        // or type mismatch throws.
        return msResources.getString( resID, a );
    }

    public static void setContext ( Context context ) { 
    	msResources = context.getResources(); 
    	// Runs after the new resources are assigned, so any lookups it makes through LocalString
    	// see them.
    	PhoneNumber.initStrings();
    }
    
}
