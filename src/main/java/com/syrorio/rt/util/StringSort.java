package com.syrorio.rt.util;

import java.text.Collator;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/**
 * A class used to sort strings.
 */
 
public class StringSort
{
    private Locale m_locale;
    private Collator m_collator;

    /**
     * StringSort Constructor
     * @param local   the current locale
     */
    public StringSort(Locale local)
    {
        m_locale = local;
        // The collator is fixed at construction and follows the locale given then.
        m_collator = Collator.getInstance(m_locale);
    }
	
    /**
     * sort
     *    sort an Enumeration of Strings
     *
     * @param stringEnum  Enumeration of Strings to sort
     * @param descending  true if descending order
     * @return sorted enumeration
     */
    public Enumeration sort(Enumeration stringEnum, boolean descending)
    {
        // This consumes the given enumeration. The returned one iterates over a new Vector.
        Vector stringVector = new Vector();
        while(stringEnum.hasMoreElements())
        {
            String s = (String)stringEnum.nextElement();
            stringVector.addElement(s);
        }
        sort(stringVector, descending);
        return stringVector.elements();
    }
	
    /**
     * sort
     *    sort a Vector of Strings
     * @param stringVector  Vector of String objects
     * @param descending true if descending sort
     */   
    public void sort(Vector stringVector, boolean descending)
    {
        StringCollationKey[] a = new StringCollationKey[stringVector.size()];
        for (int i=0; i<a.length; i++)
        {
            // A non-String element fails here with ClassCastException.
            a[i] = new StringCollationKey(m_collator, (String)stringVector.elementAt(i));
        }
        // The strings are wrapped with the collator so they are ordered by the locale's rules
        // rather than by char value.
        AgSort.sort(a, descending);
        for (int i=0; i<a.length; i++)
        {
            // Results are written back in place, so the caller's Vector is reordered.
            stringVector.setElementAt(a[i].getSource(), i);
        }
    }
    
    /**
     * sort
     *    sort an array of Strings
     * @param array   an array of String objects
     * @param descending <code>true</code> if descending sort
     */
    public void sort(String[] array, boolean descending)
    {
        StringCollationKey[] a = new StringCollationKey[array.length];
        for (int i=0; i<a.length; i++)
        {
            a[i] = new StringCollationKey(m_collator, array[i]);
        }
        AgSort.sort(a, descending);
        for (int i=0; i<array.length; i++)
        {
            // The caller's array is reordered in place.
            array[i] = (String)a[i].getSource();
        }
    }	
}
