package com.syrorio.rt.util;

import com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Class AgoDescFile is a superclass for all description file objects
 * that are loaded from an internal intermediate format.
 */
public abstract class AgoDescFile {

   /** The extension for metadata files                     */
   public static final String META_DESC_EXTENSION = ".mdb";
   /** The old metadata file extension                      */
   private static final String OLD_META_DESC_EXTENSION = ".meta";


/**
 * Return the fully-qualified directory which this
 * object uses to locate the description file.  If this
 * method returns null, the URL from getDescFileDirectoryURL
 * is used instead.
 *
 * @return the directory that points to the description file
 */
	protected abstract String getDescFileDirectory();

   /**
    * Return the description file name without the
    * directory path.  For example, "Foo.app".
    *
    * @return the desc file name specific to the subclass
    */
	protected abstract String getDescFileName();

   /**
    * Returns the URL object that is used to construct the URL
    * of the description file when getDescFileDirectory returns
    * null.  The default implementation returns null.
    *
    * @return a URL object that specifies the description directory
    *		information, or null to use the default.
    */
    protected URL getDescFileDirectoryURL() {
        return null;
    }


   /**
    * Loads the MetaData referenced by the description file name and
    * directory, using the shared cache when possible.
    * Upon successful return, internal state is valid.
    *
    * @throws AgoException The description could not be loaded or is invalid
    */
	protected void getDescInfo() throws AgoException {

		// Metadata is loaded once per instance. Clearing the shared cache does not reload an
		// instance that has already loaded.
		if (m_descMetaData != null) {
			return; // No need to reload
		}
		String metaDataName = getDescFileName();

		// Map the old extension onto the new one.
		if (metaDataName.endsWith(OLD_META_DESC_EXTENSION)) {
			// For example, "Foo.meta" becomes "Foo.mdb".
			String base = metaDataName.substring(0, metaDataName.length() -
													OLD_META_DESC_EXTENSION.length());
			metaDataName = base + META_DESC_EXTENSION;
		}

		URL metaDataURL = null;
		/* Retrieve the MetaData object from the global cache. */
		String cacheKey;
		try {
			String metaDirectory = getDescFileDirectory();
			// A null directory means getDescFileDirectoryURL must return a non-null URL.
			if (metaDirectory == null) {
				metaDataURL = new URL(getDescFileDirectoryURL(),
							       metaDataName,
								   AgoURLStreamHandlerFactory.getURLStreamHandler(
								   getDescFileDirectoryURL().getProtocol()));
				/* Use the URL of the description file as the cache key */
				cacheKey = metaDataURL.toString();
			}
			else {
			   /* Use the directory and file name as the cache key */
			   cacheKey = new StringBuffer().append(
						   metaDirectory).append(metaDataName).toString();
			}
			// The cache is static, so all instances share one parsed tree per key.
			m_descMetaData = (MetaData) m_descFileCache.get(cacheKey);
		} catch (Exception e) {
			/* Can't compose the cache key, so let
				 the code below deal with it by reloading */
			cacheKey = null;
		}
		if (m_descMetaData == null) {
			// Not already loaded from the cache
			if (metaDataURL != null) {
				attemptMetaLoad(metaDataURL);
			}
			else {
				Locale locale = AgoRsrcMgr.getRsrcLocale();
				String language = locale.getLanguage();
				String country = locale.getCountry();

				// Try to load in the order of most-specific to least-specific.
				if (!StringMisc.isEmpty(country)) {
					// Loading goes from most specific to least specific. For fr_CA, the order is
					// Foo_fr_CA.mdb, then Foo_fr.mdb, then Foo.mdb.
					attemptMetaLoad(metaDataName, language, country);
				}
				if (m_descMetaData == null && language != null) {
					attemptMetaLoad(metaDataName, language, null);
				}
				if (m_descMetaData == null) {
					// With null language and country, the English skip never triggers, so this
					// attempt always looks for the plain file name.
					attemptMetaLoad(metaDataName, null, null);
				}
			}
		}
	 	// Every attempt found nothing, so error code 3 names the directory and file.
	 	if (m_descMetaData == null) {
			AgoException.rethrow(null, UtilStrings.getIC(), 3,
				new StringBuffer().append(getDescFileDirectory()).append(metaDataName).toString());
		}

		/* Put the loaded meta data object into the global cache. */
		m_descFileCache.put(cacheKey, m_descMetaData);

		// Initialize the cache of top-level elements by Id for faster
		// access to them.  Elements lower down the tree are searched
		// in m_descMetaData.
		m_topLevelCache = new Hashtable/*MetaData*/(64);
		for (MetaData child = m_descMetaData.getFirstChild(); child != null;
				child = child.getNextMetaData()) {
			int id = child.getIntValue("Id", -1);
			// Every top-level child must have an Id. A missing Id rejects the whole description.
			if (id == -1) {
				m_descMetaData = null;
				AgoException.rethrow(null, UtilStrings.getIC(), 3,
					new StringBuffer().append(getDescFileDirectory()).append(metaDataName).toString());
			}
			Integer key = Misc.getInteger(id);
			m_topLevelCache.put(key, child);
		}
	}


   /**
    * Attempt to load the metadata from the given URL.
    * If successful, <code>m_descMetaData</code> will be populated
    * with the contents of the file.
    *
    * @param tryMetaURL The URL that has already been constructed
    * @throws AgoException The metadata could not be loaded
    */
	private void attemptMetaLoad(URL tryMetaURL) throws AgoException {
		try {
			m_descMetaData = MetaDataParser.fromURL(tryMetaURL);
		}
		catch (Exception e) {
			AgoException.rethrow(e, UtilStrings.getIC(), 2,
				tryMetaURL.toString());
		}
	}


   /**
    * Attempt to load the metadata as a resource from the description
    * directory, with the language and country appended to the file name
    * before its extension.  Nothing is loaded for English (or US English).
    * If the resource is found, <code>m_descMetaData</code> will
    * be populated with the contents of the file.
    * 
    * @param descFile The name of the description file, for example,
    * 		Foo.mdb.
    * @param language The language to append to the name, or null
    * @param country The country to append to the name, or null
    * @throws AgoException The resource could not be closed
    */
	private void attemptMetaLoad(String descFile, String language,
			String country)
			throws AgoException {
		// English and US English load no suffixed file, so the plain file name serves them.
		if ("en".equalsIgnoreCase(language) &&
				(StringMisc.isEmpty(country) || "US".equalsIgnoreCase(country))) {
			return; // Nothing to load for en / en_US
		}

		// Push the country and language into the file name, prior to
		// the extension
		int index = descFile.lastIndexOf('.');
		// A name without a dot gets its suffixes appended at the end, with no extension restored.
		String genFile = index < 0 ? descFile : descFile.substring(0, index);
		if (!StringMisc.isEmpty(language)) {
			genFile = new StringBuffer().append(
				genFile).append("_").append(language).toString();
		}
		if (!StringMisc.isEmpty(country)) {
			genFile = new StringBuffer().append(
				genFile).append("_").append(country).toString();
		}
		genFile = new StringBuffer().append(
			genFile).append(index < 0 ? "" : descFile.substring(index)).toString();

		try {
			InputStream metaDataIn = null;
			String directoryName = new StringBuffer().append(
						getDescFileDirectory()).append(genFile).toString();
			try {
				metaDataIn = AgoRsrcMgr.getResourceAsStream(
										getClass().getClassLoader(),
										directoryName);
				if (metaDataIn != null) { // If it exists...
					// Pick up the top node!
					m_descMetaData = MetaDataParser.fromStreamNE(metaDataIn);
				}
			}
			catch (Exception iofe) {
				// A lookup or parse failure counts as not found, so the caller moves on to the
				// next, less specific name.
				return; // Leave the metadata unloaded
			}
			finally {
				if (metaDataIn != null) {
					metaDataIn.close();
				}
			}
		}
		catch (Exception e) {
			// The inner catch handles every failure except one thrown while closing the stream,
			// which reaches this catch.
			AgoException.rethrow(e, UtilStrings.getIC(), 2,
				getDescFileName());
		}
	}



/**
 * Find the MetaData corresponding to the meta ID.
 * @return	  MetaData object corresponding type (i.e.,
 *       FORM, BAND, Operation, etc)
 * @param	  id id number from translator
 * @exception AgoException  Unable to load the description
 */
public MetaData findMetaData(int id) throws AgoException {
	getDescInfo();
	// Fast path for top-level Ids. Other Ids fall back to a full depth-first search from the root.
	MetaData ret = (MetaData) m_topLevelCache.get(
                    Misc.getInteger(id));
	if (ret != null) {
		return ret;
	}
	else {
		return findMetaData(m_descMetaData, id);
	}
}


/**
 * Finds the MetaData whose type matches the typeName within MetaData
 * whose Id is id.  A convenience wrapper around m_descMetaData for public
 * methods to hide m_descMetaData visibility.
 * @param	id identifier of MetaData
 * @param	typeName Type of MetaData
 * @return MetaData object from the specified one
 * @exception AgoException  Unable to retrieve MetaData object
 */
protected MetaData findMetaData(int id, String typeName)
									throws AgoException {
	getDescInfo();
	MetaData parent = findMetaData(m_descMetaData, id);
	if (parent == null) {
		return null;
	}
	// The type search starts at the parent node itself and then covers only its descendants.
	if (typeName.equals(parent.getType())) {
		return parent;
	}
	return findMetaData(parent.getFirstChild(), typeName);
}


/**
 * Sets the Argument value of the property whose Storage value
 * matches the given property name.
 */
public static void setPropertyArg(MetaData metaData, String propertyName,
								Object arg)	{
   for (Enumeration children = metaData.depthFirstElements();
				children.hasMoreElements(); ) {
		MetaData child = (MetaData) children.nextElement();
		// The empty default means nodes without a Storage value never match a non-empty name.
		if (child.getStringValue("Storage", "").equals(propertyName)) {
			child.setValue("Argument", arg);
			return;
		}
	}
	Assert.condition(new StringBuffer().append(
				"Internal error in properties. Property ").append(propertyName)
				.append(" not found.").toString());
	MetaDataStreamer.dumpMetaTree(metaData, System.out);
	MetaData parentMeta = (MetaData) metaData.getParent();
	System.out.println((parentMeta).getIntValue("Id", -1));
}

/**
 * Returns the MetaData whose Id matches the given id.  Each node is
 * checked, then its children, before moving on to the next sibling.
 * @param	metaData	The root of the search tree
 * @param	id			The ID to search for in the MetaData
 * @return	MetaData corresponding to passed-in id, or null
 */
public static MetaData findMetaData(MetaData metaData, int id) {
	// The search is pre-order, with siblings visited after each subtree. When Ids repeat, the
	// first match wins.
	while (metaData != null) {
		if (metaData.getIntValue("Id", -1) == id) {
			return metaData;
		}
		MetaData child = metaData.getFirstChild();
		if (child != null)	{
			MetaData found = findMetaData(child, id);
			if (found != null) {
				return found;
			}
		}
		metaData = metaData.getNextMetaData();
	}
	return null;
}


/**
 * Find the MetaData of the given type.  Each node is checked, then
 * its children, before moving on to the next sibling.
 * 
 * @param	metaData Root of the search tree
 * @param	type The expected MetaData type.
 * @return	the matching MetaData, or null
 */
private MetaData findMetaData(MetaData metaData, String type) {

	while (metaData != null) {
		if (type.equals(metaData.getType())) {
			return metaData;
		}
		MetaData child = metaData.getFirstChild();
		if (child != null)  {
			MetaData found = findMetaData(child, type);
			if (found != null) {
				return found;
			}
		}
		metaData = metaData.getNextMetaData();
	}
	return null;
}

   /**
	* Find a particular MetaData in the given parent with the
    * specified storage name.
    *
    * @param parent Parent MetaData to search.
    * @param storageName The Storage attribute value that identifies
    * the property.
	* @return The MetaData or null if not found.
	*/
	protected final MetaData findProperty(
						MetaData parent, String storageName) {

      for (Enumeration enum1 = parent.depthFirstElements();	enum1.hasMoreElements(); )  {
			MetaData metaData = (MetaData) enum1.nextElement();
			// storageName must not be null, since equals is called on it.
			if (storageName.equals(metaData.getStringValue("Storage")))	{
				return metaData;
			}
		}
		return null;
	}

   /**
	* Find a particular MetaData in the given parent and
	* remove it, or remove its parent instead if that
	* parent is a band.
    *
    * @param parent Parent MetaData to search.
    * @param propertyName The Storage attribute value of the property.
	*/
	protected final void killProperty(MetaData parent, String propertyName) {
		MetaData targetMetaData = findProperty(parent, propertyName);
		if (targetMetaData != null) {
			MetaData targetParentMetaData = targetMetaData.getParentMetaData();
			// When the property sits directly in a band, the whole band is removed.
			if ("BAND".equals(targetParentMetaData.getType())) {
				targetParentMetaData.remove();
			}
			else {
				targetMetaData.remove();
			}
		}
	}

	private static Hashtable m_descFileCache;

	static {
		m_descFileCache = new Hashtable();
	}

	/**
	 * Replacing the table leaves trees already held by instances untouched.
	 */
	public static void clearCache() {
		// Drop all cached descriptions.
		m_descFileCache = new Hashtable();
	}

	private Hashtable/*MetaData*/ m_topLevelCache; // top-level elements by Id
	private MetaData m_descMetaData;

}
