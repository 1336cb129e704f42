/*
 * Compiles small sources with the system Java compiler into a temporary folder and checks what
 * ClassReferences reads from the class files. It checks both the classes a single file names and,
 * through Closure with a directory retriever, the set of classes reachable from a start class.
 * Sources are written, compiled and then parsed in that order, and each compile must return 0
 * before any class file is opened.
 */
package com.syrorio.shr.jvm;

import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Set;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassReferencesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listsTheClassesAClassFileReferences() throws Exception
	{
		File src = new File(tmp.getRoot(), "Sample.java");
		FileWriter w = new FileWriter(src);
		w.write("public class Sample extends Thread implements Runnable {\n"
			+ "  java.util.List names = new java.util.ArrayList();\n"
			+ "  public java.io.File where(java.net.URL u) { return new java.io.File(u.getPath()); }\n}\n");
		w.close();
		// -proc:none skips annotation processing and --release 8 fixes the class file version;
		// class names come back in internal form with slashes, for example java/lang/Thread.
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "--release", "8", "-d", tmp.getRoot().getPath(), src.getPath());
		assertTrue(rc == 0);

		DataInputStream in = new DataInputStream(new FileInputStream(new File(tmp.getRoot(), "Sample.class")));
		Set refs = ClassReferences.getReferencedClasses(in);
		in.close();
		// The class itself, its superclass and interface, its field and constructed types, and the
		// parameter and return types of where must all be present; the check is containment, so
		// extra entries do not fail it.
		String[] expected = { "Sample", "java/lang/Thread", "java/lang/Runnable", "java/util/List", "java/util/ArrayList",
			"java/io/File", "java/net/URL" };
		for (int i = 0; i < expected.length; i++)
			assertTrue(expected[i] + " in " + refs, refs.contains(expected[i]));
	}

	@Test
	public void classesAfterLambdaConstantsAreStillListed() throws Exception
	{
		File src = new File(tmp.getRoot(), "Lambda.java");
		FileWriter w = new FileWriter(src);
		// Without --release the compiler's own class file version is used, so the lambda and the
		// string concatenation add MethodHandle, MethodType and InvokeDynamic constant pool
		// entries, which the reader has to step over to reach the class entries after them.
		w.write("public class Lambda { Runnable r = () -> {}; String s(int i) { return \"n\" + i; } java.net.URL u; }\n");
		w.close();
		assertTrue(ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-d", tmp.getRoot().getPath(), src.getPath()) == 0);

		DataInputStream in = new DataInputStream(new FileInputStream(new File(tmp.getRoot(), "Lambda.class")));
		Set refs = ClassReferences.getReferencedClasses(in);
		in.close();
		assertTrue(refs.toString(), refs.contains("java/net/URL") && refs.contains("java/lang/Runnable"));
	}

	@Test
	public void closureFollowsReferencesThroughADirectory() throws Exception
	{
		File src = tmp.newFolder("src");
		// A refers to B, and B refers to C both as an array element type and by construction; C
		// only uses String, and nothing refers to D, so the closure from A must be exactly A, B
		// and C.
		String[][] classes = { { "A", "public class A { B b = new B(); }" }, { "B", "public class B { C[] cs; Object o = new C(); }" },
			{ "C", "public class C { String s; }" }, { "D", "public class D { }" } };
		// The first five slots hold the options and the output directory, and the source paths
		// fill the rest.
		String[] args = new String[classes.length + 5];
		args[0] = "-proc:none"; args[1] = "--release"; args[2] = "8"; args[3] = "-d"; args[4] = tmp.getRoot().getPath();
		for (int i = 0; i < classes.length; i++)
		{
			File f = new File(src, classes[i][0] + ".java");
			FileWriter w = new FileWriter(f);
			w.write(classes[i][1]);
			w.close();
			args[5 + i] = f.getPath();
		}
		assertTrue(ToolProvider.getSystemJavaCompiler().run(null, null, null, args) == 0);

		// Names are resolved through a directory retriever on the output folder, so the expected
		// result leaves out library classes such as String and the unreachable D.
		Set closure = new Closure().getReferencedClasses(java.util.Collections.singletonList("A"),
			com.syrorio.shr.resourceloader.PvResourceRetrieverCache.getDirResourceRetriever(tmp.getRoot(), null, true));
		assertTrue(closure.toString(), closure.equals(new java.util.HashSet(java.util.Arrays.asList(new String[] { "A", "B", "C" }))));
	}
}
