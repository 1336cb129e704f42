package com.syrorio.rt.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * General helpers: boxed constants, null-safe comparison, arrays, vectors, lists and
 * enumerations, stack traces and indents.
 */
public class Misc {
	public static final Integer MINUS_ONE = Integer.valueOf(-1);
	public static final Integer ZERO = Integer.valueOf(0);
	public static final Integer ONE = Integer.valueOf(1);
	public static final Integer TWO = Integer.valueOf(2);
	public static final Integer THREE = Integer.valueOf(3);
	public static final Integer FOUR = Integer.valueOf(4);
	public static final Integer FIVE = Integer.valueOf(5);
	public static final String[] m_emptyStringArray = new String[0];

	public static Integer getInteger(int i) {
		return Integer.valueOf(i);
	}

	public static Boolean getBoolean(boolean b) {
		return Boolean.valueOf(b);
	}

	public static Double getDouble(double d) {
		return Double.valueOf(d);
	}

	public static boolean emptyString(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(Object[] a) {
		return a == null || a.length == 0;
	}

	public static boolean isEmpty(Collection c) {
		return c == null || c.isEmpty();
	}

	/** True when all the bits of mask are set in value. */
	public static boolean bitsSet(int value, int mask) {
		return (value & mask) == mask;
	}

	/** The logarithm of n to the base. */
	public static double log(double base, double n) {
		return Math.log(n) / Math.log(base);
	}

	/** Null-safe equality; arrays are equal when their elements are, in order. */
	public static boolean equals(Object a, Object b) {
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		if (a.getClass().isArray() && b.getClass().isArray())
			return Arrays.deepEquals(new Object[] { a }, new Object[] { b });
		return a.equals(b);
	}

	/** True when the array holds an element equal to obj. */
	public static boolean contains(Object[] a, Object obj) {
		for (int i = 0; a != null && i < a.length; i++)
			if (equals(a[i], obj))
				return true;
		return false;
	}

	public static boolean contains(int[] a, int value) {
		for (int i = 0; a != null && i < a.length; i++)
			if (a[i] == value)
				return true;
		return false;
	}

	/** True when each element of the first array is in the second. */
	public static boolean isEachInList(Object[] first, Object[] second) {
		for (int i = 0; first != null && i < first.length; i++)
			if (!contains(second, first[i]))
				return false;
		return true;
	}

	/** Two spaces for each level of indent. */
	public static String getIndent(int indent) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < indent; i++)
			b.append("  ");
		return b.toString();
	}

	public static String getStackTrace(Throwable ex) {
		StringWriter w = new StringWriter();
		ex.printStackTrace(new PrintWriter(w, true));
		return w.toString();
	}

	/** Prints the title and then the elements, one a line, indented. */
	public static void printArray(String title, Object[] a, int indent) {
		System.out.println(getIndent(indent) + title);
		for (int i = 0; a != null && i < a.length; i++)
			System.out.println(getIndent(indent + 1) + a[i]);
	}

	/** The elements with the separator between them. */
	public static String arrayToString(Object[] a, char separator) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; a != null && i < a.length; i++) {
			if (i > 0)
				b.append(separator);
			b.append(a[i]);
		}
		return b.toString();
	}

	/** A new array, of the first one's type, with the elements of both. */
	public static Object[] arrayConcat(Object[] a, Object[] b) {
		Object[] result = (Object[]) Array.newInstance(a.getClass().getComponentType(), a.length + b.length);
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/** A new array, of the same type, without the elements equal to obj. */
	public static Object[] removeArrayElement(Object[] a, Object obj) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < a.length; i++)
			if (!equals(a[i], obj))
				list.add(a[i]);
		return list.toArray((Object[]) Array.newInstance(a.getClass().getComponentType(), list.size()));
	}

	public static Object[] vectorToArray(Vector v, Class type) {
		return listToArray(v, type);
	}

	public static Object[] listToArray(List list, Class type) {
		return list.toArray((Object[]) Array.newInstance(type, list.size()));
	}

	public static Object[] enumToArray(Enumeration e, Class type) {
		return listToArray(enumToArrayList(e), type);
	}

	/** Fills the array with the elements of the enumeration and returns it. */
	public static Object[] enumToArray(Enumeration e, Object[] a) {
		return enumToArrayList(e).toArray(a);
	}

	public static ArrayList enumToArrayList(Enumeration e) {
		ArrayList list = new ArrayList();
		while (e.hasMoreElements())
			list.add(e.nextElement());
		return list;
	}

	/** Adds the elements of the enumeration to the vector and returns it. */
	public static Vector enumToVector(Enumeration e, Vector v) {
		while (e.hasMoreElements())
			v.addElement(e.nextElement());
		return v;
	}

	public static void addArrayElementsToVector(Vector v, Object[] a) {
		for (int i = 0; a != null && i < a.length; i++)
			v.addElement(a[i]);
	}

	/** Adds obj to the list, when noDuplicates only if the list does not hold it yet. */
	public static void addElementToList(List list, Object obj, boolean noDuplicates) {
		if (!noDuplicates || !list.contains(obj))
			list.add(obj);
	}

	public static void addArrayElementsToList(List list, Object[] a) {
		addArrayElementsToList(list, a, false);
	}

	public static void addArrayElementsToList(List list, Object[] a, boolean noDuplicates) {
		for (int i = 0; a != null && i < a.length; i++)
			addElementToList(list, a[i], noDuplicates);
	}

	public static void addListElementsToList(List list, List from, boolean noDuplicates) {
		for (int i = 0; from != null && i < from.size(); i++)
			addElementToList(list, from.get(i), noDuplicates);
	}

	/** Puts each name in the map as a key to itself. */
	public static void addNamesToMap(Map map, Object[] names) {
		for (int i = 0; names != null && i < names.length; i++)
			map.put(names[i], names[i]);
	}

	public static void addNamesToMap(Map map, Collection names) {
		addNamesToMap(map, names.toArray());
	}

	/** The class of a name, a primitive type's name included, through the loader. */
	public static Class classForName(String name, ClassLoader loader) throws ClassNotFoundException {
		Class[] prims = { boolean.class, byte.class, char.class, short.class, int.class, long.class,
			float.class, double.class, void.class };
		for (int i = 0; i < prims.length; i++)
			if (prims[i].getName().equals(name))
				return prims[i];
		return Class.forName(name, false, loader);
	}
}
