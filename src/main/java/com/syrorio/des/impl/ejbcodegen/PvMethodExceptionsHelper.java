package com.syrorio.des.impl.ejbcodegen;

import com.syrorio.des.impl.ejbintrospect.EJBClass;
import com.syrorio.des.impl.ejbintrospect.EJBImplObject;
import com.syrorio.des.impl.ejbintrospect.EJBMethod;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Finds the exceptions declared by the bean implementation method matching an interface method,
 * with subclasses ordered before their superclasses.
 */
public class PvMethodExceptionsHelper
{
	/*
	 * Determines the exception classes of the implementation method
	 * that corresponds to <code>method</code>, using the lookup
	 * for normal methods.
     */
	static EJBClass[] getCorrespondingMethodExceptions(
		final EJBImplObject beanImplDesc,
		final EJBMethod method)
		throws ClassNotFoundException
	{
		final String methodName = method.getName();
		return (handleNormalMethods(beanImplDesc, method));
	}

	/*
	 * This method gets the named method that has the same
	 * parameter types as <code>method</code>.  This is used
	 * so that overloaded methods do not get flagged with
	 * exceptions meant only for one method.  If "name" is
	 * not implemented by this bean, this method returns null.
	 */
	private static EJBMethod getNamedMethod(EJBImplObject beanImplDesc, String name, EJBMethod method)
	{
		for (Enumeration methods = beanImplDesc.getMethods(name);
			methods.hasMoreElements(); ) {

			EJBMethod candidate = (EJBMethod)methods.nextElement();
			// Only bit 8 of the result matters here, and the first candidate without it wins.
			int compareResult = method.compare(candidate);
			/* The methods are the same when the result of
			 * EJBMethod.compare() does not have the 8 bit set.
			 */
			if ((~compareResult & 8) == 8)
				return candidate;
		}

		return null;
	}

	/*
	 * Exceptions of a create method are those of the matching
	 * ejbCreate method merged with those of the matching
	 * ejbPostCreate method.
	 */
	protected static EJBClass[] handleCreateMethod(
		final EJBImplObject beanImplDesc,
		final EJBMethod method)
		throws ClassNotFoundException
	{
		// A missing ejbCreate yields an empty array rather than null, so the merge below still has
		// a list to start from.
		EJBMethod md = getNamedMethod(beanImplDesc, "ejbCreate", method);
		EJBClass[] exceptions = null;
		if (md == null)
			exceptions = new EJBClass[0];
		else
			exceptions = md.getExceptionClasses();

		md = getNamedMethod(beanImplDesc, "ejbPostCreate", method);
		if (md == null)
			return sortClassHierarchy(exceptions);

		return sortClassHierarchy(mergeClasses(exceptions, md.getExceptionClasses()));
	}

	/*
	 * This exception class determination method is called if the
	 * <code>EJBBeanImplementationObject.EJBMethod</code> object
	 * represents one of the <code>find...</code> methods in
	 * an EntityBean.  Fortunately, We know that all of the methods
	 * in the interface that start with "find" correspond to a method
	 * in the implementation that starts with "ejbF" (NOTE: not the
	 * ejbHome find methods either)
	 *
	 * So, to get the exceptions for a findXxxx method, we need to check
	 * if the bean implements the ejbFxxxx method.  If it does, we
	 * return the list of exceptions for that method.  If it doesn't,
	 * we return an empty list of exceptions since there are none
	 * to consider.
	 */
	protected static EJBClass[] handleFindMethods(
		final EJBImplObject beanImplDesc,
		final EJBMethod method)
		throws ClassNotFoundException
	{
		final String name = method.getName();
		// Drops only the leading 'f': "findByKey" becomes "ejbFindByKey". The name must be
		// non-empty.
		final String findName = "ejbF" + name.substring(1);
		EJBMethod md = getNamedMethod(beanImplDesc, findName, method);

		/* If this native method does not exist, assume that there
		 * are no exceptions lurking around
		 */
		if (md == null)
			return new EJBClass[0];

		return sortClassHierarchy(md.getExceptionClasses());
	}

	private static EJBClass[] handleNormalMethods(
		EJBImplObject beanImplDesc,
		EJBMethod method)
		throws ClassNotFoundException
	{
		EJBMethod md = getNamedMethod(beanImplDesc, method.getName(), method);
		if (md == null) {
			/* If this native method does not exist, assume that there
			 * are no exceptions lurking around
			 */
			return new EJBClass[0];
		}

		return sortClassHierarchy(md.getExceptionClasses());
	}

	/*
	 * This method merges together the two exception lists, removes duplicates,
	 * and returns the list.
	 */

	static EJBClass[] mergeClasses(
		final EJBClass[] class1,
		final EJBClass[] class2)
	{
		// Returns one of the input arrays itself, not a copy. If both inputs are null, the result
		// is null.
		if ((class1 == null) || (class1.length == 0))
			return class2;

		if ((class2 == null) || (class2.length == 0))
			return class1;

		// Now we have to eliminate duplicates

		final ArrayList list = new ArrayList();

		for (int i = 0; i < class2.length; ++i) {

			boolean found = false;
			for (int j = 0; j < class1.length; ++j) {
				// Duplicates are matched by class name. The result keeps class1's order and then
				// appends the new class2 entries, so [A, B] and [B, C] give [A, B, C].
				if (class1[j].getName().equals(class2[i].getName())) {
					found = true;
					break;
				}
			}
			if (!found)
				list.add(class2[i]);
		}

		if (list.size() == 0)
			return class1;

		EJBClass[] classes = new EJBClass[
			class1.length + list.size()];

		System.arraycopy(class1, 0, classes, 0, class1.length);
		System.arraycopy(list.toArray(), 0, classes, class1.length, list.size());

		return classes;
	}

	/**
	 * Sorts in place and returns the same array. Arrays of zero or one element are unchanged, and
	 * a null array throws NullPointerException. For each position, a later class that is an
	 * instanceOf the class there is swapped forward. Example: [Exception, IOException] becomes
	 * [IOException, Exception].
	 */
	static EJBClass[] sortClassHierarchy(EJBClass[] classes)
	{
		/* sort with subclasses first */
		EJBClass tmp = null;
		int ndx = 0;
		int length = classes.length;
		while (ndx < length - 1) {
			for (int i = ndx; i < length; i++) {
				if (classes[i].instanceOf(classes[ndx])) {
					tmp = classes[i];
					classes[i] = classes[ndx];
					classes[ndx] = tmp;
				}

			}
			ndx++;
		}

		return classes;
	}
}
