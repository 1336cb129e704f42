package com.syrorio.rt.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

/**
 * Parses numeric strings into BigDecimal values, splitting numbers too large
 * for a long into chunks.
 *
 */
public class AgBigDecimalParse {
	/**
	 * Hidden constructor
	 */
	private AgBigDecimalParse() {
		/* noop */
	}
	private static final boolean debug = false;

	/**
	 *
	 * @param sParseString
	 * @param strPattern
	 * @param nDecimalStyle
	 * @param objLocale
	 * @return
	 */
	public static BigDecimal parse(String sParseString, String strPattern, int nDecimalStyle, Locale objLocale) {

		// Empty input or a lone minus sign is rejected with message 29 before any parsing.
		if (StringMisc.isEmpty(sParseString) || sParseString.equals("-")) {
			throw new IllegalArgumentException(UtilStrings.getIC().buildMessage(29, sParseString, null));
		}
		if (StringMisc.isEmpty(strPattern)) {
			// With no pattern, the locale's format for nDecimalStyle supplies one.
			strPattern = ((DecimalFormat) AgFormat.getFormat(100, null, nDecimalStyle, -1, objLocale, null)).toPattern();
		}

		// Exponential notation is tried first, and a non-null result bypasses the pattern
		// entirely.
		BigDecimal objBigDecimalExp = (BigDecimal)AgParse.parseExponentialNotation(78, sParseString, objLocale, null);
		if (objBigDecimalExp != null) {
			return objBigDecimalExp;
		}

		try {
			// For a "positive;negative" pattern, the positive subpattern is tried first. If it
			// throws, the input is parsed with the negative subpattern and then negated. Any later
			// IllegalArgumentException is replaced by message 29 naming the original input.
			int nPosSemicolon = strPattern.indexOf(';');
			if (nPosSemicolon >= 0) {
				try {
					return internalParse(sParseString, strPattern.substring(0, nPosSemicolon), objLocale);
				} catch (IllegalArgumentException e) {
					return internalParse(sParseString, strPattern.substring(nPosSemicolon + 1), objLocale).negate();
				}
			}
			return internalParse(sParseString, strPattern, objLocale);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException(UtilStrings.getIC().buildMessage(29, sParseString, null));
		}
	}
	/**
	 *
	 * @param sParseString
	 * @param strPattern
	 * @param objLocale
	 * @return
	 */
	private static BigDecimal internalParse(String sParseString, String strPattern, Locale objLocale) {
		// 'result' resulting BigDecimal; 'scale' adjusted on % or per-mille sign
		BigDecimal result;
		// Set to 2 for percent or 3 for per mille, then applied at the end, so "45%" parses as 45
		// and becomes 0.45.
		int scale = 0;

		// sParseString = intPart.fracPart
		// pattern      = intPatt.fracPatt

		// recognize and remove % or per mille sign in sParseString
		int patternSignPos = strPattern.indexOf('%');
		// Per mille is looked for only when the pattern has no '%'. The sign is stripped from both
		// pattern and input only if the input contains the locale's symbol.
		if (patternSignPos < 0) {
			patternSignPos = strPattern.indexOf('\u2030'); // per mille
		}
		if (patternSignPos >= 0) {
			boolean isPercent = (strPattern.charAt(patternSignPos) == '%');
			char chSign = isPercent ? getPercentSymbol(objLocale) : getPerMillSymbol(objLocale);
			int stringSignPos = sParseString.indexOf(chSign);
			if (stringSignPos >= 0) {
				scale = isPercent ? 2 : 3;
				strPattern = strPattern.substring(0, patternSignPos) + strPattern.substring(patternSignPos + 1);
				sParseString = sParseString.substring(0, stringSignPos) + sParseString.substring(stringSignPos + 1);
			}
		}

		// Step1: separate integer and fraction part based on pattern and decimal sep
		String[] sParseStringArray = split(sParseString, (strPattern.indexOf('¤') >= 0) ? 
				getMonetaryDecimalSeparator(objLocale) :
				getDecimalSeparator(objLocale));
		// A currency sign in the pattern selects the monetary decimal separator. Only the first
		// separator splits the input.
		String strIntPart = sParseStringArray[0];
		String strFracPart = sParseStringArray[1];

		// An integer part without digits, such as in ".5" or "-.5", gets a "0" so the integer
		// parser has a digit; any sign stays in place.
		if ((0 == strIntPart.length()) || !containsDigits(strIntPart)) {
			strIntPart = strIntPart + "0";
		}

		// Counted before parsing, because parsing the fraction as an integer drops its leading
		// zeros. In ".05" the fraction "05" parses as 5, and the one zero is put back to give
		// 0.05.
		int nNumberLeadingFractionZeros;
		for (nNumberLeadingFractionZeros = 0; ((strFracPart.length() > nNumberLeadingFractionZeros) &&
			(strFracPart.charAt(nNumberLeadingFractionZeros) == '0')); nNumberLeadingFractionZeros++) {
			// do nothing for each zero in the fraction.

		}

		// Prepending "0" leaves the fraction's value unchanged, and the zero count was already
		// taken.
		if ((0 == strFracPart.length()) || !Character.isDigit(strFracPart.charAt(0))) {
			strFracPart = "0" + strFracPart;
		}

		String[] strPatternArray = split(strPattern, '.');
		String strIntPattern = strPatternArray[0];
		String strFracPattern = strPatternArray[1];

		// When the pattern has no '.', the integer pattern's positive suffix becomes the fraction
		// pattern and is cut off the integer pattern.
		if (strFracPattern.equals("")) {
			DecimalFormat decimalFormat2 =
				(DecimalFormat) AgFormat.getFormat(108, strIntPattern, -1, -1, objLocale, null);
			strFracPattern = decimalFormat2.getPositiveSuffix();
			strIntPattern = strIntPattern.substring(0, (strIntPattern.length() - strFracPattern.length()));
		}

		// Grouping is forced on with size 3 so grouped input such as "1,234" is accepted; an empty
		// pattern becomes "#,##0".
		if (strIntPattern.indexOf(',') < 0) {
			if (strIntPattern.equals("")) {
				strIntPattern = "#,##0";
			} else {
				DecimalFormat decimalFormat2 =
					(DecimalFormat) AgFormat.getFormat(108, strIntPattern, -1, -1, objLocale, null);
				DecimalFormat decimalFormat3 = (DecimalFormat) decimalFormat2.clone();
				decimalFormat3.setGroupingUsed(true);
				decimalFormat3.setGroupingSize(3);
				strIntPattern = decimalFormat3.toPattern();
			}
		}

		String strWholeNumber = parseHugeInteger(strIntPart, strIntPattern, objLocale, true);
		String strFraction = parseHugeInteger(strFracPart, strFracPattern, objLocale, false);

		// A zero fraction adds only the counted zeros, which keeps the scale. For example, "1.00"
		// gives "1.00" with scale 2, and "12." gives "12." with scale 0.
		if (isZero(strFraction)) {
			result = new BigDecimal(strWholeNumber + "." + zeros(nNumberLeadingFractionZeros));
		} else {
			result = new BigDecimal(strWholeNumber + "." + zeros(nNumberLeadingFractionZeros) + strFraction);
		}

		// A zero whole part loses its sign when parsed, so for input like "-0.5" the sign is taken
		// back from the integer text.
		if (isZero(strWholeNumber)) {
			if (strIntPart.indexOf('-') >= 0) {
				result = result.negate();
			}
		}

		if (scale != 0) {
			result = result.movePointLeft(scale);
		}
		return result;
	}
	/**
	 * returns true if passed in number is equal to zero or false otherwise.
	 * Note: don't try to use doubleValue on bignums...
	 * @param strNumber string of digits possibly containing multiple zeros, etc.
	 * @return true if the number is is equal to zero or false otherwise.
	 */
	private static boolean isZero(String strNumber) {
		// This is a text check only, so "00" does not count as zero.
		return (strNumber == null) || (strNumber.equals("")) || (strNumber.equals("0"));
	}
	/**
	 * <pre>
	 * Long parsing long long. If the number does not fit into a long, this
	 *     method breaks it up into chunks of 18 digits, parses each chunk
	 *     and concatenates the results into a String.
	 *
	 *     Note: the leading zeros would be truncated by the parse method,
	 *     so they must be reinserted at the start of each later chunk.</pre>
	 * @param strNumber numeric string without any leading padding (just leading zeros)
	 * @param strPattern format for this number (eg. #,##,### or #.#)
	 * @param objLocale a Locale object for locale specific grouping and such.
	 * @param groupingMatters true if the grouping characters are significant
	 * @return a string containing the parsed number.
	 */
	private static String parseHugeInteger(String strNumber,
			String strPattern, Locale objLocale, boolean groupingMatters) {
		// A result equal to Long.MAX_VALUE or Long.MIN_VALUE is treated as overflow. The text is
		// then reparsed in 18-character chunks, and 18 digits always stay below 9.22e18. The
		// chunks count characters, including separators: 40 characters give chunks [0,18), [18,36)
		// and [36,40).
		Long numAttempt =(Long) AgParse.parse(108, strNumber, strPattern, -1, -1, objLocale, null);

		if ((numAttempt.longValue() == Long.MAX_VALUE) || (numAttempt.longValue() == Long.MIN_VALUE)) {
			// try again
			String result = "";

			// chunks of 18 digits always fit into a long
			int csize = (strNumber.length() + (18 - 1)) / 18;

			for (int i = 0; i < csize; i++) {
				// the following lines break the number into chunks
				int start = i * 18;
				int end = ((i + 1) * 18);
				if (end > strNumber.length()) {
					end = strNumber.length();
				}
				// Chunks without any digit are skipped entirely.
				String partnum = strNumber.substring(start, end);

				// check for numbers like 0000000x which may have been missed
				// by internalParse
				if (containsDigits(partnum)) {
					DecimalFormat decimalFormat =(DecimalFormat) AgFormat.getFormat(108, strPattern, -1, -1, objLocale, null);

					// Integer chunks after the first drop the pattern's positive prefix, and
					// fraction chunks other than the last drop its positive suffix. Each change to
					// strPattern carries over into the following chunks.
					if ((groupingMatters) && (i != 0)) {
						strPattern =
							strPattern.substring(decimalFormat.getPositivePrefix().length());
					}

					if ((!groupingMatters) && (i != csize - 1)) {
						strPattern =
							strPattern.substring(0, strPattern.length() - decimalFormat.getPositiveSuffix().length());
					}

					// parse the chunk with the adjusted pattern
					Long format  = (Long) AgParse.parse(108, partnum, strPattern, -1, -1, objLocale, null);

					// Later chunks get their leading zeros back, so "000000000000000042" stays 18
					// characters instead of becoming "42".
					if (i == 0) {
						result = result + format.toString();
					} else {
						result = result + prependLeadingZeros(partnum, format);
					}
				}
			}

			return result;
		}

		return numAttempt.toString();
	}
	/**
	 * adds zeros to longResult based on longPartNum
	 * @param strPartNum part of a number.
	 * @param longResult already parsed (converted to string) version of partnum
	 * @return number containing leading zeros (just enough to match partnum)
	 */
	private static String prependLeadingZeros(String strPartNum, Long longResult) {
		// A zero chunk yields only its zeros, and a negative chunk puts "-" ahead of the zeros.
		int numberLeadingZeros = countLeadingZeros(strPartNum);
		long longAbsResult = longResult;
		if (longResult == 0) {
			return zeros(numberLeadingZeros);
		} else if (longResult > 0) {
			return zeros(numberLeadingZeros) + longAbsResult;
		} else {
			return ("-" + zeros(numberLeadingZeros) + (-longAbsResult));
		}
	}
	/**
	 * count the number of leading zeros in strPartNum.
	 * @param strPartNum part of a number.
	 * @return number of leading zeros in strPartNum.
	 */
	private static int countLeadingZeros(String strPartNum) {
		// Counts '0' characters until the first nonzero digit and passes over other characters, so
		// "0,012" gives 2.
		int numLeadingZeros = 0;

		for (int index = 0; index < strPartNum.length(); index++) {
			char ch = strPartNum.charAt(index);
			if (ch == '0') {
				numLeadingZeros++;
			}
			if ((ch >= '1') && (ch <= '9')) {
				break;
			}
		}

		return numLeadingZeros;
	}
	/**
	 * split a string into the two parts: before the delimiter and after the delimiter.
	 * The first item returned would be the part prior to the delimiter, and the second if it
	 * exists is the part after the delimiter.  If the string does not contain the delimiter,
	 * the first item is the whole string and the second is empty.
	 * @param strNum the string which is potentially splitable.
	 * @param delimiter the delimiter character to look for.
	 * @return array containing the part prior to the delimiter (if it exists).
	 */
	static String[] split(String strNum, char delimiter) {
		// Neither element is ever null; a missing part is "". A trailing delimiter gives "" as the
		// second part.
		String[] values = new String[2] ;
		int loc = strNum.indexOf(delimiter);
		values[0] = "";
		values[1] = "";
		if (loc >= 0) {
			values[0] = strNum.substring(0, loc);
			if (strNum.length() > loc + 1) {
				values[1] = strNum.substring(loc + 1);
			}
		} else {
			values[0] = strNum;
		}
		return values;
	}
public static char getDecimalSeparator(Locale objLocale){
 return getSymbols(objLocale).getDecimalSeparator();
}
public static char getMonetaryDecimalSeparator(Locale objLocale){
 return getSymbols(objLocale).getMonetaryDecimalSeparator();
}
public static char getGroupingSeparator(Locale objLocale){
 return getSymbols(objLocale).getGroupingSeparator();
}

public static char getPercentSymbol(Locale objLocale){
 return getSymbols(objLocale).getPercent();
}
public static char getPerMillSymbol(Locale objLocale){
 return getSymbols(objLocale).getPerMill();
}
/**
 * Symbols are cached per locale for the life of the class, and entries are only added.
 */
private static HashMap m_symbols = new HashMap();
/**
 * Returns the cached format symbols for the given (or default) locale.
 */
private static DecimalFormatSymbols getSymbols(Locale objLocale){
 DecimalFormatSymbols localeSpec = null;
 
 if (null == objLocale)
 {
  objLocale = Locale.getDefault();
 }
 localeSpec = (DecimalFormatSymbols) m_symbols.get(objLocale);
 if(localeSpec == null){
  synchronized(m_symbols){
   // Repeated under the lock so that two threads missing together do not both create an entry.
   localeSpec = (DecimalFormatSymbols) m_symbols.get(objLocale);
   if(localeSpec == null){
    localeSpec = new DecimalFormatSymbols(objLocale);
    m_symbols.put(objLocale, localeSpec);
   }
  }
 }
 return localeSpec;
}
	private static final String ZEROS = "000000000000000000000000000000";

	private static char lastChar(String strNumber) {
		return strNumber.charAt(strNumber.length() - 1);
	}
	/**
	 * return true if the character is a digit placeholder of a pattern ('#' or '0')
	 */
	static boolean isPatternChar(char c) {
		return (c == '#') || (c == '0');
	}
	/**
	 * return true if string contains a digit character
	 *
	 *
	 */
	private static boolean containsDigits(String strNumber) {
		int pos = 0;
		while (pos < strNumber.length()) {
			char ch = strNumber.charAt(pos);
			if ((ch >= '0') && (ch <= '9')) {
				return true;
			}
			pos++;
		}
		return false;
	}
	/**
	 * return a string with given number of zeros
	 *
	 *
	 */
	static String zeros(int n) {
		// Counts up to 30 are cut from ZEROS, and longer runs are built. n must not be negative.
		if (n <= ZEROS.length()) {
			return ZEROS.substring(0, n);
		} else {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < n; i++) {
				sb.append('0');
			}
			return sb.toString();
		}
	}
}
