package com.syrorio.rt.util;

import java.text.ParseException;

/**
 * This class encapsulates the formatting information for a specific data item.
 *
 *
 */
public class AgFormatDesc {
	/**
	 * value for "no user requested style" - must be what AgFormat expects
	 */
	public static final int STYLE_UNDEFINED = -1;
	public static final int DATATYPE_UNDEFINED = -1;
	/**
	 * If the user has a specific format pattern in mind.
	 */
	private String m_pattern;
	/**
	 * If no patterns used, the style may still be applied.
	 */
	private int m_style1;
	/**
	 * Second style (optional).
	 */
	private int m_style2;
	/**
	 * type according to AgFormat.
	 */
	private int m_datatype;
	/**
	 * type according to AgParse
	 */
	private int m_parseDatatype;
	/**
	 * Constructor
	 * @param datatype the AgFormat datatype code.
	 */
	public AgFormatDesc(int style, int datatype) {
		m_style1 = style;
		m_style2 = STYLE_UNDEFINED;
		m_datatype = datatype;
		// The parse datatype is derived from the format datatype once, at construction.
		m_parseDatatype = getParseDatatype(m_datatype);
	}
	/**
	 * Constructor with a specified pattern
	 * @param datatype the AgFormat datatype code.
	 */
	public AgFormatDesc(String pattern, int datatype) {
		m_pattern = pattern;
		m_datatype = datatype;
		m_parseDatatype = getParseDatatype(m_datatype);
		m_style1 = STYLE_UNDEFINED;
		m_style2 = STYLE_UNDEFINED;
	}
	/**
	 * Constructor without any style or pattern information
	 * @param datatype the AgFormat datatype code.
	 */
	public AgFormatDesc(int datatype) {
		m_datatype = datatype;
		m_parseDatatype = getParseDatatype(m_datatype);
		m_style1 = STYLE_UNDEFINED;
		m_style2 = STYLE_UNDEFINED;
	}

	/**
	 * Constructor with a specific pattern stored
	 * @param pattern a specifc pattern used for formatting data items.
	 */
	public AgFormatDesc(String pattern) {
		// Constructors without a datatype leave it undefined, so canonicalize returns its input
		// unchanged.
		m_pattern = pattern;
		m_style1 = STYLE_UNDEFINED;
		m_style2 = STYLE_UNDEFINED;
		m_parseDatatype = DATATYPE_UNDEFINED;
		m_datatype = DATATYPE_UNDEFINED;
	}

	/**
	 * Constructor with a specific pattern or at least one style.
	 * If a pattern is given, style values are ignored.
	 * Note : only AgFormat accepts two style codes, AgParse does not use them
	 * @param pattern the pattern desired. If null, a style must be given 
	 */
	public AgFormatDesc(String pattern, int style1, int style2) {
		m_pattern = pattern;
		m_style1 = style1;
		m_style2 = style2;
		m_parseDatatype = DATATYPE_UNDEFINED;
		m_datatype = DATATYPE_UNDEFINED;
	
	}



	/**
	 * Parse and format the given string
	 */
	public String canonicalize(String ss) throws ParseException {

		String sres;
		// The input also comes back unchanged when parsing throws IllegalArgumentException, and a
		// null parse result gives null.
		if (m_datatype == DATATYPE_UNDEFINED) {
			sres = ss;
		} else {

			// parse 
			try {

				Object obj = AgParse.parse(m_parseDatatype, ss, m_pattern, m_style1, m_style2, null, null, null, null);

				if (obj != null) {
					// format
					if (m_datatype == 102 || m_datatype == 100 || m_datatype ==  78 ) {
						sres = AgFormat.format(obj, null );
					} else {
						sres = obj.toString();
					}
				} else {
					sres = null;
				}
			} catch (IllegalArgumentException e) {
				sres = ss;
			}
		}
		return sres;
	}

	/**
	 * called for AgParse, uses the subset of AgFormat data types that are needed
	 * @param ss the string to be parsed.
	 */
	public Object parse(String ss) throws ParseException {
		int errorOffset=0;
		return AgParse.parse(m_parseDatatype, ss, m_pattern, m_style1, m_style2, null, null, null, null);
	}
	/**
	 * Format the object obj using the pattern in this class.
	 * @param obj the object to format
	 */
	public String format(Object obj) {
		return AgFormat.format(obj, m_pattern, m_style1, m_style2);
	}
	/**
	 * Retrieve the pattern; null if none
	 * @return String
	 */
	public String getPattern() {
		return m_pattern;
	}
	/**
	 * Retrieve the style
	 * @return int (STYLE_UDEFINED if none available)
	 */
	public int getStyle() {
		return m_style1;
	}
	/**
	 * Returns the datatype as a char; AgParse and AgFormat use int.
	 * @return char
	 */

	public char getDatatype() {
		return(char) m_datatype ;
	}
	/**
	 * Convert a AgFormat datatype to a corresponding datatype used by AgParse
	 */
	private static int getParseDatatype(int datatypeFormat) {
		// Maps 102 to 100, and 66, 115 and 105 to 108; any other code passes through unchanged.
		int retval = datatypeFormat;
		if (datatypeFormat == 102) {
			retval = 100;
		} else if (datatypeFormat == 66 || datatypeFormat == 115 || datatypeFormat == 105) {
			retval = 108;
		}
		return retval;
	}
}
