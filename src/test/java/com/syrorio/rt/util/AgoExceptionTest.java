/*
 * Checks how AgoException builds a message from its chain of parents, how rethrow treats its own
 * and foreign throwables, and how the HTTP status and the server error page are found further down
 * the chain. IC names a bundle that cannot be read, so its messages take the form NoSuchRsrc#id
 * followed by the arguments.
 */
package com.syrorio.rt.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import org.junit.Test;

public class AgoExceptionTest {
	private static final AgoRsrcMgr IC = new AgoRsrcMgr("com/syrorio/rt/util/", "NoSuchRsrc%1.123");

	@Test
	public void chainsParentsIntoTheMessage() {
		FileNotFoundException root = new FileNotFoundException("a.txt");
		AgoException mid = new AgoUnrecoverableSystemException(root, IC, 3, "a.txt", null);
		AgoException top = new AgoException(mid, "load failed");
		// Each level's message is joined top to bottom with newlines: the top text, the bundle
		// fallback for id 3 with its argument, then the root's own message.
		assertEquals("load failed\nNoSuchRsrc#3: a.txt\na.txt", AgoException.getExceptionMessage(top));
		assertSame(mid, top.getExceptionParent());
		assertSame(root, AgoException.getParentException(top));
		// A throwable without a message gives its class name, and a parent whose message equals
		// the child's appears only once.
		assertEquals(RuntimeException.class.getName(), AgoException.getExceptionMessage(new RuntimeException()));
		assertEquals("x", AgoException.getExceptionMessage(new AgoException(new java.io.IOException("x"), "x")));
	}

	@Test
	public void rethrowKeepsAnAgoExceptionAndWrapsOthers() {
		AgoSecurityException denied = new AgoSecurityException("denied");
		try {
			// An AgoException subclass is thrown as it is, without a bundle or id.
			AgoException.rethrow(denied, null, 0);
			fail();
		} catch (AgoException ex) {
			assertSame(denied, ex);
		}
		IllegalStateException cause = new IllegalStateException("bad");
		try {
			// Other throwables are wrapped in a new AgoException whose message comes from the
			// bundle with id 2 and argument x.
			AgoException.rethrow(cause, IC, 2, "x");
			fail();
		} catch (AgoException ex) {
			assertSame(cause, ex.getExceptionParent());
			assertEquals("NoSuchRsrc#2: x", ex.getMessage());
		}
	}

	@Test
	public void findsTheHttpStatusAndTheServerErrorPageInTheChain() {
		AgoHTTPStatusException http = new AgoHTTPStatusException(404, null);
		http.setHTML("<html><head><title>t</title></head><body>No such <b>page</b>"
			+ " <A HREF=\"/err?id=7\">more</A></body></html>");
		AgoException top = new AgoUnrecoverableSystemException(http, "delete failed");
		assertEquals(404, AgoSystemException.getStatus(top));
		// The parsed page gives the body text with tags dropped and links' text kept, then the
		// link target; the title in the head is not part of the text.
		assertArrayEquals(new String[] { "No such page more", "/err?id=7" }, AgoException.getServerErrorHtmlParsed(top));
		assertNull(AgoException.getServerErrorHtmlParsed(new AgoException("plain")));
		// With no HTTP exception in the chain the status is 0 and the parsed page is null.
		assertEquals(0, AgoSystemException.getStatus(new AgoException("plain")));
	}
}
