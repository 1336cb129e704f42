package com.syrorio.des.impl.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrorio.rt.util.Preferences;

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
		assertNull(gen.compileJavaFiles(new File[] {good}, "", classes, 0));
		assertTrue(new File(classes, "Good.class").isFile());

		File bad = source("Bad", "public class Bad {\n  int x = 1;\n  int y = z;\n}\n");
		AgoCompilerError[] errors = gen.compileJavaFiles(new File[] {bad}, "", classes, 0);
		assertEquals(1, errors.length);
		assertEquals(bad.getAbsolutePath(), errors[0].m_faultyJavaFileName + ".java");
		assertEquals("3", errors[0].m_line);
		assertEquals("cannot find symbol", errors[0].m_errorMessage);
	}
}
