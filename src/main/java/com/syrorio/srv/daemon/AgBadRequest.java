package com.syrorio.srv.daemon;

import com.syrorio.rt.util.AgoHTTPStatusException;

/** A request that the server refuses with 400 and a message saying why (the listener answers it). */
class AgBadRequest extends AgoHTTPStatusException
{
    private final String m_why;

    AgBadRequest(String why)
    {
        super(400, null);
        m_why = why;
    }

    public String getMessage()
    {
        return m_why;
    }
}
