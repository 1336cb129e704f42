/*
 * Decides which of a set of requested permission bits one user holds, by evaluating stored rule
 * expressions. The class is itself the GetData source that those expressions query for user, group
 * and world facts. accessPermitted decodes each requested slot's serialized expression and keeps
 * the bits whose expression is true. User and group lookups go to AgUser and AgGroup, answering
 * from the current user when the name or UUID matches. A master connection is borrowed lazily by
 * getConnection and held until releaseConnection returns it.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgiGroup;
import com.syrorio.rt.util.AgiUser;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.UUID;
import com.syrorio.rts.expreval.GetData;
import com.syrorio.rts.expreval.TreeExpression;
import com.syrorio.rts.rtsutil.SecurityHelper;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.security.AgGroup;
import com.syrorio.srv.security.AgPrincipal;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.security.WorldGroup;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.security.Principal;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

public class AmbryAccessChecker implements GetData
{

	protected AgUser current_user;
	protected AgConnection dbConn;
	protected AmbryWebbase webmaster_webbase;
	protected AgConnection webmaster_conn;
	/**
	 * A single WorldGroup shared by all instances and returned by getWorldPrincipal.
	 */
	protected static WorldGroup m_world = new WorldGroup();

	public AmbryAccessChecker(AmbryWebbase web, AgUser u) {
		webmaster_webbase = web;
		current_user = u;
	}

	/**
	 * Returns the subset of iAllowed that is granted, and all of iAllowed when rar is null; for
	 * example, with two bits requested and only one slot's expression true, only that bit is
	 * returned.
	 */
	public int accessPermitted(
		AgConnection dbConn, 
		ResourceAccessRights rar,
		int iAllowed)
		throws IOException, SQLException, AmbryInternalException
	{
		if (rar == null)
			return iAllowed;

		byte[] exprByteArray;
		TreeExpression exprTree;
		int perm, retPerms = 0;

		// Slots 0 to 4 each map to one mask bit; only slots whose bit is requested are decoded, so
		// expressions for other permissions are never parsed.
		for (int i = 0; i < 5; i++)
		{
			perm = SecurityHelper.translateIndexToMask(i);
			if ((perm & iAllowed) != 0)
			{
				exprByteArray = rar.getExpressionByteArray(i);
				try
				{
					// Any decoding error aborts the whole check as AmbryInternalException rather
					// than denying just that bit.
					exprTree = TreeExpression.fromByteArray(exprByteArray);
				}
				catch (Exception e)
				{
					// wrap e in an AmbryInternalException
					throw new AmbryInternalException(
						e,
						AmbryRsrc.getIC(),
						AmbryRsrc.AmbryAccessCheckerEvalEx,
						"execute", null);
				}
				// Passing this makes the expression's user and group questions come back to the
				// methods of this class.
				if (exprTree.evaluateExpressionBool(this, null))
					retPerms |= perm;
			}
		}
		return retPerms;
	}

	/**
	 * Borrows on the first call and caches the result; later calls return the same connection
	 * until releaseConnection.
	 */
	public AgConnection getConnection()
		throws SQLException
	{
		if (webmaster_conn == null)
		{
			webmaster_conn = webmaster_webbase.getConnection();
		}
		return webmaster_conn;
	}

	public Object getData(int colid) {
		// No column data is offered to expressions; every id yields null.
		return null;
	}

	public AgiGroup getGroup(UUID groupID) {
		return AgGroup.getGroup(groupID);
	}

	public AgiGroup getGroup(String groupName)
	{
		return AgGroup.getGroup(groupName);
	}

	public UUID getGroupID(String groupName)
	{
		AgGroup group = AgGroup.getGroup(groupName);
		return ((group == null)? null:group.getUUID());
	}

	public String getGroupName(UUID uuid)
	{
		AgoPrincipalName qualName = AgGroup.getGroupName(uuid);
		return (qualName == null? null : qualName.getQualifiedNameString());
	}
	/**
	 * Null when the group is unknown or gives no user enumeration; otherwise the members'
	 * qualified names, possibly an empty array.
	 */
	public String [] getGroupUsers(String groupName)
	{
		String [] groupArray = null;
		AgGroup group = AgGroup.getGroup(groupName);
		if (group != null)
		{
			Vector   groupUsers = new Vector();
			Enumeration eUsers = group.enumerateUsers();
			if (eUsers != null) {
				while(eUsers.hasMoreElements()) {
					groupUsers.addElement(
						(((AgUser)eUsers.nextElement()).getQualifiedNameString()));
				}
				groupArray = new String[groupUsers.size()];
				groupUsers.copyInto(groupArray);
				return groupArray;
			}
		}
		return groupArray;
	}

	public int getPrincipalType(String sUUID) {
		return AgPrincipal.getType(sUUID);
	}

	public AgiUser getUser()
	{
		return current_user;
	}

	/**
	 * The current user is compared by UUID first, so asking about oneself needs no AgUser lookup.
	 */
	public AgiUser getUser(UUID uuid) {
		AgUser user = null;
		if ((this.current_user != null) && 
		    (((AgPrincipal)this.current_user).getUUID().equals(uuid))) {
			user = this.current_user;
		} else {
			user = AgUser.getUser(uuid);
		}
		return user;
	}

	public AgiUser getUser(String userName) {
		AgUser   user = null;
		String   curName = null;
		
		if (this.current_user != null) {
			curName = ((AgPrincipal)this.current_user).getQualifiedNameString();
		}
		// The current user matches case-insensitively; any other name goes to AgUser.getUser as
		// given.
		if (((curName != null) && 
		     (curName.equalsIgnoreCase(userName)))) {
			user = this.current_user;
		} else {
			user = AgUser.getUser(userName);
		}
		return user;
	}

	public UUID getUserID()
	{
		return ((current_user == null)? null : 
				((AgPrincipal) current_user).getUUID());
	}

	public UUID getUserID(String userName) {
		AgUser user = AgUser.getUser(userName);
		return ((user == null)? null: ((AgPrincipal)user).getUUID());
	}

	public String getUserName()
	{
		return (current_user == null? null :
				((AgPrincipal)current_user).getQualifiedNameString());
	}

	public String getUserName(UUID uuid) {
		AgoPrincipalName qualName = AgUser.getUserName(uuid);
		return (qualName == null? null : qualName.getQualifiedNameString());
	}

	public Principal getWorldPrincipal() {
		return m_world;
	}

	/**
	 * True only when the UUID resolves to a group that is a WorldGroup; an unknown UUID gives
	 * false.
	 */
	public boolean isWorldPrincipal(UUID groupID) {
		AgGroup group = AgGroup.getGroup(groupID);
		if ((group != null)  && 
		    (group instanceof WorldGroup)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isWorldPrincipal(String groupName) {
		AgGroup group = AgGroup.getGroup(groupName);
		if ((group != null)  && 
		    (group instanceof WorldGroup)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the cached connection to the master webbase and clears it, so the next getConnection
	 * borrows anew and a second call here does nothing.
	 */
	public void releaseConnection()
	{
		if (webmaster_conn != null)
		{
			webmaster_webbase.releaseConnection(webmaster_conn);
			webmaster_conn = null;
		}
	}
}
