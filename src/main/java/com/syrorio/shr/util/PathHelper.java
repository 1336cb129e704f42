package com.syrorio.shr.util;

import java.io.File;

/**
 * Conversions between local file paths and '/'-separated resource paths.
 */
public class PathHelper
{
	/** The path with '/' and '\' turned into the local separator. */
	public static String localizePath(String path)
	{
		return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}

	/** The path with '/' separators, or with the local separator. */
	public static String normalizePath(String path, boolean slashes)
	{
		return slashes ? path.replace('\\', '/') : localizePath(path);
	}

	/** The path as a relative resource path: '/' separators and no leading '/'. */
	public static String toResourcePath(String path)
	{
		String res = normalizePath(path, true);
		while (res.startsWith("/"))
			res = res.substring(1);
		return res;
	}

	/** The last segment of a path, without its extension if asked. */
	public static String getBaseFileName(String path, boolean removeExtension)
	{
		String name = normalizePath(path, true);
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (removeExtension && dot > 0)
			name = name.substring(0, dot);
		return name;
	}
}
