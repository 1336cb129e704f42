package com.syrorio.shr.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * File system helpers: finding files by pattern and removing trees.
 */
public class FileUtil
{
	private static final String PATTERN_CHARS = "*!&|()";

	/**
	 * The files matching a path whose last part holds a pattern, such as "src/*.java": the
	 * pattern (an ExprEvaluator expression) is matched against the path of each file below the
	 * directory, relative to it and with '/' separators.
	 */
	public static ArrayList getFiles(String pathPattern) throws IOException
	{
		String path = PathHelper.localizePath(pathPattern);
		int special = -1;
		for (int i = 0; i < path.length() && special < 0; i++)
			if (PATTERN_CHARS.indexOf(path.charAt(i)) >= 0)
				special = i;
		if (special < 0)
		{
			ArrayList single = new ArrayList();
			if (new File(path).isFile())
				single.add(new File(path));
			return single;
		}
		int slash = path.lastIndexOf(File.separatorChar, special);
		File dir = new File(slash == 0 ? File.separator : slash > 0 ? path.substring(0, slash) : ".");
		return getFiles(dir, PathHelper.normalizePath(path.substring(slash + 1), true));
	}

	/** The files below dir whose relative path matches the pattern. */
	public static ArrayList getFiles(File dir, String pattern) throws IOException
	{
		ArrayList result = new ArrayList();
		ExprEvaluator eval = new ExprEvaluator(pattern);
		ExprEvalArgs args = new ExprEvalArgs(eval, true);
		collect(dir, null, eval, args, result);
		return result;
	}

	private static void collect(File dir, String rel, ExprEvaluator eval, ExprEvalArgs args, ArrayList result) throws IOException
	{
		// A folder that is not there holds no files (a WAR without WEB-INF/lib, say).
		if (!dir.exists())
			return;
		File[] files = dir.listFiles();
		if (files == null)
			throw new IOException("Cannot list directory " + dir);
		StrExprHandler handler = new StrExprHandler();
		for (int i = 0; i < files.length; i++)
		{
			String name = rel == null ? files[i].getName() : rel + "/" + files[i].getName();
			if (files[i].isDirectory())
				collect(files[i], name, eval, args, result);
			else
			{
				args.setName(name);
				if (eval.eval(handler, args))
					result.add(files[i]);
			}
		}
	}

	/**
	 * The path of file relative to parent, starting with a separator ("/lib/util.jar"; the deployers
	 * drop that first character), with '/' separators if asked.
	 */
	public static String getParentRelativePath(File parent, File file, boolean slashes) throws IOException
	{
		String root = parent.getCanonicalPath();
		String path = file.getCanonicalPath();
		if (path.startsWith(root))
			path = path.substring(root.length());
		if (!path.startsWith(File.separator))
			path = File.separator + path;
		return slashes ? PathHelper.normalizePath(path, true) : path;
	}

	/** Deletes a file, or a directory with everything in it. */
	public static boolean rm(File file)
	{
		File[] files = file.listFiles();
		if (files != null)
			for (int i = 0; i < files.length; i++)
				rm(files[i]);
		return file.delete();
	}
}
