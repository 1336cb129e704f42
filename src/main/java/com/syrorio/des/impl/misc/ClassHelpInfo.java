package com.syrorio.des.impl.misc;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataTypeEnumeration;
import com.syrorio.rt.util.MethodMDHelper;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

/**
*	The ClassHelpInfo is a class that describes methods and params of specified classes.
*	@see MethodHelpInfo
**/
public class ClassHelpInfo
{
	public static final String MDTYPE_PANE_OBJECTS = "HelperPaneObjects";	//$NON-NLS-1$

	private String m_className;
	private String m_superclassName;
	private boolean m_isInterface;
	private String[] m_interfaceNames;
	/**
	 * Flat array holding one method per four entries, in offset order: insert, list, signature,
	 * URL text. A null array is treated as empty. Its length must be a multiple of
	 * METHOD_TUPLE_SIZE.
	 */
	private String[] m_methodTuples;
	private MethodHelpInfo[] m_methodHelpInfos;
	private String[] m_eventTuples;
	private boolean bMethodsCoalesced;
	private boolean bEventsCoalesced;
	
	/**
	The MetaData String property used to specify the tuple size of the String MetaData values.
	**/
	public static final String META_METHOD_TUPLE_SIZE = "MethodStringsTupleSize";	//$NON-NLS-1$
	/**
	The MetaData String property used to specify the tuple size of the String MetaData values.
	**/
	public static final String META_EVENT_TUPLE_SIZE = "EventStringsTupleSize";	//$NON-NLS-1$
	/**
	The MetaData String[] property that identifies the method helper info for a specific class.
	**/
	public static final String META_METHOD_TUPLES = "MethodTuples";	//$NON-NLS-1$
	/**
	The MetaData String[] property that identifies the event helper info for a specific class.
	**/
	public static final String META_EVENT_TUPLES = "EventTuples";	//$NON-NLS-1$
	/**
	The tuple size of a method helper info tuple.
	**/
	public static final int METHOD_TUPLE_SIZE = 4;
	/**
	The tuple size of an event helper info tuple.
	**/
	public static final int EVENT_TUPLE_SIZE = 2;

	/**
	The index of the insert text for a method tuple.
	**/
	private static final int INSERT_TEXT_OFFSET = 0;
	/**
	The index of the list text for a method tuple.
	**/
	private static final int LIST_TEXT_OFFSET = INSERT_TEXT_OFFSET + 1;
	/**
	The index of the signature text for a method tuple.
	**/
	private static final int SIGNATURE_TEXT_OFFSET = LIST_TEXT_OFFSET + 1;
	/**
	The index of the URL text for a method tuple.
	**/
	private static final int URL_TEXT_OFFSET = SIGNATURE_TEXT_OFFSET + 1;

	/**
	The ClassHelpInfoCache used to create and cache all the ClassHelpInfo objects.
	**/
	private static ClassHelpInfoCache m_cache = new ClassHelpInfoCache();

	/**
	 * Builds an entry from a Class node of the class list. That node supplies the tuple arrays
	 * ready-made, so none are computed here.
	 */
	ClassHelpInfo(MetaData classMeta)
	{
		m_className = classMeta.getStringValue("Name", "");	//$NON-NLS-2$	//$NON-NLS-1$
		m_superclassName = classMeta.getStringValue("BaseClass", "");	//$NON-NLS-1$	//$NON-NLS-2$
		m_isInterface = (classMeta.getBooleanValue("IsInterface", false));	//$NON-NLS-1$
		m_interfaceNames = classMeta.getStringArrayValue("Interfaces");	//$NON-NLS-1$
		m_methodTuples = classMeta.getStringArrayValue(META_METHOD_TUPLES);
		m_eventTuples = classMeta.getStringArrayValue(META_EVENT_TUPLES);
	}

	/**
	This method parses the specified meta data and builds the method tuple data.
	@param className the class whose meta data is being translated and cached
	@param meta the meta data of the class that describes the methods
	**/
	ClassHelpInfo(String className, MetaData meta)
	{
		// This constructor leaves the superclass name and interfaces null. The cache returns null
		// for a null name, so coalescing finds no parents for such an entry.
		m_className = className;

		Vector mstrs = new Vector();	// list of method strings
		Vector estrs = new Vector();	// list of event strings

		MetaDataTypeEnumeration e = new MetaDataTypeEnumeration(meta, "Method",	//$NON-NLS-1$
				true, false, true);
		while (e.hasMoreElements())
		{
			MetaData tmpMeta = (MetaData)e.nextElement();
			// The four adds must stay in the order of the *_TEXT_OFFSET constants, because every
			// reader indexes tuples by those offsets.
			mstrs.addElement(MethodMDHelper.getName(tmpMeta, ""));	//$NON-NLS-1$
			mstrs.addElement(toListFormat(tmpMeta));
			mstrs.addElement(toSignatureFormat(tmpMeta));
			mstrs.addElement(tmpMeta.getStringValue("URL", ""));	//$NON-NLS-1$	//$NON-NLS-2$
		}
		// The element class is resolved once and kept, so the result is a String[] and the cast
		// succeeds.
		m_methodTuples = (String[])Misc.vectorToArray(mstrs,
			stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")));
	}

	public static ClassHelpInfo addClassHelpInfo(String className, MetaData meta)
		throws Exception
	{
		return m_cache.addClassHelpInfo(className, meta);
	}

	/**
	* TODO: coalesceEvents
	**/
	void coalesceEvents()
	{
	}

	/**
	* coalesceMethods will merge the method entries, if necessary, of parent
	* classes and this class into a single alphabetical list of methods.
	**/
	void coalesceMethods()
		throws Exception
	{
		// return immediately if methods have already been coalesced
		if (bMethodsCoalesced) return;

		// recursively coalesce superclass and implemented interfaces, if any
		ClassHelpInfo superclassInfo = getClassHelpInfo(getSuperclassName());
		// Each parent is coalesced first, so its tuples already include its own ancestors before
		// they are merged here.
		if (superclassInfo != null)
		{
			superclassInfo.coalesceMethods();
			coalesceMethods(superclassInfo);
		}

		if (m_interfaceNames != null)
		{
			for (int ndx = 0; ndx < m_interfaceNames.length; ndx++)
			{
				ClassHelpInfo interfaceClassInfo = getClassHelpInfo(m_interfaceNames[ndx]);
				if (interfaceClassInfo != null)
				{
					interfaceClassInfo.coalesceMethods();
					coalesceMethods(interfaceClassInfo);
				}
			}
		}

		// Set only after all merges. A repeated call then returns early instead of merging parent
		// methods a second time.
		bMethodsCoalesced = true;
	}

	/**
	 * Merges two lists sorted by insert text into one sorted list. Both indices move only in whole
	 * tuples, so they always sit on tuple boundaries.
	 */
	private void coalesceMethods(ClassHelpInfo superclassInfo)
	{
		// return if no superclass info is available
		if (superclassInfo == null || superclassInfo.m_methodTuples == null
			|| superclassInfo.m_methodTuples.length == 0) return;

		int tupleLength = m_methodTuples == null ? 0 : m_methodTuples.length;
		ArrayList list = new ArrayList(tupleLength + superclassInfo.m_methodTuples.length);
		// Inherited URLs are rewritten to point at this class's help page rather than the
		// parent's.
		String classFileName = helpPathForClass(getClassName());

		// Bulk copy the superclass method list into the new list. Any overrides
		// will occur in the following loop.
		for (int ndx = 0; ndx < superclassInfo.m_methodTuples.length; ndx += METHOD_TUPLE_SIZE)
		{
			// add the parent class info, but make sure the URLs have the proper context
			list.add(superclassInfo.m_methodTuples[ndx]);
			list.add(superclassInfo.m_methodTuples[ndx + LIST_TEXT_OFFSET]);
			list.add(superclassInfo.m_methodTuples[ndx + SIGNATURE_TEXT_OFFSET]);
			list.add(getURLForThisClass(classFileName, superclassInfo.m_methodTuples[ndx + URL_TEXT_OFFSET]));
		}

		// the following loop will merge the superclass and this class's method lists together,
		// and in the process override the superclass methodsinfo with this class's.
		int superNdx = 0, ndx = 0;
		while (ndx < tupleLength)
		{
			// Compares insert text, the method name, so overloads of one name meet in the same
			// branch.
			int result = m_methodTuples[ndx].compareTo((String)list.get(superNdx));
			if (result < 0)
			{
				// The class's method element is less than the superclass element.
				// This implies that the class's method element does not exist in
				// the superclass's list, so the class's element is merged into
				// the coalesced list maintaining alphabetical order.
				list.add(superNdx++, m_methodTuples[ndx++]);
				// The whole tuple is copied, and both indices advance by four in step.
				list.add(superNdx++, m_methodTuples[ndx++]);
				list.add(superNdx++, m_methodTuples[ndx++]);
				list.add(superNdx++, m_methodTuples[ndx++]);
			}
			else if (result > 0)
			{
				// The class's method element is greater than the superclass method element.
				// Since the superclass list is already in alphabetical order, the
				// class's element may yet occur in the superclass's list, so continue
				// scanning by incrementing the superclass's index.
				if ((superNdx += METHOD_TUPLE_SIZE) >= list.size())
				{
					// the remainder of the class's methods will be added at the end of the list
					break;
				}
			}
			else
			{
				// The class's method element has the same name as a superclass's method,
				// but the signatures may not be the same. 
				
				String listSig = (String)list.get(superNdx + SIGNATURE_TEXT_OFFSET);
				// If the signatures are equal, this class's tuple is dropped and the inherited one
				// stays, already carrying this class's URL.
				if ((result = m_methodTuples[ndx + SIGNATURE_TEXT_OFFSET].compareTo(listSig)) != 0)
				{
					// The signatures are different, so add both the superclass
					// method and this class's method, each listed by its short signature.
					list.set(superNdx + LIST_TEXT_OFFSET, toShortSignature(listSig));
					// Each add goes one slot further, so the new tuple is built in place just
					// ahead of the parent's tuple.
					list.add(superNdx, m_methodTuples[ndx]);
					list.add(superNdx + LIST_TEXT_OFFSET, toShortSignature(m_methodTuples[ndx + SIGNATURE_TEXT_OFFSET]));
					list.add(superNdx + SIGNATURE_TEXT_OFFSET, m_methodTuples[ndx + SIGNATURE_TEXT_OFFSET]);
					list.add(superNdx + URL_TEXT_OFFSET, m_methodTuples[ndx + URL_TEXT_OFFSET]);
				}
				// advance to the class's next method tuple
				ndx += METHOD_TUPLE_SIZE;
			}
		}

		// add this class's remaining method names and information to coalesced list
		while (ndx < tupleLength)
		{
			// The loop is entered with ndx on a tuple boundary, so only whole tuples are appended.
			list.add(m_methodTuples[ndx++]);
		}

		// now store the merged list as this class's method list
		m_methodTuples = new String[list.size()];
		list.toArray(m_methodTuples);
	}

	public static ClassHelpInfo getClassHelpInfo(String className)
		throws Exception
	{
		return m_cache.getClassHelpInfo(className);
	}

	public static ClassHelpInfo[] getClassHelpInfos()
		throws Exception
	{
		return m_cache.getClassHelpInfos();
	}

	public String getClassName()
	{
		return m_className;
	}

	public String[] getInterfaceNames()
	{
		return m_interfaceNames;
	}

	public MethodHelpInfo[] getMethodHelpInfos()
		throws Exception
	{
		// Built once. Later changes to m_methodTuples are not reflected here.
		if (m_methodHelpInfos == null)
		{
			coalesceMethods();
			m_methodHelpInfos = new MethodHelpInfo[
				(m_methodTuples == null ? 0 : m_methodTuples.length) / METHOD_TUPLE_SIZE];
			for (int ndx = 0, tupleNdx = 0; ndx < m_methodHelpInfos.length; ++ndx)
			{
				m_methodHelpInfos[ndx] = new MethodHelpInfo(
					m_methodTuples[tupleNdx++],	// insert text
					m_methodTuples[tupleNdx++],	// list text
					m_methodTuples[tupleNdx++],	// signature text
					m_methodTuples[tupleNdx++]);// URL text
			}
		}
		return m_methodHelpInfos;
	}

	public String getSuperclassName()
	{
		return m_superclassName;
	}

	/**
	This method assumes all URLs start with a "classname__<urlString>" format. This method
	will replace the "classname" in "classname__" with the "classname" parameter.
	@param classFileName the formated classname to prefix the urlStr with
	@param urlStr the url String to prefix
	@return the URL String prefixed with the classFileName
	**/
	private String getURLForThisClass(String classFileName, String urlStr)
	{
		// For example, "a/B__m" with class file "c/D" gives "c/D__m": "__" is found at index 3 and
		// the text from index 5 is kept. Without "__", "m" also gives "c/D__m".
		int prefix = urlStr.indexOf("__");
		if (prefix < 0)
		{
			// just prefix with this class and return
			return classFileName + "__" + urlStr; //$NON-NLS-1$
		}
		else
		{
			return classFileName + "__" + urlStr.substring(prefix + 2); //$NON-NLS-1$
		}
	}

	/**
	 * Maps "javax.servlet.http.HttpServlet" to "../java/jsdk/javax/servlet/http/HttpServlet" and
	 * "java.lang.String" to "../java/jdk/api/java/lang/String". Names under com/syrorio come back
	 * with slashes only.
	 */
	public static String helpPathForClass(String className)
	{
		// convert class name a relative html path name
		String path = className.replace('.', '/');
		if (path.startsWith("javax/ejb/")) //$NON-NLS-1$
		{
			path = "../java/ejb/" + path; //$NON-NLS-1$
		}
		else if (path.startsWith("javax/naming/")) //$NON-NLS-1$
		{
			path = "../java/jndi/" + path; //$NON-NLS-1$
		}
		else if (path.startsWith("javax/servlet/")) //$NON-NLS-1$
		{
			path = "../java/jsdk/" + path; //$NON-NLS-1$
		}
		else if (path.startsWith("javax/transaction/")) //$NON-NLS-1$
		{
			path = "../java/jta/" + path; //$NON-NLS-1$
		}
		// all other classnames outside com/syrorio are mapped to the jdk classes root
		else if (!path.startsWith("com/syrorio")) //$NON-NLS-1$
		{
			path = "../java/jdk/api/" + path; //$NON-NLS-1$
		}
		return path;
	}

	public boolean isInterface()
	{
		return m_isInterface;
	}

	public static void load()
	{
		m_cache.load();
	}

	public static void main(String[] args)
	{
		// Interactive check. The first loop shortens typed signatures, then classes and their
		// methods can be browsed. Typing "done" in any case ends each loop.
		AGC.initFromApplication(null, null, args);
		DataInputStream input = new DataInputStream(System.in);
		try
		{
			String response;
			while (true)
			{
				System.out.print("Long signature to convert: ");	//$NON-NLS-1$
				response = input.readLine();
				if (response.equalsIgnoreCase("done")) break;	//$NON-NLS-1$
				String sig = response;
				System.out.println("short sig is: " + toShortSignature(sig));	//$NON-NLS-1$
			}

			System.out.print("Loading class names...");	//$NON-NLS-1$
			ClassHelpInfo[] infos = getClassHelpInfos();
			System.out.println("done");	//$NON-NLS-1$

			System.out.println("Class names:");	//$NON-NLS-1$
			for (int ndx = 0; ndx < infos.length; ++ndx)
			{
				System.out.println("\t" + infos[ndx].getClassName());	//$NON-NLS-1$
			}

			while (true)
			{
				System.out.print("Class name: ");	//$NON-NLS-1$
				response = input.readLine();
				if (response.equalsIgnoreCase("done")) break;	//$NON-NLS-1$

				String className = response;
				ClassHelpInfo info = getClassHelpInfo(className);
				PviMethodHelpInfo[] methodInfos = info.getMethodHelpInfos();

				System.out.println("Methods in " + className + ":");	//$NON-NLS-2$	//$NON-NLS-1$
				for (int ndx = 0; ndx < methodInfos.length; ++ndx)
				{
					System.out.println("\t" + ndx + ": " + methodInfos[ndx].getSignatureText());	//$NON-NLS-2$	//$NON-NLS-1$
				}

				while (true)
				{
					System.out.print("Enter method index: ");	//$NON-NLS-1$
					response = input.readLine();
					if (response.equalsIgnoreCase("done")) break;	//$NON-NLS-1$

					// The index is not range-checked. A bad value throws, and the catch below ends
					// main.
					int ndx = Integer.parseInt(response);
					System.out.println("Insert text: " + methodInfos[ndx].getInsertText() +	//$NON-NLS-1$
						"\nList text: " + methodInfos[ndx].getListText() +	//$NON-NLS-1$
						"\nSignature text: " + methodInfos[ndx].getSignatureText() +	//$NON-NLS-1$
						"\nHelp URL text: " + methodInfos[ndx].getHelpURLText());	//$NON-NLS-1$
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Checks only the immediately previous and next siblings, so it relies on same-named methods
	 * being adjacent in the metadata.
	 */
	public static boolean methodOverloaded(MetaData methodMeta)
	{
		MetaData meta = (MetaData)methodMeta.getPrev();
		String name = MethodMDHelper.getName(methodMeta, "");	//$NON-NLS-1$
		if (meta != null && name.equals(MethodMDHelper.getName(meta, "")))	//$NON-NLS-1$
		{
			return true;
		}

		meta = (MetaData)methodMeta.getNext();
		if (meta != null && name.equals(MethodMDHelper.getName(meta, "")))	//$NON-NLS-1$
		{
			return true;
		}
		return false;
	}

	/**
	 * Overloaded methods get the full pretty string so that entries sharing a name can be told
	 * apart in the list.
	 */
	public static String toListFormat(MetaData methodMeta)
	{
		if (methodOverloaded(methodMeta))
		{
			return MethodMDHelper.toPrettyString(methodMeta);
		}
		return MethodMDHelper.getName(methodMeta, "");	//$NON-NLS-1$
	}


/**
* Converts a long method signature into a shortened form. For example, "getValue(java.lang.String arg1, com.syrorio.arc.Console arg2)"
* will be converted to "getValue(String,Console)".
* @param longSignature the method signature to shorten. This method assumes the following grammar: <br>
* <method name>('('<param names>')')? <br>
* <param names> -> <param name> (, <param name>)? <br>
* <param name> -> <ws>* <type> <ws>+ <alphanumeric>+ <ws>* <br>
* <type> -> (<alphanumeric>+'.')* <alphanumeric>+
**/
private static String toShortSignature(String longSignature)
{
	// Delimiters are returned as tokens so the parentheses and commas can drive the parse. '.' is
	// not a delimiter, so package names stay inside type tokens.
	StringTokenizer tokens = new StringTokenizer(longSignature, " \t,()", true);	//$NON-NLS-1$
	StringBuffer result = new StringBuffer();
	String current, prev = null;
	boolean bname = false;

	while (tokens.hasMoreTokens())
	{
		current = tokens.nextToken();

		if (StringMisc.isWhitespace(current))
		{
			// eat any whitespace
			continue;
		}
		else if (current.equals("("))	//$NON-NLS-1$
		{
			result.append(prev);
			result.append('(');
			prev = null;
			bname = true;		// start gobbling names
		}
		else if (current.equals(")"))	//$NON-NLS-1$
		{
			if (prev != null)	// add final param name, if necessary
			{
				result.append(prev);
			}
			result.append(')');
			// Anything after the closing parenthesis is ignored.
			break;				// Nothing more to do at this point
		}
		else if (current.equals(","))	//$NON-NLS-1$
		{
			result.append(prev);
			result.append(',');
			prev = null;		// start gobbling names
		}
		else if (!bname)		// haven't reached the list of parameters yet
		{
			// Before "(", each token overwrites prev, so a leading return type is dropped. "String
			// get(int a)" gives "get(int)".
			prev = current;
		}
		else					// Name should be gobbled
		{
			// Only the first token after "(" or "," is kept, which is the type. The parameter name
			// that follows is ignored, so "f(java.lang.String s, int n)" gives
			// "f(java.lang.String,int)".
			if (prev == null)	// gobble the name
			{
				prev = current;
			}
		}
	}
	return result.toString();
}

	public static String toSignatureFormat(MetaData methodMeta)
	{
		// Add space between return type and signature
		// to make it clear that return type precedes method name.
		String sig = MethodMDHelper.toPrettyString(methodMeta, true);
		// The return type comes first, separated by a space, and toShortSignature relies on that
		// to discard it.
		String returnType = MethodMDHelper.getReturnType(methodMeta);
		if (returnType != null)
		{
			return returnType + " " + sig;	//$NON-NLS-1$
		}
		return sig;
	}
	static Class stringClass;
	/**
	 * Turns the checked exception into an error, so the lazy field initialisation above needs no
	 * throws clause.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
