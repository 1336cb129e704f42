package com.syrorio.shr.resourceloader;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiURLStreamHandlerFactory;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoSystemException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * cache of jar meta data, keyed by jar URL
 */
public class PvJarMDCache {
	/*  ----------------------------------  static utility methods  -------------------------------------- */
	public static MetaData getJarMeta(String jarUrl)  throws MalformedURLException, MalformedMetaDataException,
		IOException, AgoSecurityException, AgoUnrecoverableSystemException, AgoException, FileNotFoundException {
		// The string is turned into a URL through createAgHttpURL before the cache is consulted.
		return getJarMeta(AgoURLHelper.createAgHttpURL(jarUrl));
	}

	/**
  	 * get info for a jar
	 * @param jarWebbaseUrl the webbase argument (URL of the web server)
	 * @param jarName the local file name (as a relative url)
	 * @exception MalformedMetaDataException if metadata in the file is invalid
	 * @exception IOException if there were any IO errors in creating this object (this can wrap another exception)
	 * @exception FileNotFoundException if the file was not found
	 */
	public static MetaData getJarMeta(URL jarWebbaseUrl, String jarName) throws MalformedMetaDataException,
		IOException, FileNotFoundException, AgoSecurityException, AgoUnrecoverableSystemException, AgoException {

		// jarName is appended to JARS_META_PATH and resolved against the webbase URL. The cache
		// key is therefore that combined URL, not the webbase URL alone.
		return getJarMeta(AgoURLHelper.buildUrlWithRelative(jarWebbaseUrl,JARS_META_PATH + jarName));
	}
	
	/**
	 * get meta data for a jar
	 * @param url the url
	 */
	public static MetaData getJarMeta(URL url) throws MalformedMetaDataException, IOException, FileNotFoundException, AgoSecurityException, AgoUnrecoverableSystemException,AgoException {
		// look in the cache
		MetaData meta = m_cache.findJarMeta(url);
		if (meta != null)
			return meta;

		// create meta data for the jar file
		try {
			// info[0] is the metadata and info[1] the modification date string. The date is kept
			// so later lookups can ask only for newer data.
			Object info[] = MetaDataParser.fromURLWithDate(url);
			m_cache.add(url, (MetaData)info[0], (String)info[1]);
			return (MetaData)info[0];
		} catch (AgoUnrecoverableSystemException e) {
			// Only status 404 becomes FileNotFoundException. Any other status is rethrown
			// unchanged.
			if (e.getStatus() == 404)
				throw new FileNotFoundException(url.toString());
			else
				throw e;
		}
	}

	/* -----------------------------------  object mapping methods  --------------------------------------- */

	/**
	 * find metadata for this url.  resolve it if it already exists in the table.
	 * @param url to search for
	 * @return the metadata for this retrieved jar file resource
	 */
	private MetaData findJarMeta(URL url) throws MalformedMetaDataException, AgoException, IOException, FileNotFoundException {
		// Keys are lower-cased, so URLs that differ only in case, such as .../A.jar and .../a.jar,
		// share one entry. add() must use the same key form.
		String key = url.toString().toLowerCase();
		MetaDataResource res = (MetaDataResource) m_metaMap.get(key);

		// found it? if so then set any data from the most recent value
		if (res != null) {

			// metadata indicates jar resource was not found
			if (res.getMeta() == null) {
				// An entry that holds no metadata is dropped, so getJarMeta fetches afresh and
				// adds it again.
				m_metaMap.remove(key);
				return null;
			}

			try {
				// if a meta data object exists, then compare the jar files time stamps before refetching
				// if any. so set the if-modified-since argument. we do not pass in an if-none-match, that is null
				// (which would be the etag of the jar)
				//
				Object data[] = MetaDataParser.fromURLWithInfo(url, null, res.getModifiedDateStr());

				// check the date. if there are new meta data then the data will not be nulled out, else it will be null
				if (data[0] != null) {
					// data[0] is non-null only when newer metadata came back. The date is updated
					// along with it, so the next check compares against the new date.
					res.setMeta((MetaData)data[0]);
					res.setModifiedDateStr((String)data[1]);
				}
			} catch (AgoSystemException e) {
				// not-modified and not-found responses keep the cached meta data
				if (e.getStatus() != 304 && e.getStatus() != 404)
					throw new FileNotFoundException(url.toString());
			}

			// return the (possibly refreshed) meta data
			return res.getMeta();
		}

		// jar not found
		return null;
	}

	private void add(URL url, MetaData meta, String modifiedDateStr) {
		// Uses the same lower-cased key as findJarMeta. A second add for the same URL replaces the
		// existing entry.
		m_metaMap.put(url.toString().toLowerCase(), new MetaDataResource(meta, modifiedDateStr));
	}

	/**  meta data map */
	private HashMap m_metaMap = new HashMap();
	/**
	 * Single shared instance; the constructor is private.
	 */
	private static final PvJarMDCache m_cache = new PvJarMDCache();
	
	/* ----------------------------------  constructor  -------------------------------------------------- */
	/** private constructor */
	private PvJarMDCache() {
	}

	/* ----------------------------------  main & helper methods  ---------------------------------------- */
	public static void main(String[] args) {
		try {
			// Create url stream handler factory.  NOTE that AgoURLStreamHandlerFactory
			// should be already be in the classpath
			AgiURLStreamHandlerFactory factory = (AgiURLStreamHandlerFactory)AGC.createObjectInstanceT("com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory", "com.syrorio.rt.util.AgiURLStreamHandlerFactory");
			// setup the url stream handler factory (for http: or ahttp* types)
			AGC.setURLStreamHandlerFactory(factory);
			
			// let host application init itself first
			AGC.initFromApplication(null, null, args);
			// get command line parameter values
			AgoCmdLine cmdLine = AgoCmdLine.getCmdLine(args, "h", "");

			// if help requested, show usage and exit
			if (cmdLine.hasSwitch('h'))
				usage();

			// run the interactive test code
			test();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void usage()
	{
		System.out.println(
		"Usage: jview com.syrorio.shr.classloader.PvJarMDCache [-h]\n\n" +
		"Sets up multiple sources to load classes\n" +
		"\n" +
		"Switches:\n" +
		"    -h    prints this help message.\n"
		);
		// Exits with status 1 whenever usage is printed.
		System.exit(1);
	}

	private static void test()
	throws Exception
	{
		DataInputStream input = new DataInputStream(System.in);
		String webbaseUrl;
		
		System.out.print("Enter jar webbase URL: ");
		webbaseUrl= input.readLine();
		if (webbaseUrl.equals("done"))
			return;
		URL url = AgoURLHelper.createAgHttpURL(webbaseUrl);

		String jarName;
		while (true)
		{
			try
			{
				System.out.print("Enter jar name: ");
				jarName = input.readLine();
				if (jarName == null || jarName.equals("done"))
					break;

				MetaData meta = getJarMeta(url, jarName);
				System.out.println("got jar meta = " + meta);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Read from AGC once, when the class is initialized. Both fields are public and not final, so
	 * any assignment changes the paths for all later calls.
	 */
	public static String JARS_PATH = AGC.getJarsPath();
	public static String JARS_META_PATH = AGC.getJarObjectsPath();
}
