package com.syrorio.rt.util;

import java.io.DataInputStream;
import java.util.StringTokenizer;

/**
 * Glob-style matcher. A leading '!' negates the pattern, '|' separates alternatives, and '*'
 * matches any run of characters, including none. Every other character matches only itself.
 */
public class PatternMatcher
{
	private String[] m_patterns;
	private boolean  m_ignoreCase;
	private boolean  m_negate;

	////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////

	/** Construct a PatternMatcher for the specified pattern.  This pattern
	 **	matcher uses case sensitive pattern matching.
	 */
	public PatternMatcher(String pattern)
	{
		this (pattern, false);
	}
	
	/** Construct a PatternMatcher for the specified pattern and case
	 ** sensitivity.
	 */
	public PatternMatcher(String pattern, boolean ignoreCase)
	{
		initFromPattern(pattern, ignoreCase);
	}

	////////////////////////////////////////////////////////////////////////////
	// (Non-Static) Matching Methods
	////////////////////////////////////////////////////////////////////////////

	/** Return a boolean value that indicates whether or not the specified
	 ** text matches the pattern or patterns used to create this pattern
	 ** matcher.
	 **	@param text The text to be matched to this pattern matched.
	 **	@return boolean true if the text matches the patterns and false otherwise.
	 */
	public boolean isMatch(String text)
	{
		// A prefix match is not enough: "ab" on "abc" gives match 2, so isMatch is false.
		return (isMatch(text, 0));
	}

	/** Return the index of the end of the matched text. A return value of
	 ** -1 indicates no match.
	 **	@param text The text to be matched to this pattern matched.
	 **	@return int the index of the end of the matched text.  A return
	 ** value of -1 indicates no match was found.
	 */
	public int match(String text)
	{
		return (match(text, 0));
	}

	/** Return a boolean value that indicates whether or not the specified
	 ** text matches the pattern or patterns used to create this pattern
	 ** matcher. The search begins at the specified index.
	 **	@param text The text to be matched to this pattern matched.
	 ** @param offset The index into the text where the search should begin.
	 **	@return boolean true if the text matches the patterns and false otherwise.
	 */
	public boolean isMatch(String text,
						   int offset)
	{
		int tmpIndex = match(text, offset, true);
		return(tmpIndex == (text.length() - offset));
	}

	/** Return the index of the end of the matched text. A return value of
	 ** -1 indicates no match. The search begins at the specified index.
	 **	@param text The text to be matched to this pattern matched.
 	 ** @param offset The index into the text where the search should begin.
	 **	@return int the index of the end of the matched text.  A return
	 ** value of -1 indicates no match was found.
	 */
	public int match(String text,
					 int offset)
	{
		return (match(text, offset, false));
	}

	/** With full set, only an alternative that matches the whole rest of the text counts. */
	private int match(String text,
					  int offset,
					  boolean full)
	{
		// The patterns were already lowercased in initFromPattern, so lowering the text here makes
		// both sides compare in lower case.
		if (m_ignoreCase)
			text = text.toLowerCase();

		int tmpIndex = -1;		// Tmp match index
		int tmpFail = 0;		// Tmp negate index

		int numPatterns = m_patterns.length;

		// Alternatives are tried in order, and the first one that matches a prefix (with full, the
		// whole rest of the text) decides the result.
		for (int i=0; i<numPatterns; i++) {
			String pat = m_patterns[i];
			// Set match index
			tmpIndex = isPatternMatch(pat, 0, pat.length(),
									  text, offset, text.length(), full);

			if(!m_negate) {
				if (tmpIndex >= 0 && (!full || tmpIndex == text.length() - offset)) {
					return(tmpIndex);
				}
			} else {
				// With negation, a prefix match of any alternative counts as a hit (with full, only
				// a match of the whole rest of the text).
				if (tmpIndex >= 0 && (!full || tmpIndex == text.length() - offset)) {
					tmpFail++;
				}
			}
		}

		// When negated and no alternative matched, the whole rest of the text counts as matched.
		// Example: "!a*" on "bcd" gives 3.
		if(tmpFail==0 && m_negate)
			return(text.length() - offset);

        return -1;
    }

	/** Return a boolean value that indicates whether or not the text 
	 ** matches the specified text pattern.  The text pattern must be the
	 ** same case as the text (i.e. case sensitive).
	 **	@param text The text to be matched to this pattern matched.
 	 ** @param pattern The pattern to match against the text.
	 **	@return boolean true if the text matches the patterns and false otherwise.
	 */
	public static boolean isMatch(String text, String pattern)
	{
		return(isMatch(text, pattern, false));
	}

	/** Return the index of the end of the matched text to the specified text
	 ** pattern.  The text pattern must be the same case as the text
	 ** (i.e. case sensitive).
	 **
	 **	@param text The text to be matched to this pattern matched.
 	 ** @param pattern The pattern to match against the text.
	 **	@return int the index of the end of the matched text.  A return
	 ** value of -1 indicates no match was found.
	 */
	public static int match(String text, String pattern)
	{
		return (match(text, pattern, false));
	}

	/** Return a boolean value that indicates whether or not the text 
	 ** matches the specified text pattern. The case sensitivity is
	 ** determined by the user.
	 **	@param text The text to be matched to this pattern matched.
 	 ** @param pattern The pattern to match against the text.
	 ** @param ignoreCase If true, the text and pattern are lowercased
	 ** before being compared.  Otherwise, the comparison is case sensitive.
	 **	@return boolean true if the text matches the patterns and false otherwise.
	 */
	public static boolean isMatch(String text, 
								  String pattern,
								  boolean ignoreCase)
	{
		return( isMatch(text, pattern, ignoreCase, 0) );
	}

	/** Return the index of the end of the matched text to the specified text
	 ** pattern. The case sensitivity is determined by the user.
	 **	@param text The text to be matched to this pattern matched.
 	 ** @param pattern The pattern to match against the text.
	 ** @param ignoreCase If true, the text and pattern are lowercased
	 ** before being compared.  Otherwise, the comparison is case sensitive.
	 **	@return int the index of the end of the matched text.  A return
	 ** value of -1 indicates no match was found.
	 */
	public static int match(String text,
							String pattern,
							boolean ignoreCase)
	{
		return (match(text, pattern, ignoreCase, 0));
	}

	/** Return a boolean value that indicates whether or not the text 
	 ** matches the specified text pattern. The search begins at the 
	 ** specified index and the case sensitivity is determined by the user.
	 **	@param text The text to be matched to this pattern matched.
 	 ** @param pattern The pattern to match against the text.
	 ** @param ignoreCase If true, the text and pattern are lowercased
	 ** before being compared.  Otherwise, the comparison is case sensitive.
 	 ** @param offset The index into the text where the search should begin.
	 **	@return boolean true if the text matches the patterns and false otherwise.
	 */
	public static boolean isMatch(String text, 
								  String pattern,
								  boolean ignoreCase,
								  int offset)
	{
		return (new PatternMatcher(pattern, ignoreCase).isMatch(text, offset));
	}

	/** Return the index of the end of the matched text to the specified text
	 ** pattern. The search begins at the specified index and the case 
	 ** sensitivity is determined by the user.
	 **	@param text The text to be matched to this pattern matched.
 	 ** @param pattern The pattern to match against the text.
	 ** @param ignoreCase If true, the text and pattern are lowercased
	 ** before being compared.  Otherwise, the comparison is case sensitive.
 	 ** @param offset The index into the text where the search should begin.
	 **	@return int the index of the end of the matched text.  A return
	 ** value of -1 indicates no match was found.
	 */
	public static int match(String text,
							String pattern,
							boolean ignoreCase,
							int offset)
	{
		// A new matcher is built and its pattern parsed on every call, so reuse an instance for
		// repeated matching.
		return (new PatternMatcher(pattern, ignoreCase).match(text, offset));
	}

	////////////////////////////////////////////////////////////////////////////
	// Public Utility Methods
	////////////////////////////////////////////////////////////////////////////

	public String toString()
	{
		StringBuffer rep = new StringBuffer("pattern:<");

		// This is reached when the pattern held only '|' characters or was "!", since
		// StringTokenizer yields no empty tokens.
		if (m_patterns.length == 0) {
			return "<no patterns>";
		}

		if(m_negate) {
			rep.append('!');
		}

		rep.append(m_patterns[0]);
		for (int i = 1; i < m_patterns.length; i++) {
			rep.append('|');
			rep.append(m_patterns[i]);
		}

		rep.append("> ");

		if (m_ignoreCase)
			rep.append("case-insensitive");
		else
			rep.append("case-sensitive");

		return (rep.toString());
	}

	/** 
	 * Take a string and replace any backslash characters in that string with
	 * two backslash characters.  This is necessary if you want to create a
	 * PatternMatcher that contains literal backslashes as part of its pattern.
	 */
	public static String escapeEscapes(String s)
	{
		// Only backslashes are doubled; '*', '|' and '!' pass through unchanged.
		return StringMisc.replaceString(s, "\\", "\\\\");
	}

	////////////////////////////////////////////////////////////////////////////
	// Private Matching Methods
	////////////////////////////////////////////////////////////////////////////

	private void initFromPattern(String pattern, boolean ignoreCase)
	{
		// Process the negate character and if need be remove it
		// from the string.
		m_negate = (pattern.charAt(0) == '!');
		// charAt(0) above throws StringIndexOutOfBoundsException for an empty pattern. The '!' is
		// stripped so it never becomes part of an alternative.
		if(m_negate) {
			pattern = pattern.substring(1);
		}

		// Tokenized at the OR symbol
		StringTokenizer patternTokenizer = new StringTokenizer(pattern, "|");
			
		// Empty alternatives are skipped: "a||b" gives two patterns, not three.
		int numMatches = patternTokenizer.countTokens();

		m_patterns = new String[numMatches];
		m_ignoreCase = ignoreCase;

		int i = 0;
		// Patterns are lowercased once here, while match lowercases the text on every call.
		if (ignoreCase) {   // ignore, then change to lower case 
			while( patternTokenizer.hasMoreTokens() ) {
				m_patterns[i++] = patternTokenizer.nextToken().toLowerCase();
			}
		} else {            // case sensitive (no change)
			while( patternTokenizer.hasMoreTokens() ) {
				m_patterns[i++] = patternTokenizer.nextToken();
			}
		}          
	}

    /**
     * Returns the number of text characters matched from textIndex, or -1. Matching stops when the
     * pattern ends, so the count may cover only a prefix of the text.
     */
    private int isPatternMatch(String pat,
							   int patIndex,
							   int patEnd,
							   String text,
							   int  textIndex,
							   int  textEnd,
							   boolean full)
    {
		int  i = patIndex;
		int  j = textIndex;

		while ((j < textEnd) && (i < patEnd)) {
			char  tmpText = text.charAt(j);
			char  tmpChr  = pat.charAt(i);

            if (tmpChr == '*') {
				// Wildcards can match nothing, one or many characters.
				// Skip consecutive '*'s to find the next literal character.
				while(++i < patEnd) {
					if((tmpChr = pat.charAt(i)) != '*') break;
				}
				
				// Trivial case -- '*' at end matches everything left.
				if(i == patEnd) {
					// The count is relative to textIndex, the start of this recursion level.
					return (textEnd - textIndex);
				}

				// Try each occurrence of the next literal character in the text
				// and match the rest of the pattern after it.
				int result;
				// After a failed try, j already points past the tried character, so the next
				// indexOf looks further right. Example: "a*c" on "abbc" finds 'c' at 3, and the
				// empty rest matches, giving 4 + 0 - 0 = 4. With full, a prefix match fails too.
				do {
					if((j = text.indexOf(tmpChr, j)) < 0) {
						return -1;		// Couldn't find the same char in the text.  No match.
					}
					result = isPatternMatch(pat, i + 1, patEnd, text, ++j, textEnd, full);
				} while (result < 0 || (full && j + result < textEnd));
				// The recursive count starts at the incremented j, so adding j turns it back into
				// a count from textIndex.
				return (j + result - textIndex);
			}
             
			// check the text/pattern combo 
            if (tmpText != tmpChr)    {
                return -1;
            }
            i++;
			j++;
		}

		// The rest of the pattern can only match if it is all '*'s
		while ((i < patEnd) && (pat.charAt(i) == '*')) {
			i++;
		}
		// Trailing '*'s were skipped above because they may match nothing, so "ab**" on "ab" gives
		// 2.
		if (i == patEnd) {
			return (j - textIndex);
		}
               
		return -1;
    }


	/**
	 * Interactive test. "done" as a pattern exits, and "done" as a string returns to the pattern
	 * prompt. At end of input readLine returns null, which throws here and is printed.
	 */
	public static void main (String[] argv)
	{
        try {
            DataInputStream in = new DataInputStream(System.in); 
            String pattern;
            String text;
            for (;;) {

                System.out.print("Enter pattern: ");
                pattern = in.readLine();
                if (pattern.equals("done"))
                    return;

                for (;;) {
                    System.out.print("Enter string: ");
                    text = in.readLine();
                    if (text.equals("done"))
                        break;
                    System.out.println("isMatch = " + isMatch(text, pattern));
                    System.out.println("isMatch ignore case = " + isMatch(text, pattern, true));
                    System.out.println("match = " + match(text, pattern));
                    System.out.println("match ignore case = " + match(text, pattern, true));
                }
            }
        }
		catch (Exception e) {
			e.printStackTrace();
		}
    }
}
