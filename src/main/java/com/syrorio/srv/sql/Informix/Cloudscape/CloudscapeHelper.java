package com.syrorio.srv.sql.Informix.Cloudscape;

import com.syrorio.srv.dbutil.dbEnv;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Shuts down embedded databases of the Cloudscape line (today's Apache Derby), which run inside
 * the server's process: one database, or the whole engine.
 */
public class CloudscapeHelper
{
	private CloudscapeHelper() {}

	/** Closes the embedded database of env. */
	public static void shutdown(dbEnv env)
	{
		shutdown(env.getJdbcURL() + ";shutdown=true");
	}

	/** Stops the embedded engine and every database it has open. */
	public static void shutdown()
	{
		shutdown("jdbc:derby:;shutdown=true");
	}

	private static void shutdown(String url)
	{
		try {
			DriverManager.getConnection(url).close();
		} catch (SQLException x) {
			// the engine answers a shutdown with an SQLException (08006 or XJ015); nothing else to do
		}
	}
}
