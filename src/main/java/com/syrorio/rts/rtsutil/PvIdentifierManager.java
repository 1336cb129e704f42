package com.syrorio.rts.rtsutil;

/**
 * Java identifiers: checks them, makes legal ones from any text, and makes unique ones among
 * the identifiers in use.
 */
public class PvIdentifierManager extends AgoIdentifierManager
{
	private static final String keywords[] = {
		"abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class",
		"const", "continue", "default", "do", "double", "else", "enum", "extends", "false",
		"final", "finally", "float", "for", "goto", "if", "implements", "import", "instanceof",
		"int", "interface", "long", "native", "new", "null", "package", "private", "protected",
		"public", "return", "short", "static", "strictfp", "super", "switch", "synchronized",
		"this", "throw", "throws", "transient", "true", "try", "void", "volatile", "while"
	};

	private static PvIdentifierManager g_checker;

	protected String[] getReservedWordList()
	{
		return keywords;
	}

	/**
	 * Checks the characters only: kIdentifierIsOK, kIdentifierCantBeZeroLength,
	 * kIdentifierCantStartWithANumber or kIdentifierContainsInvalidCharacters.
	 */
	protected int checkIdentifier(String id)
	{
		if (id.length() == 0)
			return kIdentifierCantBeZeroLength;
		if (!Character.isJavaIdentifierStart(id.charAt(0)))
			return Character.isDigit(id.charAt(0)) ? kIdentifierCantStartWithANumber
				: kIdentifierContainsInvalidCharacters;
		for (int i = 1; i < id.length(); i++) {
			if (!Character.isJavaIdentifierPart(id.charAt(i)))
				return kIdentifierContainsInvalidCharacters;
		}
		return kIdentifierIsOK;
	}

	/**
	 * Returns kIdentifierIsOK (0) for a legal Java identifier that is not a reserved word, else
	 * the reason code.
	 */
	public static int isValidJavaIdentifier(String id)
	{
		if (g_checker == null)
			g_checker = new PvIdentifierManager();
		return g_checker.isIdentifierOK(id);
	}

	/**
	 * Makes a legal Java identifier of the text: each illegal character becomes '_', a name that
	 * cannot start an identifier gets a leading '_', and a reserved word a trailing '_'.
	 */
	public static String fixJavaIdentifier(String name)
	{
		StringBuffer result = new StringBuffer(name.length() + 1);
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			result.append(Character.isJavaIdentifierPart(ch) ? ch : '_');
		}
		if (result.length() == 0 || !Character.isJavaIdentifierStart(result.charAt(0)))
			result.insert(0, '_');
		if (isValidJavaIdentifier(result.toString()) == kIdentifierIsAReservedWord)
			result.append('_');
		return result.toString();
	}

	/**
	 * Fixes a dotted name. With keepDots each segment is fixed on its own and the dots stay;
	 * with pathSeparators, '/' and '\' separate segments too and become dots.
	 */
	public static String fixJavaIdentifier(String name, boolean keepDots, boolean pathSeparators)
	{
		if (pathSeparators)
			name = name.replace('/', '.').replace('\\', '.');
		if (!keepDots)
			return fixJavaIdentifier(name);
		StringBuffer result = new StringBuffer();
		String[] parts = name.split("\\.", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				result.append('.');
			if (parts[i].length() > 0)
				result.append(fixJavaIdentifier(parts[i]));
		}
		return result.toString();
	}

	/**
	 * Returns a legal identifier made from the base that is neither reserved nor in use, adding
	 * 1, 2... to it as needed; with add it is then counted as in use.
	 */
	public String makeNewIdentifier(String base, boolean add)
	{
		String fixed = fixJavaIdentifier(base);
		String candidate = fixed;
		for (int i = 1; isIdentifierInUse(candidate) || isReservedWord(candidate); i++)
			candidate = fixed + i;
		if (add)
			addIdentifier(candidate);
		return candidate;
	}
}
