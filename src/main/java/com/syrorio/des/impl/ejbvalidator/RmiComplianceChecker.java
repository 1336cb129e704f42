package com.syrorio.des.impl.ejbvalidator;

import com.syrorio.des.impl.ejbintrospect.EJBClass;
import com.syrorio.des.impl.ejbintrospect.EJBMethod;
import com.syrorio.des.impl.ejbintrospect.Jar;

import java.io.Externalizable;
import java.io.Serializable;
import java.rmi.Remote;
import java.util.Enumeration;
import java.util.Vector;

/**
 * RMI-IIOP conformance of the types a remote method passes: primitives, remote interfaces, other
 * interfaces (abstract interfaces), serializable value types, and arrays of these.
 */
class RmiComplianceChecker
{
	/** One finding per parameter or return type that RMI-IIOP cannot pass. */
	static Enumeration checkMethod(Jar jar, EJBMethod method)
	{
		Vector findings = new Vector();
		EJBClass[] params = method.getParameters();
		for (int i = 0; i < params.length; i++)
			if (!isConforming(params[i]))
				findings.addElement("parameter " + (i + 1) + " " + params[i].getName());
		if (method.getReturnType() != null && !isConforming(method.getReturnType()))
			findings.addElement("return type " + method.getReturnType().getName());
		return findings.elements();
	}

	/** Whether the class can be passed by value: a primitive or a serializable type. */
	static boolean isRmiCompliantValueType(Jar jar, EJBClass cl)
	{
		Class c = cl.getActualClass();
		return c == null || c.isPrimitive() || isValueType(c);
	}

	private static boolean isConforming(EJBClass cl)
	{
		Class c = cl.getActualClass();
		while (c != null && c.isArray())
			c = c.getComponentType();
		// A type that could not be loaded is reported by the class checks, not here.
		return c == null || c.isPrimitive() || c.isInterface() || Remote.class.isAssignableFrom(c)
			|| c == Object.class || isValueType(c);
	}

	private static boolean isValueType(Class c)
	{
		return Serializable.class.isAssignableFrom(c) || Externalizable.class.isAssignableFrom(c);
	}
}
