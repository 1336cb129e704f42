/*
 * Checks that a PvAdmLBContainer or PvAdmCluster made with Id -1 equals one made with the Id the
 * cluster environment holds for its name. It also checks that its hash does not change once
 * getChild has run, so a HashSet that took it in earlier still finds it.
 */
package com.syrorio.rts.adminclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrorio.rt.util.MetaData;

import java.net.URL;
import java.util.HashSet;

import org.junit.Test;

public class PvAdmLBContainerTest {

	@Test
	public void containerKeepsItsIdentityOnceItsIdIsFetched() throws Exception {
		MetaData env = new MetaData("ClusterEnv");
		MetaData group = env.addChild();
		group.setType("CacheMgrGroup");
		group.setValue("Name", "cm1");
		group.setValue("Id", Integer.valueOf(5));
		MetaData cluster = env.addChild();
		cluster.setType("Cluster");
		cluster.setValue("Name", "c1");
		cluster.setValue("Id", Integer.valueOf(7));
		PvAdmServer server = new PvAdmServer(new URL("http://localhost:24219/"));
		// The environment gives the Id 5 to cm1 and the Id 7 to c1, the names used below.
		PvAdmLBConfigMgr mgr = new PvAdmLBConfigMgr(env, "ClusterEnv", server);
		// As the cluster environment hands out a local handle, and as the server lists it.
		PvAdmLBContainer local = new PvAdmLBContainer("cm1", "CacheMgrGroup", Integer.valueOf(-1), server, mgr);
		PvAdmLBContainer listed = new PvAdmLBContainer("cm1", "CacheMgrGroup", Integer.valueOf(5), server, mgr);
		HashSet set = new HashSet();
		set.add(local);

		assertEquals(listed, local);
		// The set lookups after getChild fail if the hash has changed since local was added.
		local.getChild("host1:9000", "CacheMgr", null);
		assertTrue(set.contains(local));
		assertTrue(set.contains(listed));

		PvAdmCluster localCluster = new PvAdmCluster("c1", "Cluster", Integer.valueOf(-1), server, mgr);
		set.add(localCluster);
		assertEquals(new PvAdmCluster("c1", "Cluster", Integer.valueOf(7), server, mgr), localCluster);
		localCluster.getChild("host1:9000", "ClusterServer", null);
		assertTrue(set.contains(localCluster));
	}
}
