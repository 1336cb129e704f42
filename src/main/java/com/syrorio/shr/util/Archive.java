package com.syrorio.shr.util;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiURLStreamHandlerFactory;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.AgoUpload;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.PatternMatcher;
import com.syrorio.rt.util.StreamHelper;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.resourceloader.AgiResourceRetriever;
import com.syrorio.shr.resourceloader.JarResourceRetriever;
import com.syrorio.shr.resourceloader.PvResourceRetriever;
import com.syrorio.shr.resourceloader.PvResourceRetrieverCache;
import com.syrorio.shr.resourceloader.Resources;
import com.syrorio.shr.resourceloader.RetrieverResource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Archive provides a utility interface to building
 * an archive jar file.
 */
public class Archive implements PviExprEvaluator {
  /**
   * Entries keyed by the lower-cased full resource name. Each value is a RetrieverResource holding
   * the name in its original case and the whole contents in memory. Because keys are lower case,
   * names that differ only by case are one entry, so "META-INF/MANIFEST.MF" and
   * "META-INF/Manifest.mf" collide.
   */
  private HashMap m_jar = new HashMap();
  /**
   * Zip bytes built by getBytes; later calls return this same array until an add or remove
   * changes the entries.
   */
  private byte[]  m_bytes;
  private static final int BUFFER_SIZE = 4096;
  private AgoRsrcMgr m_IC;

  /**
   * Construct an empty archive.
   */
  public Archive() {
    m_IC = Resources.getIC();
  }

  /**
   * Construct an Archive initialized with the contents of the jar file.
   * @param jarFile java.io.File
   * Jar file to initialize the <code>Archive</code> from.
   * @exception com.syrorio.rt.util.AgoException
   * AgoException error handling not shown.
   * @exception java.io.FileNotFoundException
   * This exception is thrown when a file with the specified pathname does
   * not exist.
   * @exception java.io.IOException
   * Signals that an I/O exception has occurred.
   * @exception com.syrorio.shr.util.JarDuplicateEntryException
   * The jar being added contains multiple entries with the same name
   * and it is not possible to determine which is the right entry.
   */
  public Archive(File jarFile) throws AgoException, FileNotFoundException,
                            IOException, JarDuplicateEntryException {
    // replace is true so a jar whose names clash only by case still loads; the name read later
    // wins.
    this();
    add(jarFile, true);
  }

  /**
   * Construct an Archive initialized with the contents of the URL jar file.
   * @param jarURL java.net.URL
   * URL of Jar file to initialize the <code>Archive</code> from.
   * @exception com.syrorio.rt.util.AgoException
   * AgoException error handling not shown.
   * @exception java.io.FileNotFoundException
   * This exception is thrown when a file with the specified pathname does
   * not exist.
   * @exception java.io.IOException
   * Signals that an I/O exception has occurred.
   * @exception com.syrorio.shr.util.JarDuplicateEntryException
   * The jar being added contains multiple entries with the same name
   * and it is not possible to determine which is the right entry.
   */
  public Archive(URL jarURL) throws AgoException, FileNotFoundException,
                      IOException, JarDuplicateEntryException,
                      ClassNotFoundException, Exception {
		// Same loading as the File constructor, but the jar is fetched through the retriever cache
		// by URL, again with replace true.
		this();
    JarResourceRetriever retriever =
			PvResourceRetrieverCache.getJarResourceRetriever(jarURL);
    add(retriever, true);
  }

	/**
	 * Add the list of classes or/and resources in specified jar to this archive
	 * optionally filtering all resources not beginning with <code>startFrom</code>.
	 * The specified <code>path</code> is prepended to the resource name being added
	 * so it will have the specified path as its parent path. Without a path, all
	 * resources and classes will already have paths which exist in the jar.
	 * @param resourceRetriever Resource retriever for the jar.
	 * @param  startFrom If specified, then only names starting with the
	 * specified string are added. Furthermore, that part of the name
	 * between the filter value and name is discarded.
	 * @param path Parent path to assign to each name added.
	 * @param filePattern string which specifies which files to add
	 * to the jar, the wild cards * and ? are supported as is
	 * the two special values ".class" and ".resource", which
	 * indicate to add only ".class" files and all non-".class"
	 * files.
	 * @param replace If <code>true</code> use given names even if an
	 * entry with the same name already exists, the old entry is
	 * deleted and the new entry added. If <code>false</code>,
	 * then throw a {@link JarDuplicateEntryException}.
	 * @exception java.util.zip.ZipException
	 * Indicates a problem reading the zip file is not a zip file or is corrupt.
	 * @exception java.io.IOException
	 * Signals that an I/O exception has occurred.
	 * @exception com.syrorio.shr.util.JarDuplicateEntryException
	 * Duplicate entry names and replacing disabled.
	 * See {@link JarDuplicateEntryException}.
	 * @see #add(AgiResourceRetriever, List, String, String, String, boolean)
	 */
	public void add(AgiResourceRetriever resourceRetriever, String startFrom,
																	String path, String filePattern,
													                        boolean replace)
              throws JarDuplicateEntryException, ClassNotFoundException,
                   Exception {
    String[] names = resourceRetriever.getResourceNames();
    // The names are copied into a list so the List-based overload can filter them; an empty jar
    // adds nothing.
    ArrayList list = new ArrayList(names.length);
    Misc.addArrayElementsToList(list, names);
		add(resourceRetriever, list, startFrom, path, filePattern, replace);
	}

	/**
	 * Add a set of classes or/and resources in a given jar to this
	 * archive optionally filtering all resources not beginning with
	 * <code>startFrom</code>.
	 * The specified <code>path</code> is prepended to the resource name being added
	 * so it will have the specified path as its parent path. Without a path, all
	 * resources and classes will already have paths which exist in the jar.
	 * @param resourceRetriever A resource retriever for the jar being added.
	 * @param resourceNames List of resource names in the jar to add to
	 * this archive.
	 * @param  startFrom If specified, then only names starting with the
	 * specified string are added. Furthermore, that part of the name
	 * between the filter value and name is discarded.
	 * @param path Parent path to assign to each name added.
	 * @param filePattern string which specifies which files to add
	 * to the jar, the wild cards * and ? are supported as is
	 * the two special values ".class" and ".resource", which
	 * indicate to add only ".class" files and all non-".class"
	 * files.
	 * @param replace If <code>true</code> use given names even if an
	 * entry with the same name already exists, the old entry is
	 * deleted and the new entry added. If <code>false</code>,
	 * then throw a {@link JarDuplicateEntryException}.
	 * @exception java.util.zip.ZipException
	 * Indicates a problem reading the zip file is not a zip file or is corrupt.
	 * @exception java.io.IOException
	 * Signals that an I/O exception has occurred.
	 * @exception com.syrorio.shr.util.JarDuplicateEntryException
	 * Duplicate entry names and replacing disabled.
	 * See {@link JarDuplicateEntryException}.
	 */
	public void add(AgiResourceRetriever resourceRetriever, List resourceNames,
																	String startFrom,
																	String path,
																	String filePattern,
																	boolean replace)
              throws JarDuplicateEntryException, ClassNotFoundException,
                     Exception {
		// Pattern filtering runs first, so the startFrom prefix test below only sees names that
		// passed the pattern.
		add(resourceRetriever,
				ListFilter.filter(resourceNames, filePattern, true),
				startFrom,
				path,
				replace);
	}

	/**
	 * Add a set of classes or/and resources in a given jar to this
	 * archive optionally filtering all resources not beginning with
	 * <code>startFrom</code>.
	 * The specified <code>path</code> is prepended to the resource name being added
	 * so it will have the specified path as its parent path. Without a path, all
	 * resources and classes will already have paths which exist in the jar.
	 * @param resourceRetriever A resource retriever for the jar being added.
	 * @param resourceNames List of resource names in the jar to add to this archive.
	 * @param  startFrom If specified, then only names starting with the
	 * specified string are added. Furthermore, that part of the name
	 * between the filter value and name is discarded.
	 * @param path Parent path to assign to each name added.
	 * @param replace If <code>true</code> use given names even if an
	 * entry with the same name already exists, the old entry is
	 * deleted and the new entry added. If <code>false</code>,
	 * then throw a {@link JarDuplicateEntryException}.
	 * @exception java.util.zip.ZipException
	 * Indicates a problem reading the zip file is not a zip file or is corrupt.
	 * @exception java.io.IOException
	 * Signals that an I/O exception has occurred.
	 * @exception com.syrorio.shr.util.JarDuplicateEntryException
	 * Duplicate entry names and replacing disabled.
	 * See {@link JarDuplicateEntryException}.
	 */
	public void add(AgiResourceRetriever resourceRetriever, List resourceNames,
																	String startFrom,
																	String path,
													 boolean replace)
              throws JarDuplicateEntryException, ClassNotFoundException,
                     Exception {
		int prefixLen = 0;
		// startFrom always ends in '/' before matching, so "com/x" and "com/x/" behave alike and
		// "com/xy/a" is not matched. Example: "com/x" becomes "com/x/", prefixLen 6.
		if (startFrom != null) {
			startFrom = StringMisc.addTrailingSeparator(startFrom, '/');
			prefixLen = startFrom.length();
		}

		int count = resourceNames.size();
		for (int ndx = 0; ndx < count; ndx++) {
			String resourceName = (String)resourceNames.get(ndx);

			String newName = resourceName;
			if (startFrom != null) {
				// The prefix match ignores case. A name exactly as long as the prefix is the
				// directory entry itself and is skipped, since stripping it would leave an empty
				// name. Example: with "com/x/", "COM/X/a.txt" is added as "a.txt".
				if (StringMisc.startsWithIgnoreCase(resourceName, startFrom) &&
						resourceName.length() != prefixLen) {
						newName = resourceName.substring(prefixLen);
				} else {
					// Names outside the prefix are dropped, not added unchanged.
					continue;
				}
			}

			// closeStream is true, so each retriever stream is read fully and closed here.
			add(resourceRetriever.getResourceAsInputStream(resourceName),
					newName,
					path,
					true,
					replace);
		}
	}

	/**
	 * Add all classes and resources in specified jar to this archive.
	 * @param resourceRetriever A resource retriever for the jar being added.
	 * @param replace If <code>true</code> use given names even if an
	 * entry with the same name already exists, the old entry is
	 * deleted and the new entry added. If <code>false</code>,
	 * then throw a {@link JarDuplicateEntryException}.
	 * @exception java.util.zip.ZipException
	 * Indicates a problem reading the zip file is not a zip file or is corrupt.
	 * @exception java.io.IOException
	 * Signals that an I/O exception has occurred.
	 * @exception com.syrorio.shr.util.JarDuplicateEntryException
	 * Duplicate entry names and replacing disabled.
	 * See {@link JarDuplicateEntryException}.
	 */
	public void add(AgiResourceRetriever resourceRetriever, boolean replace)
									throws JarDuplicateEntryException, ClassNotFoundException,
												 Exception {
		// No prefix, no path, and a null pattern handed on to ListFilter.filter; entries keep
		// their names from the jar.
		add(resourceRetriever, (String) null, (String) null, (String) null, replace);
	}

  /**
   * Adds the given directory to the archive at the given path.
   * @param dir File
   * The directory to be added to the archive.
   * @param path java.lang.String
   * The path within the archive to make the directory appear.
   * @param expr evaluator which decides which files to add
   * to the jar.
   * @param replace boolean
   * If <code>true</code> use given names even if an
   * entry with the same name already exists, the old entry is
   * deleted and the new entry added. If <code>false</code>,
   * then throw a {@link JarDuplicateEntryException}.
   * @exception java.io.FileNotFoundException
   * This exception is thrown when a file with the specified pathname does
   * not exist.
   * @exception java.io.IOException
   * Signals that an I/O exception has occurred.
   * @exception com.syrorio.shr.util.JarDuplicateEntryException
   * The jar being added contains multiple entries with the same name
   * and it is not possible to determine which is the right entry.
   */
  private void add(File dir, String path, ExprEvaluator expr, boolean replace)
      throws JarDuplicateEntryException, FileNotFoundException, IOException {
    // listFiles returns null when dir is not a directory or cannot be read; that adds nothing
    // instead of failing.
    File[] files = dir.listFiles();
    if(files == null)
      return;

    // One args object serves every child; only its name changes per file.
    ExprEvalArgs exprArgs = new ExprEvalArgs(expr, true);

    File f;
    String fileName;
    int count = files.length;
    for (int i = 0; i < count; i++) {
      f = files[i];
      fileName = f.getName();
      // Name relative to the archive root, e.g. path "lib" and file "a.class" give "lib/a.class";
      // at the top level (path null) it is the bare file name.
      String fullName = path == null ? fileName
        : new StringBuffer(path).append("/").append(fileName).toString();

      // The pattern is tested against this relative name, directory part included.
      exprArgs.setName(fullName);
      // Matching files are added under path, the directory's own archive path, keeping their file
      // name. Directories are walked whatever the pattern, so matching files deeper down are still
      // found.
      if(f.isFile() && expr.eval(this, exprArgs))
        add(f, path, replace);
      else if(f.isDirectory()) {
        // The subdirectory's relative name becomes the path for its children.
        add(f, fullName, expr, replace);
      }
    }
  }

  /**
   * Adds the given directory to the archive at the given path.
   * @param dir File
   * The directory to be added to the archive.
   * @param path java.lang.String
   * The path within the archive to make the directory appear.
   * @param filePattern string which specifies which files to add
   * to the jar, the wild cards * and ? are supported as is
   * the two special values ".class" and ".resource", which
   * indicate to add only ".class" files and all non-".class"
   * files.
   * @param replace boolean
   * If <code>true</code> use given names even if an
   * entry with the same name already exists, the old entry is
   * deleted and the new entry added. If <code>false</code>,
   * then throw a {@link JarDuplicateEntryException}.
   * @exception java.io.FileNotFoundException
   * This exception is thrown when a file with the specified pathname does
   * not exist.
   * @exception java.io.IOException
   * Signals that an I/O exception has occurred.
   * @exception IllegalArgumentException
   * Filter pattern error.
   * @exception com.syrorio.shr.util.JarDuplicateEntryException
   * The jar being added contains multiple entries with the same name
   * and it is not possible to determine which is the right entry.
   */
  public void add(File dir, String path, String filePattern, boolean replace)
      throws JarDuplicateEntryException, FileNotFoundException, IOException,
      IllegalArgumentException {
    // A null pattern means every file.
    if(filePattern == null)
      filePattern = "*";

    // Parsed once and shared by the whole recursive walk.
    ExprEvaluator eval = new ExprEvaluator(filePattern);
    add(dir, path, eval, replace);
  }

  /**
   * Adds the given file to the archive at the given path.
   * @param file File
   * The file to be added to the archive.
   * @param path java.lang.String
   * The path within the archive to make the file appear.
   * @param replace If <code>true</code> use given names even if an
	 * entry with the same name already exists, the old entry is
	 * deleted and the new entry added. If <code>false</code>,
	 * then throw a {@link JarDuplicateEntryException}.
   * @exception java.io.FileNotFoundException
   * This exception is thrown when a file with the specified pathname does
   * not exist.
   * @exception java.io.IOException
   * Signals that an I/O exception has occurred.
   * @exception com.syrorio.shr.util.JarDuplicateEntryException
   * The jar being added contains multiple entries with the same name
   * and it is not possible to determine which is the right entry.
   */
  public void add(File file, String path, boolean replace)
      throws JarDuplicateEntryException, FileNotFoundException, IOException {
    // Only the file's own name becomes the entry name; its directories on disk are dropped and
    // path is placed in front. The stream is closed after reading.
    add(new BufferedInputStream(new FileInputStream(file)), file.getName(),
				path, true, replace);
  }

	/**
	 * Add the specified jar file to the archive.
	 * @param jarFile java.io.File
	 * Jar file to add to the archive.
	 * @param replace If <code>true</code> use given names even if an
	 * entry with the same name already exists, the old entry is
	 * deleted and the new entry added. If <code>false</code>,
	 * then throw a {@link JarDuplicateEntryException}.
	 * @exception java.util.zip.ZipException
	 * Indicates a problem reading the zip file is not a zip file or is corrupt.
	 * @exception java.io.FileNotFoundException
	 * This exception is thrown when a file with the specified pathname does
	 * not exist.
	 * @exception java.io.IOException
	 * Signals that an I/O exception has occurred.
	 * @exception com.syrorio.rt.util.AgoException
	 * AgoException error handling not shown.
	 * @exception com.syrorio.shr.util.JarDuplicateEntryException
	 * The jar being added contains multiple entries with the same name
	 * and it is not possible to determine which is the right entry.
	 */
  public void add(File jarFile, boolean replace)
     throws JarDuplicateEntryException, FileNotFoundException, IOException,
					AgoException {
    JarResourceRetriever retriever =
			PvResourceRetrieverCache.getJarResourceRetriever(jarFile);
    // Failures while adding are passed to AgoException.rethrow instead of being declared as
    // Exception here.
    try {
      add(retriever, replace);
		} catch (Exception e) {
			AgoException.rethrow(e, null);
		}
  }

	/**
	 * Add the given resource to the archive.
	 * If an entry of the same name already exists and <code>replace</code> is
	 * <code>false</code>, a {@link JarDuplicateEntryException} is thrown.
	 * The stream is left open.
	 * @param input InputStream
	 * Stream to be added to the jar.
	 * @param name String
	 * The relative pathname to use in the archive.
	 * @param path String
	 * The path to prepend to <code>name</code> to create the resource name.
	 * @param replace If <code>true</code> use given names even if an
	 * entry with the same name already exists, the old entry is
	 * deleted and the new entry added. If <code>false</code>,
	 * then throw a {@link JarDuplicateEntryException}.
	 * @exception java.io.IOException
	 * Signals that an I/O exception has occurred.
	 * @exception com.syrorio.shr.util.JarDuplicateEntryException
	 * An entry with the same name already exists and replacing is disabled.
	 */
  public void add(InputStream input, String name, String path, boolean replace)
			 throws JarDuplicateEntryException, IOException {
		// closeStream is false: the caller keeps ownership of input and must close it.
		add(input, name, path, false, replace);
	}

	/**
	 * Add the given resource to the archive.
	 * If an entry of the same name already exists and <code>replace</code> is
	 * <code>false</code>, a {@link JarDuplicateEntryException} is thrown.
	 * @param input InputStream
	 * Stream to be added to the jar.
	 * @param name String
	 * The relative pathname to use in the archive.
	 * @param path String
	 * The path to prepend to <code>name</code> to create the resource name.
	 * An empty path keeps only the last part of <code>name</code>.
	 * @param closeStream If <code>true</code> then close the input stream
	 * after adding the stream to this archive. If <code>false</code> then
	 * leave the input stream open after adding to archive.
	 * @param replace If <code>true</code> use given names even if an
	 * entry with the same name already exists, the old entry is
	 * deleted and the new entry added. If <code>false</code>,
	 * then throw a {@link JarDuplicateEntryException}.
	 * @exception java.io.IOException
	 * Signals that an I/O exception has occurred.
	 * @exception com.syrorio.shr.util.JarDuplicateEntryException
	 * An entry with the same name already exists and replacing is disabled.
	 */
	private void add(InputStream input, String name, String path,
									 boolean closeStream, boolean replace)
			throws JarDuplicateEntryException, IOException {
		try {
			String fullName;
			// path null keeps name as given. An empty path keeps only the last '/' segment, e.g.
			// "a/b/c.txt" becomes "c.txt". Any other path loses its trailing slash and is joined,
			// e.g. "META-INF/" and "x.xml" give "META-INF/x.xml".
			if(path == null) {
				fullName = name;
			} else if (path.equals("")) {
				fullName = getBaseName(name);
			} else {
				// need to build the whole path
				fullName = new StringBuffer(StringMisc.removeTrailingSlash(path))
										.append('/').append(name).toString();
			}

			// Lower-case keys make lookups, duplicate checks and removals ignore case; fullName
			// keeps the caller's case for the zip entry name.
			String key = fullName.toLowerCase();
			// The duplicate check runs before the stream is read, so a rejected entry reads
			// nothing. With replace true, put overwrites any entry with the same key, name
			// included.
			if (!replace && m_jar.containsKey(key))
				throw new JarDuplicateEntryException(fullName);

			// The whole stream is read into memory now; later changes to the source do not reach
			// the archive.
			m_jar.put(key,
								new RetrieverResource(fullName, null,
															 StreamHelper.readFully(input)));
			m_bytes = null;
		} finally {
			// Runs even when the duplicate check or the read throws, so streams this call owns are
			// closed either way.
			if (closeStream)
				input.close();
		}
	}

	/**
	 * Add a jar file located on a system input stream to this archive.
	 * @param jarstream InputStream
	 * Stream to be added to the jar.
	 * @param replace If <code>true</code> use given names even if an
	 * entry with the same name already exists, the old entry is
	 * deleted and the new entry added. If <code>false</code>,
	 * then throw a {@link JarDuplicateEntryException}.
	 * @exception java.util.zip.ZipException
	 * Indicates a problem reading the zip file is not a zip file or is corrupt.
	 * @exception java.io.IOException
	 * Signals that an I/O exception has occurred.
	 * @exception com.syrorio.rt.util.AgoException
	 * AgoException error handling not shown.
	 * @exception com.syrorio.shr.util.JarDuplicateEntryException
	 * The jar being added contains multiple entries with the same name
	 * and it is not possible to determine which is the right entry.
	 */
  public void add(InputStream jarstream, boolean replace)
              throws JarDuplicateEntryException, IOException, AgoException {
    JarResourceRetriever retriever =
			PvResourceRetrieverCache.getJarResourceRetriever(jarstream);

    try {
      // Entry names are kept exactly as in the jar (path null) and each entry stream is closed
      // after reading; failures go through AgoException.rethrow.
      String[] names = retriever.getResourceNames();
      for(int ndx = 0; ndx < names.length; ndx++) {
        String resourceName = names[ndx];
        add(retriever.getResourceAsInputStream(resourceName), resourceName,
												 null, true, replace);
      }
		} catch (Exception e) {
			AgoException.rethrow(e, null);
		}
  }

	/**
	 * Add a String as a resource to the archive.
	 * If an entry of the same name already exists and <code>replace</code> is
	 * <code>false</code>, a {@link JarDuplicateEntryException} is thrown.
	 * @param resource String
	 * The file contents as a String to be added to the jar.
	 * @param name String
	 * The relative pathname to use in the archive.
	 * @param path String
	 * The path to prepend to <code>name</code> to create the resource name.
	 * @param replace If <code>true</code> use given names even if an
	 * entry with the same name already exists, the old entry is
	 * deleted and the new entry added. If <code>false</code>,
	 * then throw a {@link JarDuplicateEntryException}.
	 * @exception java.io.IOException
	 * Signals that an I/O exception has occurred.
	 * @exception com.syrorio.shr.util.JarDuplicateEntryException
	 * An entry with the same name already exists and replacing is disabled.
	 */
  public void add(String resource, String name, String path, boolean replace)
			 throws JarDuplicateEntryException, IOException {
    // The text is turned into a stream by StreamHelper and that stream is closed after reading.
    add(StreamHelper.getInputStream(resource), name, path, true, replace);
  }

	/**
	 * Add the given resource to the archive.
	 * If an entry of the same name already exists and <code>replace</code> is
	 * <code>false</code>, a {@link JarDuplicateEntryException} is thrown.
	 * @param fileURL URL
	 * URL to use to add the resource to the jar.
	 * @param path String
	 * The path to prepend to the URL name to create the resource name.
	 * @param replace If <code>true</code> use given names even if an
	 * entry with the same name already exists, the old entry is
	 * deleted and the new entry added. If <code>false</code>,
	 * then throw a {@link JarDuplicateEntryException}.
	 * @exception java.io.IOException
	 * Signals that an I/O exception has occurred.
	 * @exception com.syrorio.shr.util.JarDuplicateEntryException
	 * An entry with the same name already exists and replacing is disabled.
	 * @exception java.io.FileNotFoundException
	 * This exception is thrown when a file with the specified pathname does
	 * not exist.
	 * @exception AgoSecurityException
	 * URL is disabled.
	 * @exception AgoUnrecoverableSystemException
	 * System level error connectin stream in URL open.
	 */
  public void add(URL fileURL, String path, boolean replace)
			 throws JarDuplicateEntryException, AgoUnrecoverableSystemException,
							AgoSecurityException, FileNotFoundException, IOException {
    // The entry name comes from the URL through AgoURLHelper.getUrlName, with path in front; the
    // opened stream is closed after reading.
    add(AgoURLHelper.openStream(fileURL), AgoURLHelper.getUrlName(fileURL),
				path, true, replace);
  }

	/**
	 * Add the given resource to the archive.
	 * If an entry of the same name already exists and <code>replace</code> is
	 * <code>false</code>, a {@link JarDuplicateEntryException} is thrown.
	 * @param data byte[]
	 * The byte data to add as a resource to the archive.
	 * @param name String
	 * The relative pathname to use in the archive.
	 * @param path String
	 * The path to prepend to <code>name</code> to create the resource name.
	 * @param replace If <code>true</code> use given names even if an
	 * entry with the same name already exists, the old entry is
	 * deleted and the new entry added. If <code>false</code>,
	 * then throw a {@link JarDuplicateEntryException}.
	 * @exception java.io.IOException
	 * Signals that an I/O exception has occurred.
	 * @exception com.syrorio.shr.util.JarDuplicateEntryException
	 * An entry with the same name already exists and replacing is disabled.
	 */
  public void add(byte[] data, String name, String path, boolean replace)
			 throws JarDuplicateEntryException, IOException {
    // Bytes go through a stream like every other source, so the same naming and duplicate rules
    // apply.
    add(new ByteBufferInputStream(data), name, path, true, replace);
  }

  /**
   * Add the class to this archive and place it at the given path
	 * with the given name.
   * @param resourceRetriever Resource retriever for the jar.
   * @param className String
   * The fully-qualified class name to add to the archive.
   * @param path String
   * The path to prepend to the class resource name.
   * @param replace If <code>true</code> use given names even if an
	 * entry with the same name already exists, the old entry is
	 * deleted and the new entry added. If <code>false</code>,
	 * then throw a {@link JarDuplicateEntryException}.
   * @exception com.syrorio.shr.util.JarDuplicateEntryException
   * An entry with the same name already exists and replacing is disabled.
   * @exception java.io.IOException
   * Signals that an I/O exception has occurred.
   */
  public void addClass(AgiResourceRetriever resourceRetriever,
                       String className, String path, boolean replace)
	    throws JarDuplicateEntryException, ClassNotFoundException, Exception {
    // The class name is mapped to its resource name by classNameToResourceName. path null keeps
    // that name with its package directories; an empty path keeps only the last segment.
    add(resourceRetriever.getClassAsInputStream(className),
				PvResourceRetriever.classNameToResourceName(className),
        path, true, replace);
  }

	/**
	 * Add descriptor in the form of a String. The file should be named with
	 * the appropriate extension and be stored in <code>META-INF</code>.
	 * @param descriptorStr file contents as string.
	 * @param descriptorFileName file name of descriptor in Jar including
	 * exention.
	 * @param path JAR path in which to add file.
	 * @param replace If <code>true</code> use given names even if an
	 * entry with the same name already exists, the old entry is
	 * deleted and the new entry added. If <code>false</code>,
	 * then throw a {@link JarDuplicateEntryException}.
	 * @exception java.io.IOException
	 * Signals that an I/O exception has occurred.
	 * @exception com.syrorio.shr.util.JarDuplicateEntryException
	 * An entry with the same name already exists and replacing is disabled.
	 */
	public void addDescriptor(String descriptorStr,
	                          String descriptorFileName, String path,
									 							boolean replace)
              throws JarDuplicateEntryException, IOException {
		// Same naming and duplicate rules as adding any String resource.
		add(descriptorStr, descriptorFileName, path, replace);
	}

	/**
	 * Add manifest in the form of a String.
	 * @param manifestStr file contents as string.
	 * @param replace If <code>true</code> use given names even if an
	 * entry with the same name already exists, the old entry is
	 * deleted and the new entry added. If <code>false</code>,
	 * then throw a {@link JarDuplicateEntryException}.
	 * @exception java.io.IOException
	 * Signals that an I/O exception has occurred.
	 * @exception com.syrorio.shr.util.JarDuplicateEntryException
	 * A manifest already exists and replacing is disabled.
	 */
	public void addManifest(String manifestStr, boolean replace)
											throws JarDuplicateEntryException, IOException {
		// Stored as "META-INF/Manifest.mf". Keys ignore case, so this replaces, or with replace
		// false collides with, a manifest loaded as "META-INF/MANIFEST.MF".
		add(manifestStr, "Manifest.mf", "META-INF", replace);
	}

  /**
   * PviExprEvaluator callback; arg must be an ExprEvalArgs or the cast throws ClassCastException.
   */
  public boolean eval(String expr, Object arg) {
    ExprEvalArgs evalArgs = (ExprEvalArgs) arg;
    PatternMatcher matcher = evalArgs.getMatcher(expr);
    // No matcher for expr counts as no match rather than an error.
    if(matcher == null)
      return false;

    return matcher.isMatch(evalArgs.getName());
  }

	/**
	 * Last '/' segment of name, e.g. "a/b/c.txt" gives "c.txt".
	 */
	private static String getBaseName(String name) {
		String baseName = StringMisc.lastPart(name, '/');
		if (baseName.equals(""))
			// name is all path
			baseName = name;

		return baseName;
	}

  /**
   * Builds the zip when entries changed since the last build: entries are written in HashMap
   * iteration order, which is not the order they were added.
   */
  public byte[] getBytes() throws IOException {
    if(m_bytes == null) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ZipOutputStream jarOutputStream =
				new ZipOutputStream(new BufferedOutputStream(bytes));
			// Level 9 is the highest Deflater compression.
			jarOutputStream.setLevel(Deflater.BEST_COMPRESSION);

      try {
				Set entries = m_jar.entrySet();
				Iterator iter = entries.iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry)iter.next();
					RetrieverResource res = (RetrieverResource) entry.getValue();
					ByteArrayInputStream stream =
						new ByteArrayInputStream(res.getContents());

					// Stored names are unique ignoring case, so ZipOutputStream never receives a
					// duplicate entry name.
					putZipEntry(jarOutputStream, res.getName(), stream);
				}
      } finally {
				// Closing writes the zip's central directory and flushes the buffered stream into
				// bytes; it must come before toByteArray. Close errors are dropped.
				try { jarOutputStream.close(); } catch(Exception e) {}
      }

      // Reached only when every entry was written; if putZipEntry throws, m_bytes stays null and
      // the next call builds again.
      m_bytes = bytes.toByteArray();
    }
    return m_bytes;
  }

	/**
	 * Get jar file descriptor contents as a string including package path.
	 * e.g., for a jar file descriptor, the descriptor name would be passed as:
	 * <P>getDescriptorAsStr("META-INF/ejb-jar.xml");
	 * @param descriptorName the name of the descriptor file entry including
	 * the package path in resource form. E.g., for weblogic, it would
	 * be "META-INF/weblogic-ejb-jar.xml".
	 * @return String descriptor contents, null if no such resource in jar.
	 */
	public String getDescriptorAsStr(String descriptorName) {
		return getResourceAsStr(descriptorName);
	}

  /**
   * Return a jar entry with the given name.
   * @param resourceName String
   * Resource name to retrieve from archive.
   * @return RetrieverResource representing jar entry, null if not found.
   */
  private RetrieverResource getEntry(String resourceName) {
		// Lookups ignore case, matching the lower-case keys.
		String key = resourceName.toLowerCase();
		if (m_jar.containsKey(key))
			return (RetrieverResource) m_jar.get(key);

    return null;
  }

	/**
	 * Returns the jar manifest as a String.
	 * @return the manifest or null if no manifest exists.
	 */
	public String getManifestAsStr() {
		// Finds a manifest stored under any case of this name, such as the one addManifest writes.
		return getResourceAsStr("META-INF/manifest.mf");
	}

  /**
   * Returns the list of jar entries in the archive. The filter test
	 * result indicates whether or not to include a name in result set.
   * @param filePattern string which specifies which names to return,
   * the wild cards * and ? are supported as is
   * the two special values ".class" and ".resource", which
   * indicate to return only ".class" files and all non-".class"
   * files.
   * @return ArrayList the names of entries in this archive.
   */
  public ArrayList getNames(String filePattern) {
    ArrayList result = new ArrayList();
    Iterator iter = m_jar.entrySet().iterator();
    ExprEvalArgs exprArgs;

    // A null pattern returns every name.
    if(filePattern == null)
      filePattern = "*";

    ExprEvaluator evaluator = new ExprEvaluator(filePattern);
    exprArgs = new ExprEvalArgs(evaluator, true);
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
			RetrieverResource res = (RetrieverResource) entry.getValue();
			// Names come back in their original case, in HashMap order.
			String name = res.getName();
      exprArgs.setName(name);
      if (evaluator.eval(this, exprArgs))
        result.add(name);
    }

    return result;
  }

	/**
	 * Get the resource contents as an InputStream.
	 * @param resourceName resource name whose contents to return.
	 * @return resource contents as an inputstream or null if no such
	 * resource exists.
	 * @see #getResourceContents
	 */
	public InputStream getResourceAsInputStream(String resourceName) {
		byte[] contents = getResourceContents(resourceName);
		if (contents != null)
			return new ByteArrayInputStream(contents);
		else
			return null;
	}

	/**
	 * Return resource contents as a string.
	 * @param resourceName resource name whose conents to return.
	 * @return resource contents or null if no such resource exits.
	 * @see #getResourceContents
	 */
  public String getResourceAsStr(String resourceName) {
    byte[] contents = getResourceContents(resourceName);
    // Decoded with the platform default charset.
    if(contents != null)
      return new String(contents);
    else
      return null;
  }

	/**
	 * Return resource contents as a byte[].
	 * @param resourceName resource name whose conents to return.
	 * @return resource contents or null if no such resource exits.
	 */
	public byte[] getResourceContents(String resourceName) {
    RetrieverResource res = getEntry(resourceName);
    if (res != null)
			return res.getContents();

    return null;
	}

  /**
   * This allows jar manipulation from the command line.
   * @param args arguments passed on to the application initialization.
   */
  public static void main(String[] args) {
    try {
      // Installed before initFromApplication and before any URL write below.
      AgiURLStreamHandlerFactory factory =
	(AgiURLStreamHandlerFactory)
				AGC.createObjectInstanceT("com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory",
				"com.syrorio.rt.util.AgiURLStreamHandlerFactory");
      AGC.setURLStreamHandlerFactory(factory);

      AGC.initFromApplication(null, null, args);

      Archive jar = new Archive();
      DataInputStream input = new DataInputStream(System.in);

      while (true) {
	try {
	  System.out.print("Enter file name to add to jar: ");
	  String resp = input.readLine();

	  if (resp.equals("done"))
	    break;

	  System.out.print("Enter path name (\"none\") for top level: ");
	  String path = input.readLine();
	  // Here "none" means path null, so the entry keeps the file's own name at the top level.
	  if (path.equals("none"))
	    path = null;

	  jar.add(new File(resp), path, true);
	} catch (Exception e) {
	  e.printStackTrace();
	};
      }

      System.out.print("Enter jar name to get classes from: ");
      String resp = input.readLine();

      if (!resp.equals("done")) {
        JarResourceRetriever retriever =
					PvResourceRetrieverCache.getJarResourceRetriever(new File(resp));
        String[] names = retriever.getClassNames();
        System.out.println("Classes in jar:");
        for(int ndx = 0; ndx < names.length; ndx++)
          System.out.println("\t"+names[ndx]);

        while(true) {
          try {
            System.out.print("Enter class name: ");
            resp = input.readLine();

            if(resp.equals("done"))
              break;

            System.out.print("Enter path name (\"none\" for top level, "+
		"\"pkg\" to use class package): ");
            String path = input.readLine();
            // Unlike the first loop, "none" maps to an empty path, keeping only the last segment
            // of the class resource name, and "pkg" maps to null, keeping the package directories.
            if(path.equals("none"))
              path = "";
            else if(path.equals("pkg"))
              path = null;

            jar.addClass(retriever, resp, path, true);
          } catch (Exception e) {
            e.printStackTrace();
          };
        }
      }

      try {
        System.out.print("Enter jar whose contents will be added: ");
        resp = input.readLine();

        if(!resp.equals("done"))
	  jar.add(new File(resp), true);

	// Replaces any manifest from the jar just added, whatever the case of its name.
	jar.addManifest("Manifest-version: 1.0\n"+
												"Class-path: foo.jar\n", true);

	System.out.println("After adding fixed manifest, manifest from jar is:"+
			 jar.getManifestAsStr());

					System.out.println("Names in jar: ");
					ArrayList list = jar.getNames(null);
					for(int ndx = 0; ndx < list.size(); ndx++)
						System.out.println("\t"+list.get(ndx));

					while (true) {
						System.out.print("Enter resource name to remove: ");
						resp = input.readLine();

						if (resp.equals("done"))
							break;
						System.out.println("remove() returned " + jar.remove(resp));
					}

					System.out.println("Names in jar after removals: ");
					list = jar.getNames(null);
					for(int ndx = 0; ndx < list.size(); ndx++)
						System.out.println("\t"+list.get(ndx));

					System.out.print("Enter jar file name to save to: ");
					resp = input.readLine();
					jar.write(new File(resp));

					System.out.print("Enter jar URL to save to: ");
					resp = input.readLine();
					jar.write(AgoURLHelper.createAgHttpURL(resp));

					System.out.print("Enter dir to zip: ");
					resp = input.readLine();

					if (!resp.equals("done")) {
						System.out.print("Enter pattern: ");
						String pattern = input.readLine();
						System.out.print("Enter jar file name: ");
						String jarname = input.readLine();
						// Directory walk from the archive root with the entered pattern; path null
						// puts top-level files at the root.
						jar.add(new File(resp), null, pattern, true);
						jar.write(new File(jarname));
					}
				} catch (Exception ee) {
					ee.printStackTrace();
				}


				while (true) {
					System.out.print("Enter jar to test with: ");
					resp = input.readLine();

					if (resp.equals("done"))
						break;

					// Each test jar loads into a fresh Archive, so entries from earlier stages do
					// not appear.
					Archive ar = new Archive(new File(resp));
					ArrayList names = ar.getNames("*");
					System.out.println("Resources in jar:");
					for(int ndx = 0; ndx < names.size(); ndx++)
						System.out.println("\t"+names.get(ndx));

					names = ar.getNames("*.class");
					System.out.println("Classes in jar:");
					for(int ndx = 0; ndx < names.size(); ndx++)
						System.out.println("\t"+names.get(ndx));

					System.out.println("Manifest:\n"+ar.getManifestAsStr());
					System.out.println("Descriptor:\n"+
							ar.getDescriptorAsStr("META-INF/ejb-jar.xml"));
				}


				System.out.print("Enter name of file of files to archive: ");
				resp = input.readLine();
				if (resp.equals("done"))
					return;
				System.out.print("Enter name of file to save archive to: ");
				String archiveName = input.readLine();
				if (archiveName.equals("done"))
					return;

				Archive ar = new Archive();
				DataInputStream finput = new DataInputStream(new FileInputStream(new File(resp)));
				while (true) {
					resp = finput.readLine();
					if (resp == null)
						break;
					System.out.println(resp);
					// replace is false: two listed files with the same file name raise
					// JarDuplicateEntryException, caught below, which ends this stage.
					ar.add(new File(resp), null, false);
				}
				finput.close();

				ar.write(new File(archiveName));
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}

		/**
		 * Writes one entry. ZipOutputStream.putNextEntry closes the previous entry and close in
		 * getBytes ends the last, so no entry is closed here.
		 */
		private static void putZipEntry(ZipOutputStream jarOutputStream,
																		String name,
																		InputStream input)
				throws JarDuplicateEntryException, IOException {
			ZipEntry ze = new ZipEntry(name);
      jarOutputStream.putNextEntry(ze);

			int len = 0;
			int offset = 0;
			// Copies chunks of up to BUFFER_SIZE bytes until read reports end of stream.
			byte[] buffer = new byte[BUFFER_SIZE];
			while((len = input.read(buffer, 0, BUFFER_SIZE)) > 0) {
				jarOutputStream.write(buffer, 0, len);
				offset += len;
			}
		}

		/**
		 * Remove the given resource from the archive.
		 * @param resourceName String
		 * Resource name to remove from archive.
		 * @return boolean <code>true</code> if an entry of the given name was removed,
		 * <code>false</code> otherwise.
		 */
		public boolean remove(String resourceName) {
			// Names match ignoring case, as on add.
			String key = resourceName.toLowerCase();
			m_bytes = null;
			return m_jar.remove(key) != null;
		}

		/**
		 * Remove the given resources from the archive.
		 * @param resourceNames Resource names to remove from the archive.
		 * @return Number of resources removed from the archive.
		 */
		public int remove(List resourceNames) {
			int count = resourceNames.size();
			int removed = 0;
			// A name listed twice counts only once; names not present count nothing.
			for (int ndx = 0; ndx < count; ndx++) {
				String resourceName = (String)resourceNames.get(ndx);

				if (remove(resourceName))
					removed++;
			}

			return removed;
		}

		/**
		 * Return the number of entries in this archive.
		 * @return int number of entries in the archive.
		 */
		public int size() {
			return m_jar.size();
		}

	/**
	 * Write the archive to the given file.
	 * @param file File
	 * File to write archive to.
	 */
	public void write(File file) throws IOException {
    // The zip is built before the file is opened, so a failure while building leaves the file
    // untouched.
    InputStream jarStream = new ByteArrayInputStream(getBytes());
		OutputStream output = null;
		try {
			output = new BufferedOutputStream(new FileOutputStream(file));
			StreamHelper.copyOut(jarStream, output);
			output.flush();
		} finally {
			// Close errors are dropped; a failed copy or flush still propagates.
			try { jarStream.close(); } catch(Exception e) {}
			if (output != null)
				try { output.close(); } catch(Exception e) {}
		}
	}

	/**
	 * Write the jar to the given URL.
	 * The write is performed through an HTTP PUT to the given URL.
	 * @param fileURL URL of where to put the file.
	 * @see AgoUpload#put
	 */
	public void write(URL fileURL) throws IOException, AgoHTTPStatusException {
		// Default MIME type sent with the upload.
		write(fileURL, "application/x-jar-file");
	}

	/**
	 * Write the jar to the given URL.
	 * The write is performed through an HTTP PUT to the given URL.
	 * @param fileURL URL of where to put the file.
	 * @param mimeType String
	 * Mime type string describing the contents of the jar file.
	 * @see AgoUpload#put
	 */
	public void write(URL fileURL, String mimeType)
							throws IOException, AgoHTTPStatusException {
    // Uses the same cached bytes as write(File).
    InputStream jarStream = new ByteArrayInputStream(getBytes());
		try {
			AgoUpload.put(fileURL, jarStream, mimeType);
		} finally {
			try { jarStream.close(); } catch(Exception e) {}
		}
	}
}
