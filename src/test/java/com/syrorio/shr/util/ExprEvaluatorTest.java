/*
 * Checks ListFilter.filter against a fixed list of five names, and checks that ExprEvaluator
 * refuses malformed patterns. Each filter result is compared through the list's toString, so the
 * order of the names matters as well as which ones pass.
 */
package com.syrorio.shr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class ExprEvaluatorTest
{
	private static final String[] NAMES = { "a/Foo.class", "a/Foo$1.class", "b/readme.txt", "b/Bar.CLASS", "notes.tmp" };

	private static String matches(String expr, boolean exact)
	{
		return ListFilter.filter(NAMES, expr, exact).toString();
	}

	@Test
	public void matchesPatternsWithAndOrNot()
	{
		assertEquals("[a/Foo.class, a/Foo$1.class]", matches("*.class", true));
		// With exact false the match ignores case, so b/Bar.CLASS joins the two lower-case class
		// files.
		assertEquals("[a/Foo.class, a/Foo$1.class, b/Bar.CLASS]", matches("*.class", false));
		assertEquals("[a/Foo.class, b/readme.txt]", matches("(*.class | *.txt) & !*$*", true));
		assertEquals("[b/readme.txt, b/Bar.CLASS, notes.tmp]", matches(".resource", true));
		assertEquals(Arrays.asList(NAMES).toString(), matches(null, true));
	}

	@Test
	public void rejectsMalformedExpressions()
	{
		String[] bad = { "(*.class", "*.class|", "*.class)", "", "!" };
		for (int i = 0; i < bad.length; i++)
		{
			try
			{
				new ExprEvaluator(bad[i]);
				fail("accepted: " + bad[i]);
			}
			catch (IllegalArgumentException e)
			{
				// Every refusal must be an IllegalArgumentException whose message begins with the
				// same prefix.
				assertTrue(e.getMessage(), e.getMessage().startsWith("Filter pattern error"));
			}
		}
	}
}
