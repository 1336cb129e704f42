package com.syrorio.rts.expreval;

import com.syrorio.rt.util.AgiGroup;
import com.syrorio.rt.util.AgiUser;
import com.syrorio.rt.util.UUID;

import java.security.Principal;

/**
 * What an expression reads while it is evaluated: the columns of the current row (by column
 * id) and the users and groups of the security realm.
 */
public interface GetData
{
	public Object getData(int colid);

	/**
	 * The current user.
	 */
	public AgiUser getUser();

	public AgiUser getUser(UUID uuid);

	public AgiUser getUser(String userName);

	public UUID getUserID();

	public UUID getUserID(String userName);

	public String getUserName();

	public String getUserName(UUID uuid);

	public AgiGroup getGroup(UUID groupID);

	public AgiGroup getGroup(String groupName);

	public UUID getGroupID(String groupName);

	public String getGroupName(UUID uuid);

	public String[] getGroupUsers(String groupName);

	/**
	 * The group that every user belongs to.
	 */
	public Principal getWorldPrincipal();
}
