package com.syrorio.shr.util;

import java.io.File;
import java.net.URL;

/**
 * A file that generated code refers to and that the compile cache fetches: type 1 is a class
 * (id is its dotted name), 2 a jar of a webbase, 3 a file below the classes path, 4 a local jar
 * (id is its path). webbase overrides the cache's own; file is where it lies on disk.
 */
public class ReferencedFile
{
	public int type;
	public URL webbase;
	public String id;
	public File file;

	public ReferencedFile(int type, URL webbase, String id)
	{
		this.type = type;
		this.webbase = webbase;
		this.id = id;
	}

	public boolean equals(Object other)
	{
		if (!(other instanceof ReferencedFile))
			return false;
		ReferencedFile rf = (ReferencedFile) other;
		return rf.type == type && id.equals(rf.id)
			&& (webbase == null ? rf.webbase == null : rf.webbase != null && webbase.toString().equals(rf.webbase.toString()));
	}

	public int hashCode()
	{
		return type ^ id.hashCode();
	}

	public String toString()
	{
		return "ReferencedFile[" + type + ", " + webbase + ", " + id + "]";
	}
}
