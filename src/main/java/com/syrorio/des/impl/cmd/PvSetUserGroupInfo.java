/*
 * Runs user and group administration actions against an admin server whose URL is the first
 * argument, either one action from the command line or a batch of actions read from a metadata
 * tree. go connects the runtime, obtains the admin server and picks the mode. processRequest then
 * dispatches on the action name and reads each input from either the metadata node or the
 * command-line options and positional arguments. It checks the required names and calls a helper
 * that prints a progress message, looks up the server element, applies the change and prints a
 * done message. In batch mode the "i" switch makes handleError turn each failed node into a
 * warning instead of stopping the run.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgiAdmDirectory;
import com.syrorio.rts.adminapi.AgiAdmGroup;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminapi.AgiAdmUser;
import com.syrorio.rts.adminapi.AgiAdmUserReference;
import com.syrorio.rts.adminclient.AgAdmin;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.Hashtable;

class PvSetUserGroupInfo
extends AgoProcessor {

	/**
	 * Action names are compared case-insensitively with positional argument 1 or with each batch
	 * node's type, so "createuser" also selects the CreateUser branch.
	 */
	private static final String			ACTION_CREATE_USER					= "CreateUser";
	private static final String			ACTION_ADD_USER_TO_GROUP			= "AddUserToGroup";
	private static final String			ACTION_CREATE_GROUP					= "CreateGroup";
	private static final String			ACTION_DELETE_GROUP					= "DeleteGroup";
	private static final String			ACTION_DELETE_USER					= "DeleteUser";
	private static final String			ACTION_DELETE_USER_FROM_GROUP		= "DeleteUserFromGroup";
	private static final String			ACTION_SET_USER_PROPS				= "SetUserProperties";
	private static final String			ACTION_SET_GROUP_PROPS				= "SetGroupProperties";

	/**
	 * The root node of a batch must have this type. The META_ constants are the property keys read
	 * from each child action node.
	 */
	private static final String			METATYPE_SET_USER_GROUP_INFO		= "SetUserGroupInfo";
	private static final String			META_USER_NAME						= "UserName";
	private static final String			META_PASSWORD						= "Password";
	private static final String			META_FULL_NAME						= "FullName";
	private static final String			META_DESCRIPTION					= "Description";
	private static final String			META_IS_LOCKSMITH					= "IsLocksmith";
	private static final String			META_CLIENT_CERT_FILE				= "ClientCertFile";
	private static final String			META_GROUP_NAME						= "GroupName";

	/**
	 * Locksmith setting as read from input. NOT_SPECIFIED leaves the privilege unchanged.
	 * ILLEGAL_VALUE comes only from unrecognised "l" option text and makes processRequest throw a
	 * usage error.
	 */
	private static final int			LOCKSMITH_NOT_SPECIFIED				= 1;
	private static final int			LOCKSMITH_TRUE						= 2;
	private static final int			LOCKSMITH_FALSE						= 3;
	private static final int			LOCKSMITH_ILLEGAL_VALUE				= 4;

	/**
	 * Set only in go, and only in batch mode, from the "i" switch. handleError reads it to choose
	 * between warning and rethrowing.
	 */
	private boolean						m_continueOnError;

	private AgoRsrcMgr	m_ic				= Resources.getIC();

	public PvSetUserGroupInfo() {
		super();
	}

	/**
	 * Finds the group as a "SilverGroup" element and adds the user name as its child. The done
	 * message is printed only if both calls return without throwing.
	 */
	private void addUserToGroup( AgiAdmServer admServer, String userName, String groupName )
	throws AgoSecurityException, AgoUnrecoverableSystemException {

		m_display.displayMessage(m_ic.buildMessage(Resources.STR_USERS_ADDING_USER_TO_GROUP, userName, groupName));
		AgiAdmGroup agGroup = (AgiAdmGroup) admServer.getElement(groupName, "SilverGroup", null);
		agGroup.addChild(userName, null, null);
		m_display.displayMessage(m_ic.getString(Resources.STR_USERS_DONE));
	}

	private void createAgGroup( AgiAdmServer admServer, String groupName, String description )
	throws AgoSecurityException, AgoUnrecoverableSystemException {

		m_display.displayMessage(m_ic.getString(Resources.STR_CREATING_SILVER_GROUP) + getGroupDescr(groupName, description));
		// New groups are added as children of the "SilverGroups" directory element.
		AgiAdmDirectory agGroups = (AgiAdmDirectory) admServer.
										getElement("SilverGroups", "SilverGroups", null);

		// When there is no description, props stays null, so addChild receives no property table
		// at all rather than an empty one.
		Hashtable props = null;
        if (description != null) {
            props = new Hashtable();
            props.put("Description", description);
        }

        agGroups.addChild(groupName, null, props);
        m_display.displayMessage(m_ic.getString(Resources.STR_USERS_DONE));
	}

	private void createAgUser( AgiAdmServer admServer, String userName, String password, String fullName, String description )
	throws AgoSecurityException, AgoUnrecoverableSystemException {

		m_display.displayMessage(m_ic.getString(Resources.STR_USERS_CREATING_SILVER_USER) + getUserDescr(userName, password, fullName, description));
		AgiAdmDirectory agUsers = (AgiAdmDirectory) admServer.
										getElement("SilverUsers", "SilverUsers", null);

		// Unlike group creation, a table is always passed here, and it may be empty when only a
		// user name was given.
		Hashtable props = new Hashtable();
		if (password != null) {
			props.put("Password", password);
		}
		if (fullName != null) {
			props.put("FullName", fullName);
		}
		if (description != null) {
			props.put("Description", description);
		}
		
		agUsers.addChild(userName, null, props);
		m_display.displayMessage(m_ic.getString(Resources.STR_USERS_DONE));
	}

	/**
	 * Creates a certificate user from the raw bytes of certFile, stored under "Value". The child
	 * is added with a null name and type "CertificateUser", so no user name is involved on this
	 * path.
	 */
	private void createCertUser( AgiAdmServer admServer, String certFile )
	throws AgoSecurityException, AgoUnrecoverableSystemException, IOException, FileNotFoundException {

		m_display.displayMessage(m_ic.buildMessage(Resources.STR_USERS_CREATING_CERT_USER, certFile, null));

		// The file is read before any server lookup, so a missing file throws
		// FileNotFoundException before the server is touched.
		byte[] certBytes = getCertificateBytes(certFile);

		Hashtable props = new Hashtable();
		props.put("Value", certBytes);
		AgiAdmDirectory certSecurity = (AgiAdmDirectory) admServer.
											getElement("CertificateSecurity", "CertificateSecurity", null);
		certSecurity.addChild(null, "CertificateUser", props);
		m_display.displayMessage(m_ic.getString(Resources.STR_USERS_DONE));
	}

	private void deleteAgGroup( AgiAdmServer admServer, String groupName )
	throws AgoSecurityException, AgoUnrecoverableSystemException {

		m_display.displayMessage(m_ic.buildMessage(Resources.STR_DELETING_SILVER_GROUP, groupName, null));
		AgiAdmGroup agGroup = (AgiAdmGroup) admServer.getElement(groupName, "SilverGroup", null);
		agGroup.delete();
		m_display.displayMessage(m_ic.getString(Resources.STR_USERS_DONE));
	}

	private void deleteUser( AgiAdmServer admServer, String userName )
	throws AgoSecurityException, AgoUnrecoverableSystemException {

		m_display.displayMessage(m_ic.buildMessage(Resources.STR_DELETING_USER, userName, null));
		// Resolves the user through parseUser instead of a directory lookup, then deletes that
		// element.
		AgiAdmUser user = (AgiAdmUser) admServer.parseUser(userName);
		user.delete();
		m_display.displayMessage(m_ic.getString(Resources.STR_USERS_DONE));
	}

	private void deleteUserFromAgGroup( AgiAdmServer admServer, String userName, String groupName )
	throws AgoSecurityException, AgoUnrecoverableSystemException {

		m_display.displayMessage(m_ic.buildMessage(Resources.STR_DELETING_USER_FROM_GROUP, userName, groupName));
		AgiAdmGroup agGroup = (AgiAdmGroup) admServer.getElement(groupName, "SilverGroup", null);
		// Membership is represented as a "UserReference" child of the group, named by the user.
		// Deleting that child removes the user from the group, not the user itself.
		AgiAdmUserReference userRef = (AgiAdmUserReference) agGroup.getChild(userName, "UserReference", null);
		userRef.delete();
		m_display.displayMessage(m_ic.getString(Resources.STR_USERS_DONE));
	}

	/**
	 * Position 0 is the server URL and position 1 is the action. "f" takes a metadata batch and
	 * "i" is a switch. processRequest maps the string options u, g, c, p, n, d and l to user name,
	 * group name, certificate file, password, full name, description and locksmith.
	 */
	public AgoArgument[] getArguments() {
		AgoArgument args[] = {new AgoArgument(0, AgoArgument.TYPE_SERVER),
							  new AgoArgument(1, AgoArgument.TYPE_STRING),

							  new AgoArgument("f", AgoArgument.TYPE_METADATA),
							  new AgoArgument("i"),
							  new AgoArgument("?"),

							  new AgoArgument("u", AgoArgument.TYPE_STRING),
							  new AgoArgument("g", AgoArgument.TYPE_STRING),
							  new AgoArgument("c", AgoArgument.TYPE_STRING),
							  new AgoArgument("p", AgoArgument.TYPE_STRING),
							  new AgoArgument("n", AgoArgument.TYPE_STRING),
							  new AgoArgument("d", AgoArgument.TYPE_STRING),
							  new AgoArgument("l", AgoArgument.TYPE_STRING)};
		return args;
	}

	/**
	 * Copies the whole file in 1024-byte reads until read returns zero or less. For example, a
	 * 2500-byte file is read as 1024, 1024 and 452 bytes, and the next read returns -1. An empty
	 * file yields an empty array.
	 */
	private byte[] getCertificateBytes( String certFile )
	throws IOException, FileNotFoundException {
		FileInputStream fis = new FileInputStream(certFile);
		BufferedInputStream bis = new BufferedInputStream(fis);

		ByteBufferOutputStream bbos = new ByteBufferOutputStream();

		byte b[] = new byte[1024];
		int len;
		while((len = bis.read(b)) > 0){
			bbos.write(b, 0, len);
		}
		bis.close();

		return (bbos.toByteArray());
	}

	public String getCommandDescription() {
		return Resources.getIC().getString(Resources.SET_USER_GROUP_INFO_DESCRIPTION);
	}

	/**
	 * Builds the message text from resource fragments. A description fragment is added only when
	 * one was given.
	 */
	private String getGroupDescr( String groupName, String description ) {
		String descr;

		descr = m_ic.buildMessage(Resources.STR_GROUP_NAME, groupName, null);
		if (description != null) {
			descr += m_ic.buildMessage(Resources.STR_DESCRIPTION, description, null);
		}

		return descr;
	}

	/**
	 * Adds the locksmith fragment only when a value was specified. ILLEGAL_VALUE never reaches
	 * this point because processRequest rejects it first.
	 */
	private String getGroupSetPropsDescr( String groupName, String description, int locksmith ) {
		String descr;

		descr = m_ic.buildMessage(Resources.STR_SETTING_GROUP_PROPS, groupName, null);
		if (description != null) {
			descr += m_ic.buildMessage(Resources.STR_DESCRIPTION, description, null);
		}

		if (locksmith != LOCKSMITH_NOT_SPECIFIED) {
			descr += m_ic.buildMessage(Resources.STR_LOCKSMITH_PRIVILEGE_VALUE, getLocksmithValueDescr(locksmith), null);
		}

		return descr;
	}

	/**
	 * In batch mode this reads the Boolean property IsLocksmith, so a missing property gives
	 * NOT_SPECIFIED. On the command line it reads "l": "TRUE" gives LOCKSMITH_TRUE, "False" gives
	 * LOCKSMITH_FALSE, "yes" gives LOCKSMITH_ILLEGAL_VALUE and an absent option gives
	 * NOT_SPECIFIED.
	 */
	private int getLocksmithValue( MetaData meta ) {
		int ret = LOCKSMITH_NOT_SPECIFIED;

		if (meta != null) {
			Boolean isLocksmith = (Boolean) meta.getProperty(META_IS_LOCKSMITH);
			if (isLocksmith != null) {
				ret = (isLocksmith.booleanValue() == true) ? LOCKSMITH_TRUE : LOCKSMITH_FALSE;
			}
		} else {
			String isLocksmith = (String) getArgumentData("l");
			if (isLocksmith != null) {
				if ("true".equalsIgnoreCase(isLocksmith) == true) {
					ret = LOCKSMITH_TRUE;
				} else if ("false".equalsIgnoreCase(isLocksmith) == true) {
					ret = LOCKSMITH_FALSE;
				} else {
					ret = LOCKSMITH_ILLEGAL_VALUE;
				}
			}
		}
		return ret;
	}

	/**
	 * Any value other than TRUE or FALSE produces the not-specified text. Callers pass only TRUE
	 * or FALSE, because they skip NOT_SPECIFIED.
	 */
	private String getLocksmithValueDescr( int locksmith ) {
		String descr;

		descr = m_ic.getString(Resources.STR_PRIVILEGE_NOT_SPECIFIED);
		if (locksmith == LOCKSMITH_TRUE) {
			descr = m_ic.getString(Resources.STR_PRIVILEGE_GRANTED);
		} else if (locksmith == LOCKSMITH_FALSE) {
			descr = m_ic.getString(Resources.STR_PRIVILEGE_REVOKED);
		}

		return descr;
	}

	private String getUserDescr( String userName, String password, String fullName, String description ) {
		String descr;

		// For the password only a fixed fragment is appended, never the password value itself.
		descr = m_ic.buildMessage(Resources.STR_USER_NAME, userName, null);
		if (password != null) {
			descr += m_ic.getString(Resources.STR_USER_PASSWORD);
		}
		if (fullName != null) {
			descr += m_ic.buildMessage(Resources.STR_USER_FULL_NAME, fullName, null);
		}
		if (description != null) {
			descr += m_ic.buildMessage(Resources.STR_DESCRIPTION, description, null);
		}

		return descr;
	}

	private String getUserSetPropsDescr( String userName, String password, String fullName, String description,
										 int locksmith, String certFile ) {
		String descr;

		descr = m_ic.buildMessage(Resources.STR_SETTING_USER_PROPS, userName, null);
		// When a certificate file is given, the message shows only the certificate update. The
		// password, name, description and locksmith fragments are left out.
		if (certFile != null) {
			descr += m_ic.getString(Resources.STR_UPDATING_CLIENT_CERT);
		} else {
			if (password != null) {
				descr += m_ic.getString(Resources.STR_USER_PASSWORD);
			}

			if (fullName != null) {
				descr += m_ic.buildMessage(Resources.STR_USER_FULL_NAME, fullName, null);
			}

			if (description != null) {
				descr += m_ic.buildMessage(Resources.STR_DESCRIPTION, description, null);
			}

			if (locksmith != LOCKSMITH_NOT_SPECIFIED) {
				descr += m_ic.buildMessage(Resources.STR_LOCKSMITH_PRIVILEGE_VALUE, getLocksmithValueDescr(locksmith), null);
			}
		}

		return descr;
	}

	/**
	 * The runtime is connected to the URL before AgAdmin.getServer is called with the same string.
	 * A malformed URL makes the URL constructor throw before any connection is made. The method
	 * returns 0 only on success; every failure leaves as an exception.
	 */
	public int go( AgoArgument[] args )
	throws Exception {

		super.setArguments(args);

		String server = (String) getArgumentData(0);
		if (server == null) {
			throw new AgoUsageException(m_ic.getString(Resources.ERR_NO_SERVER));
		}
		URL serverURL = new URL(server);			
		AgRuntime.connect(serverURL);

		AgiAdmServer admServer = AgAdmin.getServer(server);

		// The presence of "f" selects batch mode. In that case the positional action argument is
		// never read.
		MetaData meta = (MetaData) getArgumentData("f");
		if (meta != null) {
			m_continueOnError = hasSwitch("i");
			processBatch(admServer, meta);
		} else {
			String action = (String) getArgumentData(1);
			if (action == null) {
				throw new AgoUsageException(m_ic.getString(Resources.ERR_USERS_NO_ACTION));
			}
			processRequest(admServer, action, null);
		}

		return 0;
	}

	/**
	 * Used only by processBatch. When continuing, the message is the exception's own text plus, on
	 * a new line, its parent's message if the parent's message is not empty. For example, "Create
	 * failed" with parent "Name exists" becomes two warning lines.
	 */
	private void handleError( Exception ex )
	throws Exception {
		if (m_continueOnError == true) {
			String message = ex.getMessage();

			if (ex instanceof AgoException) {
				Throwable parent = ((AgoException) ex).getExceptionParent();
				if (parent != null) {
					String parentMessage = parent.getMessage();
					if (StringMisc.isEmpty(parentMessage) == false) {
						message += "\r\n" + parentMessage;
					}
				}
			}

			m_display.displayWarning(message + "\r\n");
		} else {
			throw ex;
		}
	}

	public void printUsage( PrintStream out ) {
		out.println(Resources.getIC().buildMessage(Resources.SET_USER_GROUP_INFO_USAGE, "SetUserGroupInfo", null));
	}

	/**
	 * The root must have the SetUserGroupInfo type and at least one child. Each sibling's type is
	 * used as its action name, and each sibling is processed in document order with its own error
	 * handling.
	 */
	private void processBatch( AgiAdmServer server, MetaData meta )
	throws Exception {
		if (METATYPE_SET_USER_GROUP_INFO.equals(meta.getType()) == false) {
			throw new AgoException(m_ic.getString(Resources.ERR_USERS_NO_SET_USER_GROUP_INFO_NODE));
		}

		MetaData child = meta.getFirstChild();
		if (child == null) {
			throw new AgoException(m_ic.getString(Resources.ERR_USERS_NO_ACTION_NODES));
		}

		for (; child != null; child = child.getNextMetaData()) {
			String metaType = child.getType();
			try {
				processRequest(server, metaType, child);
			} catch (Exception ex) {
				handleError(ex);
			}
		}
	}

	private void processRequest( AgiAdmServer admServer, String action, MetaData meta )
	throws AgoUsageException, AgoSecurityException, AgoUnrecoverableSystemException, FileNotFoundException, IOException {
		// A non-null meta means batch mode. Every value is then read from the node's properties
		// instead of the command line.
		boolean bBatch = (meta != null);
		// Values shared by several actions are read once up front. Some branches re-read them from
		// other sources.
		String userName = (bBatch == true) ? (String) meta.getProperty(META_USER_NAME) : (String) getArgumentData("u");
		String groupName = (bBatch == true) ? (String) meta.getProperty(META_GROUP_NAME) : (String) getArgumentData("g");
		String description = (bBatch == true) ? (String) meta.getProperty(META_DESCRIPTION) : (String) getArgumentData("d");

		if (ACTION_CREATE_USER.equalsIgnoreCase(action) == true) {
			// A certificate file takes precedence: the user is then created from the certificate,
			// and no user name is required.
			String certFile = (bBatch == true) ? (String) meta.getProperty(META_CLIENT_CERT_FILE) : (String) getArgumentData("c");

			if (certFile != null) {
				createCertUser(admServer, certFile);
			} else {
				if (userName == null) {
					throw new AgoUsageException(m_ic.getString(Resources.ERR_USERS_NO_USER_NAME));
				}

				String password = (bBatch == true) ? (String) meta.getProperty(META_PASSWORD) : (String) getArgumentData("p");
				String fullName = (bBatch == true) ? (String) meta.getProperty(META_FULL_NAME) : (String) getArgumentData("n");

				createAgUser(admServer, userName, password, fullName, description);
			}
		} else if (ACTION_ADD_USER_TO_GROUP.equalsIgnoreCase(action) == true) {
			// On the command line, this action and the delete-from-group action take the user and
			// group from positional arguments 2 and 3 rather than from "u" and "g". In batch mode
			// they use the same properties as the other actions.
			userName = (bBatch == true) ? (String) meta.getProperty(META_USER_NAME) : (String) getArgumentData(2);
			if (userName == null) {
				throw new AgoUsageException(m_ic.getString(Resources.ERR_USERS_NO_USER_NAME));
			}
			groupName = (bBatch == true) ? (String) meta.getProperty(META_GROUP_NAME) : (String) getArgumentData(3);
			if (groupName == null) {
				throw new AgoUsageException(m_ic.getString(Resources.ERR_USERS_NO_GROUP_NAME));
			}

			addUserToGroup(admServer, userName, groupName);
		} else if (ACTION_CREATE_GROUP.equalsIgnoreCase(action) == true) {
			if (groupName == null) {
				throw new AgoUsageException(m_ic.getString(Resources.ERR_USERS_NO_GROUP_NAME));
			}
			
			createAgGroup(admServer, groupName, description);
		} else if (ACTION_DELETE_GROUP.equalsIgnoreCase(action) == true) {
			// On the command line, the group to delete is positional argument 2.
			groupName = (bBatch == true) ? (String) meta.getProperty(META_GROUP_NAME) : (String) getArgumentData(2);
			if (groupName == null) {
				throw new AgoUsageException(m_ic.getString(Resources.ERR_USERS_NO_GROUP_NAME));
			}
			
			deleteAgGroup(admServer, groupName);
		} else if (ACTION_DELETE_USER.equalsIgnoreCase(action) == true) {
			// On the command line, the user to delete is positional argument 2.
			userName = (bBatch == true) ? (String) meta.getProperty(META_USER_NAME) : (String) getArgumentData(2);
			if (userName == null) {
				throw new AgoUsageException(m_ic.getString(Resources.ERR_USERS_NO_USER_NAME));
			}
			
			deleteUser(admServer, userName);
		} else if (ACTION_DELETE_USER_FROM_GROUP.equalsIgnoreCase(action) == true) {
			userName = (bBatch == true) ? (String) meta.getProperty(META_USER_NAME) : (String) getArgumentData(2);
			if (userName == null) {
				throw new AgoUsageException(m_ic.getString(Resources.ERR_USERS_NO_USER_NAME));
			}
			groupName = (bBatch == true) ? (String) meta.getProperty(META_GROUP_NAME) : (String) getArgumentData(3);
			if (groupName == null) {
				throw new AgoUsageException(m_ic.getString(Resources.ERR_USERS_NO_GROUP_NAME));
			}
			
			deleteUserFromAgGroup(admServer, userName, groupName);
		} else if (ACTION_SET_USER_PROPS.equalsIgnoreCase(action) == true) {
			if (userName == null) {
				throw new AgoUsageException(m_ic.getString(Resources.ERR_USERS_NO_USER_NAME));
			}

			// The locksmith value is checked before the other values are read, so an illegal "l"
			// fails without touching the server.
			int locksmith = getLocksmithValue(meta);
			if (locksmith == LOCKSMITH_ILLEGAL_VALUE) {
				throw new AgoUsageException(m_ic.getString(Resources.ERR_USERS_LOCKSMITH_ILLEGAL_VALUE));
			}

			String password = (bBatch == true) ? (String) meta.getProperty(META_PASSWORD) : (String) getArgumentData("p");
			String fullName = (bBatch == true) ? (String) meta.getProperty(META_FULL_NAME) : (String) getArgumentData("n");
			String certFile = (bBatch == true) ? (String) meta.getProperty(META_CLIENT_CERT_FILE) : (String) getArgumentData("c");

			setUserProperties(admServer, userName, password, fullName, description, locksmith, certFile);
		} else if (ACTION_SET_GROUP_PROPS.equalsIgnoreCase(action) == true) {
			if (groupName == null) {
				throw new AgoUsageException(m_ic.getString(Resources.ERR_USERS_NO_GROUP_NAME));
			}

			int locksmith = getLocksmithValue(meta);
			if (locksmith == LOCKSMITH_ILLEGAL_VALUE) {
				throw new AgoUsageException(m_ic.getString(Resources.ERR_USERS_LOCKSMITH_ILLEGAL_VALUE));
			}


			setGroupProperties(admServer, groupName, description, locksmith);
		} else {
			// Any other action name, including a batch node of an unknown type, is reported as an
			// invalid action.
			throw new AgoUsageException(null, m_ic, Resources.ERR_USERS_INVALID_ACTION, action, null);
		}
	}

	/**
	 * Resolves the group through parseGroup and puts only the supplied values in the table.
	 * setProperties followed by saveChanges applies them. When nothing was supplied, an empty
	 * table is still set and saved.
	 */
	private void setGroupProperties( AgiAdmServer admServer, String groupName, String description, int locksmith )
	throws AgoSecurityException, AgoUnrecoverableSystemException {
		
		m_display.displayMessage(getGroupSetPropsDescr(groupName, description, locksmith));
		AgiAdmGroup group = (AgiAdmGroup) admServer.parseGroup(groupName);

		Hashtable props = new Hashtable();
		if (description != null) {
			props.put("Description", description);
		}
		if (locksmith != LOCKSMITH_NOT_SPECIFIED) {
			boolean bIsLocksmith = (locksmith == LOCKSMITH_TRUE);
			// The locksmith flag is stored as a Boolean object under "IsLocksmith", true only for
			// LOCKSMITH_TRUE.
			props.put("IsLocksmith", new Boolean(bIsLocksmith));
		}

		group.setProperties(props);
		group.saveChanges();

		m_display.displayMessage(m_ic.getString(Resources.STR_USERS_DONE));
	}

	private void setUserProperties( AgiAdmServer admServer, String userName, String password, String fullName,
	                                String description, int locksmith, String certFile )
	throws AgoSecurityException, AgoUnrecoverableSystemException, IOException, FileNotFoundException {

		m_display.displayMessage(getUserSetPropsDescr(userName, password, fullName, description, locksmith, certFile));
		AgiAdmUser user = (AgiAdmUser) admServer.parseUser(userName);

		Hashtable props = new Hashtable();
		// With a certificate file, only the certificate bytes are sent under "Value". Password,
		// full name and description are ignored in that case.
		if (certFile != null) {
			byte[] certBytes = getCertificateBytes(certFile);
			if (certBytes != null) {
				props.put("Value", certBytes);
			}
		} else {
			if (password != null) {
				props.put("Password", password);
			}
			if (fullName != null) {
				props.put("FullName", fullName);
			}
			if (description != null) {
				props.put("Description", description);
			}
		}
		// The locksmith flag is applied on both paths, including the certificate path whose
		// message leaves it out.
		if (locksmith != LOCKSMITH_NOT_SPECIFIED) {
			boolean bIsLocksmith = (locksmith == LOCKSMITH_TRUE);
			props.put("IsLocksmith", new Boolean(bIsLocksmith));
		}

		// Changes are staged with setProperties and committed by saveChanges. If saveChanges
		// throws, the done message is not shown.
		user.setProperties(props);
		user.saveChanges();
		m_display.displayMessage(m_ic.getString(Resources.STR_USERS_DONE));
	}
}
