package com.syrorio.des.impl.codegen;

import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rt.util.TreeNode;

import java.net.URL;
import java.util.Enumeration;

public class CodeHelper
{
	public static final String RESERVED_STRING = "_Ag_";
	public static final String INSTANCE_VARIABLE_STRING = "IV_Ag_";
	public static final String PUBLIC_METHOD_STRING = "PM_Ag_";
	public static final String EVENT_DEFINITION_STRING = "ED_Ag_";
	public static final String EVENT_HANDLER_STRING = "EH_Ag_";
	public static final String IMPORTS_STRING = "IM_Ag_";
	public static final String DECLARATIONS_STRING = "DC_Ag_";
	public static final String USERCODE_STRING = "UC_Ag_";

	public static final String METATYPE_METHOD = "Method";
	public static final String METATYPE_PARAMETER = "Parameter";
	public static final String METATYPE_RETURN = "ReturnInfo";
	public static final String META_PROMPT = "Prompt";
	public static final String META_SIMPLE_NAME = "SimpleName";


	public static final String DECLARATIONS = "Declarations";
	public static final String IMPORTS = "Imports";
	public static final String USERCODE= "UserCode";

	private static AgoEditBuffer m_agoEditBuffer = null;

	/**
	 * Return page script directly from the given metadata.
	 *
	 * @param metaData The metadata of the page.
	 * @param name The name of the event for which the script is needed.
	 * @return the script.
	 */
	public static MetaData getEventCode(MetaData metaData, String name)
	{
		if (metaData == null || name == null)
			return null;
		MetaData scriptArea = metaData.getTypedMetaData("CODE", false);
		if (scriptArea == null)
			return null;
		return scriptArea.findChild(null, "Name", name);
	}

	/**
	 * Set the page script directly from the given metadata.
	 *
	 * @param metaData The metadata of the page.
	 * @param name The name of the event for which the script is to be set.
	 * @param script the script.
	 */
	public static void setEventCode(MetaData metaData, String name, MetaData script)
	{
		MetaData scriptArea = metaData.getTypedMetaData("CODE", true);
		TreeNode node = scriptArea.findChild(null, "Name", name);
		if (node != null) // Remove existing
			node.remove();
		script.setValue("Name", name);
		scriptArea.appendTail(script);
	}


	/**
	 * Check if the script is descended from an original SimpleScript.
	 * Only untyped children are examined; the first one carrying an "Id"
	 * marks the script as SimpleScript.
	 * @param script The script that may be a SimpleScript
	 * @return true if SimpleScript
	 */
	public static boolean isSimpleScript(MetaData script)
	{
		if (script == null)
			return false;

		boolean gotStmt = false;

		MetaData action = script.getFirstChild();
		for (; action != null; action = action.getNextMetaData())
		{
			String name = action.getType();
			if (name != null && name.length() > 0)
				continue;
			if (action.getIntValue("Id", -1) != -1)
				return true;
			if (gotStmt)
			{
				Assert.isFalse(gotStmt,
					"Multiple statement objects found in Java script.");
				script.DEBUGDump();
			}
			gotStmt = true;
		}

		return false;
	}


	/**
	 * Given the metadata for a script for an event or a method, return the
	 * full Java code for it.
	 *
	 * @param scriptBlock The metadata for the event or method. When it corresponds
	 *		to an event, it contains an 'Event', 'Msg', or 'Method' attribute and
	 *		when it is a method, it has only a 'Name'.
	 * @return the Java code for the event or method.
	 */
	public static String getJavaCode(MetaData scriptBlock)
	{
		return getJavaCode(scriptBlock, true);
	}

	public static String getJavaCode(MetaData scriptBlock, boolean addHeader)
	{
		if (scriptBlock == null)
			return null;
		String code = null;
		if (isSimpleScript(scriptBlock) && addHeader)
		{
			code = "//==========Generated from SimpleScript: do not edit in whole file mode==========\n\t";
		}

		// Iterate over all tokens.
		for (Enumeration e = scriptBlock.depthFirstElements(); e.hasMoreElements();)
		{
			MetaData m = (MetaData) e.nextElement();

			String s = getCode(m);

			if (s == null)
				continue;

			if (code == null)
				code = s;
			else
				code = code + (char) 10 + s;
		}
		return code;
	}

	/**
	 * Given the metadata for a script for an event or a method, remove
	 * it entirely, except the parameters in the case of a method.
	 *
	 * @param scriptBlock The metadata for the event or method. When it corresponds
	 *		to an event, it contains an 'Event', 'Msg', or 'Method' attribute and
	 *		when it is a method, it has only a 'Name'.
	 */
	public static void removeCode(MetaData scriptBlock)
	{
		MetaData code = scriptBlock.getFirstChild();
		while (code != null)
		{
			String type = code.getType();
			if ("Parameters".equals(type))	// Keep them
				code = code.getNextMetaData();
			else
			{
				MetaData next = code.getNextMetaData();
				code.remove();
				code = next;
			}
		}
	}

	public static MetaData findEventDescription(MetaData memberCode, String evtNameAndIndex)
	{
		int index = 0;
		Object[] nameAndIndex = getNameAndIndex(evtNameAndIndex);
		String evtName = (String) nameAndIndex[0];
		index = ((Integer) nameAndIndex[1]).intValue() - 1;

		int count = 0;
		for (MetaData bits = memberCode.getFirstChild(); bits != null; bits = bits.getNextMetaData())
		{
			String type = bits.getType();
			if (type == null || !type.equals("Event"))
				continue;
			String eventName = bits.getStringValue("Event", "");
			if (evtName.equals(eventName))
			{
				if (index == count++)
					return bits;
			}
		}
		return null;
	}

	public static Object[] getNameAndIndex(String nameAndIndex)
	{
		int index = 1;
		if (nameAndIndex.endsWith("]"))
		{
			int openBrace = nameAndIndex.indexOf("[");
			if (openBrace > 0)
			{
				String str = nameAndIndex.substring(openBrace + 1, nameAndIndex.length() - 1);
				nameAndIndex = nameAndIndex.substring(0, openBrace);
				try
				{
					index = Integer.parseInt(str);
				}
				catch (Exception e)
				{
				}
			}
		}
		return new Object[]
		{ nameAndIndex, new Integer(index) };
	}

	public static String getEventName(MetaData eventDesc, String objectName)
	{
		boolean mangleName = eventDesc.getBooleanValue("MangledName", true);

		String eventSet = eventDesc.getStringValue("EventSet", null);
		String eventName = null;

		if (eventSet != null && eventSet.equals("*"))	// wildcard name
		{
			if ((eventName = eventDesc.getStringValue("Method")).length() > 0)
				return eventName;					// done !
			mangleName = false;							// no code.
		}
		eventName = eventDesc.getStringValue(eventSet == null ? "Event" : "Msg");

		if (mangleName)
			return getMangledEventName(eventName, objectName);
		return eventName;
	}

	public static String getMangledEventName(String eventName, String objectName)
	{
		if ("this".equals(objectName))
			return "handle_" + eventName;
		return "handle_" + objectName + "_" + eventName;
	}

	public static String getEventSignature(MetaData eventDesc, String eventName)
	{
		return getEventSignature(eventDesc, eventName, eventDesc.getStringValue("Visibility", "private"));
	}

	/**
	 * Returns the method signature (without the body) for an event, given the event descriptor.
	 * @param eventDesc The metadata for the event or method.
	 * @param eventName The name of the event.
	 * @return the event signature.
	 */
	public static String getEventSignature(MetaData eventDesc, String eventName, String visibility)
	{
		return getEventSignature(eventDesc, eventName, visibility, false);
	}

	static public String getEventSignature(MetaData eventDesc, String eventName, String accessSpec, boolean parmsOnly)
	{
		String args = "";
		String type = eventDesc.getStringValue("Type", "void");
		String tc = "";

		for (MetaData thisArg = eventDesc.getFirstChild(); thisArg != null; thisArg = thisArg.getNextMetaData())
		{
			String argName = thisArg.getType();
			if (StringMisc.isEmpty(argName) || "Parameter".equals(argName))
			{
				String argType = thisArg.getStringValue("Type", null);
				String argVarName = thisArg.getStringValue("VarName", null);
				if (argType == null || argVarName == null)
				{
					if (thisArg.getStringValue("Code") != null)
						continue;

					Assert.condition("Incomplete event argument specification for "
						+ eventName);
					break;
				}
				if (parmsOnly)
				{
					if (args.length() > 0)
						args = args + "," + argType;
					else
						args = argType;
				}
				else if (args.length() > 0)
					args = args + ", " + argType + " " + argVarName;
				else
					args = argType + " " + argVarName;
				continue;
			}
			else if ("Exception".equals(argName))
			{
				if (parmsOnly)
					continue;
				String thisException = thisArg.getStringValue("Type");
				if (StringMisc.isEmpty(thisException))
					thisException = thisArg.getStringValue("Name");
				if (thisException == null)
				{
					Assert.condition("Incomplete event exception specification for "
						+ eventName);
					break;
				}

				if (tc.length() > 0)
					tc = tc + ", " + thisException;
				else
					tc = " throws " + thisException;
				continue;
			}
		}

		if (parmsOnly)
			return eventName + "(" + args + ")";
		else
			return accessSpec + " " + type + " "  + eventName + "(" + args + ")" + tc;
	}


	/**
	 * Produce the declaration for a method, from its metadata.
	 * @param method The metadata for the method.
	 * @return the method declaration.
	 */
	public static String getMethodSignature(MetaData method)
	{
		String methodName = method.getStringValue("Name", "");
		String access = method.getStringValue("Visibility", "private");
		String type = method.getStringValue("Type", "void");

		String args = "";
		String tc = "";
		for (MetaData thisArg = method.getFirstChild(); thisArg != null; thisArg = thisArg.getNextMetaData())
		{
			String argName = thisArg.getType();
			if (argName == null)
				continue;

			if ("Parameters".equals(argName))
			{
				if (args.length() > 0)
					args = args + ", ";

				args = args + thisArg.getStringValue("Type") + " "
					+ thisArg.getStringValue("Name");
			}
			else if ("Exception".equals(argName))
			{
				String thisException = thisArg.getStringValue("Type");
				if (StringMisc.isEmpty(thisException))
					thisException = thisArg.getStringValue("Name");

				String prefix = " throws ";
				if (tc.length() > 0)
					prefix = tc + ", ";

				tc = prefix + thisException;
			}
		}

		String decl = "";
		if (!Misc.emptyString(access))
		{
			if (!access.equals("[package]"))
				decl = decl + access + " ";
		}

		return decl + type + " " + methodName + "(" + args + ")"
			+ tc;
	}

	/**
	 * Return page script directly from the given metadata.
	 *
	 * @param scriptElem The metadata for a statement.
	 * @return the Java code for the statement or one of the simple script actions.
	 */
	public static String getCode(MetaData scriptElem)
	{
		// See if it's just normal Java code
		int id = scriptElem.getIntValue("Id", -1); // Distinguished Id
		if (id == -1)
			return scriptElem.getStringValue("Code", null);

		// These actions keep their stored code when they have no first value
		if (((id == 10300)
			|| (id == 10304)
			|| (id == 10306))
			&& (scriptElem.getStringValue("Value0", null) == null))
				return scriptElem.getStringValue("Code", null);

		// It is a SimpleScript action. Get the template.
		MetaData actionMeta = PvSimpleActions.getAction(id);
		if (actionMeta == null)
		{
			Assert.condition("Unknown simple script action: " + id);
			return null;
		}
		String returnTarget = scriptElem.getStringValue("ReturnTarget", null);
		int returnId = scriptElem.getIntValue("ReturnID", -1);
		String actionText = actionMeta.getStringValue("Code", null);
		if (actionText == null)
		{
			Assert.condition("Simple script action has no code: " + id);
			return null;
		}
		// Collect the values and substitute
		String[] actionValues = new String[9];
		for (int i = 0; i < 9; i++)
		{
			actionValues[i] = scriptElem.getStringValue("Value" + Integer.toString(i), null);
		}
		if (m_agoEditBuffer == null)
			m_agoEditBuffer = new AgoEditBuffer("");
		m_agoEditBuffer.reset(actionText);
		m_agoEditBuffer.translateBuffer(actionValues);
		String actionCode = m_agoEditBuffer.toString();
		// Now try the return value action if given
		if (returnTarget != null && returnId != -1)
		{
			actionMeta = PvSimpleActions.getAction(returnId);
			if (actionMeta == null)
			{
				Assert.condition("Unknown simple script action: " + returnId);
				return null;
			}
			actionText = actionMeta.getStringValue("Code", null);
			if (actionText == null)
			{
				Assert.condition("Simple script action has no code: " + returnId);
				return null;
			}
			actionValues[0] = returnTarget;
			actionValues[1] = actionCode.substring(0, (actionCode.length() - 1));
			for (int i = 2; i < 9; i++)
				actionValues[i] = null;
			m_agoEditBuffer.reset(actionText);
			m_agoEditBuffer.translateBuffer(actionValues);
			actionCode = m_agoEditBuffer.toString();
		}

		scriptElem.deleteProperty("Code"); // Drop the stored code

		return actionCode;
	}

	/**
	 * Get the breakpoint information (array of java line numbers) for this
	 * member from its method/event declarator.
	 * @param memberCode The metadata for the event or method.
	 * @param evtNameAndIndex The key of the method or event.
	 * @return the breakpoints list, or <code>null</code> if this method or
	 * event does not exist.
	 */
	public static int[] getBreakpoints(MetaData memberCode, String evtNameAndIndex)
	{
		MetaData desc = getEventCode(memberCode, evtNameAndIndex);
		if (desc != null)
			return desc.getIntArrayValue("Breakpoints");
		return null;
	}
	/**
	 * Set the breakpoints for this event from its method/event declarator.
	 */
	public static void setBreakpoints(MetaData memberCode, String evtNameAndIndex, int[] breakpoints)
	{
		MetaData desc = getEventCode(memberCode, evtNameAndIndex);
		if (desc != null)
			desc.setValue("Breakpoints", breakpoints);
	}
	/**
	 * Check if the page has any breakpoints. The <code>clear</code> flag
	 * is currently ignored.
	 */
	public static boolean hasBreakpoints(MetaData memberCode, boolean clear)
	{
		for (Enumeration e = memberCode.depthFirstElements(); e.hasMoreElements();)
		{
			MetaData m = (MetaData) e.nextElement();
			if (m.getIndex("Breakpoints") == -1)
				continue;
			return true;
		}
		return false;
	}

	/**
	 * Get information about the methods in the page and add them
	 * to <code>info</code>. Find the sub data area of the page, and locate
	 * every method declared in this data area.
	 *
	 * @param info The metadata that will receive the method details.
	 * @param page The page from which the methods' information is taken.
	 * @param publicOnly Whether to include only the methods that are
	 * 	declared as public.
	 * @return the value of <code>info</code>.
	 */
	public static MetaData getMethodInfo(MetaData info, MetaData page, boolean publicOnly)
	{
		// Find the sub data area of the page
		MetaData data = page.getFirstChild();
		for (; data != null; data = data.getNextMetaData())
			if ("CODE".equals(data.getType()))
				break;
		if (data == null)
			return info;	// CONSIDER: is it an error to not have a sub data area?

		// Get the methods that are declared
		for (MetaData method = data.getFirstChild(); method != null; method = method
			.getNextMetaData())
		{
			if (!"Methods".equals(method.getType()))
				continue;
			if (!publicOnly || method.getStringValue("Visibility").equals("public"))
			{
				String name = method.getStringValue("Name", null);
				if (name == null || name.trim().length() == 0)
					continue;

				MetaData entry = info.addChild();
				entry.setType(CodeHelper.METATYPE_METHOD);
				entry.setValue("Method", name);
				boolean isSimple = true;
				int parmCount = 0;

				for (MetaData parm = method.getFirstChild(); parm != null; parm = parm
					.getNextMetaData())
				{
					if ("Parameters".equals(parm.getType()))
					{
						MetaData parminfo = entry.addChild();
						parminfo.setType(CodeHelper.METATYPE_PARAMETER);
						parmCount++;
						String parmname = parm.getStringValue("Name", null);
						parminfo.setValue("VarName", parmname);
						String type = parm.getStringValue("Type", null);
						char simpleType = translateType(type);
						if (simpleType == 'X')
						{
							isSimple = false;
							parminfo.setValue("Type", type);
						}
						else
							parminfo.setValue("Value", simpleType);
						parminfo.setValue("Msg", parmname);
						parminfo.setValue(CodeHelper.META_PROMPT, "");
					}
				}
				String returnType = method.getStringValue("Type", null);

				if (Misc.emptyString(returnType) ||
					returnType.equals("void"))
				{	// no return
				}
				else
				{
					MetaData returninfo = entry.addChild();
					returninfo.setType(CodeHelper.METATYPE_RETURN);
					char simpleType = translateType(returnType);
					if (simpleType != 'X')
						returninfo.setValue("Value", simpleType);
					else
						returninfo.setValue("Type", returnType);
				}

				if (isSimple && parmCount < 7)
				{
					entry.setValue(CodeHelper.META_SIMPLE_NAME, name);
					entry.setValue("Value", 90000 + parmCount);
				}
			}
		}
		return info;
	}

	/**
	 * Convert a Java type into simple script type and return it.
	 * Return 'X' if not supported.
	 */
	private static char translateType(String type)
	{
		char simpleType = 'X';
		if (type == null || type.trim().length() == 0)
		{
			simpleType = 'X';
		}
		else if (type.equals("int"))
		{
			simpleType = 'i';
		}
		else if (type.equals("double"))
		{
			simpleType = 'd';
		}
		else if (type.equals("String"))
		{
			simpleType = 'S';
		}
		else if (type.equals("boolean"))
		{
			simpleType = 'b';
		}
		else
			simpleType = 'X';
		return simpleType;
	}


	public static MetaData loadOriginalMetaData(URL pageCodeURL, MetaData sourceSettings)
		throws Exception
	{
		URL url = getOriginalMetaDataURL(pageCodeURL, sourceSettings);
		try
		{
			return MetaDataParser.fromURL(url);
		}
		catch (Exception e)
		{
			System.out.println("Could not load sub-control info at '" + url + "'.");
			throw e;
		}
	}

	public static URL getOriginalMetaDataURL(URL pageCodeURL, MetaData sourceSettings)
		throws Exception
	{
		String subURL = sourceSettings.getStringValue("URL", null);
		if (subURL == null)
		{
			Assert.condition("Sub-control meta data contains no URL.");
			return null;
		}
		return new URL(pageCodeURL, subURL);
	}
}
