/*
 * Stores a metadata version as two int properties and packs them into one int, major in the high
 * 16 bits and minor in the low 16. Reads, replaces and appends code for the named sections
 * Declarations, Imports and UserCode, each kept as a method entry through MethodMDHelper, and
 * exposes trigger and code children. A command-line entry point picks one type switch, then either
 * runs a self-test that prints method, event, dataset and section results, or parses each named
 * file and dumps it by that type.
 */
package com.syrorio.rt.util;

import java.io.File;
import java.util.Enumeration;

/**
 * Helper class(es) for reading/writing fdl.
 */
public final class MDHelper
{
	/**
	 * The private constructor keeps this static-only helper from being instantiated.
	 */
	private MDHelper () {}

	public static void setMetaDataVersion (MetaData data, int version)
	{
		// Splits the packed value and delegates, e.g. 0x00020003 becomes major 2 and minor 3.
		setMetaDataVersion (data,
							getMajorVersion (version),
							getMinorVersion (version));

	}
	
	public static void setMetaDataVersion (MetaData data,
										   int majorVersion,
										   int minorVersion)
	{
		// The two halves are kept as separate properties, so getMetaDataVersion must read both
		// back and repack them.
		data.setValue ("MajorVersion", majorVersion);
		data.setValue ("MinorVersion", minorVersion);
	}
	
	public static int getMetaDataVersion (MetaData data)
	{
		// A missing property defaults to 0, so metadata without version data yields version 0,
		// which prints as "0.0".
		int majorVersion = data.getIntValue ("MajorVersion", 0);
		int minorVersion = data.getIntValue ("MinorVersion", 0);
		return makeVersion (majorVersion, minorVersion);
	}

	public static int makeVersion (int majorVersion, int minorVersion)
	{
		// major version in the high 16 bits, minor version in the low 16 bits
		int result = majorVersion & 0xFFFF;
		// Masking before the shift keeps each part to 16 bits; makeVersion(1, 5) gives 1 << 16 =
		// 65536, then OR 5 gives 65541. A major of 0x8000 or more sets the sign bit and makes the
		// result negative.
		result <<= 16;
		result |= (minorVersion & 0xFFFF);
		return result;
	}
	
	public static int getMajorVersion (int version)
	{
		// The right shift is arithmetic, so the mask after it drops sign-extended bits; for 65541,
		// 65541 >> 16 = 1, and a negative packed value still gives back its major.
		return (version >> 16) & 0xFFFF;
	}
	
	public static int getMinorVersion (int version)
	{
		// For 65541, 65541 & 0xFFFF = 5.
		return version & 0xFFFF;
	}
	
	public static String versionToString (int version)
	{
		// 65541 prints as "1.5"; the minor is not padded, so (1, 5) and (1, 50) print as "1.5" and
		// "1.50".
		return getMajorVersion (version) +
			   "." +
			   getMinorVersion (version);
	}

	public static String getDeclarationsCodeString (MetaData data)
	{
		// Getters return null when the section entry does not exist.
		return getSectionCodeString (data, "Declarations");
	}

	public static void setDeclarationsCodeString (MetaData data, String code)
	{
		setSectionCodeString (data, "Declarations", code);
	}

	public static void addDeclarationsCodeString (MetaData data, String code)
	{
		addSectionCodeString (data, "Declarations", code);
	}
	public static String getImportsCodeString (MetaData data)
	{
		return getSectionCodeString (data, "Imports");
	}

	public static void setImportsCodeString (MetaData data, String code)
	{
		setSectionCodeString (data, "Imports", code);
	}

	public static void addImportsCodeString (MetaData data, String code)
	{
		addSectionCodeString (data, "Imports", code);
	}
	public static String getUserCodeString (MetaData data)
	{
		return getSectionCodeString (data, "UserCode");
	}

	public static void setUserCodeString (MetaData data, String code)
	{
		setSectionCodeString (data, "UserCode", code);
	}

	public static void addUserCodeString (MetaData data, String code)
	{
		addSectionCodeString (data, "UserCode", code);
	}

	public static Enumeration getTriggers (MetaData data)
	{
		// Callers such as dumpAgent walk this enumeration and cast each element to MetaData.
		return new MetaDataTypeEnumeration (data,
											"TRIGGER",
											false,
											false,
											true);
	}
	
	public static MetaData getCode (MetaData data)
	{
		// Looks up CODE as the first of three criteria, unlike getCodePropMetaData, which matches
		// Code in the second position and ignores case.
		return data.findChild ("CODE", null, null);
	}
	
	public static MetaData getCodePropMetaData (MetaData data)
	{
		return data.findChildIgnoreCase (null,
		                                 "Code",
		                                 null);
	}

	// /////////////// //
	// private methods //
	// /////////////// //

	private static String getSectionCodeString (MetaData data,
												String sectionName)
	{
		// Returns null when no entry named sectionName is found, so callers must handle an absent
		// section.
		MetaData m = MethodMDHelper.findMethod (data, sectionName, false);
		if (m != null)
		{
			return MethodMDHelper.getCodeString (m);
		}
		return null;
	}

	private static void setSectionCodeString (MetaData data,
											  String sectionName,
											  String code)
	{
		MetaData m = MethodMDHelper.findMethod (data, sectionName, true);
		// A missing section is created with only its name set and appended to data, so setting
		// always leaves exactly the entry findMethod will see next time.
		if (m == null)
		{
			m = MethodMDHelper.newMethod (null, null, sectionName, null, null, null);
			MethodMDHelper.addMethod (data, m);
		}
		// A newline is appended on every set, so each stored section ends with one.
		MethodMDHelper.setCodeString (m, code + '\n');			
	}

	private static void addSectionCodeString (MetaData data,
											  String sectionName,
											  String code)
	{
		// Appending is read, concatenate, then set; starting from an absent section, adding "a"
		// stores "a\n", and adding "b" next stores "a\nb\n".
		String oldCode = getSectionCodeString (data, sectionName);
		
		if (oldCode == null)
			oldCode = "";

		setSectionCodeString (data, sectionName, oldCode + code);			
	}

	/** Command-line interface for quick metadata parsing and dumping. **/
	public static void main(String[] args)
	{
		// type stays 0 when no switch matches; usage() then ends the process, so the code below
		// never sees 0.
		char type = 0;
		AGC.initFromApplication (null, null, args);

		AgoCmdLine cmd = AgoCmdLine.getCmdLine (args, "afpvht", "");
	
		// Switches are tested in the order a, f, v, p, t and the first present wins, so -a -t
		// dumps agents instead of testing. -h has no branch of its own; alone it falls into the
		// else branch, which prints the usage text.
		if (cmd.hasSwitch ('a'))
		{
			type = 'a';	
		}
		else if (cmd.hasSwitch ('f'))
		{
			type = 'f';	
		}
		else if (cmd.hasSwitch ('v'))
		{
			type = 'v';	
		}
		else if (cmd.hasSwitch ('p'))
		{
			type = 'p';	
		}
		else if (cmd.hasSwitch ('t'))
		{
			type = 't';
		}
		else
		{
			System.err.println ("Missing type switch.");
			usage ();
		}

		if ('t' == type)
		{
			test ();
		}
		else
		{
			String param;
			// Each remaining argument is treated as a file name and dumped in order.
			while ( null != (param = cmd.getNextArgString ()) )
			{
				dump (param, type);
			}
		}
	}

	private static void usage ()
	{
		System.out.println
		(
			"Usage: jview com.syrorio.ext.des.MD [-h] [-[afvpt]] .fdlFiles...\n" +
			"\n" +
			"Switches:\n" +
			"    -h    prints this help message.\n" +
			"    -a    indicates that the fdl files are agent (business object) metadata.\n" +
			"    -f    indicates that the fdl files are form metadata.\n" +
			"    -v    indicates that the fdl files are view metadata.\n" +
			"    -p    indicates that the fdl files are page metadata.\n" +
			"    -t    indicates that the test method should be called.\n"
		);
		// Exits with status 1 whether reached for a missing switch or for help.
		System.exit (1);
	}

	private static void test ()
	{
		MetaData event, method;

		// Parameters are laid out as type, name pairs, matching the x and y used in the code
		// string.
		String[] params = { "int", "x", "int", "y" };
		String throwsClause = "NumberFormatException, IllegalArgumentException; MyException";
		String code = "System.out.println (x + \", \" + y);\n";

		// method and event with parameters, exceptions, code...

		method = MethodMDHelper.newMethod ("public", "String","method", params, throwsClause, code);
		System.out.println ("method with parameters and throws clause");
		System.out.println (MethodMDHelper.toString (method));

		// These null arguments are the clearing step that the next printout reports.
		MethodMDHelper.setParameters (method, null, false);
		MethodMDHelper.setExceptions (method, null);
		MethodMDHelper.setCodeString (method, null);

		System.out.println ("method after clearing throws, params, code...");
		System.out.println (MethodMDHelper.toString (method));

		event = MethodMDHelper.newEvent ("public", "String", "event", params, throwsClause, code);
		System.out.println ("event with parameters, code and throws clause");
		System.out.println (MethodMDHelper.toString (event));

		MethodMDHelper.setParameters (event, null, false);
		MethodMDHelper.setExceptions (event, null);
		MethodMDHelper.setCodeString (event, null);

		System.out.println ("event after clearing throws, params, code...");
		System.out.println (MethodMDHelper.toString (event));

		MethodMDHelper.addException (event, "AnotherException");
		System.out.println ("event after adding exception...");
		System.out.println (MethodMDHelper.toString (event));
		
		
		// method without parameters, exceptions, code...

		method = MethodMDHelper.newMethod ("public", "String","method", null, null, null);
		System.out.println ("method without parameters, code and throws clause");
		System.out.println (MethodMDHelper.toString (method));

		MethodMDHelper.setParameters (method, params, false);
		MethodMDHelper.setExceptions (method, throwsClause);
		MethodMDHelper.setCodeString (method, code);

		System.out.println ("method after adding params, code, throws...");
		System.out.println (MethodMDHelper.toString (method));

		// add another param...

		MethodMDHelper.addParameter (method,"double", "addedParam", false);
		System.out.println ("method after adding single param...");
		System.out.println (MethodMDHelper.toString (method));


		// event without parameters, exceptions, code...

		event = MethodMDHelper.newEvent ("public", "String", "event", null, null, null);
		System.out.println ("event without parameters, code and throws clause");
		System.out.println (MethodMDHelper.toString (event));

		MethodMDHelper.setParameters (event, params, true);
		MethodMDHelper.setExceptions (event, throwsClause);
		MethodMDHelper.setCodeString (event, code);

		System.out.println ("event after adding params, code, throws...");
		System.out.println (MethodMDHelper.toString (event));

		// add another param...

		MethodMDHelper.addParameter (event,"double", "addedParam", false);
		System.out.println ("event after adding single param...");
		System.out.println (MethodMDHelper.toString (event));
		
		// test DataSetMDHelper.
		String dsName = "dsName";
		String tableName = "tableName";
		MetaData ds = DataSetMDHelper.newDataSet (dsName, tableName);
		System.out.println ("DataSet: " +
							"name = " + DataSetMDHelper.getName (ds) +
							" table = " + DataSetMDHelper.getTableName (ds));

		// test getters/setters of top level agent metadata string properties...
		MetaData agentData = new MetaData ();

		// agentData starts empty, so each add call creates its section and stores the code with a
		// trailing newline.
		addDeclarationsCodeString (agentData, "public int decl = 0;");
		addImportsCodeString (agentData, "import com.syrorio.ext.des.rjn.*");
		addUserCodeString (agentData, "public void rjnMethod (int x, int y)\n{\n\tx = y;\n}");

		System.out.println ("Declarations:");
		System.out.println (getDeclarationsCodeString (agentData));

		System.out.println ("Imports:");
		System.out.println (getImportsCodeString (agentData));

		System.out.println ("User Code:");
		System.out.println (getUserCodeString (agentData));

		System.out.println ("Done!");
	}

	private static void dump (String fileName, char type)
	{
		File sr = new File (fileName);
		// A missing file is reported and skipped; the loop in main goes on with the next argument.
		if (!sr.exists ())
		{
			System.out.println ("No such file: " + sr.getAbsolutePath ());
			return;
		}
		// The parser is given the absolute path, the same one reported when the file is missing.
		MetaData data = MetaDataParser.fromFileNE (sr.getAbsolutePath ());
		dumpMeta (data, type);
	}

	private static void dumpMeta (MetaData data, char type)
	{
		// Only a, f, v and p reach here, since main sends t to test() and exits for no switch.
		switch (type)
		{
			case 'a': dumpAgent (data); break;
			case 'f': dumpForm (data); break;
			case 'v': dumpView (data); break;
			case 'p': dumpPage (data); break;
		}
	}

	private static void dumpAgent (MetaData data)
	{
		// Output order is version, imports, declarations, triggers with their events, methods,
		// user code, then datasets.
		System.out.println ("getMetaDataVersion: " + versionToString (getMetaDataVersion (data)));

		String imports = getImportsCodeString (data);
		System.out.println ("--------------------------------------------\n" +
							"Imports:\n" +
							"--------------------------------------------");
		System.out.println ("" + imports);

		String declarations = getDeclarationsCodeString (data);
		System.out.println ("--------------------------------------------\n" +
							"Declarations:\n" +
							"--------------------------------------------");
		System.out.println (declarations);
		
		Enumeration e = getTriggers (data);
		while (e.hasMoreElements ())
		{
			MetaData trigger = (MetaData) e.nextElement ();

			System.out.println ("--------------------------------------------\n" +
								"Trigger: " + trigger.getNameProperty () + "\n" +
								"--------------------------------------------");

			Enumeration ee = MethodMDHelper.getEvents (trigger);
			// The Events heading is printed only for triggers that have at least one event.
			if (ee.hasMoreElements ())
			{
				System.out.println ("\tEvents:");
				dumpMethods (ee);
			}
		}

		Enumeration methods = MethodMDHelper.getMethods (data);
		if (methods.hasMoreElements ())
		{
			System.out.println ("\tMethods:");
			dumpMethods (methods);
		}

		String userCode = getUserCodeString (data);
		System.out.println ("--------------------------------------------\n" +
							"User code:\n" +
							"--------------------------------------------");
		System.out.println (userCode);

		// The enumeration variable is reused; the Datasets header is printed once and only when at
		// least one dataset exists.
		e = DataSetMDHelper.getDataSets (data);
		if (e.hasMoreElements ())
		{
			System.out.println ("--------------------------------------------\n" +
								"Datasets:\n" +
								"--------------------------------------------");
		}
		while (e.hasMoreElements ())
		{
			MetaData dataSet = (MetaData) e.nextElement ();

			System.out.println ("\tname: " + DataSetMDHelper.getName (dataSet) +
								" table: " + DataSetMDHelper.getTableName (dataSet));
		}
	}

	private static void dumpForm (MetaData data) {}
	private static void dumpView (MetaData data) {}
	private static void dumpPage (MetaData data) {}

	private static void dumpMethods (Enumeration e)
	{
		// Consumes the enumeration, so it cannot be walked again afterwards.
		while (e.hasMoreElements ())
		{
			MetaData method = (MetaData) e.nextElement ();
			System.out.println (MethodMDHelper.toString (method));
		}
	}
}
