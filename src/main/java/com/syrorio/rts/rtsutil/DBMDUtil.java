/*
 * Compares two database schema trees of MetaData, reports what must change for the recipient to
 * match the publisher, and runs as a command-line tool. main lets parseArgs set the static g_
 * flags, loads schemas from files, then in turn subtracts them, analyzes them, or fetches two live
 * schemas over HTTP in publish and analyzes those. analyze drives the pipeline: analyzePublication
 * strips old State values, diffs each way, tags nodes with a State and reorders foreign keys. Then
 * ignored entries and unreadable tables are removed and describeAnalysis turns the tree into text.
 * The trees are changed in place.
 */
package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.StringMisc;

import java.io.IOException;

/**
 * Holds only static members; every flag and path lives in static fields shared by all methods.
 */
public class DBMDUtil
{
/**
 * Run switches, written only by parseArgs; vdp reads g_verbose, publish reads g_debug and analyze
 * reads g_syncDB.
 */
private static boolean g_debug;
private static boolean g_verbose;
private static boolean g_analyzePublication;
private static boolean g_subtractMeta;
private static boolean g_syncDB;
/**
 * Paths given by -s, -m and -o; the -m tree is the minuend (publisher), the -s tree the subtrahend
 * (recipient).
 */
private static String g_subtrahendFile;
private static String g_minuendFile;
private static String g_outFile;
/**
 * Database names from -F and -T; parseArgs exits unless both or neither are given.
 */
private static String g_srcDB;
private static String g_destDB;
/**
 * Filled by the static initializer at the bottom, from the ini or its default.
 */
private static String kS3MetaTablesPath;
private static String kS3LocalHostTablesPath;

/**
 * The publisher is the side the recipient must be made to match.
 */
public static void analyze(MetaData publisher, MetaData recipient) throws IOException
{
	dp("\nAnalyzing...");
	MetaData analysis = analyzePublication(publisher, recipient, g_syncDB);
	dp("... analysis :\n");
	if (analysis == null)
		{
		dp("++> Publisher and Recipient MetaData are the same! <++");
		}
	else
		{
		if (g_verbose)
			{
			dp("\n=============> MetaData <=============");
			analysis.DEBUGDump();
			dp("======================================\n");
			}
		// Filtering runs after the verbose dump, so the dump may still show views, indexes and
		// versioned tables that the description and the saved file lack.
		subtractIgnoredMeta(analysis);
		checkTableReadAccessPermission(publisher, analysis);
		// Views are removed by subtractIgnoredMeta just above, so describeAnalysis never prints
		// its view message on this path.
		String descriprtion = describeAnalysis(analysis);
		dp(descriprtion);
		}
	if (g_outFile != null)
		{
		dp(new StringBuffer("... saving analysis MetaData to : ").append(g_outFile).toString());
		MetaDataStreamer.toFile(analysis, g_outFile, null, 65536);
		}
}

/**
 * Without sync only additions and changes are found; recipient items missing from the publisher
 * are ignored.
 */
public static MetaData analyzePublication(MetaData publisher, MetaData recipient)
{
return analyzePublication(publisher, recipient, false);
}

/**
 * Returns null when the publisher holds nothing that the recipient lacks or that differs, and,
 * with syncDB, the recipient holds nothing extra either.
 */
public static MetaData analyzePublication(MetaData publisher, MetaData recipient, boolean syncDB)
{
MetaData analysis = null;
// Old State properties would otherwise be compared as ordinary properties by subtractMeta and show
// up as false differences; both callers' trees lose them.
removeState(publisher);
removeState(recipient);
// Holds publisher nodes absent from the recipient plus differing properties; e.g. publisher tables
// A, B against recipient A with a changed column gives A (that column only) and B.
MetaData prDiff = subtract(publisher, recipient);
if (prDiff != null)
	setModifyState(prDiff, recipient);
if (syncDB)
	{
	// The reverse diff holds what only the recipient has; a recipient-only table C gets the delete
	// State, its matched parents the modified State.
	MetaData rpDiff = subtract(recipient, publisher);
	if (rpDiff != null)
		setDeleteState(rpDiff, publisher);
	// C is appended to prDiff; a table present in both diffs is merged child by child.
	analysis = mergeDiff(prDiff, rpDiff);
	}
else
	analysis = prDiff;
if (analysis != null)
	sortForeignKeyCreation(analysis);
return analysis;
}

/**
 * Walks only the top-level entries of deltaMeta, matching each TABLE by name against srcMeta, and
 * returns deltaMeta itself.
 */
public static MetaData checkTableReadAccessPermission(MetaData srcMeta, MetaData deltaMeta)
{
MetaData meta = deltaMeta.getFirstChild();
while (meta != null)
	{
	MetaData table = meta;
	// The next sibling is taken before any removal, so removing the current table does not end the
	// walk.
	meta = meta.getNextMetaData();
	String type = table.getType();
	if ("TABLE".equalsIgnoreCase(type))
		{
		MetaData srcTable = srcMeta.findChild("TABLE", "Name", table.getNameProperty());
		if (srcTable != null)
			{
			// A table found in the source without AccessRights is kept, as the server's table
			// schema carries none. AccessRights 5 keeps a table; 6 drops it. Tables absent from
			// the source are kept.
			int access = srcTable.getIntValue("AccessRights", 1);
			// drop tables whose read bit is not set
			if ((access & 1) == 0)
				table.remove();
			}
		}
	}
return deltaMeta;
}

/**
 * Only top-level entries are described; tables get a nested listing from describeTableAnalysis.
 */
public static String describeAnalysis(MetaData analysis)
{
if (analysis == null)
	return "No difference found in analysis. No change required!!";
StringBuffer description = new StringBuffer();
// A root with no children reports the databases as in sync; a null root has its own message above.
MetaData m = analysis.getFirstChild();
if (m != null)
	{
	for ( ; m != null; m = m.getNextMetaData())
		{
		String type = m.getType();
		if (isTableType(type))
			describeTableAnalysis(m, description);
		else if (isViewType(type))
			description.append(new StringBuffer("\nView \"").append(m.getNameProperty()).append("\" will be ignored - view creation is not supported.").toString());
		else 
			{
			// RELATIONSHIP is shown as "Relationship"; RELSLAYOUT entries produce no text.
			if ("RELATIONSHIP".equals(type))
				type = "Relationship";
			if (!"RELSLAYOUT".equals(type))
				{
				String name = m.getNameProperty();
				// A missing State reads as -1 and, like any value other than 1, 2 or 3, adds
				// nothing.
				int state = m.getIntValue("State", -1);
				if (state == 1)
					description.append(new StringBuffer("\nNew ").append(type).append(" named \"").append(name).append("\" will be added.").toString());
				else if (state == 2)
					description.append(new StringBuffer("\n").append(type).append(" named \"").append(name).append("\" will be deleted.").toString());
				else if (state == 3)
					description.append(new StringBuffer("\n").append(type).append(" named \"").append(name).append("\" will be modified.").toString());
				}
			}
		}
	}
else
	description.append("\nNo Modifications Required. The two databases are in sync.");
return description.toString();
}

/**
 * Uses the same State codes: 1 added, 2 deleted, 3 modified, anything else an error line.
 */
private static void describeColumnAnalysis(MetaData column, StringBuffer description)
{
String name = column.getNameProperty();
int state = column.getIntValue("State", -1);
if (state == 1)
	description.append(new StringBuffer("\n    Column \"").append(name).append("\" of type ").append(column.getStringValue("_ColType")).append(" will be added.").toString());
else if (state == 2)
	description.append(new StringBuffer("\n    Column \"").append(name).append("\" will be deleted.").toString());
else if (state == 3)
	description.append(new StringBuffer("\n    Column \"").append(name).append("\" will be modified.").toString());
else
	description.append(new StringBuffer("\n    An error occurred while analyzing column \"").append(name).append("\".").toString());
}

private static void describeForeignKeyAnalysis(MetaData fKey, StringBuffer description)
{
String name = fKey.getNameProperty();
int state = fKey.getIntValue("State", -1);
if (state == 1)
	description.append(new StringBuffer("\n    New Relationship \"").append(name).append("\" will be added.").toString());
else if (state == 2)
	description.append(new StringBuffer("\n    Relationship \"").append(name).append("\" will be deleted.").toString());
else if (state == 3)
	description.append(new StringBuffer("\n    Relationship \"").append(name).append("\" will be modified.").toString());
else
	description.append(new StringBuffer("\n    An error occurred while analyzing Foreign Key \"").append(name).append("\".").toString());
}

/**
 * Only a modified table (State 3) lists its children; added and deleted tables stay on one line.
 */
private static void describeTableAnalysis(MetaData table, StringBuffer description)
{
String name = table.getNameProperty();
int state = table.getIntValue("State", -1);
if (state == 1)
	{
	description.append(new StringBuffer("\nNew Table \"").append(name).append("\" will be added.").toString());
	return;
	}
if (state == 2)
	{
	description.append(new StringBuffer("\nTable \"").append(name).append("\" will be deleted.").toString());
	return;
	}
if (state == 3)
	{
	description.append(new StringBuffer("\nTable \"").append(name).append("\" will be modified:").toString());
	MetaData m = table.getFirstChild();
	for ( ; m != null; m = m.getNextMetaData())
		{
		String type = m.getType();
		if (isColumnType(type))
			describeColumnAnalysis(m, description);
		else if (isPrimaryKeyType(type))
			;
		else if (isForeignKeyType(type))
			describeForeignKeyAnalysis(m, description);
		}
	return;
	}
description.append(new StringBuffer("\nAn error occurred while analyzing table \"").append(name).append("\".").toString());
}

private static void dp(String s)
{
System.out.println(s);
}

/**
 * Any exception while writing is printed and swallowed, so a failed dump does not stop the caller.
 */
private static void dumpMeta(MetaData m, String file)
{
try
	{
	MetaDataStreamer.toFile(m, file);
	}
catch (Exception x)
	{
	dp(new StringBuffer("** Exception while dumping MetaData : ").append(x.getClass().getName()).append(" : ").append(x).toString());
	}
}

/**
 * Strings and String arrays compare ignoring case; anything else, including a String against a
 * String[], falls to equals. obj1 must not be null, since equals is called on it.
 */
public static boolean equalsIgnoreCase(Object obj1, Object obj2)
{
if (obj1 instanceof String && obj2 instanceof String)
	return ((String)obj1).equalsIgnoreCase((String)obj2);
if (obj1 instanceof String[] && obj2 instanceof String[])
	return StringMisc.equalsIgnoreCase((String[])obj1, (String[])obj2);
return obj1.equals(obj2);
}

/**
 * Returns the first child of the type, matched ignoring case, that has no Name, letting subtract
 * pair up unnamed children.
 */
private static MetaData findNoNameMeta(MetaData meta, String type)
{
for (MetaData m = meta.getFirstChild(); m != null; m = m.getNextMetaData())
	{
	if (type.equalsIgnoreCase(m.getType()) && m.getNameProperty() == null)
		return m;
	}
return null;
}

private static MetaData getDBMeta(String dbname) throws Exception
{
String urlStr = null;
if (dbname.equalsIgnoreCase("localhost"))
	{
	urlStr = kS3LocalHostTablesPath;
	}
else if (dbname.indexOf('/') == -1)
	{
	urlStr = new StringBuffer("http://localhost/").append(dbname).append("/").append(kS3MetaTablesPath).append("?access-mode=text").toString();
	}
else
	{
	urlStr = new StringBuffer("http://").append(dbname).append("/").append(kS3MetaTablesPath).append("?access-mode=text").toString();
	}
return MetaDataParser.fromURL(AgoURLHelper.createAgHttpURL(urlStr));
}

public static final boolean isColumnMeta(MetaData meta)
{
return (meta == null) ? false : isColumnType(meta.getType());
}

public static final boolean isColumnType(String type)
{
return (type == null) ? false : "COLUMN".equalsIgnoreCase(type);
}

/**
 * Accepts the six types listed, ignoring case; INDEX and RELATIONSHIP are not among them.
 */
public static boolean isDBType(String type)
{
if (type != null && ("DATABASE".equalsIgnoreCase(type) || "TABLE".equalsIgnoreCase(type) || "VIEW".equalsIgnoreCase(type) || "COLUMN".equalsIgnoreCase(type) || "FOREIGNKEY".equalsIgnoreCase(type) || "PRIMARYKEY".equalsIgnoreCase(type)))
	return true;
return false;
}

public static final boolean isDatabaseMeta(MetaData meta)
{
return (meta == null) ? false : isDatabaseType(meta.getType());
}

public static final boolean isDatabaseType(String type)
{
return (type == null) ? false : "DATABASE".equalsIgnoreCase(type);
}

public static final boolean isForeignKeyMeta(MetaData meta)
{
return (meta == null) ? false : isForeignKeyType(meta.getType());
}

public static final boolean isForeignKeyType(String type)
{
return (type == null) ? false : "FOREIGNKEY".equalsIgnoreCase(type);
}

public static final boolean isIndexMeta(MetaData meta)
{
return (meta == null) ? false : isIndexType(meta.getType());
}

public static final boolean isIndexType(String type)
{
return (type == null) ? false : "INDEX".equalsIgnoreCase(type);
}

public static final boolean isPrimaryKeyMeta(MetaData meta)
{
return (meta == null) ? false : isPrimaryKeyType(meta.getType());
}

/**
 * _Columns may be one String or a String[]; a one-element array matches a string ignoring case.
 * For example "ID" matches {"id"}, while {"A","B"} against "A" fails. Two arrays must have equal
 * length and match element by element. Any other shape, null included, is unequal.
 */
private static boolean isPrimaryKeyMetaEqual(MetaData minuend, MetaData subtrahend)
{
Object objOne = minuend.getObjectValue("_Columns");
Object objTwo = subtrahend.getObjectValue("_Columns");
if (objOne instanceof String)
	{
	if (objTwo instanceof String[])
		{
		String[] obj = (String[])objTwo;
		if (obj.length == 1)
			return ((String)objOne).equalsIgnoreCase(obj[0]);
		}
	else if (objTwo instanceof String)
		{
		return ((String)objOne).equalsIgnoreCase((String)objTwo);
		}
	return false;
	}
if (objOne instanceof String[])
	{
	if (objTwo instanceof String)
		{
		String[] obj = (String[])objOne;
		if (obj.length == 1)
			return obj[0].equalsIgnoreCase((String)objTwo);
		}
	else if (objTwo instanceof String[] && ((String[])objOne).length == ((String[])objTwo).length)
		{
		if (StringMisc.equalsIgnoreCase((String[])objOne, (String[])objTwo))
			return true;
		}
	return false;
	}
return false;
}

public static final boolean isPrimaryKeyType(String type)
{
return (type == null) ? false : "PRIMARYKEY".equalsIgnoreCase(type);
}

public static final boolean isTableMeta(MetaData meta)
{
return (meta == null) ? false : isTableType(meta.getType());
}

public static final boolean isTableType(String type)
{
return (type == null) ? false : "TABLE".equalsIgnoreCase(type);
}

public static final boolean isViewType(String type)
{
return (type == null) ? false : "VIEW".equalsIgnoreCase(type);
}

/**
 * Actions run in a fixed order (subtract, analyze, publish), each only when its switch was given;
 * any exception from them is printed with its stack trace instead of escaping.
 */
public static void main(String[] args)
{
MetaData subtrahend = null;
MetaData minuend = null;
int flags = 65536;
// The ini names the access parameter that MetaDataParser appends to the schema requests.
AGC.initFromApplication(null, null, args);
// parseArgs may end the process through System.exit, before any file is read.
parseArgs(args);
try
	{
	if (g_subtrahendFile != null)
		subtrahend = MetaDataParser.fromFileNE(g_subtrahendFile);
	if (g_minuendFile != null)
		minuend = MetaDataParser.fromFileNE(g_minuendFile);
	if (g_subtractMeta)
		{
		dp("Subtracting...");
		// Unlike analyze, the plain subtraction tags no State and filters nothing.
		MetaData diff = subtract(minuend, subtrahend);
		if (g_outFile == null)
			{
			dp("...results :\n");
			if (diff == null)
				dp("==> NO Difference Between METADATA! <==");
			else
				diff.DEBUGDump();
			}
		else
			{
			dp(new StringBuffer("... saving results to : ").append(g_outFile).toString());
			MetaDataStreamer.toFile(diff, g_outFile, null, flags);
			}
		}
	if (g_analyzePublication)
		{
		// The -m tree is passed as publisher and the -s tree as recipient.
		analyze(minuend, subtrahend);
		}
	if (g_srcDB != null)
		{
		publish(g_srcDB, g_destDB);
		}
	}
catch (Exception x)
	{
	dp(new StringBuffer("** Unexpected Exception : ").append(x.getClass().getName()).append("\n\t").append(x.getMessage()).toString());
	x.printStackTrace();
	}
}

/**
 * With one side null a clone of the other is returned; otherwise rpDiff's children are merged into
 * prDiff in place and prDiff is returned.
 */
private static MetaData mergeDiff(MetaData prDiff, MetaData rpDiff)
{
if (prDiff == null)
	return rpDiff == null ? null : (MetaData)rpDiff.clone();
if (rpDiff == null)
	return prDiff == null ? null : (MetaData)prDiff.clone();

// Children are matched by type and Name; unmatched ones are cloned onto the tail, matched ones
// merged recursively. A matched rp node's own properties, State included, are not copied, so the
// pr node's values win.
for (MetaData rpChild = rpDiff.getFirstChild(); rpChild != null; rpChild = rpChild.getNextMetaData())
	{
	MetaData m = prDiff.findChild(rpChild.getType(), "Name", rpChild.getNameProperty());
	if (m == null)
		prDiff.appendTail((MetaData)rpChild.clone());
	else
		mergeDiff(m, rpChild);
	}
return prDiff;
}

/**
 * The letters in the second string are exactly those read below with getSwitchString; the first
 * string lists the plain on/off switches.
 */
static void parseArgs(String[] args)
{
AgoCmdLine cmdline = AgoCmdLine.getCmdLine(args, "?advDS", "mosFT");
String str;
if (cmdline.hasSwitch('v'))
	{
	g_verbose = true;
	dp("-v=verbose on");
	}
if (cmdline.hasSwitch('a'))
	{
	g_analyzePublication = true;
	dp("-a=analyze MetaData Publication");
	}
if (cmdline.hasSwitch('d'))
	{
	g_subtractMeta = true;
	dp("-d=subtract MetaData");
	}
if (cmdline.hasSwitch('D'))
	{
	g_debug = true;
	dp("-D=DEBUG Output ON");
	}
if (cmdline.hasSwitch('S'))
	{
	g_syncDB = true;
	dp("-S=Force Sync DB ON");
	}
if ((str = cmdline.getSwitchString('s')) != null)
	{
	g_subtrahendFile = str;
	dp(new StringBuffer("-s=").append(g_subtrahendFile).toString());
	}
if ((str = cmdline.getSwitchString('m')) != null)
	{
	g_minuendFile = str;
	dp(new StringBuffer("-m=").append(g_minuendFile).toString());
	}
if ((str = cmdline.getSwitchString('o')) != null)
	{
	g_outFile = str;
	dp(new StringBuffer("-o=").append(g_outFile).toString());
	}
if ((str = cmdline.getSwitchString('F')) != null)
	{
	g_srcDB = str;
	dp(new StringBuffer("-F=").append(g_srcDB).toString());
	}
if ((str = cmdline.getSwitchString('T')) != null)
	{
	g_destDB = str;
	dp(new StringBuffer("-T=").append(g_destDB).toString());
	}
// Help is checked only after every switch has been echoed, and ends the process with code 0.
if (cmdline.hasSwitch('?'))
	{
	usage();
	System.exit(0);
	}
// Exit codes: 1 with neither both files nor a database pair, 2 with only -T, 3 with only -F, 4 for
// -a without both files. For example "-F a" alone exits with 3.
if ((g_subtrahendFile == null || g_minuendFile == null) && g_srcDB == null && g_destDB == null)
	{
	dp("** Must specify source and destination MetaData");
	usage();
	System.exit(1);
	}
if (g_srcDB == null && g_destDB != null)
	{
	dp("** Destination Database specified, must specify Source DB (-F)");
	usage();
	System.exit(2);
	}
if (g_srcDB != null && g_destDB == null)
	{
	dp("** Source Database specified, must specify Destination DB (-T)");
	usage();
	System.exit(3);
	}
if (g_analyzePublication && (g_subtrahendFile == null || g_minuendFile == null))
	{
	dp("** Must specify source and destination MetaData for analysis");
	usage();
	System.exit(4);
	}
}

/**
 * The source schema acts as publisher and the destination as recipient; a null fetch result throws
 * before any analysis.
 */
public static void publish(String srcDB, String destDB) throws Exception
{
dp(new StringBuffer("\nPublishing from ").append(srcDB).append(" to ").append(destDB).toString());
MetaData srcMeta = getDBMeta(srcDB);
if (srcMeta == null)
	throw new Exception(new StringBuffer("Failed to get DB Meta from source : ").append(srcDB).toString());
MetaData destMeta = getDBMeta(destDB);
if (destMeta == null)
	throw new Exception(new StringBuffer("Failed to get DB Meta from destination : ").append(destDB).toString());
if (g_debug)
	{
	int flags = 65536;
	String s = srcMeta.getNameProperty();
	// Only the text after the last ':' of the schema's Name names the dump; "db:sales" is written
	// to sales.sdl.
	int idx = s.lastIndexOf(':');
	if (idx != -1)
		{
		idx++;
		s = s.substring(idx);
		}
	MetaDataStreamer.toFile(srcMeta, new StringBuffer(String.valueOf(s)).append(".sdl").toString(), null, flags);
	s = destMeta.getNameProperty();
	idx = s.lastIndexOf(':');
	if (idx != -1)
		{
		idx++;
		s = s.substring(idx);
		}
	MetaDataStreamer.toFile(destMeta, new StringBuffer(String.valueOf(s)).append(".sdl").toString(), null, flags);
	}
analyze(srcMeta, destMeta);
}

/**
 * Deletes the property depth-first from this node and every descendant.
 */
public static void removePropFromTree(MetaData meta, String prop)
{
meta.deleteProperty(prop);
for (MetaData child = meta.getFirstChild(); child != null; child = child.getNextMetaData())
	removePropFromTree(child, prop);
}

public static final void removeState(MetaData meta)
{
removePropFromTree(meta, "State");
}

/**
 * Called only with nodes that exist on both sides, so the node itself is marked modified.
 */
private static MetaData setDeleteState(MetaData rpDiff, MetaData pMeta)
{
rpDiff.setProperty("State", MetaData.g_Modified);
for (MetaData rpChild = rpDiff.getFirstChild(); rpChild != null; rpChild = rpChild.getNextMetaData())
	{
	MetaData pChild = pMeta.findChild(rpChild.getType(), "Name", rpChild.getNameProperty());
	// A recipient child with no same-typed, same-named publisher child is marked for deletion
	// along with its whole subtree.
	if (pChild == null)
		setMetaState(rpChild, MetaData.g_Delete, true);
	else
		setDeleteState(rpChild, pChild);
	}
return rpDiff;
}

/**
 * With recurse false only this node is tagged.
 */
private static void setMetaState(MetaData meta, Integer state, boolean recurse)
{
meta.setProperty("State", state);
if (recurse)
	{
	for (MetaData m = meta.getFirstChild(); m != null; m = m.getNextMetaData())
		setMetaState(m, state, recurse);
	}
}

/**
 * Mirrors setDeleteState: a diff child missing from the recipient is new with its whole subtree; a
 * matched child is marked modified and walked further.
 */
private static MetaData setModifyState(MetaData prDiff, MetaData rMeta)
{
prDiff.setProperty("State", MetaData.g_Modified);
for (MetaData prChild = prDiff.getFirstChild(); prChild != null; prChild = prChild.getNextMetaData())
	{
	MetaData rChild = rMeta.findChild(prChild.getType(), "Name", prChild.getNameProperty());
	if (rChild == null)
		setMetaState(prChild, MetaData.g_New, true);
	else
		setModifyState(prChild, rChild);
	}
return prDiff;
}

/**
 * Moves each top-level FOREIGNKEY under the table named by its _Table value, found ignoring case.
 * A key with no State is detached and not put back, so it leaves the schema.
 */
public static MetaData shiftFKeyMetaAsChildren(MetaData dbSchema, MetaData normalizedSchema)
{
MetaData meta = dbSchema.getFirstChild();
while (meta != null)
	{
	MetaData fKey = meta;
	// The next sibling is saved before the key is detached, so the walk continues.
	meta = meta.getNextMetaData();
	String type = fKey.getType();	
	if ("FOREIGNKEY".equalsIgnoreCase(type))
		{
		fKey.remove();
		if (fKey.getIntValue("State", -1) != -1)
			{
			String tableName = fKey.getStringValue("_Table");
			MetaData table = dbSchema.findChildIgnoreCase("TABLE", "Name", tableName);
			if (table == null)
				{
				// A missing table is created with its Name and, when normalizedSchema has that
				// table with a _DbName, also _DbName, TableName and Owner.
				table = new MetaData("TABLE");
				table.setValue("Name", tableName);
				if (normalizedSchema != null)
					{
					MetaData tableMeta = normalizedSchema.findChildIgnoreCase("TABLE", "Name", tableName);
					if (tableMeta != null)
						{
						String _dbname = tableMeta.getStringValue("_DbName", null);
						if (_dbname != null)
							{
							table.setValue("_DbName", _dbname);
							String _tabname = tableMeta.getStringValue("TableName", null);
							if (_tabname != null)
								table.setValue("TableName", _tabname);
							String _owner = tableMeta.getStringValue("Owner", null);
							if (_owner != null)
								table.setValue("Owner", _owner);
							}
						}
					}
				// Added at the head, behind the walk's position, so the new table is never visited
				// as a top-level entry.
				dbSchema.appendHead(table);
				}
			table.appendTail(fKey);
			// A table with no State is marked 3 so describeTableAnalysis lists its keys as
			// changes.
			if (table.getIntValue("State", -1) == -1)
				table.setValue("State", 3);
			}
		}
	}
return dbSchema;
}

/**
 * Inverse of shiftFKeyMetaAsChildren: every FOREIGNKEY under a TABLE is moved to the head of the
 * schema. Keys K1, K2 of one table thus end up in the order K2, K1 at the front.
 */
public static MetaData shiftFKeyMetaAsPeers(MetaData dbSchema)
{
for (MetaData table = dbSchema.getFirstChild(); table != null; table = table.getNextMetaData())
	{
	if ("TABLE".equalsIgnoreCase(table.getType()))	
		{
		MetaData meta = table.getFirstChild();
		while (meta != null)
			{
			MetaData fKey = meta;
			meta = meta.getNextMetaData();
			if ("FOREIGNKEY".equalsIgnoreCase(fKey.getType()))
				{
				fKey.remove();
				dbSchema.appendHead(fKey);
				}
			}
		}
	}
return dbSchema;
}

/**
 * Non-DATABASE roots are returned untouched; otherwise foreign keys are first moved under their
 * tables.
 */
public static MetaData sortForeignKeyCreation(MetaData pubSchema)
{
if (!isDatabaseType(pubSchema.getType()))
	return pubSchema;
shiftFKeyMetaAsChildren(pubSchema, null);
for (MetaData table = pubSchema.getFirstChild(); table != null; table = table.getNextMetaData())
	{
	// Only new tables (State 1) are split: their keys go to a second TABLE entry with the same
	// name, marked modified and placed at the tail after every table present so far.
	if (isTableType(table.getType()) && table.getIntValue("State", -1) == 1)
		{
		MetaData fKeys = table.findChild("FOREIGNKEY", null, null);
		if (fKeys != null)
			{
			MetaData t = new MetaData("TABLE");
			t.setValue("Name", table.getNameProperty());
			t.setValue("State", MetaData.g_Modified);
			Object rights = table.getObjectValue("AccessRights");
			if (rights != null)
				t.setValue("AccessRights", rights);
			// Repeats until the new table has no FOREIGNKEY child left, moving each one to the
			// tail of t.
			while (fKeys != null)
				{
				MetaData victim = fKeys;
				fKeys = table.findChild("FOREIGNKEY", null, null);
				victim.remove();
				t.appendTail(victim);
				}
			pubSchema.appendTail(t);
			}
		}
	}
return pubSchema;
}

/**
 * Finds what the minuend has that the subtrahend lacks, recursively; subtrahend-only children are
 * ignored. Returns null when nothing differs.
 */
public static MetaData subtract(MetaData minuend, MetaData subtrahend)
{
MetaData diff = null;
diff = subtractMeta(minuend, subtrahend);
for (MetaData mChild = minuend.getFirstChild(); mChild != null; mChild = mChild.getNextMetaData())
	{
	MetaData sChild = null;
	String type = mChild.getType();
	String name = mChild.getNameProperty();
	if (isPrimaryKeyType(type))
		{
		// Primary keys are paired by type alone, whatever their names.
		sChild = subtrahend.getTypedMetaData("PRIMARYKEY", false);
		}
	else
		{
		if (name != null)
			sChild = subtrahend.findChild(type, "Name", name);
		else
			sChild = findNoNameMeta(subtrahend, type);
		}
	if (sChild == null)
		{
		if (diff == null)	
			{
			diff = new MetaData(minuend.getType());
			diff.setProperty("Name", minuend.getNameProperty());
			}
		// An unmatched child is copied whole, with its subtree.
		diff.appendTail((MetaData)mChild.clone());
		vdp(new StringBuffer("[d] ++ adding new meta : ").append(mChild.getNameProperty()).toString());
		}
	else
		{
		MetaData m;
		// A matched child contributes only its own differences, if any.
		if ((m = subtract(mChild, sChild)) != null)
			{
			if (diff == null)
				{
				diff = new MetaData(minuend.getType());
				diff.setProperty("Name", minuend.getNameProperty());
				}
			diff.appendTail(m);
			}
		}
	}
// The diff container is created lazily, carrying the minuend's type and Name so later steps can
// match it by name.
if (diff != null && (diff.getChildEntryCount() > 0 || diff.getValueCount() > 0))
	return diff;
return null;
}

/**
 * Works on top-level entries only; a TABLE is dropped when its ^VersionBaseName is set and not
 * empty.
 */
public static MetaData subtractIgnoredMeta(MetaData analysis)
{
MetaData meta = analysis.getFirstChild();
while (meta != null)
	{
	MetaData victim = meta;
	meta = meta.getNextMetaData();
	String type = victim.getType();	
	if("TABLE".equalsIgnoreCase(type))
		{
		String baseName = (String)(victim.getProperty("^VersionBaseName"));
		if(baseName != null && !"".equals(baseName))
			victim.remove();
		}
	else if("VIEW".equalsIgnoreCase(type)
			|| "INFORMATION".equalsIgnoreCase(type)
			|| "RESTRICTIONS".equalsIgnoreCase(type)
			|| "SUPPORTED".equalsIgnoreCase(type)
			|| "INDEX".equalsIgnoreCase(type))
		victim.remove();
	}
return analysis;
}

/**
 * Compares only this node's properties, never its children. For example minuend {Name "A", Size
 * 10} against {Name "a", Size 12} gives {Name "A", Size 10}: Name matches ignoring case, Size
 * differs.
 */
public static MetaData subtractMeta(MetaData minuend, MetaData subtrahend)
{
MetaData diff = null;
// A primary key is compared only by its _Columns value and returned whole or not at all.
if (isPrimaryKeyMeta(minuend))
	{
	if (isPrimaryKeyMetaEqual(minuend, subtrahend))
		return null;
	else
		return (MetaData)minuend.clone();
	}
int max = minuend.getValueCount();
for (int i = 0; i < max; i++)
	{
	String mProp = minuend.getName(i);
	Object mVal = minuend.getValue(i);
	vdp(new StringBuffer("[m] ").append(mProp).append(" = ").append(mVal).toString());
	Object sVal = subtrahend.getObjectValue(mProp);
	// A property missing from the subtrahend counts as a difference; properties only the
	// subtrahend has are ignored.
	if (sVal == null)
		vdp(new StringBuffer("[s] ** no such property : ").append(mProp).toString());
	if (sVal == null || !equalsIgnoreCase(mVal, sVal))
		{
		if (diff == null)
			{
			diff = new MetaData(minuend.getType());
			diff.setProperty("Name", minuend.getNameProperty());
			}
		diff.setProperty(mProp, mVal);
		vdp(new StringBuffer("[d] adding diff prop=").append(mProp).toString());
		}
	}
return diff;
}

private static void usage()
{
dp("");
dp("Usage :");
dp("\t-v                   - verbose");
dp("\t-d                   - get difference between meta data");
dp("\t-a                   - analyze publication (must also use -m and -s)");
dp("\t-D                   - DEBUG Output");
dp("\t-S                   - Sync destination DB to be 100% the same as source DB");
dp("\t-o <out file>        - send the resulting MetaData to this file");
dp("\t-m <minuend file>    - minuend ('from') MetaData (file)");
dp("\t-s <subtrahend file> - subtrahend MetaData (file)");
dp("\t-F <Source DB>       - publish from this db - requires SilverServer");
dp("\t-T <Destination DB>  - publish to this db - requires SilverServer");
dp("\t-?                   - print this message");
}

/**
 * Prints only when -v was given; dp always prints.
 */
private static void vdp(String s)
{
if (g_verbose)
	System.out.println(s);
}

/**
 * Runs when the class loads, before main calls AGC.initFromApplication; the localhost URL is built
 * once from the path read here.
 */
static
	{
	kS3MetaTablesPath = AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Tables", "SilverStream/Meta/Tables/");
	kS3LocalHostTablesPath = new StringBuffer("http://localhost/").append(kS3MetaTablesPath).append("?access-mode=text").toString();
	}
}
