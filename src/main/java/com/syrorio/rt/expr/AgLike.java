package com.syrorio.rt.expr;

/**
 * The LIKE operator of expressions: in the pattern % matches any run of characters, _ any one
 * character, and the escape character makes the next character match itself.
 */
public class AgLike {
	public static boolean evaluate(String source, String pattern, char escape) {
		return match(source, 0, pattern, 0, escape);
	}

	private static boolean match(String s, int si, String p, int pi, char escape) {
		while (pi < p.length()) {
			char c = p.charAt(pi);
			if (c == '%') {
				for (int k = si; k <= s.length(); k++)
					if (match(s, k, p, pi + 1, escape))
						return true;
				return false;
			}
			if (c == escape && pi + 1 < p.length())
				c = p.charAt(++pi);
			else if (c == '_') {
				if (si >= s.length())
					return false;
				si++;
				pi++;
				continue;
			}
			if (si >= s.length() || s.charAt(si) != c)
				return false;
			si++;
			pi++;
		}
		return si == s.length();
	}
}
