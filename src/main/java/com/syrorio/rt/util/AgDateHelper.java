/*
 * Converts dates to and from the same text layout that Date.toString produces, sharing one
 * SimpleDateFormat whose every use is guarded by a lock on that instance.
 */
package com.syrorio.rt.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AgDateHelper {

    private static final String FORMAT_DATE_TO_STRING = "EEE MMM dd HH:mm:ss zzz yyyy";
    private static SimpleDateFormat g_dateFormat = new SimpleDateFormat(FORMAT_DATE_TO_STRING);

    public static String dateToString(Date dateObj) {
        // SimpleDateFormat keeps working state inside the instance, so the shared one is locked
        // for each call; a null date yields null.
        synchronized (g_dateFormat) {
            return dateObj==null?null:g_dateFormat.format(dateObj);
        }
    }  

    /**
     *  stringToDate -- convert a String to a java.util.Date object using the
     *  string public representation
     *
     *  @parameter dateString -- String dateString
     */
    public static Date stringToDate(String dateString)
    {
        AgTrace.debug( "AgDateHelper.stringToDate", 
        			"dateString=<" + dateString + ">" );
            
        Date ref; 

        try
        {
            synchronized (g_dateFormat) {
                ref = (dateString==null?null:g_dateFormat.parse(dateString));
            }
        }
        catch (ParseException e )
        {
            // Text that the pattern cannot read falls back to the Date(String) constructor's own
            // parsing.
            ref = new Date( dateString );
        }
        return ref;
    }
}
