/*
 * Formats and cleans phone numbers, passing parsing to the native PhoneNumberParser_swig with the
 * default locale's country as the region. A parsed number is shown in national format when its
 * country code equals the local region's code, and in international format otherwise. Both
 * getFormattedNumber overloads share this rule. They differ in their input and in what they return
 * when there is no usable country code.
 */
package com.lanvino.common.util.phone;

import com.lanvino.common.suainterface.jni.PhoneNumberData;
import com.lanvino.common.suainterface.jni.PhoneNumberParser_swig;

import java.util.Locale;

public class PhoneNumberUtils {

	private static PhoneNumberUtils mInstance = null;

	public static String convertKeypadLettersToDigits(String number) {
		return android.telephony.PhoneNumberUtils.convertKeypadLettersToDigits(number);
	}

	/**
	 * Returns null when data is null or its country code is below 1.
	 */
	public static String getFormattedNumber(PhoneNumberData data) {
        String formattedNumber = null;
		if(data != null && data.getCountryCode() >= 1) {
			int localCountryCode = PhoneNumberParser_swig.getCountryCodeForRegion(getLocalRegion());
			if(data.getCountryCode() == localCountryCode)
                formattedNumber = data.getNationalFormattedNumber();
			else
			    formattedNumber = data.getInternationalFormattedNumber();
		}
		return formattedNumber;
	}

	public static PhoneNumberUtils getInstance() {
		if (mInstance == null)
			mInstance = new PhoneNumberUtils();
		return mInstance;
	}

	private static String getLocalRegion() {
		// Read on every call, so a change of the default locale takes effect for the next parse.
		return Locale.getDefault().getCountry();
	}

	/**
	 * Keeps any Unicode letter or digit, so "+1 (800) ABC" becomes "1800ABC".
	 */
	public static String stripNonAlphaDigits(CharSequence src) {
		StringBuilder sb = new StringBuilder(src.length());
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String stripNonDigits(CharSequence src) {
		StringBuilder sb = new StringBuilder(src.length());
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			// Accepts only ASCII '0' to '9', the characters between '/' and ':'. Character.isDigit
			// would also accept digits from other scripts.
			if (c > '/' && c < ':') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Unlike the static overload, returns the input unchanged when parsing gives no data or no
	 * country code of 1 or more.
	 */
	public String getFormattedNumber(String number) {
        PhoneNumberData data = getPhoneNumber(number);
        int countryCode = data != null ? data.getCountryCode() : 0;
		if(data != null && countryCode >= 1) {
			int localCountryCode = PhoneNumberParser_swig.getCountryCodeForRegion(getLocalRegion());
			if(countryCode == localCountryCode)
				number = data.getNationalFormattedNumber();
			else
				number = data.getInternationalFormattedNumber();
		}
		return number;
	}

	public PhoneNumberData getPhoneNumber(String number) {
		return PhoneNumberParser_swig.parsePhoneNumber(number, getLocalRegion());
	}
	
}
