package com.syrorio.shr.util;

import java.util.ArrayList;

/**
 * Lists the URLs of the files of a source that changed after a time (0 lists them all).
 */
public interface ModifiedFileLister
{
	ArrayList getModifiedFileUrls(long time) throws Exception;
}
