/*
 * Maps keys to values in both directions using two hashtables, and each lookup falls back to a
 * linear scan that compares the string forms from AgConvert.toString.
 */
package com.syrorio.rt.util;

import java.util.Enumeration;
import java.util.Hashtable;

public class TableTranslation
{

    // Why use two hashtables?
    // So that a getKey( value ) or a getValue( key ) can be used
    // fairly efficiently. No setKey or setValue is supported.

    private Hashtable m_keyToValue = new Hashtable();
    private Hashtable m_valueToKey = new Hashtable();

    public TableTranslation()
    {
    }

    /**
     * The first mapping wins in each direction: after add(a, 1) and add(b, 1), getValue(b) is 1
     * and getKey(1) is a.
     */
    public void add( Object tkey, Object tvalue )
    {
        if( !m_keyToValue.containsKey( tkey ) )
        {
            m_keyToValue.put( tkey, tvalue );
        }
        if( !m_valueToKey.containsKey( tvalue ) )
        {
            m_valueToKey.put( tvalue, tkey );
        }
    }

    public Object getKey( Object value )
    {

        if( value == null )
        {
            return null;
        }

        Object r = m_valueToKey.get( value );
        if( r != null )
        {
            return r;
        }

        // When several entries have equal string forms, the one found first in Hashtable
        // enumeration order is returned.
        Enumeration e = m_valueToKey.keys();
        while( e.hasMoreElements() )
        {
            Object obj = e.nextElement();
            if( Misc.equals( AgConvert.toString( obj ), AgConvert.toString( value ) ) )
            {
                return m_valueToKey.get( obj );
            }
        }

        return null;
    }

    public Object getValue( Object tkey )
    {
        if( tkey == null )
        {
            return null;
        }

        Object r = m_keyToValue.get( tkey );
        if( r != null )
        {
            return r;
        }

        Enumeration e = m_keyToValue.keys();
        while( e.hasMoreElements() )
        {
            Object obj = e.nextElement();
            if( Misc.equals( AgConvert.toString( obj ), AgConvert.toString( tkey ) ) )
            {
                return m_keyToValue.get( obj );
            }
        }

        return null;
    }

}
