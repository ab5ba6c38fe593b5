/*
 * Wraps the platform's WebView CookieManager in static methods that read, clear and store cookies
 * per origin, all under one lock. createCookieManager must run first: it creates the
 * CookieSyncManager instance and sets the initalized flag. Every other method checks that flag; if
 * it is not set, the method only logs and reports failure. Cookies are stored and read under the
 * URL's protocol and host alone, so path and port are dropped. Setting a cookie first writes an
 * empty, already expired cookie for each name in the value, then writes the value itself, then
 * syncs.
 */
package com.lanvino.common.util.http;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.lanvino.common.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class CookieUtils {

    /**
     * The tag also serves as the single lock object every method synchronizes on, so the flag and
     * the manager calls are serialized across threads.
     */
    private static final String	LOG_TAG		= "CookiesUtil";
    /**
     * Set only by createCookieManager and never reset. While it is false, getCookies returns null
     * and the set and remove methods return false.
     */
    private static boolean		initalized	= false;

    /**
     * Needs a Context and must precede any other call here; calling it again just leaves the flag
     * true.
     */
    public static void createCookieManager(Context aContext) {
        synchronized (LOG_TAG) {
            CookieSyncManager.createInstance(aContext);
            CookieManager.getInstance().setAcceptCookie(true);
            initalized = true;
        }
    }

    public static String getCookies(String aUrl) {
        String cookies = "";
        synchronized (LOG_TAG) {
            CookieManager cookieManager = CookieManager.getInstance();
            if (initalized && (cookieManager != null)) {

                try {
                    URL url = new URL(aUrl);
                    cookies = cookieManager.getCookie(url.getProtocol() + "://" + url.getHost());
                }
                catch (Exception e) {
                    Log.w(LOG_TAG, "Could not get cookies for " + aUrl, e);
                }
            }
            else {
                Log.w(LOG_TAG, "getCookies: cookieManager not initalized");
                // Null here, while a lookup that throws keeps the empty string set above.
                cookies = null;
            }
        }
        return cookies;
    }

    /**
     * Clears every cookie in the manager, not one origin's. It returns true once the call is
     * issued, and no sync follows.
     */
    public static boolean removeAllCookies() {
        synchronized (LOG_TAG) {
            boolean retVal = false;
            Log.v(LOG_TAG, "Clear all cookies");
            CookieManager cookieManager = CookieManager.getInstance();
            if (initalized && (cookieManager != null)) {
                cookieManager.removeAllCookie();
                retVal = true;
            }
            return retVal;
        }
    }

    /**
     * For a value such as "sid=1; Path=/", each ';' segment containing '=' is first stored as
     * "<name>=" with a past Expires date (here "sid=" and "Path="), so an older cookie of that
     * name is dropped; then the full value is stored and synced. The result reflects only the
     * initialized check, and a malformed URL is logged inside.
     */
    public static boolean setCookie(String aUrl, final String aSetCookieValue) {
        synchronized (LOG_TAG) {
            boolean retVal = false;
            CookieManager cookieManager = CookieManager.getInstance();

            Log.v(LOG_TAG, "Setting cookie for " + aUrl);
            if (initalized && (cookieManager != null)) {
                try {
                    URL url = new URL(aUrl);
                    String origin = url.getProtocol() + "://" + url.getHost();
                    String[] vals = aSetCookieValue.split(";");
                    for (String v : vals) {
                        if (v.contains("=")) {
                            // split("=")[0] keeps the text before the first '=', and trim removes
                            // the space after ';', so " Path=/" gives "Path".
                            String cookiewithnodata = v.split("=")[0].trim() + "=; Expires=Fri, 12 Feb 2010 00:00:00 PST";
                            cookieManager.setCookie(origin, cookiewithnodata);
                        }
                    }
                    cookieManager.setCookie(origin, aSetCookieValue);
                    Log.v(LOG_TAG, "Setting cookie for " + origin);
                    // Pushes the in-memory store to persistent storage; getInstance here relies on
                    // createInstance having run in createCookieManager.
                    CookieSyncManager.getInstance().sync();
                }
                catch (MalformedURLException e) {
                    Log.e(LOG_TAG, "Unable to set cookie, url:" + aUrl + " is not valid. " + e.getMessage());
                }
                retVal = true;
            }
            else {
                Log.w(LOG_TAG, "getCookies: cookieManager not initalized");
            }
            return retVal;
        }
    }

    /**
     * Same steps as setCookie for a list of values against one origin, in list order, with a
     * single sync at the end. A later value with a name already set replaces the earlier one,
     * since its expiring write comes first.
     */
    public static boolean setCookies(String aUrl, final List<String> aSetCookieValues) {
        synchronized (LOG_TAG) {
            boolean retVal = false;
            CookieManager cookieManager = CookieManager.getInstance();

            Log.v(LOG_TAG, "Setting cookies for " + aUrl);
            if (initalized && (cookieManager != null)) {
                try {
                    URL url = new URL(aUrl);
                    String origin = url.getProtocol() + "://" + url.getHost();
                    for (String aSetCookieValue : aSetCookieValues) {
                        //clear out any like named cookies
                        String[] vals = aSetCookieValue.split(";");
                        for (String v : vals) {
                            if (v.contains("=")) {
                                String cookiewithnodata = v.split("=")[0].trim() + "=; Expires=Fri, 12 Feb 2010 00:00:00 PST";
                                cookieManager.setCookie(origin, cookiewithnodata);
                            }
                        }
                        //now add the new cookie
                        cookieManager.setCookie(origin, aSetCookieValue);
                        Log.v(LOG_TAG, "Setting cookie for " + origin);
                    }
                    CookieSyncManager.getInstance().sync();
                }
                catch (MalformedURLException e) {
                    Log.e(LOG_TAG, "Unable to set cookie, url:" + aUrl + " is not valid. " + e.getMessage());
                }
                retVal = true;
            }
            else {
                Log.w(LOG_TAG, "getCookies: cookieManager not initalized");
            }
            return retVal;
        }
    }
}
