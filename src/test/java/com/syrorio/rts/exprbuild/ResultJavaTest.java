/*
 * Turns parsed expressions into Java source with ResultJava, compiles each one with the system
 * Java compiler into a temporary directory, then loads the class and runs it on a row. The result
 * of each run must equal the value worked out for that expression.
 */
package com.syrorio.rts.exprbuild;

import static org.junit.Assert.assertEquals;

import com.syrorio.rt.expr.AgLike;
import com.syrorio.rts.expreval.TreeExpression;
import com.syrorio.rts.expreval.TreeExpressionTest;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Test;

public class ResultJavaTest {

	/** Compiles "return code;" over the row array and runs it on the row. */
	private static Object run(String code, Object[] row) throws Exception {
		File dir = Files.createTempDirectory("expr").toFile();
		File src = new File(dir, "Gen.java");
		FileWriter w = new FileWriter(src);
		w.write("public class Gen { public static Object value(Object[] row) { return " + code + "; } }");
		w.close();
		// The classpath is the location that holds AgLike, so generated code that uses runtime
		// classes compiles; -proc:none turns off annotation processing, and an exit code of 0
		// means success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-cp", new File(AgLike.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), src.getPath()));
		URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, ResultJavaTest.class.getClassLoader());
		// The cast to Object passes the row array as the one argument instead of spreading it as
		// varargs.
		return loader.loadClass("Gen").getMethod("value", Object[].class).invoke(null, (Object)row);
	}

	/** The columns of TreeExpressionTest.COLUMNS, read from row[colid]. */
	@Test
	public void generatedJavaComputesTheExpression() throws Exception {
		// Each column becomes a cast read of row[colid]; QTY with id 1 reads row[1], and row[0] is
		// not used.
		GetValueSyntax names = (name, colid, type, data) -> "((" + type + ") row[" + colid + "])";
		Object[] row = { null, Integer.valueOf(6), Double.valueOf(2.5), "widget" };
		String[] texts = { "ORDERS.QTY * 2 + 1", "ORDERS.QTY * ORDERS.PRICE > 14 and ORDERS.NAME in ('bolt', 'widget')",
			"ORDERS.NAME + '-' + ORDERS.QTY", "not (ORDERS.PRICE between 1 and 2) or ORDERS.NAME like 'w%'" };
		// 6*2+1 = 13; 6*2.5 = 15 > 14 and widget is in the list; "widget" + "-" + 6; 2.5 is not
		// between 1 and 2, so the whole or is true.
		Object[] expected = { Integer.valueOf(13), Boolean.TRUE, "widget-6", Boolean.TRUE };
		for (int i = 0; i < texts.length; i++) {
			TreeExpression e = ExpressionParser.fromString(texts[i], TreeExpressionTest.COLUMNS, 0, null);
			assertEquals(texts[i], expected[i], run(ResultJava.expressionToJava(e, names, null), row));
		}
	}
}
