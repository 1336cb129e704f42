/*
 * A JNDI BasicAttribute whose Vector constructor and addValues let it hold a caller-built Vector
 * of AgNameClassTuple values.
 */
package com.syrorio.rt.jndi;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.directory.BasicAttribute;

public class AgBasicAttribute extends javax.naming.directory.BasicAttribute
{
	public AgBasicAttribute (String inId)
	{
		super(inId);
	}


	public AgBasicAttribute (String inId, Object value)
	{
		super(inId, value);
	}


	public AgBasicAttribute (String id, Vector inValues)
	{
		super(id);
		// Assigns the inherited values field directly, so the attribute shares the caller's Vector
		// instead of copying it.
		values = inValues;
	}


	public boolean addValues(Vector inValues)
	{
		if (values != null) {
			for (Enumeration eValues = inValues.elements(); eValues.hasMoreElements(); ) {
				// Each element is cast to AgNameClassTuple, and any other type throws
				// ClassCastException.
				AgNameClassTuple nct = (AgNameClassTuple)eValues.nextElement();
				values.addElement(nct);
			}

			return(true);
		}
		else
			return(true);
	}
}
