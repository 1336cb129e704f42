package com.syrorio.des.impl.ejbpc;

import com.syrorio.rt.util.PatternMatcher;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.util.ErrorDesc;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
* Parses compiler output into ErrorDesc objects, using an error format
* in which %f, %l and %m mark the file, line and message parts.
*/

public class PCErrorParser 
{
	private BufferedReader m_stream;
	private int m_lineCount;
	private Vector m_patternMatchers = new Vector ();
	private Vector m_patterns = new Vector ();
    
	/**
	* Construct an instance of PCErrorParser to parse 
	* compilers error messages.
	*/
	public PCErrorParser (String errorFormat, InputStream stream) 
	{
		m_stream = new BufferedReader(new InputStreamReader (stream));
		// Builds m_patterns as pairs: a literal at even indices and its flag ("f", "l", "m" or
		// null) at odd ones. It also builds one matcher per pair.
		parsePatterns (errorFormat);
	}
	
	/**
	* Find the next error in the input stream.
	* @return An ErrorDesc object describing the error found. 
	*         Return null when the stream has been fully read.
	*/
	public ErrorDesc findNextError ()
	{
		try 
		{
			String line;
			do
			{
				line = m_stream.readLine ();
				m_lineCount++;
				if (!StringMisc.isEmpty (line))
				{
					ErrorDesc error = parseLine (line);
					if (error != null)
						return error;
				}
			}
			while (line != null);
		}
		catch (Exception e)
		{
		}
		// Any exception, including an IOException while reading, ends parsing with null, just like
		// end of stream.
		return null;
	}

	public static void main (String args[])
	{
		// Quick test
		ErrorDesc desc;
		try
		{

			PCErrorParser parser = new PCErrorParser (args[0], System.in);
			while ((desc = parser.findNextError ()) != null)
			{
				System.out.println (desc.getSummaryString ());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
	}
	    
	private ErrorDesc parseLine (String line)
	{
		String fileStr = null, lineStr = null, msgStr = null;

		// Walk the array of pattern matcher to see if we have a match for this
		// error.
		// The first step is the verification of the list of pattern matcher.
		// 
		// If we have a match, look at the patterns that must follow the
		// pattern matcher and extract the information for this error.
		//
		// We then proceed to the next pattern matcher if there is any.

		int offset = 0;
		int matchLen = 0;
		int offenderCount = 0;
		// Each matcher must match in turn from offset. The first one that fails means the line is
		// not an error line.
		int count = m_patternMatchers.size ();
	
		for (int ndx = 0; ndx < count; ndx++)
		{
			PatternMatcher matcher = 
				(PatternMatcher)(m_patternMatchers.elementAt (ndx));
			
			matchLen = matcher.match (line, offset);
			if (matchLen == -1)
			{
				// Pattern not found. Line may not contain an error.
				return null;
			}

			// Adjust match len to remove the text matched by the last entry
			// in the matcher array if this last entry was not the last one.
			if (ndx < count-1)
				matchLen = matchLen-((String)m_patterns.elementAt ((ndx+1)*2)).length ();
			
			// Since we have a match for this string, find the pattern that we
			// must go back to find the bucket under consideration.
			String text = line.substring (offset + 
											((String)m_patterns.
											elementAt (ndx*2)).length(),
											offset + matchLen);
		
			String flagStr = (String)(m_patterns.elementAt ((ndx*2)+1));
			if (flagStr != null)
			{
				flagStr.charAt (0);
				switch (flagStr.charAt (0))
				{
					case 'f' :
						fileStr = text;
						offenderCount++;
						break;
					
					case 'l' :
						lineStr = text;
						offenderCount++;
						break;

					case 'm' :
						msgStr = text;
						break;
					
					default :
						break;
				}
			}
			
			offset += matchLen;
		}

		// Holds the file, then the line, but only those found, so the array has zero to two
		// entries.
		String offender[] = new String [offenderCount];
		offenderCount = 0;
		if (fileStr != null)
			offender[offenderCount++] = fileStr;
		if (lineStr != null)
			offender[offenderCount++] = lineStr;
		
		return new ErrorDesc (ErrorDesc.ED_LEVEL_FATAL, msgStr, offender);
	}
    
	private void parsePatterns (String errorFormat)
	{
		// Both lists are cleared so they always reflect only this format.
		m_patternMatchers.removeAllElements ();
		m_patterns.removeAllElements ();
		
		// Get an array of pattern matchers and a list of patterns and flags 
		int percentNdx = -1;
		int len = errorFormat.length ();
		StringBuffer buf = new StringBuffer ();
		int offset;
		
		for (;;)
		{
			offset = percentNdx + 1;
			percentNdx = errorFormat.indexOf ('%', offset);
			
			if (percentNdx < 0)
				break;
			
			// Accumulate bytes until we hit the '%' sign
			buf.append (errorFormat.substring (offset, percentNdx));
			String percentArg = null;
			
			// Get the following character.
			if (percentNdx < len-1)
			{
				// A '%' as the last character is taken literally.
				percentNdx++;
				int ch = errorFormat.charAt (percentNdx);
				
				switch (ch)
				{
					case 'f' :
					case 'l' :
					case 'm' :
						percentArg = String.valueOf ((char)ch);
						
						// Eat up all possible '*' characters.
						while (percentNdx < len-1)
						{
							ch = errorFormat.charAt (percentNdx+1);
							
							if (ch == '*')
							{
								percentNdx++;
								continue;
							}
							break;
						}
						break;
							
					// "%%" adds a literal '%' and continues the same literal, with no new pair.
					case '%' :
						// Need to convert the string '%%' into '%'.
						buf.append ('%');
						continue;
				}
				
				// Put the previous accumulated string into our array of pattern
				// matchers.
				m_patterns.addElement (buf.toString ());
				// Any character after '%' other than f, l, m or '%' is dropped, and the literal
				// ends with a null flag.
				m_patterns.addElement (percentArg);
				buf.delete (0, buf.length ());
			}
			else
				buf.append ('%');
		}
        
		// Put the trailing string into the list of patterns
		buf.append (errorFormat.substring (offset));
		if (buf.length () > 0)
		{
			// The trailing literal has no flag, so it is matched but not captured.
			m_patterns.addElement (buf.toString ());
			m_patterns.addElement (null);
		}

		int count = m_patterns.size ();
		String pat;

		for (int ndx = 0; ndx < count; ndx+=2)
		{
			pat = (String)m_patterns.elementAt (ndx);
		
			if (ndx+2 < count)
			{
				// Each matcher pattern is this literal, '*', then the next literal. "%f:%l: %m"
				// gives pairs "", "f", ":", "l", ": ", "m" and matchers "*:", ":*: ", ": *".
				pat = pat+"*"+ 
							(String)m_patterns.elementAt (ndx+2);
			}
			else
			{
				pat = pat+"*";
			}

			m_patternMatchers.addElement (new PatternMatcher (pat, true));
		}
	}
}
