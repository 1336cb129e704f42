/*
 * Validates identifiers and tracks which ones are taken. Subclasses supply a reserved word list
 * and the syntax check in checkIdentifier. isIdentifierOK runs the empty check, then the reserved
 * word check, then checkIdentifier; isIdentifierOKAndUnique adds a lookup in the used set once
 * those pass. Static helpers turn a failing code into a message shown through an
 * AgiMessageDisplay, and a few character tests flag text outside ASCII or above code 255.
 */
package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.UtilStrings;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class AgoIdentifierManager
{

// PUBLIC DATA

  public static final int kIdentifierIsOK               = 0;
  public static final int kIdentifierIsAlreadyUsed      = 1;
  public static final int kIdentifierIsAReservedWord    = 2;
  public static final int kIdentifierCantBeZeroLength   = 3;
  public static final int kIdentifierCantStartWithANumber = 4;
  public static final int kIdentifierContainsInvalidCharacters = 5;
  public static final int LAST_ERROR = 5;

// PRIVATE DATA

  private Hashtable m_used;
  private Hashtable m_reservedWordList; // reserved word list

  public AgoIdentifierManager()
	{
    m_used = new Hashtable();
    // getReservedWordList runs from this constructor before any subclass constructor body, so an
    // override must not depend on the subclass's own instance fields.
    buildReservedWordList(getReservedWordList());
  }

// PROTECTED METHODS

  /**
   * Meant to be overridden by subclasses.
   */
  protected String[] getReservedWordList()
	{
    return null;
  }

// PRIVATE METHODS

  private final void buildReservedWordList(String[] reservedWordList)
	{
    int size;
    if (reservedWordList != null)
		{
      size = reservedWordList.length;
      m_reservedWordList = new Hashtable(size);
      for (int i=0; i<size; i++)
    		m_reservedWordList.put(reservedWordList[i], reservedWordList[i]);
    }
  }

// PUBLIC METHODS

  /**
   * Adds an identifier to the list of used identifiers.
   * @param identifier the identifier
   */
  public void addIdentifier(String identifier)
	{
    // Keyed by the identifier itself, so adding one twice keeps a single entry; a null identifier
    // cannot be stored because Hashtable rejects null keys.
    m_used.put(identifier, identifier);
  }

  /**
   * Remove the identifier from the list.
   * @param identifier the identifier
   */
  public void removeIdentifier(String identifier)
	{
    m_used.remove(identifier);
  }

  /**
   * Checks if the identifier is already in use.
   * @param identifier the identifier
   * @return true if identifier is in the list
   */
  protected boolean isIdentifierInUse(String identifier)
	{
    return m_used.containsKey(identifier);
  }

  public int isIdentifierOK(String identifier)
	{
    // Checks run in a fixed order and the first failure wins, so a null or empty name gives
    // kIdentifierCantBeZeroLength before the reserved word test runs.
    if (identifier == null || identifier.length() == 0)
		{
      return(kIdentifierCantBeZeroLength);
    }

    if (isReservedWord(identifier))
		{
      return(kIdentifierIsAReservedWord);
    }

    return checkIdentifier(identifier);
  }

  public int isIdentifierOKAndUnique(String identifier)
	{
    int ok;

    ok = isIdentifierOK(identifier);
    if (ok != kIdentifierIsOK)
		{
      return(ok);
    }

    if (isIdentifierInUse(identifier))
		{
      return(kIdentifierIsAlreadyUsed);
    }

    return kIdentifierIsOK;
  }

  protected boolean isReservedWord(String identifier)
	{

    // A missing list means no reserved words, and the lookup is an exact, case-sensitive match.
    return m_reservedWordList != null && m_reservedWordList.containsKey(identifier);
  }

  /**
   * Meant to be overridden by subclasses.
   */
  protected abstract int checkIdentifier(String identifier);

  /**
   * Both static forms show a message only when a callback is given, and return false for any
   * failing code.
   */
  public static boolean isIdentifierOK(AgoIdentifierManager mgr, String name,
    AgiMessageDisplay cb)
	{
    int ok = mgr.isIdentifierOK(name);
    if (ok == kIdentifierIsOK)
      return true;
    if (cb != null)
      displayIdentifierError(cb, name, ok);
    return false;
  }

  public static boolean isIdentifierOKAndUnique(AgoIdentifierManager mgr,
    String name, AgiMessageDisplay cb)
	{
    int ok = mgr.isIdentifierOKAndUnique(name);
    if (ok == kIdentifierIsOK)
      return true;
    if (cb != null)
      displayIdentifierError(cb, name, ok);
    return false;
  }

  public static void displayIdentifierError(AgiMessageDisplay callback,
    String name, int err)
  {
    int errnum;

    String message;
    AgoRsrcMgr icStrings = UtilStrings.getIC();

    // make sure errnum maps to proper string
    switch(err)
    {
      // Each failing code maps to a message number in the IC resource strings; codes outside the
      // known set fall back to the default entry, and kIdentifierIsOK shows nothing.
      case kIdentifierIsOK:
        return; // Don't try to display a message when there is no error

      case kIdentifierIsAlreadyUsed:
        errnum = 17;
        break;
      case kIdentifierIsAReservedWord:
        errnum = 18;
        break;
      case kIdentifierCantBeZeroLength:
        errnum = 14;
        break;
      case kIdentifierCantStartWithANumber:
        errnum = 15;
        break;
      case kIdentifierContainsInvalidCharacters:
        errnum = 16;
        break;
      default:
         errnum = 19;
        break;
    }
		// The offending name is put into the message, and a fixed resource string is prefixed
		// before the text reaches the callback.
		message = icStrings.buildMessage(errnum, name, null);
    callback.displayMessage( icStrings.getString(12) + message);
  }

  public final void DEBUGDump()
	{
    // Prints the used identifiers in the hash table's enumeration order, which is unspecified.
    Enumeration e = m_used.keys();

    System.out.println("dumping identifiers for " + this);

    while (e.hasMoreElements())
		{
      String s = (String)e.nextElement();
      System.out.println(s);
    }
  }

  public static boolean isAsciiChar(final char a)
	{
	// Masking with 0xff80 keeps every bit worth 128 and above, so only chars 0 to 127 pass; for
	// example 'A' (0x41) passes and 'é' (0xE9) fails.
	return((a & 0xff80) == 0);
	}

  public static boolean isAsciiString(final String a)
	{
    final int n = a.length();
    int i;
		for (i = 0; i < n; i++)
		{
      if (!isAsciiChar(a.charAt(i)))
				return(false);
		}
		return(true);
  }

  public static boolean isAscii(String a, AgiMessageDisplay callback)
	{
    if (!isAsciiString(a))
		{
    // The callback is used here without a null check, so callers must supply one.
    displayIdentifierError(callback, a, kIdentifierContainsInvalidCharacters);

    	return(false);
		}
		return(true);
  }
  
   public static boolean isWideChar(final char a)
  {
              // Chars 128 to 255 are neither ASCII nor wide, so they fail isAsciiString but pass
              // this test.
              return a > 255;
   }

   public static boolean isWideCharIncluded(final String a)
  {
      final int n = a.length();
      for (int i = 0; i < n; i++)
      {
            if (isWideChar(a.charAt(i)))
                  return true;
      }
      return false;
  }

   public static boolean areWideCharsIncluded(String a,
       AgiMessageDisplay callback)
   {
        // Unlike isAscii, this returns true when the text is rejected, after the error has been
        // reported.
        if (isWideCharIncluded(a))
        {
                displayIdentifierError(callback, a,
                        kIdentifierContainsInvalidCharacters);
                return true;
        }
        return false;
   }
}
