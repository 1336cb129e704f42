package com.syrorio.srv.ejb;

import java.util.Arrays;

/**
 * The key of a stateful session bean in its home: the object id of its CORBA reference.
 * Two keys are equal when their ids hold the same bytes.
 */
class Key
{
    final byte[] m_objKey;

    Key(byte[] objKey)
    {
        m_objKey = objKey;
    }

    public boolean equals(Object o)
    {
        return o instanceof Key && Arrays.equals(((Key) o).m_objKey, m_objKey);
    }

    public int hashCode()
    {
        return Arrays.hashCode(m_objKey);
    }
}
