/*
 * Builds, reads and edits method and event descriptions stored as MetaData trees, and renders them
 * back to source-like text. A method is a "Methods" node and an event an untyped node; each holds
 * Visibility, Type and Name values, parameter child nodes, "Exception" child nodes and a code
 * child that MDHelper.getCodePropMetaData returns. An object keeps its methods under the CODE node
 * that MDHelper.getCode returns. addMethod creates that node on first use, and the finders return
 * null when it is absent. createNewMethod fills a fresh node through the same public setters, and
 * toString and toPrettyString read it back through the getters.
 */
package com.syrorio.rt.util;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public final class MethodMDHelper {

	public static final String	VISIBILITY_PUBLIC			= "public";
	public static final String	VISIBILITY_PROTECTED		= "protected";
	public static final String	VISIBILITY_PRIVATE			= "private";

	public static final String	RETURN_TYPE_VOID			= "void";
	public static final String	RETURN_TYPE_BOOL			= "boolean";
	public static final String	RETURN_TYPE_STRING			= "String";
	public static final String	RETURN_TYPE_INT				= "int";

	/**
	 * The comparison results are bit flags, so DIFFERENT can combine with SUBSET or SUPERSET;
	 * compareExceptions returns 5 or 6 for those combinations.
	 */
	public static final int		COMPARE_EQUAL				= 0;
	public static final int		COMPARE_DIFFERENT_SUBSET	= 1;
	public static final int		COMPARE_DIFFERENT_SUPERSET	= 2;
	public static final int		COMPARE_DIFFERENT			= 4;

	// not intended for instantiation
	private MethodMDHelper() {
	}

	// methods
	public static MetaData newMethod(final String visibility, final String returnType, final String methodName,
			final String[] parameters, final String exceptions, final String code) {

		// Plain methods get a "Methods" node, and their code is marked as not carrying its own
		// braces.
		return createNewMethod(visibility, returnType, methodName, parameters, false, exceptions, code, false);
	}

	public static MetaData newMethod(final String visibility, final String returnType, final String methodName,
			final String[] parameters, final String exceptions, final String code, final boolean bracesIncluded) {

		return createNewMethod(visibility, returnType, methodName, parameters, false, exceptions, code, bracesIncluded);
	}

	/**
	 * An event differs from a method in two ways: its node is untyped, and its parameters are
	 * stored as "Parameter" nodes with a VarName value.
	 */
	public static MetaData newEvent(String visibility, String returnType, String eventName, String[] parameters, String exceptions, String code) {
		return createNewMethod(visibility, returnType, eventName, parameters, true, exceptions, code, false);
	}

	/**
	 * Creates the method, appends it as the last method under the object's CODE node, and returns
	 * the new node so callers can keep filling it.
	 */
	public static MetaData addMethod(final MetaData object, final String visibility, final String returnType,
			final String methodName, final String[] parameters, final String exceptions, final String code) {

		MetaData md = newMethod(visibility, returnType, methodName, parameters, exceptions, code);
		addMethod(object, md);
		return md;
	}

	public static Enumeration getMethods(final MetaData object) {
		MetaData md = MDHelper.getCode(object);
		// With no CODE node the object itself is scanned, so passing the CODE node, or a node that
		// holds methods directly, also works.
		if (md == null) {
			md = object;
		}
		// MethodsEnumeration leaves out entries named Declarations, Imports or UserCode.
		return new MethodsEnumeration(md);
	}

	public static void addEvent(MetaData object, String visibility, String returnType, String eventName, String[] parameters, String exceptions, String code) {
		addMethod(object, newEvent(visibility, returnType, eventName, parameters, exceptions, code));
	}

	public static void addMethod(MetaData object, MetaData method) {
		TreeNode md = MDHelper.getCode(object);
		// The CODE node is created lazily and appended to the object's tail, so the first added
		// method sets up the structure that later calls reuse.
		if (md == null) {
			md = new MetaData("CODE");
			object.appendTail(md);
		}

		md.appendTail(method);
	}

	public static Enumeration getEvents(MetaData object) {
		MetaData md = MDHelper.getCode(object);
		if (md == null) {
			md = object;
		}
		// This does not go through MethodsEnumeration, so Declarations, Imports and UserCode
		// entries are not filtered out here.
		return new MetaDataTypeEnumeration(md, "Methods", false, true, true);
	}

	public static MetaData findEvent(MetaData object, String eventName, boolean searchChildren) {
		MetaData md = MDHelper.getCode(object);
		// Returns null when there is no CODE node, rather than searching the object itself as
		// getEvents would.
		if (md != null) {
			return md.findChild(null, "Name", eventName, false, searchChildren);
		}
		return null;
	}

	public static MetaData findMethod(MetaData object, String methodName, boolean searchChildren) {
		MetaData md = MDHelper.getCode(object);
		if (md != null) {
			return md.findChild("Methods", "Name", methodName, false, searchChildren);
		}
		return null;
	}

	public static void setVisibility(MetaData metadata, String visibility) {
		metadata.setValue("Visibility", visibility);
	}

	public static String getVisibility(MetaData metadata) {
		return metadata.getStringValue("Visibility", null);
	}

	public static void setReturnType(MetaData metadata, String returnType) {
		metadata.setValue("Type", returnType);
	}

	public static String getReturnType(MetaData metadata) {
		return metadata.getStringValue("Type", null);
	}

	public static String getName(MetaData metadata) {
		return getName(metadata, null);
	}

	public static String getName(MetaData metadata, String defaultName) {
		// Name is tried first, then Method, then the default; for example, a node with only
		// Method="run" yields "run".
		String result = metadata.getStringValue("Name", null);
		if (result == null) {
			result = metadata.getStringValue("Method", null);
		}

		return result != null ? result : defaultName;
	}

	public static void setName(MetaData metadata, String metodName) {
		metadata.setValue("Name", metodName);
	}

	/**
	 * Each call walks a fresh ParameterEnumeration, so it costs a full pass over the parameters.
	 */
	public static int getParameterCount(MetaData method) {
		int parmCount = 0;
		Enumeration parmEnum = getParameters(method);
		while (parmEnum.hasMoreElements()) {
			parmCount++;
			parmEnum.nextElement();
		}

		return parmCount;
	}

	/**
	 * Returns a flat array of type/name pairs twice the parameter count long, or null rather than
	 * an empty array when there are none; for example, two parameters give {type1, name1, type2,
	 * name2}.
	 */
	public static String[] getParametersInfo(MetaData method) {
		int parmCount = getParameterCount(method);
		if (parmCount == 0)
			return null;

		int index = 0;
		String[] results = new String[parmCount * 2];
		Enumeration parmEnum = getParameters(method);
		while (parmEnum.hasMoreElements()) {
			MetaData parameter = (MetaData) parmEnum.nextElement();
			results[index++] = getParameterTypeName(parameter, null);
			results[index++] = getParameterVarName(parameter, null);
		}

		return results;
	}

	/**
	 * Every existing parameter is removed before the new ones are added, so the call replaces the
	 * list; parameters is read as consecutive type/name pairs.
	 */
	public static void setParameters(final MetaData method, final String[] parameters, boolean isEvent) {

		Enumeration parmEnum = getParameters(method);
		while (parmEnum.hasMoreElements()) {
			MetaData node = (MetaData) parmEnum.nextElement();
			node.remove();
		}

		if (parameters != null) {
			int len = parameters.length;
			// Positions start at 1 because getParameter treats 0 or less as no position.
			int index = 1;
			for (int offset = 0; offset < len; offset += 2) {
				setParameter(method, index++, parameters[offset], parameters[offset + 1], isEvent);
			}
		}
	}

	public static void addParameter(final MetaData method, final String parameterType, final String parameterName,
			boolean isEvent) {
		// Position 0 makes getParameter return null, so the new parameter is added after the
		// existing ones.
		setParameter(method, 0, parameterType, parameterName, isEvent);
	}

	public static Enumeration getParameters(final MetaData method) {
		return new ParameterEnumeration(method);
	}

	public static void setParameter(MetaData method, int index, String parameterType, String parameterName, boolean isEvent) {
		String parametersName;
		String parametersNameName;
		// Methods store parameters as "Parameters" nodes with Name, and events as "Parameter"
		// nodes with VarName; getParameterVarName reads either key.
		if (isEvent) {
			parametersName = "Parameter";
			parametersNameName = "VarName";
		} else {
			parametersName = "Parameters";
			parametersNameName = "Name";
		}

		MetaData parameter = new MetaData(parametersName);
		parameter.setValue(parametersNameName, parameterName);
		parameter.setValue("Type", parameterType);

		// If a parameter already sits at this 1-based position, the new one is inserted before it
		// and shifts it back; otherwise the new one is added as a child of the method.
		TreeNode node = getParameter(method, index);

		if (node != null) {
			node.insertBefore(parameter);
		} else {
			method.addChild(parameter);
		}
	}

	/**
	 * Takes elements index times and returns the last one taken, so index 1 gives the first
	 * parameter.
	 */
	public static MetaData getParameter(MetaData method, int index) {
		if (index <= 0)
			return null;

		MetaData result = null;
		Enumeration parmEnum = getParameters(method);
		for (int i = 0; i < index; i++) {
			result = (MetaData) parmEnum.nextElement();
		}
		return result;
	}

	// PRIVATE CONSTANTS
	private static final Object[] m_xlate_type = { new Integer('b'), "boolean", new Integer('c'), "char",
			new Integer('B'), "byte", new Integer('s'), "short", new Integer('i'), "int", new Integer('l'), "long",
			new Integer('f'), "float", new Integer('d'), "double", new Integer('y'), "byte[]", new Integer('S'),
			"String", new Integer('U'), "UUID", new Integer('L'), "URL", new Integer('0'), "Color", new Integer('1'),
			"AgoFontIdentifier", };

	/**
	 * A numeric Value wins over the Type string. It is matched against m_xlate_type, whose entries
	 * alternate a character code and a type name; for example, Value 105 ('i') yields "int". A
	 * missing or unmatched Value falls back to Type, then to defType.
	 */
	public static String getParameterTypeName(MetaData parm, String defType) {
		int type = parm.getIntValue("Value", -1);
		if (type != -1) {
			for (int i = 0; i < m_xlate_type.length; i += 2) {
				if (((Integer) m_xlate_type[i]).intValue() == type)
					return (String) m_xlate_type[i + 1];
			}
		}

		return parm.getStringValue("Type", defType);
	}

	public static String getParameterVarName(MetaData parm, String defName) {
		// Name is preferred over VarName, so method parameters and event parameters are read the
		// same way.
		return parm.getStringValue("Name", parm.getStringValue("VarName", defName));
	}

	public static int compareParameters(final MetaData method, final MetaData method2) {
		String[] parms1 = getParametersInfo(method);
		String[] parms2 = getParametersInfo(method2);

		int parm1Count = parms1 == null ? 0 : parms1.length;
		int parm2Count = parms2 == null ? 0 : parms2.length;

		// These are array lengths, twice the parameter counts, so any difference in parameter
		// count returns COMPARE_DIFFERENT.
		if (parm1Count != parm2Count)
			return COMPARE_DIFFERENT;

		if (parm1Count == 0 && parm2Count == 0)
			return COMPARE_EQUAL;

		// Stepping by 2 from 0 visits only the type entries, so parameter names do not affect the
		// result.
		for (int i = 0; i < parm1Count; i += 2) {
			if (!parms1[i].equals(parms2[i]))
				return COMPARE_DIFFERENT;
		}

		return COMPARE_EQUAL;
	}

	/**
	 * Joins the names with ", " and returns null instead of an empty string when there are none;
	 * for example, {"IOException", "Exception"} gives "IOException, Exception".
	 */
	public static String getExceptionsString(final MetaData method) {
		String[] exceptions = getExceptions(method);
		int len = exceptions.length;

		if (len == 0) {
			return null;
		}

		StringBuffer buf = new StringBuffer(exceptions[0]);

		for (int i = 1; i < len; i++) {
			buf.append(", ");
			buf.append(exceptions[i]);
		}

		return buf.toString();
	}

	public static String[] getExceptions(final MetaData method) {
		Enumeration enumeration = new MetaDataTypeEnumeration(method, "Exception", false, false, true);
		String exceptions[];
		if (enumeration.hasMoreElements()) {
			Vector vector = new Vector();
			do {
				if (!enumeration.hasMoreElements()) {
					break;
				}

				MetaData exc = (MetaData) enumeration.nextElement();
				// Type is preferred and Name is the fallback; addException writes the same value
				// to both.
				String clazz = exc.getStringValue("Type");
				if (clazz == null) {
					clazz = exc.getStringValue("Name");
				}
				vector.addElement(clazz);
			}
			while (true);
			exceptions = new String[vector.size()];
			vector.copyInto(exceptions);
		} else {
			exceptions = new String[0];
		}
		return exceptions;
	}

	public static void setExceptions(final MetaData method, final String exceptions) {
		// All existing Exception children are removed first, so the call replaces the list rather
		// than extending it.
		Enumeration enumeration = new MetaDataTypeEnumeration(method, "Exception", false, false, true);
		MetaData exception;
		do {
			if (!enumeration.hasMoreElements()) {
				break;
			}

			exception = (MetaData) enumeration.nextElement();
			exception.remove();
		}
		while (true);

		if (exceptions != null) {
			// Commas, spaces and semicolons all separate names, and StringTokenizer yields no
			// empty tokens, so "A, B;C" adds A, B and C.
			StringTokenizer tokenizer = new StringTokenizer(exceptions, ", ;");
			while (tokenizer.hasMoreElements()) {
				addException(method, (String) tokenizer.nextElement());
			}
		}
	}

	public static void addException(final MetaData method, final String exception) {
		MetaData metadata = new MetaData("Exception");
		metadata.setValue("Name", exception);
		metadata.setValue("Type", exception);

		method.addChild(metadata);
	}

	/**
	 * Results: both lists empty gives 0 and exactly one empty gives 4. If Misc.isEachInList holds
	 * both ways the result is 0; if it holds only for the first list against the second, 5
	 * (DIFFERENT|SUBSET); only the reverse, 6 (DIFFERENT|SUPERSET); otherwise 4.
	 */
	public static int compareExceptions(final MetaData method, final MetaData method2) {
		String[] exc1 = getExceptions(method);
		String[] exc2 = getExceptions(method2);
		if (exc1.length == 0 || exc2.length == 0) {
			return exc1.length != 0 || exc2.length != 0 ? 4 : 0;
		}
		boolean exc1In2 = Misc.isEachInList(exc1, exc2);
		boolean exc2In1 = Misc.isEachInList(exc2, exc1);
		if (exc1In2 && exc2In1) {
			return 0;
		}
		if (exc1In2) {
			return 5;
		}
		return exc2In1 ? 6 : 4;
	}

	public static void setCodeString(final MetaData method, final String code) {
		setCodeString(method, code, false);
	}

	public static void setCodeString(final MetaData method, final String code, final boolean bracesIncluded) {
		MetaData child = MDHelper.getCodePropMetaData(method);
		// When Misc.emptyString accepts the code, the code child is removed entirely, so
		// getCodeString returns null afterwards.
		if (Misc.emptyString(code)) {
			if (child != null) {
				child.remove();
			}
		} else {
			if (child == null) {
				// The code child is created untyped; later reads find it through
				// MDHelper.getCodePropMetaData.
				child = new MetaData();
				method.addChild(child);
			}
			child.setValue("Code", code);
			child.setValue("BracesIncluded", bracesIncluded);
		}
	}

	public static String getCodeString(final MetaData method) {
		String retval = null;
		MetaData codemd = MDHelper.getCodePropMetaData(method);
		if (codemd != null) {
			retval = codemd.getStringValue("Code", null);
		}
		return retval;
	}

	public static String toString(final MetaData method) {
		return toString(method, false);
	}

	public static String toString(final MetaData method, final boolean declOnly) {
		return toString(method, declOnly, false);
	}

	/**
	 * Output order is visibility, return type, name and parameter list, then an optional throws
	 * clause on its own indented line, then the body. For example, a public int method f with
	 * parameter int a and no exceptions starts with "public int f(int a)".
	 */
	public static String toString(final MetaData method, final boolean declOnly, final boolean omitCode) {
		StringBuffer retval = new StringBuffer();

		String visibility = getVisibility(method);
		if (visibility != null) {
			retval.append(visibility);
			retval.append(' ');
		}

		String type = getReturnType(method);
		if (!StringMisc.isEmpty(type)) {
			retval.append(type);
			retval.append(" ");
		}

		retval.append(getName(method) + "(");

		String[] parms = getParametersInfo(method);
		if (parms != null) {
			int len = parms.length;
			// parms is non-null only when at least one pair exists, so the first pair is written
			// without a leading comma.
			appendParamString(retval, parms[0], parms[1]);

			for (int i = 2; i < len; i += 2) {
				retval.append(", ");
				appendParamString(retval, parms[i], parms[i + 1]);
			}
		}
		retval.append(")");

		String exceptions = getExceptionsString(method);
		if (exceptions != null) {
			retval.append("\n\t\tthrows " + exceptions);
		}

		String code = null;
		if (!omitCode) {
			code = getCodeString(method);
		}

		boolean braces = false;
		if (code != null) {
			// A non-null code guarantees the code child exists; it is fetched again only to read
			// its BracesIncluded flag.
			MetaData codemd = MDHelper.getCodePropMetaData(method);
			braces = codemd.getBooleanValue("BracesIncluded", false);
		}

		// With no code, declOnly picks a bare ";" declaration and otherwise an empty brace block;
		// code flagged as containing its own braces is written unwrapped on the next line.
		if (code == null) {
			if (declOnly) {
				retval.append(";");
			} else {
				retval.append("\n\t{\n\t}");
			}
		} else if (!braces) {
			if (Misc.emptyString(code)) {
				retval.append("\n\t{\n\t}");

			} else {
				retval.append("\n\t{\n\t" + code + "\n\t}");
			}
		} else {
			retval.append("\n\t" + code);
		}

		return retval.toString();
	}

	public static String toPrettyString(final MetaData method) {
		return toPrettyString(method, false, null);
	}

	public static String toPrettyString(final MetaData method, boolean typeInfo) {
		return toPrettyString(method, typeInfo, null);
	}

	public static String toPrettyString(final MetaData method, final String defaultName) {
		return toPrettyString(method, false, defaultName);
	}

	/**
	 * Produces a compact signature with commas and no spaces, such as run(int,String). With
	 * typeInfo, each type is followed by its parameter name when one exists, and the name falls
	 * back to defaultName.
	 */
	public static String toPrettyString(final MetaData method, boolean typeInfo, final String defaultName) {
		StringBuffer retval = new StringBuffer();

		retval.append(getName(method, defaultName) + "(");

		String[] parms = getParametersInfo(method);
		if (parms != null) {
			int len = parms.length;
			retval.append(parms[0]);
			if (typeInfo && !StringMisc.isEmpty(parms[1])) {
				retval.append(' ');
				retval.append(parms[1]);
			}

			for (int i = 2; i < len; i += 2) {
				retval.append(",");
				retval.append(parms[i]);
				if (typeInfo && !StringMisc.isEmpty(parms[i + 1])) {
					retval.append(' ');
					retval.append(parms[i + 1]);
				}
			}
		}

		retval.append(")");
		return retval.toString();
	}

	// HELPERS
	private static MetaData createNewMethod(String visibility, String returnType, String methodName,
			String[] parameters, boolean isEvent, String exceptions, String code, boolean bracesIncluded) {
		MetaData method;
		// Events get an untyped node and methods a "Methods" node, which is the type findMethod
		// and MethodsEnumeration look for.
		if (isEvent) {
			method = new MetaData();
		} else {
			method = new MetaData("Methods");
		}

		setMethodMetaData(method, visibility, returnType, methodName, parameters, isEvent, exceptions, code, bracesIncluded);

		return method;
	}

	private static void setMethodMetaData(final MetaData method, final String visibility, final String returnType,
			final String methodName, final String[] parameters, boolean isEvent, final String exceptions,
			final String code, final boolean bracesIncluded) {

		// setParameters and setExceptions clear existing children first, so filling an existing
		// node this way replaces those parts.
		setVisibility(method, visibility);
		setReturnType(method, returnType);
		setName(method, methodName);
		setParameters(method, parameters, isEvent);
		setExceptions(method, exceptions);
		setCodeString(method, code, bracesIncluded);
	}

	/**
	 * A null name writes the type alone, with no trailing space.
	 */
	public static void appendParamString(StringBuffer buf, String type, String name) {
		buf.append(type);
		if (name != null) {
			buf.append(' ');
			buf.append(name);
		}
	}

}
