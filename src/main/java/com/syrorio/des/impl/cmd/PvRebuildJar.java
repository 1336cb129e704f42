package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.des.impl.deploy.DeplHelper;
import com.syrorio.des.impl.misc.JarHelper;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.mime.MimeType;

import java.io.PrintStream;
import java.net.URL;
import java.util.Vector;

// This class implements the command for
// rebuild jar feature.
class PvRebuildJar extends AgoProcessor
{
	private AgoRsrcMgr m_ic = Resources.getIC();

	private Vector m_warnings;
	private int m_status;

	public PvRebuildJar()
	{
	}

	public AgoArgument[] getArguments()
	{
		AgoArgument[] args =
		{
			new AgoArgument(0, AgoArgument.TYPE_SERVER),     // server-url, String
			new AgoArgument(1, AgoArgument.TYPE_STRING),     // webbase-name, String
			new AgoArgument(2, AgoArgument.TYPE_STRING),     // jarfile-name, String
			new AgoArgument("?")
		};

		return args;
	}

	public String getCommandDescription()
	{
		return (m_ic.getString(Resources.REBUILD_JAR_DESCRIPTION));
	}

	public int getStatus()
	{
		return m_status;
	}

	public Vector getWarnings()
	{
		return m_warnings;
	}

	public int go(AgoArgument[] args) throws Exception
	{
		super.setArguments(args);

		String server = (String)getArgumentData(0);
		String database = (String)getArgumentData(1);
		String jarName = (String)getArgumentData(2);

		// Perform error check...
		if (StringMisc.isEmpty(server) ||
			StringMisc.isEmpty(database) ||
			StringMisc.isEmpty(jarName))
		{
			throw new AgoUsageException(m_ic.getString(Resources.ERR_REBUILD_JAR_ARGS));
		}

		URL serverURL = new URL(server);
		URL databaseURL = AgoURLHelper.buildUrlWithRelative(
										serverURL,
										database + "/");
		JarHelper jarHelper = new JarHelper(serverURL, databaseURL, m_display);

		// Check if the jar file exists or not.
		if (!jarHelper.doesJarExist(jarName))
		{
			throw new AgoException(null, m_ic, Resources.ERR_REBUILD_JAR_NONEXISTENT, jarName, null);			
		}

		// Verify it is not an imported jar file.
		URL jarMetaURL = JarHelper.getJarMetaLocation(serverURL, database, jarName);
		// Element 0 of the result holds the parsed metadata and element 2 holds the content type.
		// The content type is also passed on to createJAR.
		Object[] result = MetaDataParser.fromURLWithInfo(jarMetaURL, null, null); 
		MetaData jarMeta = (MetaData)result[0];
		String contentType = (String)result[2];
		String exactType = MimeType.getExactType(contentType);
		// Imported jars are refused, so only jars built here get rebuilt.
		if ("application/x-silver-imported-jar".equals(exactType))
		{
			throw new AgoException(null, m_ic, Resources.ERR_REBUILD_JAR_IMPORTED, jarName, null);
		}

		// From here on, -1 is returned unless createJAR succeeds. Exceptions thrown before this
		// line leave m_status unchanged.
		m_status = -1;

		// Update the Uses list for the jar.
		MetaData jarRuntimeMeta = DeplHelper.getRuntimeMetaData(jarMeta);
		// The uses list must be brought up to date before createJAR so the rebuilt jar reflects
		// it.
		DeplHelper.convertUsesJars(jarMeta, jarRuntimeMeta);
		DeplHelper.updateUsesJars(jarMeta,
								  jarRuntimeMeta,
								  null, // ignore production server.
								  databaseURL,
								  null, // all packages and objects under web root.
								  null); // Update all JARs that are imported by objects
		                                 // and package-level jars.

		// Rebuild the jar with the latest uses list.
		if (jarHelper.createJAR(jarName, jarMeta, false, contentType))
		{
			String msg = Resources.getIC().buildMessage(Resources.STR_JAR_REBUILD_SUCCESS, jarName, null);
			m_display.displayStatus(msg);
			m_status = 0;
		}

		// Warnings are set only when go gets this far, and stay null if it throws earlier.
		m_warnings = jarHelper.getWarnings();

		return m_status;
	}

	public void printUsage(PrintStream p)
	{
		p.println(m_ic.buildMessage(Resources.REBUILD_JAR_USAGE, "RebuildJAR", null));
	}
}
