/*
 * Client-side administration proxy for one named database resource on a server. It builds the
 * resource URL from the server URL, exposes a fixed set of connection properties, and talks to the
 * server by GET and POST of MetaData documents. Property and permission edits are not written at
 * once: setProperties, setProperty and setPermissions register them with the inherited change
 * manager, and saveChanges asks it to fire them, while doSetProperties and doSetPermissions
 * perform the actual writes. Reads come from the cached m_props bag, which getProperties refills
 * from the server. Table-list analysis keeps its request in m_modifyTableListMeta so that a later
 * commitTableListChanges can resend it, so analysis must run first.
 */
package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.acl.AgoPermission;
import com.syrorio.rts.adminapi.AgiAdmDatabase;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminapi.AgiAdmSession;
import com.syrorio.rts.adminapi.AgoAdmTableListChanges;
import com.syrorio.rts.adminapi.AgoAdmTableSubset;
import com.syrorio.shr.http.UrlStrings;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Container node whose children are the fixed content directories of the database plus, when
 * asked, extra directories listed by the server.
 */
public class PvAdmDatabase
	extends PvAdmContainer
	implements AgiAdmDatabase, PiAdmAllowsPropertyChanges,
		PiAdmAllowsPermissionsChanges {

	/**
	 * Location string read from the ini setting at construction, with the given fallback default.
	 */
	private String						m_ambryAdministration;
	/**
	 * Request MetaData built by the latest analyzeTableListChanges call; commitTableListChanges
	 * resends it and sets it back to null once the post succeeds, so a commit with no prior
	 * analysis fails.
	 */
	private MetaData					m_modifyTableListMeta;
	/**
	 * Validator built from g_propsMap that decides which names exist, which are read-only or
	 * write-only, and which value types each accepts.
	 */
	private PvAdmPropertyMgr			m_propMgr;

	/**
	 * Flat table of triples: property name, access mode, value type. The constructor reads it
	 * three entries at a time, so its length must stay a multiple of three. The names must match
	 * the keys dbPropsFromMetaData writes, because getProperty looks them up in that bag. The
	 * s-prefixed entries describe the shadowed connection and are filled only when the server
	 * reports Shadowed as true.
	 */
	private static final Object[] g_propsMap = {
		// Exposed properties for a PvAdmDatabase.
		//
	    "DBName", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
		"DBUser", PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
		"DBPassword", PvAdmProperty.WRITE_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
		"JDBCURL", PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
		"JDBCURLattr", PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
		"JDBCDriver", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
		"LDSKey", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
		"DBDriver", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
		"MinConns", PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"MaxConns", PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"IsShadowed", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
		"sDBName", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
		"sDBUser", PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
		"sDBPassword", PvAdmProperty.WRITE_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
		"sJDBCURL", PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
		"sJDBCURLattr", PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
		"sJDBCDriver", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
		"sLdsKey", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
		"sDBDriver", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
		"sMinConns", PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"sMAxConns", PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_INTEGER,
        "UniqueId", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING
	} ;


	/**
	 * Returns a new PvAdmDatabase object based on ambry name and ambry
	 * server.
	 * The ambry name must match the Database resource name as known to the
	 * server.
	 *
     * @param name ambry name
     * @param server ambry server
	 * @exception AgoApplicationException Indicates that the resource name is null or empty.
	 */
	PvAdmDatabase(String name, AgiAdmServer server) {

		super() ;

		// A null or empty name is refused with message 1 before any URL is built, since the name
		// becomes the last path segment of the resource URL.
		if (StringMisc.isEmpty(name)) {
			throw new AgoApplicationException(null, m_IC, 1) ;
		}

		// The name is HTTP-escaped before it is resolved against the server URL, so a name
		// containing spaces yields an encoded path segment.
		URL url = AGC.buildRelativeUrl(server.getURL(),
			AgoHTTPHelper.escape(name)) ;
		// Hands name, the fixed type Database, the URL and the server to the inherited init; later
		// methods read m_name, m_type, m_url and m_server.
		init(name, "Database", url, server) ;
		m_ambryAdministration =
			AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Admin",
			"SilverStream/Administration") ;

		// One property per triple: the 66-entry table gives 22 properties.
		PvAdmProperty[] props = new PvAdmProperty[g_propsMap.length / 3] ;
		int i = 0 ;
		int j = 0 ;
		// i walks the table in steps of three while j counts properties. The second and third
		// entries of each triple are cast to Integer, so they must be boxed ints.
		while (i < g_propsMap.length) {
			props[j] = new PvAdmProperty((String)g_propsMap[i],
											((Integer)g_propsMap[i + 1]).intValue(),
											((Integer)g_propsMap[i + 2]).intValue()) ;
			i += 3 ;
			j++ ;
		}
		// Exact-match mode is passed for each of the three match settings, with null for the two
		// value slots between them.
		m_propMgr = new PvAdmPropertyMgr(props, PvAdmPropertyMgr.MATCH_EQ,
			null, PvAdmPropertyMgr.MATCH_EQ, null,
			PvAdmPropertyMgr.MATCH_EQ) ;

	}


	/**
	 * Turns the server's analysis reply into an AgoAdmTableListChanges. Each of the six
	 * string-array entries becomes a Vector only when it is present and non-empty; otherwise that
	 * slot stays null, so callers must treat null and empty alike. A null reply gives a null
	 * result.
	 */
	private AgoAdmTableListChanges analysisFromMetaData(MetaData meta) {

		AgoAdmTableListChanges changes = null ;
		String[] strs = null ;
		Vector invalidTableNames = null ;
		Vector unresolvedPatterns = null ;
		Vector deletionsNames = null ;
		Vector deletionsPatterns = null ;
		Vector additionsNames = null ;
		Vector additionsPatterns = null ;
		if (meta != null) {
			// Get the vectors

			// Invalid table names:
			strs = meta.getStringArrayValue("InvalidTableNames") ;
			if (strs != null && strs.length > 0) {
				invalidTableNames =	StringMisc.stringArrayToVector(strs) ;
			}
			// Un-resolved patterns:
			strs = meta.getStringArrayValue("PatternsNotResolved") ;
			if (strs != null && strs.length > 0) {
				unresolvedPatterns = StringMisc.stringArrayToVector(strs) ;
			}
			// Table names marked for deletion:
			strs =
				meta.getStringArrayValue("TableListNameDeletions") ;
			if (strs != null && strs.length > 0) {
				deletionsNames = StringMisc.stringArrayToVector(strs) ;
			}
			// Table names marked for addition:
			strs =
				meta.getStringArrayValue("TableListNameAdditions") ;
			if (strs != null && strs.length > 0) {
				additionsNames = StringMisc.stringArrayToVector(strs) ;
			}
			// Table name patterns marked for deletion:
			strs =
				meta.getStringArrayValue("TableListNamePatternDeletions") ;
			if (strs != null && strs.length > 0) {
				deletionsPatterns = StringMisc.stringArrayToVector(strs) ;
			}
			// Table name patterns marked for addition:
			strs =
				meta.getStringArrayValue("TableListNamePatternAdditions") ;
			if (strs != null && strs.length > 0) {
				additionsPatterns = StringMisc.stringArrayToVector(strs) ;
			}

			// Built even when all six lists are null, so any non-null reply gives a non-null
			// result.
			changes = new AgoAdmTableListChanges(invalidTableNames,
				unresolvedPatterns, deletionsNames, deletionsPatterns,
				additionsNames, additionsPatterns) ;
		}

		return changes ;

	}


	/**
	 * {@inheritDoc} <p>
	 */
	public AgoAdmTableListChanges analyzeTableListChanges(String[] tableList,
		String[] tableListPatterns, boolean bCommitIfOk)
		throws AgoUnrecoverableSystemException, AgoSecurityException {

		AgoAdmTableListChanges analysis = null ;
		int i = 0 ;

		// Null and zero-length arrays are treated the same for both inputs.
		boolean bListEmpty = (tableList == null || tableList.length == 0) ;
		boolean bNoPatterns = (tableListPatterns == null ||
								tableListPatterns.length == 0) ;
		if (!bNoPatterns) {
			// Check for valid patterns if any have been specified.
			//
			for (i = 0; i < tableListPatterns.length; i++) {
				// Each pattern must contain at least one of the wildcard characters % or _. For
				// example, CUST% passes, but CUSTOMERS is rejected with message 165 before any
				// request is built.
				if (tableListPatterns[i].indexOf("%") == -1 &&
					tableListPatterns[i].indexOf("_") == -1) {
					throw new AgoApplicationException(null, m_IC, 165,
						tableListPatterns[i], null) ;
				}
			}
		}

		try {
			// Construct the metadata object to send up.

			// Construct Outer metadata:
			m_modifyTableListMeta = new MetaData() ;
			// The outer MetaData is the object kept for commitTableListChanges, and its single
			// DATABASE child carries the lists.
			MetaData tablesMeta = m_modifyTableListMeta.addChild() ;
			tablesMeta.setType("DATABASE") ;
			// Add <TableNameList> value if any:
			if (!bListEmpty) {
				tablesMeta.setProperty("TableNameList", tableList) ;
			}
			// Add patterns if any:
			if (!bNoPatterns) {
				// When names are given without patterns, only TableNameList is sent; the pair of
				// empty arrays below is used only when both inputs are empty.
				tablesMeta.setProperty("TableNamePattern", tableListPatterns) ;
			}
			else {
				// With neither names nor patterns, send both empty.
				if (bListEmpty) {
					tablesMeta.setProperty("TableNameList", new String[] {}) ;
					tablesMeta.setProperty("TableNamePattern", new String[] {}) ;
				}
			}

			// Construct the URL to send the metadata to:
			String action = "?action=analyzetablelistchanges" ;
			if (bCommitIfOk) {
				// With commit, the query becomes ?action=analyzetablelistchanges&commit=yes,
				// resolved against the database URL.
				action = new StringBuffer(action).append("&commit=yes").toString() ;
			}
			URL url = AgoURLHelper.buildUrlWithRelative(m_url, action) ;
			String ctype =
				"text/x-silver-metadata;resource-class=com.syrorio.srv.resources.AgWebbaseResource" ;
			// The reply is parsed by analysisFromMetaData, so a null reply leaves the result null.
			MetaData meta = PvAdmElement.postUploadMetaReturn(url, ctype,
								m_modifyTableListMeta) ;
			// Assign any resulting table lists to the analysis:
			analysis = analysisFromMetaData(meta) ;

		}
		catch (Exception ex) {
			// 167 is also the message commitTableListChanges reports with, so a failed
			// analyze-and-commit and a failed explicit commit are reported alike.
			int msgID = 166 ;
			if (bCommitIfOk) {
				msgID = 167 ;
			}
			PvAdmHelper.handleException(ex, m_IC, msgID, m_name, null) ;
		}

		return analysis ;

	}


	/**
	 * Resends the request stored by the latest analyzeTableListChanges to the commit action.
	 * Calling it twice in a row fails the second time, because a successful post clears the stored
	 * request.
	 */
	public void commitTableListChanges()
		throws AgoUnrecoverableSystemException, AgoSecurityException {

		try {
			if (m_modifyTableListMeta == null) {
				// Thrown inside the try, so this error also passes through handleException with
				// message 167.
				throw new AgoApplicationException(null, m_IC, 169,
					m_name, null) ;
			}
			String action = "?action=committablelistchanges" ;
			URL url = AgoURLHelper.buildUrlWithRelative(m_url, action) ;
			String ctype =
				"text/x-silver-metadata;resource-class=com.syrorio.srv.resources.AgWebbaseResource" ;
			PvAdmElement.postUploadMeta(url, ctype, m_modifyTableListMeta) ;

			// Reached only when the post did not throw, so a failed commit keeps the request for
			// another attempt.
			m_modifyTableListMeta = null ; // Clean up
		}
		catch (Exception ex) {
		    PvAdmHelper.handleException(ex, m_IC, 167, m_name, null, true) ;
		}


	}


	/**
	 * Maps one of six fixed names to a PvAdmDirectory whose type equals its name. Any other name,
	 * including an extra directory found by getChildren, is refused with message 97 and reported
	 * under message 67. The match is exact and case-sensitive.
	 */
	protected PvAdmElement createChildObject(String name, String type)
		throws AgoUnrecoverableSystemException, AgoSecurityException {

		PvAdmElement element = null ;
		try {
			if (name.equals("Tables")) { // Predetermined names
				element = new PvAdmDirectory("Tables", "Tables", m_name, null, m_server) ;
			}
			else if (name.equals("Forms")) {
				element = new PvAdmDirectory("Forms", "Forms", m_name, null, m_server) ;
			}
			else if (name.equals("Views")) {
				element = new PvAdmDirectory("Views", "Views", m_name, null, m_server) ;
			}
			else if (name.equals("EJB JARs & Media")) {
				element = new PvAdmDirectory("EJB JARs & Media", "EJB JARs & Media", m_name, null, m_server) ;
			}
			else if (name.equals("Pages")) {
				element = new PvAdmDirectory("Pages", "Pages", m_name, null, m_server) ;
			}
			else if (name.equals("Objects")) {
				element = new PvAdmDirectory("Objects", "Objects", m_name, null, m_server) ;
			}
			else {
				throw new AgoApplicationException(null, m_IC, 97) ;
			}
		}
		catch (Exception ex) {
			PvAdmHelper.handleException(ex,	m_IC, 67, true) ;
		}

		return element ;

	}


	// Public static methods to restructure properties from/to a MetaData
	// object.
	//
	public final static Hashtable dbPropsFromMetaData(MetaData meta) {

		// Delegates with bSetDefaults true, so absent string properties come back as empty
		// strings.
		return dbPropsFromMetaData(meta, true) ;

	}


	/**
	 * Translates server property names into the client names of g_propsMap; for example, JdbcURL
	 * becomes JDBCURL and sUser becomes sDBUser. With bSetDefaults, a missing string property gets
	 * an empty string and a missing Shadowed becomes false, but password and connection-count
	 * entries are never defaulted and may be absent. A null meta returns an empty table.
	 */
	public final static Hashtable dbPropsFromMetaData(MetaData meta,
		boolean bSetDefaults) {

		boolean bShadowed = false ;
		Object obj = null ;
		Hashtable dbProps = new Hashtable() ;
		if (meta != null) {

			// Is this thing shadowed?
			if ((obj = meta.getProperty("Shadowed")) != null) {
				dbProps.put("IsShadowed", obj) ;
				// Shadowed must arrive as a Boolean or this cast throws ClassCastException; its
				// value decides whether the s-prefixed block below runs.
				bShadowed = ((Boolean)obj).booleanValue() ;
			}
			else {
				if (bSetDefaults) {
					dbProps.put("IsShadowed", Boolean.FALSE) ;
				}
			}

			// DBName
			if ((obj = meta.getProperty("Name")) != null) {
				dbProps.put("DBName", obj) ;
			}
			else {
				if (bSetDefaults) {
					dbProps.put("DBName", "") ;
				}
			}

			// DBUser
			if ((obj = meta.getProperty("User")) != null) {
				dbProps.put("DBUser", obj) ;
			}
			else {
				if (bSetDefaults) {
					dbProps.put("DBUser", "") ;
				}
			}

			// DBPassword
			if ((obj = meta.getProperty("Passwd")) != null) {
				// No default for the password: when the server omits it, the key is simply absent.
				dbProps.put("DBPassword", obj) ;
			}

			// JDBCURL
			if ((obj = meta.getProperty("JdbcURL")) != null) {
				dbProps.put("JDBCURL", obj) ;
			}
			else {
				if (bSetDefaults) {
					dbProps.put("JDBCURL", "") ;
				}
			}

			// JDBCURLattr
			if ((obj = meta.getProperty("JdbcURLAttr")) != null) {
				dbProps.put("JDBCURLattr", obj) ;
			}
			else {
				if (bSetDefaults) {
					dbProps.put("JDBCURLattr", "") ;
				}
			}

			// JDBCDriver
			if ((obj = meta.getProperty("JdbcDriver")) != null) {
				dbProps.put("JDBCDriver", obj) ;
			}
			else {
				if (bSetDefaults) {
					dbProps.put("JDBCDriver", "") ;
				}
			}

			// LDSKey
			if ((obj = meta.getProperty("LDSKey")) != null) {
				dbProps.put("LDSKey", obj) ;
			}
			else {
				if (bSetDefaults) {
					dbProps.put("LDSKey", "") ;
				}
			}

			// DBDriver
			if ((obj = meta.getProperty("DBDriver")) != null) {
				dbProps.put("DBDriver", obj) ;
			}
			else {
				if (bSetDefaults) {
					dbProps.put("DBDriver", "") ;
				}
			}

			// MinConns
			if ((obj = meta.getProperty("MinConns")) != null) {
				// The counts are copied as whatever object the server sent, with no default.
				dbProps.put("MinConns", obj) ;
			}

			// MaxConns
			if ((obj = meta.getProperty("MaxConns")) != null) {
				dbProps.put("MaxConns", obj) ;
			}

			// UniqueId
			if ((obj = meta.getProperty("UUID")) != null) {
				dbProps.put("UniqueId", obj) ;
			}
			else {
				if (bSetDefaults) {
				    dbProps.put("UniqueId", "") ;
				}
			}

			// If shadowed, add shadowed properties as well:
			if (bShadowed) {

				// shadowed DBName
				if ((obj = meta.getProperty("sDBName")) != null) {
					// This block runs only when Shadowed was present and true, so an unshadowed
					// database yields no s-prefixed keys even with bSetDefaults.
					dbProps.put("sDBName", obj) ;
				}
				else {
					if (bSetDefaults) {
						dbProps.put("sDBName", "") ;
					}
				}

				// shadowed DBUser
				if ((obj = meta.getProperty("sUser")) != null) {
					// Server name sUser maps to client key sDBUser, while sLdsKey and sMAxConns
					// keep the same spelling on both sides.
					dbProps.put("sDBUser", obj) ;
				}
				else {
					if (bSetDefaults) {
						dbProps.put("sDBUser", "") ;
					}
				}

				// shadowed DBPassword
				if ((obj = meta.getProperty("sPasswd")) != null) {
					dbProps.put("sDBPassword", obj) ;
				}


				// shadowed JDBCURL
				if ((obj = meta.getProperty("sJdbcURL")) != null) {
					dbProps.put("sJDBCURL", obj) ;
				}
				else {
					if (bSetDefaults) {
						dbProps.put("sJDBCURL", "") ;
					}
				}

				// shadowed JDBCURLattr
				if ((obj = meta.getProperty("sJdbcURLAttr")) != null) {
					dbProps.put("sJDBCURLattr", obj) ;
				}
				else {
					if (bSetDefaults) {
						dbProps.put("sJDBCURLattr", "") ;
					}
				}

				// shadowed JDBCDriver
				if ((obj = meta.getProperty("sJdbcDriver")) != null) {
					dbProps.put("sJDBCDriver", obj) ;
				}
				else {
					if (bSetDefaults) {
						dbProps.put("sJDBCDriver", "") ;
					}
				}

				// shadowed LDSKey
				if ((obj = meta.getProperty("sLdsKey")) != null) {
					dbProps.put("sLdsKey", obj) ;
				}
				else {
					if (bSetDefaults) {
						dbProps.put("sLdsKey", "") ;
					}
				}

				// shadowed DBDriver
				if ((obj = meta.getProperty("sDBDriver")) != null) {
					dbProps.put("sDBDriver", obj) ;
				}
				else {
					if (bSetDefaults) {
						dbProps.put("sDBDriver", "") ;
					}
				}

				// shadowed MinConns
				if ((obj = meta.getProperty("sMinConns")) != null) {
					dbProps.put("sMinConns", obj) ;
				}

				// shadowed MAxConns
				if ((obj = meta.getProperty("sMAxConns")) != null) {
					dbProps.put("sMAxConns", obj) ;
				}

			}


		}
		// A new table on each call; getProperties stores it as the cache.
		return dbProps ;

	}


	/**
	 * Reverse of dbPropsFromMetaData: client keys become server names, and only non-null entries
	 * are written, so a partial change bag produces a partial MetaData. Values are cast to String,
	 * Integer or Boolean according to their key, so a value of another type throws
	 * ClassCastException; internalSetProperties checks types before calling this. A null table
	 * gives an empty MetaData.
	 */
	public final static MetaData dbPropsToMetaData(Hashtable dbProps) {

		String tmpstr = null ;
		Integer tmpint = null ;
		MetaData meta = new MetaData() ;
		if (dbProps != null) {

			// IsShadowed > Shadowed
			Boolean isshadowed = (Boolean)dbProps.get("IsShadowed") ;
			if (isshadowed != null) {
				meta.setProperty("Shadowed", isshadowed) ;
			}
			// DBDriver
			tmpstr = (String)dbProps.get("DBDriver") ;
			if (tmpstr != null) {
				meta.setProperty("DBDriver", tmpstr) ;
			}
			// DBName > Name
			tmpstr = (String)dbProps.get("DBName") ;
			if (tmpstr != null) {
				meta.setProperty("Name", tmpstr) ;
			}
			// DBUser > User
			tmpstr = (String)dbProps.get("DBUser") ;
			if (tmpstr != null) {
				meta.setProperty("User", tmpstr) ;
			}
			// DBPassword > Passwd
			tmpstr = (String)dbProps.get("DBPassword") ;
			if (tmpstr != null) {
				meta.setProperty("Passwd", tmpstr) ;
			}
			// JDBCURL > JdbcURL
			tmpstr = (String)dbProps.get("JDBCURL") ;
			if (tmpstr != null) {
				meta.setProperty("JdbcURL", tmpstr) ;
			}
			// JDBCURLattr > JdbcURLAttr
			tmpstr = (String)dbProps.get("JDBCURLattr") ;
			if (tmpstr != null) {
				meta.setProperty("JdbcURLAttr", tmpstr) ;
			}
			// JDBCDriver > JdbcDriver
			tmpstr = (String)dbProps.get("JDBCDriver") ;
			if (tmpstr != null) {
				meta.setProperty("JdbcDriver", tmpstr) ;
			}
			// LDSKey
			tmpstr = (String)dbProps.get("LDSKey") ;
			if (tmpstr != null) {
				meta.setProperty("LDSKey", tmpstr) ;
			}
			// MinConns
			tmpint = (Integer)dbProps.get("MinConns") ;
			if (tmpint != null) {
				meta.setProperty("MinConns", tmpint) ;
			}
			// MaxConns
			tmpint = (Integer)dbProps.get("MaxConns") ;
			if (tmpint != null) {
				meta.setProperty("MaxConns", tmpint) ;
			}
			// UniqueId > UUID
			tmpstr = (String)dbProps.get("UniqueId") ;
			if (tmpstr != null) {
				meta.setProperty("UUID", tmpstr) ;
			}
			
			// If shadowed, do shadowed props as well:
			if (isshadowed != null && isshadowed.booleanValue()) {
				// sDBDriver > sDBDriver
				tmpstr = (String)dbProps.get("sDBDriver") ;
				// Shadowed keys are written only when the bag itself carries IsShadowed as true;
				// for example, a bag holding sDBUser without IsShadowed sends nothing for it.
				if (tmpstr != null) {
					meta.setProperty("sDBDriver", tmpstr) ;
				}
				// sDBName > sDBName
				tmpstr = (String)dbProps.get("sDBName") ;
				if (tmpstr != null) {
					meta.setProperty("sDBName", tmpstr) ;
				}
				// sDBUser > sUser
				tmpstr = (String)dbProps.get("sDBUser") ;
				if (tmpstr != null) {
					meta.setProperty("sUser", tmpstr) ;
				}
				// sDBPassword > sPasswd
				tmpstr = (String)dbProps.get("sDBPassword") ;
				if (tmpstr != null) {
					meta.setProperty("sPasswd", tmpstr) ;
				}
				// sJDBCURL > sJdbcURL
				tmpstr = (String)dbProps.get("sJDBCURL") ;
				if (tmpstr != null) {
					meta.setProperty("sJdbcURL", tmpstr) ;
				}
				// sJDBCURLattr > sJdbcURLAttr
				tmpstr = (String)dbProps.get("sJDBCURLattr") ;
				if (tmpstr != null) {
					meta.setProperty("sJdbcURLAttr", tmpstr) ;
				}
				// sJDBCDriver > sJdbcDriver
				tmpstr = (String)dbProps.get("sJDBCDriver") ;
				if (tmpstr != null) {
					meta.setProperty("sJdbcDriver", tmpstr) ;
				}
				// sLdsKey
				tmpstr = (String)dbProps.get("sLdsKey") ;
				if (tmpstr != null) {
					meta.setProperty("sLdsKey", tmpstr) ;
				}
				// sMinConns
				tmpint = (Integer)dbProps.get("sMinConns") ;
				if (tmpint != null) {
					meta.setProperty("sMinConns", tmpint) ;
				}	
				// sMAxConns
				tmpint = (Integer)dbProps.get("sMAxConns") ;
				if (tmpint != null) {
					meta.setProperty("sMAxConns", tmpint) ;
				}
			}
			
		}	
		return meta ;

	}


	/**
	 * Deletes an ambry in the repository.
	 *
	 * @exception AgoUnrecoverableSystemException Wraps any non-ambry
	 * exception generated during deletion.
	 * @exception AgoSecurityException Indicates that client
	 * authentication or authorization failed during deletion.
	 */
	public void delete() throws AgoUnrecoverableSystemException,
		AgoSecurityException {

		URL url = getURL() ;
		try {
			// Failures are reported through handleException with message 70 and the true flag.
			AgoURLHelper.deleteURL(url) ;
		}
		catch (Exception ex) {
			PvAdmHelper.handleException(ex, m_IC, 70, true) ;
		}
		return ;

	}


	public void doSetPermissions(Hashtable perms, URL url, String name)
		throws AgoUnrecoverableSystemException, AgoSecurityException {

		// The url and name correspond to the pair that setPermissions registers with its change.
		internalSetPermissions(perms, url, name) ;

	}


	public void doSetProperties(Hashtable props)
		throws AgoUnrecoverableSystemException, AgoSecurityException {

		// Performs the validated server write for a bag of property changes.
		internalSetProperties(props) ;

	}


    /**
     * {@inheritDoc} <p>
     *
     * Objects are equal if their unique names are equal.
     *
     */
	public boolean equals(Object obj) {

		// Identity is the string from getUniqueName, which combines class, name, type and server;
		// hashCode uses the same string, so equal objects share a hash.
		boolean eq = false ;

		// A subclass instance with the same name is not equal, because getClass().getName() is
		// part of the unique name.
		if (obj != null && obj instanceof PvAdmDatabase) {

			PvAdmDatabase info = (PvAdmDatabase)obj ;

			if (getUniqueName().equals(info.getUniqueName())) {
				eq = true ;
			}
		}

		return eq ;

	}


	/**
	 * Starts with the six fixed directories in the order Tables, Forms, Views, EJB JARs & Media,
	 * Objects, Pages.
	 */
	public Enumeration getChildren(int flags)
		throws AgoUnrecoverableSystemException, AgoSecurityException {

		String contentType = null ;
		String name = null ;
		Hashtable info = null ;

		Vector v = new Vector() ;
		try {

			// Add top level  ambries:
			//
			v.addElement( new PvAdmDirectory("Tables",
							"Tables", m_name, null, m_server)) ;

			v.addElement( new PvAdmDirectory("Forms",
							"Forms", m_name, null, m_server)) ;

			v.addElement( new PvAdmDirectory("Views",
							"Views", m_name, null, m_server)) ;

			v.addElement( new PvAdmDirectory(
							"EJB JARs & Media",
							"EJB JARs & Media",
							m_name, null, m_server)) ;

			v.addElement( new PvAdmDirectory("Objects",
							"Objects", m_name, null, m_server)) ;

			v.addElement( new PvAdmDirectory("Pages",
							"Pages", m_name, null, m_server)) ;


            // Flag bit 0x10 adds the server listing: flags 0x11 include it and flags 0x01 do not.
            // Because 0x10 is positive, the > 0 test is the same as a non-zero test.
            if ((flags & 0x10) > 0) {
				// Add other directories if present:
				//
				MetaData meta = new MetaData() ;
				// Fetches the listing of the database URL into meta, then walks its children as a
				// chain through getNextMetaData.
				PvAdmElement.getFromURL(m_url, meta) ;
				MetaData child = meta.getFirstChild() ;
				while (child != null) {
					contentType = child.getStringValue("Content-Type") ;
					// Only directory entries count. The reserved name checked below and an entry
					// with the database's own name are skipped.
					if ("text/x-silver-dir".equals(contentType)) {
						name = child.getStringValue("Name") ;
						if (!"SilverStream".equals(name) && !m_name.equals(name)) {
							info = new Hashtable() ;
							// Unlike the fixed directories, which get null info, each extra one
							// gets type Directory and a ParentURL of this database.
							info.put("ParentURL", m_url) ;
							v.addElement(new PvAdmDirectory(name, "Directory",
								m_name, info, m_server)) ;
						}
					}
					child = child.getNextMetaData() ;
				}

			}


		}
		catch(Exception ex) {
			// On failure, v keeps whatever was added before the error, so a partial list is
			// returned if handleException does not throw.
			PvAdmHelper.handleException(ex, m_IC, 53) ;
		}

		return v.elements() ;

	}


	public Hashtable getPermissions(int flags)
		throws AgoUnrecoverableSystemException, AgoSecurityException {

        Hashtable perms = null ;
        try {
			// Permissions are read from the shared webbase meta URL, keyed by this database's
			// name, not from the database URL.
			perms =
				internalGetPermissions(getPermissionsURL(), m_name, flags) ;

		}
		catch (Exception ex) {
			PvAdmHelper.handleException(ex, m_IC, 50) ;
		}

		return perms ;

	}


	protected URL getPermissionsURL()
		throws Exception {

		// The URL is the same for every database on a server; the name passed with it selects the
		// entry.
		return AGC.buildRelativeUrl(m_server.getURL(),
			"SilverStream/Meta/Webbases") ;

	}


	public Hashtable getProperties()
		throws AgoUnrecoverableSystemException, AgoSecurityException {

		Hashtable copy = null ;

		int clusterID = m_server.getClusterID() ;
		// The cluster id is sent as its decimal string; for example, cluster 3 gives "3".
		String strClusterID = new Integer(clusterID).toString() ;

		// Builds the getDbParams action request, naming the database by its escaped name and the
		// cluster by its id.
		String requestString = UrlStrings.buildActionRequest(
			"SilverStream/Administration",
			"getDbParams",
			"dbName",
			AgoHTTPHelper.escape(m_name),
			"clusterId",
			strClusterID) ;

		try {
			URL dbPropsURL = AGC.buildRelativeUrl(m_server.getURL(),
				requestString) ;

	        MetaData meta = PvAdmElement.getFromURL(dbPropsURL) ;
			// Replaces the cache with the server values, defaults included, then returns the
			// result of cloneProperties instead of the cache itself.
			m_props = dbPropsFromMetaData(meta) ;
			copy = cloneProperties() ;
		}
		catch(Exception ex) {
			PvAdmHelper.handleException(ex, m_IC, 68) ;
		}

		return copy ;

	}


	public Object getProperty(String propName)
		throws AgoUnrecoverableSystemException, AgoSecurityException {

		Object prop = null ;

		// An empty name is refused with message 1 before any server call.
		if (StringMisc.isEmpty(propName)) {
			throw new AgoApplicationException(null, m_IC, 1) ;
		}

		// Lazy load: the first read on an empty cache fetches from the server. Later reads use the
		// cache, so they see server-side changes only after getProperties runs again.
		if ( m_props.isEmpty()) {
			getProperties() ;
		}

		// Only write-only properties are refused here.
		if (m_propMgr.isPropertyWriteOnly(propName)) {
			// The password properties are WRITE_ONLY in g_propsMap, so asking for DBPassword or
			// sDBPassword raises message 191 even when the server returned a value.
			throw new AgoApplicationException(null, m_IC, 191,
				propName, null) ;
		}
		else {
			// An unknown name is not validated here and returns null.
			prop = m_props.get(propName) ;
		}

		return prop ;

	}


	public AgoAdmTableSubset getTableSubset()
		throws AgoUnrecoverableSystemException, AgoSecurityException {

		AgoAdmTableSubset subset = null ;

		try {
			// Construct the URL to send the request to:
			URL url = AgoURLHelper.buildUrlWithRelative(m_url,
						"SilverStream/Meta/Tables") ;
			// Two relative resolutions: first the meta tables path under the database URL, then
			// the subset-info-only query.
			url = AgoURLHelper.buildUrlWithRelative(url, "?format=subset-info-only") ;

			// Submit the URL:
			MetaData meta = PvAdmElement.getFromURL(url) ;
			// A null reply, or one of another type, yields null.
			if (meta != null && "DATABASE".equals(meta.getType())) {

				Vector tableNames = null ;
				Vector patterns = null ;
				String[] strs = meta.getStringArrayValue("TableNameList") ;
				if (strs != null && strs.length > 0) {
					tableNames = StringMisc.stringArrayToVector(strs) ;
				}
				strs = meta.getStringArrayValue("TableNamePattern") ;
				if (strs != null && strs.length > 0) {
					patterns = StringMisc.stringArrayToVector(strs) ;
				}
				// A result is made only when at least one list has entries, so null means no
				// subset is defined.
				if ((tableNames != null && tableNames.size() > 0) ||
					(patterns != null && patterns.size() > 0)) {
					subset = new AgoAdmTableSubset(tableNames, patterns) ;
				}

			}
		}
		catch (Exception ex) {
			PvAdmHelper.handleException(ex, m_IC, 168) ;
		}

		return subset ;

	}


	public String getUniqueName() {

		// The format is class:name:type:serverUniqueName; for a database Sales, this is the class
		// name, then :Sales:Database:, then the server's unique name.
		String un = new StringBuffer(getClass().getName()).append(":").toString() ;
		un = new StringBuffer(un).append(m_name).append(":").append(m_type).append(":").
			append(m_server.getUniqueName()).toString() ;
		return un ;

	}


	public int hashCode() {

		return getUniqueName().hashCode() ;

	}


	protected void internalSetProperties(Hashtable propChanges)
		throws AgoUnrecoverableSystemException, AgoSecurityException {


		String strReq = null ;
		URL dbPropsURL = null ;

		String propName = null ;

		// Validate all the properties being set.
		Enumeration keys = propChanges.keys() ;
		String validType = null ;
		while (keys.hasMoreElements()) {
			propName = (String)keys.nextElement() ;
			if (!m_propMgr.isValidProperty(propName)) {
				throw new AgoApplicationException(null, m_IC, 189,
					propName, null) ;
			}
			else if (m_propMgr.isPropertyReadOnly(propName)) {
				throw new AgoApplicationException(null, m_IC, 190,
					propName, null) ;
			}
			else {
				validType = m_propMgr.isValidValueType(propName,
					propChanges.get(propName)) ;
				if (validType != null) {
					throw new AgoApplicationException(null, m_IC, 192,
						propName, validType) ;
				}
			}
		}

		// Okay, looks good -- build a metadata to pass back up.
		MetaData meta = null ;
		// Converts the validated client keys into server property names.
		meta = dbPropsToMetaData(propChanges) ;

		int clusterID = m_server.getClusterID() ;
		String strClusterID = new Integer(clusterID).toString() ;

		strReq = UrlStrings.buildActionRequest(
			"SilverStream/Administration",
			"setDbParams",
			"dbName",
			AgoHTTPHelper.escape(m_name),
			"clusterId",
			strClusterID) ;

		try {
			dbPropsURL = AGC.buildRelativeUrl(m_server.getURL(),
				strReq) ;

	        // Posts to the setDbParams action, which is built the same way as the getDbParams
	        // request in getProperties.
	        PvAdmElement.postToURL(meta, dbPropsURL, null, 0, null, true) ;

			// Merge these properties with existing set:
			if (m_props.isEmpty()) {
				m_props = getProperties() ;
			}
			// Merges the sent changes with the cached bag so that later reads can be served
			// without another fetch.
			PvAdmHelper.mergePropertyBags(propChanges, m_props) ;
		}
		catch (Exception ex) {
			PvAdmHelper.handleException(ex, m_IC, 71, true) ;
		}

		return ;

	}


	public boolean isAuthorized(AgoPermission[] permTypes,
		AgiAdmSession session)
		throws AgoUnrecoverableSystemException, AgoSecurityException {

		// Checks the permission types against this database's name through the inherited helper.
		return internalIsAuthorized(permTypes, m_name) ;

	}


	public void saveChanges()
		throws AgoUnrecoverableSystemException, AgoSecurityException {

		// setProperty, setProperties and setPermissions only register changes, so those changes
		// reach the server when the change manager fires them here.
		m_chgMgr.fireChanges() ;

	}


    private void sendPutRequest(URL url)
        throws IOException, AgoHTTPStatusException {

        // The body is a single space sent as text/plain; the action itself travels in the URL
        // query.
        InputStream dummy = new StringBufferInputStream(" ") ;
        PvAdmElement.postUpload(url, dummy, "text/plain", 1) ;

    }


	private void sendWebBaseRequest(String webbase, String request)
		throws IOException, AgoHTTPStatusException {

		// Builds webbase/?request relative to the server URL; for example, database Sales with
		// action=syncschema gives Sales/?action=syncschema.
		String strReq = new StringBuffer(webbase).append("/?").append(request).toString() ;
		URL url = AGC.buildRelativeUrl(m_server.getURL(), strReq) ;
		sendPutRequest(url) ;

	}


	public void setPermissions(Hashtable perms)
		throws AgoUnrecoverableSystemException, AgoSecurityException {

		try {
			// The permissions URL and the name are stored with the change as its parameters.
			// Permission changes use kind 2, while property changes use kind 1.
			Object[] params = new Object[2] ;
			params[0] = getPermissionsURL() ;
			params[1] = m_name ;
			m_chgMgr.registerChange(this, 2, perms, params) ;
		}
		catch (Exception ex) {
			PvAdmHelper.handleException(ex, m_IC, 51, true) ;
		}

	}


	public void setProperties(Hashtable props)
		throws AgoUnrecoverableSystemException, AgoSecurityException {

		// No validation happens at registration; internalSetProperties performs it when the change
		// is applied.
		m_chgMgr.registerChange(this, 1, props, null) ;
		return ;

	}


	public void setProperty(String propName, Object value)
		throws AgoUnrecoverableSystemException, AgoSecurityException {

		Hashtable props = new Hashtable() ;
		// Wraps the single pair in a one-entry table registered like setProperties; a null name or
		// value makes Hashtable.put throw NullPointerException.
		props.put(propName,	value) ;
		m_chgMgr.registerChange(this, 1, props, null) ;
		return ;

	}


	public void synchronizeSchema()
    	throws AgoUnrecoverableSystemException, AgoSecurityException {

	    try {
	        // Sends the schema-sync action for this database through sendWebBaseRequest, reporting
	        // failures with message 73.
	        sendWebBaseRequest(m_name, "action=syncschema") ;
		}
	    catch (Exception ex) {
			PvAdmHelper.handleException(ex, m_IC, 73, true) ;
		}

	}


	public String toString() {

		// The four slots fill the placeholders of message 228: the name, text 304, the server's
		// unique name and the URL.
		String[] errortxt = new String[4] ;
		errortxt[0] = getName() ;
		errortxt[1] = m_IC.getString(304) ;
		errortxt[2] = m_server.getUniqueName() ;
		errortxt[3] = m_url.toString() ;

		// Prefixed like Object.toString with the class name and hex hash, except that the hash is
		// derived from getUniqueName.
		String str = new StringBuffer(getClass().getName()).append("@").append(Integer.toHexString(hashCode())).
			append(": ").append(m_IC.buildMessage(228, errortxt)).toString() ;

		return str ;

	}


}
