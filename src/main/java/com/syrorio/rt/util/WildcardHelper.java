package com.syrorio.rt.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Expands the wildcards * and ? in the last part of a file path, as a shell would.
 */
public class WildcardHelper {
	/**
	 * The paths of the files that match, sorted, or the path itself when it holds no wildcard.
	 * @throws FileNotFoundException when no file matches
	 */
	public static String[] expand(String path) throws FileNotFoundException {
		if (path.indexOf('*') < 0 && path.indexOf('?') < 0)
			return new String[] { path };
		File file = new File(path);
		File dir = file.getParentFile();
		String[] names = ((dir != null) ? dir : new File(".")).list();
		StringBuffer regex = new StringBuffer();
		String pattern = file.getName();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			regex.append((c == '*') ? ".*" : (c == '?') ? "." : Pattern.quote(String.valueOf(c)));
		}
		Pattern p = Pattern.compile(regex.toString());
		int n = 0;
		for (int i = 0; names != null && i < names.length; i++)
			if (p.matcher(names[i]).matches())
				names[n++] = (dir != null) ? new File(dir, names[i]).getPath() : names[i];
		if (n == 0)
			throw new FileNotFoundException(path);
		String[] result = Arrays.copyOf(names, n);
		Arrays.sort(result);
		return result;
	}
}
