/*
 * Feeds compiler output text to CompilerOutputParser and checks the errors that findNextError
 * pulls out one at a time. Class setup points the compiler preferences at
 * Resources/CompilerOptions.xml under the working directory and resets the chosen compiler to the
 * default.
 */
package com.syrorio.des.impl.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrorio.rt.util.Preferences;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;

import org.junit.BeforeClass;
import org.junit.Test;

public class CompilerOutputParserTest {
	@BeforeClass
	public static void compilerOptions() {
		Preferences.getPreferences(AgoClassGenerator.META_COMPILER).setValue(AgoClassGenerator.META_COMPILER_OPTION,
				new File("Resources/CompilerOptions.xml").getAbsolutePath());
		// another test may have saved a preferred compiler that the list does not hold
		Preferences.getPreferences(AgoClassGenerator.META_COMPILER).setValue(AgoClassGenerator.META_COMPILER,
				AgoClassGenerator.DEFAULT_COMPILER);
	}

	private static CompilerOutputParser parser(String type, String output, File javaFile) {
		return new CompilerOutputParser(type, new StringReader(output), javaFile);
	}

	@Test
	public void javacErrorGivesFileLineAndMessage() throws Exception {
		CompilerOutputParser p = parser("SunJavacInProc",
				"/w/Foo.java:5: warning: [deprecation] old\n/w/Foo.java:12: error: ';' expected\n    int x\n1 error\n", null);
		AgoCompilerError err = p.findNextError();
		// The file name loses its .java suffix, and the line stays a string.
		assertEquals("/w/Foo", err.m_faultyJavaFileName);
		assertEquals("12", err.m_line);
		assertEquals("';' expected", err.m_errorMessage);
		assertNull(p.findNextError());
	}

	@Test
	public void errorOfCompiledFileCarriesItsSourceLine() throws Exception {
		File src = File.createTempFile("Gen", ".java");
		FileWriter w = new FileWriter(src);
		w.write("class Gen {\n  int x = y;\n}\n");
		w.close();
		// Given the source file, the parser reads the reported line from it into m_line and sets
		// the numeric m_lineNumber.
		CompilerOutputParser p = parser("SunJavacInProc", src.getPath() + ":2: error: cannot find symbol\n", src);
		AgoCompilerError err = p.findNextError(null);
		assertEquals(2, err.m_lineNumber);
		assertEquals("  int x = y;", err.m_line);
		assertEquals("cannot find symbol", err.m_errorMessage);
		src.delete();
	}

	@Test
	public void idlErrorLineIsShiftedPastGeneratedHeader() throws Exception {
		AgoCompilerError err = parser("Visigenic", "bank.idl: 12: syntax error\n", null).findNextError(null);
		assertEquals(9, err.m_lineNumber);
		assertEquals("syntax error", err.m_errorMessage);
	}

	@Test
	public void outputWithoutErrorLinesIsOneError() throws Exception {
		// Output with no recognised error line becomes one error whose message starts with the
		// first line and whose line number is 0.
		AgoCompilerError err = parser("SunJavacInProc", "javac: invalid flag: -x\nUsage: javac\n", null).findNextError(false);
		assertTrue(err.m_errorMessage.startsWith("javac: invalid flag"));
		assertEquals(0, err.m_lineNumber);
	}
}
