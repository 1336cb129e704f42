/*
 * Keeps a list of ACL entries and treats holders of the PROTECT permission as owners; every change
 * to entries, owners or the name first checks that the caller has PROTECT. Effective rights come
 * from computePermissionSet, which pools group and world entries, removes group denials, then
 * applies the principal's own grants and denials. An ACL can be rebuilt from a MetaData tree whose
 * EXPRESSION rows are parsed into user and group names. toMetaData writes one such row per
 * requested permission, storing a world grant as the None flag rather than an expression.
 */
package com.syrorio.rts.acl;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminclient.PvrAdmResources;
import com.syrorio.rts.exprbuild.ExprException;
import com.syrorio.rts.exprbuild.ExpressionParser;
import com.syrorio.rts.expreval.TreeExpression;
import com.syrorio.rts.rtsutil.SecurityHelper;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.security.acl.LastOwnerException;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Custom implementation of the Acl interface.
 */


public class AgoAcl extends Object implements Acl
{
    /**
     * Stays null unless setName is called; neither constructor assigns a name.
     */
    private String m_name;
	/**
	 * Insertion-ordered; addEntry and findOrAddEntry refuse a second entry with the same principal
	 * and sign, and computePermissionSet casts every element to AgoAclEntry.
	 */
	private Vector m_entries;
	/**
	 * Must be set before any permission check, since computePermissionSet asks it for the world
	 * principal.
	 */
	private AgiPrincipalFactory m_principalFactory;

	
	/**
	 * Reached only through this() from the public constructors, which then set the factory.
	 */
	private AgoAcl()
	{
        m_name = null;
        m_entries = new Vector();
  	}
   
 	
    public AgoAcl(AgiPrincipalFactory principalFactory)
    {
    	this();
    	
    	m_principalFactory = principalFactory;
    	
    	//compute the current user (owner of the ACL)
    	Principal owner = principalFactory.getCurrentPrincipal();
    	
    	// Make the user the ACL's "owner"
    	AclEntry entry = findOrAddEntry(owner, false);
    	// Without this PROTECT entry no caller could use the owner-guarded methods on a new ACL.
    	entry.addPermission(AgoPermission.PROTECT);
    }


    /**
     * Constructor to unflatten an ACL from a MetaData tree.
     *
     * @param securityTree EXPRESSION rows from toMetaData()
     */
    public AgoAcl(MetaData securityTree, AgiPrincipalFactory principalFactory)
    	throws AgoComplexAclException, AgoBadAclException
    {
        this();

        // Set before the loop because both init methods use it; unlike the other constructor, no
        // entry is added for the current principal, so PROTECT holders come only from the tree.
        m_principalFactory = principalFactory;
        //populate list
        for (MetaData m = securityTree.getFirstChild(); m != null; m = m.getNextMetaData())
        {
            // Rows from toMetaData carry both Name and PermissionsType, so Name is read first.
            String permissionsType = m.getStringValue("Name", null);
            if (permissionsType == null)
                permissionsType = m.getStringValue("PermissionsType");
            String expression = m.getStringValue("Expression");
            AgoPermission perm = null;
            try
            {
            	perm = AgoPermission.parsePermission(permissionsType);
            }
            catch (IllegalArgumentException iae)
            {
            	// Message id 161, with the unparseable type name as argument.
            	throw new AgoBadAclException(null, PvrAdmResources.getIC(), 161, permissionsType, null);
            }
            // A row with None set or an empty Expression grants the permission to the world
            // principal instead of named users and groups.
            if ((!m.getBooleanValue("None", false)) && (expression.length() != 0))
            	initPermissionExpression(perm, expression);
            else //expression is empty or "none" flag is set
            	initWorldPermissions(perm);
        }
    }


    @Override
    public boolean addEntry(Principal caller, AclEntry entry)
    	throws NotOwnerException
    {
    	// Ownership is the caller's effective PROTECT, so it may come from a group or world entry.
    	if (! checkPermission(caller, AgoPermission.PROTECT))
			throw new NotOwnerException();
			
    	Principal prin = entry.getPrincipal();
        boolean isNegative = entry.isNegative();

        // On a match of principal and sign, false is returned and the existing entry is kept
        // unchanged.
        for (int i = 0; i < m_entries.size(); i++)
        {
            AclEntry ent = (AclEntry) m_entries.elementAt(i);
            if (ent.getPrincipal().equals(prin) && (ent.isNegative() == isNegative))
                return false;
        }
        // The entry object is stored as given, so later changes made to it through the caller's
        // reference show up in this ACL.
        m_entries.addElement(entry);
        return true;
    }


    @Override
	public boolean addOwner(Principal caller, Principal owner)
	    throws NotOwnerException
	{
    	if (! checkPermission(caller, AgoPermission.PROTECT))
			throw new NotOwnerException();
			
		// Adds PROTECT to the owner's positive entry, creating it if needed; returns false when
		// that entry already held PROTECT.
		AclEntry entry = findOrAddEntry(owner, false);
		return entry.addPermission(AgoPermission.PROTECT);
	}


    @Override
    public boolean checkPermission(Principal principal, Permission permission)
    {
    	// The permission must be an AgoPermission or the cast fails.
    	AgoPermissionSet perms = computePermissionSet(principal);
		return perms.hasPerm((AgoPermission) permission);
    }

    
    /**
     * Order matters: group and world grants minus group and world denials, then plus personal
     * grants, then minus personal denials; e.g. group grant {A, B}, group denial {B}, personal
     * grant {B} gives {A, B}, and a personal denial {A} would leave {B}.
     */
    private AgoPermissionSet computePermissionSet(Principal principal)
    {
    	AgoPermissionSet rightsPersonNeg = null;
        AgoPermissionSet rightsPersonPos = null;
        // Group sets start empty so union and delete always have a target; the personal sets stay
        // null when the principal has no entry of that sign.
        AgoPermissionSet rightsGroupNeg = new AgoPermissionSet();
        AgoPermissionSet rightsGroupPos = new AgoPermissionSet();

		for (int i = 0; i < m_entries.size(); i++)
        {
            AgoAclEntry ent = (AgoAclEntry) m_entries.elementAt(i);
            Principal entPrin = ent.getPrincipal();

            // The exact-match test comes first, so the principal's own entry never also counts as
            // a group or world entry.
            if (principal.equals(entPrin))
            {
                if (ent.isNegative())
                	rightsPersonNeg = ent.getPermissionSet();
                else
                	rightsPersonPos = ent.getPermissionSet();
             } 
            else if (entPrin instanceof Group
                     && ((Group) entPrin).isMember(principal))
            {
                if (ent.isNegative())
                	rightsGroupNeg.union(ent.getPermissionSet());
                else
                	rightsGroupPos.union(ent.getPermissionSet());
            } 
            else if (entPrin.equals(m_principalFactory.getWorldPrincipal()))
            {
                // World entries pool with group entries, so a world denial strips group grants,
                // and a personal grant can restore what the world denies.
                if (ent.isNegative())
                	rightsGroupNeg.union(ent.getPermissionSet());
                else
                	rightsGroupPos.union(ent.getPermissionSet());
            }
        }
            
        // Group rights
        rightsGroupPos.delete(rightsGroupNeg);

        // Person rights
        if (rightsPersonPos != null)
            rightsGroupPos.union(rightsPersonPos);
		// Applied last, so a personal denial overrides every grant.
		if (rightsPersonNeg != null)
            rightsGroupPos.delete(rightsPersonNeg);

        // A set built here and not shared with any entry, so callers may change it without
        // altering the ACL.
        return rightsGroupPos;
    }


    @Override
	public boolean deleteOwner(Principal caller, Principal owner)
	    throws NotOwnerException, LastOwnerException
	{
    	if (! checkPermission(caller, AgoPermission.PROTECT))
			throw new NotOwnerException();
			
		// soleOwner skips the owner's own entry, so this fails whenever no other entry directly
		// holds PROTECT.
		if (soleOwner(owner))
			throw new LastOwnerException();
			
		// If the owner has no positive entry, an empty one is added and removePermission returns
		// false.
		AclEntry entry = findOrAddEntry(owner, false);
		return entry.removePermission(AgoPermission.PROTECT);
	}


    /**
     * Enumerates the live Vector, so entries added or removed meanwhile change what it yields.
     */
    public Enumeration entries()
    {
    	return m_entries.elements();
    }


    /**
     * Linear search on principal equality and sign; on a miss, a new empty entry is appended and
     * returned, so callers always get an entry to add permissions to.
     */
    private AclEntry findOrAddEntry(Principal principal, boolean isNegative)
    {
        for (int i = 0; i < m_entries.size(); i++)
        {
            AclEntry ent = (AclEntry) m_entries.elementAt(i);
            if (ent.getPrincipal().equals(principal)
            	&& ent.isNegative() == isNegative)
            {
                return ent;
            }
        }
        
		//create and add an entry for the given principal
		AclEntry entry = new AgoAclEntry();
		entry.setPrincipal(principal);
		// Every call in this class passes false; a negative entry depends on AgoAclEntry accepting
		// setNegativePermissions.
		if (isNegative)
			entry.setNegativePermissions();
			
		m_entries.addElement(entry);
        return entry;
	}


    @Override
    public String getName()
    {
    	return m_name;
    }


    /**
     * Same combination rules as checkPermission; the enumeration comes from the computed set, not
     * from any single entry.
     */
    @Override
	public Enumeration getPermissions(Principal user)
    {
    	AgoPermissionSet perms = computePermissionSet(user);
		return perms.permissions();
	}


    /**
     * parseExpression lists users first, then a null marker, then groups; each name is resolved
     * through the factory and perm is added to its positive entry.
     */
    private void initPermissionExpression(AgoPermission perm, String expression) throws AgoComplexAclException, AgoBadAclException
    {
        //Need to parse statement as if it were a full expression.
        String[] prinList = parseExpression(expression, perm);
        //create AgoAcl
        boolean groups = false;
        for (int i = 0; i < prinList.length; i++)
        {
        	String prinName = prinList[i];
            //adjust flag indicating that users/groups division has been reached
            if (prinName == null)
            {
            	// Every name after the marker is parsed as a group.
            	groups = true;
                continue;
            }
            //unescape the groupname or username escaped by the expression parser
            prinName = StringMisc.unescape(prinName, "\\");
            Principal prin = null;
            try
            {
            	if (groups)
            		prin = m_principalFactory.parseGroup(prinName);
            	else
            		prin = m_principalFactory.parseUser(prinName);
            }
            catch (AgoBadPrincipalException ex)
            {
            	//throw again and wrap
            	throw new AgoBadAclException(ex, PvrAdmResources.getIC(), 162, prinName, null);
            }
     		// A principal named in several rows reuses one entry, which gathers all of its
     		// permissions.
     		AclEntry prinEntry = findOrAddEntry(prin, false);
    		prinEntry.addPermission(perm);
            
        }
    }


    /**
     * The world entry is pooled as a group-level grant for every principal checked by
     * computePermissionSet.
     */
    private void initWorldPermissions(AgoPermission perm)
    {
        //get the "world" (= public) principal
        Principal worldPrincipal = m_principalFactory.getWorldPrincipal();
        //set permissions for the "world" principal
        AclEntry prinEntry = findOrAddEntry(worldPrincipal, false);
		prinEntry.addPermission(perm);        
    }


    /**
     * Counts effective PROTECT, so a group or world grant also makes a principal an owner.
     */
    public boolean isOwner(Principal owner)
    {
    	return checkPermission(owner, AgoPermission.PROTECT);
    }


    private String[] parseExpression(String expressionText, AgoPermission perm) throws AgoComplexAclException, AgoBadAclException
    {
        try
        {
        	// "false" in any case yields an empty list, so no one receives the permission and no
        	// entry is added.
        	if (expressionText.equalsIgnoreCase("false"))
        		return new String[0];
        		
            TreeExpression e = ExpressionParser.fromString(expressionText, null, 64, null);

            //find list of users in expression
            String[] permissionsList = e.getExpressionSecurityUsersAndGroups();
            // A null list or one with a single element raises AgoComplexAclException, message id
            // 164, naming the expression and the permission.
            if ((permissionsList != null) && (permissionsList.length > 1))
            	return permissionsList;
            else
            	throw new AgoComplexAclException(null, PvrAdmResources.getIC(), 164, expressionText, perm.toString());
        }
        catch (ExprException ex)
        {
            // Parse errors and I/O errors from the parser both become AgoBadAclException with
            // message id 163.
            throw new AgoBadAclException(ex, PvrAdmResources.getIC(), 163, expressionText, null);
        }
        catch (IOException ex)
        {
            throw new AgoBadAclException(ex, PvrAdmResources.getIC(), 163, expressionText, null);
        }
    }


    @Override
    public boolean removeEntry(Principal caller, AclEntry entry)
    	throws NotOwnerException
    {
    	if (! checkPermission(caller, AgoPermission.PROTECT))
			throw new NotOwnerException();
    	
    	// Matches by equals on the entry; false when it is not in the list.
    	return m_entries.removeElement(entry);
    }


    @Override
	public void setName(Principal caller, String name)
	    throws NotOwnerException
	{
    	if (! checkPermission(caller, AgoPermission.PROTECT))
			throw new NotOwnerException();
			
    	m_name = name;
    }


    /**
     * Looks at raw entries, not effective rights: any entry for another principal that holds
     * PROTECT, including group, world or negative entries, makes this return false.
     */
    private boolean soleOwner(Principal principal)
    {
        for (int i = 0; i < m_entries.size(); i++)
        {
            AclEntry ent = (AclEntry) m_entries.elementAt(i);
            if (! ent.getPrincipal().equals(principal)
            	&& ent.checkPermission(AgoPermission.PROTECT))
            {
            	return false;
            }
        }
        return true;
    }


    /**
     * Convert this ACL into a MetaData tree, to be used to create
     * a security definition object. Will create one EXPRESSION row per
     * permission.
     *
     * @param allowedPerms permissions to bother creating rows for.
     */
    public MetaData toMetaData(Enumeration allowedPerms)
    {
    	//indexed by permission value
		Vector[] usersForPerm = new Vector[6];
		// Indexed by AgoPermission.intValue, so every permission found on an entry must have a
		// value from 0 to 5.
		Vector[] groupsForPerm = new Vector[6];
		// Once true for a permission, later entries skip it, and its row is written with None.
		boolean[] worldForPerm = new boolean[6];
		
		//go through entries
		for (int i = 0; i < m_entries.size(); i++)
		{
			AclEntry ent = (AclEntry) m_entries.elementAt(i);
			Principal prin = ent.getPrincipal();
			boolean isGroup = (prin instanceof Group);
			
			//go through permissions for each entry
			Enumeration perms = ent.permissions();
			// Entry signs are not consulted, so every permission on any entry is collected as a
			// grant.
			while (perms.hasMoreElements())
			{
				AgoPermission perm = (AgoPermission) perms.nextElement();
				int permVal = perm.intValue();
				//skip if we've already determined that this permission
				//is a world permission
				if (worldForPerm[permVal])
					continue;
				
				//if the principal is a world type, then skip to the next
				//permission
				if (m_principalFactory.isWorldPrincipal(prin))
				{
					worldForPerm[permVal] = true;
					//in a unusual case, if this perm has already been set
					//for specific principals, get rid of that info
					usersForPerm[permVal] = null;
					groupsForPerm[permVal] = null;
					continue;
				}
				// Names are not de-duplicated; each entry adds its principal's name once per
				// permission it holds.
				String name = prin.getName();
				
				//add in principal for this permission list
				if (isGroup)
				{
					if (groupsForPerm[permVal] == null)
						groupsForPerm[permVal] = new Vector();
					groupsForPerm[permVal].addElement(name);
				}
				else
				{
					if (usersForPerm[permVal] == null)
						usersForPerm[permVal] = new Vector();
					usersForPerm[permVal].addElement(name);
				}
			}
		}
		
		//Create a properly formed Meta structure with permission expressions
		MetaData m = new MetaData();
		// Only permissions in allowedPerms become rows; anything collected for other permissions
		// is dropped.
		while (allowedPerms.hasMoreElements())
		{
			AgoPermission perm = (AgoPermission) allowedPerms.nextElement();
			int permVal = perm.intValue();
			String expr = null;
			
			MetaData permNode = new MetaData();
			permNode.setType("EXPRESSION");
			permNode.setValue("Name", perm.toString());
			permNode.setValue("PermissionsType", perm.toString());
			
			//world for this permission?
			if (worldForPerm[permVal])
			{
				// No Expression is set for world rows; the constructor reads None as a world
				// grant.
				permNode.setValue("None", true);
			}
			else
			{
				//convert perm+users+groups to a security expression
				expr = SecurityHelper.getSimpleSecurityExpression(
							(usersForPerm[permVal] == null)?
								null : usersForPerm[permVal].elements(),
							(groupsForPerm[permVal] == null)?
								null : groupsForPerm[permVal].elements());
			}
			
			// Expression stays unset when SecurityHelper returns null.
			if (expr != null)
				permNode.setValue("Expression", expr);
			
			m.addChild(permNode);
		}
		// Child rows appear in the order allowedPerms supplied them.
		return m;
    }
}
