package com.syrorio.rts.exprbuild;

import com.syrorio.rt.util.AgoException;

/**
 * A syntax or type error in an expression: its error number, the name or token concerned, and
 * the position in the text.
 */
public class ExprException extends AgoException
{
    private int m_code;
    private String m_arg;

    public ExprException(int code, String arg, int position)
    {
        super("Expression error " + code + ((arg == null) ? "" : " (" + arg + ")") + " at " + position);
        m_code = code;
        m_arg = arg;
    }

    public int getCode()
    {
        return m_code;
    }

    public String getArgument()
    {
        return m_arg;
    }
}
