package com.syrorio.rts.exprbuild;

import static org.junit.Assert.assertEquals;

import com.syrorio.rts.expreval.TreeExpression;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Test;

public class ResultJavaTest {

	/** ORDERS.QTY (integer, column 1), ORDERS.PRICE (double, column 2), ORDERS.NAME (string, column 3). */
	private static final GetNamedVar COLUMNS = new GetNamedVar() {
		public NamedVariable getNamedVar(String name, Object arg) {
			int id = name.equals("ORDERS.QTY") ? 1 : name.equals("ORDERS.PRICE") ? 2 : name.equals("ORDERS.NAME") ? 3 : 0;
			return (id == 0) ? null : NamedVariable.fromData(name, "idS".charAt(id - 1), id, null, null, 0, null);
		}
		public int getOrdinal(NamedVariable nv) { return -1; }
		public boolean isFullTextSearchTable(String name) { return false; }
	};

	/** Compiles "return code;" over the row array and runs it on the row. */
	private static Object run(String code, Object[] row) throws Exception {
		File dir = Files.createTempDirectory("expr").toFile();
		File src = new File(dir, "Gen.java");
		FileWriter w = new FileWriter(src);
		w.write("public class Gen { public static Object value(Object[] row) { return " + code + "; } }");
		w.close();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-cp", System.getProperty("java.class.path"), src.getPath()));
		URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, ResultJavaTest.class.getClassLoader());
		return loader.loadClass("Gen").getMethod("value", Object[].class).invoke(null, (Object)row);
	}

	@Test
	public void generatedJavaComputesTheExpression() throws Exception {
		GetValueSyntax names = (name, colid, type, data) -> "((" + type + ") row[" + colid + "])";
		Object[] row = { null, Integer.valueOf(6), Double.valueOf(2.5), "widget" };
		String[] texts = { "ORDERS.QTY * 2 + 1", "ORDERS.QTY * ORDERS.PRICE > 14 and ORDERS.NAME in ('bolt', 'widget')",
			"ORDERS.NAME + '-' + ORDERS.QTY", "not (ORDERS.PRICE between 1 and 2) or ORDERS.NAME like 'w%'" };
		Object[] expected = { Integer.valueOf(13), Boolean.TRUE, "widget-6", Boolean.TRUE };
		for (int i = 0; i < texts.length; i++) {
			TreeExpression e = ExpressionParser.fromString(texts[i], COLUMNS, 0, null);
			assertEquals(texts[i], expected[i], run(ResultJava.expressionToJava(e, names, null), row));
		}
	}
}
