/*
 * Orders CombinedKey pairs by key2 first and then by key1. A Comparable key1 uses its natural
 * order, equal key1 values give 0, and otherwise public fields are compared one by one until one
 * differs. Any argument that is not a CombinedKey raises RuntimeException.
 */
package com.syrorio.srv.ejb2.entity;

import java.lang.reflect.Field;
import java.util.Comparator;

class PvCombinedKeyComparator
    implements Comparator
{
    public int compare(Object o1, Object o2)
    {
	if (o1 instanceof CombinedKey && o2 instanceof CombinedKey)
	{
	    CombinedKey k1 = (CombinedKey)o1;
	    CombinedKey k2 = (CombinedKey)o2;
	    // key2 decides first; key1 is examined only when key2 values compare equal.
	    int result = k1.key2.compareTo(k2.key2);

	    if (result != 0)
		return result;

	    // Only k1.key1 is tested for Comparable; k2.key1 is passed to compareTo as is.
	    if (k1.key1 instanceof Comparable)
	    {
		Comparable c1 = (Comparable)k1.key1;

		return c1.compareTo(k2.key1);
	    }
	    else if (k1.key1.equals(k2.key1))
		return 0;

	    try
	    {
		// getFields returns public fields, including inherited ones, and the field order it yields
		// decides which field breaks a tie first.
		Field[] fields = k1.key1.getClass().getFields();
		int size = fields.length;

		for (int i = 0; i < size; i++)
		{
		    Field field = fields[i];
		    Object value1 = field.get(k1.key1);

		    if (value1 instanceof Comparable)
		    {
			result = ((Comparable)value1).compareTo(field.get(k2.key1));

			if (result != 0)
			    return result;
		    }
		    else
			throw new RuntimeException("Non-standard primary key type: "+ value1.getClass());
		}

		return 0;
	    }
	    catch (IllegalAccessException ex)
	    {
		// Only the message of the access failure is carried into the RuntimeException.
		throw new RuntimeException(ex.getMessage());
	    }
	}
	else
	    throw new RuntimeException("Misuse of PvCombinedKeyComparator.");
    }
}
