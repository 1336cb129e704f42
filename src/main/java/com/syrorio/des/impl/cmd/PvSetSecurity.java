package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.des.impl.misc.ElementName;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.acl.AgoBadPrincipalException;
import com.syrorio.rts.acl.AgoPermission;
import com.syrorio.rts.adminapi.AgiAdmElement;
import com.syrorio.rts.adminapi.AgiAdmExpressionMgr;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminclient.AgAdmin;

import java.io.PrintStream;
import java.net.URL;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * package private class to handle the SetSecurity command from the command line.
 */
class PvSetSecurity extends AgoProcessor{

// Strings for meta's structure
	private final static String METATYPE_SECURITY_PERMISSIONS = "SecurityPermissions";
	private final static String METATYPE_SERVER_ADMINISTRATION = "ServerAdministration";
	private final static String METATYPE_DIRECTORY_LIST_SECURITY = "DirectoryListSecurity";
	private final static String METATYPE_USER_GROUP_INFO_SECURITY = "UserGroupInfoSecurity";
	private final static String METATYPE_CLUSTER_SECURITY = "ClusterSecurity";
	private final static String METATYPE_DATABASE_PERMISSIONS = "DatabasePermissions";
	private final static String METATYPE_ITEM_PERMISSIONS = "ItemPermissions";
	private final static String METATYPE_PERMISSION = "Permission";

	private final static String META_ITEMS = "Items";
	private final static String META_APPLY_TO_DESCENDANTS = "ApplyToDescendants";
	private final static String META_REQUIRE_LOGIN = "RequireLogin";

	private final static String META_PERMISSION_TYPE = "Type";
	private final static String META_PERMISSION_EXPRESSION = "Expression";
	private final static String META_PERMISSION_USERS = "Users";
	private final static String META_PERMISSION_GROUPS = "Groups";

	private AgoRsrcMgr m_ic = Resources.getIC();
	/**
	 * Set from the -i switch in go(). Every handleError call checks it to choose between showing a
	 * warning and throwing.
	 */
	private boolean m_continueOnError;

	/** create an empty command object */
	public PvSetSecurity(){
	}

	/**
	 * method to acquire an array of the arguments for this command.
	 * @return an array of the arguments for this command
	 */
	public AgoArgument[] getArguments(){
		AgoArgument args[] = new AgoArgument[]{
			new AgoArgument(0,AgoArgument.TYPE_SERVER), // server
			new AgoArgument(1,AgoArgument.TYPE_STRING), // database (optional)
			new AgoArgument("f",AgoArgument.TYPE_METADATA), // filename
			new AgoArgument("i"), // ignore
			new AgoArgument("?")
		};
		return args;
	}

	/**
	 * @return a pretty description of this command
	 */
	public String getCommandDescription(){
		return m_ic.getString(Resources.SET_SECURITY_DESCRIPTION);
	}

	/**
	 * Return a Vector of permissions information for the given Ago-type meta.
	 * Nested permission meta objects are returned for further processing.
	 */
	private Vector getPermissionsData(MetaData meta)
		throws AgoException
	{
		Vector permsData = new Vector();

		MetaData child = null;
		// Children other than Permission count as user errors. With -i they are skipped and only
		// Permission children are returned.
		for(child = meta.getFirstChild(); child != null; child = child.getNextMetaData()){
			String metaType = child.getType();
			if(METATYPE_PERMISSION.equals(metaType)){
				permsData.addElement(child);
			} else {
				handleError(
					m_ic.buildMessage(Resources.ERR_SET_SECURITY_PERMS_TYPE_IGNORING, metaType, null),
					m_ic.buildMessage(Resources.ERR_SET_SECURITY_PERMS_TYPE, metaType, null),
					true);
			}
		}

		return permsData;
	}

	/**
	 * execute the SetSecurity command
	 * @param args the array of arguments for this command
	 * @return the appropriate error code for the command line executable to exit with
	 */
	public int go(AgoArgument[] args) throws Exception{
		// store arguments on this PvSetSecurity object
		super.setArguments(args);

		// grab values for arguments
		String server = (String)getArgumentData(0);
		if(server == null){
			throw new AgoUsageException(m_ic.getString(Resources.ERR_NO_SERVER));
		}

		// database could be null.
		String database = (String)getArgumentData(1);

		// Connect to the runtime
		URL serverURL = new URL(server);
		AgRuntime.connect(serverURL);

		// This must be set before the meta is processed, because all later handleError calls read
		// it. The usage errors thrown above ignore -i.
		m_continueOnError = hasSwitch("i");

		MetaData meta = (MetaData)getArgumentData("f");
		if(meta == null){
			throw new AgoUsageException(m_ic.getString(Resources.ERR_SET_SECURITY_NO_INPUT_FILE));
		}
		// The "f" argument already arrives as parsed MetaData, and its root must be a
		// SecurityPermissions object.
		String type = meta.getType();
		if(!METATYPE_SECURITY_PERMISSIONS.equals(type)){
			throw new AgoUsageException(m_ic.getString(Resources.ERR_SET_SECURITY_NO_PERMS_NODE));
		}

		setPermissions(server, database, meta);

		return 0;
	}

	/**
	 * Handle the possibly ignorable exception.  Use the user-message if it
	 * is available and return without the stack.
	 */
	private void handleError(Exception ex) throws Exception{

		// With -i the exception becomes a warning, with the parent's message appended when there
		// is one. Without -i it is rethrown unchanged.
		if(m_continueOnError){

			// If it is an AgoException, it may have a useable user message
			String message = ex.getMessage();
			if(ex instanceof AgoException){
				Throwable parent = ((AgoException)ex).getExceptionParent();
				if(parent != null){
					String parentMessage = parent.getMessage();
					if(!StringMisc.isEmpty(parentMessage)){
						message += "\n" + parentMessage;
					}
				}
			}

			handleError(message, false);
		} else {
			throw ex;
		}
	}

	/**
	 * This version of handleError() is used for AgoExceptions that came from
	 * within this class.  Most of the time, the "error" string and "warning"
	 * string are the same but sometimes the message to the user differs from
	 * the message in the stack trace.
	 */
	private void handleError(String warning, String error, boolean bUserError)
	throws AgoException
	{
		// Ignore and continue if told to
		if(m_continueOnError){
			// When continuing, only the warning text is shown and the error text is dropped. The
			// caller must then skip the current item itself, which is why calls are followed by
			// continue.
			m_display.displayWarning(warning);

		// Not told to ignore, throw appropriate exception
		} else {
			// bUserError selects a usage exception over a plain AgoException.
			if(bUserError){
				throw new AgoUsageException(error);
			} else {
				throw new AgoException(error);
			}
		}

	}

	/**
	 * This version of handleError() is used when the warning and the error
	 * message are the same.
	 */
	private void handleError(String errMsg, boolean bUserError)
	throws AgoException
	{
		handleError(errMsg, errMsg, bUserError);
	}

	/**
	 * Handle exceptions from "adminapi", from item-level security settings.
	 */
	private void handleException(Exception ex)
	throws Exception
	{
		// Unrecoverable system errors are only handled when caused by a 404
		if(ex instanceof AgoUnrecoverableSystemException){
			// Unrecoverable errors can be skipped with -i only when caused by an HTTP 404. Any
			// other system failure aborts even with -i.
			Throwable parent =
				((AgoUnrecoverableSystemException)ex).getExceptionParent();
			if((parent instanceof AgoHTTPStatusException) &&
				((AgoHTTPStatusException)parent).getStatus() == 404){
				handleError(ex); // defined above
			} else {
				throw ex;
			}
		} else {
			handleError(ex); // defined above
		}
	}

	/**
	 * Convert permission type strings to AgoPermission and return.
	 * Null is returned if there is no matching type found.
	 */
	private AgoPermission permTypeToAgoPermission(String permType){

		AgoPermission type = null;

		try{
			// Unknown type strings come back as null instead of an exception, so the caller can
			// report them through handleError.
			type = AgoPermission.parsePermission(permType);
		} catch (IllegalArgumentException ex){
			// unknown type, null is returned
		}

		return type;
	}

	/**
	 * This method takes an ago-formated meta object holding the permission
	 * objects.  These objects are parsed and converted to the Hashtable that
	 * is used by the security Admin API.
	 */
	private Hashtable permsMetaToHashtable(AgiAdmServer admServer, MetaData permsMeta)
		throws Exception
	{
		// Booleans for nested switches
		boolean bUsingApplyToDesc = false;
		boolean bUsingRequireLogin = false;

		boolean bApplyToDesc = false;
		boolean bRequireLogin = false;

		AgiAdmExpressionMgr exprMgr = AgAdmin.getExpressionMgrObject();
		Vector permissions = null;
		Hashtable permsTable = null;

		// Get the global properties
		Boolean applyToDesc = (Boolean)permsMeta.getProperty(META_APPLY_TO_DESCENDANTS);
		if(applyToDesc != null){
			bUsingApplyToDesc = true;
			bApplyToDesc = applyToDesc.booleanValue();
		}

		Boolean requireLogin = (Boolean)permsMeta.getProperty(META_REQUIRE_LOGIN);
		if(requireLogin != null){
			bUsingRequireLogin = true;
			bRequireLogin = requireLogin.booleanValue();
		}

		// The nested meta has one or more "Permission" objects.
		permissions = getPermissionsData(permsMeta);

		// There must be some data in this item's permissions.
		if(permissions.isEmpty() && !bUsingRequireLogin){
			// A section with no Permission children is only accepted when RequireLogin is given.
			// If -i lets this pass, null is returned as the table.
			handleError(
				m_ic.getString(Resources.ERR_SET_SECURITY_NO_PERMS_IGNORING),
				m_ic.getString(Resources.ERR_SET_SECURITY_NO_PERMS),
				true);

		// data, continue with conversion from Ago meta to Admin API
		} else {
			permsTable = new Hashtable();

			// First, deal with attributes that specify nested properties
			if(bUsingApplyToDesc){
				// The table keys differ from the meta property names, and each key is added only
				// when that property appears in the meta.
				permsTable.put("ApplyToDesc", new Boolean(bApplyToDesc));
			}
			if(bUsingRequireLogin){
				permsTable.put("RequireLogin", new Boolean(bRequireLogin));
			}

			// Now deal with the (possibly many) "Permission" meta
			for (int i = 0; i < permissions.size(); i++) {
				AgoPermission type = null;
				MetaData meta = (MetaData)permissions.elementAt(i);

				String permsType = (String)meta.getProperty(META_PERMISSION_TYPE);
				// A missing Type skips only this Permission, and the remaining ones are still
				// converted.
				if(permsType == null){
					handleError(
						m_ic.buildMessage(Resources.ERR_SET_SECURITY_PERMS_TYPE_IGNORING, permsType, null),
						m_ic.buildMessage(Resources.ERR_SET_SECURITY_PERMS_TYPE, permsType, null),
						true);
					continue;
				}
				type = permTypeToAgoPermission(permsType);
				if(type == null){
					handleError(
						m_ic.buildMessage(Resources.ERR_SET_SECURITY_PERMS_TYPE_IGNORING, permsType, null),
						m_ic.buildMessage(Resources.ERR_SET_SECURITY_PERMS_TYPE, permsType, null),
						true);
					continue;
				}

				// Look for an Expression property first.
				String expression = (String)meta.getProperty(META_PERMISSION_EXPRESSION);
				String[] users = meta.getStringArrayValue(META_PERMISSION_USERS);
				String[] groups = meta.getStringArrayValue(META_PERMISSION_GROUPS);

				// Cannot have all values null.
				if((expression == null) &&
				((users == null) &&
				(groups == null))){
					// Each Permission needs either an Expression or Users and/or Groups, but not
					// both.
					handleError(
						m_ic.getString(Resources.ERR_SET_SECURITY_PERMS_FORMAT),
						true);
					continue;
				}

				// Cannot have both an expression and user/group values
				if((expression != null) &&
				((users != null) ||
				(groups != null))){
					handleError(
						m_ic.getString(Resources.ERR_SET_SECURITY_PERMS_FORMAT2),
						true);
					continue;
				}

				// Use the given Expression
				if(expression != null){

					// Bad expression
					if("".equals(expression)){
						// An explicit empty expression is rejected, because "" is the value that
						// "true" is turned into below.
						handleError(
							m_ic.getString(Resources.ERR_SET_SECURITY_EMPTY_EXPRESSION),
							true);
						continue;
					}

					// Convert "true" to empty-string to allow all.
					if("true".equalsIgnoreCase(expression)){
						// The match is case-insensitive, so "TRUE" and "True" are also turned into
						// "".
						expression = "";
					}

				// The Expression needs to be built from the users and groups
				} else {

					// A missing list is passed on as a null enumeration, not an empty one.
					Enumeration eUsers =
						(users == null)
						? null
						: stringListToEnum(admServer, users, true);

					Enumeration eGroups =
						(groups == null)
						? null
						: stringListToEnum(admServer, groups, false);

					try{
						expression = exprMgr.getExpressionFromUsersAndGroups(eUsers, eGroups);
					} catch (AgoUnrecoverableSystemException ex){
						throw ex;
					} catch (Exception ex){
						handleError(ex);
						continue;
					}
				}

				// Save this
				permsTable.put(type, expression);
			}
		}

		return permsTable;
	}

	/**
	 * print the usage for this command.
	 * @param out the PrintStream to print through.
	 */
	public void printUsage(PrintStream out){
		out.println(m_ic.buildMessage(Resources.SET_SECURITY_USAGE, "SetSecurity", null));
	}

	/**
	 * setItemPermissions - This method takes an element name object and a permissions hashtable
	 * and sets the permissions to them.
	 */
	private void setItemPermissions(ElementName elementName, Hashtable permsTable)
		throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		AgiAdmElement element = elementName.getAdmElement();
		// The permissions are set on the element first and only then committed by saveChanges.
		element.setPermissions(permsTable);
		element.saveChanges();
	}

	private void setPermissions(
		String server,
		String database,
		MetaData permsMeta)
	throws Exception{

		MetaData child = null;

		// Booleans for nested switches
		boolean bApplyToDesc = false;
		boolean bRequireLogin = false;

		boolean bUsingApplyToDesc = false;
		boolean bUsingRequireLogin = false;

		ElementName elementName = null;
		AgiAdmServer admServer = AgAdmin.getServer(server);

		// Loop through these sections
		for(child = permsMeta.getFirstChild(); child != null; child = child.getNextMetaData()){
			try{
				String metaType = child.getType();
				Hashtable permsTable = null;

				// SERVER ADMIN section
				if(METATYPE_SERVER_ADMINISTRATION.equals(metaType)){

					m_display.displayMessage(m_ic.buildMessage(Resources.STR_SETTING_SERVER_ADM_SECURITY, server, null));
					// The server-level element uses null for both database and item. The sections
					// below instead name fixed server elements.
					elementName = new ElementName(server, null, null);
					permsTable = permsMetaToHashtable(admServer, child);
					setItemPermissions(elementName, permsTable);
					m_display.displayMessage(m_ic.getString(Resources.STR_DONE));

				// DLS section
				} else if(METATYPE_DIRECTORY_LIST_SECURITY.equals(metaType)){
					m_display.displayMessage(m_ic.buildMessage(Resources.STR_SETTING_DLS, server, null));
					elementName = new ElementName(server, "DLS");
					permsTable = permsMetaToHashtable(admServer, child);
					setItemPermissions(elementName, permsTable);
					m_display.displayMessage(m_ic.getString(Resources.STR_DONE));

				// UG INFO SECURITY section
				} else if(METATYPE_USER_GROUP_INFO_SECURITY.equals(metaType)){
					m_display.displayMessage(m_ic.buildMessage(Resources.STR_SETTING_USER_GROUP_INFO_SECURITY, server, null));
					elementName = new ElementName(server, "Security");
					permsTable = permsMetaToHashtable(admServer, child);
					setItemPermissions(elementName, permsTable);
					m_display.displayMessage(m_ic.getString(Resources.STR_DONE));

				// CLUSTER SECURITY section
				} else if(METATYPE_CLUSTER_SECURITY.equals(metaType)){
					m_display.displayMessage(m_ic.buildMessage(Resources.STR_SETTING_CLUSTER_SECURITY, server, null));
					elementName = new ElementName(server, "ClusterEnv");
					permsTable = permsMetaToHashtable(admServer, child);
					setItemPermissions(elementName, permsTable);
					m_display.displayMessage(m_ic.getString(Resources.STR_DONE));

				// DATABASE section
				} else if(METATYPE_DATABASE_PERMISSIONS.equals(metaType)){
					// A DatabasePermissions section needs the database argument. Without it, the
					// section is a user error, or with -i it is skipped.
					if(StringMisc.isEmpty(database)){
						handleError(
							m_ic.getString(Resources.STR_NO_DB_NAME_IGNORING),
							m_ic.getString(Resources.STR_NO_DB_NAME),
							true);
					} else {
						m_display.displayMessage(m_ic.buildMessage(Resources.STR_SETTING_DB_PERMS, database, null));
						elementName = new ElementName(server, database, null);
						permsTable = permsMetaToHashtable(admServer, child);
						setItemPermissions(elementName, permsTable);
						m_display.displayMessage(m_ic.getString(Resources.STR_DONE));
					}

				// ITEM section
				} else if(METATYPE_ITEM_PERMISSIONS.equals(metaType)){

					// Extract all the items from the "Items" attribute
					String[] items = child.getStringArrayValue(META_ITEMS);
					// A missing or empty Items list skips the whole section.
					if((items == null) || (items.length == 0)){
						handleError(
							m_ic.getString(Resources.STR_NO_ITEMS_IGNORING),
							m_ic.getString(Resources.STR_NO_ITEMS),
							true);
					} else {

						// Use the models to populate a permissions hashtable
						permsTable = permsMetaToHashtable(admServer, child);

						// Write to all given items
						for(int i = 0; i < items.length; i++){
							// One table is built per section and applied to every listed item.
							// Failures are handled per item, so the other items are still written.
							m_display.displayMessage(m_ic.buildMessage(Resources.STR_SETTING_ITEM_PERMS, items[i], null));
							try{
								elementName = new ElementName(server, database, items[i]);
								setItemPermissions(elementName, permsTable);
							} catch (Exception ex){
								// After a skipped item, continue also skips its completion
								// message.
								handleException(ex);
								continue;
							}
							m_display.displayMessage(m_ic.getString(Resources.STR_DONE));
						}
					}

				// Bad meta passed in
				} else {
					handleError(
						m_ic.buildMessage(Resources.ERR_SET_SECURITY_PERMS_NODE_TYPE_IGNORING, metaType, null),
						m_ic.buildMessage(Resources.ERR_SET_SECURITY_PERMS_NODE_TYPE, metaType, null),
						true);
					continue;
				}
			} catch (Exception ex){
				// With -i, a failed section is reported and the loop moves on to the next section.
				// Without -i, the first failure aborts the command.
				handleException(ex);
			}
		}
	}

	/**
	 * stringListToEnum() - Take an array of user or group names, convert them
	 * into Principals and add them to a Vector.  Either users or groups is passed
	 * in through a boolean that determines which action is needed.
	 */
	private Enumeration stringListToEnum(AgiAdmServer server, String[] principals, boolean users)
		throws Exception
	{
		Vector vPrincipals = new Vector();

		// Each name is parsed on its own. With -i a bad principal is dropped and the rest are
		// kept, so the result may be empty.
		for(int i = 0; i < principals.length; i++){
			try{
				Principal pr = users
					? server.parseUser(principals[i])
					: server.parseGroup(principals[i]);
				vPrincipals.addElement(pr);
			} catch (AgoBadPrincipalException ex){
				handleError(ex);
			}
		}

		return vPrincipals.elements();
	}

}
