package com.lanvino.common.util;

import android.content.Intent;
import android.telephony.PhoneNumberUtils;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 *  This class allows to validate user input values.
 **/
public class Validator {
	//Pre-compile regular expressions to boost performance
	private static final Pattern patternNumeric         = Pattern.compile("^[+-]?\\d+$");
	/**
	 * Each octet is limited to 0-255, and a leading zero such as "01" is accepted.
	 */
	private static final Pattern patternIpAddr          = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
	private static final Pattern patternHostName        = Pattern.compile("(?i)^(?=.*?[a-z])(?!\\.)[a-z\\d.-]*[a-z\\d]$");
	private static final Pattern patternIPAddressPort   = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?):(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{0,3})$");
	/**
	 * The host group is optional, so ":5060" alone matches. The port is 1 to 65535 with no leading
	 * zero.
	 */
	private static final Pattern patternHostPort        = Pattern.compile("^(?i)^(((?=.*?[a-z])(?!\\.)[a-z\\d.-]*[a-z\\d]+)?)(\\:)(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{0,3})$");
	/**
	 * The '*' quantifier lets an empty string match.
	 */
	private static final Pattern patternLK       = Pattern.compile("^[a-zA-Z0-9]*$");
	private static final Pattern patternUSAPhoneNumber     = Pattern.compile("((\\(\\d{3}\\) ?)(\\d{3}-))?\\d{3}-\\d{4}");
	
	//LK
	public static boolean isValidEnteredLK(String number){
	    return patternLK.matcher(number).matches();
	}
	
	/**
	 * Validates user name, auth name, or other URI-unsafe data such as display name
	 */
	private static boolean validateUserAndAuthName(String value, boolean isAuthName) {
		// Trimming first makes a whitespace-only value invalid. A null value throws.
		value = value.trim();

		if (value.length() == 0) {
			return false;
		}

		//Only URL-safe unreserved and sub-delimiter symbols are allowed
		String domainDependentUnreserved = isAuthName ? "@" : "";
		String urlSafeSubDelim = "&=+$," + ";" + "?" + "/" + domainDependentUnreserved;
		String UnreservedLow = "-" + "_" + "." + "!" + "~" + "*" + "'" + "(" + ")"; 
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (('a' <= c) && (c <= 'z') || ('A' <= c) && (c <= 'Z') || ('0' <= c) && (c <= '9') || urlSafeSubDelim.indexOf(c) > -1 || UnreservedLow.indexOf(c) > -1) {
			}
			else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Removes spaces from a SIP URI
	 */
	public static String cleanSipUri(String sipUri) {
	    String result ="";
		if (sipUri == null || sipUri.trim().isEmpty()) return result;
		
		String userPart = null;
		String domainPart = null;

		result = sipUri.replaceAll(" ", "");
		
		if (result.contains("@")) {
			// With several '@', userPart is the first non-empty piece and domainPart the last
			// non-empty piece after it. Middle pieces are dropped, so "a@b@c" becomes "a@c".
			String[] split = result.split("@");
			for (String part : split) {
				if (part == null  || part.isEmpty() || userPart != null) {
					if (part != null && !part.isEmpty()) {
						domainPart = part;
					}
					continue;
				}
				userPart = part; 
			}
		}
		
		if (userPart == null || userPart.isEmpty())
			userPart = result;
		
		if (domainPart == null)
			domainPart = "";
		//Clear separators so we can compare sanitized for not excluding phone numbers
		if (!getSanitizedPhoneNumber(userPart).isEmpty() && getSanitizedPhoneNumber(userPart).equalsIgnoreCase(getNumericPhoneNumber(userPart)))
			userPart = getSanitizedPhoneNumber(userPart);
		
		if (!domainPart.isEmpty())
			result = userPart + "@" + domainPart;					
		else
			result = userPart;
		return result;
	}	
	
	public static boolean containsCharacters(String number) {
		int charCount = 0;
		for (int i=(number.length()-1);i>=0;i--)
		{
			char c = number.charAt(i);
			// Only ASCII letters count, and '@', digits and symbols do not.
			if (c >= LOWERCASE_A && c <= LOWERCASE_Z || c >= UPPERCASE_A && c <= UPPERCASE_Z)
				charCount++;
		}
		return charCount > 0;
	}
	
	/**
	 * Formats phone number so that it contains just digits, then automatically converts country code to plain 1 
	 * and adds dashes/paratheses.
	 */
	public static String getMetaswitchFormattedNumber(String phoneNumber) {
		
		String result = phoneNumber;
		StringBuilder sb = new StringBuilder(getNumericPhoneNumber(phoneNumber));
		int digitCount = sb.length();
		
		StringBuilder sbBuild = new StringBuilder(digitCount + 4);
		// The input comes back unchanged when it has no digits, is one character long, or starts
		// with '#' or '*'. getNumericPhoneNumber returns "" for input that fails
		// isValidPhoneNumber, so such input also comes back unchanged.
		if ((digitCount > 0) &&
		    (phoneNumber.length() > 1) &&
		    ((phoneNumber.substring(0, 1)).equals("#") == false) &&
		    ((phoneNumber.substring(0, 1)).equals("*") == false)) {
			if (digitCount > 3) {
				// Worked example: "011 1 212 555 1234" gives 14 digits starting "0111", so the
				// "0111" prefix is reduced to a single "1" and the final result is "1(212)
				// 555-1234".
				if ((digitCount == 14) && (sb.substring(0, 3)).equals("011") && (sb.substring(3, 4)).equals("1")) {
					sb.delete(0, 4);
					sbBuild.append("1");
					digitCount -= 4;
				}
				else if ((digitCount == 11) && (sb.substring(0, 1)).equals("1")) {
					sb.delete(0, 1);
					sbBuild.append("1");
					digitCount -= 1;
				}
			}
			if ((digitCount == 11) && (sb.substring(0, 1)).equals("1")) {
				sb.delete(0, 1);
				sbBuild.append("1");
				digitCount -= 1;
			}
			
			// Ten digits become "(212) 555-1234" and seven become "555-1234". Any other count is
			// appended as plain digits after any leading "1".
			if (digitCount == 10) {
				sbBuild.append("(" + sb.substring(0, 3) + ") ");
				sb.delete(0, 3);
				digitCount -= 3;
				sbBuild.append(sb.substring(0, 3) + "-");
				sb.delete(0, 3);
				sbBuild.append(sb.substring(0, 4));
				sb.delete(0, 4);
				digitCount -= 3 + 4;
			}
			else if (digitCount == 7) {
				sbBuild.append(sb.substring(0, 3) + "-");
				sb.delete(0, 3);
				digitCount -= 3;
				sbBuild.append(sb.substring(0, 4));
				sb.delete(0, 4);
				digitCount -= 4;
			}
			else {
				sbBuild.append(sb);
			}

			result = sbBuild.toString();
		}
		return result;
	}
	
	/**
	 * Builds a reversed string of the digits, '*' and '#' of a phone number for lookup.
	 * A leading '0' is dropped when the number is longer than 7 characters.
	 */
	public static String getNumberForPhoneLookup(String phoneNumber) {
		
		String numericPhoneNumber = "";
		
		int totalChars = phoneNumber.length();
		StringBuilder sb = new StringBuilder(totalChars);
		
		// Walks backwards, so the result is reversed. Example: "0123456789" has 10 characters, so
		// its leading '0' is dropped and "987654321" is returned. totalChars counts separators
		// too, and only a '0' at index 0 is dropped.
		for (int i=(totalChars-1);i>=0;i--)
		{
			char c = phoneNumber.charAt(i);
			if ((c >= NUMERIC_0 && c <= NUMERIC_9) || (c == NUMERIC_STAR) || (c == NUMERIC_HASH))
			{
				if (i > 0)
					sb.append(c);
				else if ((totalChars > 7) && (c == NUMERIC_0)) {
					continue;
				}
				else
					sb.append(c);
			}
		}
		
		numericPhoneNumber = sb.toString();
		
		return numericPhoneNumber;
		
	}
	
	/**
	 * Cleans phone number so that it contains just digits
	 */
	public static String getNumericPhoneNumber(String phoneNumber) {
		String numericPhoneNumber = "";
		
		if (isValidPhoneNumber(phoneNumber))
		{
			int totalChars = phoneNumber.length();
			StringBuilder sb = new StringBuilder(totalChars);
			
			for (int i=0;i<totalChars;i++)
			{
				char c = phoneNumber.charAt(i);
				if (c >= NUMERIC_0 && c <= NUMERIC_9)
					sb.append(c);
			}
			
			numericPhoneNumber = sb.toString();
		}
		
		return numericPhoneNumber;
	}
	
	/**
	 * Cleans phone number by removing separator characters
	 */
	public static String getSanitizedPhoneNumber(String phoneNumber) {
		
		String sanitizedPhoneNumber = "";
		
		if (isValidPhoneNumber(phoneNumber))
		{
			//Separator characters to remove
			String SANITIZE_CHARS = "-.,() /";
			int totalChars = phoneNumber.length();
			StringBuilder sb = new StringBuilder(totalChars);
			
			for (int i=0;i<totalChars;i++)
			{
				char c = phoneNumber.charAt(i);
				if (SANITIZE_CHARS.indexOf(c) == -1)
					sb.append(c);
			}
			
			sanitizedPhoneNumber = sb.toString();
		}
		
		return sanitizedPhoneNumber;
	}
	
	/**
	 * Verifies that SIP URI is anonymous
	 */
	public static boolean isAnonymousAddress(String sipUri)
	{
		boolean anonymous = false;
		
		if (sipUri == null)
		{
			Log.e(TAG, "isAnonymousAddress: Null address!");
			return false;
		}
		
		String[] sipUriSplit = sipUri.split("@");
		if ((sipUriSplit.length >= 2) && (sipUriSplit[1].equalsIgnoreCase("anonymous.invalid")))
		{
			anonymous = true;
		}
		
		return anonymous;
	}
	
	/**
	 * Verifies that passed number is emergency service number
	 */
	public static boolean isEmergencyNumber(List<String> customEmergencyNumbers, String number)
	{
		boolean isEmergency = false;
		if(number != null)
		{			
	        Log.d(TAG, "isEmergencyNumber: " + number);
	        // Check against the Customized Emergency Number List
			if (customEmergencyNumbers != null) {
				for (int i = 0; i < customEmergencyNumbers.size(); i++) {
					Log.d(TAG, "compare " + customEmergencyNumbers.get(i).trim() +" with " +number.trim());
					if (customEmergencyNumbers.get(i).trim().equalsIgnoreCase(number.trim())) {
						Log.d(TAG, "It is true");
						return true;
					}
				}					
			}
			
			// Strip Domain Name
			int index = number.indexOf('@');
			if(index > -1)
			{
				number = number.substring(0, index).trim();
			}
			
		    boolean isInvalidEmergencyNumber = true;
			// The OS check is only reached when at least one dialable character remains after
			// stripping the domain.
			for (int i = 0; i < number.length(); i++) 
			{
				if (PhoneNumberUtils.isReallyDialable(number.charAt(i))) 
				{
					Log.d(TAG, "Found a dialable digit: " + number.charAt(i));
					isInvalidEmergencyNumber = false;
					break;
				}			
			} 
			if(isInvalidEmergencyNumber)
			{
				Log.d(TAG, "No dialable digit. Regard it non-emergency number");
				return false;
			}
			Log.d(TAG, "Check by OS: " + number);
			
			isEmergency = PhoneNumberUtils.isEmergencyNumber(number);
			Log.d(TAG, "It is " + isEmergency);
		}
		else
		{
			Log.e(TAG, "Invalid number!");
		}
		return isEmergency;
	}
	
	/**
	 * Checks if inputStr contains numeric value (digits)
	 */
	public static boolean isNumeric(String inputStr) {
		Matcher matcher = patternNumeric.matcher(inputStr);
		return matcher.matches();
	}

	/**
	 * Verifies that auth name contains only allowed chars
	 */
	public static boolean isValidAuthName(String authName) {
		return validateUserAndAuthName(authName, true);
	}

	/**
	 * Verifies that string consists of HEX digits
	 */
	public static boolean isValidColorString(String colorString) {
		// An empty string returns true, and no length is enforced.
		int i = 0;
		while (i < colorString.length()) {
			char c = colorString.charAt(i);
			if (c >= NUMERIC_0 && c <= NUMERIC_9 || c >= LOWERCASE_A && c <= LOWERCASE_F || c >= UPPERCASE_A && c <= UPPERCASE_F)
				i++;
			else
				return false;
		}
		return true;
	}

	/**
	 * Returns true if Intent action is valid and scheme is a valid counterpath scheme
	 * @param action - intent action
	 * @param intent - full intent
	 * @return true if parameters are valid
	 */
	public static boolean isValidCounterPathScheme(String action, Intent intent) {
		if (action == null || intent == null) return false;

		// The last three schemes are read from resources each time this method is called.
		String[] validCounterPathSchemes = new String[] {"cpctel", "tel", "sip", Utils.getResourceString("CallIntentScheme1"), Utils.getResourceString("CallIntentScheme2"), Utils.getResourceString("CallIntentScheme3")};
	
		//Check that we only react on a limited list of intent actions
		if (action.equalsIgnoreCase(Intent.ACTION_VIEW) ||
			 action.equalsIgnoreCase(Intent.ACTION_CALL) ||
			 action.equalsIgnoreCase("com.lanvino.voip.action.CALL_NATIVE_PROMPT")) {
			//Check Intent scheme
			if (intent.getScheme() != null) {
				for (String s : validCounterPathSchemes) {
					if (intent.getScheme().equalsIgnoreCase(s)) return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Verifies that string consists of Alpha-numeric, space, period, hyphen, and underscore characters only
	 */
	public static boolean isValidDisplayName(String displayName) {
		int length = displayName.length();
		for (int i = 0; i < length; i++) {

			char c = displayName.charAt(i);
			if(Utils.isMTT()){
				if (!Character.isLetterOrDigit(c) && (PERIOD.indexOf(c) == -1)) {
					return false;
				}
			}
			else{
				// 65-90, 97-122 and 48-57 are the ASCII ranges for A-Z, a-z and 0-9. The MTT
				// branch above accepts any Unicode letter or digit instead.
				if ((c < 65 || c > 90) && (c < 97 || c > 122) && (c < 48 || c > 57) && (PERIOD.indexOf(c) == -1)) {
					return false;
				}
			}
		}

		return true;
	}
	
	/**
	 * Removes '+', space and '-' characters from a number
	 */
	public static String sanitizeNumber(String number) {
		// When none of '+', ' ' or '-' occurs, the same string instance is returned.
		if (number.indexOf("+") >= 0 || number.indexOf(" ") >= 0 || number.indexOf("-") >= 0) {
			String sanitizedNumber = "";
			for ( int i = 0; i < number.length(); i++) {
				if (number.substring(i, i+1).compareTo("+") != 0 && number.substring(i, i+1).compareTo(" ") != 0  && number.substring(i, i+1).compareTo("-") != 0  ) {
					sanitizedNumber = sanitizedNumber.concat(number.substring(i, i+1));
				}
			}
			return sanitizedNumber;
		}
		return number;
	}
	
	/**
	 * Validates host name. Its format is: [alphas][digits][.-] but has to have at least one alpha character
	 */

	public static boolean isValidHostName(String hostName) {
		return patternHostName.matcher(hostName).matches();
	}
	
	/**
	 * Validates host:port. Format is: [host]:[port]
	 * @param hostPort string to validate
	 * @return true is string matches expected pattern
	 */

	public static boolean isValidHostPortCombination(String hostPort) {
		return patternHostPort.matcher(hostPort).matches();
	}

	/**
	 * Validates IP address:port combination
	 */
	public static boolean isValidIPAddressPortCombination(String ipPort) {
		return patternIPAddressPort.matcher(ipPort).matches();
	}



	/**
	 * Return true if value is integer in range low<=value<=high
	 */
	public static boolean isValidInteger(String value, int low, int high) {
		boolean result = false;
		// patternNumeric allows a leading sign, so "+30" and "-5" reach parseInt. Values outside
		// the int range throw NumberFormatException, which is caught, and the method returns
		// false.
		if (isNumeric(value)) {
			try {
				int parsedInt = Integer.parseInt(value);
				result = parsedInt >= low && parsedInt <= high;
			} catch (Exception ex) {
			}
		}
		return result;
	}

	/**
	 * Return true if value is IP address
	 */
	public static boolean isValidIpAddress(String value) {
		return patternIpAddr.matcher(value).matches();
	}

	/**
	 * Return true if not empty.
	 */
	public static boolean isValidNickname(String nickname) {
		int nickNameLength = nickname.length();
		Log.d(TAG, "isValidNickname: " + nickname);
		return nickNameLength > 0;
	}

	/**
	 * Returns true if a string contains valid phone number characters.
	 */
	public static boolean isValidPhoneNumber(String phoneNumber) {
		// Lowercasing first lets uppercase letters fall into the a-z count. Space and '@' are
		// accepted but not counted, so an empty or all-space string returns false.
		phoneNumber = phoneNumber.toLowerCase(Locale.ROOT);
		int totalChars = phoneNumber.length();
		int totalNumeric = 0;
		int totalAlphabetic = 0;
		int i = 0;
		
		while (i < totalChars)
		{
			char c = phoneNumber.charAt(i);
			
			if (c >= NUMERIC_0 && c <= NUMERIC_9)
			{
				totalNumeric++;
			}
			else if (c >= LOWERCASE_A && c <= LOWERCASE_Z) //All uppercase represented as lowercase
			{
				totalAlphabetic++;
			}
			else if (ALLOWED_PHONE_CHARS.indexOf(c) != -1)
			{
				if ((c != ' ') && (c != '@'))
					totalAlphabetic++;
			}
			else
				return false;
			
			i++;
		}
		
		return ((totalNumeric > 0) || (totalAlphabetic > 0));
	}

    /**
     * Return true if value is valid interval, ie 30 <= interval <= 3600 seconds
     */
    public static boolean isValidRegistrationInterval(String interval) {
        return (isValidInteger(interval, 30, 3600));
    }

    /**
     * Verifies that value is valid RTP port
     */
    public static boolean isValidRtpPort(String value) {
        // parseInt cannot throw here because isValidInteger already parsed the value. Only even
        // ports pass, so 5060 is accepted and 5061 is not.
        return (isValidInteger(value, 1024, 65535) && (Integer.parseInt(value) % 2) == 0);
    }

    /**
     * Verifies that user name contains only allowed chars
     */
	public static boolean isValidUserName(String userName) {
		return validateUserAndAuthName(userName, false);
	}

    // Special characters we have to take care of
    private final static String TAG = "Validator";
    private static final char NUMERIC_0 = '0';
    private static final char NUMERIC_9 = '9';
    private static final char NUMERIC_STAR = '*';
    private static final char NUMERIC_HASH = '#';
    private static final char LOWERCASE_A = 'a';
    private static final char LOWERCASE_Z = 'z';
    private static final char LOWERCASE_F = 'f';
    private static final char UPPERCASE_A = 'A';
    private static final char UPPERCASE_Z = 'Z';
    private static final char UPPERCASE_F = 'F';

    /**
     * 'p' and 'w' are already covered by the a-z check in isValidPhoneNumber.
     */
    private final static String ALLOWED_PHONE_CHARS = "_+-*#.,@()pw /$"; // p = pause, w = wait
    /**
     * Besides letters and digits, isValidDisplayName accepts only these characters, space
     * included.
     */
    private static final String PERIOD = "_-. ";

}
