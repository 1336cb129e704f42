/*
 * Builds a directory of compiled classes and a jar whose manifest marks a JavaBean, then checks
 * the retrievers that PvResourceRetrieverCache returns for each. It also checks a PvClassLoader
 * child loader over the jar and the per-class manifest data that JarInfo reports.
 */
package com.syrorio.shr.resourceloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RetrieverTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Compiles p.Bean into classes/ and packs it into a jar whose manifest marks it a JavaBean. */
	private File beanJar(File classes) throws Exception
	{
		File src = new File(tmp.getRoot(), "Bean.java");
		FileWriter w = new FileWriter(src);
		w.write("package p; public class Bean implements java.io.Serializable { public String getName() { return \"bean\"; } }\n");
		w.close();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-d", classes.getPath(), src.getPath()));
		File jar = new File(tmp.getRoot(), "beans.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
		// A blank line separates manifest sections, and lines end in CRLF; the per-entry section
		// named p/Bean.class carries the Java-Bean attribute that getBeanResources and JarInfo are
		// expected to report.
		out.write("Manifest-Version: 1.0\r\n\r\nName: p/Bean.class\r\nJava-Bean: True\r\n\r\n".getBytes());
		out.putNextEntry(new JarEntry("p/Bean.class"));
		// The class bytes are copied from the compiled output, so the jar holds the same class
		// that the directory retriever sees.
		out.write(java.nio.file.Files.readAllBytes(new File(classes, "p/Bean.class").toPath()));
		out.close();
		return jar;
	}

	@Test
	public void readsADirectoryAndAJarAndLoadsFromThem() throws Exception
	{
		File classes = tmp.newFolder("classes");
		File jar = beanJar(classes);

		DirResourceRetriever dir = PvResourceRetrieverCache.getDirResourceRetriever(classes, null, true);
		// Class names come back dotted, p.Bean for p/Bean.class; a subpath that does not exist,
		// given with false, yields no names rather than an error.
		assertEquals("[p.Bean]", Arrays.asList(dir.getClassNames()).toString());
		assertEquals(0, PvResourceRetrieverCache.getDirResourceRetriever(classes, "missing", false).getClassNames().length);

		JarResourceRetriever jr = PvResourceRetrieverCache.getJarResourceRetriever(jar);
		assertTrue(jr.hasClass("p.Bean"));
		assertEquals("p/Bean.class", jr.getBeanResources()[0].getName());
		try
		{
			// A missing entry raises ResourceNotFoundException, which carries the name that was
			// asked for.
			jr.getResourceContents("p/Missing.class");
			fail("missing resource read");
		}
		catch (ResourceNotFoundException e)
		{
			assertEquals("p/Missing.class", e.getResourceName());
		}

		PvClassLoader loader = PvClassLoader.createChildLoader(jr);
		Class bean = loader.loadClass("p.Bean");
		// p.Bean exists only in the jar, so the class must be defined by the child loader itself.
		assertEquals(loader, bean.getClassLoader());

		JarInfo info = new JarInfo(loader, jr);
		assertEquals(1, info.getCount());
		assertEquals("p.Bean", info.getName(0));
		// Index 0 is p.Bean, the only class in the jar, and its manifest section yields True for
		// Java-Bean.
		assertEquals("True", info.getManifestData(0).findValue("Java-Bean"));
	}
}
