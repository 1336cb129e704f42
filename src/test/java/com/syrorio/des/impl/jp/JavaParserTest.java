/*
 * Checks the Java source parser. JavaFileInfo.parse reads an AgoEditBuffer into package, import,
 * class, method and field info, and edits made through that info change the buffer text. The
 * status and errors of a parse are read through static JavaFileInfo methods, so they describe
 * whichever parse ran last. Other tests cover reparsing, error recovery, PartialJavaParser for a
 * single method header and ParseTreeHelper for generated methods.
 */
package com.syrorio.des.impl.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.rt.util.AgoEditBuffer;

import org.junit.Test;

public class JavaParserTest {
	private static JavaFileInfo parse(String src) throws JavaParserException {
		return JavaFileInfo.parse(new AgoEditBuffer(src));
	}

	@Test
	public void parsesClassesMethodsAndFields() throws Exception {
		// The source has a multi-name field with an array declarator, a constructor that calls
		// this(), a member class and an anonymous class inside it.
		JavaFileInfo file = parse("package p.q;\nimport java.util.*;\n/** doc */\npublic class A extends B implements C, D {\n"
				+ "  private int x = 1, y[];\n  A(int a) throws E { this(a, 2); }\n"
				+ "  public static String m(final int a, String[] b) { if (a > 0) return b[a]; else return null; }\n"
				+ "  class In { void n() { Object o = new Object() { }; } }\n}\n");
		// Status 0 means the parse found no errors; it is read right after parse because it is
		// static.
		assertEquals(0, JavaFileInfo.getStatus());
		assertEquals("p.q", file.getPackage().getName().toString());
		assertEquals("java.util", file.getImports()[0].getName().toString());
		String[] names = file.getAllClassNames();
		assertEquals("p.q.A", names[0]);
		// Class names are qualified with the package, and a member class is joined to its outer
		// class with $.
		assertEquals("p.q.A$In", names[1]);
		JavaClassInfo a = file.getClasses()[0];
		assertEquals("B", a.getSuperClass().toString());
		assertEquals(2, a.getInterfaces().length);
		// The javadoc before the class is kept with it as its preceding comment.
		assertEquals("/** doc */", a.getPrecedingComment().getString());
		JavaMethodInfo m = a.getMethod("m");
		assertEquals("String", m.getReturnType().toString());
		assertEquals("b", m.getParameters().getParameters()[1].getParameterName().toString());
		assertEquals("String[]", m.getParameters().getParameters()[1].getParameterType().toString());
		assertTrue(a.getMethod("A").isConstructor());
		assertEquals("E", a.getMethod("A").getExceptions().getExceptions()[0].toString());
		assertEquals(7, m.getStartLine());
		// The second name of the field declaration keeps its array brackets, y[].
		assertEquals("y[]", a.getFields()[0].getFieldNames()[1].toString());
	}

	@Test
	public void reparseReplacesTheOldPackageImportsAndClasses() throws Exception {
		JavaFileInfo file = parse("package p;\nimport a.B;\nclass A { }\n");
		// reparse returns true and replaces the earlier results instead of adding to them.
		assertTrue(file.reparse(new AgoEditBuffer("package q;\nimport c.D;\nclass C { }\n")));
		assertEquals("q", file.getPackage().getName().toString());
		assertEquals(1, file.getImports().length);
		assertEquals("c.D", file.getImports()[0].getName().toString());
		// Only C remains; A from the first parse is gone, and the name uses the new package q.
		assertEquals("q.C", String.join(",", file.getAllClassNames()));
	}

	@Test
	public void xorAssignParsesAsItsOwnOperator() throws Exception {
		parse("class A {\n  void m() {\n    int x = 1;\n    x ^= 2;\n    x |= 3;\n  }\n}\n");
		assertEquals(0, JavaFileInfo.getStatus());
		new JPConst();
		// ^= must map to its own terminal, separate from |=.
		assertEquals("OP_XORASN", JPConst.getTerminalName(JPConst.OP_XORASN));
		assertEquals("OP_ORASN", JPConst.getTerminalName(JPConst.OP_ORASN));
	}

	@Test
	public void editingAMethodKeepsTheNextMethodsCommentInPlace() throws Exception {
		AgoEditBuffer buf = new AgoEditBuffer("class F {\n  void a() {\n  }\n  /** b */\n  void b() {\n  }\n}\n");
		JavaClassInfo f = JavaFileInfo.parse(buf).getClasses()[0];
		JavaMethodInfo b = f.getMethod("b");
		assertEquals("/** b */", b.getPrecedingComment().getString());
		// setString replaces the method's text from its return type to its closing brace, keeping
		// the indent before it.
		f.getMethod("a").setString("void a() {\n    y();\n  }");
		b.delete();
		// b is deleted at its shifted position after a grew, and its comment goes with it, leaving
		// only the two spaces of indent.
		assertEquals("class F {\n  void a() {\n    y();\n  }\n  \n}\n", buf.toString());
	}

	@Test
	public void reportsSyntaxErrorWithItsLine() throws Exception {
		parse("class A {\n  void m() {\n    int x = 1 +;\n  }\n}\n");
		JavaParserException[] errors = JavaFileInfo.getErrors();
		assertEquals(1, errors.length);
		assertEquals(3, errors[0].getLineNum());
		// A status below -2 is expected after a syntax error.
		assertTrue(JavaFileInfo.getStatus() < -2);
	}

	@Test
	public void recoversFromMissingBraceBeforeNextMethod() throws Exception {
		JavaFileInfo file = parse("class A {\n  void a() {\n    int x = 1;\n\n  public void b(int y) {\n  }\n}\n");
		JavaParserException[] errors = JavaFileInfo.getErrors();
		assertEquals(5, errors[0].getLineNum());
		assertNotNull(file);
		JavaClassInfo a = file.getClasses()[0];
		assertNotNull(a.getMethod("a"));
		assertNotNull(a.getMethod("b"));
	}

	@Test
	public void givesUpAtEndOfInputWithoutOpenBrace() {
		try {
			parse("class A extends");
			fail();
		} catch (JavaParserException x) {
			assertEquals(1, x.getLineNum());
		}
	}

	@Test
	public void partialParserFindsMethodHeader() throws Exception {
		AgoEditBuffer buf = new AgoEditBuffer("x = 2;\n  public int[] get(String s) throws IOException {\n return null;");
		// Offset 9 is the p of public: x = 2; with its newline takes 7 characters and the indent 2
		// more; 2 is the line number given for that offset.
		ParserItem item = PartialJavaParser.getPartialParser().parse(buf, 9, 2);
		assertEquals(31, item.getType());
		// The item keeps the start line that was passed in.
		assertEquals(2, item.m_startline);
		try {
			// At offset 0 the text is an assignment, not a method header, so parse throws.
			PartialJavaParser.getPartialParser().parse(buf, 0, 1);
			fail();
		} catch (JavaParserException x) {
			// no method header at the start of the buffer
		}
	}

	@Test
	public void parseTreeHelperNamesTheClassAndPutsGeneratedMethods() throws Exception {
		AgoEditBuffer buf = new AgoEditBuffer("package p;\npublic class F extends Base implements Runnable {\n"
				+ "  public void run() {\n  }\n}\n");
		// The helper parses the buffer and reports the package-qualified class name and the types
		// named after extends and implements.
		ParseTreeHelper h = ParseTreeHelper.createParseTreeHelper(buf);
		assertEquals("p.F", h.getClassName());
		assertEquals("Base", h.getBaseClasses()[0]);
		assertEquals("Runnable", h.getInterfaces()[0]);
		h.startCodeGen();
		// setMethod replaces run's existing text, and addMethod appends go before the class's
		// closing brace; go's text carries its own indent and newline.
		h.setMethod("run", "run()", "public void run() {\n    go();\n  }");
		h.addMethod("go", "go()", "  void go() { }\n");
		// The buffer is checked only after commit, which ends the generation begun by
		// startCodeGen.
		h.commit();
		assertEquals("package p;\npublic class F extends Base implements Runnable {\n"
				+ "  public void run() {\n    go();\n  }\n  void go() { }\n}\n", buf.toString());
	}
}
