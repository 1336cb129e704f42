package com.syrorio.shr.util;

import com.syrorio.rt.util.Misc;

import java.io.File;

// <P>The DirectoryWalker provides methods for walking the files and directories of a given directory.</p>
public class DirectoryWalker
{
	/** Causes subdirectories to not be walked */
	public static final int WALK_NO_RECURSE_DIRS = 1;

	/** Causes directories to be reported before the files (that they contain) */
	public static final int WALK_INCLUDE_DIRS_FIRST = 2;

	/** Causes directories to be reported after the files (that they contain) */
	public static final int WALK_INCLUDE_DIRS_LAST = 4;

	/** Causes the root directory given by fr to be reported */
	public static final int WALK_INCLUDE_ROOT_DIR = 8;

	/** Default is to recurse subdirectories an not to report directories */
	public static final int WALK_NORMAL = 0;

	public static void walk( File fr, DirectoryWalkerListener listener )
	{
		walk( fr, listener, WALK_NORMAL );
	}

	public static void walk( File fr, DirectoryWalkerListener listener, int options )
	{
		// A non-directory root, including a missing path, is reported as a file.
		if( fr.isDirectory() )
		{
			// A directory
			boolean wroot = Misc.bitsSet( options, WALK_INCLUDE_ROOT_DIR );
			boolean rsubd = !Misc.bitsSet( options, WALK_NO_RECURSE_DIRS );
			boolean rdirs = ( Misc.bitsSet( options, WALK_INCLUDE_DIRS_FIRST ) |
							  Misc.bitsSet( options, WALK_INCLUDE_DIRS_LAST ) );
			// Subdirectories always get WALK_INCLUDE_ROOT_DIR, so they are reported under
			// DIRS_FIRST or DIRS_LAST even when the top root is not. Setting both flags reports
			// each directory twice.
			int subops = options | WALK_INCLUDE_ROOT_DIR;
			if( rdirs && wroot && Misc.bitsSet( subops, WALK_INCLUDE_DIRS_FIRST ) )
				listener.detectedDirectory( fr );
			// The listener also acts as a FilenameFilter. Names it rejects are neither reported
			// nor descended into.
			String[] children = fr.list( listener );
			for( int i = 0; children != null && i < children.length; i++ )
			{
				File child = new File( fr, children[ i ] );
				if( child.isDirectory() )
				{
					// Without recursion, a subdirectory is reported only when a DIRS flag is set,
					// whatever the ROOT flag says.
					if( rsubd )
						walk( child, listener, subops );
					else if( rdirs )
						listener.detectedDirectory( child );
				}
				else
					listener.detectedFile( child );
			}
			if( rdirs && wroot && Misc.bitsSet( subops, WALK_INCLUDE_DIRS_LAST ) )
				listener.detectedDirectory( fr );
		}
		else
			listener.detectedFile( fr );
	}
}
