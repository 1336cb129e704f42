package com.syrorio.shr.util;

import com.syrorio.rt.util.StringMisc;

/**
 ** Class that describes an error.
 **
 ** @see         java.lang.Error
 ** @see         java.lang.Exception
 **/

public class ErrorDesc
{
    /**
     ** Warning level error.
     **/

    public static final int ED_LEVEL_WARNING = 1;

    /**
     ** Non-fatal level error.
     **/

    public static final int ED_LEVEL_NON_FATAL = 2;

    /**
     ** Fatal level error.
     **/

    public static final int ED_LEVEL_FATAL = 4;

    /**
     ** Catastrophic level error.
     **/

    public static final int ED_LEVEL_CATASTROPHIC = 8;

    /**
     * Stored as given, without checking. The levels are distinct bit values (1, 2, 4, 8), but
     * getTypeDescription matches them exactly, so any other value prints as "Unknown".
     */
    private int m_level;
    private String m_message;
    private String[] m_offender;
    private Throwable m_th;
    private String m_specDesc;
    private String[] m_paragraphs;

    /**
     ** Constructs an ErrorDesc with the given arguments.
     **
     ** @param level The level; ED_LEVEL_WARNING, ED_LEVEL_NON_FATAL, etc.
     ** @param message A short description of the error.
     ** @param th The throwable that caused this error, may be <code>null</code>.
     ** @param offender The cause of the error, if one exists.
     **/

    public ErrorDesc(int level, String message, Throwable th, String[] offender)
    {
        // The cast picks the String[] paragraphs overload, because a bare null would match both
        // the String and the String[] constructors.
        this(level, message, th, null, (String[])null, offender);
    }

    // Constructor
    public ErrorDesc(int level, String message, Throwable th, String specDesc, String paragraph, String offender[]) {
    	// The single paragraph is turned into an array so that every constructor ends in the array
    	// form.
    	this(level, message, th, specDesc, StringMisc.toStringArray(paragraph), offender);
    }
    
    /**
     ** Constructs an ErrorDesc with the given arguments.
     **
     ** @param level The level; ED_LEVEL_WARNING, ED_LEVEL_NON_FATAL, etc.
     ** @param message A short description of the error.
     ** @param th The throwable that caused this error, may be <code>null</code>.
     ** @param specDesc The specification section description about this error.
     ** @param paragraphs An array of paragraph numbers that justify this error.
     ** @param offender The cause of the error, if one exists.
     **/

    public ErrorDesc(int level, String message, Throwable th, String specDesc, String[] paragraphs, String[] offender)
    {
        m_level = level;

        m_message = message;

        m_th = th;

        m_specDesc = specDesc;

        // Both arrays are copied, so later changes to the caller's arrays do not alter this
        // description. A null array stays null.
        if (paragraphs != null)
        {
            m_paragraphs = new String[paragraphs.length];
            System.arraycopy(paragraphs, 0, m_paragraphs, 0, paragraphs.length);
        }

        if (offender != null)
        {
            m_offender = new String[offender.length];
            System.arraycopy(offender, 0, m_offender, 0, offender.length);
        }
    }

    /**
     ** Constructs an ErrorDesc with the given arguments.
     **
     ** @param level The level; ED_LEVEL_WARNING, ED_LEVEL_NON_FATAL, etc.
     ** @param message A short description of the error.
     ** @param offender The cause of the error, if one exists.
     **/

    public ErrorDesc(int level, String message, String[] offender)
    {
        this(level, message, null, null, (String[])null, offender);
    }

    /**
     * A null or empty array gives "None". Null elements after the first are skipped, so {"a",
     * null, "b"} gives "a; b". A null first element still prints as "null".
     */
    private String arrayToStringDescr(String[] arr)
    {
        String descr = "None";

        if (arr != null && arr.length > 0)
        {
            descr = arr[0];

            for (int i = 1; i < arr.length; i++)
            {
                if (arr[i] != null)
                    descr += "; " + arr[i];
            }

            return descr;
        }
        else
            return descr;
    }

    /**
     ** Returns the level.
     **/

    public int getLevel()
    {
        return m_level;
    }

    /**
     ** Returns the error message.
     **/

    public String getMessage()
    {
        return m_message;
    }

    /**
     ** Returns the offender.
     **/

    public String[] getOffender()
    {
        // Returns a copy of the leading non-null entries only. {"x", "y", null, "z"} gives {"x",
        // "y"}. The result is null when there are no entries or the first entry is null.
        String[] rtn = null;

        if (m_offender != null)
        {
            int levels = 0;

            for (int i = 0; i < m_offender.length && m_offender[i] != null; i++)
            {
                levels++;
            }

            if (levels != 0)
            {
                rtn = new String[levels];
                System.arraycopy(m_offender, 0, rtn, 0, levels);
            }

            return rtn;
        }
        else
            return rtn;
    }

    /**
     ** Returns an array of paragraphs or <code>null</code> if not desired.
     **/

    public String[] getParagraphs()
    {
        // This is the internal array, not a copy, so changes by the caller show up here.
        return m_paragraphs;
    }

    /**
     ** Returns the specification section descriptor.
     **/

    public String getSpecDesc()
    {
        return m_specDesc;
    }

    /**
     * Type, Message and Offender lines are always written. Exception, Spec and Par. lines appear
     * only when their fields are non-null.
     */
    public String getSummaryString()
    {
        String summary = "---------------------------- Error Description ----------------------------\n";

        summary += "Type: " + getTypeDescription(m_level) + "\n";
        summary += "Message: " + m_message + "\n";
        summary += "Offender: " + arrayToStringDescr(m_offender) + "\n";
        // Only the throwable's message is shown, and that message may itself be null.
        if (m_th != null)
            summary += "Exception: " + m_th.getMessage() + "\n";
        if (m_specDesc != null)
            summary += "Spec: " + m_specDesc + "\n";
        if (m_paragraphs != null) 
        	summary += "Par.: " + arrayToStringDescr(m_paragraphs) + "\n";
        summary += "---------------------------------------------------------------------------\n";

        return summary;
    }

    /**
     ** Returns the throwable.
     **
     **/

    public Throwable getThrowable()
    {
        return m_th;
    }

    /**
     * Protected so subclasses can describe further levels. Combined values such as 3 fall through
     * to "Unknown".
     */
    protected String getTypeDescription(int type)
    {
        String descr = "Unknown";

        switch (type)
        {
            case ED_LEVEL_WARNING:
                descr = "Warning";
                break;
            case ED_LEVEL_NON_FATAL:
                descr = "Non-fatal error";
                break;
            case ED_LEVEL_FATAL:
                descr = "Fatal error";
                break;
            case ED_LEVEL_CATASTROPHIC:
                descr = "Catastrophic error";
                break;
            default:
                break;
        }
        return descr;
    }
}
