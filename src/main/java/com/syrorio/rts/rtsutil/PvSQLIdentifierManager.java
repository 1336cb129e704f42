package com.syrorio.rts.rtsutil;

import java.sql.SQLException;

public class PvSQLIdentifierManager extends AgoIdentifierManager {
    
    /**
     * These are the result codes returned by checkIdentifier.
     */
    public static final int kSQLIdentifierIsOK = 0;
    public static final int kSQLIdentifierIsAlreadyUsed = 1;
    public static final int kSQLIdentifierCantBeZeroLength = 3;
    public static final int kSQLIdentifierContainsInvalidCharacters = 5;
    public static final int kSQLIdentifierMustStartWithALetter = 6;
    private int m_maxLength;
    private String m_extraChars;
    private boolean m_lower;
    private boolean m_upper;
    private boolean m_preserveIdentifiersCase;

    
    private static final String keywords[] =  {
"abstract",
     "default" ,
     "if" ,
     "private" ,
     "throw" ,
     "boolean" ,
     "do" ,
     "implements" ,
     "protected" ,
     "throws" ,
     "break" ,
     "double" ,
     "import" ,
     "public" ,
     "transient" ,
     "byte" ,
     "else"  ,
     "instanceof" ,
     "return" ,
     "try" ,
     "case" ,
     "extends" ,
     "int",
     "short",
     "void" ,
     "catch" ,
     "final",
     "interface" ,
     "static",
     "volatile",
     "char",
     "finally"  ,
     "long"  ,
     "super",
     "while"  ,
     "class"  ,
     "float"  ,
     "native"   ,
     "switch",
     "false"  ,
     "const"  ,
     "for" ,
     "new"  ,
     "synchronized" ,
     "true"  ,
     "continue"  ,
     "goto"  ,
     "package"   ,
     "this"  ,
     "null"
    };
    
    /** Constructor, maxLenth is the max length of the identifier in chars, extraChars is
        a string of the local characters that are considered legal letters  */
    
    public PvSQLIdentifierManager(int maxLength, String extraChars) {
        m_maxLength = maxLength;
        m_extraChars = extraChars;
    }
    
   protected String [] getReservedWordList() {
           return keywords;
   }
    
    /** Check if the given identifier is valid. This methos checks only for legal characters
        it does not check for prexisting identifiers*/
    
    public int checkIdentifier(String id) {
	
	// Only characters and case are checked here. Length, reserved words and identifiers already in
	// use are not checked.
	if(id.length() == 0) {
	    return kSQLIdentifierCantBeZeroLength;
	}
	/* Check the first letter to make sure it's ok. */
	if(!Character.isLetter(id.charAt(0))) {
	    return kSQLIdentifierMustStartWithALetter;
	}
	
	for(int i=0; i<id.length(); i++) {
	    /* Make sure that the character is a valid letter.
	       The first character is ALWAYS a true letter.
	       After that the only non-letters allowed are
	       underscores and digits */
	    if(!Character.isLetterOrDigit(id.charAt(i))
	       && (id.charAt(i)!='_') && id.charAt(i) != '\uff3f') {
		// Besides letters and digits, only '_' and the fullwidth low line U+FF3F are accepted.
		return kSQLIdentifierContainsInvalidCharacters;
	    }
	    /* Make sure that if we want the chars to be
	       lower case and nothing else, we check it here.*/
	    if(Character.isLetter(id.charAt(i)) && Character.isUpperCase(id.charAt(i)) && m_lower) {
		// With both case flags set, any letter that has a case is rejected.
		return kSQLIdentifierContainsInvalidCharacters;
	    }
	    /* Make sure that if we want the chars to be
	       upper case and nothing else, we check
	       it here.*/
	    if(Character.isLetter(id.charAt(i)) && Character.isLowerCase(id.charAt(i)) && m_upper) {
		return kSQLIdentifierContainsInvalidCharacters;
	    }
	}
	
	/* if the name is OK :-)*/
	return kSQLIdentifierIsOK;
    }
    
    public String makeNewIdentifier(String identifier) throws SQLException{
        String tempid, original;
        boolean ok = false;
	original = identifier;
	int fullLength = identifier.length();
	// The first attempt uses the fixed name, and each retry shortens the original by one
	// character. Example with a maximum of 8: if "customer" is in use, "customer1" is too long, so
	// "custome" is tried next.
	tempid = fixSQLIdentifier(original);
	
	while(ok == false) 
        {
	    identifier = makeUniqueIdentifier(tempid);
            if(identifier.length() <= m_maxLength) 
            {
		ok = true;
	    }
	    else
            {
		fullLength--;
		tempid = fixSQLIdentifier(original.substring(0, fullLength));
	    }
            
            // Gives up once the base is down to one character, then throws SQLException.
            if(fullLength <= 1)
            {
                break;
            }
	}
        
        if(ok)
        {
            return identifier;
        }
        else
        {
            throw new SQLException("Silverstream - Could not normalize identifier " + original);
        }
        
    }
    
    private String makeUniqueIdentifier(String identifier) {
        String candidate = identifier;
	int i;
	
	i = 1;
	if(!(isIdentifierInUse(candidate) || isReservedWord(candidate))) {
	    return candidate;
	}
        
	while(isIdentifierInUse(candidate) || isReservedWord(candidate)) {
	    // The suffix is appended to the base each time, giving "name1", "name2", not "name12".
	    candidate = identifier+i++;
	}
        
	return candidate;
    }
    
    private boolean isSQLLetter(char c) {
        
        if(isWideChar(c)) 
        {
            return true;
        }
        
        // Wide characters, ASCII letters and '_' pass. A character from m_extraChars passes only
        // if it is also a Java letter.
        if ((c >= 'a' && c <= 'z') ||
            (c >= 'A' && c <= 'Z') ||
            c == '_')
        {
            return true;
        }
        
        /* See if every instance in the extra charaters identifiers,
         * matches an instance in the java identifiers. If not, put it
         * out!
         */
        if((m_extraChars != null) && !(m_extraChars.equals("")))
        {
        
            for(int i=0; i<m_extraChars.length(); i++) 
            {
                if((c == m_extraChars.charAt(i)) && Character.isJavaLetter(c)) 
                {
                        return true;
                }
            }
            return false;        
        }
        
        return false;
        
    }
    
    public String fixSQLIdentifier(String name) 
    {
        int length = name.length();

        /** In extreme cases, the identifier may be too big for the backend 
         * see if we should truncate it */
        
        if(length > m_maxLength) 
        {
          // Truncation happens before leading non-letters are dropped, so the result can end up
          // shorter than m_maxLength.
          name = name.substring(0, m_maxLength);
          length = m_maxLength;
        }

        StringBuffer result = new StringBuffer(length);
	
	for(int i=0; i < length; i++) 
        {
	    // Example: "9 order-id" gives "order_id". The leading digit and space are dropped and the
	    // hyphen becomes '_'.
	    char ch = name.charAt(i);
	    
	    /* Don't add characters that would make the result
	       identifier start with a non-letter. */
	    if(Character.isLetter(ch) || result.length() != 0) 
            {
               if(!Character.isLetterOrDigit(ch)) {
                    ch = '_';
                }
	    
		// Lowercasing wins when both case flags are set, and setPreserveCase turns off both
		// conversions.
		if(Character.isLetter(ch) && Character.isUpperCase(ch) && m_lower && !m_preserveIdentifiersCase) {
		    ch = Character.toLowerCase(ch);
		}
		else if(Character.isLetter(ch) && Character.isLowerCase(ch) && m_upper && !m_preserveIdentifiersCase) {
		    ch = Character.toUpperCase(ch);
		}
	       result.append(ch);
	    }
	}
        
        if (result.length() == 0)
        {
            // A name with no letter at all becomes "z", so the result is never empty.
            result.append('z');
        }
        
	return result.toString();
    }
    
    public void setCase(boolean lower, boolean upper)
    {
        m_lower = lower;
        m_upper = upper;
    }
    
    public void setPreserveCase(boolean preserveIdentifiersCase)
    {
        m_preserveIdentifiersCase = preserveIdentifiersCase;
    }
    
    
    public static String quoteSQLIdentifier(String name, boolean toUpper, boolean toLower)
    {
        // Already quoted names are returned unchanged. The name must be non-empty, since charAt(0)
        // is read first.
        if ('"' == name.charAt(0))
        {
            return name;
        }
        
        int length = name.length();
        int i;
        for (i = 0; i < length; i++)
        {
            char c = name.charAt(i);
            if (isWideChar(c))
            {
                break;
            }
            
            // First character must be alpha but the other characters can be alphanumeric
            // or _ signs.
            if (! Character.isLetter(c) && i==0)
            {
                break;
            }
            
            if ((c < 'a' || c > 'z') &&
                (c < 'A' || c > 'Z') &&
                c != '_' &&
                ! Character.isDigit(c))
            {
                // Any character outside ASCII letters, digits and '_' forces quoting, as does a
                // wide character or a non-letter first character.
                break;
            }
            
            if (Character.isLetter(c))
            {
                if (! Character.isLowerCase(c) && toLower)
                {
                    break;
                }
                // A letter that does not match the requested case forces quoting: with toUpper,
                // "Abc" is returned quoted.
                if (! Character.isUpperCase(c) && toUpper)
                {
                    break;
                }
            }
        }
        
        if (i < length)
        {
            return '"' + name + '"';
        }
        
        return name;
    }
    
}
