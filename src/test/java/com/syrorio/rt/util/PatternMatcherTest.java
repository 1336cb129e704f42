/*
 * Checks PatternMatcher: '*' wildcards, '|' alternatives, '!' negation, case-insensitive matching
 * through the extra flag, and the end position that match returns.
 */
package com.syrorio.rt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PatternMatcherTest {
	@Test
	public void matchesStarsAlternativesNegationAndCase() {
		assertTrue(PatternMatcher.isMatch("axxbc", "a*c"));
		assertFalse(PatternMatcher.isMatch("AxxBc", "a*c"));
		assertTrue(PatternMatcher.isMatch("AxxBc", "a*c", true));
		assertTrue(PatternMatcher.isMatch("Foo.class", "*.java|*.class"));
		assertFalse(PatternMatcher.isMatch("x.txt", "!*.txt"));
		assertTrue(PatternMatcher.isMatch("x.doc", "!*.txt"));
		// "abc" is only a prefix of "abcx", so the negated pattern accepts it; negation applies to
		// a full match.
		assertTrue(PatternMatcher.isMatch("abcx", "!abc"));
		// match returns 5, the end of the match over all of "axxbc", and -1 when there is no
		// match.
		assertEquals(5, PatternMatcher.match("axxbc", "a*c"));
		assertEquals(-1, PatternMatcher.match("ab", "a*c"));
	}

	@Test
	public void isMatchFindsAFullMatchPastAnEarlierPrefix() {
		// The "Bean" at the start must not end the attempt; "*" has to stretch to the final
		// "Bean".
		assertTrue(PatternMatcher.isMatch("BeanFooBean", "*Bean"));
		assertTrue(PatternMatcher.isMatch("abc", "ab|abc"));
		// Matching starts at offset 2, so only "abc" is tested.
		assertTrue(new PatternMatcher("a*c").isMatch("xxabc", 2));
		// match still ends at the first end found, as the compiler's error parser reads it.
		assertEquals(7, PatternMatcher.match("A.java(3): expected (", "*("));
	}
}
