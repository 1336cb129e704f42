/*
 * Lists and locates resources under a root directory, reached either as a local file URL or as a
 * remote URL whose directory listings come back as parsed metadata. The constructors normalize the
 * root into m_rootDirStr and join an optional base subdirectory onto it to form m_newBaseDirStr,
 * where listing starts. getNames clears the shared m_fileList, records whether only class files
 * are wanted, and then fills the list. Local files arrive through detectedFile, either directly or
 * from a directory walk, and remote entries arrive through getServerFileNames. addName strips the
 * root prefix from each path. getResource resolves a name against the root, not the base
 * directory.
 */
package com.syrorio.shr.resourceloader;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiURLStreamHandlerFactory;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.util.DirectoryWalker;
import com.syrorio.shr.util.DirectoryWalkerListener;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

public class DirResourceRetriever extends PvResourceRetriever implements AgiResourceRetriever,DirectoryWalkerListener
{
	/**
	 * Root without a trailing slash: an absolute file path when local, otherwise the URL string;
	 * addName cuts this prefix plus one separator from every listed name.
	 */
	protected String		m_rootDirStr;
	protected String		m_baseDirStr;
	/**
	 * Where listing begins: the root alone when no base directory was given, otherwise root,
	 * separator and base without its trailing slash.
	 */
	protected String		m_newBaseDirStr;
	protected boolean		m_recursive;
	protected boolean		m_local;
	/**
	 * Names collected by the latest getNames call; it is emptied at the start of each call, so a
	 * result holds only that call's names.
	 */
	private Vector			m_fileList = new Vector();
	/**
	 * Set by getNames before any name is added; addName reads it to keep only .class files and
	 * convert them to class names.
	 */
	private boolean			m_getClassResources;

/**
 * If the baseDir is null then the rootDirUrl is used for baseDir.
 */
DirResourceRetriever (String rootDirUrl, String baseDir, boolean recursive)
	throws java.net.MalformedURLException, FileNotFoundException, IOException, AgoSecurityException, AgoUnrecoverableSystemException
{
	this(AgoURLHelper.createAgHttpURL(rootDirUrl), baseDir, recursive);
}
/**
 * If the baseDir is null then the rootDirUrl is used for baseDir.
 */
DirResourceRetriever (File rootDir, String baseDir, boolean recursive)
	throws java.net.MalformedURLException, FileNotFoundException, IOException, AgoSecurityException, AgoUnrecoverableSystemException
{
	this(AGC.buildUrlFromFile(rootDir), baseDir, recursive);
}
/**
 * If the baseDir is null then the rootDirUrl is used for baseDir.
 */
DirResourceRetriever (URL rootDirUrl, String baseDir, boolean recursive)
	throws java.net.MalformedURLException, FileNotFoundException, IOException, AgoSecurityException, AgoUnrecoverableSystemException
{
	super(rootDirUrl);

	m_recursive = recursive;

	// Only file URLs count as local; every other protocol goes through the remote metadata
	// listing.
	if(rootDirUrl.getProtocol().equals("file")) {
		m_local = true;
		// Made absolute so that the absolute paths reported for files start with this prefix and
		// its length lines up in addName.
		m_rootDirStr = new File(rootDirUrl.getFile()).getAbsolutePath();
	} else
		m_rootDirStr = StringMisc.removeTrailingSlash(rootDirUrl.toString());

	m_baseDirStr = baseDir;
	// Example: a local root /data/res with base "lib/" gives /data/res, the separator, then lib.
	if(baseDir == null)
		m_newBaseDirStr = m_rootDirStr;
	else
		m_newBaseDirStr =	m_rootDirStr + (m_local ? File.separator : "/") + StringMisc.removeTrailingSlash(baseDir);
}
public InputStream getResourceAsInputStream(String name) throws Exception
{
	return AgoURLHelper.openStream(getResource(name));
}
public String[] getClassNames()	throws IOException, AgoException, MalformedMetaDataException
{
	return getNames(true/* only .class files */);
}
public String[] getResourceNames() throws AgoException, IOException, MalformedMetaDataException
{
	return getNames(false);
}
public URL getResource(String resPath)
{
	URL url = null;

	if(m_local) {
		// relative to the root directory
		char c = File.separatorChar;
		// Resource names use '/', so they are converted to the platform separator before being
		// joined to the root.
		String partialPath = resPath.replace('/', c);

		url = AGC.buildUrlFromFile(new File(m_rootDirStr + File.separator + partialPath));
	} else {
		try {
			// A malformed URL is swallowed, and the method then returns null.
			url = AgoURLHelper.createAgHttpURL(m_rootDirStr + '/' + resPath);
		}
		catch(MalformedURLException mue) {
		}
	}

	return url;
}
public boolean accept(File dir, String name)
{
	return true;
}

public void detectedFile(File file)
{
	// use '/' as the separator in the absolute path of the file
	String fqn = file.getAbsolutePath().replace(File.separatorChar, '/');

	// The path now uses '/', so what remains after the root prefix in addName is already a
	// '/'-separated resource name.
	addName(fqn);
}
public void detectedDirectory(File dir)
{
}
boolean isRecursive()
{
	return m_recursive;
}
String getBaseDirStr()
{
	return m_baseDirStr;
}

private String[] getNames(boolean classNamesOnly) throws MalformedMetaDataException, AgoException, IOException, MalformedURLException
{
	m_fileList.removeAllElements();
	m_getClassResources = classNamesOnly;

	if(m_local) {
		File rootFile = new File(m_newBaseDirStr);
		if(m_recursive == false) {
			// The non-recursive listing skips subdirectories, so their names do not
			// appear among resource names.
			File[] list = rootFile.listFiles();
			// listFiles returns null when the base is not a readable directory, and the null check
			// turns that into an empty result.
			for(int i=0; list != null && i<list.length; i++) {
				if(!list[i].isDirectory())
					detectedFile(list[i]); 
			}
		} else
			DirectoryWalker.walk(rootFile, this);
	} else {
		getServerFileNames(m_newBaseDirStr);
	}

	return (String[])Misc.vectorToArray(m_fileList, String.class);
}
private void getServerFileNames(String baseUrlStr) throws MalformedMetaDataException, AgoException, IOException, MalformedURLException
{
	// Fetches one directory's listing as a metadata tree whose children each describe one entry by
	// Name and Content-Type.
	MetaData metaRoot = getServerDirEntriesFromURLStr(baseUrlStr);
	MetaData curMeta = metaRoot.getFirstChild();
	while(curMeta != null) {
		String contentType	= curMeta.getStringValue("Content-Type", "");
		String name 		= curMeta.getStringValue("Name", null);
		if(name != null) {
			String curUrl	= baseUrlStr + '/' + name;
			// Package and directory entries are descended into only in recursive mode and are
			// never added as names; every other type is added as a full URL.
			if(contentType.equalsIgnoreCase("text/x-silver-package") || contentType.equalsIgnoreCase("text/x-silver-dir"))  {
				if (m_recursive)
					getServerFileNames(curUrl);
			} else 
				addName(curUrl);
		}
		curMeta = curMeta.getNextMetaData();
	}
}
private MetaData getServerDirEntriesFromURLStr(String urlStr) throws MalformedURLException, MalformedMetaDataException, AgoException, IOException
{
	return getServerDirEntriesFromURL( AgoURLHelper.createAgHttpURL(urlStr) );
}
private MetaData getServerDirEntriesFromURL(URL url) throws MalformedMetaDataException, AgoException, IOException
{
	MetaData metaData = new MetaData();
	MetaDataParser.fromURL(url, metaData);
	return metaData;
}
private void addName(String name)
{
	// Example in class mode: root /r and file /r/com/a/B.class give com/a/B.class, and dropping
	// the 6 characters of ".class" leaves com/a/B for conversion to a package-style name.
	if((!m_getClassResources) || (name.endsWith(".class"))) {
		String fqn = name.substring(m_rootDirStr.length()+1);
		if(m_getClassResources)
			fqn = StringMisc.filePathToPackageName( fqn.substring(0, fqn.length()-6) );
		m_fileList.addElement(fqn);
	}
}
public static void main(String [] args)
{
	try {
		// Installs a URL stream handler factory, created by class name and checked against the
		// expected interface, before application initialization.
		AGC.setURLStreamHandlerFactory((AgiURLStreamHandlerFactory) AGC.createObjectInstanceT(
			"com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory", "com.syrorio.rt.util.AgiURLStreamHandlerFactory"));
		AGC.initFromApplication(null, null, args);

		// Only the -h switch is recognized; anything other than exactly three positional arguments
		// prints usage and exits.
		AgoCmdLine parseArgs = AgoCmdLine.getCmdLine(args, "h", "");
		if(parseArgs.hasSwitch('h') || (parseArgs.getArgCount() != 3))
			usage();

		test(parseArgs.getArgString(0), parseArgs.getArgString(1) , parseArgs.getArgString(2));
	}
	catch(Exception e) {
		e.printStackTrace();
	}
}
private static void usage()
{
	System.out.println(
		"Usage: jview com.syrorio.shr.classloader.DirResourceRetriever [-h] rootDirURL subDirStr|null recurse=true|false\n" +
		"\n" +
		"Switches:\n" +
		"    -h    prints this help message.\n");
	System.exit(1);
}
private static void test(String rootDirUrlStr, String subDirStr, String recurseStr) throws Exception
{
	try {
		// Any recurse value other than a case-insensitive "true" means non-recursive; the literal
		// "null" stands for no base directory.
		boolean recurse	= recurseStr.equalsIgnoreCase("true");
		if(subDirStr.equalsIgnoreCase("null"))
			subDirStr = null;

		DirResourceRetriever drr = new DirResourceRetriever(rootDirUrlStr, subDirStr, recurse);

		DataInputStream dis = new DataInputStream(System.in);
		String className;
		int i;

		String[] classNames = drr.getClassNames();
		System.out.println("Class names:");
		for(i=0; i<classNames.length; i++)
			System.out.println("\t" + i + " " + classNames[i]);

		String[] resourcesNames = drr.getResourceNames();
		System.out.println("Resource names:");
		for(i=0; i<resourcesNames.length; i++)
			System.out.println("\t" + i + " " + resourcesNames[i]);

		// Reads names until "done" or end of input; an error for one name is printed and the loop
		// goes on.
		for(;;) {
			try {
				System.out.print("Enter class name to locate: ");
				className = dis.readLine();
				// end of input also stops the loop
				if(className == null || className.equals("done"))
					break;
				InputStream inStream = drr.getClassAsInputStream(className);
				System.out.println("getClassAsInputStream() returns: " + inStream);
				inStream.close();
				byte[] contents = drr.getClassContents(className);
				System.out.println("getClassContents() returns: " + contents);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	catch(Exception e) {
		e.printStackTrace();
	}
}
}
