/*
 * Static helper for an Android app, built around one application Context that init stores and that
 * most methods read. Resource lookups turn a name into an id in the app's own package and throw a
 * RuntimeException when init has not run or the name is missing; the branding and build getters
 * are thin wrappers over these string lookups. Device, CPU, screen and version queries cache their
 * answers in static fields, where -1, 0 or null means "not computed yet". init must come first:
 * several methods use the context directly without checking it. Native library loading, timestamp,
 * hash, IP and relative-time formatting, and font assignment over view trees make up the rest.
 */
package com.lanvino.common.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.device.Device;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * All members are static, so every field below is process-wide state shared by all callers.
 */
public class Utils {

    /**
     * Groups digits in threes using the default locale's symbols, e.g. 1234567 becomes "1,234,567"
     * where the grouping sign is a comma. DecimalFormat keeps internal state, which is why
     * getFormattedNum is synchronized around it.
     */
    private final static DecimalFormat numberFmt = new DecimalFormat("###,###,###,###,###");

    /**
     * The one context every resource and system-service call goes through; null until init stores
     * it, and isInitialized simply tests it for null.
     */
    private static Context context = null;
    @SuppressWarnings("unused")
    private static String mainClass = null;


    // App version info
    private static String sAppVersion = null;
    /**
     * Filled lazily by getVersion and getVersion3 respectively; getVersion treats an empty value
     * as missing and asks the package manager again.
     */
    private static String sAppVersionShort = null;

    // Hardware info cache
    private static String sDeviceId = null;
    /**
     * Null until the first getSystemSerialNumber call, then the property value, or "_unknown_" if
     * the reflective lookup threw.
     */
    private static String sSystemSerialNumber = null;
    /**
     * Tri-state cache: -1 means not yet checked, 0 means false, 1 means true.
     */
    private static int sIsHugeScreenSize = -1;
    private static int sHasTelephony = -1;

    // Cached CPU info
    private static int sCpuFreqKHz = 0;
    /**
     * 0 doubles as "not yet computed", so if detection itself yields 0 the next call scans again.
     */
    private static int sCpuCount = 0;
    /**
     * Same -1/0/1 scheme as the screen-size cache; the parsers store 0 before reading, so a failed
     * read is cached as "no".
     */
    private static int sCpuIsArmv7 = -1;
    private static int sCpuIsNeon = -1;

    // Default charset
    public static String CHARSET = "utf-8";

    // Order used to display contact names
    public static int mDisplayOrder = 1;

    // Order used to sort contacts
    public static int mSortOrder = 1;

    // Device class instance
    public static Device mDevice = null;

    // Custom typefaces (fonts)
    private static Typeface mainThin = null;
    /**
     * Set only by init from bundled font assets; before init the apply methods pass these null
     * values to setTypeface.
     */
    private static Typeface mainRegular = null;
    private static Typeface mainBold = null;
    private static Typeface mainMono = null;

    /**
     * The array index is the DTMF event code: digits map to themselves, "*" to 10, "#" to 11 and
     * "A" to "D" to 12 to 15.
     */
    private static String[] arrayDTMF = {"0", "1", "2", "3", "4", "5", "6", "7", "8",
            "9", "*", "#", "A", "B", "C", "D"};


    /**
     * Decodes the named drawable into a fresh Bitmap and wraps it, so each call allocates a new
     * bitmap instead of sharing the framework's cached drawable.
     */
    @SuppressWarnings("deprecation")
    public static BitmapDrawable getResourceBitmapDrawable(String name) {
        if (!isInitialized()) {
            throw new RuntimeException("Utils not initialized (context = null)");
        }

        // getIdentifier returns 0 when no resource of that type and name exists in the package,
        // which is turned into an exception below.
        int id = context.getResources().getIdentifier(name, "drawable", getPackageName());
        if (id == 0) {
            throw new RuntimeException("Could not find drawable resource, name = " + name);
        }

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), id);
        return new BitmapDrawable(bm);
    }

    /**
     * Same lookup as above, but lets Resources build the drawable, so density scaling and
     * non-bitmap drawables are handled by the framework.
     */
    public static Drawable getResourceDrawable(String name) {
        if (!isInitialized()) {
            throw new RuntimeException("Utils not initialized (context = null)");
        }

        int id = context.getResources().getIdentifier(name, "drawable", getPackageName());
        if (id == 0) {
            throw new RuntimeException("Could not find drawable resource, name = " + name);
        }

        return context.getResources().getDrawable(id);
    }

    /**
     * Lookup only; useful where an API wants an id instead of a Drawable.
     */
    public static int getResourceDrawableId(String name) {
        if (!isInitialized()) {
            throw new RuntimeException("Utils not initialized (context = null)");
        }

        int id = context.getResources().getIdentifier(name, "drawable", getPackageName());
        if (id == 0) {
            throw new RuntimeException("Could not find drawable resource, name = " + name);
        }

        return id;
    }

    /**
     * Resolves a view id declared in XML by its name, e.g. for findViewById when the id is only
     * known as a string.
     */
    public static int getResourceId(String name) {
        if (!isInitialized()) {
            throw new RuntimeException("Utils not initialized (context = null)");
        }

        int id = context.getResources().getIdentifier(name, "id", getPackageName());
        if (id == 0) {
            throw new RuntimeException("Could not find ID resource, name = " + name);
        }

        return id;
    }

    /**
     * Resolves a layout name to its id for inflation; throws rather than returning 0, so callers
     * never inflate an invalid id.
     */
    public static int getResourceLayoutId(String name) {
        if (!isInitialized()) {
            throw new RuntimeException("Utils not initialized (context = null)");
        }

        int id = context.getResources().getIdentifier(name, "layout", getPackageName());
        if (id == 0) {
            throw new RuntimeException("Could not find layout resource, name = " + name);
        }

        return id;
    }

    /**
     * The caller owns the returned stream and must close it, for instance with closeQuietly.
     */
    public static InputStream getResourceRaw(String name) {
        if (!isInitialized()) {
            throw new RuntimeException("Utils not initialized (context = null)");
        }

        int id = context.getResources().getIdentifier(name, "raw", getPackageName());
        if (id == 0) {
            throw new RuntimeException("Could not find raw resource, name = " + name);
        }

        return context.getResources().openRawResource(id);
    }

    /** Closes a stream, reader or writer if there is one; an error while closing is ignored. */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Because a missing name throws, every branding getter below fails loudly instead of returning
     * null.
     */
    public static String getResourceString(String name) {
        if (!isInitialized()) {
            throw new RuntimeException("Utils not initialized (context = null)");
        }

        int id = context.getResources().getIdentifier(name, "string", getPackageName());
        if (id == 0) {
            throw new RuntimeException("Could not find string resource, name = " + name);
        }

        return context.getString(id);
    }

    /**
     * Returns the id rather than the text, so the string can be re-resolved later under a
     * different locale.
     */
    public static int getResourceStringId(String name) {
        if (!isInitialized()) {
            throw new RuntimeException("Utils not initialized (context = null)");
        }

        int id = context.getResources().getIdentifier(name, "string", getPackageName());
        if (id == 0) {
            throw new RuntimeException("Could not find string resource, name = " + name);
        }

        return id;
    }

    /**
     * Guarded like the lookups, so callers get a clear exception instead of a NullPointerException
     * before init.
     */
    public static Resources getResources() {
        if (!isInitialized()) {
            throw new RuntimeException("Utils not initialized (context = null)");
        }

        return context.getResources();
    }


    /**
     * The cached value short-circuits after the first success; a failed reflective read returns 0
     * without caching, so the next call tries again.
     */
    public static int getApiLevel() {
        if (sCurrentApi > 0) return sCurrentApi;

        int apiLevel = 0;
        // The very oldest releases expose only the string SDK field, so "3" is matched as text
        // before trying SDK_INT.
        if (android.os.Build.VERSION.SDK.equalsIgnoreCase("3")) {
            // CUPCAKE
            sCurrentApi = 3;
            apiLevel = sCurrentApi;
        } else {
            // DONUT or newer
            try {
                // SDK_INT is read by reflection so this code still runs where that field is
                // absent; the catch leaves apiLevel at 0.
                Field f = android.os.Build.VERSION.class.getDeclaredField("SDK_INT");
                sCurrentApi = (Integer)f.get(null);
                apiLevel = sCurrentApi;
            } catch (Exception e) {
                // SDK_INT not found
            }
        }

        return apiLevel;
    }
    /**
     * Cache for getApiLevel; 0 means not yet determined.
     */
    private static int sCurrentApi = 0;

    /**
     * With an unknown API level (0) this returns false for any positive level.
     */
    public static boolean isCompatible(int api_level) {
        return getApiLevel() >= api_level;
    }

    /**
     * Unlike the other lookups, an absent bool resource yields false instead of an exception.
     */
    public static boolean isDisplayResolutionSupported() {
        if (!isInitialized()) {
            throw new RuntimeException("Utils not initialized (context = null)");
        }

        int id = context.getResources().getIdentifier("supportedResolution", "bool", getPackageName());
        return id == 0 ? false : context.getResources().getBoolean(id);
    }


    public static String getPartBeforeAtSign(String s) {
        if (s != null) {
            s = s.trim();
            int pos = s.indexOf("@");
            if (pos >= 0) {
                if (pos != 0) {
                    s = s.substring(0, pos);
                } else {
                    s = "";
                }
            }
            return s;
        } else {
            return "";
        }
    }

    /**
     * Example: "ab" with len 3 gives "ababab"; an empty s comes back as is, len 0 gives "", a
     * negative len makes the capacity negative and the StringBuilder constructor throws, and a
     * null s throws.
     */
    public static String repeatString(String s, int len) {
        StringBuilder b;

        if(s.length() == 0)
            return s;
        b = new StringBuilder(s.length() * len);
        for (int i = 0; i < len; i++) { b.append(s); }
        return b.toString();
    }


    /**
     * Cache of the "YYYY-MM-DD HH:" prefix and the date and hour it was built for; only
     * getTimestamp touches these, under its class lock.
     */
    private static int prevYear = 0;
    private static int prevMonth = 0;
    private static int prevDay = 0;
    private static int prevHour = 0;
    private static String prevDateHourStr = null;

    /**
     * Returns a string representation of the current time. The format is:
     *
     * YYYY-MM-DD HH:mm:ss.SSS
     *
     * @return timestamp string
     */
    public static synchronized String getTimestamp() {
        // All fields come from one Calendar snapshot, so a minute rollover between reads cannot
        // mix two different times.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar months count from 0, hence the +1 to get 1 to 12.
        int month = (cal.get(Calendar.MONTH) + 1);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int ms = cal.get(Calendar.MILLISECOND);

        // String.format is comparatively costly, so the prefix is rebuilt only when the date or
        // hour changes, at most once an hour in normal use.
        if (year != prevYear || month != prevMonth || day != prevDay || hour != prevHour) {
            prevDateHourStr = String.format("%04d-%02d-%02d %02d:", year, month, day, hour);
            prevYear = year;
            prevMonth = month;
            prevDay = day;
            prevHour = hour;
        }

        // Minutes, seconds and milliseconds are zero-padded by hand to keep the per-call cost low.
        StringBuilder ts = new StringBuilder(prevDateHourStr);

        if (minute < 10) ts.append('0');
        ts.append(minute);
        ts.append(':');

        if (second < 10) ts.append('0');
        ts.append(second);
        ts.append('.');

        // Pads milliseconds to three digits: 7 becomes "007", 42 becomes "042", 123 stays "123".
        if (ms < 100) ts.append('0');
        if (ms < 10) ts.append('0');
        ts.append(ms);

        return ts.toString();
    }


    public static synchronized String getFormattedNum(long n) {
        return numberFmt.format(n);
    }

    /**
     * Index 3 is taken as the frame of this method's caller, and firstFrame walks further up the
     * stack; with firstFrame 1 the label gets a "called from: " prefix. The app's own package
     * prefix is stripped, giving e.g. "\t[util.Foo.bar:42]", and a stack too short for the index
     * gives "\t[Unknown]".
     */
    public static String getCallerStackStr(int firstFrame) {
        int stkLevel = 3 + firstFrame;
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        if (elements.length > stkLevel) {
            StackTraceElement el = elements[stkLevel];
            String className = el.getClassName();
            StringBuilder stackInfo = new StringBuilder(80);
            stackInfo.append("\t[");
            if (stkLevel > 3) stackInfo.append("called from: ");
            if (className.startsWith("com.lanvino.")) {
                stackInfo.append(className.substring("com.lanvino.".length()));
            } else {
                stackInfo.append(className);
            }
            stackInfo.append('.');
            stackInfo.append(el.getMethodName());
            stackInfo.append(':');
            stackInfo.append(el.getLineNumber());
            stackInfo.append(']');
            return stackInfo.toString();
        }
        return "\t[Unknown]";
    }

    /**
     * Hashes the string's bytes in the platform default charset and prints each byte as two
     * lowercase hex digits, 32 characters in all; if MD5 is unavailable it returns "", and a null
     * input throws.
     */
    public static String md5hash(String input) {
        String result = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte messageDigest[] = md.digest();

            StringBuffer md5 = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns a negative byte such as -1 into 255 before formatting,
                // so it prints "ff" and not a sign-extended value.
                md5.append(String.format("%02x", 0xFF & messageDigest[i]));
            }
            result = md5.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Same steps as md5hash, but the 20-byte digest is printed as 40 uppercase hex characters.
     */
    public static String sha1hash(String input) {
        String result = "";

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(input.getBytes());
            byte messageDigest[] = md.digest();

            StringBuffer md5 = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String byteStr = Integer.toHexString(0xFF & messageDigest[i]).toUpperCase();
                // toHexString drops leading zeros, so a byte of 0x0A prints as "A" and needs the
                // padding to become "0A".
                if (byteStr.length() == 1) byteStr = "0" + byteStr; // ensure padding
                md5.append(byteStr);
            }
            result = md5.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Null input gives null and any length other than 4 or 16 bytes gives "", both logged. IPv4
     * prints dotted decimal; IPv6 prints eight colon-separated groups in lowercase hex, each
     * without leading zeros and with no "::" shortening.
     */
    public static String getIpAddressAsText(byte[] arrAddr) {
        String sResult;
        if (arrAddr == null) {
            Log.e("Utils", "Parameter arrAddr is null.");
            return null;
        }

        boolean bIPv6 = false;
        if (arrAddr.length == 4) {
            bIPv6 = false;
        } else if (arrAddr.length == 16) {
            bIPv6 = true;
        } else {
            Log.e("Utils", "Incorrect size of array arrAddr " + arrAddr.length);
            return "";
        }

        StringBuilder sb = new StringBuilder();

        if (bIPv6 == true) {
            for (int i = 0; i < 16; i++) {
                // Two bytes form one 16-bit group, e.g. 0x0D then 0xB8 give 0x0DB8, printed as
                // "db8"; the extra i++ below moves past the second byte.
                int iOctet = ((arrAddr[i] & 0xFF) << 8 | (arrAddr[i + 1] & 0xFF)) & 0xFFFF;
                i++;
                sb.append(Integer.toHexString(iOctet));
                // After the extra increment i is odd, and it is 15 only for the last group, so no
                // colon follows that one.
                if (i != 15) {
                    sb.append(":");
                }
            }
        } else {
            for (int i = 0; i < arrAddr.length; i++) {
                // The mask maps a signed byte to 0 to 255, e.g. -64 becomes 192.
                int iOctet = ((short)arrAddr[i]) & 0xFF;
                sb.append((short)iOctet);
                if (i != arrAddr.length - 1) {
                    sb.append(".");
                }
            }
        }

        sResult = sb.toString();

        return sResult;
    }

    /**
     * Returns bare hex digits with no prefix. For the three listed settings any existing alpha
     * pair is replaced: "#1234AB" gives "801234AB" for ColorSelection, and "0xFF1234AB" loses "FF"
     * and gives "851234AB" for the background settings. Any other setting only gets its prefix
     * stripped.
     */
    public static String correctTransparencyIfNecessary(String color, ESetting setting) {
        // extract just the hex digits (get rid of any prefix)
        if(color.startsWith("#")){color = color.replace("#", "");}; //e.g. #1234562
        if(color.startsWith("0x")){color = color.replace("0x", "");}; // e.g. - 0x12345683
        if(color.startsWith("0X")){color = color.replace("0X", "");}; // e.g. - 0X12345683
        // Six digits are taken as RRGGBB with no alpha; any other length is assumed to start with
        // a two-digit alpha that is cut off.
        int preFixLen = (color.length() == 6) ? 0 : 2; // 0xRRGGBB or 0xAARRGGBB

        String alpha;

        // apply according transparency
        if (setting == ESetting.ColorSelection) {
            alpha = "80";
            color = color.substring(preFixLen);
            Log.d("ColorPickerScreen", "Color made semi-transparent (80): " + color);
            color = alpha+color;
        } else if (setting == ESetting.ColorCallKeypadBackground || setting == ESetting.ColorCallBackground) {
            alpha = "85";
            color = color.substring(preFixLen);
            Log.d("ColorPickerScreen", "Color made semi-transparent (85): " + color);
            color = alpha+color;
        }

        return color;


    }

    /**
     * The connection-portal brand swaps in a fixed name; every other brand uses the app_name
     * string resource.
     */
    public static String getApplicationName() {
        return isConnPortal() ? "ConneXionONE" : getResourceString("app_name");
    }

    public static String getAltApplicationName() {
        return getResourceString("app_name_alt");
    }

    public static String getLongApplicationName() {
        return isConnPortal() ? "ConneXionONE" : getResourceString("app_name_long");
    }

    /**
     * This and the getters that follow each return one branding or build string resource, so a
     * missing resource throws as in getResourceString.
     */
    public static String getProjectName() {
        return getResourceString("app_project");
    }

    public static String getVendorName() {
        return getResourceString("app_vendor");
    }

    public static String getLongVendorName() {
        return getResourceString("app_vendor_long");
    }

    public static String getBrandName() {
        return getResourceString("app_brand");
    }

    public static String getBaseBrandName() {
        return getResourceString("app_base_brand");
    }

    public static String getRevision() {
        return getResourceString("app_revision");
    }

    public static String getBuildJobName() {
        return getResourceString("app_build_job");
    }

    public static String getBuildDate() {
        return getResourceString("app_build_date");
    }

    public static String getBuildPlatform() {
        return getResourceString("app_platform");
    }

    public static String getBuildType() {
        return getResourceString("app_build_type");
    }

    public static String getBillingType() {
        return getResourceString("app_billing_type");
    }

    /**
     * Only the exact text "1" counts as true; "true", " 1" or "0" all give false.
     */
    public static boolean isDebug() {
        return getResourceString("app_debug").equals("1");
    }

    public static boolean isGoodDynamicsBuild() {
        return getResourceString("app_gooddynamics").equals("1");
    }

    // Projects - start
    public static boolean isEclipse() {
        // True only when the revision resource equals the exact bracketed marker.
        return getRevision().equals("[Eclipse]");
    }

    /**
     * The brand checks compare the app_brand resource with a fixed name, exactly and
     * case-sensitively; the "Any" variants accept any brand that starts with the name.
     */
    public static boolean isITP() {
        return getBrandName().equals("ITP");
    }

    public static boolean isSatcom() {
        return getBrandName().equals("Satcom");
    }

    public static boolean isBigRiver() {
        return getBrandName().equals("BigRiver");
    }

    public static boolean isGenband() {
        return getBrandName().equals("GENBAND");
    }

    public static boolean isGenbandAny() {
        return getBrandName().startsWith("GENBAND");
    }

    public static boolean isRogersAny() {
        return getBrandName().startsWith("Rogers");
    }

    public static boolean isBTHipcom() {
        return getBrandName().equals("BTHipcom");
    }

    public static boolean isPhytter() {
        return getBrandName().equals("Phytter");
    }

    public static boolean isMaxis() {
        return getBrandName().equals("Maxis");
    }

    /**
     * Also true when only the base brand matches, so derived brands built on that base pass this
     * check.
     */
    public static boolean isMetaswitch() {
        return getBrandName().equals("Metaswitch") || getBaseBrandName().equals("Metaswitch");
    }

    public static boolean isMTT() {
        return  getBrandName().equals("MTT");
    }

    public static boolean isIristel() {
        return getBrandName().equals("Iristel");
    }

    public static boolean isConnPortal() {
        return getBrandName().equals("ConnPortal");
    }

    public static boolean isBriaStretto() {
        return getBrandName().equals("BriaStretto");
    }

    /**
     * Compares Build.MODEL with "sdk"; CPU count and frequency use this to substitute fixed
     * values.
     */
    public static boolean isEmulator() {
        return getDeviceModel().equals("sdk");
    }

    public static boolean isHTCWildfire() {
        return getDeviceModel().equals("HTC Wildfire");
    }

    /**
     * Accepts two exact model codes, a base code and one with an "L" suffix.
     */
    public static boolean isSamsungGT5510() {
        return getDeviceModel().equals("GT-B5510") || getDeviceModel().equals("GT-B5510L");
    }

    public static boolean isSamsung() {
        // Upper-casing makes the model substring tests case-insensitive; the manufacturer
        // comparison ignores case on its own.
        String model = getDeviceModel().toUpperCase();
        return model.contains("SAMSUNG") || model.contains("GT-") || model.contains("SGH-") || model.contains("SPH-") || getDeviceManufacturer().equalsIgnoreCase("SAMSUNG");
    }

    /**
     * These model checks compare Build.MODEL with fixed model codes; the first two ignore case,
     * and the last upper-cases the model before two exact comparisons.
     */
    public static boolean isMotorolaDroidX2() {
        return getDeviceModel().equalsIgnoreCase("DROID X2");
    }

    public static boolean isMotorolaAtrix() {
        return getDeviceModel().equalsIgnoreCase("MB860");
    }

    public static boolean isMotorolaDroidPro() {
        String model = getDeviceModel().toUpperCase();
        return model.equals("DROID PRO") || model.equals("MB612");
    }

    // Projects - end

    public static boolean isSmartPhoneDevice() {
        // Does not check init, so the context must already be set. True only for a device with a
        // phone radio whose SIM state is known and not absent.
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE &&
                tm.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN &&
                tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
    }

    public static String getPlatform() {
        // Chooses the tablet platform name whenever isTabletApp holds.
        return isTabletApp() ? "androidtablet" : "android";
    }

    public static String getDeviceManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    public static String getDeviceManufacturerAndModel() {
        return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
    }

    /**
     * android.os.SystemProperties is not part of the public SDK, so its static get method is
     * called by reflection; the receiver argument is ignored for a static method.
     */
    public static String getSystemSerialNumber() {
        if (sSystemSerialNumber == null) {
            try {
                final Class<?> spClass = Class.forName("android.os.SystemProperties");
                final Method method = spClass.getMethod("get", String.class);
                final String serialnumber = (String)method.invoke(spClass, "ro.serialno");
                sSystemSerialNumber = serialnumber;
            } catch (Exception ignore) {
                sSystemSerialNumber = "_unknown_";
            }
        }

        return sSystemSerialNumber;
    }

    /**
     * Cached after the first call; when TelephonyManager gives null or an empty id, the system
     * serial number is used instead.
     */
    public static String getDeviceId() {
        if (sDeviceId == null) {
            sDeviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if (TextUtils.isEmpty(sDeviceId)) {
                sDeviceId = Utils.getSystemSerialNumber();
            }
        }

        return sDeviceId;
    }

    public static boolean isTabletApp() {
        // Decided by the app_project resource, not by the device's screen.
        return getProjectName().equals("BriaTablet");
    }

    public static boolean isSIMcardAvailable() {
        final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Any state other than ABSENT counts as available, including UNKNOWN and locked states.
        return tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
    }

    public static boolean hasInternetSupport() {
        final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Stricter than isSIMcardAvailable: only a ready SIM counts.
        return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * True if the package manager reports GSM or CDMA telephony; the answer is cached in
     * sHasTelephony after the first call.
     */
    public static boolean hasTelephony() {
        if (sHasTelephony < 0) {
            boolean hasGSM = false;
            boolean hasCDMA = false;

            PackageManager pm = context.getPackageManager();
            // Below ECLAIR, hasSystemFeature is called by reflection so the class still links on
            // releases that may lack the method; a non-Boolean result counts as false.
            if (Utils.getApiLevel() < Build.VERSION_CODES.ECLAIR) {
                Method method;
                try {
                    Class<?>[] paramTypes = new Class[]{String.class};
                    method = pm.getClass().getMethod("hasSystemFeature", paramTypes);

                    // GSM
                    Object[] params = new Object[]{"android.hardware.telephony.gsm"};
                    Object hasFeature = method.invoke(pm, params);
                    hasGSM = hasFeature instanceof Boolean ? ((Boolean) hasFeature).booleanValue(): false;

                    // CDMA
                    params[0] = "android.hardware.telephony.cdma";
                    hasFeature = method.invoke(pm, params);
                    hasCDMA = hasFeature instanceof Boolean ? ((Boolean) hasFeature).booleanValue(): false;
                } catch (Exception e) {
                    // Treat any reflection failure as no GSM support
                    hasGSM = false;
                }
            } else {
                hasGSM = context.getPackageManager().hasSystemFeature("android.hardware.telephony.gsm");
                hasCDMA = context.getPackageManager().hasSystemFeature("android.hardware.telephony.cdma");
            }

            if (hasGSM || hasCDMA) {
                sHasTelephony = 1;
            } else {
                sHasTelephony = 0;
            }
        }

        return sHasTelephony == 1 ? true : false;
    }



    /**
     * Logs the caller's location with each call and returns the app's private files directory as
     * an absolute path.
     */
    public static synchronized String getFilesDirectory() {
        if (!isInitialized()) {
            throw new RuntimeException("Utils not initialized (context = null)");
        }
        Log.d("Utils", "Utils.getFilesDirectory() called, context = " + context + getCallerStackStr(1));

        return context.getFilesDir().getAbsolutePath();
    }

    public static String getPackageName() {
        if (!isInitialized()) {
            throw new RuntimeException("Utils not initialized (context = null)");
        }

        return context.getPackageName();
    }

    public static double getTimer() {
        // Converts nanoseconds to seconds; nanoTime has an arbitrary origin, so only differences
        // between two calls mean anything.
        return (double)System.nanoTime() / 1000000000;
    }

    public static boolean isScreenOn() {
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Does not check init; relies on the context set by init.
        return powerManager.isScreenOn();
    }

    /**
     * "Enabled" here means the network is available, not that it is connected; a device without a
     * mobile network type gives null and so false.
     */
    public static boolean isMobileNetworkEnabled() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (mobileInfo != null) && mobileInfo.isAvailable();
    }

    public static boolean isWifiEnabled() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (mobileInfo != null) && mobileInfo.isAvailable();
    }

    /**
     * Connected means a link is up; compare isWifiEnabled, which only tests availability.
     */
    public static boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (mobileInfo != null) && mobileInfo.isConnected();
    }

    public static boolean isApplicationInBackground() {
        // Looks only at the single top task; the app is in the foreground when that task's top
        // activity class matches any activity declared in this package.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);

        boolean isInBackground = true;
        // An empty task list leaves the answer at true (background), while a failed package lookup
        // sets it to false.
        if (!taskInfo.isEmpty()) {
            ComponentName topActivity = taskInfo.get(0).topActivity;
            try {
                PackageInfo activitiesInfo = context.getPackageManager().getPackageInfo(Utils.getPackageName(), PackageManager.GET_ACTIVITIES);
                for (ActivityInfo a : activitiesInfo.activities) {
                    if (topActivity.getClassName().equals(a.name)) {
                        isInBackground = false;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                isInBackground = false;
            }
        }

        Log.d("Utils", "isApplicationInBackground() - " + isInBackground);
        return isInBackground;
    }

    /**
     * Tests the active default network, so this is false while Wi-Fi is connected but another
     * network is the default, unlike isWifiConnected.
     */
    public static boolean isConnectedToWiFi() {
        boolean isWiFi = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            }
        }
        return isWiFi;
    }

    /**
     * A null context throws. A second call with a different context only logs a warning and keeps
     * the first one unless forceReinit is set; with forceReinit everything below runs again.
     */
    public static synchronized void init(Context appContext, boolean forceReinit) {
        Log.d("Utils", "Utils.init() called, appContext = " + appContext + getCallerStackStr(1));
        if (appContext == null) {
            throw new RuntimeException("Invalid application context (null)");
        }

        if (context != null && !forceReinit) {
            if (context != appContext) {
                Log.w("Utils", "Utils already initialized, different context" + getCallerStackStr(1));
            }
        } else {
            // Must be assigned before the resource reads below, since getResourceString throws
            // while the context is null.
            context = appContext;

            // Touching each branding string here makes a missing resource fail at startup rather
            // than later at first use; the results are discarded.
            getResourceString("app_brand");
            getResourceString("app_base_brand");
            getResourceString("app_vendor");
            getResourceString("app_vendor_long");
            getResourceString("app_name");
            getResourceString("app_name_long");
            getResourceString("app_name_alt");
            getResourceString("app_project");
            getResourceString("app_revision");
            getResourceString("app_build_job");
            getResourceString("app_build_date");
            getResourceString("app_platform");
            getResourceString("app_debug");

            //Fonts

            mainThin = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Thin.ttf");
            mainRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
            mainBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
            mainMono = Typeface.createFromAsset(context.getAssets(), "fonts/Mono.ttf");

        }
    }


    /**
     * Stores the contact display and sort orders in public statics that the getters below return;
     * no check is made on the values.
     */
    public static void initContactOrder(int displayOrder, int sortOrder) {
        mDisplayOrder = displayOrder;
        mSortOrder = sortOrder;
        Log.d("Utils", "displayOrder: " + displayOrder + " sortOrder: " + sortOrder);
    }

    public static int getContactDisplayOrder() {
        return mDisplayOrder;
    }

    public static int getContactSortOrder() {
        return mSortOrder;
    }

    public static synchronized boolean isInitialized() {
        return context != null;
    }

    public static synchronized Context getContext() {
        return context;
    }

    /**
     * True for two or more cores; an undetected count of 0 gives false.
     */
    public static boolean isDualCoreCPU() {
        return getCPUCount() >= 2;
    }

    public static boolean isARMv7CPU() {
        if (sCpuIsArmv7 == -1) {
            // Takes the first line starting with "CPU architecture" and treats any "7" in it as
            // ARMv7, so "CPU architecture: 7" gives true.
            Log.d("Utils", "isARMv7CPU() parsing /proc/cpuinfo for CPU architecture");
            sCpuIsArmv7 = 0;
            // Reads a kernel file; a read failure yields null and the cached 0 stays.
            ArrayList<String> cpuFile = Utils.loadTextFileToArray("/proc/cpuinfo");
            if (cpuFile != null) {
                for (String line : cpuFile) {
                    if (line.startsWith("CPU architecture")) {
                        if (line.contains("7")) {
                            sCpuIsArmv7 = 1;
                        }
                        break;
                    }
                }
            }
        }
        return sCpuIsArmv7 == 1;
    }

    /**
     * Looks for "neon" in the first "Features" line of /proc/cpuinfo; lines after it are not read.
     */
    public static boolean isNeonSupportedCPU() {
        if (sCpuIsNeon == -1) {
            Log.d("Utils", "isNeonSupportedCPU() parsing /proc/cpuinfo for CPU features");
            sCpuIsNeon = 0;
            ArrayList<String> cpuFile = Utils.loadTextFileToArray("/proc/cpuinfo");
            if (cpuFile != null) {
                for (String line : cpuFile) {
                    if (line.startsWith("Features")) {
                        if (line.contains("neon")) {
                            sCpuIsNeon = 1;
                        }
                        break;
                    }
                }
            }
        }
        return sCpuIsNeon == 1;
    }

    public static boolean isSlowCPU() {
        // An unknown frequency (0) is not considered slow; only known values under 950000 kHz are.
        int freqKHz = Utils.getCPUMaxFrequencyKHz();
        return freqKHz > 0 && freqKHz < 950000;
    }

    public static boolean isVeryFastCPU() {
        // Needs both a known frequency of at least 1150000 kHz and two or more cores.
        return getCPUMaxFrequencyKHz() >= 1150000 && Utils.isDualCoreCPU();
    }

    /**
     * Counts the consecutive cpu0, cpu1, ... directories under sysfs, stopping at the first gap
     * and at 8 at most; an emulator is fixed at 1 core.
     */
    public static synchronized int getCPUCount() {
        if (sCpuCount == 0) {
            if (Utils.isEmulator()) {
                sCpuCount = 1;
            } else {
                int i;
                for (i = 0; i < 8; i++) {
                    boolean exists;
                    try {
                        exists = new File(String.format("/sys/devices/system/cpu/cpu%d", i)).exists();
                    } catch (Exception e) {
                        Log.e("Utils", "fileExists() Exception", e);
                        exists = false;
                    }
                    if (!exists) {
                        break;
                    }
                }
                // If cpu0 is missing the count is 0, which is logged and, being the not-computed
                // sentinel, triggers a fresh scan on the next call.
                if (i == 0) {
                    Log.e("Utils", "getCPUCount() failed");
                }

                sCpuCount = i;
            }
        }

        return sCpuCount;
    }

    /**
     * Example: 3 gives "3-core" and 8 gives "8-core"; only 0, 1, 2 and 4 have named forms.
     */
    public static String getCPUCountDesc() {
        int cc = Utils.getCPUCount();

        String desc;
        if (cc == 0) {
            desc = "unknown";
        } else if (cc == 1) {
            desc = "single-core";
        } else if (cc == 2) {
            desc = "dual-core";
        } else if (cc == 4) {
            desc = "quad-core";
        } else {
            desc = cc + "-core";
        }
        return desc;
    }

    /**
     * Reads the first line of cpu0's maximum-frequency file as kHz; an emulator is fixed at
     * 500000.
     */
    public static synchronized int getCPUMaxFrequencyKHz() {
        if (sCpuFreqKHz == 0) {
            if (isEmulator()) {
                sCpuFreqKHz = 500000;
            } else {
                String freqStr = Utils.loadTextFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", true);
                try {
                    // A failed read passes null here, so parseInt throws and the value stays 0,
                    // which makes the next call read the file again.
                    sCpuFreqKHz = Integer.parseInt(freqStr);
                } catch (Exception e) {
                    Log.e("Utils", "getCPUMaxFrequencyKHz() Exception", e);
                    sCpuFreqKHz = 0;
                }
            }
        }
        return sCpuFreqKHz;
    }

    /**
     * Keeps the version up to, but not including, the third dot: "1.2.3.4567" gives "1.2.3", and a
     * version with fewer than three dots is kept whole. The result is cached, including an empty
     * one.
     */
    public static String getVersion3() {
        if (!isInitialized()) {
            throw new RuntimeException("Utils not initialized (context = null)");
        }

        if (sAppVersionShort == null) {
            String full = getVersion();
            int fullLength = full.length();
            int cutLength = fullLength;
            int dotCount = 0;
            // cut the version string at the third dot, if any
            for (int j = 0; j < fullLength; j++) {
                if (full.charAt(j) == '.') {
                    if (++dotCount >= 3) {
                        cutLength = j;
                        break;
                    }
                }
            }
            // getVersion has just filled sAppVersion and returned it, so this cuts the same string
            // that was scanned.
            sAppVersionShort = sAppVersion.substring(0, cutLength);
        }
        return sAppVersionShort;
    }

    public static String getFullVersion() {
        return getVersion() + "." + getRevision();
    }

    /**
     * Returns application's version string.
     *
     * @return application version
     */
    public static String getVersion() {
        if (!isInitialized()) {
            throw new RuntimeException("Utils not initialized (context = null)");
        }

        // isEmpty makes a failed lookup (stored as "") or a null versionName be retried on the
        // next call.
        if (TextUtils.isEmpty(sAppVersion)) {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                sAppVersion = pi.versionName;
            } catch (Exception e) {
                sAppVersion = "";
            }
        }

        return sAppVersion;
    }

    /**
     * Loads text file from device's storage and returns it as a string.
     *
     * @param fileName - full path to the file
     * @param firstLineOnly - flag specifying whether to read just the first line
     * @return content of the file as a string
     */
    public static String loadTextFile(String fileName, boolean firstLineOnly) {
        if (!isInitialized()) {
            throw new RuntimeException("Utils not initialized (context = null)");
        }

        StringBuilder s = new StringBuilder();
        try {
            File file = new File(fileName);
            InputStreamReader isReader = new InputStreamReader(new FileInputStream(file), "UTF8");
            BufferedReader isBuffer = new BufferedReader(isReader, 8192);

            String line;
            // readLine drops line terminators, so "\r\n" endings come back as "\n" in the
            // full-text mode.
            while ((line = isBuffer.readLine()) != null) {
                s.append(line);
                if (firstLineOnly) break;
                s.append("\n");
            }

            isBuffer.close();
            isReader.close();
        } catch (Exception e) {
            Log.e("Utils", "loadTextFile() Exception", e);
            return null;
        }

        return s.toString();
    }

    /**
     * Loads content of text file from device's storage and returns it as an array of strings.
     *
     * @param fileName - full path to the file
     *
     * @return content of the file as an array of strings
     */
    public static ArrayList<String> loadTextFileToArray(String fileName) {
        if (!isInitialized()) {
            throw new RuntimeException("Utils not initialized (context = null)");
        }

        ArrayList<String> strArray = new ArrayList<String>();
        try {
            File file = new File(fileName);
            InputStreamReader isReader = new InputStreamReader(new FileInputStream(file), "UTF8");
            BufferedReader isBuffer = new BufferedReader(isReader, 8192);

            String line;
            while ((line = isBuffer.readLine()) != null) {
                strArray.add(line);
            }

            isBuffer.close();
            isReader.close();
        } catch (Exception e) {
            Log.e("Utils", "loadTextFileToArray() Exception", e);
            return null;
        }

        return strArray;
    }

    /**
     * Validates current installation.
     *
     * @return TRUE if installation is valid, FALSE in case when valid installation is not possible
     */
    public static boolean isValidInstallation() {
        if (!isInitialized()) {
            throw new RuntimeException("Utils not initialized (context = null)");
        }

        boolean iv = false;
        try {
            File filesDir = context.getFilesDir();
            if (!filesDir.exists()) {
                Log.e("Utils", "isValidInstallation() failed: cannot access files directory!");
            } else {
                String deviceModel = Utils.getDeviceModel();
                // Only the first four characters are compared, so any fifth character is accepted
                // for the listed codes.
                if (deviceModel.length() == 5) {
                    String dm = deviceModel.substring(0, 4);
                    if (dm.equals("C650") || dm.equals("C660") || dm.equals("C210")) {
                        return true;
                    }
                }

                String path = filesDir.getAbsolutePath();
                if (path.endsWith("/files")) {
                    // Drops the six characters of "/files" and appends "/lib":
                    // "/data/data/pkg/files" gives "/data/data/pkg/lib".
                    String libPath = path.substring(0, path.length() - 6) + "/lib";
                    File libFile = new File(libPath + "/libnativelib.so");
                    File libFileV7 = new File(libPath + "/libnativelibv7.so");
                    boolean lv = false;
                    // Either the default or the v7 build of the library is enough.
                    lv = lv || libFile.exists();
                    lv = lv || libFileV7.exists();
                    if (!lv) {
                        Log.e("Utils", "isValidInstallation() failed: required libraries not found!");
                    } else {
                        iv = true;
                    }
                } else {
                    Log.w("Utils", "isValidInstallation() warning, files directory: " + path);
                    iv = true;
                }


            }
        } catch (Exception e) {
            Log.e("Utils", "isValidInstallation() exception", e);
        }
        return iv;
    }

    /**
     * Loads the native libraries, preferring the v7 builds on ARMv7 CPUs with NEON.
     */
    public static synchronized void loadCPLibraries() {
        // Loads the libraries once per process; the flag is set only after every load succeeds, so
        // a thrown failure lets a later call try again.
        Log.d("Utils", "Utils.loadCPLibraries() called");
        if (!sNativeLibsLoaded) {
            boolean isNeonSupported = Utils.isNeonSupportedCPU();
            boolean isArm7Device = Utils.isARMv7CPU();
            boolean isArm7wNeon = isNeonSupported && isArm7Device;

            Log.d("Utils", "isNeonSupported = " + isNeonSupported);
            Log.d("Utils", "isArm7Device = " + isArm7Device);
            Log.d("Utils", "isArm7wNeon = " + isArm7wNeon);

            Log.d("Utils", "Loading native libraries...");
            String libName = "";
            boolean tryDefault = true;

            // load support libraries, always default libs
            System.loadLibrary("cpccrypto");
            System.loadLibrary("cpcssl");

            try {
                String libs[] = {"vsshcommon", "vsshencoder", "vsshdecoder", "vpx",
                        "cpcldap", "cpcxmpp", "nativelib"};

                String extSuffix = "";
                // The v7 builds are chosen only when the CPU reports both ARMv7 and NEON.
                if (isArm7wNeon) {
                    extSuffix = "v7";
                }

                // first try to load v7
                for (String lib : libs) {
                    libName = lib + extSuffix;
                    System.loadLibrary(libName);
                    // Cleared after the first successful load, so falling back to the default set
                    // is possible only when the very first v7 library fails.
                    tryDefault = false;
                }
            } catch (Throwable t) {
                // Without the v7 path, or once some v7 library has loaded, a failure is fatal and
                // is rethrown as a RuntimeException.
                if (!isArm7wNeon || !tryDefault) {
                    Log.e("Utils", "Error loading native library: " + libName);
                    throw new RuntimeException(t);
                }
            }

            if (tryDefault) {
                Log.w("Utils", "Failed to load v7 native library: " + libName + ". Trying to load default libraries instead.");
                // failed to load v7 libs - try loading defaults
                try {
                    String libs[] = {"vsshcommon", "vsshencoder", "vsshdecoder", "vpx",
                            "cpcldap", "cpcxmpp", "nativelib"};
                    // The fallback loads the whole default list from the start.
                    for (String lib : libs) {
                        libName = lib;
                        System.loadLibrary(libName);
                    }
                } catch (Throwable t2) {
                    Log.e("Utils", "Error loading native library: " + libName);
                    throw new RuntimeException(t2);
                }
            }
            sNativeLibsLoaded = true;
            Log.d("Utils", "Native libraries loaded successfully");
        }
    }
    private static boolean sNativeLibsLoaded = false;

    /**
     * Removes spaces, parentheses and hyphens and keeps everything else, e.g. "(555) 123-4567"
     * gives "5551234567" and "+1 555" gives "+1555"; null comes back as null.
     */
    public static String stripPhoneNumber(String num) {
        String res = "";
        if (num != null) {
            for (int i = 0; i < num.length(); i++) {
                char c = num.charAt(i);
                if (c != ' ' && c != '(' && c != ')' && c != '-') res += c;
            }
            num = res;
        }
        return num;
    }


    /** Currently returns the bitmap unchanged. **/
    public static Bitmap fastBlur(Bitmap img, int max) {
        return img;
    }


    /**
     * Turns the time elapsed since a millisecond timestamp into one localized phrase. Units run
     * seconds, minutes, hours, 30-day months, 12-month years, then years without a limit. A time
     * now or in the future gives the "just now" string.
     */
    public static String makeFuzzyTime(long time, boolean verbose) {
        final int[] units = {60, 60, 24, 30, 12, Integer.MAX_VALUE};

        long now = System.currentTimeMillis();
        long diff = now - time;

        if (diff <= 0) {
            return Utils.getResourceString("fuzzyTime_justNow");
        }
        diff = diff / 1000;
        int i = 0;
        // Divides while the value exceeds the current unit: 7200000 ms is 7200 s, then 120 min,
        // then 2 h, which stops at index 2 with diff 2. Division truncates, so 119 s reports 1
        // minute, and exactly 60 s stays at the seconds step.
        for (; units[i] < diff; i++) {
            diff = diff / units[i];
        }
        String fuzzyTime = "";
        switch (i) {
            case 0: // second
                // The last unit is Integer.MAX_VALUE, so the loop always ends. In non-verbose mode
                // any seconds value is reported with the single-minute string.
                if (verbose) {
                    if (diff == 1) {
                        fuzzyTime = Utils.getResourceString("fuzzyTime_single_second");
                    } else {
                        fuzzyTime = String.format(Utils.getResourceString("fuzzyTime_plural_second"), diff);
                    }
                } else {
                    fuzzyTime = Utils.getResourceString("fuzzyTime_single_minute");
                }
                break;
            case 1: // minute
                if (diff == 1) {
                    fuzzyTime = Utils.getResourceString("fuzzyTime_single_minute");
                } else {
                    fuzzyTime = String.format(Utils.getResourceString("fuzzyTime_plural_minute"), diff);
                }
                break;
            case 2: // hour
                if (diff == 1) {
                    fuzzyTime = Utils.getResourceString("fuzzyTime_single_hour");
                } else {
                    fuzzyTime = String.format(Utils.getResourceString("fuzzyTime_plural_hour"), diff);
                }
                break;
            case 3: // day
                if (diff == 1) {
                    fuzzyTime = Utils.getResourceString("fuzzyTime_single_day");
                } else {
                    fuzzyTime = String.format(Utils.getResourceString("fuzzyTime_plural_day"), diff);
                }
                break;
            case 4: //month
                if (diff == 1) {
                    fuzzyTime = Utils.getResourceString("fuzzyTime_single_month");
                } else {
                    fuzzyTime = String.format(Utils.getResourceString("fuzzyTime_plural_month"), diff);
                }
                break;
            default: //year
                if (diff == 1) {
                    fuzzyTime = Utils.getResourceString("fuzzyTime_single_year");
                } else {
                    fuzzyTime = String.format(Utils.getResourceString("fuzzyTime_plural_year"), diff);
                }
                break;
        }
        return fuzzyTime;
    }


    /**
     * Returns a short display string for the given date relative to the current time.
     * @param date
     * @return
     */
    public static String makeFormattedTimeString(Date date) {

        final int[] units = {60, 60, 24, 7, 12, Integer.MAX_VALUE};

        long time = date.getTime();
        long now = System.currentTimeMillis();
        long diff = now - time;

        String timeStr = (String) DateUtils.formatSameDayTime(time, now, java.text.DateFormat.SHORT, java.text.DateFormat.SHORT);

        if (diff > 0) {

            diff = diff / 1000;
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int day = cal.get(Calendar.DAY_OF_WEEK);
            // Adding 7 before the modulo keeps the difference in 0 to 6 across the week boundary:
            // today Sunday (1) and date Saturday (7) give (1 - 7 + 7) % 7 = 1.
            int deltaDay = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - day + 7) % 7;
            // 259200 s is 3 days, so a matching weekday one step back but a whole week or more
            // earlier does not count as the previous day.
            if(deltaDay == 1 && diff < 259200) {
                // the last day and less than 3 days
                timeStr = Utils.getResourceString("fuzzyTime_single_day");
            } else {
                int i = 0;
                // Same division walk as makeFuzzyTime but with 7 days as the fourth unit: 3 days
                // ago is 259200 s, 4320 min, 72 h and then 3 days, which stops at index 3 and
                // selects the weekday name.
                for (; units[i] < diff; i++) {
                    diff = diff / units[i];
                }
                switch (i) {
                    case 3: // week day
                        SimpleDateFormat simpledateformat = new SimpleDateFormat("EEEE",
                                Locale.getDefault());
                        timeStr = simpledateformat.format(date);
                        break;
                    default:
                        break;
                }
            }
        }
        return timeStr;
    }

    /**
     * Sets the regular typeface on a TextView if forceRegular is set, the thin one otherwise.
     *
     * @param tv
     */
    public static void forceThinFont(TextView tv, boolean forceRegular) {
        if (tv != null) {
            if (forceRegular) {
                tv.setTypeface(mainRegular);
            } else {
                tv.setTypeface(mainThin);
            }
        }
    }

    /**
     * Applies the app fonts to all text views in the group, recursively.
     * @param vg
     * @param forceRegular
     */
    public static void applyFontsToAllChildViews(ViewGroup vg, boolean forceRegular) {

        if (vg != null) {
            int count = vg.getChildCount();

            for (int i = 0; i < count; i++) {

                View v = vg.getChildAt(i);

                if (v instanceof ViewGroup) {
                    applyFontsToAllChildViews((ViewGroup) v, forceRegular);
                } else if (v instanceof TextView) {
                    applyFontToTextView((TextView) v, forceRegular);
                } else if (v instanceof EditText) {
                    applyFontToEditText((EditText) v, forceRegular);
                } else if (v instanceof Button) {
                    applyFontToButton((Button) v, forceRegular);
                }
            }
        }
    }

    /**
     * Call this on a TextView to make it use the mono font
     *
     * @param tv
     */
    public static void applyMonoFontToTextView(TextView tv) {
        // Uses the mono face loaded by init; a null view is ignored.
        if (tv != null) {
            tv.setTypeface(mainMono);
        }
    }

    /**
     * Call this on a Button to make it use the app's sans font style
     *
     * @param button
     */
    public static void applyFontToButton(Button button, boolean forceRegularFont) {

        if (button != null) {
            Typeface tf = button.getTypeface();

            if (tf == null) {
                Log.w("Utils-Typeface", "Setting 'sans' typeface for: '" + button.getText() + "'");
                tf = Typeface.SANS_SERIF;
            }

            if (tf.getStyle() == Typeface.BOLD && forceRegularFont) {
                button.setTypeface(mainBold);
            } else if (tf.getStyle() == Typeface.BOLD && !forceRegularFont) {
                button.setTypeface(mainRegular);
            } else if (tf.getStyle() == Typeface.NORMAL && !forceRegularFont) {
                button.setTypeface(mainThin);
            } else if (tf.getStyle() == Typeface.NORMAL && forceRegularFont) {
                button.setTypeface(mainRegular);
            }
        }
    }

    /**
     * Call this on an EditText view to make it use the app's sans font style
     *
     * @param editText
     */
    public static void applyFontToEditText(EditText editText, boolean forceRegular) {

        if (editText != null) {
            Typeface tf = editText.getTypeface();

            if (tf == null) {
                Log.w("Utils-Typeface", "Setting 'sans' typeface for: '" + editText.getText() + "'");
                tf = Typeface.SANS_SERIF;
            }

            if (tf.getStyle() == Typeface.BOLD && forceRegular) {
                editText.setTypeface(mainBold);
            } else if (tf.getStyle() == Typeface.BOLD && !forceRegular) {
                editText.setTypeface(mainRegular);
            } else if (tf.getStyle() == Typeface.NORMAL && !forceRegular) {
                editText.setTypeface(mainThin);
            } else if (tf.getStyle() == Typeface.NORMAL && forceRegular) {
                editText.setTypeface(mainRegular);
            }
        }
    }

    /**
     * Call this on a TextView to make it use the app's sans font style
     *
     * @param tv
     */
    public static void applyFontToTextView(TextView tv, boolean forceRegular) {

        if (tv != null) {
            Typeface tf = tv.getTypeface();

            if (tf == null) {
                Log.w("Utils-Typeface", "Setting 'sans' typeface for: '" + tv.getText() + "'");
                tf = Typeface.SANS_SERIF;
            }

            if (tf.getStyle() == Typeface.BOLD && forceRegular) {
                tv.setTypeface(mainBold);
            } else if (tf.getStyle() == Typeface.BOLD && !forceRegular) {
                tv.setTypeface(mainRegular);
            } else if (tf.getStyle() == Typeface.NORMAL && !forceRegular) {
                tv.setTypeface(mainThin);
            } else if (tf.getStyle() == Typeface.NORMAL && forceRegular) {
                tv.setTypeface(mainRegular);
            }
        }
    }

    /**
     * The argument is a count of hex characters, not bytes: 8 gives 8 characters, and anything
     * over 32, the MD5 hex length, is capped at 32; zero or negative gives "".
     */
    public static String makeRandomHex(int bytes) {
        if (bytes <= 0) return "";

        Random rand = new Random();
        String hs = md5hash(String.valueOf(rand.nextLong()));

        if (hs.length() > bytes) hs = hs.substring(0, bytes);
        return hs;
    }

    /**
     * Returns true if the screen size is xlarge.
     * @return
     */
    public static boolean isHugeScreenSize() {
        // Evaluated once and cached, so configuration changes after the first call are not
        // reflected.
        if (sIsHugeScreenSize == -1) {
            Configuration config = context.getResources().getConfiguration();

            boolean isXlargeScreenSize = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

            if (isXlargeScreenSize) {
                sIsHugeScreenSize = 1;
            } else {
                sIsHugeScreenSize = 0;
            }
        }
        return sIsHugeScreenSize == 1 ? true : false;
    }

    /**
     * Gets Internal data storage total size
     *
     * @return
     */
    public static long getDataStorageTotal() {
        final StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
        // Casting to long before multiplying avoids int overflow: 2,000,000 blocks of 4096 bytes
        // is about 8.2e9, beyond the int range.
        return ((long) stats.getBlockCount()) * stats.getBlockSize();
    }

    /**
     * Gets Internal data storage free size
     *
     * @return
     */
    public static long getDataStorageFree() {
        final StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
        // Counts only blocks available to apps, with the same long cast as the total.
        return ((long) stats.getAvailableBlocks()) * stats.getBlockSize();
    }

    /**
     * Checks main thread or not
     *
     * @return
     */
    public static boolean isMainThread() {
        // Decided by the thread's name only; any thread named "main" passes.
        return Thread.currentThread().getName().equals("main");
    }

    /**
     * Matching ignores case, so "a" gives 12 and "#" gives 11; an unknown or null string gives -1.
     */
    public static int ConvertDtmfToInt(String dtmf){
        int dtmfInt = -1;
        for (int i = 0; i < arrayDTMF.length; i++) {
            if (arrayDTMF[i].equalsIgnoreCase(dtmf)) {
                dtmfInt = i;
                break;
            }
        }
        return dtmfInt;
    }

    /**
     * Creates the Device from the stored context on first use and returns the same instance
     * afterwards.
     */
    public static Device getDevice() {
        if (!isInitialized()) {
            throw new RuntimeException("Utils not initialized (context = null)");
        }
        if(mDevice == null) {
            mDevice = new Device(context);
        }
        return mDevice;
    }

    public static void alert(final Context ctx, String message) {
        // Uses getApplicationName as the title, so the brand override for the portal build applies
        // here too.
        alert(ctx, Utils.getApplicationName(), message);
    }

    /**
     * The dialog cannot be dismissed with the back key; only its OK button closes it, and its
     * listener does nothing else. The "icon" drawable must exist or getResourceDrawable throws
     * before the dialog is shown.
     */
    public static void alert(final Context ctx, String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setIcon(Utils.getResourceDrawable("icon") )
                .show();

    }

}
