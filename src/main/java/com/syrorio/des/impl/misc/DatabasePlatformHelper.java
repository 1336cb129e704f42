/*
 * Fetches a host's database platform and driver-set metadata tree from the server and answers
 * lookups against it: it lists platform names and driver-set names, builds DesDriverSetDescriptor
 * objects, and checks names and LDS keys. Each host-based query goes through getDatabasePlatforms,
 * which keeps one parsed tree per host name in a static table, so only the first query for a host
 * goes to the server. Sorting for listings rearranges that cached tree and marks the sorted node,
 * so later callers see the sorted order too. Separately, a small table maps three known connection
 * types to driver class names, and that mapping drives adjustJdbcUrl and isOtherConnectionType.
 * main runs one of four queries from the command line.
 */
package com.syrorio.des.impl.misc;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rts.rtsutil.Host;
import com.syrorio.shr.http.UrlStrings;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DatabasePlatformHelper {

	public static final String SS_ODBC_BRIDGE = "SS_ODBC_BRIDGE";
	public static final String SS_ORACLE_JDBC_DRIVER = "SS_ORACLE_JDBC_DRIVER";
	public static final String SS_ORACLE8_JDBC_DRIVER = "SS_ORACLE8_JDBC_DRIVER";
	public static final String OTHER_JDBC_DRIVER = "OTHER_JDBC_DRIVER";

	/**
	 * Each row is {connection type, driver class}. getConnectionType and getJDBCDriver both scan
	 * it from the top with exact string matches, one in each direction.
	 */
	private static final String[][] JDBC_DRIVER_LIST = {
		{SS_ODBC_BRIDGE, "com.syrorio.jdbc.mss.odbc.AgOdbcDriver"},
		{SS_ORACLE_JDBC_DRIVER, "com.syrorio.jdbc.oracle.Driver"},
		{SS_ORACLE8_JDBC_DRIVER, "com.syrorio.jdbc.oracle8.Driver"}
	};
	/**
	 * Flag set on a cached metadata node once its children have been sorted. Because the node is
	 * shared through m_platformsInfo, the sort is done at most once per node, and callers passing
	 * sort=false still get sorted order afterwards.
	 */
	private static final String META_SORTED = "Sorted";

	/**
	 * Maps host name to the parsed driver-set MetaData. No code here removes entries, so each
	 * host's data is fetched once for the life of the process.
	 */
	private static Hashtable m_platformsInfo = new Hashtable();

	/**
	 * Internal utility method that will adjust a JDBC url based on the specified driver set to the default for that
	 * particular database
	 */
	public static void adjustJdbcUrl(DesDriverSetDescriptor desc, String[] databaseInfo) {
		// Only a known driver without the Override flag gets a rewritten URL; for other drivers
		// databaseInfo is left untouched.
		if (!isOtherConnectionType(desc)) {
			String connType = DatabasePlatformHelper.getConnectionType(desc.getDefaultJdbcDriver());
			if (SS_ORACLE_JDBC_DRIVER.equals(connType) || SS_ORACLE8_JDBC_DRIVER.equals(connType)) {
				// Slot 0 holds the data source name that is appended, e.g. "sales" gives
				// "jdbc:sssw:oracle:sales". The array must have at least five elements.
				databaseInfo[3] = new StringBuffer("jdbc:sssw:oracle:").append(databaseInfo[0]).toString();
			} else if (SS_ODBC_BRIDGE.equals(connType)) {
				databaseInfo[3] = new StringBuffer("jdbc:sssw:odbc:").append(databaseInfo[0]).toString();
			} else {
				databaseInfo[3] = new StringBuffer("jdbc:odbc:").append(databaseInfo[0]).toString();
			}

			// Slot 4 is cleared whenever slot 3 is rewritten.
			databaseInfo[4] = "";
		}
	}

	/**
	 * Given a JDBC driver class, return the connection type value
	 */
	public static String getConnectionType(String jdbcDriver) {
		// Matching is exact and case-sensitive; a null jdbcDriver throws NullPointerException, and
		// any unlisted class falls through to OTHER_JDBC_DRIVER.
		for (int i = 0; i < JDBC_DRIVER_LIST.length; ++i) {
			if (jdbcDriver.equals(JDBC_DRIVER_LIST[i][1]))
				return JDBC_DRIVER_LIST[i][0];
		}
		return OTHER_JDBC_DRIVER;
	}

	/**
	 * Return a list of known database platform names from the server
	 */
	public static Enumeration getDatabasePlatformNames(Host host, boolean sort)
			throws AgoSecurityException, AgoUnrecoverableSystemException {
		Vector names = new Vector();
		MetaData dbPlatformsMeta = getDatabasePlatforms(host);
		if (dbPlatformsMeta != null) {
			// sortChildren reorders the cached tree in place, not a copy.
			if (sort && !dbPlatformsMeta.getBooleanValue(META_SORTED, false)) {
				dbPlatformsMeta.sortChildren("Name");
				dbPlatformsMeta.setValue(META_SORTED, new Boolean(true));
			}
			// Walks the top-level children through their sibling links; a tree with no children
			// yields an empty enumeration.
			for (MetaData child = dbPlatformsMeta.getFirstChild(); child != null; child = child.getNextMetaData()) {
				names.addElement(child.getProperty("Name"));
			}
		}

		// The enumeration is over a new Vector, so callers never iterate the cached tree itself.
		return names.elements();
	}

	/**
	 * Internal utility method used to retrieve database driver information from the server, cached per host name
	 */
	private static MetaData getDatabasePlatforms(Host host) throws AgoSecurityException, AgoUnrecoverableSystemException {
		MetaData dbPlatformsMeta = (MetaData)m_platformsInfo.get(host.getName());
		if (dbPlatformsMeta == null) {
			try {
				// The action request is resolved relative to the host's own URL, then parsed
				// straight into a MetaData tree.
				String requestString = UrlStrings.buildActionRequest("SilverStream/Administration", "getDriverSets");
				URL url = AGC.buildRelativeUrl(host.getURL(), requestString);
				dbPlatformsMeta = MetaDataParser.fromURL(url);
				// The result is stored only after a successful parse, so a failed fetch is retried
				// on the next call.
				m_platformsInfo.put(host.getName(), dbPlatformsMeta);
			} catch (Exception ex) {
				// The two declared exception types pass through unchanged; anything else, e.g. an
				// I/O or parse error, is wrapped with the host name in the message.
				if (ex instanceof AgoUnrecoverableSystemException) {
					throw (AgoUnrecoverableSystemException)ex;
				} else if (ex instanceof AgoSecurityException) {
					throw (AgoSecurityException)ex;
				} else {
					// We got some other exception from the server
					throw new AgoUnrecoverableSystemException(ex, Resources.getIC(), Resources.ERROR_GET_DB_PLATFORM_LIST,
							host.getName(), null);
				}
			}
		}

		return dbPlatformsMeta;
	}

	/**
	 * Retrieve the DesDriverSetDescriptor for the specified composite key, which is the LDSKey value
	 */
	public static DesDriverSetDescriptor getDriverSetDescriptor(Host host, String ldsKey)
			throws AgoSecurityException, AgoUnrecoverableSystemException {
		DesDriverSetDescriptor desc = null;

		MetaData dbPlatformsMeta = getDatabasePlatforms(host);
		if (dbPlatformsMeta != null) {
			// Searches DRIVERSET nodes by LDSKey rather than going through a platform first, so
			// the platform name has to come from the parent node.
			MetaData driverSetMeta = dbPlatformsMeta.findChild("DRIVERSET", "LDSKey", ldsKey, true, false);
			if (driverSetMeta != null) {
				// Missing attributes take defaults: SingleDatabase 1 means dual mode is not
				// enforced, and Override 0 means no custom driver. Only exactly 0 and exactly 1
				// turn the flags on, so Override=2 gives false.
				int dualModeFlag = driverSetMeta.getIntValue("SingleDatabase", 1);
				int usesCustomJdbcDriver = driverSetMeta.getIntValue("Override", 0);
				MetaData platformMeta = driverSetMeta.getParentMetaData();
				// Falls back to an empty platform name when the matched node has no parent.
				String platformName = (platformMeta != null) ? platformMeta.getStringValue("Name") : "";
				desc = new DesDriverSetDescriptor(
						platformName, driverSetMeta.getStringValue("DriverSet"),
						driverSetMeta.getStringValue("LDSKey"), driverSetMeta.getStringValue("JdbcDriver"),
						driverSetMeta.getStringValue("DBDriver"), driverSetMeta.getStringValue("Hint"),
						(dualModeFlag == 0), (usesCustomJdbcDriver == 1));
			}
		}

		return desc;
	}

	/**
	 * Retrieve the DesDriverSetDescriptor for the specified composite key, which is the platform name and driver set
	 * name
	 */
	public static DesDriverSetDescriptor getDriverSetDescriptor(Host host, String platformName, String driverSet)
			throws AgoSecurityException, AgoUnrecoverableSystemException {
		DesDriverSetDescriptor desc = null;

		MetaData dbPlatformsMeta = getDatabasePlatforms(host);
		if (dbPlatformsMeta != null) {
			// Two-step lookup: the platform by Name, then the driver set among that platform's
			// children.
			MetaData platformMeta = dbPlatformsMeta.findChild("PLATFORM", "Name", platformName, false, false);
			if (platformMeta != null) {
				MetaData driverSetMeta = platformMeta.findChild("DRIVERSET", "DriverSet", driverSet);
				if (driverSetMeta != null) {
					int dualModeFlag = driverSetMeta.getIntValue("SingleDatabase", 1);
					int usesCustomJdbcDriver = driverSetMeta.getIntValue("Override", 0);
					// Platform and driver-set names are the caller's arguments, not values read
					// back from the node.
					desc = new DesDriverSetDescriptor(
							platformName, driverSet,
							driverSetMeta.getStringValue("LDSKey"), driverSetMeta.getStringValue("JdbcDriver"),
							driverSetMeta.getStringValue("DBDriver"), driverSetMeta.getStringValue("Hint"),
							(dualModeFlag == 0), (usesCustomJdbcDriver == 1));
				}
			}
		}

		return desc;
	}

	/**
	 * Return a list of driver set names for a database platform
	 */
	public static Enumeration getDriverSets(Host host, String platformName, boolean sort)
			throws AgoSecurityException, AgoUnrecoverableSystemException {
		Vector driverSets = new Vector();
		MetaData dbPlatformsMeta = getDatabasePlatforms(host);
		if (dbPlatformsMeta != null) {
			MetaData setsMeta = dbPlatformsMeta.findChild("PLATFORM", "Name", platformName, false, false);
			if (setsMeta != null) {
				// The sort and the Sorted flag apply to this platform node only, ordering its
				// driver sets by the DriverSet property.
				if (sort && !setsMeta.getBooleanValue(META_SORTED, false)) {
					setsMeta.sortChildren("DriverSet");
					setsMeta.setValue(META_SORTED, new Boolean(true));
				}
				for (MetaData child = setsMeta.getFirstChild(); child != null; child = child.getNextMetaData()) {
					driverSets.addElement(child.getProperty("DriverSet"));
				}
			}
		}

		return driverSets.elements();
	}

	/**
	 * Given a connection type, return the JDBC driver class
	 */
	public static String getJDBCDriver(String databaseType) {
		// Reverse of getConnectionType; OTHER_JDBC_DRIVER and unknown types return null, and a
		// null argument throws NullPointerException.
		for (int i = 0; i < JDBC_DRIVER_LIST.length; ++i) {
			if (databaseType.equals(JDBC_DRIVER_LIST[i][0]))
				return JDBC_DRIVER_LIST[i][1];
		}
		return null;
	}

	/**
	 * Determine if the descriptor's JDBC driver is a "known" or "other" jdbc driver
	 */
	public static boolean isOtherConnectionType(DesDriverSetDescriptor desc) {
		String connType = DatabasePlatformHelper.getConnectionType(desc.getDefaultJdbcDriver());
		// A known driver still counts as "other" when the Override flag is set; for example, the
		// Oracle driver with Override=1 returns true, so adjustJdbcUrl leaves its URL alone.
		return (OTHER_JDBC_DRIVER.equals(connType) || desc.usesCustomJdbcDriver());
	}

	/**
	 * Check to see if a database platform name is known
	 */
	public static boolean isValidDatabasePlatform(Host host, String platformName)
			throws AgoSecurityException, AgoUnrecoverableSystemException {
		boolean isValid = false;
		MetaData dbPlatformsMeta = getDatabasePlatforms(host);
		if (dbPlatformsMeta != null) {
			MetaData setsMeta = dbPlatformsMeta.findChild("PLATFORM", "Name", platformName, false, false);
			isValid = (setsMeta != null);
		}
		return isValid;
	}

	/**
	 * Check to see if a driver set name is valid
	 */
	public static boolean isValidDriverSet(Host host, String platformName, String driverSet)
			throws AgoSecurityException, AgoUnrecoverableSystemException {
		boolean isValid = false;
		MetaData dbPlatformsMeta = getDatabasePlatforms(host);
		if (dbPlatformsMeta != null) {
			// Uses the same platform lookup as getDriverSets, so a valid driver set implies a
			// valid platform.
			MetaData setsMeta = dbPlatformsMeta.findChild("PLATFORM", "Name", platformName, false, false);
			isValid = (setsMeta != null);
			if (isValid) {
				MetaData driverSetMeta = setsMeta.findChild("DRIVERSET", "DriverSet", driverSet);
				isValid = (driverSetMeta != null);
			}
		}
		return isValid;
	}

	/**
	 * Check to see if an LDS key value is valid
	 */
	public static boolean isValidLdsKey(Host host, String ldsKey) throws AgoSecurityException, AgoUnrecoverableSystemException {
		boolean isValid = false;
		MetaData dbPlatformsMeta = getDatabasePlatforms(host);
		if (dbPlatformsMeta != null) {
			MetaData driverSetMeta = dbPlatformsMeta.findChild("DRIVERSET", "LDSKey", ldsKey, true, false);
			isValid = (driverSetMeta != null);
		}
		return isValid;
	}

	/**
	 * Expected arguments: server spec, command name, then the command's own arguments (platform,
	 * driver set or LDS key).
	 */
	public static void main(String[] args) {
		// Init the AGC library
		AGC.initFromApplication(null, null, args);

		// Get the command line
		AgoCmdLine cmdLine = AgoCmdLine.getCmdLine(args, null, null);

		try {
			String serverSpec = cmdLine.getArgString(0);
			String which = cmdLine.getArgString(1);
			Host host = Host.fromName(serverSpec);

			// Command names are matched case-insensitively.
			if ("getDatabasePlatformNames".equalsIgnoreCase(which)) {
				System.out.println(Resources.getIC().getString(Resources.STR_ENUMERATING_DB_PLATFORMS));
				String platform;
				// Requests sorted output, which also marks the cached platform node as sorted.
				for (Enumeration e = getDatabasePlatformNames(host, true); e.hasMoreElements(); ) {
					platform = (String)e.nextElement();
					System.out.println(Resources.getIC().buildMessage(Resources.STR_PLATFORM, platform, null));
				}

			} else if ("getDriverSets".equalsIgnoreCase(which)) {
				String platform = cmdLine.getArgString(2);
				System.out.println(Resources.getIC().buildMessage(Resources.STR_ENUMERATING_DRIVER_SETS, platform, null));
				String set;
				for (Enumeration e = getDriverSets(host, platform, true); e.hasMoreElements(); ) {
					set = (String)e.nextElement();
					System.out.println(Resources.getIC().buildMessage(Resources.STR_SET, set, null));
				}

			} else if ("getDescBySet".equalsIgnoreCase(which)) {
				String platform = cmdLine.getArgString(2);
				String driverSet = cmdLine.getArgString(3);
				System.out.println(Resources.getIC().buildMessage(Resources.STR_GETTING_DESCRIPTOR, platform, driverSet));
				// A null descriptor means either the platform or the driver set was not found; the
				// message names only the driver set.
				DesDriverSetDescriptor desc = getDriverSetDescriptor(host, platform, driverSet);
				if (desc == null) {
					System.out.println(Resources.getIC().buildMessage(Resources.STR_NO_DESCRIPTOR, driverSet, null));
				} else {
					System.out.println(Resources.getIC().getString(Resources.STR_DESCRIPTOR));
					System.out.println(desc.getSummaryString());
				}

			} else if ("getDescByKey".equalsIgnoreCase(which)) {
				String ldsKey = cmdLine.getArgString(2);
				DesDriverSetDescriptor desc = getDriverSetDescriptor(host, ldsKey);
				if (desc == null) {
					System.out.println(Resources.getIC().buildMessage(Resources.STR_NO_DESCRIPTOR, ldsKey, null));
				} else {
					System.out.println(Resources.getIC().getString(Resources.STR_DESCRIPTOR));
					System.out.println(desc.getSummaryString());
				}

			} else {
				// An unknown command is thrown into the same catch as lookup failures, so it too
				// ends in a printed stack trace.
				throw new Exception(Resources.getIC().getString(Resources.ERR_INVALID_COMMAND));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
