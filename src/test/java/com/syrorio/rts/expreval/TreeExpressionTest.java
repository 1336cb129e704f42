/*
 * Parses expression text against three fixed columns with ExpressionParser and evaluates the tree
 * on rows served by a dynamic proxy. The tests cover arithmetic, comparisons, in lists, between,
 * like, userID, null columns, a hand-built string list node, byte and text round trips, result
 * type letters and parse errors. COLUMNS is public because ResultJavaTest parses with it too.
 */
package com.syrorio.rts.expreval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrorio.rts.exprbuild.ExprException;
import com.syrorio.rts.exprbuild.ExpressionParser;
import com.syrorio.rts.exprbuild.GetNamedVar;
import com.syrorio.rts.exprbuild.NamedVariable;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TreeExpressionTest {

	/** Columns ORDERS.QTY (integer, id 1), ORDERS.PRICE (double, id 2), ORDERS.NAME (string, id 3). */
	public static final GetNamedVar COLUMNS = new GetNamedVar() {
		public NamedVariable getNamedVar(String name, Object arg) {
			// Any other name gets id 0 and a null variable, which the parser turns into
			// ExprException.
			int id = name.equals("ORDERS.QTY") ? 1 : name.equals("ORDERS.PRICE") ? 2 : name.equals("ORDERS.NAME") ? 3 : 0;
			// "idS".charAt(id - 1) gives the type letter: 1 gives 'i', 2 gives 'd', 3 gives 'S'.
			return (id == 0) ? null : NamedVariable.fromData(name, "idS".charAt(id - 1), id, null, null, 0, null);
		}
		public int getOrdinal(NamedVariable nv) { return -1; }
		public boolean isFullTextSearchTable(String name) { return false; }
	};

	private static GetData row(final Object... columns) {
		final Map<Integer, Object> data = new HashMap<Integer, Object>();
		// Column i+1 holds the i-th argument, matching ids 1 to 3 in COLUMNS.
		for (int i = 0; i < columns.length; i++)
			data.put(i + 1, columns[i]);
		// The proxy answers getData with the stored value and getUserName with "bob", and returns
		// null for any other method.
		return (GetData)Proxy.newProxyInstance(GetData.class.getClassLoader(), new Class[] { GetData.class },
			(proxy, m, args) -> m.getName().equals("getData") ? data.get(args[0]) : m.getName().equals("getUserName") ? "bob" : null);
	}

	private static boolean eval(String text, GetData row) throws Exception {
		return ExpressionParser.fromString(text, COLUMNS, 0, null).evaluateExpressionBool(row, null).booleanValue();
	}

	@Test
	public void evaluatesComparisonsArithmeticAndLists() throws Exception {
		GetData r = row(Integer.valueOf(6), Double.valueOf(2.5), "widget");
		// 6*2 = 12 > 10, and widget is in the list.
		assertTrue(eval("ORDERS.QTY * 2 > 10 and ORDERS.NAME in ('bolt', 'widget')", r));
		// 6*2.5 = 15 is below 15.5, and the name is widget, so both sides are false.
		assertFalse(eval("ORDERS.QTY * ORDERS.PRICE >= 15.5 or not (ORDERS.NAME = 'widget')", r));
		assertTrue(eval("ORDERS.PRICE between 2 and 3 and ORDERS.NAME like 'wid%'", r));
		// userID() is "bob" from getUserName, which is in the list.
		assertTrue(eval("userID() in (userID('al'), userID('bob'))", r));
	}

	/** A legacy string list item outside Latin-1 matches the same text. */
	@Test
	public void legacyStringListMatchesItemsOutsideLatin1() throws Exception {
		TreeExpression in = ExpressionParser.fromString("ORDERS.NAME in ('bolt')", COLUMNS, 0, null);
		// A node holding one comma-separated string constant is appended after the parsed list's
		// second node. The text after the comma starts with a character outside Latin-1, which
		// must match itself and not "|uraw".
		TreeExpression legacy = new TreeExpression(5750, TreeExpression.NATIVE_STRING);
		legacy.appendTail(new ExprConstant(400, TreeExpression.NATIVE_STRING, "nut, \u017curaw"));
		in.head().next().appendTail(legacy);
		assertTrue(in.evaluateExpressionBool(row(null, null, "\u017curaw"), null).booleanValue());
		assertFalse(in.evaluateExpressionBool(row(null, null, "|uraw"), null).booleanValue());
	}

	@Test
	public void nullColumnMakesNumericComparisonFalse() throws Exception {
		// A null QTY makes the equality false, not an error, while "is null" is true.
		assertFalse(eval("ORDERS.QTY = 6", row(null, null, null)));
		assertTrue(eval("ORDERS.QTY is null", row(null, null, null)));
	}

	@Test
	public void bytesAndTextRoundTrip() throws Exception {
		// The third parser argument 8 is a flag that has to survive the byte round trip; the
		// expression refers to two names, QTY and NAME.
		TreeExpression e = ExpressionParser.fromString("ORDERS.QTY + 1 < 3 or ORDERS.NAME = 'a'", COLUMNS, 8, null);
		TreeExpression back = TreeExpression.fromByteArray(e.toByteArray());
		assertEquals(e.expressionToSyntax(), back.expressionToSyntax());
		assertTrue(back.isExpressionFlagOn(8));
		assertEquals(2, back.getExpressionNameRefs().length);
		// Parsing the printed syntax again gives the same text.
		assertEquals(e.expressionToSyntax(), ExpressionParser.fromString(e.expressionToSyntax(), COLUMNS, 0, null).expressionToSyntax());
	}

	@Test(expected = ExprException.class)
	public void unknownNameIsAnError() throws Exception {
		ExpressionParser.fromString("ORDERS.NOPE = 1", COLUMNS, 0, null);
	}

	@Test(expected = ExprException.class)
	public void stringAgainstNumberIsAnError() throws Exception {
		// Comparing the string column with a number is rejected at parse time.
		ExpressionParser.fromString("ORDERS.NAME > 3", COLUMNS, 0, null);
	}

	@Test
	public void typeLetterFollowsTheValueType() throws Exception {
		assertEquals('d', ExpressionParser.fromString("ORDERS.PRICE * 2", COLUMNS, 0, null).getExpressionType());
		// double times int gives 'd'; 5000000000 is above the int range, so the sum is typed 'l'.
		assertEquals('l', ExpressionParser.fromString("ORDERS.QTY + 5000000000", COLUMNS, 0, null).getExpressionType());
	}

	@Test(expected = ExprException.class)
	public void integerLiteralPastTheLongRangeIsAnError() throws Exception {
		// The 20-digit literal is larger than the largest long, which has 19 digits.
		ExpressionParser.fromString("ORDERS.QTY + 99999999999999999999", COLUMNS, 0, null);
	}
}
