package com.syrorio.shr.mime;

/**
 * A content type: a main type, a subtype and the parameters that follow
 * them (kept as written, with their leading ';').
 */
public class MimeType
{
	public static final MimeType APPLICATION_X_WWW_FORM_URLENCODED = new MimeType("application", "x-www-form-urlencoded");
	public static final MimeType TEXT_PLAIN = new MimeType("text", "plain");
	public static final String SILVERSTREAM_IMPORTED_JAR = "application/x-silver-imported-jar";
	private static final String PACKAGE = "text/x-silver-package";

	private String m_type;
	private String m_subtype;
	private String m_params = "";

	public MimeType(String main, String sub)
	{
		m_type = main.toLowerCase();
		m_subtype = sub.toLowerCase();
	}

	public MimeType(String spec) throws MimeTypeFormatException
	{
		int semi = spec.indexOf(';');
		String exact = (semi < 0) ? spec.trim() : spec.substring(0, semi).trim();
		int slash = exact.indexOf('/');
		if (slash <= 0 || slash == exact.length() - 1)
			throw new MimeTypeFormatException("Not a content type: " + spec);
		m_type = exact.substring(0, slash).toLowerCase();
		m_subtype = exact.substring(slash + 1).toLowerCase();
		if (semi >= 0)
			m_params = spec.substring(semi);
	}

	public String toString()
	{
		return m_type + "/" + m_subtype + m_params;
	}

	/** The type/subtype of a content type, without parameters, in lower case; null stays null. */
	public static String getExactType(String contentType)
	{
		if (contentType == null)
			return null;
		int semi = contentType.indexOf(';');
		return ((semi < 0) ? contentType : contentType.substring(0, semi)).trim().toLowerCase();
	}

	public static boolean isPackage(String contentType)
	{
		return PACKAGE.equals(getExactType(contentType));
	}
}
