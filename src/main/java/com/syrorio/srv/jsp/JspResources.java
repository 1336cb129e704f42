/*
 * Maps JSP runtime error and message identifiers to localized strings. The integer constants are
 * resource references that callers pass to getString, which forwards them to a single resource
 * manager that getIC creates on first use. Every lookup goes through getIC, so the manager exists
 * before any string is read.
 */
package com.syrorio.srv.jsp;

import com.syrorio.rt.util.AgoRsrcMgr;

public class JspResources
{
    /**
     * Each value is the key that getString hands to the resource manager, so renumbering one
     * changes which message it selects.
     */
    public static final int SET_NAME_NULL                   = 0;
    public static final int SET_OBJECT_NULL                 = 1;
    public static final int SET_INVALID_SCOPE               = 2;
    public static final int SET_UNEXPECTED_STATE            = 3;
    public static final int GET_NAME_NULL                   = 4;
    public static final int GET_INVALID_SCOPE               = 5;
    public static final int REMOVE_NAME_NULL                = 6;
    public static final int REMOVE_INVALID_SCOPE            = 7;
    public static final int REMOVE_UNEXPECTED_STATE         = 8;
    public static final int REMOVE_REQUEST_SCOPE            = 9;
    public static final int FIND_NAME_NULL                  = 10;
    public static final int WRITER_RESPONSE_NULL            = 11;
    public static final int WRITER_SIZE_NEGATIVE            = 12;
    public static final int WRITER_ALREADY_FLUSHED          = 13;
    public static final int CANT_GET_WRITER                 = 14;
    public static final int JSP_EXCEPTION                   = 15;
    public static final int SET_BEAN_PROP_EXCEPTION         = 16;
    public static final int NO_REQUEST_DISPATCHER           = 17;
    public static final int EXCEPTION_WITHOUT_ERROR_PAGE    = 18;
    public static final int JSPWRITER_BUFFER_OVERFLOW       = 19;
    public static final int NO_SERVLET_CONTEXT              = 20;
    public static final int EXEC_FAIL                       = 21;
    public static final int EXEC_AND_FORWARD_FAIL           = 22;
    public static final int NO_BEAN_PROPERTY                = 23;
    public static final int UNKNOWN                         = 24;
    public static final int ILLEGAL_CT_RETURN_VALUE         = 25;

    private static AgoRsrcMgr m_IC = null ;    // instance of ic class.
    /**
     * Synchronized so that threads racing on the first call build only one manager; later calls
     * return the same instance.
     */
    public static synchronized AgoRsrcMgr getIC()
    {
        if (m_IC == null)
           m_IC = new AgoRsrcMgr( "com/syrorio/srv/jsp/"
                                         , "JspResources%1.123" ) ;
        return m_IC ;
    }

    /**
     * Looks up one message by reference, creating the manager first if no earlier call has.
     */
    public static String getString( int resourceReference )
    {
         return getIC().getString( resourceReference ) ;
    }

}
