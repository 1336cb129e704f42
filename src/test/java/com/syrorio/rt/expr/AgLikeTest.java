/*
 * Checks AgLike.evaluate, a case-sensitive LIKE match where % spans any run of characters
 * including none, _ matches exactly one, and the escape character makes the following % literal.
 */
package com.syrorio.rt.expr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AgLikeTest {
	/**
	 * Private-use character that none of the patterns contain, passed where no escape is wanted.
	 */
	private static final char NO_ESCAPE = '\ue000';

	@Test
	public void percentUnderscoreAndEscape() {
		assertTrue(AgLike.evaluate("Smithers", "Smi%", NO_ESCAPE));
		assertTrue(AgLike.evaluate("Smith", "%mit_", NO_ESCAPE));
		assertFalse(AgLike.evaluate("Smith", "%mit_s", NO_ESCAPE));
		assertFalse(AgLike.evaluate("smith", "Smith", NO_ESCAPE));
		assertTrue(AgLike.evaluate("50%", "50!%", '!'));
		assertFalse(AgLike.evaluate("500", "50!%", '!'));
		assertTrue(AgLike.evaluate("", "%", NO_ESCAPE));
	}
}
