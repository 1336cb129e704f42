/*
 * Compiles Java through AgoClassGenerator, both from plain files and from a generated class, and
 * checks what a success returns and how a compile error is reported. Class setup points the
 * compiler preferences at the default compiler and its options file. It also makes one temp
 * directory that both tests share.
 */
package com.syrorio.des.impl.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Preferences;
import com.syrorio.shr.util.CompileCache;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class AgoClassGeneratorTest {
	private static File g_dir;

	@BeforeClass
	public static void compilerOptions() throws Exception {
		Preferences.getPreferences(AgoClassGenerator.META_COMPILER).setValue(AgoClassGenerator.META_COMPILER_OPTION,
				new File(AgoClassGenerator.DEFAULT_COMPILER_OPTION).getAbsolutePath());
		// another test may have saved a preferred compiler that the list does not hold
		Preferences.getPreferences(AgoClassGenerator.META_COMPILER).setValue(AgoClassGenerator.META_COMPILER,
				AgoClassGenerator.DEFAULT_COMPILER);
		g_dir = Files.createTempDirectory("gen").toFile();
	}

	private static File source(String name, String text) throws Exception {
		File f = new File(g_dir, name + ".java");
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	@Test
	public void compilesInProcessAndReportsErrorsWithFileAndLine() throws Exception {
		AgoClassGenerator gen = new AgoClassGenerator(null);
		String classes = new File(g_dir, "classes").getPath();
		File good = source("Good", "public class Good {\n  int x = 1;\n}\n");
		// A success returns null and leaves Good.class in the classes directory.
		assertNull(gen.compileJavaFiles(new File[] {good}, "", classes, 0));
		assertTrue(new File(classes, "Good.class").isFile());

		File bad = source("Bad", "public class Bad {\n  int x = 1;\n  int y = z;\n}\n");
		AgoCompilerError[] errors = gen.compileJavaFiles(new File[] {bad}, "", classes, 0);
		assertEquals(1, errors.length);
		assertEquals(bad.getAbsolutePath(), errors[0].m_faultyJavaFileName + ".java");
		assertEquals("3", errors[0].m_line);
		assertEquals("cannot find symbol", errors[0].m_errorMessage);
	}

	/** A generator of the design objects whose metadata holds their whole code (WHOLECODE). */
	private static class WholeCodeGenerator extends AgoCodeGenerator {
		WholeCodeGenerator(CompileCache cache) {
			super(cache);
		}

		/**
		 * The base class and object type are both Object, and addGeneratedCode adds nothing.
		 */
		protected String getBaseClassName() {
			return "Object";
		}

		protected String getObjectTypeName() {
			return "Object";
		}

		public void addGeneratedCode() {
		}

		public String getValueSyntax(String control, int colid, String type, Object clientData) {
			return null;
		}
	}

	@Test
	public void generatedClassIsCompiledAndItsErrorReachesTheHandler() throws Exception {
		CompileCache cache = new CompileCache(new File(g_dir, "cache").getPath());
		MetaData meta = new MetaData("Form");
		meta.setValue("Name", "Order");
		meta.setValue("PackageName", "gen");
		MetaData code = meta.addChild();
		code.setType("WHOLECODE");
		code.setValue("Code", "package gen;\npublic class Order {\n  int total = 1;\n}\n");
		AgoCodeGenerator gen = new WholeCodeGenerator(cache);
		// The result holds the written file path and the class name, here PackageName followed by
		// Name.
		String[] file = gen.generateJavaFile(meta, true);
		assertEquals("gen.Order", file[1]);
		// On success compileJavaFile returns the class file.
		assertTrue(gen.compileJavaFile(new File(file[0]), file[1], 0, null, null).isFile());

		code.setValue("Code", "package gen;\npublic class Order {\n  int total = count;\n}\n");
		final AgoCompilerError[] shown = new AgoCompilerError[1];
		AgiCodeGenErrorHandler handler = new AgiCodeGenErrorHandler() {
			public boolean displayCompilerError(AgoCompilerError error, int flags, Object info) {
				shown[0] = error;
				return true;
			}
		};
		file = gen.generateJavaFile(meta, true);
		assertNull(gen.compileJavaFile(new File(file[0]), file[1], 0, handler, null));
		assertEquals(3, shown[0].m_lineNumber);
		assertEquals("  int total = count;", shown[0].m_line);
	}
}
