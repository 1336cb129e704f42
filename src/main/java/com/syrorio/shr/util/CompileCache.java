package com.syrorio.shr.util;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoSystemException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUpload;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.Preferences;
import com.syrorio.rt.util.StreamHelper;
import com.syrorio.rt.util.StringMisc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * A CompileCache is a references to a local source and class directory cache.
 * It keeps track of the local source and class directory cache and provides
 * utility methods for accessing and updating the contents of this directory cache.
 */
public class CompileCache
{
	/**
	 * Both paths are read from the ini once, when the class loads. The class file URL puts a "/"
	 * after CLASSES_PATH, but jar URLs append the id straight to JARS_PATH with no separator
	 * between them.
	 */
	private static final String CLASSES_PATH = AGC.getClassPath();
	private static final String JARS_PATH = AGC.getJarsPath();

	private String m_dir;
	private String m_classesDir;
	private String m_sourceDir;
	private String m_tempClassesDir;
	private URL m_webbaseURL;
    /**
     * Maps each local File written by downloadReferencedFile to the dates from its last download.
     * It drives If-Modified-Since, flushReferencedFile and doFinalCleanup; files this instance did
     * not download never appear here.
     */
    private Hashtable m_downloadedFiles = new Hashtable();

    /**
     * The raw Last-Modified header is kept so it can be sent back unchanged as If-Modified-Since.
     * The millisecond value is 0 when the header was absent.
     */
    private class ModifiedDate
    {
        public String m_dateStr;
        public long m_date;
        public ModifiedDate(String dateStr, long date)
        {
            m_dateStr = dateStr;
            m_date = date;
        }
    }

	/**
	 * Constructor.  This constructor is used when the CompileCache refers to
	 * a directory that corresponds to a Webbase on an InfoBus server.
	 */
	public CompileCache( URL webbaseURL, String server )
	{
		m_webbaseURL = webbaseURL;
		String[] parts = AgoURLHelper.splitWebbaseURL( m_webbaseURL );
		// When no server is given, the host part of the webbase URL names the cache directory.
		if( server == null )
			server = parts[ 0 ];
		m_dir = getWebBaseDirectory( server, parts[ 1 ] );  // webbase
		m_classesDir = m_dir + "classes" + File.separatorChar;
		m_sourceDir = m_dir + "source" + File.separatorChar;
		// Temp classes live under the webbase cache, in m_dir/temp/classes/, not beside
		// m_classesDir.
		m_tempClassesDir = getTempDirectory() + "classes" + File.separatorChar;
		createCacheDirs();
	}

	/**
	 * Constructor.  This constructor is used when there is no Webbase that the
	 * CompileCache refers to.   This will use a single directory for all of the
	 * java files, class files and temporary files.
	 */
	public CompileCache( String dir )
	{
		// Source, classes and temp classes all share one directory. The temp directory is still
		// m_dir + "temp".
		String s = makeDir( dir );
		m_dir = s;
		m_sourceDir = s;
		m_classesDir = s;
		m_tempClassesDir = s;
		createCacheDirs();
	}

	/**
	 * Constructor.  This constructor is used when there is no webbase that the
     * CompileCache refers to.  This will set the cacheDir as where the source
     * and intermediate build files are stored and classesDir as where the final
     * class files are stored.
	 */
	public CompileCache( String cacheDir, String classesDir )
	{
		m_dir = makeDir( cacheDir );
		m_sourceDir = m_dir;
		m_classesDir = makeDir( classesDir );
		m_tempClassesDir = m_classesDir;
		createCacheDirs();
	}

	private String makeDir( String dir )
	{
		// An empty string throws StringIndexOutOfBoundsException. Only File.separatorChar counts
		// as a trailing separator, so on Windows "c:/x/" becomes "c:/x/\".
		char lastChar = dir.charAt( dir.length() - 1 );
		if( lastChar != File.separatorChar )
			return dir + File.separatorChar;
		return dir;
	}

	/**
	 * Retrieve a String representing the local Java class file name for a given
	 * Java class.
	 */
	public String getClassFile( String javaClass )
	{
		return m_classesDir + javaClass.replace( '.', File.separatorChar ) + ".class";
	}

	/**
	 * Retrieve a String representing the local Java source file name for a given
	 * Java class.
	 */
	public String getJavaFile( String javaClass )
	{
		// With a webbase, sources mirror the package tree. Without one they sit flat by simple
		// name, so "a.b.Foo" and "c.Foo" both map to Foo.java. If the last part is empty, the
		// whole name is used.
		if( m_webbaseURL != null )
		{
			return m_sourceDir + javaClass.replace( '.', File.separatorChar ) + ".java";
		}
		else
		{
			String file = StringMisc.lastPart( javaClass, '.' );
			if( file.length() == 0 )
				file = javaClass;
			return m_sourceDir + file + ".java";
		}
	}

	/**
	 * Retrieve a String representing the local Java IDL file name for a given
	 * Java class.
	 */
	public String getIDLFile( String javaClass )
	{
		return StringMisc.replaceString( getJavaFile( javaClass ), ".java", ".idl" );
	}

	/**
	 * Retrieve a URL that points to the location on the remote server where the
	 * given Java class file is located.
	 */
	public URL getClassFileURL( String javaClass )
	{
		return AGC.buildRelativeUrl( m_webbaseURL,
									 CLASSES_PATH + "/" + javaClass.replace( '.', '/' ) + ".class" );
	}

	/**
	 * Return the local path for the parent directory of the source and class
	 * directories.
	 */
	public String getCacheDir()
	{
		return m_dir;
	}

	/**
	 * Return the local path for the source directory.
	 */
	public String getSourceDir()
	{
		return m_sourceDir;
	}

	/**
	 * Return the local path for the class directory.
	 */
	public String getClassesDir()
	{
		return m_classesDir;
	}

	/**
	 * Return the local path for the temporary compile class directory.
	 */
	public String getTempClassesDir()
	{
		return m_tempClassesDir;
	}

	/**
	 * Return the Form Webbase URL that the CompileCache references.
	 * Might be null if the CompileCache references a static set of files.
	 */
	public URL getWebbaseURL()
	{
        return m_webbaseURL;
	}

	/**
	 * Returns a boolean to indicate whether or not the the CompileCache
	 * references a Dynamic Toolkit server.
	 */
	public boolean useServer()
	{
		return m_webbaseURL != null;
	}

	/**
	 * Returns a String containing the package name for a given Dynamic Toolkit URL.
	 */
	public static String getPackageNameFromURL( URL url )
	{
		String[] parts = AgoURLHelper.splitWebbaseURL( url );
		String webbase = parts[ 2 ];
		String packageName = null;

		if( StringMisc.startsWithIgnoreCase( webbase, AGC.getClassPath() ) )
		{
			// The + 1 drops the separator after the class path prefix, so "<classpath>/a/b" yields
			// "a.b". Prefixes are tested in order and the first match wins.
			packageName = webbase.substring( AGC.getClassPath().length() + 1 );
		}
		else if( StringMisc.startsWithIgnoreCase( webbase, AGC.getFormsPath() ) )
		{
			packageName = "com.syrorio.gen.forms";
		}
		else if( StringMisc.startsWithIgnoreCase( webbase, AGC.getViewsPath() ) )
		{
			packageName = "com.syrorio.gen.views";
		}
		else if( StringMisc.startsWithIgnoreCase( webbase, AGC.getDynamicPagesPath() ) )
		{
			packageName = "com.syrorio.gen.pages";
		}
		else if( StringMisc.startsWithIgnoreCase( webbase, AGC.getInvokedAgentsPath() ) )
		{
			packageName = webbase.substring( AGC.getInvokedAgentsPath().length() );
		}
		else
		{
			throw new IllegalArgumentException( "Unknown URL: " + url );
		}

		return packageName.replace( '/', '.' );
	}

	/**
	 * Upload the local class file for a given javaClass to the remote server.
	 */
	public void uploadClassFile( String javaClass )
						   	    throws IOException, AgoException
	{
		uploadClassFile( new File( getClassFile( javaClass ) ), getClassFileURL( javaClass ) );
	}

	/**
	 * Delete the class file for a given javaClass from the remote server.
	 */
	public void deleteClassFile( String javaClass )
	 					   	     throws Exception
	{
		URL url = getClassFileURL( javaClass );
		try
		{
			AgoURLHelper.deleteURL( url );
		}
		catch( AgoHTTPStatusException e )
		{
			// A 404 means the class is already absent on the server, so it counts as deleted.
			if( e.getStatus() != 404 )
				throw e;
		}
	}

	/**
	 * Download the class file for a given javaClass from the remote server.
	 */
	public File downloadClassFile( String javaClass )
							      throws IOException, AgoException
	{
		File file = new File( getClassFile( javaClass ) );

		String path = file.getParent();
		File dir = new File( path );
		// The package directories must exist before copyToFile writes the file. The mkdirs result
		// is ignored.
		dir.mkdirs();

		AgoURLHelper.copyToFile( getClassFileURL( javaClass ), file );
		return file;
	}

	/**
	 * Retrieve the last modifed dates for the contents of the class directory.
	 */
	public Vector getLastModTimes() throws IOException
	{
		File dir = new File( getClassesDir() );
		return CompileCacheDirectory.grovel( dir, true );
	}

	/**
	 * Find files that have been modified since the dates passed in.
	 */
	public static void findModifiedFiles( Vector files, File dir, long compileStartTime, boolean recursive )
	{
		findModifiedFiles( files, dir, compileStartTime, null, recursive );
	}

	/**
	 * Find files that have been modified since the dates passed in.
	 * This version lets you filter the files by extension.
	 */
	public static void findModifiedFiles( Vector files, File dir, long compileStartTime, String extension, boolean recursive )
	{
		// listFiles gives null for a non-directory or an I/O error; nothing is added then. Only
		// times strictly after compileStartTime count. The extension matches as a case-insensitive
		// suffix, so include the dot.
		File[] children = dir.listFiles();
		if( children == null )
			return;
		for( int i = 0; i < children.length; i++ )
		{
			File f = children[ i ];
			String name = f.getName();
			if( f.isFile() )
			{
				if( ( f.lastModified() > compileStartTime )
				  && ( extension == null || StringMisc.endsWithIgnoreCase( name, extension ) ) )
				{
					files.addElement( f );
				}
			}
			else if( recursive && f.isDirectory() )
			{
				findModifiedFiles( files, f, compileStartTime, extension, true );
			}
		}
	}


	/**
	 * Upload the files that have changed.
	 */
	public Vector uploadChangedFiles( Vector changedFiles )
							   	     throws IOException, AgoException
	{
		File dir = new File( getClassesDir() );
		return CompileCacheDirectory.uploadChangedFiles( this, dir, changedFiles );
	}

	/**
	 * Downlads the files that the List of ReferencedFile's refer to.
	 */
	public Vector downloadReferencedFiles( List files, int options )
							        throws IOException, AgoException
    {
        return downloadReferencedFiles( files, options, false );
    }

    /**
     * @param ignoreNotFound - if true and there is a 404, then file is skipped
     */
	public Vector downloadReferencedFiles( List files, int options, boolean ignoreNotFound )
							        throws IOException, AgoException
	{
		// Returns the jar Files of types 2 and 4 in list order. Type 1 is a dotted class id, 2 a
		// jar under JARS_PATH, and 3 a path under CLASSES_PATH. Type 4 is a local jar that is
		// never downloaded. Other types are skipped.
		Vector jars = new Vector();
		int nFiles = files.size();
        for( int i = 0; i < nFiles; i++ )
		{
            try
            {
    			ReferencedFile refFile = (ReferencedFile) files.get( i );
    			// A per-file webbase overrides the cache's own.
    			URL baseUrl = ( refFile.webbase != null ) ? refFile.webbase : m_webbaseURL;
    			determineLocationOnDisk( refFile );
    			switch( refFile.type )
    			{
    			case 1:
    				downloadReferencedFile( AGC.buildRelativeUrl( baseUrl,
    															  CLASSES_PATH + "/" + refFile.id.replace( '.', '/' ) + ".class" ), 
    										refFile.file );
    				break;
    
    			case 2:
    				downloadReferencedFile( AGC.buildRelativeUrl( baseUrl,
    															  JARS_PATH + refFile.id ),
    										refFile.file );
    				jars.addElement( refFile.file );
    				break;
    
    			case 3:
    				downloadReferencedFile( AGC.buildRelativeUrl( baseUrl,
    															  CLASSES_PATH + "/" + refFile.id ),
    										refFile.file );
    				break;
    
    			case 4:
    				String id = refFile.id;
    				// An id with no extension gets ".jar", so "lib/x" becomes "lib/x.jar". A
    				// relative path resolves against the working directory.
    				if( StringMisc.getExtension( id ) == null )
    					id += ".jar";
    				File refJar = new File( id );
    				refFile.file = refJar;
    				jars.addElement( refJar );				
    				break;
    			}
            }
            catch( AgoSystemException e )
            {
                // Only a 404 is skipped, and only when ignoreNotFound is set. Any other failure
                // stops the loop, and files already downloaded stay on disk.
                if( !ignoreNotFound || e.getStatus() != 404 )
                    throw e;
            }
		}
		return jars;
	}

	/**
	 * Only types 1 to 3 get a location; refFile.file is left unchanged for the rest. Type 1 goes
	 * under the temp classes dir by package; types 2 and 3 go under the temp dir, with '/' mapped
	 * to the local separator.
	 */
	public void determineLocationOnDisk( ReferencedFile refFile )
	{
		switch( refFile.type )
		{
		case 1:
			refFile.file = new File( getTempClassesDir() +
									 refFile.id.replace( '.', File.separatorChar ) + ".class" );
			break;

		case 2:
			refFile.file = new File( getTempReferencedFile( refFile.id ) );
			break;

		case 3:
			refFile.file = new File( getTempReferencedFile( refFile.id ) );
			break;
		}
	}

	public String getTempDirectory()
	{
		return m_dir + "temp" + File.separatorChar;
	}

	private String getTempReferencedFile( String name )
	{
		return getTempDirectory() + name.replace( '/', File.separatorChar );
	}

	public void downloadReferencedFile( URL url, File file )
						        throws IOException, AgoException
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			// file must have a parent path.
			File parentFile = new File( file.getParent() );
			if( !parentFile.exists() )
				parentFile.mkdirs();

			// Download referenced file
            String lastModStr = null;
            // A conditional request is sent only for a file this instance downloaded before. A
            // file left on disk from an earlier run has no entry and is fetched in full.
            if( file.exists() )
            {
                lastModStr = getModifiedDateStr( file );
            }
            URLConnection urlConn;
            try
            {
                urlConn = getIfModifiedSince( url, lastModStr );
            }
            catch( Exception e )
            {
                throw (e instanceof AgoException) ? (AgoException)e : new AgoException( e, null );
            }
            // A 304 returns before the file is opened for writing. The existing copy and its map
            // entry are kept.
            if( urlConn == null )
                return;
		    in = new BufferedInputStream( urlConn.getInputStream() );
			m_downloadedFiles.remove( file );
			out = new BufferedOutputStream( new FileOutputStream( file ) );
			StreamHelper.copyOut( in, out );
            // This is recorded only after the copy completes, so a failed copy adds no new entry.
            m_downloadedFiles.put( file, new ModifiedDate( urlConn.getHeaderField( "Last-Modified" ), urlConn.getLastModified() ) );
		}
		finally
		{
			if( in != null )
				in.close();
			if( out != null )
				out.close();
		}
	}

    /**
     * Deletes the downloaded file from the disk and removes it from the cache.
     * Thus future requests to downloadReferencedFile get a new copy of the
     * file instead of the old one from the disk.
     */
    public void flushReferencedFile( ReferencedFile refFile )
    {
        determineLocationOnDisk( refFile );
        // Only files this instance downloaded are deleted; anything else at that path stays.
        if( m_downloadedFiles.remove( refFile.file ) != null )
        {
            refFile.file.delete();
        }
    }

    /**
     * A call to <code>urlConn.connect()</code>, followed by <code>urlConn.getResponseCode()</code>.
     * If status code 304 was returned, it will return null, the connection otherwise.
     */
    public static URLConnection getIfModifiedSince( URL url, String ifModifiedSince ) throws Exception
    {
        // The cast limits url to http or https; any other scheme throws ClassCastException.
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        urlConn.setDoInput( true );
        if( ifModifiedSince != null )
        {
            urlConn.setRequestProperty( "If-Modified-Since", ifModifiedSince );
        }
        urlConn.connect();
        int status = urlConn.getResponseCode();
        if( status == 304 )
            return null;
        if( status / 100 != 2 )
            AgoURLHelper.checkForServerError( url, urlConn, null, null, 24 );

        return urlConn;
    }

    /**
     * Deletes all files except for classes in the classes dir (i.e. temp files).
     */
    public void doFinalCleanup()
    {
        // Keeps only .class files under the classes dir. Every other downloaded file is deleted,
        // including type 1 classes whenever the temp classes dir differs from the classes dir. The
        // map is always cleared, so getModifiedDate returns 0 afterwards.
        for( Enumeration keys = m_downloadedFiles.keys();
                keys.hasMoreElements(); )
        {
            File file = (File)keys.nextElement();
            String name = file.toString();
            if( !name.startsWith( getClassesDir() ) || !name.endsWith( ".class" ) )
            {
                file.delete();
            }
        }
        m_downloadedFiles.clear();
    }

    public static String getPrefsCacheDir()
	{
		// An empty TempDir defaults to, for example, "\temp\" on Windows. A trailing '/' is
		// accepted as is. The result is written back to the preferences on every call.
		String dir = getPreferences().getStringValue( "TempDir" );
		if( Misc.emptyString( dir ) )
			dir = File.separatorChar + "temp" + File.separatorChar;
		else
    	{
        	char c = dir.charAt( dir.length() - 1 );
        	if( c != '/' && c != File.separatorChar )
            	dir += File.separatorChar;
    	}
		getPreferences().setValue( "TempDir", dir );
		return dir;
	}

	public static MetaData getPreferences()
	{
		// needsInitialization runs before every lookup of the COMPILER preferences.
		Preferences.needsInitialization( "COMPILER" );
		return Preferences.getPreferences( "COMPILER" );
	}


	private static String getClassDir( boolean fromPreferences )
	{
		String s = getPrefsCacheDir();
		// The preferences are read and written even when the ini path is used. The default is
		// "../Classes/".
		if( !fromPreferences )
		{
			s = ".." + File.separatorChar + "Classes" + File.separatorChar;
			s = AGC.getStringFromIni( "FormCompiler.ClassOutputPath", s );
		}
		return s;
	}

	private static String getWebBaseDirectory(	String server,
												String webbase )
	{
		if( StringMisc.startsWithIgnoreCase( server, "http://" ) )
			server = server.substring( 7 ); //"http://".length()
		String remData = StringMisc.removeBadCharacters( server, "" );

		String s = getClassDir( true );

		return s + remData + File.separatorChar + webbase + File.separatorChar;
	}

	/**
	 * Static method used to upload a class file stored locally on the client
	 * to the InfoBus server.  The URL points to the location on the server where the
	 * class will be stored.
	 */
	static void uploadClassFile( File file, URL destURL )
			   			   		throws IOException, AgoException
	{
		FileInputStream fis = new FileInputStream( file );
		String type = "text/x-java-class;resource-class=" +
					   AGC.getStringFromIni( "com.syrorio.srv.ambry.ResourceClass.Class" );

		try
		{
			// The 404 case is taken to mean missing package directories, which are created before
			// one retry. Other statuses are rethrown, and fis is closed on every path.
			AgoUpload.put( destURL, fis, type );
			return;
		}
		catch( AgoHTTPStatusException e )
		{
			if( e.getStatus() != 404 )
				throw e;

			try
			{
				// Assume the error is because one of the directories doesn't exist,
				// so try to create them.
				PackageHelper.createPackagesForURL( destURL );
				fis.close();
				fis = new FileInputStream( file );
				AgoUpload.put( destURL, fis, type );
				return;
			}
			catch( Exception ee )
			{
				throw (ee instanceof AgoException) ? (AgoException)ee : new AgoException( ee, null );
			}
		}
		finally
		{
			fis.close();
		}
	}

	private void createCacheDirs()
	{
		// mkdirs on an existing directory does nothing, so paths that coincide in the
		// one-directory constructors are harmless.
		File dir = new File( getSourceDir() );
		dir.mkdirs();

		dir = new File( getClassesDir() );
		dir.mkdirs();

		dir = new File( getTempDirectory() );
		dir.mkdirs();

		dir = new File( getTempClassesDir() );
		dir.mkdirs();
	}

    /**
     * Returns 0 for files not downloaded here, after flushReferencedFile, or after doFinalCleanup.
     */
    public long getModifiedDate( File file )
    {
        ModifiedDate finfo = (ModifiedDate)m_downloadedFiles.get( file );
        return (finfo != null) ? finfo.m_date : 0;
    }

    private String getModifiedDateStr( File file )
    {
        ModifiedDate finfo = (ModifiedDate)m_downloadedFiles.get( file );
        return (finfo != null) ? finfo.m_dateStr : null;
    }
}
