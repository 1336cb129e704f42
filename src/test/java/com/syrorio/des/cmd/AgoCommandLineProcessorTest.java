/*
 * Drives the command-line processor in three ways: through go with string arrays, through go with
 * a test command, and through main under a security manager that turns the exit into an exception.
 * Each test's printed output is captured in a byte buffer and put back afterwards, so assertions
 * can search the text. Recorder stands in for a real command: it declares its arguments, records
 * what go hands it and returns its status field. The credential test sets the processor's
 * username, password and server-count fields directly before calling prompt.
 */
package com.syrorio.des.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoUserLoginInfo;
import com.syrorio.rt.util.MetaData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AgoCommandLineProcessorTest {

	private PrintStream m_saved;
	private ByteArrayOutputStream m_out;

	@Before
	public void captureOutput() {
		m_saved = System.out;
		m_out = new ByteArrayOutputStream();
		// Autoflush is on, so each println has reached the buffer by the time a test reads it with
		// toString.
		System.setOut(new PrintStream(m_out, true));
	}

	@After
	public void restoreOutput() {
		System.setOut(m_saved);
	}

	/** A command with a file switch, a flag, an integer switch and a positional server argument. */
	static class Recorder extends AgoProcessor {
		/**
		 * Holds the arguments the last go call received, as the processor built them from the
		 * command line.
		 */
		AgoArgument[] actual;
		int status;

		public AgoArgument[] getArguments() {
			return new AgoArgument[] { new AgoArgument("f", AgoArgument.TYPE_FILE), new AgoArgument("o"),
				new AgoArgument("n", AgoArgument.TYPE_INTEGER), new AgoArgument(0, AgoArgument.TYPE_STRING) };
		}
		public String getCommandDescription() { return "records"; }
		public void printUsage(PrintStream out) { out.println("usage of Recorder"); }
		public int go(AgoArgument[] args) throws Exception {
			setArguments(args);
			actual = args;
			// With no positional argument the command throws a usage exception;
			// missingArgumentPrintsTheCommandsUsage expects that run to end with 999 and this
			// class's usage text.
			if (getArgumentData(0) == null)
				throw new AgoUsageException();
			return status;
		}
	}

	private static File write(String name, String text) throws Exception {
		File f = File.createTempFile(name, ".txt");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	@Test
	public void noArgumentAndHelpPrintUsageWith999() throws Exception {
		// Both calls return 999, and the printed text lists the Prefs command.
		assertEquals(999, new AgoCommandLineProcessor().go(null, new String[0]));
		assertEquals(999, new AgoCommandLineProcessor().go(null, new String[] { "-?" }));
		assertTrue(m_out.toString().contains("Prefs"));
	}

	@Test
	public void unknownCommandSaysSoAndPrintsUsage() throws Exception {
		assertEquals(999, new AgoCommandLineProcessor().go(null, new String[] { "NoSuchCommand" }));
		assertTrue(m_out.toString().contains("NoSuchCommand"));
		assertTrue(m_out.toString().contains("ClearLog"));
	}

	@Test
	public void aSwitchMayComeBeforeTheCommandName() throws Exception {
		// A fresh path in the temp directory, so the file exists afterwards only if Prefs wrote it
		// with -s.
		File saved = new File(System.getProperty("java.io.tmpdir"), "prefs-" + System.nanoTime() + ".txt");
		// The -G switch comes before the command name, and Prefs still runs, saves its listing to
		// the path and returns 0.
		assertEquals(0, new AgoCommandLineProcessor().go(null, new String[] { "-G", "Prefs", "-s", saved.getPath() }));
		assertTrue(saved.delete());
	}

	@Test
	public void executeGoesPastABadLineOnlyWithI() throws Exception {
		File saved = new File(System.getProperty("java.io.tmpdir"), "prefs-" + System.nanoTime() + ".txt");
		// The batch has three lines: an unknown command, a comment, and a SilverCmd line that
		// saves the preferences.
		File batch = write("batch", "NoSuchCommand\n# a comment\nSilverCmd Prefs -s " + saved.getPath() + "\n");
		// With -i the failing first line is passed over, and the Prefs line still writes the file.
		assertEquals(0, new AgoCommandLineProcessor().go(null, new String[] { "Execute", batch.getPath(), "-i" }));
		assertTrue(saved.delete());
		try {
			// Without -i the first line throws, so the file deleted above is not written again.
			new AgoCommandLineProcessor().go(null, new String[] { "Execute", batch.getPath() });
			fail("the bad line stops the batch");
		} catch (AgoException expected) {
		}
		assertTrue(!saved.exists());
	}

	@Test
	public void argumentsTakeTheirDeclaredTypes() throws Exception {
		AgoCommandLineProcessor p = new AgoCommandLineProcessor();
		File props = write("props", "a=1\n");
		assertEquals(Integer.valueOf(12), p.convert("12", AgoArgument.TYPE_INTEGER));
		assertEquals("1", ((Properties)p.convert(props.getPath(), AgoArgument.TYPE_PROPERTIES)).getProperty("a"));
		assertEquals(new File("x"), p.convert("x", AgoArgument.TYPE_FILE));
		assertEquals(new URL("http://h/p"), p.convert("http://h/p", AgoArgument.TYPE_URL));
		assertEquals("http://h:8080", p.convert("h:8080", AgoArgument.TYPE_SERVER));
		assertEquals("https://h", p.convert("https://h", AgoArgument.TYPE_SERVER));
		assertNull(p.convert("x", AgoArgument.TYPE_NONE));
		MetaData meta = new MetaData();
		meta.setValue("Name", "n");
		File metaFile = File.createTempFile("meta", ".txt");
		metaFile.deleteOnExit();
		com.syrorio.rt.util.MetaDataStreamer.toFile(meta, metaFile.getPath());
		assertEquals("n", ((MetaData)p.convert(metaFile.getPath(), AgoArgument.TYPE_METADATA)).getStringValue("Name"));
		try {
			p.convert("12a", AgoArgument.TYPE_INTEGER);
			fail();
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void switchesAndPositionalArgumentsAreParsed() throws Exception {
		Recorder r = new Recorder();
		// Recorder declares four arguments, but -o is left out, so three arrive: the file, the
		// integer 7 and the string.
		assertEquals(0, new AgoCommandLineProcessor().go(r, new String[] { "-f", "in.xml", "-n", "7", "pos" }));
		assertEquals(3, r.actual.length);
		assertEquals(new File("in.xml"), r.actual[0].paramData);
		assertEquals(Integer.valueOf(7), r.actual[1].paramData);
		assertEquals("pos", r.actual[2].paramData);
		// The positional argument keeps its declared index 0, whatever its place in the array.
		assertEquals(0, r.actual[2].index);
	}

	@Test
	public void missingArgumentPrintsTheCommandsUsage() throws Exception {
		assertEquals(999, new AgoCommandLineProcessor().go(new Recorder(), new String[] { "-o" }));
		assertTrue(m_out.toString().contains("usage of Recorder"));
	}

	@Test
	public void secondServerCredentialsGoToEveryRequestOfATwoServerCommand() throws Exception {
		AgoCommandLineProcessor p = new AgoCommandLineProcessor();
		p.m_username = "u1";
		p.m_password = "p1";
		// With the last argument true, no login info comes back even though credentials are set.
		assertNull(p.prompt("h", "r", null, true));
		assertEquals("u1", p.prompt("h", "r", null, false).username);
		p.m_username2 = "u2";
		p.m_password2 = "p2";
		// With a server count of 1 the second credentials are passed over, and the first user is
		// returned.
		p.m_serverCount = 1;
		assertEquals("u1", p.prompt("h", "r", null, false).username);
		p.m_serverCount = 2;
		AgoUserLoginInfo info = p.prompt("h", "r", null, false);
		assertEquals("u2", info.username);
		assertEquals("p2", info.password);
	}

	/**
	 * Thrown from checkExit to stop main without ending the JVM; because it is an Error, handlers
	 * for Exception do not catch it.
	 */
	static class ExitCalled extends Error {
		final int status;
		ExitCalled(int status) { this.status = status; }
	}

	/** Runs main and returns the status it exits with. */
	@SuppressWarnings("removal")
	private static int exitStatusOfMain(AgiProcessor p, String[] args) {
		SecurityManager saved = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Every other permission is allowed, so the saved manager can be put back in finally.
			public void checkPermission(java.security.Permission perm) { }
			public void checkExit(int status) { throw new ExitCalled(status); }
		});
		try {
			AgoCommandLineProcessor.main(p, args);
			// main is expected to end by exiting; returning normally fails the test.
			throw new AssertionError("main returned");
		} catch (ExitCalled e) {
			return e.status;
		} finally {
			System.setSecurityManager(saved);
		}
	}

	@Test
	public void status31294RerunsTheOlderCommand() throws Exception {
		final Vector names = new Vector();
		Recorder r = new Recorder() {
			public int go(AgoArgument[] args) throws Exception {
				super.go(args);
				names.addElement(getArgumentData(0));
				// The first call returns 31294 and any later call returns 5, so a rerun shows as a
				// second entry and a final status of 5.
				return names.size() == 1 ? 31294 : 5;
			}
		};
		// After the 31294 status, deployejb runs again; the rerun sees DeployEJB11 as its first
		// positional argument, and its 5 becomes the exit status.
		assertEquals(5, exitStatusOfMain(r, new String[] { "deployejb", "plan.xml" }));
		assertEquals("DeployEJB11", names.elementAt(1));
		names.clear();
		// DeployWAR gets no rerun: main exits with 31294 after a single call.
		assertEquals(31294, exitStatusOfMain(r, new String[] { "DeployWAR", "plan.xml" }));
		assertEquals(1, names.size());
	}
}
