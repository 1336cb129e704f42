/*
 * Runs the ValidateEJB11 and ValidateEAR12 commands in-process on archives built once before the
 * tests. Setup writes a small session bean's sources, compiles them with the system Java compiler,
 * and packs three jars that differ in their ejb-jar.xml and bean or home class. It also builds two
 * ears whose application.xml names a present or a missing module. Each run captures standard
 * output and requires exit status 0, so faults show only in the printed report.
 */
package com.syrorio.des.impl.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.rt.util.AgRuntime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

/** The local ValidateEJB11 and ValidateEAR12 commands, on an EJB 1.1 jar and an ear built here. */
public class ValidatorCommandsTest {
	/**
	 * Temporary directory shared by all tests; buildArchives fills it once before any test runs.
	 */
	private static File g_dir;

	private static void write(File f, String text) throws Exception {
		// Parent folders are created first so that package paths such as acct/ can be written
		// directly.
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}

	/**
	 * Each entry name is both the path inside the jar and the file's path under dir, so every file
	 * must already exist there.
	 */
	private static void jar(File jar, File dir, String... entries) throws Exception {
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		for (String e : entries) {
			out.putNextEntry(new JarEntry(e));
			out.write(Files.readAllBytes(new File(dir, e).toPath()));
		}
		out.close();
	}

	/**
	 * Only the bean class varies; home and remote are fixed to acct.AccountHome and acct.Account,
	 * and the session is stateful with container transactions.
	 */
	private static String ejbJarXml(String beanClass) {
		return "<?xml version=\"1.0\"?>\n<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 1.1//EN\""
				+ " \"http://java.sun.com/j2ee/dtds/ejb-jar_1_1.dtd\">\n<ejb-jar><enterprise-beans><session>"
				+ "<ejb-name>Account</ejb-name><home>acct.AccountHome</home><remote>acct.Account</remote>"
				+ "<ejb-class>acct." + beanClass + "</ejb-class><session-type>Stateful</session-type>"
				+ "<transaction-type>Container</transaction-type></session></enterprise-beans></ejb-jar>\n";
	}

	@BeforeClass
	public static void buildArchives() throws Exception {
		// SS_ROOT is set to the working directory before AgRuntime.init, which runs once for the
		// whole class.
		System.setProperty("SS_ROOT", new File("").getAbsolutePath());
		AgRuntime.init(null, new String[0], null);
		g_dir = Files.createTempDirectory("validate").toFile();
		String imp = "package acct;\nimport java.rmi.RemoteException;\nimport javax.ejb.*;\n";
		write(new File(g_dir, "acct/Account.java"), imp + "public interface Account extends EJBObject {\n"
				+ "  void deposit(double amount) throws RemoteException;\n}\n");
		write(new File(g_dir, "acct/AccountHome.java"), imp + "public interface AccountHome extends EJBHome {\n"
				+ "  Account create(String owner) throws CreateException, RemoteException;\n}\n");
		write(new File(g_dir, "acct/TwoHome.java"), imp + "public interface TwoHome extends EJBHome {\n"
				+ "  Account create(String owner) throws CreateException, RemoteException;\n"
				+ "  Account create(int id) throws CreateException, RemoteException;\n}\n");
		// The SessionBean lifecycle methods are shared by both beans so each compiles as a
		// SessionBean.
		String life = "  public void setSessionContext(SessionContext c) { }\n  public void ejbRemove() { }\n"
				+ "  public void ejbActivate() { }\n  public void ejbPassivate() { }\n";
		write(new File(g_dir, "acct/AccountBean.java"), imp + "public class AccountBean implements SessionBean {\n"
				+ "  public void ejbCreate(String owner) { }\n  public void deposit(double amount) { }\n" + life + "}\n");
		// BrokenBean has neither ejbCreate nor deposit, and the validator must report it with a
		// fatal error.
		write(new File(g_dir, "acct/BrokenBean.java"), imp + "public class BrokenBean implements SessionBean {\n" + life + "}\n");
		// -proc:none skips annotation processing, and the test class path supplies javax.ejb; with
		// no -d, the class files are written beside the sources, where jar() reads them; 0 means
		// the compile succeeded.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-cp",
				System.getProperty("java.class.path"), new File(g_dir, "acct/Account.java").getPath(),
				new File(g_dir, "acct/AccountHome.java").getPath(), new File(g_dir, "acct/AccountBean.java").getPath(),
				new File(g_dir, "acct/BrokenBean.java").getPath(), new File(g_dir, "acct/TwoHome.java").getPath()));
		String[] classes = {"acct/Account.class", "acct/AccountHome.class", "acct/AccountBean.class", "acct/BrokenBean.class"};
		// ejb-jar.xml is rewritten before each jar, so each jar copies the version current at that
		// moment.
		write(new File(g_dir, "META-INF/ejb-jar.xml"), ejbJarXml("AccountBean"));
		jar(new File(g_dir, "account.jar"), g_dir, "META-INF/ejb-jar.xml", classes[0], classes[1], classes[2], classes[3]);
		write(new File(g_dir, "META-INF/ejb-jar.xml"), ejbJarXml("BrokenBean"));
		jar(new File(g_dir, "broken.jar"), g_dir, "META-INF/ejb-jar.xml", classes[0], classes[1], classes[2], classes[3]);
		write(new File(g_dir, "META-INF/ejb-jar.xml"), ejbJarXml("AccountBean").replace("acct.AccountHome", "acct.TwoHome"));
		// twohome.jar uses TwoHome, whose create(int) has no matching ejbCreate(int) in
		// AccountBean.
		jar(new File(g_dir, "twohome.jar"), g_dir, "META-INF/ejb-jar.xml", classes[0], "acct/TwoHome.class", classes[2]);
		String app = "<?xml version=\"1.0\"?>\n<!DOCTYPE application PUBLIC \"-//Sun Microsystems, Inc.//DTD J2EE Application 1.2//EN\""
				+ " \"http://java.sun.com/j2ee/dtds/application_1_2.dtd\">\n<application><display-name>Bank</display-name>"
				+ "<module><ejb>%s</ejb></module></application>\n";
		write(new File(g_dir, "META-INF/application.xml"), String.format(app, "account.jar"));
		// Both ears hold account.jar, but badbank.ear's application.xml names missing.jar, which
		// is not in the archive.
		jar(new File(g_dir, "bank.ear"), g_dir, "META-INF/application.xml", "account.jar");
		write(new File(g_dir, "META-INF/application.xml"), String.format(app, "missing.jar"));
		jar(new File(g_dir, "badbank.ear"), g_dir, "META-INF/application.xml", "account.jar");
	}

	private static String run(String command, String file) throws Exception {
		// System.out is swapped to capture the command's report, and restored in finally even when
		// the status assert fails.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			// Status 0 is required even for a faulty archive; the findings appear only in the
			// output.
			assertEquals(0, AgoCommandLineProcessor.processCommandStandAloneWithStatus(
					new String[] {command, new File(g_dir, file).getPath()}));
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void ejbValidatorReportsTheFaultyBeanOnly() throws Exception {
		assertFalse(run("ValidateEJB11", "account.jar").contains("Fatal error"));
		assertTrue(run("ValidateEJB11", "broken.jar").contains("Fatal error"));
	}

	@Test
	public void ejbValidatorReportsAHomeCreateWithoutItsEjbCreate() throws Exception {
		// The report must name the home method create(int), which has no ejbCreate counterpart.
		assertTrue(run("ValidateEJB11", "twohome.jar").contains("create(int)"));
	}

	@Test
	public void earValidatorReportsTheMissingModuleOnly() throws Exception {
		assertFalse(run("ValidateEAR12", "bank.ear").contains("Catastrophic error"));
		assertTrue(run("ValidateEAR12", "badbank.ear").contains("Catastrophic error"));
	}
}
