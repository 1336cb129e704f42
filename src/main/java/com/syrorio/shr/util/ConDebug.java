package com.syrorio.shr.util;

import java.text.DateFormat;
import java.util.Date;

// <P>Helper class for adding debugging info to console output</p>
public class ConDebug
{
    /**
     * Every call shares one DateFormat and one Date, so the methods that use them are synchronized.
     */
    private static DateFormat m_dateFormat = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM );
    private static Date m_now = new Date();

    public static final synchronized String formatTime( long xTime )
    {
        m_now.setTime( xTime );
        return m_dateFormat.format( m_now );
    }

    private static final synchronized String formatTime( Date xNow )
    {
        return m_dateFormat.format( xNow );
    }

    private static synchronized String nowStr()
    {
        m_now.setTime( System.currentTimeMillis() );
        return m_dateFormat.format( m_now );
    }

    public static void print( String xMsg )
    {
        System.out.print( nowStr() + ":" + xMsg );
    }

    public static void println( String xMsg )
    {
        System.out.println( nowStr() + ":" + xMsg );
    }
}
