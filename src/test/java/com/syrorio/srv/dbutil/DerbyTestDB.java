package com.syrorio.srv.dbutil;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;

import java.io.File;

/**
 * An embedded Derby database of its own for a test, in the temporary directory, reached
 * through the platform list that ships with the main code.
 */
public class DerbyTestDB
{
	static int g_count;

	/** The environment of a new database, created on first connect. */
	public static dbEnv create(String name) throws Exception
	{
		AgDBMSPlatformMgr.initialize("platforms.dbl");
		File dir = new File(System.getProperty("java.io.tmpdir"), "agtest-" + System.nanoTime() + "-" + (g_count++) + "-" + name);
		return dbEnv.create(name, null, null, "CloudscapeEmbeddedDriver", "jdbc:derby:" + dir.getPath(), null, ";create=true");
	}

	public static AgConnection connect(dbEnv env) throws Exception
	{
		return AgConnectionFactory.create(env, false);
	}
}
