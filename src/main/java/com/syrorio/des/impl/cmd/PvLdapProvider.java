/*
 * Adds, deletes or lists LDAP provider settings on an admin server, or on the first cluster that
 * server belongs to. go checks the server argument and the add, delete and list switches, picks
 * the target element, then hands off to exactly one helper. Adding walks a metadata tree of
 * PROVIDER nodes and turns each into an entry in the "|"-separated LDAPServers list plus a group
 * of per-host properties. Deleting edits only that list, and listing reads the list back and
 * prints each host's properties. All three use the same property keys on the target element, so
 * add and list must agree on key names, flag bits and where the member attribute is stored.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rts.adminapi.AgiAdmElement;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminclient.AgAdmin;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * implementation of the command to add, delete or list ldap providers.
 * 
 */
class PvLdapProvider extends AgoProcessor {

	/**
	 * Position of the server argument, read in go through getArgumentData.
	 */
	public static final int ARG_SERVER = 0;

	/**
	 * Switch letters declared in getArguments and tested with hasSwitch in go; at most one of add,
	 * delete and list is accepted per run.
	 */
	public static final String FLAG_ADD_PROVIDER = "a";
	
	public static final String FLAG_DELETE_PROVIDER = "d";

	public static final String FLAG_LIST_PROVIDER = "l";

	public static final String FLAG_USAGE = "?";
	
	/**
	 * Required type of the root metadata node given with the add switch; go rejects any other root
	 * type.
	 */
	private static final String LDAP_PROVIDER_INFORMATION = "LdapProviderInformation";

	/**
	 * Type that every child of the root must have; addLdapProvider stops with a usage error at the
	 * first child of another type.
	 */
	private static final String METATYPE_PROVIDER = "PROVIDER";
	/**
	 * Property names read from each PROVIDER node in addProvider; the same words label the debug
	 * echo and the list output.
	 */
	private static final String META_SERVER = "Server";
	private static final String META_USE_SSL = "UseSSL";
	private static final String META_SEND_CERTIFICATE = "SendCertificate";
	private static final String META_FORCE_V2 = "ForceV2";
	private static final String META_USER_LOGIN_ATTR = "UserLoginAttr";
	private static final String META_USER_NAME = "UserName";
	private static final String META_USER_PASSWORD = "UserPassword";
	private static final String META_GROUP_LOCATION = "GroupLocation";
	private static final String META_GROUP_FILTER = "GroupFilter";
	private static final String META_GROUP_MEMBER_ATTR = "GroupMemberAttr";
	private static final String META_GROUP_USER_ATTR = "GroupUserAttr";
	private static final String META_GROUP_DESCRIPTION_ATTR = "GroupDescriptionAttr";
	private static final String META_GROUP_ADDITIONAL_ATTR = "GroupAdditionalAttr";
	private static final String META_USER_LOCATION = "UserLocation";
	private static final String META_USER_FILTER = "UserFilter";
	private static final String META_USER_DESCRIPTION_ATTR = "UserDescriptionAttr";
	private static final String META_USER_FULLNAME_ATTR = "UserFullNameAttr";
	private static final String META_USER_ADDITIONAL_ATTR = "UserAdditionalAttr";

	/**
	 * Resource manager for localized messages, fetched once in the constructor and used by every
	 * method.
	 */
	private AgoRsrcMgr m_ic;

	/**
	 * When true, addProvider and deleteLdapProvider echo what they write to standard output; no
	 * code in this class sets it to false.
	 */
	private boolean m_debug = true;

	/**
	 * ctor
	 */
	public PvLdapProvider() {
		m_ic = Resources.getIC();
	}

	/**
	 * Walks the root's children in order and adds each one. Each addProvider call saves before the
	 * next child is checked, so children PROVIDER, PROVIDER, FOO save the first two providers and
	 * then raise the usage error.
	 */
	@SuppressWarnings("unchecked")
	private void addLdapProvider(AgiAdmElement admServerOrCluster, MetaData ldapMeta)
			throws Exception {
		MetaData child = ldapMeta.getFirstChild();
		while (child != null) {
			String metaType = child.getType();
			// A root with no children skips the loop, adds nothing and reports no error.
			if (!METATYPE_PROVIDER.equals(metaType)) {
				throw new AgoUsageException(m_ic.buildMessage(Resources.ERR_LDAP_PROVIDER_NODE_TYPE_IGNORING, metaType, null));
			}
			addProvider(admServerOrCluster, child);
			child = child.getNextMetaData();
		}
	}

	/**
	 * Reads the node's properties, checks the six required ones, then fills one Hashtable with the
	 * updated server list and the per-host keys and writes it in a single setProperties and
	 * saveChanges call. Absent optional strings are stored as "".
	 */
	@SuppressWarnings("unchecked")
	private void addProvider(AgiAdmElement admServerOrCluster, MetaData provMeta) throws Exception {
		// Each value is cast to its expected type, so a property of another type throws
		// ClassCastException before any check below runs.
		String server = (String) provMeta.getProperty(META_SERVER);
		Boolean useSSL = (Boolean) provMeta.getProperty(META_USE_SSL);
		Boolean sendCert = (Boolean) provMeta.getProperty(META_SEND_CERTIFICATE);
		Boolean forceV2 = (Boolean) provMeta.getProperty(META_FORCE_V2);
		String userLoginAttr = (String) provMeta.getProperty(META_USER_LOGIN_ATTR);
		String userName = (String) provMeta.getProperty(META_USER_NAME);
		String userPassword = (String) provMeta.getProperty(META_USER_PASSWORD);
		String groupLocation = (String) provMeta.getProperty(META_GROUP_LOCATION);
		String groupFilter = (String) provMeta.getProperty(META_GROUP_FILTER);
		Boolean groupMemberAttr = (Boolean) provMeta.getProperty(META_GROUP_MEMBER_ATTR);
		String groupUserAttr = (String) provMeta.getProperty(META_GROUP_USER_ATTR);
		String groupDescriptionAttr = (String) provMeta.getProperty(META_GROUP_DESCRIPTION_ATTR);
		Boolean groupAdditionalAttr = (Boolean) provMeta.getProperty(META_GROUP_ADDITIONAL_ATTR);
		String userLocation = (String) provMeta.getProperty(META_USER_LOCATION);
		String userFilter = (String) provMeta.getProperty(META_USER_FILTER);
		String userDescriptionAttr = (String) provMeta.getProperty(META_USER_DESCRIPTION_ATTR);
		String userFullnameAttr = (String) provMeta.getProperty(META_USER_FULLNAME_ATTR);
		Boolean userAdditionalAttr = (Boolean) provMeta.getProperty(META_USER_ADDITIONAL_ATTR);

		// Only the password is masked in the echo; every other value is printed as read, null
		// included.
		if (m_debug) {
			System.out.println(m_ic.getString(Resources.ADDING_LDAP_PROVIDERS));
			System.out.println("  Server = " + server);
			System.out.println("  UseSSL = " + useSSL);
			System.out.println("  SendCertificate = " + sendCert);
			System.out.println("  ForceV2 = " + forceV2);
			System.out.println("  UserLoginAttr = " + userLoginAttr);
			System.out.println("  UserName = " + userName);
			System.out.println("  UserPassword = ******");
			System.out.println("  GroupLocation = " + groupLocation);
			System.out.println("  GroupFilter = " + groupFilter);
			System.out.println("  GroupMemberAttr = " + groupMemberAttr);
			System.out.println("  GroupUserAttr = " + groupUserAttr);
			System.out.println("  GroupDescriptionAttr = " + groupDescriptionAttr);
			System.out.println("  GroupAdditionalAttr = " + groupAdditionalAttr);
			System.out.println("  UserLocation = " + userLocation);
			System.out.println("  UserFilter = " + userFilter);
			System.out.println("  UserDescriptionAttr = " + userDescriptionAttr);
			System.out.println("  UserFullnameAttr = " + userFullnameAttr);
			System.out.println("  UserAdditionalAttr = " + userAdditionalAttr);
		}

		// The checks stop at the first missing attribute, in this order, so a run reports only one
		// missing name.
		if (server == null) {
			throw new AgoUsageException(m_ic.buildMessage (Resources.ERR_LDAP_PROVIDER_MISSING_ATTRIBUTE, META_SERVER, null));
		} else if (groupLocation == null) {
			throw new AgoUsageException(m_ic.buildMessage (Resources.ERR_LDAP_PROVIDER_MISSING_ATTRIBUTE, META_GROUP_LOCATION, null));
		} else if (groupFilter == null) {
			throw new AgoUsageException(m_ic.buildMessage (Resources.ERR_LDAP_PROVIDER_MISSING_ATTRIBUTE, META_GROUP_FILTER, null));
		} else if (groupUserAttr == null) {
			throw new AgoUsageException(m_ic.buildMessage (Resources.ERR_LDAP_PROVIDER_MISSING_ATTRIBUTE, META_GROUP_USER_ATTR, null));
		} else if (userLocation == null) {
			throw new AgoUsageException(m_ic.buildMessage (Resources.ERR_LDAP_PROVIDER_MISSING_ATTRIBUTE, META_USER_LOCATION, null));
		} else if (userFilter == null) {
			throw new AgoUsageException(m_ic.buildMessage (Resources.ERR_LDAP_PROVIDER_MISSING_ATTRIBUTE, META_USER_FILTER, null));
		}

		// An absent GroupMemberAttr counts as true, which stores GroupUserAttr on the group side
		// below.
		if (groupMemberAttr == null) {
			groupMemberAttr = new Boolean(true);
		}

		Hashtable ldapProps = new Hashtable();
		
		// LDAPServers is a "|"-separated list of host[:port] entries. A new entry is appended only
		// if no existing entry equals it, ignoring case.
		String servList = (String)admServerOrCluster.getProperty ("com.syrorio.srv.LDAPServers");
		if (servList == null) {
			servList = server;
		}
		else if (("|" + servList.toLowerCase() + "|").indexOf("|" + server.toLowerCase() + "|") == -1) {
			servList = servList +"|"+ server;
		}
		ldapProps.put ("com.syrorio.srv.LDAPServers", servList);

		// The LDAPServers list keeps the port, but every per-provider key below uses the bare
		// host. For example, "ldap1:636" writes "com.syrorio.srv.LDAPFlags.ldap1".
		int idx = server.indexOf (":"); //strip off port
		if (idx != -1) {
			server = server.substring(0, idx);
		}

		// The three booleans are packed as bits: UseSSL=1, SendCertificate=2, ForceV2=4. UseSSL
		// and ForceV2 both true gives 5, and listLdapProvider decodes the same bits.
		int flags = 0;
		if (useSSL != null && useSSL.booleanValue()) {
			flags++;
		}
		if (sendCert != null && sendCert.booleanValue()) {
			flags += 2;
		}
		if (forceV2 != null && forceV2.booleanValue()) {
			flags += 4;
		}

		// Keys use the bare host, so two list entries that differ only by port share one set of
		// per-provider keys, and the later add overwrites the earlier one.
		ldapProps.put("com.syrorio.srv.LDAPFlags." + server, new Integer(flags));

		ldapProps.put("com.syrorio.srv.LDAPUserLogonAttribute." + server, userLoginAttr == null ? "" : userLoginAttr);
		ldapProps.put("com.syrorio.srv.LDAPConnectionUser." + server, userName == null ? "" : userName);
		ldapProps.put("com.syrorio.srv.LDAPConnectionPassword." + server, userPassword == null ? "" : userPassword);
		ldapProps.put("com.syrorio.srv.LDAPGroupDN." + server, groupLocation);
		ldapProps.put("com.syrorio.srv.LDAPGroupFilter." + server, groupFilter);
		// GroupUserAttr goes under exactly one of two keys, chosen by GroupMemberAttr: the
		// group-side key here or the user-side key written below, with "" under the other.
		// listLdapProvider works out GroupMemberAttr from which key is non-empty.
		ldapProps.put("com.syrorio.srv.LDAPGroupUsersAttr." + server, groupMemberAttr.booleanValue() ? groupUserAttr : "");
		ldapProps.put("com.syrorio.srv.LDAPGroupDescriptionAttr." + server, groupDescriptionAttr == null ? "" : groupDescriptionAttr);
		ldapProps.put("com.syrorio.srv.LDAPGroupAttrs." + server, groupAdditionalAttr != null && groupAdditionalAttr.booleanValue() ? "<all>" : "<none>");
		ldapProps.put("com.syrorio.srv.LDAPUserDN." + server, userLocation);
		ldapProps.put("com.syrorio.srv.LDAPUserFilter." + server, userFilter);
		ldapProps.put("com.syrorio.srv.LDAPUserGroupsAttr." + server, groupMemberAttr.booleanValue() ? "" : groupUserAttr);
		ldapProps.put("com.syrorio.srv.LDAPUserDescriptionAttr." + server, userDescriptionAttr == null ? "" : userDescriptionAttr);
		ldapProps.put("com.syrorio.srv.LDAPUserFullNameAttr." + server, userFullnameAttr == null ? "" : userFullnameAttr);
		ldapProps.put("com.syrorio.srv.LDAPUserAttrs." + server, userAdditionalAttr != null && userAdditionalAttr.booleanValue() ? "<all>" : "<none>");
		
		// The list and all per-host keys go in one call and are then saved, so a failure in the
		// checks above writes nothing for this node.
		admServerOrCluster.setProperties(ldapProps);
		admServerOrCluster.saveChanges();
	}

	/**
	 * Rebuilds the server list without any entry equal to the provider name, ignoring case, and
	 * leaves that host's per-host keys in place. With list "ldap1:389|ldap2", "LDAP2" gives
	 * "ldap1:389", while "ldap1" removes nothing because the port is part of each entry.
	 */
	private void deleteLdapProvider(AgiAdmElement admServerOrCluster, String provider) throws Exception {

		boolean bRemoved = false;
		StringBuffer newServList = new StringBuffer();

		String servList = (String)admServerOrCluster.getProperty ("com.syrorio.srv.LDAPServers");

		if (servList != null) {
			StringTokenizer st = new StringTokenizer(servList, "|");
			// The separator is empty until the first entry is kept, so the rebuilt list never
			// starts with "|".
			String sepChar = "";
			while (st.hasMoreTokens()) {
				String srv = st.nextToken();
				// Every matching entry is dropped, duplicates included.
				if (srv.equalsIgnoreCase(provider)) {
					bRemoved = true;
				}
				else {
					newServList.append(sepChar).append(srv);
					sepChar = "|";
				}
			}
		}

		if (bRemoved) {
			if (m_debug) {
				System.out.println("Removing ldap provider: " + provider);
				System.out.println("Updated provider list: " + 
									(newServList.length() > 0 ? newServList.toString() :
									m_ic.getString(Resources.NO_LDAP_PROVIDERS)));
			}
			
			// If every entry was removed, the list is set to "" rather than deleted;
			// listLdapProvider then finds no tokens and prints the no-providers message.
			admServerOrCluster.setProperty("com.syrorio.srv.LDAPServers", newServList.toString());
			admServerOrCluster.saveChanges();
		}
		else {
			// A provider that is not on the list is reported on standard output, and the method
			// returns normally without raising a usage error.
			System.out.println(m_ic.buildMessage(Resources.ERR_LDAP_PROVIDER_PROVIDER_NOT_ON_SERVER, provider, null));
		}
	}
	

  /**
   * Returns an array of arguments.  Each argument describes something that can legally appear on the command line.
   *
   * @return	an array of command line arguments.
   *
   * @see	AgoArgument
   */
  public AgoArgument[]	getArguments ()
  {
    // The server is positional. The add switch carries a metadata tree, the delete switch a
    // provider string, and the list and usage switches take no value.
    AgoArgument[]	args =
				  {
					new AgoArgument ( ARG_SERVER,           AgoArgument.TYPE_SERVER),
					new AgoArgument ( FLAG_ADD_PROVIDER,    AgoArgument.TYPE_METADATA ),
					new AgoArgument ( FLAG_DELETE_PROVIDER, AgoArgument.TYPE_STRING),
					new AgoArgument ( FLAG_LIST_PROVIDER ),
					new AgoArgument ( FLAG_USAGE ),
				  };
    return	args;
  }

  /**
   * Returns the description for this command.
   *
   * @return	a description.
   *
   * @see	com.syrorio.des.impl.cmd.Resources
   */
	public String getCommandDescription() {
		// Localized one-line description for this command.
		return m_ic.getString(Resources.LDAP_PROVIDER_DESCRIPTION);
	}

	/**
	 * This method does all the work.
	 */
	public int go(AgoArgument[] args) throws Exception {

		boolean	bAddProvider = false, bDeleteProvider = false, bListProvider = false;
		MetaData meta = null;
		String provider = null;
		AgiAdmElement admServerOrCluster = null;

		// Stores the parsed arguments so that getArgumentData and hasSwitch below read from them.
		super.setArguments(args);
		String server = (String)getArgumentData(ARG_SERVER);

		if (server == null)
			throw new AgoUsageException(m_ic.getString(Resources.ERR_NO_SERVER));

		//Resolve the location of the LDAPServers
		//The location may be a Server or a Cluster.
		//If a cluster, then the cluster is used to manage the servers
		AgiAdmServer admServer = AgAdmin.getServer (server);

		// If the server belongs to any cluster, only the first one enumerated becomes the target,
		// so provider settings are read and written on that cluster instead of the server.
		Enumeration clusters = admServer.getClusters();
		if (clusters != null && clusters.hasMoreElements()) {
			admServerOrCluster = (AgiAdmElement)clusters.nextElement();
			m_display.displayMessage(m_ic.buildMessage(Resources.LDAP_PROVIDER_CLUSTER_DETECTED, admServerOrCluster.getName(), null));
		}
		else {
			admServerOrCluster = admServer;
		}

		// The switches are checked in add, delete, list order. Combining two gives the
		// multiple-directives error at the later switch, though a delete switch without a value
		// reports the missing provider first.
		if (hasSwitch(FLAG_ADD_PROVIDER)) {
			bAddProvider = true;
			meta = (MetaData) getArgumentData(FLAG_ADD_PROVIDER);

			if (meta == null)
				throw new AgoUsageException(m_ic.getString(Resources.ERR_LDAP_PROVIDER_NO_INPUT_FILE));
		}

		if (hasSwitch(FLAG_DELETE_PROVIDER)) {
			bDeleteProvider = true;
			provider = (String)getArgumentData(FLAG_DELETE_PROVIDER);

			if (provider == null)
				throw new AgoUsageException(m_ic.getString(Resources.ERR_LDAP_PROVIDER_NO_PROVIDER));

			if (bAddProvider)
				throw new AgoUsageException(m_ic.getString(Resources.ERR_LDAP_PROVIDER_MULTIPLE_DIRECTIVES));
		}

		if (hasSwitch(FLAG_LIST_PROVIDER)) {
			bListProvider = true;

			if (bAddProvider || bDeleteProvider)
				throw new AgoUsageException(m_ic.getString(Resources.ERR_LDAP_PROVIDER_MULTIPLE_DIRECTIVES));
		}

		// The root's type is checked only after all switch checks have passed.
		if (bAddProvider) {
			String type = meta.getType();
			if (!LDAP_PROVIDER_INFORMATION.equals(type))
				throw new AgoUsageException(m_ic.getString(Resources.ERR_LDAP_PROVIDER_NO_LDAP_NODE));
			addLdapProvider(admServerOrCluster, meta);
		}
		else if (bDeleteProvider) {
			deleteLdapProvider(admServerOrCluster, provider);
		}
		else if (bListProvider) {
			listLdapProvider(admServerOrCluster);
		}
		else {
			// Reached when none of the three switches was given.
			throw new AgoUsageException(m_ic.getString(Resources.ERR_LDAP_PROVIDER_NO_DIRECTIVE));
		}

		// Returns 0 on every path that does not throw, including a delete that found nothing to
		// remove.
		return	0;
	}
	
	/**
	 * Prints each list entry as stored, port included, then the per-host values read under its
	 * bare host, using the same keys addProvider writes.
	 */
	private void listLdapProvider(AgiAdmElement admServerOrCluster) throws Exception {

		String servList = (String)admServerOrCluster.getProperty("com.syrorio.srv.LDAPServers");

		System.out.println(m_ic.getString(Resources.LIST_LDAP_PROVIDERS));
	
		boolean bEmpty = true;
		if (servList != null) {
			StringTokenizer st = new StringTokenizer(servList, "|");
	
			while (st.hasMoreTokens()) {
				bEmpty = false;
				String server = st.nextToken();
				System.out.println("  " + server);
	
				int idx = server.indexOf (":"); //strip off port
				if (idx != -1) {
					server = server.substring(0, idx);
				}
	
				System.out.println("    Server = " + server);
	
				// Decodes the bits set by addProvider: a stored 5 prints UseSSL true,
				// SendCertificate false and ForceV2 true.
				int flags = ((Integer)admServerOrCluster.getProperty("com.syrorio.srv.LDAPFlags." + server)).intValue();
				System.out.println("    UseSSL = " + ((flags & 1) != 0));
				System.out.println("    SendCertificate = " + ((flags & 2) != 0));
				System.out.println("    ForceV2 = " + ((flags & 4) != 0));
	
				System.out.println("    UserLoginAttr = " + admServerOrCluster.getProperty("com.syrorio.srv.LDAPUserLogonAttribute." + server));
				System.out.println("    UserName = " + admServerOrCluster.getProperty("com.syrorio.srv.LDAPConnectionUser." + server));
				System.out.println("    UserPassword = ******");
				System.out.println("    GroupLocation = " + admServerOrCluster.getProperty("com.syrorio.srv.LDAPGroupDN." + server));
				System.out.println("    GroupFilter = " + admServerOrCluster.getProperty("com.syrorio.srv.LDAPGroupFilter." + server));
	
				String gua = (String)admServerOrCluster.getProperty("com.syrorio.srv.LDAPGroupUsersAttr." + server);
				String uga = (String)admServerOrCluster.getProperty("com.syrorio.srv.LDAPUserGroupsAttr." + server);
	
				// GroupMemberAttr itself is not stored. A non-empty group-side attribute means it
				// was true; otherwise it prints false and shows the user-side value.
				if (gua != null && gua.length() > 0) {
					System.out.println("    GroupMemberAttr = true");
					System.out.println("    GroupUserAttr = " + gua);
				}
				else {
					System.out.println("    GroupMemberAttr = false");
					System.out.println("    GroupUserAttr = " + uga);
				}
	
				System.out.println("    GroupDescriptionAttr = " + admServerOrCluster.getProperty("com.syrorio.srv.LDAPGroupDescriptionAttr." + server));
				System.out.println("    GroupAdditionalAttr = " + admServerOrCluster.getProperty("com.syrorio.srv.LDAPGroupAttrs." + server));
				System.out.println("    UserLocation = " + admServerOrCluster.getProperty("com.syrorio.srv.LDAPUserDN." + server));
				System.out.println("    UserFilter = " + admServerOrCluster.getProperty("com.syrorio.srv.LDAPUserFilter." + server));
				System.out.println("    UserDescriptionAttr = " + admServerOrCluster.getProperty("com.syrorio.srv.LDAPUserDescriptionAttr." + server));
				System.out.println("    UserFullnameAttr = " + admServerOrCluster.getProperty("com.syrorio.srv.LDAPUserFullNameAttr." + server));
				System.out.println("    UserAdditionalAttr = " + admServerOrCluster.getProperty("com.syrorio.srv.LDAPUserAttrs." + server));
			}
		}
		// Also printed when the list property is absent or holds only separators.
		if (bEmpty) {
			System.out.println(m_ic.getString(Resources.NO_LDAP_PROVIDERS));
		}
	}

	/**
	 * Prints usage.
	 *
	 * @param	out destination for the usage (e.g., System.out)
	 *		 
	 * @see	    java.io.PrintStream
	 */
	public void printUsage(PrintStream out) {
		// Passes the command name into the localized usage message.
		out.println(m_ic.buildMessage (Resources.LDAP_PROVIDER_USAGE, "LdapProvider", null));
	}
}
