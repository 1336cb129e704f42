package com.syrorio.des.impl.desutil;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.AgoUpload;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.rtsutil.Host;
import com.syrorio.rts.rtsutil.WebBase;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

public class DesURLHelper{

	/** Type of URLs used in this class */
	private final static int[] TYPE_LIST = {
        1,		//form
        2,		//view
        3,		//action
        4,		//page
        5,		//media
        6,		//images
        7,		//sounds
        8,		//general
        9,		//java beans
        10,		//agents
        14		//invoked agent
	};

	/** Paths of the items matching TYPE_LIST */
	private static String[] PATH_LIST = null; 


	/**
	 * Check if the given URLs are served by the host.
	 * @param host : host that supposedly serves the URLs
	 * @param urls : URLs to serve
	 * @param objectRelPath: relative path of the object in the webbase; URLs it serves are left out
	 * @return vector of string arrays, each containing the URL and the path of
	 * 		   the object serving it:<UL>
	 *		   <LI> vect[i][0] URL
	 *		   <LI> vect[i][1] path of serving object
	 *		   </UL>
	 *		   URLs served by <code>host</code> itself are not included.
	 */
	public static Vector checkIfUrlsServed(Host host, String urls[], String objectRelPath) throws  AgoException,
																							MalformedMetaDataException, 
																							java.io.IOException, 
																							java.net.MalformedURLException {
		// Pairing urls[i] with objectpath[i] relies on getServingObjects answering one entry per
		// URL, in the same order.
		Vector result = new Vector();
		String objectpath[] = DesURLHelper.getServingObjects(host, urls);

		if (objectpath!=null) {
			// An empty entry means the URL is served by the host.
			for (int i=0; i<objectpath.length; i++) {
				if (!StringMisc.isEmpty(objectpath[i])) {
				    // The comparison ignores case, and a null objectRelPath excludes nothing.
				    if (objectRelPath == null || !objectRelPath.equalsIgnoreCase(objectpath[i])) {
						String entry[] = {urls[i], objectpath[i]};
						result.addElement(entry);
					}
				}
			}
		}
		return result;
	}

	/**
	 * exists
	 * @param url
	 */
	public static boolean exists(URL url) throws java.io.IOException, AgoUnrecoverableSystemException {

		// A security error is treated as the URL existing
        try {
				return AgoURLHelper.exists(url);
        } 
        catch (AgoSecurityException ex) {
			// Treating the URL as existing makes the unique-name searches skip that name rather
			// than fail.
			return true;
		}
	}

	/**
	 * Get the URL of the directory in the specified webbase.
	 * @param type: directory type
	 * @param WebbaseURL: URL of the specified webbase.
	 * @return URL containing the path of the directory (last char is '/').
	 */
	public static URL getDirectoryURL(int type, java.net.URL WebbaseURL) 
			throws java.net.MalformedURLException {
				
		// Do this first time only
		if (PATH_LIST == null) {
			initPathList();
		}

		// Return path based on type
		for (int i=0; i<TYPE_LIST.length; i++) {
			// The first matching type wins. An unknown type goes to Assert.condition and then
			// yields null.
			if (TYPE_LIST[i] == type) {
				return AgoURLHelper.buildUrlWithRelative(WebbaseURL, PATH_LIST[i]); 
			}	
		}
		Assert.condition("Bad type: "+type); // bad type sent in
		return null;
	}

	/**
	 * Ask the host which objects serve the given URLs.
	 * @param URL : URLs to look up.
	 * @return array of strings containing the path of the serving object for each URL.
	 */
	public static String[] getServingObjects(Host host, String URL[]) 
			throws  AgoException,
					MalformedMetaDataException, 
					java.io.IOException, 
					java.net.MalformedURLException {
						
		// The URLs are posted as metadata under "URL", and the reply carries the serving paths
		// under the same key.
		URL ado = AgoURLHelper.buildUrlWithRelative(host.getURL(), AGC.getAdministrationPath()+"?action=getServingObject");
		MetaData array = new MetaData(); 
           
		array.setValue("URL", URL);         
		AgoUpload upload = new AgoUpload(
									ado, 
									null, 
									true, 
									"text/x-silver-metadata",
									-1, 
									null);

		OutputStream out = upload.getOutputStream();
		MetaDataStreamer.toStream(array, out, null, 0);
         
		// The output is closed before completeWithMeta, and the reply is only read after that.
		out.close();

		upload.completeWithMeta();
		array = upload.getResultMeta();
		return array.getStringArrayValue("URL");
	}



	/**
	 * getTestingName, Create a name meant to be used
	 * for temporary frame, group, applet,
	 * image, or sound
	 */
	public static String getTestingName(String compname, String subcomp)
	{ 
		// Calls made in the same millisecond with the same arguments return the same name.
		return "__AgTest_" + compname + "_" + subcomp + "_" + System.currentTimeMillis();
	}

	/**
	 * Find the type of the object, given its URL (like e.g., media, form, view etc.).
	 * @param URL: URL to consider.
	 * @return the type as an integer from the strings listed in TYPE_LIST.
	 * 		   Returns 0 if no type is found.
	 */
	public static int getType(URL url) {
		
		// First time only, initialise PATH_LIST
		if (PATH_LIST == null) {
			initPathList();
		}

		// Remove webbase and leading '/' from path
		String[] res = AgoURLHelper.splitWebbaseURL(url); 
		// res[2] is the path below the webbase; prefixes are compared against it, not the full
		// URL.
		String path = res[2]; 
		String absolutepath = url.toString();

		// Any matches, return
		for (int i = 0; i < PATH_LIST.length; i++) {

			// Media is skipped here and checked last
			if ( TYPE_LIST [i] == 5 ) {
				continue;
			}

			if ( StringMisc.startsWithIgnoreCase ( path, PATH_LIST [i] ) ) {
				return TYPE_LIST [i];
			}
		}

		// Anything else under the media location is media
		String sublocation = AGC.getMediaPath();
		// Media is matched against the ini location rather than PATH_LIST[4], so any other prefix
		// that matches wins over media.
		if ( StringMisc.startsWithIgnoreCase ( path, sublocation) ) {
			return 5;
		}

		// Not  match, return unknown type
		return 0;
	}

	/**
	* Get a unique name for reference which can be static or dynamic.
	* @param webbase : reference to the webbase.
	* @param relativepath : path relative to webbase.
	* @param body : reference name.
	* @param ext : extension.
	* @param dynamic_ext : dynamic extension.
	* @return : unique name.
	*/
	public static String getUniqueURLName(WebBase webbase, String relativepath,
										String body, String ext, String dynamic_ext) throws Exception {
		// First find a name that is free for ext, then make sure the same name is also free for
		// dynamic_ext.
		Vector names_per_agent = new Vector();
		String name = getUniqueURLName(webbase, relativepath, body, ext, names_per_agent);

		// Analyse unique name
		int pos = name.length();
		// Steps back over trailing digits, so pos ends on the last non-digit. For "page12", pos is
		// 3 and num is "12".
		do {
			pos--;
		} while(pos >= 0 && Character.isDigit(name.charAt(pos)));
		String num = name.substring(pos + 1);

		// Find it a unique name for dynamic class
		String uri = webbase.getURL().toString() + relativepath;

		URL url = new URL(uri + name + dynamic_ext);
		if (!DesURLHelper.exists(url)) {
			return name;
		}

		// Try increasing numbers until neither URL exists
		int n = num.length() == 0 ? 2 : java.lang.Integer.parseInt(num) + 1;
		body = name.substring(0, pos + 1);
		// No upper bound. Each candidate must be free for both ext and dynamic_ext;
		// names_per_agent is not consulted here.
		while (true) {
			name = body + n;
			url = new URL(uri + name + ext);
			if (!DesURLHelper.exists(url)) {
				url = new URL(uri + name + dynamic_ext);
				if (!DesURLHelper.exists(url)) {
					return name;
				}
			}
			n++;
		}
	}

	/**
	 * Get a unique and available URL name
	 * @param body body of the name
	 * @param ext extension
	 */
	public static String getUniqueURLName(WebBase webbase, String relativepath,
										String body, String ext, Vector names_per_agent)
										throws Exception {
		// Base for numbered names
		String name = body;

		// Separate the number from a trailing digit
		char c = name.charAt(name.length() - 1);
		if (Character.isDigit(c)) {
			// The "_" keeps a trailing digit apart from the counter, so "page1" continues as
			// "page1_2", not "page12".
			name = body + "_";
		}

		// Try the body first, then numbered names from 2 on
		String uri = webbase.getURL().toString();
		uri += relativepath;
		int n = 2;
		String entry = body;
		while (true) {
			URL url = new URL(uri + entry + ext);
			// names_per_agent lets a caller rule out names that are not yet on the server.
			if (!DesURLHelper.exists(url) && !names_per_agent.contains(entry)) {
				return entry;
			}
			entry = name + n;
			n++;
		}
	}

	/**
     * Returns the web base, as a URL
     */
	public static URL getWebbaseURL(URL url) throws java.net.MalformedURLException {
   		String[] res = AgoURLHelper.splitWebbaseURL(url); 
		// res[1] is the webbase name. The absolute path replaces the URL's path, and the trailing
		// '/' keeps relative resolution inside the webbase.
		return new URL (url, "/" + res[1] + "/");
	}
	
	public String packageFromDir(URL dirURL) {
	    
	    if (PATH_LIST == null) {
			initPathList();
		}
		
		String dirURLStr = dirURL.toString();
		
		// This check is case-sensitive against the full URL string, unlike getType.
		if (! dirURLStr.startsWith(PATH_LIST [3])) {	// index 3 is for dynamic pages
		    return "";
		}
		
		String packageWithSlashes = dirURLStr.substring(PATH_LIST[3].length());
		
		// For dirURL = PATH_LIST[3] + "a/b", the result is "a.b".
		return packageWithSlashes.replace('/', '.');
	}
	
	

	/**
	 * initPathList.
	 * Initialize PATH_LIST with the default path given as support.
	 * @see TYPE_LIST.
	 */
	private static void initPathList() {

		// The order must match TYPE_LIST, index for index.
		PATH_LIST = new String[11];
		PATH_LIST[0] = AGC.getFormsPath();
		PATH_LIST[1] = AGC.getViewsPath();
		PATH_LIST[2] = AGC.getInvokedAgentsPath();
		PATH_LIST[3] = AGC.getDynamicPagesPath();
		PATH_LIST[4] = AGC.getMediaPath();
		PATH_LIST[5] = AGC.getImagesPath();
		PATH_LIST[6] = AGC.getSoundsPath();
		PATH_LIST[7] = AGC.getGeneralPath();
		PATH_LIST[8] = AGC.getBeansDescPath();
		PATH_LIST[9] = AGC.getJarObjectsPath();
		PATH_LIST[10] = AGC.getInvokedAgentsPath();
	}
}
