/*
 * Checks the static validation and repair of Java identifiers in PvIdentifierManager and, on an
 * instance, the making of identifiers that do not clash with ones already registered.
 */
package com.syrorio.rts.rtsutil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PvIdentifierManagerTest {

	@Test
	public void javaIdentifiersAreCheckedAndMade() {
		assertEquals(0, PvIdentifierManager.isValidJavaIdentifier("index_2"));
		assertEquals(AgoIdentifierManager.kIdentifierCantStartWithANumber, PvIdentifierManager.isValidJavaIdentifier("2index"));
		assertEquals(AgoIdentifierManager.kIdentifierIsAReservedWord, PvIdentifierManager.isValidJavaIdentifier("class"));
		assertEquals(AgoIdentifierManager.kIdentifierContainsInvalidCharacters, PvIdentifierManager.isValidJavaIdentifier("my-page"));
		// Repair is expected to prefix a leading digit with an underscore and append one to a
		// reserved word; with both flags set, it turns dashes into underscores and both kinds of
		// slash into dots, while keeping existing dots.
		assertEquals("_9lives", PvIdentifierManager.fixJavaIdentifier("9lives"));
		assertEquals("new_", PvIdentifierManager.fixJavaIdentifier("new"));
		assertEquals("my_app.war", PvIdentifierManager.fixJavaIdentifier("my-app.war", true, true));
		assertEquals("a.b.c", PvIdentifierManager.fixJavaIdentifier("a/b\\c", true, true));
	}

	@Test
	public void newIdentifiersAvoidThoseInUse() {
		PvIdentifierManager m = new PvIdentifierManager();
		m.addIdentifier("rel");
		// With rel registered, the call with true yields rel1, which then counts as in use; the
		// calls with false keep answering rel2, so they leave the set of used identifiers
		// unchanged.
		assertEquals("rel1", m.makeNewIdentifier("rel", true));
		assertEquals("rel2", m.makeNewIdentifier("rel", false));
		assertEquals("rel2", m.makeNewIdentifier("rel", false));
	}
}
