package com.syrorio.shr.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Told of the files and directories that DirectoryWalker finds; as a FilenameFilter it also
 * chooses which names are walked.
 */
public interface DirectoryWalkerListener extends FilenameFilter
{
	void detectedFile(File file);

	void detectedDirectory(File dir);
}
