/*
 * Builds an AgoAcl from MetaData entries, each naming a permission and an expression that lists
 * users and groups, and checks permissions through a stub principal factory. Other tests check
 * that a cloned entry does not share its permission set with the original, and that an expression
 * going beyond user and group tests is rejected with AgoComplexAclException.
 */
package com.syrorio.rts.acl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrorio.rt.util.MetaData;

import java.security.Principal;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.util.Collections;
import java.util.Enumeration;

import org.junit.Test;

public class AgoAclTest {

	/** A user known by name. */
	static class Users implements Principal {
		final String name;
		Users(String name) { this.name = name; }
		public String getName() { return name; }
		/**
		 * Equality and hash use only the name, so separately made Users("al") objects match.
		 */
		public boolean equals(Object o) { return o instanceof Users && ((Users)o).name.equals(name); }
		public int hashCode() { return name.hashCode(); }
	}

	/** A group known by name; "staff" holds the user "bea". */
	static class Named extends Users implements Group {
		Named(String name) { super(name); }
		/**
		 * Membership is fixed: only "bea" belongs, and only to "staff".
		 */
		public boolean isMember(Principal p) { return name.equals("staff") && p.getName().equals("bea"); }
		public boolean addMember(Principal p) { return false; }
		public boolean removeMember(Principal p) { return false; }
		public Enumeration<? extends Principal> members() { return Collections.emptyEnumeration(); }
	}

	private static final AgiPrincipalFactory FACTORY = new AgiPrincipalFactory() {
		public Principal getCurrentPrincipal() { return new Users("al"); }
		// The world principal is recognised by its name alone.
		public boolean isWorldPrincipal(Principal p) { return p.getName().equals("World"); }
		public Principal getWorldPrincipal() { return new Named("World"); }
		public Principal parseUser(String user) { return new Users(user); }
		public Group parseGroup(String group) { return new Named(group); }
	};

	@Test
	public void permissionsComeFromSecurityExpressions() throws Exception {
		MetaData security = new MetaData();
		MetaData read = security.addChild();
		read.setValue("Name", AgoPermission.READ.toString());
		// al is allowed by the direct user list and bea through membership of staff; cy is in
		// neither.
		read.setValue("Expression", "userID() in (userID('al')) or userID() userin (groupID('staff'))");
		MetaData protect = security.addChild();
		protect.setValue("Name", AgoPermission.PROTECT.toString());
		protect.setValue("Expression", "userID() in (userID('al'))");

		AgoAcl acl = new AgoAcl(security, FACTORY);
		assertTrue(acl.checkPermission(new Users("al"), AgoPermission.READ));
		assertTrue(acl.checkPermission(new Users("bea"), AgoPermission.READ));
		assertFalse(acl.checkPermission(new Users("cy"), AgoPermission.READ));
		// PROTECT lists only al, so bea's staff membership does not grant it.
		assertFalse(acl.checkPermission(new Users("bea"), AgoPermission.PROTECT));

		// Writing READ back must give the same expression text that was read in.
		MetaData back = acl.toMetaData(Collections.enumeration(Collections.singletonList(AgoPermission.READ)));
		assertEquals(read.getStringValue("Expression"), back.getFirstChild().getStringValue("Expression"));
	}

	@Test
	public void aClonedEntryKeepsItsOwnPermissions() throws Exception {
		MetaData security = new MetaData();
		MetaData read = security.addChild();
		read.setValue("Name", AgoPermission.READ.toString());
		read.setValue("Expression", "userID() in (userID('al'))");
		AgoAcl acl = new AgoAcl(security, FACTORY);

		// addPermission on the copy returns true because it lacks WRITE; the ACL still denies
		// WRITE to al, so the copy's permission set is separate.
		AclEntry copy = (AclEntry) ((AclEntry) acl.entries().nextElement()).clone();
		assertTrue(copy.addPermission(AgoPermission.WRITE));
		assertTrue(acl.checkPermission(new Users("al"), AgoPermission.READ));
		assertFalse(acl.checkPermission(new Users("al"), AgoPermission.WRITE));
	}

	@Test(expected = AgoComplexAclException.class)
	public void expressionBeyondUsersAndGroupsIsTooComplex() throws Exception {
		MetaData security = new MetaData();
		MetaData read = security.addChild();
		read.setValue("Name", AgoPermission.READ.toString());
		// Unlike the in and userin forms above, this combines an equality on userID() with a
		// constant condition, and the constructor throws.
		read.setValue("Expression", "userID() = 'al' and 1 = 1");
		new AgoAcl(security, FACTORY);
	}
}
