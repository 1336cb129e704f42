/*
 * Static helpers for the admin client: relative path constants for server metadata, a depth-first
 * search of a MetaData tree, conversion between "host:port" strings and host/port pairs, lookup
 * tables from user, group and element type names to realm codes and content types, a slash-path
 * splitter, and exception routing. The handleException overloads all delegate to the six-argument
 * form, which never returns normally: it rethrows the known exception types unchanged, optionally
 * turns a cancelled login found by userCancelledLogin into a security exception, and wraps
 * anything else with the caller's message ID. No state is shared; every member is static apart
 * from the empty constructor.
 */
package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.AgiParentedException;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.StringMisc;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

class PvAdmHelper
{
	// url data
	final static String URL_WEBBASES = "SilverStream/Meta/Webbases";
	final static String URL_TABLES = "SilverStream/Meta/Tables";
	final static String URL_TABLES_DIR = "SilverStream/Meta/Entities";
	final static String URL_FORMS_DIR = "SilverStream/Meta/Forms";
	final static String URL_VIEWS_DIR = "SilverStream/Meta/Views";
	final static String URL_MEDIA_DIR = "SilverStream/Objectstore";
	final static String URL_GENERAL_DIR = "SilverStream/Objectstore/General";
	final static String URL_IMAGES_DIR = "SilverStream/Objectstore/Images"; 
	final static String URL_SOUNDS_DIR = "SilverStream/Objectstore/Sounds";
	final static String URL_JARS_DIR = "SilverStream/Objectstore/Jars"; 
	final static String URL_PAGES_DIR = "SilverStream/Pages";
	final static String URL_APP_OBJECTS_DIR = "SilverStream/Meta/Agents/Types";
	final static String URL_SECURITY_DIR = "SilverStream/Security";
	final static String URL_WORLDGROUP = "SilverStream/Security/World";
	final static String URL_NTSECURITY_DIR = "SilverStream/Security/NTSecurity";
	final static String URL_SILVERSECURITY = "SilverStream/Security/SilverSecurity";
	final static String URL_LDAPSECURITY = "SilverStream/Security/LDAPSecurity";
	final static String URL_NISPLUSSECURITY = "SilverStream/Security/NISPLUSSecurity";
	final static String URL_CERTIFICATESECURITY 
		= "SilverStream/Security/CertificateSecurity";

	/**
	 * Unlike the built-in realm's full paths, the group and user names for the NT, LDAP and
	 * NISPLUS realms are bare names.
	 */
	final static String URL_WINDOWSNT_GROUPS = "NTGroups";
	final static String URL_SILVERGROUPS 
		= "SilverStream/Security/SilverSecurity/SilverGroups";
	final static String URL_LDAPGROUPS = "LDAPGroups";
	final static String URL_NISPLUSGROUPS = "NISPLUSGroups";

	final static String URL_WINDOWSNT_USERS = "NTUsers";
	final static String URL_SILVERUSERS 
		= "SilverStream/Security/SilverSecurity/SilverUsers";
	final static String URL_LDAPUSERS = "LDAPUsers";
	final static String URL_NISPLUSUSERS = "NISPLUSUsers";

	// strings
	final static String HTTP_PROTOCOL = "http";
	final static String SILVERSTREAM = "SilverStream";
	final static String ACTION_INFO = "action=info";
	final static String SILVERMASTER = "SilverMaster";

	final static int CHANGE_PROPERTIES = 1;
	final static int CHANGE_PERMISSIONS = 2;
	final static int CHANGE_SRV_RELATED = 3;

	PvAdmHelper() {}
	

	/**
	 * Searches meta first and then its subtree, depth first, returning the first node that matches
	 * or null. For containers info is {name, type}; otherwise it is {host, Integer port}. A null
	 * meta, a null info or an info whose length is not 2 gives null. Wrong element types throw
	 * ClassCastException. For example, {"web1", Integer(80)} matches a node whose Host is "web1"
	 * and whose Port is 80.
	 */
	static MetaData findChildByProps(
			MetaData meta, 
			boolean isContainer, 
			Object[] info)
	{
		MetaData child = null;
		boolean found = false;
	
		if ((meta != null) 
				&& (info != null) && (info.length == 2))
		{
			if (isContainer)
			{
				String nameSoughtFor = (String)info[0];
				String typeSoughtFor = (String)info[1];
				String name = (String)meta.getProperty("Name");
			
				// Special case for cluster env
				if ("ClusterEnv".equals(typeSoughtFor))
				{
					found = true;
				}
				else
				{
					// Standard container name+type test
					if (nameSoughtFor.equals(name))
					{
						String type = meta.getType();

						if (typeSoughtFor.equals(type))
						{
							found = true;
						}
					}
				}			
			}
			else
			{
				// It's a host container
				String hostSoughtFor = (String)info[0];
				Integer portSoughtFor = (Integer)info[1];
				String host = (String)meta.getProperty("Host");
				// A node without a Port reads as -1, so a sought port of -1 matches hosts that
				// have no port.
				Integer port = new Integer(meta.getIntValue("Port", -1));
			
				if ((hostSoughtFor.equals(host))
					&& (portSoughtFor.equals(port)))
				{
					found = true;
				}
			}

			// Return the matching meta data, otherwise search its children
			if (found)
			{
				child = meta;
			}
			else
			{
				// The loop stops at the first child subtree that yields a match, so later siblings
				// are not visited.
				for (MetaData m = meta.getFirstChild();
						(m != null) && (child == null); 
						m = m.getNextMetaData())
				{
					child = findChildByProps(m, isContainer, info);
				}
			}
		}

		return child;
	}


	/**
	 * Uses the part of a MIME type before the slash: "image/png" gives "Images" and "audio/wav"
	 * gives "Sounds". Any other type, or a string with no slash, gives "General". These names
	 * match the last segment of the object-store directory constants.
	 */
	static String getCategory(String contentType)
	{
		int index = contentType.indexOf('/');

		if (index != -1)
		{
			String type = contentType.substring(0, index);

			if ("image".equals(type))
			{
				return "Images";
			}
			else if ("audio".equals(type))
			{
				return "Sounds";
			}
		}

		return "General";
	}


	/**
	 * This method will attempt to parse host specifications
	 * and translate the pieces into their correct types. 
	 * When a server is identified with the name of the server, 
	 * the port should not be specified. This will make things
	 * much easier when the name of the server is the same as
	 * another defined server.
	 * 
	 * This method will never return null.
	 */
	public static Object[] getHostAndPort(String hostName) 
			throws Exception
	{
		// For a null or empty hostName, both slots stay null. Otherwise the split is at the first
		// colon: "srv:8080" gives {"srv", 8080}, "srv" gives {"srv", -1} and "a:b:c" takes its
		// port from "b:c". When AgConvert.toInteger returns null, the port becomes -1.
		Object[] objArr = new Object[2];

		if (!(StringMisc.isEmpty(hostName)))
		{
			String host, portName;
			Integer port = null;

			int index = hostName.indexOf(":");

			if (index == -1)
			{
				host = hostName;
			}
			else
			{
				host = hostName.substring(0, index);
			}
			
			if (index != -1)
			{
				portName = hostName.substring(index + 1);
				port = AgConvert.toInteger(portName);
			}
			
			if (port == null)
			{
				port = new Integer(-1);
			}
			
			objArr[0] = host;
			objArr[1] = port;
		}		
			
		return objArr;
	}

	
	/**
	 * Returns null for any type not listed, including null. Certificates map only from the user
	 * type, since there is no certificate group case.
	 */
	static String getRealm(String type) 
	{
		String realm = null;

		if (("SilverUser".equals(type))
				|| ("SilverGroup".equals(type)))
		{
			realm = "SSSW";
		}
		else if (("NTUser".equals(type))
				|| ("NTGroup".equals(type)))
		{
			realm = "NT";
		}
		else if (("LDAPUser".equals(type))
				|| ("LDAPGroup".equals(type)))
		{
			realm = "LDAP";
		}
		else if (("NISPLUSUser".equals(type)) 
				|| ("NISPLUSGroup".equals(type)))
		{
			realm = "NISPLUS";
		}
		else if ("CertificateUser".equals(type))
		{
			realm = "CERT";
		}

		return realm;
	}

	
	/**
	 * Does the reverse of getHostAndPort. ("srv", 8080) gives "srv:8080", while a negative port is
	 * left out, so ("srv", -1) gives "srv". An empty or null host gives null.
	 */
	public static String getServerSpec(String host, int port)
	{
		String spec = null;

		if (!(StringMisc.isEmpty(host)))
		{
			spec = host;

			if (port >= 0)
			{
				spec = new StringBuffer(spec)
					.append(":").append((new Integer(port)).toString()).toString();
			}
		}

		return spec;
	}	

	
	static void handleException(Exception ex, AgoRsrcMgr ic, int msgID)
			throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		handleException(ex, ic, msgID, null, null, false);
	}		


	static void handleException(
			Exception ex, 
			AgoRsrcMgr ic, 
			int msgID, 
			String arg1,
			String arg2)
		throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		handleException(ex, ic, msgID, arg1, arg2, false);
	}


	/**
	 * Never returns normally. Exceptions that are already one of the admin types are rethrown as
	 * they are, so their own message stays. Anything else is wrapped with msgID, arg1 and arg2.
	 * AgoApplicationException is thrown without being declared, which compiles only if it is
	 * unchecked.
	 */
	static void handleException(
			Exception ex, 
			AgoRsrcMgr ic, 
			int msgID, 
			String arg1,
			String arg2,
			boolean bMapCancelledLogin)
		throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		// This runs before the type checks, so a cancelled login that sits anywhere in the parent
		// chain becomes a security exception, even when the outer exception is one of the known
		// types.
		if (bMapCancelledLogin && userCancelledLogin(ex))
		{
			throw new AgoSecurityException(ex, ic, 345); 
		}
		if (ex instanceof AgoUnrecoverableSystemException)
		{
			throw (AgoUnrecoverableSystemException)ex;
		}
		else if (ex instanceof AgoSecurityException)
		{
			throw (AgoSecurityException)ex;
		}
		else if (ex instanceof AgoApplicationException)
		{
			throw (AgoApplicationException)ex;
		}
		else
		{
			throw new AgoUnrecoverableSystemException(ex, ic, msgID, arg1, arg2);
		}
	}	


	static void handleException(
			Exception ex, 
			AgoRsrcMgr ic, 
			int msgID,
			boolean bMapCancelledLogin)
		throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		handleException(ex, ic, msgID, null, null, bMapCancelledLogin);
	}	


	/**
	 * Never returns null. Unknown or null types fall through to "", the same value several known
	 * types map to. Table, Form and View share one meta content type.
	 */
	static String mapElementTypeToContentType(String eType)
	{
		String contentType = "";

		if ("Table".equals(eType))
		{
			contentType = "text/x-silver-meta";
		}
		else if ("Form".equals(eType))
		{
			contentType = "text/x-silver-meta";
		}
		else if ("View".equals(eType))
		{
			contentType = "text/x-silver-meta";
		}
		else if ("Image".equals(eType))
		{
			contentType = "";
		}
		else if ("Sound".equals(eType))
		{
			contentType = "";
		}
		else if ("Page".equals(eType))
		{
			contentType = "text/html";
		}
		else if ("General element".equals(eType))
		{
			contentType = "";
		}
		else if ("JAR".equals(eType))
		{
			contentType = "";
		}
		else if ("Deployment plan".equals(eType))
		{
			contentType = "";
		}
		else if ("Deployed Object".equals(eType))
		{
			contentType = "";
		}
		else if ("Application Object".equals(eType))
		{
			contentType = "text/x-silver-appobj";
		}

		return contentType;
	}	


	/**
	 * Copies every entry of source into dest and overwrites keys that are already there; source is
	 * not changed. If either bag is null, nothing happens. A key that is not a String throws
	 * ClassCastException.
	 */
	static void mergePropertyBags(Hashtable source, Hashtable dest)
	{
		if ((source != null) && (dest != null))
		{
			for (Enumeration srcKeys = source.keys();
					srcKeys.hasMoreElements(); )
			{
				String key = (String)srcKeys.nextElement();
				Object value = source.get(key);
				dest.put(key, value);
			}
		}
	}


	/**
	 * Returns "" when the tokenizer is exhausted instead of throwing. This lets callers read
	 * fields by position without counting tokens first.
	 */
	static String nextToken(StringTokenizer tok)
	{
		try
		{
			return tok.nextToken();
		}
		catch (NoSuchElementException e)
		{
			return "";
		}
	}


	/**
	 * Splits on "/" and drops empty segments between separators, but always keeps the text after
	 * the last slash. For example, "/a//b/" gives ["a", "b", ""] and "a" gives ["a"]. Because of
	 * that final element the vector is never empty, so a non-null input never yields null.
	 */
	static String[] parseURL(String strURL)
	{
		String[] strings = null;
		String token = null;
		int toIndex = 0;
		int fromIndex = 0;
		Vector v = new Vector();

		while (toIndex >= 0)
		{
			// find the next token
			toIndex = strURL.indexOf("/", fromIndex);

			// no more separators so stop
			if (toIndex < 0)
			{
				break;
			}
			else
			{
				// skip empty tokens (a leading
				// or repeated "/")
				if (fromIndex != toIndex)
				{
					token = strURL.substring(fromIndex, toIndex);
					v.addElement(token);
				}
			}

			// set the new start index
			fromIndex = toIndex + 1;
		}

		// grab the last token
		token = strURL.substring(fromIndex);
		// This is added even when empty, so a trailing slash produces a final "" element.
		v.addElement(token);

		// copy the tokens
		if (!(v.isEmpty()))
		{
			strings = new String[v.size()];
			v.copyInto(strings);		
		}

		return strings;
	}

	
	/**
	* Checks to see if the exception, or any of its parents
	* is an aghttp exception that means the user cancelled 
	* the login dialog.
	*/
	static boolean userCancelledLogin( Throwable th )
	{
		while ( th != null )
		{
			String sExNm = th.getClass().getName();

			if ( "com.syrorio.shr.aghttp.AgoLoginCancelledException".equals( sExNm )
				|| "com.syrorio.shr.aghttp.AgoLoginCancelledRuntimeException".equals( sExNm ) )
			{
				return true;
			}

			if (th instanceof AgiParentedException)
				th = ((AgiParentedException)th).getExceptionParent();
			else
				break;
		}

		return false;
	}


}
