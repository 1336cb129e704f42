/*
 * Runs the SourceControl command through ServerProcess.agcmd against a server started with two
 * webbases, sales and hr. Only sales has a project folder in a temporary store. Pages are written
 * over HTTP and then checked in, checked out, fetched or undone by command. Results are checked
 * both in the served page and directly in the store through ScProject. The server and store are
 * shared by all tests, so each test uses its own page names.
 */
package com.syrorio.des.impl.sourcecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.ByteBuffer;
import com.syrorio.srv.daemon.AgHttpd;
import com.syrorio.srv.daemon.ServerProcess;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import scstore.ScProject;
import scstore.ScStore;

/** The SourceControl command against a server, with the webbase sales under source control. */
public class SourceControlTest {
	private static ServerProcess s_server;
	private static File s_store;

	@BeforeClass
	public static void start() throws Exception {
		// The server starts with two webbases, sales and hr, each on its own Derby database URL.
		s_server = ServerProcess.start("-w", "sales", "jdbc:derby:sales", "-w", "hr", "jdbc:derby:hr");
		s_store = Files.createTempDirectory("scstore").toFile();
		// Only sales gets a project folder, which puts it under source control; hr has none.
		new File(s_store, "sales").mkdir();
		// The store root is set as a system property before any command runs, and stop clears it.
		System.setProperty(ScStore.ROOT_PROPERTY, s_store.getPath());
		// a first command logs in; later requests of this process carry the credentials
		sc("sales", "Get", "Pages/none.html");
	}

	@AfterClass
	public static void stop() throws Exception {
		System.clearProperty(ScStore.ROOT_PROPERTY);
		s_server.stop();
	}

	private static ServerProcess.Result sc(String db, String... args) {
		// Commands take the form SourceControl, server URL, webbase, then the subcommand and its
		// arguments, with the admin credentials appended last.
		List<String> all = new ArrayList<String>(Arrays.asList("SourceControl", "http://" + s_server.server(), db));
		all.addAll(Arrays.asList(args));
		all.addAll(Arrays.asList("-U", ServerProcess.ADMIN, "-P", ServerProcess.PASSWORD));
		return ServerProcess.agcmd(all.toArray(new String[0]));
	}

	private static URL url(String db, String page) throws Exception {
		// Pages are addressed under the webbase's AgHttpd.ROOT folder, in Pages.
		return new URL("http://" + s_server.server() + "/" + db + "/" + AgHttpd.ROOT + "/Pages/" + page);
	}

	private static void put(String db, String page, String text) throws Exception {
		// Uploading changes only the page in the webbase; the store sees the text at the next
		// checkin.
		AgoURLHelper.copyToURL(text.getBytes("UTF-8"), url(db, page), "text/html");
	}

	private static String get(String db, String page) throws Exception {
		// read returns an array whose first element holds the response body as a ByteBuffer.
		return new String(((ByteBuffer) AgoURLHelper.read(url(db, page))[0]).toByteArray(), "UTF-8");
	}

	private static ScProject project() {
		return ScStore.getDefault().getProject("sales");
	}

	private static String path(String page) {
		// Store paths include AgHttpd.ROOT, while the commands take Pages/ paths without it.
		return AgHttpd.ROOT + "/Pages/" + page;
	}

	/** Checks the page in as a new object, or as the next version of a checked-out one. */
	private static void checkin(String page, String text) throws Exception {
		put("sales", page, text);
		ServerProcess.Result r = sc("sales", "Checkin", "Pages/" + page);
		// The command output is the failure message, so a bad status shows the reason.
		assertEquals(r.output, 0, r.status);
	}

	@Test
	public void checksTwoObjectsIn() throws Exception {
		checkin("in1.html", "<p>one</p>");
		checkin("in2.html", "<p>two</p>");
		for (String page : new String[] { "in1.html", "in2.html" }) {
			// find returns the latest version, 1 for a new object, and a checkin leaves the object
			// checked in.
			assertEquals(1, project().find(path(page), null, null, null));
			assertFalse(project().isCheckedOut(path(page)));
		}
		assertEquals("<p>two</p>", new String(project().read(path("in2.html"), 1), "UTF-8"));
	}

	@Test
	public void checksOutChangesAndChecksInAgain() throws Exception {
		checkin("out.html", "<p>first</p>");
		assertEquals(0, sc("sales", "Checkout", "Pages/out.html").status);
		assertTrue(project().isCheckedOut(path("out.html")));
		put("sales", "out.html", "<p>second</p>");
		// a Get without -o keeps the change of a checked-out object
		assertEquals(0, sc("sales", "Get", "Pages/out.html").status);
		assertEquals("<p>second</p>", get("sales", "out.html"));
		assertEquals(0, sc("sales", "Checkin", "Pages/out.html", "-c", "changed").status);
		// The second checkin makes version 2, which holds the edited text.
		assertEquals(2, project().find(path("out.html"), null, null, null));
		assertEquals("<p>second</p>", new String(project().read(path("out.html"), 2), "UTF-8"));
		assertFalse(project().isCheckedOut(path("out.html")));
	}

	@Test
	public void getsTheEarlierVersionByVersionAndByLabel() throws Exception {
		checkin("old.html", "<p>old</p>");
		// Labels the current versions of sales as REL1 by calling the store's command-line entry
		// directly.
		ScStore.main(new String[] { s_store.getPath(), "label", "sales", "REL1" });
		assertEquals(0, sc("sales", "Checkout", "Pages/old.html").status);
		// A checkin after the checkout stores the new text as version 2.
		checkin("old.html", "<p>new</p>");
		// -v 1 fetches version 1 into the webbase, overwriting the page.
		assertEquals(0, sc("sales", "Get", "Pages/old.html", "-v", "1").status);
		assertEquals("<p>old</p>", get("sales", "old.html"));
		// A Get with no version brings back the latest version.
		assertEquals(0, sc("sales", "Get", "Pages/old.html").status);
		assertEquals("<p>new</p>", get("sales", "old.html"));
		// REL1 was set before version 2 existed, so the label fetches the old text.
		assertEquals(0, sc("sales", "Get", "Pages/old.html", "-l", "REL1").status);
		assertEquals("<p>old</p>", get("sales", "old.html"));
	}

	@Test
	public void undoesACheckout() throws Exception {
		checkin("undo.html", "<p>kept</p>");
		assertEquals(0, sc("sales", "Checkout", "Pages/undo.html").status);
		put("sales", "undo.html", "<p>dropped</p>");
		// -o makes the undo also put the stored text back over the edited page.
		ServerProcess.Result r = sc("sales", "UndoCheckout", "Pages/undo.html", "-o");
		assertEquals(r.output, 0, r.status);
		assertEquals("<p>kept</p>", get("sales", "undo.html"));
		assertFalse(project().isCheckedOut(path("undo.html")));
	}

	@Test
	public void publishRefusesACheckedInObject() throws Exception {
		checkin("pub.html", "<p>in the store</p>");
		put("hr", "pub.html", "<p>from hr</p>");
		File items = new File(s_store, "items.txt");
		// A Publish item list in AgMetaText form naming the one page, written with CR LF line
		// ends.
		Files.write(items.toPath(), "// AgMetaText Version C\r\n\"Publish\" {\r\n  Items = strings [\"Pages/pub.html\"];\r\n}\r\n".getBytes());
		String server = "http://" + s_server.server();
		// Publishing from hr to sales must fail with status 1 and message #139 because the sales
		// page is checked in, and the sales page must keep its text.
		ServerProcess.Result r = ServerProcess.agcmd("Publish", server, "hr", server, "sales", "-f", items.getPath(),
			"-U", ServerProcess.ADMIN, "-P", ServerProcess.PASSWORD);
		assertEquals(r.output, 1, r.status);
		assertTrue(r.output, r.output.contains("#139"));
		assertEquals("<p>in the store</p>", get("sales", "pub.html"));
	}

	@Test
	public void reportsAWebbaseNotUnderSourceControl() {
		// hr has no project folder in the store, so the command fails with #175 and names the
		// webbase.
		ServerProcess.Result r = sc("hr", "Get");
		assertEquals(r.output, 1, r.status);
		assertTrue(r.output, r.output.contains("#175") && r.output.contains("hr"));
	}
}
