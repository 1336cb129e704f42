package com.syrorio.shr.util;

import com.syrorio.rt.util.AgoException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

/**
 * Snapshots of a compile cache's classes directory, to find and upload the files that a compile
 * wrote.
 */
public class CompileCacheDirectory
{
	/** The files below dir with their modification times: File, Long, File, Long, ... */
	public static Vector grovel(File dir, boolean recursive)
	{
		Vector times = new Vector();
		grovel(dir, recursive, times);
		return times;
	}

	private static void grovel(File dir, boolean recursive, Vector times)
	{
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				if (recursive)
					grovel(files[i], true, times);
			}
			else
			{
				times.addElement(files[i]);
				times.addElement(Long.valueOf(files[i].lastModified()));
			}
		}
	}

	/**
	 * The files below dir (with the extension, if one is given) that are new or changed since
	 * the snapshot, four entries each: the File, its path below dir (after relDir), its
	 * modification time (Long) and the URL of its class on the server.
	 */
	public static Vector findNewOutputFiles(CompileCache cache, File dir, String relDir, Vector lastModTimes, String extension)
	{
		HashMap before = new HashMap();
		for (int i = 0; lastModTimes != null && i + 1 < lastModTimes.size(); i += 2)
			before.put(lastModTimes.elementAt(i), lastModTimes.elementAt(i + 1));
		Vector result = new Vector();
		Vector now = grovel(dir, true);
		String root = dir.getAbsolutePath();
		for (int i = 0; i < now.size(); i += 2)
		{
			File file = (File) now.elementAt(i);
			Long time = (Long) now.elementAt(i + 1);
			if (time.equals(before.get(file)) || (extension != null && !file.getName().endsWith(extension)))
				continue;
			String rel = relDir + PathHelper.toResourcePath(file.getAbsolutePath().substring(root.length()));
			String className = rel.endsWith(".class") ? rel.substring(0, rel.length() - 6).replace('/', '.') : rel;
			result.addElement(file);
			result.addElement(rel);
			result.addElement(time);
			result.addElement(cache.getClassFileURL(className));
		}
		return result;
	}

	/** Uploads the files written since the snapshot; gives them as findNewOutputFiles does. */
	public static Vector uploadChangedFiles(CompileCache cache, File dir, Vector lastModTimes) throws IOException, AgoException
	{
		Vector files = findNewOutputFiles(cache, dir, "", lastModTimes, ".class");
		for (int i = 0; i < files.size(); i += 4)
			CompileCache.uploadClassFile((File) files.elementAt(i), (URL) files.elementAt(i + 3));
		return files;
	}

	/** Deletes the files with the extension below dir. */
	public static void grovelAndDelete(File dir, String extension, boolean recursive)
	{
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				if (recursive)
					grovelAndDelete(files[i], extension, true);
			}
			else if (files[i].getName().endsWith(extension))
				files[i].delete();
		}
	}
}
