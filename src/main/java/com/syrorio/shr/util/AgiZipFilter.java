package com.syrorio.shr.util;

import java.util.zip.ZipEntry;

/**
 * Judges each entry of a zip file that an AgZipProcessor walks; returning false ends the walk.
 * The processor reads the current entry's data.
 */
public interface AgiZipFilter
{
	boolean filterZipEntry(AgZipProcessor processor, ZipEntry entry, Object userdata) throws Exception;
}
